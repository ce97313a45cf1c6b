/*
 * Handles renderer status reports for MusicRendererPlayerFragment: it filters out reports that are
 * not about the current track on the default URI, moves the bars and play/pause buttons, and
 * decides when a track has finished. It keeps the previous state and position between calls, and a
 * stop right after playing near the end counts as finished. A finished track is replayed, followed
 * by the next queue step, restarted or ended depending on the repeat mode and queue size. When the
 * ending is unclear it asks the renderer and lets SeekResultCallback decide.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.zennolor.dokodemodiga.R;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

class RendererStatusCallback implements RendererManager.StatusListener
{
    /**
     * State and position in seconds from the last accepted report; SeekResultCallback also reads
     * and resets them.
     */
    int lastState;
    int lastPosition;
    final MusicRendererPlayerFragment fragment;

    RendererStatusCallback(MusicRendererPlayerFragment fragment) {

        this.fragment = fragment;

        lastState = 0;
        lastPosition = 0;
    }

    @Override
    public void onStatusChanged(Object source, int error, int position, int duration, int state)
    {
        // Ignored once the fragment has no activity or is detached.
        if(fragment.getActivity() == null){
            return;
        }

        if (fragment.isDetached()) {
            return;
        }

        // Acts only while the renderer is on the default URI or has no URI.
        if (!fragment.rendererManager.isCurrentUriDefault() && fragment.rendererManager.getCurrentUri() != null) {
            return;
        }

        boolean sourceTrack = (source instanceof AudioContent);

        // A track report must match the current item by object id and id; any mismatch or no
        // current item resets the progress.
        if (sourceTrack) {

            AudioContent track = (AudioContent) source;
            AudioContent currentTrack = fragment.rendererManager.getCurrentItem();

            if (currentTrack == null) {
                fragment.resetProgress();
                return;
            }

            if (!track.getObjectId().equals(currentTrack.getObjectId())) {
                fragment.resetProgress();
                return;
            }

            if (!track.getId().equals(currentTrack.getId())) {
                fragment.resetProgress();
                return;
            }

        } else if (source instanceof JsonParams) {
            fragment.resetProgress();
            return;
        } else if (source instanceof DownloadEntry) {
            fragment.resetProgress();
            return;
        } else if (source == null) {

            if (state == 1 || state == 2) {
                fragment.resetProgress();
                return;
            }
        }

        // Opens the small bar on the main thread when the current item plays on the default URI
        // and the bar is hidden.
        if (fragment.rendererManager.isPlayingCurrentItem() && fragment.rendererManager.isCurrentUriDefault() && fragment.smallPlayerLayout.getVisibility() == View.GONE) {

            fragment.runOnMainThread(new ShowSmallPlayerRunnable(this));
        }

        // Stopped right after playing near the end of the track: ask the renderer before moving on
        if (error == 0 && state == 3 && lastState == 1) {

            AudioContent contentAtPosition = fragment.rendererManager.getCurrentItem();
            if(contentAtPosition == null){
                return;
            }

            // Items without a downloadable item are not checked for an ending here.
            if (contentAtPosition.hasDownloadableItem() == false) {
                return;
            }

            // Duration in seconds from the first resource's duration. Example: lastPosition 244 and
            // duration 245 give |244-245| = 1, so the renderer is asked.
            int durationSeconds = AppUtils.parseDurationMs(((ResourceInfo) contentAtPosition.getItems().get(0)).getDuration()) / 1000;

            if (Math.abs(lastPosition - durationSeconds) <= 1) {

                fragment.rendererManager.stopEventThread();

                // Stops events before asking the renderer, so no further reports arrive while
                // SeekResultCallback decides.
                fragment.rendererManager.requestAction(null, new SeekResultCallback(this, durationSeconds));
                return;
            }
        }

        // Everything below needs a track source.
        if(!sourceTrack) return;

        if (error == 0) {

            // State 4 on the default URI keeps loading shown.
            if (state == 4 && fragment.rendererManager.isCurrentUriDefault()) {
                fragment.setLoading(true);
                return;
            }

            // First playing report after seekToPosition: clears currentPosition and skips this
            // report's bar update.
            if (state == 1 && fragment.currentPosition > 0) {
                fragment.currentPosition = 0;
                return;
            }

            fragment.setLoading(false);

            AudioContent contentAtPosition = fragment.rendererManager.getCurrentItem();
            if(contentAtPosition == null){
                return;
            }

            // An item with no downloadable item but a selected URL stops here.
            if (contentAtPosition.hasDownloadableItem() == false) {
                if (contentAtPosition.hasSelectedUrl())
                {
                    return;
                }
            }

            int durationSeconds = AppUtils.parseDurationMs(((ResourceInfo) contentAtPosition.getItems().get(0)).getDuration()) / 1000;

            // States 1 and 2 update the time and bars; 3 and 0 are stops.
            if (state != 1 && state != 2) {

                if (state == 3 || state == 0) {

                    fragment.setPlayerVisibility(false);

                    fragment.progressSeekBar.setProgress(0);
                    fragment.secondarySeekBar.setProgress(0);
                    fragment.playTimeText.setText(AppUtils.formatMinuteSecond(0));

                    if (lastState == 1) {

                        // Stopped right after playing within 1 s of the end counts as finished.
                        // Example: last 299, duration 300.
                        if (Math.abs(lastPosition - durationSeconds) <= 1) {

                            lastPosition = 0;
                            lastState = state;

                            fragment.setLoading(true);

                            // Track finished: repeat it, advance the queue, or stop
                            int repeatMode = AppPreferences.getAudioRepeat();
                            // Repeat one (1) replays the item. Otherwise a non-empty queue uses
                            // playPrevious; an empty queue restarts the playback manager, then
                            // repeat all (2) plays its first item and any other mode resets
                            // playback.
                            if (repeatMode == 1) {

                                fragment.rendererManager.playItem(contentAtPosition, DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false, fragment.playbackCallback);

                            } else {

                                if (fragment.rendererManager.getPlaybackManager().queueSize() > 0) {
                                    fragment.rendererManager.playPrevious(DeviceHistory.getSelectedDevice().getDeviceIdentifier(), fragment.playbackCallback);
                                } else {

                                    fragment.rendererManager.getPlaybackManager().restart();
                                    contentAtPosition = fragment.rendererManager.getCurrentItem();

                                    if (repeatMode == 2) {
                                        fragment.rendererManager.playItem(contentAtPosition, DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false, fragment.playbackCallback);
                                    } else {
                                        fragment.resetPlayback();
                                    }
                                }
                            }
                            return;
                        }
                    } else {

                        // A stop not preceded by playing hides the small bar.
                        if (fragment.smallPlayerLayout.getVisibility() == View.VISIBLE) {
                            fragment.runOnMainThread(new HideSmallPlayerRunnable(this));
                        }
                    }
                }

            } else {

                // Position back at 0 after the previous status was within 1 s of the end also
                // counts as finished; lastState becomes 3. Example: previous 299, duration 300,
                // now 0 → advance.
                if (Math.abs(lastPosition - durationSeconds) <= 1 && position == 0) {

                    lastPosition = 0;
                    lastState = 3;

                    fragment.setLoading(true);

                    int repeatMode = AppPreferences.getAudioRepeat();
                    if (repeatMode == 1) {

                        fragment.rendererManager.playItem(contentAtPosition, DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false, fragment.playbackCallback);
                    } else {
                        if (fragment.rendererManager.getPlaybackManager().queueSize() > 0) {
                            fragment.rendererManager.playPrevious(DeviceHistory.getSelectedDevice().getDeviceIdentifier(), fragment.playbackCallback);
                        } else {
                            fragment.rendererManager.getPlaybackManager().restart();
                            contentAtPosition = fragment.rendererManager.getCurrentItem();

                            if (repeatMode == 2) {
                                fragment.rendererManager.playItem(contentAtPosition, DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false, fragment.playbackCallback);
                            } else {
                                fragment.resetPlayback();
                            }
                        }
                    }
                    return;
                }

                // During a drag the secondary bar follows the renderer so the user's thumb is not
                // moved.
                fragment.playTimeText.setText(AppUtils.formatMinuteSecond(position));

                if (!fragment.seeking) {

                    fragment.progressSeekBar.setProgress(position);
                    fragment.progressSeekBar.setThumb(ContextCompat.getDrawable(fragment.getActivity(), R.drawable.nob_cast_ply_n));
                    fragment.progressSeekBar.setProgressDrawable(ContextCompat.getDrawable(fragment.getActivity(), R.drawable.rendererplayer_seekbar));
                } else {

                    fragment.secondarySeekBar.setProgress(position);
                    fragment.secondarySeekBar.setThumb(ContextCompat.getDrawable(fragment.getActivity(), R.drawable.nob_cast_ply_n));
                    fragment.secondarySeekBar.setProgressDrawable(ContextCompat.getDrawable(fragment.getActivity(), R.drawable.rendererplayer_seekbar));
                }

                if (state == 1) {
                    fragment.setPlayerVisibility(true);
                } else if (state == 2) {
                    fragment.setPlayerVisibility(false);
                }
            }

            // Only reports with error 0 that reach here update the stored state and position.
            lastPosition = position;
            lastState = state;

        } else {
            // Any nonzero error just hides loading.
            fragment.setLoading(false);
        }
    }
}
