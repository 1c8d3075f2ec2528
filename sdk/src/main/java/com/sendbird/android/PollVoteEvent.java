package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * A vote on a poll, read from {"poll_id", "updated_at", "details"}: the poll's details after it.
 */
public class PollVoteEvent {
    private final long pollId;
    final long updatedAt;
    final JsonObject details;

    PollVoteEvent(JsonElement el) {
        JsonObject obj = el.getAsJsonObject();
        pollId = obj.get("poll_id").getAsLong();
        // Only poll_id is required. A missing updated_at reads as 0 and missing details as null,
        // so readers must check details.
        updatedAt = obj.has("updated_at") ? obj.get("updated_at").getAsLong() : 0;
        details = obj.has("details") ? obj.getAsJsonObject("details") : null;
    }

    public long getPollId() {
        return pollId;
    }
}
