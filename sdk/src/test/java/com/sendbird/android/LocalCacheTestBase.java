/*
 * Base for the local-cache tests. Before each test it registers a sync lifecycle recorder and
 * initializes the SDK with caching on and a DBInitHandler that logs each database stage and keeps
 * the opened handle. It then empties the data sources' memory caches, connects, and waits for the
 * socket. After each test it stops the message sync and waits until every started sync has
 * finished. The static builders make GroupChannel and BaseMessage objects from JSON shaped like
 * the server's, so tests can seed the cache without network calls.
 */
package com.sendbird.android;

import android.database.sqlite.SQLiteDatabase;

import com.sendbird.android.handlers.DBInitHandler;
import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Each test starts with local caching on over a new database, empty data sources and alice
 * logged in; the database's own handle is kept for tests that break it.
 */
public abstract class LocalCacheTestBase extends ServerTestBase {
    /**
     * Names of the DBInitHandler callbacks, appended in the order SendBird.init calls them.
     */
    protected final List<String> dbStages = new ArrayList<>();
    /**
     * Set in onOpened; it stays null until the database has opened.
     */
    protected SQLiteDatabase database;
    protected final MessageDataSource messages = MessageDataSource.getInstance();
    protected final ChannelDataSource channels = ChannelDataSource.getInstance();
    /**
     * Records MessageSyncManager lifecycle calls so stopSyncs can compare the counts of started
     * and finished syncs.
     */
    private final Events syncs = new Events();

    @Before
    public void openCacheAndLogIn() throws Exception {
        // Added before init and connect so that syncs started by the login are counted too.
        MessageSyncManager.INSTANCE.addLifecycleCallback("base", syncs.as(MessageSyncManager.MessageSyncLifecycleCallback.class));
        SendBird.init(RuntimeEnvironment.getApplication(), "APP", true, new DBInitHandler() {
            @Override
            public void onStarted() {
                dbStages.add("started");
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                dbStages.add("create");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                dbStages.add("upgrade");
            }

            @Override
            public void onOpened(SQLiteDatabase db) {
                database = db;
                dbStages.add("opened");
            }

            @Override
            public void onCompleted() {
                dbStages.add("completed");
            }
        });
        // The data sources are singletons that outlive a test; clearing their memory makes each
        // test start from its new database only.
        messages.clearMemoryCache();
        channels.clearMemoryCache();
        SendBird.connect();
        // Connected means the login's own work on the cache (local messages, channels) is done.
        TestUtil.await(() -> SocketManager.getInstance().isConnected());
    }

    /**
     * The background message sync must end before the next test opens its database.
     */
    @After
    public void stopSyncs() throws Exception {
        MessageSyncManager.INSTANCE.stop();
        // Equal counts mean every sync that reported started has also reported finished, so none
        // is still running.
        TestUtil.await(() -> syncs.all("finished").size() == syncs.all("started").size());
        MessageSyncManager.INSTANCE.removeLifecycleCallback("base");
    }

    /**
     * Builds a joined group channel created at 10 with the single member alice; lastMessage is
     * optional and, when given, is stored as its JSON.
     */
    protected static GroupChannel channel(String url, BaseMessage lastMessage) {
        JsonObject obj = new JsonObject();
        obj.addProperty("channel_url", url);
        obj.addProperty("name", "Name of " + url);
        obj.addProperty("created_at", 10L);
        obj.addProperty("member_count", 1);
        obj.addProperty("member_state", "joined");
        JsonObject member = new JsonObject();
        member.addProperty("user_id", "alice");
        member.addProperty("state", "joined");
        JsonArray members = new JsonArray();
        members.add(member);
        obj.add("members", members);
        if (lastMessage != null) {
            obj.add("last_message", lastMessage.toJson());
        }
        return new GroupChannel(obj);
    }

    /**
     * A text message from alice whose text tells its update time.
     */
    protected static BaseMessage message(String channelUrl, long id, String requestId, long createdAt, long updatedAt,
                                         BaseMessage.SendingStatus status) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", "MESG");
        obj.addProperty("msg_id", id);
        obj.addProperty("req_id", requestId);
        obj.addProperty("created_at", createdAt);
        obj.addProperty("updated_at", updatedAt);
        // Example: updatedAt 300 gives the text "v300", which tests use to tell copies of one
        // message apart.
        obj.addProperty("message", "v" + updatedAt);
        JsonObject user = new JsonObject();
        user.addProperty("user_id", "alice");
        obj.add("user", user);
        // The sending status is set after creation, not through the JSON.
        BaseMessage message = BaseMessage.createMessage(obj, channelUrl, BaseChannel.ChannelType.GROUP);
        message.setSendingStatus(status);
        return message;
    }

    /**
     * Request id is "req" plus the id, and the update time equals the creation time; sent("ch", 3,
     * 300) has the text "v300".
     */
    protected static BaseMessage sent(String channelUrl, long id, long createdAt) {
        return message(channelUrl, id, "req" + id, createdAt, createdAt, BaseMessage.SendingStatus.SUCCEEDED);
    }

    /**
     * previous and next are how many messages to take before and after the query timestamp.
     */
    protected static MessageListParams params(int previous, int next) {
        MessageListParams params = new MessageListParams();
        params.setPreviousResultSize(previous);
        params.setNextResultSize(next);
        return params;
    }

    /**
     * Keeps the list's order, so comparing with an expected list checks the order too.
     */
    protected static List<Long> ids(List<BaseMessage> list) {
        List<Long> ids = new ArrayList<>();
        for (BaseMessage message : list) {
            ids.add(message.getMessageId());
        }
        return ids;
    }
}
