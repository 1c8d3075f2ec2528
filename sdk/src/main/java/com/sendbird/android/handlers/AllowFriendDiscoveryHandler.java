package com.sendbird.android.handlers;

import com.sendbird.android.SendBirdException;

/**
 * <p>A callback for when an allow friend discovery request is complete.</p>
 */
public interface AllowFriendDiscoveryHandler {
    /**
     * A callback for when an allow friend discovery request is complete.
     *
     * @param e Error log.
     */
    void onComplete(SendBirdException e);
}
