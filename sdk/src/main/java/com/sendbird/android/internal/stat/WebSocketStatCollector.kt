/*
 * Times WebSocket connection attempts. A start call records the time and host, and the LOGI result
 * then closes the attempt by appending a connection stat to the shared collector. The methods are
 * synchronized, so a start and a result can't interleave on the shared fields.
 */
package com.sendbird.android.internal.stat

import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.StatCollectorHolder

internal class WebSocketStatCollector {
    private var connectionStartedAt: Long = 0
    private var customHostUrl: String? = null

    @Synchronized
    internal fun onWebSocketConnectionStarted(customHostUrl: String?) {
        this.customHostUrl = customHostUrl
        connectionStartedAt = System.currentTimeMillis()
    }

    @Synchronized
    internal fun onLogiReceived(logiException: SendBirdException?) {
        appendStat(logiException)
    }

    @Synchronized
    private fun appendStat(e: SendBirdException?) {
        // -1 when no connection start was recorded
        val latency = if (connectionStartedAt == 0L) -1L else System.currentTimeMillis() - connectionStartedAt
        val isSucceeded = e == null
        val errorCode = e?.code
        val errorMessage = e?.message
        val hostUrl = customHostUrl ?: "wss://ws-${SendBird.getAppId()}.sendbird.com"

        val stat = WebSocketConnectionStat(hostUrl, isSucceeded, latency, errorCode, errorMessage)
        StatCollectorHolder.statCollector.append(stat)
        // Clearing the start time ends the attempt, so a later result without a new start is not
        // measured from this old start.
        connectionStartedAt = 0
    }
}
