/*
 * Turns a mention notification into an object naming the channel URL, channel type, message text
 * and sender. All four of channel_url, channel_type, message and user are required. The nested
 * user is read by a private Sender whose errors are rethrown, so any bad field makes build return
 * null. The raw object is kept for toJson and toJsonElement.
 */
package com.sendbird.android.model;

import com.sendbird.android.shadow.com.google.gson.Gson;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

public class Mention {
    private String channelUrl = "";
    private String channelType = "";
    private String message = "";
    /**
     * Null only on an object made without build, since build either sets it or returns null.
     */
    private Sender sender;

    private JsonObject jsonObj;

    private static class Sender {

        private long id = -1;
        private String name = "";
        private String imageUrl = "";
        private String guestId = "";

        /**
         * Needs id, name and image; guest_id defaults to an empty string. The exception is printed
         * and rethrown, so the outer build's catch, not this method, decides to return null.
         */
        public static Sender build(JsonElement el) throws Exception {
            Sender s = new Sender();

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


        protected Sender() {}

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getGuestId() { return guestId; }
    }

    /**
     * Forwards to the two-argument build with present set to true.
     */
    public static Mention build(JsonElement el) {
        return build(el, true);
    }

    public static Mention build(JsonElement el, boolean present) {
        Mention m = new Mention();

        try {
            JsonObject obj = el.getAsJsonObject();

            m.jsonObj = obj;
            m.channelUrl = obj.get("channel_url").getAsString();
            m.channelType = obj.get("channel_type").getAsString();
            m.message = obj.get("message").getAsString();
            m.sender = Sender.build(obj.get("user"));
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


    protected Mention() {}
    public String  getMessage() { return this.message; }
    public String  getChannelUrl() { return this.channelUrl; }
    public String  getChannelType() { return this.channelType; }
    /**
     * An empty string is returned when no sender is set.
     */
    public String getSenderName() {
        if (sender == null) {
            return "";
        }

        return sender.getName();
    }

    public String getSenderImageUrl() {
        if (sender == null) {
            return "";
        }

        return sender.getImageUrl();
    }

    /**
     * Gives the sender's guest id rather than the numeric one, or an empty string when no sender
     * was built.
     */
    public String getSenderId() {
        if (sender == null) {
            return "";
        }

        return sender.getGuestId();
    }
}
