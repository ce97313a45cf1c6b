/*
 * Turns the renderer's periodic status reports into video UI updates for the fragment it was
 * given: seek bar position, elapsed time and the play/pause icon, with states 1, 2 and 3 handled
 * as playing, paused and stopped. lastState and lastPosition keep the previous report, and the end
 * of a video is recognised when the last position was within 1 s of the duration and the renderer
 * then reports position 0 or state 3. At that point it advances with the owner's playAdjacent or,
 * if the user paused, leaves the player on the play icon. The early end check hands confirmation
 * to SeekResultListener, which reads and resets these same two fields.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

class RendererStatusListener implements RendererManager.StatusListener {
    final PhotoRendererPlayerFragment owner;
    /**
     * Previous report's state and position in seconds, so the end check can compare against them.
     * SeekResultListener writes them as well.
     */
    int lastState = 0;
    int lastPosition = 0;

    RendererStatusListener(PhotoRendererPlayerFragment connector) {
        owner = connector;
    }

    @Override
    public void onStatusChanged(Object source, int error, int progress, int duration, int state) {
        // Reports are ignored while the renderer holds another non-null URI.
        if (!owner.playerManager.isCurrentUriDefault()) {
            if (owner.playerManager.getCurrentUri() != null) {
                return;
            }
        }

          // Runs before the source filter: a stop straight after playing near the end is checked
          // with the renderer before advancing. For example, a duration of 120 s and a last
          // position of 119 give a gap of 1, so the event thread stops and a request goes out with
          // 120 as the target.
          if (error == 0 && state == 3 && lastState == 1) {
            owner.positionSeekBar.setProgress(0);
            owner.startTimeText.setText(AppUtils.formatMillisHms(0));
            // In whole seconds so it can be compared with lastPosition. The current item must be
            // a DownloadEntry with at least one resource.
            int durationSeconds = AppUtils.parseDurationMs(((ResourceInfo) ((DownloadEntry) owner.currentItem).getContent().getResources().get(0)).getDuration()) / 1000;
            if (Math.abs(lastPosition - durationSeconds) <= 1) {
                owner.playerManager.stopEventThread();
                owner.playerManager.requestAction(null, new SeekResultListener(this, durationSeconds));
                return;
            }
        }

        // From here on, only video entries whose recording id equals the stored display device id
        // are handled.
        if (!(source instanceof DownloadEntry)) {
            return;
        }

        DownloadEntry downloadEntry = (DownloadEntry) source;
        if (!downloadEntry.getContent().isVideo()) {
            return;
        }
        String referenceId = downloadEntry.getContent().getRecordingId();

        if (referenceId == null) {
            return;
        }
        if (!referenceId.equals(AppPreferences.getDispDeviceId())) {
            return;
        }

        // Status error 7 shows and reports an error, then detaches this listener and stops the
        // event thread, so no more updates arrive until the fragment registers again in onStart.
        if (error == 7) {
            owner.showError(owner.getString(R.string.renderer_error_status_err));
            owner.reportError(downloadEntry, owner.getString(R.string.renderer_error_status_err), "9999");

            RendererManager.getInstance().removeStatusListener(owner.mediaListener);
            RendererManager.getInstance().stopEventThread();
            return;
        } else if (error == 0) {
            // Uses the duration of the owner's current item, not of the reported source.
            int durationSeconds = AppUtils.parseDurationMs(((ResourceInfo) ((DownloadEntry) owner.currentItem).getContent().getResources().get(0)).getDuration()) / 1000;
            switch (state) {
                case 1:
                case 2: {
                    // Playing or paused near the end and then reporting 0 counts as finished. For
                    // example, last 120 with a duration of 120 and progress 0 advances when
                    // shouldPlay is set.
                    if (Math.abs(lastPosition - durationSeconds) <= 1) {
                        if (progress == 0) {
                            lastPosition = 0;
                            // The position is reset here and the return skips the bookkeeping at
                            // the bottom, so the same end cannot trigger twice.
                            lastState = 3;

                            if (owner.shouldPlay) {
                                owner.playAdjacent(true, false);
                            } else {
                                owner.pauseButton.setImageDrawable(ContextCompat.getDrawable(owner.getActivity(), R.drawable.btn_cast_play));
                                owner.playing = false;
                                owner.positionSeekBar.setProgress(0);
                                owner.startTimeText.setText(AppUtils.formatMillisHms(0));
                                owner.secondarySeekBar.setVisibility(View.INVISIBLE);
                            }
                            return;
                        }
                    }

                    // Progress is in seconds; the bars and the time text use milliseconds.
                    owner.elapsedSeconds = progress;
                    if (owner.scrubbing) {
                        owner.secondarySeekBar.setProgress(progress * 1000);
                    } else {
                        owner.positionSeekBar.setProgress(progress * 1000);
                        owner.positionSeekBar.setThumb(ContextCompat.getDrawable(owner.getActivity(), R.drawable.nob_cast_ply_n));
                        owner.positionSeekBar.setProgressDrawable(ContextCompat.getDrawable(owner.getActivity(), R.drawable.rendererplayer_seekbar));
                        owner.secondarySeekBar.setVisibility(View.INVISIBLE);
                    }
                    owner.startTimeText.setText(AppUtils.formatMillisHms(progress * 1000));

                    if (state == 1) {
                        owner.pauseButton.setImageDrawable(ContextCompat.getDrawable(owner.getActivity(), R.drawable.btn_cast_pause));
                        owner.playing = true;
                    } else if (state == 2) {
                        owner.pauseButton.setImageDrawable(ContextCompat.getDrawable(owner.getActivity(), R.drawable.btn_cast_play));
                        owner.playing = false;
                    }
                    break;
                }
                // Stopped always rewinds the display. Only a stop that follows state 1 near the
                // end counts as the end of the video.
                case 3: {
                    owner.pauseButton.setImageDrawable(ContextCompat.getDrawable(owner.getActivity(), R.drawable.btn_cast_play));
                    owner.playing = false;
                    owner.positionSeekBar.setProgress(0);
                    owner.startTimeText.setText(AppUtils.formatMillisHms(0));
                    if (lastState == 1 && Math.abs(lastPosition - durationSeconds) <= 1) {
                        lastPosition = 0;
                        lastState = state;
                        if (owner.shouldPlay) {
                            owner.playAdjacent(true, false);
                            return;
                        }
                        owner.pauseButton.setImageDrawable(ContextCompat.getDrawable(owner.getActivity(), R.drawable.btn_cast_play));
                        owner.playing = false;
                        owner.positionSeekBar.setProgress(0);
                        owner.startTimeText.setText(AppUtils.formatMillisHms(0));
                        owner.secondarySeekBar.setVisibility(View.INVISIBLE);
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
            // Recorded for the next report's end check; the early returns above skip it on
            // purpose.
            lastPosition = progress;
            lastState = state;
        } else {
            owner.setLoadingVisible(false);
        }
    }
}
