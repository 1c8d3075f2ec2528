package com.sendbird.android;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.sendbird.android.handlers.CompletionHandler;
import com.sendbird.android.log.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each data source has its own single-thread executor, so jobs submitted with threadMode run one
 * at a time, in the order they are submitted.
 */
abstract class BaseDataSource<Dao> {
    private final ExecutorService dbWorker = Executors.newSingleThreadExecutor();

    protected BaseDataSource() {
    }

    abstract Dao getDao();

    abstract void clearMemoryCache();

    abstract boolean clearDb();

    /**
     * Runs a job on the DAO in the calling thread if local caching is active
     * Otherwise returns defaultValue
     */
    protected <T> T addDBJob(@NonNull DBJob<Dao, T> task, final T defaultValue) {
        return addDBJob(task, defaultValue, false);
    }

    /**
     * Runs a job on the DAO if local caching is active, otherwise returns defaultValue
     * If {threadMode} is true, it runs in the worker thread
     * If the job throws, local caching is turned off and defaultValue is returned
     */
    protected <T> T addDBJob(@NonNull DBJob<Dao, T> task, final T defaultValue, boolean threadMode) {
        Logger.d("BaseDataSource::addDbJob(). useCaching: %s, currentUser: %s, db opened: %s",
                SendBird.isUsingLocalCaching(), SendBird.getCurrentUser(), DB.getDB().isOpened());

        // With caching off, logged out or the DB closed, the job never runs and defaultValue is
        // returned.
        if (!SendBird.isUsingLocalCaching() || SendBird.isLoggedOut() || !DB.getDB().isOpened()) {
            return defaultValue;
        }

        if (threadMode) {
            try {
                // get() blocks the caller until the worker finishes the job. Calling this from a
                // job already running on dbWorker would therefore deadlock.
                return dbWorker.submit(new Callable<T>() {
                    public T call() {
                        return run(task, defaultValue);
                    }
                }).get();
            } catch (Throwable e) {
                // If submit or get fails, the job runs again in the calling thread below, so it
                // may run twice.
                Logger.d(e);
            }
        }
        return run(task, defaultValue);
    }

    /**
     * Runs a job on the DAO whenever the DB is open, otherwise returns defaultValue
     * If {threadMode} is true, it runs in the worker thread
     * If the job throws, local caching is turned off and defaultValue is returned
     */
    protected <T> T addDBJobForced(@NonNull DBJob<Dao, T> task, final T defaultValue, boolean threadMode) {
        Logger.d("BaseDataSource::addDbJobForced(). db opened: %s", DB.getDB().isOpened());

        // Unlike addDBJob, this ignores the local caching flag and the logged-out state and checks
        // only that the DB is open.
        if (!DB.getDB().isOpened()) {
            return defaultValue;
        }

        if (threadMode) {
            try {
                return dbWorker.submit(new Callable<T>() {
                    public T call() {
                        return run(task, defaultValue);
                    }
                }).get();
            } catch (Throwable e) {
                Logger.d(e);
            }
        }
        return run(task, defaultValue);
    }

    private <T> T run(@NonNull DBJob<Dao, T> task, final T defaultValue) {
        try {
            return task.call(getDao());
        } catch (Throwable e) {
            // Any failure inside a job switches local caching off instead of reaching the caller,
            // which then gets defaultValue.
            clearUseLocalCaching(e);
        }
        return defaultValue;
    }

    @WorkerThread
    synchronized private void clearUseLocalCaching(Throwable e) {
        Logger.w("++ Changing to useLocalCache=false mode from exception:\n%s", Log.getStackTraceString(e));
        if (SendBird.setUseLocalCaching(false)) {
            Logger.d("clearing cached data");
            Context appContext = SendBird.getInstance().getAppContext();
            // Without an application context the cached data cannot be cleared, so caching is only
            // switched off.
            if (appContext != null) {
                SendBird.clearCachedData(appContext, new CompletionHandler() {
                    public void onResult(@Nullable SendBirdException e) {
                        Logger.d("++ clearing cached data finished. e : %s", Log.getStackTraceString(e));
                    }
                });
            }
        }
    }

    interface DBJob<Dao, R> {
        R call(Dao dao);
    }
}
