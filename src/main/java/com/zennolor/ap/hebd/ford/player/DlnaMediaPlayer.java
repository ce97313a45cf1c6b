/*
 * Base MediaPlayer that also listens for DlnaManager events and passes them to optional
 * single-slot listeners. init2 stores the context and application, fetches the DlnaManager
 * singleton and registers this player. release unregisters it again. Incoming connection states
 * are split by type and state bits into item, event and file-data callbacks. The remote rate,
 * position, speed, session, track and recording methods are fixed defaults or no-ops in this base
 * class.
 */
package com.zennolor.ap.hebd.ford.player;

import android.content.Context;
import android.media.MediaPlayer;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.dlna.ConnectionState;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpFileInfo;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpPlaybackInfo;
import com.zennolor.ap.hebd.ford.model.RecordInfoParser;

import java.util.ArrayList;

public class DlnaMediaPlayer extends MediaPlayer implements DlnaManager.DlnaEventListener {


    public interface ItemListener {
        void onItem(DmpPlaybackInfo dmp);
    }

    public interface DataListener {
        void onData(DmpFileInfo file);
    }

    public interface EventListener2 {
        void onEvent(DmpPlaybackInfo dmp);
    }

    public interface RenderListener {
        void onSpeedChanged(float rate);
        void onVideoSizeChanged(int width, int height, int i, float ratio);
    }

    protected Context context = null;
    protected ForDigaApplication app = null;
    protected DlnaManager dlnaManager = null;

    @Override
    public void onDlnaEvent(int event, ConnectionState state) {
        // Routing by state bits. With 0x80 set, only exactly 0x81 reaches dispatchEvent, so 0x82
        // is dropped. A value without that bit, such as 0x05, goes to dispatchItem. Any
        // ConnectionState other than the two checked types is ignored.
        if (state instanceof DmpPlaybackInfo) {
            int dmpState = state.getState();
            if ((dmpState & 0x80) == 0x80) {
                if (dmpState == 0x81) {
                    dispatchEvent((DmpPlaybackInfo)state);
                }
            } else {
                dispatchItem((DmpPlaybackInfo)state);
            }
        } else if (state instanceof DmpFileInfo) {
            dispatchData((DmpFileInfo)state);
        }
    }


    /**
     * Each dispatch method does nothing while its listener is null. Each listener is a single
     * field, so a later setter call replaces the earlier listener.
     */
    public void dispatchItem(DmpPlaybackInfo dmp) {
        if (itemListener != null) {
            itemListener.onItem(dmp);
        }
    }

    public void dispatchData(DmpFileInfo file) {
        if (dataListener != null) {
            dataListener.onData(file);
        }
    }
    ItemListener itemListener = null;

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    DataListener dataListener = null;

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    EventListener2 eventListener = null;

    public void setRenderListener(RenderListener renderListener) {
        this.renderListener = renderListener;
    }

    RenderListener renderListener = null;


    /**
     * Base-class defaults: the rate is 1.0 and the remote position is 0. setRemoteRate, configure
     * and seekTo2 do nothing.
     */
    public float getRemoteRate() {
        return 1.0f;
    }

    public void setRemoteRate(float remoteRate) {
    }

    public int getRemotePos() {
        return 0;
    }

    /**
     * Start offset of the stream in ms; 0 here, the streaming players give their own.
     */
    public int getPosition() {
        return 0;
    }

    /**
     * Always 1.0 and setSpeed() stores nothing here; the streaming players change the speed.
     */
    public float getSpeed() {
        return 1.0f;
    }

    public void setSpeed(float speed) {
    }

    public void dispatchEvent(DmpPlaybackInfo dmp) {
        if (eventListener != null) {
            eventListener.onEvent(dmp);
        }
    }

    public void configure(String modeCmd, String contentType, JsonParams request, ContentInfo content) {
        
    }

    public String getRemoteInfo(String key) {
        return null;
    }

    public void seekTo2(long seek) {
        
    }

    /**
     * downloadId is not used here. Registering with the shared DlnaManager is what makes
     * onDlnaEvent fire for this player.
     */
    public void init2(Context context, int downloadId) {
        this.context = context;
        this.app = ForDigaApplication.getInstance();
        this.dlnaManager = DlnaManager.getInstance();
        this.dlnaManager.addListener(this);
    }

    /**
     * The base player has no tracks, session or recording data, so it returns null and 0; callers
     * must handle a null list or parser.
     */
    public ArrayList<Integer> getTrackIds(String type) {
        return null;
    }

    public int openSession(boolean useCredential, String sessionId, String cookie) {
        return 0;
    }

    public RecordInfoParser getRecordingInfo(String idR, String idC) {
        return null;
    }

    @Override
    public void release() {
        // The media player is released before unregistering. dlnaManager is assigned only in
        // init2, so release depends on init2 having run first.
        super.release();
        dlnaManager.removeListener(this);
    }
}
