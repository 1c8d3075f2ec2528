package com.sendbird.android.handlers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;

import java.util.List;

/**
 * Callback returning one page of a channel's message changelogs: the messages updated, the ids of
 * those deleted (a list the receiver may add to) and the token to continue from.
 */
public interface MessageChangeLogsHandler {
    /**
     * updated holds whole messages. deleted holds only ids, since those messages are gone.
     */
    void onResult(@NonNull List<? extends BaseMessage> updated, @NonNull List<Long> deleted, @Nullable String token);

    /**
     * Called instead of onResult when fetching fails.
     */
    void onError(@NonNull SendBirdException e);
}
