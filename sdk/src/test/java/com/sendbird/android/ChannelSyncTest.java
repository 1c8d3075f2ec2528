package com.sendbird.android;

import static com.sendbird.android.GroupChannelCollectionTest.awaitChangeLogs;
import static com.sendbird.android.GroupChannelCollectionTest.load;
import static com.sendbird.android.GroupChannelCollectionTest.urls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Job 23 with the local cache on: the background sync pages the user's channels into the cache,
 * collections load from it, and once the sync is complete only changelogs keep it current.
 */
public class ChannelSyncTest extends LocalCacheTestBase {
    private GroupChannelCollection collection;

    /**
     * The message sync, not under test here, stays off: it writes channels back to the cache.
     */
    @Before
    public void stopMessageSync() {
        // Both calls run before every test; the After re-enables the message sync for later tests.
        MessageSyncManager.INSTANCE.setDisabled$sendbird_release(true);
        MessageSyncManager.INSTANCE.stop();
    }

    @After
    public void disposeCollection() {
        if (collection != null) collection.dispose();
        // The query limit is shared singleton state, so the default is restored for later tests.
        ChannelSyncManager.INSTANCE.setChannelQueryLimit$sendbird_release(ChannelSyncManager.DEFAULT_CHANNEL_QUERY_LIMIT);
        MessageSyncManager.INSTANCE.setDisabled$sendbird_release(false);
    }

    @Test
    public void aCompletedSyncLoadsFromTheCacheAndGoesOnWithChangelogs() throws Exception {
        // The channels are made while alice is away, so the sync has to fetch them on the next
        // connection.
        SendBird.disconnect();
        for (String url : new String[]{"g1", "g2", "g3"}) {
            server.createGroupChannel(url, url, "alice");
            // Each channel gets a message so it has a place in latest-last-message order; the
            // newest, g3, comes first.
            server.groupMessage(url, "alice", "hi");
        }
        GroupChannelCollectionTest.connect();
        // Connecting does not by itself complete the sync.
        assertFalse(ChannelSyncManager.INSTANCE.isSyncCompleted());

        // The sync pages two channels at a time, as does the collection, from what is synced.
        ChannelSyncManager.INSTANCE.setChannelQueryLimit$sendbird_release(2);
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        query.setLimit(2);
        collection = new GroupChannelCollection.Builder(query).build();
        assertEquals(Arrays.asList("g3", "g2"), urls(load(collection)));
        // The collection's changelog pass is awaited before it is asked for the next page.
        awaitChangeLogs(collection);
        assertEquals(Arrays.asList("g1"), urls(load(collection)));
        TestUtil.await(ChannelSyncManager.INSTANCE::isSyncCompleted);
        assertNotNull(channels.getChannelFromCache("g1"));
        // A completed sync records its order in the preferences; -1 would mean none was recorded.
        assertEquals(GroupChannelListQuery.Order.LATEST_LAST_MESSAGE.getValue(), LocalCachePrefs.getInt("KEY_FASTEST_COMPLETED_ORDER", -1));

        // A channel deleted meanwhile leaves the cache with its event. As at a new start, the
        // cached channels come back at login; with the server's API held, a new collection
        // still loads, from the cache.
        server.deleteGroupChannel("g2");
        TestUtil.await(() -> channels.getChannelFromCache("g2") == null);
        // Emptying the memory cache makes the later load depend on what was kept and restored at
        // login.
        channels.clearMemoryCache();
        SendBird.logout();
        // Logout moves the API host away, so the test server is pointed at again before login.
        pointAtServer();
        SendBird.login(SendBird.LoginOption.build("alice"));
        GroupChannelCollectionTest.connect();
        // With the API held, the collection can only load from the cache, where g2 is gone.
        server.pauseApi();
        GroupChannelCollection cached = new GroupChannelCollection.Builder().build();
        assertEquals(Arrays.asList("g3", "g1"), urls(load(cached)));
        cached.dispose();
        server.resumeApi();

        // Changes made while the user is away reach the cache through changelogs on the next
        // connection: a deleted channel leaves it, which paging again would not do.
        SendBird.disconnect();
        server.createGroupChannel("g4", "g4", "alice");
        server.deleteGroupChannel("g1");
        SendBird.connect();
        TestUtil.await(() -> channels.getChannelFromCache("g4") != null);
        TestUtil.await(() -> channels.getChannelFromCache("g1") == null);
        // The synced URL list for the order is updated too, not only the cache.
        TestUtil.await(() -> ChannelSyncManager.INSTANCE.getSyncedChannelUrls(GroupChannelListQuery.Order.LATEST_LAST_MESSAGE).contains("g4"));
    }

    @Test
    public void clearingTheCacheStartsTheChannelSyncAgain() throws Exception {
        syncedCollection("c21-a", "c21-b");
        assertEquals(Arrays.asList("c21-b", "c21-a"), urls(load(collection)));
        TestUtil.await(ChannelSyncManager.INSTANCE::isSyncCompleted);
        collection.dispose();

        AtomicBoolean cleared = new AtomicBoolean();
        // The callback fires once the cache is cleared; the new collection below still lists both
        // channels, fetched again.
        SendBird.clearCachedData(RuntimeEnvironment.getApplication(), e -> cleared.set(true));
        TestUtil.await(cleared::get);
        collection = new GroupChannelCollection.Builder(GroupChannel.createMyGroupChannelListQuery()).build();
        assertEquals(Arrays.asList("c21-b", "c21-a"), urls(load(collection)));
    }

    @Test
    public void anotherUsersLoginEmptiesTheCacheFirst() throws Exception {
        // Carol's channel exists before alice syncs, but alice is not a member of it.
        server.createGroupChannel("c22-carol", "c22-carol", "carol");
        server.groupMessage("c22-carol", "carol", "hi");
        syncedCollection("c22");
        assertEquals(Arrays.asList("c22"), urls(load(collection)));
        TestUtil.await(ChannelSyncManager.INSTANCE::isSyncCompleted);
        collection.dispose();

        SendBird.logout();
        pointAtServer();
        SendBird.login(SendBird.LoginOption.build("carol"));
        GroupChannelCollectionTest.connect();
        collection = new GroupChannelCollection.Builder(GroupChannel.createMyGroupChannelListQuery()).build();
        // Only carol's channel: none of alice's cached channels are carried into carol's session.
        assertEquals(Arrays.asList("c22-carol"), urls(load(collection)));
    }

    @Test
    public void withNoSyncRunningACollectionLoadsWhatIsCached() throws Exception {
        server.createGroupChannel("c3", "c3", "alice");
        // The sync fails: the API is out of reach.
        SendBird.updateHostUrls(TestUtil.unreachableUrl(), server.wsUrl(), 1L);
        collection = new GroupChannelCollection.Builder(GroupChannel.createMyGroupChannelListQuery()).build();

        assertTrue(load(collection).isEmpty());
        // A failed sync gives an empty page with no more to load, not an endless wait.
        assertFalse(collection.hasMore());
        // Its thread ends with it.
        TestUtil.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("rq_my_gc")));
    }

    /**
     * Alice's channels, each with a message, made while she is away; then a collection of them.
     */
    private void syncedCollection(String... urls) throws Exception {
        // Creating the channels while alice is away leaves them to the sync on the next
        // connection.
        SendBird.disconnect();
        for (String url : urls) {
            server.createGroupChannel(url, url, "alice");
            server.groupMessage(url, "alice", "hi");
        }
        GroupChannelCollectionTest.connect();
        collection = new GroupChannelCollection.Builder(GroupChannel.createMyGroupChannelListQuery()).build();
    }
}
