/*
 * Builds the JSON envelope that every stat subclass extends: stat_type plus a millisecond
 * timestamp taken at construction by default.
 */
package com.sendbird.android.internal.stat

import com.sendbird.android.shadow.com.google.gson.JsonObject

internal open class BaseStat(internal val type: StatType, internal val ts: Long = System.currentTimeMillis()) {
    open fun toJson() = JsonObject().apply {
        addProperty("stat_type", type.value)
        addProperty("ts", ts)
    }
}
