/*
 * Sets up a request to the rvlogin endpoint and reads its XML reply into a RemoteLoginResponse.
 * The constructor puts the credentials, device identifiers and values from AppPreferences and the
 * application instance into form fields. When the base class calls buildResult, parseXml walks the
 * reply with a pull parser and stores the text of each recognised element in instance fields,
 * which buildResult then copies into the response. Because the parsed state lives on the request
 * itself, a second parseXml call would append to machines and overwrite the other fields.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Xml;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.MachineInfo;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends remote login parameters to the API and parses the XML response data.
 */
public class RemoteLoginRequest extends AsyncRequestTask
{
  private static final String TAG = "ab";

  // KEYS AND PATHS
  private final String path = "dd/api/2014-06-09/pad/rvlogin.do";

  // INSTANCE VARS
  private final String requestUrl;  // URL to make requests to

  /**
   * parseXml fills these fields. Any element absent from the reply leaves its field null.
   */
  private String status = null;
  private String errorCode = null;
  private String errorMsg = null;
  private String userStatus = null;
  private String trialFlag = null;
  private String memberType = null;
  private String onetimeKey = null;
  private String otkExpires = null;
  private String redirectUrl = null;
  /**
   * adId comes from the constructor rather than the reply and is echoed back in the response.
   */
  private String adId = null;
  private String cpCode = null;

  /**
   * Holds one MachineInfo per machine element, in document order, and stays empty when the reply
   * has none.
   */
  private ArrayList<MachineInfo> machines = new ArrayList<>();

  /**
   * Constructor
   */
  public RemoteLoginRequest(Context context, String userName, String passwd, String pairDeviceId, String adId, Callback callback, Object cookie)
  {
    super(context, callback, cookie);

    // The device id is sent in the form body, taken from getDispDeviceId. This constructor sets no
    // Authorization or Content-type header of its own.
    String deviceId = AppPreferences.getDispDeviceId();
    // The URL is the getAppName() value with path appended directly.
    requestUrl = ForDigaApplication.getInstance().getAppName() + path;

    super.setUrl(requestUrl);
    super.addFormField("username", userName);
    super.addFormField("password", passwd);
    super.addFormField("deviceid", deviceId);
    super.addFormField("devicetype", AppUtils.getAppSecret());
    super.addFormField("devicepass", AppUtils.getSigningKey());

    // onetimekey is sent only when the application reports a device model and a stored one-time
    // key exists. The device model value itself is not sent.
    if (ForDigaApplication.getInstance().getDeviceModel() != null)
    {
      String deviceModelKey = AppPreferences.getOneTimeKey();
      
      if (deviceModelKey != null)
        super.addFormField("onetimekey", deviceModelKey);
    }
    if (pairDeviceId != null)
      super.addFormField("pairdeviceid", pairDeviceId);

    // ktnua joins a fixed prefix with ClientInfo's cached key. The other ktn fields are sent
    // exactly as read from preferences and the application's cached token.
    String userAgent = "Katana/" + new ClientInfo(context).getCachedKey();
    String userId = AppPreferences.getKtnUserId();
    String seedValidationCode = AppPreferences.getKtnSeedVcode();
    String token = ForDigaApplication.getInstance().getCachedToken();
    String expiration = AppPreferences.getKtnSeedExpire();

    super.addFormField("ktnua", userAgent);
    super.addFormField("ktnuid", userId);
    super.addFormField("ktnvcode", seedValidationCode);
    super.addFormField("ktnkey", token);
    super.addFormField("ktnterm", expiration);

    if (adId != null)
    {
      super.addFormField("adid", adId);
      this.adId = adId;
    }


    // A 10-second timeout, compared with the 30 seconds set by the listing and log requests.
    super.setTimeout(10000);
  }

  /**
   * Parse XML and build a remote login response object.
   */
  @Override
  protected TaskResult buildResult(ArrayList<KeyValue> headers, String payload)
  {
    RemoteLoginResponse response = new RemoteLoginResponse();

    // parseXml fills the instance fields as a side effect. A reply that fails to parse leaves
    // fields null, or partly set, and still yields a response.
    parseXml(payload);

    response.status = status;
    response.errorCode = errorCode;
    response.errorMsg = errorMsg;
    response.userStatus = userStatus;
    response.trialFlag = trialFlag;
    response.memberType = memberType;
    response.onetimeKey = onetimeKey;
    response.otkExpires = otkExpires;
    response.machines = machines;
    response.redirectUrl = redirectUrl;
    response.adId = adId;
    response.cpCode = cpCode;
    return response;
  }

  /**
   * Parse XML and saved parsed data in local data
   */
  public void parseXml(String payload)
  {
    XmlPullParser xmlParser = Xml.newPullParser();

    try
    {
      // If setInput fails, the method returns at once and leaves every field untouched.
      xmlParser.setInput(new StringReader(payload));
    }
    catch (XmlPullParserException e)
    {
      Logger.logWarning(TAG, "Parse Error");
      return;
    }

    try
    {
      int eventType = xmlParser.getEventType();

      while (eventType != XmlPullParser.END_DOCUMENT)
      {
        String name = null;

        switch (eventType)
        {
          case XmlPullParser.START_DOCUMENT:
            break;

          case XmlPullParser.START_TAG:
            name = xmlParser.getName();

            // Tag names match regardless of case. nextText reads the element's text and leaves the
            // parser on its end tag, so the next() at the bottom of the loop moves past it.
            if (name.equalsIgnoreCase("status"))
            {
              status = xmlParser.nextText();
            }
            else if (name.equalsIgnoreCase("error_code"))
            {
              errorCode = xmlParser.nextText();
            }
            else if (name.equalsIgnoreCase("error_msg"))
            {
              errorMsg = xmlParser.nextText();
            }
            else if (name.equalsIgnoreCase("user_status"))
            {
              userStatus = xmlParser.nextText();
            }
            else if (name.equalsIgnoreCase("trial_flg"))
            {
              trialFlag = xmlParser.nextText();
            }
            else if (name.equalsIgnoreCase("mem_kbn"))
            {
              memberType = xmlParser.nextText();
            }
            else if (name.equalsIgnoreCase("onetimekey"))
            {
              onetimeKey = xmlParser.nextText();
            }
            else if (name.equalsIgnoreCase("otkexpires"))
            {
              otkExpires = xmlParser.nextText();
            }
            else if (name.equalsIgnoreCase("url"))
            {
              redirectUrl = xmlParser.nextText();
            }
            else if (name.equalsIgnoreCase("machine"))
            {
              // An inner loop consumes events up to this machine's end tag, reading the five known
              // child elements and skipping any others. For example,
              // <machine><cname>A</cname><machine_id>5</machine_id></machine> sets cname to A and
              // machineId to 5 and leaves the other three fields unset. The outer loop then
              // resumes after the end tag.
              MachineInfo machine = new MachineInfo();
              int type;

              while ((type = xmlParser.next()) != XmlPullParser.END_DOCUMENT)
              {
                if (type == XmlPullParser.START_TAG)
                {
                  String subName = xmlParser.getName();
                  if (subName.equalsIgnoreCase("cname"))
                  {
                    machine.cname = xmlParser.nextText();
                  }
                  else if (subName.equalsIgnoreCase("machine_id"))
                  {
                    machine.machineId = xmlParser.nextText();
                  }
                  else if (subName.equalsIgnoreCase("pairing_limit"))
                  {
                    machine.pairingLimit = xmlParser.nextText();
                  }
                  else if (subName.equalsIgnoreCase("pairing_type"))
                  {
                    machine.pairingType = xmlParser.nextText();
                  }
                  else if (subName.equalsIgnoreCase("pairing_status"))
                  {
                    machine.pairingStatus = xmlParser.nextText();
                  }
                }
                else if (type == XmlPullParser.END_TAG && xmlParser.getName()
                                                                   .equalsIgnoreCase("machine"))
                {
                  break;
                }
              }
              // The MachineInfo is added even if the inner loop reached the end of the document
              // without a closing machine tag.
              machines.add(machine);
            }
            else if (name.equalsIgnoreCase("cpcode"))
            {
              cpCode = xmlParser.nextText();
            }
            break;

          case XmlPullParser.END_TAG:
            break;
        }

        eventType = xmlParser.next();
      }
    }
    catch (XmlPullParserException e)
    {
      // A parse or read error stops the walk, and fields set before the error keep their values.
      Logger.logWarning(TAG, "XmlPullParserException text is empty?" + e);
    }
    catch (IOException e)
    {
      Logger.logWarning(TAG, "IOException");
    }

  }

  /**
   * Receives the request's fields at build time. machines is the request's own list object, not a
   * copy.
   */
  public class RemoteLoginResponse extends TaskResult
  {
    public String status;
    public String errorCode;
    public String errorMsg;
    public String userStatus;
    public String trialFlag;
    public String memberType;
    public String onetimeKey;
    public String otkExpires;
    public String redirectUrl;
    public ArrayList<MachineInfo> machines;
    public String cpCode;
    public String adId;
  }
}
