package cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The state of the cloud stand-in (part of CloudServer): the accounts and their recorders from
 * the data file, the phones it has given an id, the sessions of the logged-in phones, and what
 * the phones sent (agreements, push notices, device log settings, play logs, uploaded logs). Each
 * endpoint reads and changes it the way the app's parsers expect the answer.
 */
public class CloudState {

    /** One answer: HTTP code, content type and body. */
    public static class Reply {
        final int code;
        final String contentType;
        final String body;

        Reply(int code, String contentType, String body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    /** Phone credentials that infodest gave out. */
    private final List<String> devices = new ArrayList<String>();
    /** One-time key of a login -> the account's user name. */
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final JSONArray pushed;
    /** Agreement to the usage policy, per phone credential: "1" or "0". */
    public final Map<String, String> agreements = new HashMap<String, String>();
    /** Device log switch per recorder (deviceid16). */
    public final Map<String, String> devlog = new HashMap<String, String>();
    /** The play logs (rvlogup) and the P2P check logs (log/upload) received, in order. */
    public final List<String> playLogs = new ArrayList<String>();
    public final List<byte[]> uploadedLogs = new ArrayList<byte[]>();

    CloudState(JSONObject data) throws Exception {
        this.data = data;
        this.pushed = data.optJSONArray("pushed") == null ? new JSONArray() : data.getJSONArray("pushed");
    }

    Reply answer(String endpoint, Map<String, String> form, byte[] body, String authorization) throws Exception {
        switch (endpoint) {
            case "infodest.do":
                return infoDest();
            case "rvlogin.do":
                return login(form);
            case "pairingrefer.do":
                return pairingRefer(form);
            case "pairingdelete.do":
                return pairingDelete(form);
            case "remotepairingrequest.do":
                return remotePairing(form);
            case "getonetimekey.do":
                return session(form) == null ? ng("E101", "Not logged in") : json(ok().put("key", newSession(session(form).getString("username"))));
            case "chktime.do":
                return json(ok().put("datetime", now("yyyyMMdd'T'HHmmss")));
            case "getstatus.do":
                return json(ok().put("record", new JSONArray()));
            case "update2.do":
                return json(data.getJSONObject("version"));
            case "devlogagreementpolicy.do":
                return new Reply(200, "text/html; charset=utf-8", data.getString("policy"));
            case "setagreementpolicy.do":
                agreements.put(credential(authorization), form.get("param"));
                return json(ok().put("trialdate", ""));
            case "getpushedlist.do":
                return json(ok().put("record", pushed));
            case "pushnoticeapp.do":
                return pushNotice(form);
            case "infolist.do":
                return infoList();
            case "logcap.do":
                return logCapture(form);
            case "setdevlogstatus.do":
                devlog.put(form.get("deviceid16"), form.get("agreement"));
                return json(ok());
            case "rvlogup.do":
                playLogs.add(form.get("playlog"));
                return xml("<status>OK</status>");
            case "watchlateradd.do":
                return watchLaterAdd(form);
            case "watchlaterlisting.do":
                return json(ok().put("watchlater_settings", new JSONObject().put("takeoutquality", "0"))
                        .put("record", ofDevice(watchLater, form.get("deviceid16"))));
            case "watchlaterdelete.do":
                return remove(watchLater, "watchlaterid", form.get("watchlaterid"));
            case "playhistoryadd.do":
                return playHistoryAdd(form);
            case "playhistorylisting.do":
                return json(ok().put("record", ofDevice(playHistory, form.get("deviceid16"))));
            case "playhistorydelete.do":
                return remove(playHistory, "playhistoryid", form.get("playhistoryid"));
            case "reserve.do":
                return reserve(form);
            case "reservelisting.do":
                return reserveListing(form);
            case "cancelreserve.do":
                return remove(reservations, "requestid", form.get("requestid"), newTranId());
            case "kwlisting.do":
                return json(ok().put("lastupdate", keywordsUpdated).put("listmax", 50).put("listfree", 50 - keywords.length())
                        .put("nword_free", 3).put("nword_pre", 10).put("kwlist", ofDevice(keywords, form.get("deviceid16"))));
            case "updatekw.do":
                return updateKeyword(form);
            case "deletekw.do":
                remove(keywords, "kwid", form.get("kwid"));
                keywordsUpdated = now("yyyyMMddHHmmss");
                return json(ok().put("kwid", form.get("kwid")).put("lastupdate", keywordsUpdated));
            case "healthcheck":
                return new Reply(200, "text/plain", "OK");
            case "upload":
                uploadedLogs.add(body);
                return new Reply(200, "text/plain", "OK");
            default:
                return new Reply(404, "text/plain", "");
        }
    }

    // ---- phones and accounts ----

    /**
     * A new phone: its credential (281 characters, as the app reads it) goes back encrypted as
     * "key", the app's own scheme (AES, zero key), with the id that the phone shows ("idu").
     */
    private Reply infoDest() throws Exception {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder credential = new StringBuilder();
        for (int i = 0; i < 281; i++) {
            credential.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        devices.add(credential.toString());
        byte[] plain = new byte[288];
        byte[] text = credential.toString().getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, plain, 0, text.length);
        for (int i = text.length; i < plain.length; i++) {
            plain[i] = ' ';
        }
        byte[] iv = new byte[16];
        java.util.Arrays.fill(iv, (byte) 0x55);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"), new IvParameterSpec(iv));
        String key = Base64.getEncoder().encodeToString(cipher.doFinal(plain));
        String idu = String.format("%016x", random.nextLong());
        return xml("<status>OK</status><key>" + key + "</key><idu>" + idu + "</idu>");
    }

    private JSONObject account(String username) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("username").equals(username)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private String newSession(String username) throws Exception {
        String key = String.format("%016x%016x", random.nextLong(), random.nextLong());
        sessions.put(key, username);
        return key;
    }

    /** The account of the one-time key that the request sends, or null. */
    private JSONObject session(Map<String, String> form) throws Exception {
        String user = sessions.get(form.get("onetimekey"));
        return user == null ? null : account(user);
    }

    /** Login: a known user name with its password, else error E001. */
    private Reply login(Map<String, String> form) throws Exception {
        JSONObject account = account(form.get("username"));
        if (account == null || !account.getString("password").equals(form.get("password"))) {
            return xml("<status>NG</status><error_code>E001</error_code><error_msg>The login ID or the password is wrong.</error_msg>");
        }
        String key = newSession(account.getString("username"));
        StringBuilder xml = new StringBuilder("<status>OK</status><user_status>1</user_status>");
        xml.append("<trial_flg>").append(account.getString("trial_flg")).append("</trial_flg>");
        xml.append("<mem_kbn>").append(account.getString("mem_kbn")).append("</mem_kbn>");
        xml.append("<onetimekey>").append(key).append("</onetimekey>");
        xml.append("<otkexpires>").append(now("yyyyMMdd")).append("235959</otkexpires>");
        JSONArray machines = account.getJSONArray("machines");
        for (int i = 0; i < machines.length(); i++) {
            JSONObject m = machines.getJSONObject(i);
            xml.append("<machine><cname>").append(m.getString("cname")).append("</cname><machine_id>")
                    .append(m.getString("machine_id")).append("</machine_id><pairing_limit>")
                    .append(m.getString("pairing_limit")).append("</pairing_limit><pairing_type>")
                    .append(m.getString("pairing_type")).append("</pairing_type><pairing_status>")
                    .append(m.getString("pairing_status")).append("</pairing_status></machine>");
        }
        xml.append("<cpcode>").append(account.getString("cpcode")).append("</cpcode>");
        return xml(xml.toString());
    }

    private Reply pairingRefer(Map<String, String> form) throws Exception {
        JSONObject account = session(form);
        if (account == null) {
            return ng("E101", "Not logged in");
        }
        return json(ok().put("machine", account.getJSONArray("machines")));
    }

    /** Ends the pairing of the recorders that the "setting" document names (machine_id or matchid). */
    private Reply pairingDelete(Map<String, String> form) throws Exception {
        String setting = form.get("setting") == null ? "" : form.get("setting");
        int removed = 0;
        JSONArray accounts = data.getJSONArray("accounts");
        for (int a = 0; a < accounts.length(); a++) {
            JSONArray machines = accounts.getJSONObject(a).getJSONArray("machines");
            for (int i = 0; i < machines.length(); i++) {
                JSONObject m = machines.getJSONObject(i);
                if (setting.contains(">" + m.getString("machine_id") + "<") || setting.contains(">" + m.getString("matchid") + "<")) {
                    m.put("pairing_status", "0");
                    removed++;
                }
            }
        }
        if (removed == 0 && setting.contains("machine_id>") ) {
            return xml("<status>NG</status><error_code>E201</error_code><error_msg>No such recorder.</error_msg>");
        }
        return xml("<status>OK</status>");
    }

    /** Pairs the recorder whose pairing password is given. */
    private Reply remotePairing(Map<String, String> form) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int a = 0; a < accounts.length(); a++) {
            JSONArray machines = accounts.getJSONObject(a).getJSONArray("machines");
            for (int i = 0; i < machines.length(); i++) {
                JSONObject m = machines.getJSONObject(i);
                if (m.getString("pairing_password").equals(form.get("pairpassword"))) {
                    m.put("pairing_status", "1");
                    return json(ok());
                }
            }
        }
        return ng("E202", "The pairing password is wrong.");
    }

    // ---- notices, information, logs ----

    private Reply pushNotice(Map<String, String> form) throws Exception {
        JSONObject notice = new JSONObject();
        notice.put("date", now("yyyyMMdd'T'HHmmss"));
        notice.put("sctr", form.get("sctr") == null ? "" : form.get("sctr"));
        notice.put("alert", "Notice " + notice.getString("sctr"));
        if (form.get("machineid") != null) {
            notice.put("id", form.get("machineid"));
        }
        pushed.put(notice);
        return json(ok());
    }

    private Reply infoList() throws Exception {
        JSONObject list = new JSONObject();
        list.put("info", data.optJSONArray("info") == null ? new JSONArray() : data.getJSONArray("info"));
        list.put("emergency", data.optJSONArray("emergency") == null ? new JSONArray() : data.getJSONArray("emergency"));
        return json(new JSONObject().put("lastupdate", now("yyyyMMddHHmm")).put("infolist", list));
    }

    /** Whether a recorder sends its device log: on once agreed with setdevlogstatus. */
    private Reply logCapture(Map<String, String> form) throws Exception {
        String deviceId = form.get("deviceid16");
        String agreed = devlog.get(deviceId);
        JSONObject func = new JSONObject().put("devlog", 1).put("agreement", "1".equals(agreed) ? 1 : 0);
        return json(ok().put("deviceid16", deviceId == null ? "" : deviceId).put("devlog_func", func));
    }

    // ---- watch later, play history, reservations, keywords (per recorder, deviceid16) ----

    public final JSONArray watchLater = new JSONArray();
    public final JSONArray playHistory = new JSONArray();
    public final JSONArray reservations = new JSONArray();
    public final JSONArray keywords = new JSONArray();
    private String keywordsUpdated = "";
    private int serial = 0;

    private String nextId(String prefix) {
        serial++;
        return prefix + serial;
    }

    private String newTranId() {
        return nextId("T");
    }

    private static JSONArray ofDevice(JSONArray all, String deviceId16) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (deviceId16 == null || deviceId16.isEmpty() || deviceId16.equals(all.getJSONObject(i).optString("deviceid16"))) {
                out.put(all.getJSONObject(i));
            }
        }
        return out;
    }

    private Reply remove(JSONArray all, String key, String id) throws Exception {
        return remove(all, key, id, null);
    }

    /** Removes the entry whose key is id; an unknown id is error E301. */
    private Reply remove(JSONArray all, String key, String id, String tranId) throws Exception {
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString(key).equals(id)) {
                all.remove(i);
                JSONObject ok = ok();
                if (tranId != null) {
                    ok.put("tranId", tranId);
                }
                return json(ok);
            }
        }
        return ng("E301", "No such entry.");
    }

    private static String or(String value, String otherwise) {
        return value == null ? otherwise : value;
    }

    /** A recording (requestid, resume point) or a programme to come (event, channel, times). */
    private Reply watchLaterAdd(Map<String, String> form) throws Exception {
        JSONObject entry = new JSONObject();
        String id = nextId("W");
        entry.put("watchlaterid", id);
        entry.put("update_resumepoint", "0");
        entry.put("deviceid16", or(form.get("deviceid16"), ""));
        entry.put("pairlimitflg", "0");
        entry.put("encryption", "0");
        entry.put("type", or(form.get("type"), "1"));
        entry.put("title", or(form.get("title"), ""));
        if (form.get("requestid") != null) {
            entry.put("requestid", form.get("requestid"));
            entry.put("resumepoint", or(form.get("resumepoint"), "0"));
        }
        if (form.get("eventId") != null) {
            entry.put("eventid", form.get("eventId"));
        }
        entry.put("networkid", or(form.get("networkId"), "0000"));
        entry.put("tsid", or(form.get("tsId"), "0000"));
        entry.put("serviceid", or(form.get("serviceId"), "0000"));
        entry.put("starttime", compact(or(form.get("starttime"), now("yyyyMMddHHmmss"))));
        watchLater.put(entry);
        return json(ok().put("watchlaterid", id));
    }

    private Reply playHistoryAdd(Map<String, String> form) throws Exception {
        JSONObject entry = new JSONObject();
        entry.put("playhistoryid", nextId("H"));
        entry.put("deviceid16", or(form.get("deviceid16"), ""));
        entry.put("pairlimitflg", "0");
        entry.put("requestid", or(form.get("requestid"), ""));
        entry.put("type", or(form.get("type"), "1"));
        entry.put("title", or(form.get("title"), ""));
        entry.put("tsid", "0000");
        entry.put("serviceid", "0000");
        entry.put("networkid", "0000");
        entry.put("starttime", now("yyyyMMddHHmmss"));
        entry.put("duration", "0");
        entry.put("playtime", now("yyyyMMddHHmmss"));
        entry.put("watchlaterflg", "0");
        playHistory.put(0, entry);
        return json(ok());
    }

    private Reply reserve(Map<String, String> form) throws Exception {
        String start = compact(or(form.get("startdt"), now("yyyyMMddHHmmss")));
        String end = compact(or(form.get("enddt"), start));
        JSONObject entry = new JSONObject();
        entry.put("requestid", nextId("R"));
        entry.put("reserveflag", "1");
        entry.put("rsvstartdt", start).put("rsvenddt", end).put("pgstartdt", start).put("pgenddt", end);
        entry.put("rsvtitle", or(form.get("title"), "")).put("pgtitle", or(form.get("title"), ""));
        entry.put("networkid", "0000").put("tsid", "0000").put("serviceid", "0000");
        entry.put("bcsname", "").put("dispch", "");
        entry.put("recmode", or(form.get("recmode"), "DR"));
        entry.put("rectimesec", Long.toString(seconds(end) - seconds(start)));
        entry.put("reccycle", or(form.get("cycle"), "0"));
        entry.put("onoffflg", "1").put("division", "0");
        entry.put("diskid", or(form.get("diskid"), "0"));
        entry.put("deviceid16", or(form.get("deviceid16"), ""));
        entry.put("rsvtype", "0").put("timesetrsv", "0");
        entry.put("titleid", or(form.get("titleid"), ""));
        reservations.put(entry);
        return json(ok().put("tranId", newTranId()));
    }

    private Reply reserveListing(Map<String, String> form) throws Exception {
        JSONArray mine = ofDevice(reservations, form.get("deviceid16"));
        int index = Integer.parseInt(or(form.get("index"), "0"));
        int count = Integer.parseInt(or(form.get("count"), "20"));
        JSONArray page = new JSONArray();
        for (int i = index; i < mine.length() && i < index + count; i++) {
            page.put(mine.get(i));
        }
        return json(ok().put("rsvsize", Integer.toString(mine.length())).put("record", page));
    }

    /** Adds a keyword (no kwid) or changes one; kws comes comma separated. */
    private Reply updateKeyword(Map<String, String> form) throws Exception {
        String kwId = form.get("kwid");
        JSONObject entry = null;
        for (int i = 0; kwId != null && !kwId.isEmpty() && i < keywords.length(); i++) {
            if (keywords.getJSONObject(i).getString("kwid").equals(kwId)) {
                entry = keywords.getJSONObject(i);
            }
        }
        if (entry == null) {
            if (kwId != null && !kwId.isEmpty()) {
                return ng("E301", "No such entry.");
            }
            if (keywords.length() >= 50) {
                return ng("E302", "No more keywords can be added.");
            }
            entry = new JSONObject().put("kwid", nextId("K"));
            keywords.put(entry);
        }
        JSONArray kws = new JSONArray();
        for (String word : or(form.get("kws"), "").split(",")) {
            if (!word.isEmpty()) {
                kws.put(word);
            }
        }
        entry.put("kws", kws).put("cond", or(form.get("cond"), "0")).put("chtype", or(form.get("chtype"), ""))
                .put("genre", or(form.get("genre"), "")).put("resauto", or(form.get("resauto"), "0"))
                .put("deviceid16", or(form.get("deviceid16"), ""));
        keywordsUpdated = now("yyyyMMddHHmmss");
        return json(ok().put("kwid", entry.getString("kwid")).put("lastupdate", keywordsUpdated));
    }

    /** yyyyMMddHHmmss from the app's compact date-times, which may carry a "T" and a zone. */
    private static String compact(String dateTime) {
        String digits = dateTime.replaceAll("[^0-9]", "");
        return (digits + "00000000000000").substring(0, 14);
    }

    private static long seconds(String compact) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return format.parse(compact).getTime() / 1000;
    }

    // ---- helpers ----

    private static String credential(String authorization) throws Exception {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return "";
        }
        return new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
    }

    private static String now(String pattern) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return format.format(new Date());
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "OK");
    }

    private static Reply ng(String code, String message) throws Exception {
        return json(new JSONObject().put("status", "NG").put("error_code", code).put("error_msg", message));
    }

    private static Reply json(JSONObject object) throws Exception {
        return new Reply(200, "application/json; charset=utf-8", object.toString());
    }

    private static Reply xml(String content) throws Exception {
        return new Reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>" + content + "</result>");
    }
}
