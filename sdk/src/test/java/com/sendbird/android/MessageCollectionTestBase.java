package com.sendbird.android;

import com.sendbird.android.handlers.CollectionEventSource;
import com.sendbird.android.handlers.MessageCollectionHandler;
import com.sendbird.android.handlers.MessageCollectionInitHandler;
import com.sendbird.android.handlers.MessageCollectionInitPolicy;
import com.sendbird.android.handlers.MessageContext;

import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

/**
 * A group channel of alice and bob on the server, alice connected, and the helpers of the
 * MessageCollection tests.
 */
public abstract class MessageCollectionTestBase extends LocalCacheTestBase {
    /**
     * Static, so it counts across every test instance in the run; JUnit makes a new instance per
     * test, giving each its own url.
     */
    private static int channelCount;
    // Each test has a channel of its own, out of reach of what earlier tests left running.
    protected final String url = "group" + ++channelCount;
    protected final Events collectionEvents = new Events();

    @Before
    public void createChannel() throws Exception {
        // Runs after the field initializers, so url is already set.
        server.createGroupChannel(url, "Group", "alice", "bob");
    }

    /**
     * Messages m1..mN from bob; their ids.
     */
    protected List<Long> post(int count) {
        List<Long> ids = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            // The server returns the new message's id, collected in posting order.
            ids.add(server.groupMessage(url, "bob", "m" + i));
        }
        return ids;
    }

    protected GroupChannel fetchChannel() throws Exception {
        // Index 0 of the handler's first call is the channel.
        return (GroupChannel) Events.first(GroupChannel.GroupChannelGetHandler.class, "onResult",
                h -> GroupChannel.getChannelWithoutCacheInternal(url, h))[0];
    }

    protected MessageCollection collection(int size) throws Exception {
        return new MessageCollection.Builder(fetchChannel(), params(size, size))
                .setMessageCollectionHandler(collectionEvents.as(MessageCollectionHandler.class)).build();
    }

    /**
     * Waits until the API stage is reported and the first changelogs are in.
     */
    protected static Events initialize(MessageCollection collection) throws Exception {
        Events init = new Events();
        collection.initialize(MessageCollectionInitPolicy.CACHE_AND_REPLACE_BY_API, init.as(MessageCollectionInitHandler.class));
        init.await("onApiResult");
        // onApiResult can come before the changelogs; the token being set is what shows they are
        // in.
        TestUtil.await(() -> collection.lastSyncedToken != null);
        return init;
    }

    /**
     * The first call of the method from the given source; others before it are passed over.
     */
    protected Object[] await(String method, CollectionEventSource source) throws Exception {
        // n counts calls of the method from 1; the loop has no bound of its own.
        for (int n = 1; ; n++) {
            Object[] call = collectionEvents.await(method, n);
            if (((MessageContext) call[0]).getCollectionEventSource() == source) return call;
        }
    }

    @SuppressWarnings("unchecked")
    protected static List<String> texts(Object messages) {
        List<String> texts = new ArrayList<>();
        // A non-list argument throws ClassCastException here.
        for (BaseMessage message : (List<BaseMessage>) messages) {
            texts.add(message.getMessage());
        }
        return texts;
    }
}
