package com.sendbird.android.repository

import com.sendbird.android.BaseMessage
import com.sendbird.android.MessageUpsertResult
import com.sendbird.android.utils.filterMapToSentMessages

/**
 * One page of messages, whether it came from the local cache, and what storing it did to local
 * (pending or failed) copies.
 */
class RepositoryMessageLoadResult @JvmOverloads constructor(
    val fromCache: Boolean,
    val messages: List<BaseMessage>,
    val upsertResults: List<MessageUpsertResult> = emptyList()
) {
    /**
     * The messages that were pending or failed here and turned out to be sent.
     */
    fun upsertedToSentMessages(): List<BaseMessage> = upsertResults.filterMapToSentMessages()
}
