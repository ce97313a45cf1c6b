/*
 * Drives a music player screen with a full-size and a compact view, kept in step with the shared
 * PlaybackController singleton. The controller reports track, pause and progress events through
 * playerListener; the handlers post view updates onto `handler` and guard against a detached
 * fragment. Seek, volume, shuffle, repeat and quality controls send commands back to the
 * controller and save choices in AppPreferences. Artwork comes from the ImageCache memory cache or
 * is requested through DownloadManager on a background handler, and results reach a view only
 * while its tag still holds the track's reference id. Listeners and the 100 ms volume poll are
 * added in onStart and removed in onStop.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.ScrubSeekBar;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.ap.hebd.ford.download.DownloadDatabase;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.utility.format.QualityFormatter;
import com.zennolor.dokodemodiga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The hosting activity must implement PlayerCallbacks, because onAttach casts it. The fragment is
 * its own click listener for most buttons and receives MessageDialogFragment button results
 * through onDialogButton.
 */
public class MusicPlayerFragment2 extends BaseFragment implements View.OnClickListener, View.OnTouchListener, MessageDialogFragment.ButtonClickListener {

    /**
     * Self reference handed to QualityDialog and SubMenuDialog through setOwner, which wraps it in
     * a WeakReference so the dialogs can reach the player and this fragment's fields.
     */
    private MusicPlayerFragment2 owner = this;
    Activity activity = null;
    PlaybackController player = null;
    AudioManager audioManager = null;

    // Views
    private ConstraintLayout doneLayout = null;
    private ImageView castButton = null;
    private TextView titleText = null;
    private TextView artistText = null;
    private ImageView albumArt = null;
    private ScrubSeekBar seekBar = null;
    private SeekBar secondarySeekBar = null;
    private TextView scrubTime = null;
    private TextView playTimeText = null;
    private TextView durationText = null;
    private ImageView playButton = null;
    private ImageView pauseButton = null;
    private ImageView stopButton = null;
    private ImageView chapterBackButton = null;
    private ImageView chapterSkipButton = null;
    private SeekBar volumeBar = null;
    private ImageView volumeSmallButton = null;
    private ImageView volumeBigButton = null;
    private ImageView shuffleButton = null;
    private ImageView repeatAllButton = null;
    private ImageView repeatOneButton = null;

    private ProgressBar loadingProgress = null;
    private TextView progressMessage = null;
    private ImageView contentSourceIcon = null;
    private LinearLayout codecSelectLayout = null;

    private TextView codecInfoText = null;

    private RecyclerView playlistView = null;
    private PlaylistAdapter playlistAdapter = null;

    // Large player UI
    private ConstraintLayout playView = null;
    private FrameLayout largePlayerLayout = null;

    // Small player UI
    private LinearLayout smallPlayerLayout = null;
    private View smallPlayer = null;
    private ImageView smallPlayButton = null;
    private ImageView smallPauseButton = null;
    private TextView smallTitleText = null;
    private TextView smallArtistText = null;

    private SubMenuDialog submenuDialog = null;
    private QualityDialog qualityDialog = null;
    private AlertDialog premiumDialog = null;

    // Handlers
    private Handler handler = new Handler();
    /**
     * True while the user drags the main seek bar. It is set by seekListener and read by
     * onTrackAdvanced, so progress updates move only the secondary bar and never pull the thumb
     * out from under the finger.
     */
    private boolean isSeeking = false;
    /**
     * Set from the activity in onAttach. It is null-checked before the expand and collapse
     * notifications, but the cast button calls it directly.
     */
    private PlayerCallbacks callbacks = null;

    /**
     * Implemented by the host activity: it hears when the large player opens or closes, and it
     * receives the playback state and position in seconds before rendering moves to another
     * device.
     */
    public interface PlayerCallbacks {
        void onPlayerExpandedChanged(boolean visible);
        void checkRendererBeforeStart(int lastState, int lastPos);
    }

    /**
     * Tags passed to showMessageDialog and matched again in onDialogButton to decide what a
     * positive button does.
     */
    private static String PLAY_TAG = "play";
    private static String DOWNLOAD_TAG = "download";
    private static String ERROR_TAG = "error";

    private static String STOP_MUSIC_PLAYER_TAG = "stopMusicPlayer";

    /**
     * Registered with the controller in onCreateView and onStart, and removed in onDestroyView and
     * onStop. Most callbacks post to `handler` so that view work runs on the thread whose looper
     * it was created on.
     */
    private PlaybackController.PlaybackListener playerListener = new PlaybackController.PlaybackListener() {

        @Override
        public void onStopped(AudioContent track) {
        }

        @Override
        public void onStatusChanged(AudioContent track, int position) {
        }

        @Override
        public void onError(final String message, ArrayList<String> track) {
            // Posted so the dialog and visibility changes run on the handler's thread, whatever
            // thread reports the error.
            handler.post(new Runnable() {
                public void run() {
                    if (qualityDialog != null && qualityDialog.isShowing()) {
                        qualityDialog.dismiss();
                    }

                    // With the full player open, the message is shown in a stop dialog (type 1, OK
                    // recommended). Otherwise the player is stopped and hidden without a dialog.
                    if (isLargePlayerShown()) {
                        Bundle arguments = new Bundle();
                        arguments.putSerializable(MessageDialogFragment.titleKey, null);
                        arguments.putSerializable(MessageDialogFragment.messageKey, message);
                        arguments.putInt(MessageDialogFragment.positiveKey, R.string.ok);
                        arguments.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
                        arguments.putInt(MessageDialogFragment.typeKey, 1);

                        showStopDialog(arguments);
                    } else {
                        hidePlayer();
                    }
                }
            });
        }

        @Override
        public void onTrackSelected(AudioContent player) {
            // Runs on the caller's thread without posting, and returns once the fragment has lost
            // its activity or been detached, so the view fields are not touched then.
            if (getActivity() == null || isDetached()) {
                return;
            }
            // Shows the spinner and disables all play/pause buttons and the cast button until
            // onTrackReady enables them again. An open quality dialog is closed because its rows
            // describe the previous track.
            showPreparing();
            playButton.setEnabled(false);
            pauseButton.setEnabled(false);
            smallPlayButton.setEnabled(false);
            smallPauseButton.setEnabled(false);
            setCastEnabled(false);
            if (qualityDialog != null && qualityDialog.isShowing()) {
                qualityDialog.dismiss();
            }
        }

        @Override
        public void onTrackStarted(AudioContent track) {
            showPreparing();

        }

        // Rebuilds the seek bars, buttons, cast visibility and artwork for the track the
        // controller has prepared. It matches the resource by the controller's current URL.
        @Override
        public void onTrackReady(final AudioContent track) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || getActivity() == null) {
                        return;
                    }
                    updateTrackInfo(track);
                    // With no resource matching the current URL, only title and codec text are
                    // refreshed. The seek bar and buttons keep the disabled state that
                    // onTrackSelected left.
                    ResourceInfo resource = track.findItemByUrl(player.getCurrentUrl());
                    if (resource == null) {
                        return;
                    }
                    // The duration is parsed in milliseconds and cut down to whole seconds, which
                    // are the seek bar's units; for example 215,400 ms becomes 215.
                    int duration = AppUtils.parseDurationMs(resource.getDuration()) / 1000;
                    playTimeText.setText(AppUtils.formatMinuteSecond(0));
                    durationText.setText(AppUtils.formatMinuteSecond(duration));
                    // First resets both bars to a disabled, grayed state at 0. The block below
                    // then moves them to the real position and the normal drawables, ending in the
                    // same state setupPlayback produces.
                    seekBar.setMax(duration);
                    seekBar.setProgress(0);
                    seekBar.setOnSeekBarChangeListener(seekListener);
                    seekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar_grayout));
                    seekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_d));
                    seekBar.setVisibility(View.VISIBLE);
                    seekBar.setEnabled(false);
                    secondarySeekBar.setMax(duration);
                    secondarySeekBar.setVisibility(View.VISIBLE);
                    progressMessage.setVisibility(View.INVISIBLE);
                    loadingProgress.setVisibility(View.INVISIBLE);
                    playButton.setEnabled(true);
                    pauseButton.setEnabled(true);
                    smallPlayButton.setEnabled(true);
                    smallPauseButton.setEnabled(true);

                    // Cast is offered only when the remembered renderer supports it and the track
                    // has a downloadable item. Otherwise the button stays hidden, and
                    // setCastEnabled then leaves it untouched.
                    DeviceSettings renderer = DeviceHistory.getRendererDevice();
                    if (renderer != null && renderer.isCastAvailable()) {
                        boolean showCast = track.hasDownloadableItem();
                        castButton.setVisibility(showCast ? View.VISIBLE : View.INVISIBLE);
                        setCastEnabled(showCast);
                    } else {
                        castButton.setVisibility(View.INVISIBLE);
                    }

                    // Position in seconds from the controller. Clearing isSeeking here discards
                    // any drag that was in progress when the track changed.
                    int progress = player.getPositionSeconds();
                    seekBar.setProgress(progress);
                    seekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_n));
                    seekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar));
                    seekBar.setEnabled(true);
                    isSeeking = false;

                    // The secondary bar follows the same position but is hidden until a drag
                    // starts in onStartTrackingTouch.
                    secondarySeekBar.setProgress(progress);
                    secondarySeekBar.setVisibility(View.GONE);

                    // Seeking is switched off for resources whose MIME type equals the FLAC
                    // format's MIME type. The later branch re-enables the bars for every other
                    // type.
                    if (DownloadDatabase.AudioFormat.FLAC.getMimeType().equals(resource.getMimeType())) {
                        seekBar.setEnabled(false);
                        secondarySeekBar.setEnabled(false);
                    } else {
                        seekBar.setEnabled(true);
                        secondarySeekBar.setEnabled(true);
                    }

                    // The tag holds the reference id so that artwork loaded later is applied only
                    // if the view still shows this track. The cache key is objectId + "_" +
                    // referenceId, for example "42_abc".
                    albumArt.setTag(track.getReferenceId());
                    Bitmap artwork = ImageCache.getInstance().getFromMemoryCache(track.getObjectId() + "_" + track.getReferenceId(), "artwork");
                    if (artwork != null) {
                        albumArt.setImageBitmap(artwork);
                    } else {
                        // A cache miss shows the placeholder at once and starts a background load
                        // only when the track reports remote or local artwork.
                        albumArt.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tmb_music_artwork_black));
                        // Load artwork
                        if (track.hasRemoteArtwork() || track.hasLocalArtwork()) {
                            loadArtworkInBackground(track, albumArt);
                        }
                    }
                }
            });

        }

        @Override
        public void onPaused(AudioContent track) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || getActivity() == null) {
                        return;
                    }
                    // Hides the loading indicators and passes true to updatePlayPauseButtons,
                    // which shows the pause buttons and hides the play buttons.
                    progressMessage.setVisibility(View.INVISIBLE);
                    loadingProgress.setVisibility(View.INVISIBLE);
                    updatePlayPauseButtons(true);
                }
            });
        }

        @Override
        public void onTrackAdvanced(AudioContent track) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || getActivity() == null) {
                        return;
                    }
                    // Playback position in seconds. The time label always updates, but the main
                    // bar moves only while no drag is active; during a drag the secondary bar
                    // tracks playback instead.
                    int progress = player.getPositionSeconds();
                    playTimeText.setText(AppUtils.formatMinuteSecond(progress));
                    if (!isSeeking) {
                        seekBar.setProgress(progress);
                        seekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_n));
                        seekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar));
                    } else {
                        secondarySeekBar.setProgress(progress);
                    }
                }
            });
        }

        @Override
        public void onResumed(AudioContent track) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || getActivity() == null) {
                        return;
                    }
                    // Passes false, which shows the play buttons and hides the pause buttons.
                    updatePlayPauseButtons(false);
                }
            });
        }

        /**
         * Playlist updated
         */
        @Override
        public void onQueueChanged(ArrayList<AudioContent> playlist) {
            // Runs on the caller's thread without posting and redraws every row, because
            // getItemCount and onBindViewHolder read the controller's list directly.
            playlistAdapter.notifyDataSetChanged();
        }

    };

    /**
     * Polls the music volume every 100 ms so the volume bar follows changes made outside this
     * screen. The chain is started in onStart and stopped in onStop by removing what code 1.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            updateVolumeBar();
            // Each message schedules the next one, so a single send keeps the poll running until
            // removeMessages(1) is called.
            sendEmptyMessageDelayed(1, 100);
        }
    };

    /**
     * OnSeekBar change listener
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        // Last progress reported during a drag. onStopTrackingTouch uses it as the seek target.
        private int lastProgress = 0;

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            scrubTime.setVisibility(View.VISIBLE);
            lastProgress = progress;
            // The label is placed differently depending on which of the large play or pause
            // buttons is visible. The pause-visible branch shows absolute time; the other branch
            // shows the offset from where the drag began.
            if (pauseButton.getVisibility() == View.VISIBLE) {
                if (progress < 0) {
                    return;
                }
                // Place the scrub time label along the seek bar
                float offset = scrubTime.getWidth() * 5 / 6;
                // Integer math first: a 60 px label gives offset 60*5/6 = 50. With a 600 px bar,
                // progress 30 and max 120, scrubPos = 550 * 0.25 = 137.5, and the label is shifted
                // right by 120 + 137.5 = 257.5.
                float scrubPos = (seekBar.getWidth() - offset) * ((float) progress / bar.getMax());
                float scrubPauseOffset = scrubTime.getWidth() * 2;
                scrubTime.setTranslationX(scrubPauseOffset + scrubPos);
                scrubTime.setText(AppUtils.formatMinuteSecond(progress));
            } else {
                if (progress < 0) {
                    return;
                }
                // Show the distance from the current playback position
                int lower = secondarySeekBar.getProgress();
                // Same placement formula, but with a lead of width + width*2/3. A 60 px label
                // gives 60 + 40 = 100, so the example above would place it at 237.5.
                float scrubPos = (seekBar.getWidth() - scrubTime.getWidth() * 5 / 6) * ((float) progress / bar.getMax());
                float scrubPlayOffset = scrubTime.getWidth() + scrubTime.getWidth() * 2 / 3;
                scrubTime.setTranslationX(scrubPlayOffset + scrubPos);
                // `lower` is the position captured on the secondary bar when the drag began. With
                // lower 40 and progress 30, the label reads "-" followed by
                // formatMinuteSecond(10); with progress 55, it reads "+" followed by
                // formatMinuteSecond(15).
                int diff = progress - lower;
                if (diff >= 0) {
                    scrubTime.setText("+" + AppUtils.formatMinuteSecond(diff));
                } else {
                    scrubTime.setText("-" + AppUtils.formatMinuteSecond(lower - progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Marks a drag as active and freezes a copy of the current position on the secondary
            // bar, which later becomes the baseline for the +/- label.
            isSeeking = true;
            seekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar_progress));
            seekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_d));
            secondarySeekBar.setProgress(bar.getProgress());
            secondarySeekBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Ends the drag, lines both bars up on the released position and asks the controller
            // to seek. Seconds become milliseconds here, so 95 becomes 95000.
            isSeeking = false;
            scrubTime.setVisibility(View.INVISIBLE);
            seekBar.setProgress(lastProgress);
            secondarySeekBar.setProgress(lastProgress);
            secondarySeekBar.setVisibility(View.GONE);
            player.seekTo((long) (lastProgress * 1000));
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The AudioManager is stored for the volume bar, the volume buttons and the poll. The cast
        // to PlayerCallbacks throws ClassCastException if the activity does not implement it.
        this.activity = activity;

        AudioManager audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        this.audioManager = audioManager;
        callbacks = (PlayerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both player layouts default to GONE and are shown only when the "LARGE" or "SMALL"
        // argument set by newInstance is true.
        final View view = inflater.inflate(R.layout.fragment_musicplayer_land, container, false);
        int smallPlayerVisibility = View.GONE;
        int largePlayerVisibility = View.GONE;

        largePlayerLayout = (FrameLayout) view.findViewById(R.id.largeplayer_layout);
        playView = (ConstraintLayout) view.findViewById(R.id.playview);

        // Large player
        doneLayout = (ConstraintLayout) view.findViewById(R.id.player_done_layout);
        // Tapping the done area animates the full player away and turns the main header and footer
        // back on. The listener comes from the base class and is null-checked here.
        doneLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapsePlayer();
                if (listener != null) {
                    listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
                    listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
                }
            }
        });

        castButton = (ImageView) view.findViewById(R.id.player_cast_button);
        castButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read before any resume, so checkRendererBeforeStart receives the
                // state from before the tap along with the current position in seconds. A state of
                // 6 triggers resume first.
                int state = player.getState();
                if (state == 6) {
                    player.resume();
                }
                int pos = player.getPositionSeconds();
                callbacks.checkRendererBeforeStart(state, pos);
            }
        });
        // Initial cast visibility depends only on the renderer. setCastEnabled(false) takes effect
        // only when the button ended up visible.
        DeviceSettings renderer = DeviceHistory.getRendererDevice();
        if (renderer != null && renderer.isCastAvailable()) {
            castButton.setVisibility(View.VISIBLE);
        } else {
            castButton.setVisibility(View.INVISIBLE);
        }
        setCastEnabled(false);
        titleText = (TextView) playView.findViewById(R.id.title_text);
        artistText = (TextView) playView.findViewById(R.id.artist_text);
        albumArt = (ImageView) playView.findViewById(R.id.albumart_image);
        loadingProgress = (ProgressBar) playView.findViewById(R.id.player_loading_progress);
        progressMessage = (TextView) playView.findViewById(R.id.player_progress_message);
        contentSourceIcon = (ImageView) playView.findViewById(R.id.player_content_source);
        secondarySeekBar = (SeekBar) playView.findViewById(R.id.player_seekbar_secondary);
        seekBar = (ScrubSeekBar) playView.findViewById(R.id.player_seekbar);
        playTimeText = (TextView) playView.findViewById(R.id.play_time_code);
        durationText = (TextView) playView.findViewById(R.id.music_duration);
        chapterBackButton = (ImageView) playView.findViewById(R.id.chapter_back);
        chapterBackButton.setOnClickListener(MusicPlayerFragment2.this);
        pauseButton = (ImageView) playView.findViewById(R.id.player_pause_button);
        pauseButton.setOnClickListener(MusicPlayerFragment2.this);
        playButton = (ImageView) playView.findViewById(R.id.player_play_button);
        playButton.setOnClickListener(MusicPlayerFragment2.this);
        stopButton = (ImageView) playView.findViewById(R.id.player_stop_button);
        stopButton.setVisibility(View.GONE);
        chapterSkipButton = (ImageView) playView.findViewById(R.id.chapter_skip);
        chapterSkipButton.setOnClickListener(MusicPlayerFragment2.this);
        volumeSmallButton = (ImageView) playView.findViewById(R.id.volume_small);
        volumeSmallButton.setOnClickListener(MusicPlayerFragment2.this);
        volumeBigButton = (ImageView) playView.findViewById(R.id.volume_big);
        volumeBigButton.setOnClickListener(MusicPlayerFragment2.this);
        volumeBar = (SeekBar) playView.findViewById(R.id.player_volumebar);
        // Only onProgressChanged acts. It applies every progress value to STREAM_MUSIC, including
        // values set in code by the poll or the volume buttons, since fromUser is not checked.
        volumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

        // Seeds the bar with the stream's current and maximum volume before the first poll runs.
        int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(currVolume);
        shuffleButton = (ImageView) playView.findViewById(R.id.shuffle_play_btn);
        shuffleButton.setOnClickListener(MusicPlayerFragment2.this);
        // The shuffle tint comes from the saved preference: white when on, gray when off.
        if (AppPreferences.isAudioShuffle()) {
            shuffleButton.setColorFilter(0xFFFFFFFF);
        } else {
            shuffleButton.setColorFilter(0xFF888888);
        }
        repeatAllButton = (ImageView) playView.findViewById(R.id.repeat_all_play_btn);
        repeatAllButton.setOnClickListener(MusicPlayerFragment2.this);
        repeatOneButton = (ImageView) playView.findViewById(R.id.repeat_one_play_btn);
        repeatOneButton.setOnClickListener(MusicPlayerFragment2.this);
        codecSelectLayout = (LinearLayout) playView.findViewById(R.id.codec_select_layout);
        codecSelectLayout.setOnClickListener(this);
        codecInfoText = (TextView) playView.findViewById(R.id.player_codec_info);
        scrubTime = (TextView) playView.findViewById(R.id.scrub_time);

        // Repeat preference values 0, 1 and 2 map to three button states. 0 shows a gray
        // repeat-all button, 1 shows only repeat-one, and 2 shows a white repeat-all button. Any
        // other value leaves the layout as inflated.
        int repeatType = AppPreferences.getAudioRepeat();
        if (repeatType == 0) {
            repeatAllButton.setVisibility(View.VISIBLE);
            repeatAllButton.setColorFilter(0xFF888888);
            repeatOneButton.setVisibility(View.GONE);
        }else if ( repeatType == 1) {
            repeatAllButton.setVisibility(View.GONE);
            repeatOneButton.setVisibility(View.VISIBLE);
        }else if ( repeatType == 2) {
            repeatAllButton.setVisibility(View.VISIBLE);
            repeatAllButton.setColorFilter(0xFFFFFFFF);
            repeatOneButton.setVisibility(View.GONE);
        }

        // Small player
        smallPlayerLayout = (LinearLayout) view.findViewById(R.id.smallplayer_layout);
        smallPlayer = view.findViewById(R.id.smallplayer);
        smallPlayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                expandPlayer();
                listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, false);
                listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
            }
        });
        smallPlayButton = (ImageView) view.findViewById(R.id.smallplayer_play_button);
        smallPlayButton.setOnClickListener(MusicPlayerFragment2.this);
        smallPauseButton = (ImageView) view.findViewById(R.id.smallplayer_pause_button);
        smallPauseButton.setOnClickListener(MusicPlayerFragment2.this);
        smallTitleText = (TextView) view.findViewById(R.id.smallplayer_title_text);
        smallArtistText = (TextView) view.findViewById(R.id.smallplayer_artist_text);

        // Orientation is forced to portrait unless the application reports a tablet, where the
        // user's orientation is allowed.
        if (((ForDigaApplication) getActivity().getApplication()).isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        /* Playlist */
        playlistView = (RecyclerView) view.findViewById(R.id.playlist);

        // Row 0 of the playlist is a header and rows 1 onward are queue entries; see
        // PlaylistAdapter.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        playlistAdapter = new PlaylistAdapter(activity);
        playlistView.setHasFixedSize(false);
        playlistView.setLayoutManager(mLayoutManager);
        playlistView.setAdapter(playlistAdapter);

        // Without arguments, both layouts stay GONE.
        Bundle args = getArguments();
        if (args != null) {
            largePlayerVisibility = args.getBoolean("LARGE") ? View.VISIBLE : View.GONE;
            smallPlayerVisibility = args.getBoolean("SMALL") ? View.VISIBLE : View.GONE;
        }
        largePlayerLayout.setVisibility(largePlayerVisibility);
        smallPlayerLayout.setVisibility(smallPlayerVisibility);

        // Set up player
        player = PlaybackController.getInstance();
        // Listener added here and again in onStart. It is removed in onDestroyView and onStop.
        player.addListener(playerListener);
        view.findViewById(R.id.loading_renderer).setVisibility(View.GONE);

        // Quality Dialog
        qualityDialog = new QualityDialog();

        // Starts the inherited polling under this class's simple name; resetPolling in
        // onDestroyView is its counterpart.
        startPolling(getClass().getSimpleName());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the controller listener and resets the inherited polling so no callbacks reach
        // views that have been torn down.
        player.removeListener(playerListener);
        resetPolling();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers the artwork listener, re-registers the player listener, and starts the volume
        // poll with its first message 100 ms away.
        DownloadManager.getInstance().addArtWorkListener(artworkListener);
        player.addListener(playerListener);
        progressHandler.sendEmptyMessageDelayed(1, 100);
    }

    @Override
    public void onStop() {
        // Cancelling and clearing the premium dialog lets showPremiumDialog build a new one the
        // next time it is needed.
        if (premiumDialog != null) {
            premiumDialog.cancel();
            premiumDialog = null;
        }

        // Open dialogs are closed before super.onStop, allowing state loss, as the fragment manager
        // has already stopped. Queued background artwork work is then flushed.
        if (qualityDialog != null && qualityDialog.isShowing()) {
            qualityDialog.dismissAllowingStateLoss();
            // dismissAllowingStateLoss does not go through the overridden dismiss(), so the shown
            // flag must be cleared by hand or isShowing would stay true.
            qualityDialog.shown = false;
        }
        super.onStop();
        // Undoes onStart's registrations and stops the volume poll chain started there.
        DownloadManager.getInstance().removeArtWorkListener(artworkListener);
        player.removeListener(playerListener);
        progressHandler.removeMessages(1);
        backgroundHandler.flushPending();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false never consumes the touch.
        return false;
    }

    private void showPreparing() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || getActivity() == null) {
                    return;
                }
                // Device status 1 or 3 shows the prepare-for-play message, and 2 or 4 shows the
                // connecting message. Any other status keeps whatever text was there before.
                switch (player.getDeviceStatus()) {
                    case 1:
                    case 3:
                        progressMessage.setText(R.string.prepare_for_play);
                        break;
                    case 2:
                    case 4:
                        progressMessage.setText(R.string.connecting_to_device);
                        break;
                    default:
                        break;
                }
                // The spinner and message become visible and the content source icon is hidden
                // until onTrackReady or onPaused hides the indicators again.
                loadingProgress.setVisibility(View.VISIBLE);
                progressMessage.setVisibility(View.VISIBLE);
                contentSourceIcon.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Expand large player
     */
    private void expandPlayer() {
        // Slides the large layout up from the height of the main container to 0; for example, with
        // a 1200 px container, translationY goes from 1200 to 0.
        PropertyValuesHolder slide = PropertyValuesHolder.ofFloat("translationY", getActivity().findViewById(R.id.main_container).getHeight(), 0);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofPropertyValuesHolder(largePlayerLayout, slide);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnimator);
        // 200 ms animation. The large layout becomes visible at the start, and the small player is
        // hidden and polling resumed only at the end.
        animatorSet.setDuration(200);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                largePlayerLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (callbacks != null) {
                    callbacks.onPlayerExpandedChanged(true);
                }
                smallPlayerLayout.setVisibility(View.GONE);
                resumePolling();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        animatorSet.start();
    }

    public void showSmallPlayer() {
        // Switches to the small player without animation: the large layout is pushed down by the
        // container height and hidden, and the callback is told it has collapsed.
        int h = getActivity().findViewById(R.id.main_container).getHeight();
        smallPlayerLayout.setVisibility(View.VISIBLE);
        largePlayerLayout.setY(h);
        largePlayerLayout.setVisibility(View.GONE);
        if (callbacks != null) {
            callbacks.onPlayerExpandedChanged(false);
        }
    }

    public void prepareToShow() {
        // Hides the large layout without touching the small one or notifying the callbacks.
        largePlayerLayout.setVisibility(View.GONE);
    }

    public boolean isLargePlayerShown() {
        // Counts as shown whenever the large layout is VISIBLE, even while still offscreen during
        // an animation.
        return largePlayerLayout.getVisibility() == View.VISIBLE;
    }

    /** True while the sound quality is being chosen. */
    public boolean isSelectionMode() {
        return qualityDialog != null && qualityDialog.isShowing();
    }

    public boolean isSmallPlayerVisible() {
        // Checks only this layout's own visibility flag, unlike the isShown checks in the play
        // methods, which also depend on the parents.
        return smallPlayerLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Collapse large player
     */
    public void collapsePlayer() {
        // Reverse of expandPlayer: the small player appears at the start, and the large layout is
        // hidden, polling cancelled and callbacks told at the end.
        PropertyValuesHolder slide = PropertyValuesHolder.ofFloat("translationY", 0, getActivity().findViewById(R.id.main_container).getHeight());
        ObjectAnimator alphaAnimator = ObjectAnimator.ofPropertyValuesHolder(largePlayerLayout, slide);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnimator);
        animatorSet.setDuration(200);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                smallPlayerLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                largePlayerLayout.setVisibility(View.GONE);
                cancelPolling();
                if (callbacks != null) {
                    callbacks.onPlayerExpandedChanged(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        animatorSet.start();
    }

    public void hidePlayer() {
        // Stops playback, restores the main header and footer, and hides the music player element
        // through the base-class listener, which is not null-checked here.
        player.stop();
        MusicPlayerFragment2.this.listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
        MusicPlayerFragment2.this.listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
        MusicPlayerFragment2.this.listener.setElementVisible(ViewElement.VIEW_MUSIC_PLAYER, false);
    }

    public boolean isIdle() {
        // Returns the controller's isActive result unchanged.
        return player.isActive();
    }

    /**
     * Control playback
     */
    public void playTrack(AudioContent track) {
        // An active controller takes the track through insertTrack. Otherwise a one-track queue
        // starts at index 0, and the player is collapsed into the small view unless the small
        // player is already on screen.
        if (player.isActive()) {
            player.insertTrack(track);
        } else {
            ArrayList<AudioContent> trackList = new ArrayList<>();
            trackList.add(track);
            player.playTracks(trackList, 0);
            if (!smallPlayerLayout.isShown()) {
                collapsePlayer();
            }
        }
    }

    public void setPlayList(ArrayList<AudioContent> playList) {
        if (player.isActive()) {
            // Same pattern as playTrack but for many tracks, inserted through insertTracks when
            // the controller is already active.
            player.insertTracks(playList);
        } else {
            player.playTracks(playList, 0);
            if (!smallPlayerLayout.isShown()) {
                collapsePlayer();
            }
        }
    }

    public void playFrom(ArrayList<AudioContent> trackList, int position) {

        // Applies the saved shuffle choice to the controller before playing: enableShuffle when
        // set, otherwise enableRepeat. The button tint is kept in step.
        boolean isShuffle = AppPreferences.isAudioShuffle();
        if (isShuffle) {
            player.enableShuffle();
            shuffleButton.setColorFilter(0xFFFFFFFF);
        } else {
            player.enableRepeat();
            shuffleButton.setColorFilter(0xFF888888);
        }

        // Refreshes the repeat buttons with the same mapping onCreateView uses, in case the
        // preference changed since the view was built.
        int repeatType = AppPreferences.getAudioRepeat();
        if (repeatType == 0) {
            repeatAllButton.setVisibility(View.VISIBLE);
            repeatAllButton.setColorFilter(0xFF888888);
            repeatOneButton.setVisibility(View.GONE);
        }else if ( repeatType == 1) {
            repeatAllButton.setVisibility(View.GONE);
            repeatOneButton.setVisibility(View.VISIBLE);
        }else if ( repeatType == 2) {
            repeatAllButton.setVisibility(View.VISIBLE);
            repeatAllButton.setColorFilter(0xFFFFFFFF);
            repeatOneButton.setVisibility(View.GONE);
        }

        // Starts the list at the given index, then animates the full player in.
        player.playTracks(trackList, position);
        expandPlayer();
    }

    /**
     * Unlike setPlayList, an active queue gets these tracks appended at the end rather than
     * inserted.
     */
    public void queueTrackList(ArrayList<AudioContent> trackList) {
        if (player.isActive()) {
            player.appendTracks(trackList);
        } else {
            // When nothing is active, it starts the list from index 0 and shows the small player,
            // like setPlayList.
            player.playTracks(trackList, 0);
            if (!smallPlayerLayout.isShown()) {
                collapsePlayer();
            }
        }
    }

    public void queueTrack(AudioContent track) {
        if (player.isActive()) {
            // An active queue takes the single track through addTrack. Otherwise it starts a
            // one-track queue as playTrack does.
            player.addTrack(track);
        } else {
            ArrayList<AudioContent> trackList = new ArrayList<>();
            trackList.add(track);
            player.playTracks(trackList, 0);
            if (!smallPlayerLayout.isShown()) {
                collapsePlayer();
            }
        }
    }

    public void selectTrack(int queueIndex) {
        // Skips the controller to the queue index, refreshes the views from the controller's
        // current track, and shows the large player without animation.
        player.skipToTrack(queueIndex);
        setupPlayback(queueIndex);
        showLargePlayer();
    }

    /**
     * Re-show large player
     */
    private void showLargePlayer() {
        // setY(0) puts the layout back at the top after showSmallPlayer moved it off by the
        // container height.
        largePlayerLayout.setY(0);
        largePlayerLayout.setVisibility(View.VISIBLE);
        if (callbacks != null) {
            callbacks.onPlayerExpandedChanged(true);
        }
        smallPlayerLayout.setVisibility(View.GONE);
        resumePolling();
    }

    /**
     * Toggles the large and small button pairs together: true shows both pause buttons, false
     * shows both play buttons.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            smallPauseButton.setVisibility(View.VISIBLE);
            smallPlayButton.setVisibility(View.GONE);
        } else {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            smallPauseButton.setVisibility(View.GONE);
            smallPlayButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateVolumeBar() {
        // Skips the update while the play view, or one of its parents, is not shown. This keeps
        // the 100 ms poll from touching a hidden bar.
        if (playView.isShown()) {
            int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeBar.setMax(maxVolume);
            volumeBar.setProgress(currVolume);
        }
    }

    private void setCastEnabled(boolean enabled) {
        // A hidden cast button keeps its enabled state and tint; only a visible one is changed.
        if (castButton.getVisibility() != View.VISIBLE) {
            return;
        }
        castButton.setEnabled(enabled);
        if (enabled) {
            castButton.setColorFilter(null);
        } else {
            castButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
        }
    }

    private void updateTrackInfo(AudioContent track) {
        titleText.setText(track.getTitle());
        smallTitleText.setText(track.getTitle());
        // Encoded slashes "%2F" in artist and album are turned back into "/"; for example
        // "AC%2FDC" becomes "AC/DC". The title is shown without this replacement here.
        String artist = track.getArtistName().replace("%2F", "/") + " - " + track.getAlbum().replace("%2F", "/");
        artistText.setText(artist);
        smallArtistText.setText(artist);
        // The codec label describes the resource matching the controller's current URL.
        codecInfoText.setText(QualityFormatter.formatLabel(track.findItemByUrl(player.getCurrentUrl())));
        // Quality selection is offered unless the track is local and has no other items to choose
        // from; the selector icon is hidden along with disabling it.
        if (track.isLocal() && track.getItems().isEmpty()) {
            codecSelectLayout.setEnabled(false);
            codecSelectLayout.findViewById(R.id.codec_select_img).setVisibility(View.GONE);
        } else {
            codecSelectLayout.setEnabled(true);
            codecSelectLayout.findViewById(R.id.codec_select_img).setVisibility(View.VISIBLE);
        }
    }

    private void setupPlayback(int qIndex) {
        // Reads the track from the controller after skipToTrack, so it shows the newly selected
        // entry.
        AudioContent track = player.getCurrentTrack();
        titleText.setText(track.getTitle().replace("%2F", "/"));
        smallTitleText.setText(track.getTitle().replace("%2F", "/"));
        String artist = track.getArtistName().replace("%2F", "/") + " - " + track.getAlbum().replace("%2F", "/");
        artistText.setText(artist);
        smallArtistText.setText(artist);
        // Picks the resource through selectItemForPlayback(true) rather than by the current URL as
        // onTrackReady does, and calls getDuration on it directly.
        ResourceInfo resource = track.selectItemForPlayback(true);
        int duration = AppUtils.parseDurationMs(resource.getDuration()) / 1000;
        playTimeText.setText(AppUtils.formatMinuteSecond(0));
        durationText.setText(AppUtils.formatMinuteSecond(duration));
        seekBar.setMax(duration);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(seekListener);
        seekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar_grayout));
        seekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_d));
        seekBar.setVisibility(View.VISIBLE);
        seekBar.setEnabled(false);
        secondarySeekBar.setMax(duration);
        secondarySeekBar.setVisibility(View.VISIBLE);
        // The buttons are disabled and then re-enabled in the same pass, leaving them enabled; the
        // indicators are hidden because nothing is waiting here.
        playButton.setEnabled(false);
        pauseButton.setEnabled(false);
        smallPlayButton.setEnabled(false);
        smallPauseButton.setEnabled(false);
        progressMessage.setVisibility(View.INVISIBLE);
        loadingProgress.setVisibility(View.INVISIBLE);
        playButton.setEnabled(true);
        pauseButton.setEnabled(true);
        smallPlayButton.setEnabled(true);
        smallPauseButton.setEnabled(true);

        setCastEnabled(false);

        // Seeks the display to the controller's position and re-enables the bar. The FLAC check
        // below can still switch seeking off.
        seekBar.setProgress(player.getPositionSeconds());
        seekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_n));
        seekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar));
        seekBar.setEnabled(true);
        isSeeking = false;

        secondarySeekBar.setProgress(player.getPositionSeconds());
        secondarySeekBar.setVisibility(View.GONE);

        if (DownloadDatabase.AudioFormat.FLAC.getMimeType().equals(resource.getMimeType())) {
            seekBar.setEnabled(false);
            secondarySeekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);
            secondarySeekBar.setEnabled(true);
        }

        // Always shows the placeholder first. loadArtworkInBackground uses the cached bitmap if
        // there is one, or requests a download.
        albumArt.setTag(track.getReferenceId());
        albumArt.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tmb_music_artwork_black));
        loadArtworkInBackground(track, albumArt);

    }

    /**
     * One row of the quality dialog: its display label, an optional icon resource (0 means none),
     * and whether it is the stream now playing.
     */
    private static class QualityItem {
        public String label;
        public int iconResId;
        public boolean selected;
    }

    /**
     * Adapter for the quality rows, given to AlertDialog.Builder.setSingleChoiceItems.
     */
    private static class QualityAdapter extends ArrayAdapter<QualityItem> {

        private LayoutInflater inflater;

        public QualityAdapter(Context context, int textViewResourceId, List<QualityItem> objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row instead of reusing convertView, so nothing set for an
            // earlier item carries over.
            View row = inflater.inflate(R.layout.quality_setting_cell, null);
            QualityItem item = getItem(position);
            ((TextView) row.findViewById(R.id.text_quality_option)).setText(item.label);
            ImageView icon = ((ImageView) row.findViewById(R.id.quality_option_icon));
            if (item.iconResId != 0) {
                icon.setImageDrawable(ContextCompat.getDrawable(ForDigaApplication.getInstance(), item.iconResId));
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
            // Only the selected row has its check mark made visible.
            if (item.selected) {
                row.findViewById(R.id.quality_option_check).setVisibility(View.VISIBLE);
            }
            return row;
        }
    }

    /**
     * Lists the current track's streams plus, for local tracks, one extra local row, and switches
     * playback to the chosen one. setOwner must be called before show, because onCreateDialog
     * dereferences the owner.
     */
    public static class QualityDialog extends DialogFragment {

        private WeakReference<MusicPlayerFragment2> owner = null;
        /**
         * Tracked by hand: set in show, cleared in dismiss and onCancel, and cleared by the
         * owner's onStop after dismissAllowingStateLoss.
         */
        private boolean shown = false;

        public void setOwner(MusicPlayerFragment2 owner) {
            this.owner = new WeakReference<MusicPlayerFragment2>(owner);
        }

        public boolean isShowing() {
            return shown;
        }

        @Override
        public void dismiss() {
            // Clears the flag after the framework dismissal so isShowing reports false.
            super.dismiss();
            shown = false;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            shown = false;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the track and the current URL through the owner's controller at creation time,
            // so the list reflects the track playing when the dialog opens.
            final AudioContent track = owner.get().player.getCurrentTrack();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            ArrayList<ResourceInfo> availResources = track.getItems();

            // setup custom titlebar
            View titleView = getActivity().getLayoutInflater().inflate(R.layout.dialog_title_music_quality, null);
            TextView titleText = (TextView) titleView.findViewById(R.id.title_text);
            titleText.setText(getResources().getString(R.string.music_select_quality));
            builder.setCustomTitle(titleView);

            ArrayList<QualityItem> adapterData = new ArrayList<QualityItem>();
            // Stays -1 when no row matches, and the list then opens with no row checked.
            int defaultTrack = -1;
            for (int j = 0; j < availResources.size(); j++) {
                QualityItem item = new QualityItem();
                ResourceInfo resource = availResources.get(j);
                item.label = QualityFormatter.formatLabel(resource);
                String currentUrl = owner.get().player.getCurrentUrl();
                // Rows are matched on the last path segment only. "…/a/song.flac" and
                // "…/b/song.flac" both give "song.flac" and count as the current stream.
                String currFilename = currentUrl.substring(currentUrl.lastIndexOf("/") + 1);
                String resourceUrlFormat = resource.getUrl();
                String resourceFilename = resourceUrlFormat.substring(resourceUrlFormat.lastIndexOf("/") + 1);
                if (resourceFilename.equals(currFilename)) {
                    item.selected = true;
                    defaultTrack = j;
                } else {
                    item.selected = false;
                }
                adapterData.add(item);
            }
            // Local mochidashi
            if (track.isLocal()) {
                // For local tracks, one more row is added at index getItems().size(). Unlike the
                // others, it is matched by comparing the full selected URL with the current URL.
                QualityItem item = new QualityItem();
                item.label = QualityFormatter.formatLabel(track.getSelectedItem());
                if (track.getSelectedUrl().equals(owner.get().player.getCurrentUrl())) {
                    defaultTrack = adapterData.size();
                    item.selected = true;
                } else {
                    item.selected = false;
                }
                item.iconResId = R.drawable.ic_setting_mochidashi;
                adapterData.add(item);
            }
            // Copied to a final local so the click handler can tell whether the tap hit the row
            // already playing.
            final int selectedPosition = defaultTrack;
            builder.setSingleChoiceItems(new QualityAdapter(getActivity().getApplicationContext(), 0, adapterData), defaultTrack, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Tapping the current stream only cancels the dialog.
                    if (selectedPosition == which) {
                        dialog.cancel();
                        return;
                    }
                    // Indexes below getItems().size() are stream items, and the single index after
                    // them is the local row; playTrackAt receives the row index either way.
                    if (which < track.getItems().size()) {
                        // Switch to index
                        ResourceInfo resource = track.getItems().get(which);
                        // HIGH_RESO and CD need a premium user. Non-premium users get the premium
                        // dialog, and neither the preference nor playback changes.
                        if ("HIGH_RESO".equals(QualityFormatter.qualityKey(resource))) {
                            if (AppPreferences.isPremiumUser()) {
                                AppPreferences.setAudioPlayQuality("HIGH_RESO");
                                // playTrackAt is handed the current position in seconds but
                                // ignores it, so the chosen stream starts from the beginning.
                                owner.get().player.playTrackAt(owner.get().player.getPositionSeconds(), which);
                            } else {
                                owner.get().showPremiumDialog();
                            }
                        } else if ("CD".equals(QualityFormatter.qualityKey(resource))) {
                            if (AppPreferences.isPremiumUser()) {
                                AppPreferences.setAudioPlayQuality("CD");
                                owner.get().player.playTrackAt(owner.get().player.getPositionSeconds(), which);
                            } else {
                                owner.get().showPremiumDialog();
                            }
                        } else if ("STANDARD".equals(QualityFormatter.qualityKey(resource))) {
                            // STANDARD needs no premium check. A quality key outside these three
                            // changes nothing, and the dialog is still cancelled below.
                            AppPreferences.setAudioPlayQuality("STANDARD");
                            owner.get().player.playTrackAt(owner.get().player.getPositionSeconds(), which);
                        }
                    } else {
                        // Current position, local mochidashi copy
                        owner.get().player.playTrackAt(owner.get().player.getPositionSeconds(), which);
                    }
                    // Every path that reaches here cancels the dialog, which clears `shown`
                    // through onCancel.
                    dialog.cancel();
                }
            });
            return builder.create();
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            // The flag is set before super.show so isShowing is already true if a second tap
            // arrives while the dialog is being added.
            shown = true;
            super.show(manager, tag);
        }
    }

    private void showPremiumDialog() {
        // At most one premium dialog exists at a time; further requests are ignored until it is
        // dismissed or onStop clears it.
        if (premiumDialog != null) {
            return;
        }
        LinearLayout dialogView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_induction_premium_member, null);
        TextView messageText = (TextView) dialogView.findViewById(R.id.induction_premium_member_message);
        messageText.setText(getString(R.string.induction_premium_member_for_favorite_function_overlay_tap));
        dialogView.findViewById(R.id.show_premium_discripiton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse(UrlConstants.getPremiumInfoUrl());
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(i);
            }
        });
        // Not cancelable, so it closes only through the OK button or onStop. The OK handler
        // dismisses it and clears the field.
        premiumDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                premiumDialog.dismiss();
                premiumDialog = null;
            }
        }).setCancelable(false).create();
        premiumDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // On dismissal it sends inherited action 12 with false, unless the base class
                // reports a pending update. It then always clears the pending flag and the field.
                if (!hasPendingUpdate()) {
                    notifyAction(12, false);
                }
                setPendingUpdate(false);
                premiumDialog = null;
            }
        });
        premiumDialog.show();
    }


    /**
     * Bottom-anchored, full-width menu for one queue entry, given the track under "submenu" and
     * its queue index under "position". Only remove and cancel remain visible.
     */
    public static class SubMenuDialog extends DialogFragment {

        private WeakReference<MusicPlayerFragment2> owner = null;
        AudioContent track;
        int position;

        public void setOwner(MusicPlayerFragment2 owner) {
            this.owner = new WeakReference<MusicPlayerFragment2>(owner);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Runs after the dialog exists and widens its window to MATCH_PARENT.
            Dialog dialog = getDialog();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // getArguments() is dereferenced without a check, so the dialog must be created with
            // arguments, as the playlist row does.
            track = (AudioContent) getArguments().getSerializable("submenu");
            position = getArguments().getInt("position");
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_SubMenuDialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.dialog_music_submenu, container, false);

            ImageView thumbnail = (ImageView) v.findViewById(R.id.submenu_thumbnail);
            // Same tag and cache-key scheme as the main album art, so a late background load lands
            // only if this thumbnail still shows the track.
            thumbnail.setTag(track.getReferenceId());
            Bitmap artworkMem = ImageCache.getInstance().getFromMemoryCache(track.getObjectId() + "_" + track.getReferenceId(), "artwork");
            if (artworkMem != null) {
                thumbnail.setImageBitmap(artworkMem);
            } else if (track.hasRemoteArtwork() || track.hasLocalArtwork()) {
                // Load artwork
                owner.get().loadArtworkInBackground(track, thumbnail);
            } else {
                thumbnail.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tmb_music_artwork_black));
            }

            TextView titleText = ((TextView) v.findViewById(R.id.submenu_Title));
            TextView albumText = ((TextView) v.findViewById(R.id.submenu_Album));

            // Album entries show their title in the album line and hide the title line; single
            // tracks show both, with "%2F" decoded in the album name.
            if (!track.isAlbum()) {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(track.getTitle());
                albumText.setText(track.getAlbum().replace("%2F", "/"));
            } else {
                titleText.setVisibility(View.GONE);
                albumText.setText(track.getTitle());
            }

            ((TextView) v.findViewById(R.id.submenu_Artist)).setText(track.getArtistName().replace("%2F", "/"));

            // Remove
            TextView remove = (TextView) v.findViewById(R.id.submenu_remove_playqueue);
            remove.setBackgroundResource(R.drawable.dialog_submenu_background_bottom);
            remove.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removes the entry at the index recorded when the menu opened, then closes
                    // the menu through the owner's submenuDialog field.
                    owner.get().player.removeTrackAt(position);
                    owner.get().submenuDialog.dismiss();
                }
            });

            // Hide Playlist Items
            TextView playback = (TextView) v.findViewById(R.id.submenu_play_next);
            playback.setVisibility(View.GONE);

            playback = (TextView) v.findViewById(R.id.submenu_play_later);
            playback.setVisibility(View.GONE);

            playback = (TextView) v.findViewById(R.id.submenu_add_playlist);
            playback.setVisibility(View.GONE);

            ((TextView) v.findViewById(R.id.submenu_cancel)).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    owner.get().submenuDialog.dismiss();
                }
            });
            // Anchors the dialog window to the bottom of the screen.
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
            return v;
        }
    }


    /**
     * Runs artwork lookups away from the calling thread; onStop flushes its pending work.
     */
    private BackgroundHandler backgroundHandler = new BackgroundHandler("MusicPlayerHandlerLand");

    private void loadArtworkInBackground(final AudioContent track, final ImageView view) {
        // Tracks with neither remote nor local artwork are skipped before any work is queued.
        if (!track.hasRemoteArtwork() && !track.hasLocalArtwork()) {
            return;
        }
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {

                // Cache key objectId + "_" + referenceId, for example "42_abc".
                final Bitmap bitmap = ImageCache.getInstance().getFromMemoryCache(track.getObjectId() + "_" + track.getReferenceId(), "artwork");
                if (bitmap != null) {
                    String viewTag = (String) view.getTag();
                    // The bitmap is applied only when the view's tag still equals this track's
                    // reference id, so a recycled row or a reused view never gets another track's
                    // image. On a mismatch nothing happens.
                    if (track.getReferenceId().equals(viewTag)) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                        return;
                    }
                } else {
                    // A cache miss turns into a download request, and the image arrives later
                    // through artworkListener.
                    loadArtwork(track, view);
                }
            }
        });
    }

    // Requests the artwork download; the result arrives through artworkListener
    private void loadArtwork(AudioContent track, ImageView view) {
        if (!track.hasRemoteArtwork() && !track.hasLocalArtwork()) {
            return;
        }
        // The view is passed as a weak reference, and onArtWorkReady gets it back to decide where
        // the bitmap goes.
        DownloadManager.getInstance().requestArtWork(track, new WeakReference(view));
    }


    private void runOnMainThread(Runnable run) {
        // A new Handler on the main looper is created for each call, so the runnable runs on the
        // main thread whichever thread calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(run);
    }

    /**
     * Registered in onStart and removed in onStop. It re-reads the cache for the finished track
     * and applies the bitmap only to a live ImageView whose tag still matches.
     */
    private DownloadManager.ArtWorkListener artworkListener = new DownloadManager.ArtWorkListener() {
        @Override
        public void onArtWorkReady(final AudioContent track, final WeakReference ref) {
            // Checked before posting, and the activity and detach state are checked again on the
            // main thread before the view is touched.
            if (isDetached() || getActivity() == null) {
                return;
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Returns early only when both are null.
                    if (track == null && ref == null) {
                        return;
                    }
                    // A cleared weak reference means the view is gone, and the result is dropped.
                    Object tag = ref.get();
                    if (tag == null) {
                        return;
                    }
                    if (tag instanceof ImageView) {
                        ImageView view = (ImageView) tag;
                        final Bitmap bitmap = ImageCache.getInstance().getFromMemoryCache(track.getObjectId() + "_" + track.getReferenceId(), "artwork");
                        // The cache may not hold the bitmap yet; in that case the view keeps its
                        // placeholder.
                        if (bitmap != null && !isDetached() && getActivity() != null) {
                            String viewTag = (String) view.getTag();
                            if (track.getReferenceId().equals(viewTag)) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    }
                }
            });
        }
    };

    @Override
    public void onClick(View v) {
        // Routes button taps by view id to controller commands and preference changes.
        switch (v.getId()) {
            case R.id.chapter_back:
                player.previous();
                break;
            case R.id.player_pause_button:
                // State 6 triggers resume; the large buttons are then passed false, which shows
                // the play buttons.
                if (player.getState() == 6) {
                    player.resume();
                }
                updatePlayPauseButtons(false);
                break;
            case R.id.chapter_skip:
                player.next();
                break;
            case R.id.player_play_button:
                // State 7 triggers pause and state 2 triggers play. The large buttons are then
                // passed true, whatever the state was.
                if (player.getState() == 7) {
                    player.pause();
                } else if (player.getState() == 2) {
                    player.play();
                }
                updatePlayPauseButtons(true);
                break;
            case R.id.codec_select_layout:
                // Skipped while the dialog reports itself open. The owner is set before show
                // because onCreateDialog reads the controller through it.
                if (!qualityDialog.isShowing()) {
                    qualityDialog.setOwner(owner);
                    qualityDialog.show(getFragmentManager(), null);
                }
                break;
            case R.id.shuffle_play_btn:
                // The player, the button tint and the stored preference are switched together, so
                // playFrom can rebuild the same state later.
                boolean isShuffle = AppPreferences.isAudioShuffle();
                if (isShuffle) {
                    player.enableRepeat();
                    ((ImageView) v).setColorFilter(0xFF888888);
                    AppPreferences.setAudioShuffle(false);
                } else {
                    player.enableShuffle();
                    ((ImageView) v).setColorFilter(0xFFFFFFFF);
                    AppPreferences.setAudioShuffle(true);
                }
                break;
            case R.id.repeat_all_play_btn:
                //Switch button ALL<>ONE

                switch (AppPreferences.getAudioRepeat()){
                    // Repeat cycles 0 → 2 → 1 → 0 on each tap. 0 becomes a white repeat-all button
                    // saved as 2.
                    case 0:
                        repeatAllButton.setVisibility(View.VISIBLE);
                        repeatAllButton.setColorFilter(0xFFFFFFFF);
                        repeatOneButton.setVisibility(View.GONE);
                        AppPreferences.setAudioRepeat(2);
                        break;
                    // 1 becomes a gray repeat-all button saved as 0.
                    case 1:
                        repeatAllButton.setVisibility(View.VISIBLE);
                        repeatAllButton.setColorFilter(0xFF888888);
                        repeatOneButton.setVisibility(View.GONE);
                        AppPreferences.setAudioRepeat(0);
                        break;

                    // 2 hides repeat-all, shows repeat-one, and saves 1.
                    case 2:
                        repeatAllButton.setVisibility(View.GONE);
                        repeatOneButton.setVisibility(View.VISIBLE);
                        AppPreferences.setAudioRepeat(1);
                        break;
                }

                break;
            case R.id.repeat_one_play_btn:
                // Tapping repeat-one always goes back to state 0 with a gray repeat-all button.
                repeatOneButton.setVisibility(View.GONE);
                repeatAllButton.setVisibility(View.VISIBLE);
                repeatAllButton.setColorFilter(0xFF888888);
                AppPreferences.setAudioRepeat(0);
                break;
            case R.id.volume_small:
                // Lowers the volume by one step only above 0. The bar is set directly, and its
                // listener applies the same value again.
                int currVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                System.out.println(currVol);
                if (currVol > 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVol - 1, 0);
                    volumeBar.setProgress(currVol - 1);
                }
                break;
            case R.id.volume_big:
                currVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Raises the volume by one step only below the stream maximum, mirroring
                // volume_small.
                if (currVol < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVol + 1, 0);
                    volumeBar.setProgress(currVol + 1);
                }
                break;
            case R.id.smallplayer_pause_button:
                // The small buttons send the same commands as the large ones but leave the button
                // visibility for the controller callbacks to change.
                if (player.getState() == 6) {
                    player.resume();
                }
                break;
            case R.id.smallplayer_play_button:
                if (player.getState() == 7) {
                    player.pause();
                } else if (player.getState() == 2) {
                    player.play();
                }
                break;
        }
    }

    /**
     * Shows a header at position 0 and the controller's queue after it, so queue index = adapter
     * position − 1.
     */
    private class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int HEADER_VIEW = 0;
        private static final int TRACK_ITEM_VIEW = 1;

        private LayoutInflater inflater = null;

        public PlaylistAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is a header, and every later position is a track row.
            if (position == 0) {
                return HEADER_VIEW;
            } else {
                return TRACK_ITEM_VIEW;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == HEADER_VIEW) {
                View layout = inflater.inflate(R.layout.layout_music_player_playlist_land, parent, false);
                return new HeaderHolder(layout);
            } else if (viewType == TRACK_ITEM_VIEW) {
                View layout = inflater.inflate(R.layout.musiclist_playqueuelist_cell, parent, false);
                return new PlaylistItemHolder(layout);
            }
            // Returns null for any view type other than the two declared.
            return null;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Cancels the download queued for the track stored as the row's main-layout tag; with
            // no tag, nothing is cancelled.
            if (holder instanceof PlaylistItemHolder) {
                AudioContent track = (AudioContent) ((PlaylistItemHolder) holder).mainLayout.getTag();
                if (track != null) {
                    DownloadManager.getInstance().cancelTask(track);
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == HEADER_VIEW) {
                HeaderHolder headerHolder = (HeaderHolder) holder;

            } else if (viewType == TRACK_ITEM_VIEW) {
                PlaylistItemHolder playlistHolder = (PlaylistItemHolder) holder;
                // Shifted by one to skip the header. A null track leaves the row as it was
                // recycled.
                AudioContent track = player.trackAt(position - 1);
                if (track != null) {
                    playlistHolder.albumArt.setVisibility(View.VISIBLE);
                    playlistHolder.albumArt.setTag(track.getReferenceId());
                    // The old bitmap is cleared and the tag set to the new track before the load,
                    // so a slow load for an earlier track fails the tag check.
                    playlistHolder.albumArt.setImageBitmap(null);
                    playlistHolder.artistView.setText(track.getArtistName().replace("%2F", "/") + " / " + track.getAlbum().replace("%2F", "/"));
                    playlistHolder.titleView.setText(track.getTitle());
                    playlistHolder.titleView.setTextColor(Color.WHITE);
                    loadArtworkInBackground(track, playlistHolder.albumArt);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Queue size plus the header, so an empty queue still shows one row.
            int size = player.getTrackList().size() + 1;
            return size;
        }

        @Override
        public long getItemId(int position) {
            int index = position - 1;
            // The id string hashes the header label or the track's reference id with the position;
            // for example, position 3 uses trackAt(2)'s reference id + "_3".
            String id = (index < 0) ? "HEADER_VIEW_" + position : player.trackAt(index).getReferenceId() + "_" + position;
            return AppUtils.checksum(id);
        }
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {

        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    private class PlaylistItemHolder extends RecyclerView.ViewHolder {

        public LinearLayout mainLayout;
        public ImageView albumArt;
        public TextView titleView;
        public TextView artistView;
        public ImageView submenuButton;

        public PlaylistItemHolder(View itemView) {
            super(itemView);
            mainLayout = (LinearLayout) itemView.findViewById(R.id.main_layout);
            albumArt = (ImageView) itemView.findViewById(R.id.albumart_image);
            titleView = (TextView) itemView.findViewById(R.id.title_text);
            artistView = (TextView) itemView.findViewById(R.id.artist_text);
            submenuButton = (ImageView) itemView.findViewById(R.id.submenu);

            mainLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition minus one gives the queue index, with the header skipped.
                    int position = PlaylistItemHolder.this.getAdapterPosition() - 1;
                    // Starts the track right away when it is local, when mobile streaming is
                    // allowed, or when the network type is not 2. Otherwise the user is asked
                    // first.
                    AudioContent track = player.trackAt(position);

                    // If local, we're good. If streaming, prompt for mobile connection if needed.
                    if (track.isLocal() || AppPreferences.isAudioStreamingMobile() || NetworkMonitor.getInstance().getNetworkType() != 2) {
                        player.skipToTrack(position);
                    } else {
                        Bundle arguments = new Bundle();
                        arguments.putSerializable(MessageDialogFragment.titleKey, null);
                        arguments.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_play_mobile));
                        // A copy of the track travels with the dialog, and onDialogButton looks
                        // its index up with indexOfTrack when the user agrees.
                        arguments.putSerializable(MessageDialogFragment.contentKey, track.copy());
                        arguments.putInt(MessageDialogFragment.positiveKey, R.string.preference_change_now);
                        arguments.putInt(MessageDialogFragment.negativeKey, R.string.preference_change_after);
                        arguments.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_NEGATIVE);
                        // Sent with PLAY_TAG so onDialogButton knows the positive answer should
                        // enable mobile streaming and start the track.
                        showMessageDialog(arguments, PLAY_TAG);
                    }

                }
            });

            submenuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = PlaylistItemHolder.this.getAdapterPosition() - 1;
                    AudioContent track = player.trackAt(position);
                    // Any submenu already open is dismissed and dropped first, so only the newest
                    // one stays referenced.
                    if (submenuDialog != null) {
                        submenuDialog.dismiss();
                        submenuDialog = null;
                    }
                    submenuDialog = new MusicPlayerFragment2.SubMenuDialog();
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("submenu", track);
                    arguments.putInt("position", position);
                    submenuDialog.setArguments(arguments);
                    // The owner must be set before show, because onCreateView calls back into this
                    // fragment through it.
                    submenuDialog.setOwner(owner);
                    submenuDialog.show(getFragmentManager(), null);
                }
            });

        }
    }

    @Override
    public void onDialogButton(String tag, Dialog dialog, int button, Object data) {
        // A positive answer always dismisses the dialog first, then acts by tag. DOWNLOAD_TAG has
        // no further action.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
            // Saves permission to stream over mobile, reports the feature flags, then skips to the
            // queue index of the track carried in the dialog data.
            if (tag.equals(PLAY_TAG)) {
                AppPreferences.setAudioStreamingMobile(true);
                AnalyticsTracker.getInstance().trackFeatureFlags();
                if (data instanceof AudioContent) {
                    int index = player.indexOfTrack((AudioContent) data);
                    player.skipToTrack(index);
                }
            } else if (tag.equals(DOWNLOAD_TAG)) {

            } else if (tag.equals(ERROR_TAG)) {
                // ERROR_TAG stops and hides the player, like the non-dialog branch of onError.
                hidePlayer();
            }
        } else if (button == DialogInterface.BUTTON_NEGATIVE || button == DialogInterface.BUTTON_NEUTRAL) {
            // Negative and neutral answers only close the dialog.
            dialog.dismiss();
        }
    }

    /**
     * Stores which layouts start visible under "LARGE" and "SMALL", which onCreateView reads back.
     */
    public static MusicPlayerFragment2 newInstance(boolean largePlayerVisibility, boolean smallPlayerVisibility) {
        Bundle args = new Bundle();
        args.putBoolean("LARGE", largePlayerVisibility);
        args.putBoolean("SMALL", smallPlayerVisibility);
        MusicPlayerFragment2 fragment = new MusicPlayerFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    /* Start Dialog */
    private void showStopDialog(Bundle arguments) {
        // Shown without a target fragment, under STOP_MUSIC_PLAYER_TAG.
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(arguments);
        dialog.show(getFragmentManager(), STOP_MUSIC_PLAYER_TAG);
    }

    private void showMessageDialog(Bundle arguments, String tag) {

        MessageDialogFragment dialog = new MessageDialogFragment();
        // Targets this fragment with request code 0, and the tag passed in is what onDialogButton
        // later receives.
        dialog.setTargetFragment(fragment, 0);
        dialog.setArguments(arguments);
        dialog.show(getFragmentManager(), tag);
    }

    /**
     * Self reference used as the target fragment in showMessageDialog.
     */
    private Fragment fragment = this;
}
