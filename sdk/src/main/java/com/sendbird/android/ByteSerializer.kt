package com.sendbird.android

import com.sendbird.android.log.Logger
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonParser

/**
 * Turns an object into the bytes the local cache stores (its JSON in UTF-8) and back. Bytes that
 * do not read back give null.
 */
internal abstract class ByteSerializer<T> {
    abstract fun toJson(instance: T): JsonObject

    abstract fun fromJson(jsonObject: JsonObject): T

    /**
     * UTF-8 on both sides, so the bytes read back the same whatever the platform's default
     * charset.
     */
    fun serialize(instance: T): ByteArray = toJson(instance).toString().toByteArray(Charsets.UTF_8)

    fun deserialize(data: ByteArray?): T? {
        if (data == null) return null
        return try {
            fromJson(JsonParser.parseString(String(data, Charsets.UTF_8)).asJsonObject)
        } catch (e: Exception) {
            Logger.w(e)
            null
        }
    }
}
