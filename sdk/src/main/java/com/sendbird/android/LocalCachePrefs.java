/*
 * Reads and writes typed values in one private shared-preferences file, opening it on each call
 * from the SendBird instance's app context, except in clearAll, which uses the context it is
 * given. Each put, remove and clear ends with apply(), which updates the in-memory copy at once
 * and writes to disk later, so a read right after a write already sees the new value. Missing keys
 * read as false, an empty string, 0 or the caller's default.
 */
package com.sendbird.android;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Small values the local cache keeps beside its database (sync progress and tokens), in the app's
 * shared preferences.
 */
final class LocalCachePrefs {
    private static final String PREFERENCE_FILE_NAME = "com.sendbird.sdk.messaging.local_cache_preference";

    private LocalCachePrefs() {
    }

    /**
     * MODE_PRIVATE makes the file readable only by this app.
     */
    private static SharedPreferences preferences(@NonNull Context context) {
        return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences preferences() {
        return preferences(SendBird.getInstance().getAppContext());
    }

    static boolean getBoolean(@NonNull String key) {
        return preferences().getBoolean(key, false);
    }

    static void putBoolean(@NonNull String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    @NonNull
    static String getString(@NonNull String key) {
        return preferences().getString(key, "");
    }

    /**
     * A null value removes the key, as SharedPreferences.Editor defines for putString.
     */
    static void putString(@NonNull String key, @Nullable String value) {
        preferences().edit().putString(key, value).apply();
    }

    static int getInt(@NonNull String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    static void putInt(@NonNull String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    static long getLong(@NonNull String key) {
        return getLong(key, 0);
    }

    static long getLong(@NonNull String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    static void putLong(@NonNull String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    static void remove(@NonNull String key) {
        preferences().edit().remove(key).apply();
    }

    /**
     * Takes an explicit context, so it does not go through SendBird.getInstance().
     */
    static void clearAll(@NonNull Context context) {
        preferences(context).edit().clear().apply();
    }
}
