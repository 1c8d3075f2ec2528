/*
 * Builds JSON request bodies for the chat server's HTTP endpoints and sends each one through a
 * fresh APIRequest from newRequest, which fixes the host and session key at the moment of the
 * call. The asynchronous methods go through post or upload, which run the request on the "api"
 * pool and then call the handler on that worker with either a result or an exception. The blocking
 * methods go through postBlocking on the caller's thread. guestLogin is the one place that stores
 * a session key from an answer. The cancel methods reach requests in flight through the shared
 * OkHttpClient's dispatcher, matching them by the path tag that APIRequest sets.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.shadow.okhttp3.Call;
import com.sendbird.android.shadow.okhttp3.MediaType;
import com.sendbird.android.shadow.okhttp3.MultipartBody;
import com.sendbird.android.shadow.okhttp3.OkHttpClient;
import com.sendbird.android.shadow.okhttp3.RequestBody;
import com.sendbird.android.shadow.okio.BufferedSource;
import com.sendbird.android.shadow.okio.Okio;
import com.sendbird.android.utils.NamedExecutors;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The HTTP side of the chat server. Every call is a POST to the API host on the path named after
 * the method, with a JSON body; it runs on a worker thread and hands the parsed answer, or the
 * error, to its handler there. The session key that guestLogin returns is kept here and sent with
 * every later request.
 */
public class APIClient {
    /**
     * The constructor sets this field, so the last client constructed is the current one;
     * getInstance returns null until one exists. It is volatile so worker threads see a
     * replacement at once.
     */
    private static volatile APIClient sInstance;

    private final String mAppId;
    /**
     * A single OkHttpClient carries all of this client's requests, including refreshSessionKey.
     * Its dispatcher is what messagingListCancel and cancelAll walk, so only calls made through it
     * can be cancelled.
     */
    private final OkHttpClient mClient = new OkHttpClient();
    /**
     * A cached pool starts a thread per concurrent task, so two posts are not serialized, and
     * their handlers can run in either order and on different threads.
     */
    private final ExecutorService mExecutor = NamedExecutors.INSTANCE.newCachedThreadPool("api");
    /**
     * Written from the worker that runs guestLogin's answer and read by newRequest on any thread,
     * hence volatile.
     */
    private volatile String sessionKey;
    /**
     * The host last read from SendBird while this was the current client; it is kept after a newer
     * client replaces this one.
     */
    private volatile String mApiHost;

    public interface APIClientEventHandler {
        void onResult(JsonElement json, SendBirdException e);
    }

    /**
     * Constructing a client replaces the shared instance. Any requests this one sends later use
     * the host it last saw, per getApiHost.
     */
    APIClient(String appId) {
        mAppId = appId;
        sInstance = this;
    }

    static APIClient getInstance() {
        return sInstance;
    }

    String getAppId() {
        return mAppId;
    }

    /**
     * The current host while this is the current client; a client that logout closed keeps the
     * host it used, so what it still sends (the push token's removal) goes there.
     */
    private String getApiHost() {
        // Identity check: only the current client follows host changes; each call rereads the
        // host, so a change applies from the next request on.
        if (sInstance == this) {
            mApiHost = SendBird.getApiHost();
        }
        return mApiHost;
    }

    String getSessionKey() {
        return sessionKey;
    }

    /**
     * Returns whether the key was taken: an empty key is not.
     */
    boolean setSessionKey(String sessionKey) {
        // A null or empty key leaves the stored key untouched rather than clearing it.
        if (sessionKey == null || sessionKey.length() == 0) {
            return false;
        }
        this.sessionKey = sessionKey;
        return true;
    }

    /**
     * A new session key for the expired one, given the access token; blocking. Sent without the
     * Session-Key header, and an error here starts no other refresh.
     */
    JsonElement refreshSessionKey(String accessToken) throws SendBirdException {
        JsonObject body = new JsonObject();
        // The body carries the stored, expired key alongside the token. The answer is returned as
        // is, and this method stores no key from it.
        body.addProperty("key", sessionKey);
        body.addProperty("token", accessToken);
        return new SessionAPIRequest(mClient, null).post("/refreshSessionKey", body);
    }

    private void post(final String path, final JsonObject body, final APIClientEventHandler handler) {
        // The request is made on the caller's thread before the task is queued. It therefore
        // carries the host and key of the moment of the call, not those current when the worker
        // sends it.
        final APIRequest request = newRequest();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonElement result;
                try {
                    // This blocks the worker. With session-expiry handling on, an expired key can
                    // trigger a refresh and one resend inside this call before it returns or
                    // throws.
                    result = request.post(path, body);
                } catch (SendBirdException e) {
                    handler.onResult(null, e);
                    // The return keeps the handler from being called a second time, with a null
                    // error.
                    return;
                }
                handler.onResult(result, null);
            }
        });
    }

    private void upload(final String path, final File file, final APIClientEventHandler handler) {
        // The request is built here for the same reason as in post, so a later key change does not
        // reach it.
        final APIRequest request = newRequest();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonElement result;
                try {
                    // Read whole before the request is made: a file that can't be read fails here,
                    // not halfway through a body on a connection the next request reuses.
                    RequestBody content;
                    try (BufferedSource source = Okio.buffer(Okio.source(file))) {
                        // The whole file is held in memory. Because the body is a byte array, it
                        // can be written again when APIRequest resends after a session refresh.
                        content = RequestBody.create(MediaType.parse("application/octet-stream"), source.readByteArray());
                    } catch (IOException e) {
                        // This is the same code APIRequest gives when the HTTP call itself throws
                        // IOException, so a handler can't tell an unreadable file from a network
                        // failure by code alone.
                        throw new SendBirdException(e, 800120);
                    }
                    // A form with one part, named "file", that carries the file's own name.
                    RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("file", file.getName(), content)
                            .build();
                    // Using send instead of post keeps the path tag, the App-Id and Session-Key
                    // headers, and the expiry retry, while replacing the JSON body with the
                    // multipart one.
                    result = request.send(request.makeRequestBuilder(path).post(body).build());
                } catch (SendBirdException e) {
                    handler.onResult(null, e);
                    return;
                }
                handler.onResult(result, null);
            }
        });
    }

    /**
     * A null collection yields an empty array rather than a missing member, so for example
     * userList with null ids sends "user_ids": [].
     */
    static JsonArray toJsonArray(Collection<String> values) {
        JsonArray array = new JsonArray();
        if (values != null) {
            for (String value : values) {
                array.add(value);
            }
        }
        return array;
    }

    private static JsonObject channel(String channelUrl) {
        JsonObject body = new JsonObject();
        body.addProperty("channel_url", channelUrl);
        return body;
    }

    private static JsonObject keys(String channelUrl, Collection<String> keys) {
        JsonObject body = channel(channelUrl);
        body.add("keys", toJsonArray(keys));
        return body;
    }

    /**
     * data must not be null; the loop dereferences it, unlike keys, which accepts a null
     * collection.
     */
    private static JsonObject counters(String channelUrl, Map<String, Integer> data) {
        JsonObject body = channel(channelUrl);
        JsonObject counters = new JsonObject();
        for (Map.Entry<String, Integer> entry : data.entrySet()) {
            counters.addProperty(entry.getKey(), entry.getValue());
        }
        body.add("counters", counters);
        return body;
    }

    /**
     * Logs in with the user's id, name and image; a successful answer carries the session key.
     */
    public void guestLogin(String userId, String userName, String imageUrl, String accessToken, String gcmRegToken, String deviceId, final APIClientEventHandler handler) {
        JsonObject body = new JsonObject();
        body.addProperty("guest_id", userId);
        body.addProperty("nickname", userName);
        body.addProperty("image_url", imageUrl);
        body.addProperty("access_token", accessToken);
        body.addProperty("gcm_reg_token", gcmRegToken);
        body.addProperty("device_id", deviceId);
        post("/guestLogin", body, new APIClientEventHandler() {
            @Override
            public void onResult(JsonElement json, SendBirdException e) {
                // The key is stored only on success and only when the answer is an object with
                // "key"; an error leaves json null, and the e == null test comes first. The key is
                // stored before the caller's handler runs, so requests the handler starts already
                // carry it.
                if (e == null && json.isJsonObject() && json.getAsJsonObject().has("key")) {
                    setSessionKey(json.getAsJsonObject().get("key").getAsString());
                }
                handler.onResult(json, e);
            }
        });
    }

    public void channelJoin(String channelUrl, APIClientEventHandler handler) {
        post("/channelJoin", channel(channelUrl), handler);
    }

    public void channelMultiJoin(ArrayList<String> channelUrls, APIClientEventHandler handler) {
        JsonObject body = new JsonObject();
        body.add("channel_urls", toJsonArray(channelUrls));
        post("/channelMultiJoin", body, handler);
    }

    public void channelLeave(String channelUrl, APIClientEventHandler handler) {
        post("/channelLeave", channel(channelUrl), handler);
    }

    /**
     * This overload posts to the same path as the single-channel leave, but sends "channel_urls"
     * instead of "channel_url".
     */
    public void channelLeave(ArrayList<String> channelUrls, APIClientEventHandler handler) {
        JsonObject body = new JsonObject();
        body.add("channel_urls", toJsonArray(channelUrls));
        post("/channelLeave", body, handler);
    }

    public void channelList(int page, String query, int limit, APIClientEventHandler handler) {
        JsonObject body = new JsonObject();
        body.addProperty("page", page);
        body.addProperty("query", query);
        body.addProperty("limit", limit);
        post("/channelList", body, handler);
    }

    public void memberList(String channelUrl, boolean onlineOnly, APIClientEventHandler handler) {
        JsonObject body = channel(channelUrl);
        body.addProperty("online_only", onlineOnly);
        post("/memberList", body, handler);
    }

    public void memberCount(String channelUrl, APIClientEventHandler handler) {
        post("/memberCount", channel(channelUrl), handler);
    }

    public void onlineMemberCount(String channelUrl, APIClientEventHandler handler) {
        post("/onlineMemberCount", channel(channelUrl), handler);
    }

    /**
     * A null userIds list still sends an empty "user_ids" array.
     */
    public void userList(String token, int page, int limit, List<String> userIds, APIClientEventHandler handler) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("page", page);
        body.addProperty("limit", limit);
        body.add("user_ids", toJsonArray(userIds));
        post("/userList", body, handler);
    }

    public void checkUserExistence(Collection<String> userIds, APIClientEventHandler handler) {
        JsonObject body = new JsonObject();
        body.add("user_ids", toJsonArray(userIds));
        post("/checkUserExistence", body, handler);
    }

    public void userBlockList(APIClientEventHandler handler) {
        post("/userBlockList", new JsonObject(), handler);
    }

    public void channelMetaDataSet(String channelUrl, Map<String, String> data, APIClientEventHandler handler) {
        JsonObject body = channel(channelUrl);
        JsonObject metaData = new JsonObject();
        // data must not be null. Each entry becomes one string member under "data".
        for (Map.Entry<String, String> entry : data.entrySet()) {
            metaData.addProperty(entry.getKey(), entry.getValue());
        }
        body.add("data", metaData);
        post("/channelMetaDataSet", body, handler);
    }

    public void channelMetaDataGet(String channelUrl, Collection<String> keys, APIClientEventHandler handler) {
        post("/channelMetaDataGet", keys(channelUrl, keys), handler);
    }

    public void channelMetaDataDelete(String channelUrl, Collection<String> keys, APIClientEventHandler handler) {
        post("/channelMetaDataDelete", keys(channelUrl, keys), handler);
    }

    public void channelMetaCounterSet(String channelUrl, Map<String, Integer> data, APIClientEventHandler handler) {
        post("/channelMetaCounterSet", counters(channelUrl, data), handler);
    }

    public void channelMetaCounterGet(String channelUrl, Collection<String> keys, APIClientEventHandler handler) {
        post("/channelMetaCounterGet", keys(channelUrl, keys), handler);
    }

    public void channelMetaCounterDelete(String channelUrl, Collection<String> keys, APIClientEventHandler handler) {
        post("/channelMetaCounterDelete", keys(channelUrl, keys), handler);
    }

    public void channelMetaCounterIncrease(String channelUrl, Map<String, Integer> data, APIClientEventHandler handler) {
        post("/channelMetaCounterIncrease", counters(channelUrl, data), handler);
    }

    public void channelMetaCounterDecrease(String channelUrl, Map<String, Integer> data, APIClientEventHandler handler) {
        post("/channelMetaCounterDecrease", counters(channelUrl, data), handler);
    }

    /**
     * Up to prevLimit messages before messageTs and nextLimit after it; include also takes those
     * at messageTs itself.
     */
    public void messageList(String channelUrl, long messageTs, int prevLimit, int nextLimit, boolean include, APIClientEventHandler handler) {
        JsonObject body = channel(channelUrl);
        body.addProperty("message_ts", messageTs);
        body.addProperty("prev_limit", prevLimit);
        body.addProperty("next_limit", nextLimit);
        body.addProperty("include", include);
        post("/messageList", body, handler);
    }

    /**
     * A group channel's messages around the message with messageId, or around ts when it is null,
     * as the params ask (sizes, inclusion, order, filters); blocking.
     */
    JsonElement groupMessageList(String channelUrl, Long messageId, long ts, MessageListParams params) throws SendBirdException {
        JsonObject body = channel(channelUrl);
        // "message_id" is added only when given, while "message_ts" is always sent, so ts goes out
        // even when an id is present.
        if (messageId != null) {
            body.addProperty("message_id", messageId);
        }
        body.addProperty("message_ts", ts);
        // The limits, inclusion, order and filters come from the params, in the same form as in
        // checkHugeGapOrGetMessages.
        addListParams(body, params);
        return postBlocking("/groupMessageList", body);
    }

    /**
     * The group channel's messages updated and deleted since the token, or since ts when there is
     * none; blocking.
     */
    JsonElement groupMessageChangeLogs(String channelUrl, String token, long ts) throws SendBirdException {
        JsonObject body = channel(channelUrl);
        // Exactly one of "token" or "change_ts" is sent, and ts is ignored whenever a token is
        // given.
        if (token != null) {
            body.addProperty("token", token);
        } else {
            body.addProperty("change_ts", ts);
        }
        return postBlocking("/groupMessageChangeLogs", body);
    }

    /**
     * Either "is_huge_gap": true, or the messages in the gap's two ranges; blocking.
     */
    JsonElement checkHugeGapOrGetMessages(MessageListParams params, GapCheckParams gap) throws SendBirdException {
        // The body carries both ranges' start and end timestamps and the counts already cached for
        // each, plus the usual list params.
        JsonObject body = channel(gap.channelUrl);
        body.addProperty("prev_start_ts", gap.prevStartTs);
        body.addProperty("prev_end_ts", gap.prevEndTs);
        body.addProperty("prev_cache_count", gap.getPrevCount());
        body.addProperty("next_start_ts", gap.nextStartTs);
        body.addProperty("next_end_ts", gap.nextEndTs);
        body.addProperty("next_cache_count", gap.nextCount);
        addListParams(body, params);
        return postBlocking("/checkHugeGapOrGetMessages", body);
    }

    /**
     * The group channel as the current user sees it.
     */
    void getGroupChannel(String channelUrl, APIClientEventHandler handler) {
        post("/getGroupChannel", channel(channelUrl), handler);
    }

    private JsonElement postBlocking(String path, JsonObject body) throws SendBirdException {
        // This runs on the caller's thread, so the caller must be able to block. Errors, including
        // a failed session refresh, are thrown to the caller instead of going to a handler.
        return newRequest().post(path, body);
    }

    private APIRequest newRequest() {
        // There are no custom headers, and session-expiry handling is on. The key is read once
        // here: a request made before guestLogin's answer is stored goes without a Session-Key
        // header, because makeRequestBuilder adds it only when non-null.
        return new APIRequest(mClient, null, true, getApiHost(), sessionKey);
    }

    private static void addListParams(JsonObject body, MessageListParams params) {
        body.addProperty("prev_limit", params.getPreviousResultSize());
        body.addProperty("next_limit", params.getNextResultSize());
        body.addProperty("include", params.isInclusive());
        body.addProperty("reverse", params.shouldReverse());
        // "custom_types" is always present, possibly as []. "sender_user_ids" is added only for a
        // non-null list, which keeps "no sender filter" apart from an empty list; toJsonArray
        // would turn null into [] as well.
        body.add("custom_types", toJsonArray(params.getRefinedCustomTypes()));
        if (params.getSenderUserIds() != null) {
            body.add("sender_user_ids", toJsonArray(params.getSenderUserIds()));
        }
        body.addProperty("message_type", params.getMessageType().value());
        // Locale.US keeps the lowercasing fixed. Under a Turkish default locale, for instance, an
        // "I" in the enum name would otherwise become a dotless ı and the server would get a
        // different string.
        body.addProperty("reply_type", params.getReplyTypeFilter().name().toLowerCase(Locale.US));
    }

    public void messageListByTimestamp(String channelUrl, long timestamp1, long timestamp2, APIClientEventHandler handler) {
        JsonObject body = channel(channelUrl);
        body.addProperty("ts1", timestamp1);
        body.addProperty("ts2", timestamp2);
        post("/messageListByTimestamp", body, handler);
    }

    public void messageDelete(long messageId, APIClientEventHandler handler) {
        JsonObject body = new JsonObject();
        body.addProperty("msg_id", messageId);
        post("/messageDelete", body, handler);
    }

    public void markAsRead(String channelUrl, APIClientEventHandler handler) {
        post("/markAsRead", channel(channelUrl), handler);
    }

    public void markAllAsRead(APIClientEventHandler handler) {
        post("/markAllAsRead", new JsonObject(), handler);
    }

    public void messagingStart(Collection<String> guestIds, boolean isGroup, APIClientEventHandler handler) {
        JsonObject body = new JsonObject();
        body.add("guest_ids", toJsonArray(guestIds));
        body.addProperty("is_group", isGroup);
        post("/messagingStart", body, handler);
    }

    public void messagingJoin(String channelUrl, APIClientEventHandler handler) {
        post("/messagingJoin", channel(channelUrl), handler);
    }

    public void messagingInvite(String channelUrl, Collection<String> guestIds, APIClientEventHandler handler) {
        JsonObject body = channel(channelUrl);
        body.add("guest_ids", toJsonArray(guestIds));
        post("/messagingInvite", body, handler);
    }

    public void messagingEnd(String channelUrl, APIClientEventHandler handler) {
        post("/messagingEnd", channel(channelUrl), handler);
    }

    public void messagingEndAll(APIClientEventHandler handler) {
        post("/messagingEndAll", new JsonObject(), handler);
    }

    public void messagingHide(String channelUrl, APIClientEventHandler handler) {
        post("/messagingHide", channel(channelUrl), handler);
    }

    public void messagingHideAll(APIClientEventHandler handler) {
        post("/messagingHideAll", new JsonObject(), handler);
    }

    public void messagingInfo(long channelId, APIClientEventHandler handler) {
        JsonObject body = new JsonObject();
        body.addProperty("channel_id", channelId);
        post("/messagingInfo", body, handler);
    }

    public void messagingInfoMessageOnly(long channelId, APIClientEventHandler handler) {
        JsonObject body = new JsonObject();
        body.addProperty("channel_id", channelId);
        post("/messagingInfoMessageOnly", body, handler);
    }

    public void messagingUnreadCount(APIClientEventHandler handler) {
        post("/messagingUnreadCount", new JsonObject(), handler);
    }

    public void messagingList_v3(String token, int page, int limit, boolean showEmpty, APIClientEventHandler handler) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("page", page);
        body.addProperty("limit", limit);
        body.addProperty("show_empty", showEmpty);
        post("/messagingList_v3", body, handler);
    }

    /**
     * Cancels the messaging channel list requests in flight; their handlers get the error.
     */
    public void messagingListCancel() {
        // runningCalls lists the calls the dispatcher has started, and the tag is the path set in
        // makeRequestBuilder. A cancelled call fails with an IOException, which APIRequest turns
        // into code 800120 for the handler. A request whose worker hasn't yet begun its HTTP call
        // is not in this list and goes ahead.
        for (Call call : mClient.dispatcher().runningCalls()) {
            if ("/messagingList_v3".equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * The group channel as the current user sees it, on the caller's thread.
     */
    JsonElement getGroupChannel(String channelUrl) throws SendBirdException {
        // The same endpoint and body as the asynchronous getGroupChannel; only the thread and the
        // way the error is delivered differ.
        return postBlocking("/getGroupChannel", channel(channelUrl));
    }

    public void uploadFile(File file, APIClientEventHandler handler) {
        // The upload path reads the file on the worker, so a missing or unreadable file reaches
        // the handler as an error instead of being thrown here.
        upload("/uploadFile", file, handler);
    }

    public void uploadProfileImage(File file, APIClientEventHandler handler) {
        upload("/uploadProfileImage", file, handler);
    }

    public void registerPushToken(String gcmRegToken, APIClientEventHandler handler) {
        JsonObject body = new JsonObject();
        body.addProperty("gcm_reg_token", gcmRegToken);
        post("/registerPushToken", body, handler);
    }

    /**
     * On a client that a newer one has replaced, this still goes to the host the old client last
     * used.
     */
    public void unregisterCurrentDevicePushToken(String gcmRegToken, APIClientEventHandler handler) {
        JsonObject body = new JsonObject();
        body.addProperty("gcm_reg_token", gcmRegToken);
        post("/unregisterCurrentDevicePushToken", body, handler);
    }

    public void unregisterAllDevicesPushToken(APIClientEventHandler handler) {
        post("/unregisterAllDevicesPushToken", new JsonObject(), handler);
    }

    /**
     * The hours, minutes and time zone are sent as given; nothing here checks their ranges.
     */
    public void setDoNotDisturb(boolean enable, int startHour, int startMin, int endHour, int endMin, String timezone, APIClientEventHandler handler) {
        JsonObject body = new JsonObject();
        body.addProperty("enable", enable);
        body.addProperty("start_h", startHour);
        body.addProperty("start_m", startMin);
        body.addProperty("end_h", endHour);
        body.addProperty("end_m", endMin);
        body.addProperty("tz", timezone);
        post("/setDoNotDisturb", body, handler);
    }

    public void getDoNotDisturb(APIClientEventHandler handler) {
        post("/getDoNotDisturb", new JsonObject(), handler);
    }

    public void setPushPreference(String channelUrl, boolean enable, APIClientEventHandler handler) {
        JsonObject body = channel(channelUrl);
        body.addProperty("enable", enable);
        post("/setPushPreference", body, handler);
    }

    public void getPushPreference(String channelUrl, APIClientEventHandler handler) {
        post("/getPushPreference", channel(channelUrl), handler);
    }

    /**
     * One page of the user's group channels, for the query's order, filters, limit and token;
     * blocking.
     */
    JsonElement myGroupChannelList(JsonObject query) throws SendBirdException {
        // The query object is sent unchanged as the body, so the caller must build every member,
        // including the token for the next page.
        return postBlocking("/myGroupChannelList", query);
    }

    /**
     * The user's group channels updated and deleted since the token or, without one, since
     * change_ts; blocking.
     */
    JsonElement myGroupChannelChangeLogs(JsonObject params) throws SendBirdException {
        // As with myGroupChannelList, the caller's object is the whole body.
        return postBlocking("/myGroupChannelChangeLogs", params);
    }

    /**
     * Cancels every request in flight; their handlers get the error.
     */
    public void cancelAll() {
        // This covers both running and queued calls on the shared client, including a blocking
        // refreshSessionKey. Blocking callers get the resulting SendBirdException thrown, and
        // asynchronous ones get it in their handler.
        mClient.dispatcher().cancelAll();
    }
}
