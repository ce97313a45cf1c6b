/*
 * Scans the external MediaStore files collection on a background thread for image and video rows,
 * newest date taken first. Each JPEG and each MP4, 3GPP or QuickTime video becomes a MediaItem,
 * and each is passed to LoadListener as soon as it is built. The constructor supplies the Context
 * whose ContentResolver run() queries, and setListener must be called before start(), because
 * run() reads the listener field as it goes. From Android Q on, each row's details come from a
 * second query on its own image or video URI; below Q they are read from the files row itself.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.zennolor.ap.hebd.ford.media.MediaItem;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * All work happens in run(), so the callbacks arrive on this thread and not the caller's; call
 * start(), not run(), to keep the queries off the calling thread.
 */
public class MediaLoader extends Thread {

    private Context context;
    /**
     * Null means no callbacks at all; every use in run() checks for null first.
     */
    private LoadListener listener = null;

    public MediaLoader(Context context) {
        this.context = context;
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    public void run()
    {
        Uri collection = MediaStore.Files.getContentUri("external");

        ContentResolver contentResolver = context.getContentResolver();

        // Matches only rows whose media type is image or video, so audio and other files never
        // reach the loop.
        final String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        // Rows come newest date taken first, so onItemLoaded sees items in that order.
        final String dateOrder = MediaStore.Files.FileColumns.DATE_TAKEN + " DESC";
        Cursor cursor = contentResolver.query(
                collection,
                null,
                selection,
                null,
                dateOrder);

        // A null cursor ends the scan with no callback at all, so a listener waiting for
        // completion or emptiness hears nothing.
        if (cursor == null) {
            return;
        } else if (cursor.getCount() == 0 && listener != null) {
            listener.onLoadEmpty();
        }

        // Holds accepted items only so the end of run() can choose between onLoadComplete and
        // onLoadEmpty.
        List<MediaItem> mediaList = new ArrayList<>();
        try {

        if (cursor == null || cursor.getCount() <= 0) {
            return;
        }

        if(cursor.moveToFirst()) {
            do {
                long id = 0;
                String path = null;
                long size = 0;
                String mimeType = null;
                String rotation = null;
                String duration = null;
                long dateAdded = 0;
                long dateTaken = 0;

                id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                Long durationGet = Long.valueOf(0);
                Uri mediaUri = null;
                int mediaType = 0;
                // From Q on, the files row supplies only id, path and media type; a second query
                // on the typed URI supplies the rest. setRequireOriginal asks MediaStore for the
                // original item rather than a redacted one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mediaType = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE));
                    if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                        mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }
                    else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                        mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    }
                    else {
                        // Inside the do-while, continue jumps to moveToNext(), so only this row is
                        // skipped and the loop goes on.
                        continue;
                    }
                    Cursor mediaUriCursor = contentResolver.query(MediaStore.setRequireOriginal(
                            Uri.withAppendedPath(
                                    mediaUri,
                                    String.valueOf(id))),
                            null,
                            null,
                            null,
                            null);
                    // A failed detail query skips the row. If the detail cursor has no rows,
                    // mimeType stays null and the row is dropped further down.
                    if (mediaUriCursor == null) continue;
                    try {
                        if (mediaUriCursor.moveToFirst()) {
                            size = mediaUriCursor.getLong(mediaUriCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
                            mimeType = mediaUriCursor.getString(mediaUriCursor
                                    .getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
                            dateAdded = mediaUriCursor.getLong(mediaUriCursor
                                    .getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED));
                            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                                dateTaken = mediaUriCursor.getLong(mediaUriCursor
                                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
                                rotation = mediaUriCursor.getString(mediaUriCursor
                                        .getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));
                            } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                                dateTaken = mediaUriCursor.getLong(mediaUriCursor
                                        .getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));
                                durationGet = mediaUriCursor.getLong(mediaUriCursor
                                        .getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                                rotation = null;
                            }
                        }
                    } finally{
                        // Closed before the next row, so at most one detail cursor is open at a
                        // time.
                        mediaUriCursor.close();
                    }
                } else {
                    // Below Q the size is read as text. A null size skips the row, while text that
                    // is not a number makes parseLong throw, which ends the scan with no final
                    // callback.
                    String sizeStr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
                    if (sizeStr == null) continue;
                    size = Long.parseLong(sizeStr);
                    mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
                    // The value "0" stays when the orientation column is absent, because
                    // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column.
                    rotation = "0";
                    try{
                        rotation = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));
                    } catch (IllegalArgumentException e) {
                        // orientation column may be missing
                    }
                    dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED));
                    try {
                        dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_TAKEN));
                    } catch (IllegalArgumentException e) {
                        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, so the fallback
                        // multiplies by 1000; for example, 5 seconds becomes 5000 ms.
                        dateTaken = dateAdded * 1000;
                    }
                }

                if (mimeType != null) {
                    MediaItem mediaInfo;
                    // Only JPEG images and MP4, 3GPP and QuickTime videos become items. Any other
                    // type, such as PNG, hits the continue below and is neither reported nor
                    // counted.
                    if (mimeType.equals("image/jpeg")) {
                        mediaInfo = new MediaItem(
                                false,
                                id,
                                path,
                                size,
                                mimeType,
                                rotation,
                                null,
                                null,
                                false);
                        // The added time is converted to milliseconds, the same unit as the
                        // DATE_TAKEN timestamp.
                        mediaInfo.updateUnsent(dateAdded * 1000);
                        mediaInfo.setTimestamp(dateTaken);

                        mediaInfo.setTimestamp(dateTaken);
                        if (listener != null) {
                            listener.onItemLoaded(mediaInfo);
                        }
                    } else if (mimeType.equals("video/mp4")
                            || mimeType.equals("video/3gpp")
                            || mimeType.equals("video/quicktime")) {
                        Long videoDuration = null;
                        try {
                            // The duration is taken from the files row when that column exists;
                            // otherwise the catch block reads it from the file at path.
                            videoDuration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DURATION));
                        } catch (IllegalArgumentException e) {
                            // fall back to reading the duration from the file itself
                            ParcelFileDescriptor photoFileDescriptor = null;
                            MediaMetadataRetriever mediaMetadataRetriever = null;
                            try {
                                photoFileDescriptor = contentResolver.openFileDescriptor(Uri.parse("file://" + path), "r");
                                mediaMetadataRetriever = new MediaMetadataRetriever();
                                mediaMetadataRetriever.setDataSource(photoFileDescriptor.getFileDescriptor());
                                // extractMetadata can return null, and Long.parseLong(null) throws
                                // NumberFormatException, which is a subclass of
                                // IllegalArgumentException. So that case also lands in the catch
                                // below and gives a duration of 0.
                                videoDuration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                try { mediaMetadataRetriever.release(); } catch (IOException re) { }
                                // Clearing the reference after release stops the finally block
                                // from releasing the retriever a second time.
                                mediaMetadataRetriever = null;
                            } catch (FileNotFoundException fe) {
                                // A missing or unreadable file gives a duration of 0 instead of
                                // dropping the video.
                                videoDuration = (long) 0;
                            } catch (IllegalArgumentException ie) {
                                videoDuration = (long) 0;
                            } finally {
                                if (mediaMetadataRetriever != null) {
                                    try { mediaMetadataRetriever.release(); } catch (IOException re) { }
                                }
                                if (photoFileDescriptor != null) {
                                    try {
                                        photoFileDescriptor.close();
                                    } catch (IOException io) { }
                                    photoFileDescriptor = null;
                                }
                            }
                        }
                        if (videoDuration != null) {
                            // The duration is in milliseconds, as formatDurationMs expects; a
                            // fallback of 0 is formatted like any other value.
                            duration = AppUtils.formatDurationMs(videoDuration.longValue());
                        } else {
                            duration = "";
                        }
                        // Video items take the formatted duration where image items take the
                        // rotation, and pass one fewer null argument.
                        mediaInfo = new MediaItem(
                                false,
                                id,
                                path,
                                size,
                                mimeType,
                                duration,
                                null,
                                false);
                        mediaInfo.updateUnsent(dateAdded * 1000);
                        mediaInfo.setTimestamp(dateTaken);
                        mediaInfo.setTimestamp(dateTaken);
                        if (listener != null) {
                            listener.onItemLoaded(mediaInfo);
                        }
                    } else {
                        continue;
                    }
                    // Only rows that passed the type checks reach the list; skipped rows jump past
                    // this line.
                    mediaList.add(mediaInfo);
                }
            } while (cursor.moveToNext());
        }
        } finally {
            // Closes the main cursor on every exit path, including the early return and any
            // exception thrown while reading a row.
            cursor.close();
        }

        // Sends exactly one final report. The list is empty when every row was skipped for its
        // type or a missing value.
        if (listener != null) {
            if (mediaList.isEmpty()) {
                listener.onLoadEmpty();
            } else {
                listener.onLoadComplete();
            }
        }
    }

    /**
     * onItemLoaded fires once for each accepted item, in query order. At most one of
     * onLoadComplete or onLoadEmpty ends a scan, and neither fires when the query returns null or
     * a row read throws.
     */
    public interface LoadListener extends EventListener {
        public void onLoadComplete();
        public void onItemLoaded(MediaItem media);
        public void onLoadEmpty();
    }
}
