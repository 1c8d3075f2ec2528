package com.sendbird.android

import java.util.concurrent.ConcurrentHashMap

/**
 * The newest state of each poll seen in a poll event, by poll id.
 */
internal object PollDataSource {
    private val polls = ConcurrentHashMap<Long, Poll>()

    fun get(pollId: Long): Poll? = polls[pollId]

    fun put(poll: Poll) {
        // This keeps the newer state for each id. When updatedAt is equal, the incoming poll wins.
        polls.merge(poll.id, poll) { old, new -> if (new.updatedAt >= old.updatedAt) new else old }
    }
}
