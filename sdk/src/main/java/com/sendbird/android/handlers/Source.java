/*
 * Enumerates the causes of a message or channel update, and fixes for each whether it came from an
 * event.
 */
package com.sendbird.android.handlers;

public enum Source {
    /**
     * The four changelog and fill constants are the only ones passing false; every EVENT_ constant
     * below passes true.
     */
    MESSAGE_CHANGELOG(false),
    MESSAGE_FILL(false),
    CHANNEL_CHANGELOG(false),
    CHANNEL_FILL(false),
    EVENT_MESSAGE_SENT(true),
    EVENT_MESSAGE_RECEIVED(true),
    EVENT_MESSAGE_UPDATED(true),
    EVENT_MESSAGE_DELETED(true),
    EVENT_REACTION_UPDATED(true),
    EVENT_THREAD_INFO_UPDATED(true),
    EVENT_MENTION(true),
    EVENT_CHANNEL_CHANGED(true),
    EVENT_CHANNEL_MEMBER_COUNT_CHANGED(true),
    EVENT_CHANNEL_FROZEN(true),
    EVENT_CHANNEL_UNFROZEN(true),
    EVENT_CHANNEL_HIDDEN(true),
    EVENT_CHANNEL_DELETED(true),
    EVENT_OPERATOR_UPDATED(true),
    EVENT_TYPING_STATUS_UPDATED(true),
    EVENT_DELIVERY_RECEIPT_UPDATED(true),
    EVENT_READ_RECEIPT_UPDATED(true),
    EVENT_USER_RECEIVED_INVITATION(true),
    EVENT_USER_DECLINED_INVITATION(true),
    EVENT_USER_JOINED(true),
    EVENT_USER_MUTED(true),
    EVENT_USER_UNMUTED(true),
    EVENT_USER_LEFT(true),
    EVENT_USER_BANNED(true),
    EVENT_USER_UNBANNED(true);

    private final boolean fromEvent;

    Source(boolean fromEvent) {
        this.fromEvent = fromEvent;
    }

    /**
     * Returns the flag set in the constructor; ChannelContext.isFromEvent delegates to this value.
     */
    public boolean isFromEvent() {
        return this.fromEvent;
    }
}
