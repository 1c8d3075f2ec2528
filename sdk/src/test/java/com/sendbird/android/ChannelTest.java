/*
 * Drives the SDK's open-channel API against the server held by ServerTestBase and checks what
 * reaches each handler. Each test acts through static SendBird calls, then reads results from
 * Events recorders: the base class's events for the channel event handler, or a new recorder for
 * multi-channel, system-event, upload, delete and query handlers. Events.await polls until the
 * n-th call of a named method is recorded, and that count includes every earlier call of the
 * method in the same test. Peer acts as another user, here bob, who sends commands with JSON
 * bodies and waits for the next command of a given name that he receives.
 */
package com.sendbird.android;

import static com.sendbird.android.Peer.json;
import static com.sendbird.android.SendBird.SendBirdConnectionState.CLOSED;
import static com.sendbird.android.SendBird.SendBirdConnectionState.OPEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sendbird.android.handler.DeleteMessageHandler;
import com.sendbird.android.model.BroadcastMessage;
import com.sendbird.android.model.Channel;
import com.sendbird.android.model.FileInfo;
import com.sendbird.android.model.FileLink;
import com.sendbird.android.model.Message;
import com.sendbird.android.model.ReadStatus;
import com.sendbird.android.model.SystemEvent;
import com.sendbird.android.model.SystemMessage;
import com.sendbird.android.model.TypeStatus;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Open channels: connect, events, system events, reconnect, leave, send, read and typing, files,
 * delete.
 */
public class ChannelTest extends ServerTestBase {
    @Test
    public void connectsToOneChannelAndGetsItsEvents() throws Exception {
        // The state is checked before any connect, so the OPEN below can only come from
        // connect(lobby).
        assertEquals(CLOSED, SendBird.getConnectionState());
        Channel channel = connect(lobby);
        assertEquals(lobby, channel.getUrl());
        assertEquals("Lobby", channel.getName());
        assertEquals(OPEN, SendBird.getConnectionState());

        server.systemMessage(lobby, "Welcome");
        // Sent with a null "data", which reads as no data.
        server.broadcast("Maintenance at noon", null);
        assertEquals("Welcome", ((SystemMessage) events.await("onSystemMessageReceived")[0]).getMessage());
        BroadcastMessage broadcast = (BroadcastMessage) events.await("onBroadcastMessageReceived")[0];
        assertEquals("Maintenance at noon", broadcast.getMessage());
        assertEquals("", broadcast.getData());
        // Waits for the second call of onAllDataReceived before disconnecting, so the disconnect
        // is not issued while the two events sent above are still being handled.
        events.await("onAllDataReceived", 2);

        SendBird.disconnect();
        assertEquals(CLOSED, SendBird.getConnectionState());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void joinsSeveralChannelsSendsWithDataAndCatchesUpEach() throws Exception {
        // Channel URLs are the app id plus a suffix; this one exists only once createChannel
        // registers it on the server.
        String games = SendBird.getAppId() + ".games";
        server.createChannel(games, "Games");
        Events multi = new Events();
        // A list join reports through this multi-channel handler rather than the base class's
        // events, so a separate recorder is used.
        SendBird.setMultiChannelEventHandler(multi.as(SendBirdMultiChannelEventHandler.class));
        SendBird.join(Arrays.asList(lobby, games));
        SendBird.connect();

        List<Channel> channels = (List<Channel>) multi.await("onMultiChannelConnect")[0];
        assertEquals(2, channels.size());
        // The order of the channel list is not relied on, so the target is chosen by comparing
        // URLs.
        Channel target = channels.get(0).getUrl().equals(games) ? channels.get(0) : channels.get(1);
        // The fifth argument names the channel to send to; the null stands where
        // sendsWithDataTempIdAndMentions passes the list of mentioned user ids.
        SendBird.send("Hi games", "{\"k\":1}", "t1", null, target);

        // The sender's own message comes back from the server as a received message, with the
        // channel first and the message second.
        Object[] received = multi.await("onMultiChannelMessageReceived");
        assertEquals(games, ((Channel) received[0]).getUrl());
        assertEquals("{\"k\":1}", ((Message) received[1]).getData());

        // After the drop, bob.next waits for bob's own copy, so the server has handled the message
        // before the check; the await asks for call 2 because call 1 was the echo of Hi games.
        server.dropSockets();
        Peer bob = new Peer(server, "bob");
        bob.send("MESG", json("channel_id", target.getId(), "message", "while away"));
        bob.next("MESG");
        assertEquals("while away", ((Message) multi.await("onMultiChannelMessageReceived", 2)[1]).getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aMultiJoinReplacesTheChannelsJoinedBefore() throws Exception {
        String games = SendBird.getAppId() + ".games";
        server.createChannel(games, "Games");
        // lobby is joined through the single-channel path first, so the list join below runs on
        // top of an existing join.
        connect(lobby);
        Events multi = new Events();
        SendBird.setMultiChannelEventHandler(multi.as(SendBirdMultiChannelEventHandler.class));
        SendBird.join(Arrays.asList(lobby, games));
        SendBird.connect();
        assertEquals(2, ((List<Channel>) multi.await("onMultiChannelConnect")[0]).size());

        SendBird.join(Collections.singletonList(games));
        SendBird.connect();
        // Call 2 is awaited because the first onMultiChannelConnect from the earlier two-channel
        // join is still recorded.
        List<Channel> channels = (List<Channel>) multi.await("onMultiChannelConnect", 2)[0];
        assertEquals(1, channels.size());
        assertEquals(games, channels.get(0).getUrl());
    }

    @Test
    public void deliversSystemEvents() throws Exception {
        Events system = new Events();
        // System events go to a handler registered apart from the channel event handler.
        SendBird.registerSystemEventHandler(system.as(SendBirdSystemEventHandler.class));
        long id = connect(lobby).getId();
        server.systemEvent(lobby, 7, new JsonPrimitive("topic changed"));

        SystemEvent event = (SystemEvent) system.await("onSystemEventReceived")[0];
        // The event carries the numeric channel id, not the URL, so it is compared with the id the
        // connect returned.
        assertEquals(id, event.getChannelId());
        assertEquals(7, event.getCategory());
        assertEquals("topic changed", event.getData().getAsString());
    }

    @Test
    public void reconnectsAfterTheSocketIsLostAndCatchesUp() throws Exception {
        SendBird.join(lobby);
        SendBird.connect(1);
        long id = ((Channel) events.await("onConnect")[0]).getId();
        awaitPresent(lobby);
        new Peer(server, "bob").send("MESG", json("channel_id", id, "message", "before"));
        // This first message proves the socket works before it is dropped, and it is why the later
        // await asks for call 2.
        events.await("onMessageReceived");

        server.dropSockets();
        Peer bob = new Peer(server, "bob");
        bob.send("MESG", json("channel_id", id, "message", "while away"));
        bob.next("MESG");

        assertEquals("while away", ((Message) events.await("onMessageReceived", 2)[0]).getMessage());
        assertEquals(OPEN, SendBird.getConnectionState());
        // The reconnect after the drop brings no second onConnect; only the first connect reported
        // one.
        assertEquals(1, events.all("onConnect").size());
    }

    @Test
    public void leavesAChannel() throws Exception {
        // Only this client has joined, so the count is one; after leave, onChannelLeft reports the
        // channel with zero members.
        assertEquals(1, connect(lobby).getMemberCount());
        SendBird.leave(lobby);

        Channel left = (Channel) events.await("onChannelLeft")[0];
        assertEquals(lobby, left.getUrl());
        assertEquals(0, left.getMemberCount());
    }

    @Test
    public void sendsWithDataTempIdAndMentions() throws Exception {
        Peer bob = new Peer(server, "bob");
        connect(lobby);
        // The arguments are the text, the data, the temp id and the ids of mentioned users.
        SendBird.send("Hello @bob", "{\"mood\":\"happy\"}", "temp-1", Collections.singletonList("bob"));

        // onMessageDelivery reports success first, then the text, data and temp id that were sent.
        assertEquals(Arrays.asList(true, "Hello @bob", "{\"mood\":\"happy\"}", "temp-1"), Arrays.asList(events.await("onMessageDelivery")));
        Message echo = (Message) events.await("onMessageReceived")[0];
        // The temp id is carried on the server's copy, which is how a sent message can be matched
        // to its echo.
        assertEquals("temp-1", echo.getTempId());
        assertEquals("{\"mood\":\"happy\"}", echo.getData());
        assertEquals("alice", echo.getSenderId());
        assertEquals("Alice", echo.getSenderName());
        // The mention reaches bob as an MTIO command holding the text and the channel URL.
        JsonObject mention = bob.next("MTIO");
        assertEquals("Hello @bob", mention.get("message").getAsString());
        assertEquals(lobby, mention.get("channel_url").getAsString());
    }

    @Test
    public void marksAsReadAndTypesBothWays() throws Exception {
        Peer bob = new Peer(server, "bob");
        long id = connect(lobby).getId();
        // bob joins lobby so the READ and typing commands sent in the channel reach him.
        bob.join(lobby);

        // These calls name no channel; they act on lobby, and bob receives READ before TPST.
        SendBird.markAsRead();
        SendBird.typeStart();
        // READ names the reader through the user object's guest_id, while typing commands carry
        // the numeric channel_id.
        assertEquals("alice", bob.next("READ").getAsJsonObject("user").get("guest_id").getAsString());
        assertEquals(id, bob.next("TPST").get("channel_id").getAsLong());
        SendBird.typeEnd();
        bob.next("TPEN");

        // bob's commands carry only channel_id and time; each arrives at its own handler method
        // with bob as the user.
        bob.send("READ", json("channel_id", id, "time", 1));
        bob.send("TPST", json("channel_id", id, "time", 1));
        bob.send("TPEN", json("channel_id", id, "time", 1));
        assertEquals("bob", ((ReadStatus) events.await("onReadReceived")[0]).getUserId());
        assertEquals("bob", ((TypeStatus) events.await("onTypeStartReceived")[0]).getUserId());
        assertEquals("bob", ((TypeStatus) events.await("onTypeEndReceived")[0]).getUserId());
    }

    @Test
    public void uploadsAFileAndSendsIt() throws Exception {
        connect(lobby);
        // The text file body is nine characters, which matches the size of 9 passed to uploadFile
        // below.
        final File file = file("file body");

        // uploadFile reports to its own handler; Events.first gives it a new recorder and waits
        // for onUpload, whose first argument is the FileInfo.
        FileInfo info = (FileInfo) Events.first(SendBirdFileUploadEventHandler.class, "onUpload",
                h -> SendBird.uploadFile(file, "text/plain", 9, "custom", h))[0];
        // Sending the uploaded file's info posts it into the channel, where it comes back as
        // onFileReceived.
        SendBird.sendFile(info);

        FileLink link = (FileLink) events.await("onFileReceived")[0];
        assertEquals(info.getUrl(), link.getFileInfo().getUrl());
        assertEquals(file.getName(), link.getFileInfo().getName());
        assertEquals(9, link.getFileInfo().getSize());
        assertEquals("custom", link.getFileInfo().getCustomField());
        // Fetching the returned URL shows the file's bytes were stored, not only its metadata.
        assertEquals("file body", Peer.fetch(link.getFileInfo().getUrl()));

        // The upload's own handler is told with no channel event handler set too.
        SendBird.setEventHandler(null);
        Events.first(SendBirdFileUploadEventHandler.class, "onUpload", h -> SendBird.uploadFile(file, "text/plain", 9, "custom", h));
    }

    @Test
    public void anUploadOfAMissingFileLeavesTheNextUploadWhole() throws Exception {
        connect(lobby);
        final File file = file("file body");
        // The missing file sits beside the real one under a name that is never written.
        final File missing = new File(file.getParentFile(), "missing-" + file.getName());

        Object[] failed = Events.first(SendBirdFileUploadEventHandler.class, "onUpload",
                h -> SendBird.uploadFile(missing, "text/plain", 9, "custom", h));
        // A failed upload gives a null FileInfo and passes the exception as the second argument.
        assertNull(failed[0]);
        assertEquals(800120, ((SendBirdException) failed[1]).getCode());

        // A full upload right after the failure must still deliver the whole content, checked by
        // fetching it back.
        FileInfo info = (FileInfo) Events.first(SendBirdFileUploadEventHandler.class, "onUpload",
                h -> SendBird.uploadFile(file, "text/plain", 9, "custom", h))[0];
        assertEquals("file body", Peer.fetch(info.getUrl()));
    }

    @Test
    public void deletesAMessage() throws Exception {
        connect(lobby);
        SendBird.send("oops");
        // The id to delete comes from the server's copy of the message.
        final long id = ((Message) events.await("onMessageReceived")[0]).getMessageId();

        // onSuccess passes back the deleted message's id.
        assertEquals(id, Events.first(DeleteMessageHandler.class, "onSuccess", h -> SendBird.deleteMessage(id, h))[0]);
        // The query runs backwards from Long.MAX_VALUE with a limit of ten, so nothing lies beyond
        // its start; an empty page shows the delete removed the message on the server.
        assertTrue(((List<?>) Events.first(MessageListQuery.MessageListQueryResult.class, "onResult",
                h -> SendBird.queryMessageList(lobby).prev(Long.MAX_VALUE, 10, h))[0]).isEmpty());
    }
}
