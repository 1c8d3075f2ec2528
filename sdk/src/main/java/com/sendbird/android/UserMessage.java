package com.sendbird.android;

import androidx.annotation.Nullable;

import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * A text message ("MESG"), which may carry a poll.
 */
public class UserMessage extends BaseMessage {
    private Poll poll;

    UserMessage(JsonObject obj, String channelUrl, BaseChannel.ChannelType channelType) {
        super("MESG", obj, channelUrl, channelType);
        poll = obj.has("poll") ? new Poll(obj.get("poll")) : null;
    }

    @Nullable
    public Poll getPoll() {
        return poll;
    }

    void setPoll(Poll poll) {
        this.poll = poll;
    }

    @Override
    JsonObject toJson() {
        JsonObject obj = super.toJson();
        if (poll != null) {
            obj.add("poll", poll.toJson());
        }
        return obj;
    }
}
