/*
 * Settings screen for music play quality and download quality, each with the choices "HIGH_RESO",
 * "CD" and "STANDARD" stored through AppPreferences. A click on a row writes the preference, then
 * redraws that group's check marks from the stored value. For non-premium users, overlays cover
 * both groups and open a premium dialog instead. The view slides in and out horizontally by the
 * container width. A host activity that implements SettingListener is told on attach and detach.
 * Polling starts in onCreateView, is cancelled in onStop and is reset in onDetach.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.util.UrlConstants;

/**
 * 音楽設定画面を管理するフラグメントクラスです。<br>
 *
 */
public class MusicSettingFragment extends BaseFragment implements View.OnClickListener {

   /** A application data */
   private ForDigaApplication app = null;

   /** A animation movement distance */
   private int slideWidth = 0;
   /**
    * Passed to isDebounceElapsed and updated only when a click is accepted, so rejected clicks do
    * not extend the wait.
    */
   private long lastClickTime = 0;

   //再生画質
   private ImageView playHighResoCheck;
   private LinearLayout playHighResoLayout;
   private ImageView playCdCheck;
   private LinearLayout playCdLayout;
   private ImageView playStandardCheck;
   private LinearLayout playStandardLayout;
   //ダウンロード画質
   private ImageView downloadHighResoCheck;
   private LinearLayout downloadHighResoLayout;
   private ImageView downloadCdCheck;
   private LinearLayout downloadCdLayout;
   private ImageView downloadStandardCheck;
   private LinearLayout downloadStandardLayout;

   /**
    * Non-null while the premium dialog is open, which stops a second tap from stacking another
    * dialog.
    */
   private AlertDialog premiumDialog = null;

   /** 外の画面と連携するためのインターフェース **/
   public interface SettingListener {

      /**
       * アタッチ/デタッチしたときに呼ばれる
       * @param hasAttached trueの場合アタッチ、falseの場合デタッチ
       */
      public void onEditModeChanged(boolean hasAttached);
   }

   /**
    * Set in onAttach only when the activity implements SettingListener, and cleared in onDetach
    * after it reports false.
    */
   private SettingListener listener = null;


   /**
    * Comparing on the literal side means a null preference does not throw. Any value other than
    * "HIGH_RESO" or "CD", including null, shows the standard check.
    */
   private void updatePlayQualityChecks() {
      String playQuality = AppPreferences.getAudioPlayQuality();
      if("HIGH_RESO".equals(playQuality)){
         playHighResoCheck.setVisibility(View.VISIBLE);
         playCdCheck.setVisibility(View.GONE);
         playStandardCheck.setVisibility(View.GONE);
      }else if("CD".equals(playQuality)){
         playHighResoCheck.setVisibility(View.GONE);
         playCdCheck.setVisibility(View.VISIBLE);
         playStandardCheck.setVisibility(View.GONE);
      }else{
         // デフォルト：STANDARD
         playHighResoCheck.setVisibility(View.GONE);
         playCdCheck.setVisibility(View.GONE);
         playStandardCheck.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Uses the same three-way rule as the play checks, but reads the download preference, so the
    * two groups are independent.
    */
   private void updateDownloadQualityChecks() {
      String downloadQuality = AppPreferences.getDownloadQuality();
      if("HIGH_RESO".equals(downloadQuality)){
         downloadHighResoCheck.setVisibility(View.VISIBLE);
         downloadCdCheck.setVisibility(View.GONE);
         downloadStandardCheck.setVisibility(View.GONE);
      }else if("CD".equals(downloadQuality)){
         downloadHighResoCheck.setVisibility(View.GONE);
         downloadCdCheck.setVisibility(View.VISIBLE);
         downloadStandardCheck.setVisibility(View.GONE);
      }else{
         // デフォルト：STANDARD
         downloadHighResoCheck.setVisibility(View.GONE);
         downloadCdCheck.setVisibility(View.GONE);
         downloadStandardCheck.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Returns early when a dialog is already shown.
    */
   private void showPremiumDialog(){
      if(premiumDialog != null){
         return;
      }
      LinearLayout inductionAlertView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_induction_premium_member, null);
      TextView message = (TextView)inductionAlertView.findViewById(R.id.induction_premium_member_message);
      message.setText(getString(R.string.induction_premium_member_for_favorite_function_overlay_tap));
      // Opens the premium description address with ACTION_VIEW, so a browser or another handler
      // shows it outside the app.
      inductionAlertView.findViewById(R.id.show_premium_discripiton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Uri uri = Uri.parse(UrlConstants.getPremiumDescriptionUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(intent);
         }
      });

      premiumDialog = new AlertDialog.Builder(getActivity())
            .setView(inductionAlertView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                  // dismiss() also triggers the dismiss listener below, which clears the field
                  // again and runs the pending-update check.
                  premiumDialog.dismiss();
                  premiumDialog = null;
               }
            }).setCancelable(false)
            .create();
      // Every way of closing the dialog runs this listener, including OK and the cancel in onStop.
      // notifyAction(11, false) is sent only when no update is pending, and the pending flag is
      // cleared every time.
      premiumDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dialog) {
            if(!hasPendingUpdate()){
               notifyAction(11,false);
            }
            setPendingUpdate(false);
            premiumDialog = null;
         }
      });
      premiumDialog.show();
   }

   /* (非 Javadoc)
    * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
    */
   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // The host is told about the attach immediately, before any view exists.
      if (activity instanceof SettingListener) {
         listener = (SettingListener) activity;
         listener.onEditModeChanged(true);
      }
   }

   @Override
   public void onClick(View v) {
      //連続クリック禁止
      if(isDebounceElapsed(lastClickTime)==false){
         // Clicks inside the debounce window are dropped without changing lastClickTime.
         return;
      }
      lastClickTime = System.currentTimeMillis();

      String quality;
      // Each row writes one preference key and redraws only its own group. The overlay ids share
      // one case because both open the same dialog.
      switch(v.getId()){
         case R.id.play_setting_high_reso_quality_layout:
            quality = "HIGH_RESO";
            AppPreferences.setAudioPlayQuality(quality);
            updatePlayQualityChecks();
            break;
         case R.id.play_setting_cd_quality_layout:
            quality = "CD";
            AppPreferences.setAudioPlayQuality(quality);
            updatePlayQualityChecks();
            break;
         case R.id.play_setting_standard_quality_layout:
            quality = "STANDARD";
            AppPreferences.setAudioPlayQuality(quality);
            updatePlayQualityChecks();
            break;
         case R.id.download_setting_high_reso_quality_layout:
            quality = "HIGH_RESO";
            AppPreferences.setDownloadQuality(quality);
            updateDownloadQualityChecks();
            break;
         case R.id.download_setting_cd_quality_layout:
            quality = "CD";
            AppPreferences.setDownloadQuality(quality);
            updateDownloadQualityChecks();
            break;
         case R.id.download_setting_standard_quality_layout:
            quality = "STANDARD";
            AppPreferences.setDownloadQuality(quality);
            updateDownloadQualityChecks();
            break;
         case R.id.premium_overlay_layout_music_play_tap_area:
         case R.id.premium_overlay_layout_music_download_tap_area:
            showPremiumDialog();
            break;
         default:
            break;
      }
   }

   /* (非 Javadoc)
    * @see android.support.v4.app.Fragment#onCreateAnimator(int, boolean, int)
    */
   @Override
   public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

      // On open, the entering view slides from x = slideWidth to 0 over 200 ms. On close, the
      // leaving view slides from 0 to slideWidth. Every other case uses the default animator.
      if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
         if (enter) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), "x", slideWidth, 0);
            animator.setDuration(200);
            return animator;
         }

      } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
         if (!enter) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), "x", 0, slideWidth);
            animator.setDuration(200);
            return animator;
         }
      }

      return super.onCreateAnimator(transit, enter, nextAnim);
   }

   /* (非 Javadoc)
    * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
    */
   @Override
   public View onCreateView(LayoutInflater inflater,
         ViewGroup container,
         Bundle savedInstanceState) {

      View v = inflater.inflate(R.layout.fragment_music_setting, container, false);

      // The width is read at inflate time. An unmeasured container has width 0, which gives a
      // slide with no distance.
      slideWidth = container.getWidth();
      app = (ForDigaApplication) getActivity().getApplication();

      if(app.isTablet()){
         getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
      }else{
         getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }

      //再生画質
      playHighResoCheck = (ImageView)v.findViewById(R.id.play_high_reso_quality_check);
      playHighResoLayout = (LinearLayout)v.findViewById(R.id.play_setting_high_reso_quality_layout);
      playHighResoLayout.setOnClickListener(this);
      playCdCheck = (ImageView)v.findViewById(R.id.play_cd_quality_check);
      playCdLayout = (LinearLayout)v.findViewById(R.id.play_setting_cd_quality_layout);
      playCdLayout.setOnClickListener(this);
      playStandardCheck = (ImageView)v.findViewById(R.id.play_standard_quality_check);
      playStandardLayout = (LinearLayout)v.findViewById(R.id.play_setting_standard_quality_layout);
      playStandardLayout.setOnClickListener(this);
      //ダウンロード画質
      downloadHighResoCheck = (ImageView)v.findViewById(R.id.download_high_reso_quality_check);
      downloadHighResoLayout = (LinearLayout)v.findViewById(R.id.download_setting_high_reso_quality_layout);
      downloadHighResoLayout.setOnClickListener(this);
      downloadCdCheck = (ImageView)v.findViewById(R.id.download_cd_quality_check);
      downloadCdLayout = (LinearLayout)v.findViewById(R.id.download_setting_cd_quality_layout);
      downloadCdLayout.setOnClickListener(this);
      downloadStandardCheck = (ImageView)v.findViewById(R.id.download_standard_quality_check);
      downloadStandardLayout = (LinearLayout)v.findViewById(R.id.download_setting_standard_quality_layout);
      downloadStandardLayout.setOnClickListener(this);

      boolean isPremiumUser = AppPreferences.isPremiumUser();
      // For non-premium users, the overlays are made visible and take the clicks, so taps open the
      // premium dialog instead of reaching the quality rows.
      if(!isPremiumUser) {
         //プレミアム会員以外の場合
         FrameLayout playPremiumOverlay = (FrameLayout) v.findViewById(R.id.premium_overlay_layout_music_play_tap_area);
         playPremiumOverlay.setVisibility(View.VISIBLE);
         playPremiumOverlay.setOnClickListener(this);

         FrameLayout downloadPremiumOverlay = (FrameLayout) v.findViewById(R.id.premium_overlay_layout_music_download_tap_area);
         downloadPremiumOverlay.setVisibility(View.VISIBLE);
         downloadPremiumOverlay.setOnClickListener(this);
      }

      // Show the selected qualities
      updatePlayQualityChecks();
      updateDownloadQualityChecks();

      // The root view takes focus so that its key listener receives the back key.
      v.setFocusableInTouchMode(true);
      v.requestFocus();
      v.setOnKeyListener(new View.OnKeyListener() {

         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down events are handled. The matching key-up returns false and passes on.
            if(event.getAction()!=KeyEvent.ACTION_DOWN){
               return false;
            }

            switch(keyCode){
               case KeyEvent.KEYCODE_BACK:
                  // Back is consumed here after calling popBackStack() on the fragment manager.
                  getFragmentManager().popBackStack();
                  return true;

               default:
                  return false;
            }
         }
      });

      // Polling starts each time the view is created, keyed by the class's simple name.
      startPolling(getClass().getSimpleName());
      schedulePolling();

      return v;
   }

   /* (非 Javadoc)
    * @see android.support.v4.app.Fragment#onDetach()
    */
   @Override
   public void onDetach() {
      // Reports the detach, drops the listener so it is not called twice, and then resets polling.
      super.onDetach();
      if (listener != null) {
         listener.onEditModeChanged(false);
         listener = null;
      }
      resetPolling();
   }

   /* (非 Javadoc)
    * @see android.support.v4.app.Fragment#onStart()
    */
   @Override
   public void onStart() {
      super.onStart();
      showTitle(getString(R.string.function_title_music));
      hideFooter();
      showBackKey();
   }

   /* (非 Javadoc)
    * @see android.support.v4.app.Fragment#onStop()
    */
   @Override
   public void onStop() {
      // Cancelling an open dialog runs its dismiss listener, so leaving the screen counts the same
      // as OK for the pending-update check.
      if(premiumDialog != null){
         premiumDialog.cancel();
         premiumDialog = null;
      }
      super.onStop();
      // This reverses onStart by restoring the settings title, footer and back-key state, and it
      // also stops polling.
      showTitle(getString(R.string.function_title_setting));
      showFooter();
      hideBackKey();
      cancelPolling();
   }

}
