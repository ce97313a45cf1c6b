/*
 * Handles the renderer's reply to the request sent when a video seems to have ended, and only then
 * advances or settles on the play icon. If lastPosition has moved more than 1 s from the target
 * since the request (for example, the status listener already reset it to 0 after handling the end
 * itself), the reply is dropped so that the end is not handled twice.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

class SeekResultListener implements RendererManager.RequestCallback {
    final RendererStatusListener statusListener;
    final int targetPosition;

    SeekResultListener(RendererStatusListener connector, int position) {
        statusListener = connector;
        targetPosition = position;
    }

    @Override
    public void onRequestResult(Object request, int resultCode, Object status) {
        // The status argument is expected to be a StatusInfo; the cast throws for any other type.
        final RendererManager.StatusInfo info = (RendererManager.StatusInfo) status;
        // For example, a target of 120 with lastPosition already 0 gives a gap of 120, so the
        // reply is ignored.
        if (Math.abs(statusListener.lastPosition - targetPosition) > 1) {
            return;
        }

        // A code of 0 confirms the end: the shared fields are reset and the same advance or stop
        // as in RendererStatusListener follows.
        if (info.code == 0) {
            statusListener.lastPosition = 0;
            statusListener.lastState = info.state;

            if (statusListener.owner.shouldPlay) {
                statusListener.owner.playAdjacent(true, false);
            } else {
                statusListener.owner.pauseButton.setImageDrawable(ContextCompat.getDrawable(statusListener.owner.getActivity(), R.drawable.btn_cast_play));
                statusListener.owner.playing = false;
                statusListener.owner.positionSeekBar.setProgress(0);
                statusListener.owner.startTimeText.setText(AppUtils.formatMillisHms(0));
                statusListener.owner.secondarySeekBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
