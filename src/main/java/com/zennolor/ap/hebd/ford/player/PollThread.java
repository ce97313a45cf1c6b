/*
 * Background loop that, while the MediaPlayerManager reports playing or paused, repeatedly asks it
 * for recording info and hands the result to an InfoListener. For tuner playback, the request uses
 * two thumbnail URLs built from the selected device's encoding quality for the current mode. For
 * chase play, it uses the content id split by source type and copies the returned duration into
 * the current item. Calling stopPolling sets the volatile flag the loop checks, and the thread
 * then ends. Between rounds it waits 500 ms, but only for tuner or chase playback.
 */
package com.zennolor.ap.hebd.ford.player;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.ContentUrls;
import com.zennolor.ap.hebd.ford.model.RecordInfoParser;

public class PollThread extends Thread {

    public interface InfoListener {
        void onInfo(RecordInfoParser info);
    }

    /**
     * These are compared against the values returned by source.getState() and
     * source.getPlayerMode().
     */
    private static final int STATE_PLAYING = 6;
    private static final int STATE_PAUSED = 7;
    private static final int MODE_MEDIALINK = 1;
    private static final int MODE_INTERNET = 3;

    // set to true to end the polling loop
    private volatile boolean running = false;
    private InfoListener listener = null;
    private MediaPlayerManager source = null;

    public PollThread(MediaPlayerManager source, InfoListener listener) {
        this.source = source;
        this.listener = listener;
    }

    /**
     * Sleeps in slices of at most 100 ms so that stopPolling can cut the wait short. For 500 ms it
     * sleeps 100 five times, checking the flag before each slice. An interrupt or any other
     * exception ends the wait silently.
     */
    private void sleepWhileRunning(long sleep) {
        try {
            final int INTERVAL = 100;
            while (!running) {
                if (sleep <= INTERVAL) {
                    Thread.sleep(sleep);
                    break;
                }
                Thread.sleep(INTERVAL);
                sleep -= INTERVAL;
            }
        } catch (Exception ignored) {
        }
    }

    public void stopPolling() {
        running = true;
    }

    @Override
    public void run() {
        int tick = 0;
        while (!running) {
            int state = source.getState();
            // When the source is neither playing nor paused, the loop tries again at once, without
            // sleeping and without counting a tick.
            if (state != STATE_PLAYING && state != STATE_PAUSED) {
                continue;
            }

            int mode = source.getPlayerMode();

            // tick%1 is zero for every int, so this condition only skips the first playing pass.
            if (tick > 0 && tick%1 == 0) {

                String sessionId = ForDigaApplication.getInstance().getSessionId();
                DeviceSettings device = DeviceHistory.getSelectedDevice();
                MediaPlayerManager.PlaybackItem item = source.getCurrentItem();
                boolean isTunerVideo = source.isTunerPlayer();

                RecordInfoParser recInfo;
                if (isTunerVideo) {
                    // try to fetch video info from recorder
                    String quality = null;
                    // Any other mode leaves quality null, and then nothing is fetched or reported.
                    if (mode == MODE_MEDIALINK) {
                        quality = device.getEncQualityHome();
                    } else if (mode == MODE_INTERNET) {
                        quality = device.getEncQualityInet();
                    }
                    if (quality != null) {
                        // The two URLs differ only in the boolean flag. They are passed to
                        // browseItem in place of the record and channel ids.
                        String thumbNormal = ContentUrls.thumbnailUrlByFlags(sessionId, device, item.contentInfo, quality, false, "NOWRECORDING");
                        String thumbExpand = ContentUrls.thumbnailUrlByFlags(sessionId, device, item.contentInfo, quality, true, "NOWRECORDING");
                        recInfo = source.browseItem(thumbNormal, thumbExpand);
                        if (listener != null) {
                            listener.onInfo(recInfo);
                        }
                    }
                } else if (source.isChasePlay()) {
                    // try to fetch chase-play video info
                    ContentInfo content = item.contentInfo;
                    // Only one id is filled: "rec" sets the first and "channel" the second. Any
                    // other source type passes two nulls.
                    String sourceIdR = "rec".equals(content.contentSourceType) ? content.contentId : null;
                    String sourceIdC = "channel".equals(content.contentSourceType) ? content.contentId : null;
                    recInfo = source.browseItem(sourceIdR, sourceIdC);
                    if (recInfo != null) {
                        item.durationSeconds = recInfo.duration;
                    }
                    // Unlike the tuner path, the listener here can receive a null result.
                    if (listener != null) {
                        listener.onInfo(recInfo);
                    }
                }
            }
            tick++;
            // Other playback modes loop straight into the next round with no pause.
            if (source.isTunerPlayer() || source.isChasePlay()) {
                sleepWhileRunning(500L);
            }
        }
    }
}
