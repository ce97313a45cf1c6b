/*
 * Asks for the device's pairing list and turns the JSON reply into a PairingReferResult. The
 * constructor puts devicetype and devicepass in the query string, sets a timeout of 10000 and a
 * Basic Authorization header, and adds onetimekey as a form field only under certain conditions.
 * buildResult calls parseJson, which fills private fields and the machines list, and it returns
 * null when parsing fails. An "NG" status carries only error fields; any other status requires a
 * machine array, and what is read from each entry depends on its pairing type and status.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.MachineInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PairingReferRequest extends AsyncRequestTask
{
    private static final String TAG = "ai";

    private String status = null;
    private String errorCode = null;
    private String errorMsg = null;
    /**
     * Created once per request; parseJson appends to it and the result receives this same list.
     */
    private ArrayList<MachineInfo> machines = new ArrayList<MachineInfo>();

    final  String keyStatus = "status";
    final String keyErrorCode = "error_code";
    final String keyErrorMsg = "error_msg";
    final String keyMachine = "machine";
    final String keyCname = "cname";
    final  String keyMachineId = "machine_id";
    final String keyPairingLimit = "pairing_limit";
    final  String keyPairingType = "pairing_type";
    final String keyPairingStatus = "pairing_status";
    final String keyPairingPassword = "pairing_password";
    final String keyMatchId = "matchid";
    final String keyMachineStatus = "machine_status";

    final String statusNg = "NG";
    final String valueOne = "1";
    /**
     * Both constants are "1": valueOne is compared with pairing_type and valueOneAlt with
     * pairing_status.
     */
    final  String valueOneAlt = "1";

    private final String urlPath = "dd/api/2017-05-11/pairingrefer.do";
    private final String fullUrl;

    public class PairingReferResult extends AsyncRequestTask.TaskResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        public ArrayList<MachineInfo> machines;
    }

    public PairingReferRequest(final Context context, Callback callback, Object tag){
        super(context, callback, tag);
        String deviceId16 = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());

        String devicetype = AppUtils.getAppSecret();
        String devicepass = AppUtils.getSigningKey();

        ForDigaApplication forDigaApplication = ForDigaApplication.getInstance();
        String baseUrl = forDigaApplication.getBuildId();
        String onetimekey  = forDigaApplication.getDeviceModel();
        fullUrl = baseUrl + urlPath;
        super.setUrl(fullUrl);

        // Unlike the other requests in this package, these two credentials go in the query string
        // rather than the form body.
        super.addQueryParam("devicetype", devicetype);
        super.addQueryParam("devicepass", devicepass);

        super.setTimeout(10000);
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(deviceId16.getBytes(), Base64.NO_WRAP));

        // onetimekey is sent only when the login type flag is off, the app reports itself
        // registered, and the key is not null.
        boolean isLoginType = AppPreferences.isLoginType();
        boolean isRegistered = forDigaApplication.isRegistered();
        if(!isLoginType && isRegistered && onetimekey != null) {
            super.addFormField("onetimekey", onetimekey);
        }
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {

        PairingReferResult result = new PairingReferResult();
        boolean parseJ = parseJson(body);
        // Parsing failure gives a null TaskResult instead of a result with empty fields.
        if (parseJ ==false) return null;

        result.status = this.status;
        result.errorCode = this.errorCode;
        result.errorMsg = this.errorMsg;
        result.machines = this.machines;
        return result;
    }

    public boolean parseJson(String json) {

        JSONObject mainPairingReferObject = null;
        JSONArray machineJSONArray = null;
        try {
            mainPairingReferObject = new JSONObject(json);
            // getString throws when status is missing, so parseJson returns false.
            status = mainPairingReferObject.getString(keyStatus);

            if (status.equals(statusNg)) {
                // With "NG", both error_code and error_msg must be present or the parse fails.
                errorCode = mainPairingReferObject.getString(keyErrorCode);
                errorMsg = mainPairingReferObject.getString(keyErrorMsg);
            } else {
                // Any non-"NG" status, not only "OK", needs a machine array.
                machineJSONArray = mainPairingReferObject.getJSONArray(keyMachine);
                for (int i = 0; i < machineJSONArray.length(); i++) {
                    final MachineInfo machineInfo = new MachineInfo();
                    final JSONObject object = machineJSONArray.getJSONObject(i);

                    machineInfo.pairingType = object.getString(keyPairingType);

                    // For pairing type "1", status and password are required, and machine_id is
                    // read only when the status is also "1"; for example, type "1" with status "0"
                    // leaves machineId unset, while any other type requires machine_id.
                    if (machineInfo.pairingType.equals(valueOne)){

                        machineInfo.pairingStatus = object.getString(keyPairingStatus);
                        machineInfo.pairingPassword = object.getString(keyPairingPassword);

                        if (machineInfo.pairingStatus.equals(valueOneAlt)) {
                            machineInfo.machineId = object.getString(keyMachineId);
                        }
                    }
                    else {
                        machineInfo.machineId = object.getString(keyMachineId);
                    }
                    // cname is required for every entry, and the three keys below are read only
                    // when present.
                    machineInfo.cname = object.getString(keyCname);
                    if (object.has(keyPairingLimit)) {
                        machineInfo.pairingLimit = object.getString(keyPairingLimit);
                    }
                    if(object.has(keyMatchId)) {
                        machineInfo.matchId = object.getString(keyMatchId);
                    }
                    if(object.has(keyMachineStatus)) {
                        machineInfo.machineStatus = object.getString(keyMachineStatus);
                    }
                    machines.add(machineInfo);
                }
            }
        } catch (JSONException e) {
            // Entries added before the failing one stay in machines, but buildResult discards them
            // by returning null.
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
