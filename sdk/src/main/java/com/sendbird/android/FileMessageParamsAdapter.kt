/*
 * Builds a Gson JsonObject from a FileMessageParams. It first writes the shared base-message
 * fields with serializeBaseMessageParams, then adds the file-specific fields to the same object.
 * Each field uses a key from JsonStringSet and goes through addIfNonNull.
 */
package com.sendbird.android

import com.sendbird.android.internal.JsonStringSet
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonSerializationContext
import com.sendbird.android.shadow.com.google.gson.JsonSerializer
import com.sendbird.android.utils.addIfNonNull
import java.lang.reflect.Type

internal class FileMessageParamsAdapter : JsonSerializer<FileMessageParams> {
    override fun serialize(
        fileMessageParams: FileMessageParams,
        type: Type,
        jsonSerializationContext: JsonSerializationContext
    ): JsonElement = JsonObject().apply {
        serializeBaseMessageParams(this, jsonSerializationContext, fileMessageParams)
        // The file URL or file value is serialized by a new FileUrlOrFileAdapter called directly
        // rather than through the context, with Any::class.java passed as its type.
        addIfNonNull(
            JsonStringSet.fileUrlOrFile,
            FileMessageParams.FileUrlOrFileAdapter().serialize(
                fileMessageParams.fileUrlOrFile, Any::class.java, jsonSerializationContext
            )
        )
        // Name, MIME type and size are each serialized by the context, so any Gson adapters
        // registered there decide their JSON form.
        addIfNonNull(JsonStringSet.fileName, jsonSerializationContext.serialize(fileMessageParams.fileName))
        addIfNonNull(JsonStringSet.mimeType, jsonSerializationContext.serialize(fileMessageParams.mimeType))
        addIfNonNull(JsonStringSet.fileSize, jsonSerializationContext.serialize(fileMessageParams.fileSize))
        addIfNonNull(
            JsonStringSet.thumbnailSizes,
            jsonSerializationContext.serialize(fileMessageParams.thumbnailSizes)
        )
    }
}
