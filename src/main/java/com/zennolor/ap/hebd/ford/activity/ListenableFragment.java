/*
 * Provides a fragment base that slides its view horizontally on fragment open and close
 * transitions and passes page actions on to one registered PageListener. The listener is set
 * through onActionSelected, and each notify method forwards to the matching PageListener callback,
 * doing nothing while no listener is set.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.view.View;

public class ListenableFragment extends BaseFragment {

    /**
     * Holds at most one listener. A later onActionSelected call replaces the earlier one, and
     * passing null turns notifications off.
     */
    private PageListener listener = null;

    // Slides the view in on open and out on close along the x axis
    public Animator createSlideAnimator(int transit, boolean enter, int nextAnim, int displayWidth) {

        ObjectAnimator obAnim = null;

        // Only an entering view on open and an exiting view on close get the 100 ms slide; for a
        // display width of 1080 the entering view moves x from 1080 to 0. Every other case,
        // including an exiting view on open, falls through to the base class animator.
        switch (transit) {
            case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
                if (enter) {
                    obAnim = ObjectAnimator.ofFloat(getView(), "x", displayWidth, 0);
                    obAnim.setDuration(100);
                    return obAnim;
                }
                break;
            case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
                if (!enter) {
                    obAnim = ObjectAnimator.ofFloat(getView(), "x", 0, displayWidth);
                    obAnim.setDuration(100);
                    return obAnim;
                }
                break;
        }

        return super.onCreateAnimator(transit,enter,nextAnim);
    }

    public void onActionSelected(PageListener listener) {
        this.listener = listener;
    }

    public void notifyResult(String referId, String pairingType) {

        if (listener != null) {
            listener.onResult(referId, pairingType);
        }
    }

    public void notifyContinue() {

        if (listener != null) {
            listener.onContinue();
        }
    }

    public void notifyRetry() {

        if (listener != null) {
            listener.onRetry();
        }
    }

    public void notifyClose() {

        if (listener != null) {
            listener.onClose();
        }
    }

    public void notifyBack() {

        if (listener != null) {
            listener.onBack();
        }
    }

    public void notifySkip() {

        if (listener != null) {
            listener.onSkip();
        }
    }

    public interface PageListener {

        void onResult(String referId, String pairingType);

        void onContinue();

        void onRetry();

        void onClose();

        void onBack();

        void onSkip();

    }
}
