/*
 * Checks how a group channel message moves between pending, sent and failed, and how the
 * auto-resender treats the failed ones. Before each test a channel with alice and bob is created
 * and loaded, and three recorders are wired up: sent for send callbacks, local for upserts in the
 * message cache, and resends for the auto-resender hook; the After method removes the hook and
 * handlers so later tests do not record into stale recorders. Tests cut the connection or change
 * the server's behavior, send through send(), then await the recorded calls and inspect the
 * resender's registered queue and the cached pending, failed and stored messages.
 */
package com.sendbird.android;

import static com.sendbird.android.BaseMessage.SendingStatus.FAILED;
import static com.sendbird.android.BaseMessage.SendingStatus.PENDING;
import static com.sendbird.android.BaseMessage.SendingStatus.SUCCEEDED;
import static com.sendbird.android.MessageUpsertResult.UpsertType.PENDING_CREATED;
import static com.sendbird.android.MessageUpsertResult.UpsertType.PENDING_TO_SUCCEEDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sendbird.android.shadow.com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Job 25: a message sent in a group channel is pending, then sent or failed; one that failed for
 * want of a connection is resent once connected, also after a new start. Then the rules beneath:
 * the ack, a refusal, a channel that is gone.
 */
public class SendingTest extends LocalCacheTestBase {
    /**
     * onSent records the message first and the exception second, null when sending succeeded.
     */
    private final Events sent = new Events();
    /**
     * Each onUpsert call carries a MessageUpsertResult whose type shows the step, such as
     * PENDING_CREATED or PENDING_TO_SUCCEEDED.
     */
    private final Events local = new Events();
    /**
     * The first argument of afterHandleAutoResendResult is the result of one resend attempt.
     */
    private final Events resends = new Events();
    /**
     * The auto-resender's queue of registered messages; the tests assert on it after each step.
     */
    private final Collection<BaseMessage> registered = MessageAutoResender.INSTANCE.getRegisteredQueue$sendbird_release();
    private BaseChannel channel;

    @Before
    public void openGroupChannel() throws Exception {
        server.createGroupChannel("gc", "Group", "alice", "bob");
        // Loaded blocking, so the channel is in place before any test sends.
        channel = BaseChannel.getChannelBlocking(BaseChannel.ChannelType.GROUP, "gc");
        // Registered under the same "test" key that forgetHandlers removes.
        messages.addLocalMessageHandler("test", local.as(MessageDataSource.LocalMessageHandler.class));
        MessageAutoResender.INSTANCE.setHook$sendbird_release(resends.as(MessageAutoResender.AutoResendHook.class));
    }

    @After
    public void forgetHandlers() {
        messages.removeLocalMessageHandler("test");
        MessageAutoResender.INSTANCE.setHook$sendbird_release(null);
        // Only one test adds a lifecycle handler, but removing it after every test keeps its
        // recorder from receiving later events.
        EventController.getInstance().removeMessageLifecycleHandler("test");
    }

    @Test
    public void aMessageSentWhileTheConnectionIsLostFailsThenIsResentOnceItIsBack() throws Exception {
        server.dropSockets();
        // Waits until the SDK sees the socket gone, so the send below happens with no connection.
        TestUtil.await(() -> !SocketManager.getInstance().isConnected());
        Peer bob = new Peer(server, "bob");

        // The returned copy is pending at once; the outcome arrives later through the send
        // handler.
        UserMessage pending = send("hello");
        assertEquals(PENDING, pending.getSendingStatus());
        Object[] failed = sent.await("onSent");
        assertEquals(FAILED, ((UserMessage) failed[0]).getSendingStatus());
        // The test expects code 800200 for this failure, a message registered for resend and kept
        // in the cache as pending.
        assertEquals(800200, ((SendBirdException) failed[1]).getCode());
        assertTrue(registered.contains(pending));
        assertEquals(Collections.singletonList(pending), messages.loadPendingMessages(channel));

        // Reconnected, the message goes out: bob gets it and the pending copy becomes the sent one.
        Object result = resends.await("afterHandleAutoResendResult")[0];
        assertTrue(result instanceof MessageAutoResender.AutoResendResult.Succeeded);
        // Bob's socket receiving the text shows the resend reached the server.
        assertEquals("hello", bob.next("MESG").get("message").getAsString());
        assertTrue(registered.isEmpty());
        awaitUpsert(PENDING_TO_SUCCEEDED);
        assertTrue(messages.loadPendingMessages(channel).isEmpty());
        // One stored message with the pending copy's request id and a real message id shows the
        // pending copy was replaced, not added beside it.
        List<BaseMessage> stored = messages.loadMessages(0, channel, params(0, 10));
        assertEquals(1, stored.size());
        assertEquals(pending.getRequestId(), stored.get(0).getRequestId());
        assertTrue(stored.get(0).getMessageId() > 0);
        bob.close();
    }

    @Test
    public void aMessageIsPendingUntilTheAckMakesItSent() throws Exception {
        Peer bob = new Peer(server, "bob");
        Events lifecycle = new Events();
        EventController.getInstance().addMessageLifecycleHandler("test", lifecycle.as(MessageLifecycleEventHandler.class));

        UserMessage pending = send("hi");
        assertEquals(PENDING, pending.getSendingStatus());
        // No message id is assigned until the server acknowledges the send.
        assertEquals(0, pending.getMessageId());
        Object[] result = sent.await("onSent");
        UserMessage message = (UserMessage) result[0];
        assertNull(result[1]);
        assertEquals(SUCCEEDED, message.getSendingStatus());
        assertEquals(pending.getRequestId(), message.getRequestId());
        assertEquals("hi", message.getMessage());
        assertTrue(message.getMessageId() > 0);
        awaitUpsert(PENDING_TO_SUCCEEDED);
        // The first upsert recorded is the pending copy's creation, before the one that marks it
        // sent.
        assertEquals(PENDING_CREATED, ((MessageUpsertResult) local.all("onUpsert").get(0)[0]).getType());
        assertEquals(message, lifecycle.await("onSent")[1]);
        JsonObject received = bob.next("MESG");
        assertEquals("hi", received.get("message").getAsString());
        // The request id is not passed on to other users.
        assertFalse(received.has("req_id"));

        Events fileSent = new Events();
        // Only a file url is given, and the FILE frame bob receives carries the same url.
        FileMessage file = channel.sendFileMessage(new FileMessageParams().setFileUrl("http://files.example/a.txt"),
                fileSent.as(BaseChannel.SendFileMessageHandler.class));
        assertEquals(PENDING, file.getSendingStatus());
        FileMessage sentFile = (FileMessage) fileSent.await("onSent")[0];
        assertEquals(SUCCEEDED, sentFile.getSendingStatus());
        assertEquals("http://files.example/a.txt", bob.next("FILE").get("url").getAsString());
        // One without a file takes the same path.
        Events noFile = new Events();
        assertEquals(PENDING, channel.sendFileMessage(new FileMessageParams(), noFile.as(BaseChannel.SendFileMessageHandler.class)).getSendingStatus());
        noFile.await("onSent");
        bob.close();
    }

    @Test
    public void aMessageTheServerRefusesFailsAndIsNotResent() throws Exception {
        // The server is set to refuse alice's sends with 900100; such a message is expected to end
        // up failed in the cache and not in the resend queue.
        server.refuseSends("alice", 900100);

        send("no");
        Object[] failed = sent.await("onSent");
        assertEquals(FAILED, ((UserMessage) failed[0]).getSendingStatus());
        assertEquals(900100, ((SendBirdException) failed[1]).getCode());
        assertTrue(registered.isEmpty());
        assertTrue(messages.loadPendingMessages(channel).isEmpty());
        assertEquals(Collections.singletonList(failed[0]), messages.loadFailedMessages(channel));
    }

    @Test
    public void aMessageWaitingForAChannelThatIsGoneIsRemoved() throws Exception {
        SendBird.disconnect();
        // Sent while disconnected, the message fails and is queued for resend.
        send("lost");
        sent.await("onSent");
        assertEquals(1, registered.size());
        // The channel is deleted while alice is offline, so the resend on connecting finds it
        // gone, drops the message and removes the channel from the cache.
        server.deleteGroupChannel("gc");

        SendBird.connect();
        Object result = resends.await("afterHandleAutoResendResult")[0];
        assertTrue(result instanceof MessageAutoResender.AutoResendResult.ChannelDeleted);
        assertTrue(registered.isEmpty());
        assertTrue(messages.loadPendingMessages(channel).isEmpty());
        assertNull(channels.getChannelFromCache("gc"));
    }

    @Test
    public void aMessageWhoseChannelCannotBeFetchedStaysQueued() throws Exception {
        SendBird.disconnect();
        send("later");
        sent.await("onSent");

        // The socket is in reach, the API is not.
        SendBird.updateHostUrls(TestUtil.unreachableUrl(), server.wsUrl(), 1L);
        SendBird.connect();
        Object result = resends.await("afterHandleAutoResendResult")[0];
        assertTrue(result instanceof MessageAutoResender.AutoResendResult.AutoResendableFailed);
        assertEquals(1, registered.size());
        assertNotNull(channels.getChannelFromCache("gc"));
    }

    @Test
    public void messagesLeftPendingByAnEarlierRunAreResentAfterTheNextLogin() throws Exception {
        SendBird.disconnect();
        UserMessage pending = send("again");
        sent.await("onSent");
        // A new start: nothing in memory, the database kept.
        messages.clearMemoryCache();
        // Clearing the memory cache and the queue leaves only the database, so the resend after
        // login can only come from what was stored there.
        registered.clear();

        SendBird.login(SendBird.LoginOption.build("alice"));
        SendBird.connect();
        Object result = resends.await("afterHandleAutoResendResult")[0];
        assertTrue(result instanceof MessageAutoResender.AutoResendResult.Succeeded);
        BaseMessage message = ((MessageAutoResender.AutoResendResult.Succeeded) result).getMessage();
        assertEquals(pending.getRequestId(), message.getRequestId());
        assertTrue(message.getMessageId() > 0);
        awaitUpsert(PENDING_TO_SUCCEEDED);
    }

    private UserMessage send(String text) {
        // Returns the pending copy at once; the outcome lands in sent.
        return channel.sendUserMessage(new UserMessageParams().setMessage(text), sent.as(BaseChannel.SendUserMessageHandler.class));
    }

    private void awaitUpsert(final MessageUpsertResult.UpsertType type) throws Exception {
        // Polls until any recorded upsert has the given type; earlier types are counted too, so
        // the order of upserts is not checked.
        TestUtil.await(() -> {
            List<MessageUpsertResult.UpsertType> types = new ArrayList<>();
            for (Object[] call : local.all("onUpsert")) {
                types.add(((MessageUpsertResult) call[0]).getType());
            }
            return types.contains(type);
        });
    }
}
