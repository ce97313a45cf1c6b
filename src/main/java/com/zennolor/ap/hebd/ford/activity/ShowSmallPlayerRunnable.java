package com.zennolor.ap.hebd.ford.activity;

import android.view.View;

/**
 * Posted to the main thread. It shows the small bar and reports it opened; playerListener must be
 * set.
 */
class ShowSmallPlayerRunnable implements Runnable
{
    final RendererStatusCallback callback;

    ShowSmallPlayerRunnable(RendererStatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.smallPlayerLayout.setVisibility(View.VISIBLE);
        callback.fragment.playerListener.onSmallPlayerOpened();
    }
}
