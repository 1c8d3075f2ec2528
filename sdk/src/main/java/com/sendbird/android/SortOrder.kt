package com.sendbird.android

/**
 * Direction of sort
 */
enum class SortOrder {
    /**
     * Ascending order.
     */
    ASC,
    /**
     * Descending order.
     */
    DESC
}
