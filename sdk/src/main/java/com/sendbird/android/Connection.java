package com.sendbird.android;

/**
 * The current connection's settings. Only what the message sync reads is here so far.
 */
final class Connection {
    static final ConnectionConfig connectionConfig = new ConnectionConfig();

    private Connection() {
    }

    static final class ConnectionConfig {
        // How many message-list calls the background message sync may run at once.
        int backSyncApiCallCount;
    }
}
