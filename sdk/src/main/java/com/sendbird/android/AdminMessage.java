package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * A message from the channel's administrator ("ADMM").
 */
public class AdminMessage extends BaseMessage {
    AdminMessage(JsonObject obj, String channelUrl, BaseChannel.ChannelType channelType) {
        // "ADMM" is the same type string as MessageTypeFilter.ADMIN.
        super("ADMM", obj, channelUrl, channelType);
    }
}
