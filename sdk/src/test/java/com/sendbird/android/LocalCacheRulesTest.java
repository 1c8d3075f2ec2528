/*
 * Runs on LocalCacheTestBase's new database with alice logged in, putting rows straight through
 * MessageDataSource and ChannelDataSource with the base class's builders. Several tests act out an
 * app restart by clearing the data sources' memory caches and reloading from the database, so the
 * assertions check what was stored and not what is held in memory. The last test drops the message
 * table under the SDK to see how a database error is handled.
 */
package com.sendbird.android;

import static com.sendbird.android.BaseMessage.SendingStatus.FAILED;
import static com.sendbird.android.BaseMessage.SendingStatus.PENDING;
import static com.sendbird.android.BaseMessage.SendingStatus.SUCCEEDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.util.Pair;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules the local cache rests on: local (pending and failed) messages survive a restart, a
 * message's upsert replaces its local copy, range and chunk queries, and a database failure
 * turning caching off.
 */
public class LocalCacheRulesTest extends LocalCacheTestBase {
    @Test
    public void pendingAndFailedMessagesAreKeptAndLoadedAgain() {
        GroupChannel channel = channel("ch", null);
        long now = System.currentTimeMillis();
        // With the current time and registered for auto-resend, this is the one pending message
        // expected to stay pending after the reload below.
        BaseMessage resending = message("ch", 0, "r1", now, now, PENDING);
        resending.setAutoResendRegistered(true);
        BaseMessage pending = message("ch", 0, "r2", 200, 200, PENDING);
        BaseMessage failed = message("ch", 0, "r3", 300, 300, FAILED);
        // A first upsert of a message with id 0 and PENDING status is reported as PENDING_CREATED.
        assertEquals(MessageUpsertResult.UpsertType.PENDING_CREATED, messages.upsert(pending).getType());
        messages.upsertAll(Arrays.asList(resending, failed));
        // Pending messages come back in creation order: pending at 200 before resending at now.
        assertEquals(Arrays.asList(pending, resending), messages.loadPendingMessages(channel));
        assertEquals(Collections.singletonList(failed), messages.loadFailedMessages(channel));

        // As at a new start: a pending message not registered for auto-resend can no longer be
        // sent and comes back failed.
        messages.clearMemoryCache();
        messages.loadAllLocalMessages();

        assertEquals(Collections.singletonList(resending), messages.loadPendingMessages(channel));
        List<BaseMessage> failedMessages = messages.loadFailedMessages(channel);
        assertEquals(Arrays.asList(pending, failed), failedMessages);
        // The message turned failed on reload carries error code 800180; it sits at index 0
        // because its creation time 200 comes before failed's 300.
        assertEquals(800180, failedMessages.get(0).mErrorCode);
        // Local messages are not among the channel's stored sent messages, so a load from
        // timestamp 0 finds nothing.
        assertTrue(messages.loadMessages(0, channel, params(0, 10)).isEmpty());
    }

    @Test
    public void anUpsertReplacesTheLocalCopyAndOlderCopiesDoNot() {
        GroupChannel channel = channel("ch", null);
        messages.upsert(message("ch", 0, "r1", 100, 100, PENDING));

        // The same request id r1, now with server id 7 and SUCCEEDED, replaces the pending copy,
        // and the result hands back the pending message it removed.
        MessageUpsertResult result = messages.upsert(message("ch", 7, "r1", 100, 100, SUCCEEDED));
        assertEquals(MessageUpsertResult.UpsertType.PENDING_TO_SUCCEEDED, result.getType());
        assertEquals("r1", result.getDeletedMessage().getRequestId());
        // Of these two later copies, the one updated at 300 stays; the copy updated at 200 arrives
        // after it and does not overwrite it, which the text "v300" shows.
        messages.upsert(message("ch", 7, "r1", 100, 300, SUCCEEDED));
        messages.upsert(message("ch", 7, "r1", 100, 200, SUCCEEDED));

        List<BaseMessage> stored = messages.loadMessages(0, channel, params(0, 10));
        assertEquals(Collections.singletonList(7L), ids(stored));
        assertEquals("v300", stored.get(0).getMessage());
        messages.clearMemoryCache();
        messages.loadAllLocalMessages();
        // After the reload r1 is in neither local list, so the replacement was stored and not only
        // made in memory.
        assertTrue(messages.loadPendingMessages(channel).isEmpty());
        assertTrue(messages.loadFailedMessages(channel).isEmpty());
    }

    @Test
    public void rangeAndChunkQueries() {
        GroupChannel channel = channel("ch", null);
        messages.upsertAll(Arrays.asList(sent("ch", 1, 100), sent("ch", 2, 200), sent("ch", 3, 300),
            sent("ch", 4, 400), sent("ch", 5, 500), sent("other", 6, 350),
            message("ch", 0, "r1", 350, 350, PENDING)));

        // Messages at the timestamp come only with both sides or when inclusive; only sent ones.
        assertEquals(Arrays.asList(1L, 2L), ids(messages.loadMessages(300, channel, params(2, 0))));
        // Trace at timestamp 300: params(2, 0) gave 1 and 2 only, while params(2, 1) also brings 3
        // (at 300) and 4 (after it). Id 6 of the other channel and the pending message at 350
        // never appear.
        MessageListParams params = params(2, 1);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), ids(messages.loadMessages(300, channel, params)));
        // Reverse only flips the order of the same four messages.
        params.setReverse(true);
        assertEquals(Arrays.asList(4L, 3L, 2L, 1L), ids(messages.loadMessages(300, channel, params)));

        // Chunk [100-300] covers the messages at 100, 200 and 300, so getCountInChunk gives 3;
        // those at 400 and 500 fall outside it.
        channel.updateMessageChunk(new MessageChunk(100, 300, false));
        channels.upsert(channel);
        // Clearing and reloading the channels shows the chunk was saved with the channel.
        channels.clearMemoryCache();
        channels.loadAll();
        GroupChannel cached = (GroupChannel) channels.getChannelFromCache("ch");
        assertEquals("[100-300]", cached.getMessageChunk().getRange());
        assertEquals(3, messages.getCountInChunk(cached));
    }

    @Test
    public void aChannelPageReadsPastARowThatDoesNotDeserialize() {
        channels.upsertAll(Arrays.asList(channel("a", sent("a", 1, 100)), channel("b", sent("b", 2, 200))));
        ContentValues row = new ContentValues();
        row.put("channel_url", "broken");
        row.put("serialized_data", new byte[] {1, 2, 3});
        // A row whose serialized data cannot be read back as a channel.
        database.insert("sendbird_channel_table", null, row);

        Pair<Integer, List<GroupChannel>> page = DB.getDB().getChannelDao().fetchFromQuery(new GroupChannelListQuery(), 0);

        // The count includes the broken row, giving 3, while the list holds only the two channels
        // that deserialized, b ahead of a.
        assertEquals(3, (int) page.first);
        assertEquals(Arrays.asList(channel("b", null), channel("a", null)), page.second);
    }

    @Test
    public void aDatabaseFailureTurnsCachingOffAndClearsTheCache() throws Exception {
        GroupChannel channel = channel("ch", null);
        channels.upsert(channel);
        // Dropping the message table makes the next message query fail inside the SDK.
        database.execSQL(MessageDaoImpl.MESSAGE_TABLE_DROP);

        // The failing load still returns an empty list and does not throw.
        assertTrue(messages.loadMessages(0, channel, params(0, 10)).isEmpty());

        assertFalse(SendBird.isUsingLocalCaching());
        // The channel cache and table are cleared in the background, so the test polls until both
        // are empty.
        TestUtil.await(() -> channels.getChannelFromCache("ch") == null
            && DatabaseUtils.queryNumEntries(database, "sendbird_channel_table") == 0);
    }
}
