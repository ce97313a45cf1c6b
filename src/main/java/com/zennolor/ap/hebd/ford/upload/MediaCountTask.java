/*
 * Runs a MediaStore query on a background thread to decide whether at least 50 photos or videos
 * taken after a threshold have not yet been downloaded for the selected device. doInBackground
 * stores that answer in enoughMedia, and onPostExecute passes it, with a null status, to the
 * listener on the UI thread.
 */
package com.zennolor.ap.hebd.ford.upload;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.download.DownloadDatabase2;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

public class MediaCountTask extends AsyncTask<Void, Void, String> {

    private Context context = null;
    private MediaCountListener listener;
    /**
     * Despite its name, this is passed to hasEnoughNewerMedia as the threshold date string.
     */
    private String filePath = null;
    private boolean enoughMedia = false;

    public MediaCountTask( Context context, String filePath ) {
        this.context = context;
        this.filePath = filePath;
    }

    /**
     * The threshold is compared with DATE_TAKEN in milliseconds. Fewer than 50 matching rows of
     * any type return false at once, since the count can never reach 50.
     */
    private boolean hasEnoughNewerMedia( String thresholdDate ) {

        final long threshold = AppUtils.parseTimestampMillis( thresholdDate );
        final int maxMedia = 50;

        try
        {
            Uri queryUri = MediaStore.Files.getContentUri("external");
            Cursor cursor = context.getContentResolver().query(
                    queryUri,
                    null,
                    MediaStore.Files.FileColumns.DATE_TAKEN + " > ?",
                    new String[] { Long.toString(threshold) },
                    MediaStore.Files.FileColumns.DATE_TAKEN + " DESC"
            );

            if (cursor == null)
            {
                return false;
            }

            if (cursor.getCount() < maxMedia)
            {
                cursor.close();
                return false;
            }

            if (!cursor.moveToFirst())
            {
                cursor.close();
                return false;
            }

            int count = 0;
            do
            {
                // String.valueOf turns a null MIME type into "null", which matches none of the
                // four accepted types, so such rows are skipped.
                String mimeType = String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)));

                if (
                    mimeType.equals( "image/jpeg" ) ||
                    mimeType.equals( "video/mp4" ) ||
                    mimeType.equals( "video/3gpp" ) ||
                    mimeType.equals( "video/quicktime" )
                )
                {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
                    // DATE_MODIFIED is in seconds, so it is converted before being checked against
                    // the download history for the selected device.
                    long lastDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED));

                    if (!DownloadDatabase2.isDownloadedSince(id, AppUtils.secondsToDate(lastDate), DeviceHistory.getSelectedDevice().getDeviceIdentifier()))
                    {
                        ++count;
                    }
                }

                // Stops as soon as 50 undownloaded items are counted, so the remaining rows are
                // never read.
                if ( count >= maxMedia )
                {
                    cursor.close();
                    return true;
                }
            }
            while (cursor.moveToNext());

            cursor.close();

        } catch (Exception ex) {
        }

        return false;
    }

    @Override
    protected String doInBackground(Void... voids) {
        enoughMedia = hasEnoughNewerMedia(filePath);
        return null;
    }

    public static class MediaCountListener {
        public void onResult(String status, boolean enough) {}
    }

    public void setListener(MediaCountListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String o) {
        notifyListener( o );
    }

    protected void notifyListener( String status ) {
        super.onPostExecute( status );

        // The listener must be set before the task finishes, because it is called here without a
        // null check.
        this.listener.onResult( status, enoughMedia );
    }

}
