package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The users the logged-in user has blocked, each with the time the block began. Messages sent
 * from that time on count as blocked.
 */
class UserBlockList {
    private final Map<Long, Long> blockedAt = new HashMap<>();

    /**
     * Reads "blocked_users": [{"id": long, "blocked_at": long}]. Returns null when the response
     * holds no such list.
     */
    static UserBlockList build(JsonElement el) {
        try {
            JsonObject obj = el.getAsJsonObject();
            if (!obj.has("blocked_users")) {
                return null;
            }
            UserBlockList list = new UserBlockList();
            for (JsonElement user : obj.getAsJsonArray("blocked_users")) {
                JsonObject u = user.getAsJsonObject();
                // If an id appears twice, the later blocked_at wins.
                list.blockedAt.put(u.get("id").getAsLong(), u.get("blocked_at").getAsLong());
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            // A malformed entry anywhere gives null for the whole list, the same result as a
            // response without blocked_users.
            return null;
        }
    }

    /**
     * The start is inclusive: with blocked_at 1000, a message at ts 1000 is blocked and one at 999
     * is not. Users not in the map are never blocked.
     */
    boolean isBlocked(long userId, long ts) {
        Long since = blockedAt.get(userId);
        return since != null && ts >= since;
    }
}
