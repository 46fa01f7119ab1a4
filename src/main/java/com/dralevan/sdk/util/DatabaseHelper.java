/*
 * Opens one SQLite file for the SDK through a single process-wide helper and lays out its four
 * tables. getInstance builds the helper on first use under the class lock, and prefers the
 * application context so the static field does not keep an Activity alive. release closes the
 * helper and clears the field, and the next getInstance then opens a fresh one. Any version change
 * drops every table and recreates them empty.
 */
package com.dralevan.sdk.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: TSSDK01 upload records, TSSDK02 strings per key, TSSDK03 ints per key and
 * TSSDK04 local log lines (see LogStorage). One shared helper per process.
 */
final class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "dralevan_sdk.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which discards every stored
     * row.
     */
    private static final int DB_VERSION = 1;

    private static DatabaseHelper instance = null;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new DatabaseHelper(appContext != null ? appContext : context);
        }
        return instance;
    }

    /**
     * Closes the shared helper; the next getInstance opens a new one.
     */
    static synchronized void release() {
        if (instance != null) {
            try {
                instance.close();
            } catch (Exception e) {
                // A failed close is only printed, and the field is still cleared below.
                e.printStackTrace();
            }
            instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS TSSDK01 (LOG TEXT, DATAINDEX INTEGER, DATASTATE INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS TSSDK02 (INTKEY INTEGER, THEVALUE TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS TSSDK03 (INTKEY INTEGER, THEVALUE INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS TSSDK04 (LOG TEXT, CLIENTTIME TEXT, KEYWORD INTEGER, DATASTATE INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are not looked at.
        db.execSQL("DROP TABLE IF EXISTS TSSDK01");
        db.execSQL("DROP TABLE IF EXISTS TSSDK02");
        db.execSQL("DROP TABLE IF EXISTS TSSDK03");
        db.execSQL("DROP TABLE IF EXISTS TSSDK04");
        onCreate(db);
    }
}
