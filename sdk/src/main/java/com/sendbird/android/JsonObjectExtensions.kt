/*
 * Reads typed values out of Gson JsonObject instances by key and writes optional values back. Each
 * reader has tiers: an OrNull base returns null when the key is absent or the element has the
 * wrong JSON shape, a defaulted variant substitutes the given value for that null, and an OrThrow
 * variant turns it into a malformed-data exception. The list readers build on the JsonArray reader
 * and convert each element in turn.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonObject

/**
 * Default failure text for the OrThrow readers, which embeds the whole JsonObject through its
 * string form.
 */
private fun messageBuilder(type: String, key: String, jsonObject: JsonObject) =
    "Expected $type value with key=$key in $jsonObject."

internal fun JsonObject.getAsIntOrNull(key: String): Int? {
    if (!has(key)) {
        return null
    }
    // Only primitives reach asInt, so an object, an array or a JSON null yields null instead.
    if (!get(key).isJsonPrimitive) {
        return null
    }
    return get(key).asInt
}

internal fun JsonObject.getAsLongOrNull(key: String): Long? {
    if (!has(key)) {
        return null
    }
    if (!get(key).isJsonPrimitive) {
        return null
    }
    return get(key).asLong
}

internal fun JsonObject.getAsLong(key: String, defaultValue: Long): Long {
    return getAsLongOrNull(key) ?: defaultValue
}

internal inline fun JsonObject.getAsLongOrThrow(
    key: String,
    lazyMessage: () -> Any = { messageBuilder("Long", key, this) }
): Long {
    // lazyMessage is only invoked on the failure path, so a costly message is never built for a
    // successful read.
    return getAsLongOrNull(key) ?: throw Exceptions.malformedData(lazyMessage().toString())
}

internal fun JsonObject.getAsBooleanOrNull(key: String): Boolean? {
    if (!has(key)) {
        return null
    }
    if (!get(key).isJsonPrimitive) {
        return null
    }
    // Any UnsupportedOperationException from the boolean accessor becomes null, so callers see the
    // same result as for a missing key.
    return try {
        get(key).asBoolean
    } catch (t: UnsupportedOperationException) {
        null
    }
}

internal fun JsonObject.getAsBoolean(key: String, defaultValue: Boolean): Boolean {
    return getAsBooleanOrNull(key) ?: defaultValue
}

internal fun JsonObject.getAsJsonObjectOrNull(key: String): JsonObject? {
    if (!has(key)) {
        return null
    }
    if (!get(key).isJsonObject) {
        return null
    }
    return get(key).asJsonObject
}

internal fun JsonObject.getAsFloatOrNull(key: String): Float? {
    if (!has(key)) {
        return null
    }
    if (!get(key).isJsonPrimitive) {
        return null
    }
    return get(key).asFloat
}

internal fun JsonObject.getAsStringOrNull(key: String): String? {
    if (!has(key)) {
        return null
    }
    if (get(key).isJsonObject) {
        return null
    }
    // JSON null and objects give null, while a number or boolean primitive comes back as its text,
    // e.g. 5 becomes "5".
    return if (get(key).isJsonNull) {
        null
    } else {
        get(key).asString
    }
}

internal fun JsonObject.getAsString(key: String, default: String): String {
    return getAsStringOrNull(key) ?: default
}

internal inline fun JsonObject.getAsStringOrThrow(
    key: String,
    lazyMessage: () -> Any = { messageBuilder("String", key, this) }
): String {
    return getAsStringOrNull(key) ?: throw Exceptions.malformedData(lazyMessage().toString())
}

internal fun JsonObject.getAsJsonArrayOrNull(key: String): JsonArray? {
    if (!has(key)) {
        return null
    }
    if (!get(key).isJsonArray) {
        return null
    }
    return get(key).asJsonArray
}

internal fun JsonObject.getAsJsonArray(key: String, default: JsonArray): JsonArray {
    return getAsJsonArrayOrNull(key) ?: default
}

internal inline fun JsonObject.getAsJsonArrayOrThrow(
    key: String,
    lazyMessage: () -> Any = { messageBuilder("JsonArray", key, this) }
): JsonArray {
    return getAsJsonArrayOrNull(key) ?: throw Exceptions.malformedData(lazyMessage().toString())
}

internal fun JsonObject.getAsStringArrayOrNull(key: String): List<String>? {
    return getAsJsonArrayOrNull(key)?.map { it.asString }
}

internal fun JsonObject.getAsStringArray(key: String, default: List<String>): List<String> {
    // An empty array yields an empty list, not null, so the default applies only when the key is
    // missing or not an array.
    return getAsStringArrayOrNull(key) ?: default
}

internal fun JsonObject.getAsLongArrayOrNull(key: String): List<Long>? {
    return getAsJsonArrayOrNull(key)?.map { it.asLong }
}

internal fun JsonObject.getAsLongArray(key: String, default: List<Long>): List<Long> {
    return getAsLongArrayOrNull(key) ?: default
}

internal fun JsonObject.addIfNonNull(key: String, value: String?) {
    // A null value leaves the object untouched, and an existing entry under the key is neither
    // replaced nor removed.
    value?.let { addProperty(key, it) }
}

internal fun JsonObject.addIfNonNull(key: String, value: Boolean?) {
    value?.let { addProperty(key, it) }
}

internal fun JsonObject.addIfNonNull(key: String, value: Long?) {
    value?.let { addProperty(key, it) }
}
