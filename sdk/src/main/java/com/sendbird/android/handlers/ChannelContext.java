/*
 * Wraps one immutable Source to describe what triggered a channel update, and reports that
 * constant's name and event flag for tracing.
 */
package com.sendbird.android.handlers;

import androidx.annotation.NonNull;

public final class ChannelContext implements Traceable {
    private final Source source;

    public ChannelContext(@NonNull Source source) {
        this.source = source;
    }

    public Source getSource() {
        return source;
    }

    @Override
    public String getTraceName() {
        // The trace name is the enum constant's name, such as EVENT_USER_JOINED.
        return this.source.name();
    }

    @Override
    public boolean isFromEvent() {
        return source.isFromEvent();
    }

}
