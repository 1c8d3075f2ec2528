package com.sendbird.android;

import com.sendbird.android.log.Logger;
import com.sendbird.android.utils.NamedExecutors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The newer layer's side of the one socket SendBirdClient opens. SendBirdClient tells it of the
 * socket's life and hands it every command received; it sends commands whose ack (the answer
 * with the same req_id) it waits for, tells the ConnectionHandlers of reconnects, keeps the
 * session's Authentication and passes the commands on to EventController.
 */
final class SocketManager {
    /**
     * Created eagerly when the class loads, so every caller shares this one instance.
     */
    private static final SocketManager sInstance = new SocketManager();

    private final Map<String, SendBird.ConnectionHandler> connectionHandlers = new ConcurrentHashMap<>();
    /**
     * sendCommand, the ack timer and onCommandReceived all remove from this map. Whichever remove
     * gets the handler is the one that calls it.
     */
    private final Map<String, Command.SendCommandHandler> ackHandlers = new ConcurrentHashMap<>();
    private final ScheduledExecutorService ackTimer = NamedExecutors.INSTANCE.newSingleThreadScheduledExecutor("sm-ack");

    private volatile WSClient client;
    // True from the LOGI answer on the socket until it closes.
    private volatile boolean connected;
    private volatile boolean reconnecting;
    private volatile Authentication authentication;

    private SocketManager() {
    }

    static SocketManager getInstance() {
        return sInstance;
    }

    boolean isConnected() {
        return connected;
    }

    Authentication getAuthentication() {
        return authentication;
    }

    /**
     * A new Authentication when the session starts, null when it ends; the one before is
     * destroyed.
     */
    void setAuthentication(Authentication authentication) {
        // The new Authentication is in place before the old one is destroyed.
        Authentication old = this.authentication;
        this.authentication = authentication;
        if (authentication == null) {
            MessageSyncManager.INSTANCE.stop();
        }
        if (old != null) {
            old.destroy();
        }
    }

    void addInternalConnectionHandler(String id, SendBird.ConnectionHandler handler) {
        connectionHandlers.put(id, handler);
    }

    void removeInternalConnectionHandler(String id) {
        connectionHandlers.remove(id);
    }

    /**
     * Sends the command on the socket. With ackRequired the handler gets the ack, or an error
     * when none comes within SendBird.Options.wsResponseTimeoutSec; without, it is told of the send.
     */
    void sendCommand(final Command command, boolean ackRequired, Command.SendCommandHandler handler) {
        // Read once, so the null check and the send use the same client.
        WSClient client = this.client;
        if (!connected || client == null) {
            // Nothing is registered and no timer is set, so this error is the handler's only call.
            handler.onResult(null, false, new SendBirdException("Not connected.", 800200));
            return;
        }

        final String requestId = command.getRequestId();
        if (ackRequired) {
            // Registered before sending, so an ack that comes right after the send finds its
            // handler.
            ackHandlers.put(requestId, handler);
            // The timer is never cancelled. Once the ack has come, it finds nothing to remove and
            // does nothing.
            ackTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    Command.SendCommandHandler waiting = ackHandlers.remove(requestId);
                    if (waiting != null) {
                        waiting.onResult(null, false, new SendBirdException("No ack for " + command.getCommand() + ".", 800190));
                    }
                }
            }, SendBird.Options.wsResponseTimeoutSec, TimeUnit.SECONDS);
        }

        if (!client.send(command)) {
            if (ackRequired) {
                ackHandlers.remove(requestId);
            }
            handler.onResult(null, false, new SendBirdException("Failed to send " + command.getCommand() + ".", 800200));
        } else if (!ackRequired) {
            // A null command with a null error means the command went out.
            handler.onResult(null, false, null);
        }
    }

    /**
     * SendBirdClient opened a socket: one of its reconnect tries, or a new connect, which ends any
     * reconnecting before it.
     */
    void onConnecting(WSClient client, boolean reconnect) {
        this.client = client;
        // The new socket refuses commands until its LOGI answer sets connected.
        connected = false;
        if (!reconnect) {
            // A reconnect try keeps the flag, so the LOGI that ends the retries reports SUCCEEDED.
            reconnecting = false;
        }
        StatCollectorHolder.INSTANCE.getWebSocketStatCollector().onWebSocketConnectionStarted$sendbird_release(SendBird.getWsHost());
    }

    /**
     * Each command from the socket: the LOGI answer that binds it, acks, then the newer layer's
     * events.
     */
    void onCommandReceived(Command command) {
        String requestId = command.getRequestId();
        // Only a LOGI without a req_id binds the socket; one with a req_id is handled as an ack.
        if (command.getCommand().equals("LOGI") && requestId == null) {
            onLogin(command);
        }

        // A command without a req_id never completes a waiting handler.
        Command.SendCommandHandler handler = requestId == null ? null : ackHandlers.remove(requestId);
        if (handler != null) {
            // An EROR answer fails the waiting handler with the message and code from its JSON.
            if (command.getCommand().equals("EROR")) {
                handler.onResult(null, false, new SendBirdException(command.getJsonObject().get("message").getAsString(),
                        command.getJsonObject().get("code").getAsInt()));
            } else {
                handler.onResult(command, false, null);
            }
        }

        // Every command goes on to EventController, whether or not it was an ack.
        EventController.getInstance().onCommandReceived(command);
    }

    private void onLogin(Command logi) {
        SendBirdException e = Connection.parseLOGIException(logi);
        StatCollectorHolder.INSTANCE.getWebSocketStatCollector().onLogiReceived$sendbird_release(e);
        // After a failed LOGI, connected stays false and sendCommand keeps refusing.
        if (e != null) {
            Logger.d("LOGI failed: " + e.getMessage());
            return;
        }

        Connection.onLogin(logi);
        MessageSyncManager.INSTANCE.start();
        // Set before the resender and channel sync run, so any command they pass to sendCommand is
        // accepted.
        connected = true;
        MessageAutoResender.INSTANCE.onConnected();
        ChannelSyncManager.INSTANCE.syncChannels$sendbird_release();
        // Only a LOGI that ends a reconnect reports SUCCEEDED; a first connect reports nothing.
        if (reconnecting) {
            reconnecting = false;
            notifyConnectionHandlers(ConnectionEvent.SUCCEEDED);
        }
    }

    void onDisconnected() {
        connected = false;
        MessageAutoResender.INSTANCE.onDisconnected();
    }

    /**
     * The socket was lost and SendBirdClient retries; told once until the retries end.
     */
    void onReconnectStarted() {
        // However many tries there are, STARTED is reported once.
        if (!reconnecting) {
            reconnecting = true;
            notifyConnectionHandlers(ConnectionEvent.STARTED);
        }
    }

    void onReconnectFailed() {
        // Cleared, so the next loss of the socket reports STARTED again.
        reconnecting = false;
        notifyConnectionHandlers(ConnectionEvent.FAILED);
    }

    /**
     * Closes the socket, ends the session too when it was closed, tells the ConnectionHandlers
     * that reconnecting failed, then runs the runnable on the UI thread.
     */
    void disconnectAndNotifyReconnectFailed(boolean sessionClosed, Runnable runnable) {
        SendBird.disconnect();
        if (sessionClosed) {
            // Ending the session also stops MessageSyncManager and destroys the old
            // Authentication.
            setAuthentication(null);
        }
        onReconnectFailed();
        SendBird.runOnUIThread(runnable);
    }

    private enum ConnectionEvent {
        STARTED, SUCCEEDED, FAILED
    }

    private void notifyConnectionHandlers(final ConnectionEvent event) {
        // Handlers always run on the UI thread, after the state change that caused them.
        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Iterating a ConcurrentHashMap does not fail when handlers are added or removed
                // meanwhile, but they may be missed.
                for (SendBird.ConnectionHandler handler : connectionHandlers.values()) {
                    switch (event) {
                        case STARTED:
                            handler.onReconnectStarted();
                            break;
                        case SUCCEEDED:
                            handler.onReconnectSucceeded();
                            break;
                        case FAILED:
                            handler.onReconnectFailed();
                            break;
                    }
                }
            }
        });
    }
}
