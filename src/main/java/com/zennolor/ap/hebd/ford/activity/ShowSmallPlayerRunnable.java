package com.zennolor.ap.hebd.ford.activity;

import android.view.View;

/**
 * Posted to the main thread. It shows the small bar and reports it opened; playerListener must be
 * set.
 * Run on the main thread; playerCallback must be non-null.
 */
class ShowSmallPlayerRunnable implements Runnable
{
    final RendererStatusCallback callback;
    final PlaybackStatusListener playbackListener;

    ShowSmallPlayerRunnable(RendererStatusCallback callback) {
        this.callback = callback;
        this.playbackListener = null;
    }

    ShowSmallPlayerRunnable(PlaybackStatusListener playbackListener) {
        this.callback = null;
        this.playbackListener = playbackListener;
    }

    @Override
    public void run() {
        if (playbackListener != null) {
        playbackListener.owner.smallPlayerLayout.setVisibility(View.VISIBLE);
        playbackListener.owner.playerCallback.onPanelShown();
            return;
        }
        callback.fragment.smallPlayerLayout.setVisibility(View.VISIBLE);
        callback.fragment.playerListener.onPanelShown();
    }
}
