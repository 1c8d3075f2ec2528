package com.sendbird.android.handlers;

import androidx.annotation.Nullable;

import com.sendbird.android.SendBirdException;

/**
 * Single-outcome callback; a null exception means success.
 */
public interface CompletionHandler {
    /**
     * A callback for when the result is returned.
     *
     * @param e The error, or {@code null} on success.
     */
    void onResult(@Nullable SendBirdException e);
}
