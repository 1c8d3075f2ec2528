/*
 * Holds the settings for loading messages around a timestamp, and lets the local cache test a
 * message against the same filters through belongsTo. The defaults are 20 messages before and 20
 * after, no custom-type or sender filter, all message types, no replies and no optional payload.
 * clone() copies the lists and the payload filter, so edits to the copy do not reach the original.
 * cloneIncludingAllPayload builds on clone() to turn on every payload option without touching the
 * caller's params.
 */
package com.sendbird.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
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
    /**
     * Null means no custom-type filter, and getRefinedCustomTypes drops duplicate types.
     */
    private List<String> customTypes;
    /**
     * Null means any sender; an empty list matches no message in belongsTo.
     */
    private List<String> senderUserIds;
    private BaseChannel.MessageTypeFilter messageType = BaseChannel.MessageTypeFilter.ALL;
    ReplyTypeFilter replyTypeFilter = ReplyTypeFilter.NONE;
    MessagePayloadFilter messagePayloadFilter = new MessagePayloadFilter();

    /**
     * A copy whose lists and payload filter are the copy's own.
     */
    @Override
    public MessageListParams clone() {
        MessageListParams params = new MessageListParams();
        params.previousResultSize = previousResultSize;
        params.nextResultSize = nextResultSize;
        params.inclusive = inclusive;
        params.reverse = reverse;
        // The lists are copied, so changing a list on one object leaves the other object's filter
        // as it was.
        params.customTypes = customTypes == null ? null : new ArrayList<>(customTypes);
        params.senderUserIds = senderUserIds == null ? null : new ArrayList<>(senderUserIds);
        params.messageType = messageType;
        params.replyTypeFilter = replyTypeFilter;
        params.messagePayloadFilter = messagePayloadFilter.copy();
        return params;
    }

    /**
     * A copy that asks for every optional part of the messages, so the cache keeps them whole.
     */
    static MessageListParams cloneIncludingAllPayload(@NonNull MessageListParams params) {
        MessageListParams clone = params.clone();
        // Changes the clone's own payload filter, which clone() replaced with a copy, so the
        // params passed in keep their settings.
        clone.messagePayloadFilter.setIncludeParentMessageInfo(true).setIncludePollDetails(true);
        return clone;
    }

    /**
     * Whether the message passes the filters, as the cache's queries apply them.
     */
    boolean belongsTo(@NonNull BaseMessage message) {
        Collection<String> types = getRefinedCustomTypes();
        // An empty set or a "*" entry lets every custom type through; for example, types {"a"}
        // reject a message whose custom type is "b".
        if (!types.isEmpty() && !types.contains("*") && !types.contains(message.getCustomType())) {
            return false;
        }
        // A message with no sender fails any sender filter that is set.
        if (senderUserIds != null && (message.getSender() == null || !senderUserIds.contains(message.getSender().getUserId()))) {
            return false;
        }
        if (messageType != BaseChannel.MessageTypeFilter.ALL && !messageType.value().equals(message.type)) {
            return false;
        }
        // NONE keeps only messages without a parent (id 0 or less). ONLY_REPLY_TO_CHANNEL also
        // keeps replies marked as sent to the channel. Any other filter keeps everything.
        switch (replyTypeFilter) {
            case NONE:
                return message.getParentMessageId() <= 0;
            case ONLY_REPLY_TO_CHANNEL:
                return message.getParentMessageId() <= 0 || message.isReplyToChannel();
            default:
                return true;
        }
    }

    /**
     * How many of the messages were not created at ts.
     */
    int countExceptSameTsMessages(@NonNull List<BaseMessage> messages, long ts) {
        // For example, messages at 100, 200 and 200 with ts 200 give 1; no filter is applied here.
        int count = 0;
        for (BaseMessage message : messages) {
            if (message.getCreatedAt() != ts) {
                count++;
            }
        }
        return count;
    }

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

    /**
     * The list is stored as given, not copied, so later changes the caller makes to it show up in
     * the filter.
     */
    public void setCustomTypes(@Nullable List<String> customTypes) {
        this.customTypes = customTypes;
    }

    /**
     * The custom types as a set; empty when none are set.
     */
    @NonNull
    Collection<String> getRefinedCustomTypes() {
        // Builds a new LinkedHashSet on each call, which keeps first-seen order and drops repeats:
        // ["a","b","a"] gives [a, b]. The empty case returns the shared immutable empty set.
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

    public MessagePayloadFilter getMessagePayloadFilter() {
        return messagePayloadFilter;
    }

    @Override
    public String toString() {
        return "MessageListParams{previousResultSize=" + previousResultSize + ", nextResultSize=" + nextResultSize
            + ", inclusive=" + inclusive + ", reverse=" + reverse + ", customTypes=" + customTypes
            + ", senderUserIds=" + senderUserIds + ", messageType=" + messageType + ", replyTypeFilter=" + replyTypeFilter
            + ", messagePayloadFilter=" + messagePayloadFilter + "}";
    }
}
