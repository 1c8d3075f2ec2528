package com.sendbird.android.internal.stat

import android.content.Context

/**
 * Keeps each stat in the stat prefs of the context given at the time; without one nothing is
 * kept.
 */
internal class StatCollector(private val context: () -> Context?) {
    /**
     * Synchronized so concurrent appends do not interleave their writes to the prefs.
     */
    @Synchronized
    fun append(stat: BaseStat) {
        // With a null context the stat is dropped without notice.
        StatPrefs(context() ?: return).putStat(stat.toJson())
    }
}
