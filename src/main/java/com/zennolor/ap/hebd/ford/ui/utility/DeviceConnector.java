/*
 * Runs the app's startup checks as one chain on a background looper and reports a single result
 * code, message and error code through InitCallback. Each step writes the shared resultCode, and
 * the next step runs only while it is still 0. The steps are, in order: attaching the DTCP
 * manager, the network check, a one-minute replay of a recent restriction, the app version, an
 * optional login, the pairing status merged into the stored device history, and the license
 * listing. After those come best-effort steps that only adjust application flags. Most steps call
 * an asynchronous RequestManager method and block the init thread on a CountDownLatch until its
 * callback fires, while a shutdown listener added at attach time can force the sticky code 1.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.zennolor.app.hebd.ford.ContentInfo;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.MachineInfo;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.InfoListLoader;
import com.zennolor.ap.hebd.ford.api2.RecordParser;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.dlna.DeviceDescription;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.DlnaSyncScheduler;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.ap.hebd.ford.download.DownloadDatabase2;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.dtcp.DtcpManager;
import com.zennolor.ap.hebd.ford.model.Validity;
import com.zennolor.ap.hebd.ford.model.VersionInfo;
import com.zennolor.dokodemodiga.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

public class DeviceConnector {

    /**
     * Receives the final resultCode with errorMessage and errorCode. In this class 0 means every
     * gating step passed, 1 a DTCP shutdown or attach failure, 3 no selected or usable paired
     * device, 6 an app older than the server's version, 8 a restricted or offline state with a
     * selected device and the app paused, and 9 a restriction with no device selected. -1 covers
     * other failures and interrupted waits.
     */
    public interface InitCallback {
        void onInitFinished(int resultCode, String errorMessage, String errorCode);
    }

    /**
     * Created eagerly when the class loads, so the constructor's ForDigaApplication,
     * AppPreferences and DtcpManager lookups happen at that point; every caller shares the single
     * result state below.
     */
    private static DeviceConnector instance = new DeviceConnector();

    private ForDigaApplication app = null;

    private DtcpManager serverManager = null;

    /**
     * Reset to -1 directly at the start of each initialize, bypassing the lock and the sticky
     * abort rule, so an abort from an earlier run does not carry over.
     */
    private int resultCode = -1;
    /**
     * Only resultCode is reset per run; errorMessage and errorCode keep whatever a previous step
     * or run last wrote, and some steps overwrite errorCode even when the result stays 0.
     */
    private String errorMessage = null;
    private String errorCode = null;

    private boolean pending = false;
    private boolean offlineMode = false;

    /**
     * Returns at once; the chain runs about 500 ms later on a new HandlerThread named
     * "initialize", and each call starts another such thread. The two callback sites are
     * exclusive, so the callback fires at most once per run.
     */
    public void initialize(final Context context, final InitCallback callback) {
        resultCode = -1;
        // Playback stays disallowed from here on; nothing in this class allows it again.
        ForDigaApplication.getInstance().setPlaybackAllowed(false);

        // The thread is not quit after the run: the callback runs on it, and InitializeActivity
        // posts its delayed update screen and shows its remote-only alert on this looper.
        HandlerThread thread = new HandlerThread("initialize");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Analytics are sent before any check, and only on a run in which AnalyticsTracker
                // reports that it has not started.
                reportDeviceInfo();

                DownloadManager.getInstance().clearErrors();

                // Must come first: it registers stateListener, which both exit paths below remove,
                // and its result gates the whole chain.
                initAndWait(context);
                // Each nested check runs only if the previous one left resultCode at 0; a nonzero
                // value falls through to the callback with the message and code the failing step
                // stored.
                if (resultCode == 0) {
                    checkNetwork();
                    if (resultCode == 0) {
                        checkCacheExpiry();
                        if (resultCode == 0) {
                            checkVersion();
                            if (resultCode == 0) {
                                // The login runs only when both the stored CP username and
                                // password are non-empty; without them the chain goes straight to
                                // the pairing status request.
                                if (hasServerCredentials()) {
                                    String oneTimeKey = AppPreferences.getOneTimeKey();
                                    AppPreferences.getOneTimeKeyExpired();
                                    // A stored one-time key, when present, is passed to
                                    // setDeviceModel before logging in.
                                    if (oneTimeKey != null) {
                                        app.setDeviceModel(oneTimeKey);
                                    }
                                    refreshServerData();
                                    // A failed login reports immediately and does the same
                                    // listener removal and detach as the normal exit, so the
                                    // pairing status and all later steps are skipped.
                                    if (resultCode != 0) {
                                        callback.onInitFinished(resultCode, errorMessage, errorCode);
                                        serverManager.removeShutdownListener(stateListener);
                                        serverManager.detachContext(context);
                                        return;
                                    }
                                }
                                // Merges the server's pairing list into DeviceHistory and decides
                                // between 0 and 3 from how many devices are usable.
                                checkServerStatus();
                                if (resultCode == 0) {
                                    // Even with usable devices, the run ends with 3 unless some
                                    // stored device is paired with home.
                                    boolean connected = hasConnectedDevice();
                                    if (!connected) {
                                        setResultCode(3);
                                    } else {
                                        // After this point only a failed license listing can
                                        // change the result. The next three steps never call
                                        // setResultCode, though they may overwrite errorCode and
                                        // change application flags.
                                        checkLicenseStatus();
                                        if (resultCode == 0) {
                                            applyRestrictions();
                                            syncDates();
                                            checkRemoteSettings();
                                            // For a selected home-paired device with a stored DLNA
                                            // description, the description from current DLNA
                                            // discovery for the same UDN replaces the stored one
                                            // when the two XML documents differ, and the device
                                            // record is saved again.
                                            DeviceSettings select = DeviceHistory.getSelectedDevice();
                                            if (select != null && select.isHomePairing()
                                                    && select.dlnaDevice != null) {
                                                SearchDeviceResult result =
                                                        DlnaManager.getInstance().getDeviceResult(
                                                                select.dlnaDevice.getUdn());
                                                // With no discovery result for that UDN, the stored
                                                // description is kept as it is.
                                                if (result != null) {
                                                    String dtcp1hostDescription =
                                                            result.ddd.getXmlDocument();
                                                    String currentDescription =
                                                            select.dlnaDevice.getXmlDocument();
                                                    if (!currentDescription
                                                            .equals(dtcp1hostDescription)) {
                                                        DeviceDescription desc =
                                                                new DeviceDescription();
                                                        desc.parseDescription(
                                                                dtcp1hostDescription);
                                                        select.dlnaDevice = desc;
                                                        DeviceHistory.recordDevice(select);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Only a failure in the network, cache-replay or version check
                                // clears language and device model; failures in attaching, login,
                                // status or licensing leave them set.
                                app.setLanguage(null);
                                app.setDeviceModel(null);
                            }
                        } else {
                            app.setLanguage(null);
                            app.setDeviceModel(null);
                        }
                    } else {
                        app.setLanguage(null);
                        app.setDeviceModel(null);
                    }
                }
                // The callback runs before cleanup; removing stateListener and detaching the
                // context undo what initAndWait set up.
                callback.onInitFinished(resultCode, errorMessage, errorCode);

                serverManager.removeShutdownListener(stateListener);
                serverManager.detachContext(context);
            }
        }, 500);
    }

    /**
     * Reads offlineMode once from preferences and caches the application and DtcpManager
     * singletons used by every step.
     */
    private DeviceConnector() {
        app = ForDigaApplication.getInstance();
        offlineMode = AppPreferences.isWelcomeDigaShown();
        serverManager = DtcpManager.getInstance();
    }

    public static DeviceConnector getInstance() {
        return instance;
    }

    private final String noValue = "-1";

    /**
     * Guards only the check-and-set in setResultCode; other reads of resultCode and the reset in
     * initialize do not take it.
     */
    private final Object lock = new Object();

    // An aborted state (1) is never overwritten
    private void setResultCode(int result) {
        // Because 1 is nonzero, an abort also stops the chain at the next check, and a step
        // finishing afterwards cannot hide it by writing 0.
        synchronized (lock) {
            if (resultCode != 1) {
                resultCode = result;
            }
        }
    }

    /**
     * Only stored and returned by setReady and getReady; the init chain neither reads nor writes
     * it.
     */
    private boolean ready = false;

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean getReady() {
        return this.ready;
    }

    /**
     * Registered for the span of one run; a DTCP shutdown at any point in the chain turns the
     * result into 1.
     */
    private DtcpManager.ShutdownListener stateListener = new DtcpManager.ShutdownListener() {
        @Override
        public void onShutdown() {
            setResultCode(1);
        }
    };

    /**
     * Adds the shutdown listener, starts the DTCP attach and blocks until one of its callbacks
     * counts down the latch. The wait has no timeout, so DtcpManager must call onFailure or
     * onResult for the run to continue; an interrupt yields -1.
     */
    private void initAndWait(Context context) {
        final CountDownLatch latch = new CountDownLatch(1);

        serverManager.addShutdownListener(stateListener);
        serverManager.attachContext(context, new DtcpManager.AttachCallback() {
            @Override
            public void onFailure() {
                setResultCode(1);
                latch.countDown();
            }

            @Override
            public void onResult(boolean success, String uuid) {
                if (success) {
                    setResultCode(0);
                } else {
                    // On an unsuccessful attach, the uuid argument becomes the error message
                    // reported to the callback.
                    errorMessage = uuid;
                    setResultCode(-1);
                }
                latch.countDown();
            }
        }, 2);

        try {
            latch.await();
        } catch (InterruptedException e) {
            setResultCode(-1);
        }
    }

    /**
     * Merges the server's pairing list into the stored device history in two passes over every
     * device. The first pass updates devices that match an entry: home-paired devices by DLNA
     * device id, others by match id, adopting an entry's match id when the passcodes agree. The
     * second pass downgrades each device that no valid entry supports. With an empty list, the
     * first pass changes nothing and the second treats every device as unmatched, so home pairings
     * get expiry "0" and remote pairings move to status 3 or 4.
     */
    private void applyServerEntries(ArrayList<MachineInfo> pendingItems) {
        ArrayList<DeviceSettings> devices = DeviceHistory.getHistoryList();

        // A null or empty history makes the whole merge a no-op.
        if (devices != null && devices.size() > 0) {

            for (int i = 0; i < devices.size(); i++) {
                DeviceSettings device = devices.get(i);


                for (int k = 0; k < pendingItems.size(); k++) {
                    // Home pairings only consider entries whose pairingType is null or "0".
                    if (device.isHomePairing()) {
                        if (pendingItems.get(k).pairingType != null
                                && !pendingItems.get(k).pairingType.equals("0")) {
                            continue;
                        }
                        // On a match that is not deleted, the expiry and match id are copied and
                        // the device is saved; an expiry of "0" also clears general info and the
                        // playback-speed notes flag. A deleted entry ("1") zeroes the same fields
                        // and keeps scanning the remaining entries.
                        if (pendingItems.get(k).remoteDeviceId.equals(
                                device.dlnaDevice.getDeviceId())) {
                            if (!"1".equals(pendingItems.get(k).deleteFlag)) {
                                device.setDtcpExpireDate(pendingItems.get(k).dtcpExpireDate);

                                if (pendingItems.get(k).dtcpExpireDate.equals("0")) {
                                    device.setGeneralInfo("");
                                    device.setPlaybackSpeedNotesChecked(false);
                                }

                                device.setMatchId(pendingItems.get(k).matchId);
                                DeviceHistory.recordDevice(device);
                                break;
                            } else {
                                device.setDtcpExpireDate("0");
                                device.setGeneralInfo("");
                                device.setPlaybackSpeedNotesChecked(false);
                            }
                        } else {
                            continue;
                        }
                    } else {
                        // A remote device not yet linked takes the match id of an entry with the
                        // same passcode, which lets the match-id test below succeed on that same
                        // entry.
                        if (device.getMatchId() == null) {
                            if (device.getPasscode() != null && device.getPasscode().equals(pendingItems.get(k).passcode)) {
                                device.setMatchId(pendingItems.get(k).matchId);
                            }
                        }
                        if (device.getMatchId() != null && device.getMatchId().equals(pendingItems.get(k).matchId)) {
                            if (!"1".equals(pendingItems.get(k).deleteFlag)) {
                                boolean write = false;
                                // Entries of pairingType "0" are copied only while
                                // getLicenseStatus rates their expiry USABLE or WARNING; other
                                // types are always copied. For example, a type "0" entry expiring
                                // ten days from today is WARNING and is written, while one that
                                // expired yesterday is OVERDUE and the device is left unchanged.
                                if ("0".equals(pendingItems.get(k).pairingType)) {
                                    String status = getLicenseStatus(pendingItems.get(k).dtcpExpireDate);
                                    if ("USABLE".equals(status) || "WARNING".equals(status)) {
                                        write = true;
                                    }
                                } else {
                                    write = true;
                                }
                                if (write) {
                                    device.setCname(pendingItems.get(k).cname);
                                    device.setRemoteDeviceId(pendingItems.get(k).remoteDeviceId);
                                    device.setDtcpExpireDate(pendingItems.get(k).dtcpExpireDate);
                                    device.setPasscode(pendingItems.get(k).passcode);
                                    device.setPairingType(pendingItems.get(k).pairingType);
                                    device.setPairingStatus(pendingItems.get(k).pairingStatus);
                                    DeviceHistory.recordDevice(device);

                                    // A pending remote device becomes the selected device only
                                    // when nothing is selected yet.
                                    if (device.isPairingPending() &&
                                            DeviceHistory.getSelectedDevice() == null) {
                                        DeviceHistory.selectDevice(device);
                                    }
                                    break;
                                } else {
                                    continue;
                                }
                            } else {
                                // A deleted entry maps the device's status: paired goes to "3";
                                // pending goes to "4" with its DownloadDatabase2 data deleted and
                                // its remote id cleared; cancelled or rejected goes to "4". Any
                                // other status leaves the device unchanged for this entry. The
                                // match id is then emptied before the record is saved below.
                                if (device.isPaired()) {
                                    device.setPairingStatus("3");
                                } else if (device.isPairingPending()) {
                                    device.setPairingStatus("4");
                                    DownloadDatabase2.deleteDatabase2(device.getDeviceIdentifier());
                                    device.setRemoteDeviceId("");
                                } else if (device.isPairingCancelled() || device.isPairingRejected()) {
                                    device.setPairingStatus("4");
                                } else {
                                    continue;
                                }
                                device.setMatchId("");
                            }
                        } else {
                            continue;
                        }
                    }
                    // Reached only by paths that neither broke nor continued: a deleted home
                    // entry, or a deleted remote entry with a mapped status.
                    DeviceHistory.recordDevice(device);
                }
            }

            // Second pass: a device stays as it is only if some entry still supports it.
            // Home-paired devices look for their device identifier among remoteDeviceId values,
            // and the first entry with that identifier decides by its expiry being nonzero. Remote
            // devices need a matching match id with a pairingType other than "0", or a USABLE or
            // WARNING expiry.
            for (int i = 0; i < devices.size(); i++) {
                DeviceSettings device = devices.get(i);
                boolean unmatched = true;

                for (int k = 0; k < pendingItems.size(); k++) {
                    MachineInfo note = pendingItems.get(k);
                    if (device.isHomePairing()) {
                        if (device.getDeviceIdentifier().equals(note.remoteDeviceId)) {
                            if (!note.dtcpExpireDate.equals("0")) {
                                unmatched = false;
                            }
                            break;
                        }
                    } else {
                        if (device.getMatchId() != null && device.getMatchId().equals(note.matchId)) {
                            if ("0".equals(note.pairingType)) {
                                String status = getLicenseStatus(note.dtcpExpireDate);
                                if ("WARNING".equals(status) || "USABLE".equals(status)) {
                                    unmatched = false;
                                    break;
                                }
                            } else {
                                unmatched = false;
                                break;
                            }
                        }
                    }
                }

                // Unsupported devices get the same downgrade as a deleted entry: home pairings
                // have their expiry set to "0", remote pairings map their status as in the first
                // pass, and devices in any other state are left unsaved.
                if (unmatched) {
                    if (device.isHomePairing()) {
                        device.setDtcpExpireDate("0");
                        device.setGeneralInfo("");
                        device.setPlaybackSpeedNotesChecked(false);
                    } else {
                        if (device.isPaired()) {
                            device.setPairingStatus("3");
                        } else if (device.isPairingPending()) {
                            device.setPairingStatus("4");
                            DownloadDatabase2.deleteDatabase2(device.getDeviceIdentifier());
                            device.setRemoteDeviceId("");
                        } else if (device.isPairingCancelled() || device.isPairingRejected()) {
                            device.setPairingStatus("4");
                        } else {
                            continue;
                        }
                        device.setMatchId("");
                    }
                    DeviceHistory.recordDevice(device);
                }
            }
        }
    }

    /**
     * Compares dotted versions by packing up to three parts as major*10000 + minor*100 + patch.
     * For installed "2.3.10" against required "2.4", 20310 is below 20400, so the result is false.
     * A missing part counts as 0 and extra parts are ignored. A non-numeric part, a null required
     * version, a missing package or any other exception returns false, which checkVersion reports
     * as 6.
     */
    private boolean isVersionAtLeast(String requiredVersion) {
        try {
            String fullVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 128).versionName;
            String[] vTokens = fullVersion.split(Pattern.quote("."));
            String[] rTokens = requiredVersion.split(Pattern.quote("."));

            int vValue = Integer.valueOf(vTokens[0]) * 10000;
            if (vTokens.length > 1) vValue += Integer.valueOf(vTokens[1]) * 100;
            if (vTokens.length > 2) vValue += Integer.valueOf(vTokens[2]) * 1;
            int rValue = Integer.valueOf(rTokens[0]) * 10000;
            if (rTokens.length > 1) rValue += Integer.valueOf(rTokens[1]) * 100;
            if (rTokens.length > 2) rValue += Integer.valueOf(rTokens[2]) * 1;

            return vValue >= rValue;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Blocks until the app-version callback fires. Status 1 compares versions; status 2 records a
     * login restriction and fails with 8 or 9. Any other status leaves resultCode at the 0 written
     * by the cache check, so the chain continues.
     */
    private void checkVersion() {
        final CountDownLatch latch = new CountDownLatch(1);

        RequestManager manager = RequestManager.getInstance();
        manager.requestAppVersion(new RequestManager.ProfileCallback() {
            @Override
            public void onResult(int resultPairing, int resultFault, int resultCommon, String currentVersion, String url) {
                if (resultPairing == 1) {
                    if (isVersionAtLeast(currentVersion)) {
                        setResultCode(0);
                    } else {
                        setResultCode(6);
                        // The server-supplied url is kept on the application for the
                        // outdated-version case.
                        ForDigaApplication.getInstance().setPendingUrl(url);
                    }
                } else if (resultPairing == 2) {
                    // The timestamp and dialog type 2 let checkCacheExpiry replay this restriction
                    // for the next minute without making a request.
                    AppPreferences.setLoginRestrictedTime(System.currentTimeMillis());
                    AppPreferences.setLastRestrictedDialogType(2);

                    // With nothing selected, the first usable device in history is selected; the
                    // step ends with 9 only if no usable device exists.
                    DeviceSettings select = DeviceHistory.getSelectedDevice();
                    if (select == null) {
                        ArrayList<DeviceSettings> devices = DeviceHistory.getHistoryList();
                        for (int i = 0; i < devices.size(); i++) {
                            if (devices.get(i).isUsable()) {
                                DeviceHistory.selectDevice(devices.get(i));
                                break;
                            }
                        }
                        select = DeviceHistory.getSelectedDevice();
                    }
                    if (select == null) {
                        errorMessage = app.getString(R.string.offline_mode_alert_remote_only);
                        setResultCode(9);
                        latch.countDown();
                        return;
                    }

                    int msgResId = R.string.offline_mode_alert_remote_only;
                    if (select.isHomePairing()) {
                        msgResId = R.string.access_restrict_offline;
                    } else
                        msgResId = R.string.offline_mode_alert_remote_only;

                    // The app is paused before reporting 8, as in the other restriction branches.
                    app.pause();

                    errorMessage = app.getString(msgResId);
                    setResultCode(8);
                }
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            setResultCode(-1);
        }
    }


    /**
     * Blocks until the pairing-status callback fires. Status 1 merges the returned list and then
     * requires a selected device plus usable devices; status 2 maps the restriction or server
     * command to a result code; any other status keeps the earlier 0.
     */
    private void checkServerStatus() {
        final CountDownLatch latch = new CountDownLatch(1);

        RequestManager manager = RequestManager.getInstance();
        manager.requestPairingStatus(new RequestManager.SearchCallback() {
            @Override
            public void onResult(int resultPairing, int resultFault, int resultCommon, String cmd, String message, ArrayList<MachineInfo> pendingItems) {
                if (resultPairing == 1) {
                    if (pendingItems != null) {
                        applyServerEntries(pendingItems);
                    }
                    if (DeviceHistory.getSelectedDevice() == null) {
                        setResultCode(3);
                    } else {
                        // While isNotifyEnabled is false, every stored device must be usable, and
                        // the flag is then set to true; while it is true, one usable device is
                        // enough. Either way the final code is 0 only when at least one device is
                        // usable, otherwise 3.
                        boolean cond = false;
                        if (!app.isNotifyEnabled()) {
                            cond = allOfflineDevices();
                            app.setNotifyEnabled(true);
                        } else
                            cond = hasOfflineDevice();
                        if (cond) {
                            if (hasOfflineDevice()) {
                                setResultCode(0);
                            } else
                                setResultCode(3);
                        } else
                            setResultCode(3);
                    }
                }
                else if (resultPairing == 2) {
                    AppPreferences.setLoginRestrictedTime(System.currentTimeMillis());

                    // Fault 5 with common 0 is handled like the restriction in checkVersion,
                    // except that no device is auto-selected when none is selected.
                    if (resultFault == 5 && resultCommon == 0) {
                        AppPreferences.setLastRestrictedDialogType(2);

                        DeviceSettings select = DeviceHistory.getSelectedDevice();
                        if (select == null) {
                            errorMessage = app.getString(R.string.offline_mode_alert_remote_only);
                            setResultCode(9);
                            latch.countDown();
                            return;
                        }

                        int msgResId = R.string.offline_mode_alert_remote_only;
                        if (select.isHomePairing()) {
                            msgResId = R.string.access_restrict_offline;
                        } else
                            msgResId = R.string.offline_mode_alert_remote_only;

                        app.pause();

                        errorMessage = app.getString(msgResId);
                        setResultCode(8);
                        latch.countDown();
                        return;
                    }

                    DeviceSettings select = DeviceHistory.getSelectedDevice();
                    // The server message is kept unless a fixed string replaces it below, and
                    // unknown commands give -1 with that message. Unlike the login step, errorCode
                    // is not set here.
                    errorMessage = message;
                    if ("FFFF9997".equals(cmd)) {
                        if (select == null) {
                            setResultCode(9);
                        } else
                            setResultCode(7);
                    } else if ("F3010001".equals(cmd)) {
                        if (select == null) {
                            errorMessage = app.getString(R.string.access_restrict_server_down_remote);
                            setResultCode(9);
                        } else {
                            if (hasServerCredentials()) {
                                AppPreferences.setLastRestrictedDialogType(1);

                                errorMessage = app.getString(R.string.access_restrict_server_down);
                                setResultCode(12);
                            } else {
                                app.pause();

                                errorMessage = app.getString(R.string.access_restrict_server_down_remote);
                                setResultCode(8);
                            }
                        }
                    } else if ("F3010002".equals(cmd)) {
                        if (select == null) {
                            errorMessage = app.getString(R.string.access_restrict_server_down_remote);
                            setResultCode(9);
                        } else {
                            if (hasServerCredentials()) {
                                AppPreferences.setLastRestrictedDialogType(0);

                                errorMessage = app.getString(R.string.access_restrict_server_down);
                                setResultCode(11);
                            } else {
                                app.pause();

                                errorMessage = app.getString(R.string.access_restrict_server_down_remote);
                                setResultCode(8);
                            }
                        }
                    } else if ("F3010003".equals(cmd)) {
                        // F3010003 gives 13 whether or not a device is selected.
                        AppPreferences.setLastRestrictedDialogType(3);

                        errorMessage = app.getString(R.string.access_restrict_cp_server_down);
                        setResultCode(13);
                    } else {
                        setResultCode(-1);
                    }
                }
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            setResultCode(-1);
        }
    }


    /**
     * True when any stored device reports isPairedWithHome; a null or empty history gives false.
     */
    private boolean hasConnectedDevice() {
        ArrayList<DeviceSettings> devices = DeviceHistory.getHistoryList();
        if (devices != null) {
            if (devices.size() == 0)
                return false;
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).isPairedWithHome()) {
                    return true;
                }
            }
        } else
            return false;
        return false;
    }

    /**
     * True when any stored device is usable; a null or empty history gives false.
     */
    private boolean hasOfflineDevice() {
        ArrayList<DeviceSettings> devices = DeviceHistory.getHistoryList();
        if (devices != null) {
            if (devices.size() == 0)
                return false;
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).isUsable()) {
                    return true;
                }
            }
        } else
            return false;
        return false;
    }

    /**
     * True only when the history is non-empty and every device in it is usable; the loop stops at
     * the first device that is not.
     */
    private boolean allOfflineDevices() {
        ArrayList<DeviceSettings> devices = DeviceHistory.getHistoryList();
        boolean allOffline = false;
        if (devices != null) {
            if (devices.size() == 0)
                return false;
            for (int i = 0; i < devices.size(); i++) {
                if (!devices.get(i).isUsable()) {
                    allOffline = true;
                    break;
                }
            }
            return !allOffline;
        } else
            return false;
    }

    /**
     * Both the CP username and the password must be non-null and non-empty.
     */
    private boolean hasServerCredentials() {
        String cpUsername = AppPreferences.getCpUsername();
        String cpPassword = AppPreferences.getCpPassword();
        if (cpUsername != null && cpUsername.length() > 0 &&
            cpPassword != null && cpPassword.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Blocks until RequestManager reports ready, and writes resultCode only when interrupted,
     * setting -1.
     */
    private void awaitReady() {
        final CountDownLatch latch = new CountDownLatch(1);

        RequestManager manager = RequestManager.getInstance();
        manager.waitUntilReady(new RequestManager.RequestTask() {
            @Override
            public void onReady() {
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            setResultCode(-1);
        }
    }

    /**
     * Logs in with the stored CP credentials once the request layer is ready. Success stores the
     * registration id and hands the returned list to DlnaSyncScheduler and to the application's
     * notices, while a registration id of "-1" gives 5. Status 2 mirrors the pairing-status
     * mapping but also stores the server command as errorCode; any other status keeps 0.
     */
    private void refreshServerData() {
        awaitReady();
        // Only an interrupted wait or a shutdown abort can make this nonzero, and in that case the
        // login is skipped.
        if (resultCode != 0) {
            return;
        }
        String userId = AppPreferences.getCpUsername();
        String password = AppPreferences.getCpPassword();
        final CountDownLatch latch = new CountDownLatch(1);

        RequestManager manager = RequestManager.getInstance();
        manager.requestLogin(userId, password, null, new RequestManager.ListCallback() {
            @Override
            public void onResult(int resultPairing, int resultFault, int resultCommon, String cmd, String message,
                          String comment, Integer total, ArrayList<MachineInfo> dl, String registrationId, ArrayList<String> udnList) {
                if (resultPairing == 1) {
                    if ("-1".equals(registrationId)) {
                        setResultCode(5);
                    } else {
                        // Clearing the restriction time makes checkCacheExpiry pass immediately on
                        // the next run.
                        AppPreferences.setLoginRestrictedTime(0);
                        app.setRegistrationId(registrationId);
                        DlnaSyncScheduler uploader = DlnaSyncScheduler.getInstance();
                        uploader.setPendingItems(dl);
                        app.setNotices(dl);
                        setResultCode(0);
                    }
                }
                else if (resultPairing == 2) {
                    AppPreferences.setLoginRestrictedTime(System.currentTimeMillis());

                    // Unlike checkVersion, a missing selection is not filled in here; the step
                    // ends with 9.
                    if (resultFault == 5 && resultCommon == 0) {
                        AppPreferences.setLastRestrictedDialogType(2);

                        DeviceSettings select = DeviceHistory.getSelectedDevice();
                        if (select != null) {
                            int msgResId = R.string.offline_mode_alert_remote_only;
                            if (select.isHomePairing()) {
                                msgResId = R.string.access_restrict_offline;
                            }

                            app.pause();

                            errorMessage = app.getString(msgResId);
                            setResultCode(8);
                        } else {
                            errorMessage = app.getString(R.string.offline_mode_alert_remote_only);
                            setResultCode(9);
                        }
                        latch.countDown();
                        return;
                    }

                    DeviceSettings select = DeviceHistory.getSelectedDevice();
                    errorMessage = message;
                    if (cmd != null) {
                        errorCode = cmd;
                    }
                    // F3020001 and F3020007 both give 2. F3010001 and F3010002 lack the
                    // no-credentials branch of checkServerStatus, because this step only runs with
                    // credentials.
                    if ("F3020001".equals(cmd)) {
                        setResultCode(2);
                    } else if ("FFFF9997".equals(cmd)) {
                        if (select != null) {
                            setResultCode(7);
                        } else
                            setResultCode(9);
                    } else if ("F3020007".equals(cmd)) {
                        setResultCode(2);
                    } else if ("F3010001".equals(cmd)) {
                        if (select != null) {
                            AppPreferences.setLastRestrictedDialogType(1);

                            errorMessage = app.getString(R.string.access_restrict_server_down);
                            setResultCode(12);
                        } else {
                            errorMessage = app.getString(R.string.access_restrict_server_down_remote);
                            setResultCode(9);
                        }
                    } else if ("F3010002".equals(cmd)) {
                        if (select != null) {
                            AppPreferences.setLastRestrictedDialogType(0);

                            errorMessage = app.getString(R.string.access_restrict_server_down);
                            setResultCode(11);
                        } else {
                            errorMessage = app.getString(R.string.access_restrict_server_down_remote);
                            setResultCode(9);
                        }
                    } else if ("F3010003".equals(cmd)) {
                        AppPreferences.setLastRestrictedDialogType(3);

                        errorMessage = app.getString(R.string.access_restrict_cp_server_down);
                        setResultCode(13);
                    } else {
                        setResultCode(-1);
                    }
                }
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            setResultCode(-1);
        }
    }

    /**
     * Fetches the CAP listing synchronously on the init thread. A null result or a status other
     * than "OK" gives -1. An OK listing gives 0 when it has records or any stored device is
     * usable, otherwise 3.
     */
    private void checkLicenseStatus() {
        RecordParser.ParseResult result = RequestManager.getInstance().fetchCapListing();
        if (result != null && result.status.equals("OK")) {
            boolean offlineOnly = result.records == null || result.records.size() == 0;
            if (!offlineOnly || hasOfflineDevice()) {
                setResultCode(0);
                return;
            }
            setResultCode(3);
            return;
        }
        setResultCode(-1);
    }

    /**
     * Runs only for a selected home-paired device that is usable, and sets the first-run flag from
     * the recording counts returned for it. It never changes resultCode, but it stores the
     * callback's dtcp1host value as errorCode, and an interrupted wait is ignored.
     */
    private void applyRestrictions() {
        DeviceSettings select = DeviceHistory.getSelectedDevice();
        if (select == null || !select.isHomePairing() || !select.isUsable()) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);

        RequestManager manager = RequestManager.getInstance();
        manager.requestRecordingCount(new RequestManager.ListTaskCallback() {
            @Override
            public void onResult(int resultCommon, String dtcp1host, String message, ArrayList<ContentInfo> contentsList) {
                errorCode = dtcp1host;

                // Each description is parsed as an integer. The first value of 3 or less sets
                // first-run to true and stops the loop, while larger or unparsable values set it
                // to false. Descriptions "5", "x", "2" give false, false, then true; a null or
                // empty list leaves the flag untouched.
                int level = 0;
                for (int i = 0; contentsList != null && i < contentsList.size(); i++) {
                    ContentInfo content = contentsList.get(i);
                    try {
                        level = Integer.parseInt(content.description);
                        if (level <= 3) {
                            ForDigaApplication.getInstance().setFirstRun(true);
                            break;
                        } else {
                            ForDigaApplication.getInstance().setFirstRun(false);
                        }
                    } catch (Exception e) {
                        ForDigaApplication.getInstance().setFirstRun(false);
                    }
                }
                latch.countDown();
            }
        }, select.getDeviceIdentifier());

        try {
            latch.await();
        } catch (Exception ignored) {
        }
    }

    /**
     * The conversion factors multiply out to a 30-day warning window of 2,592,000,000 ms.
     */
    private final double hoursPerDay       = 24d;
    private final double minutesPerHour    = 60d;
    private final double secondsPerMinute  = 60d;
    private final double millisPerSecond   = 1000d;

    private final double expiryWarningDays = 30d;

    /**
     * Values returned by getLicenseStatus; applyServerEntries treats only USABLE and WARNING as
     * valid.
     */
    private final String statusWarning = "WARNING";
    private final String statusOverdue = "OVERDUE";
    private final String statusUsable  = "USABLE";
    private final String statusExceed = "EXCEED";

    /**
     * Classifies an expiry string. Null, "1" and "2" are OVERDUE and "0" is EXCEED; anything else
     * is parsed as yyyyMMdd and compared with today from AppUtils.getTodayDateTokyo. An expiry
     * from today up to 30 days ahead is WARNING: ten days gives 864,000,000 ms, within
     * 2,592,000,000. An earlier date is OVERDUE, a later one USABLE, and an unparsable date
     * OVERDUE.
     */
    public String getLicenseStatus(String dateString) {

        if (dateString == null) {
            return statusOverdue;
        } else if (dateString.equals("0")) {
            return statusExceed;
        } else if (dateString.equals("1")) {
            return statusOverdue;
        } else if (dateString.equals("2")) {
            return statusOverdue;
        } else {
            Date expireDate = AppUtils.parseDate(dateString, "yyyyMMdd");
            Date todayDate = AppUtils.parseDate(AppUtils.getTodayDateTokyo(), "yyyyMMdd");

            if (expireDate != null && todayDate != null) {
                double delta = expireDate.getTime() - todayDate.getTime();
                if (delta <= expiryWarningDays * hoursPerDay * minutesPerHour * secondsPerMinute * millisPerSecond
                        && delta >= 0)
                {
                    return statusWarning;
                } else if (delta < 0) {
                    return statusOverdue;
                } else {
                    return statusUsable;
                }
            } else {
                return statusOverdue;
            }
        }
    }

    /**
     * Loads the notice list on a worker thread while the init thread waits, then updates the
     * application's auto-play flag and notice. The local resultCode shadows the field, so this
     * step never affects the init result.
     */
    private void syncDates() {
        final CountDownLatch latch = new CountDownLatch(1);

        new Thread(new Runnable() {
            @Override
            public void run() {
                InfoListLoader loader = new InfoListLoader();
                int resultCode = loader.getResultCode();

                // A loader result other than 1 turns auto-play off and clears the notice.
                if (resultCode == 1) {
                    String latestUpdate = loader.getLastUpdate();

                    String recentUpdate = AppPreferences.getConfirmedNoticeUpdateDate();
                    // With no confirmed update date stored, auto-play turns on when any item is
                    // within its grace period, and the first such item becomes the notice.
                    if (recentUpdate != null) {
                        boolean autoPlay = false;
                        Validity notice = null;

                        Date last =  null;
                        Date recent = null;

                        // If either date fails to parse, the step ends without changing any flag.
                        try {
                            SimpleDateFormat formatter = AppUtils.createTokyoDateFormat(
                                    app.getString(R.string.simple_date_format));
                            last   = formatter.parse(latestUpdate);
                            recent = formatter.parse(recentUpdate);
                        } catch (Exception e) {
                            latch.countDown();
                            return;
                        }

                        int delta = last.compareTo(recent);
                        // A newer list enables auto-play when an item is active on the first eight
                        // characters of the latest update. That item becomes the notice only when
                        // the first eight characters of its end date equal them; with no active
                        // item, auto-play is turned off.
                        if (delta > 0) {
                            autoPlay = false;
                            for (int i = 0; i < loader.getItems().size(); i++) {
                                notice = loader.getItems().get(i);
                                if (notice.isActiveOn(latestUpdate.substring(0, 8))) {
                                    autoPlay = true;
                                    break;
                                }
                            }
                            app.setAutoPlay(autoPlay);
                            if (autoPlay && notice.endDate.substring(0, 8).equals(latestUpdate.substring(0, 8))) {
                                app.setNotice(notice, latestUpdate);
                            }
                        } else if (delta == 0) {
                            autoPlay = false;
                            for (int i = 0 ; i < loader.getItems().size(); i++) {
                                if ((loader.getItems().get(i)).isWithinGracePeriod()) {
                                    autoPlay = true;
                                    break;
                                }
                            }
                            if (app.isAutoPlayEnabled()) {
                                app.setAutoPlay(autoPlay);
                            }
                        }
                    } else {
                        boolean autoplay = false;
                        Validity notice = null;
                        for (int i = 0 ; i < loader.getItems().size(); i++) {
                            notice = loader.getItems().get(i);
                            if (notice.isWithinGracePeriod()) {
                                autoplay = true;
                                break;
                            }
                        }
                        app.setAutoPlay(autoplay);
                        if (autoplay) {
                            app.setNotice(notice, latestUpdate);
                        }
                    }
                } else {
                    app.setAutoPlay(false);
                    app.setNotice(null, null);
                }
                latch.countDown();
            }
        }).start();

        try {
            latch.await();
        } catch (Exception ignored) {
        }
    }

    /**
     * Requests the version info list on a worker thread and waits. On status 1, the first entry
     * requiring an update sets the tablet-layout flag, skipping entries whose message names a
     * device that DeviceHistory reports disabled; nothing here clears the flag. The callback's
     * dtcp1host is stored as errorCode whatever the status.
     */
    private void checkRemoteSettings() {
        final CountDownLatch latch = new CountDownLatch(1);

        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestManager.getInstance().requestVersionInfoList(new RequestManager.FavoriteListCallback() {
                    @Override
                    public void onResult(int resultPairing, String dtcp1host, String message, ArrayList<VersionInfo> versionList) {
                        errorCode = dtcp1host;
                        if (resultPairing == 1) {
                            for (int i = 0; i < versionList.size(); i++) {
                                VersionInfo version = versionList.get(i);
                                if (version.message != null) {
                                    if (!DeviceHistory.isDeviceEnabled(version.message)) {
                                        continue;
                                    }
                                }
                                if (version.isUpdateRequired()) {
                                    ForDigaApplication.getInstance().setTabletLayout(true);
                                    break;
                                }
                            }
                        }
                        latch.countDown();
                    }
                });
            }
        }).start();

        try {
            latch.await();
        } catch (Exception ignored) {
        }
    }

    /**
     * Public, and also the second gate of the chain. With an active connection it resumes the app
     * and gives 0; otherwise it pauses the app and gives 8 with an offline message chosen by the
     * selected device's pairing type.
     */
    public void checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            app.resume();
        } else {
            DeviceSettings select = DeviceHistory.getSelectedDevice();
            // When nothing was selected on entry, the first usable device in history is selected,
            // and the step then ends with 3.
            if (select == null) {
                ArrayList<DeviceSettings> devices = DeviceHistory.getHistoryList();
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).isUsable()) {
                        DeviceHistory.selectDevice(devices.get(i));
                        break;
                    }
                }
            }

            app.pause();
            if (select == null) {
                setResultCode(3);
                return;
            }
            Bundle b = new Bundle();
            b.putSerializable(MessageDialogFragment.titleKey, null);

            if (select.isHomePairing()) {
                errorMessage = app.getString(R.string.offline_mode_alert);
            } else {
                errorMessage = app.getString(R.string.offline_mode_alert_remote_only);
            }
            setResultCode(8);
            return;
        }
        setResultCode(0);
    }

    /**
     * Replays a restriction recorded in the last minute instead of contacting the server again,
     * using the dialog type saved with it. Type 2 gives 8, 1 gives 12, 0 gives 11 and 3 gives 13,
     * each with the matching message. No recorded time, an older one or an unknown type gives 0;
     * for example, a type 1 restriction recorded 45 seconds ago yields 12.
     */
    private void checkCacheExpiry() {
        long restrictedTime = AppPreferences.getLoginRestrictedTime();
        if (restrictedTime == 0) {
            setResultCode(0);
            return;
        }
        // A restriction time later than the current clock gives a negative difference, which also
        // counts as recent.
        long expiration = System.currentTimeMillis() - restrictedTime;
        // Within a minute of the last restriction, its result is reported again
        if (expiration <= 60000L) {
            // Before the saved type is consulted, a missing selection gives 9, and missing
            // credentials pause the app and give 8.
            DeviceSettings select = DeviceHistory.getSelectedDevice();
            if (select == null) {
                errorMessage = app.getString(R.string.offline_mode_alert_remote_only);
                setResultCode(9);
                return;
            } else if (!hasServerCredentials()) {
                app.pause();
                errorMessage = app.getString(R.string.access_restrict_server_down_remote);
                setResultCode(8);
                return;
            }
            switch (AppPreferences.getLastRestrictedDialogType()) {
                case 2:
                    app.pause();

                    int msgResId = R.string.offline_mode_alert_remote_only;
                    if (select.isHomePairing()) {
                        msgResId = R.string.access_restrict_offline;
                    } else
                        msgResId = R.string.offline_mode_alert_remote_only;

                    errorMessage = app.getString(msgResId);
                    setResultCode(8);
                    return;
                case 1:
                    errorMessage = app.getString(R.string.access_restrict_server_down);
                    setResultCode(12);
                    return;
                case 0:
                    errorMessage = app.getString(R.string.access_restrict_server_down);
                    setResultCode(11);
                    return;
                case 3:
                    errorMessage = app.getString(R.string.access_restrict_cp_server_down);
                    setResultCode(13);
                    return;
                default:
                    break;
            }
        }
        setResultCode(0);
    }

    /**
     * Sends the one-time analytics set: the default category, feature flags, manufacturer and
     * model, the selected device's identifier or a no-login event, and whether an external
     * download directory path exists. markStarted makes later runs skip it while isStarted reports
     * true.
     */
    private void reportDeviceInfo() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();

        if (!AnalyticsTracker.isStarted()) {
            tracker.trackDefaultCategory();
            tracker.trackFeatureFlags();
            tracker.trackNoticeCategory(Build.MANUFACTURER + " " + Build.MODEL);
            DeviceSettings select = DeviceHistory.getSelectedDevice();
            if (select != null) {
                tracker.trackLogin(select.getDeviceIdentifier());
            } else {
                tracker.trackNoLogin();
            }
            String mountDir = DownloadTaskManager.getInstance().getExternalDirPath();
            tracker.trackCustomYesNo(mountDir != null);
            AnalyticsTracker.markStarted();
        }
    }
}
