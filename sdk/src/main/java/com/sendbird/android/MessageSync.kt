package com.sendbird.android

import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag

import java.util.concurrent.ExecutorService
import java.util.concurrent.FutureTask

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
 * [run] fills the local cache through the message-list API, [fetchCount] messages a call, and
 * widens the channel's message chunk (the range synced into the cache) with each page: it starts
 * the chunk from the newest page, brings it up to the newest message, then extends it back until
 * nothing older is left, or for at most `startingPriority.second` pages when that is not -1.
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

    /**
     * With two api calls, the newer and the older side are synced at once.
     */
    fun run(apiCalls: Int) {
        Logger.dt(Tag.MESSAGE_SYNC, "run $this with $apiCalls api calls")
        if (channel.messageChunk == null) {
            val page = load(Long.MAX_VALUE, fetchCount, 0)
            if (page.isEmpty()) return
            mergeChunk(MessageChunk.from(page, page.size >= fetchCount)!!)
        }
        if (apiCalls >= 2) {
            val next = FutureTask { syncNext() }.also { Thread(it, "msync-next").start() }
            try {
                syncPrevious()
                next.get()
            } finally {
                next.cancel(true)
            }
        } else {
            syncNext()
            syncPrevious()
        }
    }

    private fun syncNext() {
        while (running()) {
            val ts = channel.messageChunk?.latestTs ?: return
            val page = load(ts, 0, fetchCount)
            mergeChunk(MessageChunk(ts, page.maxOfOrNull { it.createdAt } ?: ts, false))
            if (page.count { it.createdAt != ts } < fetchCount) return
        }
    }

    private fun syncPrevious() {
        var pages = 0
        while (running() && (startingPriority.second < 0 || pages++ < startingPriority.second)) {
            val chunk = channel.messageChunk ?: return
            if (chunk.prevSyncDone) return
            val ts = chunk.oldestTs
            val page = load(ts, fetchCount, 0)
            val hasPrevious = page.count { it.createdAt != ts } >= fetchCount
            mergeChunk(MessageChunk(page.minOfOrNull { it.createdAt } ?: ts, ts, !hasPrevious))
        }
    }

    /**
     * Not disposed, and the manager has not stopped the worker.
     */
    private fun running() = isLive() && !Thread.currentThread().isInterrupted

    /**
     * A page around ts (the message at ts included), of every kind and reply, stored in the cache.
     */
    private fun load(ts: Long, previous: Int, next: Int): List<BaseMessage> {
        val params = MessageListParams().apply {
            previousResultSize = previous
            nextResultSize = next
            isInclusive = true
            setReplyTypeFilter(ReplyTypeFilter.ALL)
        }
        return channel.getMessagesBlocking(null, ts, MessageListParams.cloneIncludingAllPayload(params)).also {
            if (it.isNotEmpty()) MessageDataSource.getInstance().upsertAll(it)
        }
    }

    /**
     * The chunk is merged into the channel's and the channel, with it, kept in the cache.
     */
    @Synchronized
    private fun mergeChunk(chunk: MessageChunk) {
        channel.updateMessageChunk(chunk)
        ChannelDataSource.getInstance().upsert(channel)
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
