// Stands in for the chat service's lists of a user's group channels: a page at a time in the
// query's order and with its filters, and the changelogs of what changed since a token or a time.
package com.sendbird.android.stubs;

import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import static com.sendbird.android.stubs.ChatStore.bool;
import static com.sendbird.android.stubs.ChatStore.str;
import static com.sendbird.android.stubs.ChatStore.strings;

/**
 * A user's group channels are the messaging channels the user is a member of, as ChatGroups shows
 * them. A changelog token is the server time of the answer that gave it.
 */
final class ChatGroupLists {
    static final int INVALID_TOKEN = 400111;

    private ChatGroupLists() {
    }

    /**
     * {"channels": [GroupChannel], "next": token} for the query's order, filters, limit and token.
     */
    static JsonObject list(ChatStore store, ChatStore.User me, JsonObject query) {
        List<ChatStore.Channel> mine = store.messagingChannels(me);
        mine.sort(order(str(query, "order"), str(query, "metadata_order_key")));
        List<JsonElement> found = new ArrayList<>();
        for (ChatStore.Channel c : mine) {
            JsonObject channel = ChatGroups.channelJson(c, me);
            if (matches(channel, query)) found.add(channel);
        }
        return ChatStore.page("channels", found, query);
    }

    /**
     * {"updated": [GroupChannel], "deleted": [url], "has_more": false, "next": token}: the user's
     * channels changed after the token's time, or after change_ts without a token, that pass the
     * filters, and those deleted since.
     */
    static JsonObject changeLogs(ChatStore store, ChatStore.User me, JsonObject params) throws ChatStore.Failure {
        long since = ChatStore.lng(params, "change_ts");
        if (params.has("token")) {
            try {
                since = Long.parseLong(str(params, "token"));
            } catch (NumberFormatException e) {
                throw new ChatStore.Failure(INVALID_TOKEN, "Invalid token.");
            }
        }
        JsonArray updated = new JsonArray(), deleted = new JsonArray();
        for (ChatStore.Channel c : store.messagingChannels(me)) {
            JsonObject channel = ChatGroups.channelJson(c, me);
            if (Math.max(c.changedAt, ChatStore.lastTs(c)) > since && matches(channel, params)) updated.add(channel);
        }
        for (ChatStore.Channel c : store.deletedChannels) {
            if (c.channelDeletedAt > since && c.members.contains(me)) deleted.add(c.url);
        }
        JsonObject answer = ChatStore.object("updated", updated);
        answer.add("deleted", deleted);
        answer.addProperty("has_more", false);
        answer.addProperty("next", String.valueOf(store.nextTs()));
        return answer;
    }

    private static Comparator<ChatStore.Channel> order(String order, String metaDataKey) {
        switch (order) {
            case "chronological":
                return Comparator.comparingLong((ChatStore.Channel c) -> c.createdAt).reversed();
            case "channel_name_alphabetical":
                return Comparator.comparing(c -> c.name);
            case "metadata_value_alphabetical":
                return Comparator.comparing(c -> c.metaData.getOrDefault(metaDataKey, ""));
            default:
                return Comparator.comparingLong(ChatStore::lastTs).reversed();
        }
    }

    /**
     * The filters of the query, or of the changelog request, that are given.
     */
    private static boolean matches(JsonObject channel, JsonObject query) {
        String customType = str(channel, "custom_type"), name = str(channel, "name");
        List<String> customTypes = strings(query, "custom_types"), exactly = strings(query, "members_exactly_in");
        List<String> members = new ArrayList<>();
        for (JsonElement member : channel.getAsJsonArray("members")) {
            members.add(str(member.getAsJsonObject(), "user_id"));
        }
        return (bool(query, "show_empty") || channel.has("last_message"))
            && (bool(query, "show_frozen") || !bool(channel, "is_frozen"))
            && flag(str(query, "super_mode"), bool(channel, "is_super"), bool(channel, "is_broadcast"))
            && (!str(query, "public_mode").equals("public") || bool(channel, "is_public"))
            && (!str(query, "public_mode").equals("private") || !bool(channel, "is_public"))
            && (customTypes.isEmpty() || customTypes.contains(customType))
            && customType.startsWith(str(query, "custom_type_startswith"))
            && name.contains(str(query, "name_contains"))
            && (!query.has("members_exactly_in") || new HashSet<>(members).equals(new HashSet<>(exactly)))
            && (!str(query, "member_state_filter").equals("joined") || str(channel, "member_state").equals("joined"))
            && (!str(query, "member_state_filter").equals("invited") || str(channel, "member_state").equals("invited"));
    }

    private static boolean flag(String superMode, boolean isSuper, boolean isBroadcast) {
        switch (superMode) {
            case "super_channel_only":
                return isSuper;
            case "broadcast_channel_only":
                return isBroadcast;
            case "nonsuper_channel_only":
                return !isSuper && !isBroadcast;
            default:
                return true;
        }
    }
}
