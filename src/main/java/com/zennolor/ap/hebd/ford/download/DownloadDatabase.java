/*
 * Keeps a local SQLite store, dlc.db, holding per-device download records in dlctable and
 * downloaded audio tracks with album, artist, creator and genre lookup rows, and turns those rows
 * into DownloadRecord and AudioContent objects. A single eagerly built instance opens the store in
 * its constructor, first backing up a version 1 file and adding columns to it, then keeps the
 * connection in a static field shared by the outer methods and the nested table classes. Most
 * DownloadRecord times and resume points are stored divided by 1000 and multiplied back when read.
 * Audio rows point at the lookup tables through those tables' numeric row ids, while the
 * containers handed out carry the external ids. Track files and thumbnails are found by building a
 * path from a track's root directory and metadata and checking that a regular file exists there.
 */
package com.zennolor.ap.hebd.ford.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.cache.AudioRow;
import com.zennolor.ap.hebd.ford.cache.ContainerEntry;
import com.zennolor.ap.hebd.ford.cache.FileEntry;
import com.zennolor.ap.hebd.ford.cache.MediaEntry;
import com.zennolor.ap.hebd.ford.cache.TrackEntry;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class DownloadDatabase {
    private static final String TAG = "c";
    /**
     * Built when the class is initialized, so the constructor's upgrade, cleanup and table
     * creation run once per process before getInstance first returns. The constructor dereferences
     * ForDigaApplication.getInstance() straight away, so that call has to return a live
     * application by then.
     */
    private static DownloadDatabase instance = new DownloadDatabase();
    private ForDigaApplication app;
    /**
     * The one open connection. It is static so the nested table classes, which hold no instance,
     * can reach it directly. It stays null until the constructor or resetDatabase opens it, and
     * deleteByKey returns early when it is null.
     */
    private static SQLiteDatabase database;
    /**
     * These four labels become the parentId of the containers built by getAlbumContainers,
     * getArtistContainers, getGenreContainers and getCreatorContainers; composerLabel is the one
     * used for creator rows.
     */
    private static String albumLabel = "AUDIO_ALBUM";
    private static String artistLabel = "AUDIO_ARTIST";
    private static String genreLabel = "AUDIO_GENRE";
    private static String composerLabel = "AUDIO_COMPOSER";


    /**
     * Returns the instance created at class initialization. Nothing here creates or reopens it
     * lazily.
     */
    public static DownloadDatabase getInstance() {
        return instance;
    }

    /**
     * Maps one dlctable row onto a DownloadRecord, each column to the field of its name (_id to id).
     * insertItem writes the same pairs in reverse, so a change to one mapping must be made in both
     * places. Errors propagate to the caller.
     */
    private DownloadRecord readItem(Cursor cursor) {
        DownloadRecord record = new DownloadRecord();
        try {
            record.id = cursor.getInt(cursor.getColumnIndex("_id"));
            record.dlcStatus = cursor.getInt(cursor.getColumnIndex("dlcStatus"));
            record.diskId = cursor.getString(cursor.getColumnIndex("diskId"));
            record.contentId = cursor.getString(cursor.getColumnIndex("contentId"));
            // diskType, networkId, tsId and serviceId are nullable columns. NULL is read back as
            // -1, and insertItem writes any negative value as NULL, so -1 survives a round trip
            // while a value such as -5 comes back as -1.
            int column = cursor.getColumnIndex("diskType");
            if (cursor.isNull(column)) {
            	record.diskType = -1;
            } else {
            	record.diskType = cursor.getInt(column);
            }
            
            column = cursor.getColumnIndex("networkId");
            if (cursor.isNull(column)) {
            	record.networkId = -1;
            } else {
            	record.networkId = cursor.getInt(column);
            }
            
            column = cursor.getColumnIndex("tsId");
            if (cursor.isNull(column)) {
            	record.tsId = -1;
            } 
            else {
            	record.tsId = cursor.getInt(column);
            }
            column = cursor.getColumnIndex("serviceId");
            if (cursor.isNull(column)) {
            	record.serviceId = -1;
            } 
            else {
            	record.serviceId = cursor.getInt(column);
            }
            
            record.deviceId16 = cursor.getString(cursor.getColumnIndex("deviceId16"));
            record.title = cursor.getString(cursor.getColumnIndex("title"));
            // Times are stored in whole units of 1000 and widened to long before the
            // multiplication, so a stored 3600 becomes 3600000 without int overflow.
            record.startTime = 1000L * cursor.getInt(cursor.getColumnIndex("startTime"));
            record.endTime = 1000L * cursor.getInt(cursor.getColumnIndex("endTime"));
            // duration is copied exactly as stored, with no scaling, and insertItem writes it back
            // the same way.
            record.duration = cursor.getInt(cursor.getColumnIndex("duration"));
            record.serviceName = cursor.getString(cursor.getColumnIndex("serviceName"));
            record.quality = cursor.getString(cursor.getColumnIndex("quality"));
            // walResumePoint and resumePoint are int, so only stored values up to 2147483 fit after
            // multiplying by 1000. updateWalResumePoint and lastPlayTime use long arithmetic.
            record.walResumePoint = 1000 * cursor.getInt(cursor.getColumnIndex("walResumePoint"));
            record.updateWalResumePoint = 1000L * cursor.getInt(cursor.getColumnIndex("updateWalResumePoint"));
            record.resumePoint = 1000 * cursor.getInt(cursor.getColumnIndex("resumePoint"));
            record.lastPlayTime = 1000L * cursor.getInt(cursor.getColumnIndex("lastPlayTime"));
            record.encKey = cursor.getString(cursor.getColumnIndex("encKey"));
            record.version = cursor.getInt(cursor.getColumnIndex("version"));
        } catch (Exception e) {
            throw e;
        }
        return record;
    }

        /**
         * Lowers the start of the query window by 30 column units, so a row may start up to 30
         * before the requested start. For a startTime of 1000 the queries ask for startTime >=
         * 970.
         */
        private int subtractOffset(int startTime) {
            return startTime - 30;
        }

        /**
         * Raises the end of the window by 30, so with an endTime of 2000 the queries ask for
         * endTime <= 2030. Both bounds are compared with stored values, which are in units of 1000
         * of DownloadRecord times.
         */
        private int addOffset(int endTime) {
            return endTime + 30;
        }
    
    /**
     * Returns the earliest match from getItemsInTimeRangeByQuality, whose results are ordered by
     * startTime. Returns null when nothing matches or the query fails.
     */
    public DownloadRecord findFirstItemInRangeByQuality(String deviceUid, int networkId, int tsId, int serviceId, String quality, int startTime, int endTime, int status, boolean wildcard) {
        ArrayList<DownloadRecord> items = getItemsInTimeRangeByQuality(deviceUid,networkId,tsId,serviceId,quality,startTime,endTime,status, wildcard);
        if ((items == null) || (items.size() <= 0)) {
            return null;
        }
        return items.get(0);
    }
    
    /**
     * Returns the first element of getItemsByContentAndQuality, or null when that list is null
     * because of a query error or is empty. The arguments pass straight through, so status 0 means
     * any status and startTime is compared exactly, in stored units.
     */
    public DownloadRecord findFirstItemByContentAndQuality(String deviceUid, String contentId, String diskId, int startTime,
    		String quality, int status) {
        ArrayList<DownloadRecord> items = getItemsByContentAndQuality(deviceUid, 
        		contentId, diskId, startTime, quality, status);
        if ((items == null) || (items.size() <= 0)) {
            return null;
        }
        return items.get(0);
    }
    
    /**
     * Reads one row by _id. With status 0 the status test is dropped, so any row with that id is
     * returned. Returns null when no row matches or anything throws, and the cursor is closed on
     * both paths. insertItem uses the status-0 form to read back the row it has just written.
     */
    public DownloadRecord getItemByIdAndStatus(int recordId, int status) {
        SQLiteCursor cursor = null;
        try {
            if (status == 0) {
                cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE _id = ?", new String[]{String.valueOf(recordId)});
            } else {
                cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE _id = ?  AND dlcStatus = ?",
                        new String[]{String.valueOf(recordId), String.valueOf(status)});
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            DownloadRecord item = readItem(cursor);
            cursor.close();
            return item;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Writes a record as a new dlctable row and returns the record as read back from the table,
     * not the object passed in. The read-back shows what was actually stored: times cut to whole
     * thousands, version 2, and negative ids as -1. For example, a startTime of 1234567 is stored
     * as 1234 and returned as 1234000. Returns null when the insert is rejected or anything
     * throws.
     */
    public DownloadRecord insertItem(DownloadRecord record) {
        try {
            ContentValues tableRow = new ContentValues();
            // _id is written only for a positive id; otherwise SQLite assigns the next
            // AUTOINCREMENT id.
            if (record.id > 0)
                tableRow.put("_id", record.id);
            tableRow.put("dlcStatus", record.dlcStatus);
            tableRow.put("diskId", record.diskId);
            tableRow.put("diskType", record.diskType >= 0 ? record.diskType : null);
            tableRow.put("contentId", record.contentId);
            tableRow.put("networkId", record.networkId >= 0 ? record.networkId : null);
            tableRow.put("tsId", record.tsId >= 0 ? record.tsId : null);
            tableRow.put("serviceId", record.serviceId >= 0 ? record.serviceId : null);
            tableRow.put("deviceId16", record.deviceId16);
            tableRow.put("quality", record.quality);
            // encKey is NOT NULL UNIQUE, and deviceId16 and quality are NOT NULL. A null encKey,
            // deviceId16 or quality, or an encKey already in the table, makes insert return -1 and
            // this method return null.
            tableRow.put("encKey", record.encKey);

            tableRow.put("title", record.title);
            tableRow.put("startTime", record.startTime / 1000L);
            tableRow.put("endTime", record.endTime / 1000L);
            tableRow.put("duration", record.duration);
            tableRow.put("serviceName", record.serviceName);
            // walResumePoint and resumePoint are int, so these are integer divisions: 2500 stores
            // 2 and comes back from readItem as 2000.
            tableRow.put("walResumePoint", record.walResumePoint / 1000);
            tableRow.put("updateWalResumePoint", record.updateWalResumePoint / 1000L);
            tableRow.put("resumePoint", record.resumePoint / 1000);
            tableRow.put("lastPlayTime", record.lastPlayTime / 1000L);
            // The row version is written as 2 whatever record.version holds.
            tableRow.put("version", Integer.valueOf(2));

            // insert returns -1 instead of throwing when SQLite rejects the row, for example on a
            // constraint, and the next check turns that -1 into null.
            long insertedId = database.insert("dlctable", null, tableRow);
            if (insertedId < 0L) {
                return null;
            }
            // Reads the new row back by its AUTOINCREMENT _id, with status 0 meaning any status,
            // so the caller receives the stored form of the record.
            return getItemByIdAndStatus((int) insertedId, 0);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the device's rows whose dlcStatus is 1 or 4. The constructor deletes rows in exactly
     * this pair of states when it opens the store, so only rows moved into them since then are
     * found. Never returns null: a row that fails to read is skipped, and a failing query yields
     * whatever was collected so far, which may be empty.
     */
    public ArrayList<DownloadRecord> getActiveItemsForDevice(String deviceUid) {
        ArrayList<DownloadRecord> matchingItems = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE deviceId16 = ? AND (dlcStatus = ? OR dlcStatus = ?)",
                    new String[]{deviceUid, String.valueOf(1), String.valueOf(4)});
            if (!cursor.moveToFirst()) {
                cursor.close();
                return matchingItems;
            }
            // The do-while reads the current row before advancing, which is valid only because
            // moveToFirst above succeeded; readItem needs the cursor to be on a row.
            do {
                try {
                    matchingItems.add(readItem(cursor));
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
        }
        if (cursor != null) {
            cursor.close();
        }
        return matchingItems;
    }

    /**
     * Returns every row for one device, or, when status is not 0, only those with that dlcStatus,
     * in no set order. Like getActiveItemsForDevice, it never returns null and skips rows that
     * fail to read.
     */
    public ArrayList<DownloadRecord> getItemsForDeviceByStatus(String deviceUid, int status) {
        ArrayList<DownloadRecord> items = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            if (status == 0) {
                cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE deviceId16 = ?", new String[]{deviceUid});
            } else {
                cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE deviceId16 = ? AND dlcStatus = ?",
                        new String[]{deviceUid, String.valueOf(status)});
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return items;
            }
            do {
                try {
                    items.add(readItem(cursor));
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
        }
        if (cursor != null) {
            cursor.close();
        }
        return items;
    }

    /**
     * Finds a device's rows for one networkId, tsId and serviceId whose stored times fall inside
     * the window startTime - 30 to endTime + 30, in column units, sorted by startTime. With
     * wildcard true any contentId is accepted; with false only rows whose contentId is NULL are
     * kept. Status 0 means any status, and rows with equal startTime are then ranked by status 2,
     * 1, 4, 3, 0. Returns an empty list when nothing matches and null when anything throws.
     */
    public ArrayList<DownloadRecord> getItemsInTimeRange(String deviceUid, int networkId, int tsId, int serviceId, int startTime, int endTime, int status, boolean wildcard) {
        ArrayList<DownloadRecord> items = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            if (status == 0) {
                String query = wildcard ? "SELECT * FROM dlctable WHERE deviceId16 = ? AND networkId = ? AND tsId = ? AND serviceId = ? AND startTime >= ? AND endTime <= ? ORDER BY startTime ASC" : "SELECT * FROM dlctable WHERE deviceId16 = ? AND contentId IS NULL AND networkId = ? AND tsId = ? AND serviceId = ? AND startTime >= ? AND endTime <= ? ORDER BY startTime ASC" ;
                // The ranking clause is appended after ORDER BY startTime ASC, so it only breaks
                // ties. A dlcStatus outside 0 to 4 gets NULL from the CASE, and SQLite sorts NULL
                // ahead of the numbered ranks.
                query += ", CASE dlcStatus WHEN 2 THEN 1 WHEN 1 THEN 2 WHEN 4 THEN 3 WHEN 3 THEN 4 WHEN 0 THEN 5 END";
                cursor = (SQLiteCursor) database.rawQuery(query,
                        new String[]{deviceUid, String.valueOf(networkId), String.valueOf(tsId), String.valueOf(serviceId),
                                String.valueOf(subtractOffset(startTime)), String.valueOf(addOffset(endTime))});
            } else {
                String query_1 = wildcard ? "SELECT * FROM dlctable WHERE deviceId16 = ? AND networkId = ? AND tsId = ? AND serviceId = ? AND startTime >= ? AND endTime <= ? AND dlcStatus = ? ORDER BY startTime ASC" : "SELECT * FROM dlctable WHERE deviceId16 = ? AND contentId IS NULL AND networkId = ? AND tsId = ? AND serviceId = ? AND startTime >= ? AND endTime <= ? AND dlcStatus = ? ORDER BY startTime ASC" ;
                cursor = (SQLiteCursor) database.rawQuery(query_1,
                        new String[]{deviceUid, String.valueOf(networkId), String.valueOf(tsId), String.valueOf(serviceId),
                                String.valueOf(subtractOffset(startTime)), String.valueOf(addOffset(endTime)), String.valueOf(status)});
            }
            // Unlike the per-device lists, one unreadable row here throws out of the loop, and the
            // whole call then returns null instead of a partial list.
            if (cursor.moveToFirst()) {
                do {
                    items.add(readItem(cursor));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return items;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Uses the same window, wildcard and status rules as getItemsInTimeRange and adds an exact
     * quality match, but has no status ranking, so rows that share a startTime come back in no set
     * order. findFirstItemInRangeByQuality takes the first element of this list.
     */
    public ArrayList<DownloadRecord> getItemsInTimeRangeByQuality(String deviceUid, int networkId, int tsId, int serviceId, String quality, int startTime, int endTime, int status, boolean wildcard) {
        ArrayList<DownloadRecord> items = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            if (status == 0) {
                String query = wildcard ? "SELECT * FROM dlctable WHERE deviceId16 = ? AND networkId = ? AND tsId = ? AND serviceId = ? AND quality = ? AND startTime >= ? AND endTime <= ? ORDER BY startTime ASC"
                : "SELECT * FROM dlctable WHERE deviceId16 = ? AND contentId IS NULL AND networkId = ? AND tsId = ? AND serviceId = ? AND quality = ? AND startTime >= ? AND endTime <= ? ORDER BY startTime ASC";
                cursor = (SQLiteCursor) database.rawQuery(query,
                        new String[]{deviceUid, String.valueOf(networkId), String.valueOf(tsId), String.valueOf(serviceId), quality,
                                String.valueOf(subtractOffset(startTime)), String.valueOf(addOffset(endTime))});
            } else {
                String query_1 = wildcard ? "SELECT * FROM dlctable WHERE deviceId16 = ? AND networkId = ? AND tsId = ? AND serviceId = ? AND quality = ? AND startTime >= ? AND endTime <= ? AND dlcStatus = ? ORDER BY startTime ASC"
                        : "SELECT * FROM dlctable WHERE deviceId16 = ? AND contentId IS NULL AND networkId = ? AND tsId = ? AND serviceId = ? AND quality = ? AND startTime >= ? AND endTime <= ? AND dlcStatus = ? ORDER BY startTime ASC";
                cursor = (SQLiteCursor) database.rawQuery(query_1,
                        new String[]{deviceUid, String.valueOf(networkId), String.valueOf(tsId), String.valueOf(serviceId), quality,
                                String.valueOf(subtractOffset(startTime)), String.valueOf(addOffset(endTime)), String.valueOf(status)});
            }
            if (cursor.moveToFirst()) {
                do {
                    items.add(readItem(cursor));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return items;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * With status 0, rows are ranked by status as in getItemsInTimeRange; with a status filter they
     * come in no set order. Returns null on any error.
     */
    public ArrayList<DownloadRecord> getItemsByContent(String deviceUid, String contentId, String diskId, int startTime, int status) {
        ArrayList<DownloadRecord> items = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            if (status == 0) {
                // startTime is matched exactly here, not through the 30-unit window, so callers
                // must pass the stored value in column units.
                String query = "SELECT * FROM dlctable WHERE deviceId16 = ? AND contentId = ? AND startTime = ?" 
                + " AND diskId = ?" + " ORDER BY CASE dlcStatus WHEN 2 THEN 1 WHEN 1 THEN 2 WHEN 4 THEN 3 WHEN 3 THEN 4 WHEN 0 THEN 5 END";
                cursor = (SQLiteCursor) database.rawQuery(query,
                        new String[]{deviceUid, contentId, String.valueOf(startTime), diskId});
            } else {
                cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE deviceId16 = ? AND contentId = ? AND startTime = ? AND diskId = ? AND dlcStatus = ?",
                        new String[]{deviceUid, contentId, String.valueOf(startTime), diskId, String.valueOf(status)});
            }
            if (cursor.moveToFirst()) {
                do {
                    items.add(readItem(cursor));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            // On error the method returns null, not the rows it had collected so far.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * quality is matched exactly. Neither branch has an ORDER BY. Returns null on any error.
     */
    public ArrayList<DownloadRecord> getItemsByContentAndQuality(String deviceUid, String contentId, String diskId, int startTime, String quality, int status) {
        ArrayList<DownloadRecord> items = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            if (status == 0) {
                // The bind values follow this SQL's placeholder order, with diskId before
                // startTime, unlike getItemsByContent where startTime comes before diskId.
                cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE deviceId16 = ? AND contentId = ? AND diskId = ? AND startTime = ? AND quality = ?",
                        new String[]{deviceUid, contentId, diskId, String.valueOf(startTime), quality});
            } else {
                cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE deviceId16 = ? AND contentId = ? AND diskId = ? AND startTime = ? AND quality = ? AND dlcStatus = ?",
                        new String[]{deviceUid, contentId, diskId, String.valueOf(startTime), quality, String.valueOf(status)});
            }
            if (cursor.moveToFirst()) {
                do {
                    items.add(readItem(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Deletes the row with this _id, whatever its status. Errors are swallowed.
     */
    public void deleteItem(int id) {
        try {
            database.delete("dlctable", "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the row only when its dlcStatus is 4. With any other status nothing is removed and
     * no error is raised.
     */
    public void deleteTerminatedItem(int id) {
        try {
            database.delete("dlctable", "_id = ? AND dlcStatus=?", new String[]{String.valueOf(id), String.valueOf(4)});
        } catch (Exception e) {
        }
    }

    /**
     * A failed update is not reported to the caller.
     */
    public void updateStatus(int id, int status) {
        try {
            ContentValues values = new ContentValues();
            values.put("dlcStatus", status);
            // Only dlcStatus changes. An id with no matching row updates nothing.
            database.update("dlctable", values, "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
        }
    }

    /**
     * Sets or clears contentId. A null clears it with putNull, which puts the row back among those
     * that the wildcard=false time-range queries return, because those queries require contentId
     * IS NULL.
     */
    public void updateContentId(int id, String contentId) {
        try {
            ContentValues values = new ContentValues();
            if (contentId != null) {
                values.put("contentId", contentId);
            } else {
                values.putNull("contentId");
            }
            database.update("dlctable", values, "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
        }
    }

    /**
     * A null encKey or quality leaves that column unchanged. startTime and endTime are
     * stored as given, not divided by 1000 as in insertItem, so callers pass them in column units.
     * resumePoint is divided: 65432 stores 65. An encKey equal to another row's encKey
     * breaks the UNIQUE constraint, and the update fails without notice.
     */
    public void updateItemDetails(int id, String encKey, String quality, int startTime, int endTime, int duration, int resumePoint) {
        try {
            ContentValues values = new ContentValues();
            if (encKey != null) {
                values.put("encKey", encKey);
            }
            if (quality != null) {
                values.put("quality", quality);
            }
            values.put("duration", duration);
            values.put("startTime", startTime);
            values.put("endTime", endTime);
            values.put("duration", duration);
            values.put("resumePoint", resumePoint / 1000);
            database.update("dlctable", values, "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
        }
    }

    /**
     * Stores the resume point together with the time it was taken, both divided by 1000, and
     * readItem multiplies them back. For a walResumePoint of 65432 and a timestamp of 1500000, the
     * row holds 65 and 1500, which read back as 65000 and 1500000.
     */
    public void updateWalResumePoint(int id, int walResumePoint, long timestamp) {
        try {
            ContentValues values = new ContentValues();
            values.put("walResumePoint", walResumePoint / 1000);
            values.put("updateWalResumePoint", timestamp / 1000L);
            database.update("dlctable", values, "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
        }
    }

    /**
     * resumePoint is stored divided by 1000, so anything below 1000 stores 0.
     */
    public void updateResumePoint(int id, int resumePoint) {
        try {
            ContentValues values = new ContentValues();
            values.put("resumePoint", resumePoint / 1000);
            database.update("dlctable", values, "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
        }
    }

    /**
     * lastPlayTime is stored divided by 1000 and is the value getRecentItemsForDevice sorts on,
     * newest first. Values that differ by less than 1000 can tie: 12345 and 12999 both store 12.
     */
    public void updateLastPlayTime(int id, long lastPlayTime) {
        try {
            ContentValues values = new ContentValues();
            values.put("lastPlayTime", lastPlayTime / 1000L);
            database.update("dlctable", values, "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
        }
    }

    /**
     * Returns the device's rows with a non-NULL lastPlayTime, most recent first, limited to one
     * dlcStatus unless status is 0. Never returns null, and rows that fail to read are skipped.
     */
    public ArrayList<DownloadRecord> getRecentItemsForDevice(String deviceUid, int status) {
        ArrayList<DownloadRecord> recentItems = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            if (status == 0) {
                cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE deviceId16 = ? AND lastPlayTime IS NOT NULL ORDER BY lastPlayTime DESC", new String[]{deviceUid});
            } else {
                cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable WHERE deviceId16 = ? AND lastPlayTime IS NOT NULL AND dlcStatus = ? ORDER BY lastPlayTime DESC",
                        new String[]{deviceUid, String.valueOf(status)});
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return recentItems;
            }
            do {
                try {
                    recentItems.add(readItem(cursor));
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
        }
        if (cursor != null) {
            cursor.close();
        }
        return recentItems;
    }

    /**
     * Closes the connection, deletes the dlc.db file together with every table in it, and opens a
     * fresh file through DatabaseHelper, whose onCreate builds all six tables empty. Backup files
     * written by backupDatabase have other names and are left in place. Write-ahead logging is
     * turned off again, as in the constructor.
     */
    public void resetDatabase() {
        if (database != null) {
            database.close();
        }
        app.getApplicationContext().deleteDatabase("dlc.db");
        database = new DatabaseHelper(app.getApplicationContext()).getWritableDatabase();
        database.disableWriteAheadLogging();
    }

    /**
     * Forgets everything stored for one device (its deviceId16): the download rows and the music
     * tables' rows. Files already written stay on storage.
     */
    public static void deleteByKey(String deviceId16) {
        if (database == null || deviceId16 == null) {
            return;
        }
        String[] args = new String[]{deviceId16};
        // The tables are cleared one after another in this order, each with its own delete call,
        // and an exception from delete reaches the caller.
        for (String table : new String[]{"dlctable", "audio", "album", "artist", "creator", "genre"}) {
            database.delete(table, "deviceId16 = ?", args);
        }
    }

    /**
     * Writes one log line per row through Logger under TAG. The id and status, and the networkId
     * and tsId, are joined by ':' and the other fields by '|'. encKey is not included in the line.
     * Read errors are swallowed. The constructor calls this once after opening the store.
     */
    public void dumpItems() {
        SQLiteCursor cursor = null;
        try {
            cursor = (SQLiteCursor) database.rawQuery("SELECT * FROM dlctable", null);
            do {
                try {
                    DownloadRecord record = readItem(cursor);
                    Logger.log(TAG, "TEST " + record.id + ":" + record.dlcStatus + "|" + record.diskId + "|" +
                            record.contentId + "|" + record.networkId + ":" + record.tsId + "|" +
                            record.serviceId + "|" + record.deviceId16 + "|" + record.title + "|" + 
                            record.startTime + "|" + record.endTime + "|" + record.duration + "|" +
                            record.serviceName + "|" + record.quality + "|" + record.walResumePoint + "|" + record.updateWalResumePoint + "|" +
                            record.resumePoint + "|" + record.lastPlayTime + "|" + record.version
                            );
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Opens dlc.db at schema version 2. onCreate runs only when the file is new. In the
     * constructor's normal path a version 1 file has already been brought to version 2 before the
     * helper opens it, so the helper sees a current file and the empty onUpgrade is not reached
     * for it. The constructor and resetDatabase are the only users of this helper.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "dlc.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // In dlctable, startTime, endTime, duration, deviceId16, quality and encKey are NOT
            // NULL. title and serviceName default to empty text only when a column is left out,
            // and insertItem always supplies them, so a null title is stored as NULL.
            db.execSQL("CREATE TABLE IF NOT EXISTS dlctable ( _id INTEGER" + " PRIMARY KEY AUTOINCREMENT, " + "dlcStatus INTEGER, "
                    + "encKey TEXT NOT NULL UNIQUE, " + "diskId TEXT DEFAULT NULL, " + "diskType INTEGER DEFAULT NULL, "
                    + "contentId TEXT DEFAULT NULL, " + "networkId INTEGER DEFAULT NULL, " + "tsId INTEGER DEFAULT NULL, "
                    + "serviceId INTEGER DEFAULT NULL, " + "deviceId16 TEXT NOT NULL," + "title TEXT DEFAULT ''," + "startTime INTEGER NOT NULL, "
                    + "endTime INTEGER NOT NULL, " + "duration INTEGER NOT NULL, "  +  "serviceName TEXT DEFAULT ''," + "quality TEXT NOT NULL,"
                    + "walResumePoint INTEGER," + "updateWalResumePoint INTEGER," + "resumePoint INTEGER, " + "lastPlayTime INTEGER, "
                    + "version INTEGER );");
            
            // audio has no UNIQUE constraint, so insertAudio can add several rows with the same
            // deviceId16 and refId, and lookups by refId use the first row returned. albumId,
            // artistId, creatorId and genreId are TEXT columns holding the numeric row ids of the
            // lookup tables below.
            db.execSQL("CREATE TABLE IF NOT EXISTS audio ( id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "dlcStatus INTEGER, " + "refId TEXT, " + "deviceId16 TEXT, " + "name TEXT, " + "size INTEGER, "
                    + "duration INTEGER, " + "mimeType TEXT, " + "trackNumber INTEGER, " + "albumId TEXT, "
                    + "artistId TEXT, " + "creatorId TEXT, " + "genreId TEXT, " + "rootDir TEXT, " + "bitsPerSample INTEGER, "
                    + "sampleFrequency INTEGER, " + "nrAudioChannels INTEGER, " + "version INTEGER );");
            
            // album, artist, creator and genre each pair an autoincrement id with an external id
            // and deviceId16. That each (external id, device) pair appears only once is kept by
            // the getOrInsert methods looking before inserting, not by the schema.
            db.execSQL("CREATE TABLE IF NOT EXISTS album ( id INTEGER PRIMARY KEY AUTOINCREMENT, albumId TEXT, "
                    + "deviceId16 TEXT, name TEXT, artistName TEXT, profile TEXT );");
            
            db.execSQL("CREATE TABLE IF NOT EXISTS artist ( id INTEGER PRIMARY KEY AUTOINCREMENT, artistId TEXT, "
                    + "deviceId16 TEXT, name TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS creator ( id INTEGER PRIMARY KEY AUTOINCREMENT, creatorId TEXT, "
                    + "deviceId16 TEXT, name TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS genre ( id INTEGER PRIMARY KEY AUTOINCREMENT, genreId TEXT, "
                    + "deviceId16 TEXT, name TEXT );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Maps three MIME types to file extensions; buildAudioFileUri uses it to name a track's file.
     * Matching is exact and case-sensitive, so 'audio/MP4' finds nothing.
     */
    public enum AudioFormat {
        WAV("audio/wav", ".wav"),
        FLAC("audio/x-flac", ".flac"),
        AAC("audio/mp4", ".m4a");

        private String mimeType;
        private String extension;

        AudioFormat(String mimeType, String extension) {
            this.mimeType = mimeType;
            this.extension = extension;
        }

        /**
         * Returns the extension of the first constant whose MIME type equals the argument, or null
         * for null or no match; 'audio/mp4' gives '.m4a'.
         */
        public static String extensionForMimeType(String mimeType) {
            String str = null;
            if (mimeType == null)
                return str;
            for (AudioFormat audioFormat : values())
                if (audioFormat.getMimeType().equals(mimeType))
                    return audioFormat.extension;
            return null;
        }

        /**
         * Returns the ordinal of the matching constant, or values().length, which is 3, for null
         * or no match. The result is therefore always between 0 and 3, and 3 means not found;
         * 'audio/x-flac' gives 1.
         */
        public static int indexOfMimeType(String mimeType) {
            if (mimeType == null) {
                return values().length;
            }
            for (AudioFormat audioFormat : values())
                if (audioFormat.getMimeType().equals(mimeType))
                    return audioFormat.ordinal();
            return values().length;
        }

        public String getMimeType() {
            return this.mimeType;
        }
    }

    /**
     * Maps a thumbnail tag to a file extension. buildThumbnailUri passes in the track's creator
     * value, which toTrack fills from the album row's profile column.
     */
    public enum ThumbnailType {
        JPG(0, "JPEG_TN", ".jpg"),
        PNG(1, "PNG_TN", ".png");

        private int index;
        private String tag;
        private String extension;

        private ThumbnailType(int index, String tag, String extension) {
            this.index = index;
            this.tag = tag;
            this.extension = extension;
        }

        /**
         * 'JPEG_TN' gives '.jpg' and 'PNG_TN' gives '.png'. Null or any other tag gives null, and
         * buildThumbnailUri then returns null without touching the file system.
         */
        public static String extensionForTag(String tag) {
            String str = null;
            if (tag == null)
                return str;
            for (ThumbnailType thumbnailType : values())
                if (thumbnailType.getTag().equals(tag))
                    return thumbnailType.extension;
            return null;
        }

        public String getTag() {
            return this.tag;
        }
    }

    /**
     * Works on the album table, whose rows have two ids: id, the autoincrement row id that
     * audio.albumId stores as text, and albumId, the external id taken from the track. getAlbumId
     * maps an external id to a row id, and findAlbumById starts from a row id.
     */
    protected static class AlbumTable {
        /**
         * Returns the album row id for (deviceId, albumId), inserting the row when absent. Returns
         * -1 when deviceId, albumId or name is null, or when the query fails.
         */
        private static long getOrInsertAlbum(String deviceId, String albumId, String name, String profile, String artistName, String rootDir) {
            long l = -1L;
            if (deviceId == null)
                return l;
            if (name == null)
                return l;
            if (albumId == null)
                return l;
            SQLiteCursor sQLiteCursor = null;
            try {
                // An existing (albumId, device) row is returned unchanged, and the name,
                // artistName and profile passed now are ignored, so the values from the first
                // insert stay.
                sQLiteCursor = (SQLiteCursor) DownloadDatabase.database.rawQuery("SELECT * FROM album WHERE albumId = ? AND deviceId16 = ?", new String[] { albumId, deviceId });
                if (sQLiteCursor.getCount() > 0) {
                    if (sQLiteCursor.moveToFirst()) {
                        TrackEntry trackEntry = readAlbum(sQLiteCursor);
                        if (trackEntry != null)
                            l = trackEntry.id;
                    }
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("deviceId16", deviceId);
                    contentValues.put("albumId", albumId);
                    contentValues.put("name", name);
                    contentValues.put("artistName", artistName);
                    contentValues.put("profile", profile);
                    // insert returns the new row id, or -1 if SQLite rejects the row. Either
                    // number is what insertAudio stores as text in audio.albumId.
                    l = DownloadDatabase.database.insert("album", (String)null, contentValues);
                }
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } catch (Exception exception) {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } finally {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            }
            return l;
        }

        /**
         * Returns the row id for an external albumId on one device, or -1 when there is none or on
         * error. getTracksForAlbum uses this to reach the album's audio rows.
         */
        static long getAlbumId(String deviceId, String albumId) {
            SQLiteCursor sQLiteCursor = null;
            TrackEntry trackEntry = null;
            try {
                sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM album WHERE albumId = ? AND deviceId16 = ?", new String[] { albumId, deviceId });
                if (sQLiteCursor.moveToFirst())
                    trackEntry = readAlbum(sQLiteCursor);
            } catch (Exception exception) {
            } finally {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            }
            return (trackEntry != null) ? trackEntry.id : -1L;
        }

        /**
         * Copies the six album columns into a TrackEntry, and cursor errors propagate to the
         * caller. id is read with getInt, so the row id is narrowed to int.
         */
        static TrackEntry readAlbum(Cursor cursor) {
            TrackEntry trackEntry = new TrackEntry();
            try {
                trackEntry.id = cursor.getInt(cursor.getColumnIndex("id"));
                trackEntry.albumId = cursor.getString(cursor.getColumnIndex("albumId"));
                trackEntry.deviceId16 = cursor.getString(cursor.getColumnIndex("deviceId16"));
                trackEntry.name = cursor.getString(cursor.getColumnIndex("name"));
                trackEntry.artistName = cursor.getString(cursor.getColumnIndex("artistName"));
                trackEntry.profile = cursor.getString(cursor.getColumnIndex("profile"));
                return trackEntry;
            } catch (Exception exception) {
                throw exception;
            } 
        }

        /**
         * id is a row id as text, the form stored in audio.albumId. A stored '-1' left by a failed
         * lookup matches no row and gives null.
         */
        static TrackEntry findAlbumById(String deviceId, String id) {
            SQLiteCursor sQLiteCursor = null;
            TrackEntry trackEntry = null;
            try {
                sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM album WHERE id = ? AND deviceId16 = ?", new String[] { id, deviceId });
                if (sQLiteCursor.moveToFirst())
                    trackEntry = readAlbum(sQLiteCursor);
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } catch (Exception exception) {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } finally {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            }
            return trackEntry;
        }

        /**
         * Lists albums as containers, for every device when deviceId is null, sorted by name
         * ignoring case through LOWER. A container's id and referenceId start as the external
         * albumId. When a track of the album has art, the container becomes a musicAlbum and its
         * referenceId is replaced by the art file's name. Any exception empties the list, so the
         * result is never null.
         */
        static ArrayList<AudioContent> getAlbumContainers(String deviceId) {
            ArrayList<AudioContent> arrayList = new ArrayList<AudioContent>();
            SQLiteCursor sQLiteCursor = null;
            try {
                if (deviceId != null) {
                    sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM album WHERE deviceId16 = ? ORDER BY LOWER (name)", new String[] { deviceId });
                } else {
                    sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM album ORDER BY LOWER (name)", (String[])null);
                } 
                if (sQLiteCursor.getCount() > 0 && sQLiteCursor.moveToFirst())
                    do {
                        TrackEntry entry = readAlbum(sQLiteCursor);
                        if (entry != null) {
                            AudioContent audioContent = new AudioContent(DlnaConstants.ContainerKind.CONTENTS_TYPE_CONTAINER);
                            audioContent.setTitle(entry.name);
                            audioContent.setId(entry.albumId);
                            audioContent.setReferenceId(entry.albumId);
                            audioContent.setParentId(DownloadDatabase.albumLabel);
                            audioContent.setObjectId(entry.deviceId16);
                            audioContent.setArtist(entry.artistName);
                            String artUri = AudioTable.findAlbumArtUri(entry);
                            if (artUri != null) {
                                audioContent.setUpnpClass("object.container.album.musicAlbum");
                                audioContent.setAlbumArtUri(artUri);
                                // The referenceId is the text between the last '/' and the last
                                // '.': an art URI ending in '/covers/a12.jpg' gives 'a12'.
                                audioContent.setReferenceId(artUri.substring(artUri.lastIndexOf("/") + 1, artUri.lastIndexOf(".")));
                            } else {
                                audioContent.setAlbumArtUri("");
                            }
                            arrayList.add(audioContent);
                        }
                    } while (sQLiteCursor.moveToNext());
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } catch (Exception exception) {
                arrayList.clear();
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } finally {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            }
            return arrayList;
        }

        /**
         * Turns the external artistId into the artist's row id, then selects the albums whose row
         * id appears in audio.albumId for tracks on the same device with that artist row id. A
         * null argument, an unknown artist or an error gives an empty list. The containers get the
         * given artistId as their parentId.
         */
        static ArrayList<AudioContent> getAlbumsByArtist(String deviceId, String artistId) {
            ArrayList<AudioContent> arrayList = new ArrayList<AudioContent>();
            if (deviceId == null)
                return arrayList;
            if (artistId == null)
                return arrayList;
            long artistRowId = -1;
            artistRowId = DownloadDatabase.ArtistTable.getArtistId(deviceId, artistId);
            if (artistRowId <= 0L)
                return arrayList;
            SQLiteCursor sQLiteCursor = null;
            try {
                // The subquery has no dlcStatus filter, so an album is listed even when none of
                // its tracks has status 2; in that case findAlbumArtUri, which only looks at
                // status 2 tracks, finds no art.
                sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM album WHERE id IN (SELECT albumId FROM audio WHERE deviceId16 = ? AND artistId = ?) ORDER BY LOWER (name)", new String[] { deviceId, String.valueOf(artistRowId) });
                if (sQLiteCursor.getCount() > 0 && sQLiteCursor.moveToFirst()) {
                    do {
                        TrackEntry entry = readAlbum(sQLiteCursor);
                        if (entry != null) {
                            AudioContent audioContent = new AudioContent(DlnaConstants.ContainerKind.CONTENTS_TYPE_CONTAINER);
                            audioContent.setTitle(entry.name);
                            audioContent.setId(entry.albumId);
                            audioContent.setReferenceId(entry.albumId);
                            audioContent.setParentId(artistId);
                            audioContent.setObjectId(entry.deviceId16);
                            audioContent.setArtist(entry.artistName);
                            String artUri = AudioTable.findAlbumArtUri(entry);
                            if (artUri != null) {
                                audioContent.setUpnpClass("object.container.album.musicAlbum");
                                audioContent.setAlbumArtUri(artUri);
                                audioContent.setReferenceId(artUri.substring(artUri.lastIndexOf("/") + 1, artUri.lastIndexOf(".")));
                            } else {
                                audioContent.setAlbumArtUri("");
                            }
                            arrayList.add(audioContent);
                        }
                    } while (sQLiteCursor.moveToNext());
                    if (sQLiteCursor != null)
                        sQLiteCursor.close();
                }
            } catch (Exception exception) {
                arrayList.clear();
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
			} finally {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            }
            return arrayList;
        }

        /**
         * Same as getAlbumsByArtist but goes through the genre's row id and audio.genreId, and
         * uses the given genreId as each container's parentId.
         */
        static ArrayList<AudioContent> getAlbumsByGenre(String deviceId, String genreId) {
            ArrayList<AudioContent> arrayList = new ArrayList<AudioContent>();
            if (deviceId == null)
                return arrayList;
            if (genreId == null)
                return arrayList;
            long genreRowId = -1;
            genreRowId = DownloadDatabase.GenreTable.getGenreId(deviceId, genreId);
            if (genreRowId <= 0L)
                return arrayList;
            SQLiteCursor sQLiteCursor = null;
            try {
                sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM album WHERE id IN (SELECT albumId FROM audio WHERE deviceId16 = ? AND genreId = ?) ORDER BY LOWER (name)", new String[] { deviceId, String.valueOf(genreRowId) });
                if (sQLiteCursor.getCount() > 0 && sQLiteCursor.moveToFirst()) {
                    do {
                        TrackEntry entry = readAlbum(sQLiteCursor);
                        if (entry != null) {
                            AudioContent audioContent = new AudioContent(DlnaConstants.ContainerKind.CONTENTS_TYPE_CONTAINER);
                            audioContent.setTitle(entry.name);
                            audioContent.setId(entry.albumId);
                            audioContent.setReferenceId(entry.albumId);
                            audioContent.setParentId(genreId);
                            audioContent.setObjectId(entry.deviceId16);
                            audioContent.setArtist(entry.artistName);
                            String artUri = AudioTable.findAlbumArtUri(entry);
                            if (artUri != null) {
                                audioContent.setUpnpClass("object.container.album.musicAlbum");
                                audioContent.setAlbumArtUri(artUri);
                                audioContent.setReferenceId(artUri.substring(artUri.lastIndexOf("/") + 1, artUri.lastIndexOf(".")));
                            } else {
                                audioContent.setAlbumArtUri("");
                            }
                            arrayList.add(audioContent);
                        }
                    } while (sQLiteCursor.moveToNext());
                    if (sQLiteCursor != null)
                        sQLiteCursor.close();
                }
            } catch (Exception exception) {
                arrayList.clear();
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
			} finally {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            }
            return arrayList;
        }

        /**
         * Same as getAlbumsByArtist but goes through the creator's row id and audio.creatorId, and
         * uses the given creatorId as each container's parentId.
         */
        static ArrayList<AudioContent> getAlbumsByCreator(String deviceId, String creatorId) {
            ArrayList<AudioContent> arrayList = new ArrayList<AudioContent>();
            if (deviceId == null)
                return arrayList;
            if (creatorId == null)
                return arrayList;
            long creatorRowId = -1;
            creatorRowId = DownloadDatabase.CreatorTable.getCreatorId(deviceId, creatorId);
            if (creatorRowId <= 0L)
                return arrayList;
            SQLiteCursor sQLiteCursor = null;
            try {
                sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM album WHERE id IN (SELECT albumId FROM audio WHERE deviceId16 = ? AND creatorId = ?) ORDER BY LOWER (name)", new String[] { deviceId, String.valueOf(creatorRowId) });
                if (sQLiteCursor.getCount() > 0 && sQLiteCursor.moveToFirst()) {
                    do {
                        TrackEntry entry = readAlbum(sQLiteCursor);
                        if (entry != null) {
                            AudioContent audioContent = new AudioContent(DlnaConstants.ContainerKind.CONTENTS_TYPE_CONTAINER);
                            audioContent.setTitle(entry.name);
                            audioContent.setId(entry.albumId);
                            audioContent.setReferenceId(entry.albumId);
                            audioContent.setParentId(creatorId);
                            audioContent.setObjectId(entry.deviceId16);
                            audioContent.setArtist(entry.artistName);
                            String artUri = AudioTable.findAlbumArtUri(entry);
                            if (artUri != null) {
                                audioContent.setUpnpClass("object.container.album.musicAlbum");
                                audioContent.setAlbumArtUri(artUri);
                                audioContent.setReferenceId(artUri.substring(artUri.lastIndexOf("/") + 1, artUri.lastIndexOf(".")));
                            } else {
                                audioContent.setAlbumArtUri("");
                            }
                            arrayList.add(audioContent);
                        }
                    } while (sQLiteCursor.moveToNext());
                    if (sQLiteCursor != null)
                        sQLiteCursor.close();
                }
            } catch (Exception exception) {
                arrayList.clear();
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } finally {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            }
            return arrayList;
        }

        /**
         * Removes the album row by row id and device. Audio rows that hold that id are left as
         * they are, and an exception from delete reaches the caller.
         */
        public static void deleteAlbum(String deviceId, long id) {
            DownloadDatabase.database.delete("album", "deviceId16 = ? AND id = ?", new String[] { deviceId, String.valueOf(id) });
        }
    }

    /**
     * Uses the same two-id scheme as AlbumTable on the artist table: id is the value
     * audio.artistId stores, and artistId is the external id.
     */
    protected static class ArtistTable {
        public static void deleteArtist(String deviceId, long id) {
            DownloadDatabase.database.delete("artist", "deviceId16 = ? AND id = ?", new String[] { deviceId, String.valueOf(id) });
        }

        /**
         * Lists artists as containers under artistLabel. An artist's art is taken from the first
         * album returned by getAlbumsByArtist that has art, or is empty text when none has. Each
         * artist runs getAlbumsByArtist, which in turn reads each album's tracks to look for art,
         * so the work grows with artists times albums times tracks.
         */
        static ArrayList<AudioContent> getArtistContainers(String deviceId) {
            ArrayList<AudioContent> arrayList = new ArrayList<AudioContent>();
            SQLiteCursor sQLiteCursor = null;
            try {
                if (deviceId != null) {
                    sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM artist WHERE deviceId16 = ? ORDER BY LOWER(name)", new String[] { deviceId });
                } else {
                    sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM artist ORDER BY LOWER(name)", (String[])null);
                } 
                if (sQLiteCursor.getCount() > 0 && sQLiteCursor.moveToFirst())
                    do {
                        MediaEntry mediaEntry = readArtist(sQLiteCursor);
                        if (mediaEntry != null) {
                            AudioContent audioContent = new AudioContent(DlnaConstants.ContainerKind.CONTENTS_TYPE_CONTAINER);
                            audioContent.setTitle(mediaEntry.name);
                            audioContent.setParentId(DownloadDatabase.artistLabel);
                            audioContent.setId(mediaEntry.artistId);
                            audioContent.setReferenceId(mediaEntry.artistId);
                            audioContent.setObjectId(mediaEntry.deviceId16);
                            ArrayList<AudioContent> albums = DownloadDatabase.AlbumTable.getAlbumsByArtist(mediaEntry.deviceId16, mediaEntry.artistId);
                            String artUri = "";
                            int i = 0;
                            // the first album with album art provides the artist's art
                            while (true) {
                                // getAlbumsByArtist never returns null, so this loop stops at the
                                // first album with art or after the last album. In both cases the
                                // container is added exactly once before the break.
                                if (albums != null && i < albums.size()) {
                                    AudioContent album = albums.get(i);
                                    if (!album.hasAlbumArtUri()) {
                                        i++;
                                        continue;
                                    } 
                                    artUri = album.getAlbumArtUri();
                                }
                                audioContent.setAlbumArtUri(artUri);
                                arrayList.add(audioContent);
                                break;
                            } 
                        } 
                    } while (sQLiteCursor.moveToNext());
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } catch (Exception exception) {
                arrayList.clear();
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } finally {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            }
            return arrayList;
        }

        /**
         * Looks up an artist by row id, the value stored in audio.artistId, not by the external
         * artistId.
         */
        static MediaEntry findArtistById(String deviceId, String id) {
            SQLiteCursor sQLiteCursor = null;
            MediaEntry mediaEntry = null;
            try {
                sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM artist WHERE id = ? AND deviceId16 = ?", new String[] { id, deviceId });
                if (sQLiteCursor.moveToFirst())
                    mediaEntry = DownloadDatabase.ArtistTable.readArtist(sQLiteCursor);
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } catch (Exception exception) {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } finally {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            }
            return mediaEntry;
        }

        /**
         * Returns the row id for (artistId, device), inserting a row with the given name when none
         * exists. Returns -1 when any argument is null or on error. An existing row keeps the name
         * it was first given.
         */
        private static long getOrInsertArtist(String deviceId, String artistId, String name) {
            long l = -1;
            if (deviceId == null)
                return l;
            if (name == null)
                return l;
            if (artistId == null)
                return l;
            SQLiteCursor cursor = null;
            try {
                cursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM artist WHERE artistId = ? AND deviceId16 = ?", new String[] { artistId, deviceId });
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        MediaEntry mediaEntry = readArtist(cursor);
                        if (mediaEntry != null)
                            l = mediaEntry.id;
                    } 
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("deviceId16", deviceId);
                    contentValues.put("artistId", artistId);
                    contentValues.put("name", name);
                    l = DownloadDatabase.database.insert("artist", (String)null, contentValues);
                } 
                if (cursor != null)
                    cursor.close();
            } catch (Exception exception) {
                if (cursor != null)
                    cursor.close();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return l;
        }

        /**
         * Copies id, artistId, deviceId16 and name into a MediaEntry, and cursor errors propagate
         * to the caller.
         */
        static MediaEntry readArtist(Cursor cursor) {
            MediaEntry mediaEntry = new MediaEntry();
            try {
                mediaEntry.id = cursor.getInt(cursor.getColumnIndex("id"));
                mediaEntry.artistId = cursor.getString(cursor.getColumnIndex("artistId"));
                mediaEntry.deviceId16 = cursor.getString(cursor.getColumnIndex("deviceId16"));
                mediaEntry.name = cursor.getString(cursor.getColumnIndex("name"));
                return mediaEntry;
            } catch (Exception exception) {
                throw exception;
            } 
        }

        /**
         * Maps an external artistId on one device to its row id, or -1 when there is none or on
         * error. getAlbumsByArtist treats a result of 0 or below as no artist.
         */
        static long getArtistId(String deviceId, String artistId) {
            SQLiteCursor sQLiteCursor = null;
            MediaEntry mediaEntry = null;
            try {
                sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM artist WHERE artistId = ? AND deviceId16 = ?", new String[] { artistId, deviceId });
                if (sQLiteCursor.moveToFirst())
                    mediaEntry = readArtist(sQLiteCursor);
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } catch (Exception exception) {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } finally {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            }
            return (mediaEntry != null) ? mediaEntry.id : -1L;
        }
    }

    /**
     * Works on the audio table and turns its rows into AudioContent tracks. Tracks are listed and
     * given file URIs only from rows with dlcStatus 2, the value insertAudio writes, while
     * getAudioRow and deleteAudio ignore the status.
     */
    protected static class AudioTable {
        /**
         * Deletes every row with this refId on the device, and lookup rows are left in place.
         */
        static void deleteAudio(String deviceId, String refId) {
            DownloadDatabase.database.delete("audio", "deviceId16 = ? AND refId = ?", new String[] { deviceId, refId });
        }

        /**
         * Returns the art of the first track, in track-number order, that has one.
         */
        static String findAlbumArtUri(TrackEntry album) {
            // Reads and converts all of the album's tracks, including their file checks, to find
            // the art. A null from getTracksForAlbum, which signals an error, also gives null
            // here.
            ArrayList<AudioContent> audioContents = getTracksForAlbum(album.deviceId16, album.albumId);
            if (audioContents != null) {
                for (int i = 0; i < audioContents.size(); i++) {
                    if (audioContents.get(i).hasAlbumArtUri())
                        return audioContents.get(i).getAlbumArtUri();
                } 
            } 
            return null;
        }

        /**
         * Returns all status 2 tracks of a device, sorted by name ignoring case, each built by
         * toTrack with its lookups and file checks. Returns null on error, unlike the container
         * lists, which return an empty list.
         */
        static ArrayList<AudioContent> getTracksForDevice(String deviceId) {
            ArrayList<AudioContent> arrayList = new ArrayList<AudioContent>();
            SQLiteCursor sQLiteCursor = null;
            try {
            	sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM audio WHERE deviceId16 = ? AND dlcStatus = ? ORDER BY LOWER(name)", new String[]{deviceId,String.valueOf(2)});
                if (sQLiteCursor.moveToFirst())
                    do {
                        AudioContent audioContent = toTrack(readAudioRow(sQLiteCursor));
                        if (audioContent != null)
                            arrayList.add(audioContent);
                    } while (sQLiteCursor.moveToNext());
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } catch (Exception exception) {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
                return null;
            } finally {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            }
            return arrayList;
        }

        /**
         * Builds the expected file path for the track and returns it as a file: URL only when a
         * regular file exists there, otherwise null. The path is
         * base/objectId/artist/getTitle3Value/referenceId plus the extension, where base is
         * getAlbumArtUrl, which insertAudio and toTrack set to the row's rootDir. Empty segments
         * are skipped and '%2F' becomes '_'. For example, '/m', 'D1', 'A%2FB', 'Live', 't7' and
         * 'audio/x-flac' give '/m/D1/A_B/Live/t7.flac'.
         */
        static String buildAudioFileUri(AudioContent track) {
            String str = null;
            if (track ==  null)
            	return str;
            StringBuilder stringBuilder = new StringBuilder(track.getAlbumArtUrl() + "/");
            stringBuilder.append(track.getObjectId() + "/");
            String artist = track.getArtist();
            if (track.getArtist() != null && artist.length() > 0){
                stringBuilder.append(artist.replace("%2F", "_") + "/");
            }
            String album =  track.getTitle3Value();
            if (album != null && album.length() > 0)
                stringBuilder.append(album.replace("%2F", "_") + "/");
            stringBuilder.append(track.getReferenceId());
            // The selected MIME type gives the extension; an unknown one leaves
            // the path without an extension.
            String audioFormatExt = DownloadDatabase.AudioFormat.extensionForMimeType(track.getSelectedMimeType());
            if (audioFormatExt != null)
                stringBuilder.append(audioFormatExt);
            File file = new File(stringBuilder.toString());
            if (!(file.exists())) {
            	return str;
            }
            if ((file.isDirectory())) {
            	return str;
            }
            URI uri = file.toURI();
            try {
              return uri.toURL().toString();
            } catch (Exception exception) {
            	return str;
            } 
        }

        /**
         * Adds a track as an audio row with dlcStatus 2 and version 2, first finding or creating
         * its album, artist, creator and genre rows and storing their row ids as text. rootDir is
         * written as the base path for the track's files. Returns the new row id, or -1 when the
         * insert fails or anything throws.
         */
        static long insertAudio(AudioContent track, String artistName, String rootDir) {
            long l = -1L;
            try {
                ContentValues cvRows = new ContentValues();
                cvRows.put("dlcStatus", 2);
                cvRows.put("refId", track.getReferenceId());
                cvRows.put("deviceId16", track.getObjectId());
                cvRows.put("name", track.getTitle());
                cvRows.put("size", track.getSizeBytes(false));
                cvRows.put("duration", track.getDurationSeconds(false));
                cvRows.put("mimeType", track.getMimeType(false));
                // The track number arrives in the comment field. Integer.parseInt throws on
                // non-numeric text, and the catch turns that into -1 before any lookup row has
                // been written. A null comment leaves trackNumber NULL, which readAudioRow reads
                // as 0.
                String trackNumber = track.getComment();
                if (trackNumber != null)
                    cvRows.put("trackNumber", Integer.parseInt(trackNumber));
                cvRows.put("bitsPerSample", track.getBitsPerSample(false));
                cvRows.put("sampleFrequency", track.getSampleFrequency(false));
                cvRows.put("nrAudioChannels", track.getChannelCount(false));
                // Album lookup: the key comes from getAlbum, the name from getTitle3Value and the
                // profile from getCreator. getOrInsertAlbum returns -1 when the name is null, and
                // that -1 is stored as the text '-1'.
                trackNumber = track.getAlbum();
                String publisher = track.getTitle3Value();
                if (trackNumber != null && trackNumber.length() > 0) {
                    long albumRowId = DownloadDatabase.AlbumTable.getOrInsertAlbum(track.getObjectId(), trackNumber, publisher, track.getCreator(), artistName, rootDir);
                    cvRows.put("albumId", String.valueOf(albumRowId));
                } 
                // Artist lookup: the key comes from getArtistId and the name from getArtist.
                publisher = track.getArtistId();
                trackNumber = track.getArtist();
                if (publisher != null && publisher.length() > 0) {
                    long artistRowId = DownloadDatabase.ArtistTable.getOrInsertArtist(track.getObjectId(), publisher, trackNumber);
                    cvRows.put("artistId", String.valueOf(artistRowId));
                } 
                // Creator lookup: the key comes from getComposer and the name from getPublisher.
                publisher = track.getComposer();
                trackNumber = track.getPublisher();
                if (publisher != null && publisher.length() > 0) {
                    long creatorRowId = DownloadDatabase.CreatorTable.getOrInsertCreator(track.getObjectId(), publisher, trackNumber);
                    cvRows.put("creatorId", String.valueOf(creatorRowId));
                } 
                // Genre lookup: the key comes from getGenre and the name from getTitleGenre. Each
                // of the four lookups is skipped, leaving its column NULL, when its key is null or
                // empty.
                publisher = track.getGenre();
                trackNumber = track.getTitleGenre();
                if (publisher != null && publisher.length() > 0) {
                    long genreRowId = DownloadDatabase.GenreTable.getOrInsertGenre(track.getObjectId(), publisher, trackNumber);
                    cvRows.put("genreId", String.valueOf(genreRowId));
                } 
                cvRows.put("rootDir", rootDir);
                cvRows.put("version", 2);
                l = DownloadDatabase.database.insert("audio", (String)null, cvRows);
                // On success the track's albumArtUrl is set to rootDir, the base path that
                // buildAudioFileUri and buildThumbnailUri read, so the caller's object resolves
                // paths the same way as a track rebuilt by toTrack.
                if (l > 0L)
                    track.setAlbumArtUrl(rootDir);
            } catch (Exception exception) {
                l = -1L;
            }
            return l;
        }

        /**
         * Copies an audio row into an AudioRow, or returns null if any read throws; toTrack
         * returns null for such a row and the list builders skip it. The format columns are read
         * only for rows with version 2 or higher and are 0 otherwise, and insertAudio always
         * writes version 2.
         */
        static AudioRow readAudioRow(Cursor cursor) {
            AudioRow audioRow = new AudioRow();
            try {
                audioRow.id = cursor.getInt(cursor.getColumnIndex("id"));
                audioRow.dlcStatus = cursor.getInt(cursor.getColumnIndex("dlcStatus"));
                audioRow.refId = cursor.getString(cursor.getColumnIndex("refId"));
                audioRow.deviceId16 = cursor.getString(cursor.getColumnIndex("deviceId16"));
                audioRow.name = cursor.getString(cursor.getColumnIndex("name"));
                audioRow.size = cursor.getInt(cursor.getColumnIndex("size"));
                audioRow.duration = cursor.getInt(cursor.getColumnIndex("duration"));
                audioRow.mimeType = cursor.getString(cursor.getColumnIndex("mimeType"));
                audioRow.trackNumber = cursor.getInt(cursor.getColumnIndex("trackNumber"));
                audioRow.albumId = cursor.getString(cursor.getColumnIndex("albumId"));
                audioRow.artistId = cursor.getString(cursor.getColumnIndex("artistId"));
                audioRow.creatorId = cursor.getString(cursor.getColumnIndex("creatorId"));
                audioRow.genreId = cursor.getString(cursor.getColumnIndex("genreId"));
                audioRow.rootDir = cursor.getString(cursor.getColumnIndex("rootDir"));
                audioRow.version = cursor.getInt(cursor.getColumnIndex("version"));
                if (audioRow.version >= 2) {
                    audioRow.bitsPerSample = cursor.getInt(cursor.getColumnIndex("bitsPerSample"));
                    audioRow.sampleFrequency = cursor.getInt(cursor.getColumnIndex("sampleFrequency"));
                    audioRow.nrAudioChannels = cursor.getInt(cursor.getColumnIndex("nrAudioChannels"));
                } else {
                    audioRow.bitsPerSample = 0;
                    audioRow.sampleFrequency = 0;
                    audioRow.nrAudioChannels = 0;
                }
                return audioRow;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Combines readAudioRow and toTrack. A row that fails to read yields null, and an
         * exception thrown by toTrack propagates to the caller.
         */
        static AudioContent readTrack(Cursor cursor) {
            try {
                AudioRow row = readAudioRow(cursor);
                return toTrack(row);
            } catch (Exception e) {
                throw e;
            }
        }

        /**
         * Uses the same directory as buildAudioFileUri, but the file name is getAlbum, which
         * toTrack sets to the external album id, or the referenceId when that is null. The
         * extension comes from the creator tag, which toTrack fills from the album's profile. For
         * profile 'PNG_TN' and album 'al3' under '/m/D1/A/Live', the file checked is
         * '/m/D1/A/Live/al3.png'. Returns null for an unknown tag or when no regular file is
         * there.
         */
        static String buildThumbnailUri(AudioContent track) {
            String str = null;
            if (track == null)
                return null;
            StringBuilder stringBuilder = new StringBuilder(track.getAlbumArtUrl() + "/");
            stringBuilder.append(track.getObjectId() + "/");
            String artist = track.getArtist();
            if (track.getArtist() != null && artist.length() > 0)
                stringBuilder.append(artist.replace("%2F", "_") + "/");
            String album = track.getTitle3Value();
            if (album != null && album.length() > 0)
                stringBuilder.append(album.replace("%2F", "_") + "/");
            if (track.getAlbum() != null) {
                stringBuilder.append(track.getAlbum());
            } else {
                stringBuilder.append(track.getReferenceId());
            }
            String thumbFormatExt = DownloadDatabase.ThumbnailType.extensionForTag(track.getCreator());
            if (thumbFormatExt == null)
            	return str;
            stringBuilder.append(thumbFormatExt);
            File file = new File(stringBuilder.toString());
            if (file.exists() && !file.isDirectory()) {
                URI uri = file.toURI();
                try {
                    return uri.toURL().toString();
                } catch (Exception exception) {
                    return str;
                } 
            }
            return str;
        }

        /**
         * Turns the external albumId into its row id, then returns that album's status 2 tracks in
         * ascending trackNumber order. An unknown album gives an empty list, and an error gives
         * null.
         */
        static ArrayList<AudioContent> getTracksForAlbum(String deviceId, String albumId) {
            ArrayList<AudioContent> arrayList = new ArrayList<AudioContent>();
            long albumRowId = DownloadDatabase.AlbumTable.getAlbumId(deviceId, albumId);
            if (albumRowId <= 0L)
                return arrayList;
            SQLiteCursor sQLiteCursor = null;
            try {
                sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM audio WHERE deviceId16 = ? AND albumId = ? AND dlcStatus = ? ORDER BY trackNumber ASC", new String[] { deviceId, String.valueOf(albumRowId), String.valueOf(2) });
                if (sQLiteCursor.moveToFirst())
                    do {
                        AudioContent audioContent = toTrack(readAudioRow(sQLiteCursor));
                        if (audioContent != null)
                            arrayList.add(audioContent);
                    } while (sQLiteCursor.moveToNext());
            } catch (Exception exception) {
                return null;
            } finally {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            }
            return arrayList;
        }

        /**
         * Returns the raw row for (device, refId) whatever its status, or null when there is none
         * or it cannot be read. When several rows share the refId, the first one SQLite returns is
         * used.
         */
        static AudioRow getAudioRow(String deviceId, String refId) {
            AudioRow audioRow = null;
            SQLiteCursor sQLiteCursor = null;
            try {
                sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM audio WHERE deviceId16 = ? AND refId = ?", new String[] { deviceId, refId });
                if (sQLiteCursor.moveToFirst())
                    audioRow = DownloadDatabase.AudioTable.readAudioRow(sQLiteCursor);
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } catch (Exception exception) {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } finally {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            }
            return audioRow;
        }

        /**
         * Rebuilds the track from its status 2 row and returns its file URL, or null when there is
         * no such row or no file. buildAudioFileUri accepts a null track, so a failed query also
         * ends in null.
         */
        static String findAudioFileUri(String deviceId, String refId) {
            SQLiteCursor sQLiteCursor = null;
            AudioContent audioContent = null;
            try {
                sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM audio WHERE deviceId16 = ? AND refId = ? AND dlcStatus = ?", new String[] { deviceId, refId, String.valueOf(2) });
                if (sQLiteCursor.moveToFirst())
                    audioContent = readTrack(sQLiteCursor);
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } catch (Exception exception) {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } finally {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            }
            return buildAudioFileUri(audioContent);
        }

        /**
         * Works like findAudioFileUri, but ends in buildThumbnailUri, so it returns null as well
         * when the album's profile is not a known thumbnail tag.
         */
        static String findThumbnailUri(String deviceId, String refId) {
            SQLiteCursor sQLiteCursor = null;
            AudioContent audioContent = null;
            try {
                sQLiteCursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM audio WHERE deviceId16 = ? AND refId = ? AND dlcStatus = ?", new String[] { deviceId, refId, String.valueOf(2) });
                if (sQLiteCursor.moveToFirst())
                    audioContent = readTrack(sQLiteCursor);
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } catch (Exception exception) {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            } finally {
                if (sQLiteCursor != null)
                    sQLiteCursor.close();
            }
            return buildThumbnailUri(audioContent);
        }

        /**
         * Copies a row into an AudioContent using fixed slots: comment holds the track number, the
         * resource's duration the formatted duration, bitrate the byte size and nrAudioChannels the
         * channel count.
         * Readers of these objects depend on the same slots.
         */
        static AudioContent toTrack(AudioRow row){
            AudioContent track = null;
                if (row == null) {
                    return null;
                }
                track = new AudioContent();
                track.setReferenceId(row.refId);
                track.setObjectId(row.deviceId16);
                track.setTitle(row.name);
                track.setComment(String.valueOf(row.trackNumber));
                ResourceInfo selectedItem = new ResourceInfo();
                selectedItem.setMimeType(row.mimeType);
                selectedItem.setDuration(AppUtils.formatDuration(row.duration));
                selectedItem.setBitrate(String.valueOf(row.size));
                selectedItem.setBitsPerSample(String.valueOf(row.bitsPerSample));
                selectedItem.setSampleRate(String.valueOf(row.sampleFrequency));
                selectedItem.setNrAudioChannels(String.valueOf(row.nrAudioChannels));
                track.setSelectedItem(selectedItem);
                // row.albumId holds the album's row id as text, so the lookup goes by id. The
                // album's external id goes into the album field, its name into albumName, and its
                // profile into creator, which buildThumbnailUri reads as the thumbnail tag.
                TrackEntry trackEntry = DownloadDatabase.AlbumTable.findAlbumById(row.deviceId16, row.albumId);
                if (trackEntry != null) {
                    track.setAlbum(trackEntry.albumId);
                    track.setAlbumName(trackEntry.name);
                    track.setCreator(trackEntry.profile);
                }
                // The artist's name goes into artist and its external id into author.
                MediaEntry mediaEntry = DownloadDatabase.ArtistTable.findArtistById(row.deviceId16, row.artistId);
                if (mediaEntry != null) {
                    track.setArtist(mediaEntry.name);
                    track.setAuthor(mediaEntry.artistId);
                }
                // The genre's name goes into genre and its external id into trackNumber.
                FileEntry fileEntry = DownloadDatabase.GenreTable.findGenreById(row.deviceId16, row.genreId);
                if (fileEntry != null) {
                    track.setGenre(fileEntry.genreName);
                    track.setTrackNumber(fileEntry.genreId);
                }
                // The creator's name goes into date and its external id into composer.
                ContainerEntry creatorEntry = DownloadDatabase.CreatorTable.findCreatorById(row.deviceId16, row.creatorId);
                if (creatorEntry != null) {
                    track.setDate(creatorEntry.creatorName);
                    track.setComposer(creatorEntry.creatorId);
                }
                // rootDir must be set as albumArtUrl before the URI builders run, because both
                // read it as the base path. Only status 2 rows have their file and thumbnail
                // looked up on disk.
                track.setAlbumArtUrl(row.rootDir);
                if (row.dlcStatus == 2) {
                    track.setAudioFileUri(buildAudioFileUri(track));
                    String tbUri = buildThumbnailUri(track);
                    if (tbUri != null)
                        track.setAlbumArtUri(tbUri);
                }
            return track;
            }
    }

    /**
     * Uses the same two-id scheme on the creator table: id is the value audio.creatorId stores,
     * and creatorId is the external id.
     */
    protected static class CreatorTable {

        /**
         * Returns the row id for (creatorId, device), inserting a row with creatorName when none
         * exists. Returns -1 for a null argument or a read error, and whatever insert returns, -1
         * if SQLite rejects the row. Both returns inside the try still pass through finally, which
         * closes the cursor.
         */
        static long getOrInsertCreator(String deviceId, String creatorId, String creatorName) {
            long id = -1L;
            if (deviceId == null || creatorName == null || creatorId == null) {
                return -1L;
            }
            SQLiteCursor cursor = null;
            try {
                cursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM creator WHERE creatorId = ? AND deviceId16 = ?",
                        new String[]{creatorId, deviceId});
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        ContainerEntry entry = readCreator(cursor);
                        if (entry != null) {
                            return entry.id;
                        }
                    }
                } else {
                    ContentValues values = new ContentValues();
                    values.put("deviceId16", deviceId);
                    values.put("creatorId", creatorId);
                    values.put("name", creatorName);
                    return DownloadDatabase.database.insert("creator", null, values);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return id;
        }

        /**
         * Lists creator containers under composerLabel, sorted by name ignoring case, for every
         * device when deviceId is null. Each carries an empty album art URI, and an error empties
         * the list.
         */
        static ArrayList<AudioContent> getCreatorContainers(String deviceId) {
            ArrayList<AudioContent> containers = new ArrayList<>();
            SQLiteCursor cursor = null;
            try {
                if (deviceId != null) {
                    cursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM creator WHERE deviceId16 = ? ORDER BY LOWER(name)",
                            new String[]{deviceId});
                } else {
                    cursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM creator ORDER BY LOWER(name)", null);
                }
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        ContainerEntry entry = readCreator(cursor);
                        if (entry != null) {
                            AudioContent container = new AudioContent(DlnaConstants.ContainerKind.CONTENTS_TYPE_CONTAINER);
                            container.setTitle(entry.creatorName);
                            container.setId(entry.creatorId);
                            container.setReferenceId(entry.creatorId);
                            container.setParentId(DownloadDatabase.composerLabel);
                            container.setObjectId(entry.deviceId16);
                            container.setAlbumArtUri("");
                            containers.add(container);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                containers.clear();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return containers;
        }

        /**
         * Deletes by row id and device. Audio rows that point at the creator keep the id, and
         * exceptions reach the caller.
         */
        public static void deleteCreator(String deviceId, long creatorRowId) {
            DownloadDatabase.database.delete("creator", "deviceId16 = ? AND id = ?",
                    new String[]{deviceId, String.valueOf(creatorRowId)});
        }

        /**
         * Maps an external creatorId on one device to its row id, or -1 when there is none or on
         * error.
         */
        static long getCreatorId(String deviceId, String creatorId) {
            SQLiteCursor cursor = null;
            ContainerEntry entry = null;
            try {
                cursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM creator WHERE creatorId = ? AND deviceId16 = ?",
                        new String[]{creatorId, deviceId});
                if (cursor.moveToFirst()) {
                    entry = CreatorTable.readCreator(cursor);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return entry != null ? entry.id : -1L;
        }

        /**
         * The creatorId argument is compared with the id column, so callers pass the row id as
         * text, the form audio.creatorId stores.
         */
        static ContainerEntry findCreatorById(String deviceId, String creatorId) {
            ContainerEntry entry = null;
            SQLiteCursor cursor = null;
            try {
                cursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM creator WHERE id = ? AND deviceId16 = ?",
                        new String[]{creatorId, deviceId});
                if (cursor.moveToFirst()) {
                    entry = readCreator(cursor);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return entry;
        }

        /**
         * The name column is read into creatorName, and cursor errors propagate to the caller.
         */
        static ContainerEntry readCreator(Cursor cursor) {
            ContainerEntry entry = new ContainerEntry();
            try {
                entry.id = cursor.getInt(cursor.getColumnIndex("id"));
                entry.creatorId = cursor.getString(cursor.getColumnIndex("creatorId"));
                entry.deviceId16 = cursor.getString(cursor.getColumnIndex("deviceId16"));
                entry.creatorName = cursor.getString(cursor.getColumnIndex("name"));
                return entry;
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Uses the same two-id scheme on the genre table: id is the value audio.genreId stores, and
     * genreId is the external id.
     */
    protected static class GenreTable {

        /**
         * Returns the row id for (genreId, device), inserting a row with genreName when none
         * exists. Returns -1 for a null argument or a read error. An existing row keeps its first
         * name.
         */
        private static long getOrInsertGenre(String deviceId, String genreId, String genreName) {
            long id = -1L;
            if (deviceId == null || genreName == null || genreId == null) {
                return -1L;
            }
            SQLiteCursor cursor = null;
            try {
                cursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM genre WHERE genreId = ? AND deviceId16 = ?",
                        new String[]{genreId, deviceId});
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        FileEntry entry = readGenre(cursor);
                        if (entry != null) {
                            return entry.id;
                        }
                    }
                } else {
                    ContentValues values = new ContentValues();
                    values.put("deviceId16", deviceId);
                    values.put("genreId", genreId);
                    values.put("name", genreName);
                    return DownloadDatabase.database.insert("genre", null, values);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return id;
        }

        static FileEntry readGenre(Cursor cursor) {
            FileEntry entry = new FileEntry();
            try {
                entry.id = cursor.getInt(cursor.getColumnIndex("id"));
                entry.genreId = cursor.getString(cursor.getColumnIndex("genreId"));
                entry.deviceId16 = cursor.getString(cursor.getColumnIndex("deviceId16"));
                entry.genreName = cursor.getString(cursor.getColumnIndex("name"));
                return entry;
            } catch (Exception e) {
                throw e;
            }
        }

        static long getGenreId(String deviceId, String genreId) {
            SQLiteCursor cursor = null;
            FileEntry entry = null;
            try {
                cursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM genre WHERE genreId = ? AND deviceId16 = ?",
                        new String[]{genreId, deviceId});
                if (cursor.moveToFirst()) {
                    entry = readGenre(cursor);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return entry != null ? entry.id : -1L;
        }

        /**
         * The genreId argument is compared with the id column, so callers pass the row id as text,
         * the form audio.genreId stores.
         */
        static FileEntry findGenreById(String deviceId, String genreId) {
            FileEntry entry = null;
            SQLiteCursor cursor = null;
            try {
                cursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM genre WHERE id = ? AND deviceId16 = ?",
                        new String[]{genreId, deviceId});
                if (cursor.moveToFirst()) {
                    entry = readGenre(cursor);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return entry;
        }

        /**
         * Lists genre containers under genreLabel, sorted by name ignoring case, for every device
         * when deviceId is null. Unlike the other container lists, no album art URI is set on
         * them.
         */
        static ArrayList<AudioContent> getGenreContainers(String deviceId) {
            ArrayList<AudioContent> containers = new ArrayList<>();
            SQLiteCursor cursor = null;
            try {
                if (deviceId != null) {
                    cursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM genre WHERE deviceId16 = ? ORDER BY LOWER(name)",
                            new String[]{deviceId});
                } else {
                    cursor = (SQLiteCursor)DownloadDatabase.database.rawQuery("SELECT * FROM genre ORDER BY LOWER(name)", null);
                }
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        FileEntry entry = readGenre(cursor);
                        if (entry != null) {
                            AudioContent container = new AudioContent(DlnaConstants.ContainerKind.CONTENTS_TYPE_CONTAINER);
                            container.setTitle(entry.genreName);
                            container.setParentId(DownloadDatabase.genreLabel);
                            container.setId(entry.genreId);
                            container.setReferenceId(entry.genreId);
                            container.setObjectId(entry.deviceId16);
                            containers.add(container);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                containers.clear();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return containers;
        }

        /**
         * Deletes by row id and device. Audio rows that point at the genre keep the id, and
         * exceptions reach the caller.
         */
        public static void deleteGenre(String deviceId, long genreRowId) {
            DownloadDatabase.database.delete("genre", "deviceId16 = ? AND id = ?",
                    new String[]{deviceId, String.valueOf(genreRowId)});
        }
    }

    /**
     * Opens dlc.db directly once, only to read its schema version before DatabaseHelper touches
     * it. A version 1 file is copied to a backup, given the three audio format columns and marked
     * version 2. A missing or unopenable file throws into the outer catch, and the helper then
     * creates it. The shared connection is opened only when mustCreateTablesAudio ends true. A
     * failed backup or ALTER leaves the connection unopened and calls setModeOne or setModeTwo on
     * the application instead.
     */
    private DownloadDatabase() {
        SQLiteDatabase sqliteConn = null;
        app = ForDigaApplication.getInstance();

        String dbPath = app.getApplicationContext().getDatabasePath("dlc.db").getAbsolutePath();
        boolean mustCreateTablesAudio = true;

        try {
            // Flag 0 opens the file read-write without creating it, so a missing file throws here
            // instead of being created.
            sqliteConn = SQLiteDatabase.openDatabase(dbPath, null, 0);
            int dbVersion = sqliteConn.getVersion();
            // a version 1 database is backed up, then given the audio format columns
            if (dbVersion == 1) {
                mustCreateTablesAudio = backupDatabase(dbVersion, dbPath);
                if (mustCreateTablesAudio) {
                    try {
                        sqliteConn.execSQL("ALTER TABLE audio ADD COLUMN bitsPerSample INTEGER");
                        sqliteConn.execSQL("ALTER TABLE audio ADD COLUMN sampleFrequency INTEGER");
                        sqliteConn.execSQL("ALTER TABLE audio ADD COLUMN nrAudioChannels INTEGER");
                        // Setting version 2 here means the helper later finds a current file and
                        // does not call onUpgrade.
                        sqliteConn.setVersion(2);
                    } catch (Exception upgradeException) {
                        mustCreateTablesAudio = false;
                        try {
                            sqliteConn.close();
                            sqliteConn = null;
                            app.setModeTwo();
                        } catch (Exception closingException) {
                        }
                    }
                }
            }
        } catch (Exception dbException) {
            // Any error while reading the file, including its absence, falls back to opening the
            // store through the helper.
            mustCreateTablesAudio = true;
        } finally {
            if (sqliteConn != null) {
                sqliteConn.close();
            }
        }

        if (mustCreateTablesAudio) {
            if (database != null) {
                database.close();
            }
            database = new DatabaseHelper(app.getApplicationContext()).getWritableDatabase();
            // The connection is kept in rollback-journal mode, and resetDatabase does the same
            // after it reopens the store.
            database.disableWriteAheadLogging();

            // Rows left in dlcStatus 1 or 4 by an earlier run are removed each time the store is
            // opened here, so those states do not carry over into the new run.
            String clauseDelete = "dlcStatus=? OR dlcStatus=?";
            String valueDelete[] = new String[]{String.valueOf(1), String.valueOf(4)};
            database.delete("dlctable", clauseDelete, valueDelete);

            dumpItems();
        }
    }

    /**
     * Copies the database file to dlc_v<version>.db in the databases directory, replacing any
     * older copy, and returns true only when the copy finishes. The copy runs only when three
     * times the file size is below the usable space on the data partition, so a 10 MB file needs
     * more than 30 MB free. Too little space calls setModeOne and a failed copy calls setModeTwo,
     * and both return false.
     */
    private boolean backupDatabase(int version, String dbPath) {
        boolean restart = false;
        String backupPath = app.getApplicationContext().getDatabasePath(String.format("dlc_v%d.db", version)).getAbsolutePath();

        File backupFile = new File(backupPath);
        if (backupFile.exists()) {
            backupFile.delete();
        }

        long spaceAvailable = Environment.getDataDirectory().getUsableSpace();
        File sourceFile = new File(dbPath);
        long sourceSize = sourceFile.length();

        if (3 * sourceSize < spaceAvailable) {
            FileChannel srcChannel = null;
            FileChannel destChannel = null;
            try {
                srcChannel = new FileInputStream(dbPath).getChannel();
                destChannel = new FileOutputStream(backupPath).getChannel();
                // The whole source is transferred from offset 0. restart is set only after the
                // transfer call returns without throwing.
                srcChannel.transferTo(0, srcChannel.size(), destChannel);
                restart = true;
            } catch (Exception diskException) {
                app.setModeTwo();
            } finally {
                // Closing each channel also closes the stream it was taken from. Errors on close
                // are ignored, so they cannot change the returned result.
                if (srcChannel != null) {
                    try {
                        srcChannel.close();
                    } catch (Exception e) {
                    }
                }

                if (destChannel != null) {
                    try {
                        destChannel.close();
                    } catch (Exception e2) {
                    }
                }
            }
        } else {
            app.setModeOne();
        }
        return restart;
    }
}
