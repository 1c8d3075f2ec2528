package com.sendbird.android;

import androidx.annotation.NonNull;

/**
 * Run with a value known not to be null; see SendBird.runOnUIThreadIfNotNull.
 */
interface NonNullRunnable<T> {
    /**
     * Callers never receive null here; runOnUIThreadIfNotNull skips the call instead.
     */
    void run(@NonNull T t);
}
