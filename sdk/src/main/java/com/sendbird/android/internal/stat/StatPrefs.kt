/*
 * Persists pending stats, a running stat count, the last send time and a device id in a private
 * SharedPreferences file. Stats are stored as a set of JSON strings. putStat appends one stat,
 * putStats replaces the whole set, clearStats empties it, and clearAll wipes every key, including
 * the device id. Each getter reads the preferences afresh, and every write uses apply(), which
 * saves asynchronously.
 */
package com.sendbird.android.internal.stat

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import com.sendbird.android.GsonHolder
import com.sendbird.android.log.Logger
import com.sendbird.android.shadow.com.google.gson.JsonObject
import java.util.LinkedHashSet
import java.util.UUID

private const val PREFERENCE_KEY_STATS = "PREFERENCE_KEY_STATS"
private const val PREFERENCE_KEY_LAST_SENT_AT = "PREFERENCE_KEY_LAST_SENT_AT"
private const val PREFERENCE_KEY_STAT_COUNT = "PREFERENCE_KEY_STAT_COUNT"
private const val PREFERENCE_KEY_DEVICE_ID = "PREFERENCE_KEY_DEVICE_ID"

@VisibleForTesting
const val PREFERENCE_FILE_NAME = "com.sendbird.sdk.messaging.stats_preference"

internal class StatPrefs(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)

    internal val lastSentAt: Long
        get() = preferences.getLong(PREFERENCE_KEY_LAST_SENT_AT, 0)

    internal val statCount: Int
        get() = preferences.getInt(PREFERENCE_KEY_STAT_COUNT, 0)

    // Generated and persisted on first access.
    internal val deviceId: String
        get() = preferences.getString(PREFERENCE_KEY_DEVICE_ID, null) ?: run {
            val id = UUID.randomUUID().toString()
            preferences.edit().putString(PREFERENCE_KEY_DEVICE_ID, id).apply()
            id
        }

    /**
     * Returns a mutable copy because the set from getStringSet must not be changed in place;
     * callers edit the copy and write it back.
     */
    internal val stats: MutableSet<String>
        get() = preferences.getStringSet(PREFERENCE_KEY_STATS, LinkedHashSet())?.toMutableSet() ?: LinkedHashSet()

    internal fun clearAll() {
        Logger.d("clearAll()")
        preferences.edit().clear().apply()
    }

    internal fun putStat(stat: JsonObject) {
        Logger.d("putStat(stat: $stat)")
        val stats = stats
        stats.add(GsonHolder.gson.toJson(stat))
        val statCount = statCount + 1
        preferences.edit().apply {
            putStringSet(PREFERENCE_KEY_STATS, stats)
            putInt(PREFERENCE_KEY_STAT_COUNT, statCount)
            apply()
        }
    }

    internal fun putStats(stats: List<JsonObject>) {
        preferences.edit().apply {
            // Replaces any stored stats with this list, but the count is added to the previous
            // value: with 5 already counted and 3 given, the count becomes 8.
            putStringSet(PREFERENCE_KEY_STATS, stats.map(GsonHolder.gson::toJson).toSet())
            putInt(PREFERENCE_KEY_STAT_COUNT, statCount + stats.size)
            apply()
        }
    }

    internal fun clearStats() {
        Logger.d("clearStats()")
        preferences.edit().apply {
            remove(PREFERENCE_KEY_STATS)
            putInt(PREFERENCE_KEY_STAT_COUNT, 0)
            apply()
        }
    }

    internal fun updateLastSentAt(ts: Long = System.currentTimeMillis()) {
        Logger.d("updateLastSentAt()")
        // The stored time only moves forward: if 2000 is stored and ts is 1500, the call returns
        // and 2000 stays.
        if (lastSentAt >= ts) {
            return
        }
        preferences.edit().putLong(PREFERENCE_KEY_LAST_SENT_AT, ts).apply()
    }
}
