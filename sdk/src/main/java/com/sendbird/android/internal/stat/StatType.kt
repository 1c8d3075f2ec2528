/*
 * Lists the stat kinds, each with the string written as stat_type.
 */
package com.sendbird.android.internal.stat

internal enum class StatType(val value: String) {
    API_RESULT("api:result"),
    WS_CONNECT("ws:connect"),
}
