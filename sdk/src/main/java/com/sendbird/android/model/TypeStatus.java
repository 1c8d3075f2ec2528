package com.sendbird.android.model;

import com.sendbird.android.shadow.com.google.gson.Gson;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * One user's typing start or end in a channel.
 */
public class TypeStatus {

    private long channelId;
    private long timestamp;
    private User user;

    private JsonObject jsonObj;

    /**
     * Returns null when "channel_id", "ts" or the user is missing.
     */
    public static TypeStatus build(JsonElement el) {
        TypeStatus m = new TypeStatus();

        try {
            JsonObject obj = el.getAsJsonObject();

            m.jsonObj = obj;

            m.channelId = obj.get("channel_id").getAsLong();
            m.timestamp = obj.get("ts").getAsLong();
            // User.build returns null instead of throwing, so this check is what rejects a missing
            // or malformed user.
            m.user = User.build(obj.get("user"));
            if (m.user == null) {
                return null;
            }

            return m;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected TypeStatus() {}

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this.jsonObj);
    }

    public long getChannelId() {
        return channelId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the guest id, the id the user logged in with.
     */
    public String getUserId() {
        // user is non-null on any instance build returns, so this does not throw. It gives "" when
        // guest_id was absent.
        return user.getGuestId();
    }
}
