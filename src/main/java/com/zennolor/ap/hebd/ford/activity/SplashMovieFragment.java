/*
 * Plays a splash video while a device connection check runs, then acts on whichever of the two
 * finishes last. onCreateView picks a video resource from orientation, tablet flag, decoder
 * capability and screen density. onStart starts playback and either reports a ready status to the
 * host activity or starts DeviceConnector initialization. The videoDone and resultReceived flags
 * make showErrorForStatus run only once both playback has ended (or failed) and the init callback
 * has arrived. That method forwards the status to the activity's Listener or opens a popup or
 * dialog, whose button callbacks come back here and choose the next status.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.google.android.exoplayer.MediaCodecUtil;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.ui.utility.AccessRestrictDialog;
import com.zennolor.ap.hebd.ford.ui.utility.DeviceConnector;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both dialog listener interfaces so that AccessRestrictDialog and
 * MessageDialogFragment can call back through the target fragment set in showErrorDialog and
 * showErrorPopup.
 */
public class SplashMovieFragment extends android.support.v4.app.Fragment implements AccessRestrictDialog.AccessRestrictListener, MessageDialogFragment.ButtonClickListener {

    private FrameLayout videoFrame;
    private VideoView videoView = null;
    private String videoUri = null;
    private DeviceConnector deviceConnector = null;
    /**
     * Last status from the init callback, or one set by a dialog button; it is the value passed to
     * listener.handleStatus.
     */
    private int statusCode;
    private ForDigaApplication app = null;
    private String errorMessage = null;
    private String errorCode = null;
    /**
     * Set by the completion or error listener, and set by the init callback; either may come
     * first, and showErrorForStatus runs only when both are true.
     */
    private boolean videoDone = false;
    private boolean resultReceived = false;

    /**
     * The host activity must implement this; onAttach throws otherwise.
     */
    public interface Listener {
        void handleStatus(int statusCode);
        void onSplashFinished();
        boolean isSplashAllowed();
        void onHideRequested();
    }
    private Listener listener = null;

    /**
     * The same object as this; used as the target fragment so the dialogs call back into this
     * instance.
     */
    private android.support.v4.app.Fragment self = this;

    // Tags of popup dialogs
    private static String offlineTag = "offline";
    private static String connectErrorTag = "connect_error";
    private static String noDeviceTag = "no_device";
    private static String loginErrorTag = "login_error";
    private static String maintenanceTag = "maintenance";

    /**
     * Passed to deviceConnector.initialize from onStart and again from onRelogin, so a retry
     * reports through the same path.
     */
    public DeviceConnector.InitCallback statusCallback = new DeviceConnector.InitCallback() {
        @Override
        public void onInitFinished(int status, String errorMessage, String errorCode) {

            // Drops the result once the fragment has no activity, since the dialogs and the
            // listener need one.
            if (isDetached() || SplashMovieFragment.this.getActivity() == null)
                return;

            resultReceived = true;
            statusCode = status;
            SplashMovieFragment.this.errorMessage = errorMessage;
            SplashMovieFragment.this.errorCode = errorCode;

            // If video is done, handle the result
            if(videoDone && resultReceived) {
                showErrorForStatus();
            }
        }
    };

    /**
     * Non-null while an access restrict dialog is open, which keeps it to at most one;
     * onDialogDismissed and onStop clear it.
     */
    private AccessRestrictDialog errorDialog = null;

    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Once true it is never reset here, so each fragment instance sends at most one screen report
     * however often the timer fires.
     */
    private boolean reported = false;

    /** Class for reporting splash screen.
     */
    public class ReportTask extends TimerTask {
        @Override
        public void run() {
            if (!reported) {
                // GA tracking
                AnalyticsTracker.getInstance().sendModeScreen(SplashMovieFragment.class.getSimpleName(), false, false);
                reported = true;
            }
        }
    }

    private void showErrorDialog(Bundle args) {
        // When a dialog is already open no second one is created, but the report timer is still
        // restarted.
        if(errorDialog==null){
            errorDialog = AccessRestrictDialog.newInstance(args);
            errorDialog.setTargetFragment(this.self, 0);
            errorDialog.show(getFragmentManager(), null);
        }
        startReportTimer();
    }

    /**
     * The dialog tag comes back as callTag in onDialogButton, which uses it to choose the next
     * status.
     */
    private void showErrorPopup(Bundle args, String tag) {
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setTargetFragment(this.self, 0);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), tag);
        startReportTimer();

        // GA tracking
        String label = args.getString(MessageDialogFragment.messageKey, null);
        // The popup message doubles as the analytics event label; popups without a message send no
        // event.
        if (label != null)
            AnalyticsTracker.getInstance().sendEventWithLabel(getString(R.string.ga_launch_error),
                    getString(R.string.error), label);
    }

    private void showErrorForStatus() {
        // Statuses 0, 1, 3, 5 and 6 go straight to the listener; 2, 7, 8 and 9 open a message
        // popup; 11, 12 and 13 open the access restrict dialog; -1 opens the connect error popup.
        // Any other value, such as 10, does nothing.
        switch (statusCode) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 6:

                listener.handleStatus(statusCode);

                break;
            case 2: // LOGIN_ERROR
            {
                Bundle args = new Bundle();
                args.putSerializable(MessageDialogFragment.titleKey, null);
                args.putSerializable(MessageDialogFragment.messageKey, errorMessage);
                args.putInt(MessageDialogFragment.typeKey, 1);
                showErrorPopup(args, loginErrorTag);
                break;
            }
            case 7: // MAINTENANCE
            {
                Bundle args = new Bundle();
                args.putSerializable(MessageDialogFragment.titleKey, null);
                args.putSerializable(MessageDialogFragment.messageKey, errorMessage);
                args.putInt(MessageDialogFragment.typeKey, 1);
                showErrorPopup(args, maintenanceTag);
                break;
            }
            case 8: // OFFLINE
            {
                Bundle args = new Bundle();
                args.putSerializable(MessageDialogFragment.titleKey, null);
                args.putSerializable(MessageDialogFragment.messageKey, errorMessage);
                args.putInt(MessageDialogFragment.typeKey, 1);
                showErrorPopup(args, offlineTag);
                break;
            }
            case 9: // NO_AVAILABLE_DEVICE
            {
                Bundle args = new Bundle();
                args.putSerializable(MessageDialogFragment.titleKey, null);
                args.putSerializable(MessageDialogFragment.messageKey, errorMessage);
                args.putInt(MessageDialogFragment.typeKey, 1);
                showErrorPopup(args, noDeviceTag);
                break;
            }
            case 11:
            {
                Bundle args = new Bundle();
                args.putBoolean("IS_SERVER_OVERLOADED", false);
                args.putString("ERROR_MSG", errorMessage);
                args.putString("ERROR_CODE", errorCode);
                showErrorDialog(args);
                break;
            }
            case 12: // SERVER_OVERLOAD
            {
                Bundle args = new Bundle();
                // Only status 12 sets the overload flag; 11 and 13 build the same bundle with
                // false.
                args.putBoolean("IS_SERVER_OVERLOADED", true);
                args.putString("ERROR_MSG", errorMessage);
                args.putString("ERROR_CODE", errorCode);
                showErrorDialog(args);
                break;
            }
            case 13:
            {
                Bundle args = new Bundle();
                args.putBoolean("IS_SERVER_OVERLOADED", false);
                args.putString("ERROR_MSG", errorMessage);
                args.putString("ERROR_CODE", errorCode);
                showErrorDialog(args);
                break;
            }
            case -1: // ERROR
            {
                // With a device already selected the app is paused before the connect error popup
                // appears.
                if(DeviceHistory.getSelectedDevice() != null) {
                    app.pause();
                }

                Bundle args = new Bundle();
                args.putSerializable(MessageDialogFragment.titleKey, null);
                // Falls back to the mobile network error string when the callback gave no message.
                args.putSerializable(MessageDialogFragment.messageKey, (errorMessage != null) ? errorMessage : getString(R.string.error_message_mobile_network_err) );
                args.putInt(MessageDialogFragment.typeKey, 1);
                showErrorPopup(args, connectErrorTag);
                break;
            }
        }
    }

    @Override
    public void onUseOfflineMode() {
        app.pause();
        statusCode = 8;
        listener.handleStatus(statusCode);
    }

    @Override
    public void onDialogButton(String callTag, Dialog dialog, int which, Object tag) {
        if (which == Dialog.BUTTON_POSITIVE) {
            dialog.dismiss();
            // When OK button is clicked, next step changes depending on the dialog.
            if (callTag.equals(offlineTag)) {
                statusCode = 8;
            } else if (callTag.equals(connectErrorTag)) {

            } else if (callTag.equals(noDeviceTag)) {
                statusCode = 3;
            } else if (callTag.equals(loginErrorTag)) {

            } else if (callTag.equals(maintenanceTag)) {
                // With a selected device go offline, otherwise select the first usable device from history
                if (DeviceHistory.getSelectedDevice() != null) {
                    app.pause();
                    statusCode = 8;
                } else {
                    // Takes the first usable entry in history order; if none is usable nothing is
                    // selected, but status 3 is still reported.
                    ArrayList<DeviceSettings> settings = DeviceHistory.getHistoryList();
                    for (int i = 0; i < settings.size(); i++) {
                        if (settings.get(i).isUsable()) {
                            DeviceHistory.selectDevice(settings.get(i));
                            break;
                        }
                    }

                    statusCode = 3;
                }

            }
            listener.handleStatus(statusCode);
        }
        // When negative or neutral button is clicked, just close dialog.
        else if (which == Dialog.BUTTON_NEGATIVE || which == Dialog.BUTTON_NEUTRAL) {
            dialog.dismiss();
        }
    }

    @Override
    public void onSeeInformation() {
        if(listener!=null) listener.onHideRequested();
    }

    @Override
    public void onRelogin() {
        // resultReceived is already true here, so when the new result arrives showErrorForStatus
        // runs at once if the video has finished.
        deviceConnector.initialize(getActivity(), statusCallback);
    }

    @Override
    public void onDialogDismissed() {
        // Clearing this lets the next showErrorDialog create a fresh dialog.
        errorDialog = null;
    }

    // Scales the video view so that it fills the screen.
    public void adjustVideoSize() {
        // Measuring with UNSPECIFIED specs gives the view's own preferred size, which stands for
        // the video's size in the scale ratios below.
        videoView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        // getRealSize includes the area under system bars, so the full physical screen is used.
        display.getRealSize(screenSize);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;

        // On a phone in landscape, use the portrait dimensions of the screen.
        if(!ForDigaApplication.getInstance().isTablet() && ForDigaApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Swaps only when the reported size is wider than tall, so a size already in portrait
            // order is kept.
            if(screenSize.x > screenSize.y) {
                screenWidth = screenSize.y;
                screenHeight = screenSize.x;
            }
        }

        int videoWidth = videoView.getMeasuredWidth();
        int videoHeight = videoView.getMeasuredHeight();

        // Compute X and Y scale to decide how much to shrink/grow the video
        float xScale = screenWidth/(float)videoWidth;
        float yScale = screenHeight/(float)videoHeight;

        // Get the "LayoutParams" object associated with the video_view
        ViewGroup.LayoutParams params = videoView.getLayoutParams();

        // Stretch the side with the larger scale to the screen size.
        if(xScale > yScale) {
            params.width = screenWidth;
        }else{
            params.height = screenHeight;
        }
        videoView.setLayoutParams(params);
    }

    public void startReportTimer() {
        releaseTimer();
        // A daemon timer, so its thread does not keep the process alive.
        timer = new Timer(true);
        timerTask = new ReportTask();

        // First run after 2 seconds, then every 2 seconds until cancelled; ReportTask sends only
        // on its first run.
        timer.schedule(timerTask, 2000, 2000);
    }

    public void stopReportTimer() {
        // A cancelled Timer cannot schedule again; the field stays set here, and releaseTimer
        // (called first by startReportTimer) clears it.
        if(timer != null && timerTask != null) {
            timer.cancel();
            timer.purge();

            timerTask = null;
        }

    }

    public void releaseTimer() {
        if(timer != null) {
            stopReportTimer();

            timer = null;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and above this returns early and leaves the listener check to
        // onAttach(Context).
        if(Build.VERSION.SDK_INT >= 23) {
            return;
        }
        if (!(activity instanceof Listener)) {
            throw new UnsupportedOperationException("Listener is not Implementation.");
        }
        listener = (Listener) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement Listener fails here at attach time.
        if (!(context instanceof Listener)) {
            throw new UnsupportedOperationException("Listener is not Implementation.");
        }
        listener = (Listener) context;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_splash_movie, container, false);
        videoFrame = (FrameLayout)view.findViewById(R.id.video_frame);
        videoView = (VideoView) view.findViewById(R.id.video_view);
        // Kept off top at creation; onStart raises the video surface to the top once playback
        // starts.
        videoView.setZOrderOnTop(false);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                adjustVideoSize();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // When the host does not allow the splash, it is finished right away without
                // waiting for the init result.
                if (listener != null && !listener.isSplashAllowed()) {
                    listener.onSplashFinished();

                    return false;
                }

                // A playback error counts as the video being done, so the status is still acted
                // on.
                videoDone = true;
                if(videoDone && resultReceived) {
                    showErrorForStatus();
                }

                return false;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                if (listener != null && !listener.isSplashAllowed()) {
                    listener.onSplashFinished();

                    return;
                }

                videoDone = true;

                // Change to static image.
                videoFrame.removeAllViews();
                View imageView = SplashMovieFragment.this.getActivity().getLayoutInflater().inflate(R.layout.fragment_initialize, null);
                videoFrame.addView(imageView);

                if(videoDone && resultReceived) {
                    showErrorForStatus();
                }
            }
        });

        app = ForDigaApplication.getInstance();
        deviceConnector = DeviceConnector.getInstance();

        // Generate path of resource movie.
        boolean supportHighResolution = true;
        // Landscape tablets try a 3424x1926 video; every other case tries 1080x1920.
        if(ForDigaApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && ForDigaApplication.getInstance().isTablet()) {      // landscape and tablet
            try {
                // Android 5.0
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From API 21 the codec is asked about the exact size; below that the pixel
                    // count (3424 * 1926 = 6,594,624) is compared with the largest decodable H.264
                    // frame.
                    if (!MediaCodecUtil.isSizeSupportedV21("video/avc", false, 3424, 1926)) {
                        supportHighResolution = false;
                    }
                } else if ((3424 * 1926) > MediaCodecUtil.maxH264DecodableFrameSize()) {
                    supportHighResolution = false;
                }
            }
            catch (Exception e) {
                supportHighResolution = false;
            }

            // MDPI (160dpi) or less
            if (this.app.getDisplayMetrics().densityDpi <= 160) {
                supportHighResolution = false;
            }

            if (supportHighResolution) {
                // A raw resource URI built from the package name; onStart parses it into a Uri.
                videoUri = "android.resource://" + ForDigaApplication.getInstance().getPackageName() + "/raw/" + "splash_movie_landscape_4k";
            } else {
                videoUri = "android.resource://" + ForDigaApplication.getInstance().getPackageName() + "/raw/" + "splash_movie_landscape";
            }
        } else {
            try {
                // Android 5.0
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (!MediaCodecUtil.isSizeSupportedV21("video/avc", false, 1080, 1920))
                        supportHighResolution = false;
                } else if ((1080 * 1920) > MediaCodecUtil.maxH264DecodableFrameSize()) {
                    supportHighResolution = false;
                }
            }
            catch(Exception e) {
                supportHighResolution = false;
            }

            if (supportHighResolution) {
                videoUri = "android.resource://" + ForDigaApplication.getInstance().getPackageName() + "/raw/" + "splash_movie_fullhd";
            } else {
                videoUri = "android.resource://" + ForDigaApplication.getInstance().getPackageName() + "/raw/" + "splash_movie_hd";
            }
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops and drops the report timer so no report runs after detach.
        releaseTimer();
    }

    @Override
    public void onStart(){
        super.onStart();

        // Start the splash movie.
        Uri uri = Uri.parse(videoUri);
        // Playback starts on every onStart using the URI chosen in onCreateView.
        videoView.setVideoURI(uri);
        videoView.start();
        videoView.setZOrderOnTop(true);

        // The video still plays when the splash is not allowed, but no connection check is
        // started.
        if (listener == null || listener.isSplashAllowed() == false)
            return;

        // When the connector is already ready, init is skipped and status 10 is reported;
        // resetting the flag makes the next start run init again.
        if (deviceConnector.getReady()) {
            statusCode = 10;	//NO_CHECK
            listener.handleStatus(statusCode);

            //Reset Ready flag
            deviceConnector.setReady(false);
        } else {
            deviceConnector.initialize(this.getActivity(), statusCallback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The timer is cancelled but kept; the next startReportTimer releases it before creating a
        // new one.
        stopReportTimer();

        if(errorDialog != null) {
            // Allowing state loss avoids an exception when the activity state may already be saved
            // during onStop.
            errorDialog.dismissAllowingStateLoss();
            errorDialog = null;
        }

    }
}
