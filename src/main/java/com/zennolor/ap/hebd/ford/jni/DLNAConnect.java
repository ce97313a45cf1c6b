/*
 * Connects Java callers to a native DLNA, UPnP, DTCP and peer-to-peer media stack. One shared
 * instance loads the native libraries. Its public methods log a start and end line, pass their
 * arguments to a private static native function and return that function's status code or object
 * unchanged. Three monitors serialize the calls: the instance itself for most DLNA, DMC, DMP and
 * DTCP calls, LOCK_P2P_CONNECT for peer connection work, and LOCK_P2P_PLAYER for the peer player.
 * The native side reports back through private static methods that wrap each event in a status
 * object and hand it to CallbackManager with a publish id.
 */
package com.zennolor.ap.hebd.ford.jni;

import android.content.res.AssetManager;
import android.util.Base64;

import com.zennolor.app.hebd.ford.BuildConfig;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.dlna.ConnectionState;
import com.zennolor.ap.hebd.ford.dlna.status.DlnaStatus;
import com.zennolor.ap.hebd.ford.dlna.p2p.P2pManager;
import com.zennolor.ap.hebd.ford.dlna.p2p.PeerInfo;
import com.zennolor.ap.hebd.ford.dlna.common.HttpGetResponse;
import com.zennolor.ap.hebd.ford.dlna.dmc.DmcEvent;
import com.zennolor.ap.hebd.ford.dlna.dmc.DmcMediaInfoRes;
import com.zennolor.ap.hebd.ford.dlna.dmc.DmcPositionInfoRes;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpDebugInfo;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpFileInfo;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpPlaybackInfo;
import com.zennolor.ap.hebd.ford.dlna.dtcp.DlnaSession;
import com.zennolor.ap.hebd.ford.dlna.upnp.DeviceInfo2;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * None of the native callbacks lock the instance: the static synchronized ones lock
 * DLNAConnect.class, which is a different monitor. So a callback contends with instance methods
 * only through LOCK_P2P_CONNECT or LOCK_P2P_PLAYER. A callback that holds the class monitor and
 * then waits for one of those objects is blocked until the P2P call currently holding it returns.
 */
public class DLNAConnect {
    /**
     * Passed as the timeout argument by getResumePoint and by the getDmpBrowse overload that takes
     * request headers. The unit is whatever the native side expects.
     */
    private static final int ACTION_GET_TIMEOUT = 30;
    /**
     * Passed only by updateResumePoint, so writing a resume point gets a much shorter timeout than
     * the read calls that use ACTION_GET_TIMEOUT.
     */
    private static final int ACTION_SET_TIMEOUT = 3;
    /**
     * Compared against the type argument in notify_dmp_callback and also reused as the publish id
     * for error events. Changing it shifts which callback id receives player errors.
     */
    private static final int DLNA_PLAYER_CALLBACK_TYPE_ERR = 0;
    /**
     * Serves both as the info type checked in notify_dmp_callback and as the publish id for player
     * info and upload progress events.
     */
    private static final int DLNA_PLAYER_CALLBACK_TYPE_INFO = 1;
    /**
     * Passed as the seek flag by both setDmpSeek and setP2PSeek, so both players receive the same
     * time-based seek mode.
     */
    private static final char DMP_PLAYER_SEEK_FLAG_TIME = 1;
    /**
     * Assigned once in the static initializer and never reassigned, so getInstance returns the
     * same object for the life of the class loader.
     */
    private static DLNAConnect sInstance;
    private static final String TAG = "DLNAConnect";
    /**
     * Passed as the publish delay for connect, event and disconnect callbacks. p2p_init_cb
     * publishes without a delay.
     */
    private static final long P2P_CALLBACK_DELAY_MSEC = 10;
    /**
     * Serializes connectP2P, disconnectP2P, initP2P, the file-based branch of getThumbnailData,
     * and the P2P connection callbacks. A native callback that arrives while one of these calls is
     * running waits until that call returns.
     */
    private static final Object LOCK_P2P_CONNECT = new Object();
    /**
     * Serializes every P2P player call and also notify_dmp_callback. A player event from native
     * code therefore never runs in the middle of a P2P player call made through this class.
     */
    private static final Object LOCK_P2P_PLAYER = new Object();

    /**
     * Holds one HTTP header name and value. The header-taking getDmpBrowse overload flattens a
     * list of these into two parallel string arrays. Instances cannot be changed after
     * construction.
     */
    public static class BrowseRequestHeader {
        private String mKey;
        private String mValue;
        public BrowseRequestHeader(String key ,String value) {
            mKey = key;
            mValue = value;
        }
        public String getKey() {
            return mKey;
        }
        public String getValue() {
            return mValue;
        }
    }

    static {
        // Runs when the class is first initialized. Constructing the instance loads the native
        // libraries, so a missing library fails class initialization with an error that wraps
        // UnsatisfiedLinkError, rather than failing on the first native call.
        sInstance = new DLNAConnect();
    }

    public static DLNAConnect getInstance() {
        return sInstance;
    }

    /**
     * Loads the libraries in a fixed order: the p2p wrapper, one of two variants chosen by build
     * type, then the remaining two. Only the exact build type "debug" selects "diptrsnonadl";
     * every other build type loads "diptrs".
     */
    private DLNAConnect() {
        System.loadLibrary("p2p-wrapper-shared");
        if (!BuildConfig.BUILD_TYPE.equals("debug")) {
            System.loadLibrary("diptrs");
        } else {
            System.loadLibrary("diptrsnonadl");
        }
        System.loadLibrary("tvconnect");
        System.loadLibrary("wrapper-main");
    }
    
    /**
     * Makes the application's files directory with mkdir and ignores the boolean result, so a
     * directory that already exists is not an error. It then starts the native stack and returns
     * that stack's status code.
     */
    public synchronized int init() {
        Logger.logError(TAG, "init() start");
        String strPath = ForDigaApplication.getInstance().getFilesDir().getPath();
        File path = new File(strPath);
        path.mkdir();
        int result = native_initDlnaStack();
        Logger.logError(TAG, "init() end");
        return result;
    }

    /**
     * Stops the native stack under the instance monitor, so it cannot overlap the other
     * synchronized calls. It returns nothing, so a failure cannot be seen here.
     */
    synchronized public void terminate() {
        Logger.logError(TAG, "terminate() start");
        native_terminateDlnaStack();
        Logger.logError(TAG, "terminate() end");
    }

    /**
     * Creates a "upnpdb" subdirectory under the files directory before starting UPnP. mkdir does
     * not create parents, so this depends on the files directory already existing. The path string
     * and the caller's key go to native code as they are.
     */
    synchronized public int initUpnp(byte[] key) {
        Logger.logError(TAG, "initUpnp() start");
        String strPath = ForDigaApplication.getInstance().getFilesDir().getPath()+"/upnpdb";
        File path = new File(strPath);
        path.mkdir();
        int result = native_initUpnp(strPath, key);
        Logger.logError(TAG, "initUpnp() end");
        return result;
    }

    synchronized public void terminateUpnp() {
        Logger.logError(TAG, "terminateUpnp() start");
        native_terminateUpnp();
        Logger.logError(TAG, "terminateUpnp() end");
    }

    /**
     * The trailing 1 is the native requestResponseMSearch flag. searchDevice and
     * searchDeviceWithUuid pass 1, while singleMSearchWithUuid and searchP2PDevice pass 0.
     */
    synchronized public SearchDeviceResult[] searchDevice(int second) {
        Logger.logError(TAG, "searchDevice() start");
        SearchDeviceResult[] result = native_searchDevice(second, 1);
        Logger.logError(TAG, "searchDevice() end");
        return result;
    }

    /**
     * The same native search as singleMSearchWithUuid, but with the flag set to 1. repeatNum goes
     * into the native parameter that singleMSearchWithUuid fills with its timeout.
     */
    synchronized public SearchDeviceResult searchDeviceWithUuid(String uuid, int repeatNum) {
        Logger.logError(TAG, "searchDeviceWithUuid() start");
        SearchDeviceResult result = native_searchDeviceWithUuid(uuid, repeatNum, 1);
        Logger.logError(TAG, "searchDeviceWithUuid() end");
        return result;
    }

    synchronized public SearchDeviceResult singleMSearchWithUuid(String uuid, int timeout){
        Logger.logError(TAG, "singleMSearchWithUuid() start");
        SearchDeviceResult result = native_searchDeviceWithUuid(uuid, timeout, 0);
        Logger.logError(TAG, "singleMSearchWithUuid() end");
        return result;
    }

    /**
     * Forwards the peer id and password as Java strings, unlike connectP2P, which converts them to
     * bytes first. The flag is 0.
     */
    synchronized public SearchDeviceResult[] searchP2PDevice(String tvId, String pwd, int second) {
        Logger.logError(TAG, "searchP2PDevice() start");
        SearchDeviceResult[] result = native_searchP2PDevice(tvId, pwd, second, 0);
        Logger.logError(TAG, "searchP2PDevice() end");
        return result;
    }

    /**
     * Stores a device UUID and id on the native side. The instance monitor keeps this from
     * overlapping the other synchronized SOAP and browse calls.
     */
    synchronized public int setContextForSOAPBuilding(String devUuid, String sId) {
        return VRDMPSetContextForSOAPBuilding(devUuid, sId);
    }

    /**
     * Not synchronized, so it can run while a synchronized call holds the instance monitor.
     */
    public String getCtrlUrl(String devUuid) {
        return VRGETCONTROLURL(devUuid);
    }

    /**
     * Not synchronized on purpose in effect: it can be called while a synchronized request is
     * still blocking the instance monitor.
     */
    public int cancelHttpRequest() {
        return VRDMPRMXCANCELHTTPREQUEST();
    }
    
    public int uploadInit() {
        return VRDMPRMXUPLOADINIT();
    }

    /**
     * Adds the "uuid:" prefix itself, so callers pass a bare UUID: "1234" reaches native code as
     * "uuid:1234". Unlike setRenderer, it does not take the instance monitor.
     */
    public int setServer(String uuid) {
        Logger.logError(TAG, "setServer() start");
        int result = VRDMCSETCONNECTSERVER("uuid:" + uuid);
        Logger.logError(TAG, "setServer() end " + result);
        return result;
    }

    /**
     * Adds the "uuid:" prefix in the same way as setServer, but runs under the instance monitor.
     */
    synchronized public int setRenderer(String uuid) {
        Logger.logError(TAG, "setRenderer() start");
        int result = VRDMCSETCONNECTRNDERER("uuid:"+uuid);
        Logger.logError(TAG, "setRenderer() end "+result);
        return result;
    }

    /**
     * id and type go into the native nUI and playermode parameters; url and metaData are forwarded
     * unchanged.
     */
    public int setDmcDataSource(int id, int type, String url, String metaData) {
        Logger.logError(TAG, "setDmcDataSource() start");
        int result = VRDMCSETAVTRANSPORTURI(id, type, url, metaData);
        Logger.logError(TAG, "setDmcDataSource() end " + result);
        return result;
    }

    /**
     * Always requests play speed "1". There is no parameter for other speeds.
     */
    public int dmcPlay(int id, int instanceId) {
        Logger.logError(TAG, "dmcPlay() start");
        int result = VRDMCPLAY(id, instanceId, "1");
        Logger.logError(TAG, "dmcPlay() end " + result);
        return result;
    }

    public int dmcPause(int id, int instanceId) {
        Logger.logError(TAG, "dmcPause() start");
        int result = VRDMCPAUSE(id, instanceId);
        Logger.logError(TAG, "dmcPause() end " + result);
        return result;
    }

    /**
     * Like the other DMC transport calls (setDmcDataSource through dmcGetMediaInfo), this takes no
     * lock, so two threads can issue renderer commands at the same time.
     */
    public int dmcStop(int id, int instanceId) {
        Logger.logError(TAG, "dmcStop() start");
        int result = VRDMCSTOP(id, instanceId);
        Logger.logError(TAG, "dmcStop() end " + result);
        return result;
    }

    /**
     * mode and target are passed as strings without any check, so their format must already match
     * what the native seek expects.
     */
    public int dmcSeek(int id, int instanceId ,String mode ,String target) {
        Logger.logError(TAG, "dmcSeek() start");
        int result = VRDMCSEEK(id, instanceId ,mode ,target);
        Logger.logError(TAG, "VRDMCSEEK() end " + result);
        return result;
    }

    /**
     * The type string fills the native parameter for the renderer UUID. The int result is returned
     * directly, so callers must tell a volume level apart from an error code by the native
     * convention.
     */
    public int dmcGetVolume(int id, String type) {
        Logger.logError(TAG, "dmcGetVolume() start");
        int result = VRDMCGETVOLUME(id,type);
        Logger.logError(TAG, "dmcGetVolume() end " + result);
        return result;
    }

    public int dmcSetVolume(int id, String type, int volume) {
        Logger.logError(TAG, "dmcSetVolume() start");
        int result = VRDMCSETVOLUME(id,type,volume);
        Logger.logError(TAG, "dmcSetVolume() end " + result);
        return result;
    }

    public int dmcGetMute(int id,String  type) {
        Logger.logError(TAG, "dmcGetMute() start");
        int result = VRDMCGETMUTE(id,type);
        Logger.logError(TAG, "dmcGetMute() end " + result);
        return result;
    }

    public int dmcSetMute(int id, String type, int isMute) {
        Logger.logError(TAG, "dmcSetMute() start");
        int result = VRDMCSETMUTE(id,type,isMute);
        Logger.logError(TAG, "dmcSetMute() end " + result);
        return result;
    }

    /**
     * The native side fills positionInfo; the int result is only a status. instanceId is widened
     * from int to the native long parameter.
     */
    public int dmcGetPositionInfo(int id, int instanceId, DmcPositionInfoRes positionInfo) {
        Logger.logError(TAG, "dmcGetPositionInfo() start");
        int result = VRDMCGETPOSITIONINFO(id,instanceId,positionInfo);
        Logger.logError(TAG, "dmcGetPositionInfo() end " + result);
        return result;
    }

    /**
     * Works like dmcGetPositionInfo: the response object is filled in place and instanceId is
     * widened to long.
     */
    public int dmcGetMediaInfo(int id, int instanceId, DmcMediaInfoRes dmcGetMediaInfoResp) {
        Logger.logError(TAG, "dmcGetMediaInfo() start");
        int result = VRDMCGETMEDIAINFO(id,instanceId,dmcGetMediaInfoResp);
        Logger.logError(TAG, "dmcGetMediaInfo() end " + result);
        return result;
    }

    synchronized public int terminateDmc() {
        Logger.logError(TAG, "terminateDmc() start");
        int result = VRDMCTERMINATE();
        Logger.logError(TAG, "terminateDmc() end " + result);
        return result;
    }

    /**
     * Starts the controller with the caller's timeout. terminateDmc is the matching shutdown, and
     * both run under the instance monitor.
     */
    synchronized public int initDmc(int timeOut) {
        Logger.logError(TAG, "initDmc() start");
        int result = VRDMCINIT(timeOut);
        Logger.logError(TAG, "initDmc() end " + result);
        return result;
    }

    synchronized public int terminateDmp() {
        Logger.logError(TAG, "terminateDmp() start");
        int result = VRDMPEND();
        Logger.logError(TAG, "terminateDmp() end");
        return result;
    }

    /**
     * Stops the DMP worker threads, which is a separate native step from VRDMPSTOP in setDmpStop
     * and VRDMPEND in terminateDmp.
     */
    synchronized public int setDmpRelease() {
        Logger.logError(TAG, "setDmpRelease() start");
        int result = VRDMPSTOPTHREADS();
        Logger.logError(TAG, "setDmpRelease() end");
        return result;
    }
    
    synchronized public int setDmpStop() {
        Logger.logError(TAG, "setDmpStop() start");
        int result = VRDMPSTOP();
        Logger.logError(TAG, "setDmpStop() end");
        return result;
    }
    
    synchronized public int setDmpPause() {
        Logger.logError(TAG, "setDmpPause() start");
        int result = native_dmp_pause();
        Logger.logError(TAG, "setDmpPause() end");
        return result;
    }
    
    synchronized public int setDmpUnPause() {
        Logger.logError(TAG, "setDmpPause() start");
        int result = native_dmp_unpause();
        Logger.logError(TAG, "setDmpPause() end");
        return result;
    }
    
    /**
     * Passes all six values to native code without checking them. The strParam argument fills the
     * native docRoot parameter.
     */
    synchronized public int setPlayerParams(
            String strParam, String port,   
            String migrateHeader, 
            int httpVer, int numOfMIU,      
            boolean debugLog
    ) {
        Logger.logError(TAG, "setPlayerParams() start");
        int result = native_dmp_set_player_params(strParam, port, migrateHeader, httpVer, numOfMIU, debugLog);
        Logger.logError(TAG, "setPlayerParams() end");
        return result;
    }

    /**
     * Widens the int time to long and always uses the time-based seek flag.
     */
    synchronized public int setDmpSeek(int seekTime) {
        Logger.logError(TAG, "setDmpSeek() start");
        int result = VRDMPSEEK(seekTime ,DMP_PLAYER_SEEK_FLAG_TIME);
        Logger.logError(TAG, "setDmpSeek() end");
        return result;
    }
    
    /**
     * The second native argument is always null, so the slide-info flag is never given from here.
     */
    synchronized public int setDmpDataSource(String strDataPath) {
        Logger.logError(TAG, "setDmpDataSource() start");
        int result = VRDMPSETPLAYCONTENT(strDataPath, null);
        Logger.logError(TAG, "setDmpDataSource() end");
        return result;
    }
    
    synchronized public int setDmpPlaylistFileName(String strPath) {
        Logger.logError(TAG, "setDmpPlaylistFileName() start");
        int result = VRDMPSETPLAYLISTFILENAME(strPath);
        Logger.logError(TAG, "setDmpPlaylistFileName() end");
        return result;
    }
    
    /**
     * This group of P2P player methods locks LOCK_P2P_PLAYER instead of the instance. They wait
     * only for each other and for notify_dmp_callback, and can run at the same time as
     * synchronized DMP calls.
     */
    public int setP2PPlayerParams(
            String strParam, 
            int httpVer, int numOfMIU,      
            boolean debugLog 
            ) {
        synchronized(LOCK_P2P_PLAYER) {
            Logger.logError(TAG, "setP2PPlayerParams() start");
            int result = native_p2p_set_player_params(strParam, httpVer, numOfMIU, debugLog);
            Logger.logError(TAG, "setP2PPlayerParams() end");
            return result;
        }
    }

    public int setP2PDataSource(String filePath) {
        synchronized(LOCK_P2P_PLAYER) {
            Logger.logError(TAG, "setP2PDataSource() start");
            int result = native_p2p_set_play_content(filePath);
            Logger.logError(TAG, "setP2PDataSource() end");
            return result;
        }
    }

    public int setP2PPlaylistFileName(String playlistFileName) {
        synchronized(LOCK_P2P_PLAYER) {
            Logger.logError(TAG, "setP2PPlaylistFileName() start");
            int result = native_p2p_set_playlistFileName(playlistFileName);
            Logger.logError(TAG, "setP2PPlaylistFileName() end");
            return result;
        }
    }

    public int setP2PDocumentRoot(String docRoot) {
        synchronized(LOCK_P2P_PLAYER) {
            Logger.logError(TAG, "setP2PDocumentRoot() start");
            int result = native_p2p_set_playerDocumentRootParam(docRoot);
            Logger.logError(TAG, "setP2PDocumentRoot() end");
            return result;
        }
    }

    public int setP2PPort(int p2pPort) {
        synchronized(LOCK_P2P_PLAYER) {
            Logger.logError(TAG, "setP2PPort() start");
            int result = native_p2p_set_playerPortParam(p2pPort);
            Logger.logError(TAG, "setP2PPort() end");
            return result;
        }
    }

    public int isPreparedP2P() {
        synchronized(LOCK_P2P_PLAYER) {
            Logger.logError(TAG, "isPreparedP2P() start");
            int result = native_p2p_is_prepared();
            Logger.logError(TAG, "isPreparedP2P() end");
            return result;
        }
    }

    public int setP2PRelease() {
        synchronized(LOCK_P2P_PLAYER) {
            Logger.logError(TAG, "setP2PRelease() start");
            int result = native_p2p_player_stop_threads();
            Logger.logError(TAG, "setP2PRelease() end");
            return result;
        }
    }

    /**
     * Takes a long time directly, while setDmpSeek takes an int. Both send the time-based seek
     * flag.
     */
    public int setP2PSeek(long seekTime) {
        synchronized(LOCK_P2P_PLAYER) {
            Logger.logError(TAG, "setP2PSeek() start");
            int result = native_p2p_player_seek(seekTime, DMP_PLAYER_SEEK_FLAG_TIME);
            Logger.logError(TAG, "setP2PSeek() end");
            return result;
        }
    }

    public int setP2PStop() {
        synchronized(LOCK_P2P_PLAYER) {
            Logger.logError(TAG, "setP2PStop() start");
            int result = native_p2p_player_stop();
            Logger.logError(TAG, "setP2PStop() end");
            return result;
        }
    }

    public int setP2PPause() {
        synchronized(LOCK_P2P_PLAYER) {
            Logger.logError(TAG, "setP2PPause() start");
            int result = native_p2p_player_pause();
            Logger.logError(TAG, "setP2PPause() end");
            return result;
        }
    }

    public int setP2PUnPause() {
        synchronized(LOCK_P2P_PLAYER) {
            Logger.logError(TAG, "setP2UnPPause() start");
            int result = native_p2p_player_unpause();
            Logger.logError(TAG, "setP2PUnPause() end");
            return result;
        }
    }
    
    /**
     * Takes no lock. The native side fills debugInfo, and the int return value is only a status.
     */
    public int getDmpDebugInfo(DmpDebugInfo debugInfo) {
        return native_dmp_get_debug_info(debugInfo);
    }

    /**
     * Fills the same DmpDebugInfo type as getDmpDebugInfo, but from the P2P player, and also takes
     * no lock.
     */
    public int getP2PDebugInfo(DmpDebugInfo debugInfo) {
        return native_p2p_get_debug_info(debugInfo);
    }

    synchronized public int setDmpContentType(int type) {
        Logger.logError(TAG, "setDmpContentType() start");
        int result = VRDMPSETCONTENTTYPE(type);
        Logger.logError(TAG, "setDmpContentType() end");
        return result;
    }

    /**
     * Uses the short ACTION_SET_TIMEOUT.
     */
    synchronized public int updateResumePoint( String uuid , String containerId , String resP) {
        Logger.logError(TAG, "updateResumePoint() start");
        int result = VRUPDATERESUMEPOINT(uuid, containerId, resP, ACTION_SET_TIMEOUT);
        Logger.logError(TAG, "updateResumePoint() end");
        return result;
    }

    /**
     * May return whatever string the native call yields, including null, so callers should check
     * the result.
     */
    synchronized public String getResumePoint( String uuid , String containerId) {
        Logger.logError(TAG, "getResumePoint() start");
        String result = VRGETRESUMEPOINT(uuid, containerId, ACTION_GET_TIMEOUT);
        Logger.logError(TAG, "getResumePoint() end");
        return result;
    }

    /**
     * Passes the starting port to native code and returns its int result, which is the port or a
     * status by native convention.
     */
    synchronized public int getSocketPort(int fromPort) {
        Logger.logError(TAG, "getSocketPort() start");
        int result = VRGETPORT(fromPort);
        Logger.logError(TAG, "getSocketPort() end");
        return result;
    }
    
    synchronized public int setDmpPort(int port) {
        Logger.logError(TAG, "setDmpPort() start");
        int result = VRDMPSETPORT(port);
        Logger.logError(TAG, "setDmpPort() end");
        return result;
    }
    
    synchronized public int setDocumentRoot(String strPath) {
        Logger.logError(TAG, "setDocumentRoot() start");
        int result = VRDMPSETDOCUMENTROOT(strPath);
        Logger.logError(TAG, "setDocumentRoot() end");
        return result;
    }

    /**
     * Returns nothing. The native call receives the caller's own array, so the caller must provide
     * an array of the size the native side fills.
     */
    synchronized public void getFoundUuidList(int timeOut ,String[] uid) {
        Logger.logError(TAG, "getFoundUuidList() start");
        VRGETUUIDDATA(timeOut, uid);
        Logger.logError(TAG, "getFoundUuidList() end");
    }

    /**
     * The response object carries the value back. The int result is only the native status.
     */
    synchronized public int getGeneralInfo(String uuid, String classUid, String attribute, GeneralInfoResponse generalInfoRes) {
        Logger.logError(TAG, "getGeneralInfo() start");
        int result = VRGETGENERALINFO(uuid, classUid, attribute, generalInfoRes);
        Logger.logError(TAG, "getGeneralInfo() end");
        return result;
    }

    synchronized public int setGeneralInfo(String uuid, String classUid, String attribute , String value ,GeneralInfoResponse generalInfoResponse) {
        Logger.logError(TAG, "setGeneralInfo() start");
        int result = VRSETGENERALINFO(uuid, classUid, attribute, value, generalInfoResponse);
        Logger.logError(TAG, "setGeneralInfo() end");
        return result;
    }

    synchronized public int editObject(String uuid, String uriStr, String containerId,String meta, EditObjectResponse editObjectResponse) {
        Logger.logError(TAG, "editObject() start");
        int result = VREDITOBJECT(uuid, uriStr, containerId, meta, editObjectResponse);
        Logger.logError(TAG, "editObject() end");
        return result;
    }

    /**
     * Unlike most methods here, the RMX create, element and search calls log nothing. They still
     * run under the instance monitor.
     */
    synchronized public int     getRMXCreateObject(
            String deviceUdn,
            String strXML, String strXMLLen,
            String strContainerID,
            int boundary,
            String strToken,
            String strFileName,
            String[] paramList,
            String[] paramLenList,
            CreateObjectResponse response) {
        return VRDMPRMXCREATEOBJECT(deviceUdn, strXML, strXMLLen, strContainerID,
                boundary, strToken, strFileName, paramList, paramLenList, response);
    }

    synchronized public int     getRMXCreateElement(
            String itemId,
            String strXML,
            FileElement response) {
        return VRDMPRMXCREATEELEMENT(itemId, strXML, response);
    }
    
    synchronized public int     getRMXDmpSearch(
            String strUdn,
            String strXML,
            String strXMLLen,
            int nRequestedCount,
            int nStartingIndex,
            String strContainerID,
            String[] paramList,
            String[] paramLenList,
            DmpContentsResponse dmpResponse) {
        return VRDMPRMXGETSEARCH(strUdn, strXML, strXMLLen, nRequestedCount, nStartingIndex,
                strContainerID, paramList, paramLenList, dmpResponse);
    }

    synchronized public int     getDmpBrowse(String strUdn, 
            String strContainerID,
            String strBrowseFlag, 
            int iStartIndex, 
            int iRequestedCount,
            String strBrowseXml, 
            DmpContentsResponse dmpResponse) {
        return VRDMPGETBROWSE(strUdn, strContainerID, strBrowseFlag, 
                iStartIndex, iRequestedCount, strBrowseXml, dmpResponse);
    }

    /**
     * reqHeader must not be null, because size() is called on it first. An empty list sends null
     * for both header arrays instead of empty arrays.
     */
    synchronized public int     getDmpBrowse(String strUdn, 
            String strContainerID,
            String strBrowseFlag, 
            int iStartIndex, 
            int iRequestedCount,
            String strBrowseXml, 
            ArrayList<BrowseRequestHeader> reqHeader, 
            DmpContentsResponse dmpResponse) {

        int headerNum = reqHeader.size();
        String[] headerFieldKeyList = null;
        String[] headerFieldValueList = null;
        
        // With two headers, for example, both arrays have length 2, and entry n in the key array
        // pairs with entry n in the value array.
        if (headerNum > 0) {
            headerFieldKeyList = new String[headerNum];
            headerFieldValueList = new String[headerNum];
            for (int cnt = 0; cnt < headerNum; cnt++) {
                // Concatenating with "" turns a null key or value into the text "null" instead of
                // passing null to native code.
                headerFieldKeyList[cnt] = "" + reqHeader.get(cnt).getKey();
                headerFieldValueList[cnt] = "" + reqHeader.get(cnt).getValue();
            }
        }

        // Unlike the simpler overload, this one passes ACTION_GET_TIMEOUT and the header arrays.
        return VRDMPFORDGETBROWSE(strUdn, strContainerID, strBrowseFlag, 
                iStartIndex, iRequestedCount, strBrowseXml, ACTION_GET_TIMEOUT, headerFieldKeyList, headerFieldValueList, dmpResponse);
    }

    /**
     * Logs the returned URL in its end line and takes no lock.
     */
    public String getSubscribeEventUrl(String uuid) {
        Logger.logError(TAG, "getSubscribeEventUrl() start");
        String result = VRGETEVENTSUBURL(uuid);
        Logger.logError(TAG, "getSubscribeEventUrl() end "+result);
        return result;
    }

    /**
     * Takes no lock. The returned URL is the kind of value startEventMonitor takes as its second
     * argument.
     */
    public String getSubscribeEventServiceTypeUrl(String uuid , String serviceType) {
        Logger.logError(TAG, "getSubscribeEventServiceTypeUrl() start");
        String result = VRGETSERVICELISTEVENTSUBURL(uuid, serviceType);
        Logger.logError(TAG, "getSubscribeEventServiceTypeUrl() end "+result);
        return result;
    }

    /**
     * The serviceType argument fills the native parameter named uuid. stopEventMonitor takes no
     * arguments, so it stops whatever monitor is running.
     */
    synchronized public int startEventMonitor(String serviceType,String subscribeEventUrlServiceTypeUrl) {
        Logger.logError(TAG, "startEventMonitor() start");
        int result = start_event_monitor(serviceType, subscribeEventUrlServiceTypeUrl);
        Logger.logError(TAG, "startEventMonitor() end");
        return result;
    }

    synchronized public int stopEventMonitor() {
        Logger.logError(TAG, "stopEventMonitor() start");
        int result = stop_event_monitor();
        Logger.logError(TAG, "stopEventMonitor() end");
        return result;
    }

    /**
     * The native side fills data, and the int result is only a status.
     */
    synchronized public int getUriMetaData(String uuid, String contentID, String type, ContentMetaData data) {
        Logger.logError(TAG, "getUriMetaData() start");
        int result = VRGETURIMETADATA(uuid, contentID, type, data);
        Logger.logError(TAG, "getUriMetaData() end");
        return result;
    }

    /**
     * Starts the DMP with the caller's timeout. terminateDmp is the matching shutdown, and
     * setDmpRelease and setDmpStop are the stop steps in between.
     */
    synchronized public int initDmp(int timeOut) {
        Logger.logError(TAG, "initDmp() start");
        int result = VRDMPINIT(timeOut);
        Logger.logError(TAG, "initDmp() end");
        return result;
    }

    /**
     * szSRM must not be null, because its length is read here to pass as the SRM size. pKeyData is
     * passed without a length.
     */
    synchronized public int dtcp_init( byte[] pKeyData, byte[] szSRM) {
        Logger.logError(TAG, "dtcp_init() start");
        int result = native_DTCP_init(pKeyData, szSRM, szSRM.length);
        Logger.logError(TAG, "dtcp_init() start");
        return result;
    }

    synchronized public int dtcp_finish() {
        Logger.logError(TAG, "dtcp_finish() start");
        int result = native_DTCP_fin();
        Logger.logError(TAG, "dtcp_finish() end");
        return result;
    }

    synchronized public  int dtcp_setRaDevice(int handle) {
        Logger.logError(TAG, "dtcp_setRaDevice() start");
        int result = native_DTCP_setRaDevice(handle);
        Logger.logError(TAG, "dtcp_setRaDevice() end");
        return result;
    }

    /**
     * Always passes a debug byte of 0.
     */
    synchronized public  int dtcp_open( String path, int nUI ) {
        Logger.logError(TAG, "dtcp_open() start");
        int result = native_DTCP_open(path , nUI , (byte)0);
        Logger.logError(TAG, "dtcp_open() end");
        return result;
    }

    /**
     * Passes the caller's handle to native code; this method keeps no record of open handles.
     */
    synchronized public   int dtcp_close(int handle ) {
        Logger.logError(TAG, "dtcp_close() start");
        int result = native_DTCP_close(handle);
        Logger.logError(TAG, "dtcp_close() end");
        return result;
    }

    /**
     * The DMP and P2P DTCP open and close pairs keep no handle here. Each close takes no
     * arguments, so the native side tracks what is open.
     */
    synchronized public  int dtcp_dmp_open( String strPath, int mode ) {
        Logger.logError(TAG, "dtcp_dmp_open() start");
        int result = native_DMP_DTCP_open(strPath,mode);
        Logger.logError(TAG, "dtcp_dmp_open() end");
        return result;
    }

    synchronized public  int dtcp_dmp_close() {
        Logger.logError(TAG, "dtcp_dmp_close() start");
        int result = native_DMP_DTCP_close();
        Logger.logError(TAG, "dtcp_dmp_close() end");
        return result;
    }

    synchronized public  int dtcp_p2p_open( String strPath, int mode ) {
        Logger.logError(TAG, "dtcp_p2p_open() start");
        int result = native_P2P_DTCP_open(strPath,mode);
        Logger.logError(TAG, "dtcp_p2p_open() end");
        return result;
    }

    synchronized public  int dtcp_p2p_close() {
        Logger.logError(TAG, "dtcp_p2p_close() start");
        int result = native_P2P_DTCP_close();
        Logger.logError(TAG, "dtcp_p2p_close() end");
        return result;
    }

    /**
     * Returns the native string result for the given IP address unchanged.
     */
    synchronized public String getDDD(String ipAddr) {
        Logger.logError(TAG, "getDDD() start");
        String result = VRGETVENDORPROTOCOL(ipAddr);
        Logger.logError(TAG, "getDDD() end");
        return result;
    }

    /**
     * loadinFile 0 runs only under the instance monitor. Any other value also takes
     * LOCK_P2P_CONNECT, so this thumbnail work cannot overlap a P2P connect, disconnect, init or
     * connection callback. The locks are taken in the order instance first, then LOCK_P2P_CONNECT.
     */
    synchronized public byte[] getThumbnailData(int loadinFile,String contentName,int itemOffsetValue,String input3DType ,String thumbnailSize) {
        Logger.logError(TAG, "getThumbnailData() start");
        byte[] result = null; 
        if (loadinFile == 0) {
            result = native_create_thumbnail(loadinFile,contentName,itemOffsetValue,input3DType,thumbnailSize);
        } else {
            synchronized(LOCK_P2P_CONNECT) {
                result = native_create_thumbnail(loadinFile,contentName,itemOffsetValue,input3DType,thumbnailSize);
            }
        }
        Logger.logError(TAG, "getThumbnailData() end");
        return result;
    }

    /**
     * Not synchronized, so it can run while getThumbnailData is blocking the instance monitor,
     * which a synchronized cancel could not do.
     */
    public int cancelGetThumbnailData() {
        Logger.logError(TAG, "cancelGetThumbnailData() start");
        int result = native_cancel_create_thumbnail();
        Logger.logError(TAG, "cancelGetThumbnailData() end");
        return result;
    }

    /**
     * Takes no lock and returns the native int result unchanged.
     */
    public int getIpAddress(String accessPoint){
        Logger.logError(TAG, "getIpAddress() start");
        int result = VRGETVENDORIPADDR(accessPoint);
        Logger.logError(TAG, "getIpAddress() end");
        return result;
    }

    /**
     * Uses Logger.log rather than logError and takes no lock. postUrl and tcpPortNum fill native
     * parameters named uuidValue and postUrl.
     */
    public int startSubscribeEvent(String postUrl ,String  tcpPortNum) {
        Logger.log(TAG, "startSubscribeEvent start");
        int result = native_startSubscribe(postUrl,tcpPortNum);
        Logger.log(TAG, "startSubscribeEvent end "+result);
        return result;
    }

    /**
     * Always returns 0, whatever the native stop does, because the native function returns void.
     */
    public int stopSubscribeEvent(String serviceType) {
        Logger.log(TAG, "stopSubscribeEvent start");
        native_stopSubscribe(serviceType);
        Logger.log(TAG, "stopSubscribeEvent end ");
        return 0;
    }

    /**
     * tvId and pwd are turned into bytes with the platform default charset, and a null string
     * throws NullPointerException. The connect type is always 0, and the callback number goes to
     * native code unchanged.
     */
    public int connectP2P(String tvId ,String  pwd,int psk,boolean appliLockFlag,final int callback) {
        synchronized(LOCK_P2P_CONNECT) {
            Logger.logError(TAG, "connectP2P() start");
            int result = native_p2p_p2p_connect(tvId.getBytes(),pwd.getBytes(),0,psk,appliLockFlag,callback);
            Logger.logError(TAG, "connectP2P() end");
            return result;
        }
    }

    /**
     * Creating and destroying the P2P player share LOCK_P2P_PLAYER with the other player calls, so
     * neither can overlap a seek, stop or parameter call.
     */
    public int createP2PPlayer() {
        synchronized(LOCK_P2P_PLAYER) {
            Logger.logError(TAG, "createP2PPlayer() start");
            int result = native_p2p_create_player();
            Logger.logError(TAG, "createP2PPlayer() end");
            return result;
        }
    }

    public int destroyP2PPlayer() {
        synchronized(LOCK_P2P_PLAYER) {
            Logger.logError(TAG, "destroyP2PPlayer() start");
            int result = native_p2p_delete_player();
            Logger.logError(TAG, "destroyP2PPlayer() end");
            return result;
        }
    }

    /**
     * sId is passed into the native parameter named callbackID.
     */
    public int disconnectP2P(int sId) {
        synchronized(LOCK_P2P_CONNECT) {
            Logger.logError(TAG, "disconnectP2P() start");
            int result = native_p2p_p2p_disconnect(sId);
            Logger.logError(TAG, "disconnectP2P() end");
            return result;
        }
    }

    /**
     * The application id is Base64-encoded with NO_WRAP before sending: "abc" becomes the bytes of
     * "YWJj". productCode is sent as raw default-charset bytes. The logging flag is true only for
     * the "debug" build type, and the application's AssetManager is passed so native code can read
     * bundled assets.
     */
    public int initP2P(String applicationID ,String productCode,int p2pPort , byte[] p2pKey  ,String p2pDomain) {
        synchronized(LOCK_P2P_CONNECT) {
            boolean isDebug = false;
            if (BuildConfig.BUILD_TYPE.equals("debug")) {
                isDebug = true;
            }
            Logger.logError(TAG, "initP2P() start");
            int result = native_p2p_init(Base64.encode(applicationID.getBytes(),Base64.NO_WRAP),productCode.getBytes(),p2pPort  , p2pKey ,isDebug ,p2pDomain , ForDigaApplication.getInstance().getAssets());
            Logger.logError(TAG, "initP2P() end");
            return result;
        }
    }

    /**
     * Takes no lock, so it can run while downloadContent is in progress on another thread.
     */
    public int cancelDownloadContent() {
        Logger.logError(TAG, "getDownloadProgress() start");
        int result = native_cancel_download_content();
        Logger.logError(TAG, "getDownloadProgress() end");
        return result;
    }

    /**
     * Takes no lock, so progress can be read while a download runs. The int is the native result,
     * returned unchanged.
     */
    public int getDownloadProgress() {
        Logger.logError(TAG, "getDownloadProgress() start");
        int result = native_get_download_progress();
        Logger.logError(TAG, "getDownloadProgress() end");
        return result;
    }

    /**
     * The inner braces form a plain block, not a synchronized one. Downloads take no monitor, so
     * they do not block, and are not blocked by, any other call here.
     */
    public int downloadContent(String tvId, String contentName, String contentPathId, int port, int connectFlg, String pwd, int psk, String tcpSpeedInfo, String httpSpeed, String useUdpDownload) {
        {
            Logger.logError(TAG, "downloadContent() start");
            int result = native_download_content(tvId, contentName, contentPathId, port, connectFlg, pwd, psk, tcpSpeedInfo, httpSpeed,useUdpDownload);
            Logger.logError(TAG, "downloadContent() end");
            return result;
        }
    }

    /**
     * Reads the DMP readiness value under the instance monitor. isPreparedP2P does the same for
     * the P2P player under LOCK_P2P_PLAYER.
     */
    synchronized public int isPreparedDmp() {
        Logger.logError(TAG, "isPreparedDmp() start");
        int result = native_dmp_is_prepared();
        Logger.logError(TAG, "isPreparedDmp() end");
        return result;
    }

    public int sendRemoteCtrlKey(String ctrlType ,String data) {
        return VRREMOTECONTROLKEY(ctrlType, data);
    }

    /**
     * Takes no lock and logs nothing. The native side fills httpRes, and the header arrays must be
     * parallel in the same way as in getDmpBrowse.
     */
    public  int executeHttpRequest (String url , P2PHttpRequest httpReq , P2PHttpResponse httpRes ,String[]  headerFieldKeyList, String[] headerFieldValueList , int timeoutValue){
        return VRDMPRMXEXECUTEHTTPREQUEST(url, httpReq, httpRes, headerFieldKeyList, headerFieldValueList, timeoutValue);
    }

    /**
     * The native side fills response, and the int result is logged and returned.
     */
    public int http_get(String url, String host, int timeout, HttpGetResponse response) {
        Logger.log(TAG, "http_get() start");
        int result = native_http_get(url, host, timeout, response);
        Logger.log(TAG, "http_get() end ret = " + result);
        return result;
    }

    /**
     * Every native declaration below is private and static. Its name and signature must match a
     * symbol exported by one of the libraries loaded in the constructor, or the first call throws
     * UnsatisfiedLinkError.
     */
    private static native int start_event_monitor(String uuid, String strDefaultEventUrl);

    private static native int stop_event_monitor();

    // Called from native code.
    synchronized private static void notify_event_callback(String type ,int code,String serviceId,String uri,String udn,String trackUri){
        Logger.logError(TAG, "notify_event_callback() start");
        DmpFileInfo dmpFileInfo = new DmpFileInfo();
        dmpFileInfo.setType(1);
        dmpFileInfo.setCode(code);
        dmpFileInfo.setEventType(type);
        dmpFileInfo.setServiceId(serviceId);
        dmpFileInfo.setUri(uri);
        dmpFileInfo.setUdn(udn);
        dmpFileInfo.setTrackUri(trackUri);
        CallbackManager.getInstance().publishCallback(0, dmpFileInfo);
        Logger.logError(TAG, "notify_event_callback() end");
    }

    private native static int VRDMPFORDGETBROWSE(
            String strUdn,
            String strXML,
            String strXMLLen,
            int nStartingIndex,
            int nRequestedCount,
            String strContainerID,
            int timeOut,
            String[] headerFieldKeyList,
            String[] headerFieldValueList,
            DmpContentsResponse dmpResponse);

    native private static int VRDMPGETBROWSE(
            String strUdn,
            String strXML,
            String strXMLLen,
            int nStartingIndex,
            int nRequestedCount,
            String strContainerID,
            DmpContentsResponse response);

    native private static int   VRDMPRMXGETSEARCH(
            String strUdn,
            String strXML,
            String strXMLLen,
            int nRequestedCount,
            int nStartingIndex,
            String strContainerID,
            String[] paramList,
            String[] paramLenList,
            DmpContentsResponse response);

    native private static int    VRDMPRMXCREATEOBJECT(
            String uuid,
            String strXML,
            String strXMLLen,
            String strContainerID,
            int boundary,
            String strToken,
            String strFileName,
            String[] paramList,
            String[] paramLenList,
            CreateObjectResponse response);

    native private static int    VRDMPRMXCREATEELEMENT(
            String itemId,
            String strXML,
            FileElement response);

    native private static int    VRDMPSetContextForSOAPBuilding(String devUuid, String sId);

    native private static int VRDMPRMXCANCELHTTPREQUEST();

    native private static int VRDMPRMXEXECUTEHTTPREQUEST(
            String deviceUuid,
            P2PHttpRequest httpRequest,
            P2PHttpResponse httpResponse,
            String[] headerFieldKeyList, String[] headerFieldValueList, int timeoutValue);

    native private static int VRDMPRMXUPLOADINIT();

    native private static String VRGETVENDORPROTOCOL(String ipAddr);

    native private static byte[] native_create_thumbnail(int loadinFile,String contentName,int itemOffsetValue,String input3DType, String thumbnailSize);

    native private static int native_cancel_create_thumbnail();

    native private static int native_dmp_pause();

    native private static int native_dmp_unpause();

    native private static int native_dmp_get_debug_info(DmpDebugInfo dmpDebugInfo);

    native private static int native_p2p_get_debug_info(DmpDebugInfo dmpDebugInfo);

    native private static int native_dmp_set_player_params(
            String docRoot, String port, 
            String migrateHeader, 
            int httpVer, int numOfMIU,      
            boolean debugLog
    );

    native private static int native_dmp_is_prepared();    

    native private static int native_p2p_is_prepared();

    private static native SearchDeviceResult[] native_searchDevice(int timeout , int requestResponseMSearch);

    private static native SearchDeviceResult[] native_searchP2PDevice(String id, String pwd, int timeout, int requestResponseMSearch);

    private static native SearchDeviceResult   native_searchDeviceWithUuid(String searchStr, int timeout, int requestResponseMSearch);

    native private static int    native_initDlnaStack();

    native private static void   native_terminateDlnaStack();

    private static native int native_initUpnp(String resPath , byte[] masterKey);

    private static native void native_terminateUpnp();

    private native static int     VRDMCSETCONNECTSERVER(String uuid);

    private native static int     VRDMCSETCONNECTRNDERER(String uuid);

    private native static int     VRDMCSETAVTRANSPORTURI(int nUI , int playermode ,String url , String metaData );

    private native static int     VRDMCPLAY(int nUI ,int playermode,String playSpeed);

    private native static int     VRDMCPAUSE(int nUI ,int playermode);

    private native static int     VRDMCSTOP(int nUI ,int playermode);

    private native static int     VRDMCSEEK(int nUI ,int playermode ,String unit ,String target);

    private native static int     VRDMCGETVOLUME(int nUI ,String defaultRendUuid);

    private native static int     VRDMCSETVOLUME(int nUI ,String defaultRendUuid,int volume);

    private native static int     VRDMCGETPOSITIONINFO(int nUI , long playermode ,DmcPositionInfoRes response);

    private native static int     VRDMCGETMUTE(int nUI ,String defaultRendUuid);

    private native static int     VRDMCSETMUTE(int nUI ,String defaultRendUuid,int mute);

    private native static int     VRDMCGETMEDIAINFO(int nUI , long playermode,DmcMediaInfoRes dmcGetMediaInfoResp);

    private native static int     VRDMCTERMINATE();

    private native static int     VRDMCINIT(int timeOut);

    private native static int     VRDMPEND();

    private native static int     VRDMPSTOPTHREADS();

    private native static int     VRDMPSTOP();

    private native static int     VRDMPINIT(int timeOut);

    private native static int     VRDMPSEEK(long time, char seekFlag);

    private native static int     VRDMPSETPORT(int port);

    private native static int     VRDMPSETPLAYCONTENT(String playSlideInfo,String playSlideInfoFlag);

    private native static int     VRDMPSETPLAYLISTFILENAME(String strPath);

    private native static int     VRDMPSETDOCUMENTROOT(String strPath);

    private native static int     VRDMPSETCONTENTTYPE(int type);

    private native static int     VRUPDATERESUMEPOINT(String uuid ,String contentID, String resPoint,int timeOut);

    private native static String  VRGETRESUMEPOINT(String uuid ,String containerId,int timeOut);

    private native static int     VRGETPORT(int fromPort);

    private native static void    VRGETUUIDDATA(int timeout,String[] uid);

    private native static int     VRGETVENDORIPADDR(String access);

    private native static int     VREDITOBJECT(String uuid, String uri, String objId ,String meta,EditObjectResponse editObjectResponse);

    private native static int     VRSETGENERALINFO(String uuid, String objId, String attri ,String newValue,GeneralInfoResponse generalInfoRes);

    private native static int     VRGETGENERALINFO(String uuid,String objId,String attri,GeneralInfoResponse generalInfoRes);

    private native static String  VRGETEVENTSUBURL(String uuid);

    private native static String  VRGETSERVICELISTEVENTSUBURL(String uuid,String serviceId);

    private native static int     VRGETURIMETADATA(String uuid, String objectId, String updateIdUri, ContentMetaData data);

    private native static String  VRGETCONTROLURL(String devUuid);

    private native static int     VRREMOTECONTROLKEY(String ctrlType, String data);

    native private static void    native_stopSubscribe(String serviceType);

    native private static int     native_startSubscribe(String uuidValue, String postUrl);

    // Called from native code.
    private static void native_finalize_callback(String name, int type) {
        Logger.log(TAG, "native_finalize_callback = " + name + " " + type);
        DmcEvent dmcEvent = new DmcEvent();
        dmcEvent.setType(2);
        dmcEvent.setName(name);
        CallbackManager.getInstance().publishCallback(type, dmcEvent);
    }

    native private static int     native_http_get(String url, String host, int timeout, HttpGetResponse response);        

    native private static int     native_DTCP_init( byte[] pKeyData,  byte[] szSRM, int nLenSRM );

    native private static int     native_DTCP_fin();

    native private static int     native_DTCP_setRaDevice( int catype );

    native private static int     native_DTCP_open( String path, int nUI , byte debug);

    native private static int     native_DTCP_close( int handle  );

    native private static int     native_DMP_DTCP_open( String path, int nUI );

    native private static int     native_DMP_DTCP_close();

    native private static int     native_P2P_DTCP_open( String path, int nUI );

    native private static int     native_P2P_DTCP_close();

    native private static int     native_DTCP_setRaDeviceSync( int catype );

    native private static int     native_p2p_init(byte[] applicationID , byte[] productCode,int p2pPort , byte[] p2pKey,boolean logFlag ,String p2pDomain , AssetManager assetManager);

    native private static int     native_p2p_finish(int callbackID);

    native private static int     native_p2p_p2p_connect(byte[] tvId,byte[] pwd, int connectType , int p2pPsk,boolean returnFlg  ,int callbackID);

    native private static int     native_p2p_p2p_disconnect(int callbackID);

    native private static int     native_p2p_create_player();

    native private static int     native_download_content(final String appId,final String productCode,final String contentPathId,int p2pPort,int mode ,String p2pKey,int p2pPsk,String tcpSpeedInfo,String httpSpeed,String useUdpDownload);

    native private static int     native_get_download_progress();

    native private static int     native_cancel_download_content();

    native private static int     native_p2p_set_play_content(String filePath);

    native private static int     native_p2p_set_playlistFileName(String playlistFileName);

    native private static int     native_p2p_set_playerDocumentRootParam(String docRoot);

    native private static int     native_p2p_set_playerPortParam(int nPort);

    native private  static int     native_p2p_player_stop_threads();

    native private  static int     native_p2p_player_seek( long seekTime , char smpSeekFlgTime);

    native private  static int     native_p2p_player_stop();

    native private  static int     native_p2p_player_pause();

    native private  static int     native_p2p_player_unpause();

    native private static int     native_p2p_delete_player();

    native private static int     native_p2p_set_player_params(String docRoot, int httpVer, int numOfMIU, boolean debugLog);

    // Called from native code.
    private static void p2p_init_cb(int appCallbackIdentifierNumber , int acceptNumber_max) {
        synchronized(LOCK_P2P_CONNECT) {
            Logger.logError(TAG, "p2p_init_cb() start");
            PeerInfo peerInfo = new PeerInfo();
            peerInfo.setType(1);
            if (appCallbackIdentifierNumber != 1) {
                peerInfo.setErrorCode(Math.abs(appCallbackIdentifierNumber));
            }
            CallbackManager.getInstance().publishCallback(appCallbackIdentifierNumber, peerInfo);
            Logger.logError(TAG, "p2p_init_cb() end");
        }
    }

    // Called from native code; the two int addresses are converted to dotted IPv4 notation.
    private static void p2p_connect_cb(int appCallbackIdentifierNumber,int p2pSID, int peerAddress, int fSmbAddress, short wpsAnnounceLen,  short wpsAnnounceLen2) {
        synchronized(LOCK_P2P_CONNECT) {

            Logger.logError(TAG, "p2p_connect_cb() start");

            PeerInfo peerInfo = new PeerInfo();
            peerInfo.setType(2);

            if (appCallbackIdentifierNumber != 1) {
                peerInfo.setErrorCode(Math.abs(appCallbackIdentifierNumber));
                peerInfo.setSocketId(p2pSID);
            } else {
                peerInfo.setSocketId(p2pSID);

                try {
                    ByteBuffer buffer = ByteBuffer.allocate(4);
                    buffer.putInt(peerAddress);
                    byte[] ipaddress = buffer.array();
                    peerInfo.setAddress(String.format("%d.%d.%d.%d", (long) (ipaddress[0] & 0xFF), (long) (ipaddress[1] & 0xFF), (long) (ipaddress[2] & 0xFF), (long) (ipaddress[3] & 0xFF)));
                } catch (Exception e) {
                    // A formatting failure publishes the result under id 0 instead of 1. The
                    // socket id already set stays in peerInfo, and the other address may still
                    // have been filled.
                    appCallbackIdentifierNumber = 0;
                }
                try {
                    // Converts the second address in the same big-endian way and stores it as the
                    // host address.
                    ByteBuffer buffer = ByteBuffer.allocate(4);
                    buffer.putInt(fSmbAddress);
                    byte[] ipaddress = buffer.array();
                    peerInfo.setHostAddress(String.format("%d.%d.%d.%d", (long) (ipaddress[0] & 0xFF), (long)(ipaddress[1] & 0xFF), (long)(ipaddress[2] & 0xFF), (long)(ipaddress[3] & 0xFF)));
                }catch (Exception e) {
                    appCallbackIdentifierNumber = 0;
                }
            }
            // Publishes after P2P_CALLBACK_DELAY_MSEC under the possibly reset id. On the error
            // path the id is still the raw negative or non-1 value.
            CallbackManager.getInstance().publishCallback(appCallbackIdentifierNumber, peerInfo, P2P_CALLBACK_DELAY_MSEC);

            Logger.logError(TAG, "p2p_connect_cb() end");
        }
    }

    // Called from native code.
    private static synchronized void p2p_event_cb(int eventType, int appCallbackIdentifierNumber, int p2pSID) {
        synchronized(LOCK_P2P_CONNECT) {
            Logger.logError(TAG, "p2p_event_cb() start");

            PeerInfo peerInfo = new PeerInfo();
            peerInfo.setType(4);
            if (appCallbackIdentifierNumber != 1) {
                peerInfo.setErrorCode(Math.abs(appCallbackIdentifierNumber));
            }
            peerInfo.setEventType(eventType);

            CallbackManager.getInstance().publishCallback(
                    appCallbackIdentifierNumber, peerInfo, P2P_CALLBACK_DELAY_MSEC);

            Logger.logError(TAG, "p2p_event_cb() end");
        }
    }

    // Called from native code.
    private static synchronized void p2p_disconnect_cb(int appCallbackIdentifierNumber ,int p2pSID) {
        // The socket id is set on both the success and the error path, so it is present either
        // way.
        synchronized(LOCK_P2P_CONNECT) {
            Logger.logError(TAG, "p2p_disconnect_cb() start");

            PeerInfo peerInfo = new PeerInfo();
            peerInfo.setType(3);
            if (appCallbackIdentifierNumber != 1) {
                peerInfo.setErrorCode(Math.abs(appCallbackIdentifierNumber));
            }
            peerInfo.setSocketId(p2pSID);

            CallbackManager.getInstance().publishCallback(
                    appCallbackIdentifierNumber, peerInfo, P2P_CALLBACK_DELAY_MSEC);

            Logger.logError(TAG, "p2p_disconnect_cb() end");
        }
    }

    // Called from native code.
    synchronized private static void    notify_upload_progress(String item ,long sendData , long maxData) {
        Logger.logError("DLNAConnect", "" + sendData + " " + maxData + " " + item);
        DmpPlaybackInfo dmpRes = new DmpPlaybackInfo();
        dmpRes.setType(0x88);
        dmpRes.setEndTime(sendData);
        dmpRes.setStartTime(maxData);
        dmpRes.setTitle(item);
        CallbackManager.getInstance().publishCallback(DLNA_PLAYER_CALLBACK_TYPE_INFO ,dmpRes);
    }

    // Called from native code.
    private static synchronized void p2p_set_sid_cb(int eventCode ,String sid) {
        synchronized (LOCK_P2P_CONNECT) {
            P2pManager.setResponseCodeFor(eventCode, sid);
        }
    }

    // Called from native code.
    private static synchronized void dtcp_callback(int message) {
        Logger.logError(TAG , "dtcp_callback() start");
        DlnaSession dlnaSession = new DlnaSession();
        dlnaSession.setType(1);
        CallbackManager.getInstance().publishCallback(message,dlnaSession);
        Logger.logError(TAG, "dtcp_callback() end");
    }

    // Called from native code; only SSDP type 1 is forwarded.
    private static void  ssdp_callback(int type, String deviceDescriptionUri) {
        if(type == 1) {
            // Because of the type check, the SSDP type is always 1 here.
            DeviceInfo2 deviceInfo = new DeviceInfo2();
            deviceInfo.setType(1);
            deviceInfo.setSsdpType(type);
            deviceInfo.setLocation(deviceDescriptionUri);
            // Publishes under id 0, the same id used by notify_event_callback and
            // native_notify_callback.
            CallbackManager.getInstance().publishCallback(0,deviceInfo);
        }
    }

    // Called from native code.
    private static void native_notify_callback(String action ,int param ,String eventStatus, int code) {
        Logger.log(TAG, "native_notify_callback = " +eventStatus);
        ConnectionState dlnaStatus;
        // Transport-state and volume actions become a DmcEvent of type 1 carrying the action name,
        // count and value.
        if(action.equals("dmr_transport_state") || action.equals("dmr_volume")){
            DmcEvent dmcEvent = new DmcEvent();
            dlnaStatus = dmcEvent;
            dmcEvent.setType(1);
            dmcEvent.setName(action);
            dmcEvent.setCount(param);
            dmcEvent.setValue(eventStatus);
        }else if(action.equals("nrc")){
            DlnaStatus nrcStatus = new DlnaStatus();
            dlnaStatus = nrcStatus;
            nrcStatus.setType(1);
            nrcStatus.setLabel(action);
            nrcStatus.setCount(param);
            nrcStatus.setMessage(eventStatus);
        }else{
            return;
        }
        // Both kinds share the ConnectionState variable, so they reach CallbackManager through the
        // same call under id 0.
        CallbackManager.getInstance().publishCallback(0, dlnaStatus);
    }

    // Called from native code; error 1 on type 0, info 129 on type 1 with code -3.
    private static synchronized void notify_dmp_callback(int type ,int code , int position ,int param){
        // Takes the class monitor and then LOCK_P2P_PLAYER, so a player event waits for any P2P
        // player call in progress.
        synchronized(LOCK_P2P_PLAYER) {
            Logger.logError(TAG, "notify_dmp_callback() start");
            // Every error event is published, whatever its code. Info events with any code other
            // than -3, and types other than 0 or 1, publish nothing. In both published cases
            // position goes to the start offset and param to the end offset.
            if (type == DLNA_PLAYER_CALLBACK_TYPE_ERR) {
                DmpPlaybackInfo dmpRes = new DmpPlaybackInfo();
                dmpRes.setType(1);
                dmpRes.setEndOffset(param);
                dmpRes.setStartOffset(position);
                CallbackManager.getInstance().publishCallback(DLNA_PLAYER_CALLBACK_TYPE_ERR, dmpRes);
            } else if ((type == DLNA_PLAYER_CALLBACK_TYPE_INFO) && (code == -3)) {
                DmpPlaybackInfo dmpRes = new DmpPlaybackInfo();
                dmpRes.setType(129);
                dmpRes.setEndOffset(param);
                dmpRes.setStartOffset(position);
                CallbackManager.getInstance().publishCallback(DLNA_PLAYER_CALLBACK_TYPE_INFO, dmpRes);
            }
            Logger.logError(TAG, "notify_dmp_callback() end");
        }
    }
}
