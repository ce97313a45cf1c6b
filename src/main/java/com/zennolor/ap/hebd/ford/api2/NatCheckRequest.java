/*
 * Sends the acceptor's NAT type as a form field and turns the XML reply into a NatCheckResult. The
 * constructor sets the URL, a timeout of 30000, a form-encoded content type and a Basic
 * Authorization header built from the decrypted stored device ID. buildResult runs parseXml, which
 * stores the status, error and natcheck tag texts in private fields, and then copies those fields
 * into a new result. Tags are matched ignoring case, and absent tags leave null.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.app.hebd.ford.ForDigaApplication;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NatCheckRequest extends AsyncRequestTask
{
  private static final String TAG = "ae";

  private String status = null;
  private String errorCode = null;
  private String errorMsg = null;
  private String natcheckMsg = null;
  private String natcheckResult = null;

  private final String urlPath = "dd/api/2015-09-30/natcheckmessage.do";
  private final String altUrlPath = "os/api/2015-10-29/natcheckmessage.do";

  public class NatCheckResult extends AsyncRequestTask.TaskResult {
    public String status;
    public String errorCode;
    public String errorMsg;
    public String natcheckMsg;
    public String natcheckResult;
  }

  public NatCheckRequest(final Context context,
                         String natType, Callback callback, Object tag){
    super(context, callback, tag);
    // The stored device ID is decrypted once here and used only in the Authorization header below.
    String deviceId16 = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());

    // buildUrl ignores its context and joins the value returned by getBuildId directly to urlPath
    // without adding any separator.
    String urlString =  buildUrl(context);
    super.setUrl(urlString);
    super.setTimeout(30000);
    super.addHeader("Content-type", "application/x-www-form-urlencoded");
    // The Basic credential is the Base64 of the device ID bytes alone, using the platform default
    // charset; NO_WRAP keeps the encoded value on one header line.
    super.addHeader("Authorization", "Basic "+ Base64.encodeToString(deviceId16.getBytes(), Base64.NO_WRAP));

    super.addFormField("acceptor_nattype", natType);
  }

  private String buildUrl(final Context context){
    StringBuilder sb = new StringBuilder();
    sb.append(ForDigaApplication.getInstance().getBuildId());
    sb.append(urlPath);

    return sb.toString();
  }

  @Override
  protected TaskResult buildResult(ArrayList<KeyValue> headers, String body){
    NatCheckResult result = new NatCheckResult();

    // Fills the private fields that are copied into the result below.
    parseXml(body);

    result.status = this.status;
    result.errorCode = this.errorCode;
    result.errorMsg = this.errorMsg;
    result.natcheckMsg = this.natcheckMsg;
    result.natcheckResult = this.natcheckResult;

    return result;
  }

  public void parseXml(String xml){
    XmlPullParser parser = Xml.newPullParser();
    try{
      parser.setInput(new StringReader(xml));
    }catch (XmlPullParserException e){
      Logger.logWarning(TAG,"Parse Error:"+xml);
      return;
    }

    int eventType;

    try {
      eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {

        switch (eventType) {
          case XmlPullParser.START_TAG:
            String tagName = parser.getName();

            // nextText leaves the parser on the element's END_TAG, so the parser.next() at the end
            // of the loop continues after it.
            if(tagName.equalsIgnoreCase("status")) {
              this.status = parser.nextText();
            }else if(tagName.equalsIgnoreCase("error_code")) {
              this.errorCode = parser.nextText();
            }else if(tagName.equalsIgnoreCase("error_msg")) {
              this.errorMsg = parser.nextText();
            }else if(tagName.equalsIgnoreCase("natcheck_msg")) {
              this.natcheckMsg = parser.nextText();
            }else if(tagName.equalsIgnoreCase("natcheck_result")) {
              this.natcheckResult = parser.nextText();
            }

            break;
        }
        eventType = parser.next();

      }
    }catch(XmlPullParserException e){
      // A malformed body is logged, and the method returns with the fields read so far.
      Logger.logWarning(TAG,"XmlPullParserException text is empty?"+e);
    }catch(IOException e){
      Logger.logWarning(TAG, "IOException");
      return;
    }
  }
}
