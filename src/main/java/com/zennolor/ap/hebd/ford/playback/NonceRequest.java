/*
 * Requests a nonce from a remote unit over HTTP. The constructor reads host and port from the
 * RemoteTarget passed as opaque, then sets the CGI URL, a timeout of 10000, a fixed user agent and
 * an SID form field. buildResult, an override of the base task, turns the X-MEI-RESULT header and
 * the first body line into a NonceResult holding either the nonce or an error code and message.
 */
package com.zennolor.ap.hebd.ford.playback;

import android.content.Context;

import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.model.KeyValue;

import java.util.ArrayList;

public class NonceRequest extends AsyncRequestTask {
    public NonceRequest(Context context, Callback callback, Object opaque) {
        super(context, callback, opaque);

        // opaque must be a RemoteTarget; any other type fails the cast with a ClassCastException.
        RemoteTarget target = (RemoteTarget) opaque;
        String host = target.host;
        String port = target.port;

        String url = "http://" + host + ":" + port + "/cgi-bin/get_nonce.cgi";
        super.setUrl(url);

        super.setTimeout(10000);
        super.setUserAgent("MEI-LAN-REMOTE-CALL");
        super.addFormField("SID", "100");
    }

    //////////////////////////////////////////////////////////////////////
    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
        // Without an X-MEI-RESULT header, every field of the result stays null. Only the first
        // matching header decides the result.
        NonceResult result = new NonceResult();

        String[] responses;
        // examine headers for X-MEI-RESULT
        for(int i = 0; headers != null && i < headers.size(); ++i) {
            String key = headers.get(i).getKey();
            if ("X-MEI-RESULT".equals(key)) {
                String value = (String) headers.get(i).getValue();
                if("OK".equals(value)) {
                    result.status = "OK";
                    // parse responses
                    if((responses = body.split("\r\n")[0].split(",")) != null && responses.length > 0) {
                        result.nonce = responses[0];
                        return result;
                    } else {
                        result.code2  = null;
                        result.message = null;
                        return result;
                    }
                // error result
                } else {
                    // Otherwise the first line is split at most once. For E12,"Busy", code2 is
                    // "E12" and the message is Busy with its quotes stripped. A line with no comma
                    // gives an empty message and the whole line as code2.
                    responses = body.split("\r\n")[0].split(",", 2);
                    // extract message
                    String buffer = responses.length > 1 ? responses[1] : "";
                    if(buffer.startsWith("\"")) buffer = buffer.substring(1);
                    String message = buffer.endsWith("\"")
                            ? buffer.substring(0, buffer.length() - 1) : buffer;

                    result.status = "NG";
                    result.code2   = responses[0];
                    result.message = message;
                    return result;
                }
            }
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////
    public class NonceResult extends TaskResult {
        public String code2;
        public String message;
        public String status;
        public String nonce;
    }
}
