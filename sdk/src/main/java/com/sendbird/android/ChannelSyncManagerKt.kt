package com.sendbird.android

/**
 * Each order keeps its own stored token; every order other than the two named shares the
 * chronological key.
 */
internal fun GroupChannelListQuery.Order.toLastChannelSyncedTokenKey(): String {
    return when(this) {
        GroupChannelListQuery.Order.LATEST_LAST_MESSAGE -> "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_LASTMESSAGE"
        GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL -> "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_ALPHABETICAL"
        else -> "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_CHRONOLOGICAL"
    }
}

/**
 * Same fallback as the synced-token key: unnamed orders map to the chronological key.
 */
internal fun GroupChannelListQuery.Order.toLastChannelChangeLogsSyncTokenKey(): String {
    return when(this) {
        GroupChannelListQuery.Order.LATEST_LAST_MESSAGE -> "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_LASTMESSAGE"
        GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL -> "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_ALPHABETICAL"
        else -> "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_CHRONOLOGICAL"
    }
}

/**
 * Keys must stay distinct per order, or orders would overwrite each other's stored URL lists.
 */
internal fun GroupChannelListQuery.Order.toSyncedChannelUrlsKey(): String {
    return when(this) {
        GroupChannelListQuery.Order.LATEST_LAST_MESSAGE -> "KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE"
        GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL -> "KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL"
        else -> "KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL"
    }
}
