/*
 * Wraps a pair of SQLite handles as a base for table-specific data access classes: deletes,
 * inserts, upserts and updates go through the writer handle, and every query goes through the
 * reader handle. Subclasses supply the table name and the two mappings between a row and an
 * entity, and build their SQL from the shared fragment constants and toQueryString. Each public
 * method hands its arguments almost unchanged to the matching SQLiteDatabase call, so callers
 * close returned cursors and manage any transaction on the writer.
 */
package com.sendbird.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import java.util.List;

public abstract class ContentProvider<T> {
    /**
     * Padded with spaces so they can be concatenated between conditions without adding separators.
     */
    static final String _AND_ = " AND ";
    static final String _OR_ = " OR ";
    static final String _IN_ = " IN ";
    static final String DESC = "DESC";
    static final String ASC = "ASC";

    /**
     * Reads and writes may use different connections; subclasses reach these through getWriter and
     * getReader, for example to open a transaction on the writer.
     */
    private final SQLiteDatabase writer;
    private final SQLiteDatabase reader;

    ContentProvider(@NonNull SQLiteDatabase writer, @NonNull SQLiteDatabase reader) {
        this.writer = writer;
        this.reader = reader;
    }

    abstract String getTableName();

    abstract T cursorToEntity(@NonNull Cursor cursor);

    abstract ContentValues toContentValues(@NonNull T entity);

    SQLiteDatabase getWriter() {
        return writer;
    }

    SQLiteDatabase getReader() {
        return reader;
    }

    public int delete(@NonNull String table, String whereClause, String[] whereArgs) {
        return writer.delete(table, whereClause, whereArgs);
    }

    /**
     * A failed insert returns -1 here, whereas insertOrThrow below raises SQLException, which a
     * caller can catch to detect a key clash.
     */
    public long insert(@NonNull String table, ContentValues cv) {
        return writer.insert(table, null, cv);
    }

    public long insertOrThrow(@NonNull String table, ContentValues cv) {
        return writer.insertOrThrow(table, null, cv);
    }

    /**
     * With CONFLICT_REPLACE, a row that clashes on a unique key is deleted and the new row is
     * inserted in its place.
     */
    public long upsert(@NonNull String table, @NonNull ContentValues values) {
        return writer.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }


    /**
     * CONFLICT_IGNORE skips a row whose update would break a constraint instead of aborting; the
     * result is the number of rows changed.
     */
    public int update(@NonNull String table, @NonNull ContentValues cv, String whereClause, String[] whereArgs) {
        return writer.updateWithOnConflict(table, cv, whereClause, whereArgs, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public Cursor query(@NonNull String table, String[] columns, String selection, String[] selectionArgs, String order) {
        return reader.query(table, columns, selection, selectionArgs, null, null, order);
    }

    public Cursor query(@NonNull String table, String[] columns, String selection, String[] selectionArgs, String order, String limit) {
        return reader.query(table, columns, selection, selectionArgs, null, null, order, limit);
    }

    public Cursor query(@NonNull String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String order, String limit) {
        return reader.query(table, columns, selection, selectionArgs, groupBy, having, order, limit);
    }

    /**
     * Builds a parenthesised list for an IN clause, quoting each element as an SQL string literal:
     * ["a", "b"] becomes ('a','b'), and an empty list becomes ().
     */
    static String toQueryString(@NonNull List<?> args) {
        StringBuilder argsBuilder = new StringBuilder("(");
        int count = args.size();

        for (int i = 0; i < count; i++) {
            // values are emitted as escaped SQL string literals
            argsBuilder.append(DatabaseUtils.sqlEscapeString(String.valueOf(args.get(i))));
            if (i < count - 1) {
                argsBuilder.append(",");
            }
        }

        argsBuilder.append(")");
        return argsBuilder.toString();
    }
}
