package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * The current connection's settings, from the LOGI answer that binds the socket.
 */
final class Connection {
    private static final String KEY_CHANGELOG_BASE_TS = "KEY_CHANGELOG_BASE_TS";

    /**
     * One config for the whole process, overwritten by each successful LOGI.
     */
    static final ConnectionConfig connectionConfig = new ConnectionConfig();

    private Connection() {
    }

    static ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    /**
     * Where changelogs start when nothing newer is known: the time of the first connection with
     * the local cache on, kept in the cache's preferences.
     */
    static long getChangelogBaseTs() {
        return LocalCachePrefs.getLong(KEY_CHANGELOG_BASE_TS);
    }

    /**
     * The error a LOGI answer carries ({"error": true, "code", "message"}), or null.
     */
    static SendBirdException parseLOGIException(Command logi) {
        JsonObject obj = logi.getJsonObject();
        if (!obj.has("error") || !obj.get("error").getAsBoolean()) {
            return null;
        }
        // A missing message becomes "" and a missing code 0; an "error" of false counts as
        // success.
        return new SendBirdException(obj.has("message") ? obj.get("message").getAsString() : "", obj.has("code") ? obj.get("code").getAsInt() : 0);
    }

    /**
     * A successful LOGI: its "login_ts" and "back_sync_api_call_count".
     */
    static void onLogin(Command logi) {
        JsonObject obj = logi.getJsonObject();
        // Without "login_ts" the device clock is used.
        connectionConfig.lastConnectedAt = obj.has("login_ts") ? obj.get("login_ts").getAsLong() : System.currentTimeMillis();
        // Left at its previous value when the answer omits it.
        if (obj.has("back_sync_api_call_count")) {
            connectionConfig.backSyncApiCallCount = obj.get("back_sync_api_call_count").getAsInt();
        }
        // Written only while the stored value is 0, so later logins never move the changelog base.
        if (SendBird.isUsingLocalCaching() && getChangelogBaseTs() == 0) {
            LocalCachePrefs.putLong(KEY_CHANGELOG_BASE_TS, connectionConfig.lastConnectedAt);
        }
    }

    static final class ConnectionConfig {
        // How many message-list calls the background message sync may run at once.
        int backSyncApiCallCount;
        long lastConnectedAt;
    }
}
