/*
 * Runs the SDK end to end against a ChatServer it starts, printing each step. It points SendBird
 * at the server's API and socket URLs, creates channels, logs in, joins and connects, sends a
 * message and lists open channels. It then builds a MessageCollection over a group channel, loads
 * its stored messages and receives a new one. Events recorders turn each callback into a value the
 * next step awaits, so the steps run in order. At the end the collection is disposed, the client
 * disconnected and the server stopped.
 */
package com.sendbird.android;

import com.sendbird.android.handlers.MessageCollectionHandler;
import com.sendbird.android.handlers.MessageCollectionInitHandler;
import com.sendbird.android.handlers.MessageCollectionInitPolicy;
import com.sendbird.android.handlers.MessageContext;
import com.sendbird.android.model.Channel;
import com.sendbird.android.model.Message;
import com.sendbird.android.stubs.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.List;

/**
 * A short round trip against the stand-in server, printing what comes back. Surefire's default
 * includes skip it; run it with -Dtest=Example (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    @SuppressWarnings("unchecked")
    public void roundTrip() throws Exception {
        ChatServer server = ChatServer.start();
        print("server: API " + server.apiUrl() + ", socket " + server.wsUrl());

        SendBird.init(RuntimeEnvironment.getApplication(), "EXAMPLE");
        // Called after init, this replaces the hosts the SDK uses with the server's; 1L is kept as
        // the hosts' last-updated time.
        SendBird.updateHostUrls(server.apiUrl(), server.wsUrl(), 1L);
        // Channel URLs are the app id plus a suffix.
        String lobby = SendBird.getAppId() + ".lobby";
        server.createChannel(lobby, "Lobby");
        server.createChannel(SendBird.getAppId() + ".games", "Games");
        SendBird.login(SendBird.LoginOption.build("alice").setUserName("Alice"));
        Events events = new Events();
        SendBird.setEventHandler(events.as(SendBirdEventHandler.class));

        SendBird.join(lobby);
        SendBird.connect();
        Channel channel = (Channel) events.await("onConnect")[0];
        print("connected to " + channel.getName() + " (" + channel.getUrl() + ", id " + channel.getId() + ")");

        // The second argument is the temp id, printed again from the server's copy below.
        SendBird.send("Hello, world", "temp-1");
        // The first argument of onMessageDelivery is the success flag.
        print("delivered to the socket: " + events.await("onMessageDelivery")[0]);
        Message message = (Message) events.await("onMessageReceived")[0];
        print("received: \"" + message.getMessage() + "\" from " + message.getSenderName() + " (msg_id "
                + message.getMessageId() + ", ts " + message.getTimestamp() + ", temp id " + message.getTempId() + ")");

        // The list query returns its first page through a result handler, awaited like every other
        // callback here.
        for (Channel open : (Collection<Channel>) Events.first(ChannelListQuery.ChannelListQueryResult.class, "onResult",
                h -> SendBird.queryChannelList().next(h))[0]) {
            print("channel list: " + open.getName() + " (" + open.getUrl() + ", " + open.getMemberCount() + " member(s))");
        }

        // The newer layer: a MessageCollection over a group channel of alice and bob.
        server.createGroupChannel("example-group", "Group", "alice", "bob");
        server.groupMessage("example-group", "bob", "Hi Alice");
        server.groupMessage("example-group", "bob", "Are you there?");
        GroupChannel group = (GroupChannel) Events.first(GroupChannel.GroupChannelGetHandler.class, "onResult",
                h -> GroupChannel.getChannelWithoutCacheInternal("example-group", h))[0];
        Events collectionEvents = new Events();
        // The collection is built over the fetched channel with default list params, and its
        // change callbacks go to collectionEvents.
        MessageCollection collection = new MessageCollection.Builder(group, new MessageListParams())
                .setMessageCollectionHandler(collectionEvents.as(MessageCollectionHandler.class)).build();
        Events init = new Events();
        // Under this policy the server's messages arrive in onApiResult, whose first argument is
        // the loaded list.
        collection.initialize(MessageCollectionInitPolicy.CACHE_AND_REPLACE_BY_API, init.as(MessageCollectionInitHandler.class));
        for (BaseMessage loaded : (List<BaseMessage>) init.await("onApiResult")[0]) {
            print("collection loaded: \"" + loaded.getMessage() + "\" from " + loaded.getSender().getUserId());
        }
        server.groupMessage("example-group", "bob", "Welcome back");
        // onMessagesAdded passes its context first and the added messages third; the context tells
        // where the change came from.
        Object[] added = collectionEvents.await("onMessagesAdded");
        print("collection added (" + ((MessageContext) added[0]).getCollectionEventSource() + "): \""
                + ((List<BaseMessage>) added[2]).get(0).getMessage() + "\"; now " + collection.getSucceededMessages().size() + " messages");
        // The collection is disposed before the client disconnects and the server stops.
        collection.dispose();

        SendBird.disconnect();
        print("disconnected: " + SendBird.getConnectionState());
        server.stop();
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
