/*
 * Records the outcome of one WebSocket connection attempt: host, success flag, latency and an
 * optional error, nested under "data" inside the base stat envelope.
 */
package com.sendbird.android.internal.stat

import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.utils.addIfNonNull

internal data class WebSocketConnectionStat(
    val hostUrl: String,
    val isSucceeded: Boolean,
    val latency: Long,
    val errorCode: Int? = null,
    val errorDescription: String? = null,
) : BaseStat(StatType.WS_CONNECT) {

    override fun toJson(): JsonObject {
        val data = JsonObject().apply {
            // There is no HTTP method field here; the host URL identifies where the connection
            // went.
            addProperty("host_url", hostUrl)
            addProperty("success", isSucceeded)
            addProperty("latency", latency)
            addIfNonNull("error_code", errorCode)
            addIfNonNull("error_description", errorDescription)
        }
        return super.toJson().apply {
            add("data", data)
        }
    }
}
