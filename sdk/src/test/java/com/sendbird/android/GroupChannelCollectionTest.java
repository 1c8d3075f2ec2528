/*
 * Tests a group channel collection through three helpers that share this class's state.
 * collection() builds each collection with the shared changes recorder as its handler and keeps it
 * for disposal after the test; load() calls loadMore once and returns the page; awaitChangeLogs()
 * waits until the first load's changelog request is done. connect() brings the socket up only
 * after the server's channels exist. Tests then make changes on the server and read them from
 * changes, either as socket events or, after a dropped connection, as changelogs.
 */
package com.sendbird.android;

import static com.sendbird.android.handlers.CollectionEventSource.CHANNEL_CHANGELOG;
import static com.sendbird.android.handlers.CollectionEventSource.EVENT_CHANNEL_CHANGED;
import static com.sendbird.android.handlers.CollectionEventSource.EVENT_CHANNEL_DELETED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sendbird.android.handlers.GroupChannelCollectionHandler;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.handlers.OnChannelLoadResultHandler;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Job 23 with the local cache off: a group channel collection loads the user's channels from the
 * server a page at a time and follows them through socket events. Then the rules beneath: the
 * query's order and filters, changelogs after a reconnect, dispose.
 */
public class GroupChannelCollectionTest extends ServerTestBase {
    /**
     * One recorder takes the callbacks of every collection built by collection(), so a test sees
     * all their events in one place.
     */
    private final Events changes = new Events();
    private final List<GroupChannelCollection> collections = new ArrayList<>();

    @After
    public void disposeCollections() {
        // Disposal keeps collections from taking events after their test ends, as
        // aDisposedCollectionGetsNoEventsAndLoadsNothing shows.
        for (GroupChannelCollection collection : collections) {
            collection.dispose();
        }
    }

    @Test
    public void channelsComeThroughLoadMoreAndEvents() throws Exception {
        server.createGroupChannel("g1", "One", "alice", "bob");
        server.createGroupChannel("g2", "Two", "alice");
        server.createGroupChannel("not-mine", "Three", "bob");
        server.groupMessage("g2", "alice", "hi");
        connect();
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        // A limit of one makes each loadMore return one channel: g2, the one with a message, then
        // g1; not-mine is left out because alice is not a member.
        query.setLimit(1);
        GroupChannelCollection collection = collection(query);

        assertEquals(Collections.singletonList("g2"), urls(load(collection)));
        assertTrue(collection.hasMore());
        awaitChangeLogs(collection);
        assertEquals(Collections.singletonList("g1"), urls(load(collection)));
        assertFalse(collection.hasMore());

        // A channel made after both pages load reaches the collection as an event, not in a page.
        server.createGroupChannel("g3", "Four", "bob", "alice");
        Object[] added = changes.await("onChannelsAdded");
        assertEquals(EVENT_CHANNEL_CHANGED, ((GroupChannelContext) added[0]).getCollectionEventSource());
        assertEquals(Collections.singletonList("g3"), urls(added[1]));
        server.deleteGroupChannel("g1");
        Object[] deleted = changes.await("onChannelsDeleted");
        assertEquals(EVENT_CHANNEL_DELETED, ((GroupChannelContext) deleted[0]).getCollectionEventSource());
        assertEquals(Collections.singletonList("g1"), deleted[1]);
        // A set is compared because only the members, not their order, matter after the add and
        // the delete.
        assertEquals(new HashSet<>(Arrays.asList("g2", "g3")), new HashSet<>(urls(collection.getChannelList())));

        // A new message changes its channel: the list puts it first, and the handler hears of it.
        int updates = changes.all("onChannelsUpdated").size();
        server.groupMessage("g3", "bob", "news");
        assertEquals(Collections.singletonList("g3"), urls(changes.await("onChannelsUpdated", updates + 1)[1]));
        // The channel with the newest message moves to the front.
        assertEquals(Arrays.asList("g3", "g2"), urls(collection.getChannelList()));
    }

    @Test
    public void theQuerysOrderAndFiltersApplyToPagesAndEvents() throws Exception {
        // createGroupChannel takes the URL and then the name, so each channel's URL is its name;
        // every one but Team C gets a message, leaving Team C empty.
        for (String name : new String[]{"Team B", "Team A", "Other", "Team C"}) {
            server.createGroupChannel(name, name, "alice");
            if (!name.equals("Team C")) server.groupMessage(name, "alice", "hi");
        }
        connect();
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        query.setOrder(GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL);
        query.setChannelNameContainsFilter("Team");
        // With the name filter on Team and empty channels left out, the first page is Team A and
        // Team B in alphabetical order: Other fails the filter and Team C is empty.
        query.setIncludeEmpty(false);
        GroupChannelCollection collection = collection(query);

        assertEquals(Arrays.asList("Team A", "Team B"), urls(load(collection)));
        // The query is changed after the collection is built; the loaded list keeps the channels
        // of the first filter.
        query.setChannelNameContainsFilter("Other");
        assertEquals(Arrays.asList("Team A", "Team B"), urls(collection.getChannelList()));

        // An event for a channel the filters leave out adds nothing; once it has a message, it is in.
        server.groupEvent("Team C", "CHEV", Peer.json("event", "changed"));
        server.groupEvent("Other", "CHEV", Peer.json("event", "changed"));
        server.groupMessage("Team C", "alice", "now");
        server.groupEvent("Team C", "CHEV", Peer.json("event", "changed"));
        // Only the last event adds a channel: Team C's first event comes while it is empty and
        // Other's fails the filter, so onChannelsAdded runs once, with Team C.
        assertEquals(Collections.singletonList("Team C"), urls(changes.await("onChannelsAdded")[1]));
        assertEquals(1, changes.all("onChannelsAdded").size());
        assertEquals(Arrays.asList("Team A", "Team B", "Team C"), urls(collection.getChannelList()));
    }

    @Test
    public void changesMissedWhileDisconnectedComeAsChangelogsOnReconnect() throws Exception {
        server.createGroupChannel("g1", "One", "alice");
        server.createGroupChannel("g2", "Two", "alice");
        connect();
        GroupChannelCollection collection = collection(GroupChannel.createMyGroupChannelListQuery());
        assertEquals(2, load(collection).size());
        awaitChangeLogs(collection);

        // Waiting until the socket manager sees the drop makes the two changes below happen while
        // the client is offline.
        server.dropSockets();
        TestUtil.await(() -> !SocketManager.getInstance().isConnected());
        server.createGroupChannel("g3", "Three", "alice");
        server.deleteGroupChannel("g1");

        // These changes come through the changelogs fetched on reconnect, so their source is
        // CHANNEL_CHANGELOG rather than an event source.
        Object[] added = changes.await("onChannelsAdded");
        assertEquals(CHANNEL_CHANGELOG, ((GroupChannelContext) added[0]).getCollectionEventSource());
        assertEquals(Collections.singletonList("g3"), urls(added[1]));
        Object[] deleted = changes.await("onChannelsDeleted");
        assertEquals(CHANNEL_CHANGELOG, ((GroupChannelContext) deleted[0]).getCollectionEventSource());
        assertEquals(Collections.singletonList("g1"), deleted[1]);
    }

    @Test
    public void aDisposedCollectionGetsNoEventsAndLoadsNothing() throws Exception {
        server.createGroupChannel("g1", "One", "alice");
        connect();
        GroupChannelCollection disposed = collection(GroupChannel.createMyGroupChannelListQuery());
        assertEquals(1, load(disposed).size());
        disposed.dispose();
        Events live = new Events();
        // This live collection, built without a query, shows the new channel's event is delivered,
        // so the disposed one's silence comes from disposal.
        collections.add(new GroupChannelCollection.Builder()
            .setGroupChannelCollectionHandler(live.as(GroupChannelCollectionHandler.class)).build());

        server.createGroupChannel("g2", "Two", "alice");
        live.await("onChannelsAdded");
        assertTrue(changes.all("onChannelsAdded").isEmpty());
        assertTrue(disposed.getChannelList().isEmpty());
        assertFalse(disposed.hasMore());
        // loadMore on a disposed collection still answers, with a null list and an error.
        Object[] result = Events.first(OnChannelLoadResultHandler.class, "onResult", disposed::loadMore);
        assertNull(result[0]);
        assertEquals(800600, ((SendBirdException) result[1]).getCode());
    }

    /**
     * Connects after the server's channels are made, so that no event for them is still waiting
     * on the main looper when a collection starts.
     */
    static void connect() throws Exception {
        SendBird.connect();
        // Polls SocketManager until it reports connected, so the test's next step runs on a live
        // socket.
        TestUtil.await(() -> SocketManager.getInstance().isConnected());
    }

    private GroupChannelCollection collection(GroupChannelListQuery query) {
        GroupChannelCollection collection = new GroupChannelCollection.Builder(query)
            .setGroupChannelCollectionHandler(changes.as(GroupChannelCollectionHandler.class)).build();
        collections.add(collection);
        return collection;
    }

    /**
     * Waits for the changelogs a collection asks for after its first load, so that none computed
     * before a change is still on its way when the test makes it.
     */
    static void awaitChangeLogs(GroupChannelCollection collection) throws Exception {
        TestUtil.await(() -> !"".equals(collection.changeLogsToken.get()));
    }

    @SuppressWarnings("unchecked")
    static List<GroupChannel> load(GroupChannelCollection collection) throws Exception {
        // Each call loads the next page through a new recorder, and a non-null error fails the
        // test here instead of returning a null list.
        Object[] result = Events.first(OnChannelLoadResultHandler.class, "onResult", collection::loadMore);
        assertNull(result[1]);
        return (List<GroupChannel>) result[0];
    }

    @SuppressWarnings("unchecked")
    static List<String> urls(Object channels) {
        List<String> urls = new ArrayList<>();
        // The parameter is an Object so it takes a handler argument straight from an Events record
        // as well as a collection's list; anything else fails this cast.
        for (GroupChannel channel : (List<GroupChannel>) channels) {
            urls.add(channel.getUrl());
        }
        return urls;
    }
}
