/*
 * Refreshes an expired session after a request fails with a session-expiration error. The static
 * entry points find the Authentication held by SocketManager, and refreshSession queues an
 * UpdateSessionJobResultTask on a queue backed by a single-thread executor. That task skips
 * requests older than the last refresh. It then loops up to MAX_RETRY_COUNT times, asking the
 * app's SessionHandler for a new access token when the stored code is the token code, and getting
 * a new session key over the socket (LOGI) or the API when it is the key code. expirationCode,
 * accessToken, retryCount and lastRefreshedTs are shared state that the task reads and changes,
 * and the outcome reaches the SessionHandler through onResultForUiThread.
 */
package com.sendbird.android;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.sendbird.android.handlers.SessionHandler;
import com.sendbird.android.handlers.SessionTokenRequester;
import com.sendbird.android.log.Logger;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.utils.TimeoutLock;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class Authentication {

    /**
     * Backed by a single-thread executor, so queued refresh tasks run one after another instead of
     * racing on the shared fields below.
     */
    private final TaskQueue sessionTaskQueue = new TaskQueue(CancelableExecutorService.Companion.newSingleThreadExecutor("au_stq"));

    /**
     * Replaced by the token the app supplies during a refresh; when it is empty, the task treats
     * the login as a guest and only refreshes the session key.
     */
    private String accessToken;
    /**
     * Holds the error code that started the current refresh, or 0 after a successful one;
     * keyExpired() and tokenExpired() compare it with fixed codes to pick the next step of the
     * retry loop.
     */
    private final AtomicInteger expirationCode = new AtomicInteger(0);
    /**
     * Wall-clock time of the last successful refresh; a task whose requestTs is earlier returns
     * ALREADY_REFRESHED, so several requests that failed on the same session cause one refresh,
     * e.g. refreshed at 1000 and request sent at 900 means skipped.
     */
    private final AtomicLong lastRefreshedTs = new AtomicLong(0);

    private final AtomicInteger retryCount = new AtomicInteger();

    private static final int MAX_RETRY_COUNT = 3;

    Authentication(String accessToken) {
        this.accessToken = accessToken;
    }

    private void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    private boolean keyExpired() {
        return expirationCode.get() == 400309;
    }

    private boolean tokenExpired() {
        return expirationCode.get() == 400302;
    }

    private boolean isExpired() {
        return SendBirdException.isSessionExpirationError(expirationCode.get());
    }

    /**
     * Throws 800502 when there is no Authentication and rethrows errors that are not session
     * expiration; returns null, not a future, when no SessionHandler is registered.
     */
    static Future<RefreshResult> handleSessionRefresh(@NonNull SendBirdException error, long requestTs) throws SendBirdException {
        Authentication auth = SocketManager.getInstance().getAuthentication();
        if (auth == null) {
            Logger.d("authentication is null.");
            throw new SendBirdException("Session refresh requires connection.", 800502);
        } else if (!error.isSessionExpirationError()) {
            throw error;
        }

        return auth.refreshSession(error.getCode(), requestTs);
    }

    /**
     * Blocks the caller until the queued refresh ends and returns normally for REFRESHED or
     * ALREADY_REFRESHED; a null future means no handler, so the original error is rethrown, and
     * any exception from future.get(), including one thrown by the task, is wrapped with 800502.
     */
    static void handleSessionRefreshBlocking(@NonNull SendBirdException e, long requestTs) throws SendBirdException {
        Future<RefreshResult> future = handleSessionRefresh(e, requestTs);
        Logger.d("future : " + future);
        if (future == null) {
            throw e;
        }

        RefreshResult refreshResult;
        try {
            refreshResult = future.get();
        } catch (Exception e1) {
            throw new SendBirdException(e1, 800502);
        }

        Logger.d("refresh result : " + refreshResult);
        if (refreshResult == null) {
            throw new SendBirdException("Error occurred while refreshing the session.", 800502);
        } else if (refreshResult == RefreshResult.DECLINED) {
            throw new SendBirdException("Session refresh had been declined.", 800502);
        }
    }

    /**
     * Disconnects with the flag set to true and passes a callback that tells the registered
     * SessionHandler, if any, that the session is closed.
     */
    static void revokeSessionFromUser() {
        Logger.d("revokeSessionFromUser");
        SocketManager.getInstance().disconnectAndNotifyReconnectFailed(true, new Runnable() {
            @Override
            public void run() {
                SessionHandler sessionHandler = SendBird.getSessionHandler();
                if (sessionHandler == null) {
                    Logger.d("No session handler.");
                    return;
                }
                sessionHandler.onSessionClosed();
            }
        });
    }

    static SendBirdException createSessionRevokedException() {
        return new SendBirdException("Session has been revoked.", 400310);
    }

    private void setExpirationCode(int expirationCode) {
        Logger.d("setExpirationCode : " + expirationCode);

        this.expirationCode.set(expirationCode);
    }

    /**
     * Setting retryCount to 0 here also makes the retry loop's final check return REFRESHED after
     * a success, and clearing expirationCode to 0 ends the expired state.
     */
    private void setRefreshed() {
        retryCount.set(0);
        lastRefreshedTs.set(System.currentTimeMillis());
        setExpirationCode(0);
        Logger.i("refreshed on : " + lastRefreshedTs.get());
    }

    /**
     * Cancels all tasks and shuts down the session task queue.
     */
    void destroy() {
        Logger.d("destroy authentication");
        sessionTaskQueue.cancelAll(true);
        sessionTaskQueue.shutdown();
    }

    /**
     * Returns null without queuing anything when no SessionHandler is registered, which
     * handleSessionRefreshBlocking turns back into the original error.
     */
    private synchronized Future<RefreshResult> refreshSession(int errorCode, long requestTs) {
        Logger.d("updating session key. sessionHandler : " + SendBird.getSessionHandler());
        SessionHandler sessionHandler = SendBird.getSessionHandler();
        if (sessionHandler == null) {
            return null;
        }

        return sessionTaskQueue.addTask(new UpdateSessionJobResultTask(errorCode, requestTs));
    }

    /**
     * Posts the token request to the UI thread and blocks the calling task thread on a TimeoutLock
     * for up to 10 seconds until either callback releases it. onSuccess may pass null, which the
     * task treats as DECLINED; onFail and a timeout throw 800500, and any other wait failure
     * throws 800502. The lock is shut down in every case.
     */
    private String fetchTokenFromApp(@NonNull final SessionHandler sessionHandler) throws SendBirdException {
        Logger.d("sessionHandler : " + sessionHandler);

        final TimeoutLock tokenLock = new TimeoutLock("au-ft", 10, TimeUnit.SECONDS);
        final AtomicBoolean result = new AtomicBoolean();
        final AtomicReference<String> newTokenRef = new AtomicReference<>();

        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Logger.d("request for new token");
                sessionHandler.onSessionTokenRequired(new SessionTokenRequester() {
                    @Override
                    public void onSuccess(String newToken) {
                        Logger.d("new token received");
                        result.set(true);
                        newTokenRef.set(newToken);
                        tokenLock.release();
                    }

                    @Override
                    public void onFail() {
                        Logger.d("failed");
                        result.set(false);
                        tokenLock.release();
                    }
                });
            }
        });

        try {
            Logger.d("waiting for new token");
            tokenLock.await();
        } catch (TimeoutLock.TimeoutException te) {
            throw new SendBirdException("Timeout on getting new token.", 800500);
        } catch (Exception e) {
            throw new SendBirdException("Interrupted on getting new token.", 800502);
        } finally {
            tokenLock.shutdown();
        }

        Logger.d("fetch token success : " + result.get());
        if (result.get()) {
            return newTokenRef.get();
        } else {
            throw new SendBirdException("Failed to get access token.", 800500);
        }
    }

    /**
     * Uses LOGI only while the socket is connected and falls back to the API for other LOGI
     * failures; expiration and token-revoked errors are rethrown instead, so the retry loop can
     * react rather than retrying the API with the same token.
     */
    private void tryRefreshSessionKey() throws SendBirdException {
        Logger.d("connected : " + SocketManager.getInstance().isConnected());
        if (SocketManager.getInstance().isConnected()) {
            try {
                refreshSessionKeyByLOGI();
            } catch (SendBirdException e) {
                if (e.isSessionExpirationError() || e.isTokenRevoked()) {
                    throw e;
                }

                Logger.d("refreshed by LOGI exception : " + Log.getStackTraceString(e));
                refreshSessionKeyByApi();
            }
        } else {
            refreshSessionKeyByApi();
        }
    }

    /**
     * Sends LOGI with the current access token and waits up to wsResponseTimeoutSec. The callback
     * stores the ack only when there is no error, so a failed send surfaces as "no response". An
     * error parsed from the ack is thrown unchanged so its expiration code reaches the loop, and
     * success needs both a new_key field and setSessionKey returning true.
     */
    private void refreshSessionKeyByLOGI() throws SendBirdException {
        Command logiCommand = Command.Companion.bLogi(accessToken);
        Logger.d("logiCommand : " + logiCommand);

        final AtomicReference<Command> logiAckRef = new AtomicReference<>();
        final TimeoutLock timeoutLock = new TimeoutLock("refreshSession", SendBird.Options.wsResponseTimeoutSec, TimeUnit.SECONDS);

        SocketManager.getInstance().sendCommand(logiCommand, true, new Command.SendCommandHandler() {
            @Override
            public void onResult(Command ack, boolean fromFallbackApi, SendBirdException error) {
                Logger.d("LOGI ack : " + ack + ", error : " + error);

                if (error == null) {
                    logiAckRef.set(ack);
                }

                timeoutLock.release();
            }
        });

        try {
            timeoutLock.await();
        } catch (TimeoutLock.TimeoutException e) {
            throw new SendBirdException("Timed out on receiving new session key.", 800502);
        } catch (InterruptedException e) {
            throw new SendBirdException("Interrupted on receiving new session key.", 800502);
        } finally {
            timeoutLock.shutdown();
        }

        Command logiResponse = logiAckRef.get();
        Logger.d("logiResponse : " + logiResponse);

        if (logiResponse == null) {
            throw new SendBirdException("Didn't receive any response on session key.", 800502);
        } else {
            SendBirdException error = Connection.parseLOGIException(logiResponse);
            if (error != null) {
                Logger.d("received error in LOGI response. " + error);
                throw error;
            } else {
                JsonObject obj = logiResponse.getJsonObject();
                if (obj.has("new_key")) {
                    boolean refreshed = APIClient.getInstance().setSessionKey(obj.get("new_key").getAsString());
                    Logger.i("session key refreshed : " + refreshed);
                    if (refreshed) {
                        setRefreshed();
                        return;
                    }
                }

                throw new SendBirdException("Failed to receive new key.", 800502);
            }
        }
    }

    /**
     * Succeeds only when the response has a key field and setSessionKey returns true; other
     * exceptions, such as Gson throwing on a non-object response, are wrapped with 800502, and a
     * missing key or a rejected set falls through to the final throw.
     */
    private void refreshSessionKeyByApi() throws SendBirdException {
        try {
            Logger.d("refreshing by api");
            JsonElement response = APIClient.getInstance().refreshSessionKey(accessToken);
            Logger.d("response : " + response);
            JsonObject result = response.getAsJsonObject();
            if (result.has("key")) {
                boolean refreshed = APIClient.getInstance().setSessionKey(result.get("key").getAsString());
                Logger.i("session key refreshed : " + refreshed);
                if (refreshed) {
                    setRefreshed();
                    return;
                }
            }
        } catch (Exception e) {
            throw e instanceof SendBirdException ? (SendBirdException) e : new SendBirdException(e, 800502);
        }

        throw new SendBirdException("Failed to receive new key.", 800502);
    }

    @Override
    public String toString() {
        return "Session{" +
            ", accessToken='" + accessToken + '\'' +
            '}';
    }

    /**
     * handleSessionRefreshBlocking treats only DECLINED (and null) as failure; onResultForUiThread
     * notifies the handler for REFRESHED and DECLINED but does nothing for ALREADY_REFRESHED.
     */
    private enum RefreshResult {
        ALREADY_REFRESHED,
        REFRESHED,
        DECLINED
    }

    /**
     * Non-static, so it reads and updates the enclosing Authentication's token, expiration code,
     * retry count and refresh time from the queue thread.
     */
    private class UpdateSessionJobResultTask extends JobResultTask<RefreshResult> {

        private final int errorCode;
        private final long requestTs;

        public UpdateSessionJobResultTask(int errorCode, long requestTs) {
            this.errorCode = errorCode;
            this.requestTs = requestTs;
        }

        @Override
        public RefreshResult call() throws Exception {
            final SessionHandler sessionHandler = SendBird.getSessionHandler();
            Logger.i("update job start. sessionHandler : " + sessionHandler);
            if (sessionHandler == null) {
                return RefreshResult.DECLINED;
            }

            Logger.d("expired : " + isExpired());
            // Compares against the time the failing request was sent, so a request made before the
            // last refresh needs no new work.
            if (requestTs < lastRefreshedTs.get()) {
                Logger.d("already refreshed.");
                return RefreshResult.ALREADY_REFRESHED;
            } else {
                // The stored code picks the first step: the token code fetches a token first, and
                // the key code goes straight to the session-key refresh.
                setExpirationCode(errorCode);

                if (TextUtils.isEmpty(accessToken)) {
                    Logger.d("guest login.");
                    // Guest login has no token, so only the session key is refreshed.
                    setExpirationCode(400309);
                }
            }

            retryCount.set(0);

            AtomicBoolean newTokenFetched = new AtomicBoolean();
            // getAndIncrement tests before incrementing, so passes run at counts 0, 1 and 2 and
            // the value ends at 4 when all three pass without success; a code that is neither
            // token nor key makes every pass do nothing.
            while (retryCount.getAndIncrement() < MAX_RETRY_COUNT) {
                Logger.d("retryCount : " + retryCount.get() + ", tokenExpired : " + tokenExpired() + ", keyExpired : " + keyExpired());
                if (tokenExpired()) {
                    String newToken = fetchTokenFromApp(sessionHandler);
                    if (newToken == null) {
                        // App declined to refresh the session
                        Logger.i("App declined to refresh the session");
                        return RefreshResult.DECLINED;
                    }
                    newTokenFetched.set(true);
                    // Forcing the key code next makes the same pass go on to get a session key
                    // with the newly fetched token.
                    setAccessToken(newToken);

                    // supposed session key is expired.
                    setExpirationCode(400309);
                    Logger.i("token refresh done");
                }

                if (keyExpired()) {
                    try {
                        tryRefreshSessionKey();
                        Logger.d("refresh done");
                        break;
                    } catch (SendBirdException te) {
                        Logger.d(te);
                        // An expiration error replaces the stored code, so the next pass can fetch
                        // a token if the server now reports token expiry; if a token was already
                        // fetched in this task and the token code comes back, the app's token is
                        // rejected at once instead of being requested again. Other non-revoked
                        // errors leave the code as it is and retry.
                        if (te.isSessionExpirationError()) {
                            // Replace the error code with the recent one and retry.
                            setExpirationCode(te.getCode());
                            if (newTokenFetched.get() && tokenExpired()) {
                                throw new SendBirdException(
                                    "Invalid token passed on from SessionHandler.onSessionTokenRequired().",
                                    800502);
                            }
                        } else if (te.isTokenRevoked()) {
                            throw te;
                        }
                    }
                }
            }

            // After a success the loop breaks with retryCount reset to 0, giving REFRESHED; three
            // failed passes leave it at 4, and it throws if still expired.
            if (retryCount.get() >= MAX_RETRY_COUNT && isExpired()) {
                throw new SendBirdException("Max retry for updating session key has exceeded.", 800502);
            } else {
                return RefreshResult.REFRESHED;
            }
        }

        @Override
        public void onResultForUiThread(RefreshResult result, final SendBirdException e) {
            final SessionHandler sessionHandler = SendBird.getSessionHandler();
            Logger.i("updateSessionKey result : " + result + ", sessionHandler : " + sessionHandler +
                ", error : " + e);

            if (sessionHandler == null) {
                return;
            }

            if (e != null) {
                Logger.d("exception thrown from the refresh job");
                // exception thrown from the job.
                final boolean tokenRevokedError = e.isTokenRevoked();
                SocketManager.getInstance().disconnectAndNotifyReconnectFailed(tokenRevokedError, new Runnable() {
                    @Override
                    public void run() {
                        if (tokenRevokedError) {
                            sessionHandler.onSessionClosed();
                        } else {
                            sessionHandler.onSessionError(e);
                        }
                    }
                });
                return;
            }

            if (result != null) {
                switch (result) {
                    case REFRESHED:
                        sessionHandler.onSessionRefreshed();
                        break;
                    case DECLINED:
                        revokeSessionFromUser();
                        break;
                }
            }
        }
    }
}
