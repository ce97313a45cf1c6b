/*
 * Turns one numbered DMC request into a call on the native DLNAConnect singleton, which every
 * instance shares as its inherited connection. Ids 5 to 11 pass 1 and 0 as their first two
 * arguments, and ids 12 to 15 pass 0 and the Master channel. The native int result is returned
 * unchanged, and execute keeps the results of ids 10 and 11 only when that value is not negative.
 */
package com.zennolor.ap.hebd.ford.dlna.dmc;

import android.content.Context;

import com.zennolor.ap.hebd.ford.dlna.DlnaClient;
import com.zennolor.ap.hebd.ford.jni.DLNAConnect;

import java.util.HashMap;

/**
 * One-shot command. Set the connection id and the inputs that id needs, then call execute,
 * which dispatches on the id. Results of ids 10 and 11 stay on this instance.
 */
public class DmcCommand extends DlnaClient {

    private String rendererUri;

    private String dataUri;

    private String metaData;

    private String seekTarget;

    /**
     * Null until a media-info query on this instance returns a non-negative result.
     */
    private DmcMediaInfoRes mediaInfo;

    private int volume;

    private int mute;

    /**
     * Created empty, so getPositionValues never returns null; it stays empty until a position
     * query succeeds.
     */
    private HashMap<String, String> positionValues = new HashMap<String, String>();

    public DmcCommand(Context context) {
        super();
        // connection is inherited from DlnaClient; assigning the singleton here makes every
        // command talk over the same native link.
        connection = DLNAConnect.getInstance();
    }

    public void setMediaInfo(DmcMediaInfoRes mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public void updatePositionInfo(DmcPositionInfoRes resObject) {
        // Clearing first keeps only the keys of the latest result: CURRENT_POSITION from the
        // relative time, and TRACK_DURATION.
        positionValues.clear();
        positionValues.put("CURRENT_POSITION", resObject.getRelTime());
        positionValues.put("TRACK_DURATION", resObject.getTrackDuration());
    }

    public void setRendererUri(String uri) {
        rendererUri = uri;
    }

    public void setVolume(int v) {
        volume = v;
    }

    public void setDataUri(String uri) {
        dataUri = uri;
    }

    @Override
    public int execute() {
        // Stays 0 for an id with no case, so an unknown id looks like success to a caller that
        // checks for negative values.
        int returnCount = 0;
        switch (getConnectionId()) {
            case 1: { // init
                int port = connection.getSocketPort(49152);
                returnCount = connection.initDmc(port);
            }
                break;
            case 2: // terminate
                returnCount = connection.terminateDmc();
                break;
            case 3: // set renderer
                returnCount = connection.setRenderer(getRendererUri());
                break;
            case 4: // set server
                returnCount = connection.setServer(getRendererUri());
                break;
            case 5: // set data source
                returnCount = connection.setDmcDataSource(1, 0, getDataUri(), getMetaData());
                break;
            case 6: // play
                returnCount = connection.dmcPlay(1, 0);
                break;
            case 7: // pause
                returnCount = connection.dmcPause(1, 0);
                break;
            case 8: // stop
                returnCount = connection.dmcStop(1, 0);
                break;
            case 9: // seek
                // The seek unit is REL_TIME, so seekTarget must be a time relative to the track
                // start, such as 0:01:30.
                returnCount = connection.dmcSeek(1, 0, "REL_TIME", getSeekTarget());
                break;
            case 10: { // position info
                DmcPositionInfoRes resObject = new DmcPositionInfoRes();
                returnCount = connection.dmcGetPositionInfo(1, 0, resObject);
                // On a negative result the map keeps whatever it held, which for a new instance is
                // nothing.
                if (returnCount >= 0) {
                    updatePositionInfo(resObject);
                }
            }
                break;
            case 11: { // media info
                DmcMediaInfoRes resObject = new DmcMediaInfoRes();
                returnCount = connection.dmcGetMediaInfo(1, 0, resObject);
                if (returnCount >= 0) {
                    setMediaInfo(resObject);
                }
            }
                break;

            case 12: // set volume
                // Volume and mute calls take 0 and the Master channel instead of the 1, 0 pair
                // used by the transport calls.
                returnCount = connection.dmcSetVolume(0, "Master", getVolume());
                break;
            case 13: // get volume
                // Only the native return value comes back; ids 13 and 15 store no volume or mute
                // on this instance.
                returnCount = connection.dmcGetVolume(0, "Master");
                break;
            case 14: // set mute
                returnCount = connection.dmcSetMute(0, "Master", getMute());
                break;
            case 15: // get mute
                returnCount = connection.dmcGetMute(0, "Master");
                break;

            default:
                break;
        }
        return returnCount;
    }

    public void setMute(int m) {
        mute = m;
    }

    public void setMetaData(String metaData2) {
        metaData = metaData2;
    }

    public String getRendererUri() {
        return rendererUri;
    }

    public void setSeekTarget(String target) {
        seekTarget = target;
    }

    public String getDataUri() {
        return dataUri;
    }

    public String getMetaData() {
        return metaData;
    }

    public String getSeekTarget() {
        return seekTarget;
    }

    public HashMap<String, String> getPositionValues() {
        return positionValues;
    }

    public DmcMediaInfoRes getMediaInfo() {
        return mediaInfo;
    }

    public int getVolume() {
        return volume;
    }

    public int getMute() {
        return mute;
    }
}
