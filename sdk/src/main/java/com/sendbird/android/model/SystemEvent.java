package com.sendbird.android.model;

import com.sendbird.android.shadow.com.google.gson.Gson;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * An event the server raises in a channel: a category number and its data.
 */
public class SystemEvent {

    private long channelId;
    private int category;
    private JsonElement data;

    private JsonObject jsonObj;

    /**
     * Returns null when "channel_id" or "category" is missing. "data" is optional.
     */
    public static SystemEvent build(JsonElement el) {
        SystemEvent m = new SystemEvent();

        try {
            JsonObject obj = el.getAsJsonObject();

            // Kept whole so toJson returns the event as received, including keys not read here.
            m.jsonObj = obj;

            m.channelId = obj.get("channel_id").getAsLong();
            m.category = obj.get("category").getAsInt();
            // JsonObject.get gives null for a missing key, so getData is then null. A JSON null
            // value gives JsonNull instead.
            m.data = obj.get("data");

            return m;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected SystemEvent() {}

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this.jsonObj);
    }

    public long getChannelId() {
        return channelId;
    }

    public int getCategory() {
        return category;
    }

    public JsonElement getData() {
        return data;
    }
}
