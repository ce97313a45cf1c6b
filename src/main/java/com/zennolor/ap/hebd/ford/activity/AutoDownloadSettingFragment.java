/*
 * Shows an on/off choice for automatic downloading, stores it in AppPreferences as 1 or 0, and
 * keeps two check icons matching it. A tap on a row goes through onClick, which writes the
 * preference, redraws the icons through updateCheckIcons and reports the new value with
 * sendAutoTakeoutSetting. Turning it off also calls cancelRecordings(false), and turning it on
 * schedules the auto-download job. Turning it on first needs Google Play services; without them
 * the stored value is left alone and checkPlayServices shows an error dialog instead. onCreateView
 * must run before any click, since it fills the view and manager fields the handlers use.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.ui.utility.HtmlDialogBuilder;
import com.zennolor.dokodemodiga.R;

public class AutoDownloadSettingFragment extends BaseFragment implements View.OnClickListener {

  private Activity activityRef = null;
  private int screenWidth = 0;
  private ImageView settingOnCheck = null;
  private ImageView settingOffCheck = null;
  private LinearLayout settingOnLayout = null;
  private LinearLayout settingOffLayout = null;
  private ForDigaApplication appInstance = null;
  private DownloadTaskManager downloadManager = null;
  /**
   * Non-null only while the local Play services error dialog is open; it keeps repeated taps from
   * stacking copies, and it is cleared by that dialog's button, by cancel, and in onStop.
   */
  private Dialog errorDialog = null;

  /**
   * The callback body is empty, so the outcome is not used here; onClick has already written the
   * local preference before this call.
   */
  private void setAutoDownload(boolean enable) {
    RequestManager.getInstance().sendAutoTakeoutSetting(enable, new RequestManager.AccountTaskCallback() {

      @Override
      public void onResult(int result, String errorCode, String errorMessage) {
      }
    });
  }

  /**
   * Hides both icons first, then shows one: the on icon for stored value 1, and the off icon for
   * any other value, so 0 or an unexpected value both show off.
   */
  private void updateCheckIcons() {
    settingOnCheck.setVisibility(View.GONE);
    settingOffCheck.setVisibility(View.GONE);

    if (AppPreferences.getAutoDownloadSetting() == 1) {
      settingOnCheck.setVisibility(View.VISIBLE);
    } else {
      settingOffCheck.setVisibility(View.VISIBLE);
    }
  }

  private void checkPlayServices() {
    GoogleApiAvailability api = GoogleApiAvailability.getInstance();
    // Same availability query as isPlayServicesAvailable, repeated here because the dialog choice
    // depends on the exact result code.
    int result = api.isGooglePlayServicesAvailable(activityRef);
    if (result != ConnectionResult.SUCCESS) {
      // A user-resolvable code gets the Play services error dialog, shown with request code 0.
      if (api.isUserResolvableError(result)) {
        Dialog dlg = api.getErrorDialog(activityRef, result, 0);
        dlg.show();
      } else {
        // Any other code shows a single local message dialog; while one is open, further taps show
        // nothing more.
        if (errorDialog == null) {
          HtmlDialogBuilder builder = new HtmlDialogBuilder(activityRef);
          builder.setHtmlContent(null, getString(R.string.error_google_play_service));
          builder.setPositiveAction(getString(R.string.ok), new Runnable() {
            @Override
            public void run() {
              errorDialog = null;
            }
          });
          builder.setOnCancelAction(new Runnable() {
            @Override
            public void run() {
              errorDialog = null;
            }
          });

          errorDialog = builder.create();
          errorDialog.show();
        }
      }
    }
  }

  public boolean isPlayServicesAvailable() {
    GoogleApiAvailability api = GoogleApiAvailability.getInstance();
    int result = api.isGooglePlayServicesAvailable(activityRef);
    if (result != ConnectionResult.SUCCESS) {

      return false;
    }
    return true;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.auto_download_setting_off_layout:
        // Acts only on a real change from on to off, so tapping the row that is already selected
        // sends no request and cancels nothing.
        if (AppPreferences.getAutoDownloadSetting() != 0) {
          AppPreferences.setAutoDownloadSetting(0);
          DownloadTaskManager.getInstance().cancelRecordings(false);
          updateCheckIcons();
          setAutoDownload(false);
        }
        break;

      case R.id.auto_download_setting_on_layout:
        if (AppPreferences.getAutoDownloadSetting() != 1) {
          // Enabling is refused without Play services: the preference keeps its old value, the
          // icons stay as they were, and only the error path runs.
          if (!isPlayServicesAvailable()) {
            checkPlayServices();
            return;
          }
          AppPreferences.setAutoDownloadSetting(1);
          updateCheckIcons();
          setAutoDownload(true);
          downloadManager.scheduleAutoDownloadJob();
        }
        break;

      default:
        break;
    }

  }

  @Override
  public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
    // Open slides the entering view from x = screenWidth to 0 in 200 ms; close slides the leaving
    // view from 0 out to screenWidth. Every other case falls back to the base animator.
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
    View view = inflater.inflate(R.layout.fragment_download_setting, container, false);
    activityRef = getActivity();
    appInstance = ForDigaApplication.getInstance();
    downloadManager = DownloadTaskManager.getInstance();
    // Container width at creation is the slide distance for onCreateAnimator; for a 1080-pixel
    // container the view starts at x = 1080, and a width of 0 gives no movement.
    screenWidth = container.getWidth();
    settingOffCheck = (ImageView) view.findViewById(R.id.auto_download_setting_off_check);
    settingOffCheck.setOnClickListener(this);
    settingOnCheck = (ImageView) view.findViewById(R.id.auto_download_setting_on_check);
    settingOnCheck.setOnClickListener(this);
    settingOffLayout = (LinearLayout) view.findViewById(R.id.auto_download_setting_off_layout);
    settingOffLayout.setOnClickListener(this);
    settingOnLayout = (LinearLayout) view.findViewById(R.id.auto_download_setting_on_layout);
    settingOnLayout.setOnClickListener(this);
    // Tablets may rotate freely; phones are locked to portrait while this screen is shown.
    if (appInstance.isTablet()) {
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    } else {
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // The icons show the stored value as soon as the view exists.
    updateCheckIcons();

    // Prepare initial focus
    view.setFocusableInTouchMode(true);
    // The root view needs focus to receive key events, which the back-key listener below relies
    // on.
    view.requestFocus();
    /* Set up hardware back key listener */
    view.setOnKeyListener(new View.OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Back is consumed and handled by goBack; the key-up and every other
        // key return false and pass on.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
              goBack();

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

    showTitle(getString(R.string.download_setting));
    hideFooter();
  }

  @Override
  public void onStop() {

    // Closing the open error dialog here keeps it from outliving the screen, and the null reset
    // lets checkPlayServices show a fresh one next time.
    if (errorDialog != null) {
      errorDialog.cancel();
      errorDialog = null;
    }
    // Puts back the recording title on the way out, since onStart replaced it with the
    // download-setting title.
    showTitle(getString(R.string.function_title_tv_record));
    super.onStop();
  }
}
