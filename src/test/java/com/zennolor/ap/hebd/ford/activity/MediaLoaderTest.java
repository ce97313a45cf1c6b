/*
 * A stub media store, registered under the authority "media", serves fixed rows to MediaLoader.
 * `load()` installs those rows, runs the loader as a thread and records each listener callback as
 * a string. The tests show that a JPEG photo and an MP4 video each become an item and a PNG is
 * skipped. A store with no usable rows yields a single "empty" event and no "complete".
 */
package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;

import com.zennolor.ap.hebd.ford.media.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The phone's photos and videos that the upload screen lists (SmaphoPhotoListFragment's MediaLoader). */
@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {

    /** The phone's media store: rows of id, media type (1 image, 3 video), path, size, MIME type, dates, duration. */
    public static class Store extends ContentProvider {
        /**
         * These rows are static and shared with the provider instance that Robolectric creates, so
         * `load()` must set them before registering the provider.
         */
        static Object[][] rows;
        private static final String[] COLUMNS = {"_id", "media_type", MediaColumns.DATA, MediaColumns.SIZE, MediaColumns.MIME_TYPE,
                MediaColumns.DATE_ADDED, MediaColumns.DATE_TAKEN, MediaColumns.ORIENTATION, MediaColumns.DURATION};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (Object[] row : rows) {
                // Any URI with a "file" path segment returns every row, which is the full listing.
                // Any other URI returns only the row whose id equals its last segment; for
                // example, a URI ending in 12 yields just the b.png row.
                if (uri.getPathSegments().contains("file") || uri.getLastPathSegment().equals(String.valueOf(row[0]))) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static List<String> load(Object[][] rows) throws Exception {
        Store.rows = rows;
        Robolectric.setupContentProvider(Store.class, "media");
        List<String> events = new ArrayList<String>();
        MediaLoader loader = new MediaLoader(RuntimeEnvironment.getApplication());
        loader.setListener(new MediaLoader.LoadListener() {
            @Override public void onLoadComplete() { events.add("complete"); }
            // Each item is recorded as "path size title", so a missing title shows as the string
            // "null".
            @Override public void onItemLoaded(MediaItem media) { events.add(media.getPath() + " " + media.getFileSize() + " " + media.getTitle()); }
            @Override public void onLoadEmpty() { events.add("empty"); }
        });
        loader.start();
        // The join is bounded at 10 s, and events are added on the loader's thread. If the loader
        // has not finished, the list may be partial and the size checks fail.
        loader.join(10000);
        return events;
    }

    @Test
    public void jpegPhotosAndPlayableVideosAreListedAndOtherFilesLeftOut() throws Exception {
        List<String> events = load(new Object[][] {
                {11, 1, "/sdcard/DCIM/a.jpg", 2048, "image/jpeg", 1700000000, 1700000000000L, "90", null},
                {12, 1, "/sdcard/DCIM/b.png", 4096, "image/png", 1700000100, 1700000100000L, "0", null},
                {13, 3, "/sdcard/DCIM/c.mp4", 9000, "video/mp4", 1700000200, 1700000200000L, null, 65000L}});
        assertEquals(3, events.size());
        assertEquals("/sdcard/DCIM/a.jpg 2048 null", events.get(0));
        // The video's duration of 65000 ms is 65 s, which becomes the title "1:05" (1 minute 5
        // seconds). The photo's title is null.
        assertEquals("/sdcard/DCIM/c.mp4 9000 1:05", events.get(1));
        assertEquals("complete", events.get(2));
    }

    @Test
    public void aPhoneWithNoPhotosOrOnlyUnsupportedOnesIsEmpty() throws Exception {
        // With no rows at all, only "empty" is reported; "complete" does not follow it.
        assertEquals("[empty]", load(new Object[0][]).toString());
        assertEquals("[empty]", load(new Object[][] {
                {12, 1, "/sdcard/DCIM/b.png", 4096, "image/png", 1700000100, 1700000100000L, "0", null}}).toString());
    }
}
