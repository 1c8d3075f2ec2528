/*
 * Reads a poll from JSON in which only "id" is required: a missing title becomes an empty string,
 * a missing "updated_at" becomes 0, and missing details stay null. toJson() writes the same fields
 * back, adding details only when present, so reading its output gives back the same values.
 */
package com.sendbird.android;

import androidx.annotation.Nullable;

import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * A poll attached to a user message, read from {"id", "title", "updated_at", "details"}; the
 * details (its options and votes) come only when asked for.
 */
public class Poll {
    private final long id;
    private final String title;
    /**
     * Package-visible and mutable; PollDataSource compares it to keep the newer of two polls with
     * the same id.
     */
    long updatedAt;
    JsonObject details;

    Poll(JsonElement el) {
        JsonObject obj = el.getAsJsonObject();
        id = obj.get("id").getAsLong();
        title = obj.has("title") ? obj.get("title").getAsString() : "";
        updatedAt = obj.has("updated_at") ? obj.get("updated_at").getAsLong() : 0;
        details = obj.has("details") ? obj.getAsJsonObject("details") : null;
    }

    public long getId() {
        return id;
    }

    @Nullable
    JsonObject getDetails() {
        return details;
    }

    JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", id);
        obj.addProperty("title", title);
        obj.addProperty("updated_at", updatedAt);
        if (details != null) {
            obj.add("details", details);
        }
        return obj;
    }

    @Override
    public String toString() {
        return "Poll{id=" + id + ", title='" + title + "'}";
    }
}
