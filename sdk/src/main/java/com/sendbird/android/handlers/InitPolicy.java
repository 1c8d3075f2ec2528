package com.sendbird.android.handlers;

/**
 * A policy for how data is initially loaded.
 */
public enum InitPolicy {
    /**
     * Replaces the local cache with data fetched from the API.
     */
    CACHE_AND_REPLACE_BY_API,
}
