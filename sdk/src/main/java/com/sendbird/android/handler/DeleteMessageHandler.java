/*
 * Callbacks for a message deletion: the message id on success, or an exception.
 */
package com.sendbird.android.handler;

import com.sendbird.android.SendBirdException;

public interface DeleteMessageHandler {
    void onSuccess(long messageId);

    void onError(SendBirdException e);
}
