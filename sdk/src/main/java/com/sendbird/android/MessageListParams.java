package com.sendbird.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * How a message list is loaded around a timestamp: how many messages before and after it, whether
 * messages at it are included, the order, and which messages belong.
 */
public class MessageListParams {
    private int previousResultSize = 20;
    private int nextResultSize = 20;
    private boolean inclusive;
    private boolean reverse;
    private List<String> customTypes;
    private List<String> senderUserIds;
    private BaseChannel.MessageTypeFilter messageType = BaseChannel.MessageTypeFilter.ALL;
    ReplyTypeFilter replyTypeFilter = ReplyTypeFilter.NONE;

    public int getPreviousResultSize() {
        return previousResultSize;
    }

    public void setPreviousResultSize(int previousResultSize) {
        this.previousResultSize = previousResultSize;
    }

    public int getNextResultSize() {
        return nextResultSize;
    }

    public void setNextResultSize(int nextResultSize) {
        this.nextResultSize = nextResultSize;
    }

    public boolean isInclusive() {
        return inclusive;
    }

    public void setInclusive(boolean inclusive) {
        this.inclusive = inclusive;
    }

    public boolean shouldReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void setCustomTypes(@Nullable List<String> customTypes) {
        this.customTypes = customTypes;
    }

    /**
     * The custom types as a set; empty when none are set.
     */
    @NonNull
    Collection<String> getRefinedCustomTypes() {
        return customTypes == null ? Collections.<String>emptySet() : new LinkedHashSet<>(customTypes);
    }

    @Nullable
    public List<String> getSenderUserIds() {
        return senderUserIds;
    }

    public void setSenderUserIds(@Nullable List<String> senderUserIds) {
        this.senderUserIds = senderUserIds;
    }

    public BaseChannel.MessageTypeFilter getMessageType() {
        return messageType;
    }

    public void setMessageType(@NonNull BaseChannel.MessageTypeFilter messageType) {
        this.messageType = messageType;
    }

    public ReplyTypeFilter getReplyTypeFilter() {
        return replyTypeFilter;
    }

    public void setReplyTypeFilter(@NonNull ReplyTypeFilter replyTypeFilter) {
        this.replyTypeFilter = replyTypeFilter;
    }

    @Override
    public String toString() {
        return "MessageListParams{previousResultSize=" + previousResultSize + ", nextResultSize=" + nextResultSize
            + ", inclusive=" + inclusive + ", reverse=" + reverse + ", customTypes=" + customTypes
            + ", senderUserIds=" + senderUserIds + ", messageType=" + messageType + ", replyTypeFilter=" + replyTypeFilter + "}";
    }
}
