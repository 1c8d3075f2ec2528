/*
 * Reads typed values out of Gson JSON trees and builds JSON from plain Kotlin values. On the read
 * side, getOrNull picks a value by key and, for primitives, converts it with toTypedValue. The
 * default, throwing and list readers build on getOrNull, and the list readers convert each array
 * element. On the write side, addIfNonNull dispatches on the value's runtime type and recurses
 * through toJsonArray and toJsonObject for collections and maps. The addIf variants only decide
 * whether that call happens.
 */
package com.sendbird.android.utils

import com.sendbird.android.Exceptions
import com.sendbird.android.log.Logger
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonNull
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive
import java.math.BigDecimal
import java.math.BigInteger

/**
 * Default failure message for getOrThrow; it is marked PublishedApi so public inline code can
 * reach it.
 */
@PublishedApi
internal fun messageBuilder(type: String, key: String, jsonObject: JsonObject) =
    "Expected $type value with key=$key in $jsonObject."

// Converts the element to the requested type; any conversion failure yields null.
@PublishedApi
internal inline fun <reified T : Any> JsonElement.toTypedValue(): T? {
    return try {
        // Matching on T::class works only because T is reified; a type not listed here yields null
        // rather than an exception.
        when (T::class) {
            Byte::class -> asByte as T
            Short::class -> asShort as T
            Int::class -> asInt as T
            Long::class -> asLong as T
            Float::class -> asFloat as T
            Double::class -> asDouble as T
            BigDecimal::class -> asBigDecimal as T
            BigInteger::class -> asBigInteger as T
            Char::class -> asCharacter as T
            String::class -> asString as T
            Boolean::class -> asBoolean as T
            JsonObject::class -> asJsonObject as T
            JsonPrimitive::class -> asJsonPrimitive as T
            JsonArray::class -> asJsonArray as T
            JsonNull::class -> asJsonNull as T
            else -> null
        }
    } catch (e: Exception) {
        // Gson accessors throw on mismatched shapes or unparsable text, so a primitive "abc" asked
        // for as Int ends here as null.
        null
    }
}

@PublishedApi
internal inline fun <reified T : Any> JsonElement.coerceToTypedValue(): T =
    toTypedValue<T>() ?: throw Exceptions.malformedData("expected type ${T::class}, found $this")

internal inline fun <reified T : Any> JsonObject.getOrNull(key: String): T? {
    if (has(key).not()) return null
    return try {
        // Objects and arrays are cast directly, so asking for a String where an object is stored
        // throws ClassCastException, which is logged and turned into null; JsonNull falls to the
        // else branch.
        when (get(key)) {
            is JsonPrimitive -> get(key).toTypedValue<T>()
            is JsonObject -> get(key) as T
            is JsonArray -> get(key) as T
            else -> null
        }
    } catch (e: Exception) {
        Logger.e(e)
        null
    }
}

/**
 * An absent key, a JSON null or an unconvertible value all give defaultValue.
 */
internal inline fun <reified T : Any> JsonObject.getOrDefault(key: String, defaultValue: T): T =
    getOrNull<T>(key) ?: defaultValue

/**
 * lazyMessage runs only when the lookup fails.
 */
internal inline fun <reified T : Any> JsonObject.getOrThrow(
    key: String,
    lazyMessage: () -> String = { messageBuilder(T::class.java.simpleName, key, this) }
): T = getOrNull<T>(key) ?: throw Exceptions.malformedData(lazyMessage())

internal inline fun <reified T : Any> JsonObject.getAsListOrNull(key: String): List<T>? {
    // Elements that fail conversion are dropped silently, so [1,"x",3] read as Int gives [1,3].
    return getOrNull<JsonArray>(key)?.toCollection<T, ArrayList<T>>(ArrayList())
}

/**
 * An empty array yields an empty list; default is used only when the key is missing or does not
 * hold an array.
 */
internal inline fun <reified T : Any> JsonObject.getAsList(key: String, default: List<T>): List<T> {
    return getAsCollectionOrNull<T, ArrayList<T>>(key, ArrayList()) ?: default
}

internal inline fun <reified T : Any, C : MutableCollection<T>> JsonObject.getAsCollectionOrNull(
    key: String,
    destination: C
): C? {
    // Elements are appended to the caller's destination, so anything already in it is kept.
    return getOrNull<JsonArray>(key)?.toCollection<T, C>(destination)
}

internal fun JsonObject.addIfNonNull(key: String, value: Any?) {
    // Null values and unsupported types add nothing and leave the object unchanged.
    when (value) {
        is Number -> addProperty(key, value)
        is String -> addProperty(key, value)
        is Boolean -> addProperty(key, value)
        is Char -> addProperty(key, value)
        is Collection<*> -> add(key, value.toJsonArray())
        is Map<*, *> -> add(key, value.toJsonObject())
        is JsonElement -> add(key, value)
        else -> Unit
    }
}

internal inline fun <reified T : Any, C : MutableCollection<T>> JsonArray.toCollection(destination: C): C {
    forEach { it.toTypedValue<T>()?.run(destination::add) }
    return destination
}

internal fun Collection<*>.toJsonArray(): JsonArray {
    return JsonArray().apply {
        this@toJsonArray.forEach {
            // Null and unsupported elements are skipped, so the array can be shorter than the
            // source collection.
            when (it) {
                is Char -> add(it)
                is String -> add(it)
                is Number -> add(it)
                is Boolean -> add(it)
                is JsonElement -> add(it)
                else -> Unit
            }
        }
    }
}

internal fun JsonObject.addIfNotEmpty(key: String, value: Collection<*>?) {
    // Without this check, addIfNonNull would write an empty array or object.
    if (null == value || value.isEmpty()) {
        return
    }
    addIfNonNull(key, value)
}

internal fun JsonObject.addIfNotEmpty(key: String, value: Map<*, *>?) {
    if (null == value || value.isEmpty()) {
        return
    }
    addIfNonNull(key, value)
}

internal inline fun JsonObject.addIf(key: String, value: Any?, predicate: () -> Boolean) {
    if (predicate.invoke().not()) {
        return
    }
    addIfNonNull(key, value)
}

internal fun Map<*, *>.toJsonObject(): JsonObject {
    val json = JsonObject()
    // Keys become strings through toString, so two keys with the same text collide and the later
    // one wins.
    forEach { (key, value) ->
        json.addIfNonNull(key.toString(), value)
    }
    return json
}
