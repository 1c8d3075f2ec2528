/*
 * Wraps one CollectionEventSource to describe why a group channel event fired. getTraceName,
 * isFromEvent and toString all derive from that source, and the class holds no other state.
 */
package com.sendbird.android.handlers;

import androidx.annotation.NonNull;

/**
 * Context info for group channel related events
 */
public final class GroupChannelContext implements Traceable {
    private final CollectionEventSource collectionEventSource;

    public GroupChannelContext(@NonNull CollectionEventSource collectionEventSource) {
        // No null check is made here, so a null source would make getTraceName and isFromEvent
        // throw NullPointerException.
        this.collectionEventSource = collectionEventSource;
    }

    public CollectionEventSource getCollectionEventSource() {
        return collectionEventSource;
    }

    @Override
    public String getTraceName() {
        // Returns the constant's name, for example EVENT_CHANNEL_FROZEN.
        return collectionEventSource.name();
    }

    @Override
    public boolean isFromEvent() {
        return collectionEventSource.isFromEvent();
    }

    @Override
    public String toString() {
        return "GroupChannelContext{" +
            "source=" + collectionEventSource +
            '}';
    }
}
