/*
 * Keeps one SQLite file per device id, named dlphoto_<uid>.db, and records in it which photo ids
 * were saved and when. All methods share a single open database, its helper and the uid that file
 * belongs to. insertRecord and isDownloadedSince close the current file and open another whenever
 * they get a different uid, so switching between devices reopens the file on each switch.
 * deleteDatabase2 resets the shared state before it deletes a file, which forces the next call to
 * reopen. Every public method is synchronized on the class, so these fields change together.
 */
package com.zennolor.ap.hebd.ford.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

// Per-device database of downloaded photo ids and their save times.
public class DownloadDatabase2 {
    /**
     * Null until the first call and again after deleteDatabase2. It always belongs to the file for
     * deviceId.
     */
    private static SQLiteDatabase database = null;
    private static DownloadDatabase2.DatabaseHelper helper = null;
    /**
     * The uid of the open file. It is compared with each incoming uid to decide whether to reopen.
     */
    private static String deviceId = null;

    /**
     * A null or empty uid does nothing. Because photo_id is UNIQUE, inserting an id that is
     * already recorded fails: insert returns -1, the error is logged, and the earlier save_date is
     * kept.
     */
    public static synchronized void insertRecord(long id, String uid) {

        if ((uid == null) || (uid.length() == 0)) {
            return;
        }

        // Closes the previous device's database and helper before opening the file for uid.
        if ((deviceId == null) || (!uid.equals(deviceId))) {
            if (database != null) {
                database.close();
            }
            if (helper != null) {
                helper.close();
            }
            deviceId = uid;
            helper = openHelper(uid);
            database = helper.getWritableDatabase();
            if (helper == null) return;
        }

        ContentValues values = new ContentValues();
        Date now = new Date();
        values.put("photo_id", id);
        values.put("device_id", uid);
        // Stores seconds, the same unit isDownloadedSince compares against.
        values.put("save_date", AppUtils.toEpochSeconds(now));
        long insertId = database.insert("downloaded_photo", null, values);
        if (insertId < 0) {
            Logger.log("error", "Insert error");
        }
    }

    /**
     * Clears the shared state even when uid names a different device from the open one, so the
     * next call opens its file fresh.
     */
    public static synchronized void deleteDatabase2(String uid) {
        if (database != null) {
            database.close();
        }
        if (helper != null) {
            helper.close();
        }
        database = null;
        helper = null;
        deviceId = null;
        String dbName = databaseName(uid);
        Context ctx = ForDigaApplication.getInstance().getApplicationContext();
        ctx.deleteDatabase(dbName);
    }

    // Returns true if the photo was recorded as saved at or after the given date.
    // With a null date, returns true whenever the photo is recorded.
    public static synchronized boolean isDownloadedSince(long id, Date date, String uid) {
        // A null or empty uid returns false without opening any file.
        if ((uid == null) || (uid.length() == 0)) {
            return false;
        }

        if ((deviceId == null) || (!uid.equals(deviceId))) {
            if (database != null) {
                database.close();
            }
            if (helper != null) {
                helper.close();
            }
            deviceId = uid;
            helper = openHelper(uid);
            database = helper.getWritableDatabase();
            if (helper == null) return false;
        }

        List<HashMap> resultList = new ArrayList<HashMap>();
        Cursor cursor = null;
        try {
            // Filters on photo_id only. Each file holds a single device's rows.
            cursor = database.query(
                    "downloaded_photo",
                    new String[] {
                            "photo_id",
                            "device_id",
                            "save_date"
                    },
                    "photo_id = ?",
                    new String[] { Long.toString(id) },
                    null, null, null, null
                    );

            // When no row matches, the exception is caught and logged and the list stays empty, so
            // an unrecorded photo returns false through the log path.
            if (! cursor.moveToFirst()) {
                throw new Exception("cursor error");
            }

            do {
                HashMap newRecord = new HashMap();
                Long photoId = cursor.getLong(cursor.getColumnIndex("photo_id"));
                String devId = cursor.getString(cursor.getColumnIndex("device_id"));
                Long dlTime = cursor.getLong(cursor.getColumnIndex("save_date"));

                newRecord.put("photo_id", photoId);
                newRecord.put("device_id", devId);
                newRecord.put("save_date", dlTime);
                resultList.add(newRecord);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            Logger.log("error", "Read error" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Exactly one row is required. The UNIQUE photo_id allows no more than one.
        if (1 != resultList.size()) return false;
        HashMap items = resultList.get(0);
        Long savedTime = (Long)items.get("save_date");
        // savedTime is boxed from getLong, so in practice only date can be null. For example, a
        // saved time of 1000 s with a date of 1000 s returns true, and with a date of 1001 s
        // returns false.
        if ((date != null) && (savedTime != null)) {
            long dateSec = AppUtils.toEpochSeconds(date);
            if (savedTime >= dateSec) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns null for a null or empty uid, and the file name otherwise.
     */
    private static String databaseName(String uid) {
        if ((uid == null) || (uid.length() == 0)) {
            return null;
        }
        String dbName = "dlphoto_" + uid + ".db";
        return dbName;
    }

    /**
     * Opens at schema version 1. If the helper constructor throws, the error is logged and null is
     * returned.
     */
    private static DownloadDatabase2.DatabaseHelper openHelper(String uid) {
        if ((uid == null) || (uid.length() == 0)) {
            return null;
        }
        String dbName = databaseName(uid);
        if (dbName == null) return null;
        try {
            DownloadDatabase2.DatabaseHelper newHelper =
                    new DownloadDatabase2.DatabaseHelper(
                            ForDigaApplication.getInstance(), dbName, null, 1);
            return newHelper;
        } catch (Exception e) {
            Logger.log("error", "DatabaseHelper prepare error");
            return null;
        }
    }

    /**
     * onCreate runs when the file is first created. It builds the table and the index in one
     * transaction, and a failure is logged and rolled back because setTransactionSuccessful is
     * never reached.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.beginTransaction();
            try {
                // The UNIQUE constraint on photo_id keeps one row per photo in each device file.
                db.execSQL("CREATE TABLE downloaded_photo (id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, photo_id INTEGER UNIQUE, device_id TEXT, save_date INTEGER);");
                db.execSQL("CREATE INDEX photo_id_idx ON downloaded_photo (photo_id);");

                db.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.log("error", "Table create error" + e.getMessage());
            } finally {
                db.endTransaction();
            }
            return;
        }

        /**
         * Has no upgrade steps. openHelper always asks for version 1.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    }
}
