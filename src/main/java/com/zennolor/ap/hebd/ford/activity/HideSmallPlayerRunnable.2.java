package com.zennolor.ap.hebd.ford.activity;

import android.view.View;

/**
 * Run on the main thread; playerCallback must be non-null.
 */
class HideSmallPlayerRunnable implements Runnable {
    final PlaybackStatusListener playbackListener;

    HideSmallPlayerRunnable(PlaybackStatusListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    @Override
    public void run() {
        playbackListener.owner.smallPlayerLayout.setVisibility(View.GONE);
        playbackListener.owner.playerCallback.onHideSmallPlayer();
    }
}
