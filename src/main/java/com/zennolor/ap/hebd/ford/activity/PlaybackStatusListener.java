/*
 * Turns renderer status reports into player UI changes and end-of-track handling for one
 * MusicRendererPlayerFragment2. Each report is first filtered: another source on the renderer ends
 * processing, and a mismatched or missing item or a non-audio source resets the progress. States 1
 * and 2, which show pause and play, move the time label and the correct seek bar. A position
 * within one second of the track length, or a stop right after state 1, counts as the end of the
 * track, and the repeat preference picks what plays next. lastState and lastPosition carry the
 * previous report between calls, and SeekCompleteCallback reads and writes them too.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

/**
 * Created once per fragment as its statusListener field. It reaches the fragment only through
 * package-level fields and methods.
 */
class PlaybackStatusListener implements RendererManager.StatusListener {
    final MusicRendererPlayerFragment2 owner;
    /**
     * State, and position in seconds, of the last report that reached the end of onStatusChanged
     * or started an end-of-track action; both start at 0.
     */
    int lastState;
    int lastPosition;

    PlaybackStatusListener(MusicRendererPlayerFragment2 owner) {
        this.owner = owner;
        this.lastState = 0;
        this.lastPosition = 0;
    }

    @Override
    public void onStatusChanged(Object source, int code, int position, int duration, int state) {
        if(owner.getActivity() == null)
            return;
        if(owner.isDetached())
            return;
        if(!owner.rendererManager.isCurrentUriDefault() && owner.rendererManager.getCurrentUri() != null) {
            // if uri is not set to default, then it has changed to another source
            return;
        }

        // validate source, clear player if needed
        if(source instanceof AudioContent) {
            // A report is for the player only if object id and id both match the manager's current
            // item. Otherwise it is stale, so the progress is reset and the report ignored.
            AudioContent sourceItem = (AudioContent) source;
            AudioContent playerItem = owner.rendererManager.getCurrentItem();

            if(playerItem == null) {
                // not playing
                owner.resetProgress();
                return;
            }
            if(!sourceItem.getObjectId().equals(playerItem.getObjectId())) {
                // not playing
                owner.resetProgress();
                return;
            }
            if(!sourceItem.getId().equals(playerItem.getId())) {
                // not playing
                owner.resetProgress();
                return;
            }
        } else if(source instanceof JsonParams) {
        	owner.resetProgress();
        	return;
        } else if(source instanceof DownloadEntry) {
        	owner.resetProgress();
        	return;
        } else if(source == null && ((state == 1) || (state == 2))) {
            owner.resetProgress();
            return;
        }

        // Brings back the compact bar when the manager is playing its own item on the default URI
        // and the bar is gone.
        if(owner.rendererManager.isPlayingCurrentItem() && owner.rendererManager.isCurrentUriDefault()
                && owner.smallPlayerLayout.getVisibility() == View.GONE) {
            owner.runOnMain(new ShowSmallPlayerRunnable(this));
        }

        // a change away from playing may mean the track has ended
        if(code == 0 && state == 3 && lastState == 1) {
            AudioContent nextItem = owner.rendererManager.getCurrentItem();
            if(nextItem == null) {
                return;
            }
            if (!nextItem.hasDownloadableItem()) {
                return;
            }
            int durationMs = AppUtils.parseDurationMs(((ResourceInfo) nextItem.getItems().get(0)).getDuration());
            int expectedDuration = durationMs / 1000;
            // Example: the last report was state 1 at 214 s of a 215900 ms track, which is 215 s.
            // A stop now passes the one-second test, so the event thread stops and a fresh status
            // request lets SeekCompleteCallback finish the track. A stop at 100 s only resets the
            // progress.
            if(Math.abs(lastPosition - expectedDuration) <= 1) {
                owner.rendererManager.stopEventThread();
                owner.rendererManager.requestAction(null, new SeekCompleteCallback(this, expectedDuration));
                return;
            } else {
                owner.resetProgress();
                return;
            }
        }

        if(!(source instanceof  AudioContent)) {
            return;
        }

        // From here only AudioContent reports remain. A nonzero code clears the loading overlay
        // and stops; state 4 on the default URI shows the overlay instead.
        if(code != 0) {
            owner.setLoading(false);
            return;
        }
        if(state == 4 && owner.rendererManager.isCurrentUriDefault()) {
            owner.setLoading(true);
            return;
        }
        // A resume position from seekToPosition is applied on the first state-1 report and then
        // cleared, so it is sent once.
        if(state == 1 && owner.position > 0) {
        	owner.rendererManager.seekTo( String.valueOf(owner.position),null, owner.resultCallback );
        	owner.position = 0;
        	return;
        }
        owner.setLoading(false);
        AudioContent nextItem = owner.rendererManager.getCurrentItem();
        if(nextItem == null) {
            return;
        }
        // Items with a selected URL but no downloadable resource stop here, after the overlay
        // clears, so their progress is not drawn.
        if (!nextItem.hasDownloadableItem() && nextItem.hasSelectedUrl()) {
            return;
        }
        int durationMs = AppUtils.parseDurationMs(((ResourceInfo) nextItem.getItems().get(0)).getDuration());
        int expectedDuration = durationMs / 1000;
        // States other than 1 and 2: states 3 and 0 zero the display. If the previous report was
        // state 1 near the end of the track, the next track starts.
        if(state != 1 && state != 2) {
            if(state == 3 || state == 0) {
                owner.updatePlayPauseButtons(false);
                owner.mainSeekBar.setProgress(0);
                owner.secondarySeekBar.setProgress(0);
                owner.playTimeText.setText(AppUtils.formatMinuteSecond(0));
                if(lastState == 1) {
                    if(Math.abs(lastPosition - expectedDuration) <= 1) {
                        // Both fields are reset before the new play request, so the next reports
                        // do not pass the end test again for the finished track.
                        this.lastPosition = 0;
                        this.lastState = state;
                        owner.setLoading(true);

                        // Repeat 1 replays the current item. Otherwise a non-empty queue goes to
                        // playPrevious. An empty queue restarts the playback manager; with repeat
                        // 2 the item it then points to plays, and otherwise resetPlayback ends
                        // playback. The same branching appears below and in SeekCompleteCallback,
                        // so all three must change together.
                        int repeatMode = AppPreferences.getAudioRepeat();
                        if(repeatMode == 1) {
                            owner.rendererManager.playItem(nextItem,
                                    DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false,
                                    owner.playCallback);
                        } else if(owner.rendererManager.getPlaybackManager().queueSize() > 0) {
                            owner.rendererManager.playPrevious(DeviceHistory.getSelectedDevice().getDeviceIdentifier(),
                                    owner.playCallback);
                        } else {
                            owner.rendererManager.getPlaybackManager().restart();
                            nextItem = owner.rendererManager.getCurrentItem();
                            if (repeatMode == 2)
                                owner.rendererManager.playItem(nextItem,
                                        DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false,
                                        owner.playCallback);
                            else
                                owner.resetPlayback();
                        }
                        return;
                    }
                    if(owner.smallPlayerLayout.getVisibility() == View.VISIBLE) {
                        owner.runOnMain(new HideSmallPlayerRunnable(this));
                    }
                }
            }
        } else {
            // if we've reached the end of the track
            if(Math.abs(lastPosition - expectedDuration) <= 1 && position == 0) {
                this.lastPosition = 0;
                this.lastState = 3;
                owner.setLoading(true);
                int repeatMode = AppPreferences.getAudioRepeat();
                if(repeatMode == 1) {
                    owner.rendererManager.playItem(nextItem,
                            DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false,
                            owner.playCallback);
                } else if(owner.rendererManager.getPlaybackManager().queueSize() > 0) {
                    owner.rendererManager.playPrevious(DeviceHistory.getSelectedDevice().getDeviceIdentifier(),
                            owner.playCallback);
                } else {
                    owner.rendererManager.getPlaybackManager().restart();
                    nextItem = owner.rendererManager.getCurrentItem();
                    if (repeatMode == 2)
                        owner.rendererManager.playItem(nextItem,
                                DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false,
                                owner.playCallback);
                    else {
                        owner.resetPlayback();
                    }
                }
                return;
            } else {
                owner.playTimeText.setText(AppUtils.formatMinuteSecond(position));
                // While the user drags the main bar, the live position goes to the secondary bar,
                // so the drag is not moved under the finger.
                if (owner.scrubbing) {
                    owner.secondarySeekBar.setProgress(position);
                    owner.secondarySeekBar.setThumb(ContextCompat.getDrawable(owner.getActivity(), R.drawable.nob_cast_ply_n ));
                    owner.secondarySeekBar.setProgressDrawable(ContextCompat.getDrawable(owner.getActivity(), R.drawable.rendererplayer_seekbar));
                } else {
                    owner.mainSeekBar.setProgress(position);
                    owner.mainSeekBar.setThumb(ContextCompat.getDrawable(owner.getActivity(), R.drawable.nob_cast_ply_n));
                    owner.mainSeekBar.setProgressDrawable(ContextCompat.getDrawable(owner.getActivity(), R.drawable.rendererplayer_seekbar));
                }
                if(state == 1) {
                    owner.updatePlayPauseButtons(true);
                } else if(state == 2) {
                    owner.updatePlayPauseButtons(false);
                }
            }
        }
        // These are saved only on paths that reach this point. Earlier returns leave the previous
        // values in place for the next end-of-track test.
        this.lastPosition = position;
        this.lastState = state;
    }

}
