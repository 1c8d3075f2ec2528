/*
 * Drives alice's SDK calls for messaging channels against the test server and checks results that
 * arrive as recorded handler calls, either in the shared events recorder or in a separate
 * notification recorder. Peer objects play bob and carol through the raw API and socket, so what
 * the SDK reports can be compared with what other users did. Helpers turn channels into member id
 * lists, read the latest recorded channel update, and fetch the unread total through a fresh query
 * on each call so TestUtil.await can poll it.
 */
package com.sendbird.android;

import static com.sendbird.android.Peer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sendbird.android.model.Mention;
import com.sendbird.android.model.Message;
import com.sendbird.android.model.MessagingChannel;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Messaging channels: their life cycle, notifications and mentions, list and unread counts.
 */
public class MessagingTest extends ServerTestBase {
    @Test
    public void startsInvitesJoinsHidesAndEndsMessaging() throws Exception {
        // Creating a Peer logs that user in on the server, so bob and carol exist before alice
        // names them; bob's object is not used again.
        new Peer(server, "bob");
        Peer carol = new Peer(server, "carol");
        SendBird.startMessaging("bob");
        // started(n) waits for the n-th onMessagingStarted call, so the count here must match how
        // many channels this test has started so far.
        MessagingChannel direct = started(1);
        assertTrue(direct.isMessagingChannel());
        // The expected order puts the starter, alice, before the guest.
        assertEquals(Arrays.asList("alice", "bob"), ids(direct));
        SendBird.startMessagingAsGroup("bob");
        MessagingChannel group = started(2);
        assertTrue(group.isGroupMessagingChannel());

        SendBird.inviteMessaging(group.getUrl(), "carol");
        assertEquals(Arrays.asList("alice", "bob", "carol"), ids((MessagingChannel) events.await("onMessagingUpdated")[0]));
        // Inviting carol into the one-to-one channel is expected not to widen it but to start a
        // new channel with a different url and three members, the third start seen.
        SendBird.inviteMessaging(direct.getUrl(), "carol");
        MessagingChannel widened = started(3);
        assertNotEquals(direct.getUrl(), widened.getUrl());
        assertEquals(3, widened.getMemberCount());

        // Carol starts a group with bob by the raw API and alice then joins it; the expected order
        // is creator, guest, then the user who joined.
        String carols = channel(carol.post("/messagingStart", json("guest_ids", new String[]{"bob"}, "is_group", true))).get("channel_url").getAsString();
        SendBird.joinMessaging(carols);
        assertEquals(Arrays.asList("carol", "bob", "alice"), ids(started(4)));

        SendBird.hideMessaging(direct.getUrl());
        assertEquals(direct.getUrl(), ((MessagingChannel) events.await("onMessagingHidden")[0]).getUrl());
        SendBird.endMessaging(group.getUrl());
        // The ended channel is reported with alice already gone, leaving bob and carol.
        assertEquals(Arrays.asList("bob", "carol"), ids((MessagingChannel) events.await("onMessagingEnded")[0]));
        SendBird.hideAllMessaging();
        events.await("onAllMessagingHidden");
        SendBird.endAllMessaging();
        events.await("onAllMessagingEnded");
        // After endAllMessaging, carol rejoins her own channel to learn its id and reads its info;
        // two members means alice has left it.
        JsonObject left = carol.post("/messagingInfo", json("channel_id", channel(carol.post("/messagingJoin", json("channel_url", carols))).get("id").getAsLong()));
        assertEquals(2, left.getAsJsonArray("members").size());
    }

    @Test
    public void notifiesOfMessagingUpdatesAndMentions() throws Exception {
        Events notes = new Events();
        SendBird.registerNotificationHandler(notes.as(SendBirdNotificationHandler.class));
        // The notification handler is registered before alice connects, so the recorder is in
        // place when bob's messages raise notifications.
        connect(lobby);
        Peer bob = new Peer(server, "bob");
        long id = channel(bob.post("/messagingStart", json("guest_ids", new String[]{"alice"}))).get("id").getAsLong();
        // Listing alice in "mentioned" is what the test expects to raise onMentionUpdated with the
        // message text and bob as sender.
        bob.send("MESG", json("channel_id", id, "message", "Hi @alice", "mentioned", new String[]{"alice"}));

        Mention mention = (Mention) notes.await("onMentionUpdated")[0];
        assertEquals("Hi @alice", mention.getMessage());
        assertEquals("bob", mention.getSenderId());
        assertEquals(id, ((MessagingChannel) notes.await("onMessagingChannelUpdated")[0]).getId());

        bob.send("MESG", json("channel_id", id, "message", "Still there?"));
        // Updates arrive asynchronously, so this polls until the newest recorded update carries
        // the second message; its unread count of 2 covers both of bob's messages.
        TestUtil.await(() -> lastMessage(notes).equals("Still there?"));
        List<Object[]> updates = notes.all("onMessagingChannelUpdated");
        assertEquals(2, ((MessagingChannel) updates.get(updates.size() - 1)[0]).getUnreadMessageCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listsMessagingChannelsWithUnreadCountsUntilRead() throws Exception {
        assertEquals(0, unread());
        Peer bob = new Peer(server, "bob");
        JsonObject direct = channel(bob.post("/messagingStart", json("guest_ids", new String[]{"alice"})));
        JsonObject group = channel(bob.post("/messagingStart", json("guest_ids", new String[]{"alice"}, "is_group", true)));
        bob.send("MESG", json("channel_id", direct.get("id").getAsLong(), "message", "one"));
        // Each send is followed by waiting for a MESG frame on bob's socket, so the next step
        // starts only after the server has answered.
        bob.next("MESG");
        bob.send("MESG", json("channel_id", group.get("id").getAsLong(), "message", "two"));
        bob.next("MESG");

        List<MessagingChannel> list = (List<MessagingChannel>) Events.first(MessagingChannelListQuery.MessagingChannelListQueryResult.class,
                "onResult", h -> SendBird.queryMessagingChannelList().next(h))[0];
        assertEquals(2, list.size());
        // The group holds the later message, "two", and the test expects it listed first.
        assertEquals(group.get("channel_url").getAsString(), list.get(0).getUrl());
        assertEquals("two", ((Message) list.get(0).getLastMessage()).getMessage());
        assertEquals(1, list.get(0).getUnreadMessageCount());
        // One unread message in each channel gives a total of 2.
        assertEquals(2, unread());

        SendBird.markAsRead(direct.get("channel_url").getAsString());
        // Read state changes reach the count asynchronously, so the count is polled: marking the
        // direct channel read leaves 1, marking all leaves 0.
        TestUtil.await(() -> unread() == 1);
        SendBird.markAllAsRead();
        TestUtil.await(() -> unread() == 0);
    }

    private MessagingChannel started(int n) throws Exception {
        return (MessagingChannel) events.await("onMessagingStarted", n)[0];
    }

    private static JsonObject channel(JsonObject messaging) {
        return messaging.getAsJsonObject("channel");
    }

    private static List<String> ids(MessagingChannel channel) {
        List<String> ids = new ArrayList<>();
        for (MessagingChannel.Member member : channel.getMembers()) {
            ids.add(member.getId());
        }
        return ids;
    }

    /**
     * Only called after an onMessagingChannelUpdated call has been recorded, so the list is not
     * empty when its last entry is read.
     */
    private static String lastMessage(Events notes) {
        List<Object[]> updates = notes.all("onMessagingChannelUpdated");
        MessagingChannel channel = (MessagingChannel) updates.get(updates.size() - 1)[0];
        return ((Message) channel.getLastMessage()).getMessage();
    }

    private static int unread() throws Exception {
        return (Integer) Events.first(MessagingUnreadCountQuery.MessagingUnreadCountQueryResult.class, "onResult",
                h -> SendBird.queryMessagingUnreadCount().get(h))[0];
    }
}
