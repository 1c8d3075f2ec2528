/*
 * Wraps one OkHttp WebSocket per instance, opened to SendBird.getWsHost() with a Session-Key
 * header when a key was given. The listener forwards open, text frames, close and failure to the
 * event handler while tracking a connection state. send writes each command as one encoded text
 * frame.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.okhttp3.OkHttpClient;
import com.sendbird.android.shadow.okhttp3.Request;
import com.sendbird.android.shadow.okhttp3.Response;
import com.sendbird.android.shadow.okhttp3.WebSocket;
import com.sendbird.android.shadow.okhttp3.WebSocketListener;

/**
 * The socket to the chat server's WebSocket host. Each frame carries one command. After
 * disconnect() the socket reports nothing more, so closing it never counts as an error.
 */
class WSClient {
    /**
     * Shared by every instance, so all sockets use the same client and its dispatcher.
     */
    private static final OkHttpClient sClient = new OkHttpClient();

    private final String mUserKey;
    private volatile WebSocket mWebSocket;
    private WSClientEventHandler mHandler;
    private volatile SendBird.SendBirdConnectionState mState = SendBird.SendBirdConnectionState.CLOSED;
    /**
     * Set only by disconnect and never reset within this class.
     */
    private volatile boolean mClosedByUser;

    interface WSClientEventHandler {
        void onOpen();

        void onMessage(String data);

        void onClose();

        void onError();
    }

    WSClient(String userKey) {
        mUserKey = userKey;
    }

    void setEventHandler(WSClientEventHandler handler) {
        mHandler = handler;
    }

    void connect() {
        // The state goes CONNECTING here, OPEN on open, CLOSING when the server starts closing,
        // and CLOSED on close, failure or disconnect.
        mState = SendBird.SendBirdConnectionState.CONNECTING;
        Request.Builder request = new Request.Builder().url(SendBird.getWsHost());
        if (mUserKey != null) {
            request.header("Session-Key", mUserKey);
        }
        mWebSocket = sClient.newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                if (mClosedByUser) return;
                // The handler sends at once; this may run before newWebSocket has returned.
                mWebSocket = webSocket;
                mState = SendBird.SendBirdConnectionState.OPEN;
                if (mHandler != null) mHandler.onOpen();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (mClosedByUser) return;
                if (mHandler != null) mHandler.onMessage(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                mState = SendBird.SendBirdConnectionState.CLOSING;
                // Answers the server's close with the normal close code 1000, so the closing
                // handshake completes.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                mState = SendBird.SendBirdConnectionState.CLOSED;
                // The state is updated before the flag check, so getConnectionStatus reads CLOSED
                // even after disconnect.
                if (mClosedByUser) return;
                if (mHandler != null) mHandler.onClose();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                mState = SendBird.SendBirdConnectionState.CLOSED;
                if (mClosedByUser) return;
                // A failure goes to onError rather than onClose, letting the handler tell a broken
                // socket from a closed one.
                if (mHandler != null) mHandler.onError();
            }
        });
    }

    void disconnect() {
        mClosedByUser = true;
        // Null when connect was never called; mState becomes CLOSED either way.
        if (mWebSocket != null) {
            mWebSocket.close(1000, null);
        }
        mState = SendBird.SendBirdConnectionState.CLOSED;
    }

    boolean send(Command command) {
        // False when there is no socket yet, or when OkHttp refuses the frame because the socket
        // is closing or its outgoing queue is full.
        return mWebSocket != null && mWebSocket.send(command.encode());
    }

    SendBird.SendBirdConnectionState getConnectionStatus() {
        return mState;
    }
}
