package com.zennolor.ap.hebd.ford.dlna.dmc;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.util.HashMap;

/**
 * DMC Controller Interaction implementation.
 */
public class DmcCmdManager {

    /** Transport state - init */
    private static final int TRANSPORT_STATE_INIT = 0;

    /** Transport state - play */
    private static final int TRANSPORT_STATE_PLAY = 1;

    /** Transport state - pause */
    private static final int TRANSPORT_STATE_PAUSE = 2;

    /** Transport state - stop */
    private static final int TRANSPORT_STATE_STOP = 3;

    /** Transport state - transitional */
    private static final int TRANSPORT_STATE_TRANSITIONING = 4;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static DmcCmdManager instance = new DmcCmdManager();

    private int volume = 0;

    /**
     * Starts as STOP, not INIT, until a dmr_transport_state event arrives.
     */
    private int transportState = TRANSPORT_STATE_STOP;

    private int mute = 0;

    /**
     * Private constructor
     */
    private DmcCmdManager() {
    }

    /**
     * Get the shared instance.
     * @return DmcCmdManager
     */
    public static DmcCmdManager getInstance() {
        return instance;
    }

    /**
     * Set volume of device
     * @param volume volume
     * @return int
     */
    public int setVolume(int volume) {
        // Each call builds a fresh DmcCommand, so no inputs or results carry over between calls.
        DmcCommand dlna = new DmcCommand(ForDigaApplication.getInstance());
        dlna.setVolume(volume);
        // The id and the inputs must be set before execute, which reads them. Their order
        // among themselves does not matter.
        dlna.setConnectionId(12);
        return dlna.execute();
    }

    /**
     * Set renderer (URI)
     * @param uri String - renderer URI to use for playback
     * @return int
     */
    public int setRenderer(String uri) {
        DmcCommand dlna = new DmcCommand(ForDigaApplication.getInstance());
        dlna.setConnectionId(3);
        dlna.setRendererUri(uri);
        return dlna.execute();
    }

    /**
     * Set data source and meta data
     * @param uri String - data source uri
     * @param meta String - metadata related to source
     * @return int
     */
    public int setDataSource(String uri, String meta) {
        DmcCommand dlna = new DmcCommand(ForDigaApplication.getInstance());
        dlna.setConnectionId(5);
        dlna.setDataUri(uri);
        dlna.setMetaData(meta);
        return dlna.execute();
    }

    /**
     * Handle event from callback
     * @param requestId request ID
     * @param event event
     * @return always <code>true</code>
     */
    public boolean handleEvent(int requestId, DmcEvent event) {
        // Only callback type 1 changes state. Every other type is ignored but still returns true.
        if (event.getState() != 1) {
            return true;
        }
        // getName() is called with equals on the result, so type-1 events must carry a name.
        if (event.getName().equals("dmr_transport_state")) {
            TransportStateResponse resObj = new TransportStateResponse();
            resObj.parse(event.getValue());
            Logger.log("DmcCmdManager",
                       "CALLBACK_DMC_NOTIFY transportState = "
                               + resObj.getTransportState() + " "
                               + resObj.getTransportStatus());
            String stateString = resObj.getTransportState();
            // A value without a TransportState element leaves the stored state unchanged.
            if (stateString != null) {
                if (stateString.equals("NO_MEDIA_PRESENT")) {
                    transportState = TRANSPORT_STATE_INIT;
                } else if (stateString.equals("TRANSITIONING")) {
                    transportState = TRANSPORT_STATE_TRANSITIONING;
                } else {
                    // Any other state string also leaves transportState unchanged.
                    if (stateString.equals("PLAYING")) {
                        transportState = TRANSPORT_STATE_PLAY;
                    } else if (stateString.equals("PAUSED_PLAYBACK")) {
                        transportState = TRANSPORT_STATE_PAUSE;
                    } else if (stateString.equals("STOPPED")) {
                        transportState = TRANSPORT_STATE_STOP;
                    }
                }
            }
        } else if (event.getName().equals("dmr_volume")) {
            VolumeResponse resObj = new VolumeResponse();
            resObj.parse(event.getValue());
            String volumeString = resObj.getVolume();
            // Volume and mute update independently; a missing value keeps the last one. The text
            // must be a decimal integer, e.g. "25" gives 25.
            if (volumeString != null) {
                volume = Integer.valueOf(volumeString);
            }
            String muteString = resObj.getMute();
            if (muteString != null) {
                mute = Integer.valueOf(muteString);
            }
        }
        return true;
    }

    /**
     * Set mute for device
     * @param mute mute/unmute
     * @return int
     */
    public int setMute(int mute) {
        DmcCommand dlna = new DmcCommand(ForDigaApplication.getInstance());
        dlna.setMute(mute);
        dlna.setConnectionId(14);
        return dlna.execute();
    }

    /**
     * Set Server
     * 
     */
    public int setServer(String uri) {
        DmcCommand dlna = new DmcCommand(ForDigaApplication.getInstance());
        dlna.setConnectionId(4);
        dlna.setRendererUri(uri);
        return dlna.execute();
    }

    public void initialize() {
        DmcCommand dlna = new DmcCommand(ForDigaApplication.getInstance());
        dlna.setConnectionId(1);
        // The init result is discarded.
        dlna.execute();
    }

    /**
     * Seek control point
     * @param seekTarget
     * @return int
     */
    public int seek(String seekTarget) {
        DmcCommand dlna = new DmcCommand(ForDigaApplication.getInstance());
        dlna.setConnectionId(9);
        dlna.setSeekTarget(seekTarget);
        return dlna.execute();
    }

    /**
     * Terminate media controller
     */
    public void terminate() {
        DmcCommand dlna = new DmcCommand(ForDigaApplication.getInstance());
        dlna.setConnectionId(2);
        dlna.execute();
    }

    /**
     * Play action
     * 
     */
    public int play() {
        DmcCommand dlna = new DmcCommand(ForDigaApplication.getInstance());
        dlna.setConnectionId(6);
        return dlna.execute();
    }

    /**
     * pause action
     * 
     */
    public int pause() {
        DmcCommand dlna = new DmcCommand(ForDigaApplication.getInstance());
        dlna.setConnectionId(7);
        return dlna.execute();
    }

    /**
     * stop action
     * 
     */
    public int stop() {
        DmcCommand dlna = new DmcCommand(ForDigaApplication.getInstance());
        dlna.setConnectionId(8);
        return dlna.execute();
    }

    /**
     * Get position info
     * 
     */
    public HashMap<String, String> getPositionInfo() {
        DmcCommand dlna = new DmcCommand(ForDigaApplication.getInstance());
        dlna.setConnectionId(10);
        // Returns null on failure, otherwise the map from this call's fresh command.
        if (dlna.execute() < 0) {
            return null;
        }
        return dlna.getPositionValues();
    }

    /**
     * Get media info
     * 
     */
    public DmcMediaInfoRes getMediaInfo() {
        DmcCommand dlna = new DmcCommand(ForDigaApplication.getInstance());
        dlna.setConnectionId(11);
        // Returns null on failure, otherwise the object filled by this call.
        if (dlna.execute() < 0) {
            return null;
        }
        return dlna.getMediaInfo();
    }

    /**
     * @return the volume
     */
    public int getVolume() {
        // Last value reported by a dmr_volume event, not a fresh query to the renderer.
        return volume;
    }

    /**
     * @return the transportState
     */
    public int getTransportState() {
        // Last state reported by a dmr_transport_state event, one of the TRANSPORT_STATE
        // constants.
        return transportState;
    }

    /**
     * @return the mute
     */
    public int getMute() {
        return mute;
    }
}
