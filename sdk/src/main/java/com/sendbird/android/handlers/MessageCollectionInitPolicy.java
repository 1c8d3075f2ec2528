package com.sendbird.android.handlers;

/**
 * When a message collection is initialized, it will determine the policy that will be applied when retrieving content from the client cache.
 */
public enum MessageCollectionInitPolicy {

    /**
     * Retrieve data from both cache and API. However, data from the cache is replaced with data from the API.
     */
    CACHE_AND_REPLACE_BY_API
}
