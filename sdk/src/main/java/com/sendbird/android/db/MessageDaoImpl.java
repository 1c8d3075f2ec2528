/*
 * Stores messages in one SQLite table keyed by message id, with a serialized copy of each message
 * beside a few plain columns used for filtering and sorting. Writes turn a message into column
 * values with toContentValues, while reads select the serialized column and rebuild the message
 * with cursorToEntity. An upsert tries an insert first and falls back to an update that applies
 * only when the incoming updatedAt is not older than the stored one. loadMessages assembles a page
 * around a timestamp from up to three queries, each built on the shared filter from
 * createQueryBuilder.
 */
package com.sendbird.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import androidx.annotation.NonNull;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.MessageListParams;
import com.sendbird.android.ReplyTypeFilter;
import com.sendbird.android.UserMessage;
import com.sendbird.android.log.Logger;
import com.sendbird.android.log.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class MessageDaoImpl extends ContentProvider<BaseMessage> implements MessageDao {
    private static final String MESSAGE_TABLE = "sendbird_message_table";

    private static final String COLUMN_CHANNEL_URL = "channel_url";
    private static final String COLUMN_MESSAGE_ID = "message_id";
    private static final String COLUMN_REQUEST_ID = "request_id";
    private static final String COLUMN_CREATED_AT = "created_at";
    private static final String COLUMN_UPDATED_AT = "updated_at";
    private static final String COLUMN_SENDING_STATUS = "sending_status";
    private static final String COLUMN_CUSTOM_TYPE = "custom_type";
    private static final String COLUMN_SENDER_USER_ID = "sender_user_id";
    private static final String COLUMN_MESSAGE_TYPE = "message_type";
    private static final String COLUMN_PARENT_MESSAGE_ID = "parent_message_id";
    private static final String COLUMN_IS_REPLY_TO_CHANNEL = "is_sent_from_thread";
    private static final String COLUMN_SERIALIZED_DATA = "serialized_data";

    /**
     * Column order matches the table definition below; count passes this array as its projection.
     */
    private static final String[] MESSAGE_COLUMNS = {
            COLUMN_CHANNEL_URL,             /* channelUrl               */
            COLUMN_MESSAGE_ID,              /* messageId                */
            COLUMN_REQUEST_ID,              /* requestId                */
            COLUMN_CREATED_AT,              /* createdAt                */
            COLUMN_UPDATED_AT,              /* updatedAt                */
            COLUMN_SENDING_STATUS,          /* sendingStatus            */
            COLUMN_CUSTOM_TYPE,             /* customType               */
            COLUMN_SENDER_USER_ID,          /* sender user id           */
            COLUMN_MESSAGE_TYPE,            /* messsageType             */
            COLUMN_PARENT_MESSAGE_ID,       /* parentMessageId          */
            COLUMN_IS_REPLY_TO_CHANNEL,     /* isSentFromNonThreadMode  */
            COLUMN_SERIALIZED_DATA          /* serialized data          */
    };

    /**
     * message_id is INTEGER PRIMARY KEY, so inserting an id that already exists fails, and upsert
     * relies on that failure to switch to an update. parent_message_id defaults to 0, which the
     * reply filters treat as a top-level message.
     */
    public static String MESSAGE_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + MESSAGE_TABLE + " ("
                    + COLUMN_CHANNEL_URL + " TEXT, "
                    + COLUMN_MESSAGE_ID + " INTEGER PRIMARY KEY, "
                    + COLUMN_REQUEST_ID + " INTEGER, "
                    + COLUMN_CREATED_AT + " INTEGER, "
                    + COLUMN_UPDATED_AT + " INTEGER DEFAULT 0, "
                    + COLUMN_SENDING_STATUS + " TEXT DEFAULT 'none', "
                    + COLUMN_CUSTOM_TYPE + " TEXT, "
                    + COLUMN_SENDER_USER_ID + " TEXT, "
                    + COLUMN_MESSAGE_TYPE + " TEXT, "
                    + COLUMN_PARENT_MESSAGE_ID + " INTEGER DEFAULT 0, "
                    + COLUMN_IS_REPLY_TO_CHANNEL + " INTEGER DEFAULT 0, "
                    + COLUMN_SERIALIZED_DATA + " BLOB"
                    + ")";

    public MessageDaoImpl(@NonNull SQLiteDatabase writer, @NonNull SQLiteDatabase reader) {
        super(writer, reader);
    }

    @Override
    protected String getTableName() {
        return MESSAGE_TABLE;
    }

    @Override
    protected BaseMessage cursorToEntity(@NonNull Cursor cursor) {
        // Only the blob is read, so the cursor's projection must include serialized_data; the
        // other columns never feed back into the entity.
        byte[] serializedData = cursor.getBlob(cursor.getColumnIndex(COLUMN_SERIALIZED_DATA));
        return BaseMessage.buildFromSerializedData(serializedData);
    }

    @Override
    protected ContentValues toContentValues(@NonNull BaseMessage message) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(COLUMN_CHANNEL_URL, message.getChannelUrl());
        contentValues.put(COLUMN_MESSAGE_ID, message.getMessageId());
        contentValues.put(COLUMN_REQUEST_ID, message.getRequestId());
        contentValues.put(COLUMN_CREATED_AT, message.getCreatedAt());
        contentValues.put(COLUMN_UPDATED_AT, message.getUpdatedAt());
        contentValues.put(COLUMN_SENDING_STATUS, message.getSendingStatus().getValue());
        contentValues.put(COLUMN_CUSTOM_TYPE, message.getCustomType());
        // A message without a sender is stored with an empty string rather than null.
        contentValues.put(COLUMN_SENDER_USER_ID, (message.getSender() != null) ? message.getSender().getUserId() : "");
        contentValues.put(COLUMN_MESSAGE_TYPE, getMessageType(message));
        contentValues.put(COLUMN_PARENT_MESSAGE_ID, message.getParentMessageId());
        // ContentValues stores the boolean as 1 or 0, matching the "= 1" test in
        // createQueryBuilder.
        contentValues.put(COLUMN_IS_REPLY_TO_CHANNEL, message.isReplyToChannel());
        contentValues.put(COLUMN_SERIALIZED_DATA, message.serialize());

        return contentValues;
    }

    /**
     * A message that is neither a UserMessage nor a FileMessage is filed under the admin type, so
     * an ADMIN type filter also matches such other subclasses.
     */
    private String getMessageType(@NonNull BaseMessage message) {
        if (message instanceof UserMessage) {
            return BaseChannel.MessageTypeFilter.USER.value();
        } else if (message instanceof FileMessage) {
            return BaseChannel.MessageTypeFilter.FILE.value();
        } else {
            return BaseChannel.MessageTypeFilter.ADMIN.value();
        }
    }

    /**
     * Counts rows by querying the whole table and reading the cursor size; a null cursor counts as
     * 0, and the cursor is closed in every case.
     */
    @Override
    public int count() {
        Logger.dt(Tag.DB, ">> MessageDaoImple::count()");

        Cursor cursor = null;
        try {
            cursor = query(MESSAGE_TABLE, MESSAGE_COLUMNS, null, null, null, null);
            return cursor == null ? 0 : cursor.getCount();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public int clear() {
        Logger.dt(Tag.DB, ">> MessageDaoImple::clear()");
        // A null where clause deletes the rows of every channel and returns how many were removed.
        return delete(MESSAGE_TABLE, null, null);
    }

    @Override
    public int deleteAll(@NonNull String channelUrl) {
        Logger.dt(Tag.DB, ">> MessageDaoImple::deleteAll(), channelUrl=%s", channelUrl);

        String whereClause = COLUMN_CHANNEL_URL + " = ?";
        String[] whereArgs = {channelUrl};

        return delete(MESSAGE_TABLE, whereClause, whereArgs);
    }

    /**
     * Runs the per-channel deletes in one writer transaction, so they commit together or not at
     * all if one throws. The result counts channels that lost at least one row, not rows: two
     * channels holding 5 and 0 messages give 1.
     */
    @Override
    public int deleteAll(@NonNull List<String> channelUrls) {
        Logger.dt(Tag.DB, ">> MessageDaoImple::deleteAll(), channelUrl size=%s", channelUrls.size());
        int result = 0;

        try {
            getWriter().beginTransaction();
            for (String channelUrl : channelUrls) {
                int count = deleteAll(channelUrl);
                if (count > 0) result++;
            }
            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }

        return result;
    }

    @Override
    public int deleteAllByIds(@NonNull List<Long> ids) {
        Logger.dt(Tag.DB, ">> MessageDaoImple::deleteAll(), size=%s", ids.size());

        // An empty list returns 0 without touching the database.
        if (ids.isEmpty()) return 0;

        int result = 0;
        for (long id : ids) {
            // The result counts ids that matched a stored row; ids that are not present add
            // nothing.
            int count = super.delete(MESSAGE_TABLE, COLUMN_MESSAGE_ID + "=" + id, null);
            if (count > 0) result++;
        }

        return result;
    }

    /**
     * The created_at bound is inclusive, so a message created exactly at maxCreatedAt is deleted
     * too.
     */
    @Override
    public int deleteAllBefore(String channelUrl, long maxCreatedAt) {
        String whereClause = COLUMN_CHANNEL_URL + " =? AND " + COLUMN_CREATED_AT + " <= ?";
        String[] whereArgs = {channelUrl, String.valueOf(maxCreatedAt)};

        return delete(MESSAGE_TABLE, whereClause, whereArgs);
    }

    @Override
    public int delete(long messageId) {
        String whereClause = COLUMN_MESSAGE_ID + " = ?";
        String[] whereArgs = {String.valueOf(messageId)};

        return delete(MESSAGE_TABLE, whereClause, whereArgs);
    }


    @Override
    public long upsert(@NonNull BaseMessage message) {
        Logger.dt(Tag.DB, ">> MessageDaoImple::upsert()");

        ContentValues contentValues = toContentValues(message);

        try {
            // A clash on message_id makes insertOrThrow raise SQLException, which leads to the
            // guarded update. The return value is therefore a row id after an insert but a count
            // of changed rows after an update.
            return super.insertOrThrow(MESSAGE_TABLE, contentValues);
        } catch (SQLException e) {
            // The updated_at guard leaves a newer stored copy alone: stored 200 with incoming 150
            // changes 0 rows, while stored 150 with incoming 150 or 200 replaces the row.
            String whereClause = COLUMN_UPDATED_AT + " <= ? AND " + COLUMN_MESSAGE_ID + " = ?";
            return super.update(MESSAGE_TABLE, contentValues, whereClause,
                    new String[]{String.valueOf(message.getUpdatedAt()), String.valueOf(message.getMessageId())});
        }
    }

    /**
     * Applies the same guarded update as the upsert fallback without trying an insert, so a
     * message that is not yet stored changes no rows and 0 is returned.
     */
    @Override
    public long update(@NonNull BaseMessage message) {
        ContentValues contentValues = toContentValues(message);
        String whereClause = COLUMN_UPDATED_AT + " <= ? AND " + COLUMN_MESSAGE_ID + " = ?";
        return super.update(MESSAGE_TABLE, contentValues, whereClause,
                new String[]{String.valueOf(message.getUpdatedAt()), String.valueOf(message.getMessageId())});
    }

    @Override
    public boolean upsertAll(@NonNull List<BaseMessage> messages) {
        // An empty list returns false without opening a transaction; otherwise all upserts run in
        // one writer transaction, and true is returned once it commits, whatever each upsert
        // returned.
        if (messages.isEmpty()) return false;

        Logger.dt(Tag.DB, ">> MessageDaoImple::upsertAll()");
        getWriter().beginTransaction();
        try {
            for (BaseMessage message : messages) {
                upsert(message);
            }
            getWriter().setTransactionSuccessful();
            return true;
        } finally {
            getWriter().endTransaction();
        }
    }

    /**
     * Returns null when no row has the id; otherwise the first row's blob is rebuilt into a
     * message.
     */
    @Override
    public BaseMessage get(long messageId) {
        Logger.dt(Tag.DB, ">> MessageDaoImple::getMessage()");

        String selection = COLUMN_MESSAGE_ID + " = ?";
        String[] selectionArgs = {String.valueOf(messageId)};

        BaseMessage message = null;
        Cursor cursor = null;
        try {
            cursor = query(MESSAGE_TABLE, new String[]{COLUMN_SERIALIZED_DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                message = cursorToEntity(cursor);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return message;
    }

    /**
     * Returns messages around ts in ascending created_at order unless params asks for the reverse.
     * Take ts=100, previous and next sizes of 2, and stored times 90, 95, 100, 105, 110 and 120.
     * The next query yields 105 and 110. The equal query runs because both sizes are positive and
     * puts 100 in front. The previous query reads 95 and 90, newest first, then reverses them and
     * puts 90 and 95 in front, giving 90, 95, 100, 105, 110.
     */
    @Override
    public List<BaseMessage> loadMessages(long ts, @NonNull BaseChannel channel, @NonNull MessageListParams params) {
        Logger.dt(Tag.DB, ">> MessageDaoImple::loadMessages(), ts=%s", ts);
        List<BaseMessage> messages = new ArrayList<>();

        // load next.
        int nextSize = params.getNextResultSize();
        if (nextSize > 0) {
            SQLiteQueryBuilder builder = createQueryBuilder(channel, params);
            builder.appendWhere(_AND_);
            builder.appendWhere(COLUMN_CREATED_AT + " > " + ts);
            String sortOrder = COLUMN_CREATED_AT + " " + ASC;
            List<BaseMessage> nextMessages = loadMessages(builder, sortOrder, nextSize);
            messages.addAll(nextMessages);
        }

        // load equal.
        boolean isLoadEqualRequired = (params.getPreviousResultSize() > 0 && params.getNextResultSize() > 0);
        // An inclusive request also loads the messages at exactly ts when only one direction is
        // asked for.
        isLoadEqualRequired |= params.isInclusive();
        if (isLoadEqualRequired) {
            SQLiteQueryBuilder builder = createQueryBuilder(channel, params);
            builder.appendWhere(_AND_);
            builder.appendWhere(COLUMN_CREATED_AT + " = " + ts);
            String sortOrder = COLUMN_CREATED_AT + " " + ASC;
            // -1 means no limit, so every message that shares the timestamp is returned.
            List<BaseMessage> equalMessages = loadMessages(builder, sortOrder, -1);
            messages.addAll(0, equalMessages);
        }

        // load prev.
        int prevSize = params.getPreviousResultSize();
        if (prevSize > 0) {
            SQLiteQueryBuilder builder = createQueryBuilder(channel, params);
            builder.appendWhere(_AND_);
            builder.appendWhere(COLUMN_CREATED_AT + " < " + ts);

            // For a group channel with a positive offset timestamp, messages at or before that
            // time are left out of the previous page; the next and equal queries do not apply this
            // bound.
            if (channel instanceof GroupChannel) {
                long hiddenCreatedAt = ((GroupChannel) channel).getMessageOffsetTimestamp();
                if (hiddenCreatedAt > 0) {
                    builder.appendWhere(_AND_);
                    builder.appendWhere(COLUMN_CREATED_AT + ">" + hiddenCreatedAt);
                }
            }

            // Sorting descending under the limit takes the messages closest to ts rather than the
            // oldest ones; the reverse below restores ascending order before they go in front.
            String sortOrder = COLUMN_CREATED_AT + " " + DESC;
            List<BaseMessage> prevMessages = loadMessages(builder, sortOrder, prevSize);
            Collections.reverse(prevMessages);
            messages.addAll(0, prevMessages);
        }

        if (params.shouldReverse()) {
            Collections.reverse(messages);
        }

        return messages;
    }

    /**
     * Selects only the serialized blob and rebuilds each row in cursor order; a negative limit
     * passes null, so no LIMIT is applied. A null or empty cursor yields an empty list, and the
     * cursor is closed in every case.
     */
    private List<BaseMessage> loadMessages(@NonNull SQLiteQueryBuilder builder,
                                           @NonNull String sortOrder, int limit) {
        List<BaseMessage> messages = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = builder.query(getReader(), new String[]{COLUMN_SERIALIZED_DATA}, null, null, null, null, sortOrder,
                    (limit >= 0) ? String.valueOf(limit) : null);

            if (cursor == null || cursor.getCount() == 0) return messages;

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BaseMessage message = cursorToEntity(cursor);
                messages.add(message);
                cursor.moveToNext();
            }
            Logger.dt(Tag.DB, "++ total fetched message size=%s", messages.size());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * Starts the condition with the escaped channel URL, so every later fragment must begin with
     * _AND_, because appendWhere concatenates raw text. A fresh builder is needed per query
     * because loadMessages appends a different created_at condition to each one.
     */
    private SQLiteQueryBuilder createQueryBuilder(@NonNull BaseChannel channel, @NonNull MessageListParams params) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(MESSAGE_TABLE);
        builder.appendWhere(COLUMN_CHANNEL_URL + " = ");
        builder.appendWhereEscapeString(channel.getUrl());

        // add custom type info.
        Collection<String> customTypes = params.getCustomTypes();
        // A null or empty collection adds no custom type condition.
        if (customTypes != null && !customTypes.isEmpty()) {
            builder.appendWhere(_AND_);
            builder.appendWhere(COLUMN_CUSTOM_TYPE + " IS NOT NULL" + _AND_ + COLUMN_CUSTOM_TYPE + _IN_
                    + toQueryString(new ArrayList<>(customTypes)));
        }

        // add sender user ids
        List<String> senderUserIds = params.getSenderUserIds();
        // Any non-null list adds the condition, so an empty list yields IN (), which in SQLite
        // matches no rows.
        if (senderUserIds != null) {
            builder.appendWhere(_AND_);
            builder.appendWhere(COLUMN_SENDER_USER_ID + " IS NOT NULL" + _AND_ + COLUMN_SENDER_USER_ID + _IN_ + toQueryString(senderUserIds));
        }

        // add message type.
        BaseChannel.MessageTypeFilter messageTypeFilter = params.getMessageType();
        // ALL adds no type condition; any other value is compared with the string stored by
        // getMessageType.
        if (messageTypeFilter != BaseChannel.MessageTypeFilter.ALL) {
            builder.appendWhere(_AND_);
            builder.appendWhere(COLUMN_MESSAGE_TYPE + " = ");
            builder.appendWhereEscapeString(messageTypeFilter.value());
        }

        // add reply type.
        ReplyTypeFilter replyTypeFilter = params.getReplyTypeFilter();
        // Any reply filter other than these two adds no condition, so threaded replies are
        // included. ONLY_REPLY_TO_CHANNEL keeps top-level messages and the replies sent to the
        // channel.
        switch (replyTypeFilter) {
            case NONE:
                builder.appendWhere(_AND_);
                // A parent id of 0 or less marks a message that is not a reply, and 0 is the
                // column default.
                builder.appendWhere(COLUMN_PARENT_MESSAGE_ID + " <= 0");
                break;
            case ONLY_REPLY_TO_CHANNEL:
                builder.appendWhere(_AND_);
                // The parenthesis opened here and closed on the next call keep the OR inside one
                // condition, so it cannot loosen the channel and other filters joined by AND.
                builder.appendWhere("(" + COLUMN_PARENT_MESSAGE_ID + " <= 0 OR ");
                builder.appendWhere(COLUMN_IS_REPLY_TO_CHANNEL + " = 1)");
                break;
        }

        return builder;
    }

    /**
     * Looks across all channels and takes the single row with the smallest created_at; returns
     * null on an empty table.
     */
    @Override
    public BaseMessage getOldestMessage() {
        Logger.dt(Tag.DB, ">> MessageDaoImple::getOldestMessage()");

        BaseMessage message = null;
        Cursor cursor = null;
        try {
            cursor = query(MESSAGE_TABLE, new String[]{COLUMN_SERIALIZED_DATA}, null, null,
                    COLUMN_CREATED_AT + " ASC", String.valueOf(1));
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                message = cursorToEntity(cursor);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return message;
    }
}
