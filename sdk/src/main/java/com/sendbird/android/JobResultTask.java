package com.sendbird.android;

import java.util.concurrent.Callable;

/**
 * A job for a TaskQueue: call() runs on the queue's thread, then onResultForUiThread gets its
 * result, or the SendBirdException it threw, on the UI thread.
 */
abstract class JobResultTask<T> implements Callable<T> {
    /**
     * Overridden only to make call() abstract, so every job supplies its own body.
     */
    @Override
    public abstract T call() throws Exception;

    public abstract void onResultForUiThread(T result, SendBirdException e);
}
