// Stands in for the chat service's group channels as the newer layer sees them: the channel and
// message JSON of its model, and the frames that reach the members' sockets.
package com.sendbird.android.stubs;

import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import org.java_websocket.WebSocket;

/**
 * A group channel is a group messaging channel of the store; its messages carry the older keys
 * and the newer ones, so both layers read the same frame. Every frame to a member carries
 * channel_url, channel_type and the channel as that member sees it, under "channel".
 */
final class ChatGroups {
    static final int CHANNEL_DELETED = 900020;

    private ChatGroups() {
    }

    static JsonObject channelJson(ChatStore.Channel c, ChatStore.User viewer) {
        JsonArray members = new JsonArray();
        for (ChatStore.User u : c.members) {
            JsonObject member = ChatStore.userJson(u);
            // Every member is shown as joined here, while the service can also list members who
            // are only invited.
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
        // Always 0 here, unlike the service, which counts the viewer's unread mentions.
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
        m.body.addProperty("custom_type", ChatStore.str(m.body, "custom_type"));
        m.body.addProperty("created_at", m.ts());
        // Kept once set: the message may have been updated before.
        if (!m.body.has("updated_at")) m.body.addProperty("updated_at", 0);
        return m.body;
    }

    static void send(ChatSocket sockets, ChatStore.Channel c, String code, JsonObject payload) {
        for (ChatStore.User member : c.members) {
            sockets.toUser(member, code + framed(c, member, payload));
        }
    }

    private static JsonObject framed(ChatStore.Channel c, ChatStore.User viewer, JsonObject payload) {
        JsonObject out = payload.deepCopy();
        out.addProperty("channel_url", c.url);
        out.addProperty("channel_type", "group");
        out.add("channel", channelJson(c, viewer));
        return out;
    }

    /**
     * A message a member sends from the newer layer, MESG or FILE with channel_url and req_id: it
     * is stored with its req_id, the sender's socket gets it back with the req_id as the ack, and
     * the other members' sockets get it. A channel that no longer exists refuses it with 900020, a user
     * whose sends are refused with that code.
     */
    static void post(ChatSocket sockets, ChatStore store, WebSocket conn, ChatStore.User from, String code, JsonObject in)
            throws ChatStore.Failure {
        ChatStore.Channel c = store.channels.get(ChatStore.str(in, "channel_url"));
        if (c == null) throw new ChatStore.Failure(CHANNEL_DELETED, "The channel no longer exists.");
        if (from.sendRefusal != 0) throw new ChatStore.Failure(from.sendRefusal, "The user may not send messages.");
        JsonObject body = new JsonObject();
        for (String key : new String[]{"message", "data", "custom_type", "parent_message_id", "url", "name", "file_type", "size"}) {
            if (in.has(key)) body.add(key, in.get(key));
        }
        ChatStore.Message m = store.post(c, from, code, body);
        m.requestId = ChatStore.str(in, "req_id");
        JsonObject out = message(c, m);
        JsonObject ack = framed(c, from, out);
        ack.add("req_id", in.get("req_id"));
        conn.send(code + ack);
        for (ChatStore.User member : c.members) {
            if (member != from) sockets.toUser(member, code + framed(c, member, out));
        }
    }
}
