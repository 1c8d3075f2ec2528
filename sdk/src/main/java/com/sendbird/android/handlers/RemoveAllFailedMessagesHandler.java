package com.sendbird.android.handlers;

import androidx.annotation.Nullable;

import com.sendbird.android.SendBirdException;

/**
 * Callback after a channel's failed messages were removed; the error, if that failed.
 */
public interface RemoveAllFailedMessagesHandler {
    /**
     * A null exception means the removal succeeded.
     */
    void onResult(@Nullable SendBirdException e);
}
