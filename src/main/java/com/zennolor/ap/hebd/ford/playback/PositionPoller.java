/*
 * Thread that polls the DLNA manager for the renderer's playback position, track duration and
 * transport state, and hands each reading to a PositionListener. run repeats until requestStop: it
 * reads the remote info and the transport state, converts both times to whole seconds, posts the
 * values to the main thread, then waits. A status code tells the listener whether any time was
 * read.
 */
package com.zennolor.ap.hebd.ford.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.HashMap;

/**
 * Poll device for remote position information
 */
public class PositionPoller extends Thread {
    ///////////////////////////////////////////////////////////////////////////////
    public interface PositionListener {
        /**
         * status is 0 when a position or a duration was read, and 7 otherwise. current is -1 and
         * maximum is 0 when they were not read; both are in whole seconds.
         */
        public void onPosition(int status, int current, int maximum, int transportState);
    }

    ///////////////////////////////////////////////////////////////////////////////
    private static final String logTag = "j";

    /**
     * Written by requestStop and read by run and sleepInterruptible on the polling thread.
     */
    private volatile boolean stopped = false;

    private Context context = null;
    private PositionListener listener = null;
    private Object target = null;
    private RendererManager manager = null;

    ///////////////////////////////////////////////////////////////////////////////
    public PositionPoller(Context context, Object target, PositionListener listener) {
        // Polls the renderer's position, duration and state about every 100 ms and delivers each
        // result on the main thread.
        this.manager = RendererManager.getInstance();
        this.context = context;
        this.target = target;
        this.listener = listener;
    }

    ///////////////////////////////////////////////////////////////////////////////
    private void notifyListener(final int code, final int position, final int duration, final int transportState) {
        if (listener != null) {
            // The parameters are final so the Runnable can capture this reading; each reading gets
            // its own Runnable.
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    listener.onPosition(code, position, duration, transportState);
                }
            };

            // deliver the result on the main thread
            postToMain(callback);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    private void sleepInterruptible(long millisecond) {
        try {
            long sleepMillisec = millisecond;

            // Sleeps in 100 ms slices so that a stop request ends the wait early. With the 100 ms
            // used by run, it sleeps a single slice and returns.
            while (stopped == false) {
                if (sleepMillisec > 100L) {
                    Thread.sleep(100L);
                    sleepMillisec -= 100L;
                } else {
                    Thread.sleep(sleepMillisec);
                    return;
                }
            }

        } catch (Exception e) {
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    private void postToMain(Runnable callback) {
        // A new Handler on the main Looper is created for each post. Posted callbacks run on the
        // main thread in the order they were posted.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(callback);
    }

    ///////////////////////////////////////////////////////////////////////////////
    private boolean isStopped() {
        return stopped;
    }

    ///////////////////////////////////////////////////////////////////////////////
    public void requestStop() {
        stopped = true;
    }

    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void run() {
        while (!isStopped()) {
            HashMap<String, String> map = DlnaManager.getInstance().getDmcRemoteInfo();
            // The transport state is read on every pass, even when no remote info is returned.
            int transportState = DlnaManager.getInstance().getDmcTransportState();

            int position = -1;
            int duration = 0;

            int status = 7;

            if (map != null) {
                String positionText = map.get("CURRENT_POSITION");
                String durationText = map.get("TRACK_DURATION");

                // status becomes 0 if either value is present, and a missing value keeps its
                // default. Each parsed value is divided by 1000 with integer division; for
                // example, 90500 gives 90.
                if (positionText != null || durationText != null) {
                    if (positionText != null)
                        position = AppUtils.parseDurationMs(positionText) / 1000;

                    if (durationText != null)
                        duration = AppUtils.parseDurationMs(durationText) / 1000;

                    status = 0;
                }
            }

            // A reading is posted on every pass, status 7 included, so the listener also learns
            // when no info is available.
            notifyListener(status, position, duration, transportState);
            sleepInterruptible(100L);
        }
    }
}
