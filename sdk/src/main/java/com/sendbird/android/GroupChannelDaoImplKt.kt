@file:JvmName("GroupChannelDaoImplKt")

package com.sendbird.android

// Table name
internal const val CHANNEL_TABLE = "sendbird_channel_table"

// Column names
internal const val COLUMN_CHANNEL_URL = "channel_url"
internal const val COLUMN_CREATED_AT = "created_at"
internal const val COLUMN_HAS_LAST_MESSAGE = "has_last_message"
internal const val COLUMN_IS_FROZEN = "is_frozen"
internal const val COLUMN_IS_SUPER = "is_super"
internal const val COLUMN_IS_BROADCAST = "is_broadcast"
internal const val COLUMN_IS_PUBLIC = "is_public"
internal const val COLUMN_CUSTOM_TYPE = "custom_type"
internal const val COLUMN_MEMBER_COUNT = "member_count"
internal const val COLUMN_MEMBER_STATE = "member_state"
internal const val COLUMN_CHANNEL_NAME = "channel_name"
internal const val COLUMN_LAST_MESSAGE_TS = "last_message_ts"
internal const val COLUMN_SYNCED_RANGE_OLDEST = "synced_range_oldest"
internal const val COLUMN_SYNCED_RANGE_LATEST = "synced_range_latest"
internal const val COLUMN_SYNCED_RANGE_PREV_DONE = "synced_range_prev_done"
internal const val COLUMN_SERIALIZED_DATA = "serialized_data"

/**
 * All of columns
 */
internal val CHANNEL_COLUMNS = arrayOf(
    COLUMN_CHANNEL_URL,
    COLUMN_CREATED_AT,
    COLUMN_HAS_LAST_MESSAGE,
    COLUMN_IS_FROZEN,
    COLUMN_IS_SUPER,
    COLUMN_IS_BROADCAST,
    COLUMN_IS_PUBLIC,
    COLUMN_CUSTOM_TYPE,
    COLUMN_MEMBER_COUNT,
    COLUMN_MEMBER_STATE,
    COLUMN_CHANNEL_NAME,
    COLUMN_LAST_MESSAGE_TS,
    COLUMN_SYNCED_RANGE_OLDEST,
    COLUMN_SYNCED_RANGE_LATEST,
    COLUMN_SYNCED_RANGE_PREV_DONE,
    COLUMN_SERIALIZED_DATA
)

/**
 * These are the only columns cursorToEntity reads. Adding a field there requires adding its column
 * here.
 */
internal val CHANNEL_COLUMNS_SERIALIZE = arrayOf(
    COLUMN_SYNCED_RANGE_OLDEST,
    COLUMN_SYNCED_RANGE_LATEST,
    COLUMN_SYNCED_RANGE_PREV_DONE,
    COLUMN_SERIALIZED_DATA
)

/**
 * Dropping the table discards the cached channels along with the schema.
 */
const val CHANNEL_TABLE_DROP = "DROP TABLE IF EXISTS $CHANNEL_TABLE"

/**
 * The sort direction is interpolated straight into SQL, so channelSortOrder names must be valid
 * SQL directions. Orders not listed fall back to last message time.
 */
internal fun getOrderBy(order: GroupChannelListQuery.Order): String {
    val channelSortOrder = order.channelSortOrder
    return when (order) {
        GroupChannelListQuery.Order.LATEST_LAST_MESSAGE -> "$COLUMN_LAST_MESSAGE_TS ${channelSortOrder.name}"
        GroupChannelListQuery.Order.CHRONOLOGICAL -> "$COLUMN_CREATED_AT ${channelSortOrder.name}"
        GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL -> "$COLUMN_CHANNEL_NAME ${channelSortOrder.name}"
        else -> "$COLUMN_LAST_MESSAGE_TS ${channelSortOrder.name}"
    }
}
