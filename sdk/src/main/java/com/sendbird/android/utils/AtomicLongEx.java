package com.sendbird.android.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An AtomicLong that also moves only one way on request.
 */
public class AtomicLongEx extends AtomicLong {
    private final long initialValue;

    public AtomicLongEx(long initialValue) {
        super(initialValue);
        this.initialValue = initialValue;
    }

    /**
     * Exits without writing once value is not bigger. With current 5, value 3 leaves 5, and value
     * 8 retries until it stores 8 or sees something at least 8.
     */
    public void setIfBigger(long value) {
        long current;
        do {
            current = get();
        } while (value > current && !compareAndSet(current, value));
    }

    public void setIfSmaller(long value) {
        long current;
        do {
            current = get();
        } while (value < current && !compareAndSet(current, value));
    }

    /**
     * Also sets while the value is still the one given at construction.
     */
    public void setIfSmallerOrHasInitialValue(long value) {
        // With initial 0 and current 0, value 7 is stored. After that, value 9 is ignored and
        // value 4 is stored.
        long current;
        do {
            current = get();
        } while ((value < current || current == initialValue) && !compareAndSet(current, value));
    }
}
