/*
 * Sends a power-off command to a remote unit over HTTP. The constructor reads host, port and
 * password from the RemoteTarget passed as opaque and builds the control URL. It then adds form
 * fields for the SID, the x and y values of the power-off command, and an authentication value
 * made by hashWithSalt from the password and upper-cased. buildResult reads the X-MEI-RESULT
 * header and, on failure, the first body line into a PowerOffResult.
 */
package com.zennolor.ap.hebd.ford.playback;

import android.content.Context;

import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

public class PowerOffRequest extends AsyncRequestTask {
    ////////////////////////////////////////////////////////////////////////////////////
    private static final String logTag = "d";

    public PowerOffRequest(Context context, Callback callback, Object opaque) {
        super(context, callback, opaque);

        // opaque must be a RemoteTarget; any other type fails the cast with a ClassCastException.
        RemoteTarget target = (RemoteTarget) opaque;
        String host = target.host;
        String port = target.port;
        String password = target.password;

        String url = String.format("http://" + host + ":" + port + "/WAN/dvdr/dvdr_ctrl.cgi");
        super.setUrl(url);

        super.setTimeout(10000);
        super.setUserAgent("MEI-LAN-REMOTE-CALL");
        super.addFormField("SID", "100");
        super.addFormField("cCMD_RC_POWEROFF" + ".x", "100");
        super.addFormField("cCMD_RC_POWEROFF" + ".y", "100");
        super.addFormField("cAUTH_FORM", "DD");
        super.addFormField("cAUTH_VALUE", AppUtils.hashWithSalt(password).toUpperCase());
    }

    //////////////////////////////////////////////////////////////////////
    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
        // With no X-MEI-RESULT header, every field stays null. The loop stops at the first such
        // header.
        PowerOffResult result = new PowerOffResult();

        // examine headers for X-MEI-RESULT
        for(int i = 0; headers != null && i < headers.size(); ++i) {
            String key = headers.get(i).getKey();
            String value;
            if ("X-MEI-RESULT".equals(key)) {
                // Any value other than OK, null included, is treated as failure.
                if("OK".equals(value = (String) headers.get(i).getValue())) {
                    result.status = "OK";
                } else {
                    result.status = "NG";
                    // A null body or a comma-less line is caught here. errorCode and message then
                    // stay null while status is still "NG".
                    try {
                        // For example, a first line of E01,"Denied" gives errorCode "E01" and the
                        // message Denied; a quote at either end is stripped.
                        String[] responses = body.split("\r\n")[0].split(",", 2);
                        String buffer = responses[1];
                        if (buffer.startsWith("\"")) buffer = buffer.substring(1);
                        String message = buffer.endsWith("\"") ? buffer.substring(0, buffer.length() - 1) : buffer;
                        result.errorCode = responses[0];
                        result.message = message;
                    } catch (Exception e) {
                        result.errorCode = null;
                        result.message = null;
                    }
                }

                break;
            }
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////
    public class PowerOffResult extends TaskResult {
        public String errorCode;
        public String message;
        public String status;
    }
}
