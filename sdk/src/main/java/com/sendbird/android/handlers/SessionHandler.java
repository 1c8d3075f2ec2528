package com.sendbird.android.handlers;

import com.sendbird.android.SendBirdException;

/**
 * The app's side of the session, set with SendBird.setSessionHandler. Callbacks run on the UI
 * thread.
 */
public interface SessionHandler {
    /**
     * The access token expired: answer the requester with a new token, with null to end the
     * session, or with onFail.
     */
    void onSessionTokenRequired(SessionTokenRequester requester);

    /**
     * Called once the session has ended.
     */
    void onSessionClosed();

    /**
     * Called after the session was refreshed.
     */
    void onSessionRefreshed();

    /**
     * Receives the error that stopped the session from continuing.
     */
    void onSessionError(SendBirdException e);
}
