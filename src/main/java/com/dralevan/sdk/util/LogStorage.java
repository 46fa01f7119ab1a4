/*
 * Keeps SDK data in SQLite through DatabaseHelper, in four tables: a queue of encrypted
 * device-info records (TSSDK01), string values grouped by integer key (TSSDK02), one int value per
 * key (TSSDK03) and plain log lines (TSSDK04). Each data method takes the single ReentrantLock and
 * opens a database for the call, closing it after use, so calls are serialized within the process.
 * Queue records move from DATASTATE 0 to 1: saveRecord inserts them, getNextPendingLog reads the
 * oldest pending one, and markUploaded flags it, after which a later insert with a higher index
 * deletes it.
 */
package com.dralevan.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LogStorage {
    private Context context = null;
    private DatabaseHelper dbHelper = null;
    /**
     * Shared by all data methods; it must be reentrant because saveRecord holds it while insertLog
     * locks again.
     */
    private Lock lock = new ReentrantLock();
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile LogStorage instance = null;

    private LogStorage(Context context) {
        this.context = context;
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Queues a record as pending and returns the new row ID, or -1 when the insert fails. Only
     * after a successful insert are uploaded rows with a lower index deleted; e.g. inserting index
     * 7 removes uploaded rows 0–6 but keeps pending ones.
     */
    private long insertLog(String log, int dataIndex) {
        this.lock.lock();
        try {
            SQLiteDatabase database = getWritableDb();
            ContentValues cv = new ContentValues();
            cv.put("LOG", log);
            cv.put("DATAINDEX", dataIndex);
            cv.put("DATASTATE", 0);
            Long id = database.insert("TSSDK01", null, cv);
            if (id > -1) {
                database.delete("TSSDK01", " DATASTATE=1 and  DATAINDEX<?",
                        new String[]{dataIndex + ""});
            }
            database.close();
            return id;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * A null context is logged and yields null; otherwise the first call's context builds the
     * single instance and contexts passed later are ignored.
     */
    public static LogStorage getInstance(Context mContext) {
        if (mContext == null) {
            Log.e("错误", "传入 Storage 的 context==null");
            return null;
        }

        if (instance == null) {
            synchronized (LogStorage.class) {
                if (instance == null) {
                    instance = new LogStorage(mContext);
                }
            }
        }
        return instance;
    }


    /**
     * On SQLiteException the shared helper is released and recreated once before retrying; a
     * second failure propagates to the caller.
     */
    private SQLiteDatabase getWritableDb() {
        try {
            return this.dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            DatabaseHelper.release();
            this.dbHelper = null;
            this.dbHelper = DatabaseHelper.getInstance(context);
            return this.dbHelper.getWritableDatabase();
        }
    }


    /**
     * Same one-retry recovery as getWritableDb, for read access.
     */
    private SQLiteDatabase getReadableDb() {
        try {
            return this.dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            DatabaseHelper.release();
            this.dbHelper = null;
            this.dbHelper = DatabaseHelper.getInstance(context);
            return this.dbHelper.getReadableDatabase();
        }
    }


    /**
     * Returns the stored value for key from TSSDK03, or 0 when no row exists.
     */
    public final int getIntValue(int key, int paramInt2) {
        this.lock.lock();
        try {
            SQLiteDatabase database = getReadableDb();
            StringBuilder query = new StringBuilder();
            query.append("select THEVALUE from TSSDK03 where INTKEY=").append(key);
            Cursor cursor = database.rawQuery(query.toString(), null);
            int i = 0;
            if (cursor.moveToNext()) {
                i = cursor.getInt(0);
            }
            cursor.close();
            database.close();

            return i;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Takes the LOG text of the four newest TSSDK04 rows by ROWID with KEYWORD 2 and DATASTATE 1
     * and joins them with a tab-wrapped "next data" separator; IFNULL turns no rows into an empty
     * string.
     */
    public final String getRecentLogs() {
        String log = null;
        this.lock.lock();
        try {
            SQLiteDatabase database = getReadableDb();
            StringBuilder query = new StringBuilder();
            query.append("select IFNULL( group_concat(LOG ,'\tnext data\t'),'') from (");
            query.append("select LOG FROM TSSDK04 where KEYWORD=2 and DATASTATE=1 ORDER BY ROWID DESC LIMIT 4) as t1");
            Cursor cursor = database.rawQuery(query.toString(), null);
            if (cursor.moveToNext()) {
                log = cursor.getString(0);
            }
            cursor.close();
            database.close();

            return log;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Reads INTKEY 4 whatever paramInt is, the key putStringValue writes, returning "" when
     * nothing is stored.
     */
    public final String getStoredString(int paramInt) {
        this.lock.lock();
        try {
            SQLiteDatabase database = getReadableDb();
            StringBuilder query = new StringBuilder();
            query.append("select THEVALUE from TSSDK02 where INTKEY=4");
            Cursor cursor = database.rawQuery(query.toString(), null);
            String result = "";
            if (cursor.moveToNext()) {
                result = cursor.getString(0);
            }
            cursor.close();
            database.close();

            return result;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Inserts value under key only if that exact pair is not stored yet, so duplicates are
     * skipped; null or empty value skips the insert. Either way returns all values for the key
     * joined by commas, e.g. "a,b" after adding a then b, or "" when none.
     */
    public final String addStringValue(int key, String value) {
        this.lock.lock();
        try {
            SQLiteDatabase database = getWritableDb();

            Cursor cursor;

            if ((value != null) && (!value.equals(""))) {
                StringBuilder countQuery = new StringBuilder();
                countQuery.append("select count(1) from TSSDK02 where INTKEY=").append(key).append(" AND THEVALUE=?");
                cursor = database.rawQuery(countQuery.toString(),
                        new String[]{value});
                int i = 0;
                if (cursor.moveToNext()) {
                    i = cursor.getInt(0);
                }
                cursor.close();
                if (i == 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("THEVALUE", value);
                    cv.put("INTKEY", Integer.valueOf(key));
                    database.insert("TSSDK02", null, cv);
                }
            }
            StringBuilder query = new StringBuilder();
            // GROUP_CONCAT of no rows is NULL, so IFNULL maps it to "".
            query.append("select IFNULL( GROUP_CONCAT(THEVALUE,','),'') from TSSDK02 where INTKEY=").append(key);
            cursor = database.rawQuery(query.toString(), null);
            value = "";
            if (cursor.moveToNext()) {
                value = cursor.getString(0);
            }
            cursor.close();
            database.close();

            return value;
        } finally {
            this.lock.unlock();
        }
    }


    /**
     * Appends a non-empty line to TSSDK04 with local time, KEYWORD 2 and DATASTATE 1, the values
     * getRecentLogs filters on; null or empty input writes nothing.
     */
    public final void addLog(String log) {
        lock.lock();
        try {
            if (!(log == null || log.equals(""))) {
                SQLiteDatabase database = getWritableDb();
                ContentValues value = new ContentValues();
                value.put("LOG", log);
                value.put("CLIENTTIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                value.put("KEYWORD", 2);
                value.put("DATASTATE", 1);
                database.insert("TSSDK04", null, value);
                database.close();
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * Returns the highest DATAINDEX in the queue, pending or uploaded, or -1 via ifnull when the
     * table is empty.
     */
    public final int getMaxDataIndex(int paramInt) {
        lock.lock();
        try {

            StringBuilder query = new StringBuilder();

            query.append("select ifnull(MAX(DATAINDEX),-1");

            query.append(") from TSSDK01");

            SQLiteDatabase database = getReadableDb();

            Cursor cursor = database.rawQuery(query.toString(), null);

            int oldmax = -1;
            if (cursor.moveToNext()) {
                oldmax = cursor.getInt(0);
            }

            cursor.close();
            database.close();

            return oldmax;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Deletes every TSSDK04 row with KEYWORD 2, whatever its DATASTATE.
     */
    public final void clearLogs() {
        lock.lock();
        try {
            SQLiteDatabase database = getWritableDb();
            database.delete("TSSDK04", " KEYWORD=2 ", null);
            database.close();

        } finally {
            lock.unlock();
        }


    }

    /**
     * Deletes any existing row for key before inserting, so through this method TSSDK03 holds at
     * most one row per key.
     */
    public final void putIntValue(int key, int value) {
        lock.lock();
        try {
            SQLiteDatabase db = getWritableDb();

            db.delete("TSSDK03", " INTKEY=? ", new String[]{key + ""});
            ContentValues cv = new ContentValues();
            cv.put("THEVALUE", value);
            cv.put("INTKEY", key);
            db.insert("TSSDK03", null, cv);

            db.close();

        } finally {
            lock.unlock();
        }
    }


    /**
     * Stores value as the only entry under INTKEY 4 whatever paramInt is, replacing earlier ones;
     * null or empty input leaves the stored value unchanged.
     */
    public final void putStringValue(int paramInt, String value) {
        lock.lock();
        try {
            if ((value != null) && (!value.equals(""))) {
                SQLiteDatabase db = getWritableDb();
                db.delete("TSSDK02", " INTKEY=? ", new String[]{4 + ""});

                ContentValues cv = new ContentValues();
                cv.put("THEVALUE", value);
                cv.put("INTKEY", 4);
                db.insert("TSSDK02", null, cv);
                db.close();
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds device info for maxid and keyword, encodes it with a per-record key and queues it
     * under DATAINDEX maxid, returning insertLog's row ID or -1.
     */
    public final long saveRecord(int keyword, int maxid) {
        lock.lock();
        try {
            DeviceInfoBuilder deviceInfoBuilder = new DeviceInfoBuilder();

            String deviceinfo = deviceInfoBuilder.buildDeviceInfo(context, maxid, keyword);

            // The 32 hex digits of a random UUID with dashes removed, cut to the first 20.
            String uid = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 20);
            // Content key: fixed prefix plus the random part, which is sent along RSA-encrypted
            String secret = "KEY_PREFIX_PLACEHOLDER" + uid;

            String encryptkeyvalue = new RsaEncryptor().encrypt(uid);
            String content = NativeCore.encode(secret, deviceinfo);

            // Stored form is the RSA-encrypted random part, an underscore, then the encoded device
            // info.
            StringBuilder logdata = new StringBuilder()
                    .append(encryptkeyvalue)
                    .append("_")
                    .append(content);
            return insertLog(logdata.toString(), maxid);


        } finally {
            lock.unlock();
        }

    }


    /**
     * Returns the pending record with the lowest DATAINDEX, or null when none is pending; reading
     * leaves its state unchanged, so the same record returns until markUploaded is called for its
     * index.
     */
    public final LogRecord getNextPendingLog() {
        lock.lock();
        try {
            SQLiteDatabase database = getReadableDb();
            StringBuilder query = new StringBuilder();
            query.append("select ROWID,LOG,DATAINDEX from TSSDK01 where");

            query.append("  DATASTATE=0");

            query.append(" order by DATAINDEX ASC limit 1");

            Cursor cursor = database.rawQuery(query.toString(), null);
            LogRecord result = null;
            if (cursor.moveToNext()) {
                result = new LogRecord(this);
                result.dataIndex = cursor.getInt(2);
                result.log = cursor.getString(1);
            }
            cursor.close();
            database.close();
            return result;
        } finally {
            lock.unlock();
        }
    }


    /**
     * Sets DATASTATE 1 on every queue row with this index, removing them from getNextPendingLog;
     * insertLog deletes them once an insert with a higher index succeeds.
     */
    public final void markUploaded(int dataindex) {
        lock.lock();
        try {
            SQLiteDatabase database = getWritableDb();
            ContentValues cupdate = new ContentValues();
            cupdate.put("DATASTATE", 1);
            database.update("TSSDK01", cupdate, "DATAINDEX=?",
                    new String[]{dataindex + ""});
            database.close();

        } finally {
            lock.unlock();
        }


    }


}
