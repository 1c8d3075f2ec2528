package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * A poll attached to a user message, read from {"id", "title"}.
 */
public class Poll {
    private final long id;
    private final String title;

    Poll(JsonElement el) {
        JsonObject obj = el.getAsJsonObject();
        id = obj.get("id").getAsLong();
        title = obj.has("title") ? obj.get("title").getAsString() : "";
    }

    public long getId() {
        return id;
    }

    JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", id);
        obj.addProperty("title", title);
        return obj;
    }

    @Override
    public String toString() {
        return "Poll{id=" + id + ", title='" + title + "'}";
    }
}
