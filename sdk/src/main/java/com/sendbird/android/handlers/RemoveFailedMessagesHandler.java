package com.sendbird.android.handlers;

import androidx.annotation.Nullable;

import com.sendbird.android.SendBirdException;

import java.util.List;

/**
 * Callback returning the request ids of the failed messages removed, or the error.
 */
public interface RemoveFailedMessagesHandler {
    /**
     * Both arguments are nullable. A non-null e reports the failure.
     */
    void onResult(@Nullable List<String> requestIds, @Nullable SendBirdException e);
}
