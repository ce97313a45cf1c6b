/*
 * Uploads a playback action log as one form POST. The constructor copies the content identifiers
 * into fields, serializes them with the action entries into an XML document, and adds that
 * document to the form with the device fields. When the reply arrives, buildResult runs
 * parseXmlResponse, which stores the status, error code and error message into fields, and then
 * copies them into an RvLogUploadResponse. buildPlaylogXml reads the fields the constructor fills,
 * so it must run after they are assigned, as it does in the constructor.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.os.Build;
import android.util.Xml;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class RvLogUploadRequest extends AsyncRequestTask {

    /**
     * Relative endpoint path. The constructor joins a host part to its front, and which host part
     * depends on offline mode.
     */
    private final String urlPath = "dd/api/2015-04-24/rvlogup.do";
    private final String url;
    private static final String TAG = "ca";
    /**
     * Filled by parseXmlResponse from the reply. It stays null until a matching tag is read.
     */
    private String status = null;
    private String errorCode = null;
    private String errorMessage = null;
    private String dmsDeviceId = null;
    private String diskId = null;
    private String contentInfo = null;
    private String memId = null;
    private String apldeviceId = null;
    private String contentId = null;
    private String requestId = null;
    private String resumePoint = null;
    private String outputObject = null;
    /**
     * Element name for the device id inside the program block of the upload XML.
     */
    final String dmsDeviceIdTag = "dmsdeviceid";

    public RvLogUploadRequest(Context context, Callback c, final String resumePointMs,
                              final ArrayList<PlayLogEntry> playLogEntries, final ContentInfo ci,
                              final JsonParams params,
                              final Object callbackArg) {
        super(context, c, callbackArg);


        final String path;
        RequestManager requestManager = RequestManager.getInstance();
        // In offline mode the URL prefix comes from getModelName, otherwise from getOsVersion.
        // Either way it is joined to urlPath with no separator added.
        if (requestManager.isOfflineMode()) {
            path = ForDigaApplication.getInstance().getModelName();
        } else {
            path = ForDigaApplication.getInstance().getOsVersion();
        }

        this.url = path + urlPath;

        // Builds six comma-separated fields in a fixed order: network, TS, service, physical
        // channel, date, duration. A null field is written as empty so the positions stay fixed;
        // e.g. values 1, 2, null, 4, 5, 6 give "1,2,,4,5,6".
        this.contentInfo = ci.networkId != null ? ci.networkId : "";
        this.contentInfo += ",";
        this.contentInfo += ci.tsId != null ? ci.tsId : "";
        this.contentInfo += ",";
        this.contentInfo += ci.serviceId != null ? ci.serviceId : "";
        this.contentInfo += ",";
        this.contentInfo += ci.physicalCh != null ? ci.physicalCh : "";
        this.contentInfo += ",";
        this.contentInfo += ci.date != null ? ci.date : "";
        this.contentInfo += ",";
        this.contentInfo += ci.duration != null ? ci.duration : "";

        // Null identifiers become empty strings, so the matching XML elements are written empty
        // rather than holding no text.
        this.dmsDeviceId = ci.deviceId16 != null ? ci.deviceId16 : "";
        this.diskId = ci.diskId != null ? ci.diskId : "";
        this.memId = ci.memId != null ? ci.memId : "";
        // The stored display device id is used twice: as the deviceid form field and in the
        // apldeviceid element of the XML.
        apldeviceId = AppPreferences.getDispDeviceId();
        this.contentId = ci.contentId != null ? ci.contentId : "";
        this.requestId = ci.requestId != null ? ci.requestId : "";
        // The parsed millisecond duration is divided by 1000 to give seconds. When no resume point
        // is given the field stays null, which also selects the other service code and leaves out
        // the resumepoint element.
        if (resumePointMs != null) {
            this.resumePoint = String.valueOf(AppUtils.parseDurationMs(resumePointMs) / 1000);
        }
        // The JSON parameters travel as their string form inside the outputobject element.
        outputObject = params.toString();

        // Must come after the field assignments above, because the XML is built from those fields.
        final String playLogXml = buildPlaylogXml(playLogEntries);
        String modelname = Build.MODEL;


        String deviceId = apldeviceId;
        // The area code is the default locale's string form, such as language and country joined
        // by an underscore.
        final String areacode = Locale.getDefault().toString();

        super.setUrl(this.url);
        super.addFormField("deviceid", deviceId);
        super.addFormField("areacode", areacode);
        super.addFormField("modelname", modelname);
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("playlog", playLogXml);
        super.setTimeout(30000);
    }

    @Override
    protected TaskResult buildResult(final ArrayList<KeyValue> headers, final String text) {

        final RvLogUploadResponse result = new RvLogUploadResponse();

        parseXmlResponse(text);
        result.status = this.status;
        result.errorCode = this.errorCode;
        result.errorMessage = this.errorMessage;

        return result;
    }

    /**
     * Serializes the request document in four parts: a service code; a playlogs block with the
     * program identifiers; an action count with one actionlogs element per entry; and a data block
     * with member, device, content and request ids. Returns null if the serializer reports an
     * IOException.
     */
    public String buildPlaylogXml(final ArrayList<PlayLogEntry> logEntries) {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String playlogXml;
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);
            {
                serializer.startTag("", "request");

                {
                    serializer.startTag("", "servicecode");
                    // The service code is one of two fixed values, chosen only by whether a resume
                    // point was set.
                    if (resumePoint != null)
                        serializer.text("00010001");
                    else
                        serializer.text("00000000");
                    serializer.endTag("", "servicecode");
                }

                {
                    serializer.startTag("", "playlogs");
                    // The playlogs block always carries id 1 and holds a single program element.
                    serializer.attribute(null, "id", "1");

                    {
                        serializer.startTag("", "program");

                        {
                            serializer.startTag("", dmsDeviceIdTag);
                            if (dmsDeviceId != null)
                                serializer.text(dmsDeviceId);
                            serializer.endTag("", dmsDeviceIdTag);

                            serializer.startTag("", "diskid");
                            if (diskId != null)
                                serializer.text(diskId);
                            serializer.endTag("", "diskid");

                            serializer.startTag("", "contentinfo");
                            if (contentInfo != null)
                                serializer.text(contentInfo);
                            serializer.endTag("", "contentinfo");
                        }
                        serializer.endTag("", "program");
                    }
                    // A null list is written as an action count of 0 with no actionlogs elements.
                    // An empty list gives the same count through size().
                    if (logEntries != null) {

                        serializer.startTag("", "actioncnt");
                        serializer.text(String.valueOf(logEntries.size()));
                        serializer.endTag("", "actioncnt");

                        for (int i = 0; i < logEntries.size(); i++) {
                            serializer.startTag("", "actionlogs");
                            // Entry ids are 1-based, so three entries get ids 1, 2 and 3.
                            serializer.attribute(null, "id", String.valueOf(i + 1));

                            serializer.startTag("", "time");
                            // The time element holds the entry's timestamp and playback position,
                            // joined by a comma.
                            serializer.text(logEntries.get(i).getTimestamp() + "," + logEntries.get(i).getPosition());
                            serializer.endTag("", "time");

                            serializer.startTag("", "action");
                            // Action codes are zero-padded to two digits, e.g. 3 becomes "03".
                            // Values of 100 or more keep all their digits.
                            serializer.text(String.format("%02d", logEntries.get(i).getAction()));
                            serializer.endTag("", "action");

                            serializer.endTag("", "actionlogs");


                        }
                    } else {
                        serializer.startTag("", "actioncnt");
                        serializer.text(String.valueOf("0"));
                        serializer.endTag("", "actioncnt");
                    }

                    serializer.endTag("", "playlogs");
                }

                {
                    serializer.startTag("", "data");

                    {
                        serializer.startTag("", "memid");
                        if (memId != null)
                            serializer.text(memId);
                        serializer.endTag("", "memid");
                        serializer.startTag("", "apldeviceid");
                        if (apldeviceId != null)
                            serializer.text(apldeviceId);
                        serializer.endTag("", "apldeviceid");
                        serializer.startTag("", "contentid");
                        if (contentId != null)
                            serializer.text(contentId);
                        serializer.endTag("", "contentid");
                        serializer.startTag("", "requestid");
                        if (requestId != null)
                            serializer.text(requestId);
                        serializer.endTag("", "requestid");
                        // Unlike the other data elements, resumepoint is left out entirely when
                        // there is no resume point, instead of being written empty.
                        if (resumePoint != null) {
                            serializer.startTag("", "resumepoint");
                            serializer.text(resumePoint);
                            serializer.endTag("", "resumepoint");
                        }
                        serializer.startTag("", "outputobject");
                        if (outputObject != null)
                            serializer.text(outputObject);
                        serializer.endTag("", "outputobject");


                    }

                    serializer.endTag("", "data");
                }
                serializer.endTag("", "request");
            }


            serializer.endDocument();
            playlogXml = writer.toString();
            return playlogXml;


        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Walks the reply with a pull parser. On each start tag named status, error_code or error_msg
     * (compared ignoring case) it stores the element's text in the matching field. A later tag
     * with the same name overwrites an earlier one, and every other tag is skipped.
     */
    public void parseXmlResponse(final String inputStreamXmlString) {
        String tag = null;
        XmlPullParser xpp = Xml.newPullParser();
        try {
            // If the input cannot be set, the fields keep their previous values and the method
            // returns.
            xpp.setInput(new StringReader(inputStreamXmlString));
        } catch (XmlPullParserException e) {
            Logger.logWarning(TAG, "Parse Error:" + inputStreamXmlString);
            return;
        }

        try {
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = xpp.getName();
                        if (tag.equalsIgnoreCase("status")) {
                            // nextText moves the parser to this element's end tag, so the
                            // following next() continues after it.
                            this.status = xpp.nextText();

                        } else if (tag.equalsIgnoreCase("error_code")) {
                            this.errorCode = xpp.nextText();

                        } else if (tag.equalsIgnoreCase("error_msg")) {
                            this.errorMessage = xpp.nextText();
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            Logger.logWarning(TAG, "XmlPullParserException text is empty?" + e);
            return;
        } catch (IOException e) {
            Logger.logWarning(TAG, "IOException");
            return;
        }
    }


    /**
     * Result handed back to the callback. The three strings come from the parsed reply.
     */
    public class RvLogUploadResponse extends AsyncRequestTask.TaskResult {
        public String status;
        public String errorCode;
        public String errorMessage;
        public JSONObject json;
    }


}
