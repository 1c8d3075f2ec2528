package com.sendbird.android

import com.sendbird.android.log.Logger

import java.util.concurrent.ExecutorService

/**
 * Treats an executor as usable only while it is neither shut down nor terminated, so a stopped
 * consumer reads as disabled and can be replaced.
 */
internal fun ExecutorService.isEnabled(): Boolean {
    Logger.d("isEnabled $this: shutdown=$isShutdown, terminated=$isTerminated")
    return !(isShutdown || isTerminated)
}
