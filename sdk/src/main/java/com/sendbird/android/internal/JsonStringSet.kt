/*
 * Gathers the JSON key names written by the three message-params serializers, grouped by the
 * params class that uses them. Each constant's string value is the key that appears in the output,
 * so changing one changes the JSON of every adapter that refers to it.
 */
package com.sendbird.android.internal

// Used only for serializing param classes
internal object JsonStringSet {
    //// BaseMessage Param JsonString Set
    const val data = "data"
    const val customType = "customType"
    const val mentionType = "mentionType"
    const val mentionedUserIds = "mentionedUserIds"
    const val mentionedUsers = "mentionedUsers"
    const val pushNotificationDeliveryOption = "pushNotificationDeliveryOption"
    const val metaArrays = "metaArrays"
    const val rootMessageId = "rootMessageId"
    const val parentMessageId = "parentMessageId"
    const val appleCriticalAlertOptions = "appleCriticalAlertOptions"
    const val replyToChannel = "replyToChannel"

    //// UserMessage Param JsonString Set
    const val message = "message"
    /**
     * These keys must differ from the base-message keys above, because both groups are written
     * into one JsonObject.
     */
    const val translationTargetLanguages = "translationTargetLanguages"
    const val mentionedMessageTemplate = "mentionedMessageTemplate"

    //// FileMessage Param JsonString Set
    const val fileUrlOrFile = "fileUrlOrFile"
    /**
     * The same distinctness holds for the file keys, which share their object with the base keys.
     */
    const val fileName = "fileName"
    const val mimeType = "mimeType"
    const val fileSize = "fileSize"
    const val thumbnailSizes = "thumbnailSizes"
}
