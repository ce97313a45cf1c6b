/*
 * Lets the user pick four EPG display options (text size, sub-channel display, touch-to-play and
 * ads) and stores each pick in AppPreferences right away. Each option has one clickable row and
 * one check icon per choice. onClick writes the preference for the tapped row and then calls that
 * option's update method, which reads the preference back and shows only the matching check.
 * onCreateView binds every row and icon and runs all four update methods, so the screen starts out
 * matching the stored values. onStart and onStop change and then restore the host's title, footer
 * and back key.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.dokodemodiga.R;

public class EpgSettingFragment extends BaseFragment implements View.OnClickListener {

  private LinearLayout textLargeLayout = null;
  private ImageView textLargeCheck = null;
  private LinearLayout textMediumLayout = null;
  private ImageView textMediumCheck = null;
  private LinearLayout textSmallLayout = null;
  private ImageView textSmallCheck = null;
  private LinearLayout subchannelOnLayout = null;
  private ImageView subchannelOnCheck = null;
  private LinearLayout subchannelOffLayout = null;
  private ImageView subchannelOffCheck = null;
  private LinearLayout touchPlayOnLayout = null;
  private ImageView touchPlayOnCheck = null;
  private LinearLayout touchPlayOffLayout = null;
  private ImageView touchPlayOffCheck = null;
  private LinearLayout adOnLayout = null;
  private ImageView adOnCheck = null;
  private LinearLayout adOffLayout = null;
  private ImageView adOffCheck = null;
  /**
   * Width of the container at creation, used as the slide distance in onCreateAnimator.
   */
  private int screenWidth = 0;

  /**
   * Every row saves even when its choice is already selected; the update call then re-reads the
   * preference, so the icons show what was stored, not what was tapped.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.large_text_layout:
        // Text size is kept as one of the strings LARGE, MEDIUM or SMALL; updateTextSizeView
        // compares against these same literals, so they must match exactly, including case.
        AppPreferences.setEpgTextSize("LARGE");
        updateTextSizeView();
        break;

      case R.id.medium_text_layout:
        AppPreferences.setEpgTextSize("MEDIUM");
        updateTextSizeView();
        break;

      case R.id.small_text_layout:
        AppPreferences.setEpgTextSize("SMALL");
        updateTextSizeView();
        break;

      case R.id.subchannel_setting_on_layout:
        AppPreferences.setEpgSubchDisplay(true);
        updateSubchannelView();
        break;

      case R.id.subchannel_setting_off_layout:
        AppPreferences.setEpgSubchDisplay(false);
        updateSubchannelView();
        break;

      case R.id.epg_setting_touch_play_on:
        AppPreferences.setEpgTouchPlay(true);
        updateTouchPlayView();
        break;

      case R.id.epg_setting_touch_play_off:
        AppPreferences.setEpgTouchPlay(false);
        updateTouchPlayView();
        break;

      case R.id.advertisement_setting_on_layout:
        AppPreferences.setEpgAdDisplay(true);
        updateAdView();
        break;

      case R.id.advertisement_setting_off_layout:
        AppPreferences.setEpgAdDisplay(false);
        updateAdView();
        break;
      default:
        break;
    }
  }

  /**
   * Calling equals on the literal keeps a null preference from throwing. Any value other than
   * LARGE or MEDIUM, including null or "large" in lower case, falls through to the small check.
   */
  private void updateTextSizeView() {
    String display_text_size = AppPreferences.getEpgTextSize();
    if ("LARGE".equals(display_text_size)) {
      textLargeCheck.setVisibility(View.VISIBLE);
      textMediumCheck.setVisibility(View.GONE);
      textSmallCheck.setVisibility(View.GONE);
    } else if ("MEDIUM".equals(display_text_size)) {
      textLargeCheck.setVisibility(View.GONE);
      textMediumCheck.setVisibility(View.VISIBLE);
      textSmallCheck.setVisibility(View.GONE);
    } else {
      // Every option ends with exactly one of its three checks visible, because each branch sets
      // all three.
      textLargeCheck.setVisibility(View.GONE);
      textMediumCheck.setVisibility(View.GONE);
      textSmallCheck.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Two-way toggle: exactly one of the on/off checks is visible, chosen by the stored boolean.
   */
  private void updateSubchannelView() {
    boolean isDisplay = AppPreferences.isEpgSubchDisplay();
    if (isDisplay) {
      subchannelOnCheck.setVisibility(View.VISIBLE);
      subchannelOffCheck.setVisibility(View.GONE);
    } else {
      subchannelOnCheck.setVisibility(View.GONE);
      subchannelOffCheck.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Same on/off pattern for touch-to-play; the on check shows when the preference is true.
   */
  private void updateTouchPlayView() {
    boolean playTouch = AppPreferences.isEpgTouchPlay();
    if (playTouch) {
      touchPlayOnCheck.setVisibility(View.VISIBLE);
      touchPlayOffCheck.setVisibility(View.GONE);
    } else {
      touchPlayOnCheck.setVisibility(View.GONE);
      touchPlayOffCheck.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Same on/off pattern for the ad setting.
   */
  private void updateAdView() {
    boolean isDisplayAd = AppPreferences.isEpgAdDisplay();
    if (isDisplayAd) {
      adOnCheck.setVisibility(View.VISIBLE);
      adOffCheck.setVisibility(View.GONE);
    } else {
      adOnCheck.setVisibility(View.GONE);
      adOffCheck.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
    // Open slides the entering view from x = screenWidth to 0 over 200 ms; close slides the
    // leaving view from 0 out to screenWidth. Enter-on-close, exit-on-open and other transit
    // values use the base class animator.
    if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
      if (enter) {
        ObjectAnimator inAnimator = ObjectAnimator.ofFloat(getView(), "x", screenWidth, 0.0f);
        inAnimator.setDuration(200);
        return inAnimator;
      }

    }
    if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
      if (!enter) {
        ObjectAnimator inAnimator = ObjectAnimator.ofFloat(getView(), "x", 0.0f, screenWidth);
        inAnimator.setDuration(200);

        return inAnimator;
      }

    }
    return super.onCreateAnimator(transit, enter, nextAnim);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_epg_setting, container, false);
    // The width is read once, here; a container of width 0 at this point gives a zero-distance
    // slide.
    screenWidth = container.getWidth();
    // Check icons are only shown or hidden and get no listener; the layout rows take the clicks,
    // so a tap anywhere on a row reaches onClick.
    textLargeCheck = (ImageView) view.findViewById(R.id.large_text_check);
    textLargeLayout = (LinearLayout) view.findViewById(R.id.large_text_layout);
    textLargeLayout.setOnClickListener(this);
    textMediumCheck = (ImageView) view.findViewById(R.id.medium_text_check);
    textMediumLayout = (LinearLayout) view.findViewById(R.id.medium_text_layout);
    textMediumLayout.setOnClickListener(this);
    textSmallCheck = (ImageView) view.findViewById(R.id.small_text_check);
    textSmallLayout = (LinearLayout) view.findViewById(R.id.small_text_layout);
    textSmallLayout.setOnClickListener(this);
    subchannelOnCheck = (ImageView) view.findViewById(R.id.subchannel_setting_on_check);
    subchannelOffCheck = (ImageView) view.findViewById(R.id.subchannel_setting_off_check);
    subchannelOnLayout = (LinearLayout) view.findViewById(R.id.subchannel_setting_on_layout);
    subchannelOnLayout.setOnClickListener(this);
    subchannelOffLayout = (LinearLayout) view.findViewById(R.id.subchannel_setting_off_layout);
    subchannelOffLayout.setOnClickListener(this);
    touchPlayOnCheck = (ImageView) view.findViewById(R.id.epg_setting_touch_play_on_check);
    touchPlayOffCheck = (ImageView) view.findViewById(R.id.epg_setting_touch_play_off_check);
    touchPlayOnLayout = (LinearLayout) view.findViewById(R.id.epg_setting_touch_play_on);
    touchPlayOnLayout.setOnClickListener(this);
    touchPlayOffLayout = (LinearLayout) view.findViewById(R.id.epg_setting_touch_play_off);
    touchPlayOffLayout.setOnClickListener(this);
    adOnCheck = (ImageView) view.findViewById(R.id.advertisement_setting_on_check);
    adOffCheck = (ImageView) view.findViewById(R.id.advertisement_setting_off_check);
    adOnLayout = (LinearLayout) view.findViewById(R.id.advertisement_setting_on_layout);
    adOnLayout.setOnClickListener(this);
    adOffLayout = (LinearLayout) view.findViewById(R.id.advertisement_setting_off_layout);
    adOffLayout.setOnClickListener(this);

    // All four groups are drawn from stored values before the view is returned, so no check is
    // left in its layout default.
    updateTextSizeView();
    updateSubchannelView();
    updateTouchPlayView();
    updateAdView();

    // Prepare initial focus
    view.setFocusableInTouchMode(true);
    // Focus on the root view lets it receive the Back key through the listener set below.
    view.requestFocus();

    /* Set up hardware back key listener */
    view.setOnKeyListener(new View.OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back is handled on key-down by popping this fragment off the back stack and consuming
        // the event; the key-up and every other key return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
              getFragmentManager().popBackStack();
              return true;

            default:
              return false;
          }
        }
        return false;
      }
    });

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    // On entry the host shows the TV-guide title, hides its footer and shows its back key.
    showTitle(getString(R.string.function_title_tv_guide));
    hideFooter();
    showBackKey();

  }

  @Override
  public void onStop() {
    super.onStop();
    // Undoes each change made in onStart: the settings title returns, the back key is hidden and
    // the footer is shown again.
    showTitle(getString(R.string.function_title_setting));
    hideBackKey();
    showFooter();
  }
}
