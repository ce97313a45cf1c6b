/*
 * Drives a remote-renderer music player with two views: a large player and a small bar. The large
 * player is a RecyclerView whose first row is the controls layout and whose later rows are the
 * play queue. Public entry points (playTrack, setPlayList, queueTrack, queueList, playFrom,
 * seekToPosition) hand tracks to the RendererManager singleton with playbackCallback, whose result
 * is posted to the main thread to store the capability flags or show an error. Renderer status and
 * position events reach RendererStatusCallback and the listeners here, which read and write this
 * fragment's package-private fields (bars, seeking, currentPosition, smallPlayerLayout).
 * onCreateView must run first because it fills every view field and rendererManager; renderer
 * listeners are added in onStart and removed in onStop.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.ScrubSeekBar;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.utility.format.QualityFormatter;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.dokodemodiga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Serves as the click listener for every control button, with onClick choosing the action by view
 * id, and as the error dialog's button listener, where onDialogButton closes the player for the
 * error tag.
 */
public class MusicRendererPlayerFragment extends BaseFragment implements View.OnClickListener, MessageDialogFragment.ButtonClickListener {

    /**
     * Bottom-aligned, full-width dialog for one queue item: it shows the item's artwork and texts
     * and offers remove and cancel. The parent player is held weakly and is reached through
     * parentRef.get() in every handler.
     */
    public static class SubMenuDialogFragment extends DialogFragment {

        /**
         * Stays null unless setParentPlayer ran before the dialog was created; onCreate treats
         * null as a recreated dialog and closes it.
         */
        private WeakReference<MusicRendererPlayerFragment> parentRef = null;
        /**
         * Queue index of the item (adapter position minus 2), passed unchanged to
         * removePlaylistItem.
         */
        int position;

        public void setParentPlayer(MusicRendererPlayerFragment ref)
        {
            parentRef = new WeakReference<>(ref);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // The window exists only once the dialog is built, so the width is widened to
            // MATCH_PARENT here rather than in onCreate.
            super.onActivityCreated(savedInstanceState);
            Dialog dialog = getDialog();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A dialog that the system recreates (rotation, process restore) has no parent, so it
            // closes.
            if (parentRef == null) {
                dismissAllowingStateLoss();
                return;
            }

            // Both arguments are put by the adapter's submenu click: the item under "submenu" and
            // its queue index under "position".
            track = (AudioContent)getArguments().getSerializable("submenu");
            position = getArguments().getInt("position");

            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_SubMenuDialog);
        }

        /**
         * Set in onCreate and read in onCreateView, so onCreate must finish first.
         */
        AudioContent track;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_music_submenu, container, false);

            ImageView submenuThumbnail = (ImageView) view.findViewById(R.id.submenu_thumbnail);

            // The reference id tag lets loadArtwork apply a cached bitmap only while the tag still
            // matches; the black placeholder shows until then.
            submenuThumbnail.setTag(track.getReferenceId());
            submenuThumbnail.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.tmb_music_artwork_black));
            parentRef.get().loadArtwork(track, submenuThumbnail);

            TextView pos_title_title = (TextView) view.findViewById(R.id.submenu_Title);
            TextView pos_title_album = (TextView) view.findViewById(R.id.submenu_Album);

            // An item that is not a container shows title plus source; a container hides the title
            // row and puts its title in the album row.
            if(!track.isContainer()){
                pos_title_title.setVisibility(View.VISIBLE);
                pos_title_title.setText(track.getTitle().replace("%2F","/"));
                pos_title_album.setText(track.getSource().replace("%2F","/"));
            } else{
                pos_title_title.setVisibility(View.GONE);
                pos_title_album.setText(track.getTitle().replace("%2F","/"));
            }

            TextView pos_title_artist = (TextView) view.findViewById(R.id.submenu_Artist);
            // Every text shown here turns the escaped "%2F" back into "/".
            pos_title_artist.setText(track.getArtistName().replace("%2F","/"));

            TextView removeButton = (TextView) view.findViewById(R.id.submenu_remove_playqueue);
            removeButton.setBackgroundResource(R.drawable.dialog_submenu_background_bottom);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Removes the queue entry at the stored index through the parent's renderer
                    // manager, then closes through the parent's submenuDialog field, which holds
                    // this dialog.
                    parentRef.get().rendererManager.removePlaylistItem(position);
                    parentRef.get().submenuDialog.dismiss();
                }
            });

            TextView playnextButton = (TextView) view.findViewById(R.id.submenu_play_next);
            // Play next, play later and add-to-playlist are hidden here; only remove and cancel
            // remain.
            playnextButton.setVisibility(View.GONE);

            TextView playlaterButton = (TextView) view.findViewById(R.id.submenu_play_later);
            playlaterButton.setVisibility(View.GONE);

            TextView addplaylistButton = (TextView) view.findViewById(R.id.submenu_add_playlist);
            addplaylistButton.setVisibility(View.GONE);

            TextView cancelButton = (TextView) view.findViewById(R.id.submenu_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    parentRef.get().submenuDialog.dismiss();
                }
            });

            getDialog().getWindow().setGravity(Gravity.BOTTOM);
            return view;
        }
    }
    /**
     * Tag of the error dialog; onDialogButton closes the player only when called with this tag.
     */
    private static String ERROR_DIALOG_TAG = "ERROR";

    /**
     * Alpha for enabled controls; DIM_ALPHA marks controls the renderer does not allow.
     */
    public final float FULL_ALPHA = 1.0f;
    public final float DIM_ALPHA = 0.2f;

    /**
     * Lets the adapter's anonymous click listener hand this fragment to the submenu dialog.
     */
    private MusicRendererPlayerFragment selfRef = this;

    /**
     * Implemented by the host activity; onAttach stores it only when the activity implements it,
     * so it can be null. resetProgress and the small-bar runnables call it without a null check.
     */
    public interface PlayerListener {
        void onPanelShown();
        void onPanelHidden();
        void onPowerClick();
        void onDeviceSelected(int seconds);
        void setRendererVisible(boolean visible);
    }

    /**
     * Set in onAttach and used as the context for the queue's layout manager and adapter.
     */
    Activity activity = null;

    /**
     * Filled in onCreateView with RendererManager.getInstance(); any method using it earlier meets
     * null.
     */
    RendererManager rendererManager = null;

    private ImageView powerButton = null;
    private ConstraintLayout headerLayout = null;

    private ImageView doneButton = null;
    private ImageView castButton = null;

    private TextView titleText = null;
    private TextView artistText = null;

    private ImageView artworkImage = null;
    /**
     * Album of the artwork last requested for the large player; updateTrackInfo reloads only when
     * the album changes.
     */
    private String artworkKey = null;

    /**
     * Main position bar in seconds. The secondary bar under it keeps the playing position while
     * the user drags the main one.
     */
    ScrubSeekBar progressSeekBar = null;
    SeekBar secondarySeekBar = null;
    /**
     * Label that follows the thumb during a drag; hidden again in onStopTrackingTouch.
     */
    private TextView scrubTimeText = null;
    TextView playTimeText = null;
    private TextView durationText = null;
    private ImageView playButton = null;
    private ImageView pauseButton = null;
    private ImageView stopButton = null;
    private ImageView chapterBackButton = null;
    private ImageView chapterSkipButton = null;

    private View volumeController = null;
    private SeekBar volumeBar = null;
    private ImageView volumeSmallButton = null;
    private ImageView volumeBigButton = null;
    private ImageView shuffleOffButton = null;
    private ImageView shuffleOnButton = null;
    private ImageView repeatAllButton = null;
    private ImageView repeatOneButton = null;
    private ImageView repeatOffButton = null;

    private ProgressBar loadingProgress = null;
    private TextView progressMessageText = null;
    private ImageView contentSourceImage = null;

    private LinearLayout codecSelectLayout = null;
    private TextView codecInfoText = null;

    private FrameLayout loadingBackground = null;

    private FrameLayout largePlayerLayout = null;
    private RecyclerView playlistRecycler = null;
    private PlayQueueAdapter playQueueAdapter = null;
    private RelativeLayout rootLayout = null;

    /**
     * Package-private because RendererStatusCallback and the show/hide runnables toggle it.
     */
    LinearLayout smallPlayerLayout = null;
    private View smallPlayer = null;
    private ImageView smallPlayButton = null;
    private ImageView smallPauseButton = null;
    private FrameLayout smallPlayButtonGray = null;
    private FrameLayout smallPauseButtonGray = null;
    private TextView smallTitleText = null;
    private TextView smallArtistText = null;

    /**
     * The open queue-item dialog; the adapter closes any previous one before showing a new one, so
     * at most one is kept.
     */
    private SubMenuDialogFragment submenuDialog = null;

    private Handler handler = new Handler();

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, RendererStatusCallback
     * moves the secondary bar and leaves the dragged bar alone.
     */
    boolean seeking = false;

    /**
     * Selected device identifier read in onCreateView, null when no device is selected; passed to
     * playIndex, playNext and playPrevious.
     */
    private String contentId = null;

    /**
     * Capability bits from the last successful play result: 1 enables pause, 2 seeking, 8 volume.
     * resetPlayback clears it to 0.
     */
    private int playerFlags = 0;

    PlayerListener playerListener = null;

    /**
     * Queue changes from the renderer redraw the adapter; an update also refreshes the track info
     * and controls.
     */
    RendererManager.PlaylistListener playlistListener = new RendererManager.PlaylistListener() {
        @Override
        public void onPlaylistUpdated(ArrayList<AudioContent> list) {
            updateControls();

            playQueueAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPlaylistRemoved(ArrayList<AudioContent> list) {
            playQueueAdapter.notifyDataSetChanged();
        }
    };

    private AudioContent currentTrack = null;
    /**
     * Refreshes the track info at position 0, then enables or disables controls by the playerFlags
     * bits. Example: flags 9 (1|8) enables pause and volume, while seeking stays disabled.
     */
    private void updateControls() {

        updateTrackInfo(0);

        // Pause

        if ((playerFlags & 1) == 0) {
            // Bit 1 decides the pause button.
            pauseButton.setEnabled(false);
        } else {
            pauseButton.setEnabled(true);
        }

        // Seek

        if ((playerFlags & 2) == 0) {
            // Without bit 2 the main bar stays visible but disabled and the secondary bar is
            // hidden.
            progressSeekBar.setEnabled(false);
            progressSeekBar.setVisibility(View.VISIBLE);
            secondarySeekBar.setEnabled(false);
            secondarySeekBar.setVisibility(View.INVISIBLE);
        } else {
            // With bit 2 the bars and time labels return to full alpha; the secondary bar's
            // visibility is left as it was.
            progressSeekBar.setEnabled(true);
            progressSeekBar.setVisibility(View.VISIBLE);
            progressSeekBar.setAlpha(FULL_ALPHA);
            secondarySeekBar.setEnabled(true);

            playTimeText.setAlpha(FULL_ALPHA);
            durationText.setAlpha(FULL_ALPHA);
        }

        // Volume

        if ((playerFlags & 8) == 0) {
            // Without bit 8 the volume bar and both volume buttons are disabled and dimmed.
            volumeBar.setEnabled(false);
            volumeBar.setAlpha(DIM_ALPHA);
            volumeSmallButton.setEnabled(false);
            volumeSmallButton.setAlpha(DIM_ALPHA);
            volumeBigButton.setEnabled(false);
            volumeBigButton.setAlpha(DIM_ALPHA);

        } else {
            volumeBar.setEnabled(true);
            volumeBar.setAlpha(FULL_ALPHA);
            volumeSmallButton.setEnabled(true);
            volumeSmallButton.setAlpha(FULL_ALPHA);
            volumeBigButton.setEnabled(true);
            volumeBigButton.setAlpha(FULL_ALPHA);
        }
    }

    /**
     * Stops renderer events and clears the flags. With the large player open it stays open,
     * showing the play button and the refreshed queue, and the small bar is hidden; otherwise the
     * whole player is closed. Reached when a finished track has nothing next and repeat-all is
     * off.
     */
    final void resetPlayback() {

        rendererManager.stopEventThread();
        playerFlags = 0;

        setLoading(false);

        if (isLargePlayerShown()) {
            updateControls();
            playQueueAdapter.notifyDataSetChanged();

            setPlayerVisibility(false);

            smallPlayerLayout.setVisibility(View.GONE);
        } else {
            closePlayer();
        }
    }

    /**
     * Shows the play button, zeros both bars and the time label, and reports the panel hidden;
     * playerListener must be non-null here.
     */
    final void resetProgress()
    {
        setPlayerVisibility(false);
        progressSeekBar.setProgress(0);
        secondarySeekBar.setProgress(0);
        playTimeText.setText(AppUtils.formatMinuteSecond(0));
        playerListener.onPanelHidden();
    }

    /**
     * Receives each play request's result. It drops it when the fragment has no activity or is
     * detached, then posts to the main thread. Code 0 stores the flags, starts the event thread
     * for the target and refreshes controls. Any other code stops loading, shows a matching error
     * dialog and reports the message and an error code.
     */
    RendererManager.PlayCallback playbackCallback = new RendererManager.PlayCallback() {
        @Override
        public void onPlayResult(final Object target, Object object, final int code, final int flags) {

            if(getActivity() != null) {

                if(isDetached()){
                    return;
                }

                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 0) {
                            playerFlags = flags;
                            RendererManager.getInstance().startEventThread(target);
                            updateControls();
                        } else {
                            String message = null;
                            String errorCode = null;

                            // Codes map to message and reported code; codes 5 and 6 share "6004",
                            // and an unlisted code gets the status-error message with "9999".
                            // Example: code 2 gives the no-renderer message and "6005".
                            if (code == 4) {
                                setLoading(false);
                                showErrorMessage(getString(R.string.renderer_error_not_support_contents));
                                message = getString(R.string.renderer_error_not_support_contents);
                                errorCode = "6003";
                            } else if (code == 5) {
                                setLoading(false);
                                showErrorMessage(getString(R.string.renderer_error_no_network));
                                message = getString(R.string.renderer_error_no_network);
                                errorCode = "6004";
                            } else if (code == 6) {
                                setLoading(false);
                                showErrorMessage(getString(R.string.renderer_error_no_contents));
                                message = getString(R.string.renderer_error_no_contents);
                                errorCode = "6004";
                            } else if (code == 2) {
                                setLoading(false);
                                showErrorMessage(getString(R.string.renderer_error_no_renderer));
                                message = getString(R.string.renderer_error_no_renderer);
                                errorCode = "6005";
                            } else if (code == 3) {
                                setLoading(false);
                                showErrorMessage(getString(R.string.renderer_error_status_err));
                                message = getString(R.string.renderer_error_status_err);
                                errorCode = "6006";
                            } else if (code == 7) {
                            setLoading(false);
                            showErrorMessage(getString(R.string.renderer_error_network_err));
                            message = getString(R.string.renderer_error_network_err);
                            errorCode = "6007";
                            } else if (code == 11) {
                            setLoading(false);
                            showErrorMessage(getString(R.string.renderer_error_not_accept_command));
                            message = getString(R.string.renderer_error_not_accept_command);
                            errorCode = "6008";
                            } else {
                            setLoading(false);
                            showErrorMessage(getString(R.string.renderer_error_status_err));
                            message = getString(R.string.renderer_error_status_err);
                            errorCode = "9999";
                            }
                            // The target is cast to AudioContent inside sendRendererCommand, so
                            // failures must come from track requests.
                            sendRendererCommand(target, message, errorCode);
                        }
                    }});
            }
        }
    };

    /**
     * Position in seconds given to seekToPosition; RendererStatusCallback clears it on the next
     * playing status and skips that one update.
     */
    int currentPosition = 0;

    /**
     * Hides the grey overlays that the small play and pause buttons show when pressed.
     */
    private RendererManager.ResultCallback ackCallback = new RendererManager.ResultCallback() {
        @Override
        public void onResult(Object... args) {
            Log.d("MusicRendrer","mRendererManagerCallback");
            smallPlayButtonGray.setVisibility(View.INVISIBLE);
            smallPauseButtonGray.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * State 0 with no header resets the progress. While the renderer is on the default URI or has
     * none, the controls are refreshed. Otherwise the renderer plays something else, so the play
     * button shows, the small bar hides and the bars are zeroed and greyed.
     */
    private RendererManager.PositionListener positionListener = new RendererManager.PositionListener() {
        @Override
        public void onPositionChanged(int state, Object header) {
            if (state == 0 && header == null) {
                resetProgress();
            } else if (rendererManager.isCurrentUriDefault() || rendererManager.getCurrentUri() == null) {
                updateControls();
            } else {

                setPlayerVisibility(false);
                smallPlayerLayout.setVisibility(View.GONE);
                resetSeekBars();
            }
        }
    };

    /**
     * Turns a renderer release into a status call with no source, state 3 and the bar's current
     * progress and max, so RendererStatusCallback handles it as a stop.
     */
    private RendererManager.ReleaseListener releaseListener = new RendererManager.ReleaseListener() {
        @Override
        public void onRelease() {
            if(statusCallback != null){
                statusCallback.onStatusChanged(null, 0, progressSeekBar.getProgress(), progressSeekBar.getMax(), 3);
            }
        }
    };

    /**
     * The status handler sharing this fragment's fields; added in onStart and removed in onStop.
     */
    private RendererManager.StatusListener statusCallback = new RendererStatusCallback(this);

    /**
     * Only "TRANSITIONING_TIMEOUT" is acted on; it is forwarded as status state 4 with no source,
     * after the same activity and detach guards.
     */
    private RendererManager.StateCallback stateCallback = new RendererManager.StateCallback() {
        @Override
        public void onStateChange(String state) {

            if(getActivity() == null){
                return;
            }

            if (isDetached()) {
                return;
            }

            if ("TRANSITIONING_TIMEOUT".equals(state)) {

                if(statusCallback != null) {
                    statusCallback.onStatusChanged(null, 0, 0, 0, 4);
                }
            }
        }
    };

    /**
     * Installed on the main bar by updateTrackInfo. It positions and fills the drag label, and on
     * release seeks the renderer to the chosen second.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // Last progress seen while dragging; applied to both bars and sent to the renderer on
        // release.
        private int lastProgress = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            scrubTimeText.setVisibility(View.VISIBLE);
            lastProgress = progress;

            // With the pause button visible the label shows the absolute time; otherwise it shows
            // the distance from the secondary bar. Negative progress leaves the label unchanged.
            if(pauseButton.getVisibility() == View.VISIBLE){
                if (progress < 0)
                    return;

                // Moves the label from half its width at progress 0 toward the bar's right end.
                // Example: label 60 px, bar 600 px, progress at half of max: 60*(0.5-0.5) + (600 -
                // 60*5/6) * 0.5 = 0 + 550 * 0.5 = 275. The 5/6 step is integer arithmetic.
                scrubTimeText.setTranslationX(
                    scrubTimeText.getWidth() * (0.5f - (float)progress / seekBar.getMax()) +
                        (progressSeekBar.getWidth() - scrubTimeText.getWidth() * 5/6) * ((float)progress / seekBar.getMax())
                );
                scrubTimeText.setText(AppUtils.formatMinuteSecond(progress));
            }else{
                if (progress < 0)
                    return;

                int secondaryProgress = secondarySeekBar.getProgress();

                scrubTimeText.setTranslationX(
                    scrubTimeText.getWidth() * (0.5f - (float)progress / seekBar.getMax()) +
                        (progressSeekBar.getWidth() - scrubTimeText.getWidth() * 5/6) * ((float)progress / seekBar.getMax())
                );

                // Example: secondary at 60 and drag at 90 gives "+" with 30 seconds; drag at 45
                // gives "-" with 15 seconds.
                int difference = progress - secondaryProgress;
                if(difference >=0) {
                    scrubTimeText.setText("+" + AppUtils.formatMinuteSecond(difference));
                }else{
                    scrubTimeText.setText("-" + AppUtils.formatMinuteSecond(secondaryProgress - progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // From here status updates move the secondary bar, which starts at the dragged bar's
            // value. The recycler is told not to intercept touches so a vertical scroll does not
            // take over the drag.
            seeking = true;
            progressSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_d));
            progressSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.rendererplayer_seekbar));
            secondarySeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_n));
            secondarySeekBar.setProgress(seekBar.getProgress());
            secondarySeekBar.setVisibility(View.VISIBLE);
            playlistRecycler.requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // seeking is cleared first so later status updates drive the main bar again. The seek
            // target is whole seconds as a string, e.g. 95 becomes "95".
            seeking = false;
            scrubTimeText.setVisibility(View.INVISIBLE);
            progressSeekBar.setProgress(lastProgress);
            secondarySeekBar.setThumb(null);
            secondarySeekBar.setProgress(lastProgress);
            secondarySeekBar.setVisibility(View.GONE);
            rendererManager.seekTo(String.valueOf(lastProgress), null, new RendererManager.ResultCallback()
            {
                @Override
                public void onResult(Object... args) {

                    if (args != null && args.length > 0) {
                        String result = (String) args[0];
                        "success".equals(result);
                    }
                }
            });
            playlistRecycler.requestDisallowInterceptTouchEvent(false);
        }
    };

    /**
     * Always queues the runnable on the main looper through a new Handler, even when already on
     * the main thread, so it runs after the current work.
     */
    void runOnMainThread(final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }


    /**
     * true shows the pause buttons and false the play buttons. The large player uses INVISIBLE so
     * its layout keeps the space, while the small bar uses GONE. seekBarListener reads the pause
     * button's visibility to tell playing from paused.
     */
    void setPlayerVisibility(boolean playing)
    {
        if(playing){
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.INVISIBLE);

            smallPauseButton.setVisibility(View.VISIBLE);
            smallPlayButton.setVisibility(View.GONE);
        } else{
            pauseButton.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.VISIBLE);

            smallPauseButton.setVisibility(View.GONE);
            smallPlayButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A track without an artwork URL or album art URI has nothing to download. The view is passed
     * weakly so a pending download does not keep it alive; the result arrives through
     * artworkListener.
     */
    private void fetchArtwork(final AudioContent track, final ImageView view)
    {
        if (!track.hasArtworkUrl() && !track.hasAlbumArtUri()) {
            return;
        }

        DownloadManager.getInstance().requestArtWork(track, new WeakReference<>(view));
    }

    /**
     * Registered in onStart and removed in onStop. It runs when a download finishes, posts to the
     * main thread and re-reads the memory cache under the same objectId + "_" + referenceId key as
     * loadArtwork. A bitmap is set only when the view's tag still equals the track's reference id.
     */
    private DownloadManager.ArtWorkListener artworkListener = new DownloadManager.ArtWorkListener() {
        @Override
        public void onArtWorkReady(final AudioContent track, final WeakReference ref) {

            if (isDetached()) {
                return;
            }

            if(getActivity() == null){
                return;
            }

            runOnMainThread(new Runnable() {

                @Override
                public void run() {

                    // Returns early only when both values are null.
                    if(track == null && ref == null){
                        return;
                    }

                    Object o = ref.get();
                    if(o == null){
                        return;

                    } else if (o instanceof ImageView) {

                        ImageView view = (ImageView)o;

                        ImageCache imageCache = ImageCache.getInstance();
                        Bitmap bmp = imageCache.getFromMemoryCache(track.getObjectId() + "_" + track.getReferenceId(), "artwork");

                        if (bmp != null) {

                            if(isDetached()) {
                                return;
                            }

                            if (getActivity() == null) {
                                return;
                            }

                            String viewTag = (String) view.getTag();

                            if (track.getReferenceId().equals(viewTag) == true) {
                                view.setImageBitmap(bmp);
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Holder for row 1, the playlist section below the controls.
     */
    private class PlaylistViewHolder extends RecyclerView.ViewHolder {
        public PlaylistViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holder for row 0; it wraps rootLayout, the controls layout built in onCreateView.
     */
    private class HeaderViewHolder  extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holder for queue rows; the child views are looked up once here.
     */
    private class PlaylistItemViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout itemContainer;
        public ImageView artworkView;
        public TextView titleView;
        public TextView artistView;
        public ImageView submenuButton;

        public PlaylistItemViewHolder(View view) {

            super(view);
            itemContainer = (LinearLayout) view.findViewById(R.id.main_layout);
            artworkView = (ImageView) view.findViewById(R.id.albumart_image);
            titleView = (TextView) view.findViewById(R.id.title_text);
            artistView = (TextView) view.findViewById(R.id.artist_text);
            submenuButton = (ImageView) view.findViewById(R.id.submenu);
        }
    }

    /**
     * Rows are 0 for the controls, 1 for the playlist section and 2 onward for queue entries. The
     * count is the playlist size plus 2, so an empty queue still shows the first two rows.
     */
    private class PlayQueueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_PLAYLIST = 1;
        private static final int VIEW_TYPE_QUEUE_ITEM = 2;

        private LayoutInflater inflater = null;

        public PlayQueueAdapter(Context context) {
            super();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            return (rendererManager.getPlaylist().size() + 2);
        }

        @Override
        public int getItemViewType(int position) {

            if (position == 0) {
                return VIEW_TYPE_HEADER;
            } else if (position == 1) {
                return VIEW_TYPE_PLAYLIST;
            }
            return VIEW_TYPE_QUEUE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

            RecyclerView.ViewHolder viewHolder = null;

            if (type == VIEW_TYPE_HEADER) {
                // The header reuses the controls view made in onCreateView instead of inflating a
                // new one.
                return new HeaderViewHolder(rootLayout);
            } else if (type == VIEW_TYPE_PLAYLIST) {
                View view = inflater.inflate(R.layout.layout_music_player_playlist, parent, false);
                viewHolder = new PlaylistViewHolder(view);
                view.findViewById(R.id.playlist_border).setVisibility(View.VISIBLE);
            } else if (type == VIEW_TYPE_QUEUE_ITEM) {
                View view = inflater.inflate(R.layout.musiclist_playqueuelist_cell_renderer, parent, false);
                viewHolder = new PlaylistItemViewHolder(view);
            } else {
                // Any other type yields a null holder.
                return null;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            int type = getItemViewType(position);

            if (type == VIEW_TYPE_HEADER) {

                HeaderViewHolder holderT = (HeaderViewHolder) holder;
                holderT.itemView.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getInstance(), android.R.color.transparent));
            } else if (type == VIEW_TYPE_PLAYLIST) {

                PlaylistViewHolder holderT = (PlaylistViewHolder) holder;
                holderT.itemView.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getInstance(),android.R.color.transparent));
            } else if (type == VIEW_TYPE_QUEUE_ITEM) {

                PlaylistItemViewHolder holderT = (PlaylistItemViewHolder)holder;

                // Adapter position 5 gives queue index 3.
                final int index = position - 2;
                final AudioContent track = rendererManager.getPlaybackItem(index);

                // A null entry gets no listeners, texts or artwork, so the holder keeps whatever
                // it showed before.
                if (track != null) {
                    holderT.itemContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Tapping a row shows loading and plays that queue index on the device
                            // in contentId.
                            setLoading(true);
                            rendererManager.playIndex(index, contentId, playbackCallback);
                        }
                    });

                    holderT.artworkView.setVisibility(View.VISIBLE);

                    // The tag is set before loadArtwork so a recycled row ignores artwork meant
                    // for its earlier track.
                    holderT.artworkView.setTag(track.getReferenceId());
                    holderT.artworkView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.tmb_music_artwork_black));

                    loadArtwork(track, holderT.artworkView);

                    // Artist and source joined with " / ".
                    holderT.artistView.setText(track.getArtistName().replace("%2F","/") + " / " + track.getSource().replace("%2F","/"));
                    holderT.titleView.setText(track.getTitle().replace("%2F","/"));

                    holderT.submenuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Closes and drops any open item dialog before creating a new one.
                            if(submenuDialog != null){
                                submenuDialog.dismiss();
                                submenuDialog = null;
                            }
                            submenuDialog = new SubMenuDialogFragment();
                            Bundle b = new Bundle();
                            b.putSerializable("submenu", track);
                            b.putInt("position", index);
                            submenuDialog.setArguments(b);
                            // setParentPlayer must come before show, because the dialog's onCreate
                            // closes itself when no parent was set.
                            submenuDialog.setParentPlayer(selfRef);
                            submenuDialog.show(getFragmentManager(), null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Slides the large player up from main_container's height to 0 over 200 ms. It becomes visible
     * at the start. At the end the host is told the renderer is visible, the small bar hides and
     * polling resumes. The activity must contain main_container.
     */
    private void animateShowLarge() {

        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", getActivity().findViewById(R.id.main_container).getHeight(), 0f);
        ObjectAnimator largePlayerHide = ObjectAnimator.ofPropertyValuesHolder(largePlayerLayout, pvhY);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(largePlayerHide);
        set.setDuration(200);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                largePlayerLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                if (playerListener != null) {
                    playerListener.setRendererVisible(true);
                }
                smallPlayerLayout.setVisibility(View.GONE);

                resumePolling();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        set.start();
        stopAnimations();
    }

    /**
     * Same end state as animateShowLarge without the animation: setY(0) puts the large player at
     * the top at once. seekToPosition uses it.
     */
    private void showLargeImmediately() {

        stopAnimations();
        largePlayerLayout.setY(0f);
        largePlayerLayout.setVisibility(View.VISIBLE);

        if (playerListener != null) {
            playerListener.setRendererVisible(true);
        }

        smallPlayerLayout.setVisibility(View.GONE);

        resumePolling();
    }

    private void stopAnimations() {
    }

    /**
     * Slides the large player down by main_container's height over 200 ms. At the end it is
     * hidden, polling is cancelled and onPanelHidden is sent. The small bar is not shown
     * here.
     */
    private void animateHideLarge() {

        // Ends with translationY at the container height, which is where animateShowLarge starts.
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0f, getActivity().findViewById(R.id.main_container).getHeight());
        ObjectAnimator largePlayerHide = ObjectAnimator.ofPropertyValuesHolder(largePlayerLayout, pvhY);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(largePlayerHide);
        set.setDuration(200);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                largePlayerLayout.setVisibility(View.GONE);

                cancelPolling();

                if (playerListener != null) {
                    playerListener.onPanelHidden();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        set.start();
    }

    /**
     * Zeros both bars and the time label, disables the bars and dims the main bar and time labels;
     * positionListener uses it when the renderer plays another URI.
     */
    private void resetSeekBars() {
        progressSeekBar.setProgress(0);
        progressSeekBar.setEnabled(false);
        progressSeekBar.setAlpha(DIM_ALPHA);
        playTimeText.setAlpha(DIM_ALPHA);
        durationText.setAlpha(DIM_ALPHA);
        secondarySeekBar.setProgress(0);
        secondarySeekBar.setEnabled(false);
        playTimeText.setText(AppUtils.formatMinuteSecond(0));
    }

    /**
     * Sets RECREATE to true and stores the track under "DATA"; onCreateView checks DATA only when
     * the renderer's current source is not an AudioContent.
     */
    public static MusicRendererPlayerFragment newInstance(boolean largePlayer, boolean smallPlayer, AudioContent currentTrack) {

        Bundle args = new Bundle();
        args.putBoolean("LARGE", largePlayer);
        args.putBoolean("SMALL", smallPlayer);
        args.putBoolean("RECREATE", true);
        args.putSerializable("DATA", currentTrack);

        MusicRendererPlayerFragment fragment = new MusicRendererPlayerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * RECREATE comes from the caller, and no DATA is stored.
     */
    public static MusicRendererPlayerFragment newInstance(boolean largePlayer, boolean smallPlayer, boolean restore) {

        Bundle args = new Bundle();
        args.putBoolean("LARGE", largePlayer);
        args.putBoolean("SMALL", smallPlayer);
        args.putBoolean("RECREATE", restore);

        MusicRendererPlayerFragment fragment = new MusicRendererPlayerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Background thread for loadArtwork's cache lookups, which keeps them off the main thread.
     */
    private BackgroundHandler playerThread = new BackgroundHandler("MusicRendererPlayerHandler");

    /**
     * The memory cache key is objectId + "_" + referenceId under "artwork", e.g. object "12" and
     * reference "34" give "12_34". On a hit, the bitmap is set on the main thread only if the
     * view's tag still equals the reference id. On a miss, a download starts only when the track
     * has an artwork URL or album art URI; otherwise the placeholder stays.
     */
    private void loadArtwork(final AudioContent track, final ImageView view) {

        // Cache lookup and tag check run on playerThread; only setImageBitmap goes back to the
        // main thread.
        playerThread.post(new Runnable() {
            @Override
            public void run() {
                ImageCache imageCache = ImageCache.getInstance();
                final Bitmap image = imageCache.getFromMemoryCache(track.getObjectId() + "_" + track.getReferenceId(), "artwork");

                if (image != null) {

                    String viewTag = (String) view.getTag();

                    if (track.getReferenceId().equals(viewTag)) {

                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(image);
                            }
                        });
                    }
                } else if (track.hasArtworkUrl() || track.hasAlbumArtUri()) {
                    fetchArtwork(track, view);
                }
            }
        });
    }

    /**
     * Sends a failed play to analytics with -1 and false alongside the message and error code.
     * target must be an AudioContent or the cast throws.
     */
    private void sendRendererCommand(Object target, String message, String errorCode) {

        AudioContent track = (AudioContent)target;
        AnalyticsTracker.getInstance().trackRendererPlayer(track, -1, false, message, errorCode);
    }

    /**
     * Shows a single-OK dialog tagged ERROR_DIALOG_TAG, with positive as the recommended button.
     * Nothing is shown when the fragment has no activity or is detached.
     */
    private void showErrorDialog(String title, String message) {

        if(getActivity() == null) {
            return;
        }

        if (isDetached()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable(MessageDialogFragment.titleKey, title);
        bundle.putSerializable(MessageDialogFragment.messageKey, message);
        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        bundle.putInt(MessageDialogFragment.typeKey, 1);
        bundle.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(bundle);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), ERROR_DIALOG_TAG);
    }

    /**
     * Error dialog with no title.
     */
    private void showErrorMessage(String message)
    {
        if(getActivity() == null){
            return;
        }

        if (isDetached()) {
            return;
        }
        showErrorDialog(null, message);
    }

    /**
     * Shows or hides the spinner and its dimming background together. Calls made with no activity
     * or after detach do nothing.
     */
    final void setLoading(boolean loading)
    {
        if (getActivity() == null) {
            return;
        }

        if (isDetached()) {
            return;
        }

        int visibility = loading ? View.VISIBLE : View.GONE;
        loadingProgress.setVisibility(visibility);
        loadingBackground.setVisibility(visibility);
    }

    public boolean isSmallPlayerShown() {
        return (smallPlayerLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Cancels polling every time. When the renderer is on the default URI it also stops events,
     * waits for readiness with ackCallback, disables playback and hides the small bar. It then
     * asks the host to show the main header and footer and hide this player; BaseFragment's
     * listener must be non-null.
     */
    public void closePlayer() {

        cancelPolling();

        if (rendererManager.isCurrentUriDefault()) {

            rendererManager.stopEventThread();
            rendererManager.awaitReady(null, ackCallback);
            rendererManager.disablePlayback();

            smallPlayerLayout.setVisibility(View.GONE);
        }

        listener.setElementVisible(BaseFragment.ViewElement.VIEW_MAIN_HEADER_LAYOUT,true);
        listener.setElementVisible(BaseFragment.ViewElement.VIEW_MAIN_FOOTER_LAYOUT,true);
        listener.setElementVisible(BaseFragment.ViewElement.VIEW_MUSIC_RENDERER_PLAYER,false);
    }

    /**
     * With the current item playing, the renderer's item is updated in place. Otherwise a one-item
     * list starts at index 0 with loading shown, and the small bar is opened.
     */
    public void playTrack(AudioContent track) {

        if (rendererManager.isPlayingCurrentItem()) {
            rendererManager.updateItem(track);
        } else {
            setLoading(true);
            ArrayList<AudioContent> list = new ArrayList<AudioContent>();
            list.add(track);
            rendererManager.playFromList(list, 0, playbackCallback);

            // isShown is false when the bar or any ancestor is hidden, so showSmallPlayer also
            // runs when only a parent is hidden.
            if (!smallPlayerLayout.isShown()) {
                showSmallPlayer();
            }
        }
    }

    @Override
    public void onDialogButton(String tag, Dialog dialog, int buttonID, Object data) {

        // Only the error dialog is handled: dismissing it also closes the player.
        if (tag.equals(ERROR_DIALOG_TAG)) {
            dialog.dismiss();
            closePlayer();
        }
    }

    /**
     * With the current item playing, the queue is replaced; otherwise the list starts at 0 and the
     * small bar is opened.
     */
    public void setPlayList(ArrayList<AudioContent> list) {

        if (rendererManager.isPlayingCurrentItem()) {
            rendererManager.replacePlaylist(list);
        } else {
            setLoading(true);
            rendererManager.playFromList(list, 0, playbackCallback);

            if (!smallPlayerLayout.isShown()) {
                showSmallPlayer();
            }
        }
    }

    /**
     * Shows loading and applies the stored shuffle setting with the same renderer call and button
     * swap as the shuffle buttons. It then matches the repeat buttons to the stored mode, starts
     * the list at index and slides the large player in.
     */
    public void playFrom(ArrayList<AudioContent> list, int index) {

        setLoading(true);

        if(AppPreferences.isAudioShuffle()){
            rendererManager.nextTrack();
            shuffleOnButton.setVisibility(View.VISIBLE);
            shuffleOffButton.setVisibility(View.INVISIBLE);
        }else{
            rendererManager.previousTrack();
            shuffleOnButton.setVisibility(View.INVISIBLE);
            shuffleOffButton.setVisibility(View.VISIBLE);
        }

        // Mode 0 shows the off button, 1 the one button and 2 the all button; any other value
        // leaves the buttons as they are.
        int repeatMode = AppPreferences.getAudioRepeat();
        if(repeatMode == 0){
            repeatAllButton.setVisibility(RelativeLayout.INVISIBLE);
            repeatOneButton.setVisibility(RelativeLayout.INVISIBLE);
            repeatOffButton.setVisibility(RelativeLayout.VISIBLE);
        }else if(repeatMode == 1){
            repeatAllButton.setVisibility(RelativeLayout.INVISIBLE);
            repeatOneButton.setVisibility(RelativeLayout.VISIBLE);
            repeatOffButton.setVisibility(RelativeLayout.INVISIBLE);
        }else if(repeatMode == 2){
            repeatAllButton.setVisibility(RelativeLayout.VISIBLE);
            repeatOneButton.setVisibility(RelativeLayout.INVISIBLE);
            repeatOffButton.setVisibility(RelativeLayout.INVISIBLE);
        }

        rendererManager.playFromList(list, index, playbackCallback);

        animateShowLarge();
    }

    /**
     * With the current item playing, the track is passed to enqueueNext; otherwise it starts alone
     * at index 0 and the small bar is opened.
     */
    public void queueTrack(AudioContent track) {
        if (rendererManager.isPlayingCurrentItem()) {
            rendererManager.enqueueNext(track);
        } else {
            setLoading(true);
            ArrayList<AudioContent> list = new ArrayList<AudioContent>();
            list.add(track);
            rendererManager.playFromList(list, 0, playbackCallback);

            if (!smallPlayerLayout.isShown()) {
                showSmallPlayer();
            }
        }
    }

    public void queueList(ArrayList<AudioContent> list) {

        if (rendererManager.isPlayingCurrentItem()) {
            rendererManager.removeFromPlaylist(list);
        } else {
            // When nothing is playing, the list starts at index 0 with loading shown and the small
            // bar is opened.
            setLoading(true);
            rendererManager.playFromList(list, 0, playbackCallback);

            if (!smallPlayerLayout.isShown()) {
                showSmallPlayer();
            }
        }
    }

    /**
     * Returns the renderer's connection state.
     */
    public boolean isPlaying() {
        return rendererManager.isConnected();
    }

    public boolean isPaused() {
        return rendererManager.isPaused();
    }

    /**
     * Plays the renderer's current track on the selected device; getSelectedDevice must not return
     * null.
     */
    public void resumePlayback() {

        rendererManager.playCurrentTrack(DeviceHistory.getSelectedDevice().getDeviceIdentifier(), playbackCallback);
    }

    /**
     * Syncs the shuffle and repeat buttons, stores position for RendererStatusCallback, resumes
     * the renderer at that second, fills the track info at that position and shows the large
     * player without animation.
     */
    public void seekToPosition(int position) {

        setLoading(true);

        if(AppPreferences.isAudioShuffle()){
            shuffleOnButton.setVisibility(View.VISIBLE);
            shuffleOffButton.setVisibility(View.INVISIBLE);
        }else{
            shuffleOnButton.setVisibility(View.INVISIBLE);
            shuffleOffButton.setVisibility(View.VISIBLE);
        }

        int repeatMode = AppPreferences.getAudioRepeat();
        if(repeatMode == 0){
            repeatAllButton.setVisibility(RelativeLayout.INVISIBLE);
            repeatOneButton.setVisibility(RelativeLayout.INVISIBLE);
            repeatOffButton.setVisibility(RelativeLayout.VISIBLE);
        }else if(repeatMode == 1){
            repeatAllButton.setVisibility(RelativeLayout.INVISIBLE);
            repeatOneButton.setVisibility(RelativeLayout.VISIBLE);
            repeatOffButton.setVisibility(RelativeLayout.INVISIBLE);
        }else if(repeatMode == 2){
            repeatAllButton.setVisibility(RelativeLayout.VISIBLE);
            repeatOneButton.setVisibility(RelativeLayout.INVISIBLE);
            repeatOffButton.setVisibility(RelativeLayout.INVISIBLE);
        }

        currentPosition = position;
        rendererManager.resumePlayback(position, playbackCallback);
        updateTrackInfo(currentPosition);
        showLargeImmediately();
    }

    /**
     * playerListener stays null if the activity does not implement PlayerListener.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        this.activity = activity;

        if (activity instanceof PlayerListener) {
            playerListener = (PlayerListener) activity;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_power:
                if (playerListener != null) {
                    playerListener.onPowerClick();
                }
                break;
            case R.id.player_play_button:
                // Only acts when the renderer's source is an AudioContent. On the default URI it
                // only asks the renderer to play; otherwise it replays the current item on the selected
                // device.
                if (rendererManager.getCurrentSource() instanceof AudioContent) {

                    if (rendererManager.isCurrentUriDefault()) {
                        rendererManager.checkRendererReady(null, ackCallback);
                    } else {
                        setLoading(true);
                        rendererManager.playItem(rendererManager.getCurrentItem(), DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false, playbackCallback);
                    }
                }
                break;
            case R.id.player_pause_button:
                // The large pause button only asks for the playback state with ackCallback.
                rendererManager.checkPlaybackState(null, ackCallback);
                break;
            case R.id.player_stop_button:
                closePlayer();
                break;
            case R.id.chapter_back:
                // Goes back to the start if more than 3 whole seconds have played, otherwise plays
                // another track. Example: 5000 ms gives 5 > 3, so it seeks to "0"; 3999 ms gives 3
                // and moves on. A parse failure leaves -1, and -1/1000 is 0, so it moves on.
                int pos = -1;
                try {
                    pos = AppUtils.parseDurationMs(playTimeText.getText().toString());
                } catch (Exception e) {
                }
                if ((pos / 1000) > 3) {
                    progressSeekBar.setProgress(0);
                    secondarySeekBar.setThumb(null);
                    secondarySeekBar.setProgress(0);
                    rendererManager.seekTo("0", null, ackCallback);
                    break;
                }

                setLoading(true);
                rendererManager.playNext(contentId, playbackCallback);

                break;
            // Shows loading and asks the renderer for the playPrevious track on the device in
            // contentId.
            case R.id.chapter_skip:
                setLoading(true);
                rendererManager.playPrevious(contentId, playbackCallback);
                break;
            case R.id.smallplayer_play_button:
                // The grey overlay stays until ackCallback hides it.
                smallPlayButtonGray.setVisibility(View.VISIBLE);

                if (rendererManager.getCurrentSource() instanceof AudioContent) {

                    rendererManager.checkRendererReady(null, ackCallback);
                    rendererManager.checkRendererReady(null, ackCallback);
                } else {
                    setLoading(true);
                    rendererManager.playItem(rendererManager.getCurrentItem(), DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false, playbackCallback);
                    rendererManager.checkRendererReady(null, ackCallback);
                }

                break;
            case R.id.smallplayer_pause_button:
                // Grey overlay on the small pause button until ackCallback runs.
                smallPauseButtonGray.setVisibility(View.VISIBLE);
                rendererManager.checkPlaybackState(null, ackCallback);
                break;
            case R.id.volume_small:
                break;
            case R.id.volume_big:
                break;
            // The visible repeat button is the current mode, and a tap moves to the next one: all
            // to one (1), one to off (0), off to all (2). The new mode is stored in preferences.
            case R.id.repeat_all_btn:
                repeatAllButton.setVisibility(RelativeLayout.INVISIBLE);
                repeatOneButton.setVisibility(RelativeLayout.VISIBLE);
                repeatOffButton.setVisibility(RelativeLayout.INVISIBLE);
                AppPreferences.setAudioRepeat(1);
                break;
            case R.id.repeat_one_btn:
                repeatAllButton.setVisibility(RelativeLayout.INVISIBLE);
                repeatOneButton.setVisibility(RelativeLayout.INVISIBLE);
                repeatOffButton.setVisibility(RelativeLayout.VISIBLE);
                AppPreferences.setAudioRepeat(0);
                break;
            case R.id.repeat_off_btn:
                repeatAllButton.setVisibility(RelativeLayout.VISIBLE);
                repeatOneButton.setVisibility(RelativeLayout.INVISIBLE);
                repeatOffButton.setVisibility(RelativeLayout.INVISIBLE);
                AppPreferences.setAudioRepeat(2);
                break;
            // Shuffle buttons toggle each other and store the new setting; turning shuffle on
            // calls nextTrack and turning it off calls previousTrack.
            case R.id.shuffle_off_btn:
                rendererManager.nextTrack();
                shuffleOnButton.setVisibility(View.VISIBLE);
                shuffleOffButton.setVisibility(View.INVISIBLE);
                AppPreferences.setAudioShuffle(true);
                break;
            case R.id.shuffle_on_btn:
                rendererManager.previousTrack();
                shuffleOnButton.setVisibility(View.INVISIBLE);
                shuffleOffButton.setVisibility(View.VISIBLE);
                AppPreferences.setAudioShuffle(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_music_renderer_player, container, false);

        // contentId stays null when no device is selected.
        DeviceSettings device = DeviceHistory.getSelectedDevice();
        if (device != null) {
            contentId = device.getDeviceIdentifier();
        }

        // Inflated without a parent because the adapter places it as row 0 of the queue list.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.layout_music_renderer_player, null);
        rootLayout.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getInstance(), android.R.color.transparent));

        /*
         * ヘッダー
         */

        headerLayout = (ConstraintLayout) rootLayout.findViewById(R.id.music_player_header);
        // Tapping the header leaves the large player.
        headerLayout.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getInstance(), android.R.color.transparent));

        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Object source = rendererManager.getCurrentSource();

                if (source instanceof AudioContent == true) {

                    AudioContent sourceTrack = (AudioContent) source;
                    AudioContent currentTrack = rendererManager.getCurrentItem();

                    // Same item means the source matches the current item by both object id and
                    // id.
                    if (currentTrack != null && sourceTrack.getObjectId().equals(currentTrack.getObjectId()) && sourceTrack.getId().equals(currentTrack.getId())) {

                        String currentUri = sourceTrack.getResourceId();

                        // When the source's resource id equals the display device id, the large
                        // player slides away and the small bar appears. In every other case
                        // playback is disabled and the large player is hidden without the small
                        // bar. The main header and footer are then shown again.
                        if (currentUri != null && currentUri.equals(AppPreferences.getDispDeviceId()) == true) {
                            showSmallPlayer();
                        } else {

                            rendererManager.disablePlayback();
                            animateHideLarge();
                        }
                    } else {

                        rendererManager.disablePlayback();
                        animateHideLarge();
                    }
                } else if (source instanceof JsonParams == true) {

                    Log.d("Renderer","MOJIfParam");
                    rendererManager.disablePlayback();
                    animateHideLarge();
                } else if (source instanceof DownloadEntry) {

                    rendererManager.disablePlayback();
                    animateHideLarge();
                } else {
                    animateHideLarge();
                }

                if(listener != null){
                    listener.setElementVisible(BaseFragment.ViewElement.VIEW_MAIN_HEADER_LAYOUT,true);
                    listener.setElementVisible(BaseFragment.ViewElement.VIEW_MAIN_FOOTER_LAYOUT,true);
                }
            }
        });

        powerButton = headerLayout.findViewById(R.id.button_power);
        powerButton.setOnClickListener(this);
        stopAnimations();

        titleText = headerLayout.findViewById(R.id.title_text);
        artistText = headerLayout.findViewById(R.id.artist_text);
        doneButton = headerLayout.findViewById(R.id.player_done_button);
        // The close icon is tinted white with SRC_IN so only its shape takes the colour.
        Drawable myDrawable = ContextCompat.getDrawable(ForDigaApplication.getInstance().getApplicationContext(), R.drawable.btn_cast_close);
        myDrawable = DrawableCompat.wrap(myDrawable);
        DrawableCompat.setTint(myDrawable, ContextCompat.getColor(ForDigaApplication.getInstance().getApplicationContext(), R.color.white));
        DrawableCompat.setTintMode(myDrawable, PorterDuff.Mode.SRC_IN );

        doneButton.setImageDrawable(myDrawable);

        castButton = headerLayout.findViewById(R.id.player_cast_button);
        castButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hands the current bar position in seconds to the host when a device is chosen.
                if (playerListener != null) {

                    int time = progressSeekBar.getProgress();

                    playerListener.onDeviceSelected(time);
                }
            }
        });

        castButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.menu_blue1), PorterDuff.Mode.SRC_IN);
        // The cast button is tinted but kept hidden.
        castButton.setVisibility(View.GONE);

        RelativeLayout artworkLayout = (RelativeLayout) rootLayout.findViewById(R.id.music_player_artwork);
        artworkLayout.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getInstance(), android.R.color.transparent));

        artworkImage = (ImageView) rootLayout.findViewById(R.id.albumart_image);

        // In portrait, line the power button up with the left edge of the artwork once laid out
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // In portrait the power button moves so its right edge meets the artwork's left
                // edge. Example: artwork x 100 and button width 48 give translation 52. The
                // listener is removed only after the portrait case runs, so in landscape it keeps
                // firing.
                if ((view.getWidth() < view.getHeight()) && powerButton != null && artworkImage != null) {
                    powerButton.setTranslationX(artworkImage.getX() - powerButton.getWidth());
                    artworkImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        };

        artworkImage.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        loadingProgress = artworkLayout.findViewById(R.id.player_loading_progress);
        // Spinner, progress message and content source icon start hidden.
        loadingProgress.setVisibility(View.GONE);

        progressMessageText = artworkLayout.findViewById(R.id.player_progress_message);
        progressMessageText.setVisibility(View.GONE);

        contentSourceImage = artworkLayout.findViewById(R.id.player_content_source);
        contentSourceImage.setVisibility(View.GONE);

        /*
         * コントローラー
         */

        ConstraintLayout controllerLayout = (ConstraintLayout) rootLayout.findViewById(R.id.music_player_controller);
        controllerLayout.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getInstance(), android.R.color.transparent));

        secondarySeekBar = controllerLayout.findViewById(R.id.player_seekbar_secondary);
        // The secondary bar is the playing-position overlay used while dragging.
        secondarySeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_n));
        secondarySeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.rendererplayer_seekbar));

        progressSeekBar = controllerLayout.findViewById(R.id.player_seekbar);
        progressSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_d));
        progressSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.rendererplayer_seekbar));

        playTimeText = controllerLayout.findViewById(R.id.play_time_code);
        durationText = controllerLayout.findViewById(R.id.music_duration);

        chapterBackButton = controllerLayout.findViewById(R.id.chapter_back);
        chapterBackButton.setOnClickListener(this);

        pauseButton = controllerLayout.findViewById(R.id.player_pause_button);
        pauseButton.setOnClickListener(this);
        playButton = controllerLayout.findViewById(R.id.player_play_button);
        playButton.setOnClickListener(this);

        stopButton = controllerLayout.findViewById(R.id.player_stop_button);
        stopButton.setVisibility(View.VISIBLE);
        stopButton.setOnClickListener(this);

        chapterSkipButton = controllerLayout.findViewById(R.id.chapter_skip);
        chapterSkipButton.setOnClickListener(this);

        volumeSmallButton = controllerLayout.findViewById(R.id.volume_small);
        volumeSmallButton.setOnClickListener(this);
        volumeBigButton = controllerLayout.findViewById(R.id.volume_big);
        volumeBigButton.setOnClickListener(this);

        volumeController = controllerLayout.findViewById(R.id.volume_controller);

        volumeBar = controllerLayout.findViewById(R.id.player_volumebar);

        // Each progress change goes to the renderer as a string, including changes not made by the
        // user.
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                rendererManager.setVolumeLevel(String.valueOf(progress), null, null);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        shuffleOnButton = controllerLayout.findViewById(R.id.shuffle_on_btn);
        shuffleOnButton.setOnClickListener(this);
        shuffleOffButton = controllerLayout.findViewById(R.id.shuffle_off_btn);
        shuffleOffButton.setOnClickListener(this);
        // Shuffle buttons start from the stored preference.
        if(AppPreferences.isAudioShuffle()){
            shuffleOnButton.setVisibility(RelativeLayout.VISIBLE);
            shuffleOffButton.setVisibility(RelativeLayout.INVISIBLE);
        }else{
            shuffleOnButton.setVisibility(RelativeLayout.INVISIBLE);
            shuffleOffButton.setVisibility(RelativeLayout.VISIBLE);
        }

        repeatAllButton = controllerLayout.findViewById(R.id.repeat_all_btn);
        repeatAllButton.setOnClickListener(this);
        repeatOneButton = controllerLayout.findViewById(R.id.repeat_one_btn);
        repeatOneButton.setOnClickListener(this);
        repeatOffButton = controllerLayout.findViewById(R.id.repeat_off_btn);
        repeatOffButton.setOnClickListener(this);

        codecSelectLayout = (LinearLayout)headerLayout.findViewById(R.id.codec_select_layout);
        View codecIconView = codecSelectLayout.findViewById(R.id.codec_select_img);
        codecIconView.setVisibility(View.GONE);

        codecInfoText = (TextView) headerLayout.findViewById(R.id.player_codec_info);
        scrubTimeText = (TextView) controllerLayout.findViewById(R.id.scrub_time);

        // Repeat buttons start from the stored mode, using the same 0/1/2 mapping as playFrom.
        int repeatMode = AppPreferences.getAudioRepeat();
        if(repeatMode == 0){
            repeatAllButton.setVisibility(RelativeLayout.INVISIBLE);
            repeatOneButton.setVisibility(RelativeLayout.INVISIBLE);
            repeatOffButton.setVisibility(RelativeLayout.VISIBLE);
        }else if(repeatMode == 1){
            repeatAllButton.setVisibility(RelativeLayout.INVISIBLE);
            repeatOneButton.setVisibility(RelativeLayout.VISIBLE);
            repeatOffButton.setVisibility(RelativeLayout.INVISIBLE);
        }else if(repeatMode == 2){
            repeatAllButton.setVisibility(RelativeLayout.VISIBLE);
            repeatOneButton.setVisibility(RelativeLayout.INVISIBLE);
            repeatOffButton.setVisibility(RelativeLayout.INVISIBLE);
        }

        loadingBackground = (FrameLayout) rootLayout.findViewById(R.id.loading_renderer_background);

        /*
         * プレイキューリスト
         */

        largePlayerLayout = (FrameLayout) view.findViewById(R.id.largeplayer_layout);

        // The recycler holds the whole large player: controls row, playlist section and queue.
        playlistRecycler = (RecyclerView) view.findViewById(R.id.largeplayer);
        playlistRecycler.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getInstance(), android.R.color.transparent));

        /*
         * プレイキュー幅縮小画面
        */
        smallPlayerLayout = (LinearLayout) view.findViewById(R.id.smallplayer_layout);
        smallPlayerLayout.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.cast_mode_background_color));

        smallPlayer = view.findViewById(R.id.smallplayer);
        smallPlayer.setBackgroundColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.cast_mode_background_color));

        // Tapping the small bar slides the large player in and hides the main header and footer.
        smallPlayer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                animateShowLarge();
                listener.setElementVisible(BaseFragment.ViewElement.VIEW_MAIN_HEADER_LAYOUT,false);
                listener.setElementVisible(BaseFragment.ViewElement.VIEW_MAIN_FOOTER_LAYOUT,false);
            }
        });

        smallPlayButton = (ImageView) view.findViewById(R.id.smallplayer_play_button);
        smallPlayButton.setOnClickListener(this);

        smallPauseButton = (ImageView) view.findViewById(R.id.smallplayer_pause_button);
        smallPauseButton.setOnClickListener(this);

        smallPlayButtonGray = (FrameLayout) view.findViewById(R.id.smallplayer_play_button_gray);
        smallPauseButtonGray = (FrameLayout) view.findViewById(R.id.smallplayer_pause_button_gray);

        smallTitleText = (TextView) view.findViewById(R.id.smallplayer_title_text);
        smallArtistText = (TextView) view.findViewById(R.id.smallplayer_artist_text);

        // Tablets may rotate freely and get spacers, a 40 px top margin on both controller layouts
        // and guideline percents from string resources. Phones are locked to portrait.
        if(((ForDigaApplication) getActivity().getApplication()).isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            Space topSpace = (Space) rootLayout.findViewById(R.id.top_space);
            Space bottomSpace = (Space) rootLayout.findViewById(R.id.bottom_space);

            topSpace.setVisibility(View.VISIBLE);
            bottomSpace.setVisibility(View.VISIBLE);

            ConstraintLayout constraintLayout = (ConstraintLayout) rootLayout.findViewById(R.id.layout_player_controller);
            ConstraintLayout constraintLayout2 = (ConstraintLayout) rootLayout.findViewById(R.id.layout_player_controller2);

            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) constraintLayout.getLayoutParams();
            marginParams.setMargins(
                marginParams.leftMargin,
                40,
                marginParams.rightMargin,
                marginParams.bottomMargin
            );
            constraintLayout.setLayoutParams(marginParams);

            ViewGroup.MarginLayoutParams marginParams2 = (ViewGroup.MarginLayoutParams) constraintLayout2.getLayoutParams();
            marginParams2.setMargins(
                marginParams2.leftMargin,
                40,
                marginParams2.rightMargin,
                marginParams2.bottomMargin
            );
            constraintLayout2.setLayoutParams(marginParams2);

            // The percents are parsed from strings, so a non-numeric resource throws
            // NumberFormatException.
            float percentLeft = Float.parseFloat(getString(R.string.guide_percent_left_1));
            float percentRight = Float.parseFloat(getString(R.string.guide_percent_right_1));

            Guideline guideLeft = (Guideline) rootLayout.findViewById(R.id.guideline1);
            Guideline guideRight = (Guideline) rootLayout.findViewById(R.id.guideline2);

            Guideline guideMarginLeft = (Guideline) rootLayout.findViewById(R.id.guideline3);
            Guideline guideMarginRight = (Guideline) rootLayout.findViewById(R.id.guideline4);

            guideLeft.setGuidelinePercent(percentLeft);
            guideRight.setGuidelinePercent(percentRight);
            guideMarginLeft.setGuidelinePercent(percentLeft);
            guideMarginRight.setGuidelinePercent(percentRight);
        }else{
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);

        playQueueAdapter = new PlayQueueAdapter(activity);

        playlistRecycler.setHasFixedSize(false);
        playlistRecycler.setLayoutManager(layoutManager);
        playlistRecycler.setAdapter(playQueueAdapter);

        // Without arguments both players start hidden.
        int largeVisibility = View.GONE;
        int smallVisibility = View.GONE;

        Bundle attachedArguments = getArguments();

        if (attachedArguments != null) {

            largeVisibility = attachedArguments.getBoolean("LARGE") ? View.VISIBLE : View.GONE;
            smallVisibility = attachedArguments.getBoolean("SMALL") ? View.VISIBLE : View.GONE;
        }

        largePlayerLayout.setVisibility(largeVisibility);
        smallPlayerLayout.setVisibility(smallVisibility);

        rendererManager = RendererManager.getInstance();
        // Paired with the removal in onDestroyView; onStart and onStop add and remove the same
        // listener separately.
        rendererManager.addPlaylistListener(playlistListener);

        // On recreate, a track already on the renderer resumes on the selected device. Otherwise a
        // stored track only triggers updateTrackInfo, which shows the renderer's current item, not
        // DATA.
        if (attachedArguments != null && attachedArguments.getBoolean("RECREATE")) {

            Object source = rendererManager.getCurrentSource();

            if (source instanceof AudioContent) {
                resumePlayback();
            } else {

                Object data = attachedArguments.getSerializable("DATA");

                if (data instanceof AudioContent) {
                    updateTrackInfo(0);
                }
            }
        }

        // Paired with resetPolling in onDestroyView.
        startPolling(this.getClass().getSimpleName());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        rendererManager.removePlaylistListener(playlistListener);

        resetPolling();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {

        // Registers artwork and renderer listeners for the visible period; onStop removes each
        // one.
        super.onStart();

        DownloadManager.getInstance().addArtWorkListener(artworkListener);

        rendererManager.setStateCallback(stateCallback);

        rendererManager.addStatusListener(statusCallback);
        rendererManager.addReleaseListener(releaseListener);
        rendererManager.addPlaylistListener(playlistListener);
        rendererManager.addPositionListener(positionListener);

        // A transitioning renderer shows zeroed bars with loading; a renderer not playing the
        // current item shows zeroed bars and the play button.
        if (rendererManager.isTransitioning()) {

            progressSeekBar.setProgress(0);
            secondarySeekBar.setProgress(0);
            playTimeText.setText(AppUtils.formatMinuteSecond(0));
            setLoading(true);

        } else if (!rendererManager.isPlayingCurrentItem()) {

            progressSeekBar.setProgress(0);
            secondarySeekBar.setProgress(0);
            playTimeText.setText(AppUtils.formatMinuteSecond(0));

            setPlayerVisibility(false);

        }
    }

    @Override
    public void onStop() {

        super.onStop();

        DownloadManager.getInstance().removeArtWorkListener(artworkListener);

        rendererManager.setStateCallback(null);
        rendererManager.removeStatusListener(statusCallback);
        rendererManager.removeReleaseListener(releaseListener);
        rendererManager.removePlaylistListener(playlistListener);
        rendererManager.removePositionListener(positionListener);
    }

    /**
     * Slides the large player down by main_container's height over 200 ms. The small bar appears
     * at the start only when the renderer is on the default URI. At the end the large player is
     * gone, polling is cancelled and the host is told the renderer is hidden.
     */
    public void showSmallPlayer() {

        PropertyValuesHolder valuesHolder = PropertyValuesHolder.ofFloat("translationY", 0f, getActivity().findViewById(R.id.main_container).getHeight());
        ObjectAnimator playerHideAnimator = ObjectAnimator.ofPropertyValuesHolder(largePlayerLayout, valuesHolder);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(playerHideAnimator);
        animatorSet.setDuration(200);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                if (rendererManager.isCurrentUriDefault()) {
                    smallPlayerLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                largePlayerLayout.setVisibility(View.GONE);

                cancelPolling();

                if (playerListener != null) {
                    playerListener.setRendererVisible(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animatorSet.start();
    }

    /**
     * Hides both players at once, without animation or listener calls.
     */
    public void onHide() {

        largePlayerLayout.setVisibility(View.GONE);
        smallPlayerLayout.setVisibility(View.GONE);
    }

    public boolean isLargePlayerShown() {
        return (largePlayerLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Fills titles, codec info, duration and bars for the renderer's current item, with position
     * in seconds. It does nothing with no activity, after detach or with no current item. It ends
     * with the controls and main bar enabled, the drag overlay hidden and seeking cleared.
     */
    private void updateTrackInfo(int position) {

        if(getActivity() == null){
            return;
        }

        if (isDetached()) {
            return;
        }

        AudioContent track = rendererManager.getCurrentItem();

        if (track == null) {
            return;
        }

        titleText.setText(track.getTitle().replace("%2F","/"));
        // Title and artist line go to both the large and small players; the artist line is "artist
        // - source".
        smallTitleText.setText(track.getTitle().replace("%2F","/"));

        String artistinfo = new StringBuilder().append(track.getArtistName().replace("%2F","/")).append(" - ").append(track.getSource().replace("%2F","/")).toString();
        artistText.setText(artistinfo);
        smallArtistText.setText(artistinfo);

        codecInfoText.setText(QualityFormatter.formatCodecInfo(track, true));

        // The first item's duration is parsed as milliseconds. Example:
        // 245000 ms gives a 245 s max on both bars.
        int duration = AppUtils.parseDurationMs(track.getItems().get(0).getDuration()) / 1000;

        playTimeText.setText(AppUtils.formatMinuteSecond(position));
        durationText.setText(AppUtils.formatMinuteSecond(duration));

        // The max is set before the progress because a SeekBar clamps progress to its current max.
        progressSeekBar.setMax(duration);
        progressSeekBar.setProgress(0);
        progressSeekBar.setOnSeekBarChangeListener(seekBarListener);
        progressSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.rendererplayer_seekbar_grayout));
        progressSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_d));
        progressSeekBar.setVisibility(View.VISIBLE);
        progressSeekBar.setEnabled(false);
        secondarySeekBar.setMax(duration);
        secondarySeekBar.setVisibility(View.VISIBLE);
        playButton.setEnabled(false);
        pauseButton.setEnabled(false);
        smallPlayButton.setEnabled(false);
        smallPauseButton.setEnabled(false);

        playButton.setEnabled(true);
        pauseButton.setEnabled(true);
        smallPlayButton.setEnabled(true);
        smallPauseButton.setEnabled(true);
        progressSeekBar.setEnabled(true);

        // Position is applied after the max; for example 245 s max and position 60 puts the thumb
        // near a quarter.
        progressSeekBar.setProgress(position);
        progressSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_n));
        progressSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.rendererplayer_seekbar));

        seeking = false;

        secondarySeekBar.setProgress(position);
        // The secondary bar keeps the position but stays hidden until a drag starts.
        secondarySeekBar.setVisibility(View.INVISIBLE);

        // artwork
        if(!track.getReferenceId().equals(artworkImage.getTag()))
        {
            // サムネイルを再読み込みさせるフラグを立てる
            artworkImage.setTag(track.getReferenceId());
            // A new track from the same album updates the tag but keeps the current image; only an
            // album change resets the placeholder and reloads.
            if(!track.getAlbum().equals(artworkKey)) {
                // Album Arts の変更が必要か
                artworkKey = track.getAlbum();
                artworkImage.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.tmb_music_artwork_black));
                loadArtwork(track, artworkImage);
            }
        }
    }
}
