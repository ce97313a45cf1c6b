/*
 * Requests a channel listing for one device and turns the reply into an OnAirListingResponse: a
 * flat list of OnAirChannel objects tagged by broadcast group. The constructor stores deviceId16
 * and sends it with the shared credential fields, and parseBody stamps that same id on every
 * channel it builds. buildChannelJson works the other way, turning one OnAirChannel into a
 * tuner-source JSON string. Unlike the other responses in this package, status here is an int: 1
 * when the reply said OK and 2 otherwise.
 */
package com.zennolor.ap.hebd.ford.api3;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model2.OnAirChannel;
import com.zennolor.ap.hebd.ford.ui.utility.ObjectCopier;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnAirListingRequest extends AsyncRequestTask {

    private static final String TAG = "e";
    private final String path = "dd/api/2017-05-11/onairlisting.do";
    private final String url;
    /**
     * Kept after construction because parseBody copies it into each parsed channel.
     */
    private String deviceId16 = "";

    /**
     * type is forwarded unchanged as the type form field; deviceId16 is both sent and remembered
     * for the parsed channels.
     */
    public OnAirListingRequest(Context context, String deviceId16, String type, Callback callback, Object result) {
        super(context, callback, result);

        String encDeviceId = AppPreferences.getEncDeviceId();
        encDeviceId = AppPreferences.decryptBase64Aes(encDeviceId);
        this.url = ForDigaApplication.getInstance().getBuildId()+this.path;
        String onetimekeyParam = ForDigaApplication.getInstance().getDeviceModel();
        String ktnuaParam = "Katana/"+(new ClientInfo(context)).getCachedKey();
        String ktnuidParam = AppPreferences.getKtnUserId();
        String ktnvcodeParam = AppPreferences.getKtnSeedVcode();
        String ktnkeyParam = ForDigaApplication.getInstance().getCachedToken();
        String ktntermParam = AppPreferences.getKtnSeedExpire();

        super.setUrl(this.url);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        // The decrypted device id is Base64-encoded with NO_WRAP so the header value has no line
        // breaks.
        super.addHeader("Authorization", "Basic " +
                Base64.encodeToString(encDeviceId.getBytes(), Base64.NO_WRAP));

        super.addFormField("devicetype", ObjectCopier.getAppSecret());
        super.addFormField("devicepass", ObjectCopier.getSigningKey());
        super.addFormField("onetimekey", onetimekeyParam);
        super.addFormField("ktnua", ktnuaParam);
        super.addFormField("ktnuid", ktnuidParam);
        super.addFormField("ktnvcode", ktnvcodeParam);
        super.addFormField("ktnkey", ktnkeyParam);
        super.addFormField("ktnterm", ktntermParam);
        super.addFormField("type", type);
        super.addFormField("deviceid16", deviceId16);
        super.addFormField("v", ObjectCopier.getFormatVersion());

        this.deviceId16 = deviceId16;
    }

    /**
     * Parsing is delegated to parseBody, which relies on the deviceId16 field set by the
     * constructor.
     */
    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> responseParams, String responseBody) {
        return this.parseBody(responseBody);
    }

    /**
     * Any exception, from invalid JSON to a channel missing a required key, ends in status 2 with
     * empty error strings. Channels added before the failure stay in the list, so a reply whose
     * second bs entry lacks watchflg returns status 2 with every digi channel plus the first bs
     * one.
     */
    private OnAirListingResponse parseBody(String responseBody){
        OnAirListingResponse result = new OnAirListingResponse();

        try {
            JSONObject rootObject = new JSONObject(responseBody);
            JSONArray recArray;

            // A missing status key throws into the catch. Any other value than OK reads error_code
            // and error_msg and returns without touching record.
            if (!"OK".equals(rootObject.getString("status"))){
                result.status = 2;
                result.errorCode = rootObject.getString("error_code");
                result.errorMessage = rootObject.getString("error_msg");
                return result;
            }
            // Set before the channels are read, so a later failure overwrites it with 2 in the
            // catch.
            result.status = 1;

            // record is an object of per-group arrays, read in the order digi, bs, cs, 4k and
            // appended to one list, which fixes the channel order. A missing record or group adds
            // nothing and leaves status 1.
            if (rootObject.has("record")) {
                JSONObject rs = rootObject.getJSONObject("record");
                OnAirChannel ch;
                JSONObject chj;

                if (rs.has("digi")) {
                    recArray = rs.getJSONArray("digi");
                    for ( int i = 0; i < recArray.length(); ++i) {
                        chj = recArray.getJSONObject(i);
                        ch = new OnAirChannel();

                        // The groups differ only in this tag: digi gives OTD, bs gives BS, cs
                        // gives CS and 4k gives 4K. buildChannelJson maps the tag to subInput.
                        ch.type = "OTD";
                        // Every key read here except bcsimage is required and throws when absent;
                        // a missing bcsimage gives a null logo.
                        ch.channelFlag = chj.getInt("chflg");
                        ch.displayChannel = chj.getString("dispch");
                        ch.name = chj.getString("bcsname");
                        ch.networkId = chj.getString("networkid");
                        ch.tsId = chj.getString("tsid");
                        ch.serviceId = chj.getString("serviceid");
                        if (chj.has("bcsimage")) {  ch.logoUrl = chj.getString("bcsimage"); } else { ch.logoUrl = null; }
                        // watched is true only when watchflg reads as 1; any other value gives
                        // false.
                        ch.watched = chj.getInt("watchflg") == 1;
                        ch.startDate = chj.getString("startdt");
                        ch.endDate = chj.getString("enddt");
                        ch.deviceId16 = deviceId16;
                        // chNumber and channel both repeat the display channel text, so all three
                        // fields hold the same value.
                        ch.chNumber = ch.displayChannel;
                        ch.channel = ch.displayChannel;

                        result.channels.add(ch);
                    }
                }
                if (rs.has("bs")) {
                    recArray = rs.getJSONArray("bs");
                    for ( int i = 0; i < recArray.length(); ++i) {
                        chj = recArray.getJSONObject(i);
                        ch = new OnAirChannel();

                        ch.type = "BS";
                        ch.channelFlag = chj.getInt("chflg");
                        ch.displayChannel = chj.getString("dispch");
                        ch.name = chj.getString("bcsname");
                        ch.networkId = chj.getString("networkid");
                        ch.tsId = chj.getString("tsid");
                        ch.serviceId = chj.getString("serviceid");
                        if (chj.has("bcsimage")) {  ch.logoUrl = chj.getString("bcsimage"); } else { ch.logoUrl = null; }
                        ch.watched = chj.getInt("watchflg") == 1;
                        ch.startDate = chj.getString("startdt");
                        ch.endDate = chj.getString("enddt");
                        ch.deviceId16 = deviceId16;
                        ch.chNumber = ch.displayChannel;
                        ch.channel = ch.displayChannel;

                        result.channels.add(ch);
                    }
                }
                if (rs.has("cs")) {
                    recArray = rs.getJSONArray("cs");
                    for ( int i = 0; i < recArray.length(); ++i) {
                        chj = recArray.getJSONObject(i);
                        ch = new OnAirChannel();

                        ch.type = "CS";
                        ch.channelFlag = chj.getInt("chflg");
                        ch.displayChannel = chj.getString("dispch");
                        ch.name = chj.getString("bcsname");
                        ch.networkId = chj.getString("networkid");
                        ch.tsId = chj.getString("tsid");
                        ch.serviceId = chj.getString("serviceid");
                        if (chj.has("bcsimage")) {  ch.logoUrl = chj.getString("bcsimage"); } else { ch.logoUrl = null; }
                        ch.watched = chj.getInt("watchflg") == 1;
                        ch.startDate = chj.getString("startdt");
                        ch.endDate = chj.getString("enddt");
                        ch.deviceId16 = deviceId16;
                        ch.chNumber = ch.displayChannel;
                        ch.channel = ch.displayChannel;

                        result.channels.add(ch);
                    }
                }

                // 4kが存在する場合追加
                if (rs.has("4k")) {
                    recArray = rs.getJSONArray("4k");
                    for ( int i = 0; i < recArray.length(); ++i) {
                        chj = recArray.getJSONObject(i);
                        ch = new OnAirChannel();

                        // Same field mapping as the other groups, tagged 4K.
                        ch.type = "4K";
                        ch.channelFlag = chj.getInt("chflg");
                        ch.displayChannel = chj.getString("dispch");
                        ch.name = chj.getString("bcsname");
                        ch.networkId = chj.getString("networkid");
                        ch.tsId = chj.getString("tsid");
                        ch.serviceId = chj.getString("serviceid");
                        if (chj.has("bcsimage")) {  ch.logoUrl = chj.getString("bcsimage"); } else { ch.logoUrl = null; }
                        ch.watched = chj.getInt("watchflg") == 1;
                        ch.startDate = chj.getString("startdt");
                        ch.endDate = chj.getString("enddt");
                        ch.deviceId16 = deviceId16;
                        ch.chNumber = ch.displayChannel;
                        ch.channel = ch.displayChannel;

                        result.channels.add(ch);
                    }
                }
            }
        }catch (Exception e){
            result.status = 2;
            result.errorCode = "";
            result.errorMessage = "";
        }

        return result;
    }

    /**
     * Builds the JSON string for one channel as a tuner content source. Identifiers, name, device
     * id and logo come from the channel, while encryption, physicalCh, input, updateResumeInterval
     * and contentMngType are fixed. It returns null if anything throws, including for a null
     * channel, so callers must check the result.
     */
    public static String buildChannelJson(OnAirChannel contentInfo) {
        try {
            JSONObject channelObject = new JSONObject();
            channelObject.put("contentSourceType", "tuner");
            channelObject.put("encryption", "on");
            channelObject.put("serviceId", contentInfo.serviceId);
            channelObject.put("networkId", contentInfo.networkId);
            channelObject.put("tsId", contentInfo.tsId);
            channelObject.put("serviceName", contentInfo.name);
            channelObject.put("deviceId16", contentInfo.deviceId16);
            channelObject.put("physicalCh", "0000");
            channelObject.put("input", "0");
            channelObject.put("updateResumeInterval", "60");
            // The watched flag from watchflg becomes contentCapability 1 or 0.
            channelObject.put("contentCapability", contentInfo.watched ? 1 : 0);
            String subInput;
            // subInput follows the type tag that parseBody assigned; a channel whose type is none
            // of the four tags gets no subInput key.
            if (contentInfo.type == "OTD") {
                subInput = "arib_terr";
                channelObject.put("subInput", subInput);
            } else if (contentInfo.type == "BS") {
                subInput = "arib_bs";
                channelObject.put("subInput", subInput);
            } else if (contentInfo.type == "CS") {
                subInput = "arib_cs";
                channelObject.put("subInput", subInput);
            } else if (contentInfo.type == "4K") {
                subInput = "arib_4k";
                channelObject.put("subInput", subInput);
            }
            // Every plus sign in the formatted start date becomes the letter P, so text such as
            // 10:00+09:00 turns into 10:00P09:00.
            channelObject.put("date", ObjectCopier.formatIcalTimestamp(contentInfo.startDate).replace("+","P"));

            JSONObject dragObject = new JSONObject();
            DeviceHistory.findByDeviceId(contentInfo.deviceId16);
            // The drag object carries only ctrlType 1.
            dragObject.put("ctrlType", 1);
            channelObject.put("drag", dragObject);
            // serviceLogoUrl is written only when a logo exists; parseBody leaves logoUrl null
            // when bcsimage was absent.
            if (contentInfo.logoUrl != null) {
                channelObject.put("serviceLogoUrl", contentInfo.logoUrl);
            }
            channelObject.put("contentMngType", "normal");
            channelObject.put("chNumber", contentInfo.displayChannel);
            // appId comes from the stored display device id, not from the channel.
            channelObject.put("appId", AppPreferences.getDispDeviceId());
            return channelObject.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * errorCode and errorMessage stay null after a successful parse because only the failure paths
     * assign them; channels starts as an empty list and is never set to null.
     */
    public class OnAirListingResponse extends TaskResult{
        public int status;
        public String errorCode;
        public String errorMessage;
        public ArrayList<OnAirChannel> channels;

        public OnAirListingResponse(){
            super();

            this.channels = new ArrayList<OnAirChannel>();
        }
    }
}
