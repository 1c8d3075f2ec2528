/*
 * Carries three per-message switches (push notification, unread count, last message) and converts
 * them to and from a JsonObject using the same three keys, so output of toJson read back through
 * the internal constructor gives the same values.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.utils.getOrDefault

class MessageEvents(
    private val sendPushNotification: Boolean,
    private val updateUnreadCount: Boolean,
    private val updateLastMessage: Boolean
) {
    // Missing or unreadable flags default to true
    internal constructor(data: JsonObject) : this(
        data.getOrDefault("send_push_notification", true),
        data.getOrDefault("update_unread_count", true),
        data.getOrDefault("update_last_message", true)
    )

    /**
     * Keys here must match those read by the internal constructor, or a round trip would fall back
     * to the true defaults.
     */
    internal fun toJson(): JsonObject {
        return JsonObject().apply {
            addProperty("send_push_notification", sendPushNotification)
            addProperty("update_unread_count", updateUnreadCount)
            addProperty("update_last_message", updateLastMessage)
        }
    }

    /**
     * Ignores the push flag, so (true, false, false) returns false while (false, true, false)
     * returns true.
     */
    internal fun hasChangesInChannel(): Boolean {
        return updateLastMessage || updateUnreadCount
    }

    override fun toString(): String {
        return "MessageEvents(sendPushNotification=$sendPushNotification, updateUnreadCount=$updateUnreadCount, updateLastMessage=$updateLastMessage)"
    }

    fun shouldSendPushNotification(): Boolean {
        return sendPushNotification
    }

    fun shouldUpdateUnreadCount(): Boolean {
        return updateUnreadCount
    }

    fun shouldUpdateLastMessage(): Boolean {
        return updateLastMessage
    }
}
