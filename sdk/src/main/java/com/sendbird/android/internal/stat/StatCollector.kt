package com.sendbird.android.internal.stat

import android.content.Context

/**
 * Keeps each stat in the stat prefs.
 */
internal class StatCollector(context: Context) {
    private val prefs = StatPrefs(context)

    fun append(stat: BaseStat) {
        prefs.putStat(stat.toJson())
    }
}
