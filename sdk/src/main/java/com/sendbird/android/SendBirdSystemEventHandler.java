/*
 * Receives a system event alone, without the channel that the multi-channel variant adds.
 */
package com.sendbird.android;

import com.sendbird.android.model.SystemEvent;

public interface SendBirdSystemEventHandler {
    void onSystemEventReceived(SystemEvent event);
}
