/*
 * Assembles a messaging channel from a JSON object. The nested channel object supplies id, URL,
 * name, cover and creation time, the members array becomes Member objects, and read_status fills a
 * per-user map of last-read values. An optional last_message command string is handed to
 * MessageModel.parse, and the counts and the channel type fall back to 0. Errors while reading the
 * top-level fields or arrays return null.
 */
package com.sendbird.android.model;

import com.sendbird.android.shadow.com.google.gson.Gson;
import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MessagingChannel {

    /**
     * Member entry of this channel, read from the name and image keys rather than nickname and
     * picture. getId returns the guest id, which keys the read-status map.
     */
    public static class Member {
        private long id = -1;
        private String name = "";
        private String imageUrl = "";
        private String guestId = "";
        private long lastReadMillis = 0;

        private JsonObject jsonObj;

        /**
         * id, name and image are required, and any error returns null; guest_id defaults to an
         * empty string.
         */
        public static Member build(JsonElement el) {
            Member c = new Member();

            try {
                JsonObject obj = el.getAsJsonObject();

                c.jsonObj = obj;

                c.id = obj.get("id").getAsLong();
                c.name = obj.get("name").getAsString();
                c.imageUrl = obj.get("image").getAsString();
                c.guestId = obj.has("guest_id") ? obj.get("guest_id").getAsString() : "";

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



        protected Member() {}

        public String getId() { return guestId; }
        public String getName() { return name; }
        public String getImageUrl() { return imageUrl; }
    }

    // Properties
    private Channel channel;

    // JSON
    private JsonObject jsonObj;

    // Members

    private ArrayList<Member> members;
    /**
     * Maps a member's guest id to the value taken from read_status at that member's index.
     */
    private Hashtable<String, Long> readStatus;

    // Channel
    private int unreadMessageCount;
    private int messageCountSinceJoined;
    private MessageModel lastMessage;
    private int channelType;




    public static MessagingChannel build(JsonElement el) {
        MessagingChannel c = new MessagingChannel();

        try {
            JsonObject obj = el.getAsJsonObject();

            c.jsonObj = obj;

            c.channel = Channel.build(obj.get("channel"));

            c.members = new ArrayList<Member>();
            c.readStatus = new Hashtable<String, Long>();

            c.updateUnreadMessageCount(obj.has("unread_message_count") ? obj.get("unread_message_count").getAsInt() : 0);

            // read_status and members are parallel arrays: entry i of one belongs to entry i of
            // the other. If read_status is shorter, get throws and the whole build returns null.
            // Members sharing a guest id, such as two with none, write to one map entry, and the
            // later index wins.
            JsonArray readStatus = obj.get("read_status").getAsJsonArray();
            JsonArray members = obj.get("members").getAsJsonArray();

            for (int i = 0; i < members.size(); i++) {
                Member member = Member.build(members.get(i));

                c.members.add(member);
                c.readStatus.put(member.getId(), readStatus.get(i).getAsLong());
            }

            // Only a non-empty string is parsed. The value is a full command string that
            // MessageModel.parse dispatches, so an unknown command leaves lastMessage null.
            if (obj.has("last_message") && obj.get("last_message").getAsString().length() > 0) {
                c.updateLastMessage(obj.get("last_message").getAsString());
            }

            if (obj.has("message_count_since_joined")) {
                c.messageCountSinceJoined = obj.get("message_count_since_joined").getAsInt();
            }
            else {
                c.messageCountSinceJoined = 0;
            }

            c.channelType = obj.has("channel_type") ? obj.get("channel_type").getAsInt() : 0;

            return c;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void updateLastMessage(String messageCommand) {
        this.lastMessage = MessageModel.parse(messageCommand, true);
    }

    public void updateUnreadMessageCount(int count) {
        this.unreadMessageCount = count;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this.jsonObj);
    }

    public JsonElement toJsonElement() {
        return this.jsonObj;
    }



    protected MessagingChannel() {}

    // Getters
    public List<Member> getMembers() { return members; }
    /**
     * Returns 0 for a user id absent from the map.
     */
    public long getLastReadMillis(String userId) { return readStatus.containsKey(userId) ? readStatus.get(userId) : 0; }
    public long getId() { return channel.getId(); }
    /**
     * Only type 6 counts as group messaging and only type 5 as messaging; any other value,
     * including the default 0, makes both checks false.
     */
    public boolean isGroupMessagingChannel() {return this.channelType == 6;}
    public boolean isMessagingChannel() {return this.channelType == 5;}
    public String getUrl() {return channel.getUrl();}
    public long getCreatedAt() {return channel.getCreatedAt();}

    /**
     * Same rule as Channel.getUrlWithoutAppPrefix: the text after the first dot, or the whole URL
     * when there is no dot or the split leaves one piece.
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

    public String getName() { return channel.getName(); }
    public String getCoverUrl() { return channel.getCoverUrl(); }
    /**
     * Counts the parsed members, not the channel's member_count.
     */
    public int getMemberCount() { return members.size(); }
    public int getUnreadMessageCount() { return unreadMessageCount; }
    public int getMessageCountSinceJoined() { return messageCountSinceJoined; }
    public boolean hasNewMessageSinceJoined() {return messageCountSinceJoined > 0;}
    public boolean hasLastMessage() { return lastMessage != null; }
    public MessageModel getLastMessage() { return lastMessage; }
    /**
     * 0 when there is no last message.
     */
    public long getLastMessageTimestamp() {
        if (hasLastMessage()) {
            return getLastMessage().getTimestamp();
        }
        return 0;
    }
}
