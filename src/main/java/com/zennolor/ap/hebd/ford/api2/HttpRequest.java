/*
 * Collects a request's URL, query and form pairs, JSON body, headers and timeout, then sends them
 * as one POST through HttpURLConnection and returns an HttpResponse. execute runs in stages, each
 * with its own failure status: building the URL and payload (1), opening and writing (2, or 5 on
 * timeout), reading the response code (2 or 5), and reading a 200 response (4). Any other HTTP
 * code gives 3. Headers and body are filled only for 200. The setters must be called before
 * execute, which only reads the fields.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class HttpRequest {

    private ArrayList<KeyValue> headers = new ArrayList<KeyValue>();
    private ArrayList<KeyValue> queryParams = new ArrayList<KeyValue>();
    private ArrayList<KeyValue> formParams = new ArrayList<KeyValue>();
    private String basicUser = null;
    private String basicPassword = null;
    private String body = null;
    private String url = null;
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private int timeout = 10000;
    private String userAgent = null;
    /**
     * When true, a query pair keyed "token" is appended without URL encoding.
     */
    private boolean plainTokenMode = false;

    /**
     * The context must be the ForDigaApplication instance because it is cast below. Any other
     * Context throws ClassCastException there, which the catch reports as status 2.
     */
    public HttpResponse execute(Context context) {
        HttpResponse result = new HttpResponse();
        HttpURLConnection con = null;
        String requestUrl = null;
        BufferedReader reader = null;
        StringBuilder data = null;
        String responseBody = "";
        DataOutputStream dos = null;
        String senddata = null;

        String userAgent = AppUtils.getUserAgent(context);

        try {
            if (this.url == null) {
                result.status = 1; // URL is not specified
                return result;
            }
            requestUrl = this.url;
            // Pairs are joined in insertion order, with key and value each URL-encoded as UTF-8.
            // For example, url with pairs (a, "x y") and (b, "1") gives url?a=x+y&b=1. A null
            // value makes encode throw, which is reported as status 1.
            int i = 0;
            for (i = 0; i < queryParams.size(); i++) {
                if (i == 0) {
                    requestUrl = requestUrl + "?";
                } else {
                    requestUrl = requestUrl + "&";
                }
                if (plainTokenMode) {
                    if (queryParams.get(i).getKey().equals("token")) {
                        requestUrl += queryParams.get(i).getKey() + "=" + queryParams.get(i).getValue();
                    } else{
                        requestUrl += URLEncoder.encode(queryParams.get(i).getKey(), "UTF-8") +
                                "=" +
                                URLEncoder.encode((String) queryParams.get(i).getValue(), "UTF-8");
                    }
                } else {
                    requestUrl += URLEncoder.encode(queryParams.get(i).getKey(), "UTF-8") +
                            "=" +
                            URLEncoder.encode((String) queryParams.get(i).getValue(), "UTF-8");
                }
            }

            if (formParams.size() > 0) {
                StringBuilder sb = new StringBuilder();
                // Form keys go in as given and only values are encoded. Pairs are joined by "&"
                // with none after the last, so (k, "a&b") gives k=a%26b.
                for (i = 0; i < formParams.size(); i++) {
                    String value = URLEncoder.encode((String) formParams.get(i).getValue(), "utf-8");
                    sb.append(formParams.get(i).getKey() + "=" + value);
                    if (i >= 0 && i < (formParams.size() - 1)) {
                        sb.append("&");
                    }
                }
                if (sb.length() > 0) {
                    senddata = sb.toString();
                    sb.append("\n");
                }
            }
            // A JSON body replaces any form data and is itself URL-encoded, so {"a":1} is sent as
            // %7B%22a%22%3A1%7D.
            if (body != null) {
                senddata = URLEncoder.encode(body, "utf-8");
            }
        } catch (Exception e) {
            result.status = 1; // Bad url
            return result;
        }

        try {
            con = (HttpURLConnection) new URL(requestUrl).openConnection();
            if (formParams.size() > 0 || body != null) {
                con.setDoOutput(true);
            } else {
                con.setDoOutput(false);
            }
            con.setDoInput(true);
            con.setUseCaches(false);
            // The method is always POST, even when nothing is written. Output is enabled only when
            // there is form data or a body.
            con.setRequestMethod("POST");
            // Chunked streaming with the default chunk size, so no Content-Length is sent. Only with
            // a body: the host's connection would otherwise refuse a POST without one.
            if (con.getDoOutput()) {
                con.setChunkedStreamingMode(0);
            }
            // An explicit user agent replaces the default, which is the system http.agent property
            // followed by the AppUtils value computed at the top.
            if (this.userAgent != null) {
                con.setRequestProperty("User-Agent", this.userAgent);
            } else {
                con.setRequestProperty("User-Agent", System.getProperty("http.agent") + userAgent);
            }
            con.setReadTimeout(timeout);
            con.setConnectTimeout(timeout);

            // A fresh TLS context initialised with nulls uses the platform's default key managers,
            // trust managers and random source.
            if (requestUrl.toLowerCase().startsWith("https")) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, null);
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) con;
                httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
            }
            // setRequestProperty replaces an earlier value, so for a repeated key the last one
            // added wins. The Basic credential set next also replaces any Authorization header
            // from this list.
            for (int i = 0; i < headers.size(); i++) {
                con.setRequestProperty(headers.get(i).getKey(), (String) headers.get(i).getValue());
            }
            if (basicUser != null && basicPassword != null) {
                String credential = basicUser + ":" + basicPassword;
                con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP));
            }

            ForDigaApplication application = (ForDigaApplication) context;
            // The routing header is added only when the URL starts with one of the three
            // application values. With no properties yet it is set; otherwise it is added
            // alongside them.
            if (requestUrl.startsWith(application.getAppName()) || requestUrl.startsWith(application.getBuildId()) || requestUrl.startsWith(application.getModelName())) {
                if (con.getRequestProperties().size() == 0) {
                    con.setRequestProperty("X-f5routing", AppPreferences.isRoutingMember() ? "true" : "false");
                } else {
                    con.addRequestProperty("X-f5routing", AppPreferences.isRoutingMember() ? "true" : "false");
                }
            }

            if (senddata != null) {
                dos = new DataOutputStream(con.getOutputStream());
            }
            // writeBytes keeps only the low byte of each char, so non-ASCII text depends on the
            // URL encoding above. Closing the stream here ends the chunked body before the
            // response is read.
            if (dos != null) {
                dos.writeBytes(senddata);
                dos.flush();
                dos.close();
            }
        } catch (Exception e) {
            if (e instanceof SocketTimeoutException) {
                result.status = 5; // SocketTimeout
            } else {
                result.status = 2; // Open connection failed
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e1) {
                }
            }
            return result;
        }

        int responseCode;
        try {
            // Reading the code sends the request and waits for the reply, so a slow server shows
            // up here as status 5.
            responseCode = con.getResponseCode();
        } catch (Exception e) {
            if (e instanceof SocketTimeoutException) {
                result.status = 5; // SocketTimeout
            } else {
                result.status = 2;
            }
            return result;
        }

        try {
            // Only 200 counts as success. Any other code, including other 2xx codes, gives status
            // 3 with a null body and no headers.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Map<String, List<String>> headers = con.getHeaderFields();
                Set<Map.Entry<String, List<String>>> entrySet = headers.entrySet();
                if (headers != null) {
                    // Each header value becomes its own pair, so a header with two values yields
                    // two pairs with the same key. HttpURLConnection lists the status line under a
                    // null key.
                    for (Map.Entry<String, List<String>> entry : entrySet) {
                        String headerFieldKey = entry.getKey();
                        List<String> headerFieldValue = entry.getValue();
                        for (int k = 0; k < headerFieldValue.size(); k++) {
                            String headerFieldValueStr = headerFieldValue.get(k);
                            result.headers.add(new KeyValue(headerFieldKey, headerFieldValueStr));
                        }
                    }
                }
                data = new StringBuilder();
                String line = null;
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                // Each line gets "\r\n" appended, so a non-empty body always ends with "\r\n" and
                // an empty one stays "". The reader uses the platform default charset.
                while ((line = reader.readLine()) != null) {
                    data.append(line + "\r\n");
                }
                if (data.length() > 0) {
                    responseBody = data.toString();
                }
                result.status = 0; // Got HTTP status(200)
                result.responseCode = responseCode;
                result.body = responseBody;
            } else {
                result.status = 3; // Bad status
                result.responseCode = responseCode;
            }

        } catch (Exception e) {
            // responseCode is stored only after the body is read, so a failure while reading
            // leaves it at 0.
            result.status = 4; // error reading response data
        }

        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }

        if (dos != null) {
            try {
                dos.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    protected void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    protected void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    protected void addQueryParam(String key, String value) {
        queryParams.add(new KeyValue(key, value));
    }

    /**
     * Stores the text at call time; later changes to the JSONObject are not sent.
     */
    protected void setBody(JSONObject body) {
        this.body = body.toString();
    }

    protected void setUrl(String url) {
        this.url = url;
    }

    protected void addHeader(String key, String value) {
        headers.add(new KeyValue(key, value));
    }

    protected void addFormField(String key, String value) {
        formParams.add(new KeyValue(key, value));
    }

    public class HttpResponse {
        public int status; // 0=OK, 1=URL is not specified, 2=Open connection failed, 3=bad status, 4=error reading response data, 5=socket timeout
        public int responseCode;
        public String body;
        public ArrayList<KeyValue> headers = new ArrayList<KeyValue>();
    }
}
