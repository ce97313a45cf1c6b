/*
 * Parses an XML login response into a LoginResult. buildResult runs parseXml over the body, which
 * writes matching tag text into this request's fields, then copies those fields into a new result.
 * Tags are matched ignoring case, and unknown tags are skipped. Each machine element is read by an
 * inner loop into its own MachineInfo and appended to the machines list. The fields start as null
 * and are only overwritten, so a tag missing from the body leaves null, or whatever an earlier
 * parse on the same instance set.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.util.Xml;

import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.app.hebd.ford.MachineInfo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginRequest extends AsyncRequestTask
{
    /**
     * The tag comes from RemoteLoginRequest's simple name, so warnings logged here carry that
     * name.
     */
    private static final String TAG = RemoteLoginRequest.class.getSimpleName();

    public class LoginResult extends AsyncRequestTask.TaskResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        public String userStatus;
        public String sessionKey;
        public String url;
        public ArrayList<MachineInfo> machines;
    }

    public String status = null;
    public String errorCode = null;
    public String errorMsg = null;
    public String userStatus = null;
    public String sessionKey = null;
    public String url = null;

    /**
     * One list per request instance; every parseXml call appends to it, and the result receives
     * this same list object.
     */
    private ArrayList<MachineInfo> machines = new ArrayList<MachineInfo>();

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {

        LoginResult result = new LoginResult();

        // parseXml has to run first because it writes the fields copied below; on a parse error it
        // only logs, so the result still carries whatever was read up to that point.
        parseXml(body);

        result.status = this.status;
        result.errorCode = this.errorCode;
        result.errorMsg = this.errorMsg;
        result.userStatus = this.userStatus;
        result.sessionKey = this.sessionKey;
        result.url = this.url;
        result.machines = this.machines;
        return result;
    }


    public void parseXml(String xml){
        XmlPullParser parser = Xml.newPullParser();
        try{
            // StringReader rejects a null string with a NullPointerException, which neither catch
            // block below handles.
            parser.setInput(new StringReader(xml));
        }catch (XmlPullParserException e){
            Logger.logWarning(TAG,"Parse Error:"+xml);
            return;
        }

        int eventType;
        try {
            eventType = parser.getEventType();
            // Only START_TAG events are acted on; text, end tags and other events just advance the
            // parser.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();

                        if(tagName.equalsIgnoreCase("status")) {
                            // nextText returns the element's text and leaves the parser on its
                            // END_TAG, so the parser.next() at the bottom of the loop moves past
                            // that element.
                            this.status = parser.nextText();
                        }else if(tagName.equalsIgnoreCase("error_code")) {
                            this.errorCode = parser.nextText();
                        }else if(tagName.equalsIgnoreCase("error_msg")) {
                            this.errorMsg = parser.nextText();
                        }else if(tagName.equalsIgnoreCase("user_status")) {
                            this.userStatus = parser.nextText();
                        }else if(tagName.equalsIgnoreCase("sessionkey")) {
                            this.sessionKey = parser.nextText();
                        }else if(tagName.equalsIgnoreCase("url")) {
                            this.url = parser.nextText();
                        }else if(tagName.equalsIgnoreCase("machine")) {
                            // Mc情報のパース
                            MachineInfo mcInfo = new MachineInfo();
                            int xXx;
                            // Reads events inside one machine element; for example
                            // <machine><cname>A</cname><machine_id>7</machine_id></machine> sets
                            // cname "A" and machineId "7" and leaves pairingLimit unset, while
                            // unrecognised children are passed over.
                            while((xXx=parser.next()) != XmlPullParser.END_DOCUMENT) {
                                if(xXx == XmlPullParser.START_TAG) {
                                    String tagNameMachine = parser.getName();
                                    if (tagNameMachine.equalsIgnoreCase("cname")) {
                                        mcInfo.cname = parser.nextText();
                                    } else if (tagNameMachine.equalsIgnoreCase("machine_id")) {
                                        mcInfo.machineId = parser.nextText();
                                    } else if (tagNameMachine.equalsIgnoreCase("pairing_limit")) {
                                        mcInfo.pairingLimit = parser.nextText();
                                    }
                                }
                                // Stops at the matching closing machine tag; if the document ends
                                // first, the loop exits and the partly filled MachineInfo is still
                                // added below.
                                if((xXx==XmlPullParser.END_TAG)&&parser.getName().equalsIgnoreCase("machine") ) {
                                    break;
                                }
                            }
                            machines.add(mcInfo);
                        }
                        break;
                }
                eventType = parser.next();
            }
        }catch(XmlPullParserException e) {
            // A malformed document ends the parse here with a warning, and fields set before the
            // error are kept.
            Logger.logWarning(TAG, "XmlPullParserException text is empty?" + e);
        }catch(IOException e){
            Logger.logWarning(TAG, "IOException");
            return;
        }
    }

    protected LoginRequest(){
        // Passes null context, callback and tag to AsyncRequestTask.
        super(null,null,null);
    }
}
