/*
 * Callbacks for database setup that receive the SQLiteDatabase at the create, upgrade and open
 * steps, plus old and new versions on upgrade.
 */
package com.sendbird.android.handlers;

import android.database.sqlite.SQLiteDatabase;

public interface DBInitHandler {

    void onStarted();


    void onCreate(SQLiteDatabase db);


    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);


    void onOpened(SQLiteDatabase db);


    void onCompleted();
}
