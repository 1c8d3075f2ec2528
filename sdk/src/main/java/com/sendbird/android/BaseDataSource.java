package com.sendbird.android;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.sendbird.android.handlers.CompletionHandler;
import com.sendbird.android.log.Logger;
import com.sendbird.android.utils.NamedExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Each data source has its own single-thread worker, so jobs run on it one at a time, in the order
 * they are submitted.
 */
abstract class BaseDataSource<Dao> {

    private final ExecutorService dbWorker = NamedExecutors.INSTANCE.newSingleThreadExecutor("bds-db");

    protected BaseDataSource() {

    }

    abstract Dao getDao();
    abstract boolean clearDb();
    abstract void clearMemoryCache();

    interface DBJob<Dao, R> {
        R call(Dao dao);
    }

    /**
     * Runs the job on the calling thread if local caching is active, otherwise returns
     * defaultValue.
     */
    protected <T> T addDBJob(@NonNull DBJob<Dao, T> job, T defaultValue) {
        return addDBJob(job, defaultValue, false);
    }

    /**
     * Runs the job if local caching is active, on the worker thread if runOnWorkerThread is set;
     * if the job throws, local caching is turned off and defaultValue is returned.
     */
    protected <T> T addDBJob(@NonNull DBJob<Dao, T> job, final T defaultValue, boolean runOnWorkerThread) {
        Logger.d("BaseDataSource::addDbJob(). useCaching: %s, currentUser: %s, db opened: %s",
                SendBird.isUsingLocalCaching(), SendBird.getCurrentUser(), DB.getDB().isOpened());
        // Every call returns the default unless caching is on, a user is logged in and the
        // database is open.
        if (!SendBird.isUsingLocalCaching() || SendBird.isLoggedOut() || !DB.getDB().isOpened()) {
            return defaultValue;
        }

        // The caller blocks until the worker finishes, so calling this from a job already running on
        // the worker would deadlock. If the submit fails, the job runs on the calling thread; if
        // the wait is interrupted, the job finishes on the worker and defaultValue is returned.
        if (runOnWorkerThread) {
            try {
                return dbWorker.submit(new Callable<T>() {
                    @Override
                    public T call() {
                        return run(job, defaultValue);
                    }
                }).get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return defaultValue;
            } catch (Throwable t) {
                Logger.d(t);
            }
        }

        return run(job, defaultValue);
    }

    /**
     * Skips the caching and login checks; only an open database is required.
     */
    protected <T> T addDBJobForced(@NonNull DBJob<Dao, T> job, final T defaultValue, boolean runOnWorkerThread) {
        Logger.d("BaseDataSource::addDbJobForced(). db opened: %s", DB.getDB().isOpened());
        if (!DB.getDB().isOpened())
            return defaultValue;

        if (runOnWorkerThread) {
            try {
                return dbWorker.submit(new Callable<T>() {
                    @Override
                    public T call() {
                        return run(job, defaultValue);
                    }
                }).get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return defaultValue;
            } catch (Throwable t) {
                Logger.d(t);
            }
        }

        return run(job, defaultValue);
    }

    /**
     * Any exception from a job turns local caching off, so one failing query stops later database
     * use.
     */
    private <T> T run(@NonNull DBJob<Dao, T> job, T defaultValue) {
        try {
            return job.call(getDao());
        } catch (Throwable ex) {
            clearUseLocalCaching(ex);
        }
        return defaultValue;
    }

    /**
     * Turns off local caching and clears the cached data.
     */
    @WorkerThread
    synchronized private void clearUseLocalCaching(Throwable e) {
        Logger.w("++ Changing to useLocalCache=false mode from exception:\n%s", Log.getStackTraceString(e));
        // Data is cleared only when this call actually changed the setting, so repeated failures
        // do not clear it again.
        if (SendBird.setUseLocalCaching(false)) {
            Logger.d("clearing cached data");
            Context context = SendBird.getInstance().getAppContext();
            // Without an application context the cached data cannot be cleared, so caching is
            // only switched off.
            if (context != null) {
                SendBird.clearCachedData(context, new CompletionHandler() {
                    @Override
                    public void onResult(@Nullable SendBirdException e) {
                        Logger.d("++ clearing cached data finished. e : %s", Log.getStackTraceString(e));
                    }
                });
            }
        }
    }
}
