/*
 * Sends each execute call, by its numeric id, either to a DLNAConnect connection method or, for
 * chapter and text work, to local code. Most ids pass stored fields to the connection and return
 * its int result. Ids 15, 18, 19, 20, 21 and 22 write their output into fields and return 0.
 * Chapter data moves in stages: an HTTP GET fetches a body, parseChapterTimes turns its timeCode
 * elements into whole seconds, and findChapterTime picks one entry relative to a seek time.
 * DmpManager reuses one object across streaming ids 5, 6 and 7, so the port chosen in id 6 can be
 * read afterwards.
 */
package com.zennolor.ap.hebd.ford.dlna.dmp;

import android.content.Context;
import android.util.Xml;

import com.zennolor.ap.hebd.ford.dlna.common.HttpGetResponse;
import com.zennolor.ap.hebd.ford.dlna.DlnaClient;
import com.zennolor.ap.hebd.ford.jni.ContentMetaData;
import com.zennolor.ap.hebd.ford.jni.DLNAConnect;
import com.zennolor.ap.hebd.ford.jni.DLNAConnect.BrowseRequestHeader;
import com.zennolor.ap.hebd.ford.jni.DmpContentsResponse;
import com.zennolor.ap.hebd.ford.jni.EditObjectResponse;
import com.zennolor.ap.hebd.ford.jni.GeneralInfoResponse;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One DmpRequest carries the inputs of a single native call. Callers fill the fields through
 * setters, choose the call with setConnectionId, run execute, and read any output back
 * from the same object. Nothing is synchronized, so one object serves one call sequence at a time.
 */
public class DmpRequest extends DlnaClient {
	
	/**
	 * Tag passed to Logger for the two warnings that parseChapterTimes writes when XML reading
	 * fails.
	 */
	private static final String logTag = "b";

    private String deviceId = null; // for setPlayerParams()
    private String documentRoot = null; // for setDocumentRoot()
    private String playlistFileName = null; // for setDmpPlaylistFileName()
    private String dataSource = null; // for setDmpDataSource()
    private String pendingText = null;
    /**
     * Stays 0 until case 6 gets a non-negative result from connection.setDmpPort.
     * DmpManager.startStreaming reads it after that step to build the localhost playlist URL.
     */
    private int dmpPort = 0; // for setDmpPort()
    private int seekPosition = 0; // for setDmpSeek()
    private String resumeKey = null; // for updateResumePoint(), getResumePoint()
    /**
     * Serves as input to case 14 and as output of case 15, which overwrites it with whatever
     * connection.getResumePoint returns.
     */
    private String resumePoint = null; // for updateResumePoint(), getResumePoint()
    private String uriLabel = null; // for getUriMetaData()
    private String uriFilter = null; // for getUriMetaData()
    private String reservedUriText = null;
    private String reservedUriValue = null;
    private ContentMetaData metaData = null; // for getUriMetaData()
    private String eventCallbackUrl = null; // for startEventMonitor()
    private String eventSubscriptionId = null; // for startEventMonitor()
    /**
     * Input of case 19 and output of cases 18 and 22. After those cases it is null when the fetch
     * or the parse fails, or when no timeCode was found.
     */
    private ArrayList<Integer> chapterTimes = null; // for loadChapterTimes()
    /**
     * Output of case 21 and input of case 22. After case 21 it is null when the URL is null, the
     * GET fails or the status is not 200.
     */
    private String xmlText = null; // for fetchText(), parseChapterTimes()
    private int seekMode = 0; // for findChapterTime()
    private int seekTimeMs = 0; // for findChapterTime()
    /**
     * Holds what findChapterTime returns. That is an entry of chapterTimes or -1, or 3 for an
     * unknown seekMode.
     */
    private int chapterTime = 0; // for findChapterTime()

    private int playerMode = 0; // for setPlayerParams()
    private int playerLevel = 0; // for setPlayerParams()
    /**
     * Starts true and is replaced through setUnlocked. Case 3 reads it back through isUnlocked as
     * the last argument of setPlayerParams.
     */
    private boolean playerFlag = true; // for setPlayerParams()
    private String playerStateA = null; // for setPlayerParams()
    /**
     * Used beyond setPlayerParams. Cases 28, 29 and 30 pass it as the second argument, and
     * DmpManager fills it with the display device id for those calls.
     */
    private String playerStateB = null; // for setPlayerParams()
    /**
     * Passed to connection.initDmp by case 1 and to connection.setDmpContentType by case 26.
     */
    private int initMode = 0; // for initDmp(), setDmpContentType()
    /**
     * Case 20 replaces this with a new object on every run, so an object set earlier through
     * setDebugInfo does not survive that case.
     */
    private DmpDebugInfo debugInfo = null; // for getDmpDebugInfo()

    /**
     * The browse fields go to connection.getDmpBrowse in case 24 in this order: object id, filter,
     * sort, start index, count, content filter, headers, response.
     */
    private String browseObjectId;
    private String browseFilter;
    private String browseSort;
    private int browseStartIndex;
    private int browseRequestCount;
    private String browseContentFilter;
    /**
     * The constructor starts this as an empty list. setBrowseHeaders swaps in the caller's list.
     */
    private ArrayList<BrowseRequestHeader> browseHeaders;
    private DmpContentsResponse browseResponse;

    /**
     * The search fields are read by case 23 and passed, in declaration order, to
     * connection.getRMXDmpSearch.
     */
    private String searchCriteria;
    private String searchTitle;
    private String searchAlbum;
    private int searchOffset;
    private int searchLimit;
    private String searchSort;
    private String[] searchFilterList;
    private String[] searchSortList;
    private DmpContentsResponse searchResponse;

    /**
     * Passed by case 25 to connection.setContextForSOAPBuilding.
     */
    private String soapContext;
    private String soapSessionId;

    private String generalInfoType = null; // for getGeneralInfo(), setGeneralInfo()
    private String generalInfoValue = null; // for setGeneralInfo()
    private GeneralInfoResponse generalInfoResponse = null; // for getGeneralInfo(), setGeneralInfo()
	
    private String editObjectKind = null; // for editObject()
    private String editOperation = null; // for editObject()
    private EditObjectResponse editObjectResponse = null; // for editObject()

    /**
     * Object of DmpRequest
     * @param context
     */
    public DmpRequest(Context context) {
        // Every request takes its connection from DLNAConnect.getInstance() through the inherited
        // connection field.
        connection = DLNAConnect.getInstance();
        // Starting with an empty list means case 24 hands a list, not null, to getDmpBrowse when
        // setBrowseHeaders is never called.
        browseHeaders = new ArrayList<BrowseRequestHeader>();
    }

    /**
     * Find chapter index from chapterTimes(chapter information)
     *
     * @param seekMode seekMode, 0: previous seek, 1: next seek.
     * @param seekTimeMs seek-time
     * @param chapterTimes
     * @return result
     */
    public static int findChapterTime(int seekMode, int seekTimeMs, ArrayList<Integer> chapterTimes) {
        // Stays -1 when the chosen loop finds no qualifying entry, which includes an empty
        // chapterTimes list for either mode.
        int chapterTime = -1;
        // Returns a chapter time taken from chapterTimes. It returns -1 when no
        // entry qualifies and 3 for any seekMode other than 0 or 1. For modes 0 and 1,
        // chapterTimes must be non-null and in ascending order, because both loops stop at the
        // first entry on the other side of seekTimeMs. The threshold is compared directly with
        // list entries, so it is in their unit, which is seconds for lists from parseChapterTimes.
        int compareThreshold = 2;
        int compareTime;

        // Prev mode scans from the end and keeps overwriting chapterTime while entries exceed
        // seekTimeMs. It ends on the smallest entry greater than seekTimeMs. Example: with [0, 60,
        // 120, 180] and seekTimeMs 100, it picks 180, then 120, then stops at 60, so the result is
        // 120.
        if (seekMode == 0) {
            // Prev seek mode
            for (int i = chapterTimes.size() - 1; i >= 0; --i) {
                compareTime = chapterTimes.get(i);
                if (compareTime > seekTimeMs) {
                    chapterTime = compareTime;
                } else {
                    break;
                }
            }
        } else if (seekMode == 1) {
            // Next seek mode
            for (int i = 0; i < chapterTimes.size(); ++i) {
                compareTime = chapterTimes.get(i);
                if (compareTime <= seekTimeMs) {
                    // A seek time at most 2 past an entry returns the entry before it, or the
                    // first entry when i is 0. Example: with [0, 60, 120] and seekTimeMs 61, i=1
                    // gives a difference of 1, so the result is chapterTimes.get(0) = 0. With
                    // seekTimeMs 1, i=0 gives 0.
                    if ((seekTimeMs - compareTime) <= compareThreshold) {
                        // backward
                        if (i == 0) {
                            return chapterTimes.get(0);
                        } else {
                            return chapterTimes.get(i-1);
                        }
                    }
                    // Reached only when the difference exceeds the threshold. The entry becomes
                    // the candidate, and a later entry can replace it.
                    chapterTime = compareTime;
                } else {
                    break;
                }
            }
        } else {
            return 3;
        }

        return chapterTime;
    }

    /**
     * Get chapter-time table(chapter-index -> chapter-time)
     * @param url
     * @return Table of chapter-time, null if failed.
     */
    private ArrayList<Integer> fetchChapterTimes(String url) {
        // A null URL yields null, so case 18 stores a null chapterTimes.
        if (url == null) {
            return null;
        }

        HttpGetResponse response = new HttpGetResponse();
        int ret = connection.http_get(url, "", 30, response);
        // A negative http_get result and a non-200 status both give null, so callers cannot tell a
        // transport failure from an HTTP error.
        if (ret < 0 || response.getStatus() != HttpURLConnection.HTTP_OK) {
            return null;
        }

        // The body goes through parseChapterTimes. That returns null on malformed XML or when no
        // timeCode was collected.
        return parseChapterTimes(response.getBodyData());
    }

    /** Fetches xml text. */
    private String fetchText(String url) {
        // Follows the same request and failure rules as fetchChapterTimes but returns the raw body
        // without parsing it.
        if (url == null) {
            return null;
        }

        HttpGetResponse response = new HttpGetResponse();
        int ret = connection.http_get(url, "", 30, response);
        if (ret < 0 || response.getStatus() != HttpURLConnection.HTTP_OK) {
            return null;
        }

        return response.getBodyData();
    }

    public String getSearchTitle() {
        return searchTitle;
    }

    public String getSearchAlbum() {
        return searchAlbum;
    }

    public int getSearchOffset() {
        return searchOffset;
    }

    public int getSearchLimit() {
        return searchLimit;
    }

    public String getSearchSort() {
        return searchSort;
    }

    public String[] getSearchFilterList() {
        return searchFilterList;
    }

    public String[] getSearchSortList() {
        return searchSortList;
    }

    public DmpContentsResponse getSearchResponse() {
        return searchResponse;
    }

    public String getBrowseObjectId() {
        return browseObjectId;
    }

    public String getBrowseFilter() {
        return browseFilter;
    }

    public String getBrowseSort() {
        return browseSort;
    }

    public int getBrowseStartIndex() {
        return browseStartIndex;
    }

    public int getBrowseRequestCount() {
        return browseRequestCount;
    }

    public String getBrowseContentFilter() {
        return browseContentFilter;
    }

    /**
     * Returns the held list itself, so a caller's changes to it reach the next case 24 call.
     */
    public ArrayList<BrowseRequestHeader> getBrowseHeaders() {
        return browseHeaders;
    }

    public DmpContentsResponse getBrowseResponse() {
        return browseResponse;
    }

    public String getSoapContext() {
        return soapContext;
    }

    public String getSoapSessionId() {
        return soapSessionId;
    }

    public String getGeneralInfoType() {
        return generalInfoType;
    }

    public String getGeneralInfoValue() { return generalInfoValue; }

    public GeneralInfoResponse getGeneralInfoResponse() {
        return generalInfoResponse;
    }

    public String getEditObjectKind() {
        return editObjectKind;
    }

    public String getEditOperation() {
        return editOperation;
    }

    public EditObjectResponse getEditObjectResponse() {
        return editObjectResponse;
    }

    /** Sets debugInfo. */
    public void setDebugInfo(DmpDebugInfo v) {
        // Case 20 overwrites this with its own new object.
        debugInfo = v;
    }

    /** Sets metaData. */
    public void setMetaData(ContentMetaData v) {
        metaData = v;
    }

    /** Sets browseResponse. */
    public void setBrowseResponse(DmpContentsResponse v) {
        browseResponse = v;
    }

    public void setEditObjectResponse(EditObjectResponse editObjectResponse) {
        this.editObjectResponse = editObjectResponse;
    }

    public void setGeneralInfoResponse(GeneralInfoResponse generalInfoResponse) {
        this.generalInfoResponse = generalInfoResponse;
    }

    /** Sets the document root path. */
    public void setDocumentRoot(String v) {
        documentRoot = v;
    }

    /** Sets chapterTimes. */
    public void setChapterTimes(ArrayList<Integer> v) {
        chapterTimes = v;
    }

    /**
     * Stores into playerFlag, which case 3 reads through isUnlocked.
     */
    public void setUnlocked(boolean unlocked) {
        playerFlag = unlocked;
    }

    public void setInitMode(int initMode) {
        this.initMode = initMode;
    }

    public void setPlaylistFileName(String playlistFileName) {
        this.playlistFileName = playlistFileName;
    }

    /**
     * Sets browseHeaders.
     * @param v
     */
    public void setBrowseHeaders(ArrayList<BrowseRequestHeader> v) {
        // Replaces the constructor's empty list. Passing null makes case 24 pass null to
        // getDmpBrowse.
        browseHeaders = v;
    }

    /**
     * The switch uses getConnectionId(). Every id from 1 to 30 has a case. Any other id falls
     * through to return 0 without touching the connection or any field.
     */
    @Override
    public int execute() {
        // Only case 6 uses ret. The other cases return directly.
        int ret = 0;
        switch (getConnectionId()) {
            case 1: // INIT_DMP
                return connection.initDmp(getInitMode());
            case 2: // STOP_DMP
                return connection.terminateDmp();
            case 3: // SET_PLAYER_PARAMS
                return connection.setPlayerParams(getDeviceId(), getPlayerStateA(), getPlayerStateB(), getPlayerMode(), getPlayerLevel(), isUnlocked());
            case 4: // SET_DOCUMENT_ROOT
                return connection.setDocumentRoot(getDocumentRoot());
            case 5: // SET_DMP_PLAYLIST_FILENAME
                return connection.setDmpPlaylistFileName(getPlaylistFileName());
            case 6: // SET_DMP_PORT
            {
                // The port from getSocketPort is stored in dmpPort only when setDmpPort returns
                // non-negative. A failed step therefore leaves dmpPort at its earlier value, which
                // is 0 for a fresh request.
                int port = connection.getSocketPort(49152);
                ret = connection.setDmpPort(port);
                if (ret >= 0) {
                    setDmpPort(port);
                }
            }
                return ret;
            case 7: // SET_DMP_DATASOURCE
                return connection.setDmpDataSource(getDataSource());
            case 8: // IS_PREPARED_DMP
                return connection.isPreparedDmp();
            case 9: // SET_DMP_SEEK
                return connection.setDmpSeek(getSeekPosition());
            case 10: // SET_DMP_PAUSE
                return connection.setDmpPause();
            case 11: // SET_DMP_UNPAUSE
                return connection.setDmpUnPause();
            case 12: // SET_DMP_STOP
                return connection.setDmpStop();
            case 13: // SET_DMP_RELEASE
                return connection.setDmpRelease();
            case 14: // UPDATE_RESUME_POINT
                return connection.updateResumePoint(getDataSource(), getResumeKey(), getResumePoint());
            case 15: // GET_RESUME_POINT
                // Always returns 0. Callers judge the result only by what getResumePoint then
                // returns.
                setResumePoint(connection.getResumePoint(getDataSource(), getResumeKey()));
                return 0;
            case 16: // START_EVENT_MONITOR
                return connection.startEventMonitor(getEventSubscriptionId(), getEventCallbackUrl());
            case 17: // STOP_EVENT_MONITOR
                return connection.stopEventMonitor();
            case 18: // LOAD_CHAPTER_TIMES
                // Always returns 0 even when the fetch fails. Failure shows up only as a null
                // getChapterTimes.
                setChapterTimes(fetchChapterTimes(getDataSource()));
                return 0;
            case 19: // FIND_CHAPTER_INDEX
                // Reads seekMode, seekTimeMs and chapterTimes set beforehand. The result is read
                // back with getChapterTime.
                chapterTime = findChapterTime(seekMode, seekTimeMs, chapterTimes);
                return 0;
            case 20: // GET_DMP_DEBUGINFO
            {
                // A new local object shadows the field of the same name. It is filled by the
                // connection call and then stored through setDebugInfo.
                DmpDebugInfo debugInfo = new DmpDebugInfo();
                connection.getDmpDebugInfo(debugInfo);
                setDebugInfo(debugInfo);
                return 0;
            }
            case 21: // FETCH_TEXT_FROM_URL
                // Returns 0 whatever happens. A failed fetch leaves xmlText null.
                setXmlText(fetchText(getDataSource()));
                return 0;
            case 22: // PARSE_CHAPTER_TIMES
                // Parses whatever xmlText holds, set either through setXmlText or by an earlier
                // case 21 on the same object.
                setChapterTimes(parseChapterTimes(getXmlText()));
                return 0;
            case 23: // GET_RMX_DMP_SEARCH
                return connection.getRMXDmpSearch(getSearchCriteria(), getSearchTitle(), getSearchAlbum(), getSearchOffset(), getSearchLimit(), getSearchSort(), getSearchFilterList(), getSearchSortList(), getSearchResponse());
            case 24: // GET_DMP_BROWSE
                return connection.getDmpBrowse(getBrowseObjectId(), getBrowseFilter(), getBrowseSort(), getBrowseStartIndex(), getBrowseRequestCount(), getBrowseContentFilter(), getBrowseHeaders(), getBrowseResponse());
            case 25: // SET_SOAP_CONTEXT
                return connection.setContextForSOAPBuilding(getSoapContext(), getSoapSessionId());
            case 26: // SET_DMP_CONTENT_TYPE
                return connection.setDmpContentType(getInitMode());
            case 27: // GET_URI_METADATA
                // The caller's ContentMetaData object is passed in. DmpManager reads its results
                // from that same object once this returns 0.
                return connection.getUriMetaData(getDataSource(), getUriLabel(), getUriFilter(), getMetaData());
            case 28: // SET_GENERAL_INFO
                // playerStateB travels as the second argument for cases 28, 29 and 30 alike.
                return connection.setGeneralInfo(getDataSource(), getPlayerStateB(), getGeneralInfoType(), getGeneralInfoValue(), getGeneralInfoResponse());
            case 29: // GET_GENERAL_INFO
                return connection.getGeneralInfo(getDataSource(), getPlayerStateB(), getGeneralInfoType(), getGeneralInfoResponse());
            case 30: // EDIT_OBJECT
                return connection.editObject(getDataSource(), getPlayerStateB(), getEditObjectKind(), getEditOperation(), getEditObjectResponse());
        }
        // Reached only for ids without a case.
        return 0;
    }

    /**
     * Public, but case 6 also calls it after a successful connection.setDmpPort.
     */
    public void setDmpPort(int dmpPort) {
        this.dmpPort = dmpPort;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getPlaylistFileName() {
        return playlistFileName;
    }

    public void setSeekPosition(int seekPosition) {
        this.seekPosition = seekPosition;
    }

    public void setResumeKey(String resumeKey) {
        this.resumeKey = resumeKey;
    }

    public String getDocumentRoot() {
        return documentRoot;
    }

    /**
     * Callers use this to supply the point for case 14. Case 15 also calls it to store its output.
     */
    public void setResumePoint(String resumePoint) {
        this.resumePoint = resumePoint;
    }

    public void setPlayerMode(int playerMode) {
        this.playerMode = playerMode;
    }

    public int getInitMode() {
        return initMode;
    }

    public void setPlayerLevel(int playerLevel) {
        this.playerLevel = playerLevel;
    }

    public void setUriLabel(String uriLabel) {
        this.uriLabel = uriLabel;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setSeekMode(int seekMode) {
        this.seekMode = seekMode;
    }

    public void setUriFilter(String uriFilter) {
        this.uriFilter = uriFilter;
    }

    public String getResumeKey() {
        return resumeKey;
    }

    public void setSeekTimeMs(int seekTimeMs) {
        this.seekTimeMs = seekTimeMs;
    }

    public void setEventCallbackUrl(String eventCallbackUrl) {
        this.eventCallbackUrl = eventCallbackUrl;
    }

    public int getDmpPort() {
        return dmpPort;
    }

    public void setBrowseStartIndex(int browseStartIndex) {
        this.browseStartIndex = browseStartIndex;
    }

    public void setEventSubscriptionId(String eventSubscriptionId) {
        this.eventSubscriptionId = eventSubscriptionId;
    }

    public int getSeekPosition() {
        return seekPosition;
    }

    public void setBrowseRequestCount(int requestCount) {
        this.browseRequestCount = requestCount;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getResumePoint() {
        return resumePoint;
    }

    public void setPlayerStateA(String playerStateA) {
        this.playerStateA = playerStateA;
    }

    public String getUriLabel() {
        return uriLabel;
    }

    public void setPlayerStateB(String playerStateB) {
        this.playerStateB = playerStateB;
    }

    public String getUriFilter() {
        return uriFilter;
    }

    public void setXmlText(String xmlText) {
        this.xmlText = xmlText;
    }

    public ContentMetaData getMetaData() {
        return metaData;
    }

    public void setBrowseObjectId(String browseObjectId) {
        this.browseObjectId = browseObjectId;
    }

    public String getEventCallbackUrl() {
        return eventCallbackUrl;
    }

    public void setBrowseFilter(String browseFilter) {
        this.browseFilter = browseFilter;
    }

    public String getEventSubscriptionId() {
        return eventSubscriptionId;
    }

    public void setBrowseSort(String browseSort) {
        this.browseSort = browseSort;
    }

    public int getPlayerMode() {
        return playerMode;
    }

    public void setBrowseContentFilter(String browseContentFilter) {
        this.browseContentFilter = browseContentFilter;
    }

    public int getPlayerLevel() {
        return playerLevel;
    }

    public void setSoapContext(String soapContext) {
        this.soapContext = soapContext;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setSoapSessionId(String soapSessionId) {
        this.soapSessionId = soapSessionId;
    }

    public void setGeneralInfoType(String generalInfoType) {
        this.generalInfoType = generalInfoType;
    }

    public boolean isUnlocked() {
        return playerFlag;
    }

    public String getPlayerStateA() {
        return playerStateA;
    }

    public void setGeneralInfoValue(String generalInfoValue) {
        this.generalInfoValue = generalInfoValue;
    }

    public String getPlayerStateB() {
        return playerStateB;
    }

    public void setEditObjectKind(String editObjectKind) {
        this.editObjectKind = editObjectKind;
    }

    /**
     * Returns null after a failed fetch or parse in cases 18 and 22, or when nothing was set.
     */
    public ArrayList<Integer> getChapterTimes() {
        return chapterTimes;
    }

    public void setEditOperation(String editOperation) {
        this.editOperation = editOperation;
    }

    public String getXmlText() {
        return xmlText;
    }

    /**
     * Parse XML text to list of chapter times
     *
     * @param text XML text
     * @return List Chaptertimes
     */
    public ArrayList<Integer> parseChapterTimes(String text) {

        // A local list shadows the chapterTimes field, so parsing never changes the object's own
        // list. Cases 18 and 22 store the result explicitly.
        ArrayList<Integer> chapterTimes = new ArrayList<Integer>();
        XmlPullParser parser = Xml.newPullParser();
        try {
            // If setInput throws XmlPullParserException, the method returns null before any
            // parsing.
            parser.setInput(new StringReader(text));
        } catch (XmlPullParserException e) {
            return null;
        }

        try {
            int eventType = parser.getEventType();
            // The three flags make a timeCode count only when it sits inside item, inside
            // chapterList, inside result. Each flag can be set only while its parent flag is set.
            boolean isResultStart = false;
            boolean isChapterListStart = false;
            boolean isItemStart = false;
            while(eventType != XmlPullParser.END_DOCUMENT)
            {
                if(eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    // Start tags named state or errorCode are passed over. Their text is never
                    // read.
                    if (tag.equalsIgnoreCase("state") || tag.equalsIgnoreCase("errorCode")) {
                        // Not parse
                    } else if (tag.equalsIgnoreCase("result")) {
                        isResultStart = true;
                    } else if (tag.equalsIgnoreCase("chapterList")) {
                        // check
                        if(isResultStart) {
                            isChapterListStart = true;
                        }
                    } else if (tag.equalsIgnoreCase("item")) {
                        // check
                        if (isChapterListStart) {
                            isItemStart = true;
                        }
                    } else if (tag.equalsIgnoreCase("timeCode")) {
                        // check
                        if(isItemStart) {
                            // nextText reads the element's text and moves the parser to the
                            // timeCode end tag, so the following next() continues after the
                            // element.
                            String timeCodeText = parser.nextText();
                            // Splitting on the first dot drops any fractional part before the text
                            // reaches parseDurationMs.
                            String[] temp = timeCodeText.split("\\.");
                            // Integer division truncates toward zero, so a millisecond result of
                            // 90999 becomes 90 seconds.
                            Integer time = AppUtils.parseDurationMs(temp[0]) / 1000;
                            chapterTimes.add(time);
                        }
                    }
                } else if(eventType == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    // Clearing each flag at its end tag stops a later sibling outside the same
                    // parent from inheriting it.
                    if (tag.equalsIgnoreCase("result")) {
                        isResultStart = false;
                    } else if (tag.equalsIgnoreCase("chapterList")) {
                        isChapterListStart = false;
                    } else if (tag.equalsIgnoreCase("item")) {
                        isItemStart = false;
                    }
                }
                eventType = parser.next();
            }
        }catch (XmlPullParserException e) {
            // Any parse error throws away the entries collected so far and returns null, never a
            // partial list.
            Logger.logWarning(logTag, "XmlPullParserException text is empty?" + e);
            return null;
        }catch (IOException e) {
            Logger.logWarning(logTag, "IOException");
            return null;
        }

        // An empty list becomes null, so a document with no chapters looks the same to callers as
        // a failed parse.
        if(chapterTimes.size() == 0)
            return null;

        return chapterTimes;
    }

    /**
     * Holds the case 19 result. It reads 0 before case 19 runs on this object.
     */
    public int getChapterTime() {
        return chapterTime;
    }

    /**
     * Read only by case 23.
     */
    public String getSearchCriteria() {
        return searchCriteria;
    }
}
