package com.sendbird.android.model;

import com.sendbird.android.shadow.com.google.gson.Gson;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * A user as the server describes one: numeric id, name, image and the guest id it logged in with.
 */
public class User {

    /**
     * No default, so it reads 0 only on an instance that did not come through build.
     */
    private long id;
    private String name = "";
    private String imageUrl = "";
    private String guestId = "";

    private JsonObject jsonObj;

    /**
     * Returns null when "id", "name" or "image" is missing. "guest_id" defaults to "".
     */
    public static User build(JsonElement el) {
        User u = new User();

        // A null el, as JsonObject.get gives for a missing "user", throws here and is caught, so
        // build returns null.
        try {
            JsonObject obj = el.getAsJsonObject();

            u.jsonObj = obj;

            u.id = obj.get("id").getAsLong();
            u.name = obj.get("name").getAsString();
            u.imageUrl = obj.get("image").getAsString();
            u.guestId = obj.has("guest_id") ? obj.get("guest_id").getAsString() : "";

            return u;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected User() {}

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this.jsonObj);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getGuestId() {
        return guestId;
    }
}
