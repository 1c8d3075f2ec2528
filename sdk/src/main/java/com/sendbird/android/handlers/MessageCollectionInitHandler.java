package com.sendbird.android.handlers;

import androidx.annotation.Nullable;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;

import java.util.List;

/**
 * Callback executed after a message collection is initialized.
 * The {@link #onCacheResult(List, SendBirdException)} callback returns messages retrieved from cache.
 * The {@link #onApiResult(List, SendBirdException)} callback returns the messages retrieved from the server.
 */
public interface MessageCollectionInitHandler {
    /**
     * Both results are nullable; a non-null exception marks that stage as failed. The cache result
     * and API result arrive through separate calls.
     */
    void onCacheResult(@Nullable List<BaseMessage> cachedMessages, @Nullable SendBirdException e);
    void onApiResult(@Nullable List<BaseMessage> apiMessages, @Nullable SendBirdException e);
}
