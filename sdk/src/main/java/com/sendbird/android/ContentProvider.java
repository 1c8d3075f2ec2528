/*
 * Base for table-specific DB access: subclasses name their table and convert between entities,
 * Cursor rows and ContentValues. This class routes every write through the writer handle and every
 * query through the reader handle. The string constants are SQL fragments for building selection
 * clauses, and toQueryString renders a value list for an IN clause.
 */
package com.sendbird.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.List;

public abstract class ContentProvider<T> {
    static final String _AND_ = " AND ";
    static final String _OR_ = " OR ";
    static final String _IN_ = " IN ";
    static final String DESC = "DESC";
    static final String ASC = "ASC";

    private final SQLiteDatabase writer;
    private final SQLiteDatabase reader;

    ContentProvider(@NonNull SQLiteDatabase writer, @NonNull SQLiteDatabase reader) {
        this.writer = writer;
        this.reader = reader;
    }

    abstract String getTableName();
    @Nullable abstract T cursorToEntity(@NonNull Cursor cursor);
    abstract ContentValues toContentValues(@NonNull T entity);

    protected SQLiteDatabase getWriter() {
        return writer;
    }

    protected SQLiteDatabase getReader() {
        return reader;
    }

    public int delete(@NonNull String tableName, String whereClause, String[] whereArgs) {
        // Returns the number of rows removed; as with SQLiteDatabase.delete, a null whereClause
        // deletes every row.
        return writer.delete(tableName, whereClause, whereArgs);
    }

    @WorkerThread
    public long insert(@NonNull String tableName, ContentValues values) {
        // Returns the new row ID, or -1 on failure instead of throwing; insertOrThrow below throws
        // SQLException instead.
        return writer.insert(tableName, null, values);
    }

    @WorkerThread
    public long insertOrThrow(@NonNull String tableName, ContentValues values) {
        return writer.insertOrThrow(tableName, null, values);
    }

    @WorkerThread
    public long upsert(@NonNull String tableName, @NonNull ContentValues values) {
        // CONFLICT_REPLACE deletes the row that clashes on a unique or primary key and inserts the
        // new one, so the whole row is rewritten, not merged.
        return writer.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @WorkerThread
    public int update(@NonNull String tableName, @NonNull ContentValues values, String whereClause, String[] whereArgs) {
        // CONFLICT_IGNORE skips an update that would violate a constraint; the return value counts
        // the rows actually updated.
        return writer.updateWithOnConflict(tableName, values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_IGNORE);
    }

    @WorkerThread
    public Cursor query(@NonNull String tableName, String[] columns, String selection,
                         String[] selectionArgs, String orderBy) {
        // The returned Cursor belongs to the caller, who must close it.
        return reader.query(tableName, columns, selection, selectionArgs, null, null, orderBy);
    }

    @WorkerThread
    public Cursor query(@NonNull String tableName, String[] columns, String selection,
                         String[] selectionArgs, String orderBy, String limit) {
        return reader.query(tableName, columns, selection, selectionArgs, null, null, orderBy, limit);
    }

    @WorkerThread
    public Cursor query(@NonNull String tableName, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return reader.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Example: the list a, 7, b"c becomes ("a","7","b""c"). Numbers are quoted too, a null element
     * becomes the text null through String.valueOf, and an empty list gives ().
     */
    static String toQueryString(@NonNull List<?> args) {
        StringBuilder argsBuilder = new StringBuilder("(");
        final int count = args.size();
        for (int i = 0; i < count; i++) {
            argsBuilder.append("\"");
            // escape embedded quotes so a value cannot break out of the quoted literal
            argsBuilder.append(String.valueOf(args.get(i)).replace("\"", "\"\""));
            argsBuilder.append("\"");

            if (i < count - 1) {
                argsBuilder.append(",");
            }
        }
        argsBuilder.append(")");
        return argsBuilder.toString();
    }
}
