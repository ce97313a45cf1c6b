/*
 * Drives a remote-renderer music player screen, kept in step with the singleton RendererManager.
 * The screen has three parts: a full-size player panel that slides over the main container, a
 * compact bar, and a playlist. User actions (buttons, the seek and volume bars, playlist rows, and
 * the public play and queue methods) become RendererManager requests. Results come back through
 * the listener and callback fields: playCallback stores the control flags or shows an error,
 * positionListener and PlaybackStatusListener move the progress and play/pause buttons, and
 * artWorkListener fills in artwork. Most listeners are registered in onStart and removed in
 * onStop, and nearly every method expects the views bound in onCreateView.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.ScrubSeekBar;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.utility.format.QualityFormatter;
import com.zennolor.dokodemodiga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements OnClickListener for most player buttons, and onClick dispatches on the view id. The
 * OnTouchListener handler consumes nothing. ButtonClickListener is implemented so that error
 * dialogs shown with this fragment as target are handled in onDialogButton.
 */
public class MusicRendererPlayerFragment2 extends BaseFragment implements View.OnClickListener, View.OnTouchListener, MessageDialogFragment.ButtonClickListener {
	
	/**
	 * Dialog tags compared in onDialogButton. ERROR_TAG is the tag showMessageDialog gives its
	 * dialogs, so a positive press on an error dialog leads to stopPlayback.
	 */
	private static String PLAY_TAG = "play";
	private static String DOWNLOAD_TAG = "download";
	private static String ERROR_TAG = "error";
	private static String STOP_MUSIC_TAG = "stopMusicPlayer";
	
	private LinearLayout codecLayout = null;
	
	/**
	 * Alpha levels for enabled and dimmed controls; updatePlayControls and disableSeekControls
	 * switch between these two values.
	 */
	public final float alphaFull = 1.0f;
	public final float alphaDim = 0.2f;
	
	/**
	 * Handed to SubmenuDialogFragment.setOwner from inside PlaylistAdapter, where the word this
	 * would refer to the adapter instead of the fragment.
	 */
	private MusicRendererPlayerFragment2 self = this;
	
	/**
	 * The host activity implements this to receive player events. onAttach keeps it only if the
	 * activity implements the interface, so most callers check for null. onDeviceSelected gets the
	 * main seek bar progress, which is in seconds. setRendererVisible gets true after the large
	 * panel appears and false after it slides away.
	 */
	public interface PlayerCallback {
        void onPanelShown();
        void onPanelHidden();
        void onPowerClick();
        void onDeviceSelected(int curPos);
        void setRendererVisible(boolean isDisplay);
    }
	
	Activity activity = null;
    
	RendererManager rendererManager = null;
	private ImageView powerButton = null;
    private ConstraintLayout doneLayout = null;
	private ImageView castButton = null;
	private TextView titleText = null;
	private TextView artistText = null;
	private ImageView albumArtView = null;
	private String artworkKey = null;
	ScrubSeekBar mainSeekBar = null;
	SeekBar secondarySeekBar = null;
	private TextView scrubTimeText = null;
	TextView playTimeText = null;
	private TextView durationText = null;
	private ImageView playButton = null;
	private ImageView pauseButton = null;
	private ImageView stopButton = null;
	private ImageView chapterBackButton = null;
	private ImageView chapterSkipButton = null;
	private SeekBar volumeBar = null;
	private ImageView volumeSmallButton = null;
	private ImageView volumeBigButton = null;
	private ImageView shuffleOffButton = null;
	private ImageView shuffleOnButton = null;
	private ImageView repeatAllButton = null;
	private ImageView repeatOneButton = null;
	private ImageView repeatOffButton = null;
	private ProgressBar loadingProgress = null;
	private TextView messageText = null;
	private ImageView contentSourceIcon = null;
	private TextView codecInfoText = null;
	private FrameLayout loadingBackground = null;
	private RecyclerView playlistView = null;
	private PlaylistAdapter playlistAdapter = null;
    private ConstraintLayout playView = null;
    private RelativeLayout largePlayerLayout = null;
	LinearLayout smallPlayerLayout = null;
	private View smallPlayerView = null;
	private ImageView smallPlayButton = null;
	private ImageView smallPauseButton = null;
	private FrameLayout smallPlayGray = null;
	private FrameLayout smallPauseGray = null;
	private TextView smallTitleText = null;
	private TextView smallArtistText = null;
	private SubmenuDialogFragment submenuDialog = null;
    
	private Handler handler = new Handler();	
	/**
	 * True while the user drags the main seek bar. During that time PlaybackStatusListener writes
	 * live positions to secondarySeekBar, so the bar under the finger is not moved by status
	 * updates.
	 */
	boolean scrubbing = false;
	/**
	 * Read once in onCreateView and used by the chapter buttons and playlist rows. Other paths
	 * read DeviceHistory.getSelectedDevice() at call time, so a later device change reaches only
	 * those paths.
	 */
	private String deviceId = null;
	
	/**
	 * Capability bits from a successful play result; playCallback stores its code here.
	 * updatePlayControls reads bit 1 for pause, bit 2 for seeking and bit 8 for volume.
	 * resetPlayback clears the mask to 0, which disables all three groups.
	 */
	private int controlFlags = 0;
	
	PlayerCallback playerCallback = null;
	    
    /**
     * A removal reruns updatePlayControls before redrawing the list, so the now-playing block is
     * refreshed too; an update only redraws the list, because the adapter reads the manager's
     * playlist on every bind.
     */
    RendererManager.PlaylistListener playlistListener = new RendererManager.PlaylistListener() {
        @Override
        public void onPlaylistRemoved(ArrayList<AudioContent> items) {
            updatePlayControls();
            playlistAdapter.notifyDataSetChanged();
        }
 
        @Override
        public void onPlaylistUpdated(ArrayList<AudioContent> items) {
            playlistAdapter.notifyDataSetChanged();
        }
    };

	private AudioContent currentItem = null;
	
	/**
	 * Result of a play request, delivered through runOnMain so views are only touched on the main
	 * thread. Results that arrive when there is no activity or the fragment is detached are
	 * dropped. Result 0 is success. Every other result clears the loading overlay, shows an error
	 * dialog and reports to analytics with a fixed tracking code.
	 */
	RendererManager.PlayCallback playCallback =
    new RendererManager.PlayCallback() {
        @Override
        public void onPlayResult(final Object source, Object item, final int result, final int code) {
        	if(getActivity() == null)
        		return;
            if(isDetached())
                return;
            runOnMain(new Runnable() {
 				
 				@Override
					public void run() {
                    // On success the code becomes the capability mask and the event thread starts
                    // for the played source. The loading overlay stays on here;
                    // PlaybackStatusListener clears it when the next status for an AudioContent
                    // arrives.
                    if(result == 0) {
                        controlFlags = code;
                        RendererManager.getInstance().startEventThread(source);
                        updatePlayControls();
                        return;
                    }
                    // error case
                    if (result == 4) {
                        setLoading(false);
                        showErrorMessage(getString(R.string.renderer_error_not_support_contents));
                        trackPlayback(source, getString(R.string.renderer_error_not_support_contents), "6003");
                        return;
                    } else if (result == 5) {
                    	setLoading(false);
                        showErrorMessage(getString(R.string.renderer_error_no_network));
                        trackPlayback(source, getString(R.string.renderer_error_no_network), "6004");
                        return;
                    } else if (result == 6) {
                    	setLoading(false);
                        showErrorMessage(getString(R.string.renderer_error_no_contents));
                        trackPlayback(source, getString(R.string.renderer_error_no_contents), "6004");
                        return;
                    } else if (result == 2) {
                        setLoading(false);
                        showErrorMessage(getString(R.string.renderer_error_no_renderer));
                        trackPlayback(source, getString(R.string.renderer_error_no_renderer), "6005");
                        return;
                    } else if (result == 3) {
                        setLoading(false);
                        showErrorMessage(getString(R.string.renderer_error_status_err));
                        trackPlayback(source, getString(R.string.renderer_error_status_err), "6006");
                        return;
                    } else if (result == 7) {
                        setLoading(false);
                        showErrorMessage(getString(R.string.renderer_error_network_err));
                        trackPlayback(source, getString(R.string.renderer_error_network_err), "6007");
                        return;
                    } else if (result == 11) {
                        setLoading(false);
                        showErrorMessage(getString(R.string.renderer_error_not_accept_command));
                        trackPlayback(source, getString(R.string.renderer_error_not_accept_command), "6008");
                        return;
                    } else {
                        setLoading(false);
                        showErrorMessage(getString(R.string.renderer_error_status_err));
                        trackPlayback(source, getString(R.string.renderer_error_status_err), "9999");
                        return;
                    }
                }
            });
        }
    };

	/**
	 * Second to seek to once playback starts, set by seekToPosition. PlaybackStatusListener sends
	 * that seek on the first state-1 status while this is positive, then sets it back to 0 so the
	 * seek is sent only once.
	 */
	int position = 0;
	/**
	 * Shared completion for play, pause and seek requests. Whatever the result, it hides the gray
	 * overlays that the small play and pause buttons put up on click.
	 */
	RendererManager.ResultCallback resultCallback = new RendererManager.ResultCallback() {
        @Override
        public void onResult(Object... result) {
            Log.d("MusicRendrer", "mRendererManagerCallback");
            smallPlayGray.setVisibility( View.INVISIBLE );
            smallPauseGray.setVisibility( View.INVISIBLE );
        }
    };

    /**
     * Reacts to renderer position or source changes. Code 0 with no source zeroes the progress.
     * While the manager's URI is the default one, or is unset, the controls are redrawn. Otherwise
     * another source holds the renderer, so this player shows play, hides the compact bar and
     * disables seeking.
     */
    private RendererManager.PositionListener positionListener
            = new RendererManager.PositionListener() {
        @Override
        public void onPositionChanged(int code, Object source) {
            if(code == 0 &&  source == null) {
                resetProgress();
                return;
            }
            if(rendererManager.isCurrentUriDefault() || rendererManager.getCurrentUri() == null) {
                updatePlayControls();
                return;
            }
            // uri changed to another playback source
            updatePlayPauseButtons(false);
            smallPlayerLayout.setVisibility(View.GONE);
            disableSeekControls();
        }

    };
    /**
     * On release, sends a status through statusListener with a null source, code 0, the seek bar's
     * current progress and max, and state 3. If the previous state was 1, this enters the
     * end-of-track check in PlaybackStatusListener, which either finishes the track or resets the
     * progress.
     */
    private RendererManager.ReleaseListener releaseListener = new RendererManager.ReleaseListener() {
        @Override
        public void onRelease() {
            if (statusListener == null)
                return;
            statusListener.onStatusChanged(null, 0, mainSeekBar.getProgress(), mainSeekBar.getMax(), 3);
        }
    };
    /**
     * The status logic lives in a separate class that reads and writes this fragment's
     * package-level fields (rendererManager, mainSeekBar, position, scrubbing, playCallback and
     * others), so those fields must keep package access.
     */
    private RendererManager.StatusListener statusListener = new PlaybackStatusListener(this);
    /**
     * Only TRANSITIONING_TIMEOUT is acted on. It is forwarded as state 4 with a null source. In
     * PlaybackStatusListener such a report gets as far as the compact-bar check and then returns
     * at the AudioContent test.
     */
    private RendererManager.StateCallback stateCallback = new RendererManager.StateCallback() {
        @Override
        public void onStateChange(final String state) {
        	if(getActivity() == null)
        		return;
            if(isDetached())
                return;
            // a transition timeout is passed on to the status listener
            if("TRANSITIONING_TIMEOUT".equals(state)) {
                if (statusListener == null)
                    return;
                statusListener.onStatusChanged(null, 0, 0, 0, 4);
            }
        }
    };
    
	/**
	 * Listener for the main seek bar. Progress is in seconds, because updateNowPlaying sets max to
	 * the track duration in seconds. lastProgress keeps the latest value so the release handler
	 * can commit it.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		private int lastProgress = 0;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            scrubTimeText.setVisibility( View.VISIBLE );
            lastProgress = progress;
            // The label follows the thumb: it starts half its width from the left edge and slides
            // across slideLength pixels. Example with a 600 px bar, a 60 px label and max 200:
            // slideLength is 600 - 300/6 = 550. Progress 0 then gives a translation of 30,
            // progress 100 gives 275, and progress 200 gives -30 + 550 = 520.
            double slideLength = mainSeekBar.getWidth() - scrubTimeText.getWidth() * 5 / 6;
            // A visible pause button means updatePlayPauseButtons(true) was last applied. In that
            // case the label shows the absolute target time; otherwise it shows the signed
            // distance from the secondary bar's position.
            if(pauseButton.getVisibility() == View.VISIBLE) {
                //seekbar progress
                if (progress < 0)
                    return;
                scrubTimeText.setTranslationX(
                		scrubTimeText.getWidth() * (0.5f - (float)progress / (float)seekBar.getMax())
                		+ (float)slideLength * ((float)progress / (float)seekBar.getMax()));
                scrubTimeText.setText(AppUtils.formatMinuteSecond(progress));

            } else {
                // show the distance from the current position
                if(progress < 0)
                    return;
                int currentPosition = secondarySeekBar.getProgress();
                scrubTimeText.setTranslationX(
                		scrubTimeText.getWidth() * (0.5f - (float)progress / (float)seekBar.getMax())
                		+ (float)slideLength * ((float)progress / (float)seekBar.getMax()));
                // Example: with the secondary bar at 90, a thumb at 120 gives "+" with 30 seconds.
                // A thumb at 60 gives "-" with 30, because the negative branch formats
                // currentPosition - progress so the value stays positive.
                int distance = progress - currentPosition;
                if(distance >= 0)
                    scrubTimeText.setText("+"+AppUtils.formatMinuteSecond(distance));
                else
                    scrubTimeText.setText("-"+AppUtils.formatMinuteSecond(currentPosition - progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Setting scrubbing first makes status updates move the secondary bar instead of this
            // one. The secondary bar appears at the current progress with the other thumb
            // drawable, so the live position stays visible under the drag.
            scrubbing = true;
      		mainSeekBar.setThumb( ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_d) );
    		mainSeekBar.setProgressDrawable( ContextCompat.getDrawable(getActivity(), R.drawable.rendererplayer_seekbar) );
    		secondarySeekBar.setThumb( ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_n) );
    		secondarySeekBar.setProgress( seekBar.getProgress() );
			secondarySeekBar.setVisibility( View.VISIBLE );
            
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The committed value is lastProgress in seconds, sent as a string. The secondary bar
            // is set to the same value and hidden, so the next status update carries on from the
            // new spot.
            scrubbing = false;
			scrubTimeText.setVisibility( View.INVISIBLE );
    		mainSeekBar.setProgress( lastProgress );
            secondarySeekBar.setThumb( null );
            secondarySeekBar.setProgress( lastProgress );
    		secondarySeekBar.setVisibility( View.GONE );
			rendererManager.seekTo(String.valueOf(lastProgress), null, new RendererManager.ResultCallback() {

				@Override
				public void onResult(Object... result) {
					if (result == null || result.length <= 0)
						return;
					String status = (String) result[0];
					if ("success".equals(status))
						return;
				}
			});
        }
    };
	
	/**
	 * Redraws the now-playing block first. When there is a current item, that resets the seek bar
	 * to 0 and re-enables the buttons. Then controlFlags are applied. Example: flags 3 enable
	 * pause and seeking, while the volume bar and both volume buttons are disabled and dimmed to
	 * 0.2. Flags 0 disable all three groups. In the no-seek branch the seek bar stays visible and
	 * its alpha is left unchanged.
	 */
	private void updatePlayControls() {

		updateNowPlaying(0);	  

		if((controlFlags & 1) == 0) {
			pauseButton.setEnabled(false);
		}
		else {
			pauseButton.setEnabled(true);
		}
		if((controlFlags & 2) == 0) {
			mainSeekBar.setEnabled(false);
			mainSeekBar.setVisibility(View.VISIBLE);
			secondarySeekBar.setEnabled(false);
			secondarySeekBar.setVisibility(View.INVISIBLE);
		}
		else {
			mainSeekBar.setEnabled(true);
			mainSeekBar.setVisibility(View.VISIBLE);
	  		mainSeekBar.setAlpha( alphaFull );
			secondarySeekBar.setEnabled(true);
	  		playTimeText.setAlpha( alphaFull );
	  		durationText.setAlpha( alphaFull );
		}
        
        if((controlFlags & 8) == 0) {
        	volumeBar.setEnabled(false);
        	volumeBar.setAlpha(alphaDim);
        	volumeSmallButton.setEnabled(false);
        	volumeSmallButton.setAlpha(alphaDim);
        	volumeBigButton.setEnabled(false);
        	volumeBigButton.setAlpha(alphaDim);
        }
		else {
        	volumeBar.setEnabled(true);
        	volumeBar.setAlpha(alphaFull);
        	volumeSmallButton.setEnabled(true);
        	volumeSmallButton.setAlpha(alphaFull);
        	volumeBigButton.setEnabled(true);
        	volumeBigButton.setAlpha(alphaFull);
        }
	}

    /**
     * Ends playback on the fragment side. The event thread stops and the flags drop to 0, so the
     * redrawn controls come out disabled. If the large panel is showing, it stays up with a play
     * button and no compact bar. Otherwise stopPlayback hides the renderer player.
     */
    final void resetPlayback() {
    	rendererManager.stopEventThread();
    	controlFlags = 0;
    	setLoading(false);
    	if(isLargePlayerShown()) {
    		updatePlayControls();
			playlistAdapter.notifyDataSetChanged();
			updatePlayPauseButtons(false);
			smallPlayerLayout.setVisibility(View.GONE);
    	}
    	else {
    		// hide the renderer player
    		stopPlayback();
    	}
    }
    
	/**
	 * Zeroes both seek bars and the time label and shows play. Unlike disableSeekControls, it
	 * leaves the bars enabled. It calls playerCallback without a null check, so the host activity
	 * must implement PlayerCallback whenever this runs.
	 */
	final void resetProgress() {
        updatePlayPauseButtons(false);
        mainSeekBar.setProgress(0);
        secondarySeekBar.setProgress(0);
        playTimeText.setText(AppUtils.formatMinuteSecond(0));
        
        playerCallback.onPanelHidden();
    }
	
	private void resetAnimationState() {
	}
	
    /**
     * Slides the large panel from one main_container height below up to its place over 200 ms. The
     * panel becomes visible as soon as the animation starts, so it is seen while moving. Only at
     * the end is the compact bar hidden and polling resumed.
     */
    private void expandToLargePlayer() {
        PropertyValuesHolder pvhTranslateY =
                PropertyValuesHolder.ofFloat(
                        "translationY", getActivity().findViewById(R.id.main_container).getHeight(),
                        0f);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(largePlayerLayout, pvhTranslateY);
        AnimatorSet s = new AnimatorSet();
        s.playTogether(anim);
        s.setDuration(200);
        s.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                largePlayerLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
	    		if(playerCallback != null)
	                playerCallback.setRendererVisible(true);
            	smallPlayerLayout.setVisibility(View.GONE);
                resumePolling();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        s.start();
        resetAnimationState();
    }
    
    /**
     * Reaches the same end state as expandToLargePlayer without animating; seekToPosition uses it
     * to show the panel at once.
     */
    private void showLargePlayerNow() {
    	resetAnimationState();
    	largePlayerLayout.setY((float)0);
        largePlayerLayout.setVisibility(View.VISIBLE);
		if(playerCallback != null)
            playerCallback.setRendererVisible(true);
    	smallPlayerLayout.setVisibility(View.GONE);
        resumePolling();
    }
                                      
    /**
     * The reverse slide, from 0 down to the container height. At the end the panel is gone,
     * polling stops and onPanelHidden is sent. Unlike showSmallPlayer, it never shows the compact
     * bar.
     */
    private void collapseLargePlayer() {
        PropertyValuesHolder pvhTranslateY =
                PropertyValuesHolder.ofFloat(
                        "translationY", 0f,
                        getActivity().findViewById(R.id.main_container).getHeight());
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(largePlayerLayout, pvhTranslateY);
        AnimatorSet s = new AnimatorSet();
        s.playTogether(anim);
        s.setDuration(200);
        s.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                largePlayerLayout.setVisibility(View.GONE);
                cancelPolling();
				if(playerCallback != null) {
                    playerCallback.onPanelHidden();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        s.start();
    }

    /**
     * Used when another source holds the renderer. It zeroes and disables both bars and dims the
     * main bar and both time labels to 0.2 until updatePlayControls restores them.
     */
    private void disableSeekControls() {
  		mainSeekBar.setProgress(0);
		mainSeekBar.setEnabled(false);
  		mainSeekBar.setAlpha(alphaDim);
  		playTimeText.setAlpha(alphaDim);
  		durationText.setAlpha(alphaDim);
        secondarySeekBar.setProgress(0);
        secondarySeekBar.setEnabled(false);
  		playTimeText.setText(AppUtils.formatMinuteSecond(0));
    }

    /**
     * onCreateView reads these arguments: LARGE and SMALL set each player's starting visibility,
     * and RECREATE (always true here) together with DATA decides whether to resume or only redraw
     * the current item.
     */
    public static MusicRendererPlayerFragment2 newInstance(boolean isLarge, boolean isSmall, AudioContent item) {
    	Bundle args = new Bundle();
        args.putBoolean("LARGE", isLarge);
        args.putBoolean("SMALL", isSmall);
        args.putBoolean("RECREATE", true);
    	args.putSerializable("DATA", item);
    	MusicRendererPlayerFragment2 fragment = new MusicRendererPlayerFragment2();
    	fragment.setArguments(args);
    	return fragment;
    }

    /**
     * Variant with no item. When recreate is true, onCreateView still resumes on the selected
     * device if the manager's current source is an AudioContent.
     */
    public static MusicRendererPlayerFragment2 newInstance(boolean isLarge, boolean isSmall, boolean recreate) {
        Bundle args = new Bundle();
        args.putBoolean("LARGE", isLarge);
        args.putBoolean("SMALL", isSmall);
        args.putBoolean("RECREATE", recreate);
        MusicRendererPlayerFragment2 fragment = new MusicRendererPlayerFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Skips items with neither remote nor embedded artwork. The view is passed through a
     * WeakReference, so the request does not keep it reachable. The bitmap comes back through
     * artWorkListener, which uses it only if the view's tag still equals the item's reference id.
     */
    private void loadArtwork(AudioContent item, ImageView imageView) {
        if (!item.hasArtwork() && !item.hasEmbeddedArtwork()) {
            return;
        }
        DownloadManager.getInstance().requestArtWork(item, new WeakReference<Object>(imageView));
    }
    
    /**
     * Reports a renderer error with fixed -1 and false arguments. source must be an AudioContent
     * or null, because it is cast.
     */
    private void trackPlayback(Object source, String errorMessage, String code) {
        AnalyticsTracker.getInstance().trackRendererPlayer((AudioContent)source, -1, false, errorMessage, code);
    }

    /**
     * Always posts to the main looper, even when already on it, so the runnable runs after the
     * current message. PlaybackStatusListener uses this to schedule its show and hide runnables.
     */
    void runOnMain(Runnable runnable) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    /**
     * Builds a one-button dialog with the positive button recommended, tags it ERROR_TAG and sets
     * this fragment as its target. onDialogButton then stops playback when the button is pressed.
     * With no activity, or when detached, nothing is shown.
     */
    private void showMessageDialog(String title, String message) {
    	if(getActivity() == null)
    		return;
        if(isDetached())
            return;
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, title);
        args.putSerializable(MessageDialogFragment.messageKey, message);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.typeKey, 1);
        args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), ERROR_TAG);
    }

    /**
     * playing true shows pause on both players. The large buttons switch with INVISIBLE so the
     * layout keeps their space; the small ones use GONE. seekListener tests pause visibility to
     * choose between an absolute and a relative scrub label.
     */
    void updatePlayPauseButtons(boolean playing) {
    	if(playing) {
    		pauseButton.setVisibility(View.VISIBLE);
    		playButton.setVisibility(View.INVISIBLE);
    		smallPauseButton.setVisibility(View.VISIBLE);
    		smallPlayButton.setVisibility(View.GONE);
    	}
    	else {
    		pauseButton.setVisibility(View.INVISIBLE);
    		playButton.setVisibility(View.VISIBLE);
    		smallPauseButton.setVisibility(View.GONE);
    		smallPlayButton.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Fills both players from rendererManager.getCurrentItem(), not from any argument. position is
     * the start time in seconds, written to the time label and both seek bars. Nothing happens
     * with no activity, when detached, or with no current item. Displayed text has "%2F" replaced
     * by "/".
     */
    private void updateNowPlaying(int position) {
    	if(getActivity() == null)
    		return;
        if(isDetached())
            return;
    	
        AudioContent item = rendererManager.getCurrentItem();
        if(item == null)
            return;

		titleText.setText(item.getTitle().replace("%2F","/"));
		smallTitleText.setText(item.getTitle().replace("%2F","/"));
		String artistGenre = item.getArtistName().replace("%2F","/") + " - "
			+ item.getSource().replace("%2F","/");
		artistText.setText(artistGenre);
		smallArtistText.setText(artistGenre);
    	
	    codecInfoText.setText( QualityFormatter.formatCodecInfo(item, true) );
  		
	    // Duration comes from the first resource, so the item needs at least one
	    // ResourceInfo. Milliseconds are truncated to seconds, so 215900 ms becomes 215 s.
	    int durationMs = AppUtils.parseDurationMs(item.getItems().get(0).getDuration());
		int duration = durationMs / 1000;
	
	    playTimeText.setText(AppUtils.formatMinuteSecond(position));
	    durationText.setText(AppUtils.formatMinuteSecond(duration));
		// Both bars share the same max, so progress values can be copied between them, as
		// seekListener and PlaybackStatusListener do.
		mainSeekBar.setMax(duration);
  		mainSeekBar.setProgress(0);
        mainSeekBar.setOnSeekBarChangeListener(seekListener);
		mainSeekBar.setProgressDrawable( ContextCompat.getDrawable(getActivity(), R.drawable.rendererplayer_seekbar_grayout) );
		mainSeekBar.setThumb( ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_d) );
  		mainSeekBar.setVisibility(View.VISIBLE);
  		mainSeekBar.setEnabled(false);
        secondarySeekBar.setMax(duration);
        secondarySeekBar.setVisibility(View.VISIBLE);
        //enable buttons back
        playButton.setEnabled(false);
		pauseButton.setEnabled(false);
    	smallPlayButton.setEnabled(false);
    	smallPauseButton.setEnabled(false);
        playButton.setEnabled(true);
		pauseButton.setEnabled(true);
    	smallPlayButton.setEnabled(true);
    	smallPauseButton.setEnabled(true);
  		mainSeekBar.setEnabled(true);
  		mainSeekBar.setProgress(position);
		mainSeekBar.setThumb( ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_n) );
		mainSeekBar.setProgressDrawable( ContextCompat.getDrawable(getActivity(), R.drawable.rendererplayer_seekbar) );
  		scrubbing = false;
  		secondarySeekBar.setProgress( position );
  		secondarySeekBar.setVisibility(View.GONE);

		// Artwork is reloaded only when the reference id differs from the view's tag and the
		// artwork key also differs from the last one requested. Example: two tracks that share an
		// artwork key update the tag but keep the current image, with no new request.
		if (!item.getReferenceId().equals(albumArtView.getTag())) { 
			albumArtView.setTag( item.getReferenceId() );
			if (!item.getArtworkKey().equals(artworkKey) ) {
				artworkKey = item.getArtworkKey();
				albumArtView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tmb_music_artwork_black));
				loadArtwork(item, albumArtView);
			}
		}
    }

    private void showErrorMessage(String message) {
    	if(getActivity() == null)
    		return;
        if(isDetached())
            return;
        showMessageDialog(null, message);
    }
    
    /**
     * Shows or hides the spinner and its background together. Calls made while detached or with no
     * activity are dropped, so the overlay keeps its previous state.
     */
    final void setLoading(boolean loading) {
    	if(getActivity() == null)
    		return;
        if(isDetached())
            return;
    	int visible = loading ? View.VISIBLE : View.GONE;
    	loadingProgress.setVisibility(visible);
        loadingBackground.setVisibility(visible);
    }
	
    public boolean isSmallPlayerShown() {
		return smallPlayerLayout.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Polling is always cancelled. Only when the manager's URI is the default one does this also
	 * stop the event thread, wait for the renderer with resultCallback, disable playback and hide
	 * the compact bar. In both cases the fragment's listener shows the header and footer and hides
	 * the renderer player.
	 */
	public void stopPlayback() {
		cancelPolling();
		if(rendererManager.isCurrentUriDefault()) {
			rendererManager.stopEventThread();
			rendererManager.awaitReady(null, resultCallback);
			rendererManager.disablePlayback();
			smallPlayerLayout.setVisibility(View.GONE);
		}
		listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
		listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
		listener.setElementVisible(ViewElement.VIEW_MUSIC_RENDERER_PLAYER, false);
	}
	
	/**
	 * If the manager is already playing its current item, the new item goes to updateItem and
	 * nothing else changes. Otherwise playback starts from a one-item list at index 0. The loading
	 * overlay stays up until a status or an error clears it, and the compact bar appears if it is
	 * hidden.
	 */
	public void playTrack(AudioContent item) {
        if(rendererManager.isPlayingCurrentItem()) {
            rendererManager.updateItem(item);
        } else {
            setLoading(true);
            ArrayList<AudioContent> items = new ArrayList<>();
            items.add(item);
            rendererManager.playFromList(items, 0, playCallback);
            if (!smallPlayerLayout.isShown()) {
                showSmallPlayer();
            }
        }
	}

	/**
	 * Same choice as playTrack: while playing, the playlist is replaced; otherwise playback starts
	 * at index 0 of the given list.
	 */
	public void setPlayList(ArrayList<AudioContent> items) {
        if(rendererManager.isPlayingCurrentItem()) {
            rendererManager.replacePlaylist(items);
        } else {
            setLoading(true);
            rendererManager.playFromList(items, 0, playCallback);
            if (!smallPlayerLayout.isShown()) {
                showSmallPlayer();
            }
        }
	}

	/**
	 * Matches the shuffle and repeat buttons to the stored preferences before playback starts at
	 * index, then slides the large player in. A repeat value outside 0 to 2 leaves the repeat
	 * buttons as they were.
	 */
	public void playFrom(ArrayList<AudioContent> items, int index) {
		setLoading(true);
		if (AppPreferences.isAudioShuffle()) {
			rendererManager.nextTrack();
			shuffleOnButton.setVisibility(View.VISIBLE);
			shuffleOffButton.setVisibility(View.INVISIBLE);
		} else {
		 	rendererManager.previousTrack();
			shuffleOnButton.setVisibility(View.INVISIBLE);
			shuffleOffButton.setVisibility(View.VISIBLE);
		}
        int repeatMode = AppPreferences.getAudioRepeat();
        if(repeatMode == 0) {
            repeatAllButton.setVisibility(View.GONE);
            repeatOneButton.setVisibility(View.GONE);
            repeatOffButton.setVisibility(View.VISIBLE);
        } else if (repeatMode == 1) {
            repeatAllButton.setVisibility(View.GONE);
            repeatOneButton.setVisibility(View.VISIBLE);
            repeatOffButton.setVisibility(View.GONE);

		} else if (repeatMode == 2) {
            repeatAllButton.setVisibility(View.VISIBLE);
            repeatOneButton.setVisibility(View.GONE);
            repeatOffButton.setVisibility(View.GONE);
		}
		rendererManager.playFromList(items, index, playCallback);
		expandToLargePlayer();
	}

    /**
     * When nothing of the manager's is playing, the item starts the same way as in playTrack.
     */
    public void queueTrack(AudioContent item) {
        if(rendererManager.isPlayingCurrentItem()) {
            rendererManager.enqueueNext(item);
        } else {
            setLoading(true);
            ArrayList<AudioContent> items = new ArrayList<>();
            items.add(item);
            rendererManager.playFromList(items, 0, playCallback);
            if (!smallPlayerLayout.isShown()) {
                showSmallPlayer();
            }
        }
    }
    
    public void queueList(ArrayList<AudioContent> items) {
        if(rendererManager.isPlayingCurrentItem()) {
            rendererManager.removeFromPlaylist(items);
        } else {
            setLoading(true);
            rendererManager.playFromList(items, 0, playCallback);
            if (!smallPlayerLayout.isShown()) {
                showSmallPlayer();
            }
        }
    }

    public boolean isPlaying() {
	    return rendererManager.isConnected();
    }

    public boolean isPaused() {
	    return rendererManager.isPaused();
    }
	
	/**
	 * Replays the manager's current track on the selected device;
	 * DeviceHistory.getSelectedDevice() must not return null here.
	 */
	public void playSelectedDevice() {
    	rendererManager.playCurrentTrack(DeviceHistory.getSelectedDevice().getDeviceIdentifier(), playCallback);
	}

	/**
	 * Resumes at a given second. The value is kept in position so PlaybackStatusListener can seek
	 * there once a state-1 status arrives. The shuffle and repeat buttons come from the
	 * preferences. The large panel appears at once with the time label already at position.
	 */
	public void seekToPosition(int position) {
		setLoading(true);
		if (AppPreferences.isAudioShuffle()) {
			 shuffleOnButton.setVisibility(View.VISIBLE);
			 shuffleOffButton.setVisibility(View.INVISIBLE);
		} else {
			shuffleOnButton.setVisibility(View.INVISIBLE);
			 shuffleOffButton.setVisibility(View.VISIBLE);
		}
        int repeatMode = AppPreferences.getAudioRepeat();
        if(repeatMode == 0) {
            repeatAllButton.setVisibility(View.GONE);
            repeatOneButton.setVisibility(View.GONE);
            repeatOffButton.setVisibility(View.VISIBLE);
        } else if (repeatMode == 1) {
            repeatAllButton.setVisibility(View.GONE);
            repeatOneButton.setVisibility(View.VISIBLE);
            repeatOffButton.setVisibility(View.GONE);
        } else if (repeatMode == 2) {
            repeatAllButton.setVisibility(View.VISIBLE);
            repeatOneButton.setVisibility(View.GONE);
            repeatOffButton.setVisibility(View.GONE);
        }

        this.position = position;
    	rendererManager.resumePlayback(position, playCallback);
		updateNowPlaying(this.position);
        showLargePlayerNow();
	}
	
    /**
     * playerCallback stays null unless the activity implements PlayerCallback.
     */
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        this.activity = activity; 
        if (activity instanceof PlayerCallback) {
    	playerCallback = (PlayerCallback)activity;
         }
    }

	@Override
	public void onClick(View v) {
       switch (v.getId()) {
            case R.id.button_power: {
                if(playerCallback != null)
            		playerCallback.onPowerClick();
                break;
            }

            // The play time is parsed back from the time label. More than 3 whole seconds seeks
            // the track to 0; that means 4000 ms or more, since 3999 / 1000 is 3. A smaller value,
            // or text that fails to parse (millsec stays -1, and -1 / 1000 is 0), takes the else
            // branch: it shows loading and calls playNext.
            case R.id.chapter_back: {
            	int millsec = -1;
	            try {
	                String s = playTimeText.getText().toString();
	                millsec = AppUtils.parseDurationMs(s);
	            } catch(Exception e) {}
            	if (millsec / 1000 > 3) {
            		mainSeekBar.setProgress(0);
                    secondarySeekBar.setThumb(null);
                    secondarySeekBar.setProgress(0);
                    rendererManager.seekTo("0", null, resultCallback);
            	}
            	else {
                	setLoading(true);
            		rendererManager.playNext(deviceId, playCallback);
            	}
            	break;
            }
            
            case R.id.chapter_skip: {
            	setLoading(true);
        		rendererManager.playPrevious(deviceId, playCallback);
            	break;
            }
            
            case R.id.volume_small: 
            case R.id.volume_big: 
                break;
            
            // Acts only when the current source is an AudioContent. With the default URI it calls
            // checkRendererReady. Otherwise it replays the current item on the selected device,
            // which must exist.
            case R.id.player_play_button: {
                if(rendererManager.getCurrentSource() instanceof AudioContent) {
                    if(rendererManager.isCurrentUriDefault()) {
                        rendererManager.checkRendererReady(null, resultCallback);
                    } else {
                        setLoading(true);
                        rendererManager.playItem(rendererManager.getCurrentItem(),
                                DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false,
                                playCallback);
                    }
                }
                break;
            }
            
            case R.id.player_pause_button: {
            	rendererManager.checkPlaybackState(null, resultCallback);
                break;
            }
            
            // The gray overlay goes up before the request, and resultCallback takes it down.
            // Unlike the large play button, an AudioContent source always goes to
            // checkRendererReady whatever the URI; any other source replays the current item with
            // loading shown.
            case R.id.smallplayer_play_button:
                smallPlayGray.setVisibility(View.VISIBLE);
            {
                if(rendererManager.getCurrentSource() instanceof AudioContent) {
                    rendererManager.checkRendererReady(null, resultCallback);
                } else {
                    setLoading(true);
                    rendererManager.playItem(rendererManager.getCurrentItem(),
                            DeviceHistory.getSelectedDevice().getDeviceIdentifier(), false,
                            playCallback);
                }
                break;
            }
            
            case R.id.smallplayer_pause_button: {
                smallPauseGray.setVisibility(View.VISIBLE);
                rendererManager.checkPlaybackState(null, resultCallback);
                break;
            }
            
            case R.id.player_stop_button:
            	stopPlayback();
            	break;
            
            // The shuffle pair mirrors the stored preference: each press hides the pressed button,
            // shows the other, and stores the new value.
            case R.id.shuffle_on_btn: {
            	rendererManager.previousTrack();
				shuffleOnButton.setVisibility(View.GONE);
				shuffleOffButton.setVisibility(View.VISIBLE);
				AppPreferences.setAudioShuffle(false);
            	break;
            }
            
            case R.id.shuffle_off_btn: {
            	rendererManager.nextTrack();
				shuffleOnButton.setVisibility(View.VISIBLE);
				shuffleOffButton.setVisibility(View.GONE);
				AppPreferences.setAudioShuffle(true);
            	break;
            }
            
            // The repeat buttons cycle all (2) to one (1) to off (0) and back to all. Each press
            // shows the next button and stores its value, which PlaybackStatusListener reads when
            // a track ends.
            case R.id.repeat_all_btn: {
                repeatAllButton.setVisibility(View.GONE);
                repeatOneButton.setVisibility(View.VISIBLE);
                repeatOffButton.setVisibility(View.GONE);
                AppPreferences.setAudioRepeat(1);
                break;
            }
            
            case R.id.repeat_one_btn: {
                repeatAllButton.setVisibility(View.GONE);
                repeatOneButton.setVisibility(View.GONE);
                repeatOffButton.setVisibility(View.VISIBLE);
                AppPreferences.setAudioRepeat(0);
                break;
            }
            
            case R.id.repeat_off_btn: {
                repeatAllButton.setVisibility(View.VISIBLE);
                repeatOneButton.setVisibility(View.GONE);
                repeatOffButton.setVisibility(View.GONE);
                AppPreferences.setAudioRepeat(2);
                break;
            }

        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Inflates the landscape layout and binds views and handlers. It restores the shuffle and
	 * repeat buttons from preferences and applies the LARGE and SMALL arguments. For a RECREATE
	 * launch it either resumes the current AudioContent or only redraws the now-playing block.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_music_renderer_player_land, container, false);
        DeviceSettings deviceSettings = DeviceHistory.getSelectedDevice();
        if (deviceSettings != null) {
            deviceId = deviceSettings.getDeviceIdentifier();
        }
		
		largePlayerLayout = (RelativeLayout)view.findViewById(R.id.largeplayer_layout);
        playView = (ConstraintLayout)view.findViewById(R.id.playview);
        doneLayout = (ConstraintLayout)view.findViewById(R.id.player_done_layout);
        // Closing keeps playback only when the source is the manager's current item, meaning
        // object id and id both match, and its resource id equals the stored display device id;
        // then the player drops to the compact bar. Every other case disables playback and slides
        // the panel away. JsonParams and DownloadEntry sources are disabled explicitly; other
        // non-AudioContent sources are only collapsed.
        doneLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Object sourceObject = rendererManager.getCurrentSource();
                if(sourceObject instanceof AudioContent) {
                    AudioContent item = (AudioContent) sourceObject;
                    AudioContent current = rendererManager.getCurrentItem();
                    if(current == null || !item.getObjectId().equals(current.getObjectId()) || !item.getId().equals(current.getId())) {
                        rendererManager.disablePlayback();
                        collapseLargePlayer();
                    } else {
                        String renderer = item.getResourceId();
                        if(renderer == null || !renderer.equals(AppPreferences.getDispDeviceId())) {
                            rendererManager.disablePlayback();
                            collapseLargePlayer();
                        } else {
                            showSmallPlayer();
                        }
                    }
                } else {
                    if(sourceObject instanceof JsonParams) {
                	    Log.d("Renderer", "MOJIfParam");
                    	rendererManager.disablePlayback();
                    } else if(sourceObject instanceof DownloadEntry) {
                	    rendererManager.disablePlayback();
                    }

                    collapseLargePlayer();
                }

                if( listener != null ) {
        		    listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
        		    listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
        		}
			}
		});
        ImageView doneButton = (ImageView)doneLayout.findViewById(R.id.player_done_button);
        Drawable drawable = ContextCompat.getDrawable(ForDigaApplication.getInstance().getApplicationContext(), R.drawable.btn_cast_close);
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, ContextCompat.getColor(ForDigaApplication.getInstance().getApplicationContext(), R.color.white));
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        doneButton.setImageDrawable(drawable);
        
        
        powerButton = (ImageView)largePlayerLayout.findViewById(R.id.button_power);
        powerButton.setOnClickListener( this );
        resetAnimationState();

		castButton = (ImageView)view.findViewById(R.id.player_cast_button);
		// The button is hidden right after setup. When shown, a tap reports the current seek
		// position in seconds to onDeviceSelected.
		castButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(playerCallback != null) {
					int currentSeek = mainSeekBar.getProgress();
					playerCallback.onDeviceSelected(currentSeek);
				}
			}
		});
		castButton.setColorFilter( ContextCompat.getColor(getActivity(), R.color.menu_blue1), PorterDuff.Mode.SRC_IN );
		castButton.setVisibility(View.GONE);
		
		titleText = (TextView)playView.findViewById(R.id.title_text);
		artistText = (TextView)playView.findViewById(R.id.artist_text);
		albumArtView =(ImageView)playView.findViewById(R.id.albumart_image);

        // in landscape, place the power button left of the album art
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after layout passes, once real positions and sizes are known. Only a view
                // wider than tall counts as landscape; in portrait the listener stays registered
                // and does nothing.
                int width = view.getWidth();
                int height = view.getHeight();
                if(height < width){
                    if(powerButton != null  && albumArtView != null) {
                        // Puts the power button's right edge at the album art's left edge.
                        // Example: art at x 300 and a 48 px button give a translation of 252. The
                        // listener then removes itself, so the shift happens once.
                        powerButton.setTranslationX( (albumArtView.getX() - (float) powerButton.getWidth()));
                        albumArtView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                    }
                }
            }
        };

        albumArtView.getViewTreeObserver().addOnGlobalLayoutListener( layoutListener );

		loadingProgress = (ProgressBar)playView.findViewById(R.id.player_loading_progress);
		loadingProgress.setVisibility(View.GONE);
		messageText = (TextView)playView.findViewById(R.id.player_progress_message);
		messageText.setVisibility(View.GONE);
		
		contentSourceIcon = (ImageView )playView.findViewById(R.id.player_content_source);
		contentSourceIcon.setVisibility(View.GONE);
		
		secondarySeekBar = (SeekBar)playView.findViewById(R.id.player_seekbar_secondary);
		secondarySeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_n));
		secondarySeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.rendererplayer_seekbar));
		mainSeekBar = (ScrubSeekBar)playView.findViewById(R.id.player_seekbar);
		mainSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_cast_ply_d));
		mainSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.rendererplayer_seekbar));
		playTimeText = (TextView)playView.findViewById(R.id.play_time_code);
		durationText = (TextView)playView.findViewById(R.id.music_duration);
		chapterBackButton = (ImageView)playView.findViewById(R.id.chapter_back);
		chapterBackButton.setOnClickListener(this);
		
		pauseButton = (ImageView)playView.findViewById(R.id.player_pause_button);
		pauseButton.setOnClickListener(this);
		playButton = (ImageView)playView.findViewById(R.id.player_play_button);
		playButton.setOnClickListener(this);
		
		stopButton = (ImageView)playView.findViewById(R.id.player_stop_button);
		stopButton.setVisibility(View.VISIBLE);
		stopButton.setOnClickListener(this);
		
		chapterSkipButton = (ImageView)playView.findViewById(R.id.chapter_skip);
		chapterSkipButton.setOnClickListener(this);
		
		volumeSmallButton = (ImageView)playView.findViewById(R.id.volume_small);
		volumeSmallButton.setOnClickListener( this );
        volumeBigButton = (ImageView)playView.findViewById(R.id.volume_big);
        volumeBigButton.setOnClickListener( this );
        volumeBar = (SeekBar)playView.findViewById(R.id.player_volumebar);
        // Every progress change is sent to the renderer as a string level. fromUser is not
        // checked, so values set from code are sent as well.
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                rendererManager.setVolumeLevel(String.valueOf(progress), null, null);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
		
		shuffleOnButton = (ImageView)playView.findViewById(R.id.shuffle_on_btn);
		shuffleOnButton.setOnClickListener(this);
		shuffleOffButton = (ImageView)playView.findViewById(R.id.shuffle_off_btn);
		shuffleOffButton.setOnClickListener(this);
		if (AppPreferences.isAudioShuffle()) {
			shuffleOnButton.setVisibility(View.VISIBLE);
			shuffleOffButton.setVisibility(View.GONE);
		} else {
			shuffleOnButton.setVisibility(View.GONE);
			shuffleOffButton.setVisibility(View.VISIBLE);
		}
		repeatAllButton = (ImageView)playView.findViewById(R.id.repeat_all_btn);
		repeatAllButton.setOnClickListener(this);
		repeatOneButton = (ImageView)playView.findViewById(R.id.repeat_one_btn);
		repeatOneButton.setOnClickListener(this);
		repeatOffButton = (ImageView)playView.findViewById(R.id.repeat_off_btn);
		repeatOffButton.setOnClickListener(this);
		
		codecLayout = (LinearLayout)playView.findViewById(R.id.codec_select_layout);
		codecLayout.findViewById( R.id.codec_select_img ).setVisibility( View.GONE );
        codecInfoText = (TextView)playView.findViewById(R.id.player_codec_info);
        scrubTimeText = (TextView)playView.findViewById(R.id.scrub_time);
        
        // Same mapping as playFrom: 0 off, 1 one, 2 all.
        int repeatMode = AppPreferences.getAudioRepeat();
        if(repeatMode == 0) {
            repeatAllButton.setVisibility(View.GONE);
            repeatOneButton.setVisibility(View.GONE);
            repeatOffButton.setVisibility(View.VISIBLE);
        } else if (repeatMode == 1) {
            repeatAllButton.setVisibility(View.GONE);
            repeatOneButton.setVisibility(View.VISIBLE);
            repeatOffButton.setVisibility(View.GONE);

		} else if (repeatMode == 2) {
            repeatAllButton.setVisibility(View.VISIBLE);
            repeatOneButton.setVisibility(View.GONE);
            repeatOffButton.setVisibility(View.GONE);
		}

    	smallPlayerLayout = (LinearLayout)view.findViewById(R.id.smallplayer_layout);
        smallPlayerLayout.setBackgroundColor( ContextCompat.getColor(getActivity(), R.color.cast_mode_background_color) );
        smallPlayerView = view.findViewById(R.id.smallplayer);
        smallPlayerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandToLargePlayer();
				listener.setElementVisible(ViewElement.VIEW_MAIN_HEADER_LAYOUT, false);
			    listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
			}
		});

        
		smallPlayButton = (ImageView)view.findViewById(R.id.smallplayer_play_button);
		smallPlayButton.setOnClickListener(this);
		smallPauseButton = (ImageView)view.findViewById(R.id.smallplayer_pause_button);
		smallPauseButton.setOnClickListener(this);
		smallPlayGray = (FrameLayout)view.findViewById(R.id.smallplayer_play_button_gray);
		smallPauseGray = (FrameLayout)view.findViewById(R.id.smallplayer_pause_button_gray);
    	
		smallTitleText = (TextView)view.findViewById(R.id.smallplayer_title_text);
		smallArtistText = (TextView)view.findViewById(R.id.smallplayer_artist_text);
        
        // Tablets follow the user's rotation; other devices are locked to portrait when this view
        // is created.
        if (((ForDigaApplication)getActivity().getApplication()).isTablet()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        
		// The adapter reads the manager's playlist on each bind, so playlistListener only has to
		// call notifyDataSetChanged.
		playlistView = (RecyclerView)view.findViewById(R.id.playlist);
        LinearLayoutManager playlistLayoutManager = new LinearLayoutManager(activity);
        playlistAdapter = new PlaylistAdapter(activity);
        playlistView.setHasFixedSize(false);
        playlistView.setLayoutManager(playlistLayoutManager);
        playlistView.setAdapter(playlistAdapter);

        boolean largeIsVisible = false;
        boolean smallIsVisible = false;

        // Without arguments, both players start hidden.
        Bundle data = getArguments();
        if(data != null) {
			largeIsVisible = data.getBoolean("LARGE");
	        smallIsVisible = data.getBoolean("SMALL");
	    }
		largePlayerLayout.setVisibility( largeIsVisible ? View.VISIBLE : View.GONE);
		smallPlayerLayout.setVisibility( smallIsVisible ? View.VISIBLE : View.GONE);

		loadingBackground = (FrameLayout)view.findViewById( R.id.loading_renderer_background );
		
		rendererManager = RendererManager.getInstance();
		rendererManager.addPlaylistListener(playlistListener);
		
        // RECREATE resumes the manager's current AudioContent on the selected device. Otherwise a
        // DATA item only triggers updateNowPlaying, which draws the manager's current item rather
        // than DATA.
        if (data != null && (data.getBoolean("RECREATE"))) {
            Object source = rendererManager.getCurrentSource();
            if(source instanceof AudioContent) {
                playSelectedDevice();
            } else if(data.getSerializable("DATA") instanceof AudioContent) {
                updateNowPlaying(0);
            }
        }
        
        // Polling started here is cancelled and resumed as the large panel hides and shows, and
        // reset in onDestroyView.
        startPolling(getClass().getSimpleName());
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		resetPolling();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
    /**
     * Registers the renderer and artwork listeners, then redraws the progress. During a transition
     * it zeroes the progress and shows the loading overlay. When the manager is not playing its
     * current item, it zeroes the progress and shows play. In any other case the next status
     * update fills it in.
     */
    @Override 
    public void onStart() {
        super.onStart();

		DownloadManager.getInstance().addArtWorkListener(artWorkListener);
		rendererManager.setStateCallback(stateCallback);
		rendererManager.addStatusListener(statusListener);
        rendererManager.addReleaseListener(releaseListener);
        rendererManager.addPlaylistListener(playlistListener);
        rendererManager.addPositionListener(positionListener);

        if(rendererManager.isTransitioning()) {
            mainSeekBar.setProgress(0);
            secondarySeekBar.setProgress(0);
            playTimeText.setText(AppUtils.formatMinuteSecond(0));
            setLoading(true);
        } else if(!rendererManager.isPlayingCurrentItem()) {
            mainSeekBar.setProgress(0);
            secondarySeekBar.setProgress(0);
            playTimeText.setText(AppUtils.formatMinuteSecond(0));
            updatePlayPauseButtons(false);
        }
    }
    
    /**
     * Removes the listeners that onStart added, so renderer and artwork callbacks stop reaching
     * the views while the fragment is stopped.
     */
    @Override
    public void onStop() {
    	super.onStop();
		DownloadManager.getInstance().removeArtWorkListener(artWorkListener);
    	rendererManager.setStateCallback((RendererManager.StateCallback)null);
    	rendererManager.removeStatusListener(statusListener);
        rendererManager.removeReleaseListener(releaseListener);
        rendererManager.removePlaylistListener(playlistListener);
        rendererManager.removePositionListener(positionListener);
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Slides the large panel down out of the container. The compact bar appears at the start only
     * while the manager's URI is the default one, so when another source holds the renderer
     * neither player is left showing. At the end the panel is gone, polling stops and
     * setRendererVisible(false) is sent.
     */
    public void showSmallPlayer() {
        PropertyValuesHolder pvhTranslateY =
                PropertyValuesHolder.ofFloat(
                        "translationY", 0f,
                        getActivity().findViewById(R.id.main_container).getHeight());
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(largePlayerLayout, pvhTranslateY);
        AnimatorSet s = new AnimatorSet();
        s.playTogether(anim);
        s.setDuration(200);
        s.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if(rendererManager.isCurrentUriDefault())
                    smallPlayerLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                largePlayerLayout.setVisibility(View.GONE);
                cancelPolling();
                if(playerCallback != null)
                    playerCallback.setRendererVisible(false);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        s.start();
    }

    /**
     * Hides both players at once, with no animation, polling change or callback.
     */
    public void onHide() {
        largePlayerLayout.setVisibility(View.GONE);
        smallPlayerLayout.setVisibility(View.GONE);
    }

    public boolean isLargePlayerShown() {
        return largePlayerLayout.getVisibility() == View.VISIBLE;
    }

	/**
	 * Matches the result to its view: the weak reference must still hold an ImageView whose tag
	 * equals the item's reference id. That check also keeps a recycled playlist row from showing
	 * another item's art. The bitmap is read from the memory cache under objectId + "_" +
	 * referenceId in the "artwork" group, and nothing changes on a cache miss.
	 */
	private DownloadManager.ArtWorkListener artWorkListener = new DownloadManager.ArtWorkListener() {

		@Override
		public void onArtWorkReady(AudioContent item, WeakReference reference) {
			if(isDetached())
                return;
			if(getActivity() == null)
				return;
			runOnMain(new Runnable() {

				@Override
				public void run() {
					if(item == null && reference == null)
						return;
	
					Object obj = reference.get();
					if(obj == null)
						return;
					
					if (obj instanceof ImageView)  {
						ImageView artworkView = (ImageView)obj;
						Bitmap bitmap = ImageCache.getInstance().getFromMemoryCache(
								item.getObjectId()+"_"+item.getReferenceId(), "artwork");
		                if(bitmap != null) {
                        	if(isDetached())
	                            return;
                            if(getActivity() == null)
                             	return;
                            String tag = (String)artworkView.getTag();
                            if(item.getReferenceId().equals(tag))
                            	artworkView.setImageBitmap(bitmap);
		                }
					}
				}
			});
		}
	};

	private Fragment fragment = this;
	
	/**
	 * Row 0 is a header and the rows after it are playlist entries. The count is therefore the
	 * playlist size plus one, and adapter position p shows playlist index p - 1. Example: position
	 * 3 binds getPlaybackItem(2). An empty playlist shows only the header.
	 */
	private class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private LayoutInflater inflater = null;

	    public PlaylistAdapter(Context context) {
	        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    @Override
	    public int getItemCount() {
	        return rendererManager.getPlaylist().size() + 1;
	    }
	    
	    @Override
	    public int getItemViewType(int position) {
	        if(position == 0) { // header
	            return 0;
	        } else {
	            return 1;
	        }
	    }
	    
	    @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
	        if(viewType == 0) { // header
                final View playlistView = inflater.inflate(R.layout.layout_music_player_playlist_land,
                        parent, false);
                PlaylistHeaderViewHolder playlistHeaderViewHolder = new PlaylistHeaderViewHolder(playlistView);
                View borderView = playlistView.findViewById(R.id.playlist_border);
				borderView.setVisibility(View.VISIBLE);
				return playlistHeaderViewHolder;
	        } else if(viewType == 1) {
	            final View musicQueueView = inflater.inflate(R.layout.musiclist_playqueuelist_cell_renderer,
	                    parent, false);
                PlaylistItemViewHolder playlistItemView = new PlaylistItemViewHolder(musicQueueView);
                return playlistItemView;
	        }
	        return null;
	    }
	    
	    @Override
	    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	        int type = getItemViewType(position);
	        
	        if(type == 0) {
	        	((PlaylistHeaderViewHolder)holder).itemView.setBackgroundColor(ContextCompat.getColor(
	        			ForDigaApplication.getInstance(), android.R.color.transparent));
	            return;
	        }

	        if(type == 1) {
	        	PlaylistItemViewHolder playlistItemViewHolder = (PlaylistItemViewHolder)holder;
                final int playlistIndex = position - 1;
                // If getPlaybackItem returns null, the row is not rebound and keeps whatever it
                // showed before.
                final AudioContent item = rendererManager.getPlaybackItem(playlistIndex);
		        if (item != null) {
		        	playlistItemViewHolder.mainLayout.setOnClickListener( new View.OnClickListener()
		            {
		                @Override
		                public void onClick(View v)
		                {
	                		rendererManager.playIndex(playlistIndex, deviceId, playCallback);
		                }
		            });
					playlistItemViewHolder.artworkView.setVisibility(View.VISIBLE);
					playlistItemViewHolder.artworkView.setTag( item.getReferenceId() );
	                // Cached artwork shows at once. Otherwise a placeholder shows and loadArtwork
	                // is called; the tag is set first so artWorkListener can match the row.
	                Bitmap artwork = ImageCache.getInstance().getFromMemoryCache(item.getObjectId()
	                        + "_" + item.getReferenceId(), "artwork");
	                if(artwork != null) {
	                    playlistItemViewHolder.artworkView.setImageBitmap(artwork);
	                } else {
	                    playlistItemViewHolder.artworkView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tmb_music_artwork_black));
						if (item.hasArtwork() || item.hasEmbeddedArtwork()) {		
							loadArtwork(item, playlistItemViewHolder.artworkView);
						}
	                }
                    String line2 = item.getArtistName().replace("%2F","/") + " / " + item.getSource().replace("%2F","/");
                    playlistItemViewHolder.artistView.setText(line2);
                    playlistItemViewHolder.titleView.setText(item.getTitle());
                    playlistItemViewHolder.titleView.setTextColor(Color.WHITE);
                    // Only one submenu is open at a time: any previous one is dismissed before the
                    // new dialog is built with the item and its playlist index.
                    playlistItemViewHolder.submenuButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (submenuDialog != null) {
								submenuDialog.dismiss();
								submenuDialog = null;
							}
							
							submenuDialog = new SubmenuDialogFragment();
							Bundle data = new Bundle();
							data.putSerializable("submenu", item);
							data.putInt("position", playlistIndex);
							submenuDialog.setArguments(data);
							submenuDialog.setOwner(self);
							submenuDialog.show(getFragmentManager(), null);
						}
                    	
                    });
		        }
	        }
	        
	    }
	}
	
	private class PlaylistHeaderViewHolder extends RecyclerView.ViewHolder {
	    public PlaylistHeaderViewHolder(View v) {
	        super(v);
	    }
	}

	private class PlaylistItemViewHolder extends RecyclerView.ViewHolder {
	    public LinearLayout mainLayout;
		public ImageView artworkView;
	    public TextView titleView;
	    public TextView artistView;
	    public ImageView submenuButton;
	    
	    public PlaylistItemViewHolder(View v) {
	        super(v);
	        mainLayout = (LinearLayout)v.findViewById(R.id.main_layout);
			artworkView = (ImageView)v.findViewById(R.id.albumart_image);
	        titleView = (TextView)v.findViewById(R.id.title_text);
	        artistView = (TextView)v.findViewById(R.id.artist_text);
	        submenuButton = (ImageView)v.findViewById(R.id.submenu);
	    }
	}

    /**
     * Bottom-aligned, full-width menu for one playlist entry; its only action is removing that
     * entry. The owner is held weakly and set only by setOwner, not saved in arguments, so only an
     * instance created by the adapter has one.
     */
    public static class SubmenuDialogFragment extends DialogFragment {
    	private WeakReference<MusicRendererPlayerFragment2> ownerRef = null;
    	AudioContent item;
    	int position;

    	public void setOwner(MusicRendererPlayerFragment2 owner) {
    		ownerRef = new WeakReference<MusicRendererPlayerFragment2>(owner);
    	}
    	
    	@Override
    	public void onActivityCreated(Bundle savedInstanceState) {
    	  super.onActivityCreated(savedInstanceState);
    	  Dialog d = getDialog();
    	  // Widens the dialog window to the full screen width after the dialog exists, which is
    	  // the earliest point where getDialog() returns it here.
    	  WindowManager.LayoutParams params = d.getWindow().getAttributes();
    	  params.width = WindowManager.LayoutParams.MATCH_PARENT;
    	  d.getWindow().setAttributes(params);
    	}
    	
    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		// A dialog that the system recreates (rotation, process restore) has no owner, so it
    		// closes.
    		if (ownerRef == null) {
    			dismissAllowingStateLoss();
    			return;
    		}
    		
    		item = (AudioContent)getArguments().getSerializable("submenu");
    		position = getArguments().getInt("position");

    		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_SubMenuDialog);
    	}

    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		View view = inflater.inflate(R.layout.dialog_music_submenu, container, false);

    		ImageView thumbnail = (ImageView)view.findViewById(R.id.submenu_thumbnail);
			thumbnail.setTag( item.getReferenceId() );
			Bitmap bitmap = ImageCache.getInstance().getFromMemoryCache(
					item.getObjectId()+"_"+item.getReferenceId(), "artwork");
			 if(bitmap != null)
				 thumbnail.setImageBitmap(bitmap);
			 else { 
				 if(item.hasArtwork() || item.hasEmbeddedArtwork()) {
					 // Loading goes through the owner, so the thumbnail is filled by the owner's
					 // artWorkListener once the tag set above matches.
					 ownerRef.get().loadArtwork( item, thumbnail );
				 }
				 else
					 thumbnail.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tmb_music_artwork_black));
			 }
    		
    		TextView title = (TextView)view.findViewById(R.id.submenu_Title);
    		TextView album = (TextView)view.findViewById(R.id.submenu_Album);
    		String albumLine = "";
    		// For a container, the title line is hidden and the album line shows the title;
    		// otherwise the album line shows the source.
    		if(!item.isContainer()) {
    			title.setVisibility( View.VISIBLE );
    			title.setText( item.getTitle() );
    			albumLine = item.getSource().replace("%2F","/");
    		} else {
    			title.setVisibility( View.GONE );
    			albumLine = item.getTitle();
    		}
    		album.setText( albumLine );
    		TextView artist = (TextView)view.findViewById(R.id.submenu_Artist);
    		artist.setText( item.getArtistName().replace("%2F","/") );

    		TextView removePlayqueue = (TextView)view.findViewById( R.id.submenu_remove_playqueue );
    		removePlayqueue.setBackgroundResource( R.drawable.dialog_submenu_background_bottom );
    		removePlayqueue.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Removes by the playlist index captured at bind time. It then dismisses
    				// through the owner's submenuDialog field, which holds this dialog when the
    				// adapter opened it.
    				ownerRef.get().rendererManager.removePlaylistItem(position);
    				ownerRef.get().submenuDialog.dismiss();
    			}
    		});
    		
    		// The other actions in the shared submenu layout are hidden.
    		view.findViewById( R.id.submenu_play_next ).setVisibility( View.GONE );
    		view.findViewById( R.id.submenu_play_later ).setVisibility( View.GONE );
    		view.findViewById( R.id.submenu_add_playlist ).setVisibility( View.GONE );

    		TextView cancel = (TextView)view.findViewById( R.id.submenu_cancel );
    		cancel.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				ownerRef.get().submenuDialog.dismiss();
    			}
    		});
    		
    		getDialog().getWindow().setGravity(Gravity.BOTTOM);
    		
    		return view;
    	}
    }

    /**
     * Neutral and negative only dismiss. Positive dismisses first, then acts by tag: PLAY_TAG
     * stores the mobile-streaming preference and reports feature flags, DOWNLOAD_TAG does nothing,
     * and ERROR_TAG stops playback.
     */
    @Override
    public void onDialogButton(String tag, Dialog dialog, int button, Object action) {
        switch(button) {
            case Dialog.BUTTON_NEUTRAL:
            case Dialog.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
            case Dialog.BUTTON_POSITIVE:
                dialog.dismiss();
                if(tag.equals(PLAY_TAG)) {
                	AppPreferences.setAudioStreamingMobile(true);
                	AnalyticsTracker.getInstance().trackFeatureFlags();
                } else if (tag.equals(DOWNLOAD_TAG)) {
                } else if (tag.equals(ERROR_TAG)) {
					stopPlayback();
                }
                break;
        }
    }
}
