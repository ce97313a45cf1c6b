/*
 * Completes an end-of-track check: when the renderer's reply has code 0 and the last reported
 * position is within 1 second of the target, it treats the track as finished. It resets the shared
 * position, stores the reply's state, shows loading and plays the next item by repeat mode and
 * queue size, in the same order RendererStatusCallback uses. Otherwise it does nothing.
 */
package com.zennolor.ap.hebd.ford.activity;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.playback.RendererManager;

class SeekResultCallback implements RendererManager.RequestCallback
{
    final RendererStatusCallback callback;
    final int targetSeconds;

    SeekResultCallback(RendererStatusCallback callback, int targetSeconds) {

        this.callback = callback;
        this.targetSeconds = targetSeconds;
    }

    @Override
    public void onRequestResult(Object target, int result, Object object)
    {
        // The reply object must be a RendererManager.StatusInfo.
        RendererManager.StatusInfo status = (RendererManager.StatusInfo)object;

        AudioContent contentAtPosition = callback.fragment.rendererManager.getCurrentItem();

        // The last position is checked again against the target duration, because reports may have
        // moved it since the request.
        if (Math.abs(callback.lastPosition - targetSeconds) <= 1 && status.code == 0) {

            callback.lastPosition = 0;
            // lastState takes the state the renderer reported, not a fixed value.
            callback.lastState = status.state;

            // The repeat and queue rules below are the same as RendererStatusCallback's: 1
            // replays, a non-empty queue goes to playPrevious, and an empty queue restarts, then
            // plays again only in mode 2.
            callback.fragment.setLoading(true);

            int repeatMode = AppPreferences.getAudioRepeat();

            if (repeatMode == 1) {

                callback.fragment.rendererManager.playItem(contentAtPosition, DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false, callback.fragment.playbackCallback);
            } else {

                if (callback.fragment.rendererManager.getPlaybackManager().queueSize() > 0) {
                    callback.fragment.rendererManager.playPrevious(DeviceHistory.getSelectedDevice().getDeviceIdentifier(), callback.fragment.playbackCallback);
                } else {
                    callback.fragment.rendererManager.getPlaybackManager().restart();
                    contentAtPosition = callback.fragment.rendererManager.getCurrentItem();

                    if (repeatMode == 2) {
                        callback.fragment.rendererManager.playItem(contentAtPosition, DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false, callback.fragment.playbackCallback);
                    } else {
                        callback.fragment.resetPlayback();
                    }
                }
            }
        }
    }
}
