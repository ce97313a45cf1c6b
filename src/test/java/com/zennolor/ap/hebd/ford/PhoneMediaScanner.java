package com.zennolor.ap.hebd.ford;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.Locale;

/**
 * The host (Robolectric) answers each scan as a phone's media scanner does: Robolectric's own records the
 * paths and never calls back, and its media store keeps no folder (bucket) of a file. Each file is filed in
 * the phone's media store below, with its path, type and folder, and the listener is told its path and Uri
 * on a background thread. Listed in robolectric.properties.
 */
@Implements(MediaScannerConnection.class)
public class PhoneMediaScanner {

    /** The phone's media store of scanned files: a row of id, path, MIME type, folder id and name, date taken. */
    public static class Store extends ContentProvider {
        private SQLiteDatabase files;

        @Override
        public boolean onCreate() {
            files = SQLiteDatabase.create(null);
            files.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT, datetaken INTEGER)");
            return true;
        }

        private static String where(String selection) {
            return DatabaseUtils.concatenateWhere("_id = ?", selection);
        }

        private static String[] args(Uri uri, String[] args) {
            return DatabaseUtils.appendSelectionArgs(new String[] {String.valueOf(ContentUris.parseId(uri))}, args);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return files.query("files", projection, where(selection), args(uri, args), null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, files.insert("files", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return files.update("files", values, where(selection), args(uri, args));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return files.delete("files", where(selection), args(uri, args));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Implementation
    protected static synchronized void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        Uri external = MediaStore.Files.getContentUri("external");
        if (!(ShadowContentResolver.getProvider(external) instanceof Store)) {
            Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
        }
        Uri[] uris = new Uri[paths.length];
        for (int i = 0; i < paths.length; i++) {
            File file = new File(paths[i]);
            ContentValues row = new ContentValues();
            row.put("_data", file.getPath());
            row.put("mime_type", mimeTypes == null ? null : mimeTypes[i]);
            row.put("bucket_id", String.valueOf(file.getParent().toLowerCase(Locale.ROOT).hashCode()));
            row.put("bucket_display_name", file.getParentFile().getName());
            uris[i] = context.getContentResolver().insert(external, row);
        }
        new Thread(() -> {
            for (int i = 0; i < paths.length; i++) {
                if (callback != null) {
                    callback.onScanCompleted(paths[i], uris[i]);
                }
            }
        }).start();
    }
}
