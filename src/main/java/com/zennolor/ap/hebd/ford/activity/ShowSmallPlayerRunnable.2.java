package com.zennolor.ap.hebd.ford.activity;

import android.view.View;

/**
 * Run on the main thread; playerCallback must be non-null.
 */
class ShowSmallPlayerRunnable implements Runnable {
    final PlaybackStatusListener playbackListener;

    ShowSmallPlayerRunnable(PlaybackStatusListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    @Override
    public void run() {
        playbackListener.owner.smallPlayerLayout.setVisibility(View.VISIBLE);
        playbackListener.owner.playerCallback.onShowSmallPlayer();
    }
}
