/*
 * Exposes a chat client as static calls over one shared SendBird instance, whose SendBirdClient
 * owns the login and join state, a REST client and one socket. Callers run init, record
 * credentials with login, pick one channel or several with join, then connect. connect logs in and
 * joins over REST, re-entering itself after each asynchronous step, and then opens the socket,
 * which sends LOGI and the joins when it opens. Incoming commands pass through messageReceived to
 * the registered handlers on the main thread. Most REST wrappers log in first when needed and then
 * call themselves again. Anything that reaches getInstance before init throws.
 */
package com.sendbird.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.sendbird.android.handler.DeleteMessageHandler;
import com.sendbird.android.handler.GetDoNotDisturbHandler;
import com.sendbird.android.handler.GetPushPreferenceHandler;
import com.sendbird.android.handler.RegisterPushTokenHandler;
import com.sendbird.android.handler.SetDoNotDisturbHandler;
import com.sendbird.android.handler.SetPushPreferenceHandler;
import com.sendbird.android.handler.UnregisterPushTokenHandler;
import com.sendbird.android.handler.UserExistenceHandler;
import com.sendbird.android.handlers.CompletionHandler;
import com.sendbird.android.handlers.DBInitHandler;
import com.sendbird.android.handlers.SessionHandler;
import com.sendbird.android.log.Logger;
import com.sendbird.android.model.BroadcastMessage;
import com.sendbird.android.model.Channel;
import com.sendbird.android.model.FileInfo;
import com.sendbird.android.model.FileLink;
import com.sendbird.android.model.Mention;
import com.sendbird.android.model.Message;
import com.sendbird.android.model.MessageModel;
import com.sendbird.android.model.MessagingChannel;
import com.sendbird.android.model.ReadStatus;
import com.sendbird.android.model.SystemEvent;
import com.sendbird.android.model.SystemMessage;
import com.sendbird.android.model.TypeStatus;
import com.sendbird.android.model.User;
import com.sendbird.android.shadow.com.google.gson.Gson;
import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive;
import com.sendbird.android.shadow.com.igaworks.adbrixextension.AdInfoListener;
import com.sendbird.android.shadow.com.igaworks.adbrixextension.AdbrixParameter;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SendBird {
    /**
     * When true, most entry points and socket callbacks print a trace line to standard output; it
     * is public and static, so one switch covers every instance.
     */
    public static boolean DEBUG = false;
    /**
     * When true, getApiHost, getWsHost and getHostUrlLastUpdatedAt ignore the instance's values
     * and return the fixed debug hosts and the current time.
     */
    private static boolean DEBUG_HOST = false;
    /**
     * Reported by getSDKVersion and printed by each init overload while DEBUG is on.
     */
    public static String VERSION_2 = "2.2.13";

    /**
     * Per-instance host, replaced only by updateHostUrls. Because logout builds a new SendBird, a
     * host set through updateHostUrls goes back to this initial value after logout.
     */
    private String WS_HOST = "wss://ws.chat-service.example:9010";
    private String API_HOST = "https://api.chat-service.example";
    /**
     * Stays 0 until updateHostUrls stores the caller's value; getHostUrlLastUpdatedAt returns it
     * as given, with no unit conversion.
     */
    private long hostUrlLastUpdatedAt = 0;

    private static String DEBUG_WS_HOST = "ws://192.168.0.168:9000";
    private static String DEBUG_API_HOST = "http://192.168.0.168:8000/api";

    /**
     * The single instance behind every static call. The init overloads set it only while it is
     * null, and logout replaces it with a fresh one for the same app id.
     */
    private static SendBird sInstance;
    /**
     * Unity object name used as the target of every UnitySendMessage call; it stays null until
     * setUnityResponder runs, and the Unity channel-list helpers use it too.
     */
    private static String sUnityResponder;
    /**
     * Holds the application context rather than the one passed in, so the static field does not
     * keep an Activity alive. Only init(Context, ...) and IGAWInit set it; the deprecated
     * init(String) leaves it as it was.
     */
    private static Context sApplicationContext;
    /**
     * Whether the local cache is on. The caching init overload and setUseLocalCaching set it, and
     * login reads it to decide whether the cache belongs to the user now logging in.
     */
    private static boolean sUseLocalCaching;
    /**
     * Hashed device id handed to the client with each login. It is empty until an init with a
     * context runs, and null if generateDeviceUUID fails.
     */
    private static String sDeviceId = "";
    /**
     * Static, so it survives logout, which replaces sInstance but leaves this field alone.
     */
    private static SessionHandler sSessionHandler;

    /**
     * The client that holds all connection state for this instance; every static entry point
     * reaches it through getInstance().getClient().
     */
    private SendBirdClient mSendBirdClient;
    final NetworkReceiver networkReceiver = new NetworkReceiver();

    /**
     * Every static call that uses the client goes through here, so calling one before init prints
     * to standard error and throws. getCurrentUser reads sInstance directly so that it can return
     * null instead.
     */
    static SendBird getInstance() {
        if (sInstance == null) {
            System.err.println("SendBird instance hasn't been initialized. Try SendBird.init().");
            throw new RuntimeException("SendBird instance hasn't been initialized.");
        }
        return sInstance;
    }

    /**
     * The kind of command that messageReceived handed to a handler. onMessage passes any value
     * other than None on to onAllDataReceived with a count of 1.
     */
    public enum SendBirdDataType {
        None,
        Join,
        Message,
        SystemMessage,
        BroadcastMessage,
        FileLink,
        ReadStatus,
        StartTyping,
        EndTyping
    }

    /**
     * Socket state as reported by WSClient; getConnectionState reports CLOSED when no socket
     * exists.
     */
    public enum SendBirdConnectionState {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED
    }

    /**
     * Hashes Build.SERIAL followed by ANDROID_ID with SHA-1 over their UTF-8 bytes. Each of the 20
     * digest bytes is written as two upper-case hex digits, giving 40 characters. A byte of -1
     * prints as FF, because %X on a Byte adds 256 to negative values, and 10 prints as 0A. Any
     * exception from the digest or the encoding is printed and null is returned, so callers must
     * accept a null id.
     */
    private static String generateDeviceUUID(Context context) {
        String serial = Build.SERIAL;
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceUUID = serial + id;

        byte[] result;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            result = md.digest(deviceUUID.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : result) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Receives the app id read from the manifest and a user id. The user id comes from
     * AdbrixParameter, or is the device hash when the asynchronous lookup yields null.
     */
    public interface IGAWInitListener {
        void initialized(String appId, String userId);
    }

    /**
     * The app id is read from manifest metadata under the first key, falling back to the second.
     * A missing key fails its read; if both reads fail, an error is logged and the listener is
     * never called.
     */
    public static void IGAWInit(Context context, final IGAWInitListener listener) {
        // Sets the same static context and device id as init, but creates no instance, so init is
        // still needed before any client call.
        sApplicationContext = context.getApplicationContext();
        sDeviceId = generateDeviceUUID(sApplicationContext);

        String appId = "";
        try {
            ApplicationInfo ai = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest without metadata makes ai.metaData null and getString throw, which the
            // catch treats the same way as a missing key.
            Bundle b = ai.metaData;
            appId = b.getString("igaworks_sendbird_app_id");
            if (appId == null) throw new IllegalStateException("No igaworks_sendbird_app_id.");
        } catch (Exception e) {
            // The second read repeats the lookup under the other key. Only when it also fails does
            // the method log and return without calling the listener.
            try {
                ApplicationInfo ai = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle b = ai.metaData;
                appId = b.getString("igaworks_jiver_app_id");
                if (appId == null) throw new IllegalStateException("No igaworks_jiver_app_id.");
            }catch(Exception e2){
                Log.e("IGAW_SENDBIRD", "Failed to load SendBird App ID from AndroidManifest.xml. " + e2.getMessage());
                return;
            }
        }
        // Copied into a final local so that the anonymous AdInfoListener below can capture it.
        final String finalAppId = appId;

        // A non-null id from getUserId answers at once on the calling thread; otherwise getAdInfo
        // answers later through its callback.
        String adid = AdbrixParameter.getUserId(sApplicationContext);
        if(adid != null) {
            // Called synchronously here, with the app id read above and the stored id.
            if(listener != null) listener.initialized(appId, adid);
        }
        else{
            AdbrixParameter.getAdInfo(context, new AdInfoListener() {
                @Override
                public void onGetAdInfo(String adid, boolean isLAT) {
                    // Falls back to the hash computed at the start of this method, which is null
                    // if hashing failed.
                    if(adid == null) adid = sDeviceId;
                    if(listener != null) listener.initialized(finalAppId, adid);
                }
            });
        }
    }

    /**
     * Creates the instance without touching the static context or device id, so logins send
     * whatever device id an earlier context init left, or an empty one if there was none. A second
     * call keeps the first instance and ignores the new app id.
     */
    @Deprecated
    public static void init(String appId) {
        if (DEBUG) System.out.println("SendBird Initializing... " + VERSION_2);
        if (sInstance == null) {
            sInstance = new SendBird(appId);
        }
    }

    /**
     * Refreshes the context and device id on every call, but builds the instance only once, so a
     * later call with another app id keeps the first client.
     */
    public static void init(Context context, String appId) {
        if (DEBUG) System.out.println("SendBird Initializing... " + VERSION_2);

        sApplicationContext = context.getApplicationContext();
        sDeviceId = generateDeviceUUID(sApplicationContext);

        if (sInstance == null) {
            sInstance = new SendBird(appId);
        }
    }

    /**
     * Also turns the local cache on or off. With it on, the cache's database is opened here and
     * the handler is told of each stage; if the database cannot be opened, the cache stays off.
     */
    public static void init(Context context, String appId, boolean useLocalCaching, DBInitHandler handler) {
        // Runs the plain init first so that sApplicationContext is set before the database open
        // below uses it.
        init(context, appId);
        if (useLocalCaching) {
            try {
                // A RuntimeException from the open is logged as a warning and turns caching off
                // instead of reaching the caller.
                DB.getDB().open(sApplicationContext, handler);
            } catch (RuntimeException e) {
                Logger.w(e);
                useLocalCaching = false;
            }
        }
        // Recorded even when the instance already existed, so a repeated call can switch caching
        // on or off for the existing client.
        sUseLocalCaching = useLocalCaching;
    }

    /**
     * Read by login to decide whether to compare the cached user id with the one now logging in.
     */
    public static boolean isUsingLocalCaching() {
        return sUseLocalCaching;
    }

    /**
     * Returns whether the setting changed.
     */
    static boolean setUseLocalCaching(boolean useLocalCaching) {
        // Example: on, then off, gives true; off twice gives false. The new value is stored in
        // both cases.
        boolean changed = sUseLocalCaching != useLocalCaching;
        sUseLocalCaching = useLocalCaching;
        return changed;
    }

    /**
     * Empties the local cache (the database, the data sources' memory and the cache's preferences)
     * on a thread of its own, then calls the handler on the UI thread.
     */
    public static void clearCachedData(final Context context, final CompletionHandler handler) {
        // The clearing runs first on this background thread. The handler is then posted through
        // runOnUIThread, which goes through getInstance, so the result is delivered only after
        // init.
        new Thread(new Runnable() {
            @Override
            public void run() {
                clearCache(context, ClearCache.DB_AND_MEMORY);
                if (handler != null) {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.onResult(null);
                        }
                    });
                }
            }
        }, "clear-cache").start();
    }

    /**
     * Empties what the value names: the database goes with the cache's preferences and the channel
     * sync's state, so the sync starts again from nothing.
     */
    private static void clearCache(Context context, ClearCache clearCache) {
        // NONE matches neither branch; login passes it to leave everything in place when the same
        // user logs in again.
        if (clearCache == ClearCache.DB_ONLY || clearCache == ClearCache.DB_AND_MEMORY) {
            // The sync is disposed before the message and channel tables and the cache's
            // preferences are emptied.
            ChannelSyncManager.INSTANCE.dispose();
            MessageDataSource.getInstance().clearDb();
            ChannelDataSource.getInstance().clearDb();
            LocalCachePrefs.clearAll(context);
        }
        // Both memory cases empty the data sources' in-memory copies; DB_ONLY leaves those copies
        // in place.
        if (clearCache == ClearCache.MEMORY_ONLY || clearCache == ClearCache.DB_AND_MEMORY) {
            MessageDataSource.getInstance().clearMemoryCache();
            ChannelDataSource.getInstance().clearMemoryCache();
        }
    }

    /**
     * The user of the last successful login; null before it and after logout.
     */
    public static com.sendbird.android.User getCurrentUser() {
        // Reads sInstance directly rather than through getInstance, so before init this returns
        // null instead of throwing.
        return sInstance == null ? null : sInstance.getClient().getCurrentUser();
    }

    /**
     * True before init, until a login completes, and after logout, since logout swaps in a client
     * whose current user is null.
     */
    static boolean isLoggedOut() {
        return getCurrentUser() == null;
    }

    /**
     * Posts to a Handler on the main looper, so the runnable runs later even when this is called
     * on the main thread. Every handler callback in this file goes through here.
     */
    static void runOnUIThread(Runnable runnable) {
        getInstance().getClient().runOnUIThread(runnable);
    }

    /**
     * Runs the runnable with the value on the UI thread, unless the value is null.
     */
    static <T> void runOnUIThreadIfNotNull(final T value, final NonNullRunnable<T> runnable) {
        if (value != null) {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    runnable.run(value);
                }
            });
        }
    }

    /**
     * getAppId is read from the old instance after close, while sInstance still points at it, so
     * the fresh client keeps the app id. Login info, channel choice, handlers, batching flags and
     * host overrides do not carry over. Does nothing before init.
     */
    public static void logout() {
        if (DEBUG) System.out.println("SendBird logout.");
        if (sInstance != null) {
            sInstance.close();
            sInstance = new SendBird(getAppId());
        }
    }

    /**
     * False until a block list has come from a login response or a UBUP refetch; the check itself
     * belongs to UserBlockList.
     */
    public static boolean isUserBlocked(long userId, long messageTs) {
        return getInstance().getClient().isUserBlocked(userId, messageTs);
    }

    /**
     * With a positive prevLimit, replays up to that many earlier messages of the current channel
     * to Unity before connecting, and connects from the newest timestamp among them. With no
     * positive limit, or if the query fails, it connects from the current time.
     */
    public static void connectForUnity(int prevLimit) {
        if (prevLimit > 0) {
            queryMessageList(SendBird.getChannelUrl()).prev(Long.MAX_VALUE, prevLimit, new MessageListQuery.MessageListQueryResult() {
                @Override
                public void onResult(List<MessageModel> result) {
                    // Starts at Long.MIN_VALUE so that any timestamp replaces it; with an empty
                    // result the connect below receives Long.MIN_VALUE itself.
                    long lastTimestamp = Long.MIN_VALUE;
                    for (int i = 0; i < result.size(); ++i) {
                        // Walks the list from its last element to its first. Every result counts
                        // toward the timestamp, but only the four message types are sent to Unity.
                        // Example: timestamps 100, 300 and 200 leave lastTimestamp at 300, and
                        // connect(300) follows.
                        MessageModel output = result.get(result.size()-i-1);
                        if (output.getTimestamp() > lastTimestamp) lastTimestamp = output.getTimestamp();
                        if (output instanceof Message) {
                            UnityPlayer.UnitySendMessage(sUnityResponder, "_OnMessageReceived", ((Message)output).toJson());
                        } else if (output instanceof SystemMessage) {
                            UnityPlayer.UnitySendMessage(sUnityResponder, "_OnSystemMessageReceived", ((SystemMessage)output).toJson());
                        } else if (output instanceof BroadcastMessage) {
                            UnityPlayer.UnitySendMessage(sUnityResponder, "_OnBroadcastMessageReceived", ((BroadcastMessage)output).toJson());
                        } else if (output instanceof FileLink) {
                            UnityPlayer.UnitySendMessage(sUnityResponder, "_OnFileReceived", ((FileLink)output).toJson());
                        }
                    }
                    connect(lastTimestamp);
                }

                @Override
                public void onError(Exception e) {
                    // Without history the connection starts from the current time.
                    connect(System.currentTimeMillis());
                }
            });
        } else {
            connect(System.currentTimeMillis());
        }
    }

    /**
     * Replaces the single-channel event handler with one that forwards each event to the named
     * Unity object as a JSON string or a decimal error code. Since setEventHandler clears the
     * multi-channel handler, Unity mode and multi-channel mode exclude each other. Muted, typing,
     * hidden and delivery events are dropped. Needs init first, because it goes through
     * getInstance.
     */
    public static void setUnityResponder(final String responder) {
        if (DEBUG) System.out.println("SendBird Unity mode ON with responder '" + responder + "'");
        sUnityResponder = responder;

        getInstance().getClient().setEventHandler(new SendBirdEventHandler() {
            @Override
            public void onConnect(Channel channel) {
                if (DEBUG) System.out.println(responder + ": OnConnect");
                // Each forwarded method name starts with an underscore, and UnitySendMessage calls
                // the method of exactly that name on the responder object.
                UnityPlayer.UnitySendMessage(responder, "_OnConnect", channel.toJson());
            }

            @Override
            public void onError(int code) {
                if (DEBUG) System.out.println(responder + ": OnError");
                // The code arrives as a decimal string such as "8000", not as JSON.
                UnityPlayer.UnitySendMessage(responder, "_OnError", Integer.toString(code));
            }

            @Override
            public void onChannelLeft(Channel channel) {
                if (DEBUG) System.out.println(responder + ": OnChannelLeft");
                UnityPlayer.UnitySendMessage(responder, "_OnChannelLeft", channel.toJson());
            }

            @Override
            public void onMessageReceived(Message message) {
                if (DEBUG) System.out.println(responder + ": OnMessageReceived");
                UnityPlayer.UnitySendMessage(responder, "_OnMessageReceived", message.toJson());
            }

            @Override
            public void onMutedMessageReceived(Message message) {
                // Do nothing.
            }

            @Override
            public void onSystemMessageReceived(SystemMessage message) {
                if (DEBUG) System.out.println(responder + ": OnSystemMessageReceived");
                UnityPlayer.UnitySendMessage(responder, "_OnSystemMessageReceived", message.toJson());
            }

            @Override
            public void onBroadcastMessageReceived(BroadcastMessage message) {
                if (DEBUG) System.out.println(responder + ": OnBroadcastMessageReceived");
                UnityPlayer.UnitySendMessage(responder, "_OnBroadcastMessageReceived", message.toJson());
            }

            @Override
            public void onFileReceived(FileLink fileLink) {
                if (DEBUG) System.out.println(responder + ": OnFileReceived");
                UnityPlayer.UnitySendMessage(responder, "_OnFileReceived", fileLink.toJson());
            }

            @Override
            public void onMutedFileReceived(FileLink fileLink) {
                // Do nothing.
            }

            @Override
            public void onMessagingStarted(MessagingChannel channel) {
                if (DEBUG) System.out.println(responder + ": OnMessagingStarted");
                UnityPlayer.UnitySendMessage(responder, "_OnMessagingStarted", channel.toJson());
            }

            @Override
            public void onMessagingUpdated(MessagingChannel channel) {
                if (DEBUG) System.out.println(responder + ": OnMessagingUpdated");
                UnityPlayer.UnitySendMessage(responder, "_OnMessagingUpdated", channel.toJson());
            }

            @Override
            public void onMessagingEnded(MessagingChannel channel) {
                if (DEBUG) System.out.println(responder + ": OnMessagingEnded");
                UnityPlayer.UnitySendMessage(responder, "_OnMessagingEnded", channel.toJson());
            }

            @Override
            public void onAllMessagingEnded() {

            }

            @Override
            public void onMessagingHidden(MessagingChannel channel) {
                // Do nothing.
            }

            @Override
            public void onAllMessagingHidden() {
                // Do nothing.
            }

            @Override
            public void onReadReceived(ReadStatus status) {
                if (DEBUG) System.out.println(responder + ": OnReadReceived");
                UnityPlayer.UnitySendMessage(responder, "_OnReadReceived", status.toJson());
            }

            @Override
            public void onTypeStartReceived(TypeStatus status) {
                // Do nothing.
            }

            @Override
            public void onTypeEndReceived(TypeStatus status) {
                // Do nothing.
            }

            @Override
            public void onAllDataReceived(SendBirdDataType type, int count) {
                // Do nothing.
            }

            @Override
            public void onMessageDelivery(boolean sent, String message, String data, String tempId) {
                // Do nothing.
            }

        });
    }

    /**
     * Each deprecated overload ends in login(userId, userName, userImageUrl, accessToken), filling
     * unset values with empty strings.
     */
    @Deprecated
    public static void login(String userId) {
        login(userId, "", "", "");
    }

    @Deprecated
    public static void loginWithAccessToken(String userId, String accessToken) {
        login(userId, "", "", accessToken);
    }

    @Deprecated
    public static void login(String userId, String userName) {
        login(userId, userName, "", "");
    }

    @Deprecated
    public static void login(String userId, String userName, String userImageUrl) {
        login(userId, userName, userImageUrl, "");
    }

    @Deprecated
    public static void login(String userId, String userName, String userImageUrl, String accessToken) {
        if (DEBUG) System.out.println("SendBird Login '" + userId + "', '" + userName + "'");
        // Only records the credentials and marks login as required; no request is made until
        // connect or a REST wrapper needs a login. The GCM token stays empty on this path.
        LoginOption loginOption = new LoginOption(userId);
        loginOption.setUserName(userName);
        loginOption.setImageUrl(userImageUrl);
        loginOption.setAccessToken(accessToken);

        getInstance().getClient().setLoginInfo(loginOption, sDeviceId);
    }

    /**
     * Works like the deprecated path but takes the caller's LoginOption, so it can set the GCM
     * token that the push-token calls use later. Calling it again while logged in makes the next
     * operation log in again.
     */
    public static void login(final LoginOption loginOption) {
        if (DEBUG) System.out.println("SendBird Login '" + loginOption.getUserId() + "', '" + loginOption.getUserName() + "'");

        getInstance().getClient().setLoginInfo(loginOption, sDeviceId);
    }

    /**
     * Changes only the current instance. Logout returns the hosts to their initial values, and
     * while DEBUG_HOST is on the getters ignore what is stored here.
     */
    public static void updateHostUrls(String apiHost, String wsHost, long hostUrlLastUpdatedAt) {
        if (DEBUG) System.out.println("Host: " + apiHost + ", " + wsHost + ", " + hostUrlLastUpdatedAt);
        getInstance().API_HOST = apiHost;
        getInstance().WS_HOST = wsHost;
        getInstance().hostUrlLastUpdatedAt = hostUrlLastUpdatedAt;
    }

    public static String getApiHost() {
        if (DEBUG_HOST) return getInstance().DEBUG_API_HOST;
        return getInstance().API_HOST;
    }

    public static String getWsHost() {
        if (DEBUG_HOST) return getInstance().DEBUG_WS_HOST;
        return getInstance().WS_HOST;
    }

    /**
     * With DEBUG_HOST on this is the current time, so the debug hosts always look freshly updated.
     */
    public static long getHostUrlLastUpdatedAt() {
        if (DEBUG_HOST) return System.currentTimeMillis();
        return getInstance().hostUrlLastUpdatedAt;
    }

    /**
     * Fluent holder for the guest-login fields. Each field defaults to an empty string; a setter
     * given null stores null, and setLoginInfo copies it through unchanged.
     */
    public static class LoginOption {
        private String userId = "";
        private String userName = "";
        private String imageUrl = "";
        private String accessToken = "";
        private String gcmRegToken = "";

        /**
         * Equivalent to the constructor, for chaining such as build(id).setUserName(name).
         */
        public static LoginOption build(String userId) {
            return new LoginOption(userId);
        }

        public LoginOption(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }

        public LoginOption setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public String getUserName() {
            return userName;
        }

        public LoginOption setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public LoginOption setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public String getAccessToken() {
            return accessToken;
        }

        /**
         * setLoginInfo copies this token into the client, where registerPushToken and
         * unregisterCurrentDevicePushToken send it.
         */
        public LoginOption setGCMRegToken(String gcmRegToken) {
            this.gcmRegToken = gcmRegToken;
            return this;
        }

        public String getGcmRegToken() {
            return gcmRegToken;
        }
    }

    /**
     * Records the url and clears any multi-channel list. The REST join happens on the next
     * connect, which joins this channel even if it was joined before.
     */
    public static void join(String channelUrl) {
        if (DEBUG) System.out.println("SendBird Join on '" + channelUrl + "'");
        getInstance().getClient().setChannelUrl(channelUrl);
    }

    /**
     * Copies the urls into a HashSet, so duplicates collapse and the original order is not kept;
     * any single channel url is cleared.
     */
    public static void join(List<String> channelUrls) {
        if (DEBUG) System.out.println("SendBird Join on '" + channelUrls.toString() + "'");
        getInstance().getClient().setChannelUrls(channelUrls);
    }

    /**
     * Leaves through REST. The outcome reaches the single-channel handler as onChannelLeft or
     * onError, and the client's channel choice stays as it was, so the next connect joins again.
     */
    public static void leave(String channelUrl) {
        if (DEBUG) System.out.println("SendBird Leave");
        getInstance().getClient().leave(channelUrl);
    }

    /**
     * Null after join(List) or before any join.
     */
    public static String getChannelUrl() {
        return getInstance().getClient().getChannelUrl();
    }

    public static String getAppId() {
        return getInstance().getClient().getAppId();
    }

    public static String getSDKVersion() {
        return VERSION_2;
    }

    public static int getOSVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * The id recorded by the last login call, available before the server has accepted it.
     */
    public static String getUserId() {
        return getInstance().getClient().getUserId();
    }

    /**
     * Comes from the last login call as well, not from the server's reply.
     */
    public static String getUserName() {
        return getInstance().getClient().getUserName();
    }

    /**
     * The app's handler for the session: it gives a new access token when the old one expired and
     * hears of refreshes and of the session's end. Without one, an expired session is not refreshed.
     */
    public static void setSessionHandler(SessionHandler handler) {
        sSessionHandler = handler;
    }

    static SessionHandler getSessionHandler() {
        return sSessionHandler;
    }

    public static class Options {
        // How long a socket command that needs an ack waits for it.
        public static int wsResponseTimeoutSec = 10;
    }

    /**
     * Told when the socket is lost and reconnecting starts, and when reconnecting succeeds or
     * gives up.
     */
    public interface ConnectionHandler {
        void onReconnectStarted();

        void onReconnectSucceeded();

        void onReconnectFailed();
    }

    /**
     * The newer layer's channel events, called on the UI thread; a handler overrides those it
     * needs. (User here is com.sendbird.android.User, not the older model's.)
     */
    public abstract static class ChannelHandler {
        public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);

        public void onMessageUpdated(BaseChannel channel, BaseMessage message) {
        }

        public void onMessageDeleted(BaseChannel channel, long msgId) {
        }

        public void onChannelChanged(BaseChannel channel) {
        }

        public void onChannelDeleted(String channelUrl, BaseChannel.ChannelType channelType) {
        }

        public void onChannelMemberCountChanged(List<GroupChannel> channels) {
        }

        public void onUserReceivedInvitation(GroupChannel channel, com.sendbird.android.User inviter, List<com.sendbird.android.User> invitees) {
        }

        public void onUserDeclinedInvitation(GroupChannel channel, com.sendbird.android.User inviter, com.sendbird.android.User invitee) {
        }

        public void onUserJoined(GroupChannel channel, com.sendbird.android.User user) {
        }

        public void onUserLeft(GroupChannel channel, com.sendbird.android.User user) {
        }

        public void onUserMuted(BaseChannel channel, com.sendbird.android.User user) {
        }

        public void onUserUnmuted(BaseChannel channel, com.sendbird.android.User user) {
        }

        public void onUserBanned(BaseChannel channel, com.sendbird.android.User user) {
        }

        public void onUserUnbanned(BaseChannel channel, com.sendbird.android.User user) {
        }

        public void onDeliveryReceiptUpdated(GroupChannel channel) {
        }

        public void onReadReceiptUpdated(GroupChannel channel) {
        }

        public void onTypingStatusUpdated(GroupChannel channel) {
        }

        public void onChannelFrozen(BaseChannel channel) {
        }

        public void onChannelUnfrozen(BaseChannel channel) {
        }

        public void onChannelHidden(GroupChannel channel) {
        }

        public void onOperatorUpdated(BaseChannel channel) {
        }

        public void onMentionReceived(BaseChannel channel, BaseMessage message) {
        }

        public void onMetaDataCreated(BaseChannel channel, Map<String, String> metaDataMap) {
        }

        public void onMetaDataUpdated(BaseChannel channel, Map<String, String> metaDataMap) {
        }

        public void onMetaDataDeleted(BaseChannel channel, List<String> keys) {
        }

        public void onMetaCountersCreated(BaseChannel channel, Map<String, Integer> metaCounterMap) {
        }

        public void onMetaCountersUpdated(BaseChannel channel, Map<String, Integer> metaCounterMap) {
        }

        public void onMetaCountersDeleted(BaseChannel channel, List<String> keys) {
        }

        public void onReactionUpdated(BaseChannel channel, ReactionEvent reactionEvent) {
        }

        public void onThreadInfoUpdated(BaseChannel channel, ThreadInfoUpdateEvent threadInfoUpdateEvent) {
        }

        public void onPollUpdated(PollUpdateEvent event) {
        }

        public void onPollVoted(PollVoteEvent event) {
        }
    }

    /**
     * Building the client starts its read and typing timer at once, before any login or connect.
     */
    protected SendBird(String appId) {
        mSendBirdClient = new SendBirdClient(appId);
    }

    private SendBirdClient getClient() {
        return mSendBirdClient;
    }

    Context getAppContext() {
        return sApplicationContext;
    }

    private void close() {
        if (mSendBirdClient != null) {
            mSendBirdClient.close();
        }
    }

    /**
     * Sets the single-channel handler and drops the multi-channel one, since the client keeps at
     * most one of the two.
     */
    public static void setEventHandler(SendBirdEventHandler handler) {
        getInstance().getClient().setEventHandler(handler);
    }

    /**
     * Drops the single-channel handler. messageReceived then routes MESG, SYSM and FILE to this
     * handler and records per-channel timestamps.
     */
    public static void setMultiChannelEventHandler(SendBirdMultiChannelEventHandler handler) {
        getInstance().getClient().setMultiChannelEventHandler(handler);
    }

    /**
     * Throws IOException until a single-channel join has succeeded during connect; a multi-channel
     * join sets the channel back to null.
     */
    public static Channel getCurrentChannel() throws IOException {
        return getInstance().getClient().getCurrentChannel();
    }

    /**
     * Passes Long.MAX_VALUE as the last-message timestamp for the socket join command.
     */
    public static void connect(){
        if (DEBUG) System.out.println("SendBird Connect");
        getInstance().getClient().connect(Long.MAX_VALUE);
    }

    /**
     * The timestamp goes into the single-channel join and into mLastMessageTimestamp, which
     * received commands can raise before a reconnect rejoins.
     */
    public static void connect(long messageTimestamp) {
        if (DEBUG) System.out.println("SendBird Connect");
        getInstance().getClient().connect(messageTimestamp);
    }

    /**
     * Also cancels REST requests, stops a pending reconnect and drops pending read and typing
     * requests. Login and join state are kept, so the next connect goes straight to the socket.
     */
    public static void disconnect() {
        if (DEBUG) System.out.println("SendBird Disconnect");
        getInstance().getClient().disconnect();
    }

    /**
     * Copies the current socket's state; with no socket it stays CLOSED.
     */
    public static SendBirdConnectionState getConnectionState() {
        SendBirdConnectionState result = SendBirdConnectionState.CLOSED;
        SendBirdConnectionState status = getInstance().getClient().getConnectionStatus();

        switch (status) {
            case CONNECTING:
                result = SendBirdConnectionState.CONNECTING;
                break;
            case OPEN:
                result = SendBirdConnectionState.OPEN;
                break;
            case CLOSING:
                result = SendBirdConnectionState.CLOSING;
                break;
            case CLOSED:
                result = SendBirdConnectionState.CLOSED;
                break;
        }
        return result;
    }

    /**
     * Cancels only the REST requests; the socket and its state are left alone.
     */
    public static void cancelAll() {
        if (DEBUG) System.out.println("SendBird CancelAll");
        getInstance().getClient().cancelAll();
    }

    /**
     * This handler receives MCUP and MTIO notifications, independently of the event handlers.
     */
    public static void registerNotificationHandler(SendBirdNotificationHandler handler) {
        if (DEBUG) System.out.println("SendBird Register notification handler.");
        getInstance().getClient().registerNotificationHandler(handler);
    }

    public static void unregisterNotificationHandler() {
        if (DEBUG) System.out.println("SendBird Unregister notification handler.");
        getInstance().getClient().unregisterNotificationHandler();
    }

    /**
     * This handler receives SYEV events; a multi-channel system handler, if set, receives them as
     * well.
     */
    public static void registerSystemEventHandler(SendBirdSystemEventHandler handler) {
        if (DEBUG) System.out.println("SendBird Register system event handler.");
        getInstance().getClient().registerSystemEventHandler(handler);
    }

    public static void unregisterSystemEventHandler() {
        if (DEBUG) System.out.println("SendBird Unregister system event handler.");
        getInstance().getClient().unregisterSystemEventHandler();
    }

    /**
     * Each send overload looks up the current channel and passes empty strings for missing data or
     * tempId and null for missing mentions. The only feedback is onMessageDelivery on the
     * single-channel handler.
     */
    public static void send(String message) {
        if (DEBUG) System.out.println("SendBird Send '" + message + "'");

        // If there is no current channel, the IOException is printed and the null channel makes
        // cmdMessage report the message undelivered.
        Channel channel = null;
        try {
            channel = getCurrentChannel();
        } catch (IOException e) {
            e.printStackTrace();
        }
        getInstance().getClient().cmdMessage(message, "", "", null, channel);
    }

    /**
     * The tempId comes back in onMessageDelivery, which lets the caller match the outcome to this
     * send.
     */
    public static void send(String message, String tempId) {
        if (DEBUG) System.out.println("SendBird Send '" + message + "'");

        Channel channel = null;
        try {
            channel = getCurrentChannel();
        } catch (IOException e) {
            e.printStackTrace();
        }
        getInstance().getClient().cmdMessage(message, "",tempId, null, channel);
    }

    public static void send(String message, List<String> mentionedUserIds) {
        if (DEBUG) System.out.println("SendBird Send '" + message + "'");

        Channel channel = null;
        try {
            channel = getCurrentChannel();
        } catch (IOException e) {
            e.printStackTrace();
        }
        getInstance().getClient().cmdMessage(message, "", "", mentionedUserIds, channel);
    }

    /**
     * Same as send(message), but with a data string carried alongside the text. While DEBUG is on
     * its length is printed, so it must not be null then.
     */
    public static void sendWithData(String message, String data) {
        if (DEBUG) System.out.println("SendBird Send with data '" + message + "' " + data.length());

        Channel channel = null;
        try {
            channel = getCurrentChannel();
        } catch (IOException e) {
            e.printStackTrace();
        }
        getInstance().getClient().cmdMessage(message, data, "", null, channel);
    }

    public static void sendWithData(String message, String data, String tempId) {
        if (DEBUG) System.out.println("SendBird Send with data '" + message + "' " + data.length());

        Channel channel = null;
        try {
            channel = getCurrentChannel();
        } catch (IOException e) {
            e.printStackTrace();
        }
        getInstance().getClient().cmdMessage(message, data, tempId, null, channel);
    }

    public static void send(String message, String data, String tempId, List<String> mentionedUserIds) {
        if (DEBUG) System.out.println("SendBird Send '" + message + "'");

        Channel channel = null;
        try {
            channel = getCurrentChannel();
        } catch (IOException e) {
            e.printStackTrace();
        }
        getInstance().getClient().cmdMessage(message, data, tempId, mentionedUserIds, channel);
    }

    /**
     * Skips the current-channel lookup, so it also works after a multi-channel join; a null
     * channel is reported as undelivered.
     */
    public static void send(String message, String data, String tempId, List<String> mentionedUserIds, Channel channel) {
        if (DEBUG) System.out.println("SendBird Send '" + message + "'");

        getInstance().getClient().cmdMessage(message, data, tempId, mentionedUserIds, channel);
    }

    /**
     * Only sets a flag. The client's timer sends one READ for the current channel when it next
     * fires, so several calls in between collapse into one.
     */
    public static void markAsRead() {
        if (DEBUG) System.out.println("SendBird MarkAsRead");
        getInstance().getClient().markAsRead();
    }

    /**
     * Goes over REST right away; only a failure is reported, as error 15200.
     */
    public static void markAllAsRead() {
        if (DEBUG) System.out.println("SendBird MarkAsReadAll");
        getInstance().getClient().markAllAsRead();
    }

    /**
     * Unlike markAsRead(), this goes over REST at once for the given channel; a failure is
     * reported as 15100.
     */
    public static void markAsRead(String channelUrl) {
        if (DEBUG) System.out.println("SendBird MarkAsRead: " + channelUrl);
        getInstance().getClient().markAsRead(channelUrl);
    }

    /**
     * Batched like markAsRead: only a flag is set, and the timer sends TPST later.
     */
    public static void typeStart() {
        if (DEBUG) System.out.println("SendBird TypeStart");
        getInstance().getClient().typeStart();
    }

    /**
     * Clears a pending start and sends TPEN at once, so typeStart followed by typeEnd before the
     * timer fires sends only TPEN.
     */
    public static void typeEnd() {
        if (DEBUG) System.out.println("SendBird TypeEnd");
        getInstance().getClient().typeEnd();
    }

    /**
     * Sends the FileInfo returned by uploadFile. Without a current channel or an open socket the
     * command is dropped, with no callback.
     */
    public static void sendFile(FileInfo uploadedFileInfo) {
        Channel channel = null;
        try {
            channel = getCurrentChannel();
        } catch (IOException e) {
            e.printStackTrace();
        }
        getInstance().getClient().cmdFile(uploadedFileInfo, channel);
    }

    public static void sendFile(FileInfo uploadedFileInfo, Channel channel) {
        getInstance().getClient().cmdFile(uploadedFileInfo, channel);
    }

    /**
     * Only the file is uploaded. Type, size and customField are not sent, but they are copied into
     * the FileInfo handed to the handler.
     */
    public static void uploadFile(File file, String type, int size, String customField, SendBirdFileUploadEventHandler handler) {
        getInstance().getClient().uploadFile(file, type, size, customField, handler);
    }

    public static void uploadProfileImage(File imageFile, SendBirdProfileUploadEventHandler handler) {
        getInstance().getClient().uploadProfileImage(imageFile, handler);
    }

    /**
     * One guest, with isGroup false.
     */
    public static void startMessaging(String guestId) {
        if (DEBUG) System.out.println("SendBird startMessaging with '" + guestId + "'");
        ArrayList<String> guestIds = new ArrayList<>();
        guestIds.add(guestId);

        getInstance().getClient().startMessaging(guestIds, false);
    }

    /**
     * One guest, but with isGroup true.
     */
    public static void startMessagingAsGroup(String guestId) {
        if (DEBUG) System.out.println("SendBird startMessaging with '" + guestId + "'");
        ArrayList<String> guestIds = new ArrayList<>();
        guestIds.add(guestId);

        getInstance().getClient().startMessaging(guestIds, true);
    }

    /**
     * Exactly one guest gives isGroup false, and any other size, zero included, gives true.
     * Example: {"a"} is sent with false, {"a","b"} with true.
     */
    public static void startMessaging(Collection<String> guestIds) {
        if (DEBUG) System.out.println("SendBird startMessaging with '" + guestIds.size() + "'");

        if (guestIds.size() == 1) {
            getInstance().getClient().startMessaging(guestIds, false);
        } else {
            getInstance().getClient().startMessaging(guestIds, true);
        }
    }

    /**
     * A success reaches the single-channel handler as onMessagingStarted, and a failure as error
     * 14050.
     */
    public static void joinMessaging(String messagingChannelUrl) {
        if (DEBUG) System.out.println("SendBird joinMessaging with '" + messagingChannelUrl + "'");
        getInstance().getClient().joinMessaging(messagingChannelUrl);
    }

    /**
     * Wraps the one guest in a list and uses the collection form.
     */
    public static void inviteMessaging(String messagingChannelUrl, String guestId) {
        if (DEBUG) System.out.println("SendBird inviteMessaging with '" + messagingChannelUrl + "'");
        ArrayList<String> guestIds = new ArrayList<>();
        guestIds.add(guestId);

        getInstance().getClient().inviteMessaging(messagingChannelUrl, guestIds);
    }

    public static void inviteMessaging(String messagingChannelUrl, Collection<String> guestIds) {
        if (DEBUG) System.out.println("SendBird inviteMessaging with '" + messagingChannelUrl + "'");
        getInstance().getClient().inviteMessaging(messagingChannelUrl, guestIds);
    }

    public static void endMessaging(String messagingChannelUrl) {
        if (DEBUG) System.out.println("SendBird endMessaging with '" + messagingChannelUrl + "'");
        getInstance().getClient().endMessaging(messagingChannelUrl);
    }

    public static void endAllMessaging() {
        if (DEBUG) System.out.println("SendBird endAllMessaging");
        getInstance().getClient().endAllMessaging();
    }

    public static void hideMessaging(String messagingChannelUrl) {
        if (DEBUG) System.out.println("SendBird hideMessaging with '" + messagingChannelUrl + "'");
        getInstance().getClient().hideMessaging(messagingChannelUrl);
    }

    public static void hideAllMessaging() {
        if (DEBUG) System.out.println("SendBird hideAllMessaging");
        getInstance().getClient().hideAllMessaging();
    }

    /**
     * Each query factory builds a new query from the current instance's client, so queries made
     * before logout were built from the client that logout replaced.
     */
    public static MessagingChannelListQuery queryMessagingChannelList() {
        return new MessagingChannelListQuery(getInstance().getClient());
    }

    public static MessagingUnreadCountQuery queryMessagingUnreadCount() {
        return new MessagingUnreadCountQuery(getInstance().getClient());
    }

    public static ChannelListQuery queryChannelList() {
        return new ChannelListQuery(getInstance().getClient());
    }

    public static ChannelListQuery queryChannelList(String query) {
        return new ChannelListQuery(getInstance().getClient()).setQuery(query);
    }

    public static MemberListQuery queryMemberList(String channelUrl, boolean onlineOnly) {
        return new MemberListQuery(getInstance().getClient(), channelUrl, onlineOnly);
    }

    @Deprecated
    public static OnlineMemberCountQuery queryOnlineMemberCount(String channelUrl) {
        return new OnlineMemberCountQuery(getInstance().getClient(), channelUrl);
    }

    public static MemberCountQuery queryMemberCount(String channelUrl) {
        return new MemberCountQuery(getInstance().getClient(), channelUrl);
    }

    public static UserListQuery queryUserList() {
        return new UserListQuery(getInstance().getClient());
    }
    public static ChannelMetaDataQuery queryChannelMetaData(String channelUrl) {
        return new ChannelMetaDataQuery(getInstance().getClient(), channelUrl);
    }
    public static ChannelMetaCounterQuery queryChannelMetaCounter(String channelUrl) {
        return new ChannelMetaCounterQuery(getInstance().getClient(), channelUrl);
    }
    public static MessageListQuery queryMessageList(String channelUrl) {
        return new MessageListQuery(getInstance().getClient(), channelUrl);
    }

    /**
     * The handler may be null; a success reports the messageId passed in.
     */
    public static void deleteMessage(long messageId, DeleteMessageHandler handler) {
        getInstance().getClient().messageDelete(messageId, handler);
    }

    /**
     * Wraps the id in a list; the handler's map is keyed by the ids that the response lists.
     */
    public static void checkUserExistence(String userId, UserExistenceHandler handler) {
        ArrayList<String> userIds = new ArrayList<>();
        userIds.add(userId);

        checkUserExistence(userIds, handler);
    }

    public static void checkUserExistence(Collection<String> userIds, UserExistenceHandler handler) {
        getInstance().getClient().checkUserExistence(userIds, handler);
    }

    /**
     * Registers the GCM token from the last LoginOption; an empty token is sent as given.
     */
    public static void registerPushToken(RegisterPushTokenHandler handler) {
        getInstance().getClient().registerPushToken(handler);
    }

    public static void unregisterCurrentDevicePushToken(UnregisterPushTokenHandler handler) {
        getInstance().getClient().unregisterCurrentDevicePushToken(handler);
    }

    /**
     * Removes the tokens of all the user's devices and takes no token argument.
     */
    public static void unregisterAllDevicesPushToken(UnregisterPushTokenHandler handler) {
        getInstance().getClient().unregisterAllDevicesPushToken(handler);
    }

    /**
     * Checks only the ranges: 0 to 23 for hours and 0 to 59 for minutes. A bad value posts a
     * SendBirdException with code 0 to the handler on the main thread and sends nothing. Example:
     * startHour 24 fails, while 22:00 to 07:00 passes, since start and end are never compared. The
     * timezone is passed on unchecked.
     */
    public static void setDoNotDisturb(boolean enable, int startHour, int startMin, int endHour, int endMin, String timezone, SetDoNotDisturbHandler handler) {
        if (startHour < 0 || startHour > 23 ||
            startMin < 0 || startMin > 59 ||
            endHour < 0 || endHour > 23 ||
            endMin < 0 || endMin > 59) {
            if (handler != null) {
                getInstance().getClient().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        SendBirdException e = new SendBirdException("Invalid parameters.", 0);
                        handler.onError(e);
                    }
                });
            }
            return;
        }
        getInstance().getClient().setDoNotDisturb(enable, startHour, startMin, endHour, endMin, timezone, handler);
    }

    /**
     * The client parses the reply into separate fields before calling the handler.
     */
    public static void getDoNotDisturb(GetDoNotDisturbHandler handler) {
        getInstance().getClient().getDoNotDisturb(handler);
    }

    /**
     * Login comes first when needed; a success calls onSuccess with no data.
     */
    public static void setPushPreference(String channelUrl, boolean enable, SetPushPreferenceHandler handler) {
        getInstance().getClient().setPushPreference(channelUrl, enable, handler);
    }

    /**
     * A success hands the handler one boolean read from the reply.
     */
    public static void getPushPreference(String channelUrl, GetPushPreferenceHandler handler) {
        getInstance().getClient().getPushPreference(channelUrl, handler);
    }

    /**
     * Shared by queryChannelListForUnity and nextChannelListForUnity. A new query replaces it, and
     * later pages continue from whichever query is stored.
     */
    private static ChannelListQuery unityChannelListQuery;
    /**
     * Sends Unity one page as {"has_next": bool, "channels": [...]}. Each channel is its own
     * toJson string wrapped as a JSON string, so the Unity side parses each entry a second time.
     * Failures send _OnError with 13000.
     */
    public static void queryChannelListForUnity(int limit){
        unityChannelListQuery = new ChannelListQuery(getInstance().getClient());
        unityChannelListQuery.setLimit(limit);
        unityChannelListQuery.next(new ChannelListQuery.ChannelListQueryResult() {
            @Override
            public void onResult(Collection<Channel> unmodifiableCollection) {
                if (DEBUG) System.out.println(sUnityResponder + ": QueryChannelList");

                JsonObject result = new JsonObject();
                JsonArray channels = new JsonArray();
                for (Channel channel : unmodifiableCollection) {
                    channels.add(new JsonPrimitive(channel.toJson()));
                }
                result.addProperty("has_next", unityChannelListQuery.hasNext());
                result.add("channels", channels);

                UnityPlayer.UnitySendMessage(sUnityResponder, "_OnQueryChannelList", new Gson().toJson(result));
            }

            @Override
            public void onError(Exception e) {
                if (DEBUG) System.out.println(sUnityResponder + ": QueryChannelList - OnError");
                UnityPlayer.UnitySendMessage(sUnityResponder, "_OnError", Integer.toString(13000));
            }
        });
    }

    /**
     * With no stored query or no further page, it answers at once with an empty page and has_next
     * false, without a request.
     */
    public static void nextChannelListForUnity(){
        if (unityChannelListQuery != null && unityChannelListQuery.hasNext()) {
            unityChannelListQuery.next(new ChannelListQuery.ChannelListQueryResult() {
                @Override
                public void onResult(Collection<Channel> unmodifiableCollection) {
                    if (DEBUG) System.out.println(sUnityResponder + ": QueryChannelList");

                    JsonObject result = new JsonObject();
                    JsonArray channels = new JsonArray();
                    for (Channel channel : unmodifiableCollection) {
                        channels.add(new JsonPrimitive(channel.toJson()));
                    }
                    result.addProperty("has_next", unityChannelListQuery.hasNext());
                    result.add("channels", channels);

                    UnityPlayer.UnitySendMessage(sUnityResponder, "_OnQueryChannelList", new Gson().toJson(result));
                }

                @Override
                public void onError(Exception e) {
                    if (DEBUG) System.out.println(sUnityResponder + ": QueryChannelList - OnError");
                    UnityPlayer.UnitySendMessage(sUnityResponder, "_OnError", Integer.toString(13000));
                }
            });
        } else {
            JsonObject result = new JsonObject();
            JsonArray channels = new JsonArray();
            result.addProperty("has_next", false);
            result.add("channels", channels);
            UnityPlayer.UnitySendMessage(sUnityResponder, "_OnQueryChannelList", new Gson().toJson(result));
        }
    }

    /**
     * Per-instance state: credentials, channel choice, the REST and socket clients, handlers,
     * timers and caches. Handlers are checked for null again inside each posted runnable, because
     * a setter can replace them between posting and running.
     */
    protected static class SendBirdClient {
        private String mAppId;
        /**
         * setChannelUrl and setChannelUrls keep mChannelUrl and mChannelUrls mutually exclusive.
         */
        private String mChannelUrl;
        private Set<String> mChannelUrls;
        /**
         * Set by a successful single-channel REST join and cleared by a multi-channel one.
         * cmdRead, the typing commands, the send helpers and the socket join on open all read it.
         */
        private Channel mChannel;

        /**
         * Multi-channel joins, keyed by channel id as a decimal string, the same key form
         * messageReceived uses to find the source channel.
         */
        private Hashtable<String, Channel> mChannels;
        /**
         * True from construction and after each setLoginInfo. Only a successful login clears it,
         * and every wrapper checks it before its REST call.
         */
        private boolean mLoginRequired;
        /**
         * Set by each channel choice; cleared after a REST join, or when no channel is chosen at
         * all.
         */
        private boolean mJoinRequired;
        /**
         * markAsRead and typeStart set these flags, and the timer's onTimeout consumes them;
         * disconnect clears both.
         */
        private boolean mMarkAsReadRequested;
        private boolean mTypeStartRequested;
        /**
         * Starts at Long.MAX_VALUE and is sent in the single-channel join. Any received command
         * whose JSON carries a larger "ts" raises it, so a reconnect rejoins from the newest time
         * seen: connect(1000), then a command with ts 1500, gives a rejoin at 1500. From
         * Long.MAX_VALUE it can never rise, and disconnect puts it back there.
         */
        private long mLastMessageTimestamp = Long.MAX_VALUE;
        /**
         * Newest timestamp per channel id (as a decimal string) from MESG, SYSM, FILE and BRDM in
         * multi-channel mode. On open each channel joins with its entry, or with Long.MAX_VALUE
         * when it has none.
         */
        private Hashtable<String, Long> mLastMessageTimestampTable;

        private String mUserId;
        private String mUserName;
        private String mUserImageUrl;
        private String mAccessToken;
        private String mGCMRegToken;
        private String mDeviceId;
        /**
         * Session key string taken from the "key" field of the login response.
         */
        private String mUserKey;
        /**
         * The server's view of the user from the last successful login. setLoginInfo leaves it in
         * place, so getCurrentUser keeps returning the previous user until the next login
         * completes.
         */
        private com.sendbird.android.User mCurrentUser;

        private WSClient mWSClient;
        private APIClient mAPIClient;

        /**
         * Bound to the main looper, so every handler callback in this class runs on the main
         * thread.
         */
        private Handler mUIThreadHandler;
        /**
         * Drives the batched READ and TPST sends; its onStop nulls this field.
         */
        private CountDownTimer mTimer;
        /**
         * Non-null while a reconnect is waiting; reconnect does not start a second one meanwhile.
         */
        private CountDownTimer mReconnectTimer;
        /**
         * Backoff in milliseconds: 3000 for the first retry, doubled after each one, and reset
         * together with reconnectCount when a socket opens. Five errors in a row schedule retries
         * after 3000, 6000, 12000, 24000 and 48000 ms; the sixth gives up with error 8000. Each
         * delay is capped at 300000 ms before use.
         */
        private int reconnectDelay = 3 * 1000;
        private int reconnectCount = 0;
        /**
         * Set when a connect reaches the socket step; the next connect call then disconnects
         * first, and disconnect clears it. Re-entries inside one connect chain happen before it is
         * set, so they do not disconnect.
         */
        private boolean disconnectBeforeConnect = false;

        /**
         * Messaging channels fetched for MCUP, keyed by channel id. A later message-only update
         * patches the cached object instead of fetching the whole channel.
         */
        private Hashtable<Long, MessagingChannel> mCachedMessagingChannels;

        private boolean mLoadingMessages;

        /**
         * Null until the first block list arrives; isUserBlocked answers false meanwhile.
         */
        private UserBlockList mUserBlockList;

        /**
         * If UserBlockList cannot build a list from the response, the previous list stays in
         * place.
         */
        private void resetUserBlockList(JsonElement response) {
            UserBlockList userBlockList = UserBlockList.build(response);
            if (userBlockList != null) {
                mUserBlockList = userBlockList;
            }
        }

        public void runOnUIThread(Runnable runnable) {
            mUIThreadHandler.post(runnable);
        }

        /**
         * The single-channel and multi-channel handlers exclude each other through their setters;
         * the notification handler and the two system-event handlers are set independently.
         */
        private SendBirdEventHandler mSendBirdEventHandler;
        private SendBirdMultiChannelEventHandler mSendBirdMultiChannelEventHandler;
        private SendBirdNotificationHandler mSendBirdNotificationHandler;
        private SendBirdSystemEventHandler mSendBirdSystemEventHandler;
        private SendBirdMultiChannelSystemEventHandler mSendBirdMultiChannelSystemEventHandler;

        /**
         * Creates the REST client, the main-thread handler, the tables and the timer, and starts
         * the timer at once, so batched requests can be flushed as soon as a socket exists.
         */
        protected SendBirdClient(String appId) {
            mAppId = appId;

            mAPIClient = new APIClient(mAppId);

            mLoginRequired = true;
            mJoinRequired = true;
            mUIThreadHandler = new Handler(Looper.getMainLooper());
            mCachedMessagingChannels = new Hashtable<>();
            mChannels = new Hashtable<>();
            mLastMessageTimestampTable = new Hashtable<>();

            mTimer = new CountDownTimer(1000, 50, true);
            mTimer.setEventHandler(new CountDownTimer.CountDownTimerEventHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onStop() {
                    mTimer = null;
                }

                @Override
                public void onTimeout() {
                    // Each flag is cleared before its send, and send returns false without queuing
                    // when the socket is not open, so a request made while disconnected is lost
                    // rather than sent later. READ goes before TPST when both are pending.
                    if (mMarkAsReadRequested) {
                        mMarkAsReadRequested = false;
                        cmdRead();
                    }
                    if (mTypeStartRequested) {
                        mTypeStartRequested = false;
                        cmdTypeStart();
                    }
                }

                @Override
                public void onTick(int timeout, int elapsed) {
                }
            });
            mTimer.start();
        }

        /**
         * Clears the multi-channel handler, so at most one of the two is set.
         */
        public void setEventHandler(SendBirdEventHandler handler) {
            mSendBirdEventHandler = handler;
            mSendBirdMultiChannelEventHandler = null;
        }

        public void setMultiChannelEventHandler(SendBirdMultiChannelEventHandler handler) {
            mSendBirdEventHandler = null;
            mSendBirdMultiChannelEventHandler = handler;
        }

        /**
         * Marks a join as required even for the url already joined, so the next connect joins
         * again over REST.
         */
        public void setChannelUrl(String channelUrl) {
            mChannelUrl = channelUrl;
            mJoinRequired = true;
            mChannelUrls = null;
        }

        public String getChannelUrl() {
            return mChannelUrl;
        }

        /**
         * Because of the HashSet copy, the join order does not follow the list's order.
         */
        public void setChannelUrls(List<String> channelUrls) {
            mChannelUrls = new HashSet<>(channelUrls);
            mJoinRequired = true;
            mChannelUrl = null;
        }

        /**
         * Returns a fresh copy, so callers cannot change the stored set through it.
         */
        public ArrayList<String> getChannelUrls() {
            return new ArrayList<>(mChannelUrls);
        }

        /**
         * Copies every field and marks login as required, without clearing the current user, the
         * session key or the channel choice. The next operation that needs a login sends these
         * values.
         */
        public void setLoginInfo(LoginOption loginOption, String deviceId) {
            mUserId = loginOption.getUserId();
            mUserName = loginOption.getUserName();
            mUserImageUrl = loginOption.getImageUrl();
            mAccessToken = loginOption.getAccessToken();
            mGCMRegToken = loginOption.getGcmRegToken();
            mDeviceId = deviceId;
            mLoginRequired = true;
        }

        protected void clearLoginInfo() {
        }

        public String getAppId() {
            return mAppId;
        }

        public String getUserId() {
            return mUserId;
        }

        public String getUserName() {
            return mUserName;
        }

        com.sendbird.android.User getCurrentUser() {
            return mCurrentUser;
        }

        /**
         * The static send helpers catch this exception and carry on with a null channel.
         */
        public Channel getCurrentChannel() throws IOException {
            if (mChannel == null) {
                throw new IOException("Not connected.");
            }
            return mChannel;
        }

        /**
         * Lists the joined channels in the Hashtable's key order, not the order in which they were
         * joined; throws IOException when none are joined.
         */
        public ArrayList<Channel> getCurrentChannels() throws IOException {
            if(mChannels == null || mChannels.size() == 0) throw new IOException("Not connected.");
            Set<String> channelIds = mChannels.keySet();
            ArrayList<Channel> currentChannelList = new ArrayList<Channel>();
            Channel channel = null;
            for(String id : channelIds) {
                channel = mChannels.get(id);
                currentChannelList.add(channel);
            }

            if(currentChannelList.size()==0) throw new IOException("Not connected.");
            return currentChannelList;
        }

        public void channelList(int page, String query, int limit, APIClient.APIClientEventHandler handler) {
            mAPIClient.channelList(page, query, limit, handler);
        }

        public void memberList(String channelUrl, boolean onlineOnly, APIClient.APIClientEventHandler handler) {
            mAPIClient.memberList(channelUrl, onlineOnly, handler);
        }
        /**
         * This is the lazy-login pattern the wrappers below share. While login is required, it
         * logs in and, on success, calls itself again with the same arguments; that call now
         * reaches APIClient because login cleared mLoginRequired before answering. A login failure
         * goes straight to the handler on the login callback's thread, not the main thread, so the
         * handler must not be null.
         */
        public void channelMetaDataSet(final String channelUrl, final Map<String, String> data, final APIClient.APIClientEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onResult(json, e);
                            return;
                        }
                        channelMetaDataSet(channelUrl, data, handler);
                    }
                });
                return;
            }
            mAPIClient.channelMetaDataSet(channelUrl, data, handler);
        }

        /**
         * Same login-then-retry as channelMetaDataSet; the key collection is passed unchanged to
         * APIClient.
         */
        public void channelMetaDataGet(final String channelUrl, final Collection<String> keys, final APIClient.APIClientEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onResult(json, e);
                            return;
                        }
                        channelMetaDataGet(channelUrl, keys, handler);
                    }
                });
                return;
            }
            mAPIClient.channelMetaDataGet(channelUrl, keys, handler);
        }

        /**
         * Same pattern; the keys go unchanged to channelMetaDataDelete.
         */
        public void channelMetaDataDelete(final String channelUrl, final Collection<String> keys, final APIClient.APIClientEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onResult(json, e);
                            return;
                        }
                        channelMetaDataDelete(channelUrl, keys, handler);
                    }
                });
                return;
            }
            mAPIClient.channelMetaDataDelete(channelUrl, keys, handler);
        }

        /**
         * Counter values are Integers; otherwise this follows the same pattern as
         * channelMetaDataSet.
         */
        public void channelMetaCounterSet(final String channelUrl, final Map<String, Integer> data, final APIClient.APIClientEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onResult(json, e);
                            return;
                        }
                        channelMetaCounterSet(channelUrl, data, handler);
                    }
                });
                return;
            }
            mAPIClient.channelMetaCounterSet(channelUrl, data, handler);
        }

        /**
         * Same pattern, reading the counters for the given keys.
         */
        public void channelMetaCounterGet(final String channelUrl, final Collection<String> keys, final APIClient.APIClientEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onResult(json, e);
                            return;
                        }
                        channelMetaCounterGet(channelUrl, keys, handler);
                    }
                });
                return;
            }
            mAPIClient.channelMetaCounterGet(channelUrl, keys, handler);
        }

        /**
         * Same pattern; the keys go unchanged to channelMetaCounterDelete.
         */
        public void channelMetaCounterDelete(final String channelUrl, final Collection<String> keys, final APIClient.APIClientEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onResult(json, e);
                            return;
                        }
                        channelMetaCounterDelete(channelUrl, keys, handler);
                    }
                });
                return;
            }
            mAPIClient.channelMetaCounterDelete(channelUrl, keys, handler);
        }

        /**
         * Takes a map from counter key to Integer amount, passed to APIClient as given; the
         * decrease method takes the same shape.
         */
        public void channelMetaCounterIncrease(final String channelUrl, final Map<String, Integer> data, final APIClient.APIClientEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onResult(json, e);
                            return;
                        }
                        channelMetaCounterIncrease(channelUrl, data, handler);
                    }
                });
                return;
            }
            mAPIClient.channelMetaCounterIncrease(channelUrl, data, handler);
        }

        /**
         * Mirror of channelMetaCounterIncrease, with the same login handling.
         */
        public void channelMetaCounterDecrease(final String channelUrl, final Map<String, Integer> data, final APIClient.APIClientEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onResult(json, e);
                            return;
                        }
                        channelMetaCounterDecrease(channelUrl, data, handler);
                    }
                });
                return;
            }
            mAPIClient.channelMetaCounterDecrease(channelUrl, data, handler);
        }

        /**
         * Kept for the deprecated query; memberCount below follows the same pattern.
         */
        @Deprecated
        public void onlineMemberCount(final String channelUrl, final APIClient.APIClientEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onResult(json, e);
                            return;
                        }
                        onlineMemberCount(channelUrl, handler);
                    }
                });
                return;
            }
            mAPIClient.onlineMemberCount(channelUrl, handler);
        }

        /**
         * Same login-then-retry; the raw JSON reaches the caller's handler.
         */
        public void memberCount(final String channelUrl, final APIClient.APIClientEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onResult(json, e);
                            return;
                        }
                        memberCount(channelUrl, handler);
                    }
                });
                return;
            }
            mAPIClient.memberCount(channelUrl, handler);
        }

        /**
         * The token, page, limit and optional user id list all reach APIClient unchanged.
         */
        public void userList(final String token,  final int page, final int limit, final List<String> userIds, final APIClient.APIClientEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onResult(json, e);
                            return;
                        }
                        userList(token, page, limit, userIds , handler);
                    }
                });
                return;
            }
            mAPIClient.userList(token, page, limit, userIds , handler);
        }

        /**
         * Logs in first when needed; parsing the count is left to the caller's handler.
         */
        public void messagingUnreadCount(final APIClient.APIClientEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onResult(json, e);
                            return;
                        }
                        messagingUnreadCount(handler);
                    }
                });
                return;
            }
            mAPIClient.messagingUnreadCount(handler);
        }

        /**
         * showEmpty is passed through along with the paging values.
         */
        public void messagingList_v3(final String token, final int page, final int limit, final boolean showEmpty, final APIClient.APIClientEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onResult(json, e);
                            return;
                        }
                        messagingList_v3(token, page, limit, showEmpty, handler);
                    }
                });
                return;
            }
            mAPIClient.messagingList_v3(token, page, limit, showEmpty, handler);
        }

        /**
         * No login step comes before the cancel.
         */
        public void messagingListCancel() {
            mAPIClient.messagingListCancel();
        }

        /**
         * prevLimit, nextLimit and include are passed through unchanged, and the raw JSON reaches
         * the caller's handler.
         */
        public void messageList(final String channelUrl, final long messageTimestamp, final int prevLimit, final int nextLimit, final boolean include, final APIClient.APIClientEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onResult(json, e);
                            return;
                        }
                        messageList(channelUrl, messageTimestamp, prevLimit, nextLimit, include, handler);
                    }
                });
                return;
            }
            mAPIClient.messageList(channelUrl, messageTimestamp, prevLimit, nextLimit, include, handler);
        }

        /**
         * Both timestamps are passed unchanged; the login failure path is the same as in the other
         * wrappers.
         */
        public void messageListByTimestamp(final String channelUrl, final long timestamp1, final long timestamp2, final APIClient.APIClientEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onResult(json, e);
                            return;
                        }
                        messageListByTimestamp(channelUrl, timestamp1, timestamp2, handler);
                    }
                });
                return;
            }
            mAPIClient.messageListByTimestamp(channelUrl, timestamp1, timestamp2, handler);
        }

        /**
         * Unlike the earlier wrappers, this one accepts a null handler and posts both the login
         * failure and the REST outcome to the main thread. A success reports the id passed in, not
         * one read from the response.
         */
        public void messageDelete(final long messageId, final DeleteMessageHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, final SendBirdException e) {
                        if (e != null) {
                            if (handler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.onError(e);
                                    }
                                });
                            }
                            return;
                        }
                        messageDelete(messageId, handler);
                    }
                });
                return;
            }
            mAPIClient.messageDelete(messageId, new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(JsonElement json, final SendBirdException e) {
                    if (handler != null) {
                        SendBirdClient.this.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (e != null) {
                                    handler.onError(e);
                                } else {
                                    handler.onSuccess(messageId);
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Same shape as messageDelete, plus parsing. The response object's keys are user ids, and
         * each one maps to a model User (the imported class, not com.sendbird.android.User) when
         * its value is a non-empty object, or to null otherwise. Example: {"a":{...},"b":{}} gives
         * a→User and b→null. An id the response leaves out gets no key, and a non-object response
         * gives an empty map.
         */
        public void checkUserExistence(final Collection<String> userIds, final UserExistenceHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, final SendBirdException e) {
                        if (e != null) {
                            if (handler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.onError(e);
                                    }
                                });
                            }
                            return;
                        }
                        checkUserExistence(userIds, handler);
                    }
                });
                return;
            }
            mAPIClient.checkUserExistence(userIds, new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(final JsonElement json, final SendBirdException e) {
                    if (handler != null) {
                        SendBirdClient.this.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (e != null) {
                                    handler.onError(e);
                                } else {
                                    final Map<String, User> result = new HashMap<>();

                                    if (json != null && json.isJsonObject()) {
                                        final JsonObject obj = json.getAsJsonObject();

                                        for (Map.Entry<String, JsonElement> element: obj.entrySet()) {
                                            String userId = element.getKey();
                                            JsonElement profile = element.getValue();
                                            User user = null;
                                            if (profile != null && profile.isJsonObject() && !profile.getAsJsonObject().entrySet().isEmpty()) {
                                                user = User.build(profile);
                                            }
                                            result.put(userId, user);
                                        }
                                    }
                                    handler.onSuccess(result);
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Single-channel mode. A login failure reports its own code, a REST failure reports 16000,
         * and a success builds the channel from the response for onChannelLeft. Nothing here
         * changes mChannel or mChannelUrl, so a later connect joins the same channel again.
         */
        public void leave(final String channelUrl) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, final SendBirdException e) {
                        if (e != null) {
                            if (mSendBirdEventHandler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSendBirdEventHandler != null) {
                                            mSendBirdEventHandler.onError(e.getCode());
                                        }
                                    }
                                });
                            }
                            return;
                        }
                        leave(channelUrl);
                    }
                });
                return;
            }
            mAPIClient.channelLeave(channelUrl, new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(JsonElement json, final SendBirdException e) {
                    if (e != null) {
                        e.printStackTrace();
                        System.err.println("Fail to leave: " + e.getMessage());
                        if (mSendBirdEventHandler != null) {
                            SendBirdClient.this.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdEventHandler != null) {
                                        mSendBirdEventHandler.onError(16000);
                                    }
                                }
                            });
                        }
                        return;
                    }

                    final Channel channel = Channel.build(json);
                    if (mSendBirdEventHandler != null) {
                        SendBirdClient.this.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSendBirdEventHandler != null) {
                                    mSendBirdEventHandler.onChannelLeft(channel);
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Multi-channel counterpart. Both kinds of failure report the exception's own code, and a
         * success response is read as a JSON array of channels only when a multi-channel handler
         * is set.
         */
        public void leave(final ArrayList<String> channelUrls) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, final SendBirdException e) {
                        if (e != null) {
                            if (mSendBirdMultiChannelEventHandler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSendBirdMultiChannelEventHandler != null) {
                                            mSendBirdMultiChannelEventHandler.onMultiChannelError(e.getCode());
                                        }
                                    }
                                });
                            }
                            return;
                        }
                        leave(channelUrls);
                    }
                });
                return;
            }
            mAPIClient.channelLeave(channelUrls, new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(JsonElement json, final SendBirdException e) {
                    if (e != null) {
                        e.printStackTrace();
                        System.err.println("Fail to leave: " + e.getMessage());
                        if (mSendBirdMultiChannelEventHandler != null) {
                            SendBirdClient.this.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdMultiChannelEventHandler != null) {
                                        mSendBirdMultiChannelEventHandler.onMultiChannelError(e.getCode());
                                    }
                                }
                            });
                        }
                        return;
                    }

                    if (mSendBirdMultiChannelEventHandler != null) {

                        JsonArray jsonarray = json.getAsJsonArray();

                        final ArrayList<Channel> channels = new ArrayList<Channel>();
                        Channel channel = null;
                        for (JsonElement jsonObj : jsonarray) {
                            channel = Channel.build(jsonObj);
                            channels.add(channel);
                        }

                        SendBirdClient.this.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSendBirdMultiChannelEventHandler != null) {
                                    mSendBirdMultiChannelEventHandler.onMultiChannelLeft(channels);
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Sends the stored credentials as a guest login. On failure the error goes to the handler
         * and nothing changes. On success the session key, current user and block list are taken
         * from the response, and mLoginRequired is cleared before the handler runs; that order
         * lets each wrapper's retry reach APIClient instead of logging in again.
         */
        public void login(final APIClient.APIClientEventHandler handler) {
            mAPIClient.guestLogin(mUserId, mUserName, mUserImageUrl, mAccessToken, mGCMRegToken, mDeviceId, new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(JsonElement json, SendBirdException e) {
                    if (e != null) {
                        e.printStackTrace();
                        System.err.println("Fail to login: " + e.getMessage());
                        if (handler != null) {
                            handler.onResult(json, e);
                        }
                        return;
                    }
                    // The response must be an object with a "key" string and a "user" element; the
                    // block list is built from the whole object.
                    mUserKey = json.getAsJsonObject().get("key").getAsString();
                    mCurrentUser = new com.sendbird.android.User(json.getAsJsonObject().get("user"));
                    resetUserBlockList(json.getAsJsonObject());
                    mLoginRequired = false;
                    // The session starts: its Authentication refreshes it while it lasts.
                    SocketManager.getInstance().setAuthentication(new Authentication(mAccessToken));
                    // The messages left pending or failed by an earlier run come back; those
                    // registered for resending are resent once connected. The cached channels
                    // come back too, for collections that load from the cache. The cache holds
                    // one user's data: another user's login empties it first.
                    if (isUsingLocalCaching()) {
                        // Example: cached id "u1" and a login as "u1" keeps everything (NONE); a
                        // login as "u2" clears the database and memory, then stores "u2". mUserId
                        // must be non-null here.
                        clearCache(sApplicationContext, mUserId.equals(LocalCachePrefs.getString("KEY_CACHED_USER_ID")) ? ClearCache.NONE : ClearCache.DB_AND_MEMORY);
                        LocalCachePrefs.putString("KEY_CACHED_USER_ID", mUserId);
                    }
                    MessageDataSource.getInstance().loadAllLocalMessages();
                    ChannelDataSource.getInstance().loadAll();
                    MessageAutoResender.INSTANCE.loadAutoResendRegisteredMessages();
                    if (handler != null) {
                        handler.onResult(json, e);
                    }
                }
            });
        }

        /**
         * Each asynchronous step calls connect again with the same timestamp and skips the steps
         * already done. For a new client after join("c"): connect(t) logs in, then connect(t)
         * joins c over REST, then connect(t) opens the socket.
         */
        private void connect(final long messageTimestamp) {
            if (disconnectBeforeConnect) {
                disconnect();
            }

            // A login failure is reported, with the exception's code, to whichever of the two
            // event handlers is set.
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, final SendBirdException e) {
                        if (e != null) {
                            if (mSendBirdEventHandler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSendBirdEventHandler != null) {
                                            mSendBirdEventHandler.onError(e.getCode());
                                        }
                                    }
                                });
                            }
                            if (mSendBirdMultiChannelEventHandler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSendBirdMultiChannelEventHandler != null) {
                                            mSendBirdMultiChannelEventHandler.onMultiChannelError(e.getCode());
                                        }
                                    }
                                });
                            }
                            return;
                        }
                        connect(messageTimestamp);
                    }
                });
                return;
            }
            //If we should join one or multiple channels, then get the channel/channels and connect again once joined
            if (mJoinRequired) {
                // 1. Join Channel
                if (mChannelUrl != null && mChannelUrl.length() > 0) {
                    // On failure mJoinRequired stays true, so the next connect tries the join
                    // again; the handler gets 11000.
                    mAPIClient.channelJoin(mChannelUrl, new APIClient.APIClientEventHandler() {
                        @Override
                        public void onResult(JsonElement json, SendBirdException e) {
                            if (e != null) {
                                e.printStackTrace();
                                System.err.println("Fail to get channel info: " + e.getMessage());
                                if (mSendBirdEventHandler != null) {
                                    SendBirdClient.this.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mSendBirdEventHandler != null) {
                                                mSendBirdEventHandler.onError(11000);
                                            }
                                        }
                                    });
                                }
                                return;
                            }
                            // mChannels keeps any earlier multi-channel entries, but onOpen checks
                            // mChannel first, so only this channel is joined on the socket.
                            mChannel = Channel.build(json);
                            mJoinRequired = false;
                            connect(messageTimestamp);
                        }
                    });
                    return;
                } else if (mChannelUrls != null && mChannelUrls.size() > 0) {
                    // The set is copied into a list for the request; a failure reports 11000 to
                    // the multi-channel handler.
                    mAPIClient.channelMultiJoin(new ArrayList<>(mChannelUrls), new APIClient.APIClientEventHandler() {
                        @Override
                        public void onResult(JsonElement json, SendBirdException e) {
                            if (e != null) {
                                e.printStackTrace();
                                System.err.println("Fail to get channel info: " + e.getMessage());
                                if (mSendBirdMultiChannelEventHandler != null) {
                                    SendBirdClient.this.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mSendBirdMultiChannelEventHandler != null) {
                                                mSendBirdMultiChannelEventHandler.onMultiChannelError(11000);
                                            }
                                        }
                                    });
                                }
                                return;
                            }

                            // A successful multi-join response must be a JSON array of channels;
                            // they replace the single channel and the previous channel map.
                            JsonArray jsonarray = json.getAsJsonArray();
                            // A successful multi-join clears the single channel, so
                            // getCurrentChannel throws and cmdRead and the typing commands do
                            // nothing in this mode.
                            mChannel = null;
                            mChannels.clear();

                            Channel channel = null;
                            for (JsonElement jsonObj : jsonarray) {

                                channel = Channel.build(jsonObj);
                                // The key is the id's decimal string, matching the lookups in
                                // messageReceived and onOpen.
                                mChannels.put(Long.valueOf(channel.getId()).toString(), channel);
                                mLastMessageTimestampTable.clear();
                            }

                            mJoinRequired = false;
                            connect(messageTimestamp);
                        }
                    });
                    return;
                } else {
                    // With no channel chosen, the socket still opens; onOpen then sends only LOGI
                    // and reports no connect event.
                    mChannel = null;
                    mChannels.clear();
                    mJoinRequired = false;
                }
            }
            // Set just before the socket step, so that the next public connect tears this socket
            // down first.
            disconnectBeforeConnect = true;

            // The single-channel join on open uses this value; received timestamps can raise it
            // before a reconnect.
            mLastMessageTimestamp = messageTimestamp;

            startWSClient(false);
        }

        /**
         * Schedules startWSClient(true) after the delay, unless a reconnect is already waiting, so
         * errors arriving together do not stack retries; the ticks are only logged.
         */
        private void reconnect(int delay) {
            if (mReconnectTimer == null) {
                mReconnectTimer = new CountDownTimer(delay, 1000);
                mReconnectTimer.setEventHandler(new CountDownTimer.CountDownTimerEventHandler() {
                    @Override
                    public void onStart() {
                        if (DEBUG) System.out.println("ReconnectTimer start.");
                    }

                    @Override
                    public void onStop() {
                        // When disconnect stops the timer, nulling the field here lets a later
                        // error schedule a new retry.
                        mReconnectTimer = null;
                        if (DEBUG) System.out.println("ReconnectTimer stop.");
                    }

                    @Override
                    public void onTimeout() {
                        if (DEBUG) System.out.println("ReconnectTimer end. Try to reconnect...");
                        // Cleared before the socket starts, so an error from the new socket can
                        // schedule the next retry.
                        mReconnectTimer = null;
                        // reconnecting=true makes onOpen rejoin without calling onConnect or
                        // onMultiChannelConnect again.
                        startWSClient(true);
                    }

                    @Override
                    public void onTick(int timeout, int elapsed) {
                        if (DEBUG) System.out.println("ReconnectTimer Tick. " + (timeout - elapsed));
                    }
                });
                mReconnectTimer.start();
            } else {
                if (DEBUG) System.out.println("Reconnecting to SendBird in progress.");
            }
        }

        /**
         * Parses one socket frame and returns the kind of event handed to the single-channel
         * handler, or None. MESG, SYSM and FILE go to the single-channel handler when one is set
         * and return at once; otherwise they update the per-channel timestamp and go to the
         * multi-channel handler. BRDM goes to both and always updates the table. READ and typing
         * reach only the single-channel handler; MCUP, MTIO, UBUP and SYEV return None.
         */
        private SendBirdDataType messageReceived(String data, boolean greeting) {
            if (DEBUG) System.out.println(data);

            Command cmd = Command.parse(data);
            // The newer layer sees every command too: LOGI answers, acks and its own events.
            SocketManager.getInstance().onCommandReceived(cmd);

            // Any command whose JSON object has "ts" can raise mLastMessageTimestamp, whatever its
            // type; non-object payloads are skipped.
            if (cmd.getJsonElement().isJsonObject() && cmd.getJsonElement().getAsJsonObject().has("ts")) {
                long msgTs = cmd.getJsonElement().getAsJsonObject().get("ts").getAsLong();
                if (msgTs > mLastMessageTimestamp) {
                    mLastMessageTimestamp = msgTs;
                }
            }

            // MESG
            if (cmd.getCommand().equals("MESG")) {
                // A message the model cannot build falls through to None, with no callback.
                final Message msg = Message.build(cmd.getJsonElement(), greeting);
                if (msg != null) {
                    if (mSendBirdEventHandler != null) {
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSendBirdEventHandler != null) {
                                    // Soft-muted messages reach onMutedMessageReceived instead of
                                    // onMessageReceived.
                                    if (msg.isSoftMuted()) {
                                        mSendBirdEventHandler.onMutedMessageReceived(msg);
                                    } else {
                                        mSendBirdEventHandler.onMessageReceived(msg);
                                    }
                                }
                            }
                        });
                        return SendBirdDataType.Message;
                    }

                    // Keeps the newest timestamp per channel. With 500 stored, 400 leaves it and
                    // 700 replaces it; an absent key takes the first value seen.
                    String key = Long.valueOf(msg.getChannelId()).toString();
                    if (mLastMessageTimestampTable.get(key) == null || msg.getTimestamp() > mLastMessageTimestampTable.get(key)) {
                        mLastMessageTimestampTable.put(key, msg.getTimestamp());
                    }
                    if (mSendBirdMultiChannelEventHandler != null) {
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSendBirdMultiChannelEventHandler != null) {
                                    // Looked up when the runnable runs on the main thread; a
                                    // message from a channel no longer in mChannels arrives with a
                                    // null channel.
                                    Channel fromChannel = mChannels.get(Long.valueOf(msg.getChannelId()).toString());
                                    if (msg.isSoftMuted()) {
                                        mSendBirdMultiChannelEventHandler.onMultiChannelMutedMessageReceived(fromChannel, msg);
                                    } else {
                                        mSendBirdMultiChannelEventHandler.onMultiChannelMessageReceived(fromChannel, msg);
                                    }
                                }
                            }
                        });
                        return SendBirdDataType.Message;
                    }
                }
            }

            // SYSM
            else if (cmd.getCommand().equals("SYSM")) {
                final SystemMessage msg = SystemMessage.build(cmd.getJsonElement(), greeting);
                if (msg != null) {
                    if (mSendBirdEventHandler != null) {
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSendBirdEventHandler != null) {
                                    mSendBirdEventHandler.onSystemMessageReceived(msg);
                                }
                            }
                        });
                        return SendBirdDataType.SystemMessage;
                    }

                    String key = Long.valueOf(msg.getChannelId()).toString();
                    if (mLastMessageTimestampTable.get(key) == null || msg.getTimestamp() > mLastMessageTimestampTable.get(key)) {
                        mLastMessageTimestampTable.put(key, msg.getTimestamp());
                    }
                    if (mSendBirdMultiChannelEventHandler != null) {
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSendBirdMultiChannelEventHandler != null) {
                                    Channel fromChannel = mChannels.get(Long.valueOf(msg.getChannelId()).toString());
                                    mSendBirdMultiChannelEventHandler.onMultiChannelSystemMessageReceived(fromChannel, msg);
                                }
                            }
                        });
                        return SendBirdDataType.SystemMessage;
                    }
                }
            }

            // FILE
            else if (cmd.getCommand().equals("FILE")) {
                final FileLink fileLink = FileLink.build(cmd.getJsonElement(), greeting);
                if (fileLink != null) {
                    if (mSendBirdEventHandler != null) {
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSendBirdEventHandler != null) {
                                    if (fileLink.isSoftMuted()) {
                                        mSendBirdEventHandler.onMutedFileReceived(fileLink);
                                    } else {
                                        mSendBirdEventHandler.onFileReceived(fileLink);
                                    }
                                }
                            }
                        });
                        return SendBirdDataType.FileLink;
                    }

                    String key = Long.valueOf(fileLink.getChannelId()).toString();
                    if (mLastMessageTimestampTable.get(key) == null || fileLink.getTimestamp() > mLastMessageTimestampTable.get(key)) {
                        mLastMessageTimestampTable.put(key, fileLink.getTimestamp());
                    }
                    if (mSendBirdMultiChannelEventHandler != null) {
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSendBirdMultiChannelEventHandler != null) {
                                    Channel fromChannel = mChannels.get(Long.valueOf(fileLink.getChannelId()).toString());
                                    mSendBirdMultiChannelEventHandler.onMultiChannelFileReceived(fromChannel, fileLink);
                                }
                            }
                        });
                        return SendBirdDataType.FileLink;
                    }
                }
            }

            // BRDM
            else if (cmd.getCommand().equals("BRDM")) {
                // Unlike MESG, a broadcast reaches both handlers and updates the table even in
                // single-channel mode. BroadcastMessage is returned whenever the model is built,
                // with or without a handler.
                final BroadcastMessage msg = BroadcastMessage.build(cmd.getJsonElement(), greeting);
                if (msg != null) {
                    if (mSendBirdEventHandler != null) {
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSendBirdEventHandler != null) {
                                    mSendBirdEventHandler.onBroadcastMessageReceived(msg);
                                }
                            }
                        });
                    }

                    String key = Long.valueOf(msg.getChannelId()).toString();
                    if (mLastMessageTimestampTable.get(key) == null || msg.getTimestamp() > mLastMessageTimestampTable.get(key)) {
                        mLastMessageTimestampTable.put(key, msg.getTimestamp());
                    }

                    if (mSendBirdMultiChannelEventHandler != null) {
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSendBirdMultiChannelEventHandler != null) {
                                    Channel fromChannel = mChannels.get(Long.valueOf(msg.getChannelId()).toString());
                                    mSendBirdMultiChannelEventHandler.onMultiChannelBroadcastMessageReceived(fromChannel, msg);
                                }
                            }
                        });
                    }

                    return SendBirdDataType.BroadcastMessage;
                }
            }

            // READ
            else if (cmd.getCommand().equals("READ")) {
                // Read receipts have no multi-channel path; without a single-channel handler they
                // are ignored and None is returned.
                final ReadStatus msg = ReadStatus.build(cmd.getJsonElement());
                if (msg != null) {
                    if (mSendBirdEventHandler != null) {
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSendBirdEventHandler != null) {
                                    mSendBirdEventHandler.onReadReceived(msg);
                                }
                            }
                        });
                        return SendBirdDataType.ReadStatus;
                    }
                }
            }

            // TPST, TPEN
            else if (cmd.getCommand().equals("TPST") || cmd.getCommand().equals("TPEN")) {
                // The command name is copied into a final local so that the posted runnables can
                // tell start from end.
                final String command = cmd.getCommand();
                final TypeStatus msg = TypeStatus.build(cmd.getJsonElement());
                if (msg != null) {
                    if (mSendBirdEventHandler != null) {
                        if (command.equals("TPST")) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdEventHandler != null) {
                                        mSendBirdEventHandler.onTypeStartReceived(msg);
                                    }
                                }
                            });
                            return SendBirdDataType.StartTyping;
                        } else {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdEventHandler != null) {
                                        mSendBirdEventHandler.onTypeEndReceived(msg);
                                    }
                                }
                            });
                            return SendBirdDataType.EndTyping;
                        }
                    }
                }
            }

            // MCUP
            else if (cmd.getCommand().equals("MCUP")) {
                // Handled only while a notification handler is registered. Every update fetches
                // from REST: a light fetch when the channel is cached and the update concerns
                // messages, a full fetch otherwise.
                if (mSendBirdNotificationHandler != null && mAPIClient != null) {
                    final InternalModel.MessagingChannelUpdate messagingChannelUpdate = InternalModel.MessagingChannelUpdate.build(cmd.getJsonElement());
                    final boolean hasCachedMessagingChannel = mCachedMessagingChannels.containsKey(messagingChannelUpdate.getChannelId());

                    if (messagingChannelUpdate.isMessageUpdate() && hasCachedMessagingChannel) {
                        // The cached object is patched in place and passed to the handler, so on
                        // this path the app receives the same instance for a channel each time.
                        final MessagingChannel messagingChannel = mCachedMessagingChannels.get(messagingChannelUpdate.getChannelId());
                        // The callback reads "last_message" as a string and "unread_message_count"
                        // as an int from the response object.
                        mAPIClient.messagingInfoMessageOnly(messagingChannelUpdate.getChannelId(), new APIClient.APIClientEventHandler() {
                            @Override
                            public void onResult(JsonElement json, SendBirdException e) {
                                if (e != null) {
                                    e.printStackTrace();
                                    System.err.println("Fail to load messaging channel: " + e.getMessage());
                                    return;
                                }

                                // Update properties of cached messaging channel
                                messagingChannel.updateLastMessage(json.getAsJsonObject().get("last_message").getAsString());
                                messagingChannel.updateUnreadMessageCount(json.getAsJsonObject().get("unread_message_count").getAsInt());

                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSendBirdNotificationHandler != null) {
                                            mSendBirdNotificationHandler.onMessagingChannelUpdated(messagingChannel);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        mAPIClient.messagingInfo(messagingChannelUpdate.getChannelId(), new APIClient.APIClientEventHandler() {
                            @Override
                            public void onResult(JsonElement json, SendBirdException e) {
                                if (e != null) {
                                    e.printStackTrace();
                                    System.err.println("Fail to load messaging channel: " + e.getMessage());
                                    return;
                                }
                                final MessagingChannel messagingChannel = MessagingChannel.build(json);

                                // Stores or replaces the cached channel under its id, so the next
                                // message-only update for it takes the light path.
                                mCachedMessagingChannels.put(messagingChannel.getId(), messagingChannel);

                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Notify only if the channel has messages since joining
                                        if (mSendBirdNotificationHandler != null && messagingChannel.getMessageCountSinceJoined() > 0) {
                                            mSendBirdNotificationHandler.onMessagingChannelUpdated(messagingChannel);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }

            // MTIO
            else if (cmd.getCommand().equals("MTIO")) {
                // Built only while a notification handler is registered, and posted to it on the
                // main thread.
                if (mSendBirdNotificationHandler != null) {
                    final Mention mention = Mention.build(cmd.getJsonElement());
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mSendBirdNotificationHandler != null) {
                                mSendBirdNotificationHandler.onMentionUpdated(mention);
                            }
                        }
                    });
                }
            }

            // UBUP
            else if (cmd.getCommand().equals("UBUP")) {
                // Refetches the whole block list over REST whether or not any handler is set; a
                // failed fetch keeps the old list.
                mAPIClient.userBlockList(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement jsonElement, SendBirdException e) {
                        if (e != null) {
                            e.printStackTrace();
                            System.err.println("Fail to load user block list: " + e.getMessage());
                            return;
                        }

                        resetUserBlockList(jsonElement);
                    }
                });
            }

            // SYEV
            else if (cmd.getCommand().equals("SYEV")) {
                // Both system-event handlers receive the event independently; the multi-channel
                // one also gets the source channel, which is null when the id is not in mChannels.
                final SystemEvent event = SystemEvent.build(cmd.getJsonElement());
                if (mSendBirdSystemEventHandler != null) {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mSendBirdSystemEventHandler != null) {
                                mSendBirdSystemEventHandler.onSystemEventReceived(event);
                            }
                        }
                    });
                }
                if (mSendBirdMultiChannelSystemEventHandler != null) {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mSendBirdMultiChannelSystemEventHandler != null) {
                                Channel fromChannel = mChannels.get(Long.valueOf(event.getChannelId()).toString());
                                mSendBirdMultiChannelSystemEventHandler.onMultiChannelSystemEventReceived(fromChannel, event);
                            }
                        }
                    });
                }
            }

            return SendBirdDataType.None;
        }

        /**
         * Replaces any current socket with a new one carrying the current session key, tells
         * SocketManager, then connects. The callbacks capture this client, so sends from onOpen go
         * to the socket that opened even if a newer one has since replaced mWSClient.
         */
        private void startWSClient(final boolean reconnecting) {
            final WSClient client = new WSClient(mAPIClient.getSessionKey());

            if (mWSClient != null) {
                // The old socket is disconnected before the new one is stored, so at most one
                // socket is assigned at a time.
                mWSClient.disconnect();
                mWSClient = null;
            }

            mWSClient = client;
            // SocketManager hears of the attempt, with the reconnecting flag, before the connect
            // starts.
            SocketManager.getInstance().onConnecting(client, reconnecting);
            mWSClient.setEventHandler(new WSClient.WSClientEventHandler() {
                @Override
                public void onOpen() {
                    if (DEBUG) System.out.println("WS connected.");
                    if (client != null) {
                        if (DEBUG) System.out.println("Send LOGI " + client.hashCode());
                        // LOGI is sent before any join on every open, including reconnects, using
                        // the current session key, which a session refresh replaces.
                        client.send(Command.bLogin(mAPIClient.getSessionKey()));
                    }

                    if (mChannel != null && client != null) {
                        //Join with last message timestamp
                        client.send(Command.bJoin(mChannel.getId(), mLastMessageTimestamp));
                        if (!reconnecting && mSendBirdEventHandler != null) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdEventHandler != null) {
                                        mSendBirdEventHandler.onConnect(mChannel);
                                    }
                                }
                            });
                        }
                    } else if (mChannels != null && mChannels.size() > 0 && client != null) {
                        Set<String> keys = mChannels.keySet();
                        final ArrayList<Channel> joinedChannels = new ArrayList<Channel>();
                        Channel channel = null;
                        for (String key : keys) {
                            //Join each channel with the last message timestamp
                            channel = mChannels.get(key);
                            joinedChannels.add(channel);

                            String channelId = Long.valueOf(channel.getId()).toString();
                            // A channel with no recorded message joins with Long.MAX_VALUE, just
                            // as a fresh single-channel connect does.
                            long lastMessagets = Long.MAX_VALUE;
                            if (mLastMessageTimestampTable != null && mLastMessageTimestampTable.get(channelId) != null)
                                lastMessagets = mLastMessageTimestampTable.get(channelId);

                            client.send(Command.bJoin(channel.getId(), lastMessagets));
                        }

                        // The multi-channel connect is reported on a first open, not on
                        // reconnects; the list holds the channels in the Hashtable's key order.
                        if (!reconnecting && mSendBirdMultiChannelEventHandler != null) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdMultiChannelEventHandler != null) {
                                        mSendBirdMultiChannelEventHandler.onMultiChannelConnect(joinedChannels);
                                    }
                                }
                            });
                        }
                    }

                    // A successful open resets the backoff, so the next error waits 3000 ms again.
                    reconnectDelay = 3 * 1000;
                    reconnectCount = 0;
                }

                @Override
                public void onMessage(String data) {
                    // Every frame is parsed with greeting set to true. Only the single-channel
                    // handler gets onAllDataReceived, and only for frames that produced an event.
                    final SendBirdDataType type = messageReceived(data, true);
                    if (type != SendBirdDataType.None) {
                        if (mSendBirdEventHandler != null) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdEventHandler != null) {
                                        mSendBirdEventHandler.onAllDataReceived(type, 1);
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onClose() {
                    if (DEBUG) System.out.println("WS closed.");
                    SocketManager.getInstance().onDisconnected();
                }

                @Override
                public void onError() {
                    if (DEBUG) System.out.println("WS error.");
                    SocketManager.getInstance().onDisconnected();
                    reconnectDelay = Math.min(reconnectDelay, 5 * 60 * 1000);
                    ++reconnectCount;
                    // Up to the fifth consecutive error a retry is scheduled and the delay
                    // doubles; after that SocketManager hears of the failure and the
                    // single-channel handler gets 8000, with no further retry scheduled here.
                    if (reconnectCount <= 5) {
                        SocketManager.getInstance().onReconnectStarted();
                        reconnect(reconnectDelay);
                        reconnectDelay *= 2;
                    } else {
                        SocketManager.getInstance().onReconnectFailed();
                        if (mSendBirdEventHandler != null) {
                            runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdEventHandler != null) {
                                        mSendBirdEventHandler.onError(8000);
                                    }
                                }
                            });
                        }
                    }
                }
            });
            // connect is called only after the event handler is set, so the first open or error is
            // not missed.
            client.connect();
        }

        private void cancelAll() {
            if (mAPIClient != null) {
                mAPIClient.cancelAll();
            }
        }

        /**
         * Order: cancel the REST requests, drop the socket, tell SocketManager, stop any pending
         * reconnect, then reset the flags and the timestamp. Login, join state and the channel
         * tables stay, so the next connect goes straight to the socket.
         */
        private void disconnect() {
            if (DEBUG) System.out.println("Disconnecting.");
            if (mAPIClient != null) {
                mAPIClient.cancelAll();
            }
            if (mWSClient != null) {
                mWSClient.disconnect();
                mWSClient = null;
            }
            SocketManager.getInstance().onDisconnected();
            if (mReconnectTimer != null) {
                mReconnectTimer.stop();
            }
            disconnectBeforeConnect = false;
            // Resets to the no-history value; connect sets it again from its argument before
            // opening.
            mLastMessageTimestamp = Long.MAX_VALUE;
            mTypeStartRequested = false;
            mMarkAsReadRequested = false;
            if (DEBUG) System.out.println("Disconnected.");
        }

        private SendBirdConnectionState getConnectionStatus() {
            if (mWSClient != null) {
                return mWSClient.getConnectionStatus();
            }
            return SendBirdConnectionState.CLOSED;
        }


        public void registerNotificationHandler(SendBirdNotificationHandler handler) {
            mSendBirdNotificationHandler = handler;
        }

        public void unregisterNotificationHandler() {
            if (mSendBirdNotificationHandler != null) {
                mSendBirdNotificationHandler = null;
            }
        }

        public void registerSystemEventHandler(SendBirdSystemEventHandler handler) {
            mSendBirdSystemEventHandler = handler;
        }

        public void unregisterSystemEventHandler() {
            if (mSendBirdSystemEventHandler != null) {
                mSendBirdSystemEventHandler = null;
            }
        }

        public void registerMultiChannelSystemEventHandler(SendBirdMultiChannelSystemEventHandler handler) {
            mSendBirdMultiChannelSystemEventHandler = handler;
        }

        public void unregisterMultiChannelSystemEventHandler() {
            if (mSendBirdMultiChannelSystemEventHandler != null) {
                mSendBirdMultiChannelSystemEventHandler = null;
            }
        }


        private void cmdMessage(final String message, final String data, final String tempId, final List<String> mentionedUserIds, final Channel toChannel) {
            // Without a target channel nothing is sent, and onMessageDelivery says so.
            final boolean sent = toChannel != null && send(Command.bMessage(toChannel.getId(), message, data, tempId, mentionedUserIds));
            // The outcome is posted even with no handler set, and the handler is looked up when
            // the runnable runs. sent is true only when a channel was given, the socket was OPEN
            // and WSClient.send returned true.
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (mSendBirdEventHandler != null) {
                        mSendBirdEventHandler.onMessageDelivery(sent, message, data, tempId);
                    }
                }
            });
        }

        private void markAsRead() {
            // Only the flag is set; the timer's onTimeout turns it into a READ command.
            mMarkAsReadRequested = true;
        }

        private void markAsRead(final String channelUrl) {
            // Goes over REST at once, without the login step; only a failure is reported.
            mAPIClient.markAsRead(channelUrl, new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(JsonElement json, SendBirdException e) {
                    if (e != null) {
                        e.printStackTrace();
                        System.err.println("Fail to mark as read: " + e.getMessage());
                        if (mSendBirdEventHandler != null) {
                            SendBirdClient.this.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdEventHandler != null) {
                                        mSendBirdEventHandler.onError(15100);
                                    }
                                }
                            });
                        }
                        return;
                    }
                }
            });
        }

        private void markAllAsRead() {
            // Goes over REST at once, without the login step; success produces no callback.
            mAPIClient.markAllAsRead(new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(JsonElement json, SendBirdException e) {
                    if (e != null) {
                        e.printStackTrace();
                        System.err.println("Fail to mark as read all: " + e.getMessage());
                        if (mSendBirdEventHandler != null) {
                            SendBirdClient.this.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdEventHandler != null) {
                                        mSendBirdEventHandler.onError(15200);
                                    }
                                }
                            });
                        }
                        return;
                    }
                }
            });
        }

        /**
         * Uses the current time as the read time. In multi-channel mode mChannel is null, so no
         * READ is sent there.
         */
        private void cmdRead() {
            if (mChannel == null) return;
            send(Command.bRead(mChannel.getId(), System.currentTimeMillis()));
        }

        private void typeStart() {
            mTypeStartRequested = true;
        }

        /**
         * Typing commands, like READ, need a single joined channel.
         */
        private void cmdTypeStart() {
            if (mChannel == null) return;
            send(Command.bTypeStart(mChannel.getId(), System.currentTimeMillis()));
        }

        private void typeEnd() {
            mTypeStartRequested = false;
            cmdTypeEnd();
        }

        private void cmdTypeEnd() {
            if (mChannel == null) return;
            send(Command.bTypeEnd(mChannel.getId(), System.currentTimeMillis()));
        }

        /**
         * Dropped without a target channel; otherwise it is sent only if the socket is open, and
         * no result is reported.
         */
        private void cmdFile(FileInfo uploadedFileInfo, Channel toChannel) {
            if (toChannel == null) return;
            send(Command.bFile(toChannel.getId(), uploadedFileInfo));
        }

        /**
         * Sends only while the socket is OPEN; otherwise it returns false and keeps nothing for
         * later.
         */
        private boolean send(final Command command) {
            if (mWSClient != null && mWSClient.getConnectionStatus() == SendBirdConnectionState.OPEN) {
                return mWSClient.send(command);
            }
            return false;
        }

        /**
         * A failed login ends the call without any callback, and a REST failure reports 14150. A
         * success builds the channel from the response: the same url gives onMessagingUpdated,
         * another url gives onMessagingStarted.
         */
        private void inviteMessaging(final String messagingChannelUrl, final Collection<String> guestIds) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            return;
                        }
                        inviteMessaging(messagingChannelUrl, guestIds);
                    }
                });
                return;
            }
            if (mAPIClient != null) {
                mAPIClient.messagingInvite(messagingChannelUrl, guestIds, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            e.printStackTrace();
                            System.err.println("Fail to invite: " + e.getMessage());
                            if (mSendBirdEventHandler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSendBirdEventHandler != null) {
                                            mSendBirdEventHandler.onError(14150);
                                        }
                                    }
                                });
                            }
                            return;
                        }

                        final MessagingChannel channel = MessagingChannel.build(json);

                        if (mSendBirdEventHandler != null) {
                            SendBirdClient.this.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Same channel: updated; otherwise a new channel was started
                                    if (channel.getUrl().equals(messagingChannelUrl)) {
                                        if (mSendBirdEventHandler != null) {
                                            mSendBirdEventHandler.onMessagingUpdated(channel);
                                        }
                                    } else {
                                        if (mSendBirdEventHandler != null) {
                                            mSendBirdEventHandler.onMessagingStarted(channel);
                                        }
                                    }

                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Same login handling as inviteMessaging. A REST failure reports 14100, and a success
         * reports onMessagingEnded with the channel built from the response.
         */
        private void endMessaging(final String messagingChannelUrl) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            return;
                        }
                        endMessaging(messagingChannelUrl);
                    }
                });
                return;
            }
            if (mAPIClient != null) {
                mAPIClient.messagingEnd(messagingChannelUrl, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            e.printStackTrace();
                            System.err.println("Fail to end messaging: " + e.getMessage());
                            if (mSendBirdEventHandler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSendBirdEventHandler != null) {
                                            mSendBirdEventHandler.onError(14100);
                                        }
                                    }
                                });
                            }
                            return;
                        }

                        final MessagingChannel channel = MessagingChannel.build(json);
                        if (mSendBirdEventHandler != null) {
                            SendBirdClient.this.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdEventHandler != null) {
                                        mSendBirdEventHandler.onMessagingEnded(channel);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * A failure reports 14110; a success carries no channel and calls only
         * onAllMessagingEnded.
         */
        private void endAllMessaging() {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            return;
                        }
                        endAllMessaging();
                    }
                });
                return;
            }
            if (mAPIClient != null) {
                mAPIClient.messagingEndAll(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(final JsonElement json, SendBirdException e) {
                        if (e != null) {
                            e.printStackTrace();
                            System.err.println("Fail to end messaging: " + e.getMessage());
                            if (mSendBirdEventHandler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSendBirdEventHandler != null) {
                                            mSendBirdEventHandler.onError(14110);
                                        }
                                    }
                                });
                            }
                            return;
                        }

                        if (mSendBirdEventHandler != null) {
                            SendBirdClient.this.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdEventHandler != null) {
                                        mSendBirdEventHandler.onAllMessagingEnded();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * A failure reports 14200; a success builds the channel for onMessagingHidden.
         */
        private void hideMessaging(final String messagingChannelUrl) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            return;
                        }
                        hideMessaging(messagingChannelUrl);
                    }
                });
                return;
            }
            if (mAPIClient != null) {
                mAPIClient.messagingHide(messagingChannelUrl, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            e.printStackTrace();
                            System.err.println("Fail to hide messaging: " + e.getMessage());
                            if (mSendBirdEventHandler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSendBirdEventHandler != null) {
                                            mSendBirdEventHandler.onError(14200);
                                        }
                                    }
                                });
                            }
                            return;
                        }

                        final MessagingChannel channel = MessagingChannel.build(json);
                        if (mSendBirdEventHandler != null) {
                            SendBirdClient.this.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdEventHandler != null) {
                                        mSendBirdEventHandler.onMessagingHidden(channel);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * A failure reports 14210; a success calls onAllMessagingHidden.
         */
        private void hideAllMessaging() {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            return;
                        }
                        hideAllMessaging();
                    }
                });
                return;
            }
            if (mAPIClient != null) {
                mAPIClient.messagingHideAll(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            e.printStackTrace();
                            System.err.println("Fail to hide all messaging: " + e.getMessage());
                            if (mSendBirdEventHandler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSendBirdEventHandler != null) {
                                            mSendBirdEventHandler.onError(14210);
                                        }
                                    }
                                });
                            }
                            return;
                        }

                        if (mSendBirdEventHandler != null) {
                            SendBirdClient.this.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdEventHandler != null) {
                                        mSendBirdEventHandler.onAllMessagingHidden();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * A failure reports 14050; a success is reported as onMessagingStarted, the same callback
         * startMessaging uses.
         */
        private void joinMessaging(final String messagingChannelUrl) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            return;
                        }
                        joinMessaging(messagingChannelUrl);
                    }
                });
                return;
            }
            if (mAPIClient != null) {
                mAPIClient.messagingJoin(messagingChannelUrl, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            e.printStackTrace();
                            System.err.println("Fail to join messaging: " + e.getMessage());
                            if (mSendBirdEventHandler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSendBirdEventHandler != null) {
                                            mSendBirdEventHandler.onError(14050);
                                        }
                                    }
                                });
                            }
                            return;
                        }

                        final MessagingChannel channel = MessagingChannel.build(json);
                        if (mSendBirdEventHandler != null) {
                            SendBirdClient.this.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdEventHandler != null) {
                                        mSendBirdEventHandler.onMessagingStarted(channel);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * A failure reports 14000; a success builds the channel from the response for
         * onMessagingStarted.
         */
        private void startMessaging(final Collection<String> guestIds, final boolean isGroup) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            return;
                        }
                        startMessaging(guestIds, isGroup);
                    }
                });
                return;
            }
            if (mAPIClient != null) {
                mAPIClient.messagingStart(guestIds, isGroup, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            e.printStackTrace();
                            System.err.println("Fail to start messaging: " + e.getMessage());
                            if (mSendBirdEventHandler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSendBirdEventHandler != null) {
                                            mSendBirdEventHandler.onError(14000);
                                        }
                                    }
                                });
                            }
                            return;
                        }

                        final MessagingChannel channel = MessagingChannel.build(json);
                        if (mSendBirdEventHandler != null) {
                            SendBirdClient.this.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSendBirdEventHandler != null) {
                                        mSendBirdEventHandler.onMessagingStarted(channel);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * No login step comes first, and with a null handler the response is ignored. A success
         * reads "url" from the response and builds the FileInfo on the main thread from it, the
         * file's name and the caller's type, size and customField.
         */
        private void uploadFile(final File file, final String type, final int size, final String customField, final SendBirdFileUploadEventHandler handler) {
            if (mAPIClient != null) {
                mAPIClient.uploadFile(file, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, final SendBirdException e) {
                        if (handler == null) {
                            return;
                        }

                        if (e != null) {
                            e.printStackTrace();
                            System.err.println("Fail to upload: " + e.getMessage());
                            if (handler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.onUpload(null, e);
                                    }
                                });
                            }
                            return;
                        }

                        JsonObject result = json.getAsJsonObject();

                        final String url = result.get("url").getAsString();

                        if (handler != null) {
                            SendBirdClient.this.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    String name = file.getName();
                                    handler.onUpload(FileInfo.build(url, name, type, size, customField), null);
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Logs in first when needed, and a login failure ends the call silently; a success hands
         * only the "url" string to the handler.
         */
        private void uploadProfileImage(final File imageFile, final SendBirdProfileUploadEventHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            return;
                        }
                        uploadProfileImage(imageFile, handler);
                    }
                });
                return;
            }
            if (mAPIClient != null) {
                mAPIClient.uploadProfileImage(imageFile, new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, final SendBirdException e) {
                        if (handler == null) {
                            return;
                        }

                        if (e != null) {
                            e.printStackTrace();
                            System.err.println("Fail to upload: " + e.getMessage());
                            if (handler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.onUpload(null, e);
                                    }
                                });
                            }
                            return;
                        }

                        JsonObject result = json.getAsJsonObject();

                        final String url = result.get("url").getAsString();

                        if (handler != null) {
                            SendBirdClient.this.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.onUpload(url, null);
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * False while no block list is loaded.
         */
        public boolean isUserBlocked(long userId, long messageTs) {
            if (mUserBlockList != null) {
                return mUserBlockList.isBlocked(userId, messageTs);
            }
            return false;
        }


        /**
         * A login failure reaches the handler directly on the login callback's thread, while the
         * REST outcome is posted to the main thread and skipped for a null handler.
         */
        public void registerPushToken(final RegisterPushTokenHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            handler.onError(e);
                            return;
                        }
                        registerPushToken(handler);
                    }
                });
                return;
            }

            mAPIClient.registerPushToken(mGCMRegToken, new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(final JsonElement json, final SendBirdException e) {
                    if (handler != null) {
                        SendBirdClient.this.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (e != null) {
                                    handler.onError(e);
                                } else {
                                    handler.onSuccess(json);
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * close calls this with a null handler; if the client has not logged in, that call starts
         * a login first and then sends the token removal.
         */
        public void unregisterCurrentDevicePushToken(final UnregisterPushTokenHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            if (handler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.onError(e);
                                    }
                                });
                            }
                            return;
                        }
                        unregisterCurrentDevicePushToken(handler);
                    }
                });
                return;
            }

            // Sends the GCM token copied from the last LoginOption.
            mAPIClient.unregisterCurrentDevicePushToken(mGCMRegToken, new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(final JsonElement json, final SendBirdException e) {
                    if (handler != null) {
                        SendBirdClient.this.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (e != null) {
                                    handler.onError(e);
                                } else {
                                    handler.onSuccess(json);
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Same pattern without a token; a success passes the raw JSON to the handler.
         */
        public void unregisterAllDevicesPushToken(final UnregisterPushTokenHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            if (handler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.onError(e);
                                    }
                                });
                            }
                            return;
                        }
                        unregisterAllDevicesPushToken(handler);
                    }
                });
                return;
            }

            mAPIClient.unregisterAllDevicesPushToken(new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(final JsonElement json, final SendBirdException e) {
                    if (handler != null) {
                        SendBirdClient.this.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (e != null) {
                                    handler.onError(e);
                                } else {
                                    handler.onSuccess(json);
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * The static wrapper has already checked the ranges; this layer only handles login and
         * posts the outcome.
         */
        public void setDoNotDisturb(final boolean enable, final int startHour, final int startMin, final int endHour, final int endMin, final String timezone, final SetDoNotDisturbHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            if (handler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.onError(e);
                                    }
                                });
                            }
                            return;
                        }
                        setDoNotDisturb(enable, startHour, startMin, endHour, endMin, timezone, handler);
                    }
                });
                return;
            }

            mAPIClient.setDoNotDisturb(enable, startHour, startMin, endHour, endMin, timezone, new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(JsonElement json, final SendBirdException e) {
                    if (handler != null) {
                        SendBirdClient.this.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (e != null) {
                                    handler.onError(e);
                                } else {
                                    handler.onSuccess();
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * A success reads enable, start_h, start_m, end_h, end_m and tz from the response object
         * and passes them in that order.
         */
        public void getDoNotDisturb(final GetDoNotDisturbHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            if (handler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.onError(e);
                                    }
                                });
                            }
                            return;
                        }
                        getDoNotDisturb(handler);
                    }
                });
                return;
            }

            mAPIClient.getDoNotDisturb(new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(final JsonElement json, final SendBirdException e) {
                    if (handler != null) {
                        SendBirdClient.this.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (e != null) {
                                    handler.onError(e);
                                } else {
                                    JsonObject result = json.getAsJsonObject();
                                    boolean enable = result.get("enable").getAsBoolean();
                                    int startHour = result.get("start_h").getAsInt();
                                    int startMin = result.get("start_m").getAsInt();
                                    int endHour = result.get("end_h").getAsInt();
                                    int endMin = result.get("end_m").getAsInt();
                                    String timezone = result.get("tz").getAsString();
                                    handler.onSuccess(enable, startHour, startMin, endHour, endMin, timezone);
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * A success carries no data; the handler's onSuccess takes no arguments.
         */
        public void setPushPreference(final String channelUrl, final boolean enable, final SetPushPreferenceHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            if (handler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.onError(e);
                                    }
                                });
                            }
                            return;
                        }
                        setPushPreference(channelUrl, enable, handler);
                    }
                });
                return;
            }

            mAPIClient.setPushPreference(channelUrl, enable, new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(final JsonElement json, final SendBirdException e) {
                    if (handler != null) {
                        SendBirdClient.this.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (e != null) {
                                    handler.onError(e);
                                } else {
                                    handler.onSuccess();
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * A success reads the boolean "value" field of the response.
         */
        public void getPushPreference(final String channelUrl, final GetPushPreferenceHandler handler) {
            if (mLoginRequired) {
                login(new APIClient.APIClientEventHandler() {
                    @Override
                    public void onResult(JsonElement json, SendBirdException e) {
                        if (e != null) {
                            if (handler != null) {
                                SendBirdClient.this.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.onError(e);
                                    }
                                });
                            }
                            return;
                        }
                        getPushPreference(channelUrl, handler);
                    }
                });
                return;
            }

            mAPIClient.getPushPreference(channelUrl, new APIClient.APIClientEventHandler() {
                @Override
                public void onResult(final JsonElement json, final SendBirdException e) {
                    if (handler != null) {
                        SendBirdClient.this.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (e != null) {
                                    handler.onError(e);
                                } else {
                                    handler.onSuccess(json.getAsJsonObject().get("value").getAsBoolean());
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Shutdown order: stop the read/typing timer, drop all handlers, close the socket (which
         * cancels the requests in flight), then request push-token removal for this device. With
         * a null handler the push-token result is not reported anywhere.
         */
        public void close() {
            // Stopping the timer first means no batched READ or TPST is attempted during the
            // shutdown below.
            if (mTimer != null) {
                mTimer.stop();
                mTimer = null;
            }
            // Passing null to the setters clears each handler. Posted runnables check the handler
            // when they run, so callbacks already queued are dropped too.
            registerNotificationHandler(null);
            registerSystemEventHandler(null);
            // Each of these two setters nulls the other handler, so both end null.
            setEventHandler(null);
            setMultiChannelEventHandler(null);
            disconnect();
            // Runs after disconnect, so the cancel of the requests in flight does not cancel this
            // one.
            unregisterCurrentDevicePushToken(null);
            // The session ends: messages waiting to be resent fail, and the channel sync stops.
            SocketManager.getInstance().setAuthentication(null);
            MessageAutoResender.INSTANCE.cancelAll();
            ChannelSyncManager.INSTANCE.dispose();
        }
    }


    /**
     * Parsed form of an MCUP payload, used only by messageReceived.
     */
    private static class InternalModel {
        public static class MessagingChannelUpdate {
            private JsonObject jsonObj;

            private long channelId;
            private boolean messageUpdate;


            /**
             * Needs an object with "channel_id" as a long and "message_update" as a boolean; any
             * failure prints the exception and returns null.
             */
            public static MessagingChannelUpdate build(JsonElement jsonElement) {
                MessagingChannelUpdate m = new MessagingChannelUpdate();
                try {
                    JsonObject jsonObj = jsonElement.getAsJsonObject();
                    m.jsonObj = jsonObj;

                    m.channelId = jsonObj.get("channel_id").getAsLong();
                    m.messageUpdate = jsonObj.get("message_update").getAsBoolean();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                return m;
            }

            /**
             * Serializes the stored raw object again with a new Gson.
             */
            public String toJson() {
                return new Gson().toJson(jsonObj);
            }

            public JsonElement toJsonElement() {
                return jsonObj;
            }

            protected MessagingChannelUpdate() {
            }

            public long getChannelId() {
                return channelId;
            }

            public boolean isMessageUpdate() {
                return messageUpdate;
            }
        }
    }
}
