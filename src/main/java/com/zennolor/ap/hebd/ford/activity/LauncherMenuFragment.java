/*
 * Holds the launcher's six shortcut buttons in a layout whose height starts at 0 and is driven
 * from outside, either set at once during a drag or animated to a target. Each button click
 * forwards to the host activity, which must implement LauncherMenuListener, and then records an
 * analytics event for that button. The listener is taken in onAttach and dropped in onDetach.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.dokodemodiga.R;

import java.util.EventListener;

public class LauncherMenuFragment extends BaseFragment
{
    /**
     * Callbacks for the six buttons; each fires once per click, before the matching analytics
     * event.
     */
    public interface LauncherMenuListener extends EventListener
    {
        void onEpgClicked();
        void onRecordClicked();
        void onPhotoListClicked();
        void onPhotoUploadClicked();
        void onMusicClicked();
        void onSettingClicked();
    }

    private Activity activity = null;
    private LauncherMenuListener listener = null;

    /**
     * Target of the latest animateHeight call; it is read when an animation ends, so an earlier
     * animation still running sees the newest target rather than its own.
     */
    private int targetHeight = 0;
    private LinearLayout menuLayout;
    private ImageView epgButton;
    private ImageView recordButton;
    private ImageView photoListButton;
    private ImageView photoUploadButton;
    private ImageView musicButton;
    private ImageView settingButton;

    /**
     * Animates the menu layout's height from startHeight to endHeight over 200 ms, writing the
     * layout params on every frame. When it ends with a target of 0 the activity's overlay turns
     * transparent; ending at any other height leaves the overlay as it is.
     */
    public void animateHeight(int startHeight, int endHeight)
    {
        targetHeight = endHeight;
        ValueAnimator va = ValueAnimator.ofInt(startHeight, endHeight);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // The animator was built with ofInt, so each animated value is an Integer.
                int newHeight = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = menuLayout.getLayoutParams();
                layoutParams.height = newHeight;
                menuLayout.setLayoutParams(layoutParams);
            }
        });
        va.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if(targetHeight == 0){
                    ((MainActivity)getActivity()).setOverlayBackgroundColor(Color.argb(0,0,0,0));
                }

            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
        va.setDuration(200);
        va.start();
    }

    /**
     * Sets the height at once without animation, replacing the layout params with new full-width
     * LinearLayout params, so other params from the layout file are not kept.
     */
    public void setMenuHeight(int height)
    {
        LinearLayout.LayoutParams fragmentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        menuLayout.setLayoutParams(fragmentLayoutParams);
    }

    @Override
    public void onAttach(Activity _activity)
    {
        super.onAttach(_activity);
        this.activity = _activity;
        // The cast runs before the instanceof check, so an activity that does not implement
        // LauncherMenuListener makes attach throw a ClassCastException.
        listener = (LauncherMenuListener) _activity;
        if (this.activity instanceof LauncherMenuListener)
        {
            listener = (LauncherMenuListener) this.activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        boolean isTablet = ForDigaApplication.getInstance().isTablet();

        // Phones and tablets use different layouts, which must both define every id looked up
        // below.
        int layoutId = isTablet ? R.layout.fragment_launcher_menu_tablet : R.layout.fragment_launcher_menu;

        View fragmentLayout = inflater.inflate(layoutId, container, false);
        menuLayout = (LinearLayout) fragmentLayout.findViewById(R.id.launcher_layout);
        epgButton = (ImageView) fragmentLayout.findViewById(R.id.epg_button);
        epgButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View _v)
            {
                listener.onEpgClicked();
                AnalyticsTracker.getInstance().trackLauncherEpg();
            }
        });
        recordButton = (ImageView) fragmentLayout.findViewById(R.id.record_program_button);
        recordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View _v)
            {
                listener.onRecordClicked();
                AnalyticsTracker.getInstance().trackLauncherRec();
            }
        });
        photoListButton = (ImageView) fragmentLayout.findViewById(R.id.photo_list_button);
        photoListButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View _v)
            {
                listener.onPhotoListClicked();
                AnalyticsTracker.getInstance().trackLauncherWatchPhoto();
            }
        });
        photoUploadButton = (ImageView) fragmentLayout.findViewById(R.id.photo_upload_button);
        photoUploadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View _v)
            {
                listener.onPhotoUploadClicked();
                AnalyticsTracker.getInstance().trackLauncherUploadPhoto();
            }
        });
        musicButton = (ImageView) fragmentLayout.findViewById(R.id.music_button);
        musicButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View _v)
            {
                listener.onMusicClicked();
                AnalyticsTracker.getInstance().trackLauncherMusic();
            }
        });
        settingButton = (ImageView) fragmentLayout.findViewById(R.id.setting_button);
        settingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View _v)
            {
                listener.onSettingClicked();
                AnalyticsTracker.getInstance().trackLauncherSetting();
            }
        });

        // The menu starts collapsed; only setMenuHeight or animateHeight give it a visible height.
        setMenuHeight(0);


        return fragmentLayout;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the detached activity is no longer referenced.
        listener = null;
    }
}
