/*
 * Stores group channels in a local SQLite table, one row per channel URL, and reads them back.
 * Each row holds a serialized blob of the whole channel plus scalar columns copied out of it. The
 * scalar columns are only there so SQL can filter and sort; every read rebuilds the channel from
 * the blob alone. Writes go through the writer database and reads through the reader, and batch
 * writes share one writer transaction. fetchFromQuery turns a list query's filters into a WHERE
 * clause, pages through rows by offset, and returns the offset to resume from together with the
 * matched channels.
 */
package com.sendbird.android.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.util.Pair
import com.sendbird.android.BaseChannel
import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelListQuery
import com.sendbird.android.Member
import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag

/**
 * Table and column names shared by CHANNEL_TABLE_CREATE, toContentValues and every query below, so
 * they must stay in step with the created table.
 */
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
 * Builds the ORDER BY clause from the order type and the enum name of its channelSortOrder; for
 * example LATEST_LAST_MESSAGE with a sort order named DESC gives "last_message_ts DESC". Any other
 * order falls back to the last-message timestamp column.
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

/**
 * Maps GroupChannel to and from rows of CHANNEL_TABLE; the writer and reader databases come from
 * ContentProvider, as do the upsert and update reached through super.
 */
internal class GroupChannelDaoImpl(writer: SQLiteDatabase, reader: SQLiteDatabase) :
    ContentProvider<GroupChannel>(writer, reader), GroupChannelDao {
    override fun getTableName(): String = CHANNEL_TABLE

    /**
     * Rebuilds the channel from the serialized_data blob only, so the cursor must project that
     * column; every query in this class does.
     */
    override fun cursorToEntity(cursor: Cursor): GroupChannel {
        val serializedDataIndex = cursor.getColumnIndex(COLUMN_SERIALIZED_DATA)
        val serializedData = cursor.getBlob(serializedDataIndex)

        return BaseChannel.buildFromSerializedData(serializedData) as GroupChannel
    }

    override fun toContentValues(channel: GroupChannel): ContentValues {
        return ContentValues().apply {
            put(COLUMN_CHANNEL_URL, channel.url)
            put(COLUMN_CREATED_AT, channel.createdAt)
            put(COLUMN_HAS_LAST_MESSAGE, if (channel.lastMessage != null) 1 else 0)
            // Booleans are stored as 1 or 0 to match the "= 1" and "= 0" comparisons in
            // fetchFromQuery.
            put(COLUMN_IS_FROZEN, if (channel.isFrozen) 1 else 0)
            put(COLUMN_IS_SUPER, if (channel.isSuper) 1 else 0)
            put(COLUMN_IS_PUBLIC, if (channel.isPublic) 1 else 0)
            put(COLUMN_CUSTOM_TYPE, channel.customType)
            put(COLUMN_MEMBER_COUNT, channel.memberCount)
            put(COLUMN_MEMBER_STATE, channel.myMemberState.value)
            put(COLUMN_CHANNEL_NAME, channel.name)
            // Channels with no last message sort by creation time under LATEST_LAST_MESSAGE: a
            // channel created at 1000 with no message stores 1000 here.
            put(COLUMN_LAST_MESSAGE_TS, channel.lastMessage?.createdAt ?: channel.createdAt)

            // This blob is what every read returns; the columns above serve only filtering and
            // ordering.
            put(COLUMN_SERIALIZED_DATA, channel.serialize())
        }
    }

    override fun count(): Int {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::count()")

        // Counts rows by opening the whole result set; a null cursor counts as 0.
        return query(CHANNEL_TABLE, CHANNEL_COLUMNS, null, null, null, null)?.use {
            it.count
        } ?: 0
    }

    override fun clear() {
        delete(CHANNEL_TABLE, null, null)
    }

    override fun get(channelUrl: String): GroupChannel? {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::get(), channelUrl=$channelUrl")

        val columns = arrayOf(COLUMN_SERIALIZED_DATA)
        val selection = "$COLUMN_CHANNEL_URL = ?"
        val selectionArgs = arrayOf(channelUrl)
        // channel_url is the primary key, so at most one row matches and only the first is read.
        val cursor = query(CHANNEL_TABLE, columns, selection, selectionArgs, null)

        return cursor?.use {
            if (it.moveToFirst()) {
                cursorToEntity(it)
            } else {
                null
            }
        }
    }

    override fun upsert(channel: GroupChannel): Long {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::upsert()")
        return super.upsert(CHANNEL_TABLE, toContentValues(channel))
    }

    override fun update(channel: GroupChannel): Long {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::update()")

        val values = toContentValues(channel)
        val selection = "$COLUMN_CHANNEL_URL = ?"
        // Matches by URL and returns the number of rows changed, so 0 means no stored channel had
        // this URL.
        return super.update(CHANNEL_TABLE, values, selection, arrayOf(channel.url)).toLong()
    }

    override fun upsertAll(channels: Collection<GroupChannel>): Boolean {
        // An empty collection returns false before any transaction is opened; otherwise the result
        // is true.
        if (channels.isEmpty()) {
            return false
        }

        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::upsertAll()")
        // One transaction covers the whole batch: if an upsert throws, endTransaction runs without
        // setTransactionSuccessful and none of the batch is committed.
        writer.beginTransaction()
        try {
            channels.filterNotNull().forEach {
                upsert(it)
            }
            writer.setTransactionSuccessful()
        } finally {
            writer.endTransaction()
        }
        return true
    }

    override fun fetchFromQuery(query: GroupChannelListQuery, offset: Int): Pair<Int, List<GroupChannel>> {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::fetchFromQuery()")

        val fetchedChannels = arrayListOf<GroupChannel>()
        val qb = SQLiteQueryBuilder().apply {
            this.tables = CHANNEL_TABLE
            // Starts the WHERE clause with a base condition so each later filter can simply
            // prepend " AND ".
            appendWhere("$COLUMN_CHANNEL_URL IS NOT NULL")

            // filter
            if (!query.isIncludeEmpty) {
                appendWhere(" AND ")
                appendWhere("$COLUMN_HAS_LAST_MESSAGE = 1")
            }
            if (!query.isIncludeFrozen) {
                appendWhere(" AND ")
                appendWhere("$COLUMN_IS_FROZEN = 0")
            }
            when (query.superChannelFilter) {
                GroupChannelListQuery.SuperChannelFilter.SUPER_CHANNEL_ONLY -> {
                    appendWhere(" AND ")
                    appendWhere("$COLUMN_IS_SUPER = 1")
                }
                GroupChannelListQuery.SuperChannelFilter.NONSUPER_CHANNEL_ONLY -> {
                    appendWhere(" AND ")
                    appendWhere("$COLUMN_IS_SUPER = 0")
                }
                else -> {
                    // All
                }
            }
            when (query.publicChannelFilter) {
                GroupChannelListQuery.PublicChannelFilter.PUBLIC -> {
                    appendWhere(" AND ")
                    appendWhere("$COLUMN_IS_PUBLIC = 1")
                }
                GroupChannelListQuery.PublicChannelFilter.PRIVATE -> {
                    appendWhere(" AND ")
                    appendWhere("$COLUMN_IS_PUBLIC = 0")
                }
                else -> {
                    // All
                }
            }
            query.customTypeStartsWithFilter?.let {
                appendWhere(" AND ")
                appendWhere("$COLUMN_CUSTOM_TYPE LIKE ")
                // appendWhereEscapeString writes the value as a quoted, escaped SQL literal; a
                // prefix "abc" becomes LIKE 'abc%'.
                appendWhereEscapeString(it + '%')
            }
            query.customTypesFilter?.let {
                appendWhere(" AND ")
                // Keeps only rows whose custom type is one of the listed ones, using the list as
                // rendered by toQueryString.
                appendWhere("$COLUMN_CUSTOM_TYPE IS NOT NULL AND $COLUMN_CUSTOM_TYPE IN ${toQueryString(it)}")
            }
            query.userIdsExactFilter?.let {
                appendWhere(" AND ")
                // Only the member count is checked in SQL: a filter of three user IDs keeps
                // channels with exactly three members, and each row is then also checked by
                // query.belongsTo below.
                appendWhere("$COLUMN_MEMBER_COUNT = ${it.size}")
            }
            query.channelNameContainsFilter?.let {
                appendWhere(" AND ")
                appendWhere("$COLUMN_CHANNEL_NAME LIKE ")
                // A name filter "team" becomes LIKE '%team%', matching the text anywhere in the
                // name.
                appendWhereEscapeString("%" + it + "%")
            }
            // Any member state filter other than ALL and JOINED selects invited rows.
            if (query.memberStateFilter != GroupChannelListQuery.MemberStateFilter.ALL) {
                if (query.memberStateFilter == GroupChannelListQuery.MemberStateFilter.JOINED) {
                    appendWhere(" AND ")
                    appendWhere("$COLUMN_MEMBER_STATE = ${Member.MemberState.JOINED.value}")
                } else {
                    appendWhere(" AND ")
                    appendWhere("$COLUMN_MEMBER_STATE = ${Member.MemberState.INVITED.value}")
                }
            }
        }

        // newOffset counts every row read, not just accepted ones, so the caller's next page
        // starts after rows that belongsTo rejected.
        var newOffset = offset

        while (fetchedChannels.size < query.limit) {
            // SQLite reads LIMIT "offset, count" as skip offset rows, then return up to count:
            // with offset 0 and limit 10, a batch where 7 rows pass belongsTo leaves newOffset at
            // 10 and 7 channels, so the next query uses "10, 10" and stops once 3 more are
            // accepted.
            val cursor: Cursor? = qb.query(
                reader,
                arrayOf(COLUMN_SERIALIZED_DATA),
                null,
                null,
                null,
                null,
                query.order.getOrderBy(),
                "$newOffset, ${query.limit}"
            )
            val fetchedCount = cursor?.count ?: 0

            cursor?.use {
                it.moveToFirst()
                while (!it.isAfterLast && fetchedChannels.size < query.limit) {
                    // Conditions the SQL filters cannot express are checked in Kotlin by
                    // query.belongsTo; rejected rows are skipped but still advance newOffset.
                    cursorToEntity(it).takeIf { channel ->
                        query.belongsTo(channel)
                    }?.let { channel ->
                        fetchedChannels.add(cursorToEntity(it))
                    }
                    ++newOffset
                    it.moveToNext()
                }
            }

            Logger.dt(
                Tag.DB,
                "++ total fetched count=$fetchedCount, hasNext=${fetchedCount != 0}, fetched channel size=${fetchedChannels.size}"
            )
            // An empty batch means no rows remain past newOffset, which ends the loop even if
            // fewer than limit channels were found.
            if (fetchedCount == 0) {
                break
            }
        }

        // Returns the offset to resume from and at most limit matched channels.
        return Pair(newOffset, fetchedChannels)
    }

    override fun getLatestChannel(order: GroupChannelListQuery.Order): GroupChannel? {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::getLatestChannel()")

        // Uses the same ORDER BY as list queries with a limit of one, so the result is the first
        // channel that order would list, or null when the table is empty.
        val cursor = query(CHANNEL_TABLE, arrayOf(COLUMN_SERIALIZED_DATA), null, null, order.getOrderBy(), "1")

        return cursor?.use { byCursor ->
            if (byCursor.count == 0) {
                null
            } else {
                cursor.moveToFirst()
                cursorToEntity(byCursor)
            }
        }
    }

    override fun deleteAll(channelUrls: List<String>): Int {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::deleteAll(), size=%s", channelUrls.size)

        // An empty list returns 0 without opening a transaction.
        if (channelUrls.isEmpty()) {
            return 0
        }
        var count = 0

        try {
            // All deletes share one writer transaction and are rolled back together if any throws.
            writer.beginTransaction()

            for (channelUrl in channelUrls) {
                val result = delete(channelUrl)
                // Counts URLs that removed at least one row; a URL listed twice counts once
                // because its second delete finds nothing.
                if (result > 0) {
                    count += 1
                }
            }

            writer.setTransactionSuccessful()
        } finally {
            writer.endTransaction()
        }

        return count
    }

    override fun fetchAll(): List<GroupChannel> {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::fetchAll()")

        val fetchedChannels = mutableListOf<GroupChannel>()
        try {
            reader.beginTransaction()

            // No ORDER BY is given, so the returned order is whatever SQLite yields.
            val cursor = query(CHANNEL_TABLE, arrayOf(COLUMN_SERIALIZED_DATA), null, null, null)
            val fetchedCount = cursor?.count ?: 0
            // An empty table returns an empty list; the finally block still ends the reader
            // transaction.
            if (fetchedCount == 0) {
                cursor?.close()
                return emptyList()
            }

            cursor?.use {
                it.moveToFirst()
                while (!it.isAfterLast) {
                    fetchedChannels.add(cursorToEntity(it))
                    it.moveToNext()
                }
            }

            reader.setTransactionSuccessful()
        } finally {
            reader.endTransaction()
        }

        return fetchedChannels
    }

    override fun delete(channelUrl: String): Int {
        Logger.dt(Tag.DB, ">> GroupChannelDaoImpl::delete(), channelUrl=%s", channelUrl)

        val selection = "$COLUMN_CHANNEL_URL = ?"
        // Deletes by primary key; deleteAll treats a result above 0 as a removed channel.
        return delete(CHANNEL_TABLE, selection, arrayOf(channelUrl))
    }

    companion object {
        /**
         * channel_url is the primary key, giving one row per channel; the flag columns default to
         * 0, and serialized_data holds the blob that every read decodes.
         */
        const val CHANNEL_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS $CHANNEL_TABLE (" +
                "$COLUMN_CHANNEL_URL TEXT PRIMARY KEY, " +
                "$COLUMN_CREATED_AT INTEGER, " +
                "$COLUMN_HAS_LAST_MESSAGE INTEGER DEFAULT 0, " +
                "$COLUMN_IS_FROZEN INTEGER DEFAULT 0, " +
                "$COLUMN_IS_SUPER INTEGER DEFAULT 0, " +
                "$COLUMN_IS_PUBLIC INTEGER DEFAULT 0, " +
                "$COLUMN_CUSTOM_TYPE TEXT, " +
                "$COLUMN_MEMBER_COUNT INTEGER, " +
                "$COLUMN_MEMBER_STATE TEXT, " +
                "$COLUMN_CHANNEL_NAME TEXT, " +
                "$COLUMN_LAST_MESSAGE_TS INTEGER, " +
                "$COLUMN_SERIALIZED_DATA BLOB" +
                ")"
    }
}
