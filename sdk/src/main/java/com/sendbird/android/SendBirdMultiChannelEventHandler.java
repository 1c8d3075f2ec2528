/*
 * Callbacks for a connection spanning several channels. Connect and leave report the whole channel
 * list, and errors arrive as a bare code. Each received message, muted message, system message,
 * file or broadcast comes paired with a channel.
 */
package com.sendbird.android;

import com.sendbird.android.model.BroadcastMessage;
import com.sendbird.android.model.Channel;
import com.sendbird.android.model.FileLink;
import com.sendbird.android.model.Message;
import com.sendbird.android.model.SystemMessage;

import java.util.ArrayList;

public interface SendBirdMultiChannelEventHandler {
    void onMultiChannelConnect(ArrayList<Channel> channels);

    void onMultiChannelError(int code);

    void onMultiChannelLeft(ArrayList<Channel> channels);

    void onMultiChannelMessageReceived(Channel channel, Message message);

    void onMultiChannelMutedMessageReceived(Channel channel, Message message);

    void onMultiChannelSystemMessageReceived(Channel channel, SystemMessage message);

    void onMultiChannelFileReceived(Channel channel, FileLink fileLink);

    void onMultiChannelBroadcastMessageReceived(Channel channel, BroadcastMessage message);
}
