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

/**
 * One channel's turn in [MessageSyncManager]'s queue: the channel, its priority and whether it is
 * still live. Syncs of higher priority run first; [prioritize] puts one ahead of all others.
 * The sync itself ([run], over the message-list API) is not here yet.
 */
internal class MessageSync(
    val channel: GroupChannel,
    private val startingPriority: Pair<SyncPriority, SyncPriority> = 1 to -1,
    private val fetchCount: Int = 100
) : Comparable<MessageSync> {
    @Volatile
    private var prioritized = false
    @Volatile
    private var disposed = false

    fun prioritize() {
        prioritized = true
    }

    fun dispose() {
        disposed = true
    }

    fun isLive(): Boolean = !disposed

    fun run(apiCalls: Int) {
        throw UnsupportedOperationException("message sync needs the message-list API ($apiCalls calls for ${channel.url})")
    }

    override fun compareTo(other: MessageSync): Int =
        compareValuesBy(this, other, { it.prioritized }, { it.startingPriority.first })

    override fun toString(): String =
        "MessageSync(channel=${channel.url}, prioritized=$prioritized, startingPriority=$startingPriority, fetchCount=$fetchCount, disposed=$disposed)"

    companion object {
        fun from(messageSync: MessageSync): MessageSync =
            MessageSync(messageSync.channel, messageSync.startingPriority, messageSync.fetchCount).also {
                it.prioritized = messageSync.prioritized
            }
    }
}
