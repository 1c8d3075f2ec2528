/*
 * Each test drives one SendBird account call against the test chat server and waits, through
 * Events.first, for the first callback of the named handler method, reading that call's arguments
 * as an array. Several tests hold the server's API with pauseApi to catch a request in flight, and
 * resume it before they end.
 */
package com.sendbird.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sendbird.android.handler.GetDoNotDisturbHandler;
import com.sendbird.android.handler.GetPushPreferenceHandler;
import com.sendbird.android.handler.RegisterPushTokenHandler;
import com.sendbird.android.handler.SetDoNotDisturbHandler;
import com.sendbird.android.handler.SetPushPreferenceHandler;
import com.sendbird.android.handler.UnregisterPushTokenHandler;
import com.sendbird.android.handler.UserExistenceHandler;
import com.sendbird.android.model.User;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.stubs.ChatServer;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * The user's own things: profile image, other users, blocks, push, do-not-disturb, logout.
 */
public class AccountTest extends ServerTestBase {
    @Test
    @SuppressWarnings("unchecked")
    public void uploadsAProfileImage() throws Exception {
        // The file's content is the text png bytes, which the uploaded URL must serve back.
        final File image = file("png bytes");
        // The upload's own handler is told with no channel event handler set.
        SendBird.setEventHandler(null);
        String url = (String) Events.first(SendBirdProfileUploadEventHandler.class, "onUpload",
                h -> SendBird.uploadProfileImage(image, h))[0];

        assertEquals("png bytes", Peer.fetch(url));
        // Looking alice up again shows her profile now points at the upload.
        Map<String, User> users = (Map<String, User>) Events.first(UserExistenceHandler.class, "onSuccess",
                h -> SendBird.checkUserExistence("alice", h))[0];
        assertEquals(url, users.get("alice").getImageUrl());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void checksWhichUsersExist() throws Exception {
        // Making a Peer creates bob on the server; nobody is never created.
        new Peer(server, "bob");
        Map<String, User> users = (Map<String, User>) Events.first(UserExistenceHandler.class, "onSuccess",
                h -> SendBird.checkUserExistence(Arrays.asList("bob", "nobody"), h))[0];

        assertEquals("bob name", users.get("bob").getName());
        // An unknown id is still a key, mapped to null.
        assertTrue(users.containsKey("nobody"));
        assertNull(users.get("nobody"));
    }

    @Test
    public void blocksAUserWhenTheServerSaysSo() throws Exception {
        final Peer bob = new Peer(server, "bob");
        connect(lobby);
        assertFalse(SendBird.isUserBlocked(bob.userId, Long.MAX_VALUE));

        server.blockUser("alice", "bob");
        TestUtil.await(() -> SendBird.isUserBlocked(bob.userId, Long.MAX_VALUE));
        // The check with 0 stays false once the block is seen with Long.MAX_VALUE, so the second
        // argument limits which blocks count.
        assertFalse(SendBird.isUserBlocked(bob.userId, 0));
    }

    @Test
    public void registersAndUnregistersPushTokens() throws Exception {
        // Registering yields one token; removing this device's token leaves none, and so does
        // removing all devices' tokens after a new registration.
        assertEquals("[\"token-1\"]", tokens(Events.first(RegisterPushTokenHandler.class, "onSuccess", SendBird::registerPushToken)));
        assertEquals("[]", tokens(Events.first(UnregisterPushTokenHandler.class, "onSuccess", SendBird::unregisterCurrentDevicePushToken)));
        Events.first(RegisterPushTokenHandler.class, "onSuccess", SendBird::registerPushToken);
        assertEquals("[]", tokens(Events.first(UnregisterPushTokenHandler.class, "onSuccess", SendBird::unregisterAllDevicesPushToken)));
    }

    @Test
    public void keepsDoNotDisturbAndPushPreferences() throws Exception {
        Events.first(SetDoNotDisturbHandler.class, "onSuccess", h -> SendBird.setDoNotDisturb(true, 22, 0, 7, 30, "Asia/Seoul", h));
        // The six values come back in the order they were set: enabled, 22:00 start, 7:30 end,
        // zone.
        assertEquals(Arrays.<Object>asList(true, 22, 0, 7, 30, "Asia/Seoul"),
                Arrays.asList(Events.first(GetDoNotDisturbHandler.class, "onSuccess", SendBird::getDoNotDisturb)));

        // Before any set call the preference reads true.
        assertEquals(true, preference());
        Events.first(SetPushPreferenceHandler.class, "onSuccess", h -> SendBird.setPushPreference(lobby, false, h));
        assertEquals(false, preference());
    }

    @Test
    public void cancelsRequestsAndLogsOut() throws Exception {
        connect(lobby);
        server.pauseApi();
        Events count = new Events();
        SendBird.queryMemberCount(lobby).get(count.as(MemberCountQuery.MemberCountQueryResult.class));
        // Waiting until the count request is held makes cancelAll hit a request in flight, which
        // ends in onError.
        TestUtil.await(() -> server.heldRequests() == 1);
        SendBird.cancelAll();
        count.await("onError");
        server.resumeApi();

        SendBird.logout();
        assertEquals(SendBird.SendBirdConnectionState.CLOSED, SendBird.getConnectionState());
        assertNull(SendBird.getUserId());
        // Logout also moves the API host off the test server's URL.
        assertNotEquals(server.apiUrl(), SendBird.getApiHost());
    }

    @Test
    public void logoutRemovesThePushTokenFromTheSessionsOwnServer() throws Exception {
        Peer device = new Peer(server, "alice");
        // The device registers token-1 for alice straight on the server, outside the SDK.
        device.post("/registerPushToken", Peer.json("gcm_reg_token", "token-1"));
        server.pauseApi();
        SendBird.logout();
        // alice logs in lazily: the removal waits for the login, and the next session points elsewhere first.
        TestUtil.await(() -> server.heldRequests() == 1);
        // A second server, with its API held, would keep any removal sent after the host switch.
        ChatServer next = ChatServer.start();
        try {
            SendBird.updateHostUrls(next.apiUrl(), next.wsUrl(), 1L);
            next.pauseApi();
            server.resumeApi();
            TestUtil.await(() -> "[]".equals(device.post("/unregisterCurrentDevicePushToken", Peer.json("gcm_reg_token", "")).get("tokens").toString()));
            // Nothing reached the second server, so the removal went to the server of the
            // logged-out session.
            assertEquals(0, next.heldRequests());
        } finally {
            next.stop();
        }
    }

    /**
     * Reads the tokens array from the first argument of an onSuccess reply, as JSON text.
     */
    private static String tokens(Object[] success) {
        return ((JsonElement) success[0]).getAsJsonObject().get("tokens").toString();
    }

    /**
     * The first onSuccess argument of getPushPreference for lobby.
     */
    private Object preference() throws Exception {
        return Events.first(GetPushPreferenceHandler.class, "onSuccess", h -> SendBird.getPushPreference(lobby, h))[0];
    }
}
