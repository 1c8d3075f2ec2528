package com.sendbird.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list of the current user's group channels: its order, page size and filters.
 */
public class GroupChannelListQuery {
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

    GroupChannelListQuery() {
    }

    /**
     * Whether the channel passes every filter of this query.
     */
    public boolean belongsTo(@NonNull GroupChannel channel) {
        if ((!includeEmpty && channel.getLastMessage() == null) || (!includeFrozen && channel.isFrozen())) {
            return false;
        }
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
        if ((customTypeStartsWithFilter != null && !channel.getCustomType().startsWith(customTypeStartsWithFilter))
            || (customTypesFilter != null && !customTypesFilter.contains(channel.getCustomType()))
            || (channelNameContainsFilter != null && !channel.getName().contains(channelNameContainsFilter))) {
            return false;
        }
        if (userIdsExactFilter != null) {
            Set<String> memberIds = new HashSet<>();
            for (Member member : channel.members) {
                memberIds.add(member.getUserId());
            }
            if (!memberIds.equals(new HashSet<>(userIdsExactFilter))) {
                return false;
            }
        }
        switch (memberStateFilter) {
            case JOINED:
                return channel.getMyMemberState() == Member.MemberState.JOINED;
            case INVITED:
                return channel.getMyMemberState() == Member.MemberState.INVITED;
            default:
                return true;
        }
    }

    public Order getOrder() {
        return order;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isIncludeEmpty() {
        return includeEmpty;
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

    @NonNull
    public MemberStateFilter getMemberStateFilter() {
        return memberStateFilter;
    }
}
