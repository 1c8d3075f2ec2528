/*
 * Callbacks an implementer receives about a single channel: connecting, leaving and errors; plain,
 * muted, system and broadcast messages; files; messaging channel changes; read and typing
 * statuses; bulk data loads; and send results.
 */
package com.sendbird.android;

import com.sendbird.android.model.BroadcastMessage;
import com.sendbird.android.model.Channel;
import com.sendbird.android.model.FileLink;
import com.sendbird.android.model.Message;
import com.sendbird.android.model.MessagingChannel;
import com.sendbird.android.model.ReadStatus;
import com.sendbird.android.model.SystemMessage;
import com.sendbird.android.model.TypeStatus;

public interface SendBirdEventHandler {
    void onConnect(Channel channel);

    /**
     * Errors arrive as a bare integer code, not as an exception.
     */
    void onError(int code);

    void onChannelLeft(Channel channel);

    void onMessageReceived(Message message);

    void onMutedMessageReceived(Message message);

    void onSystemMessageReceived(SystemMessage message);

    void onBroadcastMessageReceived(BroadcastMessage message);

    void onFileReceived(FileLink fileLink);

    void onMutedFileReceived(FileLink fileLink);

    void onMessagingStarted(MessagingChannel channel);

    void onMessagingUpdated(MessagingChannel channel);

    void onMessagingEnded(MessagingChannel channel);

    void onAllMessagingEnded();

    void onMessagingHidden(MessagingChannel channel);

    void onAllMessagingHidden();

    void onReadReceived(ReadStatus status);

    void onTypeStartReceived(TypeStatus status);

    void onTypeEndReceived(TypeStatus status);

    void onAllDataReceived(SendBird.SendBirdDataType type, int count);

    /**
     * A send's outcome comes as a flag plus the message text, its data and tempId, rather than as
     * a message object.
     */
    void onMessageDelivery(boolean sent, String message, String data, String tempId);
}
