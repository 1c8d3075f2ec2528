package com.sendbird.android

import com.sendbird.android.internal.stat.StatCollector
import com.sendbird.android.internal.stat.WebSocketStatCollector

/**
 * One StatCollector and one WebSocketStatCollector for the process, created on first use.
 */
internal object StatCollectorHolder {
    // The app context SendBird.init was last given: none after the deprecated init(String), and
    // a new one in each test.
    val statCollector = StatCollector { SendBird.getInstance().appContext }

    // Told of each socket connect and LOGI result.
    val webSocketStatCollector = WebSocketStatCollector()
}
