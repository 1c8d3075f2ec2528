/*
 * Delivers the push preference as one boolean, or an exception.
 */
package com.sendbird.android.handler;

import com.sendbird.android.SendBirdException;

public interface GetPushPreferenceHandler {
    void onSuccess(boolean enable);

    void onError(SendBirdException e);
}
