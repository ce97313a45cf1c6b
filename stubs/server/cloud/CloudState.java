/*
 * answer() first checks the endpoint against the data file's restrict table and, on a match,
 * answers NG at once; otherwise it dispatches on the last path segment to a handler that reads the
 * data file's JSON and the in-memory lists and maps, changes them in place, and wraps the result
 * with ok, ng, json or xml. Handlers that call session() need a one-time key from an earlier
 * rvlogin or getonetimekey. Jobs queued by newTranId are listed by pgmstatus until getstatus
 * drains them. Times are formatted and parsed in Asia/Tokyo time, and CloudServer locks the whole
 * object for each request.
 */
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


/**
 * The state of the cloud stand-in (part of CloudServer): the accounts and their recorders from
 * the data file, the DTCP keys it gave the phones, the sessions of the logged-in phones, and what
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
    /** DTCP key id and key per phone credential, as infodest gave them. */
    private final Map<String, String[]> dtcpKeys = new HashMap<String, String[]>();
    /** Phone credential -> the user name it last logged in with. */
    private final Map<String, String> phones = new HashMap<String, String>();
    private String lastLogin = null;
    /** One-time key of a login -> the account's user name. */
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final JSONArray pushed;
    /** The newsletter choice sent at registration (setagreementpolicy), per phone credential: "1" or "0". */
    public final Map<String, String> agreements = new HashMap<String, String>();
    /** Device log switch per recorder (deviceid16). */
    public final Map<String, String> devlog = new HashMap<String, String>();
    /** The play logs (rvlogup) and the P2P check logs (log/upload) received, in order. */
    public final List<String> playLogs = new ArrayList<String>();
    public final List<byte[]> uploadedLogs = new ArrayList<byte[]>();
    /** The restrictions that the data declares ("restrict"): endpoint -> the error_code and error_msg it answers. */
    public final JSONObject restrict;

    CloudState(JSONObject data) throws Exception {
        this.data = data;
        this.pushed = data.optJSONArray("pushed") == null ? new JSONArray() : data.getJSONArray("pushed");
        this.recordings = data.optJSONArray("recordings") == null ? new JSONArray() : data.getJSONArray("recordings");
        this.restrict = data.optJSONObject("restrict") == null ? new JSONObject() : data.getJSONObject("restrict");
    }

    Reply answer(String endpoint, Map<String, String> form, byte[] body, String authorization) throws Exception {
        JSONObject restricted = restrict.optJSONObject(endpoint);
        if (restricted != null) {  // in the endpoint's own form: XML for the login, else JSON
            return endpoint.equals("rvlogin.do") ? xml("<status>NG</status><error_code>" + restricted.getString("error_code")
                    + "</error_code><error_msg>" + restricted.getString("error_msg") + "</error_msg>")
                    : ng(restricted.getString("error_code"), restricted.getString("error_msg"));
        }
        switch (endpoint) {
            case "infodest.do":
                return infoDest(authorization);
            case "rvlogin.do":
                return login(form, authorization);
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
                return status();
            case "update2.do":
                return json(data.getJSONObject("version"));
            case "devlogagreementpolicy.do":
                return new Reply(200, "text/html; charset=utf-8", data.getString("policy"));
            case "setagreementpolicy.do":
                agreements.put(credential(authorization), form.get("param"));
                if (session(form) != null) {  // either newsletter choice registers
                    session(form).put("user_status", "1");  // registered
                }
                return json(ok().put("trialdate", ""));
            case "getpushedlist.do":
                return json(ok().put("record", hashedIds(pushed)));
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
                return remove(reservations, "requestid", form.get("requestid"), "021");
            case "kwlisting.do":
                return json(ok().put("lastupdate", keywordsUpdated).put("listmax", 50).put("listfree", 50 - keywords.length())
                        .put("nword_free", 3).put("nword_pre", 10).put("kwlist", ofDevice(keywords, form.get("deviceid16"))));
            case "updatekw.do":
                return updateKeyword(form);
            case "deletekw.do":
                remove(keywords, "kwid", form.get("kwid"));
                keywordsUpdated = now("yyyyMMddHHmmss");
                return json(ok().put("kwid", form.get("kwid")).put("lastupdate", keywordsUpdated));
            case "ad6s":
                JSONObject ads = data.getJSONObject("ads");
                String area = form.get("area");
                return json(new JSONObject().put("ad6s", ads.has(area == null ? "" : area) ? ads.getJSONObject(area) : ads.getJSONObject("default")));
            case "servicelisting.do":
                return json(ok().put("record", data.getJSONArray("services")).put("datetime", now("yyyyMMdd")));
            case "disclaimerlisting.do":
                return json(ok().put("disclaimer", data.getJSONArray("disclaimers")));
            case "getautorsv.do":
                return json(ok().put("deviceid16", or(form.get("deviceid16"), "")).put("recmode", data.getJSONArray("recmodes"))
                        .put("4krecmode", data.getJSONArray("recmodes4k")).put("auto_rsv", autoReserve(form.get("deviceid16"))));
            case "updateautorsv.do":
                autoReserve(form.get("deviceid16")).put("a_recmode", or(form.get("a_recmode"), "DR"))
                        .put("a_4krecmode", or(form.get("a_4krecmode"), "4KDR"))
                        .put("a_quality", intParam(form, "a_quality", 0))
                        .put("a_recnum", intParam(form, "a_recnum", 0))
                        .put("a_zhour", intParam(form, "a_zhour", 0));
                return json(ok());
            case "aplsetting.do":
                autoTakeout = or(form.get("autotakeout"), "0");
                return json(ok());
            case "deletetitle.do":
                return remove(recordings, "requestid", form.get("requestid"), "030");
            case "edittitle.do":
            case "chgrecmode.do":
            case "setrecview.do":
                return changeRecording(endpoint, form);
            case "caplisting.do":
                return capListing(authorization);
            case "natcheckmessage.do":
                return natCheck(or(form.get("acceptor_nattype"), ""));
            case "vpalisting.do":
                return json(ok().put("record", data.getJSONArray("vpa")));
            case "updatevpadevice.do":
                return updateVpa(form);
            case "infopass":
                return infoPass(new JSONObject(java.net.URLDecoder.decode(new String(body, StandardCharsets.UTF_8), "UTF-8")));
            case "articlelisting.do":
                return articles(form);
            case "reclisting.do":
            case "allreclisting.do":
            case "searchkw.do":
                return recordingList(endpoint, form);
            case "pgmlisting.do":
                return programListing(form);
            case "onairlisting.do":
                return onAir(form);
            case "searchcondition.do":
                return searchCondition(form);
            case "reserveedit.do":
                return changeReservation(form);
            case "dubbingreserve.do":
                return json(ok().put("tranId", newTranId("022", form.get("title"))));
            case "setcrawling.do":
                return json(ok().put("tranId", newTranId("090", null)));
            case "pgmstatuslisting.do":
                return programStatusListing(form);
            case "pgmstatus.do":
                return programStatus();
            case "getpgmdetail.do":
                return programDetail(form);
            case "recommend.do":
            case "playrank.do":
            case "reserverank.do":
                return ranked(recordingList("allreclisting.do", form));
            case "rsvrank.do":
            case "futurerecommend.do":
                return json(ok().put("record", upcoming(form.get("chtype"), form.get("genre"), intParam(form, "count", 20))));
            case "grouplisting.do":
                return json(ok().put("group", groups(false)));
            case "categorylisting.do":
                return categoryListing();
            case "attentionlisting2.do":
                return attention(form);
            case "pgmsearch.do":
                return programSearch(form);
            case "relatedpgmlisting.do":
                return related(form);
            case "autorsvmsg.do":
                return autoReserveMessages(form);
            case "getscenelisting2.do":
                return sceneListing(form);
            case "scenesearch.do":
                return sceneSearch(form);
            case "matomelisting.do":
            case "recmatomelisting.do":
                return matome(form);
            case "castdetail.do":
                return castDetail(form.get("id"));
            case "liketitlelisting.do":
                return likeTitles(form);
            case "healthcheck":
                return new Reply(200, "text/plain", "Health check OK");
            case "upload":
                uploadedLogs.add(body);
                return new Reply(200, "text/plain", "OK");
            default:
                return new Reply(404, "text/plain", "");
        }
    }

    // ---- phones and accounts ----

    /**
     * The DTCP key id ("idu", 16 hex digits) and key ("key", Base64) of the phone that asks, made
     * on its first request and kept for its credential.
     */
    private Reply infoDest(String authorization) throws Exception {
        String phone = credential(authorization);
        String[] keys = dtcpKeys.get(phone);
        if (keys == null) {
            byte[] key = new byte[16];
            random.nextBytes(key);
            keys = new String[] {String.format("%016x", random.nextLong()), Base64.getEncoder().encodeToString(key)};
            dtcpKeys.put(phone, keys);
        }
        return xml("<status>OK</status><key>" + keys[1] + "</key><idu>" + keys[0] + "</idu>");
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
    private Reply login(Map<String, String> form, String authorization) throws Exception {
        JSONObject account = account(form.get("username"));
        if (account == null || !account.getString("password").equals(form.get("password"))) {
            return xml("<status>NG</status><error_code>E001</error_code><error_msg>The login ID or the password is wrong.</error_msg>");
        }
        String key = newSession(account.getString("username"));
        phones.put(credential(authorization), account.getString("username"));
        lastLogin = account.getString("username");
        StringBuilder xml = new StringBuilder("<status>OK</status>");
        xml.append("<user_status>").append(account.optString("user_status", "1")).append("</user_status>");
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
        return ng("F3030024", "The pairing password is wrong.");
    }

    /** The capabilities of the recorders of the account that this phone logged in to, with their take-out qualities (channels). */
    private Reply capListing(String authorization) throws Exception {
        String phone = credential(authorization);
        // The login form carries no credential, so a phone not seen at login is the last one that logged in.
        JSONObject account = account(phones.containsKey(phone) ? phones.get(phone) : lastLogin);
        if (account == null) {
            return ng("E101", "Not logged in");
        }
        JSONArray devices = new JSONArray();
        JSONArray machines = account.getJSONArray("machines");
        for (int i = 0; i < machines.length(); i++) {
            JSONObject m = machines.getJSONObject(i);
            devices.put(new JSONObject().put("deviceid", m.getString("machine_id")).put("name", m.getString("cname"))
                    .put("enabled", "1".equals(m.getString("machine_status"))).put("active", "1".equals(m.getString("pairing_status")))
                    .put("recordable", true).put("playable", true).put("downloadable", true).put("live", true)
                    .put("hd", m.optBoolean("hd")).put("channels", m.optJSONArray("channels")).put("tariffs", m.optJSONArray("tariffs")));
        }
        return json(ok().put("devices", devices));
    }

    /** The recorder that the voice assistant controls: only the one named is on. */
    private Reply updateVpa(Map<String, String> form) throws Exception {
        JSONArray vpa = data.getJSONArray("vpa");
        boolean found = false;
        for (int i = 0; i < vpa.length(); i++) {
            boolean on = vpa.getJSONObject(i).getString("machineid").equals(form.get("machineid"));
            vpa.getJSONObject(i).put("ctrl_flg", on ? 1 : 0);
            found |= on;
        }
        return found ? json(ok().put("record", vpa)) : ng("E301", "No such entry.");
    }

    /** The pairing pass of each recorder asked for, null for one the accounts do not hold. */
    private Reply infoPass(JSONObject request) throws Exception {
        JSONArray ids = request.getJSONArray("machine_idlist");
        JSONArray passes = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Object pass = JSONObject.NULL;
            JSONArray accounts = data.getJSONArray("accounts");
            for (int a = 0; a < accounts.length(); a++) {
                JSONArray machines = accounts.getJSONObject(a).getJSONArray("machines");
                for (int m = 0; m < machines.length(); m++) {
                    if (machines.getJSONObject(m).getString("machine_id").equals(ids.getString(i))) {
                        pass = machines.getJSONObject(m).getString("pairing_password");
                    }
                }
            }
            passes.put(pass);
        }
        return json(new JSONObject().put("error", 0).put("machine_passlist", passes));
    }

    /** One article by its id, or a page of the articles of a genre ("" for all). */
    private Reply articles(Map<String, String> form) throws Exception {
        JSONArray all = data.getJSONArray("articles");
        String id = or(form.get("articleid"), "");
        String genre = or(form.get("genre"), "");
        JSONArray matching = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject article = all.getJSONObject(i);
            if (id.isEmpty() ? genre.isEmpty() || genre.equals(article.getString("genre")) : id.equals(article.getString("articleid"))) {
                matching.put(article);
            }
        }
        int index = intParam(form, "index", 0);
        int count = intParam(form, "count", 20);
        JSONArray page = new JSONArray();
        for (int i = index; i < matching.length() && i < index + count; i++) {
            page.put(matching.get(i));
        }
        return json(ok().put("count", Integer.toString(matching.length())).put("record", page));
    }

    // ---- notices, information, logs ----

    private Reply pushNotice(Map<String, String> form) throws Exception {
        JSONObject notice = new JSONObject();
        notice.put("date", now("yyyyMMdd'T'HHmmss"));
        notice.put("sctr", form.get("Sctr") == null ? "" : form.get("Sctr"));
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

    /**
     * The verdict of the P2P network check, in the XML that NatCheckRequest reads. The app sends one
     * digit per check (send port rule, port reuse, receive filter, reply to the recorder); 0 is a
     * check that got no answer, which leaves the router's type untold ("4"). Otherwise the receive
     * filter tells how the recorder is reached. The message goes URL-encoded, as the screen decodes it.
     */
    private Reply natCheck(String code) throws Exception {
        if (!code.matches("[0-9]{4}")) {
            return xml("<status>NG</status><error_code>E401</error_code><error_msg>Unknown router type.</error_msg>");
        }
        JSONObject table = data.getJSONObject("natcheck");
        JSONObject nat = table.optJSONObject(code.indexOf('0') >= 0 ? "4" : code.substring(2, 3));
        if (nat == null) {
            nat = table.getJSONObject("4");
        }
        return xml("<status>OK</status><natcheck_result>" + nat.getString("natcheck_result") + "</natcheck_result><natcheck_msg>"
                + java.net.URLEncoder.encode(nat.getString("natcheck_msg"), "UTF-8") + "</natcheck_msg>");
    }

    // ---- watch later, play history, reservations, keywords (per recorder, deviceid16) ----

    public final JSONArray watchLater = new JSONArray();
    public final JSONArray playHistory = new JSONArray();
    public final JSONArray reservations = new JSONArray();
    public final JSONArray keywords = new JSONArray();
    private String keywordsUpdated = "";
    public final JSONArray recordings;
    private final Map<String, JSONObject> autoReserve = new HashMap<String, JSONObject>();
    public String autoTakeout = "0";
    private int serial = 0;

    private String nextId(String prefix) {
        serial++;
        return prefix + serial;
    }

    /** Jobs done for the recorders, reported once by getstatus. */
    private final JSONArray transactions = new JSONArray();

    /**
     * A job sent to a recorder, done at once: 010 reserve, 020 change a reservation, 021 cancel it,
     * 022 reserve a dubbing, 030 delete a recording, 031 rename it (with the new title), 032 change
     * its recording mode, 090 read the recorder's programme data again.
     */
    private String newTranId(String job, String title) throws Exception {
        String tranId = nextId("T");
        JSONObject transaction = new JSONObject().put("tranId", tranId).put("job", job).put("result", "OK").put("oldflg", 0);
        if (title != null) {
            transaction.put("title", title);
        }
        transactions.put(transaction);
        return tranId;
    }

    private Reply status() throws Exception {
        JSONArray done = new JSONArray();
        while (transactions.length() > 0) {
            done.put(transactions.remove(0));
        }
        return json(ok().put("record", done));
    }

    /** The notices, each naming its recorder as the app matches it: the hex SHA-1 of the recorder's id. */
    private static JSONArray hashedIds(JSONArray notices) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = new JSONObject(notices.getJSONObject(i).toString());
            if (notice.has("id")) {
                byte[] sha1 = java.security.MessageDigest.getInstance("SHA-1").digest(notice.getString("id").getBytes(StandardCharsets.UTF_8));
                notice.put("id", String.format("%040x", new java.math.BigInteger(1, sha1)));
            }
            out.put(notice);
        }
        return out;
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
    private Reply remove(JSONArray all, String key, String id, String job) throws Exception {
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString(key).equals(id)) {
                all.remove(i);
                JSONObject ok = ok();
                if (job != null) {
                    ok.put("tranId", newTranId(job, null));
                }
                return json(ok);
            }
        }
        return ng("E301", "No such entry.");
    }

    private static int intParam(Map<String, String> form, String key, int otherwise) {
        String value = form.get(key);
        return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value);
    }

    private static String or(String value, String otherwise) {
        return value == null ? otherwise : value;
    }

    /** The recording whose requestid is id, or null. */
    private JSONObject recording(String id) throws Exception {
        for (int i = 0; i < recordings.length(); i++) {
            if (recordings.getJSONObject(i).getString("requestid").equals(id)) {
                return recordings.getJSONObject(i);
            }
        }
        return null;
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
            JSONObject recording = recording(form.get("requestid"));
            if (recording != null) {
                entry.put("inputObject", playInput(recording).toString());
                entry.put("duration", Integer.toString(recording.getInt("duration")));
            }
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
        JSONObject recording = recording(entry.getString("requestid"));
        if (recording != null) {
            entry.put("inputObject", playInput(recording).toString());
        }
        for (int i = playHistory.length(); i > 0; i--) {  // newest first: the older entries move down one
            playHistory.put(i, playHistory.get(i - 1));
        }
        playHistory.put(0, entry);
        return json(ok());
    }

    private Reply reserve(Map<String, String> form) throws Exception {
        String start = compact(or(form.get("startdt"), now("yyyyMMddHHmmss")));
        String end = compact(or(form.get("enddt"), start));
        JSONObject entry = new JSONObject();
        entry.put("requestid", nextId("R"));
        entry.put("reserveflag", "RR00");  // a settled reservation, in the guide's codes
        entry.put("rsvstartdt", start).put("rsvenddt", end).put("pgstartdt", start).put("pgenddt", end);
        entry.put("rsvtitle", or(form.get("title"), "")).put("pgtitle", or(form.get("title"), ""));
        entry.put("networkid", "0000").put("tsid", "0000").put("serviceid", "0000");
        entry.put("bcsname", "").put("dispch", "");
        entry.put("recmode", or(form.get("recmode"), "DR"));
        entry.put("rectimesec", Long.toString(seconds(end) - seconds(start)));
        // The repeat as the list reads it, a mask of days in hex (cycledetail), none for a one-off (cycle 0).
        entry.put("reccycle", "0".equals(or(form.get("cycle"), "0")) ? "" : or(form.get("cycledetail"), ""));
        entry.put("onoffflg", "1").put("division", or(form.get("recmedia"), "0"));
        entry.put("diskid", or(form.get("diskid"), "0"));
        entry.put("deviceid16", or(form.get("deviceid16"), ""));
        entry.put("rsvtype", "0").put("timesetrsv", "0");
        entry.put("titleid", or(form.get("titleid"), ""));
        // A programme's event id starts with its channel's service id (programListing).
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            if (entry.getString("titleid").length() == 12 && entry.getString("titleid").startsWith(channel.getString("serviceid"))) {
                entry.put("networkid", channel.getString("networkid")).put("tsid", channel.getString("tsid"))
                        .put("serviceid", channel.getString("serviceid")).put("bcsname", channel.getString("name"))
                        .put("dispch", channel.getString("channel"));
            }
        }
        reservations.put(entry);
        return json(ok().put("tranId", newTranId("010", null)));
    }

    private Reply reserveListing(Map<String, String> form) throws Exception {
        JSONArray mine = ofDevice(reservations, form.get("deviceid16"));
        int index = intParam(form, "index", 0);
        int count = intParam(form, "count", 20);
        JSONArray page = new JSONArray();
        for (int i = index; i < mine.length() && i < index + count; i++) {
            page.put(mine.get(i));
        }
        return json(ok().put("rsvsize", Integer.toString(mine.length())).put("record", page));
    }

    /** Adds a keyword (no kwid) or changes one. */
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
        // The app sends kws as {"kws":[...]} and chtype as {"chtype":[...]}; the listing gives chtype comma separated.
        String words = or(form.get("kws"), "");
        JSONArray kws = words.startsWith("{") ? new JSONObject(words).getJSONArray("kws") : new JSONArray();
        String types = or(form.get("chtype"), "");
        if (types.startsWith("{")) {
            JSONArray list = new JSONObject(types).getJSONArray("chtype");
            types = "";
            for (int i = 0; i < list.length(); i++) {
                types += (i == 0 ? "" : ",") + list.getString(i);
            }
        }
        entry.put("kws", kws).put("cond", or(form.get("cond"), "0")).put("chtype", types)
                .put("genre", or(form.get("genre"), "")).put("resauto", or(form.get("resauto"), "0"))
                .put("deviceid16", or(form.get("deviceid16"), ""));
        keywordsUpdated = now("yyyyMMddHHmmss");
        return json(ok().put("kwid", entry.getString("kwid")).put("lastupdate", keywordsUpdated));
    }

    /**
     * A page of the recordings of a recorder (all recorders when none is named), narrowed by title
     * (reclisting, allreclisting) or by the words of a favourite keyword (searchkw), newest first
     * unless the request names another order.
     * Each entry carries the fields of both readers of searchkw: recordings and programmes.
     */
    private Reply recordingList(String endpoint, Map<String, String> form) throws Exception {
        String deviceId = or(form.get("deviceid16"), "");
        List<String> words = new ArrayList<String>();
        if (endpoint.equals("searchkw.do")) {
            for (int i = 0; i < keywords.length(); i++) {
                JSONObject keyword = keywords.getJSONObject(i);
                if (keyword.getString("kwid").equals(form.get("kwid"))) {
                    for (int w = 0; w < keyword.getJSONArray("kws").length(); w++) {
                        words.add(keyword.getJSONArray("kws").getString(w).toLowerCase());
                    }
                }
            }
        } else if (form.get("title") != null && !form.get("title").isEmpty()) {
            words.add(form.get("title").toLowerCase());
        }
        // The search's conditions, "" or "0" for all: the tuner type of the recording's channel, its genre,
        // played ("1" not yet, "2" played) and made by an auto reservation ("1" yes, "2" no).
        String chtype = or(form.get("chtype"), ""), genre = or(form.get("genre"), "");
        String play = or(form.get("play"), "0"), auto = or(form.get("autoreserve"), "0");
        List<JSONObject> matching = new ArrayList<JSONObject>();
        for (int i = 0; i < recordings.length(); i++) {
            JSONObject recording = recordings.getJSONObject(i);
            boolean onDevice = deviceId.isEmpty() || deviceId.equals(recording.getString("deviceid16"));
            boolean titled = words.isEmpty() && !endpoint.equals("searchkw.do");
            for (String word : words) {
                titled |= recording.getString("title").toLowerCase().contains(word);
            }
            boolean viewed = "1".equals(recording.optString("viewed")), autoReserved = "1".equals(recording.optString("autoreserve"));
            boolean meets = (chtype.isEmpty() || chtype.equals(channelType(recording))) && recording.optString("genre").startsWith(genre)
                    && !(play.equals("1") && viewed) && !(play.equals("2") && !viewed)
                    && !(auto.equals("1") && !autoReserved) && !(auto.equals("2") && autoReserved);
            if (onDevice && titled && meets) {
                matching.add(recording);
            }
        }
        // Sorted by the sorttype that the app sends (date, title or recmode), in its sortorder (asc or desc).
        String key = "title".equals(form.get("sorttype")) || "recmode".equals(form.get("sorttype")) ? form.get("sorttype") : "starttime";
        int order = "asc".equals(form.get("sortorder")) ? 1 : -1;
        matching.sort((a, b) -> order * a.optString(key).compareTo(b.optString(key)));
        int index = intParam(form, "index", 0);
        int count = intParam(form, "count", 50);
        JSONArray page = new JSONArray();
        for (int i = index; i < matching.size() && i < index + count; i++) {
            JSONObject r = matching.get(i);
            page.put(new JSONObject(r.toString()).put("pairlimitflg", "0").put("resumepoint", r.optString("resumepoint", "0"))
                    .put("recview", r.optString("viewed", "0")).put("playflag", "1").put("encryption", "off")
                    .put("reserveflag", "NN00").put("eventid", r.getString("contentid")).put("inputObject", playInput(r).toString()));
        }
        return json(ok().put("recsize", matching.size()).put("pgmsize", page.length()).put("record", page));
    }

    /** The tuner type (OTD, BS, CS) of the guide's channel that a recording was made from, "" when it has none. */
    private String channelType(JSONObject recording) throws Exception {
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getString("serviceid").equals(recording.getString("serviceid"))) {
                return channels.getJSONObject(i).getString("type");
            }
        }
        return "";
    }

    /**
     * What the app plays or takes out of a recording (the record's inputObject): its ids, channel,
     * start (an iCal time stamp) and length; the content id is the recorder's 40-character one, the
     * recording's id in its last characters.
     */
    private static JSONObject playInput(JSONObject r) throws Exception {
        String start = r.getString("starttime");
        return new JSONObject().put("contentSourceType", "rec").put("title", r.getString("title"))
                .put("serviceName", r.getString("servicename")).put("deviceId16", r.getString("deviceid16"))
                .put("requestId", r.getString("requestid")).put("diskId", r.getString("diskid"))
                .put("contentId", String.format("%40s", r.getString("contentid")).replace(' ', '0'))
                .put("date", start.substring(0, 8) + "T" + start.substring(8)).put("duration", Integer.toString(r.getInt("duration")))
                .put("resumePoint", r.optString("resumepoint", "0")).put("networkId", r.getString("networkid"))
                .put("tsId", r.getString("tsid")).put("serviceId", r.getString("serviceid")).put("encryption", "off");
    }

    /**
     * The guide of one broadcast day (from 05:00) for a tuner type: the channels of the data file
     * with their daily programmes on that date (yyyyMMdd, today when none is given).
     */
    private Reply programListing(Map<String, String> form) throws Exception {
        String date = or(form.get("date"), "");
        date = date.length() >= 8 ? date.substring(0, 8) : now("yyyyMMdd");
        String type = or(form.get("type"), "");
        JSONArray bcs = new JSONArray();
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            if (!type.isEmpty() && !type.equals(channel.getString("type"))) {
                continue;
            }
            JSONArray programs = new JSONArray();
            JSONArray daily = channel.getJSONArray("programs");
            for (int p = 0; p < daily.length(); p++) {
                JSONObject program = daily.getJSONObject(p);
                String start = date + program.getString("time") + "00";
                programs.put(new JSONObject().put("title", program.getString("title")).put("starttime", start)
                        .put("duration", Integer.toString(program.getInt("duration")))
                        .put("eventid", channel.getString("serviceid") + start.substring(4, 12)).put("genre", program.getString("genre")));
            }
            bcs.put(new JSONObject().put("gcn", channel.getString("gcn")).put("networkid", channel.getString("networkid"))
                    .put("tsid", channel.getString("tsid")).put("serviceid", channel.getString("serviceid"))
                    .put("channel", channel.getString("channel")).put("name", channel.getString("name")).put("program", programs));
        }
        JSONObject listing = new JSONObject().put("datetime", now("yyyyMMddHHmmss")).put("area code", "13").put("bcs", bcs);
        return json(ok().put("listing", listing.toString()));
    }

    /**
     * Whether each programme of a day is reserved (a reservation whose title id is its event id)
     * or recorded (a recording of that service starting then), in the guide's codes: "RR00" a
     * settled reservation, "TR00" a recording; neither flag for a programme that is neither.
     */
    private Reply programStatusListing(Map<String, String> form) throws Exception {
        String date = or(form.get("date"), "");
        date = date.length() >= 8 ? date.substring(0, 8) : now("yyyyMMdd");
        JSONObject listing = new JSONObject(new JSONObject(programListing(form).body).getString("listing"));
        JSONArray bcs = listing.getJSONArray("bcs");
        for (int c = 0; c < bcs.length(); c++) {
            JSONObject channel = bcs.getJSONObject(c);
            JSONArray programs = channel.getJSONArray("program");
            for (int p = 0; p < programs.length(); p++) {
                JSONObject program = programs.getJSONObject(p);
                String reserveFlag = null;
                for (int r = 0; r < reservations.length(); r++) {
                    if (reservations.getJSONObject(r).optString("titleid").equals(program.getString("eventid"))) {
                        reserveFlag = "RR00";
                    }
                }
                String recFlag = null;
                for (int r = 0; r < recordings.length(); r++) {
                    JSONObject recording = recordings.getJSONObject(r);
                    if (recording.optString("serviceid").equals(channel.getString("serviceid"))
                            && recording.optString("starttime").equals(program.getString("starttime"))) {
                        recFlag = "TR00";
                    }
                }
                program.putOpt("reserveflag", reserveFlag).putOpt("recflag", recFlag);
            }
        }
        return json(ok().put("listing", listing.toString()));
    }

    /** The progress of the jobs not yet reported by getstatus (all done here). */
    private Reply programStatus() throws Exception {
        JSONArray record = new JSONArray();
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject t = transactions.getJSONObject(i);
            record.put(new JSONObject().put("tranId", t.getString("tranId")).put("job", t.getString("job"))
                    .put("result", t.getString("result")).put("progress", "100%"));
        }
        return json(ok().put("record", record));
    }

    /**
     * A programme of the guide, found by its event id or by its service and start, with one unit
     * per recorder of the account (or the one named): reserved, recorded, in watch-later.
     */
    private Reply programDetail(Map<String, String> form) throws Exception {
        String start = compact(or(form.get("startdt"), now("yyyyMMddHHmmss")));
        String eventId = or(form.get("eventid"), "");
        Map<String, String> day = new HashMap<String, String>(form);
        day.put("date", start.substring(0, 8));
        day.put("type", "");
        JSONArray bcs = new JSONObject(new JSONObject(programListing(day).body).getString("listing")).getJSONArray("bcs");
        JSONArray channels = data.getJSONArray("channels");
        for (int c = 0; c < bcs.length(); c++) {
            JSONObject channel = bcs.getJSONObject(c);
            JSONArray programs = channel.getJSONArray("program");
            for (int p = 0; p < programs.length(); p++) {
                JSONObject program = programs.getJSONObject(p);
                boolean byEvent = !eventId.isEmpty() && eventId.equals(program.getString("eventid"));
                boolean byTime = channel.getString("serviceid").equalsIgnoreCase(or(form.get("serviceid"), ""))
                        && start.equals(program.getString("starttime"));
                if (!byEvent && !byTime) {
                    continue;
                }
                String end = dateTime(seconds(program.getString("starttime")) + Long.parseLong(program.getString("duration")));
                JSONObject detail = new JSONObject().put("eventid", program.getString("eventid")).put("title", program.getString("title"))
                        .put("starttime", program.getString("starttime")).put("endtime", end).put("genre", program.getString("genre"))
                        .put("networkid", channel.getString("networkid")).put("tsid", channel.getString("tsid"))
                        .put("serviceid", channel.getString("serviceid")).put("chtype", channels.getJSONObject(c).getString("type"))
                        .put("dispch", channel.getString("channel")).put("bcsname", channel.getString("name")).put("watchflg", 0)
                        .put("description", program.getString("title"));
                // The cast: the people whose description names the programme.
                JSONArray castList = new JSONArray();
                JSONArray cast = data.getJSONArray("cast");
                for (int k = 0; k < cast.length(); k++) {
                    JSONObject person = cast.getJSONObject(k);
                    if (person.getString("description").contains(program.getString("title"))) {
                        castList.put(new JSONObject().put("id", Integer.parseInt(person.getString("id"))).put("name", person.getString("name"))
                                .put("imageurl", person.getString("image")));
                    }
                }
                detail.put("castlist", castList);
                JSONArray units = new JSONArray();
                JSONObject account = session(form);
                JSONArray machines = account == null ? new JSONArray() : account.getJSONArray("machines");
                for (int m = 0; m < machines.length(); m++) {
                    String deviceId = machines.getJSONObject(m).getString("machine_id");
                    if (form.get("deviceid16") != null && !form.get("deviceid16").isEmpty() && !form.get("deviceid16").equals(deviceId)) {
                        continue;
                    }
                    JSONObject unit = new JSONObject().put("deviceid16", deviceId).put("reserveflag", "0").put("recflag", "0")
                            .put("watchlaterflg", 0);
                    for (int r = 0; r < reservations.length(); r++) {
                        JSONObject rsv = reservations.getJSONObject(r);
                        if (rsv.optString("titleid").equals(program.getString("eventid")) && rsv.optString("deviceid16").equals(deviceId)) {
                            unit.put("reserveflag", "1").put("rsv", new JSONObject().put("requesteid", rsv.getString("requestid"))
                                    .put("rsvtitle", rsv.getString("rsvtitle")).put("rsvstartdt", rsv.getString("rsvstartdt"))
                                    .put("rsvenddt", rsv.getString("rsvenddt")).put("recmode", rsv.getString("recmode"))
                                    .put("reccycle", rsv.getString("reccycle")).put("rsvonoffflg", 1));
                        }
                    }
                    // Recorded: a recording of this recorder on that service from that start (a timer recording).
                    for (int r = 0; r < recordings.length(); r++) {
                        JSONObject rec = recordings.getJSONObject(r);
                        if (rec.getString("deviceid16").equals(deviceId) && rec.getString("serviceid").equalsIgnoreCase(channel.getString("serviceid"))
                                && rec.getString("starttime").equals(program.getString("starttime"))) {
                            unit.put("recflag", "TR").put("inputObject", playInput(rec).toString()).put("rec", new JSONObject()
                                    .put("rectitleid", rec.getString("contentid")).put("recrequestid", rec.getString("requestid"))
                                    .put("rectitle", rec.getString("title")).put("diskid", rec.getString("diskid"))
                                    .put("contentid", rec.getString("contentid")).put("duration", rec.getInt("duration"))
                                    .put("recstartdt", rec.getString("starttime")).put("recenddt", rec.getString("endtime")));
                        }
                    }
                    for (int w = 0; w < watchLater.length(); w++) {
                        if (watchLater.getJSONObject(w).optString("eventid").equals(program.getString("eventid"))) {
                            unit.put("watchlaterflg", 1).put("watchlaterid", watchLater.getJSONObject(w).getString("watchlaterid"));
                        }
                    }
                    units.put(unit);
                }
                return json(ok().put("program", detail).put("unitinfo", units));
            }
        }
        return ng("E301", "No such programme.");
    }

    /** The reply's records numbered by their place, each with its description (its title, as upcoming() gives). */
    private static Reply ranked(Reply list) throws Exception {
        JSONObject reply = new JSONObject(list.body);
        JSONArray records = reply.getJSONArray("record");
        for (int i = 0; i < records.length(); i++) {
            records.getJSONObject(i).put("rank", i + 1).put("description", records.getJSONObject(i).getString("title"));
        }
        return json(reply);
    }

    /**
     * The programmes still to come today and tomorrow of a tuner type and genre ("" for all), the
     * most reserved first, then the soonest.
     */
    private JSONArray upcoming(String type, String genre, int count) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        String nowTime = now("yyyyMMddHHmmss");
        long tomorrow = seconds(now("yyyyMMdd") + "000000") + 86400;
        for (String date : new String[] {now("yyyyMMdd"), dateTime(tomorrow).substring(0, 8)}) {
            Map<String, String> day = new HashMap<String, String>();
            day.put("date", date);
            day.put("type", or(type, ""));
            JSONArray bcs = new JSONObject(new JSONObject(programListing(day).body).getString("listing")).getJSONArray("bcs");
            for (int c = 0; c < bcs.length(); c++) {
                JSONObject channel = bcs.getJSONObject(c);
                JSONArray programs = channel.getJSONArray("program");
                for (int p = 0; p < programs.length(); p++) {
                    JSONObject program = programs.getJSONObject(p);
                    if (program.getString("starttime").compareTo(nowTime) < 0
                            || (genre != null && !genre.isEmpty() && !program.getString("genre").startsWith(genre))) {
                        continue;
                    }
                    int reserved = 0;
                    for (int r = 0; r < reservations.length(); r++) {
                        if (reservations.getJSONObject(r).optString("titleid").equals(program.getString("eventid"))) {
                            reserved++;
                        }
                    }
                    found.add(new JSONObject().put("servicename", channel.getString("name")).put("networkid", channel.getString("networkid"))
                            .put("tsid", channel.getString("tsid")).put("serviceid", channel.getString("serviceid"))
                            .put("starttime", program.getString("starttime"))
                            .put("endtime", dateTime(seconds(program.getString("starttime")) + Long.parseLong(program.getString("duration"))))
                            .put("title", program.getString("title")).put("description", program.getString("title"))
                            .put("eventid", program.getString("eventid")).put("duration", Integer.parseInt(program.getString("duration")))
                            .put("genre", program.getString("genre")).put("reservecnt", reserved)
                            .put("reserveflag", reserved > 0 ? "RR" : ""));
                }
            }
        }
        found.sort((a, b) -> a.optInt("reservecnt") != b.optInt("reservecnt") ? b.optInt("reservecnt") - a.optInt("reservecnt")
                : a.optString("starttime").compareTo(b.optString("starttime")));
        JSONArray out = new JSONArray();
        for (int i = 0; i < found.size() && (count <= 0 || i < count); i++) {
            out.put(found.get(i).put("rank", i + 1));
        }
        return out;
    }

    /** The tuner-type groups, with the genres as their categories when asked. */
    private JSONArray groups(boolean withCategories) throws Exception {
        JSONArray groups = new JSONArray();
        JSONArray all = data.getJSONArray("groups");
        for (int i = 0; i < all.length(); i++) {
            JSONObject group = new JSONObject().put("groupid", all.getJSONObject(i).getString("groupid"))
                    .put("groupname", all.getJSONObject(i).getString("groupname"));
            if (withCategories) {
                JSONArray categories = new JSONArray();
                JSONObject genres = data.getJSONObject("genres");
                java.util.Iterator<String> keys = genres.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    categories.put(new JSONObject().put("categoryid", key).put("categoryname", genres.getString(key)));
                }
                group.put("category", categories);
            }
            groups.put(group);
        }
        return groups;
    }

    private Reply categoryListing() throws Exception {
        JSONObject reply = ok();
        JSONArray groups = groups(true);
        JSONArray all = data.getJSONArray("groups");
        for (int i = 0; i < all.length(); i++) {
            reply.put(all.getJSONObject(i).getString("key"), new JSONObject().put("group", new JSONArray().put(groups.get(i))));
        }
        return json(reply);
    }

    /** The programmes to come of a group (tuner type), by genre. */
    private Reply attention(Map<String, String> form) throws Exception {
        JSONArray programs = upcoming(form.get("groupid"), null, 0);
        JSONObject genres = data.getJSONObject("genres");
        JSONArray categories = new JSONArray();
        java.util.Iterator<String> keys = genres.keys();
        int count = intParam(form, "count", 10);
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray inGenre = new JSONArray();
            for (int i = 0; i < programs.length() && inGenre.length() < count; i++) {
                if (programs.getJSONObject(i).getString("genre").startsWith(key)) {
                    inGenre.put(programs.getJSONObject(i));
                }
            }
            if (inGenre.length() > 0) {
                categories.put(new JSONObject().put("categoryid", key).put("categoryname", genres.getString(key)).put("program", inGenre));
            }
        }
        return json(ok().put("category", categories));
    }

    private static boolean mentions(String title, JSONArray words) throws Exception {
        for (int i = 0; words != null && i < words.length(); i++) {
            if (title.toLowerCase().contains(words.getString(i).toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /** Programmes to come whose title holds the words asked, a page of them. */
    private Reply programSearch(Map<String, String> form) throws Exception {
        JSONArray all = upcoming(form.get("chtype"), form.get("genre"), 0);
        String title = or(form.get("title"), "");
        JSONArray matching = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (title.isEmpty() || mentions(all.getJSONObject(i).getString("title"), new JSONArray().put(title))) {
                matching.put(all.getJSONObject(i).put("reserveflag", all.getJSONObject(i).getInt("reservecnt") > 0 ? "RR00" : "NN00"));
            }
        }
        int index = intParam(form, "index", 0);
        int count = intParam(form, "count", 20);
        JSONArray page = new JSONArray();
        for (int i = index; i < matching.length() && i < index + count; i++) {
            page.put(matching.get(i));
        }
        return json(ok().put("pgmsize", matching.length()).put("record", page));
    }

    /** The recordings (type "0") or the programmes to come (type "1") that an article's keywords name. */
    private Reply related(Map<String, String> form) throws Exception {
        JSONArray words = null;
        JSONArray articles = data.getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            if (articles.getJSONObject(i).getString("articleid").equals(form.get("articleid"))) {
                words = articles.getJSONObject(i).optJSONArray("kws");
            }
        }
        if (words == null) {
            return ng("E301", "No such article.");
        }
        JSONArray record = new JSONArray();
        if ("0".equals(form.get("type"))) {
            JSONArray recorded = new JSONObject(recordingList("allreclisting.do", new HashMap<String, String>()).body).getJSONArray("record");
            for (int i = 0; i < recorded.length(); i++) {
                if (mentions(recorded.getJSONObject(i).getString("title"), words)) {
                    record.put(recorded.getJSONObject(i).put("recflag", "TR00"));
                }
            }
        } else {
            JSONArray future = upcoming(null, null, 0);
            for (int i = 0; i < future.length(); i++) {
                JSONObject program = future.getJSONObject(i);
                if (mentions(program.getString("title"), words)) {
                    record.put(program.put("requestid", program.getString("eventid")).put("pairlimitflg", "0")
                            .put("reserveflag", program.getInt("reservecnt") > 0 ? "RR00" : "NN00").put("recflag", "0"));
                }
            }
        }
        return json(ok().put("record", record));
    }

    /**
     * What the automatic reservation of each keyword (resauto "1") of a recorder did: one message
     * per programme to come that its words name.
     */
    private Reply autoReserveMessages(Map<String, String> form) throws Exception {
        JSONArray messages = new JSONArray();
        JSONArray future = upcoming(null, null, 0);
        for (int k = 0; k < keywords.length(); k++) {
            JSONObject keyword = keywords.getJSONObject(k);
            String kwId = or(form.get("kwid"), "");
            if (!"1".equals(keyword.optString("resauto")) || (!kwId.isEmpty() && !kwId.equals(keyword.getString("kwid")))) {
                continue;
            }
            for (int i = 0; i < future.length(); i++) {
                JSONObject program = future.getJSONObject(i);
                if (mentions(program.getString("title"), keyword.getJSONArray("kws"))) {
                    messages.put(new JSONObject().put("deviceid16", keyword.optString("deviceid16")).put("arsvdate", now("yyyyMMddHHmmss"))
                            .put("msgcode", "TM_SN0000").put("msg", "Reserved by the keyword").put("pgtitle", program.getString("title"))
                            .put("pgstartdt", program.getString("starttime")).put("kws4", keyword.getJSONArray("kws")));
                }
            }
        }
        int index = intParam(form, "index", 0);
        int count = intParam(form, "count", 20);
        JSONArray page = new JSONArray();
        for (int i = index; i < messages.length() && i < index + count; i++) {
            page.put(messages.get(i));
        }
        return json(ok().put("record", page));
    }

    /** The scene topics of the recordings, with their times, as both scene readers take them. */
    private List<JSONObject[]> scenes(String onlyRequestId) throws Exception {
        List<JSONObject[]> found = new ArrayList<JSONObject[]>();
        JSONObject all = data.getJSONObject("scenes");
        for (int r = 0; r < recordings.length(); r++) {
            JSONObject recording = recordings.getJSONObject(r);
            String requestId = recording.getString("requestid");
            if (!all.has(requestId) || (onlyRequestId != null && !onlyRequestId.equals(requestId))) {
                continue;
            }
            long start = seconds(recording.getString("starttime"));
            JSONArray corners = all.getJSONArray(requestId);
            for (int c = 0; c < corners.length(); c++) {
                JSONArray topics = corners.getJSONObject(c).getJSONArray("topics");
                for (int t = 0; t < topics.length(); t++) {
                    JSONObject topic = topics.getJSONObject(t);
                    JSONObject input = new JSONObject().put("title", recording.getString("title")).put("contentId", recording.getString("contentid"))
                            .put("diskId", recording.getString("diskid")).put("resumePoint", String.valueOf(topic.getLong("offset")));
                    JSONObject scene = new JSONObject().put("sceneid", topic.getString("id")).put("topicname", topic.getString("name"))
                            .put("scenename", topic.getString("name"))
                            .put("scenestarttime", dateTime(start + topic.getLong("offset")))
                            .put("sceneendtime", dateTime(start + topic.getLong("offset") + topic.getLong("duration")))
                            .put("duration", topic.getInt("duration")).put("scenetype", topic.getInt("type"))
                            .put("title", recording.getString("title")).put("servicename", recording.getString("servicename"))
                            .put("deviceid16", recording.getString("deviceid16")).put("pairlimitflg", "0").put("requestid", requestId)
                            .put("inputObject", input.toString());
                    found.add(new JSONObject[] {corners.getJSONObject(c), scene});
                }
            }
        }
        return found;
    }

    /** The corners of one recording with their topics (getscenelisting2). */
    private Reply sceneListing(Map<String, String> form) throws Exception {
        JSONArray corners = new JSONArray();
        Map<String, JSONObject> byId = new HashMap<String, JSONObject>();
        for (JSONObject[] scene : scenes(or(form.get("requestid"), ""))) {
            JSONObject corner = byId.get(scene[0].getString("id"));
            if (corner == null) {
                corner = new JSONObject().put("cornereid", scene[0].getString("id")).put("cornername", scene[0].getString("name"))
                        .put("topicrecord", new JSONArray());
                byId.put(scene[0].getString("id"), corner);
                corners.put(corner);
            }
            corner.getJSONArray("topicrecord").put(scene[1]);
        }
        return json(ok().put("cornerrecrod", corners));
    }

    /** The scenes of all recordings whose name or recording title holds the words asked. */
    private Reply sceneSearch(Map<String, String> form) throws Exception {
        String title = or(form.get("title"), "");
        JSONArray record = new JSONArray();
        for (JSONObject[] scene : scenes(null)) {
            if (title.isEmpty() || mentions(scene[1].getString("scenename") + " " + scene[1].getString("title"), new JSONArray().put(title))) {
                record.put(scene[1]);
            }
        }
        return json(ok().put("record", record));
    }

    /**
     * The recordings grouped into series by title (a series is named by its first recording's
     * request id): the series of a genre ("summary"), or the recordings of one series ("record",
     * when matomeid names it).
     */
    private Reply matome(Map<String, String> form) throws Exception {
        Map<String, String> all = new HashMap<String, String>();
        all.put("deviceid16", or(form.get("deviceid16"), ""));
        JSONArray recorded = new JSONObject(recordingList("allreclisting.do", all).body).getJSONArray("record");
        Map<String, List<JSONObject>> series = new java.util.LinkedHashMap<String, List<JSONObject>>();
        Map<String, String> ids = new HashMap<String, String>();
        for (int i = 0; i < recorded.length(); i++) {
            JSONObject r = recorded.getJSONObject(i);
            String genre = or(form.get("genre"), "");
            if (!genre.isEmpty() && !r.optString("genre").startsWith(genre)) {
                continue;
            }
            if (!series.containsKey(r.getString("title"))) {
                series.put(r.getString("title"), new ArrayList<JSONObject>());
                ids.put(r.getString("title"), "G" + r.getString("requestid"));
            }
            series.get(r.getString("title")).add(r);
        }
        int index = intParam(form, "index", 0);
        int count = intParam(form, "count", 20);
        String matomeId = form.get("matomeid");
        if (matomeId != null && !matomeId.isEmpty()) {
            JSONArray records = new JSONArray();
            for (Map.Entry<String, List<JSONObject>> entry : series.entrySet()) {
                if (ids.get(entry.getKey()).equals(matomeId)) {
                    for (int i = index; i < entry.getValue().size() && i < index + count; i++) {
                        records.put(entry.getValue().get(i));
                    }
                    return json(ok().put("recsize", entry.getValue().size()).put("record", records));
                }
            }
            return ng("E301", "No such series.");
        }
        JSONArray summary = new JSONArray();
        int place = 0;
        for (Map.Entry<String, List<JSONObject>> entry : series.entrySet()) {
            if (place++ < index || summary.length() >= count) {
                continue;
            }
            JSONObject first = entry.getValue().get(0);
            int total = 0;
            for (JSONObject r : entry.getValue()) {
                total += r.getInt("duration");
            }
            summary.put(new JSONObject().put("title", entry.getKey()).put("id", ids.get(entry.getKey())).put("count", entry.getValue().size())
                    .put("servicename", first.getString("servicename")).put("servicetype", "OTD").put("servicenumber", first.getString("serviceid"))
                    .put("starttime", first.getString("starttime")).put("duration", total).put("recview", "1".equals(first.optString("recview")) ? 1 : 0)
                    .put("deviceid16", first.getString("deviceid16")).put("diskid", first.getString("diskid")).put("disktype", first.getInt("disktype"))
                    .put("sum_starttime", first.getString("starttime")).put("sum_duration", first.getInt("duration"))
                    .put("sum_networkid", first.getString("networkid")).put("sum_tsid", first.getString("tsid"))
                    .put("sum_serviceid", first.getString("serviceid")).put("sum_genre", first.optString("genre"))
                    .put("sum_contentid", first.getString("contentid")).put("sum_encryption", first.getString("encryption"))
                    .put("sum_physicalch", first.getString("serviceid")).put("sum_title", first.getString("title")));
        }
        return json(ok().put("matomesize", series.size()).put("summary", summary));
    }

    private Reply castDetail(String id) throws Exception {
        JSONArray cast = data.getJSONArray("cast");
        for (int i = 0; i < cast.length(); i++) {
            if (cast.getJSONObject(i).getString("id").equals(id)) {
                return json(new JSONObject(cast.getJSONObject(i).toString()).put("status", "OK"));
            }
        }
        return ng("E301", "No such person.");
    }

    /** The other recordings whose titles share a word with the title given. */
    private Reply likeTitles(Map<String, String> form) throws Exception {
        JSONArray words = new JSONArray();
        for (String word : or(form.get("title"), "").split("\\s+")) {
            if (word.length() > 2) {
                words.put(word);
            }
        }
        JSONArray recorded = new JSONObject(recordingList("allreclisting.do", new HashMap<String, String>()).body).getJSONArray("record");
        JSONArray record = new JSONArray();
        for (int i = 0; i < recorded.length(); i++) {
            JSONObject r = recorded.getJSONObject(i);
            if (!r.getString("requestid").equals(form.get("requestid")) && mentions(r.getString("title"), words)) {
                record.put(r);
            }
        }
        return json(ok().put("record", record));
    }

    /** The programme on air now on each channel, grouped by tuner type. */
    private Reply onAir(Map<String, String> form) throws Exception {
        String nowTime = now("HHmm");
        String today = now("yyyyMMdd");
        JSONObject record = new JSONObject();
        String[][] groups = {{"OTD", "digi"}, {"BS", "bs"}, {"CS", "cs"}, {"4K", "4k"}};
        JSONArray channels = data.getJSONArray("channels");
        for (String[] group : groups) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                if (!group[0].equals(channel.getString("type"))) {
                    continue;
                }
                JSONArray daily = channel.getJSONArray("programs");
                JSONObject current = daily.getJSONObject(0);
                for (int p = 0; p < daily.length(); p++) {
                    if (daily.getJSONObject(p).getString("time").compareTo(nowTime) <= 0) {
                        current = daily.getJSONObject(p);
                    }
                }
                String start = today + current.getString("time") + "00";
                long end = seconds(start) + current.getInt("duration");
                list.put(new JSONObject().put("chflg", 1).put("dispch", channel.getString("channel"))
                        .put("bcsname", channel.getString("name")).put("networkid", channel.getString("networkid"))
                        .put("tsid", channel.getString("tsid")).put("serviceid", channel.getString("serviceid"))
                        .put("watchflg", 0).put("startdt", start).put("enddt", dateTime(end))
                        .put("title", current.getString("title")));
            }
            if (list.length() > 0) {
                record.put(group[1], list);
            }
        }
        return json(ok().put("record", record));
    }

    /** The recorders of the account with their disks, for the search screens. */
    private Reply searchCondition(Map<String, String> form) throws Exception {
        JSONObject account = session(form);
        if (account == null) {
            return ng("E101", "Not logged in");
        }
        JSONArray record = new JSONArray();
        JSONArray machines = account.getJSONArray("machines");
        for (int i = 0; i < machines.length(); i++) {
            JSONObject m = machines.getJSONObject(i);
            JSONObject disk = new JSONObject().put("diskid", "0").put("diskname", "HDD").put("recordflg", 1).put("devicetype", 0)
                    .put("recmode", "DR").put("capacity", 1000).put("4krecmode", "4KDR").put("4kcapacity", 250)
                    .put("updatedate", now("yyyyMMddHHmmss"));
            record.put(new JSONObject().put("deviceid16", m.getString("machine_id")).put("devicename", m.getString("cname"))
                    .put("mylabellist", new JSONArray()).put("hddlist", new JSONArray().put(disk)));
        }
        return json(ok().put("record", record));
    }

    /** Changes the mode and repeat of a reservation (job 020). */
    private Reply changeReservation(Map<String, String> form) throws Exception {
        for (int i = 0; i < reservations.length(); i++) {
            JSONObject reservation = reservations.getJSONObject(i);
            if (reservation.getString("requestid").equals(form.get("requestid"))) {
                reservation.put("recmode", or(form.get("recmode"), reservation.getString("recmode")));
                if (form.get("cycle") != null) {
                    reservation.put("reccycle", "0".equals(form.get("cycle")) ? "" : or(form.get("cycledetail"), ""));
                }
                return json(ok().put("tranId", newTranId("020", null)));
            }
        }
        return ng("E301", "No such entry.");
    }

    /** The automatic reservation settings of a recorder, made with the first modes on first use. */
    private JSONObject autoReserve(String deviceId16) throws Exception {
        String key = or(deviceId16, "");
        JSONObject settings = autoReserve.get(key);
        if (settings == null) {
            settings = new JSONObject().put("a_recmode", data.getJSONArray("recmodes").getString(0))
                    .put("a_4krecmode", data.getJSONArray("recmodes4k").getString(0)).put("a_quality", 0)
                    .put("a_recnum", 10).put("a_zhour", 24).put("a_recmax", 50);
            autoReserve.put(key, settings);
        }
        return settings;
    }

    /** Renames a recording, changes its mode, or marks it watched; the job gets a transaction id. */
    private Reply changeRecording(String endpoint, Map<String, String> form) throws Exception {
        for (int i = 0; i < recordings.length(); i++) {
            JSONObject recording = recordings.getJSONObject(i);
            if (recording.getString("requestid").equals(form.get("requestid"))) {
                String job = null;
                if (endpoint.equals("edittitle.do")) {
                    recording.put("title", or(form.get("title"), recording.getString("title")));
                    job = "031";
                } else if (endpoint.equals("chgrecmode.do")) {
                    recording.put("recmode", or(form.get("recmode"), recording.getString("recmode")));
                    job = "032";
                } else {
                    recording.put("viewed", "1");
                }
                JSONObject reply = ok();
                if (job != null) {
                    reply.put("tranId", newTranId(job, recording.getString("title")));
                }
                return json(reply);
            }
        }
        return ng("E301", "No such entry.");
    }

    /** yyyyMMddHHmmss from the app's compact date-times, which may carry a "T" and a zone. */
    private static String compact(String dateTime) {
        String digits = dateTime.replaceAll("[^0-9]", "");
        return (digits + "00000000000000").substring(0, 14);
    }

    /** yyyyMMddHHmmss (Japan time) of a time in seconds. */
    private static String dateTime(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return format.format(new Date(seconds * 1000));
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
