package com.sendbird.android.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A one-time gate: {@link #await()} blocks until {@link #release()} or the timeout.
 */
public class TimeoutLock {
    private final String name;
    private final long timeout;
    private final TimeUnit unit;
    private final CountDownLatch latch = new CountDownLatch(1);

    public TimeoutLock(String name, long timeout, TimeUnit unit) {
        this.name = name;
        this.timeout = timeout;
        this.unit = unit;
    }

    public void await() throws InterruptedException, TimeoutException {
        // await returns false only on timeout. If release came first, it returns at once.
        if (!latch.await(timeout, unit)) {
            throw new TimeoutException(name + " timed out after " + timeout + " " + unit);
        }
    }

    /**
     * Extra calls do nothing, since the count never drops below zero.
     */
    public void release() {
        latch.countDown();
    }

    /**
     * Lets any waiter go; the lock is not used again.
     */
    public void shutdown() {
        // Same effect as release, so a waiter cannot tell a shutdown from a normal release.
        latch.countDown();
    }

    public static class TimeoutException extends Exception {
        public TimeoutException(String message) {
            super(message);
        }
    }
}
