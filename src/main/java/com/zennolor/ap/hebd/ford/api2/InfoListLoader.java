/*
 * Fetches the information list over HTTPS inside the constructor and keeps the entries meant for
 * Android. fetch sends a GET with a date parameter, reads the whole body into one string and hands
 * it to parseJson, which fills items and lastUpdate. Afterwards resultCode records the outcome.
 * The network call blocks the thread that creates the object. Callers read getItems, getLastUpdate
 * and getResultCode once construction returns.
 */
package com.zennolor.ap.hebd.ford.api2;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.Validity;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * インフォメーション取得APIリクエスト用
 */
public class InfoListLoader {

    private static final String TAG = InfoListLoader.class.getSimpleName();

    private final String infoListPath = "dd/api/2017-05-11/infolist.do";
    private final String infoListUrl;
    private HttpsURLConnection con = null;
    private BufferedReader reader = null;
    private String lastUpdate = null;

    /**
     * parseJson only appends, so a second call on the same instance adds to the entries already
     * here.
     */
    private ArrayList<Validity> items = new ArrayList<>();

    final String lastUpdateKey = "lastupdate";
    final String infoListKey = "infolist";
    final String infoKey = "info";
    final String emergencyKey = "emergency";
    final String detailUrlKey = "detail_url";
    final String titleKey = "title";
    final String pubDateKey = "pubdate";
    final String osTypeKey = "ostype";
    final String allValue = "all";
    final String androidValue = "android";

    /**
     * 1 when fetch got HTTP 200 and a non-empty body that parsed without JSONException; -1
     * otherwise.
     */
    public int resultCode = -1;

    public InfoListLoader() {
        // URL
        infoListUrl = ForDigaApplication.getInstance().getBuildId() + infoListPath;
        resultCode = fetch();
    }


    private int fetch() {
        // dateパラメータ作成。現在時刻の日付・時刻から秒以下を除去したもの。
        String nowDate = AppUtils.getNowIsoTimestamp();
        // Takes characters 0–7 and 9–12 of the timestamp, dropping index 8 and everything from 13
        // on: a value shaped YYYYMMDDThhmmss… becomes the 12-character YYYYMMDDhhmm. This runs
        // before the try, so a timestamp shorter than 13 characters throws out of the constructor.
        String reqString = nowDate.substring(0,8) + nowDate.substring(9,13);
        String url = infoListUrl + "?date=" + reqString;

        int ret = -1;

        try {
            URL requestUrl = new URL(url);
            // An http URL yields a connection that isn't an HttpsURLConnection. The cast then
            // throws, and the catch below leaves ret at -1.
            con = (HttpsURLConnection) requestUrl.openConnection();
            con.setUseCaches(false);
            con.setRequestMethod("GET");
            // 取得データなのでInputだけでOK
            con.setDoInput(true);
            con.setDoOutput(false);

            String system = System.getProperty("http.agent");
            String userAgent = AppUtils.getUserAgent(ForDigaApplication.getInstance());
            // The system agent string and the app's string are joined with no separator between
            // them.
            con.setRequestProperty("User-Agent", system + userAgent);

            boolean isF5 = AppPreferences.isRoutingMember();
            con.addRequestProperty("X-f5routing", isF5 ? "true" : "false");

            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make the TLS context use the platform's default key managers, trust
            // managers and random source.
            sslContext.init(null, null, null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            con.setSSLSocketFactory(sslSocketFactory);

            // getResponseCode sends the request and blocks until the status arrives. Any status
            // other than 200 skips reading the body, so ret stays -1.
            int rescode = con.getResponseCode();
            // http status code 200
            if (rescode == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String str = "";
                // readLine drops line breaks, so the lines are joined directly. JSON allows raw
                // line breaks only between tokens, so the parse is unaffected.
                for (;;) {
                    str = reader.readLine();
                    if (str == null) {
                        break;
                    }
                    sb.append(str);
                }
                // An empty body leaves ret at -1 without calling parseJson.
                if (sb.length() > 0) {
                    if (parseJson(sb.toString())) ret = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The reader and the connection are closed here, on success and failure alike.
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e ) {}
        if (con != null) {
            con.disconnect();
        }
        return ret;

    }

    public ArrayList<Validity> getItems() {
        return items;
    }

    /**
     * JSON解析
     */
    public boolean parseJson(String str) {
        try {
            JSONObject jsonObj = new JSONObject(str);
            // lastupdate
            lastUpdate = jsonObj.getString(lastUpdateKey);
            // infolist
            JSONObject infoListObj = jsonObj.getJSONObject(infoListKey);
            // emergency and info are each optional. Emergency entries are added first, so items
            // holds the emergency entries and then the info entries, each in reply order.
            if (infoListObj.has(emergencyKey) == true) {
                // emergency
                JSONArray emergencyArray = infoListObj.getJSONArray(emergencyKey);
                for (int i = 0; i < emergencyArray.length(); i++) {
                    JSONObject eachObj = emergencyArray.getJSONObject(i);
                    // ostypeを見て自分用か判定
                    boolean isMine = false;
                    String osType = eachObj.getString(osTypeKey);
                    // Only an exact, case-sensitive ostype of all or android is kept. A missing
                    // ostype throws and stops the whole parse.
                    if (osType.equals(allValue) == true) {
                        isMine = true;
                    } else if (osType.equals(androidValue) == true) {
                        isMine = true;
                    }
                    if (isMine == true) {
                        // Validityクラスに追加
                        Validity validity = new Validity();
                        validity.endDate = eachObj.getString(pubDateKey);
                        // 日付部分だけ取り出して、時間をくっつける
                        validity.endDate = validity.endDate.substring(0,8) + "T00000000+0900";

                        validity.title = eachObj.getString(titleKey);
                        validity.detailUrl = eachObj.getString(detailUrlKey);
                        items.add(validity);
                    }
                }
            }

            if (infoListObj.has(infoKey) == true) {
                // info
                JSONArray infoArray = infoListObj.getJSONArray(infoKey);
                for (int i = 0; i < infoArray.length(); i++) {
                    JSONObject eachObj = infoArray.getJSONObject(i);
                    // ostypeを見て自分用か判定
                    boolean isMine = false;
                    String osType = eachObj.getString(osTypeKey);
                    if (osType.equals(allValue) == true) {
                        isMine = true;
                    } else if (osType.equals(androidValue) == true) {
                        isMine = true;
                    }
                    if (isMine == true) {
                        // Validityクラスに追加
                        Validity validity = new Validity();
                        validity.endDate = eachObj.getString(pubDateKey);
                        // 日付部分だけ取り出して、時間をくっつける
                        validity.endDate = validity.endDate.substring(0,8) + "T00000000+0900";

                        validity.title = eachObj.getString(titleKey);
                        validity.detailUrl = eachObj.getString(detailUrlKey);
                        items.add(validity);
                    }
                }
            }
        } catch (JSONException je) {
            // Entries added before the failing one remain in items even though false is returned.
            je.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Stays null until a parse gets past the lastupdate field.
     */
    public String getLastUpdate() {return  lastUpdate; }

    public int getResultCode() { return  resultCode; }
}
