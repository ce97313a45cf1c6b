/*
 * Finishes an end of track that PlaybackStatusListener detected from a stop report. When the
 * renderer answers the status request, it checks again that the last known position is within one
 * second of targetSeconds and that the answer's code is 0. It then picks the next action by repeat
 * mode the same way the listener does. It writes the listener's lastPosition and lastState
 * directly, so the two objects share that state.
 */
package com.zennolor.ap.hebd.ford.activity;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.playback.RendererManager;

class SeekCompleteCallback implements RendererManager.RequestCallback {
    final PlaybackStatusListener playbackListener;
    final int targetSeconds;

    SeekCompleteCallback(PlaybackStatusListener playbackListener, int targetSeconds) {
        this.playbackListener = playbackListener;
        this.targetSeconds = targetSeconds;
    }

    @Override
    public void onRequestResult(Object request, int resultCode, Object status) {
        // status is cast to RendererManager.StatusInfo, so requestAction must deliver one;
        // resultCode is not read.
        RendererManager.StatusInfo statusInfo = (RendererManager.StatusInfo) status;
        AudioContent nextItem = playbackListener.owner.rendererManager.getCurrentItem();
        // Example: lastPosition 214 and targetSeconds 215 differ by 1 and pass. At 213 nothing
        // happens, and the player stays as the listener left it, with the event thread stopped.
        if(Math.abs(playbackListener.lastPosition - targetSeconds) <= 1 && statusInfo.code == 0) {
            playbackListener.lastPosition = 0;
            playbackListener.lastState = statusInfo.state;
            playbackListener.owner.setLoading(true);

            int repeatMode = AppPreferences.getAudioRepeat();
            if(repeatMode == 1) {
                playbackListener.owner.rendererManager.playItem(nextItem,
                        DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false,
                        playbackListener.owner.playCallback);
            } else if(playbackListener.owner.rendererManager.getPlaybackManager().queueSize() > 0) {
                playbackListener.owner.rendererManager.playPrevious(DeviceHistory.getSelectedDevice().getDeviceIdentifier(),
                        playbackListener.owner.playCallback);
            } else {
                playbackListener.owner.rendererManager.getPlaybackManager().restart();
                nextItem = playbackListener.owner.rendererManager.getCurrentItem();
                if(repeatMode == 2)
                    playbackListener.owner.rendererManager.playItem(nextItem,
                            DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false,
                            playbackListener.owner.playCallback);
                else
                    playbackListener.owner.resetPlayback();
            }
        }
    }
}
