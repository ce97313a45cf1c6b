/*
 * Shows a settings screen where the user turns background play on or off and picks a background
 * play duration of 10, 30 or 60 minutes or none, storing each choice in AppPreferences.
 * onCreateView finds every row, check image and label, registers this fragment as their click
 * listener and calls refreshSelection. refreshSelection redraws the marks and enabled states from
 * the stored preferences, not from which view was tapped. onClick writes the new value and then
 * calls refreshSelection again, so the preferences are the single source of what the screen shows.
 * The screen also slides in and out horizontally by the container width and routes the back key to
 * goBack.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.dokodemodiga.R;

public class BackgroundPlaySettingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Horizontal slide offset in pixels, copied from the container width in onCreateView; while it
     * is still 0 the open and close animations move nothing.
     */
    private int slideDistance = 0;

    private ImageView settingOnCheck;
    private ImageView settingOffCheck;
    private LinearLayout settingOnLayout;
    private LinearLayout settingOffLayout;

    private ImageView duration10MinCheck;
    private ImageView duration30MinCheck;
    private ImageView duration60MinCheck;
    private ImageView durationNoneCheck;

    private TextView duration10MinText;
    private TextView duration30MinText;
    private TextView duration60MinText;
    private TextView durationNoneText;

    private LinearLayout duration10MinLayout;
    private LinearLayout duration30MinLayout;
    private LinearLayout duration60MinLayout;
    private LinearLayout durationNoneLayout;

    /**
     * Hides every check mark, then shows exactly one on/off mark and at most one duration mark,
     * based on the stored values. It relies on onCreateView having bound all the view fields
     * first, so it must not be called before the view exists.
     */
    private void refreshSelection() {
        settingOnCheck.setVisibility(View.GONE);
        settingOffCheck.setVisibility(View.GONE);

        duration10MinCheck.setVisibility(View.GONE);
        duration30MinCheck.setVisibility(View.GONE);
        duration60MinCheck.setVisibility(View.GONE);
        durationNoneCheck.setVisibility(View.GONE);

        // Background Play Setting on/off
        int backgroundPlaySetting = AppPreferences.getBackgroundPlaySetting();
        // Any stored value other than 1 counts as off, so an unexpected value such as 2 shows the
        // off mark.
        if (backgroundPlaySetting == 1) {
            settingOnCheck.setVisibility(View.VISIBLE);
        } else {
            settingOffCheck.setVisibility(View.VISIBLE);
        }

        // While background play is off, the duration rows are greyed and disabled, so Android does
        // not deliver their clicks; the stored duration is kept and its mark still shows, drawn
        // with the disabled icon.
        if (backgroundPlaySetting == 1) {
            duration10MinText.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.black));
            duration30MinText.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.black));
            duration60MinText.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.black));
            durationNoneText.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.black));
            duration10MinCheck.setImageResource(R.drawable.ic_check);
            duration10MinCheck.setImageResource(R.drawable.ic_check);
            duration30MinCheck.setImageResource(R.drawable.ic_check);
            duration60MinCheck.setImageResource(R.drawable.ic_check);
            durationNoneCheck.setImageResource(R.drawable.ic_check);
            duration10MinCheck.setEnabled(true);
            duration30MinCheck.setEnabled(true);
            duration60MinCheck.setEnabled(true);
            durationNoneCheck.setEnabled(true);
            duration10MinLayout.setEnabled(true);
            duration30MinLayout.setEnabled(true);
            duration60MinLayout.setEnabled(true);
            durationNoneLayout.setEnabled(true);
        } else {
            duration10MinText.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.setting_text_disabled));
            duration30MinText.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.setting_text_disabled));
            duration60MinText.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.setting_text_disabled));
            durationNoneText.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.setting_text_disabled));
            duration10MinCheck.setImageResource(R.drawable.ic_check_disable);
            duration10MinCheck.setImageResource(R.drawable.ic_check_disable);
            duration30MinCheck.setImageResource(R.drawable.ic_check_disable);
            duration60MinCheck.setImageResource(R.drawable.ic_check_disable);
            durationNoneCheck.setImageResource(R.drawable.ic_check_disable);
            duration10MinCheck.setEnabled(false);
            duration30MinCheck.setEnabled(false);
            duration60MinCheck.setEnabled(false);
            durationNoneCheck.setEnabled(false);
            duration10MinLayout.setEnabled(false);
            duration30MinLayout.setEnabled(false);
            duration60MinLayout.setEnabled(false);
            durationNoneLayout.setEnabled(false);
        }

        // Background Play Duration
        int backgroundPlayDuration = AppPreferences.getBackgroundPlayDuration();
        // A stored duration other than 10, 30, 60 or 0 leaves all four duration marks hidden.
        if (backgroundPlayDuration == 10) {
            duration10MinCheck.setVisibility(View.VISIBLE);
        } else if (backgroundPlayDuration == 30) {
            duration30MinCheck.setVisibility(View.VISIBLE);
        } else if (backgroundPlayDuration == 60) {
            duration60MinCheck.setVisibility(View.VISIBLE);
        } else if (backgroundPlayDuration == 0) {
            durationNoneCheck.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int newValue;

        // The check images are registered as click listeners too, but their ids are not among
        // these cases, so a tap on an image falls to default and changes nothing; only the row
        // layouts change settings.
        switch (v.getId()) {
            case R.id.background_play_setting_on_layout:
                newValue = 1;
                AppPreferences.setBackgroundPlaySetting(newValue);
                break;

            case R.id.background_play_setting_off_layout:
                newValue = 0;
                AppPreferences.setBackgroundPlaySetting(newValue);
                break;

            case R.id.background_play_duration_10min_layout:
                newValue = 10;
                AppPreferences.setBackgroundPlayDuration(newValue);
                break;

            case R.id.background_play_duration_30min_layout:
                newValue = 30;
                AppPreferences.setBackgroundPlayDuration(newValue);
                break;

            case R.id.background_play_duration_60min_layout:
                newValue = 60;
                AppPreferences.setBackgroundPlayDuration(newValue);
                break;

            case R.id.background_play_duration_none_layout:
                // None is stored as 0 in the duration preference, which is separate from the
                // on/off preference, where 0 also means off.
                newValue = 0;
                AppPreferences.setBackgroundPlayDuration(newValue);
                break;

            default:
                // Returning here skips refreshSelection, because nothing was written.
                return;
        }

        // Redraws from the preferences so the new choice takes effect at once; for example,
        // tapping the off row greys and disables the duration rows straight away.
        refreshSelection();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        // Opening slides the view from x = slideDistance to 0 over 200 ms, and closing slides it
        // back out. With a container 1080 px wide, x runs from 1080 to 0 on open and from 0 to
        // 1080 on close. Every other transition uses the default animator.
        if ((transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) && enter) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), "x", slideDistance, 0);
            animator.setDuration(200);
            return animator;
        }
        if ((transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) && !enter) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), "x", 0, slideDistance);
            animator.setDuration(200);
            return animator;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_background_play_setting, container, false);

        // The container is dereferenced without a null check, so this fragment must be added into
        // a container view. Its width is read at creation time and is 0 if the container has not
        // been laid out yet.
        slideDistance = container.getWidth();

        settingOffCheck = (ImageView) v.findViewById(R.id.background_play_setting_off_check);
        settingOffCheck.setOnClickListener(this);
        settingOnCheck = (ImageView) v.findViewById(R.id.background_play_setting_on_check);
        settingOnCheck.setOnClickListener(this);
        settingOffLayout = (LinearLayout) v.findViewById(R.id.background_play_setting_off_layout);
        settingOffLayout.setOnClickListener(this);
        settingOnLayout = (LinearLayout) v.findViewById(R.id.background_play_setting_on_layout);
        settingOnLayout.setOnClickListener(this);

        duration10MinCheck = (ImageView) v.findViewById(R.id.background_play_duration_10min_check);
        duration10MinCheck.setOnClickListener(this);
        duration30MinCheck = (ImageView) v.findViewById(R.id.background_play_duration_30min_check);
        duration30MinCheck.setOnClickListener(this);
        duration60MinCheck = (ImageView) v.findViewById(R.id.background_play_duration_60min_check);
        duration60MinCheck.setOnClickListener(this);
        durationNoneCheck = (ImageView) v.findViewById(R.id.background_play_duration_none_check);
        durationNoneCheck.setOnClickListener(this);
        duration10MinLayout = (LinearLayout) v.findViewById(R.id.background_play_duration_10min_layout);
        duration10MinLayout.setOnClickListener(this);
        duration30MinLayout = (LinearLayout) v.findViewById(R.id.background_play_duration_30min_layout);
        duration30MinLayout.setOnClickListener(this);
        duration60MinLayout = (LinearLayout) v.findViewById(R.id.background_play_duration_60min_layout);
        duration60MinLayout.setOnClickListener(this);
        durationNoneLayout = (LinearLayout) v.findViewById(R.id.background_play_duration_none_layout);
        durationNoneLayout.setOnClickListener(this);

        duration10MinText = (TextView) v.findViewById(R.id.background_play_duration_10min);
        duration30MinText = (TextView) v.findViewById(R.id.background_play_duration_30min);
        duration60MinText = (TextView) v.findViewById(R.id.background_play_duration_60min);
        durationNoneText = (TextView)v.findViewById(R.id.background_play_duration_none);

        // Tablets may rotate freely, while phones are locked to portrait when this screen is
        // created.
        if (ForDigaApplication.getInstance().isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        refreshSelection();

        // The root view must hold focus, or its key listener never receives the back key.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled. Returning true for back consumes the event, so
                // goBack does the navigation instead of the activity's default back handling; all
                // other keys return false and pass through.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        goBack();
                        return true;
                    default:
                        return false;
                }
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets this screen's title and hides the footer each time it becomes visible.
        showTitle(getString(R.string.background_play_setting));
        hideFooter();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sets the title back to the TV record function title when this screen stops.
        showTitle(getString(R.string.function_title_tv_record));
    }

}
