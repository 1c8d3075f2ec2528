package com.sendbird.android.handlers;

/**
 * A test on one value.
 */
public interface Predicate<T> {
    /**
     * Returns true when t passes. What passing means is up to the caller.
     */
    boolean predicate(T t);
}
