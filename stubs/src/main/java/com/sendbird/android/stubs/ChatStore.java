// Stands in for the chat service's storage and API logic: users, sessions, open and messaging
// channels, messages, metadata, counters, files, push tokens and settings, kept in memory.
package com.sendbird.android.stubs;

import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every API call is answered here, by its method name, for the user bound to the session key.
 * Callers hold the store's lock. Channel types: 1 open, 5 messaging, 6 group messaging.
 */
final class ChatStore {
    static final int OPEN = 1, MESSAGING = 5, GROUP_MESSAGING = 6;
    static final int INVALID = 400100, UNAUTHORIZED = 400108, NOT_FOUND = 400201;
    static final int TOKEN_EXPIRED = 400302, KEY_EXPIRED = 400309, REVOKED = 400310;

    static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class User {
        final long id;
        final String guestId;
        String name = "", image = "";
        // The access token, if one was issued; a login or refresh must then carry it.
        String token;
        boolean tokenExpired, revoked;
        // When not 0, the code with which the user's sends from the newer layer are refused.
        int sendRefusal;
        long lastSeenAt;
        final List<String> pushTokens = new ArrayList<>();
        final Map<Long, Long> blockedAt = new LinkedHashMap<>();
        final Map<String, Boolean> pushPreferences = new HashMap<>();
        JsonObject doNotDisturb;

        User(long id, String guestId) {
            this.id = id;
            this.guestId = guestId;
        }
    }

    static final class Message {
        final String code;
        final JsonObject body;
        // The sender's req_id, for a message sent through the socket: lists carry it, frames do not.
        String requestId;

        Message(String code, JsonObject body) {
            this.code = code;
            this.body = body;
        }

        long ts() {
            return body.get("ts").getAsLong();
        }

        long senderId() {
            return body.has("user") ? body.getAsJsonObject("user").get("id").getAsLong() : 0;
        }

        String raw() {
            return code + body;
        }
    }

    static final class Channel {
        final long id, createdAt;
        final String url;
        final int type;
        final String name;
        final List<User> members = new ArrayList<>();
        final Map<Long, Long> readAt = new HashMap<>(), joinedAt = new HashMap<>();
        final Set<Long> hiddenFor = new HashSet<>();
        final List<Message> messages = new ArrayList<>();
        final Map<String, String> metaData = new LinkedHashMap<>();
        final Map<String, Integer> metaCounters = new LinkedHashMap<>();
        // Deleted message ids -> when, for the group channels' changelogs.
        final Map<Long, Long> deletedAt = new LinkedHashMap<>();
        // When the channel itself last changed, and when it was deleted.
        long changedAt, channelDeletedAt;

        Channel(long id, String url, String name, int type, long createdAt) {
            this.id = id;
            this.url = url;
            this.name = name;
            this.type = type;
            this.createdAt = createdAt;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>(), sessions = new HashMap<>();
    final Set<String> expiredKeys = new HashSet<>();
    final Map<String, Channel> channels = new LinkedHashMap<>();
    final List<Channel> deletedChannels = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    private final ChatSocket sockets;
    private long lastId, lastTs;

    ChatStore(ChatSocket sockets) {
        this.sockets = sockets;
    }

    long nextId() {
        return ++lastId;
    }

    long nextTs() {
        lastTs = Math.max(System.currentTimeMillis(), lastTs + 1);
        return lastTs;
    }

    Channel createChannel(String url, String name, int type) {
        long ts = nextTs();
        Channel c = new Channel(nextId(), url, name, type, ts / 1000);
        c.changedAt = ts;
        channels.put(url, c);
        return c;
    }

    Channel channel(String url) throws Failure {
        Channel c = channels.get(url);
        if (c == null) throw new Failure(NOT_FOUND, "Channel not found: " + url);
        return c;
    }

    Channel channel(long id) throws Failure {
        for (Channel c : channels.values()) {
            if (c.id == id) return c;
        }
        throw new Failure(NOT_FOUND, "Channel not found: " + id);
    }

    User user(String guestId) throws Failure {
        User u = users.get(guestId);
        if (u == null) throw new Failure(NOT_FOUND, "User not found: " + guestId);
        return u;
    }

    /**
     * Creates or updates the user; a value left empty keeps the stored one. Issues a session key.
     * The answer also carries the user in the newer layer's form, under "user".
     */
    JsonObject login(JsonObject body) throws Failure {
        String guestId = str(body, "guest_id");
        if (guestId.isEmpty()) throw new Failure(INVALID, "A user id is required.");
        User u = userOrNew(guestId);
        if (u.token != null && (u.tokenExpired || !u.token.equals(str(body, "access_token")))) {
            throw new Failure(UNAUTHORIZED, "Invalid access token.");
        }
        if (!str(body, "nickname").isEmpty()) u.name = str(body, "nickname");
        if (!str(body, "image_url").isEmpty()) u.image = str(body, "image_url");
        JsonObject answer = userJson(u);
        answer.addProperty("key", newKey(u));
        answer.add("user", userJson(u));
        answer.add("blocked_users", blockList(u).get("blocked_users"));
        return answer;
    }

    User userOrNew(String guestId) {
        User u = users.get(guestId);
        if (u == null) {
            u = new User(nextId(), guestId);
            users.put(guestId, u);
        }
        return u;
    }

    private String newKey(User u) {
        String key = UUID.randomUUID().toString();
        sessions.put(key, u);
        return key;
    }

    /**
     * A request with the key fails while the user's token has expired or after the key expired.
     */
    void checkSession(String key, User u) throws Failure {
        if (u.tokenExpired) throw new Failure(TOKEN_EXPIRED, "The access token has expired.");
        if (expiredKeys.contains(key)) throw new Failure(KEY_EXPIRED, "The session key has expired.");
    }

    /**
     * A new session key for the user, given the access token (any, when none was issued).
     */
    String refresh(User u, String token) throws Failure {
        if (u.revoked) throw new Failure(REVOKED, "The session has been revoked.");
        if (u.token != null && (u.tokenExpired || !u.token.equals(token))) {
            throw new Failure(TOKEN_EXPIRED, "The access token has expired.");
        }
        return newKey(u);
    }

    void expireKeys(User u) {
        for (Map.Entry<String, User> e : sessions.entrySet()) {
            if (e.getValue() == u) expiredKeys.add(e.getKey());
        }
    }

    /**
     * Adds a message to the channel, stamped with msg_id, ts and channel_id and, when a user sends
     * it, the sender. A messaging channel shows again to those who hid it and its members get MCUP.
     */
    Message post(Channel c, User from, String code, JsonObject body) {
        body.addProperty("msg_id", nextId());
        body.addProperty("ts", nextTs());
        body.addProperty("channel_id", c.id);
        if (from != null) {
            body.add("user", userJson(from));
            body.addProperty("is_op_msg", false);
            body.addProperty("is_guest_msg", true);
        }
        Message m = new Message(code, body);
        c.messages.add(m);
        if (c.type != OPEN) {
            c.hiddenFor.clear();
            changed(c, true);
        }
        return m;
    }

    private void changed(Channel c, boolean messageUpdate) {
        JsonObject update = new JsonObject();
        update.addProperty("channel_id", c.id);
        update.addProperty("message_update", messageUpdate);
        for (User member : c.members) {
            sockets.toUser(member, "MCUP" + update);
        }
    }

    private void join(Channel c, User u) {
        if (!c.members.contains(u)) {
            c.members.add(u);
            c.joinedAt.put(u.id, nextTs());
        }
    }

    /**
     * Answers one API call; appId prefixes the URLs of new messaging channels.
     */
    JsonElement call(String method, String appId, User me, JsonObject body) throws Failure {
        switch (method) {
            case "channelJoin": {
                Channel c = channel(str(body, "channel_url"));
                join(c, me);
                return channelJson(c);
            }
            case "channelMultiJoin":
            case "channelLeave": {
                boolean joining = method.equals("channelMultiJoin");
                boolean many = body.has("channel_urls");
                JsonArray result = new JsonArray();
                for (String url : many ? strings(body, "channel_urls") : Collections.singletonList(str(body, "channel_url"))) {
                    Channel c = channel(url);
                    if (joining) join(c, me);
                    else c.members.remove(me);
                    result.add(channelJson(c));
                }
                return many ? result : result.get(0);
            }
            case "channelList": {
                List<JsonElement> found = new ArrayList<>();
                String query = str(body, "query").toLowerCase();
                for (Channel c : channels.values()) {
                    if (c.type == OPEN && c.name.toLowerCase().contains(query)) found.add(channelJson(c));
                }
                int limit = integer(body, "limit"), from = (Math.max(integer(body, "page"), 1) - 1) * limit;
                JsonObject answer = new JsonObject();
                answer.add("channels", slice(found, from, limit));
                answer.addProperty("has_next", from + limit < found.size());
                return answer;
            }
            case "memberList": {
                Channel c = channel(str(body, "channel_url"));
                JsonArray members = new JsonArray();
                for (User u : c.members) {
                    if (!bool(body, "online_only") || sockets.present(u, c)) members.add(memberJson(u, sockets.present(u, c)));
                }
                return object("members", members);
            }
            case "memberCount":
                return object("member_count", channel(str(body, "channel_url")).members.size());
            case "onlineMemberCount": {
                Channel c = channel(str(body, "channel_url"));
                int online = 0;
                for (User u : c.members) {
                    if (sockets.present(u, c)) online++;
                }
                return object("online_member_count", online);
            }
            case "userList": {
                List<String> ids = strings(body, "user_ids");
                List<JsonElement> found = new ArrayList<>();
                for (User u : users.values()) {
                    if (ids.isEmpty() || ids.contains(u.guestId)) found.add(userJson(u));
                }
                return page("users", found, body);
            }
            case "checkUserExistence": {
                JsonObject answer = new JsonObject();
                for (String id : strings(body, "user_ids")) {
                    answer.add(id, users.containsKey(id) ? userJson(users.get(id)) : new JsonObject());
                }
                return answer;
            }
            case "userBlockList":
                return blockList(me);
            case "channelMetaDataSet": {
                Channel c = channel(str(body, "channel_url"));
                JsonObject answer = new JsonObject();
                for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("data").entrySet()) {
                    c.metaData.put(e.getKey(), e.getValue().getAsString());
                    answer.addProperty(e.getKey(), e.getValue().getAsString());
                }
                return answer;
            }
            case "channelMetaCounterSet":
            case "channelMetaCounterIncrease":
            case "channelMetaCounterDecrease": {
                Map<String, Integer> counters = channel(str(body, "channel_url")).metaCounters;
                JsonObject answer = new JsonObject();
                for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("counters").entrySet()) {
                    int value = e.getValue().getAsInt(), old = counters.getOrDefault(e.getKey(), 0);
                    int now = method.endsWith("Set") ? value : method.endsWith("Increase") ? old + value : old - value;
                    counters.put(e.getKey(), now);
                    answer.addProperty(e.getKey(), now);
                }
                return answer;
            }
            case "channelMetaDataGet":
            case "channelMetaDataDelete":
            case "channelMetaCounterGet":
            case "channelMetaCounterDelete": {
                // A get answers the keys found; a delete answers what is left.
                Channel c = channel(str(body, "channel_url"));
                Map<String, ?> values = method.contains("Counter") ? c.metaCounters : c.metaData;
                List<String> keys = strings(body, "keys");
                boolean delete = method.endsWith("Delete");
                if (delete) values.keySet().removeAll(keys);
                JsonObject answer = new JsonObject();
                for (Map.Entry<String, ?> e : values.entrySet()) {
                    if (delete || keys.contains(e.getKey())) answer.add(e.getKey(), json(e.getValue()));
                }
                return answer;
            }
            case "messageList": {
                List<Message> all = channel(str(body, "channel_url")).messages;
                long ts = lng(body, "message_ts");
                boolean include = bool(body, "include");
                List<Message> before = new ArrayList<>(), after = new ArrayList<>();
                for (Message m : all) {
                    if (m.ts() < ts || include && m.ts() == ts) before.add(m);
                    if (m.ts() > ts || include && m.ts() == ts) after.add(m);
                }
                List<Message> found = new ArrayList<>(before.subList(Math.max(0, before.size() - integer(body, "prev_limit")), before.size()));
                found.addAll(after.subList(0, Math.min(after.size(), integer(body, "next_limit"))));
                return messages(found);
            }
            case "messageListByTimestamp": {
                List<Message> found = new ArrayList<>();
                for (Message m : channel(str(body, "channel_url")).messages) {
                    if (m.ts() >= lng(body, "ts1") && m.ts() <= lng(body, "ts2")) found.add(m);
                }
                return messages(found);
            }
            case "messageDelete": {
                long id = lng(body, "msg_id");
                for (Channel c : channels.values()) {
                    for (Message m : c.messages) {
                        if (m.body.get("msg_id").getAsLong() != id) continue;
                        if (m.senderId() != me.id) throw new Failure(UNAUTHORIZED, "Only the sender may delete a message.");
                        c.messages.remove(m);
                        return new JsonObject();
                    }
                }
                throw new Failure(NOT_FOUND, "Message not found: " + id);
            }
            case "markAsRead":
                channel(str(body, "channel_url")).readAt.put(me.id, nextTs());
                return new JsonObject();
            case "markAllAsRead":
                for (Channel c : messagingChannels(me)) {
                    c.readAt.put(me.id, nextTs());
                }
                return new JsonObject();
            case "messagingStart": {
                List<User> others = new ArrayList<>();
                for (String id : strings(body, "guest_ids")) {
                    others.add(user(id));
                }
                if (!bool(body, "is_group") && others.size() == 1) {
                    for (Channel c : channels.values()) {
                        if (c.type == MESSAGING && c.members.contains(me) && c.members.contains(others.get(0))) {
                            return messagingJson(c, me);
                        }
                    }
                }
                others.add(0, me);
                return messagingJson(startMessaging(appId, others, bool(body, "is_group") || others.size() != 2), me);
            }
            case "messagingJoin": {
                Channel c = messaging(str(body, "channel_url"));
                join(c, me);
                changed(c, false);
                return messagingJson(c, me);
            }
            case "messagingInvite": {
                Channel c = messaging(str(body, "channel_url"));
                List<User> members = new ArrayList<>(c.members);
                for (String id : strings(body, "guest_ids")) {
                    if (!members.contains(user(id))) members.add(user(id));
                }
                if (c.type == MESSAGING) return messagingJson(startMessaging(appId, members, true), me);
                for (User u : members) {
                    join(c, u);
                }
                changed(c, false);
                return messagingJson(c, me);
            }
            case "messagingEnd": {
                Channel c = messaging(str(body, "channel_url"));
                c.members.remove(me);
                changed(c, false);
                return messagingJson(c, me);
            }
            case "messagingHide": {
                Channel c = messaging(str(body, "channel_url"));
                c.hiddenFor.add(me.id);
                return messagingJson(c, me);
            }
            case "messagingEndAll":
            case "messagingHideAll":
                for (Channel c : messagingChannels(me)) {
                    if (method.equals("messagingHideAll")) {
                        c.hiddenFor.add(me.id);
                    } else {
                        c.members.remove(me);
                        changed(c, false);
                    }
                }
                return new JsonObject();
            case "messagingInfo":
                return messagingJson(channel(lng(body, "channel_id")), me);
            case "messagingInfoMessageOnly": {
                JsonObject full = messagingJson(channel(lng(body, "channel_id")), me);
                JsonObject answer = object("last_message", full.get("last_message"));
                answer.add("unread_message_count", full.get("unread_message_count"));
                return answer;
            }
            case "messagingUnreadCount": {
                int unread = 0;
                for (Channel c : messagingChannels(me)) {
                    unread += unread(c, me);
                }
                return object("unread_message_count", unread);
            }
            case "messagingList_v3": {
                List<Channel> shown = new ArrayList<>();
                for (Channel c : messagingChannels(me)) {
                    if (!c.hiddenFor.contains(me.id) && (bool(body, "show_empty") || !c.messages.isEmpty())) shown.add(c);
                }
                shown.sort((a, b) -> Long.compare(lastTs(b), lastTs(a)));
                List<JsonElement> found = new ArrayList<>();
                for (Channel c : shown) {
                    found.add(messagingJson(c, me));
                }
                return page("channels", found, body);
            }
            case "registerPushToken":
            case "unregisterCurrentDevicePushToken":
            case "unregisterAllDevicesPushToken": {
                String token = str(body, "gcm_reg_token");
                if (method.startsWith("register")) {
                    if (token.isEmpty()) throw new Failure(INVALID, "A push token is required.");
                    if (!me.pushTokens.contains(token)) me.pushTokens.add(token);
                } else if (method.contains("Current")) {
                    me.pushTokens.remove(token);
                } else {
                    me.pushTokens.clear();
                }
                return object("tokens", strings(me.pushTokens));
            }
            case "setDoNotDisturb":
                me.doNotDisturb = body;
                return new JsonObject();
            case "getDoNotDisturb": {
                JsonObject set = me.doNotDisturb != null ? me.doNotDisturb : object("tz", "UTC");
                JsonObject answer = object("enable", bool(set, "enable"));
                for (String key : new String[]{"start_h", "start_m", "end_h", "end_m"}) {
                    answer.addProperty(key, integer(set, key));
                }
                answer.addProperty("tz", str(set, "tz"));
                return answer;
            }
            case "setPushPreference":
                me.pushPreferences.put(channel(str(body, "channel_url")).url, bool(body, "enable"));
                return new JsonObject();
            case "myGroupChannelList":
                return ChatGroupLists.list(this, me, body);
            case "myGroupChannelChangeLogs":
                return ChatGroupLists.changeLogs(this, me, body);
            case "groupMessageList":
            case "groupMessageChangeLogs":
            case "checkHugeGapOrGetMessages":
                return ChatMessages.answer(this, method, body);
            case "getPushPreference":
                return object("value", me.pushPreferences.getOrDefault(channel(str(body, "channel_url")).url, true));
            case "getGroupChannel":
                return ChatGroups.channelJson(channel(str(body, "channel_url")), me);
            default:
                throw new Failure(INVALID, "Unknown method: " + method);
        }
    }

    private Channel startMessaging(String appId, List<User> members, boolean group) {
        Channel c = createChannel(appId + ".messaging_" + (lastId + 1), "", group ? GROUP_MESSAGING : MESSAGING);
        for (User u : members) {
            join(c, u);
        }
        changed(c, false);
        return c;
    }

    private Channel messaging(String url) throws Failure {
        Channel c = channel(url);
        if (c.type == OPEN) throw new Failure(INVALID, "Not a messaging channel: " + url);
        return c;
    }

    List<Channel> messagingChannels(User u) {
        List<Channel> found = new ArrayList<>();
        for (Channel c : channels.values()) {
            if (c.type != OPEN && c.members.contains(u)) found.add(c);
        }
        return found;
    }

    static long lastTs(Channel c) {
        return c.messages.isEmpty() ? c.createdAt * 1000 : c.messages.get(c.messages.size() - 1).ts();
    }

    static int unread(Channel c, User u) {
        long since = Math.max(c.readAt.getOrDefault(u.id, 0L), c.joinedAt.getOrDefault(u.id, 0L));
        int count = 0;
        for (Message m : c.messages) {
            if (m.ts() > since && m.senderId() != 0 && m.senderId() != u.id) count++;
        }
        return count;
    }

    JsonObject blockList(User u) {
        JsonArray blocked = new JsonArray();
        for (Map.Entry<Long, Long> e : u.blockedAt.entrySet()) {
            JsonObject b = object("id", e.getKey());
            b.addProperty("blocked_at", e.getValue());
            blocked.add(b);
        }
        return object("blocked_users", blocked);
    }

    /**
     * The user in both layers' forms: id, name, image, guest_id and user_id, nickname, profile_url.
     */
    static JsonObject userJson(User u) {
        JsonObject o = object("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("image", u.image);
        o.addProperty("guest_id", u.guestId);
        o.addProperty("user_id", u.guestId);
        o.addProperty("nickname", u.name);
        o.addProperty("profile_url", u.image);
        return o;
    }

    static JsonObject channelJson(Channel c) {
        JsonObject o = object("id", c.id);
        o.addProperty("member_count", c.members.size());
        o.addProperty("channel_url", c.url);
        o.addProperty("name", c.type == OPEN ? c.name : names(c));
        // The cover image URL is always empty in this stub, unlike the chat service, where a
        // channel carries the cover image URL that was set for it.
        o.addProperty("cover_img_url", "");
        o.addProperty("created_at", c.createdAt);
        return o;
    }

    /**
     * A member of an open channel is online while one of its sockets has joined the channel.
     */
    private static JsonObject memberJson(User u, boolean online) {
        JsonObject o = object("id", u.id);
        o.addProperty("nickname", u.name);
        o.addProperty("picture", u.image);
        o.addProperty("guest_id", u.guestId);
        o.addProperty("is_online", online);
        // No member is ever reported as muted in this stub, unlike the chat service, where an open
        // channel's operators can mute members.
        o.addProperty("is_muted", false);
        o.addProperty("last_seen_at", u.lastSeenAt);
        return o;
    }

    private static String names(Channel c) {
        List<String> names = new ArrayList<>();
        for (User u : c.members) {
            names.add(u.name.isEmpty() ? u.guestId : u.name);
        }
        return String.join(", ", names);
    }

    /**
     * The messaging channel as the viewer sees it; its name lists the members' names.
     */
    static JsonObject messagingJson(Channel c, User viewer) {
        JsonArray members = new JsonArray(), readStatus = new JsonArray();
        for (User u : c.members) {
            members.add(userJson(u));
            readStatus.add(c.readAt.getOrDefault(u.id, 0L));
        }
        long joinedAt = c.joinedAt.getOrDefault(viewer.id, 0L);
        int sinceJoined = 0;
        for (Message m : c.messages) {
            if (m.ts() > joinedAt) sinceJoined++;
        }
        JsonObject o = object("channel", channelJson(c));
        o.add("members", members);
        o.add("read_status", readStatus);
        o.addProperty("unread_message_count", unread(c, viewer));
        o.addProperty("last_message", c.messages.isEmpty() ? "" : c.messages.get(c.messages.size() - 1).raw());
        o.addProperty("message_count_since_joined", sinceJoined);
        o.addProperty("channel_type", c.type);
        return o;
    }

    private static JsonObject messages(List<Message> found) {
        JsonArray raw = new JsonArray();
        for (Message m : found) {
            raw.add(m.raw());
        }
        return object("messages", raw);
    }

    private static JsonArray slice(List<JsonElement> all, int from, int limit) {
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + limit); i++) {
            page.add(all.get(i));
        }
        return page;
    }

    /**
     * One page from the offset in "token"; "next" holds the next offset, or "" after the last.
     */
    static JsonObject page(String key, List<JsonElement> all, JsonObject body) {
        int from = str(body, "token").isEmpty() ? 0 : Integer.parseInt(str(body, "token"));
        int limit = integer(body, "limit");
        JsonObject answer = object(key, slice(all, from, limit));
        answer.addProperty("next", from + limit < all.size() ? String.valueOf(from + limit) : "");
        return answer;
    }

    static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, json(value));
        return o;
    }

    private static JsonElement json(Object value) {
        if (value instanceof JsonElement) return (JsonElement) value;
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        return new JsonPrimitive(String.valueOf(value));
    }

    private static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    static List<String> strings(JsonObject body, String key) {
        List<String> values = new ArrayList<>();
        if (body.has(key) && body.get(key).isJsonArray()) {
            for (JsonElement el : body.getAsJsonArray(key)) {
                values.add(el.getAsString());
            }
        }
        return values;
    }

    static String str(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    static long lng(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsLong() : 0;
    }

    static int integer(JsonObject body, String key) {
        return (int) lng(body, key);
    }

    static boolean bool(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() && body.get(key).getAsBoolean();
    }
}
