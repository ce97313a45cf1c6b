package com.zennolor.ap.hebd.ford.activity;

import android.view.View;

/**
 * Posted to the main thread. It hides the small bar and reports it closed; playerListener must be
 * set.
 */
class HideSmallPlayerRunnable implements Runnable
{
    final RendererStatusCallback callback;

    HideSmallPlayerRunnable(RendererStatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {

        callback.fragment.smallPlayerLayout.setVisibility(View.GONE);
        callback.fragment.playerListener.onSmallPlayerClosed();
    }
}
