package com.zennolor.ap.hebd.ford.dlna.dmp;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.jni.ContentMetaData;
import com.zennolor.ap.hebd.ford.jni.DLNAConnect.BrowseRequestHeader;
import com.zennolor.ap.hebd.ford.jni.DmpContentsResponse;
import com.zennolor.ap.hebd.ford.jni.EditObjectResponse;
import com.zennolor.ap.hebd.ford.jni.GeneralInfoResponse;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.model.RecordInfoParser;
import com.zennolor.ap.hebd.ford.ui.utility.RecordUtil;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

/**
 * Process-wide singleton that wraps each DMP operation in a new DmpRequest. Its only state is the
 * last error step and code from startStreaming.
 */
public class DmpManager {

    private static DmpManager instance = new DmpManager();
    
    /**
     * Written only by startStreaming: cleared at its start and set by the first failing step.
     * Other methods leave them unchanged.
     */
    private int lastErrorStep = 0;
    private int lastErrorCode = 0;
    
    private DmpManager() {
    }

    public static DmpManager getInstance() {
        return instance;
    }

    /**
     * Init dmp module
     *
     * @param contentType contents type
     * @return result
     */
    public int initDmp(int contentType) {
        // Returns the native result of case 1. contentType travels in initMode, the same field
        // setContentType uses.
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());
        request.setInitMode(contentType);

        request.setConnectionId(1);

        return request.execute();
    }

    /**
     * Find chapter index from chapterTimes(chapter information)
     *
     * @param seekMode seekMode, 0: previous seek, 1: next seek.
     * @param seekTimeMs seek-time
     * @param chapterTimes
     * @return result
     */
    public int findChapterTime(int seekMode, int seekTimeMs, ArrayList<Integer> chapterTimes) {

        // Runs the static DmpRequest.findChapterTime through case 19. The result is a chapter
        // time from the list, -1 when none qualifies, or 3 for an unknown seekMode.
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(19);
        request.setSeekMode(seekMode);
        request.setSeekTimeMs(seekTimeMs);
        request.setChapterTimes(chapterTimes);

        request.execute();

        return request.getChapterTime();
    }

    /**
     * Get general information
     *
     * @param contentsId contentsId
     * @param type general information type
     * @param response instance of {@link GeneralInfoResponse}. use as return value.
     * @return result
     */
    public int getGeneralInfo(String contentsId, String type, GeneralInfoResponse response) {
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(29);
        request.setDataSource(contentsId);
        // The display device id travels in playerStateB, which case 29 passes as the second native
        // argument.
        request.setPlayerStateB(AppPreferences.getDispDeviceId());
        request.setGeneralInfoType(type);
        request.setGeneralInfoResponse(response);

        return request.execute();
    }

    /**
     * Edit contents object
     *
     * @param contentsId contents id
     * @param objectKind object kind
     * @param operation operation
     * @param response instance of {@link EditObjectResponse}. use as return value.
     * @return result
     */
    public int editObject(String contentsId, String objectKind, String operation, EditObjectResponse response) {
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(30);
        request.setDataSource(contentsId);
        request.setPlayerStateB(AppPreferences.getDispDeviceId());
        request.setEditObjectKind(objectKind);
        request.setEditOperation(operation);
        request.setEditObjectResponse(response);

        return request.execute();
    }

    /**
     * Set general information
     *
     * @param contentsId contents id
     * @param type general information type
     * @param value type의 값
     * @param response instance of {@link GeneralInfoResponse}. use as return value.
     * @return result
     */
    public int setGeneralInfo(String contentsId, String type, String value, GeneralInfoResponse response) {
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(28);
        request.setDataSource(contentsId);
        request.setPlayerStateB(AppPreferences.getDispDeviceId());
        request.setGeneralInfoType(type);
        // The value is upper-cased with the default locale before sending; null passes through as
        // null.
        if (value != null) {
            value = value.toUpperCase();
        }
        request.setGeneralInfoValue(value);
        request.setGeneralInfoResponse(response);

        return request.execute();
    }

    /**
     * ContentDirectory: Browse
     *
     * @param isFirstRequest Whether it is first(top) request or not.
     * @param containerId contents id
     * @param filter filter
     * @param sort sort
     * @param offset offset
     * @param limit limit
     * @param bodyJson content filter
     * @param responseContents instance of {@link DmpContentsResponse}. use as return value.
     * @return result
     */
    public int browseContents(boolean isFirstRequest, String containerId, String filter, String sort, int offset, int limit, String bodyJson, DmpContentsResponse responseContents) {
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());
        request.setConnectionId(24);
        request.setBrowseObjectId(containerId);
        request.setBrowseFilter(filter);
        request.setBrowseSort(sort);
        request.setBrowseStartIndex(offset);
        request.setBrowseRequestCount(limit);
        request.setBrowseContentFilter(bodyJson);
        request.setBrowseResponse(responseContents);

        // The app ID header is sent only on the first request. Three fixed headers set to "1" go
        // on every request. The unlock ID header is sent only when the selected device has unlock
        // enabled.
        ArrayList<BrowseRequestHeader> headers = new ArrayList<BrowseRequestHeader>();
        if (isFirstRequest) {
            headers.add(new BrowseRequestHeader("X4DAppID.pxn.zennolor.com", AppPreferences.getDispDeviceId()));
        }
        headers.add(new BrowseRequestHeader("X4DApp.pxn.zennolor.com", "1"));
        headers.add(new BrowseRequestHeader("GetErrorDescription.pxn.zennolor.com", "1"));
        headers.add(new BrowseRequestHeader("AudioRemoteView.pxn.zennolor.com", "1"));
        if (DeviceHistory.getSelectedDevice().isUnlockEnabled()) {
            headers.add(new BrowseRequestHeader("X4DAppUnlockID.pxn.zennolor.com", AppPreferences.getDispDeviceId()));
        }

        request.setBrowseHeaders(headers);

        return request.execute();
    }

    /**
     * Start DMP(Streaming)
     *
     * @param contentsId contents id
     * @param playerStateA player parameter
     * @return url string to access stream.(e.g. http://localhost:12345/playlist.m3u8)
     */
    public String startStreaming(String contentsId, String playerStateA) {
        // Each step must succeed before the next runs. On failure, lastErrorStep records the step
        // (81, 2, 3, 4 or 5), lastErrorCode the negative native result, and null is returned.
        String documentRoot = ForDigaApplication.getInstance().getFilesDir().toString() + "/httpd_ts";
        String playlistFileName;
        if (AppPreferences.getPlaybackMethod().equals("METHOD2")) {
            // A new random file name is used on every start. METHOD2 serves a .ts file; any other
            // method serves an .m3u8 playlist.
            playlistFileName = AppUtils.randomAlphanumeric(32) + ".ts";
        } else {
            playlistFileName = AppUtils.randomAlphanumeric(32) + ".m3u8";
        }
        String deviceId = AppPreferences.getUuid();
        // Dashes are removed from the UUID before it is sent as the device id.
        deviceId = deviceId.replaceAll("-", "");
        
        int playerMode = AppPreferences.getBufferSec();
        
        // The buffer setting becomes playerMode. playerLevel is 3 only for 9, and 2 for every
        // other value, including 4 and 6.
        int playerLevel = 2;
        if(playerMode == 4 || playerMode == 6) {
        	playerLevel = 2;
        } else if(playerMode == 9) {
        	playerLevel = 3;
        }
        
        // Cleared so that a successful run leaves both at 0.
        lastErrorStep = 0;
        lastErrorCode = 0;
        int result = 0;

        // Call setPlayerParams
        {
            DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());
            request.setConnectionId(3);
            request.setDeviceId(deviceId);
            request.setPlayerMode(playerMode);
            request.setPlayerLevel(playerLevel);
            request.setPlayerStateA(playerStateA);
            request.setPlayerStateB(ForDigaApplication.getInstance().getPackageName());
            // The unlocked flag follows supportsJellyBean().
            if (ForDigaApplication.getInstance().supportsJellyBean()) {
                request.setUnlocked(true);
            } else {
                request.setUnlocked(false);
            }
            result = request.execute();
            if (result < 0) {
                lastErrorStep = 81;
                lastErrorCode = result;
                return null;
            }
        }

        // Call setDocumentRoot
        {
            DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());
            request.setConnectionId(4);
            request.setDocumentRoot(documentRoot);
            result = request.execute();
            if (result < 0) {
                lastErrorStep = 2;
                lastErrorCode = result;
                return null;
            }
        }

        // Steps 3 to 5 share this request because case 6 stores the chosen port on it, and
        // getDmpPort below must read the same object. A new request would return 0.
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        // Call setDmpPlaylistFileName
        {
            request.setConnectionId(5);
            request.setPlaylistFileName(playlistFileName);
            result = request.execute();
            if (result < 0) {
                lastErrorStep = 3;
                lastErrorCode = result;
                return null;
            }
        }

        // Call setDmpPort
        {
            request.setConnectionId(6);
            result = request.execute();
            if (result < 0) {
                lastErrorStep = 4;
                lastErrorCode = result;
                return null;
            }
        }
        int dmpPort = request.getDmpPort();

        // Call setDmpDataSource
        {
            request.setConnectionId(7);
            request.setDataSource(contentsId);
            result = request.execute();
            if (result < 0) {
                lastErrorStep = 5;
                lastErrorCode = result;
                return null;
            }
        }

        // Return a URL that indicates the playlist on the local HTTP-daemon..
        String playlistUrl = String.format("http://localhost:%d/" + playlistFileName, dmpPort);

        return playlistUrl;
    }

    /**
     * Get chapter time table(chapter index -> chapter time)
     * Chapter time(sec)
     *
     * @param url DLNA URI string
     * @return array of integer. null if failed.
     */
    public ArrayList<Integer> loadChapterTimes(String url) {
        // Returns null when url is null, the request fails, parsing fails, or no chapter is found.
        // Values are whole seconds.
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(18);
        request.setDataSource(url);

        request.execute();

        return request.getChapterTimes();
    }

    /**
     * Update resume-point
     *
     * @param url DLNA URI string
     * @param key resumekey
     * @param resumePoint resume point
     */
    public void updateResumePoint(String url, String key, String resumePoint) {
        // The native result is discarded, so a failed update is not reported.
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(14);
        request.setDataSource(url);
        request.setResumeKey(key);
        request.setResumePoint(resumePoint);

        request.execute();
    }

    /**
     * Set type of contents
     * @param contentType contents type
     * @return result
     */
    public int setContentType(int contentType) {
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());
        request.setInitMode(contentType);
        request.setConnectionId(26);

        return request.execute();
    }

    /**
     * Get uri-metadata from Url
     *
     * @param url DLNA URI string
     * @param verifyBy uri label
     * @param playerStateB uri filter
     * @return resulting structure of the uri metadata
     */
    public RecordInfoParser getUriMetaData(String url, String verifyBy, String playerStateB) {
        // verifyBy becomes the URI label and playerStateB the URI filter. The result is null
        // unless the native call returns exactly 0 and the parsed resultCode is not 701.
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(27);
        request.setDataSource(url);
        request.setUriLabel(verifyBy);
        request.setUriFilter(playerStateB);

        ContentMetaData metaData = new ContentMetaData();
        request.setMetaData(metaData);

        RecordInfoParser info = null;
        if (request.execute() == 0) {
            info = new RecordInfoParser();
            info.parse(metaData);
            if (info.resultCode == 701) {
                info = null;
            }
        }

        return info;
    }

    /**
     * Fetch text from URL
     * @param url target url
     * @return body text
     */
    public String fetchTextFromUrl(String url) {
        // Returns null for a null url, a failed request, or a non-200 status.
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());
        request.setConnectionId(21);
        request.setDataSource(url);

        request.execute();

        return request.getXmlText();
    }

    /**
     * Get resume-point
     *
     * @param url DLNA URI string
     * @param key resumekey
     * @return resume-point(new resume-point string)
     */
    public String getResumePoint(String url, String key) {
        // Returns whatever the native call produced; the request itself always reports 0 here.
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(15);
        request.setDataSource(url);
        request.setResumeKey(key);

        request.execute();

        return request.getResumePoint();
    }

    /**
     * Terminate DMP
     */
    public void terminate() {
        // Case 2 calls terminateDmp, and its result is discarded.
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(2);

        request.execute();
    }
    
    /**
     * Get step of last connection error
     * @return connection step
     */
    public int getLastErrorStep() {
    	return lastErrorStep;
    }
    
    /**
     * Get code of last connection error
     * @return connection error code
     */
    public int getLastErrorCode() {
    	return lastErrorCode;
    }
    
    public String getRecResult(String contentsId, String playerStateB) {
        // Same native call as getUriMetaData, but playerStateB becomes the URI label and the
        // filter is null. Returns null unless the native result is 0.
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(27);
        request.setDataSource(contentsId);
        request.setUriLabel(playerStateB);
        request.setUriFilter(null);

        ContentMetaData metaData = new ContentMetaData();
        request.setMetaData(metaData);

        String result = null;
        if (request.execute() == 0) {
            result = RecordUtil.toRecResultText(metaData.getRecResult());
        }

        return result;
    }

    public ArrayList<Integer> parseChapterTimes(String text) {
        // Null text reaches StringReader and throws NullPointerException. Otherwise the result is
        // null on a parse failure or when no chapter is found.
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());
        request.setConnectionId(22);
        request.setXmlText(text);

        request.execute();

        return request.getChapterTimes();
    }

    /**
     * DMP seek
     * @param seekPosition seek position
     */
    public void seek(int seekPosition) {
        // The native result is discarded, as it is in resume, stop and release.
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(9);
        request.setSeekPosition(seekPosition);

        request.execute();
    }

    public int startEventMonitor(String eventSubscriptionId, String eventCallbackUrl) {
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(16);
        request.setEventCallbackUrl(eventCallbackUrl);
        request.setEventSubscriptionId(eventSubscriptionId);

        return request.execute();
    }

    public int setSoapContext(String soapContext, String soapSessionId) {
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());
        request.setConnectionId(25);
        request.setSoapContext(soapContext);
        request.setSoapSessionId(soapSessionId);

        return request.execute();
    }

    /**
     * Check whether the DMP is prepared.
     * @return true: Prepared.,
     *          false: Not prepared.
     */
    public boolean isPrepared() {
        // Only a positive native result counts as prepared; 0 and negative values both return
        // false.
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(8);

        int result = request.execute();
        return result > 0;
    }

    /**
     * Resume playback
     */
    public void resume() {
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(11);

        request.execute();
    }

    public void stop() {
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(12);

        request.execute();
    }

    /**
     * Release DMP
     */
    public void release() {
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(13);

        request.execute();
    }

    public int stopEventMonitor() {
        DmpRequest request = new DmpRequest(ForDigaApplication.getInstance());

        request.setConnectionId(17);

        return request.execute();
    }

}
