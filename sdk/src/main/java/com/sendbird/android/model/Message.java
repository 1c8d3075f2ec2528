/*
 * Builds a chat text message from a JSON object. Id, timestamp and channel id come from the
 * MessageModel helpers; then come the text, the operator and guest flags, the nested user, and the
 * optional data, temporary id and soft-mute flag. Any missing required key, or a failure in the
 * nested user, makes build return null. The kept source object backs toJson and toJsonElement, and
 * two deprecated helpers compare senders and join texts.
 */
package com.sendbird.android.model;

import com.sendbird.android.SendBird;
import com.sendbird.android.shadow.com.google.gson.Gson;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

public class Message extends MessageModel {

    private String message = "";
    private Sender sender;
    private boolean isOpMessage;
    private boolean isGuestMessage;
    private String data = "";
    private JsonObject jsonObj;
    /**
     * Read from tid; an empty string when the key is absent.
     */
    private String tempId;
    private boolean isSoftMuted;


    private static class Sender {

        private long id = -1;
        private String name = "";
        private String imageUrl = "";
        private String guestId = "";

        /**
         * Requires id, name and image; guest_id defaults to an empty string. Errors are printed
         * and rethrown so the whole message is rejected.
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



    public static Message build(JsonElement el) {
        return build(el, true);
    }

    public static Message build(JsonElement el, boolean present) {
        Message m = new Message();

        try {
            JsonObject obj = el.getAsJsonObject();

            m.setPresent(present);

            m.parseMessageId(obj);
            m.parseMessageTimestamp(obj);
            m.parseChannelId(obj);

            m.jsonObj = obj;

            m.message = obj.get("message").getAsString();
            m.isOpMessage = obj.get("is_op_msg").getAsBoolean();
            m.isGuestMessage = obj.get("is_guest_msg").getAsBoolean();
            m.sender = Sender.build(obj.get("user"));

            // data is empty when the key is missing or JSON null; tid and is_soft_muted fall back
            // to an empty string and false.
            m.data = obj.has("data") && !obj.get("data").isJsonNull() ? obj.get("data").getAsString() : "";
            m.tempId = obj.has("tid") ? obj.get("tid").getAsString() : "";
            m.isSoftMuted = obj.has("is_soft_muted") ? obj.get("is_soft_muted").getAsBoolean() : false;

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

    /**
     * Hands the sender's numeric id and this message's timestamp to SendBird.isUserBlocked.
     */
    public boolean isBlocked() {
        return SendBird.isUserBlocked(sender.getId(), getTimestamp());
    }

    @Deprecated
    public boolean hasSameSender(Message msg) {
        // Compares numeric sender ids, not guest ids.
        return this.sender.getId() == msg.sender.getId();
    }

    @Deprecated
    public void mergeWith(Message mergee) {
        // Appends the other message's text after a newline, so "hi" merged with "there" gives
        // "hi", a line break, then "there". The sender, data and JSON object stay unchanged.
        this.message += "\n" + mergee.getMessage();
    }

    protected Message() {}

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public String getTempId() { return this.tempId; }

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
     * Returns the guest id, which is empty when absent or when no sender is set.
     */
    public String getSenderId() {
        if (sender == null) {
            return "";
        }
        return sender.getGuestId();
    }

    public boolean isSoftMuted() {
        return this.isSoftMuted;
    }

    @Deprecated
    public boolean isOpMessage() {
        return isOpMessage;
    }
}
