// Stands in for the chat service that the SDK's APIClient and WSClient talk to: a small working
// server on loopback (HTTP API plus WebSocket) over an in-memory store.
package com.sendbird.android.stubs;

import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.shadow.com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Start it, point the SDK at apiUrl() and wsUrl(), stop it. Every API call is POST /{method}
 * with a JSON body and the Session-Key header from guestLogin (channelList and memberList need
 * only the App-Id header); an error is HTTP 400 with {"message", "code"}. Uploaded files are
 * served back at GET /files/{id}. The public calls below do what the service's operators would:
 * make channels, post system messages, broadcasts and events, block users, issue, expire and
 * revoke users' access, refuse users' sends, delete group channels, drop the sockets.
 */
public final class ChatServer {
    // A collection's gap check is answered "huge" past this many missed messages in a range.
    public static final int HUGE_GAP = 100;
    private final ChatSocket socket = new ChatSocket();
    private final ChatStore store = new ChatStore(socket);
    private final HttpServer http;
    private boolean paused;
    private int held;

    private ChatServer() throws IOException {
        socket.store = store;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    public static ChatServer start() throws IOException, InterruptedException {
        ChatServer server = new ChatServer();
        server.http.start();
        server.socket.start();
        server.socket.started.await();
        return server;
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + socket.getPort();
    }

    public void stop() throws InterruptedException {
        resumeApi();
        socket.stop(1000);
        http.stop(0);
    }

    /**
     * An open channel; its URL is "{app id}.{name}" by custom.
     */
    public void createChannel(String url, String name) {
        synchronized (store) {
            store.createChannel(url, name, ChatStore.OPEN);
        }
    }

    /**
     * SYSM, stored in the channel and sent to its sockets.
     */
    public void systemMessage(String channelUrl, String message) {
        synchronized (store) {
            ChatStore.Channel c = channel(channelUrl);
            socket.toChannel(c, store.post(c, null, "SYSM", ChatStore.object("message", message)).raw());
        }
    }

    /**
     * BRDM to every logged-in socket.
     */
    public void broadcast(String message, String data) {
        synchronized (store) {
            JsonObject out = ChatStore.object("message", message);
            out.addProperty("data", data);
            out.addProperty("msg_id", store.nextId());
            out.addProperty("ts", store.nextTs());
            socket.toUser(null, "BRDM" + out);
        }
    }

    /**
     * SYEV to the channel's sockets.
     */
    public void systemEvent(String channelUrl, int category, JsonElement data) {
        synchronized (store) {
            ChatStore.Channel c = channel(channelUrl);
            JsonObject out = ChatStore.object("channel_id", c.id);
            out.addProperty("category", category);
            if (data != null) out.add("data", data);
            out.addProperty("ts", store.nextTs());
            socket.toChannel(c, "SYEV" + out);
        }
    }

    /**
     * The user blocks another from now on, and the user's sockets get UBUP.
     */
    public void blockUser(String guestId, String blockedGuestId) {
        synchronized (store) {
            try {
                ChatStore.User u = store.user(guestId);
                u.blockedAt.put(store.user(blockedGuestId).id, store.nextTs());
                socket.toUser(u, "UBUP{}");
            } catch (ChatStore.Failure e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    /**
     * A new access token for the user (made if unknown); from now on login and refresh need it.
     */
    public String issueToken(String guestId) {
        synchronized (store) {
            ChatStore.User u = store.userOrNew(guestId);
            u.token = UUID.randomUUID().toString();
            u.tokenExpired = false;
            u.revoked = false;
            return u.token;
        }
    }

    /**
     * The user's session keys expire: requests with them fail with 400309 until a refresh.
     */
    public void expireSessionKey(String guestId) {
        synchronized (store) {
            store.expireKeys(user(guestId));
        }
    }

    /**
     * The user's access token expires: requests fail with 400302 until a new token is issued.
     */
    public void expireToken(String guestId) {
        synchronized (store) {
            user(guestId).tokenExpired = true;
        }
    }

    /**
     * The user's session keys expire and every refresh fails with 400310.
     */
    public void revokeSession(String guestId) {
        synchronized (store) {
            ChatStore.User u = user(guestId);
            u.revoked = true;
            store.expireKeys(u);
        }
    }

    /**
     * A group channel of the newer layer with these members (made if unknown); their sockets get
     * CHEV "created".
     */
    public void createGroupChannel(String url, String name, String... guestIds) {
        synchronized (store) {
            ChatStore.Channel c = store.createChannel(url, name, ChatStore.GROUP_MESSAGING);
            for (String guestId : guestIds) {
                c.members.add(store.userOrNew(guestId));
            }
            ChatGroups.send(socket, c, "CHEV", ChatStore.object("event", "created"));
        }
    }

    /**
     * A user message from the member, stored and sent to every member's sockets as MESG.
     * Returns its msg_id.
     */
    public long groupMessage(String url, String guestId, String message) {
        synchronized (store) {
            ChatStore.Channel c = channel(url);
            JsonObject body = ChatStore.object("message", message);
            body.addProperty("data", "");
            ChatStore.Message m = store.post(c, user(guestId), "MESG", body);
            ChatGroups.send(socket, c, "MESG", ChatGroups.message(c, m));
            return m.body.get("msg_id").getAsLong();
        }
    }

    /**
     * The message gets a new text; the members' sockets get MEDI.
     */
    public void updateGroupMessage(String url, long msgId, String message) {
        synchronized (store) {
            ChatStore.Message m = message(channel(url), msgId);
            m.body.addProperty("message", message);
            m.body.addProperty("updated_at", store.nextTs());
            ChatGroups.send(socket, channel(url), "MEDI", m.body);
        }
    }

    /**
     * The message is deleted; the members' sockets get DELM.
     */
    public void deleteGroupMessage(String url, long msgId) {
        synchronized (store) {
            ChatStore.Channel c = channel(url);
            c.messages.remove(message(c, msgId));
            c.deletedAt.put(msgId, store.nextTs());
            ChatGroups.send(socket, c, "DELM", ChatStore.object("msg_id", msgId));
        }
    }

    /**
     * From now on the user's sends to group channels are refused with the code; 0 allows them
     * again.
     */
    public void refuseSends(String guestId, int code) {
        synchronized (store) {
            user(guestId).sendRefusal = code;
        }
    }

    /**
     * The group channel and its messages are gone; the members' sockets get CHEV "deleted" and
     * their changelogs list it as deleted.
     */
    public void deleteGroupChannel(String url) {
        synchronized (store) {
            ChatStore.Channel c = channel(url);
            ChatGroups.send(socket, c, "CHEV", ChatStore.object("event", "deleted"));
            store.channels.remove(url);
            c.channelDeletedAt = store.nextTs();
            store.deletedChannels.add(c);
        }
    }

    /**
     * Any other event of the newer layer (CHEV, MRCT, THRD, POLL, VOTE) with this payload, to the
     * members' sockets. A CHEV changes the channel: its members' changelogs list it as updated.
     */
    public void groupEvent(String url, String code, JsonObject payload) {
        synchronized (store) {
            ChatStore.Channel c = channel(url);
            if (code.equals("CHEV")) c.changedAt = store.nextTs();
            ChatGroups.send(socket, c, code, payload);
        }
    }

    private ChatStore.Message message(ChatStore.Channel c, long msgId) {
        for (ChatStore.Message m : c.messages) {
            if (m.body.get("msg_id").getAsLong() == msgId) return m;
        }
        throw new IllegalArgumentException("Message not found: " + msgId);
    }

    private ChatStore.User user(String guestId) {
        try {
            return store.user(guestId);
        } catch (ChatStore.Failure e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Cuts every socket without a closing handshake, as a lost network would.
     */
    public void dropSockets() {
        socket.dropAll();
    }

    /**
     * Holds every API request until resumeApi(); heldRequests() counts those waiting.
     */
    public synchronized void pauseApi() {
        paused = true;
    }

    public synchronized void resumeApi() {
        paused = false;
        notifyAll();
    }

    public synchronized int heldRequests() {
        return held;
    }

    private synchronized void holdWhilePaused() throws InterruptedException {
        held++;
        while (paused) {
            wait();
        }
        held--;
    }

    private ChatStore.Channel channel(String url) {
        try {
            return store.channel(url);
        } catch (ChatStore.Failure e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        try {
            if (path.startsWith("/files/")) {
                synchronized (store) {
                    out = store.files.get(path.substring(7));
                }
                if (out == null) throw new ChatStore.Failure(ChatStore.NOT_FOUND, "File not found.");
            } else {
                holdWhilePaused();
                out = answer(path.substring(1), exchange).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (ChatStore.Failure e) {
            status = 400;
            JsonObject error = ChatStore.object("message", e.getMessage());
            error.addProperty("code", e.code);
            out = error.toString().getBytes(StandardCharsets.UTF_8);
        } catch (InterruptedException e) {
            status = 503;
            out = new byte[0];
        }
        try {
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
        } catch (IOException ignored) {
            // The caller went away, e.g. after cancelAll.
        }
        exchange.close();
    }

    private JsonElement answer(String method, HttpExchange exchange) throws IOException, ChatStore.Failure {
        byte[] body = read(exchange.getRequestBody());
        synchronized (store) {
            if (method.equals("guestLogin")) return store.login(json(body));
            if (method.equals("refreshSessionKey")) {
                // Without a Session-Key header: the body names the expired key and the token.
                JsonObject in = json(body);
                ChatStore.User u = store.sessions.get(ChatStore.str(in, "key"));
                if (u == null) throw new ChatStore.Failure(ChatStore.UNAUTHORIZED, "Invalid session key.");
                return ChatStore.object("key", store.refresh(u, ChatStore.str(in, "token")));
            }
            String appId = exchange.getRequestHeaders().getFirst("App-Id");
            if (appId != null && (method.equals("channelList") || method.equals("memberList"))) {
                // An app lists open channels and their members before its user logs in.
                return store.call(method, appId, null, json(body));
            }
            String key = exchange.getRequestHeaders().getFirst("Session-Key");
            ChatStore.User me = store.sessions.get(key);
            if (me == null) throw new ChatStore.Failure(ChatStore.UNAUTHORIZED, "Invalid session key.");
            store.checkSession(key, me);
            if (method.equals("uploadFile") || method.equals("uploadProfileImage")) {
                String id = UUID.randomUUID().toString();
                store.files.put(id, filePart(body, exchange.getRequestHeaders().getFirst("Content-Type")));
                String url = apiUrl() + "/files/" + id;
                if (method.equals("uploadProfileImage")) me.image = url;
                return ChatStore.object("url", url);
            }
            return store.call(method, appId, me, json(body));
        }
    }

    private static JsonObject json(byte[] body) throws ChatStore.Failure {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ChatStore.Failure(ChatStore.INVALID, "The body must be a JSON object.");
        }
    }

    /**
     * The bytes of the multipart/form-data part named "file".
     */
    private static byte[] filePart(byte[] body, String contentType) throws ChatStore.Failure {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        if (contentType == null || !contentType.contains("boundary=") || part < 0) {
            throw new ChatStore.Failure(ChatStore.INVALID, "A file part is required.");
        }
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int start = text.indexOf("\r\n\r\n", part) + 4;
        return Arrays.copyOfRange(body, start, text.indexOf(boundary, start));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
