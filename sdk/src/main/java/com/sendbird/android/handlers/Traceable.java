package com.sendbird.android.handlers;

/**
 * An event context that names its source.
 */
public interface Traceable {
    String getTraceName();

    /**
     * True when the source is an event.
     */
    boolean isFromEvent();
}
