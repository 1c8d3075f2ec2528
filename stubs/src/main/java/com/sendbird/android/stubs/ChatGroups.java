// Stands in for the chat service's group channels as the newer layer sees them: the channel and
// message JSON of its model, and the frames that reach the members' sockets.
package com.sendbird.android.stubs;

import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * A group channel is a group messaging channel of the store; its messages carry the older keys
 * and the newer ones, so both layers read the same frame. Every frame to a member carries
 * channel_url, channel_type and the channel as that member sees it, under "channel".
 */
final class ChatGroups {
    private ChatGroups() {
    }

    static JsonObject channelJson(ChatStore.Channel c, ChatStore.User viewer) {
        JsonArray members = new JsonArray();
        for (ChatStore.User u : c.members) {
            JsonObject member = ChatStore.userJson(u);
            member.addProperty("state", "joined");
            members.add(member);
        }
        JsonObject o = ChatStore.object("channel_url", c.url);
        o.addProperty("channel_type", "group");
        o.addProperty("name", c.name);
        o.addProperty("cover_url", "");
        o.addProperty("custom_type", "");
        o.addProperty("data", "");
        o.addProperty("created_at", c.createdAt * 1000);
        o.addProperty("member_count", c.members.size());
        o.add("members", members);
        if (!c.messages.isEmpty()) o.add("last_message", c.messages.get(c.messages.size() - 1).body);
        o.addProperty("unread_message_count", ChatStore.unread(c, viewer));
        o.addProperty("unread_mention_count", 0);
        for (String flag : new String[]{"is_super", "is_public", "is_broadcast", "is_frozen"}) {
            o.addProperty(flag, false);
        }
        o.addProperty("member_state", c.members.contains(viewer) ? "joined" : "none");
        return o;
    }

    /**
     * Adds the newer layer's keys to a message the store has posted.
     */
    static JsonObject message(ChatStore.Channel c, ChatStore.Message m) {
        m.body.addProperty("type", m.code);
        m.body.addProperty("channel_url", c.url);
        m.body.addProperty("channel_type", "group");
        m.body.addProperty("created_at", m.ts());
        // Kept once set: the message may have been given them before.
        if (!m.body.has("custom_type")) m.body.addProperty("custom_type", "");
        if (!m.body.has("updated_at")) m.body.addProperty("updated_at", 0);
        return m.body;
    }

    static void send(ChatSocket sockets, ChatStore.Channel c, String code, JsonObject payload) {
        for (ChatStore.User member : c.members) {
            JsonObject out = payload.deepCopy();
            out.addProperty("channel_url", c.url);
            out.addProperty("channel_type", "group");
            out.add("channel", channelJson(c, member));
            sockets.toUser(member, code + out);
        }
    }
}
