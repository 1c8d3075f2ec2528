/*
 * Null-tolerant collection helpers: null input gives null from the copy helpers, true from
 * isNullOrEmpty and false from isNotEmpty.
 */
package com.sendbird.android

internal object CollectionUtils {
    @JvmStatic
    fun <T> copiedListOrNull(collection: Collection<T>?): List<T>? {
        return collection?.let { ArrayList(collection) }
    }

    @JvmStatic
    fun <T> newListOrNull(element: T?): List<T>? {
        return element?.let { ArrayList<T>().apply { add(it) } }
    }

    @JvmStatic
    fun <T> toCSV(collection: Collection<T>): String {
        // Null elements are dropped before joining, so listOf(1, null, 2) gives "1,2".
        return collection.filterNotNull().joinToString(",")
    }

    @JvmStatic
    fun isNullOrEmpty(collection: Collection<*>?): Boolean {
        return collection?.isEmpty() ?: true
    }

    @JvmStatic
    fun isNotEmpty(collection: Collection<*>?): Boolean {
        return collection?.isNotEmpty() ?: false
    }
}
