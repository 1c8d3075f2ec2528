/*
 * Two callbacks: one receives an updated messaging channel, the other an updated mention.
 */
package com.sendbird.android;

import com.sendbird.android.model.Mention;
import com.sendbird.android.model.MessagingChannel;

public interface SendBirdNotificationHandler {
    void onMessagingChannelUpdated(MessagingChannel messagingChannel);

    void onMentionUpdated(Mention mention);
}
