package com.sendbird.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sendbird.android.handlers.CollectionEventSource;
import com.sendbird.android.handlers.MessageCollectionInitHandler;
import com.sendbird.android.handlers.MessageCollectionInitPolicy;
import com.sendbird.android.handlers.RemoveAllFailedMessagesHandler;
import com.sendbird.android.handlers.RemoveFailedMessagesHandler;

import com.sendbird.android.stubs.ChatServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules job 24 rests on: the cache shown first and replaced by the server's page, what a
 * reconnect brings (changelogs, a filled gap or a huge one), failed messages removed, and the
 * background sync that fills the cache.
 */
public class MessageCollectionRulesTest extends MessageCollectionTestBase {
    @Test
    public void showsTheCacheFirstThenReplacesItWithTheServersPage() throws Exception {
        post(3);
        GroupChannel channel = fetchChannel();
        // A fetch count of 100 takes all three messages in one call, so the cache holds m1..m3
        // before the collection opens.
        sync(channel, 100);
        // The cache also holds a message the server does not have.
        BaseMessage stale = sent(url, 999, messages.loadMessages(0, channel, params(0, 1)).get(0).getCreatedAt() - 1);
        messages.upsertAll(Collections.singletonList(stale));

        // Holding the API back makes the cache result arrive first and stay checkable before the
        // server's page replaces it.
        server.pauseApi();
        MessageCollection collection = new MessageCollection.Builder(channel, params(10, 10)).build();
        Events init = new Events();
        collection.initialize(MessageCollectionInitPolicy.CACHE_AND_REPLACE_BY_API, init.as(MessageCollectionInitHandler.class));
        assertEquals(Arrays.asList(stale.getMessage(), "m1", "m2", "m3"), texts(init.await("onCacheResult")[0]));
        server.resumeApi();
        // The server's page replaces the cache result whole, so the stale message is gone.
        assertEquals(Arrays.asList("m1", "m2", "m3"), texts(init.await("onApiResult")[0]));
        assertEquals(Arrays.asList("m1", "m2", "m3"), texts(collection.getSucceededMessages()));
        collection.dispose();
    }

    @Test
    public void aReconnectBringsChangelogsAndFillsTheGap() throws Exception {
        List<Long> ids = post(3);
        MessageCollection collection = collection(10);
        initialize(collection);

        // Missed while the socket is down: an edit, a deletion and two new messages.
        server.dropSockets();
        // All four changes happen while the socket is down, so they reach the collection only
        // through the reconnect.
        server.updateGroupMessage(url, ids.get(0), "edited");
        server.deleteGroupMessage(url, ids.get(1));
        server.groupMessage(url, "bob", "m4");
        server.groupMessage(url, "bob", "m5");

        // Edits and deletions come as changelogs; new messages come from the gap fill.
        assertEquals(Arrays.asList("edited"), texts(await("onMessagesUpdated", CollectionEventSource.MESSAGE_CHANGELOG)[2]));
        assertEquals(Arrays.asList("m2"), texts(await("onMessagesDeleted", CollectionEventSource.MESSAGE_CHANGELOG)[2]));
        assertEquals(Arrays.asList("m4", "m5"), texts(await("onMessagesAdded", CollectionEventSource.MESSAGE_FILL)[2]));
        // m2 is dropped, m1 is edited in place, and m4 and m5 follow m3.
        assertEquals(Arrays.asList("edited", "m3", "m4", "m5"), texts(collection.getSucceededMessages()));
        collection.dispose();
    }

    @Test
    public void aListedMessageReplacesItsLocalCopyByRequestId() throws Exception {
        MessageCollection collection = withFailedMessage(10);

        // The server has it after all, but its ack never came (as when a gap fill comes first).
        Peer device = sendFromAnotherDevice(collection);
        // Dropping the sockets after the other device's send makes the reconnect list the stored
        // message.
        server.dropSockets();

        // The local copy is reported updated, not added again, since its request id matches.
        assertEquals(Arrays.asList("once"), texts(await("onMessagesUpdated", CollectionEventSource.EVENT_MESSAGE_SENT)[2]));
        assertEquals(Arrays.asList("m1", "once"), texts(collection.getSucceededMessages()));
        assertTrue(collection.getFailedMessages().isEmpty());
        // Added once only, when it was pending.
        assertEquals(1, collectionEvents.all("onMessagesAdded").size());
        // withFailedMessage turned the shared background sync off; it is turned back on so later
        // tests get it.
        MessageSyncManager.INSTANCE.setDisabled$sendbird_release(false);
        device.close();
        collection.dispose();
    }

    @Test
    public void aMessageTheGapFillFindsSentJoinsTheWindow() throws Exception {
        // With pages of one message, "once" comes only on the gap fill's page after m2.
        MessageCollection collection = withFailedMessage(1);

        // Missed while the socket is down (it comes back after three seconds): bob's m2, then
        // the failed message. The gap check brings m2, the gap fill's next page the other.
        server.dropSockets();
        // Posted before "once", so m2 sorts ahead of it in the window.
        server.groupMessage(url, "bob", "m2");
        Peer device = sendFromAnotherDevice(collection);

        assertEquals(Arrays.asList("once"), texts(await("onMessagesUpdated", CollectionEventSource.EVENT_MESSAGE_SENT)[2]));
        assertEquals(Arrays.asList("m1", "m2", "once"), texts(collection.getSucceededMessages()));
        MessageSyncManager.INSTANCE.setDisabled$sendbird_release(false);
        device.close();
        collection.dispose();
    }

    /**
     * Over m1, a collection of the size whose message "once" failed, refused by the server. The
     * background message sync, which would list the message too, stays off: only the
     * collection's gap fill is to.
     */
    private MessageCollection withFailedMessage(int size) throws Exception {
        // Turned off and stopped before anything is posted; every caller turns it back on at the
        // end.
        MessageSyncManager.INSTANCE.setDisabled$sendbird_release(true);
        MessageSyncManager.INSTANCE.stop();
        post(1);
        MessageCollection collection = collection(size);
        initialize(collection);
        server.refuseSends("alice", 900100);
        // No handler is passed: the failure is seen only through the collection's failed list.
        collection.getChannel().sendUserMessage(new UserMessageParams().setMessage("once"), null);
        // The refused send shows up asynchronously, so this polls until the failed copy is there.
        TestUtil.await(() -> collection.getFailedMessages().size() == 1);
        server.refuseSends("alice", 0);
        return collection;
    }

    /**
     * Another socket of alice's sends the failed message, with its req_id, and the server stores
     * it.
     */
    private Peer sendFromAnotherDevice(MessageCollection collection) throws Exception {
        Peer device = new Peer(server, "alice");
        // Reusing the failed copy's request id is what lets the collection match the server's
        // message to it.
        String requestId = collection.getFailedMessages().get(0).getRequestId();
        device.send("MESG", Peer.json("channel_url", url, "req_id", requestId, "message", "once"));
        // Waits for the server's MESG reply, so the message is stored before the caller drops the
        // sockets.
        device.next("MESG");
        return device;
    }

    @Test
    public void aGapTooLargeToFillIsReported() throws Exception {
        post(1);
        MessageCollection collection = collection(10);
        initialize(collection);

        server.dropSockets();
        // The loop runs HUGE_GAP + 1 times, one message over the threshold.
        for (int i = 0; i <= ChatServer.HUGE_GAP; i++) {
            server.groupMessage(url, "bob", "missed");
        }
        collectionEvents.await("onHugeGapDetected");
        // A huge gap is only reported; none of the missed messages are added.
        assertTrue(collectionEvents.all("onMessagesAdded").isEmpty());
        collection.dispose();
    }

    @Test
    public void removesFailedMessages() throws Exception {
        MessageCollection collection = collection(10);
        // Called before initialize, it reports a SendBirdException instead of removing anything.
        Object[] early = Events.first(RemoveAllFailedMessagesHandler.class, "onResult", collection::removeAllFailedMessages);
        assertEquals(800100, ((SendBirdException) early[0]).getCode());

        // Creation times 100, 200 and 300 fix the order req-1, req-2, req-3.
        BaseMessage first = failed("req-1", 100), second = failed("req-2", 200), third = failed("req-3", 300);
        // Stored in the cache before initialize, so the collection loads them as failed messages.
        messages.upsertAll(Arrays.asList(first, second, third));
        initialize(collection);
        assertEquals(Arrays.asList("req-1", "req-2", "req-3"), requestIds(collection.getFailedMessages()));

        Object[] removed = Events.first(RemoveFailedMessagesHandler.class, "onResult",
                h -> collection.removeFailedMessages(Collections.singletonList(first), h));
        // The handler gets the request ids of the removed messages.
        assertEquals(Collections.singletonList("req-1"), removed[0]);
        assertEquals(Arrays.asList("req-2", "req-3"), requestIds(collection.getFailedMessages()));
        // A null first argument: removing the rest reports no error.
        assertNull(Events.first(RemoveAllFailedMessagesHandler.class, "onResult", collection::removeAllFailedMessages)[0]);
        assertTrue(collection.getFailedMessages().isEmpty());
        // Removal reaches the cache too, not only the collection's list.
        assertTrue(messages.loadFailedMessages(collection.getChannel()).isEmpty());

        collection.dispose();
        Object[] late = Events.first(RemoveFailedMessagesHandler.class, "onResult",
                h -> collection.removeFailedMessages(Collections.singletonList(second), h));
        // After dispose the error comes as the handler's second argument.
        assertEquals(800600, ((SendBirdException) late[1]).getCode());
    }

    @Test
    public void theBackgroundSyncFillsTheCacheAndWidensTheChunk() throws Exception {
        post(5);
        GroupChannel channel = fetchChannel();
        // A fetch count of 2 under five messages means several sync calls; all five still land in
        // the cache.
        sync(channel, 2);
        List<BaseMessage> cached = messages.loadMessages(0, channel, params(0, 10));
        assertEquals(Arrays.asList("m1", "m2", "m3", "m4", "m5"), texts(cached));
        // The chunk reaches back to m1's time, and with nothing older the backward sync is done.
        assertEquals(cached.get(0).getCreatedAt(), channel.getMessageChunk().getOldestTs());
        assertTrue(channel.getMessageChunk().getPrevSyncDone());

        server.groupMessage(url, "bob", "m6");
        // A second sync widens the chunk forward: latestTs becomes m6's time.
        sync(channel, 2);
        cached = messages.loadMessages(0, channel, params(0, 10));
        assertEquals(Arrays.asList("m1", "m2", "m3", "m4", "m5", "m6"), texts(cached));
        assertEquals(cached.get(5).getCreatedAt(), channel.getMessageChunk().getLatestTs());
    }

    /**
     * Syncs the channel in the background, fetchCount messages a call, and waits until done.
     */
    private static void sync(GroupChannel channel, int fetchCount) throws Exception {
        Events syncs = new Events();
        // The callback is registered under "test" and removed afterwards, so later syncs don't
        // report to it.
        MessageSyncManager.INSTANCE.addLifecycleCallback("test", syncs.as(MessageSyncManager.MessageSyncLifecycleCallback.class));
        MessageSyncManager.INSTANCE.add(Collections.singletonList(channel), fetchCount);
        assertNull(syncs.await("finished")[1]);
        MessageSyncManager.INSTANCE.removeLifecycleCallback("test");
    }

    private BaseMessage failed(String requestId, long createdAt) {
        return message(url, 0, requestId, createdAt, createdAt, BaseMessage.SendingStatus.FAILED);
    }

    private static List<String> requestIds(List<BaseMessage> list) {
        List<String> ids = new ArrayList<>();
        for (BaseMessage message : list) {
            ids.add(message.getRequestId());
        }
        return ids;
    }
}
