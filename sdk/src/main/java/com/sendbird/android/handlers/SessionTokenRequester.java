/*
 * Callback through which a token request reports either a token string or a failure.
 */
package com.sendbird.android.handlers;

public interface SessionTokenRequester {
    void onSuccess(String token);
    void onFail();
}
