/*
 * Holds the options of a channel-list request and turns them into its JSON body. nextBlocking()
 * pages through the server's answers, and belongsTo() tests a channel locally against the same
 * filters. The paging state is the token and hasNext: each page stores the answer's "next" token,
 * which the following request sends back, and an empty one ends the list. copy() keeps the options
 * but not that state. The loading flag is raised only while a request is under way.
 */
package com.sendbird.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A list of the current user's group channels: its order, page size and filters. It pages through
 * the server's list with the token each page answers; an empty token after a page ends the list.
 */
public class GroupChannelListQuery {
    /**
     * Each order carries a default sort direction: newest first for the two time orders, A to Z
     * for the alphabetical ones. The int value is used only by from(int); toJson() sends the
     * lowercased name, e.g. "latest_last_message".
     */
    public enum Order {
        LATEST_LAST_MESSAGE(0, SortOrder.DESC),
        CHRONOLOGICAL(1, SortOrder.DESC),
        CHANNEL_NAME_ALPHABETICAL(2, SortOrder.ASC),
        METADATA_VALUE_ALPHABETICAL(3, SortOrder.ASC);

        private final int value;
        private final SortOrder channelSortOrder;

        Order(int value, SortOrder channelSortOrder) {
            this.value = value;
            this.channelSortOrder = channelSortOrder;
        }

        public int getValue() {
            return value;
        }

        public SortOrder getChannelSortOrder() {
            return channelSortOrder;
        }

        /**
         * Null for a value that no order has, e.g. from(4).
         */
        @Nullable
        public static Order from(int value) {
            for (Order order : values()) {
                if (order.value == value) {
                    return order;
                }
            }
            return null;
        }
    }

    public enum SuperChannelFilter {
        ALL,
        SUPER_CHANNEL_ONLY,
        NONSUPER_CHANNEL_ONLY,
        BROADCAST_CHANNEL_ONLY
    }

    public enum PublicChannelFilter {
        ALL,
        PUBLIC,
        PRIVATE
    }

    public enum MemberStateFilter {
        ALL,
        JOINED,
        INVITED
    }

    /**
     * Defaults of a new query: latest-message order, 20 per page, empty and frozen channels
     * included, every filter off.
     */
    private Order order = Order.LATEST_LAST_MESSAGE;
    private int limit = 20;
    private boolean includeEmpty = true;
    private boolean includeFrozen = true;
    private SuperChannelFilter superChannelFilter = SuperChannelFilter.ALL;
    private PublicChannelFilter publicChannelFilter = PublicChannelFilter.ALL;
    private String customTypeStartsWithFilter;
    private List<String> customTypesFilter;
    private List<String> userIdsExactFilter;
    private String channelNameContainsFilter;
    private MemberStateFilter memberStateFilter = MemberStateFilter.ALL;
    private String metaDataOrderKeyFilter;
    /**
     * An empty token asks for the first page, and hasNext starts true, so a new query's first call
     * always sends a request.
     */
    private String token = "";
    private boolean hasNext = true;
    /**
     * Volatile so that isLoading() on another thread sees the flag nextBlocking() sets.
     */
    private volatile boolean loading;

    GroupChannelListQuery() {
    }

    /**
     * A new query with this one's order, page size and filters, from the first page.
     */
    @NonNull
    GroupChannelListQuery copy() {
        // The token and hasNext start fresh, so the copy pages from the start even if this query
        // has ended.
        GroupChannelListQuery query = new GroupChannelListQuery();
        query.order = order;
        query.limit = limit;
        query.includeEmpty = includeEmpty;
        query.includeFrozen = includeFrozen;
        query.superChannelFilter = superChannelFilter;
        query.publicChannelFilter = publicChannelFilter;
        query.customTypeStartsWithFilter = customTypeStartsWithFilter;
        // The filter lists are shared, not copied, so changing one list changes both queries.
        query.customTypesFilter = customTypesFilter;
        query.userIdsExactFilter = userIdsExactFilter;
        query.channelNameContainsFilter = channelNameContainsFilter;
        query.memberStateFilter = memberStateFilter;
        query.metaDataOrderKeyFilter = metaDataOrderKeyFilter;
        return query;
    }

    /**
     * The next page, on the calling thread; empty once the list has ended. Reads
     * {"channels": [GroupChannel], "next": token}.
     */
    @NonNull
    public List<GroupChannel> nextBlocking() throws SendBirdException {
        List<GroupChannel> channels = new ArrayList<>();
        // Once the list has ended, returns an empty list without contacting the server.
        if (!hasNext) return channels;
        loading = true;
        try {
            // If the request throws, token and hasNext stay as they were, so the next call asks
            // for the same page again; the finally block still clears loading.
            JsonObject answer = APIClient.getInstance().myGroupChannelList(toJson()).getAsJsonObject();
            for (JsonElement el : answer.getAsJsonArray("channels")) {
                channels.add(new GroupChannel(el));
            }
            token = answer.get("next").getAsString();
            // A non-empty token means more pages. For example, "" after the third page makes later
            // calls return empty lists.
            hasNext = !token.isEmpty();
            return channels;
        } finally {
            loading = false;
        }
    }

    private JsonObject toJson() {
        JsonObject body = new JsonObject();
        // A null token, as setToken(null) leaves, is sent as "", the same as a new query's.
        body.addProperty("token", token == null ? "" : token);
        body.addProperty("limit", limit);
        body.addProperty("order", order.name().toLowerCase(Locale.US));
        if (metaDataOrderKeyFilter != null) body.addProperty("metadata_order_key", metaDataOrderKeyFilter);
        body.addProperty("show_empty", includeEmpty);
        body.addProperty("show_frozen", includeFrozen);
        // Enum names go lowercased, e.g. SUPER_CHANNEL_ONLY becomes "super_channel_only".
        body.addProperty("super_mode", superChannelFilter.name().toLowerCase(Locale.US));
        body.addProperty("public_mode", publicChannelFilter.name().toLowerCase(Locale.US));
        if (customTypeStartsWithFilter != null) body.addProperty("custom_type_startswith", customTypeStartsWithFilter);
        if (customTypesFilter != null) body.add("custom_types", APIClient.toJsonArray(customTypesFilter));
        if (userIdsExactFilter != null) body.add("members_exactly_in", APIClient.toJsonArray(userIdsExactFilter));
        if (channelNameContainsFilter != null) body.addProperty("name_contains", channelNameContainsFilter);
        body.addProperty("member_state_filter", memberStateFilter.name().toLowerCase(Locale.US));
        return body;
    }

    /**
     * Whether the channel passes every filter of this query.
     */
    public boolean belongsTo(@NonNull GroupChannel channel) {
        // A channel counts as empty when it has no last message.
        if ((!includeEmpty && channel.getLastMessage() == null) || (!includeFrozen && channel.isFrozen())) {
            return false;
        }
        // NONSUPER_CHANNEL_ONLY rejects broadcast channels too, while BROADCAST_CHANNEL_ONLY does
        // not require the super flag.
        switch (superChannelFilter) {
            case SUPER_CHANNEL_ONLY:
                if (!channel.isSuper()) return false;
                break;
            case BROADCAST_CHANNEL_ONLY:
                if (!channel.isBroadcast()) return false;
                break;
            case NONSUPER_CHANNEL_ONLY:
                if (channel.isSuper() || channel.isBroadcast()) return false;
                break;
            default:
                break;
        }
        if ((publicChannelFilter == PublicChannelFilter.PUBLIC && !channel.isPublic())
            || (publicChannelFilter == PublicChannelFilter.PRIVATE && channel.isPublic())) {
            return false;
        }
        // All three text tests are case-sensitive: a prefix "Sup" does not match the custom type
        // "support".
        if ((customTypeStartsWithFilter != null && !channel.getCustomType().startsWith(customTypeStartsWithFilter))
            || (customTypesFilter != null && !customTypesFilter.contains(channel.getCustomType()))
            || (channelNameContainsFilter != null && !channel.getName().contains(channelNameContainsFilter))) {
            return false;
        }
        // The members must equal the filter exactly as sets, so order and duplicates do not
        // matter. [a, b, b] matches members {b, a} but not {a, b, c} or {a}.
        if (userIdsExactFilter != null) {
            Set<String> memberIds = new HashSet<>();
            for (Member member : channel.members) {
                memberIds.add(member.getUserId());
            }
            if (!memberIds.equals(new HashSet<>(userIdsExactFilter))) {
                return false;
            }
        }
        // ALL accepts any state, NONE included. The order and metadata key never filter a channel
        // here.
        switch (memberStateFilter) {
            case JOINED:
                return channel.getMyMemberState() == Member.MemberState.JOINED;
            case INVITED:
                return channel.getMyMemberState() == Member.MemberState.INVITED;
            default:
                return true;
        }
    }

    public boolean hasNext() {
        return hasNext;
    }

    /**
     * Same flag as hasNext(); setHasNext() lets the owner end or reopen paging without a request.
     */
    boolean getHasNext() {
        return hasNext;
    }

    void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public boolean isLoading() {
        return loading;
    }

    @Nullable
    String getToken() {
        return token;
    }

    /**
     * Null or empty makes the next request ask for the first page; it does not reset hasNext.
     */
    void setToken(@Nullable String token) {
        this.token = token;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(@NonNull Order order) {
        this.order = order;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Sent as given; no range is checked here.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean isIncludeEmpty() {
        return includeEmpty;
    }

    public void setIncludeEmpty(boolean includeEmpty) {
        this.includeEmpty = includeEmpty;
    }

    public boolean isIncludeFrozen() {
        return includeFrozen;
    }

    public SuperChannelFilter getSuperChannelFilter() {
        return superChannelFilter;
    }

    public PublicChannelFilter getPublicChannelFilter() {
        return publicChannelFilter;
    }

    @Nullable
    public String getCustomTypeStartsWithFilter() {
        return customTypeStartsWithFilter;
    }

    @Nullable
    public List<String> getCustomTypesFilter() {
        return customTypesFilter;
    }

    @Nullable
    public List<String> getUserIdsExactFilter() {
        return userIdsExactFilter;
    }

    @Nullable
    public String getChannelNameContainsFilter() {
        return channelNameContainsFilter;
    }

    public void setChannelNameContainsFilter(@Nullable String channelNameContainsFilter) {
        this.channelNameContainsFilter = channelNameContainsFilter;
    }

    @NonNull
    public MemberStateFilter getMemberStateFilter() {
        return memberStateFilter;
    }

    /**
     * The metadata key whose values order the list under METADATA_VALUE_ALPHABETICAL.
     */
    @Nullable
    public String getMetaDataOrderKeyFilter() {
        return metaDataOrderKeyFilter;
    }

    /**
     * Sent only when non-null; belongsTo() ignores it.
     */
    public void setMetaDataOrderKeyFilter(@Nullable String metaDataOrderKeyFilter) {
        this.metaDataOrderKeyFilter = metaDataOrderKeyFilter;
    }
}
