/*
 * Pairs a CollectionEventSource with the sending status of the messages an event concerns. The
 * trace name and the event flag come from the source, exactly as in GroupChannelContext, while
 * getMessagesSendingStatus exposes the status.
 */
package com.sendbird.android.handlers;

import androidx.annotation.NonNull;

import com.sendbird.android.BaseMessage;

/**
 * context info for message related events
 */
public class MessageContext implements Traceable {
    private final CollectionEventSource collectionEventSource;
    private final BaseMessage.SendingStatus sendingStatus;

    public MessageContext(@NonNull CollectionEventSource collectionEventSource, @NonNull BaseMessage.SendingStatus sendingStatus) {
        this.collectionEventSource = collectionEventSource;
        // Both fields are fixed at construction and are never checked for null.
        this.sendingStatus = sendingStatus;
    }

    public CollectionEventSource getCollectionEventSource() {
        return collectionEventSource;
    }

    @Override
    public String getTraceName() {
        // Returns the source constant's name, for example EVENT_MESSAGE_RECEIVED.
        return collectionEventSource.name();
    }

    @Override
    public boolean isFromEvent() {
        return collectionEventSource.isFromEvent();
    }

    public BaseMessage.SendingStatus getMessagesSendingStatus() {
        return sendingStatus;
    }

    /**
     * Only the source is printed; the sending status is left out of the text.
     */
    @Override
    public String toString() {
        return "MessageContext{" +
            "source=" + collectionEventSource +
            '}';
    }

}
