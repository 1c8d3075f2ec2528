/*
 * Posts messages to the test server's channel, builds a MessageCollection over it, and watches its
 * handler callbacks through Events recorders. The first test checks paging: the first load takes
 * the newest messages, loadPrevious the older ones, and a live message is appended. The second
 * sends update, delete and channel events, then disposes the collection. It checks that a second
 * collection gets the later events while the disposed one gets none and refuses to load.
 */
package com.sendbird.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sendbird.android.handlers.CollectionEventSource;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.handlers.MessageCollectionHandler;
import com.sendbird.android.handlers.MessageContext;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * Job 24: a MessageCollection loads a group channel's messages from the server and follows its
 * live events until disposed.
 */
public class MessageCollectionTest extends MessageCollectionTestBase {
    @Test
    public void loadsServerMessagesAndReceivesNewOnes() throws Exception {
        post(5);
        MessageCollection collection = collection(3);
        Events init = initialize(collection);

        assertNull(init.await("onCacheResult")[1]);
        // With size 3 the server page holds only the newest three of five, so there is an older
        // page and, being at the latest message, no newer one.
        assertEquals(Arrays.asList("m3", "m4", "m5"), texts(init.await("onApiResult")[0]));
        assertTrue(collection.hasPrevious());
        assertFalse(collection.hasNext());

        // Events.first calls loadPrevious with a recording handler and returns the arguments of
        // its first onResult; index 0 holds the two remaining older messages, which use up the
        // history.
        Object[] previous = Events.first(BaseChannel.GetMessagesHandler.class, "onResult", collection::loadPrevious);
        assertEquals(Arrays.asList("m1", "m2"), texts(previous[0]));
        assertFalse(collection.hasPrevious());

        server.groupMessage(url, "bob", "m6");
        Object[] added = collectionEvents.await("onMessagesAdded");
        // A live message is tagged EVENT_MESSAGE_RECEIVED in the context at index 0; index 2 holds
        // the added messages.
        assertEquals(CollectionEventSource.EVENT_MESSAGE_RECEIVED, ((MessageContext) added[0]).getCollectionEventSource());
        assertEquals(Arrays.asList("m6"), texts(added[2]));
        // The succeeded list spans both pages and the live message, in creation order.
        assertEquals(Arrays.asList("m1", "m2", "m3", "m4", "m5", "m6"), texts(collection.getSucceededMessages()));
        collection.dispose();
    }

    @Test
    public void followsMessageAndChannelEventsUntilDisposed() throws Exception {
        List<Long> ids = post(2);
        MessageCollection collection = collection(10);
        initialize(collection);

        server.updateGroupMessage(url, ids.get(0), "edited");
        // A posted message whose frame comes after the load is reported updated as received.
        await("onMessagesUpdated", CollectionEventSource.EVENT_MESSAGE_UPDATED);
        assertEquals(Arrays.asList("edited", "m2"), texts(collection.getSucceededMessages()));
        server.deleteGroupMessage(url, ids.get(1));
        // Deletion reports the removed messages at index 2.
        assertEquals(Arrays.asList("m2"), texts(collectionEvents.await("onMessagesDeleted")[2]));
        server.groupEvent(url, "CHEV", Peer.json("event", "changed"));
        assertEquals(CollectionEventSource.EVENT_CHANNEL_CHANGED,
                ((GroupChannelContext) collectionEvents.await("onChannelUpdated")[0]).getCollectionEventSource());

        // Once disposed, the collection reports nothing more; a second one sees what follows.
        collection.dispose();
        Events other = new Events();
        // The new collection has its own recorder, so its events are kept apart from those of the
        // disposed one.
        MessageCollection second = new MessageCollection.Builder(collection.getChannel(), params(10, 10))
                .setMessageCollectionHandler(other.as(MessageCollectionHandler.class)).build();
        initialize(second);
        server.groupMessage(url, "bob", "after");
        server.groupEvent(url, "CHEV", Peer.json("event", "deleted"));
        // onChannelDeleted carries the channel url at index 1.
        assertEquals(url, other.await("onChannelDeleted")[1]);
        assertEquals(Arrays.asList("after"), texts(other.await("onMessagesAdded")[2]));
        assertTrue(collectionEvents.all("onMessagesAdded").isEmpty());
        assertTrue(collectionEvents.all("onChannelDeleted").isEmpty());
        // Disposing also emptied the collection's message list.
        assertTrue(collection.getSucceededMessages().isEmpty());
        Object[] loaded = Events.first(BaseChannel.GetMessagesHandler.class, "onResult", collection::loadPrevious);
        assertNull(loaded[0]);
        // loadPrevious on a disposed collection returns no messages and error code 800600.
        assertEquals(800600, ((SendBirdException) loaded[1]).getCode());
        second.dispose();
    }
}
