/*
 * Holds two flags, both off by default; each setter returns this so calls can be chained. copy()
 * builds a separate filter with the same flags, and MessageListParams uses it so cloned params do
 * not share one filter.
 */
package com.sendbird.android;

/**
 * Which optional parts of a message a message list hands out: the parent message's info on
 * replies and a poll's details.
 */
public class MessagePayloadFilter {
    private boolean includeParentMessageInfo;
    private boolean includePollDetails;

    public MessagePayloadFilter setIncludeParentMessageInfo(boolean includeParentMessageInfo) {
        this.includeParentMessageInfo = includeParentMessageInfo;
        return this;
    }

    public MessagePayloadFilter setIncludePollDetails(boolean includePollDetails) {
        this.includePollDetails = includePollDetails;
        return this;
    }

    public boolean shouldIncludeParentMessageInfo() {
        return includeParentMessageInfo;
    }

    public boolean shouldIncludePollDetails() {
        return includePollDetails;
    }

    /**
     * Chains the setters on a fresh instance, so later changes to either filter leave the other
     * unchanged.
     */
    MessagePayloadFilter copy() {
        return new MessagePayloadFilter().setIncludeParentMessageInfo(includeParentMessageInfo)
            .setIncludePollDetails(includePollDetails);
    }

    @Override
    public String toString() {
        return "MessagePayloadFilter{includeParentMessageInfo=" + includeParentMessageInfo
            + ", includePollDetails=" + includePollDetails + "}";
    }
}
