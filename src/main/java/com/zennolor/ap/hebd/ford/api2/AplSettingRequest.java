/*
 * Sends the auto-takeout on/off setting to the aplsetting endpoint and reads the XML reply into a
 * status, an error code and an error message. The constructor puts onetimekey and autotakeout in
 * the form, devicetype and devicepass in the query string, and the decrypted device id in a Basic
 * Authorization header. buildResult calls parseXml, which writes into this object's public fields,
 * then copies those fields into an AplSettingResult. The fields are never reset, so a tag missing
 * from a reply leaves whatever an earlier parse on the same object stored.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AplSettingRequest extends AsyncRequestTask {
    private String path;
    private String url = null;

    /**
     * These are the two strings sent as autotakeout, for true and false respectively.
     */
    public static final String VALUE_ON = "1";
    public static final String VALUE_OFF = "0";

    /**
     * Read only once, in the constructor, so changing it after construction has no effect on the
     * request.
     */
    private int timeout = 10000;

    private static final String TAG = RemoteLoginRequest.class.getSimpleName();

    public AplSettingRequest(Context context, Callback callback, boolean autoTakeout, Object extra) {
        super(context, callback, extra);
        path = "dd/api/2014-09-30/aplsetting.do";

        String deviceId = AppPreferences.getEncDeviceId();
        deviceId = AppPreferences.decryptBase64Aes(deviceId);
        // The URL is the value of getAppName() with the versioned path appended directly, so that
        // value must end with a separator.
        url = ForDigaApplication.getInstance().getAppName() + path;
        String oneTimeKey = ForDigaApplication.getInstance().getDeviceModel();

        super.setUrl(url);

        super.addFormField("onetimekey", oneTimeKey);

        String autoTakeoutValue = VALUE_OFF;
        if (autoTakeout)
        {
            autoTakeoutValue = VALUE_ON;
        }
        super.addFormField("autotakeout", autoTakeoutValue);

        // Here devicetype and devicepass travel as query parameters rather than form fields.
        super.addQueryParam("devicetype", AppUtils.getAppSecret());
        super.addQueryParam("devicepass", AppUtils.getSigningKey());

        super.setTimeout(timeout);

        String encodedString = Base64.encodeToString(deviceId.getBytes(), Base64.NO_WRAP);
        super.addHeader("Authorization", "Basic " + encodedString );
    }

    public class AplSettingResult extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMessage;
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> dataList, String response) {
        AplSettingResult aplSettingResult = new AplSettingResult();

        // parseXml returns nothing and only logs problems, so a malformed reply still produces a
        // result, with fields that are null or left over from a previous parse.
        parseXml(response);
        aplSettingResult.status = status;
        aplSettingResult.errorCode = errorCode;
        aplSettingResult.errorMessage = errorMessage;

        return aplSettingResult;
    }

    /**
     * State shared between parseXml and buildResult. The fields start null and are written only
     * when a matching tag is seen.
     */
    public String status, errorCode, errorMessage;

    /**
     * Walks pull-parser events until END_DOCUMENT and matches start tags case-insensitively. For
     * example, <r><status>NG</status><error_code>E1</error_code></r> sets status to "NG" and
     * errorCode to "E1", and leaves errorMessage unchanged.
     */
    public void parseXml(String xmlStr) {
        XmlPullParser xpp = Xml.newPullParser();
        try {
            xpp.setInput( new StringReader(xmlStr) );
        } catch (XmlPullParserException e) {
            Logger.logWarning(TAG, "Parse Error:" + xmlStr);
            // If the input cannot be set, the raw text is logged and the fields stay untouched.
            return;
        }

        try {
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagname = xpp.getName();
                        if (tagname.equalsIgnoreCase("status")){
                            // nextText leaves the parser on the element's END_TAG, so the next()
                            // below moves past the closed element. It throws if the element holds
                            // child elements, which ends the parse with what was read so far.
                            status = xpp.nextText();
                        }
                        else if (tagname.equalsIgnoreCase("error_code")){
                            errorCode = xpp.nextText();
                        }
                        else if (tagname.equalsIgnoreCase("error_msg")){
                            errorMessage = xpp.nextText();
                        }
                        //Where eventTypes may be START_DOCUMENT, START_TAG, TEXT, CDSECT, COMMENT, DOCDECL, PROCESSING_INSTRUCTION, ENTITY_REFERENCE, ...
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            // An error partway through the document stops parsing, and fields set before the error
            // keep their values.
            Logger.logWarning(TAG, "XmlPullParserException text is empty?"+e);
        } catch (IOException e) {
            Logger.logWarning(TAG, "IOException");
        }
    }
}
