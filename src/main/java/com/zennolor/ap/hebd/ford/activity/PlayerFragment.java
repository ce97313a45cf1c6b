/*
 * Builds its view in code: a SurfaceView handed to the MediaPlayerManager singleton, a message
 * line and a scene list button. play and startPlayback record the content as last played, call
 * begin to register as the manager's listener and lock landscape on phones, then give the manager
 * the content and start it. The manager's PlayerListener events drive the rest: onStart marks the
 * playback as played, asks for the scene list when the request id changes and tells the host;
 * onFinish goes to closePlayer. closePlayer reports the end to the host set through setListener
 * and removes this fragment. The active flag guards against starting or ending twice, and
 * sceneRequestId lets late scene replies be dropped.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.model.Category;
import com.zennolor.ap.hebd.ford.model.RecordInfoParser;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.program.ProgramInfo;
import com.zennolor.ap.hebd.ford.program.ProgramSource;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The phone's full-screen video player. MainActivity adds it to its full-screen popup and hands it the
 * content to play; it shows the stream on a SurfaceView through MediaPlayerManager and tells its host
 * (PlayerCallback) when a programme starts, pauses and ends.
 */
public class PlayerFragment extends Fragment implements MediaPlayerManager.PlayerListener {

    /**
     * The host is given through setListener, not taken in onAttach, so it may be null.
     */
    public interface PlayerCallback {
        void onProgramSelected(boolean played, int position, ProgramInfo program, ProgramSource source);
        void onPlaybackEnded(boolean played, int position, ProgramInfo program, ProgramSource source, int downloadIndex);
        void onPlaybackPaused(boolean playing);
        void onStateIdle();
        void onOverlayToggled();
        void showPlayerScene(MediaPlayerManager.PlaybackItem item, ArrayList<Category> tabs, HashMap<String, Boolean> activatedList);
        void onSessionResult(int result, ContentInfo content, boolean animate);
    }

    private PlayerCallback listener = null;
    private SurfaceView surfaceView = null;
    private TextView messageView = null;
    /**
     * Set by begin and cleared by closePlayer, so a second closePlayer does nothing.
     */
    private boolean active = false;
    /**
     * Reset by begin and set by the manager's onStart; closePlayer reports it and sends
     * onSessionResult only when it is true.
     */
    private boolean played = false;
    /**
     * The index in the played list, set by startPlayback and updated by onContentListCreated; it
     * is passed to the host with each start and end.
     */
    private int position = 0;
    /**
     * lastContent, lastParams and lastMode are what playLastContent replays and what closePlayer
     * reports; onWillContentChange updates the content and params, but not the mode.
     */
    private ContentInfo lastContent = null;
    private JsonParams lastParams = null;
    private int lastMode = 0;
    private TextView sceneButton = null;
    private MediaPlayerManager.PlaybackItem sceneItem = null;
    /**
     * The request id whose scenes are wanted; a scene reply for any other id is dropped.
     */
    private String sceneRequestId = null;
    private ArrayList<Category> scenes = null;
    /**
     * Scene title to flag, filled when a scene list arrives and handed to the host with the
     * scenes.
     */
    private HashMap<String, Boolean> watchedScenes = null;

    public void setListener(PlayerCallback listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        root.setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(getActivity());
        root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        messageView = new TextView(getActivity());
        messageView.setTextColor(Color.WHITE);
        messageView.setGravity(Gravity.CENTER);
        root.addView(messageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // A tap on the picture shows or hides the host's overlay.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOverlayToggled();
                }
            }
        });
        // The scene list of the recording that plays, offered as the TV player offers it once its scenes have come.
        sceneButton = new TextView(getActivity());
        sceneButton.setText(R.string.player_scene_list);
        sceneButton.setTextColor(Color.WHITE);
        sceneButton.setPadding(24, 24, 24, 24);
        // Scenes may have arrived while there was no view, so a rebuilt view shows the button at
        // once.
        sceneButton.setVisibility(scenes != null ? View.VISIBLE : View.GONE);
        sceneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && sceneItem != null && scenes != null) {
                    listener.showPlayerScene(sceneItem, scenes, watchedScenes);
                }
            }
        });
        root.addView(sceneButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // The manager draws on this surface; onDestroyView takes it back.
        MediaPlayerManager.getInstance().setSurfaceView(surfaceView);
        return root;
    }

    /** Leaving the app: the manager plays on only with background play on, else it suspends the playback. */
    @Override
    public void onStop() {
        // The manager is told before the fragment stops.
        MediaPlayerManager.getInstance().suspendPlayer();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The manager lets go of the surface, and the view fields are nulled so late callbacks
        // skip the UI through their null checks.
        MediaPlayerManager.getInstance().setSurfaceView(null);
        surfaceView = null;
        messageView = null;
        sceneButton = null;
        super.onDestroyView();
    }

    /** A player that was handed content and not closed since. */
    public boolean isPlayerActive() {
        return active;
    }

    /** A player on screen that plays: a closed one no longer counts, though its removal is still pending. */
    public boolean isPlayerShown() {
        // isPlayerActive alone stays true for a player that was never shown; this also requires it
        // to be added and visible.
        return active && isAdded() && isVisible();
    }

    /**
     * Plays one content: without params, a non-zero playbackMode is the download id of a take-out kept
     * on the phone (as the downloaded lists pass it); else playbackMode 1 follows a recording still
     * being made (chase play).
     */
    public void play(ContentInfo contentInfo, JsonParams params, int playbackMode) {
        // Recorded before anything starts, so closePlayer and playLastContent see this content.
        lastContent = contentInfo;
        lastParams = params;
        lastMode = playbackMode;
        begin();
        // For example, play(c, null, 42) plays the take-out 42; play(c, p, 1) chase-plays; play(c,
        // p, 0), play(c, p, 5) and play(c, null, 0) all play normally with mode 0.
        if (params == null && playbackMode != 0) {
            MediaPlayerManager.getInstance().startNormalPlay(contentInfo, null, playbackMode);
        } else if (playbackMode == 1) {
            MediaPlayerManager.getInstance().startChasePlay(contentInfo, params, 0);
        } else {
            MediaPlayerManager.getInstance().startNormalPlay(contentInfo, params, 0);
        }
        // The manager only lists the content; playback starts once the player is started.
        MediaPlayerManager.getInstance().startPlayer();
    }

    /** Plays a list of live channels from position on. */
    public void startPlayback(ArrayList<JsonParams> paramsList, ArrayList<ContentInfo> contentList, int position) {
        // position must be a valid index into both lists, or get throws.
        lastContent = contentList.get(position);
        lastParams = paramsList.get(position);
        lastMode = 0;
        this.position = position;
        begin();
        MediaPlayerManager.getInstance().startTunerPlayback(paramsList, contentList, position);
        MediaPlayerManager.getInstance().startPlayer();
    }

    /** Starts the last content again, after the activity came back. */
    public void playLastContent() {
        if (lastContent != null) {
            play(lastContent, lastParams, lastMode);
        }
    }

    /**
     * The listener is removed before it is added, so repeated plays leave a single registration.
     */
    private void begin() {
        active = true;
        played = false;
        MediaPlayerManager.getInstance().removePlayerListener(this);
        MediaPlayerManager.getInstance().addPlayerListener(this);
        // Phones only, and only while attached: the screen is turned to landscape and the
        // manager's orientation lock is set; tablets keep their orientation.
        if (getActivity() != null && !ForDigaApplication.getInstance().isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            MediaPlayerManager.getInstance().setOrientationLocked(true);
        }
    }

    /** Ends the playback and takes the player off the screen (the back key, the end of the content). */
    public void closePlayer() {
        if (!active) {
            return;
        }
        // Cleared before the manager and host are called, so any nested call back into closePlayer
        // stops at the check above.
        active = false;
        MediaPlayerManager.getInstance().finishPlayer();
        MediaPlayerManager.getInstance().removePlayerListener(this);
        if (listener != null) {
            // The download index is the mode only for a take-out played without params, else -1.
            // For example, play(c, null, 42) reports 42 and a null source; a play with params
            // reports -1 and a ProgramSource built from those params.
            listener.onPlaybackEnded(played, position, programOf(lastContent), lastParams != null ? new ProgramSource(lastParams) : null,
                    lastParams == null && lastMode != 0 ? lastMode : -1);
            listener.onStateIdle();
            if (played) {
                listener.onSessionResult(0, lastContent, true);
            }
        }
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state.
        if (isAdded()) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /** The back key while the player is up closes it. */
    public void logPremiumResult(boolean back) {
        // The flag is not used; every call closes the player.
        closePlayer();
    }

    /** Shows a message from the host over the picture. */
    public void markSceneWatched(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public void dismissAllDialogs() {
        // Dismisses every dialog held by the child fragment manager, with state loss allowed.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof android.support.v4.app.DialogFragment) {
                ((android.support.v4.app.DialogFragment) child).dismissAllowingStateLoss();
            }
        }
    }

    /** Gives the orientation back once the player's scene list has closed. */
    public void resetPlayerLayout() {
        // The lock set in begin is lifted, and the surface is laid out again for the new
        // orientation.
        MediaPlayerManager.getInstance().setOrientationLocked(false);
        if (surfaceView != null) {
            surfaceView.requestLayout();
        }
    }

    /**
     * A null content gives a null program.
     */
    private static ProgramInfo programOf(ContentInfo content) {
        return content != null ? new ProgramInfo(content) : null;
    }

    private static ProgramInfo programOf(MediaPlayerManager.PlaybackItem item) {
        return programOf(item.contentInfo);
    }

    /** The scenes of the content that plays (the TV player's scene request); each starts unwatched. */
    private void loadScenes(final String requestId, ContentInfo content) {
        // The old scenes and the button are cleared first, so scenes of the previous content never
        // show against the new one.
        scenes = null;
        if (sceneButton != null) {
            sceneButton.setVisibility(View.GONE);
        }
        if (requestId == null) {
            return;
        }
        // Recordings ("rec") send "0" as the source and any other type sends "1", together with
        // the request id, the title and the device id.
        RequestManager.getInstance().requestSceneList("rec".equals(content.contentSourceType) ? "0" : "1", requestId, content.title,
                content.deviceId16, new RequestManager.CourseCallback() {
                    @Override
                    public void onCourseResult(int status, String resultStatus, String errorCode, String errorMessage, int size, ArrayList<Category> result) {
                        // A failed or empty reply, or one for a request id that is no longer
                        // current, changes nothing. For example, if content A's request is still
                        // running when B starts, sceneRequestId is then B's id, and A's reply is
                        // dropped.
                        if (status != 1 || result.isEmpty() || !requestId.equals(sceneRequestId)) {
                            return;
                        }
                        scenes = result;
                        watchedScenes = new HashMap<String, Boolean>();
                        // Every scene title in every group is entered with true.
                        for (Category group : scenes) {
                            for (Category.Item scene : group.getItems()) {
                                watchedScenes.put(scene.getTitle(), true);
                            }
                        }
                        if (sceneButton != null) {
                            sceneButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    public void onStart(MediaPlayerManager.PlaybackItem item) {
        sceneItem = item;
        String requestId = item.contentInfo != null ? item.contentInfo.requestId : null;
        // Null-safe comparison: the scene list is asked for again only when the request id
        // changed. A switch from an id to null still calls loadScenes, which clears the scenes and
        // returns before any request.
        if (requestId == null ? sceneRequestId != null : !requestId.equals(sceneRequestId)) {
            sceneRequestId = requestId;
            loadScenes(requestId, item.contentInfo);
        }
        // From here on, closePlayer reports a playback that really started.
        played = true;
        if (messageView != null) {
            messageView.setText(item.title);
        }
        if (listener != null) {
            // The start reaches the host together with the current position, the program and a
            // source built from the item's params; onPlaybackPaused(true) then tells it playback
            // runs.
            listener.onProgramSelected(true, position, programOf(item), new ProgramSource(item.params));
            listener.onPlaybackPaused(true);
        }
    }

    @Override
    public void onPause(MediaPlayerManager.PlaybackItem item) {
        if (listener != null) {
            // false marks the playback as paused.
            listener.onPlaybackPaused(false);
        }
    }

    @Override
    public void onFinish(MediaPlayerManager.PlaybackItem item) {
        // The end of the content closes the player as the back key does.
        closePlayer();
    }

    @Override
    public void onError(String errorMessage, ArrayList<String> errors) {
        // The error text is shown on the message line.
        markSceneWatched(errorMessage);
    }

    @Override
    public void onContentListCreated(ArrayList<MediaPlayerManager.PlaybackItem> list, int curIdx) {
        position = curIdx;
    }

    @Override
    public void onWillContentChange(MediaPlayerManager.PlaybackItem item) {
        // Keeps the last played values in step with the item about to play, so playLastContent and
        // closePlayer use it; lastMode stays as it was.
        lastContent = item.contentInfo;
        lastParams = item.params;
    }

    /**
     * The remaining listener events are not used by this player.
     */
    @Override
    public void onConnecting(MediaPlayerManager.PlaybackItem item) {}
    @Override
    public void onConnectStateChanged(MediaPlayerManager.PlaybackItem item, int mode) {}
    @Override
    public void onFixPlayResult(MediaPlayerManager.PlaybackItem item, int lastSeconds, int downloadId) {}
    @Override
    public void onPossibleChasePlay(RecordInfoParser result) {}
    @Override
    public void onConnected(MediaPlayerManager.PlaybackItem item) {}
    @Override
    public void onPreparing(MediaPlayerManager.PlaybackItem item) {}
    @Override
    public void onVideoSizeChanged(int width, int height, int cropLeft, float pixelRatio) {}
    @Override
    public void onPlaybackSpeedChanged(float speed) {}
    @Override
    public void onDurationUpdate(RecordInfoParser result) {}
    @Override
    public void onSuspend(MediaPlayerManager.PlaybackItem item) {}
    @Override
    public void onDebugDetected() {}
    @Override
    public void onDigitalOutDetect(boolean isDetected) {}
    @Override
    public void onItemEvent(MediaPlayerManager.PlaybackItem item) {}
}
