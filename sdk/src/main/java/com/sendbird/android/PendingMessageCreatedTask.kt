package com.sendbird.android

/**
 * Stores a message just created as pending, so that the message collections show it at once.
 */
internal class PendingMessageCreatedTask(private val pendingMessage: BaseMessage) : Runnable {
    /**
     * The upsert runs on whichever thread runs this task; nothing is returned to the creator.
     */
    override fun run() {
        MessageDataSource.getInstance().upsert(pendingMessage)
    }
}
