package com.sendbird.android.handlers;

import androidx.annotation.NonNull;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;

import java.util.List;

/**
 * Provide callback functions executed after receiving results from a message collection.
 */
public interface MessageCollectionHandler {

    /**
     * Every change callback carries a context naming its source, so listeners can tell
     * event-driven updates from fills and local changes.
     */
    void onMessagesAdded(@NonNull MessageContext context, @NonNull GroupChannel channel, @NonNull List<BaseMessage> messages);
    void onMessagesUpdated(@NonNull MessageContext context, @NonNull GroupChannel channel, @NonNull List<BaseMessage> messages);
    void onMessagesDeleted(@NonNull MessageContext context, @NonNull GroupChannel channel, @NonNull List<BaseMessage> messages);
    void onChannelUpdated(@NonNull GroupChannelContext context, @NonNull GroupChannel channel);
    /**
     * Only the URL is passed, since the channel is gone.
     */
    void onChannelDeleted(@NonNull GroupChannelContext context, @NonNull String channelUrl);

    /**
     * Called to notify the current messages are too far away from the real time events
     */
    void onHugeGapDetected();
}
