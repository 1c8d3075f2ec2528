/*
 * Stores chat messages in one SQLite table and reads them back. Each row keeps the whole message
 * as a serialized blob, plus plain columns (channel URL, ids, timestamps, sending status, type,
 * parent id, poll id) that exist so SQL can filter and sort. Writes go through toContentValues,
 * and reads rebuild each message from the blob alone through cursorToEntity. Multi-row writes run
 * inside transactions on the writer database. Paged loads build SQLiteQueryBuilder filters with
 * createQueryBuilder and applyParamsToQueryBuilder and run them on the reader. Upsert removes a
 * matching unsent local copy first, then inserts or falls back to an update guarded by updated_at,
 * then refreshes stored replies that embed the parent.
 */
package com.sendbird.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.db.MessageDao;
import com.sendbird.android.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static com.sendbird.android.BaseChannel.MessageTypeFilter.ADMIN;
import static com.sendbird.android.BaseChannel.MessageTypeFilter.FILE;
import static com.sendbird.android.BaseChannel.MessageTypeFilter.USER;
import static com.sendbird.android.BaseMessage.SendingStatus.FAILED;
import static com.sendbird.android.BaseMessage.SendingStatus.PENDING;
import static com.sendbird.android.BaseMessage.SendingStatus.SUCCEEDED;
import static com.sendbird.android.log.Tag.DB;

/**
 * The inherited ContentProvider supplies the writer and reader databases and the generic query,
 * insert, update and delete helpers. This class supplies the table name and the mapping between a
 * BaseMessage and a row.
 */
final class MessageDaoImpl extends ContentProvider<BaseMessage> implements MessageDao {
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
    private static final String COLUMN_IS_REPLY_TO_CHANNEL = "is_reply_to_channel";
    private static final String COLUMN_POLL_ID = "poll_id";
    private static final String COLUMN_SERIALIZED_DATA = "serialized_data";
    private static final String COLUMN_AUTO_RESEND_REGISTERED = "auto_resend_registered";
    /**
     * Projection used only by the counting methods, which read nothing but the cursor's row count.
     */
    private static final String[] MESSAGE_COLUMNS = {
        COLUMN_CHANNEL_URL,
        COLUMN_MESSAGE_ID,
        COLUMN_REQUEST_ID,
        COLUMN_CREATED_AT,
        COLUMN_UPDATED_AT,
        COLUMN_SENDING_STATUS,
        COLUMN_CUSTOM_TYPE,
        COLUMN_SENDER_USER_ID,
        COLUMN_MESSAGE_TYPE,
        COLUMN_PARENT_MESSAGE_ID,
        COLUMN_IS_REPLY_TO_CHANNEL,
        COLUMN_AUTO_RESEND_REGISTERED,
        COLUMN_POLL_ID,
        COLUMN_SERIALIZED_DATA
    };

    /**
     * The primary key is the pair (message_id, request_id), so two rows can share a message_id if
     * their request_id differs. insertOrThrow in upsert relies on this key to raise the conflict
     * that switches it to an update. created_at is NOT NULL because every ordering and range
     * filter here uses it.
     */
    public static String MESSAGE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + MESSAGE_TABLE + " ("
        + COLUMN_CHANNEL_URL + " TEXT, "
        + COLUMN_MESSAGE_ID + " INTEGER, "
        + COLUMN_REQUEST_ID + " INTEGER, "
        + COLUMN_CREATED_AT + " INTEGER NOT NULL, "
        + COLUMN_UPDATED_AT +  " INTEGER DEFAULT 0, "
        + COLUMN_SENDING_STATUS +  " TEXT DEFAULT 'none', "
        + COLUMN_CUSTOM_TYPE + " TEXT, "
        + COLUMN_SENDER_USER_ID + " TEXT, "
        + COLUMN_MESSAGE_TYPE + " TEXT, "
        + COLUMN_PARENT_MESSAGE_ID + " INTEGER DEFAULT 0, "
        + COLUMN_IS_REPLY_TO_CHANNEL + " INTEGER DEFAULT 0, "
        + COLUMN_POLL_ID + " INTEGER DEFAULT 0, "
        + COLUMN_SERIALIZED_DATA + " BLOB, "
        + COLUMN_AUTO_RESEND_REGISTERED + " INTEGER DEFAULT 0, "
        + "PRIMARY KEY (" + COLUMN_MESSAGE_ID + ", " + COLUMN_REQUEST_ID + "))";

    public static String MESSAGE_TABLE_DROP = "DROP TABLE IF EXISTS " + MESSAGE_TABLE + ";";

    /**
     * Age after which a pending message registered for auto-resend counts as expired: 72 * 60 * 60
     * * 1000 = 259,200,000 ms, which still fits in an int.
     */
    private static final int TIME_TO_KEEP_AUTO_RESEND = 72 * 60 * 60 * 1000;  // 72h (3 days)

    /**
     * Mutations and transactions use the writer. The private loadMessages runs its builder queries
     * on the reader.
     */
    public MessageDaoImpl(@NonNull SQLiteDatabase writer, @NonNull SQLiteDatabase reader) {
        super(writer, reader);
    }

    @Override
    protected String getTableName() {
        return MESSAGE_TABLE;
    }

    @Nullable
    @Override
    protected BaseMessage cursorToEntity(@NonNull Cursor cursor) {
        // Only the blob is read back; the other columns serve filtering. Every query here that
        // feeds this method projects serialized_data, and callers skip a null result.
        byte[] serializeData = cursor.getBlob(cursor.getColumnIndex(COLUMN_SERIALIZED_DATA));
        return BaseMessage.buildFromSerializedData(serializeData);
    }

    @Override
    protected ContentValues toContentValues(@NonNull BaseMessage message) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CHANNEL_URL, message.getChannelUrl());
        values.put(COLUMN_MESSAGE_ID, message.getMessageId());
        values.put(COLUMN_REQUEST_ID, message.getRequestId());
        values.put(COLUMN_CREATED_AT, message.getCreatedAt());
        values.put(COLUMN_UPDATED_AT, message.getUpdatedAt());
        values.put(COLUMN_SENDING_STATUS, message.sendingStatus.getValue());
        values.put(COLUMN_CUSTOM_TYPE, message.getCustomType());
        // A message without a sender is stored with an empty user id, so it passes the IS NOT NULL
        // part of the sender filter but only matches an IN list that contains an empty string.
        values.put(COLUMN_SENDER_USER_ID, message.getSender() != null ? message.getSender().getUserId() : "");
        // The stored type comes from the runtime class. This is the value that the message type
        // filter in applyParamsToQueryBuilder and loadMessagesWithPoll compare against.
        values.put(COLUMN_MESSAGE_TYPE, getMessageType(message));
        values.put(COLUMN_PARENT_MESSAGE_ID, message.getParentMessageId());
        // The reply-to-channel flag is later compared against 1 in the ONLY_REPLY_TO_CHANNEL
        // filter.
        values.put(COLUMN_IS_REPLY_TO_CHANNEL, message.isReplyToChannel());

        if (message instanceof UserMessage) {
            UserMessage userMessage = (UserMessage) message;
            // A poll id of 0 means no poll, which matches the column default. Only user messages
            // can carry a poll id, and loadMessagesWithPoll looks rows up by it.
            values.put(COLUMN_POLL_ID, userMessage.getPoll() != null ? userMessage.getPoll().getId() : 0);
        } else {
            values.put(COLUMN_POLL_ID, 0);
        }

        // The blob is the source of truth: cursorToEntity rebuilds the whole message from it, so
        // any field not in the plain columns lives only here.
        values.put(COLUMN_SERIALIZED_DATA, message.serialize());
        // Stored so loadAutoResendRegisteredMessages can select rows where auto_resend_registered
        // = 1.
        values.put(COLUMN_AUTO_RESEND_REGISTERED, message.isAutoResendRegistered());

        return values;
    }

    /**
     * Anything that is neither a UserMessage nor a FileMessage is recorded as ADMIN.
     */
    private String getMessageType(@NonNull BaseMessage message) {
        if (message instanceof UserMessage) {
            return USER.value();
        } else if (message instanceof FileMessage) {
            return FILE.value();
        } else {
            return ADMIN.value();
        }
    }

    @Override
    public int count() {
        Logger.dt(DB, ">> MessageDaoImpl::count()");

        Cursor cursor = null;
        try {
            cursor = query(MESSAGE_TABLE, MESSAGE_COLUMNS, null, null, null, null);
            if (cursor == null) {
                return 0;
            }

            return cursor.getCount();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public int countIn(@NonNull String channelUrl) {
        Logger.dt(DB, ">> MessageDaoImpl::count()");

        String whereClause = COLUMN_CHANNEL_URL + " = ?";
        String[] whereArgs = {channelUrl};

        Cursor cursor = null;
        try {
            cursor = query(MESSAGE_TABLE, MESSAGE_COLUMNS, whereClause, whereArgs, null, null);
            if (cursor == null) {
                return 0;
            }

            int count = cursor.getCount();
            Logger.dt(DB, ">> MessageDaoImpl::count(). count: %s", count);
            return count;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public int getCountInChunk(@NonNull GroupChannel channel) {
        Logger.dt(DB, ">> MessageDaoImpl::getChunkMessageCount(%s). chunk=%s", channel.getUrl(), channel.getMessageChunk());
        if (channel.getMessageChunk() == null) {
            return 0;
        }

        MessageChunk chunk = channel.getMessageChunk();
        String whereClause = COLUMN_CHANNEL_URL + " = ? AND " + COLUMN_CREATED_AT + " >= ? AND " + COLUMN_CREATED_AT + " <= ?";
        String[] whereArgs = {
            channel.getUrl(),
            String.valueOf(chunk.getOldestTs()),
            String.valueOf(chunk.getLatestTs())
        };

        Cursor cursor = null;
        try {
            cursor = query(MESSAGE_TABLE, MESSAGE_COLUMNS, whereClause, whereArgs, null, null);
            if (cursor == null) {
                return 0;
            }

            int count = cursor.getCount();
            Logger.dt(DB, ">> MessageDaoImpl::getChunkMessageCount(). count: %s", count);
            return count;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public void clear() {
        Logger.dt(DB, ">> MessageDaoImpl::clear()");
        delete(MESSAGE_TABLE, null, null);
    }

    @Override
    public int deleteAll(@NonNull String channelUrl) {
        Logger.dt(DB, ">> MessageDaoImpl::deleteAll(), channelUrl=%s", channelUrl);
        String whereClause = COLUMN_CHANNEL_URL + " = ?";
        String[] whereArgs = {channelUrl};

        return delete(MESSAGE_TABLE, whereClause, whereArgs);
    }

    @Override
    public int deleteAll(@NonNull List<String> channelUrls) {
        Logger.dt(DB, ">> MessageDaoImpl::deleteAll(), channelUrl size=%s", channelUrls.size());

        int count = 0;
        try {
            getWriter().beginTransaction();

            for (String url : channelUrls) {
                count += deleteAll(url);
            }

            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }

        return count;
    }

    @Override
    public int deleteAllByIds(@NonNull List<Long> messageIds) {
        Logger.dt(DB, ">> MessageDaoImpl::deleteAllByIds(), size=%s", messageIds.size());
        if (messageIds.isEmpty()) {
            return 0;
        }

        int count = 0;
        try {
            getWriter().beginTransaction();

            for (long messageId : messageIds) {
                int affectedRows = super.delete(MESSAGE_TABLE, COLUMN_MESSAGE_ID + "=" + messageId, null);
                Logger.dt(DB, "deleteAllByIds(). [%s] affectedRows : %s", messageId, affectedRows);
                count += affectedRows;
            }

            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }
        return count;
    }

    @Override
    public int deleteAllBefore(String channelUrl, long createdAt) {
        Logger.dt(DB, "deleteAllBefore() in channel: %s, ts: %s", channelUrl, createdAt);

        String whereClause = COLUMN_CHANNEL_URL + " =? AND " + COLUMN_CREATED_AT + " <= ?";
        String[] whereArgs = new String[] {
                channelUrl,
                String.valueOf(createdAt)
        };

        int affectedRows = delete(MESSAGE_TABLE, whereClause, whereArgs);
        Logger.dt(DB, "deleteAllBefore(). affectedRows: %s", affectedRows);
        return affectedRows;
    }

    @Override
    public int delete(long messageId) {
        Logger.dt(DB, "delete messageId: %s", messageId);

        String whereClause = COLUMN_MESSAGE_ID + " = ?";
        String[] whereArgs = new String[] {
            String.valueOf(messageId)
        };

        return delete(MESSAGE_TABLE, whereClause, whereArgs);
    }

    @Override
    public long upsert(@NonNull BaseMessage message) {
        Logger.dt(DB, ">> MessageDaoImpl::upsert() messageId:[%s], requestId: [%s]", message.getMessageId(),
            message.getRequestId());

        ContentValues contentValues = toContentValues(message);
        getWriter().beginTransaction();
        try {
            // 1. check & delete if LocalMessage exists
            deleteLocalMessage(message);

            long result;
            // 2. upsert incoming message
            try {
                // 2-1. insert incoming message
                result = super.insertOrThrow(MESSAGE_TABLE, contentValues);
            } catch (SQLiteConstraintException e) {
                // 2-2. insert failed -> update the message (given updatedAt comparison criteria)
                String whereClause = COLUMN_UPDATED_AT + " <= ? AND " + COLUMN_MESSAGE_ID + " = ?";
                // The update matches by message_id and changes rows only when the stored
                // updated_at is less than or equal to the incoming one. Example: stored 200,
                // incoming 150 leaves the row as is; incoming 200 or 250 replaces it.
                result = super.update(MESSAGE_TABLE, contentValues, whereClause, new String[] {
                    String.valueOf(message.getUpdatedAt()),
                    String.valueOf(message.getMessageId())
                });
            }

            // 3. update child message(s)
            if (result != -1 && message.hasChildMessages()) {
                updateParentMessageInChildMessages(message);
            }
            getWriter().setTransactionSuccessful();

            return result;
        } finally {
            getWriter().endTransaction();
        }
    }

    /**
     * Finds stored rows whose parent_message_id equals the new parent's id, rebuilds each one from
     * its blob, applies the parent, and writes it back through update. That update is guarded by
     * the child's own updated_at. It runs inside upsert's transaction, so a failure here rolls
     * back the parent write too.
     */
    private void updateParentMessageInChildMessages(@NonNull BaseMessage newParentMessage) {
        Logger.dt(DB, "updateParentMessageInChildMessage, parent messageId: %s", newParentMessage.getMessageId());

        Cursor cursor = null;
        String[] columns = {COLUMN_SERIALIZED_DATA};
        String selection = COLUMN_PARENT_MESSAGE_ID + " = ?";
        String[] selectionArgs = {String.valueOf(newParentMessage.getMessageId())};

        try {
            cursor = query(MESSAGE_TABLE, columns, selection, selectionArgs, null);
            // No stored replies means nothing to refresh.
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BaseMessage child = cursorToEntity(cursor);
                if (child != null) {
                    child.applyParentMessage(newParentMessage);
                    update(child);
                }
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @NonNull
    @Override
    public List<Boolean> deleteLocalMessages(@NonNull List<BaseMessage> messages) {
        Logger.dt(DB, ">> MessageDaoImpl::deleteLocalMessages()");

        getWriter().beginTransaction();
        try {
            List<Boolean> result = new ArrayList<>();
            for (BaseMessage message : messages) {
                result.add(deleteLocalMessage(message));
            }
            getWriter().setTransactionSuccessful();

            return result;
        } finally {
            getWriter().endTransaction();
        }
    }

    /**
     * Acts only when the incoming message has SUCCEEDED. It then removes any row with the same
     * request_id whose status is not succeeded, such as a pending or failed local copy, in any
     * channel. Example: a pending row with request id r1 is deleted when the succeeded r1 arrives,
     * and the method returns true. Other statuses return false without touching the table.
     */
    private boolean deleteLocalMessage(@NonNull BaseMessage message) {
        if (message.getSendingStatus() == SUCCEEDED) {
            final String whereClause = COLUMN_REQUEST_ID + "=? AND NOT " + COLUMN_SENDING_STATUS + "=?";
            final String[] whereArgs = new String[]{message.getRequestId(), SUCCEEDED.getValue()};

            int affectedRowCount = delete(MESSAGE_TABLE, whereClause, whereArgs);
            return affectedRowCount >= 1;
        }
        return false;
    }

    @NonNull
    @Override
    public List<String> deleteFailedMessages(@NonNull BaseChannel channel, @NonNull List<BaseMessage> messages) {
        Logger.dt(DB, "deleteFailedMessages in channel: %s, messages: %s", channel.getUrl(), messages.size());

        List<String> deletedRequestIds = new ArrayList<>();
        for (BaseMessage message : messages) {
            if (deleteFailedMessage(channel, message)) {
                deletedRequestIds.add(message.getRequestId());
            }
        }
        return deletedRequestIds;
    }

    private boolean deleteFailedMessage(@NonNull BaseChannel channel, @NonNull BaseMessage message) {
        Logger.dt(DB, "deleteFailedMessage in channel: %s, messageId: %s, requestId: %s", channel.getUrl(), message.getMessageId(), message.getRequestId());
        // Both the input message and the stored row must be FAILED, and the row must belong to the
        // given channel.
        if (message.getSendingStatus() == BaseMessage.SendingStatus.FAILED) {
            final String whereClause = COLUMN_CHANNEL_URL + "=? AND " + COLUMN_REQUEST_ID + "=? AND " + COLUMN_SENDING_STATUS + "=?";
            final String[] whereArgs = new String[]{channel.getUrl(), message.getRequestId(), FAILED.getValue()};

            int affectedRowCount = delete(MESSAGE_TABLE, whereClause, whereArgs);
            return affectedRowCount >= 1;
        }
        return false;
    }

    @Override
    public boolean deleteAllFailedMessages(@NonNull BaseChannel channel) {
        Logger.dt(DB, "deleteAllFailedMessages in channel: %s", channel.getUrl());

        final String whereClause = COLUMN_CHANNEL_URL + "=? AND " + COLUMN_SENDING_STATUS + "=?";
        final String[] whereArgs = new String[]{channel.getUrl(), FAILED.getValue() };

        int affectedRowCount = delete(MESSAGE_TABLE, whereClause, whereArgs);
        return affectedRowCount >= 1;
    }

    @Override
    public long update(@NonNull BaseMessage message) {
        ContentValues newValues = toContentValues(message);
        String whereClause = COLUMN_UPDATED_AT + " <= ? AND " + COLUMN_MESSAGE_ID + " = ?";

        return super.update(MESSAGE_TABLE, newValues, whereClause, new String[] {
            String.valueOf(message.getUpdatedAt()),
            String.valueOf(message.getMessageId())
        });
    }

    @Override
    public boolean upsertAll(@NonNull List<? extends BaseMessage> messages) {
        if (messages.isEmpty()) {
            return false;
        }

        Logger.dt(DB, ">> MessageDaoImpl::upsertAll()");

        getWriter().beginTransaction();
        try {
            for (BaseMessage message : messages) {
                this.upsert(message);
            }

            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }

        return true;
    }

    @NonNull
    @Override
    public List<UserMessage> loadMessagesWithPoll(long pollId) {
        Logger.dt(DB, "loadMessagesWithPoll pollId: %s", pollId);

        List<UserMessage> messageList = new ArrayList<>();
        Cursor cursor = null;
        String selection = COLUMN_POLL_ID + " = ?" + " AND " + COLUMN_MESSAGE_TYPE + " = ?";
        String[] selectionArgs = new String[] {String.valueOf(pollId), USER.value()};

        try {
            cursor = query(MESSAGE_TABLE, new String[]{COLUMN_SERIALIZED_DATA}, selection, selectionArgs, null);
            if (cursor == null || cursor.getCount() == 0) {
                return messageList;
            }

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BaseMessage baseMessage = cursorToEntity(cursor);
                if (baseMessage instanceof UserMessage) {
                    messageList.add((UserMessage) baseMessage);
                }
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return messageList;
    }

    @Nullable
    @Override
    public BaseMessage get(long messageId) {
        Logger.dt(DB, ">> MessageDaoImpl::getMessage()");

        String selection = COLUMN_MESSAGE_ID + " = ?";
        String[] selectionArgs = new String[] {String.valueOf(messageId)};

        BaseMessage message = null;
        Cursor cursor = null;
        try {
            cursor = query(MESSAGE_TABLE, new String[] {COLUMN_SERIALIZED_DATA}, selection, selectionArgs, null);
            if (cursor == null || cursor.getCount() == 0) {
                return message;
            }

            cursor.moveToFirst();
            message = cursorToEntity(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return message;
    }

    @NonNull
    @Override
    public List<BaseMessage> loadPendingMessages(@NonNull BaseChannel channel) {
        Logger.dt(DB, "loadPendingMessages in channel: %s", channel.getUrl());

        SQLiteQueryBuilder query = createQueryBuilder(channel, PENDING);
        final String queryOrder = COLUMN_CREATED_AT + " ASC";

        return loadMessages(query, queryOrder, -1);
    }

    @Override
    @NonNull
    public List<BaseMessage> loadAllPendingMessages() {
        Logger.dt(DB, "loadAllPendingMessages");

        SQLiteQueryBuilder query = createQueryBuilder(null, PENDING);
        final String queryOrder = COLUMN_CREATED_AT + " ASC";

        return loadMessages(query, queryOrder, -1);
    }

    @Override
    @NonNull
    public List<BaseMessage> deleteInvalidAndLoadAllPendingMessages() {
        Logger.dt(DB, "deleteInvalidAndLoadAllPendingMessages");

        getWriter().beginTransaction();
        try {
            List<BaseMessage> allPendingMessages = loadAllPendingMessages();
            long expired = (System.currentTimeMillis() - TIME_TO_KEEP_AUTO_RESEND);
            for (BaseMessage message : allPendingMessages) {
                if (!message.isAutoResendRegistered()) {
                    BaseMessage clone = BaseMessage.clone(message);
                    clone.setSendingStatus(BaseMessage.SendingStatus.FAILED);
                    clone.setErrorCode(800180);
                    // Because the clone is FAILED, upsert's local-copy deletion does nothing. Its
                    // id pair already exists, so the write becomes the update guarded by
                    // updated_at.
                    upsert(clone);
                } else if (message.getCreatedAt() < expired) {
                    BaseMessage clone = BaseMessage.clone(message);
                    clone.setSendingStatus(BaseMessage.SendingStatus.FAILED);
                    clone.setAutoResendRegistered(false);
                    upsert(clone);
                }
            }

            List<BaseMessage> reloadedPendingMessages = loadAllPendingMessages();
            getWriter().setTransactionSuccessful();
            return reloadedPendingMessages;
        } finally {
            getWriter().endTransaction();
        }
    }

    @Override
    @NonNull
    public List<BaseMessage> loadAutoResendRegisteredMessages() {
        Logger.dt(DB, "loadAutoResendRegisteredMessages");

        SQLiteQueryBuilder query = createQueryBuilder(null, PENDING);
        query.appendWhere(" AND ");
        query.appendWhere("auto_resend_registered = 1");
        final String queryOrder = COLUMN_CREATED_AT + " ASC";

        return loadMessages(query, queryOrder, -1);
    }

    @NonNull
    @Override
    public List<BaseMessage> loadFailedMessages(@NonNull BaseChannel channel) {
        Logger.dt(DB, "loadFailedMessages for channel: %s", channel.getUrl());

        SQLiteQueryBuilder query = createQueryBuilder(channel, FAILED);
        final String queryOrder = COLUMN_CREATED_AT + " ASC";

        return loadMessages(query, queryOrder, -1);
    }

    @NonNull
    @Override
    public List<BaseMessage> loadAllFailedMessages() {
        Logger.dt(DB, "loadAllFailedMessages");

        SQLiteQueryBuilder query = createQueryBuilder(null, FAILED);
        final String queryOrder = COLUMN_CREATED_AT + " ASC";

        return loadMessages(query, queryOrder, -1);
    }

    @NonNull
    @Override
    public List<BaseMessage> loadMessages(long timestamp,
                                          @NonNull BaseChannel channel,
                                          @NonNull MessageListParams params) {
        Logger.dt(DB, ">> MessageDaoImpl::loadMessages(), ts=%s, channel: %s, params: %s", timestamp, channel.getUrl(), params.toString());
        List<BaseMessage> messageList = new ArrayList<>();

        // get the next
        final int nextResultSize = params.getNextResultSize();
        if (nextResultSize > 0) {
            SQLiteQueryBuilder query = createQueryBuilderForSucceeded(channel, params);
            query.appendWhere(" AND ");
            // Strictly after the timestamp, so the equal query alone handles rows at exactly ts.
            query.appendWhere(COLUMN_CREATED_AT + " > " + timestamp);

            final String queryOrder = COLUMN_CREATED_AT + " ASC";
            List<BaseMessage> nextMessages = loadMessages(query, queryOrder, nextResultSize);
            Logger.dt(DB, ">> MessageDaoImpl::loadMessages(). nextResultSize: %s, listSize: %s", nextResultSize,
                nextMessages.size());
            messageList.addAll(nextMessages);
        }

        // equals
        boolean needLoadEqual = (params.getPreviousResultSize() > 0 && params.getNextResultSize() > 0) || params.isInclusive();
        if (needLoadEqual) {
            SQLiteQueryBuilder query = createQueryBuilderForSucceeded(channel, params);
            query.appendWhere(" AND ");
            query.appendWhere(COLUMN_CREATED_AT + " = " + timestamp);

            final String queryOrder =  COLUMN_CREATED_AT + " ASC";
            List<BaseMessage> equalMessages = loadMessages(query, queryOrder, -1);
            Logger.dt(DB, ">> MessageDaoImpl::loadMessages(). equals listSize: %s", equalMessages.size());
            // Equal rows go in front of the next rows to keep ascending order.
            messageList.addAll(0, equalMessages);
        }

        // get the previous
        final int prevResultSize = params.getPreviousResultSize();
        if (prevResultSize > 0) {
            SQLiteQueryBuilder query = createQueryBuilderForSucceeded(channel, params);
            query.appendWhere(" AND ");
            query.appendWhere(COLUMN_CREATED_AT + " < " + timestamp);

            // For a group channel with a positive offset timestamp, previous rows must be strictly
            // newer than the offset. The next and equal queries do not get this bound.
            if (channel instanceof GroupChannel) {
                final long startingPoint = ((GroupChannel) channel).getMessageOffsetTimestamp();
                if (startingPoint > 0) {
                    query.appendWhere(" AND ");
                    query.appendWhere(COLUMN_CREATED_AT + ">" + startingPoint);
                }
            }

            // Descending order with the limit picks the rows nearest to ts. Reversing them
            // afterwards restores ascending order before they are prepended.
            final String queryOrder =  COLUMN_CREATED_AT + " DESC";
            List<BaseMessage> prevMessages = loadMessages(query, queryOrder, prevResultSize);
            Logger.dt(DB, ">> MessageDaoImpl::loadMessages(). prevResultSize: %s, listSize: %s", prevResultSize, prevMessages.size());
            Collections.reverse(prevMessages);

            messageList.addAll(0, prevMessages);
        }

        // When params ask for reverse order, the final list is newest first.
        if (params.shouldReverse()) {
            Collections.reverse(messageList);
        }

        Logger.dt(DB, ">> MessageDaoImpl::loadMessages(). total size: %s", messageList.size());
        return messageList;
    }

    @NonNull
    private List<BaseMessage> loadMessages(@NonNull SQLiteQueryBuilder query, @NonNull String queryOrder, int limit) {
        Logger.dt(DB, "loadMessage(), query builder: %s, order: %s, limit: %s", query.toString(), queryOrder, limit);

        List<BaseMessage> messageList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = query.query(getReader(), new String[]{COLUMN_SERIALIZED_DATA}, null, null, null, null, queryOrder, limit >= 0 ? String.valueOf(limit) : null);
            if (cursor == null || cursor.getCount() == 0) {
                return messageList;
            }

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BaseMessage message = cursorToEntity(cursor);
                if (message != null) {
                    messageList.add(message);
                }

                cursor.moveToNext();
            }

            Logger.dt(DB, "++ total fetched message size=%s", messageList.size());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        Logger.dt(DB, "loadMessage(). size: %s", messageList.size());
        return messageList;
    }

    /**
     * Every builder starts with the sending status condition, with the value escaped and quoted.
     * That is why every later condition is added with a leading " AND ". A null channel leaves the
     * query spanning all channels.
     */
    private SQLiteQueryBuilder createQueryBuilder(@Nullable BaseChannel channel,
                                                  @NonNull BaseMessage.SendingStatus sendingStatus) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(MESSAGE_TABLE);
        qb.appendWhere("sending_status = ");
        qb.appendWhereEscapeString(sendingStatus.getValue());

        if (channel != null) {
            qb.appendWhere(" AND ");
            qb.appendWhere("channel_url = ");
            qb.appendWhereEscapeString(channel.getUrl());
        }

        return qb;
    }

    private SQLiteQueryBuilder createQueryBuilderForSucceeded(@NonNull BaseChannel channel,
                                                              @NonNull MessageListParams params) {
        // Paged loads only ever see succeeded messages.
        SQLiteQueryBuilder query = createQueryBuilder(channel, SUCCEEDED);
        return applyParamsToQueryBuilder(query, params);
    }

    private SQLiteQueryBuilder applyParamsToQueryBuilder(SQLiteQueryBuilder query,
                                                         @NonNull MessageListParams params) {
        // apply custom type filter
        Collection<String> customTypes = params.getRefinedCustomTypes();
        // An empty custom type set, or one containing "*", applies no custom type filter.
        if (!customTypes.isEmpty() && !customTypes.contains("*")) {
            query.appendWhere(" AND ");
            String queryString = toQueryString(new ArrayList<>(customTypes));
            query.appendWhere("custom_type IS NOT NULL AND custom_type IN " + queryString);
        }

        // apply sender user ids
        List<String> senderUserIds = params.getSenderUserIds();
        // A null sender list applies no sender filter.
        if (senderUserIds != null) {
            query.appendWhere(" AND ");
            query.appendWhere("sender_user_id IS NOT NULL AND sender_user_id IN " + toQueryString(senderUserIds));
        }

        // apply message type
        BaseChannel.MessageTypeFilter messageTypeFilter = params.getMessageType();
        // A null filter or ALL applies no type filter. Otherwise the filter is matched against the
        // value that getMessageType stored.
        if (messageTypeFilter != null && messageTypeFilter != BaseChannel.MessageTypeFilter.ALL) {
            query.appendWhere(" AND ");
            query.appendWhere(COLUMN_MESSAGE_TYPE + " = ");
            query.appendWhereEscapeString(messageTypeFilter.value());
        }

        ReplyTypeFilter replyTypeFilter = params.getReplyTypeFilter();
        // NONE keeps only top-level messages (parent id 0 by default, or below).
        // ONLY_REPLY_TO_CHANNEL also keeps replies flagged to the channel. Any other value adds no
        // reply condition.
        switch (replyTypeFilter) {
            case NONE:
                query.appendWhere(" AND ");
                query.appendWhere(COLUMN_PARENT_MESSAGE_ID + " <= 0");
                break;
            case ONLY_REPLY_TO_CHANNEL:
                query.appendWhere(" AND ");
                query.appendWhere("(");
                query.appendWhere(COLUMN_PARENT_MESSAGE_ID + " <= 0");
                query.appendWhere(" OR ");
                query.appendWhere(COLUMN_IS_REPLY_TO_CHANNEL + " = 1");
                query.appendWhere(")");
                break;
            default:
                break;
        }

        return query;
    }

    @Nullable
    @Override
    public BaseMessage getOldestMessage() {
        Logger.dt(DB, ">> MessageDaoImpl::getOldestMessage()");

        BaseMessage message = null;
        Cursor cursor = null;
        try {
            cursor = query(MESSAGE_TABLE, new String[]{COLUMN_SERIALIZED_DATA}, null, null, COLUMN_CREATED_AT + " ASC", String.valueOf(1));
            if (cursor == null || cursor.getCount() == 0) {
                return message;
            }

            cursor.moveToFirst();
            message = cursorToEntity(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return message;
    }
}
