/*
 * Holds the field-writing steps shared by the user-message and file-message adapters, so both emit
 * the same keys for BaseMessageParams properties. Each property is converted by the passed-in Gson
 * context and placed on the caller's JsonObject through addIfNonNull, keyed by a JsonStringSet
 * constant.
 */
package com.sendbird.android

import com.sendbird.android.internal.JsonStringSet
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonSerializationContext
import com.sendbird.android.utils.addIfNonNull

/**
 * Changes json in place and returns nothing, so callers run it first on a new object and then add
 * their own keys to that same object.
 */
internal fun serializeBaseMessageParams(
    json: JsonObject,
    jsonSerializationContext: JsonSerializationContext,
    baseMessageParams: BaseMessageParams
) {
    json.addIfNonNull(JsonStringSet.data, jsonSerializationContext.serialize(baseMessageParams.data))
    json.addIfNonNull(JsonStringSet.customType, jsonSerializationContext.serialize(baseMessageParams.customType))
    json.addIfNonNull(JsonStringSet.mentionType, jsonSerializationContext.serialize(baseMessageParams.mentionType))
    json.addIfNonNull(
        JsonStringSet.mentionedUserIds,
        jsonSerializationContext.serialize(baseMessageParams.mentionedUserIds)
    )
    json.addIfNonNull(
        JsonStringSet.mentionedUsers,
        jsonSerializationContext.serialize(baseMessageParams.mentionedUsers)
    )
    json.addIfNonNull(
        JsonStringSet.pushNotificationDeliveryOption,
        jsonSerializationContext.serialize(baseMessageParams.pushNotificationDeliveryOption)
    )
    // Nested values such as metaArrays, critical alert options and replyToChannel go through the
    // context too, so adapters registered for their types apply.
    json.addIfNonNull(JsonStringSet.metaArrays, jsonSerializationContext.serialize(baseMessageParams.metaArrays))
    json.addIfNonNull(JsonStringSet.rootMessageId, jsonSerializationContext.serialize(baseMessageParams.rootMessageId))
    json.addIfNonNull(
        JsonStringSet.parentMessageId,
        jsonSerializationContext.serialize(baseMessageParams.parentMessageId)
    )
    json.addIfNonNull(
        JsonStringSet.appleCriticalAlertOptions,
        jsonSerializationContext.serialize(baseMessageParams.appleCriticalAlertOptions)
    )
    json.addIfNonNull(
        JsonStringSet.replyToChannel,
        jsonSerializationContext.serialize(baseMessageParams.replyToChannel)
    )
}
