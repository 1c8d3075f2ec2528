package com.sendbird.android;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Runs JobResultTasks one after another on its executor and hands each outcome to the task on
 * the UI thread. The returned Future gives the result, or fails with what the task threw.
 */
class TaskQueue {
    private final CancelableExecutorService executor;

    TaskQueue(CancelableExecutorService executor) {
        this.executor = executor;
    }

    <T> Future<T> addTask(final JobResultTask<T> task) {
        // The UI callback is posted before the Future completes, but it may run after get()
        // returns.
        return executor.submit(new Callable<T>() {
            @Override
            public T call() throws Exception {
                final T result;
                try {
                    result = task.call();
                } catch (Exception e) {
                    // Any other exception is wrapped with code 0.
                    final SendBirdException error = e instanceof SendBirdException ? (SendBirdException) e : new SendBirdException(e);
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            task.onResultForUiThread(null, error);
                        }
                    });
                    // Rethrown, so Future.get fails with an ExecutionException whose cause is this
                    // error.
                    throw error;
                }
                SendBird.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        task.onResultForUiThread(result, null);
                    }
                });
                return result;
            }
        });
    }

    void cancelAll(boolean mayInterruptIfRunning) {
        executor.cancelAll(mayInterruptIfRunning);
    }

    void shutdown() {
        executor.shutdown();
    }
}
