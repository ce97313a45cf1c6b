/*
 * Drives a remote renderer (through the RendererManager singleton) to show photos and videos taken
 * from a photo list or album list fragment, and reflects the renderer's state in this fragment's
 * controls. The host first hands over the list and the item with setContent; onCreateView then
 * binds the views, fills the labels with updateDisplay and starts the first playEntry through
 * loadListener. Play results, position reports, transport states and status updates (the status
 * ones through RendererStatusListener) change the shared fields playing, shouldPlay,
 * pendingResume, elapsedSeconds and rendererFlags, and any view work is posted to the main looper.
 * Photos move on with a one-shot Timer whose span comes from preferences, while videos move on
 * when the status listener sees the end of the video. The listeners are registered in onStart and
 * removed in onStop.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.ScrubSeekBar;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.dmc.DidlItemParser;
import com.zennolor.ap.hebd.ford.dlna.dmc.DmcMediaInfoRes;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.playback.RendererManager.PositionListener;
import com.zennolor.ap.hebd.ford.playback.RendererManager.ReleaseListener;
import com.zennolor.ap.hebd.ford.playback.RendererManager.ResultCallback;
import com.zennolor.ap.hebd.ford.playback.RendererManager.StateCallback;
import com.zennolor.ap.hebd.ford.playback.RendererManager.StatusListener;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoRendererPlayerFragment extends BaseFragment implements View.OnClickListener, MessageDialogFragment.ButtonClickListener {

    /**
     * Tag for the error dialog; onDialogButton compares against it so that only this dialog's
     * button stops playback and resets the renderer.
     */
    private static String dialogTag = "ERROR";

    /**
     * Implemented by the host activity and picked up in onAttach. onPhotoRendererClosed is raised
     * when the renderer reports no media or an automatic advance finds nothing to play.
     * removeDetailFragment receives the same flag that stopPlayback was given.
     */
    public interface PhotoRendererCallback {
        void onPhotoRendererClosed();
        void removeDetailFragment(boolean resetDevice);
        void onCastSessionStarted(Fragment previous, Object previousItem);
        void onPowerClick();
        void onPlayStateChanged(boolean playing);
    }

    /**
     * Stays null when the attached activity does not implement PhotoRendererCallback.
     */
    private PhotoRendererCallback callback;

    private ImageView powerButton = null;
    private ImageView back10Button = null;
    private ImageView skip30Button = null;
    private ImageView skipBackButton = null;
    private ImageView stopButton = null;
    /**
     * The views declared here without private are written directly by RendererStatusListener and
     * SeekResultListener, so renaming or hiding them breaks those classes.
     */
    ImageView pauseButton = null;
    private ImageView skipButton = null;
    private TextView programNameText = null;
    private TextView programDateText = null;
    private ConstraintLayout headerLayout = null;
    private TextView deviceTitleText = null;
    private TextView deviceNameText = null;
    TextView startTimeText = null;
    private TextView endTimeText = null;
    /**
     * During a scrub it shows where the renderer really is, and it is the base for the +/- offset
     * label while paused. Like positionSeekBar, its scale is in milliseconds.
     */
    SeekBar secondarySeekBar = null;
    /**
     * Progress and max are in milliseconds, while status updates report seconds, so writers
     * multiply by 1000.
     */
    ScrubSeekBar positionSeekBar = null;
    private SeekBar volumeSeekBar = null;
    private ImageView volumeSmallButton = null;
    private ImageView volumeBigButton = null;
    private FrameLayout loadingLayout = null;
    private FrameLayout loadingBackground = null;
    private TextView scrubTimeText = null;
    private ImageView castImage = null;

    private Guideline guideline1 = null;
    private Guideline guideline2 = null;
    private Guideline guideline3 = null;
    private Guideline guideline4 = null;
    private Guideline guideline5 = null;
    private Guideline guideline6 = null;

    /**
     * Parsed from string resources in onCreateView. On tablets, portrait uses the 4/1 pairs,
     * landscape uses 5/2 and any other orientation uses 3/0. Phones use Top/Bottom 0 in portrait
     * and 1 in landscape, and those are applied only in onConfigurationChanged.
     */
    private float guidePercentLeft0;
    private float guidePercentRight0;
    private float guidePercentLeft3;
    private float guidePercentRight3;
    private float guidePercentLeft1;
    private float guidePercentRight1;
    private float guidePercentLeft4;
    private float guidePercentRight4;
    private float guidePercentLeft2;
    private float guidePercentRight2;
    private float guidePercentLeft5;
    private float guidePercentRight5;
    private float guidePercentTop0;
    private float guidePercentBottom0;
    private float guidePercentTop1;
    private float guidePercentBottom1;

    private ImageView thumbnailImage = null;

    /**
     * Position in whole seconds and the base for every seek. Status updates overwrite it with the
     * reported progress, the scrub listener sets it to progress / 1000, and seekBy adds to it.
     */
    int elapsedSeconds = 0;
    /**
     * True between the start and end of a touch on the seek bar. While it is set, status updates
     * move the secondary bar so that the user's drag is not overwritten.
     */
    boolean scrubbing = false;
    /**
     * Last transport state seen for a video: status state 1 sets it true, and state 2 or 3 sets it
     * false. The video play/pause toggle reads it.
     */
    boolean playing = true;
    /**
     * What the user wants. For photos it decides whether the slideshow timer runs; at the end of a
     * video it decides between auto-advance and stopping on the play icon.
     */
    boolean shouldPlay = true;
    /**
     * Bit mask taken from the last successful play result. Bit 1 enables the seek controls in
     * updateButtonStates and bit 3 enables the volume controls in updateDisplay. It starts at 0,
     * so both stay disabled until a play succeeds.
     */
    private int rendererFlags = 0;

    /**
     * Same singleton that other methods reach with RendererManager.getInstance().
     */
    RendererManager playerManager = RendererManager.getInstance();

    /**
     * Holds at most one pending one-shot slideshow task; it is null when nothing is scheduled.
     */
    private Timer progressTimer = null;

    private final float disabledAlpha = 0.2f;
    private final float enabledAlpha = 1.0f;

    public static PhotoRendererPlayerFragment newInstance() {
        return new PhotoRendererPlayerFragment();
    }

    /**
     * Pause step for a playing video, used by the pause button and togglePlayPause. The reply goes
     * to the no-op callback, so the icon only changes when a later status update arrives.
     */
    private void unsubscribeEventListener() {
        RendererManager.getInstance().checkPlaybackState(null, emptyCommandCallback);
    }

    /**
     * Acts only while the renderer still holds this fragment's URI. Once it is ready,
     * refreshCallback hides the overlay that the play listeners showed.
     */
    private void resetRenderer() {
        if (playerManager.isCurrentUriDefault()) {
            RendererManager.getInstance().awaitReady(null, refreshCallback);
        }
    }

    /**
     * Swallows replies to commands whose result is not needed.
     */
    private ResultCallback emptyCommandCallback = new ResultCallback() {
        @Override
        public void onResult(Object... values) {

        }
    };

    /**
     * Pairs with showOverlay in the play listeners, and only acts when the host is MainActivity.
     */
    private ResultCallback refreshCallback = new ResultCallback() {
        @Override
        public void onResult(Object... values) {
            if (callback instanceof MainActivity) {
                ((MainActivity) callback).hideOverlay();
            }
        }
    };

    /**
     * Rebuilds the labels, the time bar, the volume state and the thumbnail from currentItem. It
     * is called at view creation and whenever a position report says the renderer still holds this
     * fragment's URI.
     */
    private void updateDisplay() {
        if (getActivity() == null) {
            return;
        } else if (isDetached()) {
            return;
        }

        Date primaryDate = null;

        DeviceSettings device = DeviceHistory.getRendererDevice();
        if (device != null) {
            deviceNameText.setText(device.dlnaDevice.getFriendlyName());
        }

        if (currentItem instanceof DownloadEntry) {
            DownloadEntry contentObject = (DownloadEntry) currentItem;

            // The shown date follows the list's sort order: 0 uses the start date and 1 uses the
            // end date. Any other order, or a list of another type, leaves primaryDate null, so
            // the labels keep their previous text.
            Fragment fragment = playlist;
            if (fragment instanceof PhotoListFragment) {
                if (AppPreferences.getPhotoSortOrder() != 0) {
                    if (AppPreferences.getPhotoSortOrder() == 1) {
                        primaryDate = ((DownloadEntry) currentItem).getContent().getEndDate();
                    }
                } else {
                    primaryDate = ((DownloadEntry) currentItem).getContent().getStartDate();
                }
            } else if (fragment instanceof PhotoAlbumContentListFragment) {
                if (AppPreferences.getAlbumContentsSortOrder() != 0) {
                    if (AppPreferences.getAlbumContentsSortOrder() == 1) {
                        primaryDate = ((DownloadEntry) currentItem).getContent().getEndDate();
                    }
                } else {
                    primaryDate = ((DownloadEntry) currentItem).getContent().getStartDate();
                }
            }

            if (primaryDate != null) {
                String program = AppUtils.formatRelativeDay(primaryDate);
                String time = AppUtils.formatTimeOfDay(primaryDate);
                programNameText.setText(program);
                programDateText.setText(time);
            }

            if (contentObject.getContent().isVideo()) {
                // The duration string is parsed to milliseconds and truncated to whole seconds,
                // and the bars are scaled back in milliseconds. For example, 90500 ms becomes 90
                // and then a max of 90000, which drops the sub-second part.
                int duration = AppUtils.parseDurationMs(contentObject.getContent().getResource(0).getDuration()) / 1000;

                startTimeText.setText(AppUtils.formatMillisHms(0));
                endTimeText.setText(AppUtils.formatMillisHms(duration * 1000));
                startTimeText.setVisibility(View.VISIBLE);
                endTimeText.setVisibility(View.VISIBLE);
                startTimeText.setAlpha(1.0f);
                endTimeText.setAlpha(1.0f);

                positionSeekBar.setProgress(0);
                positionSeekBar.setMax(duration * 1000);
                // The scrub listener is attached only for videos, so the bar of a photo never
                // seeks.
                positionSeekBar.setOnSeekBarChangeListener(scrubListener);
                positionSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.rendererplayer_seekbar));
                positionSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_d));
                positionSeekBar.setVisibility(View.VISIBLE);
                positionSeekBar.setEnabled(true);
                positionSeekBar.setAlpha(1.0f);

                // Uses the same scale as the main bar so that its progress can be compared against
                // it; it stays hidden until a drag starts.
                secondarySeekBar.setMax(duration * 1000);
                secondarySeekBar.setProgress(0);
                secondarySeekBar.setVisibility(View.GONE);
            } else if (contentObject.getContent().isImage()) {
                startTimeText.setVisibility(View.INVISIBLE);
                endTimeText.setVisibility(View.INVISIBLE);
                positionSeekBar.setVisibility(View.INVISIBLE);
                secondarySeekBar.setVisibility(View.INVISIBLE);
                back10Button.setEnabled(false);
                back10Button.setAlpha(0.2f);
                skip30Button.setEnabled(false);
                skip30Button.setAlpha(0.2f);
            }

            // Bit 3 of the flags from the last play result.
            boolean support_volume = (rendererFlags & (1 << 3)) != 0;
            if (!support_volume) {
                volumeSeekBar.setEnabled(false);
                volumeSeekBar.setAlpha(0.2f);
                volumeSmallButton.setEnabled(false);
                volumeSmallButton.setAlpha(0.2f);
                volumeBigButton.setEnabled(false);
                volumeBigButton.setAlpha(0.2f);
            } else {
                volumeSeekBar.setEnabled(true);
                volumeSeekBar.setAlpha(1.0f);
                volumeSmallButton.setEnabled(true);
                volumeSmallButton.setAlpha(1.0f);
                volumeBigButton.setEnabled(true);
                volumeBigButton.setAlpha(1.0f);
            }

            // Looks up the cached thumbnail by key. If it is missing and the content is not
            // complete, it tries the key with a "_TEMP" suffix, and it falls back to the bundled
            // placeholder bitmap. A null key goes straight to the placeholder.
            Bitmap thumbnail = null;
            String id = contentObject.getKey();
            if (id != null) {
                thumbnail = ImageCache.getInstance().getBitmap(id, "thumbnail");
                if (thumbnail == null) {
                    if (!contentObject.getContent().isComplete()) {
                        thumbnail = ImageCache.getInstance().getBitmap(id + "_TEMP", "thumbnail");
                    }
                }
            }

            if (thumbnail == null) {
                thumbnail = ImageCache.getInstance().loadResourceBitmap(R.drawable.image_thumbnail_image);
            }

            thumbnailImage.setImageBitmap(thumbnail);
        }
    }

    /**
     * Applies bit 1 of rendererFlags to the seek bar, the secondary bar and the 10 s / 30 s
     * buttons. It runs only for videos, after each successful play result has stored the flags.
     */
    private void updateButtonStates() {
        if ((currentItem instanceof DownloadEntry) && (((DownloadEntry) currentItem).getContent().isVideo())) {
            boolean can_seek = (rendererFlags & (1 << 1)) != 0;
            // Without seeking, the main bar stays visible as a read-only position display.
            if (!can_seek) {
                positionSeekBar.setEnabled(false);
                positionSeekBar.setVisibility(View.VISIBLE);
                secondarySeekBar.setEnabled(false);
                secondarySeekBar.setVisibility(View.INVISIBLE);
                back10Button.setEnabled(false);
                back10Button.setAlpha(0.2f);
                skip30Button.setEnabled(false);
                skip30Button.setAlpha(0.2f);
            } else {
                positionSeekBar.setEnabled(true);
                positionSeekBar.setVisibility(View.VISIBLE);
                secondarySeekBar.setEnabled(true);
                back10Button.setEnabled(true);
                back10Button.setAlpha(1.0f);
                skip30Button.setEnabled(true);
                skip30Button.setAlpha(1.0f);
            }

            // Skip buttons stay enabled regardless of the seek flag
            skipButton.setEnabled(true);
            skipButton.setAlpha(1.0f);
            skipBackButton.setEnabled(true);
            skipBackButton.setAlpha(1.0f);
        }
    }

    /**
     * Calling stopProgressTimer first keeps at most one timer alive. Preference 0 gives 5 s, 1
     * gives 10 s, 2 gives 15 s and anything else keeps 10 s, so span 2 schedules 15000 ms. The
     * task fires once; the next slide's PLAYING state starts a new timer.
     */
    private void startProgressTimer() {
        stopProgressTimer();

        progressTimer = new Timer();

        int sec = 10;

        switch (AppPreferences.getSlideshowSpan()) {
            case 0:
                sec = 5;
                break;
            case 1:
                sec = 10;
                break;
            case 2:
                sec = 15;
                break;
            default:
                break;
        }

        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread. The checks happen when it fires, and the advance
                // is then posted to the main thread because it touches views.
                if (getActivity() == null) {
                    return;
                } else if (isDetached()) {
                    return;
                } else if (!(currentItem instanceof DownloadEntry)) {
                    return;
                }

                postToMainThread(new Runnable() {
                    public void run() {
                        playAdjacent(true, false);
                    }
                });
            }
        }, sec * 1000);
    }

    /**
     * Does nothing when no timer exists. Nulling the field lets startProgressTimer and later calls
     * rely on the null state.
     */
    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }

    /**
     * Dims every seek-related control. positionListener uses it when the renderer is playing a URI
     * that is not this fragment's.
     */
    private void disableControls() {
        skip30Button.setEnabled(false);
        skip30Button.setAlpha(0.2f);
        back10Button.setEnabled(false);
        back10Button.setAlpha(0.2f);
        positionSeekBar.setEnabled(false);
        positionSeekBar.setAlpha(0.2f);
        startTimeText.setAlpha(0.2f);
        endTimeText.setAlpha(0.2f);
        secondarySeekBar.setEnabled(false);
    }

    /**
     * fromUser is never checked, so programmatic setProgress calls from status updates also show
     * and move the scrub label.
     */
    private SeekBar.OnSeekBarChangeListener scrubListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            scrubTimeText.setVisibility(View.VISIBLE);
            // Keeping elapsedSeconds in step is what lets onStopTrackingTouch seek with seekBy(0).
            // For example, progress 65400 gives 65.
            elapsedSeconds = progress / 1000;

            if (playing) {
                if (progress < 0) {
                    return;
                }
                scrubTimeText.setText(AppUtils.formatMillisHms(progress));
            } else {
                if (progress < 0) {
                    return;
                }
                // While paused, the label shows the offset from the position where the drag
                // started (copied into the secondary bar). For example, base 60000 and progress
                // 45000 give "-" plus the text for 15000.
                int base = secondarySeekBar.getProgress();
                int diff = progress - base;
                if (diff < 0) {
                    scrubTimeText.setText("-" + AppUtils.formatMillisHms(base - progress));
                } else {
                    scrubTimeText.setText("+" + AppUtils.formatMillisHms(diff));
                }
            }

            // Places the label over the thumb: the bar is taken to start at skipBackButton's x,
            // the thumb's share of the bar width is added, and half the label width is subtracted.
            // For example, a width of 800 with progress 30000 of 120000 adds 200 px.
            scrubTimeText.setTranslationX(skipBackButton.getX() + positionSeekBar.getWidth() * ((float) progress / seekBar.getMax()) - scrubTimeText.getWidth()/2);
        }

        // Swaps to the drag drawables and copies the starting point into the secondary bar, which
        // is then the +/- base and the live renderer position.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            scrubbing = true;
            positionSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar_progress));
            positionSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_d));
            secondarySeekBar.setProgress(seekBar.getProgress());
            secondarySeekBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks to the second that the last onProgressChanged stored, because a zero amount
            // leaves elapsedSeconds as it is.
            scrubbing = false;
            scrubTimeText.setVisibility(View.INVISIBLE);
            seekBy(0);
        }

    };

    /**
     * Adds the amount in seconds to elapsedSeconds and sends the result as a decimal string, so 40
     * with seekBy(30) sends "70". The loading overlay is hidden here only on an "error" reply;
     * otherwise the transport state callback hides it.
     */
    private void seekBy(int amount) {
        setLoadingVisible(true);
        elapsedSeconds += amount;
        RendererManager.getInstance().seekTo(Integer.toString(elapsedSeconds), null, new ResultCallback() {

            @Override
            public void onResult(final Object... values) {
                if ((values != null) && (values.length >= 1)) {
                    if ("error".equals(values[0])) {
                        setLoadingVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Callers pass only a source already checked as a DownloadEntry, because the cast here throws
     * for other types. The -1 and false arguments are fixed for every renderer error.
     */
    final void reportError(Object content, String error, String code) {
        AnalyticsTracker.getInstance().trackRendererPlayer((DownloadEntry) content, -1, false, error, code);
    }

    /**
     * Used by every callback that can arrive off the main thread before it touches views.
     */
    private void postToMainThread(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Status listener that holds this fragment. It is registered in onStart, removed in onStop,
     * and it removes itself on status error 7.
     */
    StatusListener mediaListener = new RendererStatusListener(this);

    /**
     * Set when the renderer is no longer showing this fragment's item: no media, a foreign URI, an
     * empty position report, or metadata that is neither image nor video. While it is set, the
     * pause button re-sends playEntry instead of toggling.
     */
    private boolean pendingResume = false;

    /**
     * Hides the loading overlay, stops the slideshow and resets the renderer before showing the
     * dialog. The target fragment lets the dialog report its button back to onDialogButton with
     * dialogTag.
     */
    private void showErrorDialog(final String title, final String msg) {
        if (getActivity() == null) {
            return;
        } else if (isDetached()) {
            return;
        }

        setLoadingVisible(false);
        stopProgressTimer();
        resetRenderer();

        Bundle arguments = new Bundle();
        arguments.putSerializable(MessageDialogFragment.titleKey, title);
        arguments.putSerializable(MessageDialogFragment.messageKey, msg);
        arguments.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        arguments.putInt(MessageDialogFragment.typeKey, 1);
        arguments.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setArguments(arguments);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getFragmentManager(), dialogTag);
    }

    /**
     * Shows the error dialog with no title.
     */
    void showError(String errorMessage) {
        if (getActivity() == null) {
            return;
        } else if (isDetached()) {
            return;
        }

        showErrorDialog(null, errorMessage);
    }

    /**
     * Handles the result of the first playEntry made from onCreateView. Each non-zero error shows
     * a message and reports an analytics code: 12 gives "6009", 4 "6003", 5/6 "6004", 2 "6005", 3
     * "6006", 7 "6007", 11 "6008", and anything else "9999".
     */
    private RendererManager.PlayCallback loadListener = new RendererManager.PlayCallback() {
        @Override
        public void onPlayResult(final Object source, final Object current, final int error, final int flags) {
            postToMainThread(new Runnable() {
                public void run() {
                    if(getActivity() == null) {
                        return;
                    } else if(isDetached()) {
                        return;
                    }
                    if (!(source instanceof DownloadEntry)) {
                        return;
                    }
                    if (error != 0) {
                        if (error == 12) {
                            showError(getString(R.string.renderer_error_network_err));
                            reportError(source, getString(R.string.renderer_error_network_err), "6009");
                        } else if (error == 4) {
                            showError(getString(R.string.renderer_error_not_support_contents));
                            reportError(source, getString(R.string.renderer_error_not_support_contents), "6003");
                        } else if ((error == 5) || (error == 6)) {
                            showError(error == 5 ? getString(R.string.renderer_error_no_network) : getString(R.string.renderer_error_no_contents));
                            reportError(source, error == 5 ? getString(R.string.renderer_error_no_network) : getString(R.string.renderer_error_no_contents), "6004");
                        } else if (error == 2) {
                            showError(getString(R.string.renderer_error_no_renderer));
                            reportError(source, getString(R.string.renderer_error_no_renderer), "6005");
                        } else if (error == 3) {
                            showError(getString(R.string.renderer_error_status_err));
                            reportError(source, getString(R.string.renderer_error_status_err), "6006");
                        } else if (error == 7) {
                            showError(getString(R.string.renderer_error_network_err));
                            reportError(source, getString(R.string.renderer_error_network_err), "6007");
                        } else if (error == 11) {
                            showError(getString(R.string.renderer_error_not_accept_command));
                            reportError(source, getString(R.string.renderer_error_not_accept_command), "6008");
                        } else {
                            showError(getString(R.string.renderer_error_status_err));
                            reportError(source, getString(R.string.renderer_error_status_err), "9999");
                        }
                        return;
                    }

                    // Stored before updateButtonStates, which reads it.
                    rendererFlags = flags;

                    DownloadEntry contentObject = (DownloadEntry) source;
                    if (contentObject.getContent().isVideo()) {
                        // Only videos start the event thread; photos advance by the slideshow
                        // timer.
                        RendererManager.getInstance().startDefaultEventThread();
                    }

                    updateButtonStates();

                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).showOverlay();
                    }
                }
            });
        }
    };

    /**
     * Handles every later playEntry, from selecting, skipping or re-sending an item. Unlike
     * loadListener, errors 12 and 13 show no dialog: the overlay is hidden and the slideshow timer
     * restarts from currentItem, which already points at the failed entry, so the slideshow moves
     * past it.
     */
    private RendererManager.PlayCallback playListener = new RendererManager.PlayCallback() {
        @Override
        public void onPlayResult(final Object source, final Object current, final int error, final int flags) {
            postToMainThread(new Runnable() {
                public void run() {
                    if(getActivity() == null) {
                        return;
                    } else if(isDetached()) {
                        return;
                    }
                    if (!(source instanceof DownloadEntry)) {
                        return;
                    }
                    if (error != 0) {
                        if ((error == 12) || (error == 13)) {
                            setLoadingVisible(false);
                            startProgressTimer();
                            return;
                        } else if (error == 4) {
                            showError(getString(R.string.renderer_error_not_support_contents));
                            reportError(source, getString(R.string.renderer_error_not_support_contents), "6003");
                        } else if ((error == 5) || (error == 6)) {
                            showError(error == 5 ? getString(R.string.renderer_error_no_network) : getString(R.string.renderer_error_no_contents));
                            reportError(source, error == 5 ? getString(R.string.renderer_error_no_network) : getString(R.string.renderer_error_no_contents), "6004");
                        } else if (error == 2) {
                            showError(getString(R.string.renderer_error_no_renderer));
                            reportError(source, getString(R.string.renderer_error_no_renderer), "6005");
                        } else if (error == 3) {
                            showError(getString(R.string.renderer_error_status_err));
                            reportError(source, getString(R.string.renderer_error_status_err), "6006");
                        } else if (error == 7) {
                            showError(getString(R.string.renderer_error_network_err));
                            reportError(source, getString(R.string.renderer_error_network_err), "6007");
                        } else if (error == 11) {
                            showError(getString(R.string.renderer_error_not_accept_command));
                            reportError(source, getString(R.string.renderer_error_not_accept_command), "6008");
                        } else {
                            showError(getString(R.string.renderer_error_status_err));
                            reportError(source, getString(R.string.renderer_error_status_err), "9999");
                        }
                        return;
                    }

                    rendererFlags = flags;

                    DownloadEntry contentObject = (DownloadEntry) source;
                    if (contentObject.getContent().isVideo()) {
                        RendererManager.getInstance().startDefaultEventThread();
                    }

                    updateButtonStates();

                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).showOverlay();
                    }
                }
            });
        }
    };

    /**
     * Each branch flushes delayedTaskRunner first, so only the newest state's deferred UI update
     * can still run. The delays are 3 s after STOPPED, 20 s after a transition timeout and 500 ms
     * after PLAYING or PAUSED_PLAYBACK.
     */
    private StateCallback transportStateListener = new StateCallback() {

        @Override
        public void onStateChange(String mode) {
            if ("STOPPED".equals(mode)) {
                stopProgressTimer();
                delayedTaskRunner.flushPending();
                // The delayed task posts again to the main thread because it updates views.
                delayedTaskRunner.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                } else if (isDetached()) {
                                    return;
                                }
                                positionSeekBar.setProgress(0);
                                startTimeText.setText(AppUtils.formatMillisHms(0));
                                setLoadingVisible(false);
                            }
                        });
                    }
                }, 3000);
            } else if ("TRANSITIONING_TIMEOUT".equals(mode)) {
                delayedTaskRunner.flushPending();
                delayedTaskRunner.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // No attachment check is needed here because setLoadingVisible
                                // does its own.
                                setLoadingVisible(false);
                            }
                        });
                    }
                }, 20000);
            } else if ("TRANSITIONING".equals(mode)) {
                delayedTaskRunner.flushPending();
                if (playerManager.isCurrentUriDefault()) {
                    // The spinner appears only while the renderer is transitioning this fragment's
                    // own URI.
                    setLoadingVisible(true);
                }
            } else if ("PLAYING".equals(mode)
                    || "PAUSED_PLAYBACK".equals(mode)) {
                delayedTaskRunner.flushPending();
                delayedTaskRunner.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingVisible(false);
                            }
                        });
                    }
                }, 500);
            } else if ("NO_MEDIA_PRESENT".equals(mode)) {
                // The renderer has nothing loaded, so the slideshow stops and the item is marked
                // for a fresh playEntry on the next pause-button press. The host is told before
                // the bar is reset.
                stopProgressTimer();
                resetRenderer();

                pendingResume = true;
                playing = false;
                shouldPlay = false;

                if (callback != null) {
                    callback.onPhotoRendererClosed();
                }

                delayedTaskRunner.flushPending();
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        } else if (isDetached()) {
                            return;
                        }
                        positionSeekBar.setProgress(0);
                        startTimeText.setText(AppUtils.formatMillisHms(0));
                        setLoadingVisible(false);
                    }
                });
            }

            // Runs in addition to the chain above, so PLAYING also gets the 500 ms overlay hide.
            // This is where each photo's slideshow countdown starts, and only when the renderer's
            // URI is this fragment's and the metadata parses as an image while shouldPlay is set.
            if (mode.equals("PLAYING")) {
                if (!playerManager.isCurrentUriDefault()) {
                    stopProgressTimer();
                    pendingResume = true;
                    shouldPlay = false;
                    return;
                }

                DmcMediaInfoRes mediaInfoRes = DlnaManager.getInstance().getDmcMediaInfo();

                // With no media info available, nothing changes and pendingResume keeps its value.
                if (mediaInfoRes != null) {
                    DidlItemParser parser = new DidlItemParser();
                    parser.parse(mediaInfoRes.getCurrentUriMetaData());
                    if (!(parser.isImage() || parser.isVideo())) {
                        stopProgressTimer();
                        pendingResume = true;
                        return;
                    }

                    if (parser.isImage()) {
                        if (shouldPlay) {
                            pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_pause));
                            startProgressTimer();
                        }
                    }
                    pendingResume = false;
                }
            }
        }
    };

    private ReleaseListener releaseListener = new ReleaseListener() {
        @Override
        public void onRelease() {
            StatusListener listener = mediaListener;
        }
    };

    /**
     * Shows or hides both loading frames. While they are shown, the five transport buttons stop
     * taking clicks; power, stop, header and cast stay clickable. It returns without effect once
     * the fragment is detached.
     */
    final void setLoadingVisible(boolean visible) {
        if(getActivity() == null) {
            return;
        } else if(isDetached()) {
            return;
        }
        if (visible) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingBackground.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.GONE);
            loadingBackground.setVisibility(View.GONE);
        }
        back10Button.setClickable(!visible);
        skip30Button.setClickable(!visible);
        pauseButton.setClickable(!visible);
        skipBackButton.setClickable(!visible);
        skipButton.setClickable(!visible);
    }

    /**
     * Requires currentItem to be a DownloadEntry and a selected device to exist. It stops the
     * event thread before the new play, and the result goes to loadListener.
     */
    private void loadCurrentItem() {
        pendingResume = false;
        playerManager.stopEventThread();
        setLoadingVisible(true);
        playerManager.playEntry((DownloadEntry) currentItem, DeviceHistory.getSelectedDevice().getDeviceIdentifier(), loadListener);
    }

    /**
     * Same as loadCurrentItem but reports through playListener, so errors 12 and 13 move the
     * slideshow on instead of showing a dialog.
     */
    private void playCurrentItem() {
        pendingResume = false;
        playerManager.stopEventThread();
        setLoadingVisible(true);
        playerManager.playEntry((DownloadEntry) currentItem, DeviceHistory.getSelectedDevice().getDeviceIdentifier(), playListener);
    }

    /**
     * If the renderer still holds this fragment's URI, only a readiness check is sent and its
     * reply is ignored; otherwise the item is played again from the start.
     */
    private void resumePlayback() {
        if (playerManager.isCurrentUriDefault()) {
            RendererManager.getInstance().checkRendererReady(null, emptyCommandCallback);
        } else {
            playCurrentItem();
        }
    }

    /**
     * Only PhotoListFragment and PhotoAlbumContentListFragment are walked; any other list leaves
     * selection and skipping with nothing to find.
     */
    private Fragment playlist = null;
    Object currentItem = null;

    /**
     * Must be called before the view is created, because onCreateView plays currentItem straight
     * away.
     */
    public void setContent(Fragment previous, Object previousItem) {
        playlist = previous;
        currentItem = previousItem;
    }

    /**
     * Looks through the list for the first unlocked DownloadEntry with the same content id and
     * plays that instance. If none matches, the loading overlay is hidden and the current item
     * keeps playing.
     */
    public void selectItem(Object item) {
        if (!(item instanceof DownloadEntry)) {
            return;
        }

        String targetContent = ((DownloadEntry) item).getContent().getId();

        Object newItem = null;

        setLoadingVisible(true);

        int count;
        Object current;
        DownloadEntry container;
        if (playlist instanceof PhotoListFragment) {
            count = ((PhotoListFragment) playlist).getItemCount();
            for(int pos = 0; pos < count; pos++) {
                current = ((PhotoListFragment)playlist).getItemAt(pos);
                if(current instanceof DownloadEntry) {
                    container = (DownloadEntry)current;
                    if(!container.getContent().isLocked()) {
                        if(container.getContent().getId().equals(targetContent)) {
                            newItem = current;
                            break;
                        }
                    }
                }
            }
        } else if (playlist instanceof PhotoAlbumContentListFragment) {
            count = ((PhotoAlbumContentListFragment) playlist).getContentCount();
            for (int pos = 0; pos < count; pos++) {
                current = ((PhotoAlbumContentListFragment) playlist).getItem(pos);
                if (current instanceof DownloadEntry) {
                    container = (DownloadEntry)current;
                    if(!container.getContent().isLocked()) {
                        if(container.getContent().getId().equals(targetContent)) {
                            newItem = current;
                            break;
                        }
                    }
                }
            }
        }

        if (newItem == null) {
            setLoadingVisible(false);
            return;
        }

        currentItem = newItem;

        playerManager.stopEventThread();
        stopProgressTimer();

        // Set so that a photo's PLAYING state starts the slideshow timer.
        shouldPlay = true;
        playerManager.playEntry((DownloadEntry) currentItem, DeviceHistory.getSelectedDevice().getDeviceIdentifier(), playListener);
    }

    /**
     * Moves to the next or previous entry and plays it. killAutoSkip is true for a user skip and
     * false for an automatic advance from the timer or the end of a video. If the current item is
     * not found (index -1) or the list is empty, the loop never runs and newItem stays null.
     */
    void playAdjacent(boolean forward, boolean killAutoSkip) {
        Object newItem = null;
        Object current;

        setLoadingVisible(true);
        // Saved so that a user skip past either end can put the flag back.
        Boolean pending = pendingResume;
        pendingResume = false;
        int position = -1;
        int count = 0;

        if(playlist instanceof PhotoListFragment) {
            position = ((PhotoListFragment) playlist).getSelectedIndexOf(currentItem);
            count = ((PhotoListFragment)playlist).getItemCount();
        } else if(playlist instanceof PhotoAlbumContentListFragment) {
            position = ((PhotoAlbumContentListFragment) playlist).indexOfPhoto(currentItem);
            count = ((PhotoAlbumContentListFragment)playlist).getContentCount();
        }

        // The walk steps once per pass and breaks only on a DownloadEntry that is neither locked
        // nor reports a playable resource; other entries and non-entries are passed over. For
        // example, with count 4 and position 1 going forward, 2 is tried, then 3, and so on.
        while((position >= 0) && (position < count)){
            if (forward) {
                position++;
            } else {
                position--;
            }
            // Stepping before the first item only puts back the saved flag and the overlay, even
            // for an automatic advance, so nothing closes.
            if(position < 0) {
                pendingResume = pending;
                setLoadingVisible(false);
                return;
            } else if(position >= count) {
                // Past the last item, an automatic advance ends the slideshow: the timer stops,
                // the icon shows play and, for a photo, the renderer is reset. A user skip only
                // puts back the saved flag.
                if(!killAutoSkip) {
                    stopProgressTimer();
                    shouldPlay = false;
                    pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_play));
                    if ((currentItem instanceof DownloadEntry) && (((DownloadEntry) currentItem).getContent().isImage())) {
                        resetRenderer();
                    }
                } else {
                    pendingResume = pending;
                }
            }
            if(playlist instanceof PhotoListFragment) {
                current = ((PhotoListFragment) playlist).getItemAt(position);
            } else if(playlist instanceof PhotoAlbumContentListFragment) {
                current = ((PhotoAlbumContentListFragment) playlist).getItem(position);
            } else {
                current = null;
            }

            newItem = current;

            if ((current instanceof DownloadEntry) && (((DownloadEntry) current).getContent().hasPlayableResource())) {
                continue;
            } else if (current instanceof DownloadEntry) {
                if (((DownloadEntry) current).getContent().isLocked()) {
                    continue;
                }
            } else {
                continue;
            }

            break;
        }

        // With nothing to play, an automatic advance ends in onPhotoRendererClosed. A user skip just leaves
        // the current item as it is.
        if (newItem == null) {
            setLoadingVisible(false);

            if(!killAutoSkip) {
                stopProgressTimer();
                if (callback != null) {
                    callback.onPhotoRendererClosed();
                }
            }

            return;
        }

        // Commits the new item, then stops the old event thread and timer before the play whose
        // PLAYING state restarts them.
        currentItem = newItem;

        playerManager.stopEventThread();
        stopProgressTimer();

        shouldPlay = true;
        playerManager.playEntry((DownloadEntry) currentItem, DeviceHistory.getSelectedDevice().getDeviceIdentifier(), playListener);
    }

    /**
     * A single timestamp shared by all debounced buttons, so a press on one button also holds back
     * the others. Power and stop are not debounced.
     */
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_power:
                if (callback != null) {
                    callback.onPowerClick();
                }
                break;
            // Leaves without resetting the renderer.
            case R.id.photo_renderer_player_header:
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                stopPlayback(false);
                break;
            case R.id.devicectl_pause_btn:
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // The renderer no longer has this fragment's item, so the press re-sends it with
                // playEntry instead of toggling.
                if (pendingResume) {
                    playerManager.getCurrentSource();
                    shouldPlay = true;
                    playCurrentItem();
                } else {
                    // For videos, shouldPlay records the request, and the icon follows later from
                    // status updates.
                    if ((currentItem instanceof DownloadEntry) && (((DownloadEntry) currentItem).getContent().isVideo())) {
                        if (playing) {
                            unsubscribeEventListener();
                            shouldPlay = false;
                        } else {
                            resumePlayback();
                            shouldPlay = true;
                        }
                    }
                    else if((currentItem instanceof DownloadEntry) && (((DownloadEntry) currentItem).getContent().isImage())) {
                        if(shouldPlay) {
                            stopProgressTimer();
                            shouldPlay = false;
                            pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_play));
                        } else {
                            startProgressTimer();
                            shouldPlay = true;
                            pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_pause));
                        }
                        if(callback != null) {
                            callback.onPlayStateChanged(shouldPlay);
                        }
                    }
                }
                break;
            case R.id.cast_img:
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // Playback is turned off in the application before the list and the item are
                // handed to the host.
                ForDigaApplication.getInstance().setPlaybackAllowed(false);
                if (callback != null) {
                    callback.onCastSessionStarted(playlist, currentItem);
                }
                break;
            case R.id.devicectl_30s_skip_btn:
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                seekBy(30);
                break;
            case R.id.devicectl_10s_back_btn:
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                seekBy(-10);
                break;
            case R.id.devicectl_skip_btn:
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                playAdjacent(true, true);
                break;
            case R.id.devicectl_skip_back_btn:
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();

                // Once at least 3 s into a video, skip-back returns to its start instead of going
                // to the previous item. For example, elapsed 7 calls seekBy(-7), which sends "0".
                if ((currentItem instanceof DownloadEntry) && (((DownloadEntry) currentItem).getContent().isVideo())) {
                    if(elapsedSeconds >= 3) {
                        seekBy(-1 * elapsedSeconds);
                        return;
                    }
                }
                playAdjacent(false, true);
                break;
            // The volume icons take clicks but do nothing; volume changes only through the seek
            // bar.
            case R.id.volume_small:
            case R.id.volume_big:
                break;
            case R.id.devicectl_stop_btn:
                stopPlayback(true);
                break;
            default:
                break;
        }
    }

    /**
     * With true, the slideshow stops and the renderer is reset first. In both cases the host is
     * asked to remove the fragment and receives the same flag.
     */
    public void stopPlayback(boolean resetRenderer) {
        if (resetRenderer) {
            stopProgressTimer();
            resetRenderer();
        }

        if (callback != null) {
            callback.removeDetailFragment(resetRenderer);
        }
    }

    /**
     * Entry point for outside callers. It matches the pause button except that it has no
     * pendingResume re-send and does not notify the host.
     */
    public void togglePlayPause() {
        if ((currentItem instanceof DownloadEntry) && (((DownloadEntry) currentItem).getContent().isVideo())) {
            if (playing) {
                unsubscribeEventListener();
                shouldPlay = false;
                return;
            }
            resumePlayback();
            shouldPlay = true;
            return;
        }
        if ((currentItem instanceof DownloadEntry) && (((DownloadEntry) currentItem).getContent().isImage())) {
            if (shouldPlay) {
                stopProgressTimer();
                shouldPlay = false;
                pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_play));
            } else {
                startProgressTimer();
                shouldPlay = true;
                pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_pause));
            }
        }
    }

    /**
     * Any button of the error dialog dismisses it and closes the player with a renderer reset.
     */
    @Override
    public void onDialogButton(String tag, Dialog dialog, int which, Object data) {
        if (tag.equals(dialogTag)) {
            dialog.dismiss();
            stopPlayback(true);
        }
    }

    /**
     * A host that does not implement the interface leaves callback null, and the callback is then
     * skipped wherever it is null-checked.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PhotoRendererCallback) {
            this.callback = (PhotoRendererCallback) activity;
        }
    }

    /**
     * Tablets swap guidelines 1–4 between the portrait and landscape pairs and leave other
     * orientations unchanged. Phones set guidelines 5 and 6 for landscape, and for anything else
     * they use the portrait pair.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (ForDigaApplication.getInstance().isTablet()) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                guideline1.setGuidelinePercent(guidePercentLeft4);
                guideline2.setGuidelinePercent(guidePercentRight4);
                guideline3.setGuidelinePercent(guidePercentLeft1);
                guideline4.setGuidelinePercent(guidePercentRight1);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                guideline1.setGuidelinePercent(guidePercentLeft5);
                guideline2.setGuidelinePercent(guidePercentRight5);
                guideline3.setGuidelinePercent(guidePercentLeft2);
                guideline4.setGuidelinePercent(guidePercentRight2);
            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                guideline5.setGuidelinePercent(guidePercentTop1);
                guideline6.setGuidelinePercent(guidePercentBottom1);
            } else {
                guideline5.setGuidelinePercent(guidePercentTop0);
                guideline6.setGuidelinePercent(guidePercentBottom0);
            }
        }
    }

    /**
     * The order matters: every view is bound before updateDisplay and loadCurrentItem, because
     * play results may arrive and touch them. currentItem must already be set through setContent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from XML are not applied.
        View view = inflater.inflate(R.layout.fragment_photo_renderer_play, null);
        powerButton = (ImageView) view.findViewById(R.id.button_power);
        powerButton.setOnClickListener(this);

        DeviceSettings renderer = DeviceHistory.getRendererDevice();
        if (renderer != null) {
            renderer.touchLastUsed();
        }

        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(ForDigaApplication.getInstance().getApplicationContext(), R.drawable.btn_cast_close));
        DrawableCompat.setTint(drawable, ContextCompat.getColor(ForDigaApplication.getInstance().getApplicationContext(), R.color.white));
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        ((ImageView) view.findViewById(R.id.devicectl_return_btn)).setImageDrawable(drawable);

        headerLayout = (ConstraintLayout) view.findViewById(R.id.photo_renderer_player_header);
        headerLayout.setOnClickListener(this);

        back10Button = (ImageView) view.findViewById(R.id.devicectl_10s_back_btn);
        back10Button.setOnClickListener(this);

        skip30Button = (ImageView) view.findViewById(R.id.devicectl_30s_skip_btn);
        skip30Button.setOnClickListener(this);

        skipBackButton = (ImageView) view.findViewById(R.id.devicectl_skip_back_btn);
        skipBackButton.setOnClickListener(this);

        stopButton = (ImageView) view.findViewById(R.id.devicectl_stop_btn);
        stopButton.setOnClickListener(this);

        pauseButton = (ImageView) view.findViewById(R.id.devicectl_pause_btn);
        pauseButton.setOnClickListener(this);
        // The icon follows shouldPlay, which lives on the fragment and so outlasts a recreated
        // view.
        if (shouldPlay) {
            pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_pause));
        } else {
            pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_play));
        }

        skipButton = (ImageView) view.findViewById(R.id.devicectl_skip_btn);
        skipButton.setOnClickListener(this);

        castImage = (ImageView) view.findViewById(R.id.cast_img);
        castImage.setOnClickListener(this);
        // The cast button and the device labels start hidden.
        castImage.setVisibility(View.INVISIBLE);

        programNameText = (TextView) view.findViewById(R.id.devicectl_program_name_text);
        programDateText = (TextView) view.findViewById(R.id.devicectl_program_date_text);

        deviceTitleText = (TextView) view.findViewById(R.id.devicectl_device_title_text);
        deviceTitleText.setVisibility(View.INVISIBLE);

        deviceNameText = (TextView) view.findViewById(R.id.devicectl_device_name_text);
        deviceNameText.setVisibility(View.INVISIBLE);

        startTimeText = (TextView) view.findViewById(R.id.devicectl_start_time_text);
        endTimeText = (TextView) view.findViewById(R.id.devicectl_end_time_text);

        thumbnailImage = (ImageView) view.findViewById(R.id.thumbnail);

        scrubTimeText = (TextView) view.findViewById(R.id.scrub_time);
        positionSeekBar = (ScrubSeekBar) view.findViewById(R.id.devicectl_program_position_seekbar);

        volumeSeekBar = (SeekBar) view.findViewById(R.id.player_volumebar);
        // Every progress change, including programmatic ones, is sent as a decimal string with no
        // reply handling.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                playerManager.setVolumeLevel(String.valueOf(progress), null, null);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        volumeSmallButton = (ImageView) view.findViewById(R.id.volume_small);
        volumeSmallButton.setOnClickListener(this);
        volumeBigButton = (ImageView) view.findViewById(R.id.volume_big);
        volumeBigButton.setOnClickListener(this);

        secondarySeekBar = (SeekBar) view.findViewById(R.id.devicectl_program_position_seekbar_secondary);

        loadingBackground = (FrameLayout) view.findViewById(R.id.devicectl_loading_background);
        loadingLayout = (FrameLayout) view.findViewById(R.id.devicectl_loading);

        guideline5 = (Guideline) view.findViewById(R.id.guideline5);
        guideline6 = (Guideline) view.findViewById(R.id.guideline6);

        // Float.parseFloat throws if any of these resources is not numeric text.
        guidePercentTop0 = Float.parseFloat(getString(R.string.guide_percent_top_0));
        guidePercentBottom0 = Float.parseFloat(getString(R.string.guide_percent_bottom_0));
        guidePercentTop1 = Float.parseFloat(getString(R.string.guide_percent_top_1));
        guidePercentBottom1 = Float.parseFloat(getString(R.string.guide_percent_bottom_1));

        if (ForDigaApplication.getInstance().isTablet()) {
            guideline1 = (Guideline) view.findViewById(R.id.guideline1);
            guideline2 = (Guideline) view.findViewById(R.id.guideline2);
            guideline3 = (Guideline) view.findViewById(R.id.guideline3);
            guideline4 = (Guideline) view.findViewById(R.id.guideline4);

            guidePercentLeft0 = Float.parseFloat(getString(R.string.guide_percent_left_0));
            guidePercentRight0 = Float.parseFloat(getString(R.string.guide_percent_right_0));
            guidePercentLeft3 = Float.parseFloat(getString(R.string.guide_percent_left_3));
            guidePercentRight3 = Float.parseFloat(getString(R.string.guide_percent_right_3));
            guidePercentLeft1 = Float.parseFloat(getString(R.string.guide_percent_left_1));
            guidePercentRight1 = Float.parseFloat(getString(R.string.guide_percent_right_1));
            guidePercentLeft4 = Float.parseFloat(getString(R.string.guide_percent_left_4));
            guidePercentRight4 = Float.parseFloat(getString(R.string.guide_percent_right_4));
            guidePercentLeft2 = Float.parseFloat(getString(R.string.guide_percent_left_2));
            guidePercentRight2 = Float.parseFloat(getString(R.string.guide_percent_right_2));
            guidePercentLeft5 = Float.parseFloat(getString(R.string.guide_percent_left_5));
            guidePercentRight5 = Float.parseFloat(getString(R.string.guide_percent_right_5));

            // The orientation comes from the application's resources; an undefined orientation
            // falls back to the 3/0 pairs.
            int orientation = ForDigaApplication.getInstance().getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                guideline1.setGuidelinePercent(guidePercentLeft4);
                guideline2.setGuidelinePercent(guidePercentRight4);
                guideline3.setGuidelinePercent(guidePercentLeft1);
                guideline4.setGuidelinePercent(guidePercentRight1);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                guideline1.setGuidelinePercent(guidePercentLeft5);
                guideline2.setGuidelinePercent(guidePercentRight5);
                guideline3.setGuidelinePercent(guidePercentLeft2);
                guideline4.setGuidelinePercent(guidePercentRight2);
            } else {
                guideline1.setGuidelinePercent(guidePercentLeft3);
                guideline2.setGuidelinePercent(guidePercentRight3);
                guideline3.setGuidelinePercent(guidePercentLeft0);
                guideline4.setGuidelinePercent(guidePercentRight0);
            }
        } else {
            // Phones are locked to portrait.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Polling helpers from the base class. Polling is only scheduled while the fragment is
        // visible to the user, and onStop cancels it.
        startPolling(getClass().getSimpleName());

        if(getUserVisibleHint()) {
            schedulePolling();
        }

        updateDisplay();

        // The first play goes through loadListener, so error 12 here shows a dialog instead of
        // moving on.
        loadCurrentItem();

        return view;
    }

    /**
     * Holds the deferred UI tasks from transportStateListener; it is flushed on detach so that
     * none run against a detached fragment.
     */
    private BackgroundHandler delayedTaskRunner = new BackgroundHandler("PhotoRenderer");

    @Override
    public void onDetach() {
        super.onDetach();

        if (delayedTaskRunner != null) {
            delayedTaskRunner.flushPending();
        }

        resetPolling();
    }

    /**
     * The state callback is a single slot on the manager, unlike the three add/remove listener
     * lists, and onStop clears it to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerManager.addStatusListener(mediaListener);
        playerManager.addPositionListener(positionListener);
        playerManager.addReleaseListener(releaseListener);
        playerManager.setStateCallback(transportStateListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        cancelPolling();

        // The slideshow stops while the fragment is stopped; it starts again only on a later
        // PLAYING state or a pause-button press.
        stopProgressTimer();

        playerManager.removeStatusListener(mediaListener);
        playerManager.removePositionListener(positionListener);
        playerManager.removeReleaseListener(releaseListener);
        playerManager.setStateCallback(null);
    }

    /**
     * A successful report with no media means the renderer is empty: the item is marked for
     * re-sending and the slideshow stops. If the renderer holds a foreign URI, the bars reset, the
     * controls dim and, when the reported media's id matches the current item, the overlay is
     * hidden. Otherwise the whole display is refreshed.
     */
    private PositionListener positionListener = new PositionListener() {
        @Override
        public void onPositionChanged(int error, Object media) {
            if ((error == 0) && (media == null)) {
                pendingResume = true;
                pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_play));
                playing = false;
                stopProgressTimer();
                return;
            }

            if(!playerManager.isCurrentUriDefault()) {
                String targetId = null;
                if (media instanceof DownloadEntry) {
                    targetId = ((DownloadEntry) media).getContent().getId();
                }
                String currentId = null;
                if (currentItem instanceof DownloadEntry) {
                    currentId = ((DownloadEntry) currentItem).getContent().getId();
                }

                pendingResume = true;
                pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_play));
                positionSeekBar.setProgress(0);
                secondarySeekBar.setProgress(0);
                disableControls();
                playing = false;
                stopProgressTimer();

                if (targetId != null) {
                    if (targetId.equals(currentId)) {
                        ((MainActivity) callback).hideOverlay();
                    }
                }
            } else {
                updateDisplay();
            }
        }
    };
}
