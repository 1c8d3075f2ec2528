/*
 * Tracks the span of createdAt timestamps that a run of messages covers, along with a flag saying
 * whether everything older has been synced. from builds a chunk from a message list, merge folds
 * an overlapping chunk into this one, and the contains operators test whether a timestamp or a
 * list falls inside the span.
 */
package com.sendbird.android

import androidx.annotation.NonNull
import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag.MESSAGE_SYNC
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

internal class MessageChunk(
  var oldestTs: Long,
  var latestTs: Long,
  var prevSyncDone: Boolean
) {
  val range: String get() = "[$oldestTs-$latestTs]"

  companion object {
    @JvmStatic
    fun from(messages: List<BaseMessage>, hasPrev: Boolean = true): MessageChunk? {
      if (messages.isEmpty()) return null
      // Only the first and last messages are read, so the list must be sorted by createdAt in
      // either direction; for example, times 300, 200, 100 give the span [100-300].
      val min = min(messages.first().createdAt, messages.last().createdAt)
      val max = max(messages.first().createdAt, messages.last().createdAt)
      // prevSyncDone is true when the caller reports no older messages.
      return MessageChunk(min, max, !hasPrev)
    }
  }

  fun merge(@NonNull target: MessageChunk): Boolean {
    Logger.dt(MESSAGE_SYNC, "merge $this with target $target, intersects : ${intersectsWith(target)}")
    if (!intersectsWith(target)) return false

    // The flag follows whichever chunk reaches further back, since it describes the oldest edge;
    // for example, [100-300, false] merged with [50-150, true] gives [50-300, true].
    this.prevSyncDone = when {
      target.oldestTs < oldestTs -> target.prevSyncDone
      target.oldestTs > oldestTs -> prevSyncDone
      else -> prevSyncDone || target.prevSyncDone
    }

    this.oldestTs = min(this.oldestTs, target.oldestTs)
    this.latestTs = max(this.latestTs, target.latestTs)
    return true
  }

  operator fun contains(list: List<BaseMessage>): Boolean {
    if (list.isEmpty()) return false
    val oldestTs = min(list.first().createdAt, list.last().createdAt)
    val latestTs = max(list.first().createdAt, list.last().createdAt)
    return this.oldestTs <= oldestTs && this.latestTs >= latestTs
  }

  operator fun contains(ts: Long): Boolean = this.oldestTs <= ts && this.latestTs >= ts

  private fun intersectsWith(target: MessageChunk): Boolean =
    if (this.oldestTs <= target.oldestTs) this.latestTs >= target.oldestTs
    else this.oldestTs <= target.latestTs

  override fun toString(): String = "MessageChunk(range=$range, prevSyncDone=$prevSyncDone)"
}
