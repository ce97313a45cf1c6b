package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.view.View;

/**
 * Holds a single PageListener. Every notify method does nothing while none is set.
 */
public class ListenableFragment extends BaseFragment {

    private PageListener listener14 = null;

    // Slides the view in on open and out on close along the x axis
    public Animator createSlideAnimator(int transit, boolean enter, int nextAnim, int displayWidth) {

        ObjectAnimator obAnim = null;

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

    /**
     * Replaces any earlier listener. Passing null silences all notifications.
     */
    public void onActionSelected(PageListener listener) {
        this.listener14 = listener;
    }

    public void notifyResult(String str, String type) {

        if (listener14 != null) {
            listener14.onResult(str, type);
        }
    }

    public void notifyContinue() {

        if (listener14 != null) {
            listener14.onContinue();
        }
    }

    public void notifyRetry() {

        if (listener14 != null) {
            listener14.onRetry();
        }
    }

    public void notifyClose() {

        if (listener14 != null) {
            listener14.onClose();
        }
    }

    public void notifyBack() {

        if (listener14 != null) {
            listener14.onBack();
        }
    }

    public void notifySkip() {

        if (listener14 != null) {
            listener14.onSkip();
        }
    }

    public interface PageListener {

        void onResult(String str, String type);

        void onContinue();

        void onRetry();

        void onClose();

        void onBack();

        void onSkip();

    }
}
