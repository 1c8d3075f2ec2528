// Stands in for the chat service's socket server: one command per frame, a 4-letter code and a
// JSON object, as the SDK's Command writes and reads them.
package com.sendbird.android.stubs;

import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.shadow.com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import static com.sendbird.android.stubs.ChatStore.str;

/**
 * LOGI binds a socket to a session or refreshes its key; JOIN subscribes it to a channel and
 * replays what was stored after last_ts; MESG and FILE are stored and sent to the channel's
 * sockets (those of the newer layer, naming a group channel's channel_url, as ChatGroups says);
 * READ, TPST and TPEN go to the channel's other sockets.
 */
final class ChatSocket extends WebSocketServer {
    private static final class Session {
        ChatStore.User user;
        final Set<Long> joined = new HashSet<>();
    }

    final CountDownLatch started = new CountDownLatch(1);
    ChatStore store;

    ChatSocket() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (store) {
            Session s = conn.getAttachment();
            if (s != null && s.user != null) s.user.lastSeenAt = store.nextTs();
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) started.countDown();
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        String code = text.substring(0, 4);
        JsonObject in = JsonParser.parseString(text.substring(4)).getAsJsonObject();
        Session s = conn.getAttachment();
        synchronized (store) {
            try {
                if (code.equals("LOGI")) {
                    login(conn, s, in);
                } else if (s.user != null && in.has("channel_url")) {
                    ChatGroups.post(this, store, conn, s.user, code, in);
                } else if (s.user != null) {
                    command(conn, s, code, in, store.channel(ChatStore.lng(in, "channel_id")));
                }
            } catch (ChatStore.Failure e) {
                // An error answers a command that carries req_id with the same req_id; a failed
                // LOGI is answered as LOGI with "error": true.
                JsonObject error = ChatStore.object("message", e.getMessage());
                error.addProperty("code", e.code);
                if (in.has("req_id")) error.add("req_id", in.get("req_id"));
                if (code.equals("LOGI")) error.addProperty("error", true);
                conn.send((code.equals("LOGI") ? "LOGI" : "EROR") + error);
            }
        }
    }

    /**
     * LOGI{"key"} binds the socket to the session; on a bound socket LOGI{"req_id", "token"} asks
     * for a new session key, answered LOGI{"req_id", "new_key"}.
     */
    private void login(WebSocket conn, Session s, JsonObject in) throws ChatStore.Failure {
        if (s.user != null && in.has("req_id")) {
            JsonObject answer = ChatStore.object("req_id", in.get("req_id"));
            answer.addProperty("new_key", store.refresh(s.user, str(in, "token")));
            conn.send("LOGI" + answer);
            return;
        }
        ChatStore.User user = store.sessions.get(str(in, "key"));
        if (user == null) throw new ChatStore.Failure(ChatStore.UNAUTHORIZED, "Invalid session key.");
        store.checkSession(str(in, "key"), user);
        s.user = user;
        JsonObject answer = ChatStore.userJson(user);
        answer.addProperty("key", str(in, "key"));
        answer.addProperty("login_ts", store.nextTs());
        answer.addProperty("back_sync_api_call_count", 2);
        conn.send("LOGI" + answer);
    }

    private void command(WebSocket conn, Session s, String code, JsonObject in, ChatStore.Channel c) {
        switch (code) {
            case "JOIN":
                s.joined.add(c.id);
                for (ChatStore.Message m : c.messages) {
                    if (m.ts() > in.get("last_ts").getAsLong()) conn.send(m.raw());
                }
                break;
            case "MESG":
            case "FILE": {
                JsonObject body = new JsonObject();
                String[] keys = code.equals("MESG") ? new String[]{"message", "data"} : new String[]{"url", "name", "type", "custom"};
                for (String key : keys) {
                    body.addProperty(key, str(in, key));
                }
                if (code.equals("FILE")) body.addProperty("size", ChatStore.integer(in, "size"));
                ChatStore.Message m = store.post(c, s.user, code, body);
                for (WebSocket other : getConnections()) {
                    if (other != conn) toJoined(other, c, m.raw());
                }
                JsonObject own = m.body.deepCopy();
                if (!str(in, "tid").isEmpty()) own.addProperty("tid", str(in, "tid"));
                if (in.has("req_id")) own.add("req_id", in.get("req_id"));
                conn.send(code + own);
                if (in.has("mentioned")) mention(c, s.user, str(in, "message"), ChatStore.strings(in, "mentioned"));
                break;
            }
            case "READ":
            case "TPST":
            case "TPEN": {
                JsonObject out = ChatStore.object("user", ChatStore.userJson(s.user));
                out.addProperty("ts", store.nextTs());
                out.addProperty("channel_id", c.id);
                if (code.equals("READ")) c.readAt.put(s.user.id, out.get("ts").getAsLong());
                for (WebSocket other : getConnections()) {
                    if (other != conn) toJoined(other, c, code + out);
                }
                break;
            }
            default:
                break;
        }
    }

    private void mention(ChatStore.Channel c, ChatStore.User from, String message, Iterable<String> guestIds) {
        JsonObject out = ChatStore.object("channel_url", c.url);
        out.addProperty("channel_type", String.valueOf(c.type));
        out.addProperty("message", message);
        out.add("user", ChatStore.userJson(from));
        for (String guestId : guestIds) {
            ChatStore.User u = store.users.get(guestId);
            if (u != null) toUser(u, "MTIO" + out);
        }
    }

    private static void toJoined(WebSocket conn, ChatStore.Channel c, String frame) {
        Session s = conn.getAttachment();
        if (s != null && s.joined.contains(c.id)) send(conn, frame);
    }

    /**
     * A frame to a socket that closed meanwhile is lost, as it would be on the real service.
     */
    private static void send(WebSocket conn, String frame) {
        try {
            conn.send(frame);
        } catch (WebsocketNotConnectedException ignored) {
        }
    }

    boolean present(ChatStore.User user, ChatStore.Channel c) {
        for (WebSocket conn : getConnections()) {
            Session s = conn.getAttachment();
            if (s != null && s.user == user && s.joined.contains(c.id)) return true;
        }
        return false;
    }

    void toChannel(ChatStore.Channel c, String frame) {
        for (WebSocket conn : getConnections()) {
            toJoined(conn, c, frame);
        }
    }

    /**
     * To every socket logged in as the user, or as anyone when user is null.
     */
    void toUser(ChatStore.User user, String frame) {
        for (WebSocket conn : getConnections()) {
            Session s = conn.getAttachment();
            if (s != null && s.user != null && (user == null || s.user == user)) send(conn, frame);
        }
    }

    /**
     * Closes every socket without a closing handshake, as a lost network would.
     */
    void dropAll() {
        for (WebSocket conn : getConnections()) {
            conn.closeConnection(1006, "dropped");
        }
    }
}
