package com.sendbird.android

import com.sendbird.android.internal.stat.StatCollector

internal object StatCollectorHolder {
    // Built on first use, after SendBird.init has given the app context.
    val statCollector by lazy { StatCollector(SendBird.getInstance().appContext) }
}
