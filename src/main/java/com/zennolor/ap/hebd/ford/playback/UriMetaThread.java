/*
 * Thread that fetches URI meta data for the content given to the constructor and reports it to a
 * MetaListener while the RendererManager's current source is a JSON string. Every 500 ms, run
 * parses that source. When a tuner is playing and the selected device has a home encoding quality,
 * it builds two thumbnail URLs and asks DmpManager for meta data through fetchMetaInfo. The loop
 * ends on requestStop or when the source string fails to parse.
 */
package com.zennolor.ap.hebd.ford.playback;

import android.util.Log;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.ContentUrls;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpManager;
import com.zennolor.ap.hebd.ford.model.RecordInfoParser;

public class UriMetaThread extends Thread {
    ////////////////////////////////////////////////////////////////////////////////////
    private ContentInfo device = null;
    /**
     * Set by requestStop and read by run and sleepInterruptible; volatile makes the write visible
     * to this thread.
     */
    private volatile boolean stopped  = false;
    private MetaListener listener = null;
    private RendererManager session  = null;

    ////////////////////////////////////////////////////////////////////////////////////
    public UriMetaThread(ContentInfo location, MetaListener callback) {
        this.device  = location;
        this.session  = RendererManager.getInstance();
        this.listener = callback;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    private RecordInfoParser fetchMetaInfo(String mqUrl, String tnUrl) {
        // Returns null without sending a request when both URLs are null, or when the session id,
        // path or port is missing. A single null URL is passed on as is.
        if (mqUrl == null && tnUrl == null) {
            return null;
        }

        String sessionId = ForDigaApplication.getInstance().getSessionId();
        String path = DeviceHistory.getSelectedDevice().dlnaDevice.getPath();
        String port = DeviceHistory.getSelectedDevice().dlnaDevice.getPort();

        if (sessionId == null || path == null || port == null) {
            return null;
        }

        String actionUrl = "http://" + sessionId + ":" + port + path;

        return DmpManager.getInstance().getUriMetaData(actionUrl, mqUrl, tnUrl);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    private void sleepInterruptible(long millisecond) {
        try {
            long sleepMillisec = millisecond;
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

    //////////////////////////////////////////////////////////////////////////////////
    public void requestStop() {
        stopped = true;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void run() {
        String    sessionId;
        ContentInfo seekInfo = null;
        DeviceSettings dev = null;
        RecordInfoParser result = null;
        // Counts the passes on which the source was a string. It starts at 0, so the first such
        // pass only parses the source.
        int count = 0;

        while (stopped == false) {
            Object info = session.getCurrentSource();
            if(info instanceof String) {
                // A source string that ContentInfo cannot parse ends the thread. The parsed object
                // is used only for this check.
                if (!(seekInfo = new ContentInfo()).fromJson((String) info))
                    break;

                // count % 1 is always 0, so every string pass after the first goes on to fetch.
                if(count > 0 && (count % 1) == 0) {
                    sessionId = ForDigaApplication.getInstance().getSessionId();
                    dev       = DeviceHistory.getSelectedDevice();

                    // The two URLs differ only in the boolean argument. Both use the NOWRECORDING
                    // tag, the home encoding quality and the content passed to the constructor.
                    if(session.isTunerPlaying() && dev.getEncQualityHome() != null) {
                        result = fetchMetaInfo(
                                ContentUrls.thumbnailUrlByFlags(sessionId, dev, device, dev.getEncQualityHome(), false, "NOWRECORDING"),
                                ContentUrls.thumbnailUrlByFlags(sessionId, dev, device, dev.getEncQualityHome(), true, "NOWRECORDING")
                        );

                        // report the meta data to the listener
                        if (listener != null)
                            listener.onMetaInfo(device, result);

                        // Logs the duration, or 0 when the fetch returned null. The listener is
                        // called even when the result is null.
                        Log.d("GetUriMeta", "duratin="+((result!=null)?result.duration:0));
                    }
                }

                count++;
            }

            // Waits 500 ms between passes, in 100 ms slices so that a stop ends the wait early.
            // Passes whose source is not a string only wait.
            sleepInterruptible(500L);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public interface MetaListener {
        public void onMetaInfo(ContentInfo target, RecordInfoParser metaInfo);
    }
}
