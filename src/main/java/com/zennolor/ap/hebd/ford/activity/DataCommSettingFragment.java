/*
 * A settings screen with five toggles, each mirroring a mobile-data flag in AppPreferences. Each
 * toggle reads its flag when the view is created and writes it on every change. The screen slides
 * in from the right on open and out on close, using the container width captured in onCreateView.
 * While attached it asks a host activity implementing Host to enable its bottom buttons, and it
 * disables them again on detach. onStart and onStop swap the title, footer and back key between
 * this screen and the general settings title. A hardware back press pops the fragment back stack.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.dokodemodiga.R;

public class DataCommSettingFragment extends com.zennolor.ap.hebd.ford.activity.BaseFragment {

    public interface Host {
        void setBottomButtonsEnabled(boolean visible);
    }

    private ToggleButton audioStreamingToggle;
    private ToggleButton audioDownloadToggle;

    private ToggleButton photoStreamingToggle;
    private ToggleButton photoDownloadToggle;

    private ToggleButton photoShareToggle;

    /**
     * Stays 0 until onCreateView stores the container width.
     */
    private int viewWidth = 0;
    private Host host = null;

    @Override
    public void goBack() {
        super.goBack();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null && activity instanceof Host) {
            host = (Host) activity;
            host.setBottomButtonsEnabled(true);
        }
    }

    /**
     * With a width of 720, opening moves x from 720 to 0 over 200 ms and closing from 0 to 720.
     * Other transitions and directions use the default.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "x", viewWidth, 0);
                anim.setDuration(200L);
                return anim;
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (!enter) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "x", 0, viewWidth);
                anim.setDuration(200L);
                return anim;
            }
        }

        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = (View) inflater.inflate(R.layout.fragment_datacomm_setting, container, false);

        audioStreamingToggle = (ToggleButton) v.findViewById(R.id.audio_streaming);
        audioStreamingToggle.setChecked(AppPreferences.isAudioStreamingMobile());
        audioStreamingToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
                AppPreferences.setAudioStreamingMobile(isChecked);
            }
        });

        audioDownloadToggle = (ToggleButton) v.findViewById(R.id.audio_download);
        audioDownloadToggle.setChecked(AppPreferences.isAudioDownloadMobile());
        audioDownloadToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
                AppPreferences.setAudioDownloadMobile(isChecked);
            }
        });

        // The photo_streaming, photo_download and photo_share toggles read and write the video
        // preferences.
        photoStreamingToggle = (ToggleButton) v.findViewById(R.id.photo_streaming);
        photoStreamingToggle.setChecked(AppPreferences.isVideoStreamingMobile());
        photoStreamingToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
                AppPreferences.setVideoStreamingMobile(isChecked);
            }
        });

        photoDownloadToggle = (ToggleButton) v.findViewById(R.id.photo_download);
        photoDownloadToggle.setChecked(AppPreferences.isVideoDownloadMobile());
        photoDownloadToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
                AppPreferences.setVideoDownloadMobile(isChecked);
            }
        });

        photoShareToggle = (ToggleButton) v.findViewById(R.id.photo_share);
        photoShareToggle.setChecked(AppPreferences.isVideoShareMobile());
        photoShareToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
                AppPreferences.setVideoShareMobile(isChecked);
            }
        });

        /* deal with the hardware back button */
        v.setFocusableInTouchMode(true);
        // The root view must hold focus to receive key events for the listener below.
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event of a back press is consumed; the up event and every other
                // key pass through.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }

                getFragmentManager().popBackStack();

                return true;
            }
        });

        // Reads container, so the fragment must be added with a parent view.
        this.viewWidth = container.getWidth();

        startPolling(getClass().getSimpleName());
        schedulePolling();

        return v;
    }

    @Override
    public void onDetach() {
        // Records the feature flags on the way out, after the toggles may have changed them.
        AnalyticsTracker.getInstance().trackFeatureFlags();
        if (host != null) {
            host.setBottomButtonsEnabled(false);
        }

        super.onDetach();

        // host is cleared after its buttons are disabled, so no callback reaches a detached
        // activity.
        host = null;

        resetPolling();
    }

    @Override
    public void onStart() {
        super.onStart();
        showTitle(getString(R.string.datacomm_title));
        hideFooter();
        showBackKey();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the general settings title and footer that onStart replaced.
        showTitle(getString(R.string.function_title_setting));
        showFooter();
        hideBackKey();
        cancelPolling();
    }

}
