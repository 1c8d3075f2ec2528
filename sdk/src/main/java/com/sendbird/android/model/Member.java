/*
 * Reads a user record from a JSON object whose keys are nickname and picture, and keeps the object
 * for re-serialisation. id, nickname and picture are required, and any error returns null.
 * guest_id, is_online, is_muted and last_seen_at are optional, with empty, false or 0 defaults.
 */
package com.sendbird.android.model;

import com.sendbird.android.shadow.com.google.gson.Gson;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

public class Member {

    // Properties
    private long id = -1;
    private String name = "";
    private String imageUrl = "";
    /**
     * guestId is what getId returns; the numeric id field is parsed, but no getter exposes it.
     */
    private String guestId = "";

    // JSON
    private JsonObject jsonObj;

    // Presence
    private boolean online;
    private long lastSeenAt;

    // Moderation
    private boolean isMuted;

    public static Member build(JsonElement el) {
        Member c = new Member();

        try {
            JsonObject obj = el.getAsJsonObject();

            c.jsonObj = obj;

            c.id = obj.get("id").getAsLong();
            c.name = obj.get("nickname").getAsString();
            c.imageUrl = obj.get("picture").getAsString();
            c.guestId = obj.has("guest_id") ? obj.get("guest_id").getAsString() : "";
            c.online = obj.has("is_online") ? obj.get("is_online").getAsBoolean() : false;
            // Both flags read false when their key is absent.
            c.isMuted = obj.has("is_muted") ? obj.get("is_muted").getAsBoolean() : false;

            // A missing or JSON-null last_seen_at both leave lastSeenAt at 0; only a present value
            // is read as a long.
            if (obj.has("last_seen_at")) {
                if (obj.get("last_seen_at").isJsonNull())
                    c.lastSeenAt = 0;
                else
                    c.lastSeenAt = obj.get("last_seen_at").getAsLong();
            }

            return c;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this.jsonObj);
    }

    public JsonElement toJsonElement() {
        return this.jsonObj;
    }


    protected Member() {}

    // Getters
    public String getId() { return guestId; }
    public String getName() { return name; }
    public String getImageUrl() { return imageUrl; }
    public boolean isOnline() { return online; }
    public boolean isMuted() { return isMuted; }
    public long getLastSeenAt() { return lastSeenAt; }
}
