package com.sendbird.android.model;

import com.sendbird.android.shadow.com.google.gson.Gson;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * A message the server posts to a channel itself. It has no sender.
 */
public class SystemMessage extends MessageModel {

    private String message = "";

    private JsonObject jsonObj;

    /**
     * Returns null when el is not an object or "message" is missing.
     */
    public static SystemMessage build(JsonElement el, boolean present) {
        SystemMessage m = new SystemMessage();

        try {
            JsonObject obj = el.getAsJsonObject();

            // A system message has no sender, so it carries only the shared ids, the timestamp and
            // the text.
            m.setPresent(present);

            m.parseMessageId(obj);
            m.parseMessageTimestamp(obj);
            m.parseChannelId(obj);

            m.jsonObj = obj;

            // This is the only required key. msg_id, ts and channel_id each fall back to 0 when
            // absent.
            m.message = obj.get("message").getAsString();

            return m;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected SystemMessage() {}

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this.jsonObj);
    }

    public String getMessage() {
        return message;
    }
}
