/*
 * Tests that a user logged in with an access token keeps working when the server expires its
 * session key or its token, and that a refused, unanswered or revoked refresh ends the connection.
 * Before each test the user logs in again with a token the server issued. A session handler
 * records each callback into session and then passes token requests to whatever tokenAnswer holds.
 * An internal connection handler records into connection. Each step triggers an expiry on the
 * server, makes a member count request, and then waits for the recorded callbacks by name and by
 * count.
 */
package com.sendbird.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.sendbird.android.handlers.SessionHandler;
import com.sendbird.android.handlers.SessionTokenRequester;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Job 22: the connected user and the session, refreshed through Authentication when its key or
 * its access token expires, and the ends of a refresh that fails.
 */
public class SessionTest extends ServerTestBase {
    private final Events session = new Events();
    private final Events connection = new Events();
    /**
     * The wrapper below calls whatever this holds on every onSessionTokenRequired, so a test must
     * set it before it expires the token.
     */
    private final AtomicReference<Consumer<SessionTokenRequester>> tokenAnswer = new AtomicReference<>();

    @Before
    public void loginWithToken() {
        // The base class's @Before has already logged alice in without a token. Once the server
        // issues one, login and refresh need it, so the SDK is logged in again with it.
        String token = server.issueToken("alice");
        SendBird.login(SendBird.LoginOption.build("alice").setUserName("Alice").setAccessToken(token));
        final SessionHandler recorder = session.as(SessionHandler.class);
        SendBird.setSessionHandler(new SessionHandler() {
            @Override
            public void onSessionTokenRequired(SessionTokenRequester requester) {
                // The request is recorded before it is answered, so it is on record even if the
                // answer calls back at once.
                recorder.onSessionTokenRequired(requester);
                tokenAnswer.get().accept(requester);
            }

            @Override
            public void onSessionClosed() {
                recorder.onSessionClosed();
            }

            @Override
            public void onSessionRefreshed() {
                recorder.onSessionRefreshed();
            }

            @Override
            public void onSessionError(SendBirdException e) {
                recorder.onSessionError(e);
            }
        });
        // Registered under "test", the same key forgetHandlers removes.
        SocketManager.getInstance().addInternalConnectionHandler("test", connection.as(SendBird.ConnectionHandler.class));
    }

    @After
    public void forgetHandlers() {
        // Cleared so that later tests in the same JVM do not call into this test's recorder and
        // tokenAnswer.
        SendBird.setSessionHandler(null);
        SocketManager.getInstance().removeInternalConnectionHandler("test");
    }

    @Test
    public void expiredKeysAndTokensAreRefreshedAndTheRequestGoesOn() throws Exception {
        connect(lobby);
        assertEquals("alice", SendBird.getCurrentUser().getUserId());
        assertFalse(SendBird.isLoggedOut());
        String key = APIClient.getInstance().getSessionKey();
        assertNotNull(key);
        // The first refresh is expected over the socket, so the test waits until it is connected.
        TestUtil.await(() -> SocketManager.getInstance().isConnected());

        // The key expires: the next request gets a new one by LOGI on the socket, and goes on.
        server.expireSessionKey("alice");
        // The count is 1, only alice, which shows the request went through after the refresh.
        assertEquals(1, memberCount(lobby));
        assertNotEquals(key, APIClient.getInstance().getSessionKey());
        session.await("onSessionRefreshed");
        // A reconnect logs the socket in with the new key.
        server.dropSockets();
        // The test waits for the drop first; otherwise the next wait could pass on the old socket.
        TestUtil.await(() -> !SocketManager.getInstance().isConnected());
        TestUtil.await(() -> SocketManager.getInstance().isConnected());

        // The token expires: the app gives a new one.
        tokenAnswer.set(requester -> requester.onSuccess(server.issueToken("alice")));
        server.expireToken("alice");
        assertEquals(1, memberCount(lobby));
        session.await("onSessionTokenRequired");
        // The second count is the token refresh, after the key refresh above.
        session.await("onSessionRefreshed", 2);

        // Off the socket the key is refreshed by the API.
        SendBird.disconnect();
        // The key changed in the steps above, so it is read again before the new comparison.
        key = APIClient.getInstance().getSessionKey();
        server.expireSessionKey("alice");
        assertEquals(1, memberCount(lobby));
        assertNotEquals(key, APIClient.getInstance().getSessionKey());
        session.await("onSessionRefreshed", 3);
    }

    @Test
    public void aFailedRefreshClosesTheConnectionAndTellsTheHandler() throws Exception {
        connect(lobby);
        TestUtil.await(() -> SocketManager.getInstance().isConnected());

        // Refused: the token the app gives is not the user's.
        tokenAnswer.set(requester -> requester.onSuccess("not-the-token"));
        server.expireToken("alice");
        // The failed request and the handler's error carry the same code.
        assertEquals(800502, memberCountError(lobby));
        assertEquals(800502, ((SendBirdException) session.await("onSessionError")[0]).getCode());
        connection.await("onReconnectFailed");
        assertEquals(SendBird.SendBirdConnectionState.CLOSED, SendBird.getConnectionState());

        // The app has no token to give.
        tokenAnswer.set(SessionTokenRequester::onFail);
        assertEquals(800502, memberCountError(lobby));
        // When the app gives no token, the request still fails with 800502, but the handler gets
        // 800500.
        assertEquals(800500, ((SendBirdException) session.await("onSessionError", 2)[0]).getCode());

        // Revoked: the session is closed.
        server.issueToken("alice");
        SendBird.connect();
        events.await("onConnect", 2);
        TestUtil.await(() -> SocketManager.getInstance().isConnected());
        // Revoking expires the keys and makes every refresh fail. This gives the third
        // onReconnectFailed, after the two earlier ones.
        server.revokeSession("alice");
        assertEquals(800502, memberCountError(lobby));
        session.await("onSessionClosed");
        connection.await("onReconnectFailed", 3);
        assertEquals(SendBird.SendBirdConnectionState.CLOSED, SendBird.getConnectionState());
    }

    private static int memberCount(String url) throws Exception {
        // Gives the first argument of the query's onResult callback, the member count.
        return (Integer) Events.first(MemberCountQuery.MemberCountQueryResult.class, "onResult",
                h -> SendBird.queryMemberCount(url).get(h))[0];
    }

    private static int memberCountError(String url) throws Exception {
        // Gives the code of the exception passed to onError, for steps where the count request is
        // expected to fail.
        return ((SendBirdException) Events.first(MemberCountQuery.MemberCountQueryResult.class, "onError",
                h -> SendBird.queryMemberCount(url).get(h))[0]).getCode();
    }
}
