/*
 * Callback for a user existence check: ids mapped to users, null where none exists, or the error.
 */
package com.sendbird.android.handler;

import com.sendbird.android.SendBirdException;
import com.sendbird.android.model.User;

import java.util.Map;

public interface UserExistenceHandler {
    void onSuccess(Map<String, User> users);

    void onError(SendBirdException e);
}
