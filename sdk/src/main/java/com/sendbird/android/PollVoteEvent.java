package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;

/**
 * A vote on a poll, read from {"poll_id", ...}.
 */
public class PollVoteEvent {
    private final long pollId;

    PollVoteEvent(JsonElement el) {
        pollId = el.getAsJsonObject().get("poll_id").getAsLong();
    }

    public long getPollId() {
        return pollId;
    }
}
