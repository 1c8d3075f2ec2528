/*
 * Declares the local store for messages. Single reads and deletes use a numeric message id, while
 * scoped loads, counts and bulk deletes use a channel or a channel URL. Besides plain upserts and
 * updates, it has separate loads for pending, failed and auto-resend-registered messages, both for
 * one channel and across all channels. It also looks up user messages by poll id.
 */
package com.sendbird.android.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.MessageListParams;
import com.sendbird.android.UserMessage;

import java.util.List;

public interface MessageDao {

    @Nullable
    BaseMessage get(long messageId);

    long upsert(@NonNull BaseMessage msg);

    long update(@NonNull BaseMessage msg);

    boolean upsertAll(@NonNull List<? extends BaseMessage> msgList);

    /**
     * The timestamp, the channel and the list params together select which stored messages are
     * returned; all three are required.
     */
    @NonNull
    List<BaseMessage> loadMessages(long timestamp, @NonNull BaseChannel channel, @NonNull MessageListParams params);

    @Nullable
    BaseMessage getOldestMessage();

    @NonNull
    List<BaseMessage> loadPendingMessages(@NonNull BaseChannel channel);

    @NonNull
    List<BaseMessage> loadFailedMessages(@NonNull BaseChannel channel);

    @NonNull
    List<BaseMessage> deleteInvalidAndLoadAllPendingMessages();

    @NonNull
    List<BaseMessage> loadAllPendingMessages();

    @NonNull
    List<BaseMessage> loadAllFailedMessages();

    @NonNull
    List<Boolean> deleteLocalMessages(@NonNull List<BaseMessage> messages);

    @NonNull
    List<String> deleteFailedMessages(@NonNull BaseChannel channel, @NonNull List<BaseMessage> messages);

    boolean deleteAllFailedMessages(@NonNull BaseChannel channel);

    @NonNull
    List<BaseMessage> loadAutoResendRegisteredMessages();

    int countIn(@NonNull String channelUrl);

    int getCountInChunk(@NonNull GroupChannel channel);

    int count();

    void clear();

    /**
     * This overload takes a channel URL; the List overload below takes channel URLs, and
     * deleteAllByIds takes numeric message ids. Passing the wrong kind of key selects the wrong
     * overload.
     */
    int deleteAll(@NonNull String channelUrl);

    int deleteAll(@NonNull List<String> channelUrls);

    /**
     * Takes numeric message ids, unlike the deleteAll overloads, which take channel URLs.
     */
    int deleteAllByIds(@NonNull List<Long> messageIds);

    int delete(long messageId);

    /**
     * Unlike the other channel-URL parameters in this interface, channelUrl carries no nullability
     * annotation.
     */
    int deleteAllBefore(String channelUrl, long timestamp);

    /**
     * Returns UserMessage rather than BaseMessage, so only user messages come back for a poll id.
     */
    @NonNull List<UserMessage> loadMessagesWithPoll(long pollId);
}
