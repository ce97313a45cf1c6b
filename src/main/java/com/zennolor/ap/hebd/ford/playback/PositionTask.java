/*
 * AsyncTask that reads the renderer's position once in the background and reports it, with the
 * transport state, volume and mute, to a PositionCallback. doInBackground calls fetchPosition,
 * which stores the values in fields. onPostExecute, which AsyncTask runs on the UI thread, passes
 * the status to deliverResult, which calls the callback with those fields and the target.
 */
package com.zennolor.ap.hebd.ford.playback;

import android.content.Context;
import android.os.AsyncTask;

import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.HashMap;

public class PositionTask extends AsyncTask {
    private boolean        cancelled = false;
    private DlnaManager dlna     = null;
    private PositionCallback callback = null;
    private int position = 0;
    private int transportState = 0;
    private int volumeLevel = 0;
    private int mute = 0;
    private Object target  = null;

    //////////////////////////////////////////////////////////////////////////////////////////
    public PositionTask(Context context, Object target, PositionCallback callback) {
        this.dlna     = DlnaManager.getInstance();
        this.target   = target;
        this.callback = callback;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    protected synchronized Integer fetchPosition(Void... params) {
        // Returns 1 when cancelled, 7 when there is no remote info or no CURRENT_POSITION, and 0
        // after all values are read. On 1 or 7 the fields keep their earlier values, which start
        // at 0.
        if (cancelled)
            return 1;

        // query remote position info
        HashMap<String, String> remote = dlna.getDmcRemoteInfo();

        if (remote == null)
            return 7;

        String position = remote.get("CURRENT_POSITION");

        if (position == null)
            return 7;

        int milli = AppUtils.parseDurationMs(position);

        // store position in seconds and the other renderer values
        this.position = milli / 1000;
        // The state, volume and mute are read only after a position was found.
        this.transportState = dlna.getDmcTransportState();
        this.volumeLevel = dlna.getDmcVolume();
        this.mute = dlna.getDmcMute();

        return 0;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    protected void deliverResult(Integer status) {
        // Runs the base onPostExecute first, then the callback, which must not be null.
        super.onPostExecute(status);
        callback.onPosition(status, position, transportState, volumeLevel, mute, target);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Receives the polled position and renderer values.
     */
    public interface PositionCallback {
        void onPosition(int status, int position, int transportState, int volumeLevel, int mute, Object target);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Runs on the AsyncTask worker thread; the Integer it returns reaches onPostExecute.
        return fetchPosition();
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((Integer) o);
    }
}
