/*
 * Builds a Gson JsonObject from a UserMessageParams. It writes the shared base-message keys
 * through serializeBaseMessageParams, then adds the message text, translation target languages and
 * mentioned message template under JsonStringSet keys.
 */
package com.sendbird.android

import com.sendbird.android.internal.JsonStringSet
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonSerializationContext
import com.sendbird.android.shadow.com.google.gson.JsonSerializer
import com.sendbird.android.utils.addIfNonNull
import java.lang.reflect.Type

internal class UserMessageParamsAdapter : JsonSerializer<UserMessageParams> {
    override fun serialize(
        userMessageParams: UserMessageParams,
        type: Type,
        jsonSerializationContext: JsonSerializationContext
    ): JsonElement = JsonObject().apply {
        // Both sets of keys share one JsonObject, so a key added here that matched a base key
        // would replace the base value.
        serializeBaseMessageParams(this, jsonSerializationContext, userMessageParams)
        addIfNonNull(JsonStringSet.message, jsonSerializationContext.serialize(userMessageParams.message))
        addIfNonNull(
            JsonStringSet.translationTargetLanguages,
            jsonSerializationContext.serialize(userMessageParams.translationTargetLanguages)
        )
        addIfNonNull(
            JsonStringSet.mentionedMessageTemplate,
            jsonSerializationContext.serialize(userMessageParams.mentionedMessageTemplate)
        )
    }
}
