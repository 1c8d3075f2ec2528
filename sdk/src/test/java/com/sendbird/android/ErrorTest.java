/*
 * Checks that failing SDK calls report their error codes to the handler each call uses: the base
 * class's events for connect, join and channel calls, a multi-channel recorder for list joins, and
 * per-call handlers for do-not-disturb, delete and metadata queries. Each test sets up one bad
 * input, such as a URL with no channel or an out-of-range hour, and awaits onError.
 */
package com.sendbird.android;

import static org.junit.Assert.assertEquals;

import com.sendbird.android.handler.DeleteMessageHandler;
import com.sendbird.android.handler.SetDoNotDisturbHandler;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/**
 * The error paths the SDK checks, each reported to the caller's handler.
 */
public class ErrorTest extends ServerTestBase {
    @Test
    public void rejectsInvalidDoNotDisturbHoursWithoutAskingTheServer() throws Exception {
        // With the API paused any request would be held, so a held count of zero at the end shows
        // no request was made.
        server.pauseApi();
        SendBirdException e = (SendBirdException) Events.first(SetDoNotDisturbHandler.class, "onError",
                h -> SendBird.setDoNotDisturb(true, 24, 0, 7, 0, "UTC", h))[0];
        assertEquals(0, e.getCode());
        assertEquals("Invalid parameters.", e.getMessage());
        assertEquals(0, server.heldRequests());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void reportsAFailedLoginOnConnect() throws Exception {
        // An empty user id makes login fail when connect runs, and the connection stays closed.
        SendBird.login("");
        SendBird.join(lobby);
        SendBird.connect();
        assertEquals(400100, events.await("onError")[0]);
        assertEquals(SendBird.SendBirdConnectionState.CLOSED, SendBird.getConnectionState());
    }

    @Test
    public void reportsFailedJoins() throws Exception {
        String nowhere = SendBird.getAppId() + ".nowhere";
        SendBird.join(nowhere);
        SendBird.connect();
        assertEquals(11000, events.await("onError")[0]);

        Events multi = new Events();
        SendBird.setMultiChannelEventHandler(multi.as(SendBirdMultiChannelEventHandler.class));
        SendBird.join(Arrays.asList(lobby, nowhere));
        SendBird.connect();
        // One missing channel fails the whole list join, even though lobby exists.
        assertEquals(11000, multi.await("onMultiChannelError")[0]);
    }

    @Test
    public void reportsFailedChannelCalls() throws Exception {
        final String nowhere = SendBird.getAppId() + ".nowhere";
        SendBird.leave(nowhere);
        // Each later error is the next onError call on the same recorder, so the awaited index
        // rises by one per step.
        assertEquals(16000, events.await("onError")[0]);
        SendBird.markAsRead(nowhere);
        assertEquals(15100, events.await("onError", 2)[0]);
        SendBird.startMessaging("nobody");
        assertEquals(14000, events.await("onError", 3)[0]);
        SendBird.hideMessaging(lobby);
        assertEquals(14200, events.await("onError", 4)[0]);

        SendBirdException e = (SendBirdException) Events.first(DeleteMessageHandler.class, "onError", h -> SendBird.deleteMessage(42, h))[0];
        assertEquals(400201, e.getCode());
        // For the metadata query only the arrival of onError is checked.
        Events.first(ChannelMetaDataQuery.ChannelMetaDataQueryResult.class, "onError",
                h -> SendBird.queryChannelMetaData(nowhere).get(Collections.singletonList("topic"), h));
    }
}
