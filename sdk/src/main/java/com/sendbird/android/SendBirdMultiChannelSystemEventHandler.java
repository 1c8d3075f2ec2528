/*
 * Receives a system event together with the channel it is reported for.
 */
package com.sendbird.android;

import com.sendbird.android.model.Channel;
import com.sendbird.android.model.SystemEvent;

public interface SendBirdMultiChannelSystemEventHandler {
    void onMultiChannelSystemEventReceived(Channel channel, SystemEvent event);
}
