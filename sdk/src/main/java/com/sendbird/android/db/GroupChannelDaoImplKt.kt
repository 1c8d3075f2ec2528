@file:JvmName("GroupChannelDaoImplKt")

package com.sendbird.android.db

import com.sendbird.android.GroupChannelListQuery

internal const val CHANNEL_TABLE = "sendbird_channel_table"
internal const val COLUMN_CHANNEL_URL = "channel_url"
internal const val COLUMN_CREATED_AT = "created_at"
internal const val COLUMN_HAS_LAST_MESSAGE = "has_last_message"
internal const val COLUMN_IS_FROZEN = "is_frozen"
internal const val COLUMN_IS_SUPER = "is_super"
internal const val COLUMN_IS_PUBLIC = "is_public"
internal const val COLUMN_CUSTOM_TYPE = "custom_type"
internal const val COLUMN_MEMBER_COUNT = "member_count"
internal const val COLUMN_MEMBER_STATE = "member_state"
internal const val COLUMN_CHANNEL_NAME = "channel_name"
internal const val COLUMN_LAST_MESSAGE_TS = "last_message_ts"
internal const val COLUMN_SERIALIZED_DATA = "serialized_data"

// util functions ---------------------------------------------------------------------------------

internal val CHANNEL_COLUMNS = arrayOf(
    COLUMN_CHANNEL_URL,
    COLUMN_CREATED_AT,
    COLUMN_HAS_LAST_MESSAGE,
    COLUMN_IS_FROZEN,
    COLUMN_IS_SUPER,
    COLUMN_IS_PUBLIC,
    COLUMN_CUSTOM_TYPE,
    COLUMN_MEMBER_COUNT,
    COLUMN_MEMBER_STATE,
    COLUMN_CHANNEL_NAME,
    COLUMN_LAST_MESSAGE_TS,
    COLUMN_SERIALIZED_DATA
)

/**
 * Turns the list order into an ORDER BY clause for the channel table; the sort direction is the
 * channelSortOrder enum name.
 */
internal fun GroupChannelListQuery.Order.getOrderBy(): String {
    val sortOrder = this.channelSortOrder
    return when (this) {
        GroupChannelListQuery.Order.LATEST_LAST_MESSAGE -> "$COLUMN_LAST_MESSAGE_TS ${sortOrder.name}"
        GroupChannelListQuery.Order.CHRONOLOGICAL -> "$COLUMN_CREATED_AT ${sortOrder.name}"
        GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL -> "$COLUMN_CHANNEL_NAME ${sortOrder.name}"
        else -> "$COLUMN_LAST_MESSAGE_TS ${sortOrder.name}"
    }
}
