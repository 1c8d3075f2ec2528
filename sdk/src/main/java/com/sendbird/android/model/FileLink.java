/*
 * Builds a file-sharing message from a JSON object. The shared id, timestamp and channel id go
 * through the MessageModel helpers, the nested user becomes a private Sender, and the file fields
 * are packed into a FileInfo. A required key that is missing or mistyped, here or inside the user
 * object, makes build return null. The sender getters answer an empty string when no sender is
 * set.
 */
package com.sendbird.android.model;

import com.sendbird.android.SendBird;
import com.sendbird.android.shadow.com.google.gson.Gson;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

public class FileLink extends MessageModel {

    private Sender sender;
    private FileInfo fileInfo;
    private JsonObject jsonObj;

    private boolean isOpMessage;
    private boolean isGuestMessage;
    private boolean isSoftMuted;

    /**
     * Holds the poster's numeric id, which the blocked check uses, and the guest id that
     * getSenderId exposes.
     */
    private static class Sender {

        private long id = -1;
        private String name = "";
        private String imageUrl = "";
        private String guestId = "";


        /**
         * Needs id, name and image; guest_id falls back to an empty string. Errors are printed and
         * rethrown so that the enclosing build rejects the whole message.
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

    public static FileLink build(JsonElement el, boolean present) {
        FileLink m = new FileLink();

        try {
            JsonObject obj = el.getAsJsonObject();

            m.setPresent(present);

            m.parseMessageId(obj);
            m.parseMessageTimestamp(obj);
            m.parseChannelId(obj);

            // Kept so toJson and toJsonElement hand back the full payload.
            m.jsonObj = obj;

            m.sender = Sender.build(obj.get("user"));

            m.isOpMessage = obj.get("is_op_msg").getAsBoolean();
            m.isGuestMessage = obj.get("is_guest_msg").getAsBoolean();
            // is_op_msg and is_guest_msg are required, but is_soft_muted is optional and reads
            // false when absent.
            m.isSoftMuted = obj.has("is_soft_muted") ? obj.get("is_soft_muted").getAsBoolean() : false;



            String url = obj.get("url").getAsString();
            // name defaults to "File"; url, size, type and custom must be present.
            String name = obj.has("name") ? obj.get("name").getAsString() : "File";
            int size = obj.get("size").getAsInt();
            String type = obj.get("type").getAsString();
            String custom = obj.get("custom").getAsString();

            m.fileInfo = FileInfo.build(url, name, type, size, custom);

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


    protected FileLink() {}

    @Deprecated
    public boolean isOpMessage() {
        return isOpMessage;
    }

    /**
     * Passes the sender's numeric id and this message's timestamp to SendBird.isUserBlocked.
     */
    public boolean isBlocked() {
        return SendBird.isUserBlocked(sender.getId(), getTimestamp());
    }

    /**
     * Returns the sender's guest id, not the numeric id; it is empty when the payload had no
     * guest_id.
     */
    public String getSenderId() {
        if (sender == null) {
            return "";
        }

        return sender.getGuestId();
    }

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

    public boolean isSoftMuted() {
        return this.isSoftMuted;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }
}
