/*
 * Drives a playback screen for a remote renderer: it asks the RendererManager from getInstance to
 * play the current item and mirrors the reported position, duration and play state in seek bars,
 * buttons and time labels. onCreateView binds views and issues the first startPlayback, while
 * onStart registers renderCallback and stateCallback and onStop removes them. A successful
 * playCallback stores the connected renderer as currentRenderer and currentItem, and applies the
 * control bitmask in updateControls. It then starts the tuner meta thread and channel list, or
 * fetches the scene list. The callbacks share currentItem, the parallel channels and renderers
 * lists, and the playing, scrubbing and playbackFinished flags.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.DisplayMetrics;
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
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api3.OnAirListingRequest;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.model.Category;
import com.zennolor.ap.hebd.ford.model.RecordInfoParser;
import com.zennolor.ap.hebd.ford.model2.OnAirChannel;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.playback.UriMetaThread;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.ChannelListAdapter;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements View.OnClickListener for the control buttons wired in onCreateView. It also
 * implements MessageDialogFragment.ButtonClickListener, so the error dialog, shown with this
 * fragment as its target, reports its button press back to onDialogButton.
 */
public class RendererPlayerFragment extends BaseFragment implements View.OnClickListener,
        MessageDialogFragment.ButtonClickListener {
    private ImageView powerButton = null;
    private ImageView skip10Button = null;
    private ImageView skip30Button = null;
    private ConstraintLayout sceneListPanel = null;
    private TextView sceneTopicName = null;
    private TextView sceneTime = null;
    private TextView sceneContext = null;
    private ImageView sceneListButton = null;
    private TextView noSceneText = null;
    private ConstraintLayout sceneListLayout = null;
    private ImageView skipBackButton = null;
    private ImageView stopButton = null;
    private ImageView pauseButton = null;
    private ImageView skipButton = null;
    private TextView programNameText = null;
    private TextView programDateText = null;
    private ConstraintLayout headerLayout = null;
    private TextView startTimeText = null;
    private TextView endTimeText = null;
    private SeekBar secondarySeekBar = null;
    private ScrubSeekBar positionSeekBar = null;
    private SeekBar volumeSeekBar = null;
    private ImageView volumeSmallButton = null;
    private ImageView volumeBigButton = null;
    private FrameLayout loadingLayout = null;
    private FrameLayout loadingBackground = null;
    private TextView scrubTimeText = null;
    private ImageView castImage = null;

    /**
     * Tag under which showErrorDialog shows the dialog; onDialogButton reacts only to this tag.
     */
    private static String errorDialogTag = "ERROR";
    /**
     * Set in onAttach only when the host activity implements RendererPlayerListener; otherwise it
     * stays null, which notifyPlayerVisibility and the power button check for.
     */
    private RendererPlayerListener rendererPlayerListener = null;

    /**
     * Guidelines 1 to 4 are looked up only on tablets, so they stay null on phones;
     * onConfigurationChanged touches them only in its tablet branch.
     */
    private Guideline guideFirst = null;
    private Guideline guideSecond = null;
    private Guideline guideThird = null;
    private Guideline guideFourth = null;
    private Guideline guideFifth = null;
    private Guideline guideSixth = null;

    /**
     * Parsed in onCreateView from string resources. Sets 1 and 4 serve portrait, 2 and 5
     * landscape, and 0 and 3 any other orientation. The top/bottom pairs serve the phone layout, 0
     * for portrait and 1 for landscape.
     */
    private float guideLeftPercent0;
    private float guideRightPercent0;
    private float guideLeftPercent1;
    private float guideRightPercent1;
    private float guideTopPercent0;
    private float guideBottomPercent0;
    private float guideLeftPercent2;
    private float guideRightPercent2;
    private float guideTopPercent1;
    private float guideBottomPercent1;
    private float guideLeftPercent3;
    private float guideRightPercent3;
    private float guideLeftPercent4;
    private float guideRightPercent4;
    private float guideLeftPercent5;
    private float guideRightPercent5;

    private View channelBorderTop = null;
    private View channelBorderBottom = null;
    private RecyclerView channelRecycler = null;
    private ChannelListAdapter channelAdapter = null;
    private View channelEmptyView = null;

    /**
     * The renderer request and parsed item that control calls target. They are replaced after a
     * successful play result, a channel selection, a channel list load or a recorded-item switch.
     */
    private JsonParams currentRenderer = null;
    private ContentInfo currentItem = null;

    /**
     * Playback position in whole seconds; renderCallback and onProgressChanged update it, and
     * skipSeconds seeks relative to it.
     */
    private int currentPosition = 0;
    /**
     * Indices into scenes chosen by updateCurrentScene; -1 until a scene is located.
     */
    private int sceneIndex = -1;
    private int sceneGroupIndex = -1;

    /**
     * True while the user drags positionSeekBar, so renderCallback moves only secondarySeekBar and
     * the drag is not overwritten.
     */
    private boolean scrubbing = false;
    /**
     * Mirrors the renderer's play state. It decides whether the pause button pauses or resumes,
     * and whether the scrub label shows an absolute or a relative time.
     */
    private boolean playing = true;
    /**
     * Bitmask from the play result. Bit 1 enables pause, 2 the seek bar and the 10 and 30 second
     * skips, 4 skip and skip back, and 8 the volume controls.
     */
    private int controlFlags = 0;
    /**
     * Scene groups from the last successful scene request; null when none are loaded.
     */
    private ArrayList<Category> scenes = null;
    /**
     * Maps each scene item title to true when the list loads; markSceneWatched flips an existing
     * key to false.
     */
    private HashMap<String, Boolean> watchedScenes = null;
    /**
     * Snap distance before scaling by scaledDensity into pixels; the seek bar listener turns it
     * into a time window.
     */
    private final float scrubDistance = 4.0f;

    /**
     * Container height captured in onCreateView, used as the slide distance in onCreateAnimator.
     */
    private int containerHeight = 0;
    /**
     * Set when onProgressChanged snapped the bar to a chapter, so onStopTrackingTouch also calls
     * pausePlayback after seeking there.
     */
    private boolean chapterSnapped = false;

    private RendererManager rendererController = RendererManager.getInstance();
    /**
     * Alpha applied together with setEnabled(false) so disabled controls look dimmed; enabledAlpha
     * restores full opacity.
     */
    private final float disabledAlpha = 0.20f;
    private final float enabledAlpha = 1.0f;

    /**
     * Handles the outcome of playFromContentInfo. Status 0 is success and sets up the player.
     * Every other status hides the loading overlay, shows a message and reports an analytics error
     * code through reportError.
     */
    private RendererManager.PlayCallback playCallback = new RendererManager.PlayCallback() {
        @Override
        public void onPlayResult(Object requestedRenderer, Object connectedRenderer, int status, int flags) {
            String errorMessage;
            // Clears the pending-request flag set in startPlayback, letting stateCallback process
            // position strings again.
            playbackFinished = false;

            JsonParams original = (JsonParams) requestedRenderer;
            JsonParams actual = (JsonParams) connectedRenderer;

            if (status == 0) {
                setLoadingVisible(false);
                // A success without a connected renderer, or one whose JSON does not parse into
                // ContentInfo, is reported as a status error with codes 6001 and 6002.
                if (actual == null) {
                    setLoadingVisible(false);
                    showErrorMessage(getString(R.string.renderer_error_status_err));
                    reportError(original, getString(R.string.renderer_error_status_err), "6001");
                    return;
                }

                currentRenderer = actual;
                currentItem = new ContentInfo();
                if (!currentItem.fromJson(currentRenderer.toString())) {
                    setLoadingVisible(false);
                    showErrorMessage(getString(R.string.renderer_error_status_err));
                    reportError(original, getString(R.string.renderer_error_status_err), "6002");
                    return;
                }

                // The list entry is replaced with the fresh item when transport stream and channel
                // numbers match. refreshChannelView, reached through updateControls, then finds
                // this same reference with contains and keeps the list instead of requesting it
                // again.
                if (channelIndex >= 0 && channelIndex < channels.size()) {
                    ContentInfo active = channels.get(channelIndex);

                    if (currentItem.tsId.equals(active.tsId) && currentItem.chNumber.equals(active.chNumber)) {
                        channels.set(channelIndex, currentItem);
                    }
                }

                // Flags must be stored before updateControls, which enables or disables controls
                // from them.
                controlFlags = flags;
                rendererController.startDefaultEventThread();
                updateControls();

                // Drops scene state from the previous item and hides the panel until new scene or
                // channel data arrives.
                watchedScenes = null;
                sceneListPanel.setVisibility(View.INVISIBLE);

                // Tuner content gets its service logo and the meta thread, whose metaListener
                // toggles skip back; other content fetches its scene list instead.
                if ("tuner".equals(currentItem.contentSourceType)) {
                    if (currentItem.serviceLogoUrl != null)
                        loadThumbnail();

                    rendererController.startMetaThread(currentItem, metaListener);
                } else
                    loadSceneList();

                return;

            } else if (status == 4) {
                setLoadingVisible(false);
                showErrorMessage(getString(R.string.renderer_error_not_support_contents));
                errorMessage = getString(R.string.renderer_error_not_support_contents);
                reportError(original, errorMessage, "6003");
            } else if (status == 6) {
                setLoadingVisible(false);
                showErrorMessage(getString(R.string.renderer_error_no_contents));
                errorMessage = getString(R.string.renderer_error_no_contents);
                reportError(original, errorMessage, "6004");
            } else if (status == 5) {
                setLoadingVisible(false);
                showErrorMessage(getString(R.string.renderer_error_no_network));
                errorMessage = getString(R.string.renderer_error_no_network);
                reportError(original, errorMessage, "6004");
            } else if (status == 2) {
                setLoadingVisible(false);
                showErrorMessage(getString(R.string.renderer_error_no_renderer));
                errorMessage = getString(R.string.renderer_error_no_renderer);
                reportError(original, errorMessage, "6005");
            } else if (status == 3) {
                setLoadingVisible(false);
                showErrorMessage(getString(R.string.renderer_error_status_err));
                errorMessage = getString(R.string.renderer_error_status_err);
                reportError(original, errorMessage, "6006");
            } else if (status == 7) {
                setLoadingVisible(false);
                showErrorMessage(getString(R.string.renderer_error_network_err));
                errorMessage = getString(R.string.renderer_error_network_err);
                reportError(original, errorMessage, "6007");
            } else if (status == 11) {
                setLoadingVisible(false);
                showErrorMessage(getString(R.string.renderer_error_not_accept_command));
                errorMessage = getString(R.string.renderer_error_not_accept_command);
                reportError(original, errorMessage, "6008");
            } else if (status == 13) {
                setLoadingVisible(false);
                showErrorMessage(getString(R.string.renderer_error_resource_not_found));
                errorMessage = getString(R.string.renderer_error_resource_not_found);
                reportError(original, errorMessage, "6010");
            } else {
                setLoadingVisible(false);
                showErrorMessage(getString(R.string.renderer_error_status_err));
                errorMessage = getString(R.string.renderer_error_status_err);
                reportError(original, errorMessage, "9999");
            }
        }
    };

    /**
     * Shared callback for control requests; their results are not inspected.
     */
    private RendererManager.ResultCallback resultCallback = new RendererManager.ResultCallback() {
        @Override
        public void onResult(Object... result) {
            //Nothing to do here.
        }
    };

    /**
     * Receives status for the default URI. Position and duration arrive in seconds and are scaled
     * to milliseconds for the seek bars; for example, position 75 gives progress 75000.
     */
    RendererManager.StatusListener renderCallback = new RendererManager.StatusListener() {
        @Override
        public void onStatusChanged(Object requestedRenderer, int status, int position, int duration,
                                    int playState) {
            // Events for a request that is not a JsonParams, or that arrive while a non-default
            // URI is current, are ignored.
            if (!(requestedRenderer instanceof JsonParams))
                return;

            if (!rendererController.isCurrentUriDefault())
                return;

            JsonParams original = (JsonParams) requestedRenderer;

            // Status 7 ends monitoring. Both listeners are removed and the event thread stopped,
            // so no further updates arrive until onStart registers them again.
            if (status == 7) {
                showErrorMessage(getString(R.string.renderer_error_status_err));
                reportError(original, getString(R.string.renderer_error_status_err), "6007");

                rendererController.removeStatusListener(renderCallback);
                rendererController.removePositionListener(stateCallback);
                rendererController.stopEventThread();
                return;
            }

            currentPosition = position;

            // During a drag only the secondary bar follows the renderer. Otherwise the main bar
            // moves, its playing thumb and progress drawable, swapped during scrubbing, are
            // restored, and the secondary bar is hidden.
            if (scrubbing) {
                secondarySeekBar.setProgress(position * 1000);
            } else {
                positionSeekBar.setProgress(position * 1000);
                positionSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_n));
                positionSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.rendererplayer_seekbar));

                secondarySeekBar.setVisibility(View.INVISIBLE);
            }

            startTimeText.setText(AppUtils.formatTime(position * 1000));

            // Comparing in milliseconds against the current max means setMax and the end label
            // change only when the duration changes; a 3600 second program gives a max of
            // 3,600,000.
            duration *= 1000;

            if (positionSeekBar.getMax() != duration) {
                positionSeekBar.setMax(duration);

                secondarySeekBar.setMax(duration);
                endTimeText.setText(AppUtils.formatTime(duration));
            }

            // playState 1 means playing, and 2 or 3 show the play icon with playing false. 0 also
            // rewinds both bars to zero. Any other value leaves the button and the flag unchanged.
            if (playState == 1) {
                pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_pause));
                playing = true;
            } else if (playState == 2 || playState == 3) {
                pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_play));
                playing = false;
            } else if (playState == 0) {
                pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_play));

                positionSeekBar.setProgress(0);
                secondarySeekBar.setProgress(0);

                playing = false;
            }

            // Posted to the main thread so the current-scene line follows the new position; an
            // empty list shows the no-scene text.
            if (scenes != null) {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSceneListView(!scenes.isEmpty());
                    }
                });
            }
        }
    };

    /**
     * True from startPlayback or playRecordedItem until onPlayResult, while a play request is
     * pending; stateCallback ignores position strings during that time.
     */
    boolean playbackFinished = false;

    /**
     * Receives the renderer's current content as a JSON string. A null value with status 0 marks a
     * stop. A string that parses to different content restarts playback, and content from a
     * non-default, non-tuner source makes the host exit the player.
     */
    RendererManager.PositionListener stateCallback = new RendererManager.PositionListener() {
        @Override
        public void onPositionChanged(final int status, Object rawPosition) {
            String actualPosition = null;

            if (rawPosition instanceof String)
                actualPosition = (String) rawPosition;

            // A stop reported while playing resets the button and bars; controls are disabled only
            // when the manager also reports that it is stopped.
            if (rawPosition == null) {
                if (status == 0 && playing) {
                    pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_play));

                    positionSeekBar.setProgress(0);
                    secondarySeekBar.setProgress(0);

                    if (rendererController.isStopped()) {
                        //Playback is stopped, so disable all controls including the timeline
                        disableControls();
                    }

                    playing = false;
                }
            }

            // Anything that is not a string stops here, after the null handling above.
            if (actualPosition == null)
                return;

            ContentInfo position = new ContentInfo();

            if (playbackFinished)
                return;

            // Unless the default URI is current or the item is a tuner channel, the UI resets and
            // controls are disabled. A host implementing PlaySceneListFragment.PlaySceneListener
            // is then asked to exit the player.
            if (!(rendererController.isCurrentUriDefault() || isTunerChannel())) {
                pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_play));

                positionSeekBar.setProgress(0);
                secondarySeekBar.setProgress(0);

                disableControls();
                playing = false;

                FragmentActivity activity = getActivity();

                if (activity instanceof PlaySceneListFragment.PlaySceneListener) {
                    PlaySceneListFragment.PlaySceneListener listener = (PlaySceneListFragment.PlaySceneListener) activity;
                    listener.exitPlayer();
                }

                return;
            }

            updateControls();

            // Matching toString output means the renderer still plays currentItem. Differing
            // output clears currentRenderer and currentItem and calls startPlayback.
            if (currentItem != null && actualPosition != null && position.fromJson(actualPosition)) {
                if (currentItem.toString().equals(position.toString()) && !playbackFinished)
                    return;

                currentRenderer = null;
                currentItem = null;

                startPlayback();
            }

            // Status 0 with a position string calls stopPlayback and then
            // notifyPlayerVisibility(true).
            if (status == 0) {
                stopPlayback();
                notifyPlayerVisibility(true);
            }
        }
    };

    /**
     * Drives scrubbing on positionSeekBar, attached in updateControls for non-tuner items.
     * Progress is in milliseconds and snaps to chapter marks taken from the skip history.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Last progress value seen in onProgressChanged, in milliseconds; used for the chapter
        // search.
        private int lastProgress = 0;

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The drag drawables replace the playing ones. The secondary bar is shown at the
            // starting point, so paused scrubbing can display the offset from it.
            scrubbing = true;
            positionSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar_progress));
            positionSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_d));

            secondarySeekBar.setProgress(seekBar.getProgress());
            secondarySeekBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release the threshold is rebuilt. The seek goes to a chapter that lies within it,
            // otherwise to currentPosition through skipSeconds(0).
            scrubbing = false;
            scrubTimeText.setVisibility(View.INVISIBLE);

            if (positionSeekBar.getChapterList() != null) {
                int chapterThreshold;
                DisplayMetrics metrics = ForDigaApplication.getInstance().getDisplayMetrics();
                if (metrics != null) {
                    // Pixel threshold of 4.0 times scaledDensity, for example 12 px at density 3.
                    // Without metrics it is 0, so only an exact chapter hit snaps.
                    chapterThreshold = (int) (scrubDistance * metrics.scaledDensity);
                } else
                    chapterThreshold = 0;

                // Converts pixels to seconds over the bar width: duration 3600 s, 12 px and a 1080
                // px bar give 3600 * 12 / 1080 = 40 seconds.
                int timeThreshold = (Integer.parseInt(currentItem.duration) * chapterThreshold) / positionSeekBar.getSeekBarWidth();

                int chapterSeek = findNearestChapter(lastProgress / 1000, positionSeekBar.getChapterList(), timeThreshold);

                if (chapterSeek >= 0) {
                    rendererController.seekTo(Integer.toString(chapterSeek), currentRenderer, resultCallback);
                } else {
                    skipSeconds(0);
                }

                // A drag that ended snapped to a chapter also calls the manager's pausePlayback
                // after the seek request.
                if (chapterSnapped) {
                    rendererController.pausePlayback();
                    chapterSnapped = false;
                }
            } else {
                skipSeconds(0);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Every change, whether from the user or from setProgress, updates the label and
            // currentPosition, which is truncated to whole seconds.
            scrubTimeText.setVisibility(View.VISIBLE);
            lastProgress = i;

            currentPosition = i / 1000;

            // While playing, the label shows the target time. While paused it shows the signed
            // offset from the secondary bar; for example, 95000 against 80000 shows a plus sign
            // with 15000 formatted.
            if (i >= 0) {
                if (playing) {
                    scrubTimeText.setText(AppUtils.formatTime(i));
                } else {
                    int comparePosition = secondarySeekBar.getProgress();
                    int difference = i - comparePosition;
                    if (difference < 0)
                        scrubTimeText.setText("-" + AppUtils.formatTime(comparePosition - i));
                    else
                        scrubTimeText.setText("+" + AppUtils.formatTime(difference));
                }

                // The label is centred over the thumb. Its position is skipBackButton's x, plus
                // the bar width times the progress fraction, minus half the label width; an 800 px
                // bar at half progress with a 100 px label gives x + 350.
                float barWidth = positionSeekBar.getWidth();
                float barPosition = skipBackButton.getX();
                float scrubPosition = barWidth * ((float) i / seekBar.getMax());
                int scrubWidth = scrubTimeText.getWidth();

                scrubTimeText.setTranslationX(barPosition + scrubPosition - (scrubWidth / 2));
            }

            // Snapping while dragging moves the bar to a chapter within the threshold. That
            // setProgress re-enters this method with the chapter value, finds the same chapter at
            // zero gap and so comes to rest.
            if (positionSeekBar.getChapterList() != null) {
                int chapterThreshold;
                DisplayMetrics metrics = ForDigaApplication.getInstance().getDisplayMetrics();
                if (metrics != null) {
                    chapterThreshold = (int) (scrubDistance * metrics.scaledDensity);
                } else
                    chapterThreshold = 0;

                int timeThreshold = (Integer.parseInt(currentItem.duration) * chapterThreshold) / positionSeekBar.getSeekBarWidth();

                int chapterSeek = findNearestChapter(lastProgress / 1000, positionSeekBar.getChapterList(), timeThreshold);

                if (chapterSeek >= 0) {
                    positionSeekBar.setProgress(chapterSeek * 1000);
                    chapterSnapped = true;
                } else
                    chapterSnapped = false;
            }
        }
    };

    /**
     * Handle of the pending scene request; onDetach drops it.
     */
    private AsyncRequestTask sceneRequest = null;

    /**
     * Recorded item reported by metaListener; while set, skip back plays it instead of sending a
     * skip. startPlayback, playRecordedItem and channel selection clear it.
     */
    private RecordInfoParser selectedRecord = null;
    /**
     * Called from the meta thread started for tuner items. It stores the record and posts a task
     * only when the button's state must change: skip back is enabled when a record exists and
     * disabled when none does.
     */
    private UriMetaThread.MetaListener metaListener = new UriMetaThread.MetaListener() {
        @Override
        public void onMetaInfo(ContentInfo content, final RecordInfoParser recorded) {
            // Nothing is changed once the fragment has no activity or is detached.
            if (getActivity() == null) {
                return;
            }

            if (isDetached())
                return;

            selectedRecord = recorded;
            Runnable action = null;

            if (!skipBackButton.isEnabled() && recorded != null) {
                action = new Runnable() {
                    @Override
                    public void run() {
                        skipBackButton.setEnabled(true);
                        skipBackButton.setAlpha(enabledAlpha);
                    }
                };
            } else if (skipBackButton.isEnabled() && recorded == null) {
                action = new Runnable() {
                    @Override
                    public void run() {
                        skipBackButton.setEnabled(false);
                        skipBackButton.setAlpha(disabledAlpha);
                    }
                };
            } else {
                return;
            }

            postToMainThread(action);
        }
    };

    private int channelIndex = -1;
    private ArrayList<JsonParams> renderers = new ArrayList<>();
    private ArrayList<ContentInfo> channels = new ArrayList<>();

    private void resumePlayback() {
        // The default URI is resumed through checkRendererReady. Any other URI is requested again
        // through startPlayback.
        if (rendererController.isCurrentUriDefault())
            rendererController.checkRendererReady(currentRenderer, resultCallback);
        else
            startPlayback();
    }

    /**
     * Pause button action while playing; the request goes through the manager's
     * checkPlaybackState.
     */
    private void pausePlayback() {
        rendererController.checkPlaybackState(currentRenderer, resultCallback);
    }

    /**
     * Acts only while the default URI is current.
     */
    private void stopPlayback() {
        if (rendererController.isCurrentUriDefault())
            rendererController.awaitReady(currentRenderer, resultCallback);
    }

    /**
     * Opens the scene view through the host listener, passing the position in milliseconds.
     * Nothing happens without an item or when there are no scenes.
     */
    private void showSceneList() {
        if (currentItem == null)
            return;

        if (scenes != null && !scenes.isEmpty())
            rendererPlayerListener.showRendererScene(currentItem, currentPosition * 1000, scenes, watchedScenes);
    }

    /**
     * Requests scenes for the current item with type "0" for recorded items and "1" for any other
     * source. Without a requestId the panel shows the no-scene text instead.
     */
    private void loadSceneList() {
        String type;

        if (currentItem.contentSourceType.equals("rec"))
            type = "0";
        else
            type = "1";

        if (currentItem.requestId == null) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    updateSceneListView(false);
                }
            });
            return;
        }

        sceneRequest =
                RequestManager.getInstance().requestSceneList(
                        type,
                        currentItem.requestId,
                        currentItem.title,
                        currentItem.deviceId16,
                        new RequestManager.CourseCallback() {
                            // Status 1 with entries stores the groups and maps each item title to
                            // true in watchedScenes, while an empty result shows the no-scene
                            // text. Statuses 2 and 3 hide the panel, and any other status leaves
                            // it as it is.
                            @Override
                            public void onCourseResult(
                                    int status,
                                    String thumbnailUrl,
                                    String title,
                                    String requestId,
                                    int size,
                                    final ArrayList<Category> result
                            ) {
                                if (isDetached())
                                    return;

                                if (getActivity() == null) {
                                    return;
                                }

                                // Previous scenes are dropped before the status is examined, so a
                                // failed request leaves scenes null.
                                scenes = null;

                                if (status == 1) {
                                    Runnable action = null;

                                    if (size == 0 || result.size() == 0) {
                                        if (scenes != null)
                                            scenes.clear();

                                        action = new Runnable() {
                                            @Override
                                            public void run() {
                                                updateSceneListView(false);
                                            }
                                        };
                                    } else {
                                        scenes = result;
                                        watchedScenes = new HashMap<>();

                                        for (Category group : scenes)
                                            for (Category.Item item : group.getItems())
                                                watchedScenes.put(item.getTitle(), true);

                                        action = new Runnable() {
                                            @Override
                                            public void run() {
                                                updateSceneListView(true);
                                            }
                                        };
                                    }

                                    // Panel updates are posted to the main thread, where
                                    // updateSceneListView runs.
                                    postToMainThread(action);
                                } else if (status == 3 ||
                                        status == 2) {
                                    sceneListPanel.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                );
    }

    /**
     * Within each group, items are scanned from last to first, and the first whose resumePoint is
     * at or before currentPosition wins. Only the inner loop breaks, so a later group with a match
     * overrides an earlier one. With groups at 0, 120, 300 and 600, 900 seconds, position 400
     * gives group 0 item 2, position 700 gives group 1 item 0, and no match falls back to 0, 0.
     */
    private void updateCurrentScene() {
        if (scenes == null)
            return;

        sceneGroupIndex = -1;
        sceneIndex = -1;

        for (int i = 0; i < scenes.size(); i++)
            for (int j = scenes.get(i).getItems().size() - 1; j >= 0; j--) {
                int offset = Integer.parseInt(scenes.get(i).getItems().get(j).getDevice().resumePoint);

                if (currentPosition >= offset) {
                    sceneGroupIndex = i;
                    sceneIndex = j;
                    break;
                }
            }

        if (sceneGroupIndex == -1 || sceneIndex == -1) {
            sceneGroupIndex = 0;
            sceneIndex = 0;
        }
    }

    /**
     * Shows the channel grid scrolled to channelIndex when channels exist; otherwise it hides the
     * grid and shows the scene panel. Nothing runs once the fragment has no activity or is
     * detached.
     */
    private void refreshChannelList() {
        if (getActivity() == null) {
            return;
        }

        if (isDetached())
            return;

        if (channels.size() > 0) {
            channelAdapter.notifyDataSetChanged();
            channelRecycler.scrollToPosition(channelIndex);

            ContentInfo active = channels.get(channelIndex);

            channelRecycler.setVisibility(View.VISIBLE);
            channelBorderTop.setVisibility(View.VISIBLE);
            channelBorderBottom.setVisibility(View.VISIBLE);
            channelEmptyView.setVisibility(View.GONE);

            return;

        } else {
            channelRecycler.setVisibility(View.INVISIBLE);
            channelBorderTop.setVisibility(View.INVISIBLE);
            channelBorderBottom.setVisibility(View.INVISIBLE);
            channelEmptyView.setVisibility(View.GONE);

            sceneListPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for non-tuner content: hides the channel grid and shows the scene panel.
     */
    private void showNoChannelView() {
        if (getActivity() == null) {
            return;
        }

        if (isDetached())
            return;

        sceneListPanel.setVisibility(View.VISIBLE);

        channelRecycler.setVisibility(View.INVISIBLE);
        channelBorderTop.setVisibility(View.INVISIBLE);
        channelBorderBottom.setVisibility(View.INVISIBLE);
        channelEmptyView.setVisibility(View.GONE);
    }

    /**
     * Compares contentSourceType with "tuner"; currentItem must be set when this is called.
     */
    private boolean isTunerChannel() {
        return currentItem.contentSourceType.equals("tuner");
    }

    /**
     * Disables and dims seeking, skipping, the scene list and the time labels; the pause button
     * and the volume controls keep their state.
     */
    private void disableControls() {
        skip30Button.setEnabled(false);
        skip30Button.setAlpha(disabledAlpha);
        skip10Button.setEnabled(false);
        skip10Button.setAlpha(disabledAlpha);

        skipButton.setEnabled(false);
        skipButton.setAlpha(disabledAlpha);

        skipBackButton.setEnabled(false);
        skipBackButton.setAlpha(disabledAlpha);

        sceneListLayout.setEnabled(false);
        sceneListLayout.setAlpha(disabledAlpha);

        positionSeekBar.setEnabled(false);
        positionSeekBar.setAlpha(disabledAlpha);

        startTimeText.setAlpha(disabledAlpha);
        endTimeText.setAlpha(disabledAlpha);

        secondarySeekBar.setEnabled(false);
    }

    // Returns the chapter closest to currentTime if it lies within threshold, otherwise -1.
    private int findNearestChapter(int currentTime, ArrayList<Integer> chapterList, int threshold) {
        if (chapterList == null)
            return -1;

        if (chapterList.size() <= 0)
            return -1;

        // A linear scan in which the strict comparison keeps the earlier chapter on a tie. With
        // chapters 100, 300 and 620, time 290 and threshold 40, the gaps are 190, 10 and 330, so
        // 300 is returned.
        int closestIndex = 0;
        int smallestGap = Math.abs(chapterList.get(0) - currentTime);

        for (int i = 1; i < chapterList.size(); i++) {
            if (Math.abs(chapterList.get(i) - currentTime) < smallestGap) {
                smallestGap = Math.abs(chapterList.get(i) - currentTime);
                closestIndex = i;
            }
        }

        if (smallestGap <= threshold)
            return chapterList.get(closestIndex);

        return -1;
    }

    /**
     * Stores the renderer and item before the view exists; onCreateView then starts playing them.
     */
    public static RendererPlayerFragment newInstance(JsonParams renderer, ContentInfo current) {
        RendererPlayerFragment fragment = new RendererPlayerFragment();
        fragment.setCurrent(renderer, current);

        return fragment;
    }

    /**
     * Merges the current item's JSON with the record reported by metaListener and plays the
     * result. On success it clears the channel lists, shows the no-channel view and sets the
     * pending flag like startPlayback. selectedRecord is cleared in either case.
     */
    private void playRecordedItem(RecordInfoParser record) {
        setLoadingVisible(true);
        ContentInfo recordedItem = new ContentInfo();
        if (recordedItem.mergeJson(currentItem.toString(), record, Integer.toString(0), "1")) {
            currentRenderer = new JsonParams(recordedItem.toString());
            currentItem = recordedItem;

            renderers.clear();
            channels.clear();
            showNoChannelView();

            rendererController.playFromContentInfo(currentItem, currentRenderer, playCallback);
            playbackFinished = true;
        }

        selectedRecord = null;
    }

    /**
     * Sends a failed-playback analytics event with the manager's current status as play time, then
     * calls resumeRenderer on the manager.
     */
    private void reportError(JsonParams requestedRenderer, String errorMessage, String errorType) {
        int playTime = rendererController.getCurrentStatus();
        AnalyticsTracker.getInstance().trackRendererPlayer(requestedRenderer, playTime, false, errorMessage, errorType);
        rendererController.resumeRenderer();
    }

    /**
     * Creates a new main-looper Handler on each call; callbacks running on other threads use it to
     * reach the views.
     */
    private void postToMainThread(Runnable task) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(task);
    }

    /**
     * Shows an OK-only MessageDialogFragment targeted at this fragment and tagged errorDialogTag,
     * so onDialogButton recognises it. The loading overlay is hidden first.
     */
    private void showErrorDialog(String title, String message) {
        if (getActivity() == null) {
            return;
        }

        if (isDetached())
            return;

        setLoadingVisible(false);

        Bundle params = new Bundle();
        params.putSerializable(MessageDialogFragment.titleKey, title);
        params.putSerializable(MessageDialogFragment.messageKey, message);
        params.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        params.putInt(MessageDialogFragment.typeKey, 1);
        params.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(params);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), errorDialogTag);
    }

    /**
     * Builds the channel grid for tuner items. subInput maps arib_bs to BS, arib_cs to CS, arib_4k
     * to 4K, and arib_terr or any other value to OTD. A null subInput empties both lists and
     * refreshes.
     */
    private void loadChannelList() {
        String deviceId = currentItem.deviceId16;
        String networkType = currentItem.subInput;

        if (networkType == null) {
            channels.clear();
            renderers.clear();

            refreshChannelList();
            return;
        }

        switch (networkType) {
            case "arib_bs":
                networkType = "BS";
                break;

            case "arib_cs":
                networkType = "CS";
                break;

            case "arib_terr":
                networkType = "OTD";
                break;

            case "arib_4k":
                networkType = "4K";
                break;

            default:
                networkType = "OTD";
                break;
        }

        // The current service is always added and becomes the active index, while other channels
        // are kept only when channelFlag is 0. Both lists are swapped in together, and currentItem
        // and currentRenderer become the active entries. A success with no channels leaves the
        // lists unchanged, while a failure clears them.
        RequestManager.getInstance().sendCategoryRequest(deviceId, networkType, new RequestManager.CategoryCallback() {
            @Override
            public void onCategoryResult(int result, String errorCode, String errorMessage, ArrayList<OnAirChannel> channelArr) {
                // Stays 0 when no channel matches the current service, so the first kept channel
                // becomes active.
                int active = 0;
                if (result == 1) {
                    if (channelArr.size() > 0) {
                        ArrayList<ContentInfo> temporaryChannels = new ArrayList<>();
                        ArrayList<JsonParams> temporaryRenderers = new ArrayList<>();

                        for (int i = 0; i < channelArr.size(); i++) {
                            OnAirChannel channel = channelArr.get(i);
                            String serviceId = currentItem.serviceId;
                            String networkId = currentItem.networkId;
                            String tsId = currentItem.tsId;
                            String number = currentItem.chNumber;

                            // A channel matches only when its service, network, transport stream
                            // and channel numbers all equal those of the current item.
                            if (serviceId.equals(channel.serviceId) && networkId.equals(channel.networkId) &&
                                    tsId.equals(channel.tsId) && number.equals(channel.chNumber)) {
                                String parser = OnAirListingRequest.buildChannelJson(channel);
                                if (parser != null) {
                                    ContentInfo content = new ContentInfo();
                                    content.fromJson(parser);

                                    JsonParams renderer = new JsonParams(parser);
                                    temporaryChannels.add(content);
                                    temporaryRenderers.add(renderer);
                                    // indexOf locates the entry just added, giving its position in
                                    // the list being built.
                                    active = temporaryChannels.indexOf(content);
                                }
                            } else {
                                if (channel.channelFlag == 0) {
                                    String parser = OnAirListingRequest.buildChannelJson(channel);
                                    if (parser != null) {
                                        ContentInfo content = new ContentInfo();
                                        content.fromJson(parser);
                                        JsonParams renderer = new JsonParams(parser);
                                        temporaryChannels.add(content);
                                        temporaryRenderers.add(renderer);
                                    }
                                }
                            }
                        }

                        channelIndex = active;
                        channelAdapter.setSelectedPosition(channelIndex);
                        renderers = temporaryRenderers;
                        channels = temporaryChannels;
                        channelAdapter.setChannels(channels);

                        currentRenderer = renderers.get(channelIndex);
                        currentItem = channels.get(channelIndex);
                    }
                } else {
                    renderers.clear();
                    channels.clear();
                }

                refreshChannelList();
            }
        });
    }

    /**
     * Clearing the lists makes a new fragment start without a channel grid.
     */
    private void setCurrent(JsonParams renderer, ContentInfo current) {
        currentRenderer = renderer;
        currentItem = current;

        renderers.clear();
        channels.clear();
    }

    /**
     * Tuner items reuse the loaded list when it already contains currentItem and otherwise request
     * it; other items show the no-channel view.
     */
    private void refreshChannelView() {
        if ("tuner".equals(currentItem.contentSourceType)) {
            if (channels.contains(currentItem))
                refreshChannelList();
            else
                loadChannelList();

        } else
            showNoChannelView();
    }

    /**
     * Seeks relative to currentPosition in seconds and keeps the new value: 120 with -10 seeks to
     * "110". The sum is sent as is, so 5 with -10 sends "-5".
     */
    private void skipSeconds(int count) {
        currentPosition += count;
        rendererController.seekTo(Integer.toString(currentPosition), currentRenderer, resultCallback);
    }

    /**
     * Shows the dialog without a title, and only while the fragment is attached.
     */
    public void showErrorMessage(String message) {
        if (getActivity() == null) {
            return;
        }

        if (isDetached())
            return;

        showErrorDialog(null, message);
    }

    /**
     * Forward is sent as direction 0 and backward as 1.
     */
    private void sendSkip(boolean isForward) {
        int skipDirection = 1;

        if (isForward)
            skipDirection = 0;

        rendererController.skipTrack(skipDirection, currentRenderer, resultCallback);
    }

    /**
     * Shows or removes the loading layout and its background together.
     */
    private void setLoadingVisible(boolean isVisible) {
        if (isVisible) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingBackground.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.GONE);
            loadingBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the scene panel from the scene found by updateCurrentScene, or shows the no-scene
     * text. The panel is made visible in every case once it exists.
     */
    private void updateSceneListView(boolean hasScenes) {
        if (sceneListPanel == null)
            return;

        if (hasScenes) {
            sceneTopicName.setVisibility(View.VISIBLE);
            sceneTime.setVisibility(View.VISIBLE);
            sceneContext.setVisibility(View.VISIBLE);
            noSceneText.setVisibility(View.INVISIBLE);
            sceneListButton.setVisibility(View.VISIBLE);

            updateCurrentScene();

            if (scenes != null && sceneGroupIndex != -1 && sceneIndex != -1) {
                sceneTopicName.setText(scenes.get(sceneGroupIndex).getItems().get(sceneIndex).getSubtitle());
                String context = scenes.get(sceneGroupIndex).getItems().get(sceneIndex).getUrl();
                if (context == null)
                    context = "";

                sceneContext.setText(context);

                // The label joins the scene's start time, formatted as a date, with its offset:
                // resumePoint 125 gives an offset of 125000 ms, which is 2 minutes and 5 seconds.
                long time = scenes.get(sceneGroupIndex).getItems().get(sceneIndex).getStartTime();
                long offset = Integer.parseInt(scenes.get(sceneGroupIndex).getItems().get(sceneIndex).getDevice().resumePoint) * 1000;
                long minutes = offset / (1000 * 60);
                long seconds = (offset % (1000 * 60)) / 1000;

                sceneTime.setText(AppUtils.createDateFormat(getString(R.string.detail_program_scene_format_start)).format(new Date(time)) + getString(R.string.detail_program_scene_format_end, minutes, seconds));
            } else {
                sceneTopicName.setVisibility(View.INVISIBLE);
                sceneTime.setVisibility(View.INVISIBLE);
                sceneContext.setVisibility(View.INVISIBLE);
                noSceneText.setVisibility(View.VISIBLE);
                sceneListButton.setVisibility(View.INVISIBLE);
            }
        } else {
            sceneTopicName.setVisibility(View.INVISIBLE);
            sceneTime.setVisibility(View.INVISIBLE);
            sceneContext.setVisibility(View.INVISIBLE);
            noSceneText.setVisibility(View.VISIBLE);
            sceneListButton.setVisibility(View.INVISIBLE);
        }

        sceneListPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the controls from currentItem and controlFlags, then refreshes the channel area.
     * Tuner items show the service name and hide the times. Other items get the seek bar, chapter
     * marks, start position and date line.
     */
    private void updateControls() {
        if (getActivity() == null) {
            return;
        }

        if (isDetached())
            return;
        programNameText.setText(currentItem.title);

        if (isTunerChannel()) {
            programNameText.setText(currentItem.serviceName);

            startTimeText.setVisibility(View.INVISIBLE);
            endTimeText.setVisibility(View.INVISIBLE);
            programDateText.setVisibility(View.INVISIBLE);

            skip30Button.setEnabled(false);
            skip30Button.setAlpha(disabledAlpha);
            skip10Button.setEnabled(false);
            skip10Button.setAlpha(disabledAlpha);
        } else {
            programNameText.setText(currentItem.title);
            // duration and resumePoint are in seconds while the bars work in milliseconds, so 3600
            // gives a max of 3,600,000.
            int duration = Integer.parseInt(currentItem.duration);
            startTimeText.setVisibility(View.VISIBLE);
            endTimeText.setText(AppUtils.formatTime(duration * 1000));
            endTimeText.setVisibility(View.VISIBLE);
            duration *= 1000;

            positionSeekBar.setMax(duration);
            positionSeekBar.setOnSeekBarChangeListener(seekBarListener);
            positionSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.rendererplayer_seekbar));
            positionSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_d));
            positionSeekBar.setVisibility(View.VISIBLE);
            positionSeekBar.setEnabled(true);

            // Chapter marks come from the manager's skip history and are not set in chaseMode;
            // setDuration receives seconds.
            if (rendererController.getSkipHistory() != null) {
                positionSeekBar.setDuration(duration / 1000);

                if (!currentItem.chaseMode)
                    positionSeekBar.setChapterList(rendererController.getSkipHistory());
            }

            // Without a resumePoint both bars start at zero.
            int startPosition = 0;

            if (currentItem.resumePoint != null)
                startPosition = Integer.parseInt(currentItem.resumePoint);

            positionSeekBar.setProgress(startPosition * 1000);
            secondarySeekBar.setMax(duration);
            secondarySeekBar.setProgress(startPosition * 1000);
            secondarySeekBar.setVisibility(View.INVISIBLE);

            long programTime = AppUtils.parseDate(currentItem.date);

            // The date line appends the length in minutes; for example, 3,600,000 ms gives 60.
            programDateText.setText(AppUtils.createDateFormat(getString(R.string.renderer_date_format_mmdd)).format(new Date(programTime)) + getString(R.string.wal_duration_format_m, duration / (1000 * 60)));
            programDateText.setVisibility(View.VISIBLE);

            skip30Button.setEnabled(true);
            skip30Button.setAlpha(enabledAlpha);
            skip10Button.setEnabled(true);
            skip10Button.setAlpha(enabledAlpha);

            sceneListLayout.setEnabled(true);
            sceneListLayout.setAlpha(enabledAlpha);
        }

        //Refresh playback flags
        if ((controlFlags & 1) == 0) {
            pauseButton.setEnabled(false);
            pauseButton.setAlpha(disabledAlpha);
        } else {
            pauseButton.setEnabled(true);
            pauseButton.setAlpha(enabledAlpha);
        }

        // These bit checks run after the per-source setup above and override it. With bit 2 set,
        // the 10 and 30 second skips end up enabled even for tuner items, and bit 4 decides skip
        // back regardless of what metaListener set earlier. Flags 5 enable pause and skipping,
        // hide the seek bar and disable volume.
        if ((controlFlags & 2) == 0) {
            positionSeekBar.setEnabled(false);
            positionSeekBar.setVisibility(View.INVISIBLE);

            secondarySeekBar.setEnabled(false);
            secondarySeekBar.setVisibility(View.INVISIBLE);

            skip10Button.setEnabled(false);
            skip10Button.setAlpha(disabledAlpha);
            skip30Button.setEnabled(false);
            skip30Button.setAlpha(disabledAlpha);
        } else {
            positionSeekBar.setEnabled(true);
            positionSeekBar.setVisibility(View.VISIBLE);
            secondarySeekBar.setEnabled(true);

            positionSeekBar.setAlpha(enabledAlpha);
            startTimeText.setAlpha(enabledAlpha);
            endTimeText.setAlpha(enabledAlpha);

            skip10Button.setEnabled(true);
            skip10Button.setAlpha(enabledAlpha);
            skip30Button.setEnabled(true);
            skip30Button.setAlpha(enabledAlpha);
        }

        if ((controlFlags & 4) == 0) {
            skipButton.setEnabled(false);
            skipButton.setAlpha(disabledAlpha);

            skipBackButton.setEnabled(false);
            skipBackButton.setAlpha(disabledAlpha);
        } else {
            skipButton.setEnabled(true);
            skipButton.setAlpha(enabledAlpha);

            skipBackButton.setEnabled(true);
            skipBackButton.setAlpha(enabledAlpha);
        }

        if ((controlFlags & 8) == 0) {
            volumeSeekBar.setEnabled(false);
            volumeSeekBar.setAlpha(disabledAlpha);

            volumeSmallButton.setEnabled(false);
            volumeSmallButton.setAlpha(disabledAlpha);

            volumeBigButton.setEnabled(false);
            volumeBigButton.setAlpha(disabledAlpha);
        } else {
            volumeSeekBar.setEnabled(true);
            volumeSeekBar.setAlpha(enabledAlpha);

            volumeSmallButton.setEnabled(true);
            volumeSmallButton.setAlpha(enabledAlpha);

            volumeBigButton.setEnabled(true);
            volumeBigButton.setAlpha(enabledAlpha);
        }

        // Runs last, after the item and the flags are applied.
        refreshChannelView();
    }

    /**
     * Fetches the service logo on a worker thread and scales it by 2, multiplied by scaledDensity
     * when that exceeds 1; at density 3 a 40 by 20 logo becomes 240 by 120. The scaled image is
     * then drawn onto a white ARGB_8888 bitmap of the same size.
     */
    private void loadThumbnail() {
        final Thread thumbnailLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap unScaledBitmap = null;
                InputStream inputStream = null;

                try {
                    URL url = new URL(currentItem.serviceLogoUrl);
                    URLConnection connection = url.openConnection();
                    inputStream = connection.getInputStream();
                    unScaledBitmap = BitmapFactory.decodeStream(inputStream);
                } catch (Exception e) {
                    // Any failure leaves the bitmap null, and the thread then ends at the null
                    // check below.
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                        }
                    }
                }

                if (unScaledBitmap == null)
                    return;

                final Bitmap unscaled = unScaledBitmap;

                float resolutionFactor = 2.0f;
                DisplayMetrics metrics = ForDigaApplication.getInstance().getDisplayMetrics();
                if (metrics != null && metrics.scaledDensity > 1) {
                    resolutionFactor *= metrics.scaledDensity;
                }

                Matrix scale = new Matrix();
                scale.postScale(resolutionFactor, resolutionFactor);
                Bitmap scaled = Bitmap.createBitmap(unscaled, 0, 0, unscaled.getWidth(), unscaled.getHeight(), scale, true);

                if (scaled == null) {
                    unscaled.recycle();
                    return;
                }

                Bitmap targetBitmap = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);


                if (targetBitmap == null) {
                    unscaled.recycle();
                    scaled.recycle();
                    return;
                }

                Canvas canvas = new Canvas(targetBitmap);
                Paint paint = new Paint();
                paint.setColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.white));
                canvas.drawPaint(paint);
                canvas.drawBitmap(scaled, 0, 0, null);
            }
        });

        thumbnailLoader.start();
    }

    /**
     * Shows the loading overlay and requests playback of currentItem on currentRenderer.
     * playbackFinished then holds off stateCallback until onPlayResult, and any stored recorded
     * item is dropped.
     */
    private void startPlayback() {
        setLoadingVisible(true);
        rendererController.playFromContentInfo(currentItem, currentRenderer, playCallback);
        playbackFinished = true;
        selectedRecord = null;
    }

    @Override
    public void onDialogButton(String tag, Dialog dialog, int button, Object returnValue) {
        // Dismisses the error dialog and calls notifyPlayerVisibility(true).
        if (tag.equals(errorDialogTag)) {
            dialog.dismiss();
            notifyPlayerVisibility(true);
        }
    }

    /**
     * Forwards to the host only when one is attached.
     */
    public void notifyPlayerVisibility(boolean isVisible) {
        if (rendererPlayerListener != null)
            rendererPlayerListener.setRendererVisible(isVisible);
    }

    /**
     * Only existing keys are changed; unknown ids are ignored.
     */
    public void markSceneWatched(String requestId) {
        if (watchedScenes != null && watchedScenes.containsKey(requestId))
            watchedScenes.put(requestId, false);
    }

    /**
     * Callbacks the host activity provides; onAttach connects them only when the activity
     * implements this interface.
     */
    public interface RendererPlayerListener {
        /**
         * playbackPosition arrives in milliseconds, computed as currentPosition * 1000.
         */
        public void showRendererScene(ContentInfo content, int playbackPosition,
                                    ArrayList<Category> category,
                                    HashMap<String, Boolean> watchedScenes);

        public void playRemoteContent(JsonParams renderer);

        public void onPowerPressed();

        public void setRendererVisible(boolean isVisible);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RendererPlayerListener)
            rendererPlayerListener = (RendererPlayerListener) activity;
    }

    /**
     * Pause toggles on the playing flag, and skip back plays selectedRecord when metaListener
     * provided one. A tap on the header calls notifyPlayerVisibility(false). The cast image calls
     * setPlaybackAllowed(false) before handing currentRenderer to the host.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scene_list_layout:
                showSceneList();
                break;

            case R.id.devicectl_pause_btn:
                if (playing)
                    pausePlayback();
                else
                    resumePlayback();
                break;

            case R.id.devicectl_skip_btn:
                sendSkip(true);
                break;

            case R.id.devicectl_skip_back_btn:
                if (selectedRecord != null)
                    playRecordedItem(selectedRecord);
                else
                    sendSkip(false);
                break;

            case R.id.devicectl_stop_btn:
                stopPlayback();
                notifyPlayerVisibility(true);
                break;

            // Both go through skipSeconds, so they move relative to currentPosition.
            case R.id.devicectl_10s_back_btn:
                skipSeconds(-10);
                break;

            case R.id.devicectl_30s_skip_btn:
                skipSeconds(30);
                break;

            case R.id.volume_small:
                break;

            case R.id.volume_big:
                break;

            case R.id.button_power:
                if (rendererPlayerListener != null)
                    rendererPlayerListener.onPowerPressed();
                break;

            case R.id.renderer_player_header:
                notifyPlayerVisibility(false);
                break;

            case R.id.cast_img:
                ForDigaApplication.getInstance().setPlaybackAllowed(false);

                if (rendererPlayerListener != null)
                    rendererPlayerListener.playRemoteContent(currentRenderer);
                break;
        }
    }

    /**
     * Retargets guidelines on rotation with the same percent pairs onCreateView uses. Tablets move
     * guides 1 to 4 and ignore any other orientation, while phones move guides 5 and 6.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        if (ForDigaApplication.getInstance().isTablet()) {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                guideFirst.setGuidelinePercent(guideLeftPercent4);
                guideSecond.setGuidelinePercent(guideRightPercent4);

                guideThird.setGuidelinePercent(guideLeftPercent1);
                guideFourth.setGuidelinePercent(guideRightPercent1);
            } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                guideFirst.setGuidelinePercent(guideLeftPercent5);
                guideSecond.setGuidelinePercent(guideRightPercent5);

                guideThird.setGuidelinePercent(guideLeftPercent2);
                guideFourth.setGuidelinePercent(guideRightPercent2);
            } else
                return;
        } else {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                guideFifth.setGuidelinePercent(guideTopPercent1);
                guideSixth.setGuidelinePercent(guideBottomPercent1);
            } else {
                guideFifth.setGuidelinePercent(guideTopPercent0);
                guideSixth.setGuidelinePercent(guideBottomPercent0);
            }
        }
    }

    /**
     * Slides the view up from containerHeight to 0 in 200 ms when opening, and back down when
     * closing; other transitions use the default.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                ObjectAnimator slide = ObjectAnimator.ofFloat(getView(), "y", containerHeight, 0f);
                slide.setDuration(200);
                return slide;
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (!enter) {
                ObjectAnimator slide = ObjectAnimator.ofFloat(getView(), "y", 0f, containerHeight);
                slide.setDuration(200);
                return slide;
            }
        }

        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_renderer_play, null);
        // Read here for the slide distance used by onCreateAnimator.
        containerHeight = container.getHeight();

        powerButton = (ImageView) view.findViewById(R.id.button_power);
        powerButton.setOnClickListener(this);
        // Asks the selected device, when there is one, to refresh its state.
        DeviceSettings deviceSettings = DeviceHistory.getSelectedDevice();
        if (deviceSettings != null) {
            deviceSettings.refreshState();
        }

        Drawable dr = ContextCompat.getDrawable(ForDigaApplication.getInstance().getApplicationContext(), R.drawable.btn_cast_close);
        dr = DrawableCompat.wrap(dr);
        DrawableCompat.setTint(dr, ContextCompat.getColor(ForDigaApplication.getInstance().getApplicationContext(), R.color.white));
        DrawableCompat.setTintMode(dr, PorterDuff.Mode.SRC_IN);

        headerLayout = (ConstraintLayout) view.findViewById(R.id.renderer_player_header);
        headerLayout.setOnClickListener(this);

        skip10Button = (ImageView) view.findViewById(R.id.devicectl_10s_back_btn);
        skip10Button.setOnClickListener(this);
        skip30Button = (ImageView) view.findViewById(R.id.devicectl_30s_skip_btn);
        skip30Button.setOnClickListener(this);

        sceneListPanel = (ConstraintLayout) view.findViewById(R.id.scene_list);
        sceneTopicName = (TextView) view.findViewById(R.id.scene_topic_name);
        sceneTime = (TextView) view.findViewById(R.id.scene_time);
        sceneContext = (TextView) view.findViewById(R.id.scene_context);
        sceneListButton = (ImageView) view.findViewById(R.id.scene_list_btn);
        noSceneText = (TextView) view.findViewById(R.id.no_scene_text);

        sceneListLayout = (ConstraintLayout) view.findViewById(R.id.scene_list_layout);
        sceneListLayout.setOnClickListener(this);
        skipBackButton = (ImageView) view.findViewById(R.id.devicectl_skip_back_btn);
        skipBackButton.setOnClickListener(this);

        stopButton = (ImageView) view.findViewById(R.id.devicectl_stop_btn);
        stopButton.setOnClickListener(this);
        pauseButton = (ImageView) view.findViewById(R.id.devicectl_pause_btn);
        pauseButton.setOnClickListener(this);
        skipButton = (ImageView) view.findViewById(R.id.devicectl_skip_btn);
        skipButton.setOnClickListener(this);

        castImage = (ImageView) view.findViewById(R.id.cast_img);
        castImage.setOnClickListener(this);
        castImage.setVisibility(View.INVISIBLE);

        programNameText = (TextView) view.findViewById(R.id.devicectl_program_name_text);
        programDateText = (TextView) view.findViewById(R.id.devicectl_program_date_text);

        startTimeText = (TextView) view.findViewById(R.id.devicectl_start_time_text);
        endTimeText = (TextView) view.findViewById(R.id.devicectl_end_time_text);

        scrubTimeText = (TextView) view.findViewById(R.id.scrub_time);
        positionSeekBar = (ScrubSeekBar) view.findViewById(R.id.devicectl_program_position_seekbar);
        positionSeekBar.setTickMarkColor(R.color.white);

        volumeSeekBar = (SeekBar) view.findViewById(R.id.player_volumebar);
        // Every progress change, including ones the user did not make, sends the level as a string
        // with no renderer or callback.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                rendererController.setVolumeLevel(String.valueOf(i), null, null);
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

        loadingLayout = (FrameLayout) view.findViewById(R.id.devicectl_loading);
        loadingBackground = (FrameLayout) view.findViewById(R.id.devicectl_loading_background);

        guideFifth = (Guideline) view.findViewById(R.id.guideline5);
        guideSixth = (Guideline) view.findViewById(R.id.guideline6);

        // The percents come from string resources and are parsed as floats, so a value that is not
        // a number throws here.
        guideTopPercent0 = Float.parseFloat(getString(R.string.guide_percent_top_0));
        guideBottomPercent0 = Float.parseFloat(getString(R.string.guide_percent_bottom_0));
        guideTopPercent1 = Float.parseFloat(getString(R.string.guide_percent_top_1));
        guideBottomPercent1 = Float.parseFloat(getString(R.string.guide_percent_bottom_1));

        // Tablets pick guidelines by the current orientation; phones are locked to portrait
        // instead.
        if (ForDigaApplication.getInstance().isTablet()) {
            guideFirst = (Guideline) view.findViewById(R.id.guideline1);
            guideSecond = (Guideline) view.findViewById(R.id.guideline2);
            guideThird = (Guideline) view.findViewById(R.id.guideline3);
            guideFourth = (Guideline) view.findViewById(R.id.guideline4);

            guideLeftPercent0 = Float.parseFloat(getString(R.string.guide_percent_left_0));
            guideRightPercent0 = Float.parseFloat(getString(R.string.guide_percent_right_0));
            guideLeftPercent3 = Float.parseFloat(getString(R.string.guide_percent_left_3));
            guideRightPercent3 = Float.parseFloat(getString(R.string.guide_percent_right_3));

            guideLeftPercent1 = Float.parseFloat(getString(R.string.guide_percent_left_1));
            guideRightPercent1 = Float.parseFloat(getString(R.string.guide_percent_right_1));
            guideLeftPercent4 = Float.parseFloat(getString(R.string.guide_percent_left_4));
            guideRightPercent4 = Float.parseFloat(getString(R.string.guide_percent_right_4));

            guideLeftPercent2 = Float.parseFloat(getString(R.string.guide_percent_left_2));
            guideRightPercent2 = Float.parseFloat(getString(R.string.guide_percent_right_2));
            guideLeftPercent5 = Float.parseFloat(getString(R.string.guide_percent_left_5));
            guideRightPercent5 = Float.parseFloat(getString(R.string.guide_percent_right_5));

            // An orientation that is neither portrait nor landscape falls back to sets 3 and 0.
            int orientation = ForDigaApplication.getInstance().getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                guideFirst.setGuidelinePercent(guideLeftPercent4);
                guideSecond.setGuidelinePercent(guideRightPercent4);

                guideThird.setGuidelinePercent(guideLeftPercent1);
                guideFourth.setGuidelinePercent(guideRightPercent1);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                guideFirst.setGuidelinePercent(guideLeftPercent5);
                guideSecond.setGuidelinePercent(guideRightPercent5);

                guideThird.setGuidelinePercent(guideLeftPercent2);
                guideFourth.setGuidelinePercent(guideRightPercent2);
            } else {
                guideFirst.setGuidelinePercent(guideLeftPercent3);
                guideSecond.setGuidelinePercent(guideRightPercent3);

                guideThird.setGuidelinePercent(guideLeftPercent0);
                guideFourth.setGuidelinePercent(guideRightPercent0);
            }
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        channelBorderTop = view.findViewById(R.id.channel_area_border_top);
        channelBorderBottom = view.findViewById(R.id.channel_area_border_bottom);
        channelRecycler = (RecyclerView) view.findViewById(R.id.channel_control_area);
        channelRecycler.setHasFixedSize(false);
        // Change animations are turned off so that rebinding items updates them in place.
        SimpleItemAnimator animator =
                (SimpleItemAnimator) channelRecycler.getItemAnimator();
        animator.setSupportsChangeAnimations(false);

        // Three columns on tablets, two on phones.
        GridLayoutManager manager = new GridLayoutManager(
                getContext(),
                ForDigaApplication.getInstance().isTablet() ? 3 : 2, GridLayoutManager.VERTICAL, false);
        channelRecycler.setLayoutManager(manager);

        // Selecting a channel switches currentRenderer and currentItem to the matching entries of
        // the parallel lists and restarts playback.
        channelAdapter = new ChannelListAdapter(channels) {
            @Override
            public void selectPosition(final int position) {
                super.selectPosition(position);
                selectedRecord = null;
                channelIndex = position;
                currentRenderer = renderers.get(channelIndex);
                currentItem = channels.get(channelIndex);
                startPlayback();
            }
        };

        channelAdapter.setHasStableIds(true);
        channelRecycler.setAdapter(channelAdapter);
        channelEmptyView = view.findViewById(R.id.channel_empty);

        // Playback starts as soon as the view exists. The status listener is also added here,
        // before onStart adds it again together with the position listener.
        startPlayback();
        rendererController.addStatusListener(renderCallback);

        // BaseFragment polling is started under the class's simple name and scheduled only while
        // the fragment is visible to the user.
        startPolling(getClass().getSimpleName());

        if (getUserVisibleHint())
            schedulePolling();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The request reference is dropped and polling is reset.
        if (sceneRequest != null)
            sceneRequest = null;

        resetPolling();
    }

    /**
     * Registers both listeners and starts the default event thread, and onStop undoes all three,
     * so the two methods must stay in step. Without a streaming URI the bars, start time and
     * button are reset to a stopped state.
     */
    @Override
    public void onStart() {
        super.onStart();
        rendererController.addStatusListener(renderCallback);
        rendererController.addPositionListener(stateCallback);
        rendererController.startDefaultEventThread();

        if (!rendererController.isStreamingUri()) {
            positionSeekBar.setProgress(0);
            secondarySeekBar.setProgress(0);
            startTimeText.setText(AppUtils.formatTime(0));
            pauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_cast_play));
            playing = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        rendererController.removeStatusListener(renderCallback);
        rendererController.removePositionListener(stateCallback);
        rendererController.stopEventThread();
        cancelPolling();
    }

    /**
     * Lifts the scrub label by its own height so it sits above the bar.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        float y = scrubTimeText.getY();
        scrubTimeText.setY(y - scrubTimeText.getHeight());
    }
}
