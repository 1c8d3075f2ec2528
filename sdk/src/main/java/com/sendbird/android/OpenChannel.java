package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;

/**
 * An open channel; it is kept in memory only, never in the local database.
 */
public class OpenChannel extends BaseChannel {
    /**
     * Every field comes from the JSON through the parent's update.
     */
    OpenChannel(JsonElement el) {
        update(el);
    }

    @Override
    public ChannelType getChannelType() {
        return ChannelType.OPEN;
    }
}
