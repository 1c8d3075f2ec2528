/*
 * Maps each restriction kind to its wire string and looks kinds up by that string.
 */
package com.sendbird.android

/**
 * Type of restrictions
 */
enum class RestrictionType(val value: String) {
    /**
     * Muted
     */
    MUTED("muted"),

    /**
     * Banned
     */
    BANNED("banned");

    companion object {
        @JvmStatic
        fun from(value: String): RestrictionType? {
            for (type in values()) {
                if (type.value == value) {
                    return type
                }
            }
            // Strings that match no entry, including differing case, yield null.
            return null
        }
    }
}
