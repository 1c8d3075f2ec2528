package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;

/**
 * A poll's new state, read from {"poll": {"id", "title", ...}}.
 */
public class PollUpdateEvent {
    private final Poll poll;

    PollUpdateEvent(JsonElement el) {
        // A missing "poll" field makes construction throw.
        poll = new Poll(el.getAsJsonObject().get("poll"));
    }

    public Poll getPoll() {
        return poll;
    }
}
