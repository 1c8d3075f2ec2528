/*
 * Persists group channels to a local SQLite table and rebuilds them for lookups, paged list
 * queries and bulk writes. Each row holds the channel's serialized blob, plus copies of its fields
 * that SQL filters and sorts on, plus its synced message range. toContentValues turns a channel
 * into a row and cursorToEntity turns a row back into a channel. fetchFromQuery narrows rows with
 * a WHERE clause built from the list query, then filters each rebuilt channel again with
 * belongsTo. Writes go through writer and reads through reader, and the bulk writes run inside one
 * transaction each.
 */
package com.sendbird.android

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.util.Pair
import com.sendbird.android.db.GroupChannelDao
import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag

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
/**
 * These three columns hold the channel's message chunk, and 0 in both timestamp columns means the
 * channel had no chunk when it was saved.
 */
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
 * The projection used by every read here, because cursorToEntity needs only these four columns to
 * rebuild a channel. The other columns exist only so SQL can filter and sort.
 */
internal val CHANNEL_COLUMNS_SERIALIZE = arrayOf(
    COLUMN_SYNCED_RANGE_OLDEST,
    COLUMN_SYNCED_RANGE_LATEST,
    COLUMN_SYNCED_RANGE_PREV_DONE,
    COLUMN_SERIALIZED_DATA
)

/**
 * Removes the whole table, the counterpart of CHANNEL_TABLE_CREATE.
 */
const val CHANNEL_TABLE_DROP = "DROP TABLE IF EXISTS $CHANNEL_TABLE"

/**
 * Builds an ORDER BY fragment from a sort column and the name of the sort-order enum. For example,
 * LATEST_LAST_MESSAGE with a channelSortOrder named DESC gives "last_message_ts DESC". Any other
 * order falls back to the last-message timestamp.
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

/**
 * Maps GroupChannel objects to CHANNEL_TABLE rows, with the channel URL as the primary key.
 */
class GroupChannelDaoImpl(
    writer: SQLiteDatabase,
    reader: SQLiteDatabase
) : ContentProvider<GroupChannel>(writer, reader),
    GroupChannelDao {
    override fun getTableName(): String = CHANNEL_TABLE

    /**
     * The channel comes only from the serialized blob, and the cast yields null when the blob is
     * not a GroupChannel. A chunk is attached only when the oldest timestamp is above 0, which
     * skips rows saved without one. Every channel returned is marked dirty. The cursor must
     * contain the CHANNEL_COLUMNS_SERIALIZE columns.
     */
    override fun cursorToEntity(cursor: Cursor): GroupChannel? {
        var channel =
            BaseChannel.buildFromSerializedData(cursor.getBlob(cursor.getColumnIndex(
                COLUMN_SERIALIZED_DATA))) as? GroupChannel
        var messageChunk: MessageChunk? =
            cursor.getLong(cursor.getColumnIndex(COLUMN_SYNCED_RANGE_OLDEST)).takeIf { it > 0 }
                ?.let { oldestTs ->
                    val latestTs =
                        cursor.getLong(cursor.getColumnIndex(COLUMN_SYNCED_RANGE_LATEST))
                    // Only a stored 1 counts as done, and any other value reads as false.
                    val doPrevSync =
                        cursor.getInt(cursor.getColumnIndex(COLUMN_SYNCED_RANGE_PREV_DONE)) == 1
                    MessageChunk(oldestTs, latestTs, doPrevSync)
                }
        channel = channel?.apply {
            messageChunk?.let {
                updateMessageChunk(it)
            }
        }
        channel?.setDirty(true)
        return channel
    }

    /**
     * Booleans are stored as 1 or 0 to match the "= 1" and "= 0" tests in fetchFromQuery.
     */
    override fun toContentValues(channel: GroupChannel): ContentValues = ContentValues().apply {
        put(COLUMN_CHANNEL_URL, channel.url)
        put(COLUMN_CREATED_AT, channel.createdAt)
        put(COLUMN_HAS_LAST_MESSAGE, if (channel.lastMessage != null) 1 else 0)
        put(COLUMN_IS_FROZEN, if (channel.isFrozen) 1 else 0)
        put(COLUMN_IS_SUPER, if (channel.isSuper) 1 else 0)
        put(COLUMN_IS_BROADCAST, if (channel.isBroadcast) 1 else 0)
        put(COLUMN_IS_PUBLIC, if (channel.isPublic) 1 else 0)
        put(COLUMN_CUSTOM_TYPE, channel.customType)
        put(COLUMN_MEMBER_COUNT, channel.memberCount)
        put(COLUMN_MEMBER_STATE, channel.myMemberState.value)
        put(COLUMN_CHANNEL_NAME, channel.name)
        // A channel without a last message sorts by its creation time, so one created at 1000 with
        // no message is stored with 1000.
        put(COLUMN_LAST_MESSAGE_TS, channel.lastMessage?.createdAt ?: channel.createdAt)
        put(COLUMN_SERIALIZED_DATA, channel.serialize())
        // Writing 0 when there is no chunk is what cursorToEntity relies on to skip rebuilding
        // one.
        put(COLUMN_SYNCED_RANGE_OLDEST, channel.messageChunk?.oldestTs ?: 0L)
        put(COLUMN_SYNCED_RANGE_LATEST, channel.messageChunk?.latestTs ?: 0L)
        put(COLUMN_SYNCED_RANGE_PREV_DONE, if (channel.messageChunk?.prevSyncDone == true) 1 else 0)
    }

    /**
     * Counts rows by fetching every row with all columns, and returns 0 when the query gives no
     * cursor.
     */
    override fun count(): Int {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::count()")
        return query(
            CHANNEL_TABLE,
            CHANNEL_COLUMNS,
            null,
            null,
            null,
            null
        )?.use {
            it.count
        } ?: 0
    }

    override fun clear() {
        Logger.dt(Tag.DB, ">> clear")
        delete(CHANNEL_TABLE, null, null)
    }

    /**
     * The URL is the primary key, so at most one row matches. The method gives null when no row
     * matches or no cursor is returned.
     */
    override fun get(channelUrl: String): GroupChannel? {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::get(), channelUrl=$channelUrl")
        return query(
            CHANNEL_TABLE,
            CHANNEL_COLUMNS_SERIALIZE,
            "$COLUMN_CHANNEL_URL = ?",
            arrayOf(channelUrl),
            null
        )?.use {
            if (it.moveToFirst()) {
                cursorToEntity(it)
            }else{
                null
            }
        }
    }

    override fun upsert(channel: GroupChannel): Long {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::upsert() [${channel.url}]")
        return super.upsert(CHANNEL_TABLE, toContentValues(channel))
    }

    /**
     * Overwrites every column of the row with this URL and returns the affected-row count widened
     * to Long. A channel with no stored row changes nothing.
     */
    override fun update(channel: GroupChannel): Long {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::update() [${channel.url}]")
        val contentValues = toContentValues(channel)
        val whereClause = "$COLUMN_CHANNEL_URL = ?"
        return super.update(
            CHANNEL_TABLE,
            contentValues,
            whereClause,
            arrayOf(channel.url)
        ).toLong()
    }

    /**
     * An empty collection returns false and writes nothing, but a collection holding only nulls
     * returns true. The results of the individual upserts are ignored. If any upsert throws,
     * setTransactionSuccessful is skipped and endTransaction discards the whole batch.
     */
    override fun upsertAll(channels: Collection<GroupChannel?>): Boolean {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::upsertAll(). channels: ${channels.size}")

        if (channels.isEmpty()) {
            return false
        }

        writer.beginTransaction()
        try {
            channels.filterNotNull().forEach { channel ->
                upsert(channel)
            }
            writer.setTransactionSuccessful()
        } finally {
            writer.endTransaction()
        }
        return true
    }

    /**
     * Returns the offset at which the next call should resume, paired with up to query.limit
     * channels that pass both the SQL filters and belongsTo.
     */
    override fun fetchFromQuery(
        query: GroupChannelListQuery,
        offset: Int
    ): Pair<Int, List<GroupChannel?>> {
        Logger.dt(
            Tag.DB,
            ">> GroupChannelDaoImpl::fetchFromQuery()"
        )
        val channelList = mutableListOf<GroupChannel?>()
        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.tables = CHANNEL_TABLE
        // This always-true starting condition lets each later filter be appended with a leading "
        // AND ".
        queryBuilder.appendWhere("$COLUMN_CHANNEL_URL IS NOT NULL")

        // Only the filters expressible here are added to the query.
        // After fetching, each channel is checked once more with query.belongsTo
        if (!query.isIncludeEmpty) {
            queryBuilder.appendWhere(" AND ")
            queryBuilder.appendWhere("$COLUMN_HAS_LAST_MESSAGE = 1")
        }
        if (!query.isIncludeFrozen) {
            queryBuilder.appendWhere(" AND ")
            queryBuilder.appendWhere("$COLUMN_IS_FROZEN = 0")
        }
        when (query.superChannelFilter) {
            GroupChannelListQuery.SuperChannelFilter.SUPER_CHANNEL_ONLY -> {
                queryBuilder.appendWhere(" AND ")
                queryBuilder.appendWhere("$COLUMN_IS_SUPER = 1")
            }
            GroupChannelListQuery.SuperChannelFilter.BROADCAST_CHANNEL_ONLY -> {
                queryBuilder.appendWhere(" AND ")
                queryBuilder.appendWhere("$COLUMN_IS_BROADCAST = 1")
            }
            GroupChannelListQuery.SuperChannelFilter.NONSUPER_CHANNEL_ONLY -> {
                queryBuilder.appendWhere(" AND ")
                queryBuilder.appendWhere("$COLUMN_IS_SUPER = 0")
                queryBuilder.appendWhere(" AND ")
                queryBuilder.appendWhere("$COLUMN_IS_BROADCAST = 0")
            }
            else -> {
                // Do nothing
            }
        }

        when (query.publicChannelFilter) {
            GroupChannelListQuery.PublicChannelFilter.PUBLIC -> {
                queryBuilder.appendWhere(" AND ")
                queryBuilder.appendWhere("$COLUMN_IS_PUBLIC = 1")
            }
            GroupChannelListQuery.PublicChannelFilter.PRIVATE -> {
                queryBuilder.appendWhere(" AND ")
                queryBuilder.appendWhere("$COLUMN_IS_PUBLIC = 0")
            }
            else -> {
                // Do nothing
            }
        }
        query.customTypeStartsWithFilter?.let {
            queryBuilder.appendWhere(" AND ")
            queryBuilder.appendWhere("$COLUMN_CUSTOM_TYPE LIKE ")
            // The value is appended as an escaped, quoted literal, so a prefix of "ab" becomes the
            // pattern 'ab%'.
            queryBuilder.appendWhereEscapeString("$it%")
        }
        // Builds an IN list of escaped literals separated by commas, for example custom_type IN
        // ('a', 'b').
        query.customTypesFilter?.let {
            queryBuilder.appendWhere(" AND ")
            queryBuilder.appendWhere("$COLUMN_CUSTOM_TYPE IS NOT NULL AND $COLUMN_CUSTOM_TYPE IN (")
            it.forEachIndexed { index, customType ->
                if (index > 0) {
                    queryBuilder.appendWhere(", ")
                }
                queryBuilder.appendWhereEscapeString(customType)
            }
            queryBuilder.appendWhere(")")
        }
        query.userIdsExactFilter?.let {
            queryBuilder.appendWhere(" AND ")
            // Only the member count is compared here, so three user ids keep every channel whose
            // member_count is 3.
            queryBuilder.appendWhere("$COLUMN_MEMBER_COUNT = ${it.size}")
        }
        query.channelNameContainsFilter?.let {
            queryBuilder.appendWhere(" AND ")
            queryBuilder.appendWhere("$COLUMN_CHANNEL_NAME LIKE ")
            queryBuilder.appendWhereEscapeString("%$it%")
        }
        // ALL adds no condition, JOINED matches the joined state, and every other filter value
        // matches the invited state.
        query.memberStateFilter.takeIf { it != GroupChannelListQuery.MemberStateFilter.ALL }
            ?.let {
                if (it == GroupChannelListQuery.MemberStateFilter.JOINED) {
                    queryBuilder.appendWhere(" AND ")
                    queryBuilder.appendWhere("$COLUMN_MEMBER_STATE = ${Member.MemberState.JOINED.value}")
                } else {
                    queryBuilder.appendWhere(" AND ")
                    queryBuilder.appendWhere("$COLUMN_MEMBER_STATE = ${Member.MemberState.INVITED.value}")
                }
            }

        var count: Int
        var internalOffset: Int = offset
        // Reads pages of query.limit rows until enough channels pass or a page comes back empty.
        // For example, with limit 10 and offset 0, if 4 of the first 10 rows pass, the next page
        // starts at row 10.
        while (channelList.size < query.limit) {
            val pageCursor = queryBuilder.query(
                reader,
                CHANNEL_COLUMNS_SERIALIZE,
                null,
                null,
                null,
                null,
                getOrderBy(query.order),
                "$internalOffset, ${query.limit}"
            )
            count = pageCursor?.count ?: 0
            pageCursor?.use { cursor ->
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    // Once the list is full, the rest of the page stays unread, and internalOffset
                    // points at the first unread row.
                    if (channelList.size >= query.limit) break
                    cursorToEntity(cursor)?.let {
                        if (query.belongsTo(it)) {
                            channelList.add(it)
                        }
                    }
                    // The offset advances for every row that was read, whether it deserialized and
                    // passed belongsTo or not. The returned offset is therefore where the next call
                    // should resume, not the number of channels returned.
                    internalOffset++
                    cursor.moveToNext()
                }
            }
            Logger.dt(
                Tag.DB,
                "++ total fetched count=$count, hasNext=${count != 0}, fetched channel size=${channelList.size}"
            )
            // An empty page means the table has no rows left past internalOffset, so the loop
            // stops even when fewer than limit channels were found.
            if (count == 0) break
        }

        return Pair(internalOffset, channelList)
    }

    /**
     * Returns the first row under the given order, so the result depends on that order's sort
     * direction. It returns null when the table is empty.
     */
    override fun getLatestChannel(order: GroupChannelListQuery.Order): GroupChannel? {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::getLatestChannel(). order: $order")
        return query(
            CHANNEL_TABLE,
            CHANNEL_COLUMNS_SERIALIZE,
            null,
            null,
            getOrderBy(order),
            "1"
        )?.use {
            if (it.count == 0) {
                null
            } else {
                it.moveToFirst()
                cursorToEntity(it)
            }
        }
    }

    /**
     * Sums the per-URL delete counts inside one transaction. A URL with no row, or a duplicate URL
     * already deleted, adds 0.
     */
    override fun deleteAll(channelUrls: List<String>): Int {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::deleteAll(), size=${channelUrls.size}")

        if (channelUrls.isEmpty()) {
            return 0
        }

        var affectedRows = 0
        try {
            writer.beginTransaction()
            channelUrls.forEach { channelUrl ->
                affectedRows += delete(channelUrl)
            }
            writer.setTransactionSuccessful()
        } finally {
            writer.endTransaction()
        }
        return affectedRows
    }

    /**
     * Reads every row inside a reader transaction and drops rows whose blob does not rebuild into
     * a GroupChannel.
     */
    override fun fetchAll(): List<GroupChannel?> {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::fetchAll()")
        val channelList = mutableListOf<GroupChannel?>()
        try {
            var count: Int
            reader.beginTransaction()
            query(
                CHANNEL_TABLE,
                CHANNEL_COLUMNS_SERIALIZE,
                null,
                null,
                null
            ).let {
                count = it?.count ?: 0
                if (count != 0) {
                    it?.use { cursor ->
                        cursor.moveToFirst()
                        while (!cursor.isAfterLast) {
                            cursorToEntity(cursor)?.let { channel ->
                                channelList.add(channel)
                            }
                            cursor.moveToNext()
                        }
                    }
                } else {
                    it?.close()
                    // The early return still passes through finally, so the transaction is ended
                    // without being marked successful.
                    return listOf<GroupChannel?>()
                }
            }
            reader.setTransactionSuccessful()
        } finally {
            reader.endTransaction()
        }
        return channelList
    }

    /**
     * Deletes by primary key, so the count is 0 or 1.
     */
    override fun delete(channelUrl: String): Int {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::delete(), channelUrl=$channelUrl")
        return delete(
            CHANNEL_TABLE,
            "$COLUMN_CHANNEL_URL = ?",
            arrayOf(channelUrl)
        )
    }

    companion object {
        /**
         * The URL is the primary key, and flag columns default to 0, which the "= 0" filters in
         * fetchFromQuery match.
         */
        const val CHANNEL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +
                "$CHANNEL_TABLE (" +
                "$COLUMN_CHANNEL_URL TEXT PRIMARY KEY, " +
                "$COLUMN_CREATED_AT INTEGER, " +
                "$COLUMN_HAS_LAST_MESSAGE INTEGER DEFAULT 0, " +
                "$COLUMN_IS_FROZEN INTEGER DEFAULT 0, " +
                "$COLUMN_IS_SUPER INTEGER DEFAULT 0, " +
                "$COLUMN_IS_BROADCAST INTEGER DEFAULT 0, " +
                "$COLUMN_IS_PUBLIC INTEGER DEFAULT 0, " +
                "$COLUMN_CUSTOM_TYPE TEXT, " +
                "$COLUMN_MEMBER_COUNT INTEGER, " +
                "$COLUMN_MEMBER_STATE TEXT, " +
                "$COLUMN_CHANNEL_NAME TEXT, " +
                "$COLUMN_LAST_MESSAGE_TS INTEGER, " +
                "$COLUMN_SYNCED_RANGE_OLDEST INTEGER, " +
                "$COLUMN_SYNCED_RANGE_LATEST INTEGER, " +
                "$COLUMN_SYNCED_RANGE_PREV_DONE INTEGER DEFAULT 0, " +
                "$COLUMN_SERIALIZED_DATA BLOB" +
                ")"
    }
}
