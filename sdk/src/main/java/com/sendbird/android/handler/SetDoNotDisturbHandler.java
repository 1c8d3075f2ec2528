/*
 * Callback for setting do-not-disturb: bare success, or the error.
 */
package com.sendbird.android.handler;

import com.sendbird.android.SendBirdException;

public interface SetDoNotDisturbHandler {
    void onSuccess();

    void onError(SendBirdException e);
}
