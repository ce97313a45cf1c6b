/*
 * Wraps each cloud endpoint, and a few recorder and local-only calls, in a public method that
 * builds a request task, registers it through start and runs it on the AsyncTask thread pool. Each
 * task's reply passes through reply, which drops the parsed data unless the task status is 1, and
 * then usually through result, which combines the task status with the server's status string into
 * the 1/2/3 code that callers receive. The single shared manager holds the list of running tasks,
 * which the cancel methods walk by task class, along with an offline flag and the last ad task.
 * Many public methods only forward to a shared private helper, so their callers see identical
 * results under different names.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.os.AsyncTask;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.api.response.AttentionListingRequest;
import com.zennolor.ap.hebd.ford.api.response.CategoryListingRequest;
import com.zennolor.ap.hebd.ford.api.response.FutureRecommendRequest;
import com.zennolor.ap.hebd.ford.api.response.GroupListingRequest;
import com.zennolor.ap.hebd.ford.api.response.KatanaRankRequest;
import com.zennolor.ap.hebd.ford.api.response.PlayRankRequest;
import com.zennolor.ap.hebd.ford.api.response.RecommendRequest;
import com.zennolor.ap.hebd.ford.api.response.ReserveRankRequest;
import com.zennolor.ap.hebd.ford.api2.article.ArticleListRequest;
import com.zennolor.ap.hebd.ford.api3.CastDetailRequest;
import com.zennolor.ap.hebd.ford.api3.DubbingReserveRequest;
import com.zennolor.ap.hebd.ford.api3.OnAirListingRequest;
import com.zennolor.ap.hebd.ford.api3.ProgramDetailRequest;
import com.zennolor.ap.hebd.ford.api3.ReserveRequest;
import com.zennolor.ap.hebd.ford.api3.SceneListingRequest;
import com.zennolor.ap.hebd.ford.api4.AutoRecordUpdateRequest;
import com.zennolor.ap.hebd.ford.api4.AutoReserveMessageRequest;
import com.zennolor.ap.hebd.ford.api4.DeleteKeywordRequest;
import com.zennolor.ap.hebd.ford.api4.DisclaimerListRequest;
import com.zennolor.ap.hebd.ford.api4.GetAutoReserveRequest;
import com.zennolor.ap.hebd.ford.api4.KeywordListRequest;
import com.zennolor.ap.hebd.ford.api4.KeywordListRequest2;
import com.zennolor.ap.hebd.ford.api4.KeywordUpdateRequest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DevicePrefs;
import com.zennolor.ap.hebd.ford.pushnotice.PushNoticeRequest;
import com.zennolor.ap.hebd.ford.p2pchk.msg.DeviceInfo;

import com.zennolor.ap.hebd.ford.data.settings.ItemGroup;
import com.zennolor.ap.hebd.ford.data.settings.SettingsData;
import com.zennolor.ap.hebd.ford.data.settings.SettingsSection;
import com.zennolor.ap.hebd.ford.model.AlbumLink;
import com.zennolor.ap.hebd.ford.model.Catalog;
import com.zennolor.ap.hebd.ford.model.Category;
import com.zennolor.ap.hebd.ford.model.NameValuePair;
import com.zennolor.ap.hebd.ford.model.PlayHistoryItem;
import com.zennolor.ap.hebd.ford.model.Profile;
import com.zennolor.ap.hebd.ford.model.Program;
import com.zennolor.ap.hebd.ford.model.ProgramEntry;
import com.zennolor.ap.hebd.ford.model.ProgramInfo;
import com.zennolor.ap.hebd.ford.model.ProgramItem;
import com.zennolor.ap.hebd.ford.model.RecordedContent;
import com.zennolor.ap.hebd.ford.model.RecordedItem;
import com.zennolor.ap.hebd.ford.model.ReservationItem;
import com.zennolor.ap.hebd.ford.model.ReservationRecord;
import com.zennolor.ap.hebd.ford.model.Session;
import com.zennolor.ap.hebd.ford.model.Setting;
import com.zennolor.ap.hebd.ford.model.VersionInfo;
import com.zennolor.ap.hebd.ford.model.share.ShareDetails;
import com.zennolor.ap.hebd.ford.model2.CastMember;
import com.zennolor.ap.hebd.ford.model2.ChannelInfo;
import com.zennolor.ap.hebd.ford.model2.OnAirChannel;
import com.zennolor.ap.hebd.ford.model2.UnitInfo;
import com.zennolor.app.hebd.ford.ContentInfo;
import com.zennolor.app.hebd.ford.MachineInfo;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The one entry point of the cloud API: each start/request method builds the request task of its
 * endpoint, runs it, and hands the parsed reply to the caller's callback.
 */
public class RequestManager {

    /**
     * The one shared manager. It is created on the first getInstance call and kept for the life of
     * the process.
     */
    private static RequestManager instance = null;

    /**
     * Synchronized so that two threads calling at once can't each create a manager. If they did,
     * tasks started on one manager would be out of reach of cancel calls made on the other.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /** True while the phone talks to the recorder from outside the home, through the cloud. */
    private boolean offlineMode = false;
    /**
     * Tasks handed to start and not yet seen finished. Both start and cancelRunning lock on the
     * list itself. Finished tasks are pruned only when the next task starts, so between starts the
     * list can still hold finished entries.
     */
    private final ArrayList<AsyncRequestTask> running = new ArrayList<AsyncRequestTask>();

    /**
     * Every request is built with the application instance as its context, whatever screen asked
     * for it.
     */
    private Context context() {
        return ForDigaApplication.getInstance();
    }

    /** Starts the task on the pool and keeps it until its reply, so that a cancel can reach it. */
    private <T extends AsyncRequestTask> T start(T task) {
        // The prune and the add happen under one lock, so cancelRunning never walks the list while
        // it is being changed.
        synchronized (running) {
            // Walks from the end so that removing index i doesn't shift the entries not yet
            // visited. With [A done, B running, C done], it removes C, keeps B, then removes A.
            for (int i = running.size() - 1; i >= 0; i--) {
                if (running.get(i).getStatus() == AsyncTask.Status.FINISHED) {
                    running.remove(i);
                }
            }
            // Added before execution starts, so a cancel issued right after start already finds
            // the task in the list.
            running.add(task);
        }
        // The thread pool lets independent requests run side by side instead of queuing one behind
        // another on AsyncTask's serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Returned with the caller's own type T, so methods such as loadReserves can hand back the
        // concrete request class without a cast.
        return task;
    }

    /**
     * Calls requestCancel on every listed task that isInstance of type, subclasses included. That
     * covers tasks started by any caller, and finished tasks still waiting to be pruned.
     */
    private void cancelRunning(Class<?> type) {
        synchronized (running) {
            for (AsyncRequestTask task : running) {
                if (type.isInstance(task)) {
                    task.requestCancel();
                }
            }
        }
    }

    /**
     * The shape of every reply lambda in this class: the task status, the task's result code, the
     * HTTP response code and the parsed data.
     */
    private interface Reply {
        void onReply(int result, int resultCode, int responseCode, AsyncRequestTask.TaskResult data);
    }

    /**
     * The task's callback: it forgets the task and hands the caller 1 (success), 2 (failure) or
     * 3 (cancelled), with the parsed result for 1 only.
     */
    private AsyncRequestTask.Callback reply(final Reply reply) {
        // Adapts a Reply to the task callback. The task's extra arg parameter is dropped.
        return new AsyncRequestTask.Callback() {
            @Override
            public void onComplete(int taskStatus, int resultCode, int responseCode, AsyncRequestTask.TaskResult result, Object arg) {
                // Only status 1 carries data. For 2 or 3 the lambdas get null and, by their r ==
                // null checks, pass the raw status on together with null or empty values.
                reply.onReply(taskStatus, resultCode, responseCode, taskStatus == 1 ? result : null);
            }
        };
    }

    /** 1 when the request went through and the server's status is "OK", else 2 (3 kept). */
    private static int result(int taskStatus, String status) {
        // A failure (2) or cancel (3) passes through unchanged, so callers can still tell them
        // apart. For example, taskStatus 3 with status null returns 3.
        if (taskStatus != 1) {
            return taskStatus;
        }
        // The constant comes first, so a null status gives 2 instead of throwing. taskStatus 1
        // with "ok" or "OK" gives 1; with "NG" or null it gives 2.
        return "OK".equalsIgnoreCase(status) ? 1 : 2;
    }

    /**
     * The 16-hex-digit display id that createProfile stores. Requests pass it where the server
     * expects this phone's device id.
     */
    private static String deviceId16() {
        return AppPreferences.getDispDeviceId();
    }

    /**
     * Read by callers. Inside this class, only clearSession changes it, back to false.
     */
    public boolean isOfflineMode() {
        return offlineMode;
    }

    /**
     * Only stored. No request in this class reads it to choose a different path.
     */
    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    // ---- device registration, login and logout ----

    /**
     * Runs task once this phone has its profile (see startProfileTask): at once when it has one,
     * else after making it.
     */
    public void waitUntilReady(final RequestTask task) {
        // The profile is made on the calling thread when none is stored, so onReady and execute
        // only run once the encrypted id exists or creation has failed.
        if (AppPreferences.getEncDeviceId() == null) {
            createProfile();
        }
        // onReady is always called before execute, and both run on the caller's thread. Both
        // default to doing nothing.
        task.onReady();
        task.execute();
    }

    /**
     * This phone's profile: the credential that every request sends as its Basic authorization
     * (281 characters, kept encrypted the way AppPreferences.decryptBase64Aes reads it back) and
     * the id that the phone shows and sends as its device id (16 hex digits); with them the Katana
     * user id, seed validation code, seed term (a year) and seed key that every cloud request sends,
     * the key being the token that the application caches.
     */
    private static synchronized void createProfile() {
        // Checked again inside the class lock. Two callers that both saw no profile therefore
        // create only one, and the second returns here.
        if (AppPreferences.getEncDeviceId() != null) {
            return;
        }
        // All random values in the profile come from this one SecureRandom instance.
        java.security.SecureRandom random = new java.security.SecureRandom();
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        // 288 bytes: 281 random characters followed by 7 spaces. That makes the length an exact
        // multiple of the 16-byte AES block, which NoPadding requires (288 = 18 × 16).
        byte[] plain = new byte[288];
        for (int i = 0; i < plain.length; i++) {
            // Each of the first 281 bytes is one of the 62 letters and digits, chosen uniformly.
            // Indexes 281 to 287 are spaces.
            plain[i] = i < 281 ? (byte) alphabet.charAt(random.nextInt(alphabet.length())) : (byte) ' ';
        }
        byte[] iv = new byte[16];
        java.util.Arrays.fill(iv, (byte) 0x55);
        try {
            // With NoPadding the ciphertext is the same 288 bytes as the input, and base64 turns
            // it into 384 characters.
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(new byte[32], "AES"),
                    new javax.crypto.spec.IvParameterSpec(iv));
            // Stored first. Every profile check in this class tests only this value for null. If
            // the cipher steps above throw, nothing has been stored yet, so the next call starts
            // over.
            AppPreferences.setEncDeviceId(android.util.Base64.encodeToString(cipher.doFinal(plain), android.util.Base64.NO_WRAP));
            // %016x prints a random long as 16 lowercase hex digits, zero-padded. For example, 255
            // gives 00000000000000ff, and a negative long prints its two's-complement bits, so the
            // length stays 16.
            AppPreferences.setDispDeviceId(String.format("%016x", random.nextLong()));
            // A random UUID in its usual 36-character form with hyphens.
            AppPreferences.setKtnUserId(java.util.UUID.randomUUID().toString());
            // nextInt(100000000) gives 0 to 99999999, padded to eight digits. For example, 42
            // becomes 00000042.
            AppPreferences.setKtnSeedVcode(String.format("%08d", random.nextInt(100000000)));
            // Now plus 365 days of milliseconds, formatted as yyyyMMdd in the default time zone.
            // The US locale keeps the digits ASCII. When a leap day falls in between, the result
            // is one day before the same calendar date next year.
            AppPreferences.setKtnSeedExpire(new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
                    .format(new java.util.Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000)));
            // Two random longs side by side give 32 hex digits.
            AppPreferences.setKtnSeedKey(String.format("%016x%016x", random.nextLong(), random.nextLong()));
            // The application's cached token is set to the seed key just stored, so both hold the
            // same value from the start.
            ForDigaApplication.getInstance().setCachedToken(AppPreferences.getKtnSeedKey());
        } catch (Exception e) {
            // AES/CBC is always present, so this does not happen.
        }
    }

    /** Makes this phone's profile when it has none, then reports 1 on the main thread. */
    public void startProfileTask(final StatusListener listener) {
        // Runs createProfile on the calling thread before posting, so the listener reads the
        // finished state.
        createProfile();
        // Posting defers the listener to the main looper even when this is called on the main
        // thread, so it never runs inside this call.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // 1 when an encrypted id is stored, whether it was just made or already existed. 2
                // when creation failed.
                listener.onStatus(AppPreferences.getEncDeviceId() != null ? 1 : 2);
            }
        });
    }

    /**
     * Does nothing: startProfileTask starts no task, so there is nothing to cancel.
     */
    public void cancelProfileRequest() {
    }

    /**
     * The DTCP key and key id of this phone (infodest): the app keeps the id as its country and the
     * key as its startup value, which DtcpManager hands to the DTCP stack.
     */
    public void startStatusTask(final MessageStatusListener listener) {
        // The last constructor argument is passed as null, as in most requests here.
        start(new InfoDestRequest(context(), reply((status, code, http, data) -> {
            InfoDestRequest.InfoDestResult r = (InfoDestRequest.InfoDestResult) data;
            // With no parsed result the task's own 2 or 3 stands. Otherwise the server's status
            // decides between 1 and 2.
            int res = r == null ? status : result(status, r.status);
            if (res == 1) {
                // Both values are stored only on success. On any other result the application
                // keeps whatever it held before.
                ForDigaApplication.getInstance().setCountry(r.idu);
                ForDigaApplication.getInstance().setStartupUrl(r.key);
            }
            // The error message goes to the listener whatever the result. It is null only when no
            // reply was parsed.
            listener.onStatus(res, r == null ? null : r.errorMsg);
        }), null));
    }

    /**
     * Cancels every InfoDestRequest in the list, including ones started for other listeners.
     */
    public void cancelStatusTask() {
        cancelRunning(InfoDestRequest.class);
    }

    /** Runs task when the manager is ready, as waitUntilReady does. */
    public void startModeTask(RequestTask task) {
        // Forwards to waitUntilReady, so the profile check and the onReady-then-execute order are
        // the same.
        waitUntilReady(task);
    }

    /**
     * Logs in with the cloud account. pairDeviceId names the recorder to pair with, or null. The
     * machines of the account come back with the result; a success keeps the session values.
     */
    public void requestLogin(String userId, String password, String pairDeviceId, final ListCallback callback) {
        // userId and password go to RemoteLoginRequest together with pairDeviceId. The fourth
        // request argument is always null here.
        start(new RemoteLoginRequest(context(), userId, password, pairDeviceId, null, reply((status, code, http, data) -> {
            RemoteLoginRequest.RemoteLoginResponse r = (RemoteLoginRequest.RemoteLoginResponse) data;
            int res = r == null ? status : result(status, r.status);
            // With no parsed reply an empty list is used, so the loop below runs zero times and
            // callbacks get an empty list rather than null.
            ArrayList<MachineInfo> machines = r == null ? new ArrayList<MachineInfo>() : r.machines;
            ArrayList<String> machineIds = new ArrayList<String>();
            // Every machine gets its pairing entry names and has its id collected, whatever the
            // result.
            for (MachineInfo machine : machines) {
                fillEntry(machine);
                machineIds.add(machine.machineId);
            }
            // Session values are kept only on success. The one-time key goes to the application's
            // device model field and, with its expiry, to preferences.
            if (res == 1) {
                ForDigaApplication.getInstance().setDeviceModel(r.onetimeKey);
                AppPreferences.saveOneTimeKey(r.onetimeKey, r.otkExpires);
                AppPreferences.saveMemberKbn(r.memberType);
                // Trial only when the flag is exactly "1". Any other value, null included, stores
                // false.
                AppPreferences.setTrialUser("1".equals(r.trialFlag));
            }
            String errorCode = r == null ? null : r.errorCode;
            String errorMsg = r == null ? null : r.errorMsg;
            String userStatus = r == null ? null : r.userStatus;
            // parseInt turns memberType "3" into 3, and a non-numeric value into null instead of
            // throwing.
            Integer level = r == null || r.memberType == null ? null : parseInt(r.memberType);
            // A member of the service is known by its code; "-1" marks an account that has not
            // registered for it yet (user status other than "1").
            String registrationId = r == null ? null : ("1".equals(r.userStatus) ? r.cpCode : "-1");
            // Both methods get the same ten values in the same order, and each defaults to
            // nothing. A caller overrides whichever one it listens on.
            callback.onListResult(res, code, http, errorCode, errorMsg, userStatus, level, machines, registrationId, machineIds);
            callback.onResult(res, code, http, errorCode, errorMsg, userStatus, level, machines, registrationId, machineIds);
        }), null));
    }

    /** The pairing entry under the names that the pairing screens and the sync read. */
    private static void fillEntry(MachineInfo machine) {
        // Changes the entry in place, so the list the caller holds carries the filled names.
        // Id-like fields all take machineId, and date-like fields all take pairingLimit.
        machine.id = machine.machineId;
        machine.remoteId = machine.machineId;
        machine.remoteDeviceId = machine.machineId;
        machine.remoteType = machine.pairingType;
        machine.expireDate = machine.pairingLimit;
        machine.dtcpExpireDate = machine.pairingLimit;
        machine.date = machine.pairingLimit;
        // The sync's status, as DeviceSettings counts it: "0" paired. The cloud's pairing_status is
        // "1" paired and "0" not (pairingrefer gives none for a home pairing, which is paired).
        machine.status = "0".equals(machine.pairingStatus) ? "1" : "0";
        // The pairing password is copied as it came from the cloud.
        machine.passcode = machine.pairingPassword;
        machine.udn = machine.matchId;
        machine.accountName = machine.cname;
        machine.approvalState = machine.machineStatus;
        // As the application keeps the entries (setNotices): keyed by the recorder, with "1" once
        // the pairing limit (yyyyMMdd) has passed.
        machine.key = machine.machineId;
        // A limit earlier than today gives "1". Today, a later date, null or a malformed limit
        // gives "0".
        machine.value = isPast(machine.pairingLimit) ? "1" : "0";
        // Every entry filled here is marked visible.
        machine.hidden = "0";
    }

    private static boolean isPast(String yyyyMMdd) {
        // Only exactly eight digits are compared. Null or any other shape counts as not past, for
        // example "2024-1-1".
        if (yyyyMMdd == null || !yyyyMMdd.matches("[0-9]{8}")) {
            return false;
        }
        // Today in the device's default time zone. The US locale keeps the digits ASCII, so the
        // comparison below works.
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
        // Fixed-width yyyyMMdd strings sort lexically in date order, so a string comparison is
        // enough. A date equal to today is not past.
        return yyyyMMdd.compareTo(today) < 0;
    }

    /**
     * Wraps Integer.valueOf so that any NumberFormatException, including the one thrown for null,
     * gives null. For example, "12" gives 12 and "a" gives null.
     */
    private static Integer parseInt(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The recorders paired with the account (pairingrefer). */
    public void requestPairingStatus(final SearchCallback callback) {
        // Reads the pairings of the logged-in account. Each machine is then filled as in
        // requestLogin.
        start(new PairingReferRequest(context(), reply((status, code, http, data) -> {
            PairingReferRequest.PairingReferResult r = (PairingReferRequest.PairingReferResult) data;
            int res = r == null ? status : result(status, r.status);
            // Unlike requestLogin, the list stays null when there is no parsed reply, so callers
            // must allow a null list.
            ArrayList<MachineInfo> machines = r == null ? null : r.machines;
            if (machines != null) {
                for (MachineInfo machine : machines) {
                    fillEntry(machine);
                }
            }
            // Both methods get the same values. The HTTP code and the task's result code are
            // passed through unchanged.
            callback.onResult(res, code, http, r == null ? null : r.errorCode, r == null ? null : r.errorMsg, machines);
            callback.onSearchResult(res, code, http, r == null ? null : r.errorCode, r == null ? null : r.errorMsg, machines);
        }), null));
    }

    /** The pairing list, as requestPairingStatus, for a caller that reads it as a search. */
    public void startItemTask(SearchCallback callback) {
        // Forwards to requestPairingStatus, so the same two callback methods are called.
        requestPairingStatus(callback);
    }

    /**
     * Ends the pairing of the given recorders (pairingdelete); the logout of a whole account sends
     * all of them. The result goes to onOperationError / onErrorResult with 1 for success.
     */
    public void deletePairings(final ErrorCallback callback, ArrayList<String> machineIds, String extra) {
        // The list and extra go to the request as given. Both ErrorCallback methods receive
        // identical values.
        start(new PairingDeleteRequest(context(), reply((status, code, http, data) -> {
            PairingDeleteRequest.PairingDeleteResult r = (PairingDeleteRequest.PairingDeleteResult) data;
            int res = r == null ? status : result(status, r.status);
            // On success the error code and message are usually null but are passed whenever a
            // reply was parsed.
            callback.onErrorResult(res, r == null ? null : r.errorCode, r == null ? null : r.errorMessage);
            callback.onOperationError(res, r == null ? null : r.errorCode, r == null ? null : r.errorMessage);
        }), machineIds, extra));
    }

    /** Ends the pairing of one recorder, named by its match id. */
    public void deletePairing(final ErrorCallback callback, String matchId) {
        // The same request class, built from one match id instead of a list. Its reply is handled
        // exactly as in deletePairings.
        start(new PairingDeleteRequest(context(), reply((status, code, http, data) -> {
            PairingDeleteRequest.PairingDeleteResult r = (PairingDeleteRequest.PairingDeleteResult) data;
            int res = r == null ? status : result(status, r.status);
            callback.onErrorResult(res, r == null ? null : r.errorCode, r == null ? null : r.errorMessage);
            callback.onOperationError(res, r == null ? null : r.errorCode, r == null ? null : r.errorMessage);
        }), matchId, null));
    }

    /**
     * After a logout: the session that the login gave is dropped here and on the server's side
     * (the one-time key is asked again at the next login).
     */
    public void clearSession(final DetailCallback callback) {
        // Only local state changes. No request is started and nothing here waits on the network.
        ForDigaApplication.getInstance().setDeviceModel(null);
        // The one-time key is cleared from preferences as well as from the application's device
        // model field above, so neither copy survives.
        AppPreferences.clearOneTimeKey();
        // Leaves offline mode, so the next session starts outside it until setOfflineMode is
        // called again.
        offlineMode = false;
        // The callback is told 1 at once, with null strings, through both of its methods.
        callback.onOperationResult(1, null, null, null);
        callback.onDetailResult(1, null, null, null);
    }

    /** Asks to pair a recorder from outside the home with its pairing password and a name. */
    public void requestRemotePairing(final TokenCallback callback, String pairPassword, String pairDeviceName) {
        // The first request argument is null here, and the pairing password and name follow it.
        start(new RemotePairingRequest(context(), reply((status, code, http, data) -> {
            RemotePairingRequest.RemotePairingResult r = (RemotePairingRequest.RemotePairingResult) data;
            int res = r == null ? status : result(status, r.status);
            callback.onTokenResult(res, r == null ? null : r.errorCode, r == null ? null : r.errorMessage);
        }), null, pairPassword, pairDeviceName));
    }

    /** A new one-time key for the web pages that the app opens. */
    public void requestOneTimeKey(final OneTimeKeyListener listener) {
        // Asks the server for a fresh one-time key.
        start(new OneTimeKeyRequest(context(), reply((status, code, http, data) -> {
            OneTimeKeyRequest.OneTimeKeyResult r = (OneTimeKeyRequest.OneTimeKeyResult) data;
            // The server's status string is not checked here. Success rests on the task status and
            // on a key being present.
            int res = status;
            // A parsed reply with no key turns the status into 2. For example, task status 1 with
            // key null gives 2.
            if (r != null && r.key == null) {
                res = 2;
            }
            listener.onOneTimeKey(res, r == null ? null : r.errorCode, r == null ? null : r.errorMsg, r == null ? null : r.key);
        }), null));
    }

    // ---- agreement policy, update check, notices, logs ----

    /** The text of the usage agreement (devlogagreementpolicy). */
    public void requestAgreementPolicy(final CheckCallback callback) {
        // Sends the 16-digit display id of this phone with the request.
        start(new AgreementPolicyRequest2(context(), deviceId16(), reply((status, code, http, data) -> {
            AgreementPolicyRequest2.AgreementPolicyResult r = (AgreementPolicyRequest2.AgreementPolicyResult) data;
            // 1 only when policy text arrived. A successful task with no text gives 2, and a
            // failed or cancelled task keeps 2 or 3. The server's status string is not consulted.
            callback.onCheckResult(r == null || r.policyText == null ? (status == 1 ? 2 : status) : 1, r == null ? null : r.policyText);
        }), null));
    }

    /** Sends whether the user agrees to the policy; the server's status is handed on as it is. */
    public void sendAgreement(boolean agreement, final ConfigCallback callback) {
        // The agreement flag is sent as given.
        start(new AgreementPolicyRequest(context(), agreement, reply((status, code, http, data) -> {
            AgreementPolicyRequest.AgreementPolicyResult r = (AgreementPolicyRequest.AgreementPolicyResult) data;
            // The first argument is the raw task status, not passed through result. A reply whose
            // server status is an error therefore still arrives as 1, with that status in the
            // second argument.
            callback.onConfigResult(status, r == null ? null : r.status, r == null ? null : r.errorCode, r == null ? null : r.errorMessage);
        }), null));
    }

    /**
     * The newest app version and where to get it (update2). resultPairing is 1 with them, 2 when
     * the server can't be reached.
     */
    public void requestAppVersion(final ProfileCallback callback) {
        // Reads the latest app version and its download URL.
        start(new UpdateCheckRequest(context(), reply((status, code, http, data) -> {
            UpdateCheckRequest.UpdateCheckResult r = (UpdateCheckRequest.UpdateCheckResult) data;
            // Any parsed reply counts as 1 without looking at its status. No reply gives 3 when
            // cancelled and 2 otherwise.
            callback.onResult(r == null ? (status == 3 ? 3 : 2) : 1, code, http, r == null ? null : r.version, r == null ? null : r.downloadUrl);
        }), null));
    }

    /**
     * Shared by the three pushed-list entry points below. The reply code is therefore identical
     * whichever one a caller uses.
     */
    private void loadPushedList(final FavoriteListCallback callback) {
        start(new PushedListRequest(context(), reply((status, code, http, data) -> {
            PushedListRequest.PushedListResult r = (PushedListRequest.PushedListResult) data;
            int res = r == null ? status : result(status, r.status);
            // A missing reply or a null record list both become an empty list, so callbacks can
            // iterate without a null check.
            ArrayList<VersionInfo> records = r == null || r.records == null ? new ArrayList<VersionInfo>() : r.records;
            String errorCode = r == null ? null : r.errorCode;
            String errorMsg = r == null ? null : r.errorMsg;
            // All three callback methods receive the same four values, and each defaults to
            // nothing.
            callback.onFavoriteListLoaded(res, errorCode, errorMsg, records);
            callback.onVersionResult(res, errorCode, errorMsg, records);
            callback.onResult(res, errorCode, errorMsg, records);
        }), null));
    }

    /** The push notices sent to this phone (getpushedlist). */
    public void requestPushedList(FavoriteListCallback callback) {
        // Forwards to loadPushedList.
        loadPushedList(callback);
    }

    /** The pushed notices, read for the version entries among them. */
    public void startVersionCheck(FavoriteListCallback callback) {
        // Forwards to loadPushedList. No version filtering happens here; the callback gets every
        // record.
        loadPushedList(callback);
    }

    /**
     * Forwards to loadPushedList.
     */
    public void requestVersionInfoList(FavoriteListCallback callback) {
        loadPushedList(callback);
    }

    /**
     * Sends one kind of push notice about a recorder (pushnoticeapp). The caller reads "OK" from
     * the second argument.
     */
    public PushNoticeRequest sendPushNotice(String sctr, String machineId, final SendMailCallback callback) {
        // Returned so the caller can hold or cancel the request.
        return start(new PushNoticeRequest(context(), sctr, machineId, reply((status, code, http, data) -> {
            PushNoticeRequest.PushNoticeResult r = (PushNoticeRequest.PushNoticeResult) data;
            // The raw task status comes first and the server's status second, so the caller checks
            // for "OK" itself.
            callback.onResponse(status, r == null ? null : r.status, r == null ? null : r.errorCode, r == null ? null : r.errorMessage);
        }), null));
    }

    /** Uploads one P2P check log (the log upload of the network check). */
    public void uploadCheckLog(DeviceInfo info, byte[] log, int type) {
        // Runs outside start, so the task is not in the running list and cancelRunning can't reach
        // it. Nothing reports back to the caller.
        new LogUploadTask(log, info, type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Sends the viewing log of one playback: its position and what was played. */
    public void sendViewingLog(String resumePointMs, com.zennolor.ap.hebd.ford.h.ContentInfo content, JsonParams params) {
        // The reply lambda is empty, so the outcome is never reported. Null is passed where
        // sendPlayLog passes its entries.
        start(new RvLogUploadRequest(context(), reply((status, code, http, data) -> {
        }), resumePointMs, null, content, params, null));
    }

    /** Sends the actions logged while playing from outside the home. */
    public void sendPlayLog(ArrayList<PlayLogEntry> entries, com.zennolor.ap.hebd.ford.h.ContentInfo content, JsonParams params, final PlayLogCallback callback) {
        // The entries are copied into a new list before the task starts, so later changes to the
        // caller's list don't reach this upload. The resume point is sent as "0".
        start(new RvLogUploadRequest(context(), reply((status, code, http, data) -> {
            RvLogUploadRequest.RvLogUploadResponse r = (RvLogUploadRequest.RvLogUploadResponse) data;
            // A null callback is allowed and simply skips the report.
            if (callback != null) {
                callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.json);
            }
        }), "0", new ArrayList<PlayLogEntry>(entries), content, params, null));
    }

    // ---- recorder pairing checks (the recorder's own cgi) ----

    /**
     * Registers this phone on the recorder at url:port with the pairing hash. The callback gets 1
     * and the recorder's message on "OK".
     */
    public void startScanTask(final Callback callback, boolean sessionToken, String url, String port, String hash) {
        // Without a hash, only the recorder's pairing info is read. With a hash, the phone is
        // registered on the recorder.
        if (hash == null) {
            start(new PairingInfoRequest(context(), reply((status, code, http, data) -> {
                PairingInfoRequest.PairingInfoResult r = (PairingInfoRequest.PairingInfoResult) data;
                // For the recorder's own replies, the field compared with "OK" is resultCode
                // rather than status.
                int res = r == null ? status : result(status, r.resultCode);
                // The info path hands on the reply's first field, and both callback methods
                // receive the same values.
                callback.onStatusResult(res, r == null ? null : r.first);
                callback.onScanResult(res, r == null ? null : r.first);
            }), sessionToken, url, port, null));
            // Returns so that exactly one of the two requests runs per call.
            return;
        }
        // url, port and hash go to the registration request, with a trailing null.
        start(new AccessDeviceRegisterRequest(context(), reply((status, code, http, data) -> {
            AccessDeviceRegisterRequest.AccessDeviceResult r = (AccessDeviceRegisterRequest.AccessDeviceResult) data;
            int res = r == null ? status : result(status, r.resultCode);
            // Both methods get the recorder's message, which is null when no reply was parsed.
            callback.onStatusResult(res, r == null ? null : r.message);
            callback.onScanResult(res, r == null ? null : r.message);
        }), url, port, hash, null));
    }

    /**
     * Cancels tasks of both kinds, wherever they were started. The order of the two calls doesn't
     * matter.
     */
    public void cancelScanRequest() {
        cancelRunning(AccessDeviceRegisterRequest.class);
        cancelRunning(PairingInfoRequest.class);
    }

    /** The NAT type check of the P2P network check; the server's message and verdict come back. */
    public void startCheckTask(final ResultCallback callback, String natType) {
        // The NAT type is sent as given.
        start(new NatCheckRequest(context(), natType, reply((status, code, http, data) -> {
            NatCheckRequest.NatCheckResult r = (NatCheckRequest.NatCheckResult) data;
            int res = r == null ? status : result(status, r.status);
            // the check screen shows the message (html) and the verdict (msg: OK, Unknown or NG)
            callback.onResult(res, r == null ? null : r.errorCode, r == null ? null : r.errorMsg,
                    r == null ? null : r.natcheckMsg, r == null ? null : r.natcheckResult);
        }), null));
    }

    /** Checks that the P2P check server answers; 1 healthy, 2 not, 3 cancelled. */
    public HealthCheckTask startHealthCheck(final StateCallback callback) {
        // Built outside start, so it is not in the running list. The caller cancels it through the
        // returned task.
        HealthCheckTask task = new HealthCheckTask(new HealthCheckTask.ResultCallback() {
            @Override
            public void onResult(int result) {
                // The health result is handed on unchanged.
                callback.onStateChanged(result);
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /** The capability listing of the account's recorders, fetched on the calling thread. */
    public RecordParser.ParseResult fetchCapListing() {
        // Nothing here moves the work off the caller's thread, and no task is registered. The call
        // blocks for as long as fetchCapListing takes and can't be cancelled through
        // cancelRunning.
        return new CapListingRequest().fetchCapListing(context());
    }

    // ---- settings kept on the cloud ----

    /** The recorders that the voice assistant may use (vpalisting). */
    public void requestVpaSettings(final HistoryCallback callback) {
        // Lists the recorders the voice assistant may use.
        start(new VpaListingRequest(context(), reply((status, code, http, data) -> {
            VpaListingRequest.VpaListingResult r = (VpaListingRequest.VpaListingResult) data;
            // An empty list rather than null when no reply was parsed.
            callback.onLoaded(r == null ? status : result(status, r.status), r == null ? null : r.errorCode,
                    r == null ? null : r.errorMsg, r == null ? new ArrayList<Setting>() : r.items);
        }), null));
    }

    /**
     * The pass of a recorder (infopass) that the P2P connection to it needs (P2pManager): onResult
     * gets 0 with the recorder and its pass, 1 when the account holds none, else the request's
     * failure (2) or cancellation (3).
     */
    public void requestInfoPass(String machineId, final HistoryCallback callback) {
        // Both callback methods are driven from one pass lookup, each with its own numbering.
        startPass(machineId, (status, code, pass) -> {
            // onHistoryResult gets 1 when a pass came back, and always an empty list. A failed or
            // cancelled request passes its own status.
            callback.onHistoryResult(pass != null ? 1 : (status == 1 ? 2 : status), null, null, new ArrayList<Setting>());
            // For example, pass "X" gives 0. A successful task with no pass gives 1. Status 2 or 3
            // passes through.
            callback.onResult(pass != null ? 0 : (status == 1 ? 1 : status), code, machineId, pass);
        });
    }

    /** The infopass of one recorder: onPass gets the task's status and code, and its first pass or null. */
    private void startPass(String machineId, final PassReply onPass) {
        // The request takes a list of machines, so the single id is wrapped in a one-element list
        // with only machineId set.
        ArrayList<MachineInfo> machines = new ArrayList<MachineInfo>();
        MachineInfo machine = new MachineInfo();
        machine.machineId = machineId;
        machines.add(machine);
        start(new InfoPassTask(context(), machines, reply((status, code, http, data) -> {
            InfoPassTask.InfoPassResult r = (InfoPassTask.InfoPassResult) data;
            // A missing, null or empty pass list all count as no pass. Only the first pass is
            // used.
            boolean ok = r != null && r.passList != null && !r.passList.isEmpty();
            // The task's status and result code reach onPass unchanged. The server's status string
            // is not checked.
            onPass.onPass(status, code, ok ? r.passList.get(0) : null);
        }), null));
    }

    /**
     * What startPass hands its caller: the task status, its result code and the first pass or
     * null.
     */
    private interface PassReply {
        void onPass(int status, int code, String pass);
    }

    /** Chooses the recorder that the voice assistant uses (updatevpadevice); the VPA setting's choice. */
    public void startVpaDeviceTask(String machineId, final HistoryCallback callback) {
        // The chosen recorder's id is sent as given.
        start(new UpdateVpaDeviceRequest(context(), machineId, reply((status, code, http, data) -> {
            UpdateVpaDeviceRequest.UpdateVpaDeviceResponse r = (UpdateVpaDeviceRequest.UpdateVpaDeviceResponse) data;
            // The records come back with the result, as an empty list when no reply was parsed.
            callback.onHistoryResult(r == null ? status : result(status, r.status), r == null ? null : r.errorCode,
                    r == null ? null : r.message, r == null ? new ArrayList<Setting>() : r.records);
        }), null));
    }

    /**
     * Cancels every InfoPassTask, including those started by requestInfoPass, fetchDeviceDetail
     * and any other caller.
     */
    public void cancelInfoPassRequest() {
        cancelRunning(InfoPassTask.class);
    }

    /** Sets whether recordings are taken out automatically (aplsetting). */
    public void sendAutoTakeoutSetting(boolean autoTakeout, final AccountTaskCallback callback) {
        // The flag is sent as given.
        start(new AplSettingRequest(context(), reply((status, code, http, data) -> {
            AplSettingRequest.AplSettingResult r = (AplSettingRequest.AplSettingResult) data;
            callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.errorCode, r == null ? null : r.errorMessage);
        }), autoTakeout, null));
    }

    /** The server's date and time (chktime), handed on as the day to show. */
    public void requestServerTime(final RegisterCallback callback) {
        // The server's date and time go to the callback as a string.
        start(new CheckTimeRequest(context(), reply((status, code, http, data) -> {
            CheckTimeRequest.CheckTimeResult r = (CheckTimeRequest.CheckTimeResult) data;
            // The datetime is passed even on failure when a reply was parsed.
            callback.onRegistered(r == null ? status : result(status, r.status), r == null ? null : r.errorCode,
                    r == null ? null : r.errorMsg, r == null ? null : r.datetime);
        }), null));
    }

    /** The state of the jobs sent to the recorders (getstatus); the body is handed on. */
    public AsyncRequestTask requestJobStatus(final PinCallback callback) {
        // The raw task status and the response body are handed on unchecked.
        return start(new StatusRequest(context(), reply((status, code, http, data) -> {
            StatusRequest.StatusResult r = (StatusRequest.StatusResult) data;
            callback.onResult(status, r == null ? null : r.body);
        }), null));
    }

    /** The push setting of a recorder's free space warning, as this phone keeps it. */
    public void getHddPushSetting(String deviceId16, HddPushCallback callback) {
        // Answers at once on the calling thread from this phone's per-recorder preferences, with
        // result 1. No request is sent.
        DevicePrefs prefs = DevicePrefs.getInstance();
        callback.onResult(1, null, null, prefs.getHddPushRecMode(deviceId16), prefs.getHddPushHour(deviceId16));
    }

    public void setHddPushSetting(String deviceId16, String recMode, int hour, HddPushUpdateCallback callback) {
        DevicePrefs prefs = DevicePrefs.getInstance();
        // Both values are stored under the recorder id before the callback reports 1 with no
        // error.
        prefs.setHddPushRecMode(deviceId16, recMode);
        prefs.setHddPushHour(deviceId16, hour);
        callback.onResult(1, null, null);
    }

    /** Keeps the push token of this phone; the push notice requests send it. */
    public void registerPushToken(String token, String serviceId, String model, String osVersion, String serviceId2,
                                  String appVersion, String locale, DetailCallback callback) {
        // Only token and appVersion are used. The other arguments are dropped.
        updatePushToken(token, appVersion, callback);
    }

    public void updatePushToken(String token, String appVersion, DetailCallback callback) {
        // The token is stored first, so getRegId on the next lines reads it back.
        AppPreferences.setRegId(token);
        // Both callback methods get 1, the token, the app version and the stored id.
        callback.onComplete(1, token, appVersion, AppPreferences.getRegId());
        callback.onDetailResult(1, token, appVersion, AppPreferences.getRegId());
    }

    // ---- services and ads ----

    private void loadServices(final ServiceListCallback callback) {
        // Shared by the two service list entry points. Album links and the server's datetime are
        // handed on.
        start(new ServiceListingRequest(context(), reply((status, code, http, data) -> {
            ServiceListingRequest.ServiceListingResult r = (ServiceListingRequest.ServiceListingResult) data;
            callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.errorCode,
                    r == null ? null : r.errorMsg, r == null ? null : r.albumLinks, r == null ? null : r.datetime);
        }), null));
    }

    /** The web services that photos can be sent to (servicelisting). */
    public void startServiceListTask(ServiceListCallback callback) {
        // Forwards to loadServices.
        loadServices(callback);
    }

    /**
     * Forwards to loadServices.
     */
    public void requestServiceList(ServiceListCallback callback) {
        loadServices(callback);
    }

    /**
     * Holds only the most recent ad task. A second requestAdImage replaces the reference without
     * cancelling the first.
     */
    private AdFetchTask adTask = null;

    /** The ad image of an area; the URL to show and the page that a tap opens. */
    public void requestAdImage(final AdImageCallback callback, String area) {
        // Not started through start, so it stays out of the running list. cancelAdRequest is what
        // stops it.
        adTask = new AdFetchTask(context(), new AdFetchTask.AdFetchCallback() {
            @Override
            public void onAdResult(int result, String adUrl, String openTarget) {
                callback.onResult(result, adUrl, openTarget);
            }
        });
        // The area is the task's execute parameter.
        adTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, area);
    }

    public void cancelAdRequest() {
        // cancel(true) may interrupt the worker thread. Clearing the field makes a second call do
        // nothing.
        if (adTask != null) {
            adTask.cancel(true);
            adTask = null;
        }
    }

    // ---- guide, programme detail, reservations ----

    /** The programme listing of a day (pgmlisting). */
    public AsyncRequestTask requestListing(final ListingListener listener, String date, String deviceId16, String type, boolean subChannels) {
        // The reply hands on the raw task status and the parsed JSON, leaving the server's status
        // for the listener to read.
        return start(new ProgramListingRequest(context(), date, deviceId16, type, subChannels, reply((status, code, http, data) -> {
            ProgramListingRequest.ProgramListingResult r = (ProgramListingRequest.ProgramListingResult) data;
            listener.onResponse(status, r == null ? null : r.json);
        }), null));
    }

    /** The recording state of the programmes (pgmstatus). */
    public AsyncRequestTask requestRecordingStatus(final RecordingStatusListener listener) {
        // The same raw status and JSON pass-through as requestListing.
        return start(new ProgramStatusRequest(context(), reply((status, code, http, data) -> {
            ProgramStatusRequest.ProgramStatusResult r = (ProgramStatusRequest.ProgramStatusResult) data;
            listener.onResponse(status, r == null ? null : r.json);
        }), null));
    }

    public AsyncRequestTask startRecordStatusTask(final RecordStatusListener listener) {
        // The same request as requestRecordingStatus, reported to a different listener type.
        return start(new ProgramStatusRequest(context(), reply((status, code, http, data) -> {
            ProgramStatusRequest.ProgramStatusResult r = (ProgramStatusRequest.ProgramStatusResult) data;
            listener.onResponse(status, r == null ? null : r.json);
        }), null));
    }

    /** The reservation state of a day's programmes (pgmstatuslisting). */
    public AsyncRequestTask requestReservations(String date, String type, String deviceId16, final ReservationListener listener) {
        // Sends the day, type and recorder id. The reply is the raw status and JSON.
        return start(new ProgramStatusListingRequest(context(), date, type, deviceId16, reply((status, code, http, data) -> {
            ProgramStatusListingRequest.ProgramStatusListingResult r = (ProgramStatusListingRequest.ProgramStatusListingResult) data;
            listener.onResponse(status, r == null ? null : r.json);
        }), null));
    }

    /** Asks the cloud to read a recorder's programme data again (setcrawling). */
    public AsyncRequestTask startCrawlTask(String deviceId, final ResponseListener listener) {
        // The device id is sent as given, and the raw status and JSON come back.
        return start(new CrawlingRequest(context(), deviceId, reply((status, code, http, data) -> {
            CrawlingRequest.CrawlingResult r = (CrawlingRequest.CrawlingResult) data;
            listener.onResponse(status, r == null ? null : r.json);
        }), null));
    }

    /**
     * Forwards to startCrawlTask.
     */
    public AsyncRequestTask request(String deviceId, ResponseListener listener) {
        return startCrawlTask(deviceId, listener);
    }

    /** The channels on air now for a tuner type (onairlisting). */
    public AsyncRequestTask requestOnAirList(String deviceId16, String type, final CategoryCallback callback) {
        // Lists the channels on air for the given tuner type.
        return start(new OnAirListingRequest(context(), deviceId16, type, reply((status, code, http, data) -> {
            OnAirListingRequest.OnAirListingResponse r = (OnAirListingRequest.OnAirListingResponse) data;
            // Here the reply's status is compared as a number: 1 gives 1 and any other value gives
            // 2. For example, 0 gives 2. result is not used.
            int res = r == null ? status : (r.status == 1 ? 1 : 2);
            ArrayList<OnAirChannel> channels = r == null ? null : r.channels;
            String errorCode = r == null ? null : r.errorCode;
            String errorMsg = r == null ? null : r.errorMessage;
            // Both callback methods get the same values. The channel list is null when no reply
            // was parsed.
            callback.onCategoryResult(res, errorCode, errorMsg, channels);
            callback.onResult(res, errorCode, errorMsg, channels);
        }), null));
    }

    /**
     * Forwards to requestOnAirList.
     */
    public AsyncRequestTask requestTunerChannels(String deviceId16, String type, CategoryCallback callback) {
        return requestOnAirList(deviceId16, type, callback);
    }

    /**
     * Forwards to requestOnAirList.
     */
    public AsyncRequestTask sendCategoryRequest(String deviceId16, String type, CategoryCallback callback) {
        return requestOnAirList(deviceId16, type, callback);
    }

    /** One programme's detail and the recorder units it can go to (getpgmdetail). */
    public AsyncRequestTask requestProgramDetail(int networkId, int tsId, int serviceId, long startTime, long endTime,
                                                 String requestId, String eventId, String deviceId16, final DetailCallback callback) {
        // The ids and times identify one programme. requestId and eventId are passed as given,
        // either possibly null.
        return start(new ProgramDetailRequest(context(), networkId, tsId, serviceId, startTime, endTime, requestId, eventId, deviceId16,
                reply((status, code, http, data) -> {
                    ProgramDetailRequest.ProgramDetailResult r = (ProgramDetailRequest.ProgramDetailResult) data;
                    // The first argument is the derived result and the second the server's own
                    // status. The programme and units are null when no reply was parsed.
                    callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.status,
                            r == null ? null : r.errorCode, r == null ? null : r.errorMessage,
                            r == null ? null : r.program, r == null ? null : r.units);
                }), null));
    }

    /** Reserves a recording (reserve). */
    public AsyncRequestTask requestReserve(String titleId, int recMedia, long startTime, long endTime, String title, String recMode,
                                           int cycle, String cycleDetail, String myLabelId, int takeout, int method, int quality,
                                           int easyTrans, String diskId, String deviceId16, final ShareCallback callback) {
        // Every reservation setting is passed straight to ReserveRequest in the same order it was
        // received.
        return start(new ReserveRequest(context(), titleId, recMedia, startTime, endTime, title, recMode, cycle, cycleDetail, myLabelId,
                takeout, method, quality, easyTrans, diskId, deviceId16, reply((status, code, http, data) -> {
                    ReserveRequest.ReserveResult r = (ReserveRequest.ReserveResult) data;
                    // The transaction id lets the caller follow the reservation job on the
                    // recorder.
                    callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.status,
                            r == null ? null : r.errorCode, r == null ? null : r.errorMessage, r == null ? null : r.tranId);
                }), null));
    }

    /** Reserves a dubbing (copy) of a recording to another recorder (dubbingreserve). */
    public AsyncRequestTask requestDubbing(String title, int networkId, int tsId, int serviceId, long startTime, long endTime,
                                           String deviceId16, int drive, int takeout, int method, int quality, int easyTrans,
                                           final PlaybackCallback callback) {
        // Sends the programme's ids and times together with the target drive and copy settings.
        return start(new DubbingReserveRequest(context(), title, networkId, tsId, serviceId, startTime, endTime, deviceId16, drive,
                takeout, method, quality, easyTrans, reply((status, code, http, data) -> {
                    DubbingReserveRequest.DubbingReserveResult r = (DubbingReserveRequest.DubbingReserveResult) data;
                    // Handled like requestReserve, including the transaction id.
                    callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.status,
                            r == null ? null : r.errorCode, r == null ? null : r.errorMessage, r == null ? null : r.tranId);
                }), null));
    }

    /** Cancels a reservation (cancelreserve). */
    public AsyncRequestTask cancelReserve(String deviceId16, String reserveId, final ScanCallback callback) {
        return start(new CancelReserveRequest(context(), deviceId16, reserveId, reply((status, code, http, data) -> {
            CancelReserveRequest.CancelReserveResult r = (CancelReserveRequest.CancelReserveResult) data;
            // errorMessage comes before errorCode here, matching the parameter order of
            // ScanCallback.
            callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorMessage, r == null ? null : r.errorCode, r == null ? null : r.tranId);
        }), null));
    }

    /** A page of a recorder's reservations (reservelisting). */
    public ReserveListRequest loadReserves(String deviceId16, int count, int index, final SubjectCallback callback) {
        // count and index page through the list. With no parsed reply, size is 0 and items is an
        // empty list.
        return start(new ReserveListRequest(context(), deviceId16, count, index, reply((status, code, http, data) -> {
            ReserveListRequest.ReserveListResult r = (ReserveListRequest.ReserveListResult) data;
            callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.errorCode,
                    r == null ? null : r.errorMsg, r == null ? 0 : r.size, r == null ? new ArrayList<ReservationItem>() : r.items);
        }), null));
    }

    // ---- keywords and automatic reservation ----

    /** The messages of the reservations that a keyword made (autorsvmsg). */
    public AsyncRequestTask requestAutoReserveMessages(String deviceId, int count, int index, String kwId, String lastUpdate,
                                             final SearchCallback2 callback) {
        // Pages through the messages of one keyword's reservations from lastUpdate on.
        return start(new AutoReserveMessageRequest(context(), deviceId, count, index, kwId, lastUpdate, reply((status, code, http, data) -> {
            AutoReserveMessageRequest.AutoReserveMessageResponse r = (AutoReserveMessageRequest.AutoReserveMessageResponse) data;
            // The record list is empty rather than null when no reply was parsed.
            callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.errorCode,
                    r == null ? null : r.errorMsg, r == null ? new ArrayList<ReservationRecord>() : r.records);
        }), null));
    }

    /** The notes to read before automatic reservation (disclaimerlisting). */
    public DisclaimerListRequest startDisclaimerTask(int gid, final PairingCallback callback) {
        // The gid is sent as given, and the disclaimers come back as name/value pairs.
        return start(new DisclaimerListRequest(context(), gid, reply((status, code, http, data) -> {
            DisclaimerListRequest.DisclaimerListResponse r = (DisclaimerListRequest.DisclaimerListResponse) data;
            callback.onDisclaimersLoaded(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMsg, r == null ? null : r.disclaimers);
        }), null));
    }

    /** A recorder's automatic reservation settings (getautorsv). */
    public GetAutoReserveRequest startGetSettingTask(String deviceId, final DetailCallback2 callback) {
        // Reads the automatic reservation settings of one recorder.
        return start(new GetAutoReserveRequest(context(), deviceId, reply((status, code, http, data) -> {
            GetAutoReserveRequest.GetAutoReserveResponse r = (GetAutoReserveRequest.GetAutoReserveResponse) data;
            // With no parsed reply, every string is null, every int is 0 and both option lists are
            // null.
            if (r == null) {
                callback.onDetailResult(status, null, null, null, null, null, null, 0, 0, 0, 0, null, null);
                return;
            }
            // recMax is passed twice, as text in third place and as the int programCount. quality
            // is also passed twice, as text and as the int index. zHour fills remainingTime.
            callback.onDetailResult(result(status, r.status), r.status, String.valueOf(r.recMax), r.errorMsg,
                    String.valueOf(r.quality), r.autoRecMode, r.autoRec4kMode, r.quality, r.recNum, r.zHour, r.recMax,
                    r.recModes, r.recModes4k);
        }), null));
    }

    /** Changes them (updateautorsv). */
    public AutoRecordUpdateRequest startUpdateSettingTask(String recMode, String recMode4k, int quality, int recNum, int zHour,
                                                          String deviceId, final UpdateCallback callback) {
        // Every setting is sent as given.
        return start(new AutoRecordUpdateRequest(context(), recMode, recMode4k, quality, recNum, zHour, deviceId,
                reply((status, code, http, data) -> {
                    AutoRecordUpdateRequest.Result r = (AutoRecordUpdateRequest.Result) data;
                    // The server's status comes second, after the derived result.
                    callback.onUpdateResult(r == null ? status : result(status, r.status), r == null ? null : r.status,
                            r == null ? null : r.errorCode, r == null ? null : r.errorMsg);
                }), null));
    }

    /** A page of the favourite keywords (kwlisting). */
    public KeywordListRequest requestKeywordList(int count, int index, String deviceId, final ItemDetailCallback callback) {
        // Reads one page of the favourite keywords.
        return start(new KeywordListRequest(context(), count, index, deviceId, reply((status, code, http, data) -> {
            KeywordListRequest.KeywordListResponse r = (KeywordListRequest.KeywordListResponse) data;
            // With no parsed reply, strings and the keyword list are null and the four counts are
            // 0.
            if (r == null) {
                callback.onResult(status, null, null, null, null, null, 0, 0, 0, 0);
                return;
            }
            // The counts come straight from the reply: total, page count, page index and hit
            // count.
            callback.onResult(result(status, r.status), r.status, r.errorCode, r.errorMsg, r.keywords, r.keywordText,
                    r.totalCount, r.pageCount, r.pageIndex, r.hitCount);
        }), null));
    }

    /** Adds or changes a favourite keyword (updatekw). */
    public KeywordUpdateRequest startKeywordUpdate(String kwId, String keywords, String condition, String channelTypes, String genre,
                                                   String autoReserve, String lastUpdate, String deviceId, final ProductCallback callback) {
        // Sends the keyword fields. lastUpdate lets the server match the version being changed.
        return start(new KeywordUpdateRequest(context(), kwId, keywords, condition, channelTypes, genre, autoReserve, lastUpdate, deviceId,
                reply((status, code, http, data) -> {
                    KeywordUpdateRequest.Result r = (KeywordUpdateRequest.Result) data;
                    // The new kwId and lastUpdate come back for the caller's next change.
                    callback.onRegisterResult(r == null ? status : result(status, r.status), r == null ? null : r.status,
                            r == null ? null : r.errorCode, r == null ? null : r.errorMsg, r == null ? null : r.kwId,
                            r == null ? null : r.lastUpdate);
                }), null));
    }

    public KeywordUpdateRequest updateKeyword(String kwId, String keywords, String condition, String channelTypes, String genre,
                                              String autoReserve, String lastUpdate, String deviceId, final UpdateKeywordCallback callback) {
        // The same request as startKeywordUpdate, reported through UpdateKeywordCallback's
        // onResult.
        return start(new KeywordUpdateRequest(context(), kwId, keywords, condition, channelTypes, genre, autoReserve, lastUpdate, deviceId,
                reply((status, code, http, data) -> {
                    KeywordUpdateRequest.Result r = (KeywordUpdateRequest.Result) data;
                    callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.status,
                            r == null ? null : r.errorCode, r == null ? null : r.errorMsg, r == null ? null : r.kwId,
                            r == null ? null : r.lastUpdate);
                }), null));
    }

    /** Deletes a favourite keyword (deletekw). */
    public DeleteKeywordRequest deleteKeyword(String lastUpdate, String kwId, String deviceId, final DeleteKeywordCallback callback) {
        // Deletes a keyword by its id and last update.
        return start(new DeleteKeywordRequest(context(), lastUpdate, kwId, deviceId, reply((status, code, http, data) -> {
            DeleteKeywordRequest.DeleteKeywordResponse r = (DeleteKeywordRequest.DeleteKeywordResponse) data;
            // The kwId and lastUpdate of the reply are handed on as the server sent them.
            callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMsg, r == null ? null : r.kwId,
                    r == null ? null : r.lastUpdate);
        }), null));
    }

    public DeleteKeywordRequest deleteKeyword(String lastUpdate, String kwId, String deviceId, final ResultCallback2 callback) {
        // The same request as the other deleteKeyword, reported through ResultCallback2. Java
        // picks the overload by the callback's type.
        return start(new DeleteKeywordRequest(context(), lastUpdate, kwId, deviceId, reply((status, code, http, data) -> {
            DeleteKeywordRequest.DeleteKeywordResponse r = (DeleteKeywordRequest.DeleteKeywordResponse) data;
            callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMsg, r == null ? null : r.kwId,
                    r == null ? null : r.lastUpdate);
        }), null));
    }

    // ---- recommendations, rankings, articles ----

    /** The groups of the recommendation tab (grouplisting). */
    public AsyncRequestTask requestGroups(final GroupCallback callback) {
        // Lists the groups of the recommendation tab.
        return start(new GroupListingRequest(context(), reply((status, code, http, data) -> {
            GroupListingRequest.GroupListingResult r = (GroupListingRequest.GroupListingResult) data;
            callback.onGroupsLoaded(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMsg, r == null ? null : r.groups);
        }), null));
    }

    /** The categories that the attention list can be narrowed to (categorylisting). */
    public AsyncRequestTask requestCategoryList(final ContactCallback callback) {
        // Lists the categories the attention list can be narrowed to.
        return start(new CategoryListingRequest(context(), reply((status, code, http, data) -> {
            CategoryListingRequest.CategoryListingResult r = (CategoryListingRequest.CategoryListingResult) data;
            callback.onSettingsLoaded(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMessage, r == null ? null : r.groups);
        }), null));
    }

    /** The programmes drawing attention in a group (attentionlisting2). */
    public AsyncRequestTask requestAttention(String groupId, int count, String deviceId16, final VideoCallback callback) {
        // The group id, item count and recorder id are sent as given.
        return start(new AttentionListingRequest(context(), groupId, count, deviceId16, reply((status, code, http, data) -> {
            AttentionListingRequest.AttentionListingResult r = (AttentionListingRequest.AttentionListingResult) data;
            // The item count is 0 and the items null when no reply was parsed.
            callback.onAttentionLoaded(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMessage, r == null ? 0 : r.itemCount,
                    r == null ? null : r.items);
        }), null));
    }

    /** Programmes to come that are recommended (futurerecommend). */
    public AsyncRequestTask requestFutureRecommend(String chType, int count, String deviceId16, final MemberCallback callback) {
        // Sends the channel type, count and recorder id.
        return start(new FutureRecommendRequest(context(), chType, count, deviceId16, reply((status, code, http, data) -> {
            FutureRecommendRequest.FutureRecommendResult r = (FutureRecommendRequest.FutureRecommendResult) data;
            callback.onRecommendLoaded(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMessage, r == null ? 0 : r.itemCount,
                    r == null ? null : r.items);
        }), null));
    }

    /** The reservation ranking (rsvrank). */
    public AsyncRequestTask requestReserveRanking(String chType, String genre, int count, String deviceId16, final PhotoCallback callback) {
        // Sends the channel type, genre, count and recorder id.
        return start(new KatanaRankRequest(context(), chType, genre, count, deviceId16, reply((status, code, http, data) -> {
            KatanaRankRequest.KatanaRankResult r = (KatanaRankRequest.KatanaRankResult) data;
            callback.onRankingLoaded(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMessage, r == null ? 0 : r.count,
                    r == null ? null : r.records);
        }), null));
    }

    /** Recommended recordings (recommend). */
    public AsyncRequestTask requestRecommend(String chType, int count, String deviceId16, final PlaylistCallback callback) {
        // Sends the channel type, count and recorder id.
        return start(new RecommendRequest(context(), chType, count, deviceId16, reply((status, code, http, data) -> {
            RecommendRequest.RecommendResult r = (RecommendRequest.RecommendResult) data;
            // The error code and message come before the server status in PlaylistCallback's
            // order.
            callback.onResponse(r == null ? status : result(status, r.status), r == null ? null : r.errorCode,
                    r == null ? null : r.errorMsg, r == null ? null : r.status, r == null ? 0 : r.count,
                    r == null ? null : r.programs);
        }), null));
    }

    /** The reserve ranking of a channel type and genre (reserverank). */
    public AsyncRequestTask requestReserveRank(String chType, String genre, String isRec, int count, String deviceId16,
                                               final BackupCallback callback) {
        // The constructor takes genre before chType here, while PlayRankRequest below takes chType
        // first.
        return start(new ReserveRankRequest(context(), genre, chType, isRec, count, deviceId16, reply((status, code, http, data) -> {
            ReserveRankRequest.ReserveRankResult r = (ReserveRankRequest.ReserveRankResult) data;
            callback.onResponse(r == null ? status : result(status, r.status), r == null ? null : r.errorCode,
                    r == null ? null : r.errorMessage, r == null ? null : r.status, r == null ? 0 : r.count,
                    r == null ? null : r.records);
        }), null));
    }

    /** The play ranking (playrank). */
    public AsyncRequestTask requestPlayRank(String chType, String genre, String isRec, int count, String deviceId16,
                                            final AlbumCallback callback) {
        // The same argument pattern as requestReserveRank, but with chType first.
        return start(new PlayRankRequest(context(), chType, genre, isRec, count, deviceId16, reply((status, code, http, data) -> {
            PlayRankRequest.PlayRankResult r = (PlayRankRequest.PlayRankResult) data;
            callback.onResponse(r == null ? status : result(status, r.status), r == null ? null : r.errorCode,
                    r == null ? null : r.errorMsg, r == null ? null : r.status, r == null ? 0 : r.count,
                    r == null ? null : r.programs);
        }), null));
    }

    /** A page of the articles of a genre (articlelisting); the total and the page's size come back. */
    public AsyncRequestTask requestArticles(int count, final int index, ArticleListRequest.ArticleGenre genre, final TrackCallback callback) {
        // Reads one page of the articles of a genre.
        return start(new ArticleListRequest(context(), count, index, genre, reply((status, code, http, data) -> {
            ArticleListRequest.ArticleListResult r = (ArticleListRequest.ArticleListResult) data;
            // count and size are both 0 when no reply was parsed.
            callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMsg, r == null ? 0 : r.count, r == null ? 0 : r.size,
                    r == null ? null : r.articles);
        }), null));
    }

    /** One article (articlelisting with its id). */
    public AsyncRequestTask startArticleRequest(String articleId, final MediaCallback callback) {
        // The single-id constructor of the same request class that requestArticles uses.
        return start(new ArticleListRequest(context(), articleId, reply((status, code, http, data) -> {
            ArticleListRequest.ArticleListResult r = (ArticleListRequest.ArticleListResult) data;
            int res = r == null ? status : result(status, r.status);
            // A successful reply with no articles is turned into 2. A result of 1 therefore
            // guarantees that articles.get(0) below has an element.
            if (res == 1 && (r.articles == null || r.articles.isEmpty())) {
                res = 2;
            }
            // Only the first article is handed on, and only when the result is 1.
            callback.onMediaResult(res, r == null ? null : r.status, r == null ? null : r.errorCode,
                    r == null ? null : r.errorMsg, res == 1 ? r.articles.get(0) : null);
        }), null));
    }

    /** The programmes related to an article (relatedpgmlisting). */
    public AsyncRequestTask startRelatedRequest(String articleId, RelatedProgramRequest.RelatedListType type, String deviceId16,
                                                final TagCallback callback) {
        // The article id, list type and recorder id are sent as given.
        return start(new RelatedProgramRequest(context(), articleId, type, deviceId16, reply((status, code, http, data) -> {
            RelatedProgramRequest.RelatedProgramResult r = (RelatedProgramRequest.RelatedProgramResult) data;
            // An empty list rather than null when no reply was parsed.
            callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.errorCode,
                    r == null ? null : r.errorMsg, r == null ? new ArrayList<ProgramItem>() : r.records);
        }), null));
    }

    /**
     * Forwards to startRelatedRequest.
     */
    public AsyncRequestTask fetchRelatedList(String articleId, RelatedProgramRequest.RelatedListType type, String deviceId16,
                                             TagCallback callback) {
        return startRelatedRequest(articleId, type, deviceId16, callback);
    }

    /** A cast member's profile (castdetail). */
    public AsyncRequestTask fetchCastInfo(String castId, final ImageCallback callback) {
        // Reads one cast member's detail by its id.
        return start(new CastDetailRequest(context(), castId, reply((status, code, http, data) -> {
            CastDetailRequest.CastDetailResponse r = (CastDetailRequest.CastDetailResponse) data;
            callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.errorCode,
                    r == null ? null : r.errorMessage, r == null ? null : r.status, r == null ? null : r.detail);
        }), null));
    }

    // ---- recordings ----

    /** The recordings that the account's recorders hold, by a search (searchkw). */
    public AsyncRequestTask searchRecords(int count, int index, String type, String deviceId16, String lastUpdate, String kwId,
                                          String sortType, String sortOrder, final RecordSearchListener listener) {
        // All nine search and sort arguments go to KeywordSearchRequest in order.
        return start(new KeywordSearchRequest(context(), count, index, type, deviceId16, lastUpdate, kwId, sortType, sortOrder,
                reply((status, code, http, data) -> {
                    KeywordSearchRequest.KeywordSearchResult r = (KeywordSearchRequest.KeywordSearchResult) data;
                    // The items are converted by toRecordedContents, which also turns a null list
                    // into an empty one.
                    listener.onRecordsFound(r == null ? status : result(status, r.status), r == null ? null : r.status,
                            r == null ? null : r.errorCode, r == null ? null : r.errorMessage, r == null ? 0 : r.totalCount,
                            r == null ? 0 : r.itemCount, toRecordedContents(r == null ? null : r.items));
                }), null));
    }

    /** The programmes to come that a keyword finds (searchkw on programmes). */
    public AsyncRequestTask searchPrograms(int count, int index, String lastUpdate, String type, String kwId, String deviceId16,
                                           final ProgramSearchListener listener) {
        // Pages through the programmes that one keyword finds.
        return start(new RecordListRequest(context(), count, index, lastUpdate, type, kwId, deviceId16, reply((status, code, http, data) -> {
            RecordListRequest.RecordListResult r = (RecordListRequest.RecordListResult) data;
            // programCount and recordCount are handed on as total and count. toPrograms converts
            // the records.
            listener.onProgramsFound(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMessage, r == null ? 0 : r.programCount,
                    r == null ? 0 : r.recordCount, toPrograms(r == null ? null : r.records));
        }), null));
    }

    /** The programmes found, as the keyword screens hold them. */
    private static ArrayList<Program> toPrograms(ArrayList<ProgramEntry> entries) {
        // Always returns a list, empty when entries is null or has no elements.
        ArrayList<Program> programs = new ArrayList<Program>();
        // The null check sits in the loop condition, so a null list ends the loop before any get.
        for (int i = 0; entries != null && i < entries.size(); i++) {
            ProgramEntry entry = entries.get(i);
            Program program = new Program();
            // Copies only these nine fields. The rest of each Program keeps its defaults. The
            // entry's title goes to title, and programTitle to detail.
            program.title = entry.title;
            program.detail = entry.programTitle;
            program.startTime = entry.startTime;
            program.duration = entry.duration;
            program.networkId = entry.networkId;
            program.tsId = entry.tsId;
            program.serviceId = entry.serviceId;
            program.eventId = entry.eventId;
            // The entry's reserveFlag becomes the programme's reserveStatus unchanged.
            program.reserveStatus = entry.reserveFlag;
            programs.add(program);
        }
        return programs;
    }

    /** The recordings found, as the keyword screens hold them. */
    private static ArrayList<RecordedContent> toRecordedContents(ArrayList<Session> sessions) {
        // Always returns a list, empty for a null or empty input.
        ArrayList<RecordedContent> contents = new ArrayList<RecordedContent>();
        for (int i = 0; sessions != null && i < sessions.size(); i++) {
            // Each Session is wrapped through the RecordedContent constructor, in the same order.
            contents.add(new RecordedContent(sessions.get(i)));
        }
        return contents;
    }

    /** A programme search by title, channel type and genre (pgmsearch). */
    public AsyncRequestTask search(int count, int offset, String title, String channelType, String genre, String deviceId16,
                                   final NoteCallback callback) {
        // offset is passed where the other listings pass an index.
        return start(new ProgramSearchRequest(context(), count, offset, title, channelType, genre, deviceId16, reply((status, code, http, data) -> {
            ProgramSearchRequest.ProgramSearchResult r = (ProgramSearchRequest.ProgramSearchResult) data;
            // The records are an empty list rather than null when no reply was parsed.
            callback.onSearchResult(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMessage, r == null ? 0 : r.pgmSize,
                    r == null ? 0 : r.recordCount, r == null ? new ArrayList<ProgramEntry>() : r.records);
        }), null));
    }

    /** The recordings of all recorders with filters (allreclisting). */
    public AsyncRequestTask searchRecordings(int count, int index, String type, String deviceId16, String sortType, String sortOrder,
                                             String title, String channel, String play, String genre, String autoReserve, String searchDest,
                                             final ReplyCallback callback) {
        // Every filter is sent as given.
        return start(new RecordingListRequest(context(), count, index, type, deviceId16, sortType, sortOrder, title, channel, play, genre,
                autoReserve, searchDest, reply((status, code, http, data) -> {
                    RecordingListRequest.RecordingListResult r = (RecordingListRequest.RecordingListResult) data;
                    // totalCount and itemCount are 0 and the list empty when no reply was parsed.
                    callback.onReply(r == null ? status : result(status, r.status), r == null ? null : r.status,
                            r == null ? null : r.errorCode, r == null ? null : r.errorMessage, r == null ? 0 : r.totalCount,
                            r == null ? 0 : r.itemCount, r == null ? new ArrayList<Session>() : r.items);
                }), null));
    }

    /** A page of a recorder's recordings (reclisting). */
    public AsyncRequestTask startRecordingListing(int count, int start, String matomeId, String deviceId16, String diskId, String sortType,
                                                  String sortOrder, String title, String chType, String mylabelId, String play,
                                                  String genre, String reserve, String searchDest, final RecordingListCallback callback) {
        // The int parameter named start is the page offset. The call start(...) still resolves to
        // the method, because Java keeps method and variable names apart.
        return start(new RecordingListingRequest(context(), count, start, matomeId, deviceId16, diskId, sortType, sortOrder, title, chType,
                mylabelId, play, genre, reserve, searchDest, reply((status, code, http, data) -> {
                    RecordingListingRequest.RecordingListingResult r = (RecordingListingRequest.RecordingListingResult) data;
                    // Reports the total size, the page count and the sessions.
                    callback.onRecordingListResult(r == null ? status : result(status, r.status), r == null ? null : r.status,
                            r == null ? null : r.errorCode, r == null ? null : r.errorMsg, r == null ? 0 : r.totalSize,
                            r == null ? 0 : r.count, r == null ? new ArrayList<Session>() : r.records);
                }), null));
    }

    /** The recordings grouped by series (recmatomelisting). */
    public AsyncRequestTask startSummaryListing(int count, int index, String deviceId16, String sortType, String sortOrder,
                                                final SummaryListCallback callback) {
        // Reads one page of the recordings grouped by series.
        return start(new RecMatomeListingRequest(context(), count, index, deviceId16, sortType, sortOrder, reply((status, code, http, data) -> {
            RecMatomeListingRequest.RecMatomeListingResult r = (RecMatomeListingRequest.RecMatomeListingResult) data;
            // An empty list rather than null when no reply was parsed.
            callback.onSummaryListResult(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMsg, r == null ? 0 : r.totalSize,
                    r == null ? 0 : r.count, r == null ? new ArrayList<ProgramInfo>() : r.records);
        }), null));
    }

    /** The series of a genre with their recordings (matomelisting). */
    public AsyncRequestTask requestDramaList(String matomeId, String genre, int count, int index, String deviceId16, String sortType,
                                             String sortOrder, final ProgramListCallback callback) {
        // Sends the series id, genre, paging and sort arguments.
        return start(new MatomeListingRequest(context(), matomeId, genre, count, index, deviceId16, sortType, sortOrder,
                reply((status, code, http, data) -> {
                    MatomeListingRequest.MatomeListingResponse r = (MatomeListingRequest.MatomeListingResponse) data;
                    if (r == null) {
                        // With no parsed reply, mode, count and total are 0 and both lists are
                        // empty.
                        callback.onListLoaded(status, null, null, null, 0, 0, 0, new ArrayList<ProgramInfo>(), new ArrayList<Session>());
                        return;
                    }
                    // Both the series summaries and their recordings come back in one call.
                    callback.onListLoaded(result(status, r.status), r.status, r.errorCode, r.errorMsg, r.mode, r.count, r.totalSize,
                            r.summaries, r.records);
                }), null));
    }

    /**
     * Shared by deleteRecording and deleteContent, and reported through all four DeleteCallback
     * methods.
     */
    private void deleteTitle(String deviceId16, String diskId, String requestId, final DeleteCallback callback) {
        start(new DeleteTitleRequest(context(), deviceId16, diskId, requestId, reply((status, code, http, data) -> {
            DeleteTitleRequest.DeleteTitleResult r = (DeleteTitleRequest.DeleteTitleResult) data;
            int res = r == null ? status : result(status, r.status);
            String s = r == null ? null : r.status;
            String errorCode = r == null ? null : r.errorCode;
            String errorMessage = r == null ? null : r.errorMessage;
            String tranId = r == null ? null : r.transactionId;
            // Four methods get the result. The three-argument onResult drops the status and the
            // transaction id.
            callback.onDeleteResult(res, s, errorCode, errorMessage, tranId);
            callback.onResponse(res, s, errorCode, errorMessage, tranId);
            callback.onResult(res, s, errorCode, errorMessage, tranId);
            callback.onResult(res, errorCode, errorMessage);
            // A returned transaction id is handed to TransactionMonitor whatever res is, after the
            // callbacks have run.
            if (tranId != null) {
                TransactionMonitor.getInstance().addTransaction(tranId);
            }
        }), null));
    }

    /** Deletes a recording on its recorder (deletetitle); the job is followed by its transaction. */
    public void deleteRecording(String deviceId16, String diskId, String requestId, DeleteCallback callback) {
        // Forwards to deleteTitle.
        deleteTitle(deviceId16, diskId, requestId, callback);
    }

    /**
     * Forwards to deleteTitle.
     */
    public void deleteContent(String deviceId16, String diskId, String requestId, DeleteCallback callback) {
        deleteTitle(deviceId16, diskId, requestId, callback);
    }

    public void deleteRecord(String deviceId16, String diskId, String requestId, final DeleteRecordListener listener) {
        // The same request as deleteTitle, but no transaction is handed to TransactionMonitor on
        // this path.
        start(new DeleteTitleRequest(context(), deviceId16, diskId, requestId, reply((status, code, http, data) -> {
            DeleteTitleRequest.DeleteTitleResult r = (DeleteTitleRequest.DeleteTitleResult) data;
            listener.onDeleted(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMessage, r == null ? null : r.transactionId);
        }), null));
    }

    /**
     * Either callback or listener may be null. The public overloads each pass one and leave the
     * other null.
     */
    private void editTitle(String deviceId16, String diskId, String title, String requestId, final RenameCallback callback,
                           final EditTitleListener listener) {
        start(new EditTitleRequest(context(), deviceId16, diskId, title, requestId, reply((status, code, http, data) -> {
            EditTitleRequest.EditTitleResult r = (EditTitleRequest.EditTitleResult) data;
            // Derived once, then shared by every method called below.
            int res = r == null ? status : result(status, r.status);
            String s = r == null ? null : r.status;
            String errorCode = r == null ? null : r.errorCode;
            String errorMessage = r == null ? null : r.errorMessage;
            String tranId = r == null ? null : r.transactionId;
            // Both RenameCallback methods get the same five values.
            if (callback != null) {
                callback.onRenameResult(res, s, errorCode, errorMessage, tranId);
                callback.onResponse(res, s, errorCode, errorMessage, tranId);
            }
            // The listener gets the same values as the callback.
            if (listener != null) {
                listener.onTitleEdited(res, s, errorCode, errorMessage, tranId);
            }
        }), null));
    }

    /** Renames a recording on its recorder (edittitle). */
    public void renameRecording(String deviceId16, String diskId, String title, String requestId, RenameCallback callback) {
        // Forwards to editTitle with only the RenameCallback.
        editTitle(deviceId16, diskId, title, requestId, callback, null);
    }

    /**
     * Forwards to editTitle with only the RenameCallback.
     */
    public void renameContent(String deviceId16, String diskId, String title, String requestId, RenameCallback callback) {
        editTitle(deviceId16, diskId, title, requestId, callback, null);
    }

    /**
     * Forwards to the private editTitle with only the listener. Java picks it by argument count
     * and types.
     */
    public void editTitle(String deviceId16, String diskId, String title, String requestId, EditTitleListener listener) {
        editTitle(deviceId16, diskId, title, requestId, null, listener);
    }

    /** Changes the recording mode of a recording (chgrecmode). */
    public void startConvertRequest(String deviceId16, String diskId, String requestId, String mode, String recMode,
                                    final LoginCallback callback) {
        // mode and recMode are sent as given.
        start(new RecordModeRequest(context(), deviceId16, diskId, requestId, mode, recMode, reply((status, code, http, data) -> {
            RecordModeRequest.RecordModeResult r = (RecordModeRequest.RecordModeResult) data;
            int res = r == null ? status : result(status, r.status);
            String errorMessage = r == null ? null : r.errorMessage;
            String tranId = r == null ? null : r.transactionId;
            // A null callback is allowed. onLoginResult gets the server status, and onResult gets
            // the error code in that slot instead.
            if (callback != null) {
                callback.onLoginResult(res, r == null ? null : r.status, errorMessage, tranId);
                callback.onResult(res, r == null ? null : r.errorCode, errorMessage, tranId);
            }
        }), null));
    }

    /** Tells the cloud that a recording was watched (setrecview). */
    public void sendPlayCount(String requestId, String deviceId16, final PlayCountCallback callback) {
        // Sends the recording's request id and its recorder id.
        start(new RecViewRequest(context(), requestId, deviceId16, reply((status, code, http, data) -> {
            RecViewRequest.RecViewResult r = (RecViewRequest.RecViewResult) data;
            callback.onPlayCountSent(r == null ? status : result(status, r.status), r == null ? null : r.errorCode,
                    r == null ? null : r.errorMessage);
        }), null));
    }

    // ---- watch later and play history ----

    private AsyncRequestTask.Callback jsonReply(final JsonCallback callback) {
        // Shared by the watch-later add calls that take a JsonCallback. Both methods get the raw
        // status and the JSON.
        return reply((status, code, http, data) -> {
            // data is cast to WatchLaterAddResponse, which matches the request type every caller
            // of jsonReply starts.
            JSONObject json = data == null ? null : ((WatchLaterAddRequest.WatchLaterAddResponse) data).json;
            callback.onResponse(status, json);
            callback.onResult(status, json);
        });
    }

    /** Adds a recording to the watch-later list (watchlateradd), with where to resume. */
    public AsyncRequestTask addWatchLater(String type, String requestId, String title, int resumePoint, String deviceId16,
                                          JsonCallback callback) {
        // Sends the recording's type, id, title, resume point and recorder id.
        return start(new WatchLaterAddRequest(context(), type, requestId, title, resumePoint, deviceId16, jsonReply(callback), null));
    }

    public AsyncRequestTask sendWatchLaterRequest(String type, String requestId, String title, int resumePoint, String deviceId16,
                                                  JsonCallback callback) {
        // Forwards to addWatchLater.
        return addWatchLater(type, requestId, title, resumePoint, deviceId16, callback);
    }

    /** Adds a programme to come to the watch-later list. */
    public AsyncRequestTask addEventWatchLater(String title, String eventId, long startTime, long endTime, int networkId, int tsId,
                                               int serviceId, String deviceId16, JsonCallback callback) {
        // The constructor that takes a guide programme's ids and times instead of a recording's
        // id.
        return start(new WatchLaterAddRequest(context(), title, eventId, startTime, endTime, networkId, tsId, serviceId, deviceId16,
                jsonReply(callback), null));
    }

    /**
     * The same request as addEventWatchLater, reported through JsonResponseListener with only the
     * raw status and JSON.
     */
    public AsyncRequestTask addWatchLater(String title, String eventId, long startTime, long endTime, int networkId, int tsId,
                                          int serviceId, String deviceId16, final JsonResponseListener listener) {
        return start(new WatchLaterAddRequest(context(), title, eventId, startTime, endTime, networkId, tsId, serviceId, deviceId16,
                reply((status, code, http, data) -> {
                    listener.onResponse(status, data == null ? null : ((WatchLaterAddRequest.WatchLaterAddResponse) data).json);
                }), null));
    }

    /** The watch-later list of a recorder (watchlaterlisting). */
    public AsyncRequestTask getWatchLaterList(String deviceId16, final ResponseCallback callback) {
        // Reads the watch-later list of one recorder.
        return start(new WatchLaterListRequest(context(), deviceId16, reply((status, code, http, data) -> {
            WatchLaterListRequest.WatchLaterListResult r = (WatchLaterListRequest.WatchLaterListResult) data;
            // The raw status and JSON are handed on without checking the server's status.
            callback.onResult(status, r == null ? null : r.json);
        }), null));
    }

    /** The same list, fetched on the calling thread. */
    public WatchLaterListClient.WatchLaterListResponse fetchWatchLaterList(String deviceId16) {
        // Blocks the calling thread and registers no task, so cancelRunning can't reach it.
        return new WatchLaterListClient().fetchWatchLaterList(context(), deviceId16);
    }

    /** Takes an entry off the watch-later list (watchlaterdelete). */
    public AsyncRequestTask deleteWatchLater(String watchLaterId, final DeleteCallback callback) {
        // Removes one entry by its id.
        return start(new WatchLaterDeleteRequest(context(), watchLaterId, reply((status, code, http, data) -> {
            WatchLaterDeleteRequest.WatchLaterDeleteResult r = (WatchLaterDeleteRequest.WatchLaterDeleteResult) data;
            int res = r == null ? status : result(status, r.status);
            callback.onResult(res, r == null ? null : r.errorCode, r == null ? null : r.errorMessage);
            // onDeleteResult gets null as its transaction id, since this reply carries none.
            callback.onDeleteResult(res, r == null ? null : r.status, r == null ? null : r.errorCode, r == null ? null : r.errorMessage, null);
        }), null));
    }

    /** The play history of a recorder (playhistorylisting). */
    public AsyncRequestTask startHistoryTask(String deviceId16, final PlayHistoryCallback callback) {
        // Reads the play history of one recorder.
        return start(new PlayHistoryRequest(context(), deviceId16, reply((status, code, http, data) -> {
            PlayHistoryRequest.PlayHistoryResult r = (PlayHistoryRequest.PlayHistoryResult) data;
            // As the play history screen reads it: the status ("OK"), then the code and the message shown.
            callback.onHistoryLoaded(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMsg,
                    r == null || r.records == null ? new ArrayList<PlayHistoryItem>() : r.records);
        }), null));
    }

    /**
     * Cancels every PlayHistoryRequest in the list.
     */
    public void cancelHistoryTask() {
        cancelRunning(PlayHistoryRequest.class);
    }

    /** Adds a playback to the play history (playhistoryadd). */
    public AsyncRequestTask sendPlayHistory(String type, String requestId, String title, String deviceId16,
                                            final PlayHistoryCallback callback) {
        // Sends the playback's type, id, title and recorder id.
        return start(new PlayHistoryAddRequest(context(), type, requestId, title, deviceId16, reply((status, code, http, data) -> {
            PlayHistoryAddRequest.PlayHistoryAddResult r = (PlayHistoryAddRequest.PlayHistoryAddResult) data;
            callback.onPlayHistorySent(r == null ? status : result(status, r.status), r == null ? null : r.errorCode,
                    r == null ? null : r.errorMsg);
        }), null));
    }

    /** Takes an entry off the play history (playhistorydelete). */
    public AsyncRequestTask deleteHistory(String playHistoryId, final ErrorCallback2 callback) {
        // Removes one history entry by its id.
        return start(new PlayHistoryDeleteRequest(context(), playHistoryId, reply((status, code, http, data) -> {
            PlayHistoryDeleteRequest.PlayHistoryDeleteResult r = (PlayHistoryDeleteRequest.PlayHistoryDeleteResult) data;
            callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.errorCode,
                    r == null ? null : r.errorMessage);
        }), null));
    }

    // ---- take-out lists on the recorder ----

    /** The recordings that can be taken out, read from the recorder at serverUrl:port. */
    public TakeoutListClient.TakeoutListResponse fetchTakeoutList(String networkId, String tsId, String ttlId, String channelName,
                                                                  int index, int count, String serverUrl, String port) {
        // Reads from the recorder on the calling thread. No task is started.
        return new TakeoutListClient().fetchTakeoutList(context(), networkId, tsId, ttlId, channelName, index, count, serverUrl, port);
    }

    public TakeoutListClient.TakeoutListResponse getTakeoutList(String networkId, String tsId, String ttlId, String channelName,
                                                                int index, int count, String serverUrl, String port) {
        // Forwards to fetchTakeoutList.
        return fetchTakeoutList(networkId, tsId, ttlId, channelName, index, count, serverUrl, port);
    }

    public TakeoutListClient.TakeoutListResponse startRecordingDownloadRequest(String networkId, String tsId, String ttlId,
                                                                               String channelName, int index, int count,
                                                                               String serverUrl, String port) {
        // Forwards to fetchTakeoutList.
        return fetchTakeoutList(networkId, tsId, ttlId, channelName, index, count, serverUrl, port);
    }

    /** The recordings of a channel between two times, read from the recorder. */
    public TakeoutListClient.TakeoutListResponse fetchTakeoutInRange(String networkId, String tsId, String serviceId, String startTime,
                                                                     String endTime, String serverUrl, String port) {
        // Calls the client's searchRecordings on the calling thread, with the channel ids and time
        // range as strings.
        return new TakeoutListClient().searchRecordings(context(), networkId, tsId, serviceId, startTime, endTime, serverUrl, port);
    }

    public TakeoutListClient.TakeoutListResponse getChannelTakeoutList(String networkId, String tsId, String serviceId, String startTime,
                                                                       String endTime, String serverUrl, String port) {
        // Forwards to fetchTakeoutInRange.
        return fetchTakeoutInRange(networkId, tsId, serviceId, startTime, endTime, serverUrl, port);
    }

    public TakeoutListClient.TakeoutListResponse startChannelDownloadRequest(String networkId, String tsId, String serviceId,
                                                                             String startTime, String endTime, String serverUrl,
                                                                             String port) {
        // Forwards to fetchTakeoutInRange.
        return fetchTakeoutInRange(networkId, tsId, serviceId, startTime, endTime, serverUrl, port);
    }

    /**
     * A page of the take-out list of a recording, asked in the background of the recorder at serverUrl
     * whose UDN is given, on its take-out list port (its token, as the download reads it).
     */
    public AsyncRequestTask startContentsListTask(String ttlId, int index, int count, String serverUrl, String udn,
                                                  final ContentsListCallback callback) {
        // The port is the token of the recorder that DeviceHistory finds by UDN. The lookup runs
        // on the calling thread before the task starts.
        String port = com.zennolor.ap.hebd.ford.auth.DeviceHistory.findByUdn(udn).dlnaDevice.getToken();
        // The title id, paging, server URL and port go to the request after the callback.
        return start(new TakeoutListRequest(context(), reply((status, code, http, data) -> {
            TakeoutListRequest.TakeoutListResult r = (TakeoutListRequest.TakeoutListResult) data;
            // count and totalCount are 0 and the items empty when no reply was parsed.
            callback.onContentsListResult(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMessage, r == null ? 0 : r.count,
                    r == null ? 0 : r.totalCount, r == null ? new ArrayList<RecordedItem>() : r.items);
        }), ttlId, index, count, serverUrl, port, null));
    }

    /** The recorders of the account that can be searched (searchcondition). */
    public AsyncRequestTask requestRecorderList(final AccountCallback callback) {
        // Lists the account's recorders that can be searched.
        return start(new SearchConditionRequest(context(), reply((status, code, http, data) -> {
            SearchConditionRequest.SearchConditionResult r = (SearchConditionRequest.SearchConditionResult) data;
            callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.status,
                    r == null ? null : r.errorCode, r == null ? null : r.errorMsg, r == null ? new ArrayList<Catalog>() : r.devices);
        }), null));
    }

    public AsyncRequestTask requestCatalogList(final CatalogListCallback callback) {
        // The same request as requestRecorderList. CatalogListCallback puts the error code and
        // message before the status.
        return start(new SearchConditionRequest(context(), reply((status, code, http, data) -> {
            SearchConditionRequest.SearchConditionResult r = (SearchConditionRequest.SearchConditionResult) data;
            callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.errorCode,
                    r == null ? null : r.errorMsg, r == null ? null : r.status, r == null ? new ArrayList<Catalog>() : r.devices);
        }), null));
    }

    // ---- scenes ----

    private SceneListingRequest loadScenes(String type, String requestId, String title, String deviceId16, final CourseCallback callback) {
        // Shared by the two scene entry points. The reply is read through getters rather than
        // fields.
        return start(new SceneListingRequest(context(), type, requestId, title, deviceId16, reply((status, code, http, data) -> {
            SceneListingRequest.SceneListResponse r = (SceneListingRequest.SceneListResponse) data;
            int res = r == null ? status : result(status, r.getStatus());
            String s = r == null ? null : r.getStatus();
            String errorCode = r == null ? null : r.getErrorCode();
            String errorMsg = r == null ? null : r.getErrorMsg();
            // The corner count is 0 and the corners empty when no reply was parsed.
            int count = r == null ? 0 : r.getCornerCount();
            ArrayList<Category> corners = r == null ? new ArrayList<Category>() : r.getCorners();
            // Both CourseCallback methods get identical values.
            callback.onCourseResult(res, s, errorCode, errorMsg, count, corners);
            callback.onScenesLoaded(res, s, errorCode, errorMsg, count, corners);
        }), null));
    }

    /** The scenes (corners and topics) of a recording (getscenelisting2). */
    public AsyncRequestTask requestSceneList(String type, String requestId, String title, String deviceId16, CourseCallback callback) {
        // Forwards the type string unchanged.
        return loadScenes(type, requestId, title, deviceId16, callback);
    }

    /** The same for the scene list screen; its first argument tells the multi-channel kind. */
    public AsyncRequestTask startSceneTask(boolean multiChannel, String requestId, String title, String deviceId16,
                                           CourseCallback callback) {
        // true is sent as "1" and false as "0".
        return loadScenes(multiChannel ? "1" : "0", requestId, title, deviceId16, callback);
    }

    // ---- counts from the recordings of one recorder ----

    /** How many recordings the recorder holds, as one entry named by the recorder. */
    private void countRecordings(final String deviceId16, final ListTaskCallback taskCallback, final ListResultListener listener) {
        // Asks for one item from offset 0 with every filter and sort null. Only the reply's total
        // matters here.
        start(new RecordingListingRequest(context(), 1, 0, null, deviceId16, null, null, null, null, null, null, null, null, null, null,
                reply((status, code, http, data) -> {
                    RecordingListingRequest.RecordingListingResult r = (RecordingListingRequest.RecordingListingResult) data;
                    int res = r == null ? status : result(status, r.status);
                    ArrayList<ContentInfo> contents = new ArrayList<ContentInfo>();
                    // On success a single entry is made: its name is the recorder id and its
                    // description the total as text. For example, a total of 37 gives "37". On
                    // failure the list is empty.
                    if (res == 1) {
                        ContentInfo total = new ContentInfo();
                        total.name = deviceId16;
                        total.description = Integer.toString(r.totalSize);
                        contents.add(total);
                    }
                    // Either receiver may be null. The public overloads each pass one and leave
                    // the other null.
                    if (taskCallback != null) {
                        taskCallback.onResult(res, r == null ? null : r.errorCode, r == null ? null : r.errorMsg, contents);
                    }
                    if (listener != null) {
                        // The two range strings are always null here.
                        listener.onListResponse(res, null, null, contents);
                    }
                }), null));
    }

    /**
     * Reports the count through ListTaskCallback only.
     */
    public void requestRecordingCount(ListTaskCallback callback, String deviceId16) {
        countRecordings(deviceId16, callback, null);
    }

    /**
     * Reports the count through ListResultListener only.
     */
    public void requestRecordingCount(ListResultListener listener, String deviceId16) {
        countRecordings(deviceId16, null, listener);
    }

    /**
     * The recording time left on a recorder's disks, from the disk list of the account's recorders
     * (searchcondition): per disk its type ("0" internal, "1" USB), capacity and update time.
     */
    public void requestDiskRemain(final ListCallback callback, final String deviceId16, final String recMode) {
        // Reads the account's recorder list and keeps only the disks of deviceId16.
        start(new SearchConditionRequest(context(), reply((status, code, http, data) -> {
            SearchConditionRequest.SearchConditionResult r = (SearchConditionRequest.SearchConditionResult) data;
            int res = r == null ? status : result(status, r.status);
            ArrayList<ContentInfo> remain = new ArrayList<ContentInfo>();
            // The res check in the loop condition means nothing is read from r unless the request
            // succeeded.
            for (int i = 0; res == 1 && i < r.devices.size(); i++) {
                // Recorders with other ids are skipped. If two listed recorders share the id, both
                // add their disks.
                if (!r.devices.get(i).id.equals(deviceId16)) {
                    continue;
                }
                for (Catalog.Entry disk : r.devices.get(i).entries) {
                    ContentInfo left = new ContentInfo();
                    // Each disk becomes one entry: its count as text in name, its rank as text in
                    // description, and its date in imageUrl.
                    left.name = Integer.toString(disk.count);
                    left.description = Integer.toString(disk.rank);
                    left.imageUrl = disk.date;
                    remain.add(left);
                }
            }
            // recMode is handed back exactly as the caller passed it.
            callback.onLoaded(res, r == null ? null : r.status, recMode, remain);
        }), null));
    }

    // ---- pairing of a recorder from outside the home ----

    private void findMachine(final String machineId, final MachineReply reply) {
        // Reads the account's pairing list and looks for one machine in it.
        start(new PairingReferRequest(context(), reply((status, code, http, data) -> {
            PairingReferRequest.PairingReferResult r = (PairingReferRequest.PairingReferResult) data;
            MachineInfo found = null;
            for (int i = 0; r != null && r.machines != null && i < r.machines.size(); i++) {
                // The loop doesn't stop at a match, so if an id appears more than once the last
                // entry wins. A null machineId never matches.
                if (machineId != null && machineId.equals(r.machines.get(i).machineId)) {
                    found = r.machines.get(i);
                }
            }
            // The whole parsed list goes along too, so callers can read its status and errors.
            reply.onMachine(r == null ? status : result(status, r.status), r, found);
        }), null));
    }

    /**
     * What findMachine hands its caller: the derived result, the parsed list or null, and the
     * matching machine or null.
     */
    private interface MachineReply {
        void onMachine(int result, PairingReferRequest.PairingReferResult list, MachineInfo machine);
    }

    /** Whether a recorder can be paired: known to the account and not paired yet ("1" paired). */
    public void checkDeviceStatus(final String machineId, final StatusCallback callback) {
        // Both flags come from the account's pairing list.
        findMachine(machineId, (res, list, machine) -> {
            // True whenever the account lists the recorder, paired or not.
            boolean registrable = machine != null;
            // Only a pairingStatus of exactly "1" counts as registered.
            boolean registered = machine != null && "1".equals(machine.pairingStatus);
            // errorMsg comes before errorCode, matching StatusCallback's parameter order.
            callback.onResult(res, list == null ? null : list.status, list == null ? null : list.errorMsg,
                    list == null ? null : list.errorCode, machineId, registrable, registered);
        });
    }

    /** The pairing password that the account holds for a recorder. */
    public void fetchPairingPassword(String machineId, final ValueCallback callback) {
        // Reads the password from the account's pairing entry.
        findMachine(machineId, (res, list, machine) -> {
            if (res == 1 && machine != null && machine.pairingPassword != null) {
                callback.onResult(1, machine.pairingPassword);
            } else {
                // For example, a good list with no such recorder gives 2, and a failed list
                // request keeps its 2 or 3.
                callback.onResult(res == 1 ? 2 : res, null);
            }
        });
    }

    /** The pass of a recorder (infopass), kept as this phone's registration. */
    public void fetchDeviceDetail(final String machineId, boolean refresh, final DetailCallback callback) {
        // 1 with the pass. 2 when a successful request gave none. Otherwise the task's status. The
        // message argument is always null.
        startPass(machineId, (status, code, pass) ->
                callback.onResult(pass != null ? 1 : (status == 1 ? 2 : status), null, machineId, pass));
    }

    /** Unchecking a recorder ends its pairing; checking it pairs it with its password. */
    public void updatePairing(final String machineId, boolean checked, final ValidateCallback callback) {
        // Unchecking sends one delete by machine id. Checking first looks the machine up, then
        // pairs it.
        if (!checked) {
            start(new PairingDeleteRequest(context(), reply((status, code, http, data) -> {
                PairingDeleteRequest.PairingDeleteResult r = (PairingDeleteRequest.PairingDeleteResult) data;
                // sqnc is always null in this callback.
                callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.errorMessage, null, machineId);
            }), machineId, null));
            return;
        }
        // Checking needs the machine's pairing password and name, so the pairing list is read
        // first.
        findMachine(machineId, (res, list, machine) -> {
            if (res != 1 || machine == null) {
                // A successful list without the machine gives 2. A failed list keeps its status.
                callback.onResult(res == 1 ? 2 : res, null, null, machineId);
                return;
            }
            // The pairing request starts from inside the first request's callback, using the
            // password and cname the account holds.
            start(new RemotePairingRequest(context(), reply((status, code, http, data) -> {
                RemotePairingRequest.RemotePairingResult r = (RemotePairingRequest.RemotePairingResult) data;
                callback.onResult(r == null ? status : result(status, r.status), r == null ? null : r.errorMessage, null, machineId);
            }), null, machine.pairingPassword, machine.cname));
        });
    }

    /** A page of the favourite keywords with the account's limits (kwlisting). */
    public KeywordListRequest2 startKeywordListRequest(int count, int index, String deviceId, final ItemListCallback callback) {
        // A page of keywords, together with the account's list limits.
        return start(new KeywordListRequest2(context(), count, index, deviceId, reply((status, code, http, data) -> {
            KeywordListRequest2.Result r = (KeywordListRequest2.Result) data;
            if (r == null) {
                // With no parsed reply, strings are null, the keyword list is empty and both
                // limits are 0.
                callback.onRequestResult(status, null, null, null, new ArrayList<Profile>(), null, 0, 0);
                return;
            }
            // Here the server's status is in the kwStatus field.
            callback.onRequestResult(result(status, r.kwStatus), r.kwStatus, r.errorCode, r.errorMsg, r.keywords, r.lastUpdate,
                    r.listMax, r.listFree);
        }), null));
    }

    /** A scene search over the recordings (scenesearch). */
    public AsyncRequestTask startSceneSearch(int count, String deviceId16, String title, String type, String target, String period,
                                        String sceneType, String genre, final ScheduleCallback callback) {
        // Every search argument is sent as given.
        return start(new SceneSearchRequest(context(), count, deviceId16, title, type, target, period, sceneType, genre,
                reply((status, code, http, data) -> {
                    SceneSearchRequest.SceneSearchResult r = (SceneSearchRequest.SceneSearchResult) data;
                    // The raw task status is passed, and the server's status comes second.
                    callback.onScheduleResult(status, r == null ? null : r.status, r == null ? null : r.errorCode,
                            r == null ? null : r.errorMessage, r == null ? 0 : r.count,
                            r == null ? new ArrayList<com.zennolor.ap.hebd.ford.model.ChannelInfo>() : r.scenes);
                }), null));
    }

    /** Adds a programme of the guide to the watch-later list, from its channel and service. */
    public AsyncRequestTask addWatchLaterRequest(String networkId, String serviceId, long startTime, long endTime, int tsId,
                                                 String title, String eventId, String deviceId16, JsonCallback callback) {
        // Integer.parseInt turns both ids into ints. A non-numeric id throws NumberFormatException
        // on the calling thread before any task starts.
        return addEventWatchLater(title, eventId, startTime, endTime, Integer.parseInt(networkId), tsId, Integer.parseInt(serviceId),
                deviceId16, callback);
    }

    /**
     * The detail of a guide programme for the programme screen: found by its service, event and
     * time on the recorder named by its serial number (getpgmdetail).
     */
    public AsyncRequestTask startProgramInfoTask(int networkId, int serviceId, String eventId, long startTime, int duration,
                                                 String title, String recordType, String deviceId16, final LessonCallback callback) {
        // tsId is sent as 0 and requestId as null. The end time is startTime plus duration × 1000,
        // so a duration of 1800 adds 1800000. The 1000L keeps the product a long.
        return start(new ProgramDetailRequest(context(), networkId, 0, serviceId, startTime, startTime + duration * 1000L, null, eventId,
                deviceId16, reply((status, code, http, data) -> {
                    ProgramDetailRequest.ProgramDetailResult r = (ProgramDetailRequest.ProgramDetailResult) data;
                    // Reported in the same shape as requestProgramDetail, through LessonCallback.
                    callback.onProgramLoaded(r == null ? status : result(status, r.status), r == null ? null : r.status,
                            r == null ? null : r.errorCode, r == null ? null : r.errorMessage,
                            r == null ? null : r.program, r == null ? null : r.units);
                }), null));
    }

    public interface ServiceListCallback {
        void onResult(int status, String errorCode, String errorMessage, ArrayList<AlbumLink> links, String datetime);
    }

    public interface HddPushCallback {
        void onResult(int status, String errorCode, String errorMessage, String recMode, int recRemainTime);
    }

    public interface HddPushUpdateCallback {
        void onResult(int status, String errorCode, String errorMessage);
    }

    public interface AccountCallback {
        void onResult(int result, String status, String errorCode, String errorMessage, ArrayList<Catalog> catalogList);
    }

    public interface AccountTaskCallback {
        void onResult(int result, String errorCode, String errorMessage);
    }

    public interface AdImageCallback {
        void onResult(int resultCode, String imgPath, String url);
    }

    public interface AlbumCallback {
        void onResponse(int result, String errorCode, String errorMessage, String status, int count, ArrayList<SettingsData> results);
    }

    public interface BackupCallback {
        void onResponse(int result, String errorCode, String errorMessage, String status, int count, ArrayList<SettingsData> results);
    }

    public interface BackgroundCallback {
        void onResponse(int result, JSONObject json);
    }

    public interface ScheduleCallback {
        void onScheduleResult(int mode, String status, String errorCode, String errorMessage, int itemCount,
                              ArrayList<com.zennolor.ap.hebd.ford.model.ChannelInfo> channels);
    }

    /**
     * Both methods default to empty, and startScanTask calls both, so a caller overrides only the
     * one it reads.
     */
    public interface Callback {
        default void onScanResult(int status, String expiraitionDate) {
        }
        default void onStatusResult(int status, String data) {
        }
    }

    public interface CatalogListCallback {
        void onResult(int result, String errorCode, String errorMessage, String status, ArrayList<Catalog> list);
    }

    /**
     * requestOnAirList calls both methods with the same values.
     */
    public interface CategoryCallback {
        default void onCategoryResult(int result, String errorCode, String errorMessage, ArrayList<OnAirChannel> channels) {
        }
        default void onResult(int result, String errorCode, String errorMessage, ArrayList<OnAirChannel> channels) {
        }
    }

    public interface CheckCallback {
        void onCheckResult(int result, String agreementPolicy);
    }

    public interface ConfigCallback {
        void onConfigResult(int result, String status, String errorCode, String errorMessage);
    }

    public interface ContactCallback {
        void onSettingsLoaded(int resultCode, String status, String errorCode, String errorMessage, ArrayList<ItemGroup> groups);
    }

    public interface ContentsListCallback {
        void onContentsListResult(int result, String status, String errorCode, String errorMessage, int count, int totalCount, ArrayList<RecordedItem> items);
    }

    public interface ConvertListener {
        void onConverted(int result, String status, String errorDetail, String tranId);
    }

    /**
     * loadScenes calls both methods with the same values.
     */
    public interface CourseCallback {
        default void onCourseResult(int result, String status, String errorCode, String errorMessage, int cornerCount, ArrayList<Category> corners) {
        }
        default void onScenesLoaded(int result, String status, String errorCode, String errorMessage, int cornerCount, ArrayList<Category> corners) {
        }
    }

    /**
     * deleteTitle calls all four methods, and deleteWatchLater calls two of them. Each defaults to
     * empty.
     */
    public interface DeleteCallback {
        default void onDeleteResult(int resultCode, String status, String errorCode, String errorMessage, String transactionId) {
        }
        default void onResponse(int result, String status, String errorCode, String errorMessage, String transactionId) {
        }
        default void onResult(int result, String errorCode, String errorMessage) {
        }
        default void onResult(int resultCode, String status, String errorCode, String errorMessage, String transactionId) {
        }
    }

    public interface DeleteKeywordCallback {
        void onResult(int status, String result, String errorCode, String errorMessage, String kwId, String lastUpdate);
    }

    public interface DeleteRecordListener {
        void onDeleted(int result, String status, String errorCode, String errorMessage, String tranId);
    }

    /**
     * One interface serves several unrelated calls: push token updates, clearSession, programme
     * detail and fetchDeviceDetail. Each call uses only some of the methods.
     */
    public interface DetailCallback {
        default void onComplete(int result, String token, String appVersion, String regId) {
        }
        default void onDetailResult(int result, String token, String appVersion, String regId) {
        }
        default void onOperationResult(int result, String displayMessage, String reason1, String reason2) {
        }
        default void onResult(int responseCode, String status, String errorCode, String errorMsg, ChannelInfo channelInfo, ArrayList<UnitInfo> unitList) {
        }
        default void onResult(int result, String msg, String machineId, String pass) {
        }
    }

    public interface DetailCallback2 {
        /**
         * requestAutoReserve fills this in one fixed order. The third and fifth strings are recMax
         * and quality as text, and remainingTime receives zHour.
         */
        void onDetailResult(int resultCode, String status, String reserveProgramsNumMax, String errorMessage, String picture_quality, String recMode, String rec4kMode, int picture_quality_index, int reserveProgramsNum, int remainingTime, int programCountLimit, ArrayList<String> recModeOptions, ArrayList<String> rec4kModeOptions);
    }

    public interface EditTitleListener {
        void onTitleEdited(int result, String status, String errorCode, String errorMessage, String tranId);
    }

    /**
     * deletePairings and deletePairing call both methods with the same values.
     */
    public interface ErrorCallback {
        default void onErrorResult(int result, String errorCode, String errorMessage) {
        }
        default void onOperationError(int result, String errorCode, String errorMessage) {
        }
    }

    public interface ErrorCallback2 {
        void onResult(int status, String errorCode, String errorMessage);
    }

    /**
     * loadPushedList calls all three methods with the same values.
     */
    public interface FavoriteListCallback {
        default void onFavoriteListLoaded(int result, String errorCode, String errorMessage, ArrayList<VersionInfo> notices) {
        }
        default void onResult(int result, String errorCode, String errorMessage, ArrayList<VersionInfo> versionList) {
        }
        default void onVersionResult(int status, String errorCode, String errorMessage, ArrayList<VersionInfo> versions) {
        }
    }

    public interface GroupCallback {
        void onGroupsLoaded(int result, String status, String errorCode, String errorMessage, ArrayList<ItemGroup> groups);
    }

    /**
     * requestInfoPass calls onResult and onHistoryResult, and the VPA calls use onLoaded or
     * onHistoryResult. Each defaults to empty.
     */
    public interface HistoryCallback {
        default void onResult(int result, int code, String machineId, String pass) {
        }
        default void onHistoryResult(int result, String errorCode, String errorMessage, ArrayList<Setting> records) {
        }
        default void onLoaded(int result, String errorCode, String errorMessage, ArrayList<Setting> devices) {
        }
    }

    public interface ImageCallback {
        void onResult(int result, String errorCode, String errorMessage, String status, CastMember cast);
    }

    public interface InfoCallback {
        void onInfoResult(int resultCode, String busyCode, String retry);
    }

    public interface ItemCallback {
        void onItemResult(int errorCode, String versionMajor, String versionMinor, ArrayList<MachineInfo> data, String networkId);
    }

    public interface ItemDetailCallback {
        void onResult(int result, String status, String errorCode, String errorMessage, ArrayList<Profile> keywords, String keywordText, int totalCount, int pageCount, int pageIndex, int hitCount);
    }

    public interface ItemListCallback {
        void onRequestResult(int resultCode, String status, String errorCode, String errorMessage, ArrayList<Profile> keywords, String lastUpdate, int listMax, int listFree);
    }

    /**
     * jsonReply calls both methods with the raw status and the JSON.
     */
    public interface JsonCallback {
        default void onResponse(int resultCode, JSONObject data) {
        }
        default void onResult(int result, JSONObject json) {
        }
    }

    public interface JsonResponseListener {
        void onResponse(int result, JSONObject object);
    }

    public interface LessonCallback {
        void onProgramLoaded(int result, String status, String errorCode, String errorMessage, ChannelInfo channelInfo, ArrayList<UnitInfo> unitinfo);
    }

    /**
     * requestLogin calls onListResult and onResult. requestDiskRemain calls onLoaded.
     */
    public interface ListCallback {
        default void onListResult(int result, int code, int httpStatus, String errorCode, String errorMessage, String userStatus, Integer level, ArrayList<MachineInfo> machines, String registrationId, ArrayList<String> machineIds) {
        }
        default void onLoaded(int result, String status, String recMode, ArrayList<ContentInfo> remain) {
        }
        default void onResult(int result, int code, int httpStatus, String errorCode, String errorMessage, String userStatus, Integer level, ArrayList<MachineInfo> machines, String registrationId, ArrayList<String> machineIds) {
        }
    }

    public interface ListResultListener {
        void onListResponse(int result, String s_range, String e_range, ArrayList<ContentInfo> contents);
    }

    public interface ListTaskCallback {
        void onResult(int result, String errorCode, String errorMessage, ArrayList<ContentInfo> contentsList);
    }

    public interface ListingListener {
        void onResponse(int ret, JSONObject jsonObj);
    }

    /**
     * startConvertRequest calls both methods. Each gets a different second value.
     */
    public interface LoginCallback {
        default void onLoginResult(int resultCode, String status, String errorMessage, String transactionId) {
        }
        default void onResult(int resultCode, String errorCode, String errorMessage, String transactionId) {
        }
    }

    public interface MediaCallback {
        void onMediaResult(int result, String status, String errorCode, String errorMessage, ShareDetails details);
    }

    public interface MemberCallback {
        void onRecommendLoaded(int result, String status, String errorCode, String errorMessage, int itemCount, ArrayList<SettingsData> items);
    }

    public interface MessageStatusListener {
        void onStatus(int status, String message);
    }

    public interface NoteCallback {
        void onSearchResult(int result, String status, String errorCode, String errorMessage, int pgmSize, int recordCount, ArrayList<ProgramEntry> records);
    }

    public interface OneTimeKeyListener {
        void onOneTimeKey(int result, String errorCode, String errorMessage, String oneTimeKey);
    }

    public interface PairingCallback {
        void onDisclaimersLoaded(int resultCode, String status, String errorCode, String errorMessage, ArrayList<NameValuePair> disclaimers);
    }

    public interface PhotoCallback {
        void onRankingLoaded(int result, String status, String errorCode, String errorMessage, int count, ArrayList<SettingsData> records);
    }

    public interface PinCallback {
        void onResult(int status, String message);
    }

    public interface PlayCountCallback {
        void onPlayCountSent(int result, String errorCode, String errorMessage);
    }

    /**
     * startHistoryTask calls onHistoryLoaded, and sendPlayHistory calls onPlayHistorySent.
     */
    public interface PlayHistoryCallback {
        default void onHistoryLoaded(int result, String status, String errorCode, String errorMessage, ArrayList<PlayHistoryItem> history) {
        }
        default void onPlayHistorySent(int result, String errorCode, String errorMessage) {
        }
    }

    public interface PlayLogCallback {
        void onResult(int status, JSONObject result);
    }

    public interface PlaybackCallback {
        void onResult(int result, String status, String errorCode, String errorMessage, String transactionId);
    }

    public interface PlaylistCallback {
        void onResponse(int result, String errorCode, String errorMessage, String status, int count, ArrayList<SettingsData> results);
    }

    public interface ProductCallback {
        void onRegisterResult(int resultCode, String status, String errorCode, String errorMessage, String kwId, String lastUpdate);
    }

    public interface ProfileCallback {
        void onResult(int result, int code, int httpStatus, String version, String downloadUrl);
    }

    public interface ProgramListCallback {
        void onListLoaded(int result, String status, String errorCode, String errorMessage, int mode, int count, int totalSize, ArrayList<ProgramInfo> programs, ArrayList<Session> sessions);
    }

    public interface ProgramSearchListener {
        void onProgramsFound(int result, String status, String errorCode, String errorMessage, int total, int count, ArrayList<Program> list);
    }

    public interface RecordSearchListener {
        void onRecordsFound(int result, String status, String errorCode, String errorMessage, int total, int count, ArrayList<RecordedContent> list);
    }

    public interface RecordStatusListener {
        void onResponse(int httpStatus, JSONObject result);
    }

    public interface RecordingListCallback {
        void onRecordingListResult(int resultCode, String status, String errorCode, String errorMessage, int totalCount, int itemCount, ArrayList<Session> responseData);
    }

    public interface RecordingStatusListener {
        void onResponse(int ret, JSONObject jsonObj);
    }

    public interface RegisterCallback {
        void onRegistered(int result, String errorCode, String errorMsg, String datetime);
    }

    /**
     * editTitle calls both methods with the same values when a callback is given.
     */
    public interface RenameCallback {
        default void onRenameResult(int resultCode, String status, String errorCode, String errorMessage, String transactionId) {
        }
        default void onResponse(int result, String status, String errorCode, String errorMessage, String transactionId) {
        }
    }

    public interface ReplyCallback {
        void onReply(int resultCode, String status, String errorCode, String errorMessage, int totalCount, int itemCount, ArrayList<Session> list);
    }

    /**
     * waitUntilReady calls onReady then execute on the caller's thread. Both default to empty.
     */
    public interface RequestTask {
        default void execute() {
        }
        default void onReady() {
        }
    }

    public interface ReservationListener {
        void onResponse(int ret, JSONObject jsonObj);
    }

    public interface ResponseCallback {
        void onResult(int responseStatus, JSONObject response);
    }

    public interface ResponseListener {
        void onResponse(int httpStatus, JSONObject result);
    }

    public interface ResultCallback {
        void onResult(int result, String errorCode, String errorMessage, String natcheckMsg, String natcheckResult);
    }

    public interface ResultCallback2 {
        void onResult(int result, String status, String errorCode, String errorMessage, String kwId, String lastUpdate);
    }

    /**
     * errorMessage comes before errorCode, the order cancelReserve uses.
     */
    public interface ScanCallback {
        void onResult(int result, String status, String errorMessage, String errorCode, String transactionId);
    }

    /**
     * requestPairingStatus calls both methods with the same values.
     */
    public interface SearchCallback {
        default void onResult(int result, int code, int httpStatus, String errorCode, String errorMessage, ArrayList<MachineInfo> machines) {
        }
        default void onSearchResult(int result, int code, int httpStatus, String errorCode, String errorMessage, ArrayList<MachineInfo> machines) {
        }
    }

    public interface SearchCallback2 {
        void onResult(int status, String errorCode, String errorMessage, ArrayList<ReservationRecord> records);
    }

    public interface SendMailCallback {
        void onResponse(int status, String result, String errorCode, String errorMessage);
    }

    public interface ShareCallback {
        void onResult(int result, String status, String errorCode, String errorMessage, String transactionId);
    }

    public interface StateCallback {
        void onStateChanged(int state);
    }

    /**
     * checkDeviceStatus fills this, with errorMessage before errorCode.
     */
    public interface StatusCallback {
        void onResult(int result, String status, String errorMessage, String errorCode, String machineId, boolean registrable, boolean registered);
    }

    public interface StatusListener {
        void onStatus(int status);
    }

    public interface SubjectCallback {
        void onResult(int result, String errorCode, String errorMessage, int totalItems, ArrayList<ReservationItem> reserveItems);
    }

    public interface SummaryListCallback {
        void onSummaryListResult(int resultCode, String status, String errorCode, String errorMessage, int totalCount, int itemCount, ArrayList<ProgramInfo> responseData);
    }

    public interface TagCallback {
        void onResult(int result, String errorCode, String errorMessage, ArrayList<ProgramItem> list);
    }

    public interface TokenCallback {
        void onTokenResult(int result, String errorCode, String errorMessage);
    }

    public interface TrackCallback {
        void onResult(int resultCode, String status, String errorCode, String errorMsg, int totalCount, int size, ArrayList<ShareDetails> items);
    }

    public interface UpdateCallback {
        void onUpdateResult(int resultCode, String status, String errorCode, String errorMessage);
    }

    public interface UpdateKeywordCallback {
        void onResult(int status, String result, String errorCode, String errorMessage, String kwId, String lastUpdate);
    }

    /**
     * updatePairing always passes null as sqnc.
     */
    public interface ValidateCallback {
        void onResult(int result, String errorMessage, String sqnc, String machineId);
    }

    public interface ValueCallback {
        void onResult(int valueResult, String value);
    }

    public interface VideoCallback {
        void onAttentionLoaded(int result, String status, String errorCode, String errorMessage, int itemCount, ArrayList<SettingsSection> items);
    }

}
