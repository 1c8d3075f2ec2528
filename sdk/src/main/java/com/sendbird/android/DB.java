/*
 * A process-wide singleton that opens the cache database through an SQLiteOpenHelper and builds
 * the message and channel DAOs on the resulting connection. open(), close() and isOpened()
 * synchronize on the instance. The DAO getters do not, and return whatever the last open() built.
 */
package com.sendbird.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.handlers.DBInitHandler;

/**
 * The local cache's SQLite database: one connection serves as both the writer and the reader of
 * the message and channel DAOs.
 */
final class DB {
    private static final String DB_NAME = "local_cache.db";
    private static final int DB_VERSION = 1;
    private static final DB INSTANCE = new DB();

    private SQLiteOpenHelper helper;
    private SQLiteDatabase database;
    private MessageDaoImpl messageDao;
    private GroupChannelDaoImpl channelDao;

    private DB() {
    }

    static DB getDB() {
        return INSTANCE;
    }

    /**
     * Opens the database, creating its tables on first use, and tells the handler of each stage.
     * A database already open is closed first.
     */
    synchronized void open(@NonNull Context context, @Nullable final DBInitHandler handler) {
        // Any earlier helper is closed before a new one is built, so open() may be called again to
        // reopen.
        close();
        if (handler != null) {
            handler.onStarted();
        }
        // These callbacks run inside getWritableDatabase() below. The handler therefore sees
        // onStarted, then onCreate or onUpgrade when needed, then onOpened, and onCompleted last.
        helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
                if (handler != null) {
                    handler.onCreate(db);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // A version change drops both tables and recreates them empty, so everything
                // cached is lost rather than migrated.
                db.execSQL(MessageDaoImpl.MESSAGE_TABLE_DROP);
                db.execSQL(GroupChannelDaoImplKt.CHANNEL_TABLE_DROP);
                createTables(db);
                if (handler != null) {
                    handler.onUpgrade(db, oldVersion, newVersion);
                }
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                if (handler != null) {
                    handler.onOpened(db);
                }
            }
        };
        // If opening throws, the exception reaches the caller and onCompleted is not called.
        database = helper.getWritableDatabase();
        messageDao = new MessageDaoImpl(database, database);
        channelDao = new GroupChannelDaoImpl(database, database);
        if (handler != null) {
            handler.onCompleted();
        }
    }

    private static void createTables(SQLiteDatabase db) {
        db.execSQL(MessageDaoImpl.MESSAGE_TABLE_CREATE);
        db.execSQL(GroupChannelDaoImpl.CHANNEL_TABLE_CREATE);
    }

    synchronized void close() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
        database = null;
    }

    /**
     * A database closed elsewhere counts as not opened even while the field still holds it.
     */
    synchronized boolean isOpened() {
        return database != null && database.isOpen();
    }

    MessageDaoImpl getMessageDao() {
        return messageDao;
    }

    GroupChannelDaoImpl getChannelDao() {
        return channelDao;
    }
}
