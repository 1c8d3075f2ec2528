/*
 * Delivers the do-not-disturb setting as a flag, a start and end hour and minute, and a timezone.
 */
package com.sendbird.android.handler;

import com.sendbird.android.SendBirdException;

public interface GetDoNotDisturbHandler {
    void onSuccess(boolean enable, int startHour, int startMin, int endHour, int endMin, String timezone);

    void onError(SendBirdException e);
}
