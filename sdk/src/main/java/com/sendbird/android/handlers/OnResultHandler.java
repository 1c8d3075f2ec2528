/*
 * Generic callback that delivers a result of type T together with a SendBirdException.
 */
package com.sendbird.android.handlers;

import com.sendbird.android.SendBirdException;

public interface OnResultHandler<T> {
    void onResult(T result, SendBirdException e);
}
