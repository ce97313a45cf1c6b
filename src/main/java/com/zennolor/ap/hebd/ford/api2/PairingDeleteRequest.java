/*
 * Asks the server to delete pairings, either one identified by a single match id or a list of
 * machine ids, and reads the XML reply into a PairingDeleteResult. Each constructor builds an XML
 * "setting" document with XmlSerializer. It sends that document as a form field together with
 * devicetype and devicepass, with Basic authorization from the decrypted stored device id. When
 * the base class delivers the reply, buildResult runs parseXml, which stores the status,
 * error_code and error_msg text in instance fields, and then copies those fields into the result.
 * Unlike the JSON requests, this one returns a result even when parsing fails, holding whatever
 * fields were read.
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
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PairingDeleteRequest extends AsyncRequestTask{

	private static final String TAG = "e";

    private final String requestPath = "dd/api/2017-05-11/pairingdelete.do";
    private final String endpointUrl;
    private String status = null;
    private String errorCode = null;
    private String errorMessage = null;


    /**
     * Single-target form: the setting document holds count 1 and one machine element whose child
     * is matchid.
     */
    public PairingDeleteRequest(Context context,
                                Callback callback,
                                String target,
                                Object callbackTag) {

        super(context, callback, callbackTag);

        String encDeviceId = AppPreferences.getEncDeviceId();
        String authKey = AppPreferences.decryptBase64Aes(encDeviceId);
        this.endpointUrl = ForDigaApplication.getInstance().getBuildId() + requestPath;
        // If serialization fails, buildSingleXml returns null, and that null becomes the value of
        // the setting field.
        String setting = buildSingleXml(target);

        super.setUrl(endpointUrl);
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("setting", setting);
        super.setTimeout(10000);

        // NO_WRAP keeps the Base64 credential on a single line, as a header value requires.
        super.addHeader("Authorization", "Basic "+Base64.encodeToString(authKey.getBytes(),Base64.NO_WRAP));


    }

    /**
     * List form: one machine element with a machine_id child for each entry, in list order.
     */
    public PairingDeleteRequest(Context context,
                                Callback callback,
                                ArrayList<String> targets,
                                Object callbackTag) {

        super(context, callback, callbackTag);

        String encDeviceId = AppPreferences.getEncDeviceId();
        String authKey = AppPreferences.decryptBase64Aes(encDeviceId);
        this.endpointUrl = ForDigaApplication.getInstance().getBuildId() + requestPath;
        String setting = buildMachineXml(targets);

        super.setUrl(endpointUrl);

        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("setting", setting);
        super.setTimeout(10000);
        super.addHeader("Authorization", "Basic "+Base64.encodeToString(authKey.getBytes(),Base64.NO_WRAP));


    }
    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String xmlstring) {

        PairingDeleteResult result = new PairingDeleteResult();
        // Parse errors are only logged, so status may stay null. Callers must check for a null
        // status rather than a null result.
        parseXml(xmlstring);

        result.status = status;
        result.errorCode = errorCode;
        result.errorMessage = errorMessage;


        return result;

    }


    /**
     * After the XML declaration, produces request > count "1" > machine > matchid holding the
     * target text. Returns null if the serializer throws any of the three caught exceptions.
     */
    public String buildSingleXml(String Target){

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {

            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);

            serializer.startTag("", "request");

            serializer.startTag("","count");
            serializer.text("1");
            serializer.endTag("","count");

            serializer.startTag("", "machine");

            serializer.startTag("", "matchid");
            serializer.text(Target);
            serializer.endTag("","matchid");

            serializer.endTag("", "machine");
            serializer.endTag("", "request");

            serializer.endDocument();

            return writer.toString();
        }catch (IllegalArgumentException e){

            e.printStackTrace();
        }catch (IllegalStateException e){

            e.printStackTrace();
        }catch (IOException e){

            e.printStackTrace();
        }

        return null;

    }

    public String buildMachineXml(ArrayList<String> targets){


        // Count comes from the list size, so it always matches the number of machine elements
        // written below. An empty list gives count "0" and no machine elements.
        String count = String.valueOf(targets.size());

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {

            serializer.setOutput(writer);
            serializer.startDocument("utf-8", null);

            serializer.startTag("", "request");

            serializer.startTag("","count");
            serializer.text(count);
            serializer.endTag("","count");


            for (int i = 0; i < targets.size(); i++)
            {

                serializer.startTag("", "machine");

                serializer.startTag("", "machine_id");
                serializer.text(targets.get(i));
                serializer.endTag("","machine_id");

                serializer.endTag("", "machine");
            }

            serializer.endTag("", "request");

            serializer.endDocument();

            return writer.toString();
        }catch (IllegalArgumentException e){

            e.printStackTrace();
        }catch (IllegalStateException e){

            e.printStackTrace();
        }catch (IOException e){

            e.printStackTrace();
        }

        return null;

    }

    /**
     * Scans every start tag in the document, at any depth, and matches names without regard to
     * case, so a later duplicate tag overwrites an earlier value. nextText reads the element's
     * text and leaves the parser on its end tag, and the next call to next moves past it.
     */
    public void parseXml(String xmlstring){

        XmlPullParser parser = Xml.newPullParser();

        try {
            StringReader reader = new StringReader(xmlstring);
            parser.setInput(reader);


        }catch (XmlPullParserException e){

            // The reply is not parsed at all, and the fields keep whatever values they already
            // had.
            Logger.logWarning(TAG, "Parse Error:"+xmlstring);
            return;
        }

        try {

            int eventType = parser.getEventType();
            String tagname;
            String nametext;



            while (eventType != XmlPullParser.END_DOCUMENT){
                if (eventType == XmlPullParser.START_TAG){

                    tagname = parser.getName();

                    if (tagname.equalsIgnoreCase("status")){

                        nametext = parser.nextText();
                        status = nametext;

                    } else if(tagname.equalsIgnoreCase("error_code")){

                        nametext = parser.nextText();
                        errorCode = nametext;

                    } else if (tagname.equalsIgnoreCase("error_msg")){

                        nametext = parser.nextText();
                        errorMessage = nametext;

                    }
                }

                eventType = parser.next();
            }

        }catch (XmlPullParserException e){

            // A parse error stops the scan but keeps any fields already set by tags read before
            // it.
            Logger.logWarning(TAG, "XmlPullParserException text is empty?"+e);

        }catch (IOException e){

            Logger.logWarning(TAG, "IOException");
        }
    }


    public class PairingDeleteResult extends TaskResult{

        public String status;
        public String errorCode;
        public String errorMessage;
    }
}
