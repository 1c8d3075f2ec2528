/*
 * Callback for setting a push preference: bare success, or the error.
 */
package com.sendbird.android.handler;

import com.sendbird.android.SendBirdException;

public interface SetPushPreferenceHandler {
    void onSuccess();

    void onError(SendBirdException e);
}
