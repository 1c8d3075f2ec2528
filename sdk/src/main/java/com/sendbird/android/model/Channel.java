/*
 * Reads a channel description from a JSON object into fixed fields and keeps the object itself for
 * re-serialisation. build needs id, member_count, channel_url, name and cover_img_url. If any of
 * them is missing or of the wrong type, the catch turns the failure into null; created_at alone is
 * optional.
 */
package com.sendbird.android.model;

import com.sendbird.android.shadow.com.google.gson.Gson;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

public class Channel {
    private long id;
    private int memberCount;
    private String url;
    private String name;
    private String coverUrl;
    private long created_at;

    private JsonObject jsonObj;

    public static Channel build(JsonElement el) {
        Channel c = new Channel();

        try {
            JsonObject obj = el.getAsJsonObject();

            c.jsonObj = obj;
            c.id = obj.get("id").getAsLong();
            c.memberCount = obj.get("member_count").getAsInt();
            c.url = obj.get("channel_url").getAsString();
            c.name = obj.get("name").getAsString();
            // Scaled by 1000, so 1700 becomes 1700000; an absent key gives 0.
            c.created_at = obj.has("created_at") ? obj.get("created_at").getAsLong()*1000 : 0;
            c.coverUrl = obj.get("cover_img_url").getAsString();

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



    protected Channel() {}


    public long getId() { return id; }
    public String getUrl() {return url;}
    public long getCreatedAt() {return created_at;}

    /**
     * Returns the part after the first dot, so "app.room" gives "room" and "a.b.c" gives "b". A
     * URL without a dot, or one like "room." whose split leaves a single piece, is returned whole.
     */
    public String getUrlWithoutAppPrefix() {
        String url = getUrl();
        if (url.contains(".") && url.split("\\.").length > 1) {
            return url.split("\\.")[1];
        }
        else {
            return url;
        }
    }

    public String getName() {return name;}
    public String getCoverUrl() {return coverUrl;}
    public int getMemberCount() {
        return memberCount;
    }



}
