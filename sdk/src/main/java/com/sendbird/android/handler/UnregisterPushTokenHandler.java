/*
 * Callback for a push token removal: the server's JSON reply, or the error.
 */
package com.sendbird.android.handler;

import com.sendbird.android.SendBirdException;
import com.sendbird.android.shadow.com.google.gson.JsonElement;

public interface UnregisterPushTokenHandler {
    void onSuccess(JsonElement response);

    void onError(SendBirdException e);
}
