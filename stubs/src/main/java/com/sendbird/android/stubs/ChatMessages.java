// Stands in for the chat service's message queries on group channels: lists around a timestamp
// or a message, message changelogs, and the gap check a collection makes after a reconnect.
package com.sendbird.android.stubs;

import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.sendbird.android.stubs.ChatStore.bool;
import static com.sendbird.android.stubs.ChatStore.integer;
import static com.sendbird.android.stubs.ChatStore.lng;
import static com.sendbird.android.stubs.ChatStore.str;
import static com.sendbird.android.stubs.ChatStore.strings;

/**
 * Lists take the filters of a message list (message_type, custom_types, sender_user_ids,
 * reply_type) and answer in ascending time, or descending with "reverse". A gap is huge when
 * either range holds more than ChatServer.HUGE_GAP messages beyond those the caller already has.
 */
final class ChatMessages {
    private ChatMessages() {
    }

    static JsonObject answer(ChatStore store, String method, JsonObject body) throws ChatStore.Failure {
        ChatStore.Channel c = store.channel(str(body, "channel_url"));
        List<ChatStore.Message> all = filtered(c, body);
        switch (method) {
            case "groupMessageList": {
                long ts = lng(body, "message_ts");
                for (ChatStore.Message m : c.messages) {
                    if (body.has("message_id") && m.body.get("msg_id").getAsLong() == lng(body, "message_id")) ts = m.ts();
                }
                int prev = integer(body, "prev_limit"), next = integer(body, "next_limit");
                boolean equal = bool(body, "include") || prev > 0 && next > 0;
                List<ChatStore.Message> before = new ArrayList<>(), at = new ArrayList<>(), after = new ArrayList<>();
                for (ChatStore.Message m : all) {
                    (m.ts() < ts ? before : m.ts() == ts ? at : after).add(m);
                }
                List<ChatStore.Message> found = new ArrayList<>(before.subList(Math.max(0, before.size() - prev), before.size()));
                if (equal) found.addAll(at);
                found.addAll(after.subList(0, Math.min(next, after.size())));
                if (bool(body, "reverse")) Collections.reverse(found);
                return ChatStore.object("messages", json(c, found));
            }
            case "groupMessageChangeLogs": {
                long since = body.has("token") ? Long.parseLong(str(body, "token")) : lng(body, "change_ts");
                List<ChatStore.Message> updated = new ArrayList<>();
                for (ChatStore.Message m : c.messages) {
                    if (lng(m.body, "updated_at") > since) updated.add(m);
                }
                JsonArray deleted = new JsonArray();
                for (Map.Entry<Long, Long> e : c.deletedAt.entrySet()) {
                    if (e.getValue() > since) deleted.add(e.getKey());
                }
                JsonObject answer = ChatStore.object("updated", json(c, updated));
                answer.add("deleted", deleted);
                answer.addProperty("next", String.valueOf(store.nextTs()));
                // Every change since the token comes in one answer, so has_more is always false
                // here, while the service splits changelogs into pages.
                answer.addProperty("has_more", false);
                return answer;
            }
            default: { // checkHugeGapOrGetMessages
                List<ChatStore.Message> prev = between(all, lng(body, "prev_start_ts"), lng(body, "prev_end_ts"));
                List<ChatStore.Message> next = between(all, lng(body, "next_start_ts"), lng(body, "next_end_ts"));
                if (prev.size() - integer(body, "prev_cache_count") > ChatServer.HUGE_GAP
                        || next.size() - integer(body, "next_cache_count") > ChatServer.HUGE_GAP) {
                    return ChatStore.object("is_huge_gap", true);
                }
                int prevLimit = integer(body, "prev_limit"), nextLimit = integer(body, "next_limit");
                JsonObject answer = ChatStore.object("is_huge_gap", false);
                answer.add("prev_messages", json(c, prev.subList(Math.max(0, prev.size() - prevLimit), prev.size())));
                answer.addProperty("prev_hasmore", prev.size() > prevLimit);
                answer.add("next_messages", json(c, next.subList(0, Math.min(nextLimit, next.size()))));
                answer.addProperty("next_hasmore", next.size() > nextLimit);
                return answer;
            }
        }
    }

    private static List<ChatStore.Message> filtered(ChatStore.Channel c, JsonObject body) {
        List<String> types = strings(body, "custom_types"), senders = strings(body, "sender_user_ids");
        List<ChatStore.Message> found = new ArrayList<>();
        for (ChatStore.Message m : c.messages) {
            JsonObject user = m.body.has("user") ? m.body.getAsJsonObject("user") : new JsonObject();
            boolean reply = lng(m.body, "parent_message_id") > 0;
            if ((str(body, "message_type").isEmpty() || str(body, "message_type").equals(m.code))
                    && (types.isEmpty() || types.contains("*") || types.contains(str(m.body, "custom_type")))
                    && (!body.has("sender_user_ids") || senders.contains(str(user, "guest_id")))
                    && (str(body, "reply_type").equals("all") || !reply
                        || str(body, "reply_type").equals("only_reply_to_channel") && bool(m.body, "is_reply_to_channel"))) {
                found.add(m);
            }
        }
        return found;
    }

    private static List<ChatStore.Message> between(List<ChatStore.Message> all, long from, long to) {
        List<ChatStore.Message> found = new ArrayList<>();
        for (ChatStore.Message m : all) {
            if (m.ts() >= from && m.ts() <= to) found.add(m);
        }
        return found;
    }

    private static JsonArray json(ChatStore.Channel c, List<ChatStore.Message> messages) {
        JsonArray array = new JsonArray();
        for (ChatStore.Message m : messages) {
            JsonObject message = ChatGroups.message(c, m).deepCopy();
            if (m.requestId != null) message.addProperty("req_id", m.requestId);
            array.add(message);
        }
        return array;
    }
}
