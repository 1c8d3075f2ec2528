/*
 * One test writes a channel and three messages through the data sources, drops the in-memory
 * copies and reloads them, and checks the values restored from the database. It then calls
 * clearCachedData and checks that neither memory nor the database still holds them.
 */
package com.sendbird.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Job 21: with local caching on, a channel and its messages go into the database and come back
 * from it through the data sources, until clearCachedData empties it.
 */
public class LocalCacheTest extends LocalCacheTestBase {
    @Test
    public void storesChannelsAndMessagesUntilCleared() throws Exception {
        assertTrue(SendBird.isUsingLocalCaching());
        // A new database passes through started, create, opened and completed in this order, with
        // no upgrade step.
        assertEquals(Arrays.asList("started", "create", "opened", "completed"), dbStages);

        channels.upsert(channel("ch", sent("ch", 3, 300)));
        messages.upsertAll(Arrays.asList(sent("ch", 1, 100), sent("ch", 2, 200), sent("ch", 3, 300)));

        channels.clearMemoryCache();
        channels.loadAll();
        GroupChannel cached = (GroupChannel) channels.getChannelFromCache("ch");
        assertEquals("Name of ch", cached.getName());
        assertEquals(Member.MemberState.JOINED, cached.getMyMemberState());
        assertEquals(3, cached.getLastMessage().getMessageId());
        // A channel loaded back from the database is marked dirty.
        assertTrue(cached.isDirty());
        assertEquals(Arrays.asList(1L, 2L, 3L), ids(messages.loadMessages(0, cached, params(0, 10))));

        final AtomicBoolean cleared = new AtomicBoolean();
        // The flag is set only when the handler gets a null exception, meaning the clear
        // succeeded; the await polls it.
        SendBird.clearCachedData(RuntimeEnvironment.getApplication(), e -> cleared.set(e == null));
        TestUtil.await(cleared::get);

        assertNull(channels.getChannelFromCache("ch"));
        // Reloading after the clear shows the database is empty too, not just memory.
        channels.loadAll();
        assertNull(channels.getChannelFromCache("ch"));
        assertTrue(messages.loadMessages(0, cached, params(0, 10)).isEmpty());
    }
}
