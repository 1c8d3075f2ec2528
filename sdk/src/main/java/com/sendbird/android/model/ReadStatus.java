/*
 * Records that a user read up to a timestamp, built from a JSON object with a nested user and a ts
 * value. Both are required: a missing key or a bad user makes build return null, since the private
 * User builder rethrows its errors. The raw object is kept for toJson and toJsonElement.
 */
package com.sendbird.android.model;

import com.sendbird.android.shadow.com.google.gson.Gson;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

public class ReadStatus {

    // Properties
    private User user;
    private long timestamp;

    // JSON
    private JsonObject jsonObj;

    public static ReadStatus build(JsonElement el) {
        ReadStatus m = new ReadStatus();

        try {
            JsonObject obj = el.getAsJsonObject();

            m.jsonObj = obj;

            m.user = User.build(obj.get("user"));
            // ts is read as a long with no scaling.
            m.timestamp = obj.get("ts").getAsLong();

            return m;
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


    protected ReadStatus() {}

    // Getters

    public long getTimestamp() { return timestamp; }

    /**
     * Gives the user's guest id, or an empty string when no user is set or the payload lacked
     * guest_id.
     */
    public String getUserId() {
        if (user == null) {
            return "";
        }

        return user.getGuestId();
    }

    private static class User {

        // Properties
        private long id = -1;
        private String name = "";
        private String imageUrl = "";
        private String guestId = "";

        /**
         * Needs id, name and image; guest_id defaults to an empty string. Errors are printed and
         * rethrown to the caller.
         */
        public static User build(JsonElement el) throws Exception {
            User s = new User();

            try {
                JsonObject obj = el.getAsJsonObject();
                s.id = obj.get("id").getAsLong();
                s.name = obj.get("name").getAsString();
                s.imageUrl = obj.get("image").getAsString();
                s.guestId = obj.has("guest_id") ? obj.get("guest_id").getAsString() : "";

                return s;
            }
            catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }


        protected User() {}

        public long getId() { return id; }
        public String getName() { return name; }
        public String getImageUrl() {
            return imageUrl;
        }
        public String getGuestId() { return guestId; }
    }
}
