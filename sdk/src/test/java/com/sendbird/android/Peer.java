/*
 * Plays another user of the test server: the constructor logs in through the HTTP API, keeps the
 * session key, opens a WebSocket and sends LOGI on it, blocking until the server answers. From
 * then on, post() makes authenticated JSON calls, send() writes coded frames, and next() takes
 * frames off a queue that the socket listener fills on its own thread. join() combines both
 * channels and polls the member list until the server reports this user online. One static HTTP
 * client serves every peer and fetch().
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.shadow.com.google.gson.JsonParser;
import com.sendbird.android.shadow.okhttp3.MediaType;
import com.sendbird.android.shadow.okhttp3.OkHttpClient;
import com.sendbird.android.shadow.okhttp3.Request;
import com.sendbird.android.shadow.okhttp3.RequestBody;
import com.sendbird.android.shadow.okhttp3.Response;
import com.sendbird.android.shadow.okhttp3.WebSocket;
import com.sendbird.android.shadow.okhttp3.WebSocketListener;
import com.sendbird.android.stubs.ChatServer;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another user of the server, on plain HTTP and socket: it sees what the SDK sends and sends what
 * other users would.
 */
final class Peer {
    /**
     * Shared by all peers, for both HTTP calls and WebSockets.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    final long userId;
    private final String apiUrl;
    private final String key;
    private final WebSocket socket;
    /**
     * Unbounded and written from the socket's thread, so frames pile up here until next() takes
     * them; next() also discards the non-matching ones it passes.
     */
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

    /**
     * Logs in as guestId (named "{guestId} name") and binds a socket to the session.
     */
    Peer(ChatServer server, String guestId) throws Exception {
        apiUrl = server.apiUrl();
        // No session key yet, so the login request goes out without the Session-Key header.
        JsonObject me = post(null, "/guestLogin", json("guest_id", guestId, "nickname", guestId + " name"));
        key = me.get("key").getAsString();
        userId = me.get("id").getAsLong();
        socket = CLIENT.newWebSocket(new Request.Builder().url(server.wsUrl()).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                frames.add(text);
            }
        });
        send("LOGI", json("key", key));
        // Blocks until the LOGI answer, so later sends go over a socket already bound to the
        // session; without a reply within five seconds the constructor throws.
        next("LOGI");
    }

    JsonObject post(String path, JsonObject body) throws IOException {
        return post(key, path, body);
    }

    private JsonObject post(String sessionKey, String path, JsonObject body) throws IOException {
        Request.Builder request = new Request.Builder().url(apiUrl + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString()));
        if (sessionKey != null) request.header("Session-Key", sessionKey);
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            // The body must be a JSON object; any other body makes getAsJsonObject throw.
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /**
     * Joins the open channel as the SDK does, by the API and then the socket, and waits until the
     * server shows this user present there. Returns the channel id.
     */
    long join(String url) throws Exception {
        long id = post("/channelJoin", json("channel_url", url)).get("id").getAsLong();
        // last_ts of Long.MAX_VALUE is passed as the join's timestamp.
        send("JOIN", json("channel_id", id, "last_ts", Long.MAX_VALUE));
        // Up to 250 polls 20 ms apart, about five seconds of waiting plus request time, before
        // failing.
        for (int i = 0; i < 250; i++) {
            // online_only limits the list to members the server counts as connected, so a match
            // shows the socket join took effect.
            for (JsonElement m : post("/memberList", json("channel_url", url, "online_only", true)).getAsJsonArray("members")) {
                if (m.getAsJsonObject().get("id").getAsLong() == userId) return id;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Not present in " + url);
    }

    static String fetch(String url) throws IOException {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    void send(String code, JsonObject body) {
        // A frame is the code followed directly by the JSON text, e.g. send("MESG",
        // json("message", "hi")) writes MESG{"message":"hi"}.
        socket.send(code + body);
    }

    /**
     * The next frame with the code, skipping others; fails after five seconds.
     */
    JsonObject next(String code) throws InterruptedException {
        // The five-second limit restarts for each frame, so a stream of non-matching frames can
        // make the total wait longer; poll returning null ends the loop.
        for (String frame; (frame = frames.poll(5, TimeUnit.SECONDS)) != null; ) {
            // substring(4) drops the leading code, which assumes a four-character code such as
            // LOGI or MESG.
            if (frame.startsWith(code)) return JsonParser.parseString(frame.substring(4)).getAsJsonObject();
        }
        throw new AssertionError("No " + code + " frame");
    }

    void close() {
        // 1000 is the WebSocket status for a normal closure.
        socket.close(1000, null);
    }

    /**
     * An object from key, value pairs; a String[] value becomes an array.
     */
    static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        // Pairs alternate key, value; an odd count makes pairs[i + 1] throw. Example:
        // json("guest_ids", new String[]{"bob"}, "is_group", true) gives
        // {"guest_ids":["bob"],"is_group":true}.
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof String[]) {
                JsonArray array = new JsonArray();
                for (String s : (String[]) value) array.add(s);
                o.add((String) pairs[i], array);
            } else if (value instanceof Number) {
                o.addProperty((String) pairs[i], (Number) value);
            } else if (value instanceof Boolean) {
                o.addProperty((String) pairs[i], (Boolean) value);
            } else if (value instanceof JsonElement) {
                o.add((String) pairs[i], (JsonElement) value);
            } else {
                // Any other value, null included, is stored as its String.valueOf text, so null
                // becomes "null".
                o.addProperty((String) pairs[i], String.valueOf(value));
            }
        }
        return o;
    }
}
