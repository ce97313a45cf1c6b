/*
 * Plays a stream produced by the DLNA manager's P2P server through a PlaybackController2 HLS
 * session. setDataSource creates the P2P player and stores the stream URL it builds. prepareAsync
 * then creates the session on the main thread and starts a thread that waits for the P2P side
 * before attaching the surface and preparing paused. Session callbacks come back through
 * onStateChanged, where state 2 reports prepared, 4 reports completion and 3 counts as playing.
 * Once stop sets stopped, it is never cleared, and all instances share one static lock.
 */
package com.zennolor.ap.hebd.ford.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpManager;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpPlaybackInfo;
import com.zennolor.ap.hebd.ford.download.DownloadRecord;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.RecordInfoParser;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

public class StreamingPlayer extends DlnaMediaPlayer implements PlaybackController2.PlaybackListener {
    private static final String	TAG					= "l";
    /**
     * Static, so these calls are serialized across every instance of this class, not just within
     * one.
     */
    private static final Object	lock				= new Object();
    private StreamingPlayer	self				= this;
    private Context				context				= null;
    private String				sourceUrl			= null;
    /**
     * The offset given by the last seekTo; getCurrentPosition adds the session's own position to
     * it.
     */
    private int					position			= 0;
    private int					videoWidth			= 0;
    private int					videoHeight			= 0;
    private PlaybackController2	session				= null;
    private boolean				surfaceLost			= false;
    
    private OnPreparedListener	preparedListener	= null;
    private OnCompletionListener	completionListener	= null;
    private OnErrorListener		errorListener		= null;
    
    private SurfaceHolder		surfaceHolder		= null;
    
    /**
     * The last playback state reported by the session; it stays 1 until the first callback.
     */
    private int					state				= 1;
    private boolean				stopped				= false;
    
    /**
     * Records that openSession succeeded, so release closes that DTCP session and does so only
     * once.
     */
    private boolean				tunerRegistered		= false;

    private DownloadTaskManager downloadManager = null;
    private DownloadRecord downloadInfo = null;

    /**
     * A new main-looper Handler is made on each call; the callback runs later on the main thread,
     * never before this returns.
     */
    private void runOnMain(final Runnable callback) {
        (new Handler(Looper.getMainLooper())).post(callback);
    }
    
	@Override
	public int getPosition() {
		return position;
	}

	/**
	 * Opens only when useCredential is true and otherwise returns 0 without registering; a
	 * negative result also leaves tunerRegistered false.
	 */
	@Override
	public int openSession(boolean useCredential, String jSessionId, String cookie) {
		int result = 0;
        if (useCredential) {
    		result = dlnaManager.openP2pDtcp(jSessionId, cookie);
    		if (result >= 0) {
    			tunerRegistered = true;
    		}
        }
		return result;
	}

	@Override
	public RecordInfoParser getRecordingInfo(String contentSource, String pid) {
		// Returns null only when both arguments are null; either one alone may be null.
		if ((contentSource == null) && (pid == null)) {
		    return null;
		}
        String jSessionId = ForDigaApplication.getInstance().getSessionId();
        String baseUrl = DeviceHistory.getSelectedDevice().dlnaDevice.getPath();
        String port = DeviceHistory.getSelectedDevice().dlnaDevice.getPort();
        if ((jSessionId == null) || (baseUrl == null) || (port == null)) {
            return null;
        }
        String contentBaseUrl = "http://"+jSessionId+":"+port+baseUrl;
		return DmpManager.getInstance().getUriMetaData(contentBaseUrl, contentSource, pid);
	}
	
	@Override
	public ArrayList<Integer> getTrackIds(String xmlInput) {
		return dlnaManager.loadChapterTimes(xmlInput);
	}
	
	@Override
	public void onPlaybackSpeedChanged(float speed) {
	    if (renderListener != null) {
	        renderListener.onSpeedChanged(speed);
	    }
	}

	/**
	 * Stores the size so getVideoWidth and getVideoHeight can answer without the session, then
	 * forwards it.
	 */
	@Override
	public void onVideoSizeChanged2(int width, int height, int unappliedRotationDegrees, float scaleFactor) {
		videoWidth = width;
		videoHeight = height;
		if (renderListener != null) {
	        renderListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, scaleFactor);
	    }
	    
	}
	
	/**
	 * Moves within the current session by a time offset; unlike seekTo, it neither changes
	 * position nor asks the P2P server to seek, and it has no effect before prepareAsync has
	 * created a session.
	 */
	@Override
	public void seekTo2(long timeOffset) {
		synchronized (lock) {
			if (session != null) {
				session.seekTo(timeOffset);
			}
		}
	}
	
	/**
	 * A non-zero downloadId is used as a download record key; zero means there is no record.
	 */
	@Override
	public void init2(Context context, int downloadId) {
		super.init2(context, downloadId);
		this.context = context;
	    downloadManager = DownloadTaskManager.getInstance();
		if (downloadId != 0) {
	        downloadInfo = downloadManager.getDownloadRecord(downloadId);
	    } else {
	        downloadInfo = null;
	    }
	}
	
	/**
	 * Any session exception reaches the error listener as MEDIA_ERROR_UNKNOWN with extra 0.
	 */
	@Override
	public void onError(Exception ex) {
		Logger.log(TAG, "onError "+ex);
		synchronized (lock) {
			if (errorListener != null) {
				errorListener.onError(self, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}
	
	/**
	 * "temp" content updates the WAL resume point with the current time, sends a category request
	 * and stops there. Other content sets the resume point, then sends the DMP command only when the
	 * device has "MC_RP" and all address parts are present.
	 */
	@Override
	public void configure(String uri, String pid, JsonParams resource, ContentInfo contentInfo) {
        if ("temp".equals(contentInfo.contMngType)) {
            if (downloadInfo != null) {
                // The value parsed from pid is stored as the duration together with the current
                // time.
                int duration = AppUtils.parseDurationMs(pid);
                long now = AppUtils.getNowMillis();
                downloadManager.updateWalResumePoint(downloadInfo.id, duration, now);
            }
            RequestManager.getInstance().sendViewingLog(pid, contentInfo, resource);
            return;
        }
        if (downloadInfo != null) {
            int duration = AppUtils.parseDurationMs(pid);
            downloadManager.setResumePoint(downloadInfo.id, duration);
        }
        
        // Without MC_RP only the local resume point is set.
        if (!DeviceHistory.getSelectedDevice().dlnaDevice.hasCapability("MC_RP")) {
            return;
        }
        String sessionId = ForDigaApplication.getInstance().getSessionId();
        String baseUrl = DeviceHistory.getSelectedDevice().dlnaDevice.getPath();
        String port = DeviceHistory.getSelectedDevice().dlnaDevice.getPort();
        if ((sessionId != null) && (baseUrl != null)) {
            if (port == null) {
                return;
            }
            String dmgAddress = "http://"+sessionId+":"+port+baseUrl;
            DlnaManager.getInstance().updateDmpResumePoint(dmgAddress, uri, pid);
        }
	}

	/**
	 * Ignored after stop. States other than 2 and 4 are only stored, which is how isPlaying comes
	 * to report state 3.
	 */
	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
		if (stopped) {
			return;
		}
		this.state = playbackState;
		if (state == 2) {
			synchronized (lock) {
				if (preparedListener != null) {
					preparedListener.onPrepared(self);
				}
			}
			return;
		}
		if (state == 4) {
			synchronized (lock) {
				if (completionListener != null) {
					completionListener.onCompletion(self);
				}
			}
			return;
		}
	}
    
	@Override
	public float getSpeed() {
		return session != null ? session.getSpeed() : 1f;
	}

	/**
	 * Reads the DMP resume point and returns it as whole seconds in a string, for example "90" for
	 * 90500 ms; returns null when the device lacks MC_RP or has no path or port.
	 */
	@Override
	public String getRemoteInfo(String pid) {
        DeviceSettings settings = DeviceHistory.getSelectedDevice();
        if (settings.dlnaDevice.hasCapability("MC_RP")) {
            String sessionId = app.getSessionId();
       	    String baseUrl = settings.dlnaDevice.getPath();
       	    String port = settings.dlnaDevice.getPort();
            if ((baseUrl != null) && (port != null)) {
                String dmgAddress = "http://"+sessionId+":"+port+baseUrl;
                String xml = DlnaManager.getInstance().getDmpResumePoint(dmgAddress, pid);
                return String.valueOf(AppUtils.parseDurationMs(xml)/1000);
            }
        }
        return null;
	}

	@Override
	public void setSpeed(float playbackSpeed) {
		if (session != null) {
			session.setPlaybackSpeed(playbackSpeed);
		}
	}

	/**
	 * With a seek base of 60000 and a session position of 1500 the result is 61500; it is 0 while
	 * there is no session.
	 */
	@Override
	public int getCurrentPosition() {
	    synchronized (lock) {
    		int result = 0;
    		if (session != null) {
    			result = position + (int)session.getPosition();
    		}
    		return result;
	    }
	}

	@Override
	public int getVideoHeight() {
		return videoHeight;
	}

	@Override
	public int getVideoWidth() {
		return videoWidth;
	}

	@Override
	public boolean isPlaying() {
		return state == 3;
	}

	/**
	 * Pauses both the session and the P2P server; start reverses both.
	 */
	@Override
	public void pause() {
		synchronized (lock) {
			if (session != null) {
				session.setPlayWhenReady(false);
			}
			dlnaManager.pauseP2p();
		}
	}

	/**
	 * Does nothing if setDataSource failed, because sourceUrl then stays null.
	 */
	@Override
	public void prepareAsync() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
			    if (stopped) {
			    	return;
			    }
			    synchronized (lock) {
				    if (sourceUrl != null) {
				    	session = new PlaybackController2(context, PlaybackController2.HLS_STREAM_TYPE);
		                session.addListener(self);
				        session.setUri(sourceUrl);
						(new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// wait until the media server is running before preparing
									while (!dlnaManager.isP2pPrepared()) {
										// Checks every 100 ms and gives up as soon as stop is
										// called; an interrupt ends the wait and preparation goes
										// ahead.
										Thread.sleep(100);
										if (stopped) {
											return;
										}
									}
								} catch (Exception ex) {
								}
								synchronized (lock) {
									if (stopped) {
										return;
									}
							        // Uses whatever holder is set at this moment, so a setDisplay
							        // call made during the wait is honoured.
							        if (surfaceHolder != null) {
							        	session.setVideoSurface(surfaceHolder.getSurface());
							        } else {
							        	session.setVideoSurface((Surface)null);
							        }
							        session.prepare();
							        // The session is prepared paused, so start must be called to
							        // begin playback.
							        session.setPlayWhenReady(false);
							    }
							}
						})).start();
				    }
				}
			}
		});
	}

	/**
	 * Restarts the media server and drops the source. The tuner state call happens only if
	 * openSession registered.
	 */
	@Override
	public void release() {
        // Leaves the session alone; stop is what releases it, which is why restartAt calls stop
        // before release.
        synchronized (lock) {
            dlnaManager.releaseP2p();
            dlnaManager.destroyP2pPlayer();
            sourceUrl = null;
            
            if (tunerRegistered) {
            	dlnaManager.closeP2pDtcp();
            	tunerRegistered = false;
            }
        }
	}

	/**
	 * Has no effect for this player.
	 */
	@Override
	public void reset() {
	}

	/**
	 * The base position is stored before the server seeks, so getCurrentPosition reflects the new
	 * offset.
	 */
	@Override
	public void seekTo(int position) {
		synchronized (lock) {
			this.position = position;
			dlnaManager.seekP2p(position);
		}
	}

	@Override
	public void setDataSource(String url) {
		synchronized (lock) {
            if (stopped) {
                return;
            }
            dlnaManager.createP2pPlayer();
            String value = dlnaManager.buildP2pStreamUrl(url);
            // On failure the error code and result are sent as a type-1 DmpPlaybackInfo through
            // dispatchItem, and sourceUrl is left unset so prepareAsync will not start a session.
            if (value == null) {
                int count = dlnaManager.getP2pErrorCode();
                int state = dlnaManager.getP2pErrorResult();
                DmpPlaybackInfo info = new DmpPlaybackInfo();
                info.setType(1);
                info.setCount(count);
                info.setState(state);
                dispatchItem(info);
                return;
            }
            sourceUrl = value;
		}
	}

	@Override
	public void setDisplay(SurfaceHolder holder) {
		synchronized (lock) {
		    surfaceHolder = holder;
	        if (surfaceHolder == null) {
	        	surfaceLost = true;
	        } else {
	        	surfaceLost = false;
	        }
	        // Applied at once if a session exists; otherwise the prepare thread picks up the
	        // stored holder later.
	        if (session != null) {
                if (surfaceHolder != null) {
                    session.setVideoSurface(surfaceHolder.getSurface());
                } else {
                    session.setVideoSurface((Surface)null);
                }
	        }
		}
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	@Override
	public void start() {
		synchronized (lock) {
			if (session != null) {
				session.setPlayWhenReady(true);
			}
			dlnaManager.resumeP2p();
		}
	}

	@Override
	public void stop() {
	    // Set before taking the lock, so the prepare thread, which polls without holding it, sees
	    // the flag at its next check even while this call waits for the lock.
	    stopped = true;
		synchronized (lock) {
		    dlnaManager.stopP2p();
		    if (session != null) {
		        session.release();
		    }
		}
	}
	
}
