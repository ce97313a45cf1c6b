/*
 * Settings screen with four choice groups: playback start, auto-save, auto-reserve and download
 * quality. Each option is a clickable row with a check image, and each group shows a single check.
 * onCreateView binds the views, registers this fragment as the click listener and draws the stored
 * AppPreferences values through the update methods. onClick saves the new value and flips the
 * checks directly. The fragment slides horizontally by the container width, consumes touches,
 * sends the back key to goBack, and switches the title between onStart and onStop.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.dokodemodiga.R;

public class WallSettingFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout startByAppLayout;
    private LinearLayout startByDeviceLayout;
    private LinearLayout saveNoLayout;
    private LinearLayout saveAutoLayout;
    private LinearLayout reserveNoLayout;
    private LinearLayout reserveAutoLayout;
    private LinearLayout downloadQualityLayout;
    private LinearLayout downloadNormalLayout;
    private LinearLayout downloadCapacityLayout;

    private ImageView startByAppCheck;
    private ImageView startByDeviceCheck;
    private ImageView completeSaveAutoCheck;
    private ImageView completeSaveNoCheck;
    private ImageView recommendSaveAutoCheck;
    private ImageView recommendSaveNoCheck;
    private ImageView downloadQualityCheck;
    private ImageView downloadNormalCheck;
    private ImageView downloadCapacityCheck;

    /**
     * Container width taken in onCreateView. It is the start x of the enter slide and the end x of
     * the exit slide.
     */
    private int slideWidth = 0;

    private void updateStartSetting() {
        int startPlay = AppPreferences.getPlaybackPosition();
        // A stored value of 0 checks the app option. Any other value checks the device option.
        if (startPlay == 0) {
            startByAppCheck.setVisibility(View.VISIBLE);
            startByDeviceCheck.setVisibility(View.GONE);
        } else {
            startByAppCheck.setVisibility(View.GONE);
            startByDeviceCheck.setVisibility(View.VISIBLE);
        }
    }

    private void updateSaveSetting() {
        boolean autoSave = AppPreferences.isAutoSaveChannel();
        if (autoSave) {
            completeSaveAutoCheck.setVisibility(View.VISIBLE);
            completeSaveNoCheck.setVisibility(View.GONE);
        } else {
            completeSaveAutoCheck.setVisibility(View.GONE);
            completeSaveNoCheck.setVisibility(View.VISIBLE);
        }
    }

    private void updateReserveSetting() {
        boolean autoSave = AppPreferences.isAutoReserveContents();
        if (autoSave) {
            recommendSaveAutoCheck.setVisibility(View.VISIBLE);
            recommendSaveNoCheck.setVisibility(View.GONE);
        } else {
            recommendSaveAutoCheck.setVisibility(View.GONE);
            recommendSaveNoCheck.setVisibility(View.VISIBLE);
        }
    }

    private void updateDownloadSetting() {
        int quality = AppPreferences.getTakeoutQuality();
        // 0 checks quality and 1 checks normal. Any other stored value, including 2 or an
        // unexpected 5, checks capacity.
        switch (quality) {
            case 0:
                downloadQualityCheck.setVisibility(View.VISIBLE);
                downloadNormalCheck.setVisibility(View.GONE);
                downloadCapacityCheck.setVisibility(View.GONE);
                break;
            case 1:
                downloadQualityCheck.setVisibility(View.GONE);
                downloadNormalCheck.setVisibility(View.VISIBLE);
                downloadCapacityCheck.setVisibility(View.GONE);
                break;
            default:
                downloadQualityCheck.setVisibility(View.GONE);
                downloadNormalCheck.setVisibility(View.GONE);
                downloadCapacityCheck.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each case saves the preference and then sets the same visibilities the matching update
        // method would, so the screen matches without reading the value back. Ids not listed are
        // ignored.
        switch (v.getId()) {
            case R.id.start_by_app:
                AppPreferences.setPlaybackPosition(0);
                startByAppCheck.setVisibility(View.VISIBLE);
                startByDeviceCheck.setVisibility(View.GONE);
                break;
            case R.id.start_by_device:
                AppPreferences.setPlaybackPosition(1);
                startByAppCheck.setVisibility(View.GONE);
                startByDeviceCheck.setVisibility(View.VISIBLE);
                break;
            case R.id.save_auto:
                AppPreferences.setAutoSaveChannel(true);
                completeSaveAutoCheck.setVisibility(View.VISIBLE);
                completeSaveNoCheck.setVisibility(View.GONE);
                break;
            case R.id.save_no:
                AppPreferences.setAutoSaveChannel(false);
                completeSaveAutoCheck.setVisibility(View.GONE);
                completeSaveNoCheck.setVisibility(View.VISIBLE);
                break;
            case R.id.reserve_auto:
                AppPreferences.setAutoReserveContents(true);
                recommendSaveAutoCheck.setVisibility(View.VISIBLE);
                recommendSaveNoCheck.setVisibility(View.GONE);
                break;
            case R.id.reserve_no:
                AppPreferences.setAutoReserveContents(false);
                recommendSaveAutoCheck.setVisibility(View.GONE);
                recommendSaveNoCheck.setVisibility(View.VISIBLE);
                break;
            case R.id.download_quality:
                AppPreferences.setTakeoutQuality(0);
                downloadQualityCheck.setVisibility(View.VISIBLE);
                downloadNormalCheck.setVisibility(View.GONE);
                downloadCapacityCheck.setVisibility(View.GONE);
                break;
            case R.id.download_normal:
                AppPreferences.setTakeoutQuality(1);
                downloadQualityCheck.setVisibility(View.GONE);
                downloadNormalCheck.setVisibility(View.VISIBLE);
                downloadCapacityCheck.setVisibility(View.GONE);
                break;
            case R.id.download_capacity:
                AppPreferences.setTakeoutQuality(2);
                downloadQualityCheck.setVisibility(View.GONE);
                downloadNormalCheck.setVisibility(View.GONE);
                downloadCapacityCheck.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // An entering open slides from x equal to slideWidth to 0 over 200 ms, and an exiting
        // close does the reverse; for example, a 1080-pixel container moves 1080 to 0. Other cases
        // use the default animator.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                ObjectAnimator enterAnim = ObjectAnimator.ofFloat(getView(), "x", slideWidth, 0);
                enterAnim.setDuration(200);
                return enterAnim;
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (!enter) {
                ObjectAnimator exitAnim = ObjectAnimator.ofFloat(getView(), "x", 0, slideWidth);
                exitAnim.setDuration(200);
                return exitAnim;
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wal_setting, container, false);

        // The container must be non-null. Its width is 0 before layout, and then the slide does
        // not move.
        slideWidth = container.getWidth();

        // Returning true consumes every touch on the root, so none reach the views behind this
        // fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        startByAppCheck = (ImageView) view.findViewById(R.id.start_by_app_check);
        startByDeviceCheck = (ImageView) view.findViewById(R.id.start_by_device_check);
        completeSaveAutoCheck = (ImageView) view.findViewById(R.id.save_auto_check);
        completeSaveNoCheck = (ImageView) view.findViewById(R.id.save_no_check);
        recommendSaveAutoCheck = (ImageView) view.findViewById(R.id.reserve_auto_check);
        recommendSaveNoCheck = (ImageView) view.findViewById(R.id.reserve_no_check);
        downloadQualityCheck = (ImageView) view.findViewById(R.id.download_quality_check);
        downloadNormalCheck = (ImageView) view.findViewById(R.id.download_normal_check);
        downloadCapacityCheck = (ImageView) view.findViewById(R.id.download_capacity_check);

        startByAppLayout = (LinearLayout) view.findViewById(R.id.start_by_app);
        startByAppLayout.setOnClickListener(this);
        startByDeviceLayout = (LinearLayout) view.findViewById(R.id.start_by_device);
        startByDeviceLayout.setOnClickListener(this);
        saveAutoLayout = (LinearLayout) view.findViewById(R.id.save_auto);
        saveAutoLayout.setOnClickListener(this);
        saveNoLayout = (LinearLayout) view.findViewById(R.id.save_no);
        saveNoLayout.setOnClickListener(this);
        reserveAutoLayout = (LinearLayout) view.findViewById(R.id.reserve_auto);
        reserveAutoLayout.setOnClickListener(this);
        reserveNoLayout = (LinearLayout) view.findViewById(R.id.reserve_no);
        reserveNoLayout.setOnClickListener(this);
        downloadQualityLayout = (LinearLayout) view.findViewById(R.id.download_quality);
        downloadQualityLayout.setOnClickListener(this);
        downloadNormalLayout = (LinearLayout) view.findViewById(R.id.download_normal);
        downloadNormalLayout.setOnClickListener(this);
        downloadCapacityLayout = (LinearLayout) view.findViewById(R.id.download_capacity);
        downloadCapacityLayout.setOnClickListener(this);

        //orientation
        ForDigaApplication app = (ForDigaApplication)getActivity().getApplication();
        // Tablets follow the user's rotation and phones are locked to portrait. This is set on the
        // activity, so it stays after the fragment leaves.
        if (app.isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER );
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }

        // The checks are set from the stored preferences before the view is returned.
        updateDownloadSetting();
        updateReserveSetting();
        updateSaveSetting();
        updateStartSetting();

        // The root must be focusable and focused in touch mode for its key listener to receive the
        // back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so goBack runs once per press. Other keys and the
                // up event return false and pass on.
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
                    goBack();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sets this screen's title and hides the footer while the screen is started.
        showTitle(getString(R.string.watch_later_list));
        hideFooter();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the record title when the fragment stops. The footer is not shown again here.
        showTitle(getString(R.string.function_title_tv_record));
    }
}
