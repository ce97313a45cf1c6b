/*
 * Holds the settings of one paired recorder: either a home pairing (type "0") whose details come
 * from a parsed device description, or a remote pairing (type "1") driven by a pairing status, a
 * passcode and names. Most capability checks forward to dlnaDevice. The pairing type and status
 * strings decide whether the device is usable, which identifier it has and which name it shows.
 * loadFromPreferences and saveToPreferences move the fields to and from SharedPreferences with a
 * different key set for each pairing type, and clearPreferences removes every key either set may
 * write. Many of the later methods are other names that forward to the pairing, expiry and
 * identity accessors.
 */
package com.zennolor.app.hebd.ford;

import android.content.SharedPreferences;

import com.zennolor.ap.hebd.ford.api2.RecordParser;
import com.zennolor.ap.hebd.ford.dlna.DeviceDescription;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.model.Tag;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Contains settings for Home Device.
 *
 */
public class DeviceSettings {
    /**
     * Filled by parseDescription in loadFromPreferences; most capability, identity and quality
     * methods read from it.
     */
    public DeviceDescription dlnaDevice = new DeviceDescription();

    private String pairingType = null;
    private String encQualityHome = null;
    private String encQualityInet = null;
    /**
     * Besides a yyyyMMdd day, getDtcpStatus also treats the codes "0", "1" and "2" as special
     * values.
     */
    private String dtcpExpireDate = null;  // format: yyyyMMdd
    private String lastPairingDate = null;
    private String pairingStatus = null;
    private String passcode = null;
    private String nickname = null;
    private String remoteDeviceId = null;
    private String cname = null;
    private String matchId = null;
    private String lastSendDate = null;
    private String lastNotificationDate = null;
    private boolean privateMode = false;
    /**
     * Kept only in encrypted form; setGeneralInfo encrypts it and getGeneralInfo decrypts it
     * through AppUtils, and the encrypted text is what gets saved.
     */
    private String generalInfoPrivate = null;
    private boolean playbackSpeedNotesChecked = false;

    /**
     * Saved and loaded as name, value and order under the last reservation keys; both directions
     * skip it only when it is null.
     */
    private Tag rsvInfo = new Tag();
    /**
     * -1 means none has been stored, which matches the default used on load.
     */
    private int lastTakeoutQualityId = -1;
    private int lastDubbingDeviceType = -1;
    /**
     * Defaults to true, and loading keeps true when the key is absent.
     */
    private boolean encryptionData = true;
    private String deviceCapabilityJson = null;
    /**
     * Parsed from deviceCapabilityJson by setDeviceCapabilityJson; after a parse failure both are
     * null together.
     */
    private ServiceConfig deviceCapability = null;

    private final double HOURS_PER_DAY = 24.0;
    private final double MINUTES_PER_HOUR = 60.0;
    private final double SECONDS_PER_MINUTE = 60.0;
    private final double MS_PER_SECOND = 1000.0;
    /**
     * Number of days before expiry from which getDtcpStatus reports WARNING instead of USABLE.
     */
    private final double WARNING_DAYS = 30.0;
    private final String DTCP_WARNING = "WARNING";
    private final String DTCP_OVERDUE = "OVERDUE";
    private final String DTCP_USABLE = "USABLE";
    private final String DTCP_EXCEED = "EXCEED";

    public Tag getRsvInfo() {
        return this.rsvInfo;
    }

    public int getLastTakeoutQualityId() {
        return lastTakeoutQualityId;
    }

    public int getLastDubbingDeviceType() {
        return lastDubbingDeviceType;
    }

    public boolean isEncryptionData() {
        return encryptionData;
    }

    public void setEncryptionData(boolean encryptionData) {
        this.encryptionData = encryptionData;
    }

    public ServiceConfig getDeviceCapability() {
        return deviceCapability;
    }

    public boolean isDlnaReady() {
        // Ready only when the description holds the capability value that getDeviceName returns.
        if (this.dlnaDevice == null) {
            return false;
        }
        return this.dlnaDevice.hasAppDeviceCap();
    }

    public String getDeviceName() {
        if (this.dlnaDevice == null) {
            return null;
        }
        return this.dlnaDevice.getAppDeviceCap();
    }

    public String getLastSendDate() {
        return lastSendDate;
    }

    public String getLastNotificationDate() {
        return lastNotificationDate;
    }

    public String getGeneralInfo() {
        return AppUtils.decryptAes(generalInfoPrivate);
    }

    public boolean isPrivateMode() {
        return privateMode;
    }

    public boolean isPlaybackSpeedNotesChecked() {
        return playbackSpeedNotesChecked;
    }

    public void setPlaybackSpeedNotesChecked(boolean playbackSpeedNotesChecked) {
        this.playbackSpeedNotesChecked = playbackSpeedNotesChecked;
    }

    /**
     * SHA-1 hash of the device identifier, so it is null whenever getDeviceIdentifier is, e.g. for
     * a remote pairing that is already approved.
     */
    public String getSanitizedName() {
        String name = getDeviceIdentifier();
        if (name == null) {
            return null;
        }
        return AppUtils.hashSha1(name);
    }

    public boolean isUsable() {
        // Home pairings depend only on the DTCP status: USABLE, WARNING and OVERDUE count as
        // usable, and EXCEED does not. Remote pairings are usable while waiting ("1") or approved
        // ("0").
        if (isHomePairing()) {
            String dtcpStatus = this.getDtcpStatus();
            if (DTCP_USABLE.equals(dtcpStatus)
                    || DTCP_WARNING.equals(dtcpStatus)) {
                // Usable
                return true;
            } else {
                return DTCP_OVERDUE.equals(dtcpStatus);
            }
        } else {
            if (isPairingPending()) {
                return true;
            } else {
                return isPaired();
            }
        }
    }

    public boolean isDlnaCapable() {
        // Remote pairings always give false; home pairings ask the device description.
        if (isRemotePairing())
            return false;
        else
            return this.dlnaDevice.supportsPrivate();
    }

    public boolean isDlnaPlayable() {
        // Like the flag checks that follow, this gives false when there is no device description.
        if (this.dlnaDevice != null) {
            return this.dlnaDevice.supportsDmr2bInRecording();
        }
        return false;
    }

    public boolean isDlnaPowerOff() {
        if (this.dlnaDevice != null) {
            return this.dlnaDevice.supportsPowerOff();
        }
        return false;
    }

    public boolean isDlnaCopyable() {
        if (this.dlnaDevice != null) {
            return this.dlnaDevice.supportsCopy();
        }
        return false;
    }

    public boolean isDlnaEditable() {
        if (this.dlnaDevice != null) {
            return this.dlnaDevice.supportsEditObject();
        }
        return false;
    }

    public boolean isDlnaSupported() {
        // Remote pairings never report this; home pairings need a description and its audio
        // support.
        if (isRemotePairing())
            return false;
        if (this.dlnaDevice == null)
            return false;
        return this.dlnaDevice.supportsAudio();
    }

    public boolean isDlnaSearchable() {
        if (this.dlnaDevice == null)
            return false;
        return this.dlnaDevice.supportsImage();
    }

    public boolean isDlnaFlagV() {
        if (this.dlnaDevice == null)
            return false;
        return this.dlnaDevice.supportsMultiVideoUpload();
    }

    public boolean isDlnaFlagW() {
        if (this.dlnaDevice == null)
            return false;
        return this.dlnaDevice.supportsDmrImage();
    }

    public boolean isDlnaFlagX() {
        if (this.dlnaDevice == null)
            return false;
        return this.dlnaDevice.supportsDmrAudio();
    }

    public String getContentDirectoryControlUrl() {
        if (this.dlnaDevice == null)
            return null;
        // Looks the service up by the ContentDirectory URN without a version number; a null result
        // at any step, whether the service, its serviceType or its controlURL, gives null.
        HashMap<String, String> svc = this.dlnaDevice.findServiceByType
                ("urn:schemas-upnp-org:service:ContentDirectory:");
        if (svc == null)
            return null;
        String svcType = svc.get("serviceType");
        if (svcType == null)
            return null;
        String url = svc.get("controlURL");
        if (url == null)
            return null;
        return url;
    }

    public String getDeviceIdentifier() {
        // A home pairing gives the device id from the description and a waiting remote pairing
        // gives the remote device id. Any other state, including an approved remote pairing, gives
        // null. pairingType must be set, because isHomePairing calls equals on it.
        if (isHomePairing())
            return this.dlnaDevice.getDeviceId();
        else if (isPairingPending())
            return getRemoteDeviceId();
        return null;
    }

    public String getEncQualityHome() {
        // Returns the stored quality when its code is in the device's home list. Otherwise the
        // stored value is replaced by the device default, which is returned, so a quality the
        // device no longer offers is corrected on read.
        List<KeyValue> recoList = this.dlnaDevice.parseEncQualityHomeList();
        int rl = recoList.size();
        for (int i = 0; i < rl; i++) {
            KeyValue kv = recoList.get(i);
            String code = kv.getKey();
            if (this.encQualityHome.equals(code)) {
                return this.encQualityHome;
            }
        }

        this.encQualityHome = this.dlnaDevice.getDefaultEncQualityHome();
        return this.encQualityHome;
    }

    /* Only accepts a quality that is in the device's list */
    public void setEncQualityHome(String q) {
        // A code that is not in the list leaves the stored quality unchanged and raises no error.
        List<KeyValue> recoList = this.dlnaDevice.parseEncQualityHomeList();
        int rl = recoList.size();
        for (int i = 0; i < rl; i++) {
            KeyValue kv = recoList.get(i);
            String code = kv.getKey();
            if (q.equals(code)) {
                this.encQualityHome = q;
                return;
            }
        }
    }

    public String getEncQualityInet() {
        // Same check as getEncQualityHome, made against the internet list and default.
        List<KeyValue> recoList = this.dlnaDevice.parseEncQualityInetList();
        int rl = recoList.size();
        for (int i = 0; i < rl; i++) {
            KeyValue kv = recoList.get(i);
            String code = kv.getKey();
            if (this.encQualityInet.equals(code)) {
                return this.encQualityInet;
            }
        }

        this.encQualityInet = this.dlnaDevice.getDefaultEncQualityInet();
        return this.encQualityInet;
    }

    /* Only accepts a quality that is in the device's list */
    public void setEncQualityInet(String q) {
        List<KeyValue> recoList = this.dlnaDevice.parseEncQualityInetList();
        int rl = recoList.size();
        for (int i = 0; i < rl; i++) {
            KeyValue kv = recoList.get(i);
            String code = kv.getKey();
            if (q.equals(code)) {
                this.encQualityInet = q;
                return;
            }
        }
    }

    public boolean isHomePairing() {
        // Requires pairingType to be set, because equals is called on it; isLocalDevice and
        // isRemoteDevice add a null check first.
        return (pairingType.equals("0"));
    }

    public boolean isRemotePairing() {
        return (pairingType.equals("1"));
    }

    public boolean isPairedWithHome() {
        // True for a home pairing or for a status that is still waiting; an approved remote
        // pairing gives false.
        if (isHomePairing()) {
            return true;
        }

        if (isPairingPending()) {
            return true;
        }

        return false;
    }


    /* isPaired checks the pairing status */
    public boolean isPaired() {
        // A missing status counts as not paired, and the same holds for the other status checks
        // below.
        if (this.pairingStatus == null)
            return false;
        return (this.pairingStatus.equals("0"));
    }

    public boolean isPairingPending() {
        if (this.pairingStatus == null)
            return false;
        return (this.pairingStatus.equals("1"));
    }

    public boolean isPairingRejected() {
        if (this.pairingStatus == null)
            return false;
        return (this.pairingStatus.equals("2"));
    }

    public boolean isPairingCancelled() {
        if (this.pairingStatus == null)
            return false;
        return (this.pairingStatus.equals("3"));
    }

    public String getDtcpStatus() {
        // Null, "0" and "2" give EXCEED and "1" gives OVERDUE before any date is parsed; any other
        // value is read as a yyyyMMdd day.
        if (dtcpExpireDate == null) {
            return DTCP_EXCEED;
        }
        if (dtcpExpireDate.equals("0")) {
            return DTCP_EXCEED;
        }
        // Expired
        if (dtcpExpireDate.equals("1")) {
            return DTCP_OVERDUE;
        }
        if (dtcpExpireDate.equals("2")) {
            return DTCP_EXCEED;
        }

        Date expireDate = AppUtils.parseDate(dtcpExpireDate, "yyyyMMdd");
        // Today is taken in the Tokyo time zone and cut to a day in the same format as the expiry.
        // If either value fails to parse, the status is OVERDUE.
        Date today = AppUtils.parseDate(AppUtils.getTodayDateTokyo(), "yyyyMMdd");
        if ((expireDate == null) || (today == null))
            return DTCP_OVERDUE;

        // Example: an expiry 10 days after today leaves 864,000,000 ms, which is within 30 days
        // (2,592,000,000 ms) and not negative, so the result is WARNING. An expiry today leaves 0
        // and also gives WARNING, 31 days gives USABLE, and any earlier day gives OVERDUE.
        double expireLeft = expireDate.getTime() - today.getTime();
        if (expireLeft <= HOURS_PER_DAY * MINUTES_PER_HOUR * SECONDS_PER_MINUTE * MS_PER_SECOND * WARNING_DAYS && expireLeft >= 0.) {
            return DTCP_WARNING;    // not expired yet, but warning
        } else {
            if (expireLeft < 0.) {
                return DTCP_OVERDUE;    // expired
            } else {
                return DTCP_USABLE;    // not expired
            }
        }
    }

    public String getPairingType() {
        return this.pairingType;
    }

    public void setPairingType(String t) {
        this.pairingType = t;
    }

    public String getDtcpExpireDate() {
        return this.dtcpExpireDate;
    }

    public void setDtcpExpireDate(String d) {
        this.dtcpExpireDate = d;
    }

    public String getLastPairingDate() {
        return this.lastPairingDate;
    }

    public void setLastPairingDate(String t) {
        this.lastPairingDate = t;
    }

    public String getDisplayName() {
        // Home pairings show the description's friendly name. Remote pairings fall back from
        // nickname to cname to passcode: a null or empty nickname with a null cname yields the
        // passcode, while an empty cname is returned as it is.
        if (isHomePairing()) {
            return this.dlnaDevice.getFriendlyName();
        } else {
            String name = getNickname();

            if (name == null || name.isEmpty()) {

                name = getCname();

                if (name != null)
                    return name;
                name = getPasscode();
            }
            return name;
        }
    }

    public String getMatchId() {
        return this.matchId;
    }

    public void setMatchId(String m) {
        this.matchId = m;
    }

    public String getPairingStatus() {
        return this.pairingStatus;
    }

    public void setLastSendDate(String t) {
        this.lastSendDate = t;
    }

    public void setLastNotificationDate(String t) {
        this.lastNotificationDate = t;
    }

    public void setGeneralInfo(String s) {
        this.generalInfoPrivate = AppUtils.encryptAes(s);
    }

    public void setPairingStatus(String status) {
        this.pairingStatus = status;
    }

    public String getPasscode() {
        return this.passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRemoteDeviceId() {
        return this.remoteDeviceId;
    }

    public void setRemoteDeviceId(String id) {
        this.remoteDeviceId = id;
    }

    public String getCname() {
        return this.cname;
    }

    public void setCname(String c) {
        this.cname = c;
    }

    public void setDeviceCapabilityJson(String djson) {
        // A null argument is ignored and keeps the previous capability. Any parse error clears
        // both the JSON and the parsed value, so getDeviceCapability then returns null.
        if (djson == null)
            return;
        try {
            this.deviceCapabilityJson = djson;
            JSONObject jsonObject = new JSONObject(this.deviceCapabilityJson);
            this.deviceCapability = RecordParser.parseDevice(jsonObject);
        } catch (Exception ex) {
            this.deviceCapabilityJson = null;
            this.deviceCapability = null;
        }
    }

    /**
     * A null idpw or a missing device gives false; otherwise this returns the result of
     * matchesAppDeviceCap.
     */
    public boolean isDeviceKnown(String idpw) {
        if (idpw == null) {
            return false;
        }
        if (this.dlnaDevice == null) {
            return false;
        }

        return this.dlnaDevice.matchesAppDeviceCap(idpw);
    }

    /**
     * A device counts as present when its description gives either of the two version values.
     */
    public boolean hasDevice() {
        if (this.dlnaDevice != null) {
            if (this.dlnaDevice.getAppVersion() != null) {
                return true;
            }
            if (this.dlnaDevice.getMojVersion() != null) {
                return true;
            }
        }
        return false;
    }

    public boolean saveToPreferences(SharedPreferences prefs) {
        // All keys go through one editor and commit(), which writes synchronously and returns
        // whether the write succeeded; pairingType must be set, since it picks the branch.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_PAIRING_TYPE", this.pairingType);

        //******************************************
        // If Pairing Type is Home
        if (this.pairingType.equals("0")) {
            // A home pairing saves the description together with the home-only quality, expiry,
            // privacy and note fields.
            editor.putString("KEY_UUID", this.dlnaDevice.getUdn());
            editor.putString("KEY_DDD", this.dlnaDevice.getXmlDocument());
            editor.putString("KEY_ENC_QUALITY_HOME", encQualityHome);
            editor.putString("KEY_ENC_QUALITY_INET", encQualityInet);
            editor.putString("KEY_DTCP_EXPIRE_DATE", dtcpExpireDate);
            editor.putString("KEY_LAST_PAIRING_DATE", lastPairingDate);
            editor.putString("KEY_MATCHID", matchId);
            editor.putBoolean("KEY_SETTING_TO_PRIVATE_MODE", privateMode);
            editor.putString("KEY_GENERAL_INFO_PRIVATE", generalInfoPrivate);
            editor.putBoolean("KEY_PLAYBACK_SPEED_NOTES_CHECK", playbackSpeedNotesChecked);
        }
        //******************************************
        // If Pairing Type is Remote
        else {

            // Check the Device UUID not null
            if (this.dlnaDevice.getUdn() != null) {
                // Save to shared preference Device UUID
                editor.putString("KEY_UUID", this.dlnaDevice.getUdn());
                // Save to shared preference UPnP XML Document
                editor.putString("KEY_DDD", this.dlnaDevice.getXmlDocument());
            }

            // A remote pairing saves the description only when it has a UDN, plus its status,
            // passcode and names; the home-only keys are not written in this branch.
            editor.putString("KEY_PAIRING_STATUS", pairingStatus);
            editor.putString("KEY_PASSCODE", passcode);
            editor.putString("KEY_NICKNAME", nickname);
            editor.putString("KEY_REMOTE_DEVICEID", remoteDeviceId);
            editor.putString("KEY_CNAME", cname);
            editor.putString("KEY_MATCHID", matchId);
        }

        // The fields from here on are saved for both pairing types.
        editor.putInt("KEY_LAST_TAKEOUT_QUALITY_ID", lastTakeoutQualityId);
        if (this.rsvInfo != null) {
            editor.putString("KEY_LAST_RSV_DISK_LABEL", this.rsvInfo.name);
            editor.putString("KEY_LAST_RSV_REC_MODE", this.rsvInfo.value);
            editor.putInt("KEY_LAST_RSV_TAKEOUT_QUALITY_ID", this.rsvInfo.order);
        }
        editor.putInt("KEY_LAST_DUBBING_DEVICE_TYPE", this.lastDubbingDeviceType);
        editor.putBoolean("KEY_IS_ENCRYPTION_DATA", this.encryptionData);
        editor.putString("KEY_DEVICE_CAPABILITY", this.deviceCapabilityJson);
        editor.putString("KEY_LAST_SEND_DATE", lastSendDate);
        editor.putString("KEY_LAST_NOTIFICATION_OF_NEW_PHOTOS_DATE", lastNotificationDate);

        return editor.commit();
    }

    public void setPrivateMode(boolean privateMode) {
        this.privateMode = privateMode;
    }

    /**
     * Returns false for null prefs or prefs that hold no pairing type. The order matters:
     * pairingType picks the branch, and the remote fields must be read before isPairingPending and
     * getDisplayName use them.
     */
    public boolean loadFromPreferences(SharedPreferences prefs) {
        if (prefs == null) {
            return false;
        }

        String ddd;
        // The description defaults to an empty string when the key is absent.
        ddd = prefs.getString("KEY_DDD", "");
        this.encQualityHome = prefs.getString("KEY_ENC_QUALITY_HOME", null);
        this.encQualityInet = prefs.getString("KEY_ENC_QUALITY_INET", null);
        this.dtcpExpireDate = prefs.getString("KEY_DTCP_EXPIRE_DATE", null);
        this.lastPairingDate = prefs.getString("KEY_LAST_PAIRING_DATE", null);
        this.pairingType = prefs.getString("KEY_PAIRING_TYPE", null);
        this.matchId = prefs.getString("KEY_MATCHID", null);

        this.lastTakeoutQualityId = prefs.getInt("KEY_LAST_TAKEOUT_QUALITY_ID", -1);
        if (this.rsvInfo != null) {
            this.rsvInfo.name = prefs.getString("KEY_LAST_RSV_DISK_LABEL", null);
            this.rsvInfo.value = prefs.getString("KEY_LAST_RSV_REC_MODE", null);
            this.rsvInfo.order = prefs.getInt("KEY_LAST_RSV_TAKEOUT_QUALITY_ID", -1);
        }
        this.lastDubbingDeviceType = prefs.getInt("KEY_LAST_DUBBING_DEVICE_TYPE", -1);
        this.encryptionData = prefs.getBoolean("KEY_IS_ENCRYPTION_DATA", true);
        lastSendDate = prefs.getString("KEY_LAST_SEND_DATE", null);
        lastNotificationDate = prefs.getString("KEY_LAST_NOTIFICATION_OF_NEW_PHOTOS_DATE", null);
        privateMode = prefs.getBoolean("KEY_SETTING_TO_PRIVATE_MODE", false);
        generalInfoPrivate = prefs.getString("KEY_GENERAL_INFO_PRIVATE", null);
        playbackSpeedNotesChecked = prefs.getBoolean("KEY_PLAYBACK_SPEED_NOTES_CHECK", false);
        // A missing capability key gives null, which leaves any capability parsed earlier in
        // place.
        this.setDeviceCapabilityJson(
                prefs.getString("KEY_DEVICE_CAPABILITY", null));
        // The common fields above stay loaded even when this returns false.
        if (this.pairingType == null) {
            return false;
        }


        //******************************************
        // If Pairing Type is Remote
        if (this.pairingType.equals("1")) {
            this.pairingStatus = prefs.getString("KEY_PAIRING_STATUS", null);
            this.passcode = prefs.getString("KEY_PASSCODE", null);
            this.nickname = prefs.getString("KEY_NICKNAME", null);
            this.remoteDeviceId = prefs.getString("KEY_REMOTE_DEVICEID", null);
            this.cname = prefs.getString("KEY_CNAME", null);

            // Only a waiting remote pairing restores the description; it then takes the remote
            // device id and the display name worked out from nickname, cname or passcode.
            if (this.isPairingPending() && (ddd != null)) {
                this.dlnaDevice.parseDescription(ddd);
                this.dlnaDevice.setDeviceId(this.remoteDeviceId);
                this.dlnaDevice.setFriendlyName(this.getDisplayName());
            }
        }
        //******************************************
        // If Pairing Type is Home
        else {
            // A home pairing always parses the description and then fills any missing quality with
            // the device default, so the quality getters find a stored value.
            this.dlnaDevice.parseDescription(ddd);
            if (this.encQualityHome == null)
                this.encQualityHome = this.dlnaDevice.getDefaultEncQualityHome();
            if (this.encQualityInet == null)
                this.encQualityInet = this.dlnaDevice.getDefaultEncQualityInet();

        }

        return true;
    }

    public boolean clearPreferences(SharedPreferences prefs) {
        // Removes every key that either branch of saveToPreferences writes, all in one commit.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("KEY_UUID");
        editor.remove("KEY_DDD");
        editor.remove("KEY_ENC_QUALITY_HOME");
        editor.remove("KEY_ENC_QUALITY_INET");
        editor.remove("KEY_DTCP_EXPIRE_DATE");
        editor.remove("KEY_LAST_PAIRING_DATE");
        editor.remove("KEY_PAIRING_TYPE");
        editor.remove("KEY_PAIRING_STATUS");
        editor.remove("KEY_PASSCODE");
        editor.remove("KEY_NICKNAME");
        editor.remove("KEY_REMOTE_DEVICEID");
        editor.remove("KEY_CNAME");
        editor.remove("KEY_MATCHID");

        editor.remove("KEY_LAST_TAKEOUT_QUALITY_ID");
        editor.remove("KEY_LAST_RSV_DISK_LABEL");
        editor.remove("KEY_LAST_RSV_REC_MODE");
        editor.remove("KEY_LAST_RSV_TAKEOUT_QUALITY_ID");
        editor.remove("KEY_LAST_DUBBING_DEVICE_TYPE");
        editor.remove("KEY_IS_ENCRYPTION_DATA");
        editor.remove("KEY_DEVICE_CAPABILITY");
        editor.remove("KEY_LAST_SEND_DATE");
        editor.remove("KEY_LAST_NOTIFICATION_OF_NEW_PHOTOS_DATE");
        editor.remove("KEY_SETTING_TO_PRIVATE_MODE");
        editor.remove("KEY_GENERAL_INFO_PRIVATE");
        editor.remove("KEY_PLAYBACK_SPEED_NOTES_CHECK");

        return editor.commit();
    }

    /**
     * Choose recommended encode quality with HOME or default.
     *
     * @param {String} quality   Recommended encode quality with Home
     * @return {String} Encode quality, recommended or default
     */
    public String chooseEncQualityHome(String quality) {
        // Unlike setEncQualityHome, an unknown or null quality is not ignored: the device default
        // becomes both the stored and the returned value.
        boolean found = false;
        List<KeyValue> recoList = this.dlnaDevice.parseEncQualityHomeList();
        int rl = recoList.size();
        for (int i = 0; i < rl; i++) {
            KeyValue kv = recoList.get(i);
            String code = kv.getKey();
            if (code.equals(quality)) {
                this.encQualityHome = quality;
                found = true;
                break;
            }
        }

        if (!found)
            this.encQualityHome = this.dlnaDevice.getDefaultEncQualityHome();
        return this.encQualityHome;
    }

    /**
     * Choose recommended encode quality with INTERNET or default.
     *
     * @param {String} quality   Recommended encode quality with Internet
     * @return {String} Encode quality, recommended or default
     */
    public String chooseEncQualityInet(String quality) {
        boolean found = false;
        // Same choice as chooseEncQualityHome, made against the internet list and default.
        List<KeyValue> recoList = this.dlnaDevice.parseEncQualityInetList();
        int rl = recoList.size();
        for (int i = 0; i < rl; i++) {
            KeyValue kv = recoList.get(i);
            String code = kv.getKey();
            if (code.equals(quality)) {
                this.encQualityInet = quality;
                found = true;
                break;
            }
        }

        if (!found)
            this.encQualityInet = this.dlnaDevice.getDefaultEncQualityInet();
        return this.encQualityInet;
    }

    // The pairing screens name the same state as approval, expiry, remote id and remote type.

    /** Pairing status: "0" approved, "1" waiting, "2" rejected, "3" timed out, "4" removed. */
    public String getApprovalState() {
        return getPairingStatus();
    }

    public void setApprovalState(String state) {
        setPairingStatus(state);
    }

    public boolean isApproved() {
        return isPaired();
    }

    public boolean isApprovalWaiting() {
        return isPairingPending();
    }

    public boolean isApprovalRejected() {
        return isPairingRejected();
    }

    public boolean isApprovalTimedOut() {
        return isPairingCancelled();
    }

    /** A home pairing that is cut loses its approval ("4", removed). */
    public void setPaired(boolean paired) {
        // true stores "0", which isPaired, isApproved and a remote isUsable then accept; "4"
        // matches none of the status checks.
        setPairingStatus(paired ? "0" : "4");
    }

    /** "0" home pairing, "1" remote pairing. */
    public String getRemoteType() {
        return getPairingType();
    }

    public void setRemoteType(String type) {
        setPairingType(type);
    }

    public boolean isLocalDevice() {
        // Checks pairingType for null first, so it gives false, not an exception, before any type
        // is set.
        return pairingType != null && isHomePairing();
    }

    public boolean isRemoteDevice() {
        return pairingType != null && isRemotePairing();
    }

    public String getExpireDate() {
        return getDtcpExpireDate();
    }

    public void setExpireDate(String date) {
        setDtcpExpireDate(date);
    }

    public String getRemoteId() {
        return getRemoteDeviceId();
    }

    public void setRemoteId(String id) {
        setRemoteDeviceId(id);
    }

    public void setPairingKey(String key) {
        setPasscode(key);
    }

    public String getAccountName() {
        return getCname();
    }

    public void setAccountName(String name) {
        setCname(name);
    }

    /** The UDN of the recorder that a remote pairing was approved on. */
    public String getPairedUdn() {
        return getMatchId();
    }

    public void setPairedUdn(String udn) {
        setMatchId(udn);
    }

    /** The pairing day is kept as yyyyMMdd, the first eight digits of the stamp. */
    public void setRegisterDate(String stamp) {
        // Example: a 14-character stamp keeps its first 8 characters, while null or a stamp
        // shorter than 8 is stored unchanged.
        setLastPairingDate(stamp == null || stamp.length() < 8 ? stamp : stamp.substring(0, 8));
    }

    /** Marks the device as used today, which moves it up in the recent-first device order. */
    public void touchLastUsed() {
        // Uses AppUtils.getTodayDate, while getDtcpStatus reads today in the Tokyo time zone.
        setLastPairingDate(AppUtils.getTodayDate());
    }

    /** The encoding quality that thumbnail and stream addresses of this device are built for. */
    public String getDescription() {
        // Reading it may replace the stored home quality with the device default, as
        // getEncQualityHome does.
        return getEncQualityHome();
    }

    public String getUdn() {
        return this.dlnaDevice.getUdn();
    }

    /** Key under which downloads, caches and settings of this device are kept. */
    public String getDeviceKey() {
        // Null for an approved remote pairing, as getDeviceIdentifier gives.
        return getDeviceIdentifier();
    }

    public String getDownloadKey() {
        // Same SHA-1 value as getCacheId, so downloads and caches share one key for a device.
        return getSanitizedName();
    }

    public String getCacheId() {
        return getSanitizedName();
    }

    public String getModelVersion() {
        return getDeviceIdentifier();
    }

    public ServiceConfig getServiceConfig() {
        return getDeviceCapability();
    }

    public Tag getTag() {
        return getRsvInfo();
    }

    public int getRecordDeviceType() {
        return getLastDubbingDeviceType();
    }

    public boolean isConnected() {
        return isDlnaReady();
    }

    public boolean isRegistered() {
        // A null pairing type gives false; otherwise the result is exactly that of isUsable.
        return pairingType != null && isUsable();
    }

    public boolean isRemoteAccessible() {
        return isRegistered();
    }

    public boolean isCopySupported() {
        return isDlnaCopyable();
    }

    public boolean isCastAvailable() {
        return this.dlnaDevice.isCastSupported();
    }

    /** Private contents are unlocked for this app while private mode is on. */
    public boolean isUnlockEnabled() {
        return isPrivateMode();
    }

    public boolean supportsHddRemain() {
        // Each of these capability checks passes a plain name to the device description and does
        // not check it for null.
        return this.dlnaDevice.hasCapability("HDD_REMAIN");
    }

    public boolean needsSilentMode() {
        return this.dlnaDevice.hasCapability("SILENT_MODE");
    }

    public boolean isRotateImportSupported() {
        return this.dlnaDevice.hasCapability("ROTATE_IMPORT");
    }

    /** Reads the stored capability of the device again. */
    public void refreshState() {
        // Parses the stored JSON again; when that JSON is null nothing changes, and a parse
        // failure clears the capability.
        setDeviceCapabilityJson(this.deviceCapabilityJson);
    }

    /**
     * Set only through setModelName and setModelNumber, and never saved to or loaded from the
     * preferences.
     */
    private String modelName = null;
    private String modelNumber = null;

    public String getDeviceId() {
        return getDeviceIdentifier();
    }

    /** A remote pairing that is not approved (any more) has to be paired again before use. */
    public boolean isReconnectRequired() {
        // True for a remote pairing whose status is anything but "0", including a waiting or null
        // status.
        return isRemoteDevice() && !isPaired();
    }

    /** The recorder serves the programme guide. */
    public boolean isEpgEnabled() {
        ServiceConfig config = getDeviceCapability();
        // False when no capability has been parsed.
        return config != null && config.isEnabled();
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String name) {
        this.modelName = name;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String number) {
        this.modelNumber = number;
    }
}
