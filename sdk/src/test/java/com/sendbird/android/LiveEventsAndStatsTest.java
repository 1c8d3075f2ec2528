/*
 * Checks two things against the test server from ServerTestBase. Group-channel socket frames must
 * reach a channel handler registered under the key "test", and must still arrive after the server
 * drops the socket and the SDK reconnects. Connecting and failing one API call must leave matching
 * records in the stat preferences. Callbacks are recorded through Events objects, whose await
 * returns the arguments of a named callback once it has fired. The @After method removes both
 * "test" handlers so later tests in the same process get none of these events.
 */
package com.sendbird.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sendbird.android.internal.stat.StatPrefs;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.shadow.com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The newer layer's socket events reaching the registered handlers, over reconnects; job 26's
 * stats of socket connects and API calls.
 */
public class LiveEventsAndStatsTest extends ServerTestBase {
    /**
     * Mirrors the four channel-handler callbacks under test; Events.as turns it into a recorder,
     * so each forwarded call is kept under its method name with its arguments.
     */
    interface Received {
        void onMessageReceived(BaseChannel channel, BaseMessage message);

        void onMessageUpdated(BaseChannel channel, BaseMessage message);

        void onMessageDeleted(BaseChannel channel, long msgId);

        void onChannelChanged(BaseChannel channel);
    }

    @After
    public void forgetHandlers() {
        EventController.getInstance().removeInternalChannelHandler("test");
        SocketManager.getInstance().removeInternalConnectionHandler("test");
    }

    @Test
    public void groupChannelEventsReachTheChannelHandlersAcrossAReconnect() throws Exception {
        Events channelEvents = new Events();
        final Received received = channelEvents.as(Received.class);
        // Only these four callbacks are forwarded to the recorder; any other ChannelHandler
        // callback keeps its default behaviour and is not recorded.
        EventController.getInstance().addInternalChannelHandler("test", new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel channel, BaseMessage message) {
                received.onMessageReceived(channel, message);
            }

            @Override
            public void onMessageUpdated(BaseChannel channel, BaseMessage message) {
                received.onMessageUpdated(channel, message);
            }

            @Override
            public void onMessageDeleted(BaseChannel channel, long msgId) {
                received.onMessageDeleted(channel, msgId);
            }

            @Override
            public void onChannelChanged(BaseChannel channel) {
                received.onChannelChanged(channel);
            }
        });
        Events connection = new Events();
        SocketManager.getInstance().addInternalConnectionHandler("test", connection.as(SendBird.ConnectionHandler.class));
        connect(lobby);
        // The channel is created and messages posted only once the socket is connected, so no
        // frame can be sent before the handlers are able to see it.
        TestUtil.await(() -> SocketManager.getInstance().isConnected());
        server.createGroupChannel("group", "Group", "alice", "bob");

        long msgId = server.groupMessage("group", "bob", "hi");
        // The result is the argument array of the first onMessageReceived call: index 0 the
        // channel, index 1 the message.
        Object[] call = channelEvents.await("onMessageReceived");
        GroupChannel channel = (GroupChannel) call[0];
        BaseMessage message = (BaseMessage) call[1];
        assertEquals("group", channel.getUrl());
        // Two members, because the server created the channel with alice and bob.
        assertEquals(2, channel.getMemberCount());
        assertEquals(msgId, message.getMessageId());
        assertEquals("hi", message.getMessage());
        assertEquals("bob", message.getSender().getUserId());

        server.updateGroupMessage("group", msgId, "hi again");
        assertEquals("hi again", ((BaseMessage) channelEvents.await("onMessageUpdated")[1]).getMessage());
        server.deleteGroupMessage("group", msgId);
        // The second argument of onMessageDeleted is the deleted id, boxed as a Long, which equals
        // msgId.
        assertEquals(msgId, channelEvents.await("onMessageDeleted")[1]);
        server.groupEvent("group", "CHEV", Peer.json("event", "changed"));
        assertEquals("group", ((BaseChannel) channelEvents.await("onChannelChanged")[0]).getUrl());

        // The socket is lost: reconnecting starts and succeeds, and events come on the new one.
        server.dropSockets();
        connection.await("onReconnectStarted");
        connection.await("onReconnectSucceeded");
        server.groupMessage("group", "bob", "back");
        // The count 2 waits for the second onMessageReceived call, the one sent on the new socket,
        // instead of returning the earlier "hi" again.
        assertEquals("back", ((BaseMessage) channelEvents.await("onMessageReceived", 2)[1]).getMessage());
    }

    @Test
    public void socketConnectsAndApiResultsAreKeptInStatPrefs() throws Exception {
        connect(lobby);
        TestUtil.await(() -> SocketManager.getInstance().isConnected());
        // A member-count query on an unknown channel is made to fail so that an unsuccessful
        // api:result stat is written; Events.first waits for its onError callback.
        Events.first(MemberCountQuery.MemberCountQueryResult.class, "onError",
                h -> SendBird.queryMemberCount("no-such-channel").get(h));

        List<JsonObject> stats = new ArrayList<>();
        // Each stored stat is a JSON string, parsed here into an object with stat_type and a data
        // object.
        for (String stat : new StatPrefs(RuntimeEnvironment.getApplication()).getStats$sendbird_release()) {
            stats.add(JsonParser.parseString(stat).getAsJsonObject());
        }
        assertTrue(has(stats, "ws:connect", "host_url", server.wsUrl(), true));
        assertTrue(has(stats, "api:result", "endpoint", "/guestLogin", true));
        assertTrue(has(stats, "api:result", "endpoint", "/memberCount", false));
    }

    /**
     * True when some stat has the given stat_type, data[key] equal to value and the given success
     * flag; a failure must also carry error_code 400201. The type is tested first, so data fields
     * are only read on records of that type. Example: ("api:result", "endpoint", "/memberCount",
     * false) matches the failed member-count call above.
     */
    private static boolean has(List<JsonObject> stats, String type, String key, String value, boolean success) {
        for (JsonObject stat : stats) {
            JsonObject data = stat.getAsJsonObject("data");
            if (stat.get("stat_type").getAsString().equals(type) && data.get(key).getAsString().equals(value)
                    && data.get("success").getAsBoolean() == success
                    && (success || data.get("error_code").getAsInt() == 400201)) {
                return true;
            }
        }
        return false;
    }
}
