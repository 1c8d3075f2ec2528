package com.sendbird.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A group channel. Its message chunk, the range of messages synced into the local cache, is kept
 * beside the JSON, in the channel table's own columns.
 */
public class GroupChannel extends BaseChannel {
    public interface GroupChannelGetHandler {
        void onResult(GroupChannel groupChannel, SendBirdException e);
    }

    private BaseMessage lastMessage;
    private int memberCount;
    List<Member> members;
    private int unreadMessageCount;
    private int unreadMentionCount;
    private boolean isSuper;
    private boolean isPublic;
    private boolean isBroadcast;
    private boolean isFrozen;
    private Member.MemberState myMemberState;
    private long messageOffsetTimestamp;
    private MessageChunk messageChunk;
    // When the channel's message changelogs were last fetched; 0 before that.
    private volatile long lastSyncedChangeLogTs;

    /**
     * All state comes from the JSON; a field missing from it takes its default: 0, false, no last
     * message, or MemberState.NONE.
     */
    GroupChannel(JsonElement el) {
        update(el);
    }

    @Override
    void update(@NonNull JsonElement el) {
        // The base fields are read first, so url already belongs to this JSON when the last
        // message is created with it.
        super.update(el);
        JsonObject obj = el.getAsJsonObject();
        lastMessage = obj.has("last_message") ? BaseMessage.createMessage(obj.get("last_message"), url, ChannelType.GROUP) : null;
        memberCount = obj.has("member_count") ? obj.get("member_count").getAsInt() : 0;
        // The member list is rebuilt on every update, not merged, so a JSON without members leaves
        // it empty.
        members = new ArrayList<>();
        if (obj.has("members")) {
            for (JsonElement member : obj.getAsJsonArray("members")) {
                members.add(new Member(member));
            }
        }
        unreadMessageCount = obj.has("unread_message_count") ? obj.get("unread_message_count").getAsInt() : 0;
        unreadMentionCount = obj.has("unread_mention_count") ? obj.get("unread_mention_count").getAsInt() : 0;
        isSuper = obj.has("is_super") && obj.get("is_super").getAsBoolean();
        isPublic = obj.has("is_public") && obj.get("is_public").getAsBoolean();
        isBroadcast = obj.has("is_broadcast") && obj.get("is_broadcast").getAsBoolean();
        isFrozen = obj.has("is_frozen") && obj.get("is_frozen").getAsBoolean();
        // Upper-cased with Locale.US so a value such as "joined" maps to JOINED on any device
        // locale; valueOf throws for a name MemberState does not define.
        myMemberState = obj.has("member_state")
            ? Member.MemberState.valueOf(obj.get("member_state").getAsString().toUpperCase(Locale.US))
            : Member.MemberState.NONE;
        messageOffsetTimestamp = obj.has("ts_message_offset") ? obj.get("ts_message_offset").getAsLong() : 0;
    }

    @Override
    JsonObject toJson() {
        // Writes the keys update reads, so a channel saved and parsed again keeps its state.
        JsonObject obj = super.toJson();
        if (lastMessage != null) {
            obj.add("last_message", lastMessage.toJson());
        }
        obj.addProperty("member_count", memberCount);
        JsonArray array = new JsonArray();
        for (Member member : members) {
            array.add(member.toJson$sendbird_release());
        }
        obj.add("members", array);
        obj.addProperty("unread_message_count", unreadMessageCount);
        obj.addProperty("unread_mention_count", unreadMentionCount);
        obj.addProperty("is_super", isSuper);
        obj.addProperty("is_public", isPublic);
        obj.addProperty("is_broadcast", isBroadcast);
        obj.addProperty("is_frozen", isFrozen);
        obj.addProperty("member_state", myMemberState.name().toLowerCase(Locale.US));
        // Written only when positive; an absent key reads back as 0, so 0 and negative values both
        // return as 0.
        if (messageOffsetTimestamp > 0) {
            obj.addProperty("ts_message_offset", messageOffsetTimestamp);
        }
        return obj;
    }

    /**
     * A query of the current user's group channels, latest message first, with no filter set.
     */
    @NonNull
    public static GroupChannelListQuery createMyGroupChannelListQuery() {
        return new GroupChannelListQuery();
    }

    /**
     * A query that includes every channel of the user (a new query has no filter set), going on
     * from the page the token names; null or empty starts at the first page.
     */
    @NonNull
    static GroupChannelListQuery createMyGroupChannelListQueryWithoutFilter(@Nullable String token) {
        GroupChannelListQuery query = new GroupChannelListQuery();
        query.setToken(token);
        return query;
    }

    /**
     * Fetches the channel from the server, past the cache, and takes it into the cache (a cached
     * instance takes the new state). The handler is called on the UI thread.
     */
    static void getChannelWithoutCacheInternal(@NonNull String url, @NonNull final GroupChannelGetHandler handler) {
        APIClient.getInstance().getGroupChannel(url, new APIClient.APIClientEventHandler() {
            @Override
            public void onResult(JsonElement json, final SendBirdException e) {
                // The channel is upserted only on success; on error the handler gets a null
                // channel and the exception.
                final GroupChannel channel = e == null
                    ? (GroupChannel) ChannelDataSource.getInstance().upsert(ChannelType.GROUP, json, false) : null;
                SendBird.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.onResult(channel, e);
                    }
                });
            }
        });
    }

    @Override
    public ChannelType getChannelType() {
        return ChannelType.GROUP;
    }

    @Override
    boolean isLocalCachingSupported() {
        return true;
    }

    /**
     * Orders two channels as a channel list of the given order shows them: by last message (the
     * creation time when there is none), creation time or name, reversed for DESC.
     */
    public static int compareTo(@NonNull GroupChannel a, @NonNull GroupChannel b,
                                @NonNull GroupChannelListQuery.Order order, @NonNull SortOrder sortOrder) {
        int result;
        switch (order) {
            case CHRONOLOGICAL:
                result = Long.compare(a.getCreatedAt(), b.getCreatedAt());
                break;
            case CHANNEL_NAME_ALPHABETICAL:
                result = a.getName().compareTo(b.getName());
                break;
            default:
                result = Long.compare(a.getLastMessageTs(), b.getLastMessageTs());
                break;
        }
        // For DESC the sign is flipped, so the channel that sorts first under ASC sorts last.
        return sortOrder == SortOrder.DESC ? -result : result;
    }

    private long getLastMessageTs() {
        // A channel with no last message sorts by its creation time instead.
        return lastMessage != null ? lastMessage.getCreatedAt() : getCreatedAt();
    }

    @Nullable
    public BaseMessage getLastMessage() {
        return lastMessage;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public int getUnreadMentionCount() {
        return unreadMentionCount;
    }

    public boolean isSuper() {
        return isSuper;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isBroadcast() {
        return isBroadcast;
    }

    public boolean isFrozen() {
        return isFrozen;
    }

    public Member.MemberState getMyMemberState() {
        return myMemberState;
    }

    long getMessageOffsetTimestamp() {
        return messageOffsetTimestamp;
    }

    long getLastSyncedChangeLogTs() {
        return lastSyncedChangeLogTs;
    }

    /**
     * The field is volatile, so a value set on one thread is seen by the next read on any other.
     */
    void setLastSyncedChangeLogTs(long lastSyncedChangeLogTs) {
        this.lastSyncedChangeLogTs = lastSyncedChangeLogTs;
    }

    @Nullable
    MessageChunk getMessageChunk() {
        return messageChunk;
    }

    /**
     * Takes the chunk, or merges it into the one held.
     */
    void updateMessageChunk(@NonNull MessageChunk chunk) {
        // Later chunks are merged into the one held, which is the object first passed in.
        if (messageChunk == null) {
            messageChunk = chunk;
        } else {
            messageChunk.merge(chunk);
        }
    }

    void resetMessageChunk() {
        // After a reset, the next updateMessageChunk stores its chunk instead of merging.
        messageChunk = null;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the URL, so two instances of one channel with different state
        // are equal; the collection's HashSet relies on this to replace stale copies.
        return this == o || (o instanceof GroupChannel && url.equals(((GroupChannel) o).url));
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
