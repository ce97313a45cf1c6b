/*
 * AsyncTask that checks the DMC status through the DLNA manager in the background and reports the
 * outcome with its target to a ResultCallback. doInBackground runs checkState, and onPostExecute
 * forwards the status to deliverResult, which calls the callback.
 */
package com.zennolor.ap.hebd.ford.playback;

import android.content.Context;
import android.os.AsyncTask;

import com.zennolor.ap.hebd.ford.dlna.DlnaManager;

public class PowerStateTask extends AsyncTask {
    private boolean        cancelled = false;
    private DlnaManager    dlna      = null;
    private ResultCallback callback  = null;
    private Object target  = null;

    //////////////////////////////////////////////////////////////////////////////////////////
    public PowerStateTask(Context context, Object target, ResultCallback callback) {
        this.dlna     = DlnaManager.getInstance();
        this.target   = target;
        this.callback = callback;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    protected synchronized Integer checkState(Void... params) {
        // Returns 1 when cancelled, 0 when getDmcStatusStub returns 0, and 7 for any other value.
        if (cancelled)
            return 1;

        // query the DMC status from the dlna manager
        int state = dlna.getDmcStatusStub();
        return state == 0
                ? 0 : 7;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    protected void deliverResult(Integer status) {
        // Runs the base onPostExecute first, then the callback with the same status and the target
        // given to the constructor.
        super.onPostExecute(status);
        callback.onResult(status, target);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Receives the status check result.
     */
    public interface ResultCallback {
        void onResult(int status, Object target);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return checkState();
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((Integer) o);
    }
}
