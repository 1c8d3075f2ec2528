package com.sendbird.android

/**
 * The messages of a collection's window, kept sorted by creation time (newest first for DESC),
 * at most one copy of each message. Safe to use from several threads.
 */
internal class SortedMessageList(order: SortOrder) {
    /**
     * Messages with equal createdAt compare as equal, so their order among themselves is not
     * fixed.
     */
    internal val comparator: Comparator<BaseMessage> =
        if (order == SortOrder.DESC) compareByDescending { it.createdAt } else compareBy { it.createdAt }
    private val messages = mutableListOf<BaseMessage>()

    @Synchronized
    fun get(messageId: Long): BaseMessage? = messages.firstOrNull { it.messageId == messageId }

    @Synchronized
    fun contains(message: BaseMessage): Boolean = messages.contains(message)

    @Synchronized
    fun size(): Int = messages.size

    @Synchronized
    fun isEmpty(): Boolean = messages.isEmpty()

    @Synchronized
    fun clear() = messages.clear()

    @Synchronized
    fun copyToList(): List<BaseMessage> = ArrayList(messages)

    @Synchronized
    fun filter(predicate: (BaseMessage) -> Boolean): List<BaseMessage> = messages.filter(predicate)

    @Synchronized
    fun addAll(list: List<BaseMessage>) {
        insertAllIfNotExist(list)
    }

    /**
     * Returns the messages that were not held yet and are now inserted.
     */
    @Synchronized
    fun insertAllIfNotExist(list: List<BaseMessage>): List<BaseMessage> {
        // contains and distinct use BaseMessage equality, so a message given twice is inserted
        // once.
        val inserted = list.filter { !messages.contains(it) }.distinct()
        inserted.forEach { insert(it) }
        return inserted
    }

    /**
     * Each held copy is replaced by the given one.
     */
    @Synchronized
    fun updateAllIfExist(list: List<BaseMessage>) {
        // Removing and reinserting puts a message back in place if its createdAt changed; messages
        // not held are skipped.
        list.forEach { if (messages.remove(it)) insert(it) }
    }

    @Synchronized
    fun removeAllIfExist(list: List<BaseMessage>) {
        messages.removeAll(list)
    }

    /**
     * Only the first message with that id is removed.
     */
    @Synchronized
    fun removeByMessageId(messageId: Long): BaseMessage? =
        get(messageId)?.also { messages.remove(it) }

    @Synchronized
    fun removeAllByMessageId(messageIds: List<Long>): List<BaseMessage> =
        messageIds.mapNotNull { removeByMessageId(it) }

    /**
     * Scans the whole list, so it works for either order.
     */
    @Synchronized
    fun getOldestMessage(): BaseMessage? = messages.minByOrNull { it.createdAt }

    @Synchronized
    fun getLatestMessage(): BaseMessage? = messages.maxByOrNull { it.createdAt }

    /**
     * How many held messages are older than ts (or created at it, when inclusive).
     */
    @Synchronized
    fun getCountBefore(ts: Long, inclusive: Boolean): Int =
        messages.count { it.createdAt < ts || (inclusive && it.createdAt == ts) }

    @Synchronized
    fun getCountAfter(ts: Long, inclusive: Boolean): Int =
        messages.count { it.createdAt > ts || (inclusive && it.createdAt == ts) }

    private fun insert(message: BaseMessage) {
        var index = messages.binarySearch(message, comparator)
        // A miss gives -(insertion point) - 1, so -3 becomes 2. A hit inserts next to the equal
        // message.
        if (index < 0) index = -index - 1
        messages.add(index, message)
    }
}
