package com.zennolor.ap.hebd.ford.activity;

import android.view.View;

/**
 * Posted to the main thread. It hides the small bar and reports it closed; playerListener must be
 * set.
 * Run on the main thread; playerCallback must be non-null.
 */
class HideSmallPlayerRunnable implements Runnable
{
    final RendererStatusCallback callback;
    final PlaybackStatusListener playbackListener;

    HideSmallPlayerRunnable(RendererStatusCallback callback) {
        this.callback = callback;
        this.playbackListener = null;
    }

    HideSmallPlayerRunnable(PlaybackStatusListener playbackListener) {
        this.callback = null;
        this.playbackListener = playbackListener;
    }

    @Override
    public void run() {
        if (playbackListener != null) {
        playbackListener.owner.smallPlayerLayout.setVisibility(View.GONE);
        playbackListener.owner.playerCallback.onPanelHidden();
            return;
        }

        callback.fragment.smallPlayerLayout.setVisibility(View.GONE);
        callback.fragment.playerListener.onPanelHidden();
    }
}
