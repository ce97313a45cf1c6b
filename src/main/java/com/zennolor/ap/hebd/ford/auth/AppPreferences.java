/*
 * Keeps the app's settings and session state in Android SharedPreferences files. Most values live
 * in the private "AppPrefs" file, the Ktn values in a separate "KTNPrefs" file, and
 * removeDeviceSettings empties a per-device file. Each accessor fetches its file, reads with a
 * fallback default, and writes through a new editor that commits synchronously. Some values are
 * transformed on the way in or out: saveCredentials and the CP getters pass through ObjectCopier,
 * saveMemberKbn derives a routing flag from the member code, and string lists are stored as JSON
 * array text. Two function numbers are held in static fields until saveLastFunctions commits them,
 * so that call must follow the setters for them to reach storage.
 */
package com.zennolor.ap.hebd.ford.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.ui.utility.ObjectCopier;

import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/**
 * Every member is static. Apart from lastFunction and lastSubFunction, all state lives in
 * preference files, so a value one component commits is visible to the next reader.
 */
public class AppPreferences {
    /**
     * Both flags are public and not final. The push getters read FLAG_ON at call time as their
     * fallback, so reassigning it changes what an unset push setting returns.
     */
    public static String FLAG_ON = "1";
    public static String FLAG_OFF = "0";

    /**
     * clearDeviceIdOpened appends a device id to this prefix to build the key; for example, id
     * "AB12" gives the key "DEVICEID16_OPENED_AB12".
     */
    private static final String DEVICEID16_OPENED_KEY_PREFIX = "DEVICEID16_OPENED_";
    /**
     * Only saveMemberKbn writes this flag, deriving it in the same commit that stores MEM_KBN.
     * isRoutingMember reads it, and clearMemberInfo removes it together with MEM_KBN.
     */
    private static final String ROUTING_MEM = "ROUTING_MEM";

    /**
     * Both user-type flags read as false when absent. clearLoginSession removes them along with
     * the credentials, and each also has its own clear method.
     */
    private static final String PREMIUM_USER = "PREMIUM_USER";
    private static final String TRIAL_USER = "TRIAL_USER";
    /**
     * Both device ids are stored as plain strings with a null fallback, exactly as the caller
     * passes them in.
     */
    private static final String ENC_DEVICE_ID = "ENC_DEVICE_ID";
    private static final String DISP_DEVICE_ID = "DISP_DEVICE_ID";

    /**
     * Each EPG getter supplies its own default for a missing key: text size "MEDIUM", tuner type
     * "OTD", touch play false, ad display true, sub-channel display false, auto reserve true.
     */
    private static final String EPG_TEXT_SIZE = "EPG_TEXT_SIZE";
    private static final String EPG_TOUCH_PLAY = "EPG_TOUCH_PLAY";
    private static final String EPG_AD_DISP = "EPG_AD_DISP";
    private static final String EPG_TUNER_TYPE = "EPG_TUNER_TYPE";
    private static final String EPG_SUBCH_DISP = "EPG_SUBCH_DISP";
    private static final String AUTO_RESERVE_CONTENTS = "AUTO_RESERVE_CONTENTS";

    /**
     * Both genre values are ints that read as 0 until they are set.
     */
    private static final String ARTICLE_GENRE = "ARTICLE_GENRE";
    private static final String RESERVE_GENRE = "RESERVE_GENRE";

    /**
     * AUTO_SAVE_CHANNEL reads false when absent, and FILTER_TYPE reads 3.
     */
    private static final String AUTO_SAVE_CHANNEL = "AUTO_SAVE_CHANNEL";
    private static final String FILTER_TYPE = "FILTER_TYPE";

    /**
     * Boolean that reads false until setNewInfoExists stores a value.
     */
    private static final String NEW_INFO_EXISTS = "NEW_INFO_EXISTS";

    /**
     * Returns whatever setUuid last stored, or null before that; no id is generated here.
     */
    public static String getUuid() {
        // Within one process the platform hands back the same SharedPreferences object for a given
        // name, so fetching "AppPrefs" again in every accessor reads one shared in-memory copy.
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // Both branches yield null when nothing is stored, so a caller cannot tell a missing file
        // from a missing key.
        if (sp != null) {
            return sp.getString("UUID", null);
        }
        return null;
    }

    /**
     * Passing null removes the key, because an editor's putString with a null value acts as
     * remove; getUuid then returns null again.
     */
    public static void setUuid(String uuid) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;

        // commit writes to disk synchronously and blocks the calling thread until the write ends.
        // Its boolean result is dropped here, as it is in every setter in this class.
        sp.edit().putString("UUID", uuid).commit();
    }

    /**
     * Reads the flag that setPhotoConnectCautionSkip writes; it stays false until that setter
     * stores true.
     */
    public static boolean isPhotoConnectCautionSkipped() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("PHOTO_CONNECT_CAUTION_SKIP", false);
        }
        return false;
    }

    /**
     * Reads the flag that setPhotoPrivateDescriptionSkip writes, with false as the fallback.
     */
    public static boolean isPhotoPrivateDescriptionSkipped() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("PHOTO_PRIVATE_DESCRIPTION_SKIP", false);
        }
        return false;
    }


    /**
     * Parses the JSON array text stored under tag into a list of strings. The fifth parameter,
     * despite its name, is the fallback given to getString, so when the tag is absent that text is
     * parsed instead. For example, passing "[\"a\"]" yields a list holding "a", while passing
     * null, as loadSearchWordList does, yields null.
     */
    public static ArrayList<String> loadStringList(Context context, String prefsName, int mode, String tag, String key) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, mode);
            String json = prefs.getString(tag, key);
            // A null result here means the tag is absent and the fallback was null. This differs
            // from a saved empty list, whose stored "[]" parses to an empty ArrayList.
            if (json == null) {
                return null;
            }
            // Malformed text makes the JSONArray constructor throw a JSONException, which the
            // catch below turns into null.
            JSONArray arr = new JSONArray(json);
            ArrayList<String> res = new ArrayList<>();
            // Elements are copied in array order, so the list comes back in the order
            // saveStringList wrote it.
            for (int i = 0; i < arr.length(); i++) {
                res.add(arr.getString(i));
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the list, in order, as JSON array text under tag. It returns true when no exception
     * is thrown and false otherwise; for example, a null list throws on size() and yields false.
     * The commit's own success flag does not affect the return value.
     */
    public static boolean saveStringList(Context context, String prefsName, int mode, String tag, ArrayList<String> talents) {
        try {
            // An empty list is stored as "[]", which loadStringList reads back as an empty list
            // rather than null.
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < talents.size(); i++) {
                jsonArray.put(talents.get(i));
            }
            SharedPreferences prefs = context.getSharedPreferences(prefsName, mode);
            SharedPreferences.Editor editor = prefs.edit();
            // Only the tag's entry is replaced; other keys in the same file keep their values.
            editor.putString(tag, jsonArray.toString())
                    .commit();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Reads false until setNewInfoExists stores a value.
     */
    public static boolean isNewInfoExists() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean(NEW_INFO_EXISTS, false);
        }
        return false;
    }

    /**
     * Stores the flag, skipping the write when no preferences object is available.
     */
    public static void setNewInfoExists(boolean isExists) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putBoolean(NEW_INFO_EXISTS, isExists).commit();
        }
    }

    /**
     * Both fallbacks are true, so an untouched install reads the same as the state
     * clearLoginSession leaves behind through setLoginType(true).
     */
    public static boolean isLoginType() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("LOGINTYPE", true);
        }
        return true;
    }

    /**
     * Returns the string setEncDeviceId stored, or null.
     */
    public static String getEncDeviceId() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString(ENC_DEVICE_ID, null);
        }
        return null;
    }

    /**
     * Stores the value unchanged; a null value removes the key.
     */
    public static void setEncDeviceId(String encDeviceId) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;

        sp.edit().putString(ENC_DEVICE_ID, encDeviceId).commit();
    }

    /**
     * Returns the string setDispDeviceId stored, or null.
     */
    public static String getDispDeviceId() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString(DISP_DEVICE_ID, null);
        }
        return null;
    }

    /**
     * Stores the value unchanged; a null value removes the key.
     */
    public static void setDispDeviceId(String dispDeviceId) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;

        sp.edit().putString(DISP_DEVICE_ID, dispDeviceId).commit();
    }

    /**
     * Removes one per-device key built from the prefix and the id. A null id concatenates to the
     * key "DEVICEID16_OPENED_null", so that literal key is the one removed.
     */
    public static void clearDeviceIdOpened(String deviceId) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;

        sp.edit().remove(DEVICEID16_OPENED_KEY_PREFIX + deviceId).commit();
    }

    /**
     * Reads the CP_UN value that saveCredentials wrote and passes it, which may be null, to
     * ObjectCopier.decryptAes. What comes back for a missing key depends on that method, and
     * isLoggedIn relies on this result.
     */
    public static String getCpUsername() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return ObjectCopier.decryptAes(sp.getString("CP_UN", null));

        }
        return null;
    }

    /**
     * Reads CP_PW in the same way as the username and passes it to ObjectCopier.decryptAes.
     */
    public static String getCpPassword() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return ObjectCopier.decryptAes(sp.getString("CP_PW", null));
        }
        return null;
    }

    /**
     * saveOneTimeKey writes this key together with OTK_EXPIRED. clearOneTimeKey removes only this
     * key and leaves the expiry behind, whereas clearLoginSession removes both.
     */
    public static String getOneTimeKey() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("ONETIME_KEY", null);
        }
        return null;
    }

    /**
     * Removes ONETIME_KEY only. A later getOneTimeKey returns null while getOneTimeKeyExpired can
     * still return the old expiry.
     */
    public static void clearOneTimeKey() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().remove("ONETIME_KEY").commit();
    }

    /**
     * Returns the expiry text exactly as saveOneTimeKey stored it; nothing here parses it or
     * compares it with the clock.
     */
    public static String getOneTimeKeyExpired() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("OTK_EXPIRED", null);
        }
        return null;
    }

    /**
     * KEY_EPG_APPEAL_CHECK is separate from KEY_EPG_APPEAL_SHOWN, which isEpgAppealShown reads, so
     * setting one has no effect on the other.
     */
    public static void setEpgAppealCheck(boolean check) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putBoolean("KEY_EPG_APPEAL_CHECK", check).commit();
        }
    }

    /**
     * Reads the value setEpgAppealCheck stored, with false as the fallback.
     */
    public static boolean isEpgAppealCheck() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("KEY_EPG_APPEAL_CHECK", false);
        }
        return false;
    }


    /**
     * Written under KEY_START_CAST_CHECK, which isStartCastCheck reads back with false as the
     * fallback.
     */
    public static void setKeyStartCastCheck(boolean check) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putBoolean("KEY_START_CAST_CHECK", check).commit();
        }
    }

    public static boolean isStartCastCheck() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("KEY_START_CAST_CHECK", false);
        }
        return false;
    }

    /**
     * The key and its expiry go out in two separate commits, so the key reaches storage before the
     * expiry. A null inExpired removes OTK_EXPIRED rather than storing null.
     */
    public static void saveOneTimeKey(String inKey, String inExpired) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putString("ONETIME_KEY", inKey).commit();
        sp.edit().putString("OTK_EXPIRED", inExpired).commit();
    }

    /**
     * Reads false both when the key is absent and after clearPremiumUser or clearLoginSession has
     * removed it.
     */
    public static boolean isPremiumUser() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean(PREMIUM_USER, false);
        }
        return false;
    }

    /**
     * Stores an explicit true or false; clearPremiumUser removes the key instead.
     */
    public static void setPremiumUser(boolean isPremium) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putBoolean(PREMIUM_USER, isPremium).commit();
    }

    /**
     * After removal, isPremiumUser falls back to false, the same value setPremiumUser(false) would
     * give.
     */
    public static void clearPremiumUser() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().remove(PREMIUM_USER).commit();
    }

    /**
     * Reads false when the key is absent, as does isPremiumUser.
     */
    public static boolean isTrialUser() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean(TRIAL_USER, false);
        }
        return false;
    }

    /**
     * Stores an explicit value; clearTrialUser removes the key instead.
     */
    public static void setTrialUser(boolean isTrial) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putBoolean(TRIAL_USER, isTrial).commit();
    }

    /**
     * After removal, isTrialUser falls back to false.
     */
    public static void clearTrialUser() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().remove(TRIAL_USER).commit();
    }


    /**
     * Returns "" in three cases: no preferences object, a key that was never set, or a key removed
     * by clearMemberInfo or by saveMemberKbn(null).
     */
    public static String getMemberKbn() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return "";

        return sp.getString("MEM_KBN", "");
    }

    /**
     * Returns the flag saveMemberKbn derived and stored, without checking MEM_KBN again, so the
     * two stay consistent only while saveMemberKbn is the sole writer of both.
     */
    public static boolean isRoutingMember() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return false;

        return sp.getBoolean(ROUTING_MEM, false);
    }

    /**
     * Stores the member code and whether it falls in the routing set, in one editor and one
     * commit, so the two keys change together. For example, "11" stores routing true, "3" stores
     * false, and null removes MEM_KBN (putString with null acts as remove) while storing false.
     */
    public static void saveMemberKbn(String kbn) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;

        /* ルーティングメンバーの判定 */
        boolean routingMember = false;
        // A switch on a null String throws NullPointerException, so this guard is required; null
        // and "" both skip the switch and keep false.
        if (kbn != null && !kbn.isEmpty()) {
            // A String switch matches exact text, so "2" is a routing code while "02" and " 2"
            // fall to the default branch and give false.
            switch (kbn) {
                // ルーティングメンバーとなる区分
                case "2":
                case "4":
                case "5":
                case "7":
                case "8":
                case "11":
                case "12":
                case "16":
                    routingMember = true;
                    break;
                default:
                    routingMember = false;
                    break;
            }
        }

        // ユーザのメンバー区分とルーティングメンバーの判定結果を保存
        sp.edit().putString("MEM_KBN", kbn).putBoolean(ROUTING_MEM, routingMember).commit();
    }

    /**
     * Removes both member keys in one commit. Afterwards getMemberKbn returns "" and
     * isRoutingMember returns false.
     */
    public static void clearMemberInfo() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().remove("MEM_KBN").remove(ROUTING_MEM).commit();
    }

    /**
     * Falls back to "OTD" for a missing key but to null when no preferences object exists, so the
     * two fallbacks differ. setEpgTunerType(null) removes the key, and this getter then returns
     * "OTD".
     */
    public static String getEpgTunerType() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString(EPG_TUNER_TYPE, "OTD");
        }
        return null;
    }

    /**
     * The string is stored unvalidated; any value round-trips through getEpgTunerType.
     */
    public static void setEpgTunerType(String inEpgTunerType) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putString(EPG_TUNER_TYPE, inEpgTunerType).commit();
    }

    /**
     * Both branches return "MEDIUM" when nothing is stored.
     */
    public static String getEpgTextSize() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString(EPG_TEXT_SIZE, "MEDIUM");
        }
        return "MEDIUM";
    }

    /**
     * Stores the size text unvalidated; null removes the key and the getter then returns "MEDIUM".
     */
    public static void setEpgTextSize(String inEpgTextSize) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putString(EPG_TEXT_SIZE, inEpgTextSize).commit();
    }

    /**
     * Reads false until setEpgTouchPlay stores a value.
     */
    public static boolean isEpgTouchPlay() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean(EPG_TOUCH_PLAY, false);
        }
        return false;
    }

    public static void setEpgTouchPlay(boolean inEpgTouchPlay) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putBoolean(EPG_TOUCH_PLAY, inEpgTouchPlay).commit();
    }

    /**
     * Defaults to true, so the ad display reads as on until setEpgAdDisplay(false) is stored.
     */
    public static boolean isEpgAdDisplay() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean(EPG_AD_DISP, true);
        }
        return true;
    }

    public static void setEpgAdDisplay(boolean inEpgAdDisplay) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putBoolean(EPG_AD_DISP, inEpgAdDisplay).commit();
    }

    /**
     * Reads 0 until setArticleGenre stores a value.
     */
    public static int getArticleGenre() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt(ARTICLE_GENRE, 0);
        }
        return 0;
    }

    public static void setArticleGenre(int inArticleGenre) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putInt(ARTICLE_GENRE, inArticleGenre).commit();
        }
    }

    /**
     * Reads 0 until setReserveGenre stores a value.
     */
    public static int getReserveGenre() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt(RESERVE_GENRE, 0);
        }
        return 0;
    }

    public static void setReserveGenre(int inReserveGenre) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putInt(RESERVE_GENRE, inReserveGenre).commit();
        }
    }

    /**
     * Reads false until setEpgSubchDisplay stores a value.
     */
    public static boolean isEpgSubchDisplay() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean(EPG_SUBCH_DISP, false);
        }
        return false;
    }

    public static void setEpgSubchDisplay(boolean inEpgSubchDisplay) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putBoolean(EPG_SUBCH_DISP, inEpgSubchDisplay).commit();
    }

    /**
     * Defaults to true in both branches, unlike most boolean settings here.
     */
    public static boolean isAutoReserveContents() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean(AUTO_RESERVE_CONTENTS, true);
        }
        return true;
    }

    public static void setAutoReserveContents(boolean inAutoReserveContents) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putBoolean(AUTO_RESERVE_CONTENTS, inAutoReserveContents).commit();
    }

    /**
     * Reads false until setAutoSaveChannel stores a value.
     */
    public static boolean isAutoSaveChannel() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean(AUTO_SAVE_CHANNEL, false);
        }
        return false;
    }

    public static void setAutoSaveChannel(boolean autoSaveChannel) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putBoolean(AUTO_SAVE_CHANNEL, autoSaveChannel).commit();
    }

    /**
     * The fallback is 3 in both branches, so an unset filter type reads as 3, not 0.
     */
    public static int getFilterType() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt(FILTER_TYPE, 3);
        }
        return 3;
    }

    public static void setFilterType(int in_filter_type) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putInt(FILTER_TYPE, in_filter_type).commit();
        }
    }

    /**
     * Falls back to "STANDARD" in both branches; getDownloadQuality follows the same pattern under
     * its own key.
     */
    public static String getAudioPlayQuality() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("AUDIO_PLAY_QUALITY", "STANDARD");
        }
        return "STANDARD";
    }

    public static void setAudioPlayQuality(String audio_play_quality) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putString("AUDIO_PLAY_QUALITY", audio_play_quality).commit();
    }

    public static String getDownloadQuality() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("DOWNLOAD_QUALITY", "STANDARD");
        }
        return "STANDARD";
    }

    public static void setDownloadQuality(String download_quality) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putString("DOWNLOAD_QUALITY", download_quality).commit();
    }

    /**
     * Reads 0 until setAudioRepeat stores a value.
     */
    public static int getAudioRepeat() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("AUDIO_REPEAT", 0);
        }
        return 0;
    }

    public static void setAudioRepeat(int audio_repeat) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putInt("AUDIO_REPEAT", audio_repeat).commit();
    }

    /**
     * Reads false until setAudioShuffle stores a value.
     */
    public static boolean isAudioShuffle() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("AUDIO_SHUFFLE", false);
        }
        return false;
    }

    public static void setAudioShuffle(boolean audio_shuffle) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putBoolean("AUDIO_SHUFFLE", audio_shuffle).commit();
    }

    /**
     * A missing key reads as false, but a missing preferences object returns true, so the two
     * fallbacks differ. The four mobile getters that follow use the same pair.
     */
    public static boolean isAudioStreamingMobile() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("AUDIO_STREAMING_MOBILE", false);
        }
        return true;
    }

    /**
     * Stores the flag, skipping the write when no preferences object is available.
     */
    public static void setAudioStreamingMobile(boolean audio_streaming_mobile) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putBoolean("AUDIO_STREAMING_MOBILE", audio_streaming_mobile).commit();
    }

    public static boolean isAudioDownloadMobile() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("AUDIO_DOWNLOAD_MOBILE", false);
        }
        return true;
    }

    public static void setAudioDownloadMobile(boolean audio_download_mobile) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putBoolean("AUDIO_DOWNLOAD_MOBILE", audio_download_mobile).commit();
    }

    public static boolean isVideoStreamingMobile() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("VIDEO_STREAMING_MOBILE", false);
        }
        return true;
    }

    public static void setVideoStreamingMobile(boolean video_streaming_mobile) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putBoolean("VIDEO_STREAMING_MOBILE", video_streaming_mobile).commit();
    }

    public static boolean isVideoDownloadMobile() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("VIDEO_DOWNLOAD_MOBILE", false);
        }
        return true;
    }

    public static void setVideoDownloadMobile(boolean video_download_mobile) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putBoolean("VIDEO_DOWNLOAD_MOBILE", video_download_mobile).commit();
    }

    public static boolean isVideoShareMobile() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("VIDEO_SHARE_MOBILE", false);
        }
        return true;
    }

    public static void setVideoShareMobile(boolean video_share_mobile) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putBoolean("VIDEO_SHARE_MOBILE", video_share_mobile).commit();
    }

    /**
     * Each recommend value has its own key. The string getters fall back to "OTD" or
     * "RECORDED_ALL" for a missing key but to null without a preferences object, while the index
     * getters fall back to 0 in both cases.
     */
    public static int getRecommendTab() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("RECOMMEND_TAB", 0);
        }
        return 0;
    }

    public static void setRecommendTab(int recommend_tab) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putInt("RECOMMEND_TAB", recommend_tab).commit();
        }
    }

    /**
     * Returns the stored group string, or null before any value is set.
     */
    public static String getRecommendAttentionGroup() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("RECOMMEND_ATTENTION_GROUP", null);
        }
        return null;
    }

    public static void setRecommendAttentionGroup(String recommend_attention_group) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putString("RECOMMEND_ATTENTION_GROUP", recommend_attention_group).commit();
        }
    }

    /**
     * Returns the stored category string, or null before any value is set.
     */
    public static String getRecommendAttentionCategory() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("RECOMMEND_ATTENTION_CATEGORY", null);
        }
        return null;
    }

    public static void setRecommendAttentionCategory(String recommend_attention_category) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putString("RECOMMEND_ATTENTION_CATEGORY", recommend_attention_category).commit();
        }
    }

    /**
     * A missing key yields "OTD", but a missing preferences object yields null.
     */
    public static String getRecommendTunerType() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("RECOMMEND_TUNER_TYPE", "OTD");
        }
        return null;
    }

    public static void setRecommendTunerType(String recommend_tuner_type) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putString("RECOMMEND_TUNER_TYPE", recommend_tuner_type).commit();
        }
    }

    /**
     * The index is kept under its own key, separate from the tuner type string, so writing one
     * leaves the other unchanged.
     */
    public static int getRecommendTunerTypeIndex() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("RECOMMEND_TUNER_TYPE_INDEX", 0);
        }
        return 0;
    }

    public static void setRecommendTunerTypeIndex(int recommend_tuner_type_index) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putInt("RECOMMEND_TUNER_TYPE_INDEX", recommend_tuner_type_index).commit();
        }
    }

    /**
     * The playrank tuner type uses its own key, separate from RECOMMEND_TUNER_TYPE.
     */
    public static void setRecommendPlayrankTunerType(String recommend_playrank_tuner_type) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putString("RECOMMEND_PLAYRANK_TUNER_TYPE", recommend_playrank_tuner_type).commit();
        }
    }

    /**
     * Reads 0 until setRecommendPlayrankTunerTypeIndex stores a value.
     */
    public static int getRecommendPlayrankTunerTypeIndex() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("RECOMMEND_PLAYRANK_TUNER_TYPE_INDEX", 0);
        }
        return 0;
    }

    public static void setRecommendPlayrankTunerTypeIndex(int recommend_playrank_tuner_type_index) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putInt("RECOMMEND_PLAYRANK_TUNER_TYPE_INDEX", recommend_playrank_tuner_type_index).commit();
        }
    }

    /**
     * A missing key yields "RECORDED_ALL", while a missing preferences object yields null.
     */
    public static String getRecommendRecordState() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("RECOMMEND_RECORD_STATE", "RECORDED_ALL");
        }
        return null;
    }

    public static void setRecommendRecordState(String recommend_record_state) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putString("RECOMMEND_RECORD_STATE", recommend_record_state).commit();
        }
    }

    /**
     * Reads 0 until a value is stored; this index is separate from the record state string.
     */
    public static int getRecommendRecordStateIndex() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("RECOMMEND_RECORD_STATE_INDEX", 0);
        }
        return 0;
    }

    /**
     * Reads its own key with a fallback of 0, separate from the non-playrank index.
     */
    public static int getRecommendPlayrankRecordStateIndex() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("RECOMMEND_PLAYRANK_RECORD_STATE_INDEX", 0);
        }
        return 0;
    }

    /**
     * A missing key yields "OTD", while a missing preferences object yields null.
     */
    public static String getRecommendChannelType() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("RECOMMEND_CHANNEL_TYPE", "OTD");
        }
        return null;
    }

    public static void setRecommendChannelType(String recommend_channel_type) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putString("RECOMMEND_CHANNEL_TYPE", recommend_channel_type).commit();
        }
    }

    /**
     * The rank channel type has its own key, so it can differ from getRecommendChannelType.
     */
    public static String getRecommendRankChannelType() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("RECOMMEND_RANK_CHANNEL_TYPE", "OTD");
        }
        return null;
    }

    public static void setRecommendRankChannelType(String recommend_rank_channel_type) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putString("RECOMMEND_RANK_CHANNEL_TYPE", recommend_rank_channel_type).commit();
        }
    }

    /**
     * Reads 0 until setRecommendChannelTypeIndex stores a value.
     */
    public static int getRecommendChannelTypeIndex() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("RECOMMEND_CHANNEL_TYPE_INDEX", 0);
        }
        return 0;
    }

    public static void setRecommendChannelTypeIndex(int recommend_channel_type_index) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putInt("RECOMMEND_CHANNEL_TYPE_INDEX", recommend_channel_type_index).commit();
        }
    }

    /**
     * Reads 0 until setRecommendRankChannelTypeIndex stores a value.
     */
    public static int getRecommendRankChannelTypeIndex() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("RECOMMEND_RANK_CHANNEL_TYPE_INDEX", 0);
        }
        return 0;
    }

    public static void setRecommendRankChannelTypeIndex(int recommend_rank_channel_type_index) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putInt("RECOMMEND_RANK_CHANNEL_TYPE_INDEX", recommend_rank_channel_type_index).commit();
        }
    }

    /**
     * Stored as an int and read as 0 until a position is set.
     */
    public static int getPlaybackPosition() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("PLAYBACK_POSITION", 0);
        }
        return 0;
    }

    /**
     * Overwrites the single stored position; the key holds one value only.
     */
    public static void setPlaybackPosition(int playback_position) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;

        sp.edit().putInt("PLAYBACK_POSITION", playback_position).commit();
    }

    /**
     * Reads 0 until setTakeoutQuality stores a value.
     */
    public static int getTakeoutQuality() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("TAKEOUT_QUALITY", 0);
        }
        return 0;
    }

    public static void setTakeoutQuality(int takeout_quality) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putInt("TAKEOUT_QUALITY", takeout_quality).commit();
    }

    /**
     * オーディオダウンロードディレクトリを取得する
     *
     * @return オーディオダウンロードディレクトリ
     */
    public static String getAudioDownloadDir() {
        // The fallback path is built on every call from the app's external music files directory,
        // even when AUDIO_DL_DIR holds a stored path that takes precedence over it.
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String defDir = ForDigaApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        if (sp != null) {
            return sp.getString("AUDIO_DL_DIR", defDir);
        }
        return defDir;
    }

    /**
     * フォトのソート順を取得する
     *
     * @return フォトのソート順
     */
    public static int getPhotoSortOrder() {
        // Reads 0 until setPhotoSortOrder stores a value.
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("PHOTO_SORT_ORDER", 0);
        }
        return 0;
    }

    /**
     * フォトのソート順を保存する
     *
     * @param sortOrder フォトのソート順
     */
    public static void setPhotoSortOrder(int sortOrder) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putInt("PHOTO_SORT_ORDER", sortOrder).commit();
    }

    /**
     * ALBUMコンテンツのソート順を取得する
     *
     * @return ALBUMコンテンツのソート順
     */
    public static int getAlbumContentsSortOrder() {
        // Reads 0 until setAlbumContentsSortOrder stores a value.
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("ALBUM_CONTENTS_SORT_ORDER", 0);
        }
        return 0;
    }

    /**
     * ALBUMコンテンツのソート順を保存する
     *
     * @param sortOrder ALBUMコンテンツのソート順
     */
    public static void setAlbumContentsSortOrder(int sortOrder) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putInt("ALBUM_CONTENTS_SORT_ORDER", sortOrder).commit();
    }

    /**
     * The push settings are stored as strings, not booleans, and fall back to FLAG_ON. Reading one
     * of these keys with getBoolean would throw ClassCastException.
     */
    public static String getPushBroadcast() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("PUSH_BROADCAST", FLAG_ON);
        }
        return FLAG_ON;
    }

    /**
     * Any string is accepted and stored as given; a null flag removes the key, and
     * getPushBroadcast then returns FLAG_ON.
     */
    public static void setPushBroadcast(String flag) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putString("PUSH_BROADCAST", flag).commit();
    }

    /**
     * Reads its own key, falling back to FLAG_ON like the other push getters.
     */
    public static String getPushRecord() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("PUSH_RECORD", FLAG_ON);
        }
        return FLAG_ON;
    }

    public static void setPushRecord(String flag) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putString("PUSH_RECORD", flag).commit();
    }

    /**
     * Reads its own key, falling back to FLAG_ON like the other push getters.
     */
    public static String getPushHdd() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("PUSH_HDD", FLAG_ON);
        }
        return FLAG_ON;
    }

    public static void setPushHdd(String flag) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putString("PUSH_HDD", flag).commit();
    }

    /**
     * Reads its own key, falling back to FLAG_ON like the other push getters.
     */
    public static String getPushPhoto() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("PUSH_PHOTO", FLAG_ON);
        }
        return FLAG_ON;
    }

    public static void setPushPhoto(String flag) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putString("PUSH_PHOTO", flag).commit();
    }

    /**
     * Reads its own key, falling back to FLAG_ON like the other push getters.
     */
    public static String getPushPairing() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("PUSH_PAIRING", FLAG_ON);
        }
        return FLAG_ON;
    }

    public static void setPushPairing(String flag) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putString("PUSH_PAIRING", flag).commit();
    }

    /**
     * Reads its own key, falling back to FLAG_ON like the other push getters.
     */
    public static String getPushPhotoBackup() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("PUSH_PHOTO_BACKUP", FLAG_ON);
        }
        return FLAG_ON;
    }

    public static void setPushPhotoBackup(String flag) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putString("PUSH_PHOTO_BACKUP", flag).commit();
    }

    /**
     * Writes the flag that isPhotoPrivateDescriptionSkipped reads.
     */
    public static void setPhotoPrivateDescriptionSkip(boolean skip) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putBoolean("PHOTO_PRIVATE_DESCRIPTION_SKIP", skip).commit();
    }

    /**
     * Writes the flag that isPhotoConnectCautionSkipped reads.
     */
    public static void setPhotoConnectCautionSkip(boolean skip) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putBoolean("PHOTO_CONNECT_CAUTION_SKIP", skip).commit();
    }

    /**
     * BUFFER_SEC and BUFFER_SEC_DEFAULT are independent keys, and both read 0 until set.
     */
    public static int getBufferSec() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("BUFFER_SEC", 0);
        }
        return 0;
    }

    public static void setBufferSec(int in_bufferSec) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putInt("BUFFER_SEC", in_bufferSec).commit();
    }

    /**
     * Reads 0 until setBufferSecDefault stores a value.
     */
    public static int getBufferSecDefault() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("BUFFER_SEC_DEFAULT", 0);
        }
        return 0;
    }

    public static void setBufferSecDefault(int in_bufferSecDefault) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putInt("BUFFER_SEC_DEFAULT", in_bufferSecDefault).commit();
    }

    /**
     * PLAYBACK_METHOD and PLAYBACK_METHOD_DEFAULT are separate keys, and both read null until set.
     */
    public static String getPlaybackMethod() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("PLAYBACK_METHOD", null);
        }
        return null;
    }

    public static void setPlaybackMethod(String in_playbackMethod) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;

        sp.edit().putString("PLAYBACK_METHOD", in_playbackMethod).commit();
    }

    /**
     * Reads null until setPlaybackMethodDefault stores a value.
     */
    public static String getPlaybackMethodDefault() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("PLAYBACK_METHOD_DEFAULT", null);
        }
        return null;
    }

    public static void setPlaybackMethodDefault(String in_playbackMethodDefault) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putString("PLAYBACK_METHOD_DEFAULT", in_playbackMethodDefault).commit();
    }

    /**
     * The null fallback means a list that was never saved, or was cleared, comes back as null
     * rather than as an empty list.
     */
    public static ArrayList<String> loadSearchWordList() {
        return loadStringList(ForDigaApplication.getInstance(), "AppPrefs", Context.MODE_PRIVATE, "SEARCH_WORD_LIST", null);
    }

    /**
     * The boolean from saveStringList is ignored, so a failed save leaves only the printed stack
     * trace.
     */
    public static void saveSearchWordList(ArrayList<String> inArray) {
        saveStringList(ForDigaApplication.getInstance(), "AppPrefs", Context.MODE_PRIVATE, "SEARCH_WORD_LIST", inArray);
    }

    /**
     * Removes the key outright, so the next loadSearchWordList returns null, not an empty list.
     */
    public static void clearSearchWordList() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().remove("SEARCH_WORD_LIST").commit();
    }

    /**
     * A missing key returns -1, but a missing preferences object returns 0, so "never set" reads
     * differently in the two cases.
     */
    public static int getLastFooterFunction() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("LAST_FOOTER_FUNCTION", -1);
        }
        return 0;
    }

    public static void setLastFooterFunction(int footer_function) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putInt("LAST_FOOTER_FUNCTION", footer_function).commit();
    }

    /**
     * The offline flag chooses the key: true reads LAST_OFFLINE_RECORD_FUNCTION, and false reads
     * LAST_RECORD_FUNCTION.
     */
    public static int getLastRecordFunction(boolean isOfflineMode) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String key = isOfflineMode ? "LAST_OFFLINE_RECORD_FUNCTION" : "LAST_RECORD_FUNCTION";

        if (sp != null) {
            return sp.getInt(key, 0);
        }
        return 0;
    }

    /**
     * The function goes to the key chosen by mode, while the device id goes to one key shared by
     * both modes, so the most recent call wins the device id whatever its mode. The two values are
     * written in separate commits.
     */
    public static void setLastRecordFunction(int record_function, String deviceId, boolean isOfflineMode) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String key = isOfflineMode ? "LAST_OFFLINE_RECORD_FUNCTION" : "LAST_RECORD_FUNCTION";

        sp.edit().putInt(key, record_function).commit();
        sp.edit().putString("LAST_RECORD_DEVICE_ID", deviceId).commit();
    }

    /**
     * Returns the id from the latest setLastRecordFunction, or null if none was stored.
     */
    public static String getLastRecordDeviceId() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("LAST_RECORD_DEVICE_ID", null);
        }
        return null;
    }

    /**
     * Stores 0 in both mode keys, which matches the getter's fallback. The device id is set to an
     * empty string rather than removed, so getLastRecordDeviceId returns that string instead of
     * null.
     */
    public static void clearLastRecordFunction() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putInt("LAST_OFFLINE_RECORD_FUNCTION", 0).commit();
        sp.edit().putInt("LAST_RECORD_FUNCTION", 0).commit();
        sp.edit().putString("LAST_RECORD_DEVICE_ID", "").commit();
    }

    /**
     * Stores the screen string unchanged; a null value removes the key.
     */
    public static void setOfflineLastOneScreen(String lastOneScreen) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;

        sp.edit().putString("OFFLINE_LASTONESCREEN", lastOneScreen).commit();
    }

    /**
     * Reads 0 until setLastMusicFunction stores a value.
     */
    public static int getLastMusicFunction() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("LAST_MUSIC_FUNCTION", 0);
        }
        return 0;
    }

    public static void setLastMusicFunction(int music_function) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putInt("LAST_MUSIC_FUNCTION", music_function).commit();
    }

    /**
     * Reads 0 until setLastPhotoFunction stores a value.
     */
    public static int getLastPhotoFunction() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("LAST_PHOTO_FUNCTION", 0);
        }
        return 0;
    }

    public static void setLastPhotoFunction(int photo_function) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putInt("LAST_PHOTO_FUNCTION", photo_function).commit();
    }

    /**
     * Reads 0 until setBackgroundPlaySetting stores a value.
     */
    public static int getBackgroundPlaySetting() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("BACKGROUND_PLAY_SETTING", 0);
        }
        return 0;
    }

    public static void setBackgroundPlaySetting(int background_play_setting) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;

        sp.edit().putInt("BACKGROUND_PLAY_SETTING", background_play_setting).commit();
    }

    /**
     * Falls back to 10 in both branches, not 0.
     */
    public static int getBackgroundPlayDuration() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("BACKGROUND_PLAY_DURATION", 10);
        }
        return 10;
    }

    public static void setBackgroundPlayDuration(int background_play_duration) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;

        sp.edit().putInt("BACKGROUND_PLAY_DURATION", background_play_duration).commit();
    }

    /**
     * 自動ダウンロード設定を取得する
     *
     * @return 自動ダウンロード設定（未設定時は0）
     */
    public static int getAutoDownloadSetting() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("AUTO_DOWNLOAD_SETTING", 0);
        }
        return 0;
    }

    /**
     * 自動ダウンロード設定を保存する
     *
     * @param setting 自動ダウンロード設定
     */
    public static void setAutoDownloadSetting(int setting) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putInt("AUTO_DOWNLOAD_SETTING", setting).commit();
    }

    /**
     * 自動ダウンロードの最終実行時刻を取得する
     *
     * @return 最終実行時刻（未設定時は0）
     */
    public static long getAutoDownloadLastTime() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            // Stored with putLong, so the value keeps its full long range.
            return sp.getLong("AUTO_DOWNLOAD_LAST_TIME", 0);
        }
        return 0;
    }

    /**
     * 自動ダウンロードの最終実行時刻を保存する
     *
     * @param time 最終実行時刻
     */
    public static void setAutoDownloadLastTime(long time) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().putLong("AUTO_DOWNLOAD_LAST_TIME", time).commit();
    }

    /**
     * Stores the id unchanged; getRegId reads it back, with null as the fallback.
     */
    public static void setRegId(String RegId) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putString("REGID", RegId).commit();
    }

    /**
     * Stores the session key as a plain string under SESSION_KEY.
     */
    public static void setSessionKey(String key) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putString("SESSION_KEY", key).commit();
    }

    public static String getRegId() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("REGID", null);
        }
        return null;
    }

    /**
     * Each non-null input passes through ObjectCopier.encryptAes before storage, and a null input
     * stays null. Storing null removes that key, so saveCredentials("u", null) keeps an encrypted
     * CP_UN and drops CP_PW. The encryption runs before the preferences object is fetched.
     */
    public static void saveCredentials(String in_cp_un, String in_cp_pw) {
        String cp_un_encyppted = null;
        String cp_pw_encyppted = null;
        if (in_cp_un != null) {
            cp_un_encyppted = ObjectCopier.encryptAes(in_cp_un);
        }
        if (in_cp_pw != null) {
            cp_pw_encyppted = ObjectCopier.encryptAes(in_cp_pw);
        }

        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;

        // Username and password go out in two separate commits.
        sp.edit().putString("CP_UN", cp_un_encyppted).commit();
        sp.edit().putString("CP_PW", cp_pw_encyppted).commit();
    }

    /**
     * Removes the credentials, the one-time key and its expiry, and both user-type flags, each in
     * its own commit. It then stores LOGINTYPE as true. Member info and the KTNPrefs file are left
     * unchanged.
     */
    public static void clearLoginSession() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;
        sp.edit().remove("CP_UN").commit();
        sp.edit().remove("CP_PW").commit();
        sp.edit().remove("ONETIME_KEY").commit();
        sp.edit().remove("OTK_EXPIRED").commit();
        sp.edit().remove(PREMIUM_USER).commit();
        sp.edit().remove(TRIAL_USER).commit();
        // Writing true leaves the key present, holding the same value isLoginType returns when the
        // key is absent.
        setLoginType(true);
    }

    /**
     * Stores the flag that isLoginType reads.
     */
    public static void setLoginType(boolean in_login) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putBoolean("LOGINTYPE", in_login).commit();
    }

    /**
     * Stores LOGINWEB as a plain boolean.
     */
    public static void setLoginWeb(boolean in_loginWeb) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putBoolean("LOGINWEB", in_loginWeb).commit();
    }

    /**
     * The Ktn values live in the separate "KTNPrefs" file, so clearLoginSession, which works only
     * on "AppPrefs", leaves them in place.
     */
    public static void setKtnUserId(String in_ktn_userId) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("KTNPrefs", Context.MODE_PRIVATE);
        sp.edit().putString("ktn_userID", in_ktn_userId).commit();
    }

    /**
     * Reads the key "ktn_serverURL_preference", the same one setKtnServerUrl writes.
     */
    public static String getKtnServerUrl() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("KTNPrefs", Context.MODE_PRIVATE);
        if (sp == null) return null;


        return sp.getString("ktn_serverURL_preference", null);
    }

    /**
     * Returns the id setKtnUserId stored, or null.
     */
    public static String getKtnUserId() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("KTNPrefs", Context.MODE_PRIVATE);
        if (sp == null) return null;

        return sp.getString("ktn_userID", null);
    }


    /**
     * Stores the value unchanged in KTNPrefs.
     */
    public static void setKtnSeedVcode(String in_ktn_seedVcode) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("KTNPrefs", Context.MODE_PRIVATE);
        sp.edit().putString("ktn_seedVcode", in_ktn_seedVcode).commit();
    }

    /**
     * Returns the stored value from KTNPrefs, or null.
     */
    public static String getKtnSeedVcode() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("KTNPrefs", Context.MODE_PRIVATE);
        if (sp == null) return null;
        return sp.getString("ktn_seedVcode", null);
    }

    /**
     * 保存暗号を取得する
     *
     * @param base64 取得した値
     * @return 暗号化を解除した値
     */
    public static String decryptBase64Aes(String base64) {
        // A null input returns an empty string, while every failure below returns null, so callers
        // receive two different kinds of empty result.
        if (base64 == null) {
            return "";
        }
        try {
            // Invalid Base64 makes decode throw an IllegalArgumentException, which the catch turns
            // into null.
            byte[] txtConvertedFromBase64 = Base64.decode(base64.getBytes(), Base64.DEFAULT);
            //暗号化キー（32バイトのAES鍵をここに設定する）
            byte[] key = new byte[32];
            //初期ベクトル
            byte[] iv = {
                    0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55,
                    0x55, 0x55, 0x55, 0x55, 0x55, 0x55
            };
            // The key array is 32 bytes, which selects AES-256, and the IV array is 16 bytes, one
            // AES block. A change to either size makes init throw, and the method then returns
            // null.
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            // With NoPadding, the decoded length must be a multiple of 16 bytes or doFinal throws.
            // No padding bytes are stripped, so every decrypted byte reaches the string.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKey, new IvParameterSpec(iv));
            byte[] txtAfterDecrypt = cipher.doFinal(txtConvertedFromBase64);
            //本来の文字列
            String result = new String(txtAfterDecrypt);
            // Keeps the first 281 characters. For example, 288 decrypted ASCII bytes give 288
            // characters, trimmed to 281, while 272 bytes give 272 characters, substring throws
            // StringIndexOutOfBoundsException, and the method returns null.
            return result.substring(0, 281);
        } catch (Exception ec) {
            return null;
        }
    }

    /**
     * Stores the expiry text unchanged in KTNPrefs.
     */
    public static void setKtnSeedExpire(String in_ktn_seedExpire) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("KTNPrefs", Context.MODE_PRIVATE);
        sp.edit().putString("ktn_seedExpire", in_ktn_seedExpire).commit();
    }

    public static String getKtnSeedExpire() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("KTNPrefs", Context.MODE_PRIVATE);
        if (sp == null) return null;
        return sp.getString("ktn_seedExpire", null);
    }

    /**
     * Stores the key text unchanged in KTNPrefs.
     */
    public static void setKtnSeedKey(String in_ktn_seedKey) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("KTNPrefs", Context.MODE_PRIVATE);
        sp.edit().putString("ktn_seedKey", in_ktn_seedKey).commit();
    }

    public static String getKtnSeedKey() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("KTNPrefs", Context.MODE_PRIVATE);
        if (sp == null) return null;
        return sp.getString("ktn_seedKey", null);
    }

    /**
     * Writes the key that getKtnServerUrl reads.
     */
    public static void setKtnServerUrl(String in_ktn_serverURL) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("KTNPrefs", Context.MODE_PRIVATE);

        sp.edit().putString("ktn_serverURL_preference", in_ktn_serverURL).commit();
    }

    /**
     * Stores the flag that isP2pCheckSkip reads with false as the fallback.
     */
    public static void setP2pCheckSkip(boolean in_skip) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putBoolean("P2P_CHECK_SKIP", in_skip).commit();
    }

    public static boolean isP2pCheckSkip() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("P2P_CHECK_SKIP", false);
        }
        return false;
    }

    /**
     * Defaults to true, so the guide reads as pending until setRegistGuide(false) is stored.
     */
    public static boolean isRegistGuide() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("REGIST_GUIDE", true);
        }
        return true;
    }

    public static void setRegistGuide(boolean in_isRegistGuide) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putBoolean("REGIST_GUIDE", in_isRegistGuide).commit();
    }

    /**
     * DETAIL_GUIDE is separate from SHOW_DETAIL_GUIDE, which isShowDetailGuide reads, so clearing
     * one does not clear the other.
     */
    public static boolean isDetailGuide() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("DETAIL_GUIDE", true);
        }
        return true;
    }

    public static void setDetailGuide(boolean in_isDetailGuide) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putBoolean("DETAIL_GUIDE", in_isDetailGuide).commit();
    }

    /**
     * isWelcomeDigaShown and isWelcomeDiga both read WELCOMEDIGA with false as the fallback, so
     * they always agree.
     */
    public static boolean isWelcomeDigaShown() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("WELCOMEDIGA", false);
        }
        return false;
    }

    public static boolean isWelcomeDiga() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("WELCOMEDIGA", false);
        }
        return false;
    }

    /**
     * Writes the key that both isWelcomeDigaShown and isWelcomeDiga read.
     */
    public static void setWelcomeDiga(boolean in_isWelcomeDiga) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putBoolean("WELCOMEDIGA", in_isWelcomeDiga).commit();
    }

    /**
     * Stores the flag that isEndInduction reads.
     */
    public static void setEndInduction(boolean in_isEndInduction) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putBoolean("ENDINDUCTION", in_isEndInduction).commit();
    }

    public static boolean isEndInduction() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("ENDINDUCTION", false);
        }
        return false;
    }

    /**
     * Inverts the stored flag: this returns true until setFirstBootDone stores FIRSTBOOT as true,
     * and false from then on.
     */
    public static boolean isFirstBoot() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        return !sp.getBoolean("FIRSTBOOT", false);
    }

    public static void setFirstBootDone() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putBoolean("FIRSTBOOT", true).commit();
    }

    /**
     * Returns the datetime text exactly as it was stored, or null; nothing here parses it.
     */
    public static String getLastLoginDatetime() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("LAST_LOGIN_DATETIME", null);
        }
        return null;
    }

    public static void setLastLoginDatetime(String in_lastLoginDatetime) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putString("LAST_LOGIN_DATETIME", in_lastLoginDatetime).commit();
    }

    /**
     * Falls back to 1 in both branches.
     */
    public static int getSlideshowSpan() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("PREFERENCE_KEY_SLIDESHOW_SPAN", 1);
        }
        return 1;
    }

    public static void setSlideshowSpan(int slideshowSpan) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;

        sp.edit().putInt("PREFERENCE_KEY_SLIDESHOW_SPAN", slideshowSpan).commit();
    }

    /**
     * Both notice dates are kept as opaque strings under separate keys, and both read null until
     * set.
     */
    public static String getNoticeLatestShownDate() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("NOTICE_LATEST_SHOWN_DATE", null);
        }
        return null;
    }

    public static void setNoticeLatestShownDate(String in_noticeLatestShownDate) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putString("NOTICE_LATEST_SHOWN_DATE", in_noticeLatestShownDate).commit();
        }
    }

    public static String getConfirmedNoticeUpdateDate() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("CONFIRMED_NOTICE_UPDATE_DATE", null);
        }
        return null;
    }

    public static void setConfirmedNoticeUpdateDate(String in_confirmedNoticeUpdateDate) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putString("CONFIRMED_NOTICE_UPDATE_DATE", in_confirmedNoticeUpdateDate).commit();
        }
    }

    /**
     * Stores the installed package's version code. If the package lookup fails, the stack trace is
     * printed and 0 is stored, the same value getAppVersionCode returns for a missing key.
     */
    public static void savePackageVersionCode() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;

        PackageManager manager = ForDigaApplication.getInstance().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(ForDigaApplication.getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int ver = 0;
        if (info != null) {
            // From API 28, getLongVersionCode carries versionCodeMajor in its upper 32 bits, and
            // the int cast keeps only the lower 32. For example, major 1 with code 42 gives
            // 4294967338, which stores as 42.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ver = (int) info.getLongVersionCode();
            } else {
                ver = info.versionCode;
            }
        }
        sp.edit().putInt("APP_VERSION_CODE", ver).commit();
    }

    /**
     * Returns the code savePackageVersionCode stored, or 0.
     */
    public static int getAppVersionCode() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("APP_VERSION_CODE", 0);
        }
        return 0;
    }

    /**
     * 録画一覧のソート順を取得する
     *
     * @return 録画一覧のソート順
     */
    public static int getRecordListSortOrder() {
        // Reads 0 until setRecordListSortOrder stores a value.
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("RECORDLIST_SORT_ORDER", 0);
        }
        return 0;
    }

    /**
     * 録画一覧のソート順を保存する
     *
     * @param sortOrder 録画一覧のソート順
     */
    public static void setRecordListSortOrder(int sortOrder) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putInt("RECORDLIST_SORT_ORDER", sortOrder).commit();
        }
    }
    /**
     * 全録実行一覧ソート順を取得する
     *
     * @return 全録実行一覧のソート順
     */

    public static int getAllRecListSortOrder() {
        // Reads 0 until a value is stored; this is separate from the channel sort order below.
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("ALLRECLIST_SORT_ORDER", 0);
        }
        return 0;
    }

    /**
     *  全録実行一覧のソート順を保存する
     *
     * @param sortOrder 全録実行一覧のソート順
     */
    public static void setAllRecListSortOrder(int sortOrder){
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if(sp != null){
            sp.edit().putInt("ALLRECLIST_SORT_ORDER", sortOrder).commit();
        }
    }
    /**
     * 全録実行一覧の局ソート順を取得する
     *
     * @return 全録実行一覧の局ソート順
     */


    public static int getAllRecListChannelSortOrder() {
        // Reads 0 until setAllRecListChannelSortOrder stores a value.
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("ALLRECLIST_CHANNEL_SORT_ORDER", 0);
        }
        return 0;
    }

    /**
     *  全録実行一覧の局ソート順を保存する
     *
     * @param sortOrder 全録実行一覧の局ソート順
     */
    public static void setAllRecListChannelSortOrder(int sortOrder){
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if(sp != null){
            sp.edit().putInt("ALLRECLIST_CHANNEL_SORT_ORDER", sortOrder).commit();
        }
    }

/**
 * Reads 0 until setFavoriteResultSortOrder stores a value.
 */
public static int getFavoriteResultSortOrder() {
    SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    if (sp != null) {
        return sp.getInt("FAVORITE_RESULT_SORT_ORDER", 0);
    }
    return 0;
}

    public static void setFavoriteResultSortOrder(int favoriteResultSortOrder) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putInt("FAVORITE_RESULT_SORT_ORDER", favoriteResultSortOrder).commit();
        }
    }

    /**
     * Reads its own key, separate from FAVORITE_RESULT_SORT_ORDER, with 0 as the fallback.
     */
    public static int getFavoriteResultChannelSortOrder() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("FAVORITE_RESULT_CHANNEL_SORT_ORDER", 0);
        }
        return 0;
    }
    /**
     * Despite its parameter name, this writes the channel sort key.
     */
    public static void setFavoriteResultChannelSortOrder(int favoriteResultSortOrder) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putInt("FAVORITE_RESULT_CHANNEL_SORT_ORDER", favoriteResultSortOrder).commit();
        }
    }

    /**
     * Reads false until setSatisfactionSurveyDialog stores a value.
     */
    public static boolean isSatisfactionSurveyDialog() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean("SATISFACTION_SURVEY_DIALOG", false);
        }
        return false;
    }

    public static void setSatisfactionSurveyDialog(boolean isSatisFaction) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putBoolean("SATISFACTION_SURVEY_DIALOG", isSatisFaction).commit();
    }

    /**
     * Only stores the count; no increment method exists here, so callers read the value, add to it
     * and write it back.
     */
    public static int getPlaySuccessCount() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("PLAY_SUCCESS_COUNT", 0);
        }
        return 0;
    }

    public static void setPlaySuccessCount(int playSuccessCount) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp == null) return;

        sp.edit().putInt("PLAY_SUCCESS_COUNT", playSuccessCount).commit();
    }

    /**
     * Reads 0 until setEulaVersion stores a value.
     */
    public static int getEulaVersion() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("EULA_VERSION", 0);
        }
        return 0;
    }

    public static void setEulaVersion(int version) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        sp.edit().putInt("EULA_VERSION", version).commit();
    }

    /**
     * Falls back to -1 in both branches, so 0 can be a stored dialog type distinct from "none
     * yet".
     */
    public static int getLastRestrictedDialogType() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getInt("KEY_LAST_RESTRICTED_DIALOG_TYPE", -1);
        }
        return -1;
    }

    public static void setLastRestrictedDialogType(int restrictedDialogType) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putInt("KEY_LAST_RESTRICTED_DIALOG_TYPE", restrictedDialogType).commit();
        }
    }

    /**
     * Stored as a long and read as 0 until set.
     */
    public static long getLoginRestrictedTime() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getLong("KEY_LAST_LOGIN_RESTRICTED_TIME", 0);
        }
        return 0;
    }

    public static void setLoginRestrictedTime(long restrictedTime) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putLong("KEY_LAST_LOGIN_RESTRICTED_TIME", restrictedTime).commit();
        }
    }

    /**
     * Returns the stored service string, or null.
     */
    public static String getCurrentPrintService() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("CURRENT_PRINT_SERVICE", null);
        }
        return null;
    }

    public static void setCurrentPrintService(String service) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putString("CURRENT_PRINT_SERVICE", service).commit();
        }
    }

    /**
     * Returns the stored bucket id, or null.
     */
    public static String getPrintBucketId() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString("PRINT_BUCKET_ID", null);
        }
        return null;
    }

    /**
     * Despite its parameter name, the value is stored under PRINT_BUCKET_ID.
     */
    public static void setPrintBucketId(String service) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putString("PRINT_BUCKET_ID", service).commit();
        }
    }

    /** The push service that the token of this phone belongs to, sent with it. */
    public static final String serviceId = "FCM";

    /**
     * Returns the platform's model string; nothing is stored.
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns the platform's release string for the running OS.
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The app's version name, or "" when the package can't be read. */
    public static String getAppVersion() {
        try {
            PackageInfo info = ForDigaApplication.getInstance().getPackageManager()
                    .getPackageInfo(ForDigaApplication.getInstance().getPackageName(), 0);
            // versionName can be null when the package declares none, and that case also maps to
            // "".
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Locale.toString joins language and country with an underscore, for example "ja_JP", or gives
     * only the language when no country is set.
     */
    public static String getLocale() {
        return java.util.Locale.getDefault().toString();
    }

    /** Logged in: the cloud account's credentials are kept. */
    public static boolean isLoggedIn() {
        // Both decrypted values must be non-null. Because saveCredentials with a null argument
        // removes that key, what this returns then depends on how ObjectCopier.decryptAes handles
        // a null input.
        return getCpUsername() != null && getCpPassword() != null;
    }

    /** Pairing asks for the login first while no account is kept. */
    public static boolean isLoginRequired() {
        // This is the exact negation of isLoggedIn, with no further condition.
        return !isLoggedIn();
    }

    /**
     * Returns otherwise both when no preferences object exists and when the key is absent; for
     * example, getFlag("SHOW_DEVICE_GUIDE", true) gives true until a false is stored.
     */
    private static boolean getFlag(String key, boolean otherwise) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        return sp == null ? otherwise : sp.getBoolean(key, otherwise);
    }

    /**
     * Writes the flag only when a preferences object exists, in a single commit.
     */
    private static void setFlag(String key, boolean value) {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            sp.edit().putBoolean(key, value).commit();
        }
    }

    /**
     * Reads KEY_EPG_APPEAL_SHOWN through getFlag, with false as the fallback.
     */
    public static boolean isEpgAppealShown() {
        return getFlag("KEY_EPG_APPEAL_SHOWN", false);
    }

    /** The pairing screen's guides show until they are closed once. */
    public static boolean isShowDetailGuide() {
        return getFlag("SHOW_DETAIL_GUIDE", true);
    }

    /**
     * Passing false stops isShowDetailGuide from returning its default of true.
     */
    public static void setShowDetailGuide(boolean show) {
        setFlag("SHOW_DETAIL_GUIDE", show);
    }

    /**
     * Reads SHOW_DEVICE_GUIDE through getFlag, with true as the fallback.
     */
    public static boolean isShowDeviceGuide() {
        return getFlag("SHOW_DEVICE_GUIDE", true);
    }

    /**
     * Passing false stops isShowDeviceGuide from returning its default of true.
     */
    public static void setShowDeviceGuide(boolean show) {
        setFlag("SHOW_DEVICE_GUIDE", show);
    }

    /** Drops what this phone keeps for one recorder (its DevicePrefs file). */
    public static void removeDeviceSettings(String deviceId) {
        // The file name is built by concatenation, so a null id targets "DeviceAppPrefs_null".
        // clear empties the file's keys but leaves the file itself, and "AppPrefs" is not
        // affected.
        ForDigaApplication.getInstance().getSharedPreferences("DeviceAppPrefs_" + deviceId, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Both fields start at 0 and live only in memory. Values set here are lost if the process ends
     * before saveLastFunctions runs.
     */
    private static int lastFunction = 0;
    private static int lastSubFunction = 0;

    /**
     * Only updates the field; nothing is written until saveLastFunctions.
     */
    public static void setLastFunction(int function) {
        lastFunction = function;
    }

    /**
     * Only updates the field; nothing is written until saveLastFunctions.
     */
    public static void setLastSubFunction(int function) {
        lastSubFunction = function;
    }

    /** Writes the functions set with setLastFunction and setLastSubFunction. */
    public static void saveLastFunctions() {
        SharedPreferences sp = ForDigaApplication.getInstance().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (sp != null) {
            // Both values go into one editor and one commit, so the stored pair always comes from
            // the same call.
            sp.edit().putInt("LAST_FUNCTION", lastFunction).putInt("LAST_SUB_FUNCTION", lastSubFunction).commit();
        }
    }
}
