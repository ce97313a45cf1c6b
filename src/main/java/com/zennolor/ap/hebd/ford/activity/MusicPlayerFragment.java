/*
 * Drives a music player screen with a collapsed small bar and an expanded large view, whose
 * controls layout is the first row of a RecyclerView listing the play queue. All playback goes
 * through the PlaybackController singleton: the fragment calls it on taps, seek drags and queue
 * requests, and most of its PlaybackListener callbacks post UI updates for loading, ready, pause,
 * resume, progress and errors onto mainHandler. Artwork is read from ImageCache on
 * backgroundHandler or requested from DownloadManager, and is applied only if the target view's
 * tag still holds the track's reference id. onStart registers the listeners and starts a 100 ms
 * volume poll, and onStop closes open dialogs and undoes both. The host activity must implement
 * PlayerCallback, and the quality and submenu dialogs reach back through weak references set with
 * setParent before they are shown.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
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
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.ScrubSeekBar;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.ap.hebd.ford.download.DownloadDatabase;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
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

public class MusicPlayerFragment extends BaseFragment implements OnClickListener, OnTouchListener, MessageDialogFragment.ButtonClickListener {

    /**
     * Dialog tags; onDialogButton compares the tag of a clicked dialog against PLAY_TAG,
     * DOWNLOAD_TAG and ERROR_TAG to choose its action.
     */
    private static String PLAY_TAG = "play";
    private static String DOWNLOAD_TAG = "download";
    private static String ERROR_TAG = "error";
    private static String STOP_MUSIC_PLAYER_TAG = "stopMusicPlayer";
    /**
     * Created once in onCreateView and reused for every opening; its shown flag keeps the codec
     * selector from showing it twice.
     */
    private QualityDialogFragment qualityDialog;
    private SubmenuDialogFragment submenuDialog;
    /**
     * Reference to the fragment for inner listeners, which hand it to the dialogs' setParent.
     */
    private MusicPlayerFragment self = this;
    /**
     * Set in onAttach; onCreateView uses it as the context for the playlist layout manager and
     * adapter.
     */
    Activity activity = null;
    /**
     * The PlaybackController singleton, assigned in onCreateView; the listeners and click handlers
     * here assume it is already set.
     */
    PlaybackController player = null;
    /**
     * Obtained in onAttach, so it is ready before onCreateView reads the stream volume from it.
     */
    AudioManager audioManager = null;
    /// Header section
    private ConstraintLayout headerLayout = null;
    private ImageView doneButton = null;
    private ImageView castButton = null;
    private TextView titleText = null;
    private TextView artistText = null;
    /// Artwork section
    private ImageView artworkImage = null;
    /// Controller section
    private ScrubSeekBar scrubSeekBar = null;
    private SeekBar secondarySeekBar = null;
    private TextView scrubTimeText = null;
    private TextView playTimeText = null;
    private TextView durationText = null;
    private ImageView playButton = null;
    private ImageView pauseButton = null;
    private ImageView stopButton = null;
    private ImageView chapterBackButton = null;
    private ImageView chapterSkipButton = null;
    private SeekBar volumeBar = null;
    private ImageView volumeDownButton = null;
    private ImageView volumeUpButton = null;
    private ImageView shuffleButton = null;
    private ImageView repeatAllButton = null;
    private ImageView repeatOneButton = null;
    private ProgressBar loadingProgress = null;
    private TextView progressMessageText = null;
    private ImageView contentSourceImage = null;
    private LinearLayout codecSelectLayout = null;
    private TextView codecInfoText = null;
    /// Playlist section
    private FrameLayout largePlayerLayout = null;
    private RecyclerView playlistView = null;
    private PlaylistAdapter playlistAdapter = null;
    /// Root layout
    private RelativeLayout musicPlayerLayout = null;
    private LinearLayout smallPlayerLayout = null;
    private View smallPlayerView = null;
    private ImageView smallPlayButton = null;
    private ImageView smallPauseButton = null;
    private TextView smallTitleText = null;
    private TextView smallArtistText = null;

    /**
     * Non-null only while the premium prompt exists; showPremiumDialog returns early when it is
     * set, and the close button, the dismiss listener and onStop reset it to null.
     */
    private AlertDialog premiumDialog = null;
    /**
     * Handler on the looper of the thread that constructs the fragment; player callbacks post
     * through it so views are touched on that thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * True from the start to the end of a scrub drag; while set, onTrackAdvanced moves only the
     * secondary bar, so the thumb under the finger is not pulled back to the playing position.
     */
    private boolean seeking = false;
    /**
     * The host activity, cast in onAttach; told when the large player finishes expanding or
     * collapsing and when the cast button is tapped.
     */
    private PlayerCallback callback = null;

    /**
     * Volume poll: each message refreshes the volume bar and queues the next one 100 ms later with
     * what 1, so the loop runs from the first message sent in onStart until onStop removes
     * messages with what 1.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateVolumeBar();
            sendEmptyMessageDelayed(1, 100);
        }
    };

    /**
     * Receives playback events from PlaybackController. Most callbacks post to mainHandler and
     * return early when the fragment is detached or has no activity, since the views may no longer
     * be usable.
     */
    private PlaybackController.PlaybackListener playerListener = new PlaybackController.PlaybackListener() {
        // The loading overlay is posted, but the controls are disabled at once on the calling
        // thread, so no play, pause or cast tap reaches the player until onTrackReady enables them
        // again.
        @Override
        public void onTrackSelected(AudioContent track) {
            if (isDetached() || getActivity() == null) {
                return;
            }
            /// Wait for the track to be resolved

            showLoadingState();
            playButton.setEnabled(false);
            pauseButton.setEnabled(false);
            smallPlayButton.setEnabled(false);
            smallPauseButton.setEnabled(false);
            setCastEnabled(false);

            // The open quality list was built from the previous track's items, so it is closed
            // rather than left offering resources of another track.
            if (qualityDialog != null && qualityDialog.isShown()) {
                qualityDialog.dismiss();
            }
        }

        @Override
        public void onTrackStarted(AudioContent track) {
            showLoadingState();
        }

        @Override
        public void onTrackReady(final AudioContent track) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || getActivity() == null) {
                        return;
                    }

                    // Track text is set first, so title and artist update even when the current
                    // URL matches none of the track's items and the runnable returns below.
                    updateTrackInfo(track);

                    ResourceInfo item = track.findItemByUrl(player.getCurrentUrl());
                    if (item == null) {
                        return;
                    }

                    // Duration in whole seconds, e.g. a duration parsed as 245678 ms gives 245; it
                    // becomes the max of both seek bars, so their progress is counted in seconds.
                    int trackDuration = AppUtils.parseDurationMs(item.getDuration()) / 1000;
                    playTimeText.setText(AppUtils.formatMinuteSecond(0));
                    durationText.setText(AppUtils.formatMinuteSecond(trackDuration));
                    // The bar is first reset to 0 with the grayed drawables and disabled, then
                    // further down moved to the player's position with the normal drawables and
                    // enabled again.
                    scrubSeekBar.setMax(trackDuration);
                    scrubSeekBar.setProgress(0);
                    scrubSeekBar.setOnSeekBarChangeListener(seekBarListener);
                    scrubSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar_grayout));
                    scrubSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_d));
                    scrubSeekBar.setVisibility(View.VISIBLE);
                    scrubSeekBar.setEnabled(false);
                    secondarySeekBar.setMax(trackDuration);
                    secondarySeekBar.setVisibility(View.VISIBLE);

                    progressMessageText.setVisibility(View.INVISIBLE);
                    loadingProgress.setVisibility(View.INVISIBLE);

                    playButton.setEnabled(true);
                    pauseButton.setEnabled(true);
                    smallPlayButton.setEnabled(true);
                    smallPauseButton.setEnabled(true);

                    // The cast button shows only when a renderer device is stored and its DLNA
                    // flag is set, and then it is visible and enabled only if the track has a
                    // downloadable item. setCastEnabled comes after setVisibility because it does
                    // nothing while the button is not visible.
                    DeviceSettings settings = DeviceHistory.getRendererDevice();
                    if (settings != null && settings.isDlnaFlagX()) {
                        boolean hasItem = track.hasDownloadableItem();

                        castButton.setVisibility(hasItem ? View.VISIBLE : View.INVISIBLE);
                        setCastEnabled(hasItem);
                    } else {
                        castButton.setVisibility(View.INVISIBLE);
                    }

                    // A track that resumes mid-way shows its real position instead of 0.
                    int posSeconds = player.getPositionSeconds();

                    scrubSeekBar.setProgress(posSeconds);
                    scrubSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_n));
                    scrubSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar));
                    scrubSeekBar.setEnabled(true);
                    seeking = false;
                    secondarySeekBar.setProgress(posSeconds);
                    secondarySeekBar.setVisibility(View.GONE);
                    if (DownloadDatabase.AudioFormat.FLAC.getMimeType().equals(item.getMimeType())) {
                        /// Seeking is disabled for FLAC
                        scrubSeekBar.setEnabled(false);
                        secondarySeekBar.setEnabled(false);
                    } else {
                        scrubSeekBar.setEnabled(true);
                        secondarySeekBar.setEnabled(true);
                    }

                    // The tag is the reference id that loadArtwork and artworkCallback compare
                    // before setting a bitmap, so a late result for another track is ignored; the
                    // black placeholder shows until a match arrives.
                    artworkImage.setTag(track.getReferenceId());
                    artworkImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tmb_music_artwork_black));
                    loadArtwork(track, artworkImage);
                }
            });
        }

        @Override
        public void onPaused(AudioContent track) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || getActivity() == null) {
                        return;
                    }
                    // Clears any loading overlay left from the track start and switches both
                    // players to show their pause buttons, whose taps call resume.
                    progressMessageText.setVisibility(View.INVISIBLE);
                    loadingProgress.setVisibility(View.INVISIBLE);
                    setPlayingState(true);
                }
            });
        }

        @Override
        public void onResumed(AudioContent track) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || getActivity() == null) {
                        return;
                    }
                    // Playback running again: both players show their play buttons, whose taps
                    // call pause.
                    setPlayingState(false);
                }
            });
        }

        @Override
        public void onStatusChanged(AudioContent track, int status) {
        }

        @Override
        public void onError(final String message, ArrayList<String> items) {
            // Closes the quality list, then either shows the message over the large player or,
            // when the large player is hidden, stops playback and returns to the main screen
            // without a message.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (qualityDialog != null && qualityDialog.isShown()) {
                        qualityDialog.dismiss();
                    }
                    if (isLargePlayerVisible()) {
                        /// Show message on player
                        Bundle arguments = new Bundle();
                        // Title null and one OK button, which is also the recommended one; the
                        // dialog is shown under STOP_MUSIC_PLAYER_TAG.
                        arguments.putSerializable(MessageDialogFragment.titleKey, null);
                        arguments.putSerializable(MessageDialogFragment.messageKey, message);
                        arguments.putInt(MessageDialogFragment.positiveKey, R.string.ok);
                        arguments.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
                        arguments.putInt(MessageDialogFragment.typeKey, 1);
                        showDialog(arguments);
                    } else {
                        showMainPlayerScreen();
                    }
                }
            });
        }

        @Override
        public void onStopped(AudioContent track) {
        }

        @Override
        public void onTrackAdvanced(final AudioContent track) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || getActivity() == null) {
                        return;
                    }
                    // Progress tick: the time label always follows playback, while which bar
                    // follows depends on whether the user is dragging.
                    int posSeconds = player.getPositionSeconds();

                    playTimeText.setText(AppUtils.formatMinuteSecond(posSeconds));
                    // During a drag the scrub bar belongs to the finger; the secondary bar keeps
                    // tracking playback and is the reference for the plus or minus offset in the
                    // scrub label.
                    if (!seeking) {
                        scrubSeekBar.setProgress(posSeconds);
                        scrubSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_n));
                        scrubSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar));
                    } else {
                        secondarySeekBar.setProgress(posSeconds);
                    }
                }
            });
        }

        // Rebinds every row, the header row at position 0 included, after any change to the queue.
        @Override
        public void onQueueChanged(ArrayList<AudioContent> arrayList) {
            playlistAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Drives the scrub bar. During a drag the floating scrubTimeText follows the thumb and, while
     * playing, shows the offset from the playing position; on release the player seeks to the last
     * progress.
     */
    private OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener() {
        // Last progress reported to onProgressChanged, in seconds; onStopTrackingTouch seeks to
        // it.
        private int lastProgress = 0;

        // fromUser is not checked, so programmatic setProgress calls, such as each playback tick,
        // also make the label visible and update lastProgress.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            scrubTimeText.setVisibility(View.VISIBLE);
            lastProgress = progress;

            // pauseButton is visible while playback is paused (see setPlayingState), so this
            // branch shows the absolute time; the other branch shows the distance from the playing
            // position.
            if (pauseButton.getVisibility() == View.VISIBLE) {
                if (progress < 0) {
                    return;
                }
                // Example with label width 60, bar width 600, progress 30 of max 120: 60*2 = 120,
                // 60*5/6 = 50 in integer arithmetic, (600 - 50) * 0.25 = 137.5, so the label moves
                // 257.5 px.
                scrubTimeText.setTranslationX(scrubTimeText.getWidth() * 2 + (scrubSeekBar.getWidth() - scrubTimeText.getWidth() * 5 / 6) * ((float) progress / seekBar.getMax()));
                scrubTimeText.setText(AppUtils.formatMinuteSecond(progress));
            } else {
                if (progress < 0) {
                    return;
                }
                // secondarySeekBar holds the playing position: copied from the thumb at drag start
                // and advanced by onTrackAdvanced while seeking.
                int secondaryProgress = secondarySeekBar.getProgress();

                // Same slide with a smaller fixed offset: for label width 60, 60 + 60*2/3 = 100,
                // plus 137.5 for the example above gives 237.5 px.
                scrubTimeText.setTranslationX(scrubTimeText.getWidth() + scrubTimeText.getWidth() * 2 / 3 + (scrubSeekBar.getWidth() - scrubTimeText.getWidth() * 5 / 6) * ((float) progress / seekBar.getMax()));
                // With the playing position at 75, a thumb at 90 shows a plus sign and 15 seconds,
                // a thumb at 60 a minus sign and 15 seconds; equal values show a plus sign.
                if (progress - secondaryProgress >= 0) {
                    scrubTimeText.setText("+" + AppUtils.formatMinuteSecond(progress - secondaryProgress));
                } else {
                    scrubTimeText.setText("-" + AppUtils.formatMinuteSecond(secondaryProgress - progress));
                }
            }
        }

        // Marks the drag so onTrackAdvanced stops moving this bar, switches to the dragging
        // drawables and shows the secondary bar at the starting position as the reference.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;

            scrubSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar_progress));
            scrubSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_d));

            secondarySeekBar.setProgress(seekBar.getProgress());
            secondarySeekBar.setVisibility(View.VISIBLE);
            /// Prevent vertical scrolling when dragging the seekbar
            playlistView.requestDisallowInterceptTouchEvent(true);
        }

        // Commits the drag: both bars jump to the chosen second and the player seeks in
        // milliseconds, e.g. lastProgress 95 seeks to 95000.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seeking = false;
            scrubTimeText.setVisibility(View.INVISIBLE);

            scrubSeekBar.setProgress(lastProgress);
            secondarySeekBar.setProgress(lastProgress);
            secondarySeekBar.setVisibility(View.GONE);
            player.seekTo((long) (lastProgress * 1000));
            /// Enable vertical scrolling again
            playlistView.requestDisallowInterceptTouchEvent(false);
        }
    };

    /**
     * Single background handler for artwork cache lookups; onStop flushes its pending work.
     */
    private BackgroundHandler backgroundHandler = new BackgroundHandler("MusicPlayerHandler");
    /**
     * Called by DownloadManager for requested artwork; the bitmap is read back from the memory
     * cache under the same key loadArtwork uses, and nothing is set when it is not there.
     */
    private DownloadManager.ArtWorkListener artworkCallback = new DownloadManager.ArtWorkListener() {
        @Override
        public void onArtWorkReady(final AudioContent track, final WeakReference artworkImage) {
            if (isDetached() || getActivity() == null) {
                return;
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (track == null && artworkImage == null) {
                        return;
                    }

                    // The weak reference is cleared once the view has been collected, and then
                    // there is nothing to update.
                    Object object = artworkImage.get();

                    if (object == null) {
                        return;
                    }

                    if (object instanceof ImageView) {
                        ImageView view = (ImageView) object;
                        // Cache key is object id, underscore, reference id, e.g. object id 12 and
                        // reference r9 give 12_r9, in the artwork bucket.
                        Bitmap bitmap = ImageCache.getInstance().getFromMemoryCache(track.getObjectId() + "_" + track.getReferenceId(), "artwork");

                        if (bitmap != null) {
                            if (isDetached() || getActivity() == null) {
                                return;
                            }
                            // Playlist rows are recycled, so the view may now show another track;
                            // the bitmap is applied only if its tag still equals this track's
                            // reference id.
                            String tag = (String) view.getTag();

                            if (track.getReferenceId().equals(tag)) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    }
                }
            });
        }
    };

    private Fragment parentFragment = this;

    /**
     * Option shown in the quality list
     */
    private static class QualityOption {
        public String label;
        public boolean selected;
        /**
         * Drawable resource id; 0 hides the icon, and only the extra option for the selected item
         * sets one.
         */
        public int iconResId;
    }

    /**
     * List adapter for the quality dialog; it inflates a fresh row on every call instead of
     * reusing convertView, and makes the check view visible only on the selected option.
     */
    private static class QualityAdapter extends ArrayAdapter<QualityOption> {
        private LayoutInflater inflater;

        public QualityAdapter(Context context, int resource, List<QualityOption> options) {
            super(context, resource, options);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.quality_setting_cell, null);

            QualityOption option = getItem(position);
            TextView textView = (TextView) convertView.findViewById(R.id.text_quality_option);

            textView.setText(option.label);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.quality_option_icon);

            if (option.iconResId != 0) {
                iconView.setImageDrawable(ContextCompat.getDrawable(ForDigaApplication.getInstance(), option.iconResId));
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.INVISIBLE);
            }

            if (option.selected) {
                View checkView = convertView.findViewById(R.id.quality_option_check);

                checkView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Lists the current track's resources plus, when set, its selected item, and restarts the
     * track on the one picked. setParent must be called before show, since onCreateDialog reads
     * the player through the weak reference.
     */
    public static class QualityDialogFragment extends DialogFragment {
        /**
         * Set before showing and cleared after dismiss or cancel, so isShown stays accurate for
         * both ways of closing.
         */
        private boolean shown = false;
        private WeakReference<MusicPlayerFragment> fragmentParent = null;

        public void setParent(MusicPlayerFragment fragment) {
            fragmentParent = new WeakReference<MusicPlayerFragment>(fragment);

        }

        public boolean isShown() {
            return shown;
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            shown = true;
            super.show(manager, tag);
        }

        @Override
        public void dismiss() {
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
            // Needs setParent to have been called with a fragment that is still alive.
            final AudioContent track = fragmentParent.get().player.getCurrentTrack();
            Builder builder = new Builder(getActivity());
            ArrayList<ResourceInfo> details = track.getItems();

            LayoutInflater factory = getActivity().getLayoutInflater();
            View view = factory.inflate(R.layout.dialog_title_music_quality, null);
            TextView textView = (TextView) view.findViewById(R.id.title_text);
            Resources resources = getResources();
            String string = resources.getString(R.string.music_select_quality);

            textView.setText(string);

            builder.setCustomTitle(view);

            ArrayList<QualityOption> options = new ArrayList<QualityOption>();
            // Index of the option for the URL now playing; stays -1 when none matches, which
            // leaves no row checked.
            int currentOption = -1;
            for (int i = 0; i < details.size(); i++) {
                /// Create the option
                QualityOption option = new QualityOption();
                ResourceInfo info = details.get(i);

                option.label = QualityFormatter.formatLabel(info);
                // Only the part after the last slash is compared, so a/b/song.flac and c/song.flac
                // both give song.flac and match; a URL without a slash is compared whole, as
                // lastIndexOf returns -1 and substring starts at 0.
                String currentUrl = fragmentParent.get().player.getCurrentUrl();
                int currentUrlIndex = currentUrl.lastIndexOf("/");
                String currentUrlBaseName = currentUrl.substring(currentUrlIndex + 1);

                String format = info.getUrl();
                int formatIndex = format.lastIndexOf("/");
                String formatBaseName = format.substring(formatIndex + 1);

                if (formatBaseName.equals(currentUrlBaseName)) {
                    option.selected = true;
                    currentOption = i;
                } else {
                    option.selected = false;
                }
                options.add(option);
            }
            // The extra option gets index items.size(), which onClick uses to tell it from the
            // quality options, and is checked only on an exact URL match, unlike the base-name
            // match above.
            if (track.hasSelectedUrl()) {
                /// Add extra option
                QualityOption option = new QualityOption();

                option.label = QualityFormatter.formatLabel(track.getSelectedItem());

                if (track.getSelectedUrl().equals(fragmentParent.get().player.getCurrentUrl())) {
                    option.selected = true;
                    currentOption = options.size();
                } else {
                    option.selected = false;
                }

                option.iconResId = R.drawable.ic_setting_mochidashi;

                options.add(option);
            }
            final int selected = currentOption;

            builder.setSingleChoiceItems(new QualityAdapter(getActivity().getApplicationContext(), 0, options), currentOption, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Picking the checked row only closes the dialog.
                    if (selected == item) {
                        /// The current item. Don't change.
                        dialog.cancel();
                        return;
                    }
                    // HIGH_RESO and CD need a premium user; others get the premium prompt and the
                    // track keeps playing. STANDARD is open to all. A resource whose key is none
                    // of the three changes nothing, and each path ends in dialog.cancel.
                    if (item < track.getItems().size()) {
                        /// For quality options
                        ResourceInfo resource = track.getItems().get(item);
                        if ("HIGH_RESO".equals(QualityFormatter.qualityKey(resource))) {
                            if (!AppPreferences.isPremiumUser()) {
                                fragmentParent.get().showPremiumDialog();
                            } else {
                                AppPreferences.setAudioPlayQuality("HIGH_RESO");
                                // Playback restarts on the chosen item; playTrackAt ignores the
                                // position in seconds it is handed, so the item starts from 0.
                                fragmentParent.get().player.playTrackAt(fragmentParent.get().player.getPositionSeconds(), item);
                            }
                        } else if ("CD".equals(QualityFormatter.qualityKey(resource))) {
                            if (!AppPreferences.isPremiumUser()) {
                                fragmentParent.get().showPremiumDialog();
                            } else {
                                AppPreferences.setAudioPlayQuality("CD");
                                fragmentParent.get().player.playTrackAt(fragmentParent.get().player.getPositionSeconds(), item);
                            }
                        } else if ("STANDARD".equals(QualityFormatter.qualityKey(resource))) {
                            AppPreferences.setAudioPlayQuality("STANDARD");
                            fragmentParent.get().player.playTrackAt(fragmentParent.get().player.getPositionSeconds(), item);
                        }
                    } else {
                        /// The extra option of the selected item
                        fragmentParent.get().player.playTrackAt(fragmentParent.get().player.getPositionSeconds(), item);
                    }
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();

            return alert;
        }
    }

    /**
     * Refreshes only while the player layout is on screen, and sets max each time so the bar
     * matches the stream's range. A changed setProgress also reaches the volume bar's listener,
     * which writes the same value back to the stream.
     */
    private void updateVolumeBar() {
        if (musicPlayerLayout.isShown()) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeBar.setMax(maxVolume);
            volumeBar.setProgress(currentVolume);
        }
    }

    /**
     * Posts the loading overlay. Device status 1 or 3 shows the prepare message and 2 or 4 the
     * connecting message; other values keep the text the view already had, while the spinner and
     * message are shown in every case.
     */
    private void showLoadingState() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || getActivity() == null) {
                    return;
                }
                switch (player.getDeviceStatus()) {
                    case 1:
                    case 3:
                        progressMessageText.setText(R.string.prepare_for_play);
                        break;
                    case 2:
                    case 4:
                        progressMessageText.setText(R.string.connecting_to_device);
                        break;
                    default:
                        break;
                }
                loadingProgress.setVisibility(View.VISIBLE);
                progressMessageText.setVisibility(View.VISIBLE);
                contentSourceImage.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Slides the large player up from one container height below to 0 in 200 ms. It becomes
     * visible when the animation starts; only at the end is the host told, the small bar hidden
     * and polling resumed.
     */
    public void expandToLargePlayer() {
        PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("translationY", getActivity().findViewById(R.id.main_container).getHeight(), 0.0F);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(largePlayerLayout, pvh);

        AnimatorSet scaleSet = new AnimatorSet();
        scaleSet.playTogether(animator);
        scaleSet.setDuration(200);
        scaleSet.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                largePlayerLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onPlayerExpandedChanged(true);
                }
                smallPlayerLayout.setVisibility(View.GONE);
                resumePolling();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        scaleSet.start();
    }

    /**
     * Same end state as expandToLargePlayer but applied at once, with the Y offset reset to 0.
     */
    private void showLargePlayer() {
        largePlayerLayout.setY(0.0F);
        largePlayerLayout.setVisibility(View.VISIBLE);
        if (callback != null) {
            callback.onPlayerExpandedChanged(true);
        }
        smallPlayerLayout.setVisibility(View.GONE);
        resumePolling();
    }

    /**
     * Prompt shown when a user without premium picks a premium quality; its link opens the premium
     * description through an ACTION_VIEW intent.
     */
    private void showPremiumDialog() {
        if (premiumDialog != null) {
            return;
        }
        String message = getString(R.string.induction_premium_member_for_favorite_function_overlay_tap);
        LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_induction_premium_member, null);
        ((TextView) layout.findViewById(R.id.induction_premium_member_message)).setText(message);
        layout.findViewById(R.id.show_premium_discripiton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(UrlConstants.getPremiumDescriptionUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
            }
        });
        // Not cancelable, so back and outside taps do not close it; it closes through the close
        // button or the cancel in onStop.
        premiumDialog = new Builder(getActivity()).setView(layout).setPositiveButton(R.string.close_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                premiumDialog.dismiss();
                premiumDialog = null;
            }
        }).setCancelable(false).create();
        // Runs however the dialog closes: notifyAction(12, false) fires unless an update is
        // pending, the pending flag is cleared in both cases and the field reset.
        premiumDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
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
     * Posts to the main looper whatever the calling thread; loadArtwork relies on it from
     * backgroundHandler.
     */
    private void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * true is the paused state: pause buttons shown and play buttons hidden on both players.
     * onPaused and the play-button tap pass true, onResumed and the pause-button tap pass false.
     */
    private void setPlayingState(boolean state) {
        if (state) {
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

    /**
     * Hands a weak reference to DownloadManager so a pending request does not keep the view alive;
     * the result comes back through artworkCallback, which is registered only between onStart and
     * onStop.
     */
    private void downloadArtwork(final AudioContent track, ImageView artwork) {
        if (!track.hasArtworkUrl() && !track.hasAlbumArtUri()) {
            return;
        }

        DownloadManager manager = DownloadManager.getInstance();
        final WeakReference<ImageView> artworkImage = new WeakReference(artwork);

        manager.requestArtWork(track, artworkImage);
    }

    /**
     * Tracks with neither an artwork URL nor an album art URI get no artwork, and the placeholder set
     * by the caller stays. The cache lookup runs on backgroundHandler, and only the setImageBitmap
     * call is posted back to the main thread.
     */
    private void loadArtwork(final AudioContent track, final ImageView view) {
        if (!track.hasArtworkUrl() && !track.hasAlbumArtUri()) {
            return;
        }
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ImageCache.getInstance().getFromMemoryCache(track.getObjectId() + "_" + track.getReferenceId(), "artwork");

                if (bitmap != null) {
                    // The tag may change while the lookup waits on the background thread; a
                    // mismatch drops the bitmap.
                    String tag = (String) view.getTag();
                    if (track.getReferenceId().equals(tag)) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                } else {
                    /// Not cached yet, request a download
                    downloadArtwork(track, view);
                }
            }
        });
    }

    private void updateTrackInfo(AudioContent track) {
        // %2F in stored names is shown as a slash; title, artist and album all get the same
        // replacement.
        titleText.setText(track.getTitle().replace("%2F", "/"));
        smallTitleText.setText(track.getTitle().replace("%2F", "/"));

        String text = track.getArtistName().replace("%2F", "/") + " - " + track.getAlbum().replace("%2F", "/");

        artistText.setText(text);
        smallArtistText.setText(text);
        // Label of the resource whose URL is playing now.
        codecInfoText.setText(QualityFormatter.formatLabel(track.findItemByUrl(player.getCurrentUrl())));
        // With a selected item and no quality items, the selector is disabled and its arrow
        // hidden; otherwise both are turned back on.
        if (track.hasSelectedUrl() && track.getItems().isEmpty()) {
            codecSelectLayout.setEnabled(false);
            codecSelectLayout.findViewById(R.id.codec_select_img).setVisibility(View.GONE);
        } else {
            codecSelectLayout.setEnabled(true);
            codecSelectLayout.findViewById(R.id.codec_select_img).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the player for the current track at startPosition seconds without waiting for
     * onTrackReady; playAt uses it. The resource comes from selectItemForPlayback(true) instead of
     * the current URL, and the cast button ends disabled.
     */
    private void startPlayback(int startPosition) {
        AudioContent track = player.getCurrentTrack();

        titleText.setText(track.getTitle().replace("%2F", "/"));
        smallTitleText.setText(track.getTitle().replace("%2F", "/"));

        String text = track.getArtistName().replace("%2F", "/") + " - " + track.getAlbum().replace("%2F", "/");

        artistText.setText(text);
        smallArtistText.setText(text);

        ResourceInfo item = track.selectItemForPlayback(true);
        int trackDuration = AppUtils.parseDurationMs(item.getDuration()) / 1000;

        // Example: startPosition 75 puts the time label and both bars at 75, while the duration
        // label and bar max come from the item.
        playTimeText.setText(AppUtils.formatMinuteSecond(startPosition));
        durationText.setText(AppUtils.formatMinuteSecond(trackDuration));
        scrubSeekBar.setMax(trackDuration);
        scrubSeekBar.setProgress(0);
        scrubSeekBar.setOnSeekBarChangeListener(seekBarListener);
        scrubSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar_grayout));
        scrubSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_d));
        scrubSeekBar.setVisibility(View.VISIBLE);
        scrubSeekBar.setEnabled(false);
        secondarySeekBar.setMax(trackDuration);
        secondarySeekBar.setVisibility(View.VISIBLE);

        // The controls are disabled and enabled again within the same call, so they end up
        // enabled.
        playButton.setEnabled(false);
        pauseButton.setEnabled(false);
        smallPlayButton.setEnabled(false);
        smallPauseButton.setEnabled(false);

        progressMessageText.setVisibility(View.INVISIBLE);
        loadingProgress.setVisibility(View.INVISIBLE);

        playButton.setEnabled(true);
        pauseButton.setEnabled(true);
        smallPlayButton.setEnabled(true);
        smallPauseButton.setEnabled(true);
        setCastEnabled(false);

        scrubSeekBar.setProgress(startPosition);
        scrubSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_n));
        scrubSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar));
        scrubSeekBar.setEnabled(true);
        seeking = false;
        secondarySeekBar.setProgress(startPosition);
        secondarySeekBar.setVisibility(View.GONE);
        if (DownloadDatabase.AudioFormat.FLAC.getMimeType().equals(item.getMimeType())) {
            /// Seeking is disabled for FLAC
            scrubSeekBar.setEnabled(false);
            secondarySeekBar.setEnabled(false);
        } else {
            scrubSeekBar.setEnabled(true);
            secondarySeekBar.setEnabled(true);
        }

        artworkImage.setTag(track.getReferenceId());
        artworkImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tmb_music_artwork_black));
        loadArtwork(track, artworkImage);
    }

    /**
     * Does nothing unless the button is visible, so callers set visibility first. Disabling
     * applies a DST_IN color filter to dim the icon; enabling clears the filter.
     */
    private void setCastEnabled(boolean state) {
        if (castButton.getVisibility() != View.VISIBLE) {
            return;
        }
        castButton.setEnabled(state);
        if (state) {
            castButton.setColorFilter(null);
        } else {
            castButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
        }
    }

    public boolean isSmallPlayerVisible() {
        return smallPlayerLayout.getVisibility() == View.VISIBLE;
    }

    /** True while the sound quality is being chosen. */
    public boolean isSelectionMode() {
        return qualityDialog != null && qualityDialog.isShown();
    }

    /** Plays the queue entry at index and opens the large player. */
    public void selectTrack(int index) {
        player.skipToTrack(index);
        showLargePlayer();
    }

    /**
     * Stops playback, shows the main header and footer through the host listener and hides the
     * music player; reached from onError when the large player is hidden and from the ERROR_TAG
     * dialog.
     */
    public void showMainPlayerScreen() {
        player.stop();
        listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
        listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
        listener.setElementVisible(ViewElement.VIEW_MUSIC_PLAYER, false);
    }

    /**
     * Puts the track next when a queue is active. Otherwise a new queue starts at the given track and the
     * small player is shown if hidden.
     */
    public void enqueue(AudioContent track) {
        if (player.isActive()) {
            player.insertTrack(track);
        } else {
            ArrayList<AudioContent> array = new ArrayList<AudioContent>();
            array.add(track);
            player.playTracks(array, 0);
            if (!smallPlayerLayout.isShown()) {
                showSmallPlayer();
            }
        }
    }

    /**
     * Only the positive button acts by tag; neutral and negative just dismiss.
     */
    @Override
    public void onDialogButton(String tag, Dialog dialog, int which, Object data) {
        if (which == Dialog.BUTTON_POSITIVE) {
            dialog.dismiss();
            if (tag.equals(PLAY_TAG)) {
                /// Enable streaming mobile
                AppPreferences.setAudioStreamingMobile(true);
                /// Send analytics event again to reflect new settings
                AnalyticsTracker.getInstance().trackFeatureFlags();
                // data is the copy of the track put into the prompt by the playlist row tap; its
                // index in the queue is looked up and played.
                if (data instanceof AudioContent) {
                    /// Get track index
                    AudioContent track = (AudioContent) data;
                    int index = player.indexOfTrack(track);

                    player.skipToTrack(index);
                }
            } else if (tag.equals(DOWNLOAD_TAG)) {

            } else if (tag.equals(ERROR_TAG)) {
                showMainPlayerScreen();
            }
        } else if (which == dialog.BUTTON_NEUTRAL || which == dialog.BUTTON_NEGATIVE) {
            dialog.dismiss();
            return;
        }
    }

    /**
     * With an active queue the tracks go to insertTracks; otherwise they start a new queue at
     * index 0 and the small player slides in if it is not on screen. enqueueNext and
     * enqueueAllNext differ only in calling addTrack and appendTracks.
     */
    public void setPlayList(ArrayList<AudioContent> tracks) {
        if (player.isActive()) {
            player.insertTracks(tracks);
        } else {
            player.playTracks(tracks, 0);
            if (!smallPlayerLayout.isShown()) {
                showSmallPlayer();
            }
        }
    }

    /**
     * Applies the stored shuffle setting to the player and icon and the stored repeat mode to the
     * icons, starts the list at index and expands the large player. Repeat 0 shows repeat-all
     * gray, 1 shows repeat-one, 2 shows repeat-all white; other values leave the icons as they
     * were.
     */
    public void playFrom(ArrayList<AudioContent> tracks, int index) {
		if (AppPreferences.isAudioShuffle()) {
			player.enableShuffle();
			shuffleButton.setColorFilter(Color.WHITE);
		} else {
			player.enableRepeat();
			shuffleButton.setColorFilter(Color.GRAY);
		}

		int type = AppPreferences.getAudioRepeat();

		if (type == 0) {
			repeatAllButton.setVisibility(View.VISIBLE);
			repeatAllButton.setColorFilter(Color.GRAY);
			repeatOneButton.setVisibility(View.GONE);
		} else if (type == 1) {
			repeatAllButton.setVisibility(View.GONE);
			repeatOneButton.setVisibility(View.VISIBLE);
		} else if (type == 2) {
			repeatAllButton.setVisibility(View.VISIBLE);
			repeatAllButton.setColorFilter(Color.WHITE);
			repeatOneButton.setVisibility(View.GONE);
		}

        player.playTracks(tracks, index);
        expandToLargePlayer();
    }

    public void enqueueNext(AudioContent track) {
        if (player.isActive()) {
            player.addTrack(track);
        } else {
            ArrayList<AudioContent> array = new ArrayList<AudioContent>();
            array.add(track);
            player.playTracks(array, 0);
            if (!smallPlayerLayout.isShown()) {
                showSmallPlayer();
            }
        }
    }

    public void enqueueAllNext(ArrayList<AudioContent> tracks) {
        if (player.isActive()) {
            player.appendTracks(tracks);
        } else {
            player.playTracks(tracks, 0);
            if (!smallPlayerLayout.isShown()) {
                showSmallPlayer();
            }
        }
    }

    public boolean isIdle() {
        return player.isActive();
    }


    /**
     * Reverse of expandToLargePlayer: slides the large player down one container height in 200 ms.
     * The small bar appears at the start; at the end the large player is hidden, polling cancelled
     * and the host told.
     */
    public void showSmallPlayer() {
        PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("translationY", 0, getActivity().findViewById(R.id.main_container).getHeight());
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(largePlayerLayout, pvh);

        AnimatorSet scaleSet = new AnimatorSet();
        scaleSet.playTogether(animator);
        scaleSet.setDuration(200);
        scaleSet.addListener(new AnimatorListener() {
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
                if (callback != null) {
                    callback.onPlayerExpandedChanged(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
		});
		scaleSet.start();
	}

	/**
	 * Starts playback at position seconds, fills the UI through startPlayback and shows the large
	 * player without animation.
	 */
	public void playAt(int position) {
		player.playAtSeconds(position);

		startPlayback(position);
		showLargePlayer();
	}

	/**
	 * The activity must implement PlayerCallback, or the cast throws ClassCastException.
	 * audioManager is set here because onCreateView reads the volume from it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
		callback = (PlayerCallback) activity;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// This button is visible while playing (setPlayingState(false)), so a tap pauses; the
			// icons switch at once instead of waiting for onPaused.
			case R.id.player_play_button:
				player.pause();
				setPlayingState(true);
				break;
			// Visible while paused, so a tap resumes and switches the icons back.
			case R.id.player_pause_button:
				player.resume();
				setPlayingState(false);
				break;
			case R.id.chapter_back:
				player.previous();
				break;
			case R.id.chapter_skip:
				player.next();
				break;
			// Steps the music stream down by one and stops at 0, e.g. 5 becomes 4; flags 0 means
			// no system volume panel appears.
			case R.id.volume_small:
				int volmesmall = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				System.out.println(volmesmall);
				if (volmesmall > 0) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, --volmesmall, 0);
					volumeBar.setProgress(volmesmall);
				}
				break;
			// Steps up by one and stops at the stream maximum, e.g. 14 of 15 becomes 15 and a
			// further tap does nothing.
			case R.id.volume_big:
				int volumeb = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (volumeb < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ++volumeb, 0);
					volumeBar.setProgress(volumeb);
				}
				break;
			// Cycles the stored repeat mode 0 to 2 to 1 and back to 0 and updates the icons; only
			// the preference and the icons change in this method.
			case R.id.repeat_all_play_btn:
				int type = AppPreferences.getAudioRepeat();

				switch (type) {
					case 0:
						repeatAllButton.setVisibility(View.VISIBLE);
						repeatAllButton.setColorFilter(Color.WHITE);
						repeatOneButton.setVisibility(View.GONE);
						AppPreferences.setAudioRepeat(2);
						break;
					case 1:
						repeatAllButton.setVisibility(View.VISIBLE);
						repeatAllButton.setColorFilter(Color.GRAY);
						repeatOneButton.setVisibility(View.GONE);
						AppPreferences.setAudioRepeat(0);
						break;
					case 2:
						repeatAllButton.setVisibility(View.GONE);
						repeatOneButton.setVisibility(View.VISIBLE);
						AppPreferences.setAudioRepeat(1);
						break;
				}
				break;
			// Repeat-one is visible only in mode 1, and a tap returns to mode 0 just as the
			// repeat-all case does.
			case R.id.repeat_one_play_btn:
				repeatOneButton.setVisibility(View.GONE);
				repeatAllButton.setVisibility(View.VISIBLE);
				repeatAllButton.setColorFilter(Color.GRAY);
				AppPreferences.setAudioRepeat(0);
				break;
			// Small player taps only call the player; their icons change when onPaused or
			// onResumed arrives.
			case R.id.smallplayer_play_button:
				player.pause();
				break;
			case R.id.smallplayer_pause_button:
				player.resume();
				break;
			// Shows the quality list unless it is already up; setParent comes before show because
			// onCreateDialog reads the player through it.
			case R.id.codec_select_layout:
				if (!qualityDialog.isShown()) {
					qualityDialog.setParent(self);
					qualityDialog.show(getFragmentManager(), null);
				}
				break;
			// Toggles shuffle: turning it on calls enableShuffle with a white icon, turning it off
			// calls enableRepeat with a gray icon, and the choice is stored.
			case R.id.shuffle_play_btn: {
				if (AppPreferences.isAudioShuffle()) {
					player.enableRepeat();
					ImageView imageView = (ImageView) view;
					imageView.setColorFilter(Color.GRAY);
					AppPreferences.setAudioShuffle(false);
				} else {
					player.enableShuffle();
					ImageView imageView = (ImageView) view;
					imageView.setColorFilter(Color.WHITE);
					AppPreferences.setAudioShuffle(true);
				}
			}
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
		View rootView = inflater.inflate(R.layout.fragment_musicplayer, container, false);

		// The controls layout is inflated without a parent because PlaylistAdapter hands it to the
		// header row at position 0, so it scrolls with the queue inside the RecyclerView.
		musicPlayerLayout = (RelativeLayout) inflater.inflate(R.layout.layout_music_player, null);
		/// Get the header layout
		headerLayout = (ConstraintLayout) musicPlayerLayout.findViewById(R.id.music_player_header);
		// Tapping the header collapses to the small player and shows the main header and footer
		// again.
		headerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    showSmallPlayer();
			    if (listener != null) {
					listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
					listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
				}
			}
		});
		titleText = (TextView) headerLayout.findViewById(R.id.title_text);
		artistText = (TextView) headerLayout.findViewById(R.id.artist_text);

		doneButton = (ImageView) headerLayout.findViewById(R.id.player_done_button);
		castButton = (ImageView) headerLayout.findViewById(R.id.player_cast_button);
		// State 6 resumes playback first; the host then gets the state read before the resume and
		// the current position in seconds.
		castButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int currentState = player.getState();
				if (currentState == 6) {
					player.resume();
				}
				int currentPosition = player.getPositionSeconds();
				callback.checkRendererBeforeStart(currentState, currentPosition);
			}
		});
		// Initial cast visibility comes from the stored renderer; the button stays disabled until
		// onTrackReady decides.
		DeviceSettings settings = DeviceHistory.getRendererDevice();

		if (settings != null && settings.isDlnaFlagX()) {
			castButton.setVisibility(View.VISIBLE);
		} else {
			castButton.setVisibility(View.INVISIBLE);
		}
		setCastEnabled(false);

		RelativeLayout artworkLayout = (RelativeLayout) musicPlayerLayout.findViewById(R.id.music_player_artwork);
		artworkImage = (ImageView) artworkLayout.findViewById(R.id.albumart_image);
		loadingProgress = (ProgressBar) artworkLayout.findViewById(R.id.player_loading_progress);
		progressMessageText = (TextView) artworkLayout.findViewById(R.id.player_progress_message);
		contentSourceImage = (ImageView) artworkLayout.findViewById(R.id.player_content_source);

		LinearLayout controllerLayout = (LinearLayout) musicPlayerLayout.findViewById(R.id.music_player_controller);

		secondarySeekBar = (SeekBar) controllerLayout.findViewById(R.id.player_seekbar_secondary);
		scrubSeekBar = (ScrubSeekBar) controllerLayout.findViewById(R.id.player_seekbar);

		playTimeText = (TextView) controllerLayout.findViewById(R.id.play_time_code);
		durationText = (TextView) controllerLayout.findViewById(R.id.music_duration);
		chapterBackButton = (ImageView) controllerLayout.findViewById(R.id.chapter_back);
		chapterBackButton.setOnClickListener(this);

		pauseButton = (ImageView) controllerLayout.findViewById(R.id.player_pause_button);
		pauseButton.setOnClickListener(this);

		playButton = (ImageView) controllerLayout.findViewById(R.id.player_play_button);
		playButton.setOnClickListener(this);

		// Hidden here, and nothing in this class makes it visible again.
		stopButton = (ImageView) controllerLayout.findViewById(R.id.player_stop_button);
		stopButton.setVisibility(View.GONE);

		chapterSkipButton = (ImageView) controllerLayout.findViewById(R.id.chapter_skip);
		chapterSkipButton.setOnClickListener(this);

		volumeDownButton = (ImageView) controllerLayout.findViewById(R.id.volume_small);
		volumeDownButton.setOnClickListener(this);
		volumeUpButton = (ImageView) controllerLayout.findViewById(R.id.volume_big);
		volumeUpButton.setOnClickListener(this);

		volumeBar = (SeekBar) controllerLayout.findViewById(R.id.player_volumebar);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		volumeBar.setMax(maxVolume);
		volumeBar.setProgress(currentVolume);
		// Writes every progress change to the stream, programmatic ones from updateVolumeBar and
		// the volume buttons included, since fromUser is not checked.
		volumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		shuffleButton = (ImageView) controllerLayout.findViewById(R.id.shuffle_play_btn);
		shuffleButton.setOnClickListener(this);

		if (AppPreferences.isAudioShuffle()) {
			shuffleButton.setColorFilter(Color.WHITE);
		} else {
			shuffleButton.setColorFilter(Color.GRAY);
		}
		repeatAllButton = (ImageView) controllerLayout.findViewById(R.id.repeat_all_play_btn);
		repeatAllButton.setOnClickListener(this);

		repeatOneButton = (ImageView) controllerLayout.findViewById(R.id.repeat_one_play_btn);
		repeatOneButton.setOnClickListener(this);

		codecSelectLayout = (LinearLayout) controllerLayout.findViewById(R.id.codec_select_layout);
		codecSelectLayout.setOnClickListener(this);
		codecInfoText = (TextView) controllerLayout.findViewById(R.id.player_codec_info);
		scrubTimeText = (TextView) controllerLayout.findViewById(R.id.scrub_time);

		// Same mapping from repeat mode to icons as in playFrom.
		int type = AppPreferences.getAudioRepeat();

		if (type == 0) {
			repeatAllButton.setVisibility(View.VISIBLE);
			repeatAllButton.setColorFilter(Color.GRAY);
			repeatOneButton.setVisibility(View.GONE);
		} else if (type == 1) {
			repeatAllButton.setVisibility(View.GONE);
			repeatOneButton.setVisibility(View.VISIBLE);
		} else if (type == 2) {
			repeatAllButton.setVisibility(View.VISIBLE);
			repeatAllButton.setColorFilter(Color.WHITE);
			repeatOneButton.setVisibility(View.GONE);
		}

		LinearLayout playlistLayout = (LinearLayout) musicPlayerLayout.findViewById(R.id.music_player_playlist);
		View dummyView = playlistLayout.findViewById(R.id.dummy_view);

		largePlayerLayout = (FrameLayout) rootView.findViewById(R.id.largeplayer_layout);

		playlistView = (RecyclerView) rootView.findViewById(R.id.largeplayer);

		smallPlayerLayout = (LinearLayout) rootView.findViewById(R.id.smallplayer_layout);
		smallPlayerView = rootView.findViewById(R.id.smallplayer);
		smallPlayerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				expandToLargePlayer();
				listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, false);
				listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
			}
		});
		smallPlayButton = (ImageView) rootView.findViewById(R.id.smallplayer_play_button);
		smallPlayButton.setOnClickListener(this);
		smallPauseButton = (ImageView) rootView.findViewById(R.id.smallplayer_pause_button);
		smallPauseButton.setOnClickListener(this);
		smallTitleText = (TextView) rootView.findViewById(R.id.smallplayer_title_text);
		smallArtistText = (TextView) rootView.findViewById(R.id.smallplayer_artist_text);

		// Tablets follow the user's rotation; other devices are locked to portrait.
		if (((ForDigaApplication) getActivity().getApplication()).isTablet()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		LinearLayoutManager layoutManager = new LinearLayoutManager(activity);

		playlistAdapter = new PlaylistAdapter(activity);
		playlistView.setHasFixedSize(false);
		playlistView.setLayoutManager(layoutManager);
		playlistView.setAdapter(playlistAdapter);

		/// Decide which layout to show
		Bundle args = getArguments();
		// Both players start hidden unless newInstance asked for them through LARGE or SMALL.
		int largeVisibility = View.GONE;
		int smallVisibility = View.GONE;

		if (args != null) {
			if (args.getBoolean("LARGE")) {
				largeVisibility = View.VISIBLE;
			}
			if (args.getBoolean("SMALL")) {
				smallVisibility = View.VISIBLE;
			}
		}
		largePlayerLayout.setVisibility(largeVisibility);
		smallPlayerLayout.setVisibility(smallVisibility);

		// The listener is added here and again in onStart; onStop and onDestroyView remove it.
		player = PlaybackController.getInstance();
		player.addListener(playerListener);

		// Created before any codec tap can reach onClick, which calls isShown on it.
		qualityDialog = new QualityDialogFragment();
		// Polling starts with the view; the expand and collapse animations resume or cancel it,
		// and onDestroyView resets it.
		startPolling(this.getClass().getSimpleName());
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		player.removeListener(playerListener);
		resetPolling();
	}

	@Override
	public void onDetach() {

		super.onDetach();
	}

	/**
	 * The artwork and player listeners are registered for the visible period, and the first volume
	 * poll message is queued 100 ms out.
	 */
	@Override
	public void onStart() {
		super.onStart();

		DownloadManager manager = DownloadManager.getInstance();
		manager.addArtWorkListener(artworkCallback);

		player.addListener(playerListener);

		/// Start a polling, so we can periodically check the music volume
		progressHandler.sendEmptyMessageDelayed(0x1, 100);
	}

	/**
	 * Closes the premium prompt and the quality list before the fragment stops, then unregisters
	 * the listeners, ends the volume poll and flushes pending artwork lookups.
	 */
	@Override
	public void onStop() {
		if (premiumDialog != null) {
			premiumDialog.cancel();
			premiumDialog = null;
		}
		// dismissAllowingStateLoss does not go through the overridden dismiss, so shown is cleared
		// by hand to keep isShown correct.
		if (qualityDialog != null && qualityDialog.isShown()) {
			qualityDialog.dismissAllowingStateLoss();
			qualityDialog.shown = false;
		}

		super.onStop();

		DownloadManager manager = DownloadManager.getInstance();
		manager.removeArtWorkListener(artworkCallback);

		player.removeListener(playerListener);
		progressHandler.removeMessages(0x1);
		backgroundHandler.flushPending();
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		return false;
	}

	/**
	 * Collapses without animation: the small bar shows, the large player is moved one container
	 * height down, hidden, and the host told.
	 */
	public void showSmallPlayerImmediately() {
		int height = getActivity().findViewById(R.id.main_container).getHeight();
		smallPlayerLayout.setVisibility(View.VISIBLE);
		largePlayerLayout.setY(height);
		largePlayerLayout.setVisibility(View.GONE);
		if (callback != null) {
			callback.onPlayerExpandedChanged(false);
		}
	}

	/**
	 * Hides the large player without moving it or telling the host.
	 */
	public void prepareToShow() {
		largePlayerLayout.setVisibility(View.GONE);
	}

	public boolean isLargePlayerVisible() {
		return largePlayerLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Implemented by the host activity: checkRendererBeforeStart gets the player state and
	 * position in seconds from the cast button, onPlayerExpandedChanged the end state of each
	 * expand or collapse.
	 */
	public interface PlayerCallback {
		public void checkRendererBeforeStart(int state, int timePos);

		public void onPlayerExpandedChanged(boolean expanded);
	}

	/**
	 * playAtStart becomes the LARGE argument and showSmallPlayer the SMALL one; onCreateView turns
	 * them into the initial visibilities.
	 */
	public static MusicPlayerFragment newInstance(boolean playAtStart, boolean showSmallPlayer) {
		MusicPlayerFragment fragment = new MusicPlayerFragment();
		Bundle args = new Bundle();

		args.putBoolean("LARGE", playAtStart);
		args.putBoolean("SMALL", showSmallPlayer);

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shows the message dialog under STOP_MUSIC_PLAYER_TAG, with no target fragment set.
	 */
	private void showDialog(Bundle arguments) {
        MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setArguments(arguments);
		dialog.show(getFragmentManager(), STOP_MUSIC_PLAYER_TAG);
	}

	private void showDialogWithTag(Bundle arguments, String tag) {
		MessageDialogFragment dialog = new MessageDialogFragment();
		// The target fragment routes button clicks back to onDialogButton with the given tag.
		dialog.setTargetFragment(parentFragment, 0);
		dialog.setArguments(arguments);
		dialog.show(getFragmentManager(), tag);
	}

	/**
	 * Bottom sheet for one queue row with a thumbnail, the track or album names and remove and
	 * cancel actions. It needs the arguments submenu and position and a parent from setParent
	 * before it is shown, as the row's menu button provides.
	 */
	public static class SubmenuDialogFragment extends DialogFragment {
		AudioContent submenuItem;
		int position;
		private WeakReference<MusicPlayerFragment> parentRef = null;

		public void setParent(MusicPlayerFragment parent) {
			parentRef = new WeakReference<MusicPlayerFragment>(parent);
		}

		/**
		 * Widens the dialog window to full width once the dialog exists.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Dialog dialog = getDialog();
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

			params.width = ViewGroup.LayoutParams.MATCH_PARENT;

			dialog.getWindow().setAttributes(params);
		}

		/**
		 * Reads the track and its queue index from the arguments set by the row's menu button.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			submenuItem = (AudioContent) getArguments().getSerializable("submenu");
			position = getArguments().getInt("position");
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_SubMenuDialog);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.dialog_music_submenu, container, false);

			ImageView imageView = (ImageView) rootView.findViewById(R.id.submenu_thumbnail);

			imageView.setTag(submenuItem.getReferenceId());
			imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tmb_music_artwork_black));
			// Artwork goes through the parent's loadArtwork and is gated by the same reference-id
			// tag.
			parentRef.get().loadArtwork(submenuItem, imageView);

			TextView titleText = (TextView) rootView.findViewById(R.id.submenu_Title);
			TextView albumText = (TextView) rootView.findViewById(R.id.submenu_Album);

			// An album entry shows its title in the album line and hides the title line.
			if (!submenuItem.isAlbum()) {
				titleText.setVisibility(View.VISIBLE);
				titleText.setText(submenuItem.getTitle().replace("%2F", "/"));
				albumText.setText(submenuItem.getAlbum().replace("%2F", "/"));
			} else {
				titleText.setVisibility(View.GONE);
				albumText.setText(submenuItem.getTitle().replace("%2F", "/"));
			}
			TextView artistText = (TextView) rootView.findViewById(R.id.submenu_Artist);

			artistText.setText(submenuItem.getArtistName().replace("%2F", "/"));

			TextView removeButton = (TextView) rootView.findViewById(R.id.submenu_remove_playqueue);
			removeButton.setBackgroundResource(R.drawable.dialog_submenu_background_bottom);
			removeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes by the index captured when the menu opened, then closes through the
					// parent's submenuDialog field.
					parentRef.get().player.removeTrackAt(position);
					parentRef.get().submenuDialog.dismiss();
				}
			});
			TextView nextButton = (TextView) rootView.findViewById(R.id.submenu_play_next);

			nextButton.setVisibility(View.GONE);

			TextView laterButton = (TextView) rootView.findViewById(R.id.submenu_play_later);

			laterButton.setVisibility(View.GONE);

			TextView playlistButton = (TextView) rootView.findViewById(R.id.submenu_add_playlist);

			playlistButton.setVisibility(View.GONE);

			TextView cancelButton = (TextView) rootView.findViewById(R.id.submenu_cancel);

			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					parentRef.get().submenuDialog.dismiss();
				}
			});
			this.getDialog().getWindow().setGravity(Gravity.BOTTOM);
			return rootView;
		}
	}

	/**
	 * Holder for row 0, which wraps the shared controls layout.
	 */
	private class HeaderHolder extends RecyclerView.ViewHolder {
		public HeaderHolder(View itemView) {
			super(itemView);
		}
	}

	private class PlaylistItemHolder extends RecyclerView.ViewHolder {
		public LinearLayout mainLayout;
		public ImageView thumbnail;
		public TextView titleText;
		public TextView artistText;
		public ImageView menuButton;

		public PlaylistItemHolder(View itemView) {
			super(itemView);
			mainLayout = (LinearLayout) itemView.findViewById(R.id.main_layout);

			thumbnail = (ImageView) itemView.findViewById(R.id.albumart_image);

			titleText = (TextView) itemView.findViewById(R.id.title_text);
			titleText.setSingleLine(true);
			artistText = (TextView) itemView.findViewById(R.id.artist_text);
			artistText.setSingleLine(true);
			menuButton = (ImageView) itemView.findViewById(R.id.submenu);
			mainLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Position 0 is the header, so adapter position 3 maps to queue index 2.
					int trackIndex = PlaylistItemHolder.this.getAdapterPosition() - 1;
					/// Check if it's okay to play on mobile network
					AudioContent nextTrack = player.trackAt(trackIndex);

					// A prompt asks first when the track has no selected item, mobile streaming is
					// off and the network type is 2. The positive answer is handled in
					// onDialogButton under PLAY_TAG.
					if (!nextTrack.hasSelectedUrl() && !AppPreferences.isAudioStreamingMobile() && (NetworkMonitor.getInstance().getNetworkType() == 2)) {
						Bundle arguments = new Bundle();
						arguments.putSerializable(MessageDialogFragment.titleKey, null);
						arguments.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_play_mobile));
						arguments.putSerializable(MessageDialogFragment.contentKey, nextTrack.copy());
						arguments.putInt(MessageDialogFragment.positiveKey, R.string.preference_change_now);
						arguments.putInt(MessageDialogFragment.negativeKey, R.string.preference_change_after);
						arguments.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_NEGATIVE);

						showDialogWithTag(arguments, PLAY_TAG);
					} else {
						player.skipToTrack(trackIndex);
					}
				}
			});
			// One submenu at a time: an open one is dismissed before a new one is built for this
			// row.
			menuButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int trackIndex = PlaylistItemHolder.this.getAdapterPosition() - 1;
					AudioContent content = player.trackAt(trackIndex);

					if (submenuDialog != null) {
						submenuDialog.dismiss();
						submenuDialog = null;
					}
					submenuDialog = new SubmenuDialogFragment();

					Bundle bundle = new Bundle();

					bundle.putSerializable("submenu", content);
					bundle.putInt("position", trackIndex);
					submenuDialog.setArguments(bundle);
					submenuDialog.setParent(self);
					submenuDialog.show(getFragmentManager(), null);
				}
			});
		}
	}

	/**
	 * Row 0 is the player controls header and rows 1 to n are the queue, so each queue index is
	 * the row position minus 1.
	 */
	private class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private LayoutInflater inflater = null;

		public PlaylistAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemCount() {
			// One more than the queue size for the header: four tracks give five rows.
			return player.getTrackList().size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			if (viewType == 0) {
				// Every header holder wraps the same musicPlayerLayout instance.
				return new HeaderHolder(musicPlayerLayout);
			} else if (viewType == 1) {
				return new PlaylistItemHolder(inflater.inflate(R.layout.musiclist_playqueuelist_cell, viewGroup, false));
			} else {
				return null;
			}
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			/// Cancel the download assigned to this holder
			if (holder instanceof PlaylistItemHolder) {
				PlaylistItemHolder playlistHolder = (PlaylistItemHolder) holder;

				AudioContent content = (AudioContent) playlistHolder.mainLayout.getTag();

				if (content != null) {
					DownloadManager.getInstance().cancelTask(content);
				}
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
			int itemViewType = getItemViewType(position);

			if (itemViewType == 0) {
				HeaderHolder holder = (HeaderHolder) genericHolder;
			} else if (itemViewType == 1) {
				PlaylistItemHolder holder = (PlaylistItemHolder) genericHolder;
				int trackIndex = position - 1;
				AudioContent track = player.trackAt(trackIndex);

				if (track != null) {
					// The thumbnail is cleared and retagged before loading, so a recycled row does
					// not keep the previous track's artwork.
					holder.thumbnail.setVisibility(View.VISIBLE);
					holder.thumbnail.setTag(track.getReferenceId());
					holder.thumbnail.setImageBitmap(null);
					holder.artistText.setText(track.getArtistName().replace("%2F", "/") + " / " + track.getAlbum().replace("%2F", "/"));
					holder.titleText.setText(track.getTitle().replace("%2F", "/"));
					holder.titleText.setTextColor(Color.WHITE);
					loadArtwork(track, holder.thumbnail);
				}
			}
		}

		/**
		 * Checksum of a string: HEADER_VIEW_0 for the header, otherwise the reference id and
		 * position, e.g. reference r9 at position 2 gives r9_2. The position is part of the
		 * string, so one track at two positions gets two ids.
		 */
		@Override
		public long getItemId(int position) {
			String refId = "";
			int trackIndex = position - 1;

			if (trackIndex < 0) {
				refId = "HEADER_VIEW_"+position;
			} else {
				/// Get the track object
				AudioContent track = player.trackAt(trackIndex);

				refId = track.getReferenceId()+"_"+position;
			}
			return AppUtils.checksum(refId);
		}
	}
}
