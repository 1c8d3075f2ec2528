/*
 * Turns one broadcast payload, already parsed into a Gson tree, into a read-only message. build
 * copies the id and timestamp through the MessageModel helpers, keeps the source object for
 * re-serialisation, and pulls out the text and the optional data string. Any failure while reading
 * yields null instead of an exception.
 */
package com.sendbird.android.model;

import com.sendbird.android.shadow.com.google.gson.Gson;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

public class BroadcastMessage extends MessageModel {

    private String message = "";
    private String data = "";

    private JsonObject jsonObj;

    /**
     * Returns null when el is not an object or "message" is missing or null. "data" defaults to
     * "" when missing or null.
     */
    public static BroadcastMessage build(JsonElement el, boolean present) {
        BroadcastMessage m = new BroadcastMessage();

        try {
            JsonObject obj = el.getAsJsonObject();

            m.setPresent(present);

            m.parseMessageId(obj);
            m.parseMessageTimestamp(obj);

            // The whole source object is kept, so toJson and toJsonElement give back the payload
            // with every key, including keys this class does not read.
            m.jsonObj = obj;

            m.message = obj.get("message").getAsString();
            m.data = obj.has("data") && !obj.get("data").isJsonNull() ? obj.get("data").getAsString() : "";

            return m;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    protected BroadcastMessage() {}

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this.jsonObj);
    }

    public JsonElement toJsonElement() {
        return this.jsonObj;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
