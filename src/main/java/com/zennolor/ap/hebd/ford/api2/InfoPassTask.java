/*
 * Asks the server for the pass entries of a list of machines. The constructor prepares a POST to
 * the server value plus "pmc/infopass" with a JSON body. buildResult parses the reply into an
 * InfoPassResult holding the "error" code and the list of pass strings. A reply it cannot parse
 * makes buildResult return null, which deliverResult reports as a failure with result code 4.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.MachineInfo;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoPassTask extends AsyncRequestTask {
    private AsyncRequestTask.Callback callback;
    private static final String TAG = InfoPassTask.class.getSimpleName();
    private final String path = "pmc/infopass";
    private String url;
    private Integer errorCode = null;

    private ArrayList<String> passList = new ArrayList<String>();

    /**
     * Basic auth carries, encoded whole, the value decryptBase64Aes returns for the stored
     * encrypted device ID. The body is {"token": device model, "machine_idlist": [ids in
     * machineInfo order]}, and an empty machineInfo sends an empty array.
     */
    public InfoPassTask(Context context, ArrayList<MachineInfo> machineInfo, Callback callback, Object callbackArg) {
        super(context, callback, callbackArg);
        String credential = null;
        String serverUrl = ForDigaApplication.getInstance().getUserAgent();
        credential = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
        String token = ForDigaApplication.getInstance().getDeviceModel();

        this.callback = callback;
        url = serverUrl + path;

        super.setUrl(url);
        super.addHeader("Content-Type", "application/json");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP));
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < machineInfo.size(); i++) {
            try {
                jsonArray.put(i, machineInfo.get(i).machineId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject body = new JSONObject();
        try {
            body.put("token",  token);
            body.put("machine_idlist", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.setJsonBody(body);
        super.setTimeout(10000);

    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
        final InfoPassResult result = new InfoPassResult();
        final boolean parseResult = parseInfoPass(body);
        if (!parseResult) {
            return null;
        }
        result.errorCode = errorCode;
        result.passList = passList;
        return result;
    }

    /**
     * Needs an integer "error" and an array "machine_passlist"; if either is missing it returns
     * false. An empty array also returns false, since get(0) throws. When the first element is
     * JSON null the list stays empty; otherwise every element is read as a String and appended in
     * order.
     */
    public boolean parseInfoPass(String ret) {
        boolean result = false;
        try {
            JSONObject jsonObject;
            jsonObject = new JSONObject(ret.toString());
            errorCode = jsonObject.getInt("error");
            JSONArray passArray = jsonObject.getJSONArray("machine_passlist");
            if (passArray.get(0) != JSONObject.NULL) {
                for (int i = 0; i < passArray.length(); i++) {
                    String info = (String) passArray.get(i);
                    passList.add(i, info);
                }
            }
            result = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public class InfoPassResult extends TaskResult {
        public Integer errorCode;
        public ArrayList<String> passList;
    }
}
