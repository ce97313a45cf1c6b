/*
 * Works through a queue of devices one at a time on a repeating handler tick, refreshing each
 * device's DTCP expiration and pairing date. Each tick takes the next queued item, checks its
 * date, looks up the stored device, re-resolves it by UDN on a background thread and, if it was
 * last paired before today, starts a scan and a DTCP registration. The scan callback and the DLNA
 * event listener each set one of two states, and whichever arrives second finishes the sync, saves
 * the results and schedules the next tick. runWhenReady lets callers run a task on the main thread
 * between syncs, deferring it while a sync is in progress.
 */
package com.zennolor.ap.hebd.ford.dlna;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.MachineInfo;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.cache2.ThumbnailManager;
import com.zennolor.ap.hebd.ford.dlna.dtcp.DlnaSession;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public class DlnaSyncScheduler implements DlnaManager.DlnaEventListener {

    private static DlnaSyncScheduler INSTANCE = new DlnaSyncScheduler();

    private ForDigaApplication app = null;
    private RequestManager downloader = null;
    private DlnaManager client = null;

    /**
     * Queue consumed from the front, one item per tick; replaced wholesale by setPendingItems.
     */
    private ArrayList<MachineInfo> pendingItems = new ArrayList<MachineInfo>();
    /**
     * DMR index from the last connect, later passed to closeDtcp when the sync finishes.
     */
    private int selectedIndex = 0;
    /**
     * Guards the waiting check, pendingTask and the switch of both states to NOT_COMPLETED, so a
     * task is never stored and missed by a tick starting a sync.
     */
    private static final Object LOCK = new Object();
    private boolean stopped = false;
    private boolean waiting = false;
    private String currentId = null;

    /**
     * NOT_EXECUTED means no sync is running; NOT_COMPLETED means a sync started but that half has
     * not reported yet.
     */
    private enum SyncState{
        NOT_EXECUTED,
        NOT_COMPLETED,
        OK,
        ERROR
    }

    private volatile SyncState deviceState = SyncState.NOT_EXECUTED;
    private volatile SyncState searchState = SyncState.NOT_EXECUTED;
    private String resultValue = null;
    private Runnable pendingTask = null;

    private DlnaSyncScheduler(){
        app = ForDigaApplication.getInstance();
        downloader = RequestManager.getInstance();
        client = DlnaManager.getInstance();
        client.addListener(this);
    }

    public static DlnaSyncScheduler getInstance(){
        return INSTANCE;
    }

    private boolean isItemValid(MachineInfo item) {
        return isValidDate(item.date);
    }

    // "0", "1" and "2" are special markers rather than dates
    private boolean isValidDate(String date){
        if (date.equals("0")) {
            return false;
        }
        if (date.equals("1")) {
            return false;
        }
        if (date.equals("2")) {
            return false;
        }
        Date expireDate = AppUtils.parseDate(date, "yyyyMMdd");
        return (expireDate != null);
    }

    private void postToMainThread(Runnable task){
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(task);
    }

    /**
     * Message 1 is the only message used; each tick handles at most one queue item.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (stopped) {
                return;
            }
            if (pendingItems == null) {
                return;
            }
            if (pendingItems.size() == 0) {
                return;
            }
            // Media playback, thumbnail work or downloads postpone the sync by five seconds
            // without consuming an item.
            if (MediaPlayerManager.getInstance().isActive() || ThumbnailManager.getInstance().isBusy() || DownloadTaskManager.getInstance().isDownloadInProgress()) {
                handler.sendEmptyMessageDelayed(1, 5000);
                return;
            }
            synchronized (LOCK) {
                // A caller is waiting: this tick only hands over any deferred task and skips
                // syncing for five seconds.
                if (waiting) {
                    if (pendingTask != null) {
                        postToMainThread(pendingTask);
                        pendingTask = null;
                    }
                    handler.sendEmptyMessageDelayed(1, 5000);
                    waiting = false;
                    return;
                } else {
                    deviceState = SyncState.NOT_COMPLETED;
                    searchState = SyncState.NOT_COMPLETED;
                }
            }
            MachineInfo item = pendingItems.get(0);
            pendingItems.remove(0);
            // The item is removed before validation, so an invalid item is dropped rather than
            // retried.
            if (!isItemValid(item)) {
                resetAndReschedule();
                return;
            }
            currentId = item.id;
            final DeviceSettings settings = DeviceHistory.findByDeviceId(currentId);
            if (settings==null || settings.dlnaDevice==null) {
                resetAndReschedule();
                return;
            }
            // Device lookup and connect run off the handler thread; every failure path calls
            // resetAndReschedule so the loop continues.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SearchDeviceResult result = client.getDeviceResult(settings.dlnaDevice.getUdn());
                    if (result==null) {
                        resetAndReschedule();
                        return;
                    }
                    settings.dlnaDevice = result.ddd;
                    DeviceHistory.recordDevice(settings);
                    String date = settings.getLastPairingDate();
                    // A device already paired today (or later) needs no refresh and is skipped.
                    if (!isBeforeToday(date)) {
                        resetAndReschedule();
                        return;
                    }
                    connect(false, result.getIpAddress(),
                            settings.dlnaDevice.getPairingPort(),
                            settings.dlnaDevice.getPairingDtcpPort(),
                            null);
                }
            }).start();
        }
    };
    /**
     * A null date means the device has no recorded pairing, so it counts as due.
     */
    private boolean isBeforeToday(String date){
        if (date==null) {
            return true;
        }
        Date expireDate = AppUtils.parseDate(date, "yyyyMMdd");
        Date today = AppUtils.parseDate(AppUtils.getTodayDate(), "yyyyMMdd");
        if (expireDate.before(today)) {
            return true;
        }
        return false;
    }

    private void resetAndReschedule(){
        deviceState = SyncState.NOT_EXECUTED;
        searchState = SyncState.NOT_EXECUTED;
        // Removing pending ticks first keeps a single tick scheduled even when several paths
        // reschedule.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    private void onSyncFinished(){
        // Returns until both the scan callback and the DLNA event have reported; only the second
        // caller continues.
        if (searchState == SyncState.NOT_COMPLETED || deviceState == SyncState.NOT_COMPLETED) {
            return;
        }
        client.closeDtcp(selectedIndex);
        boolean syncSucceeded = (searchState == SyncState.OK && deviceState == SyncState.OK);
        // Results are stored only when both halves succeeded; any error still closes DTCP and
        // moves on.
        if (syncSucceeded) {
            DeviceSettings settings = DeviceHistory.findByDeviceId(currentId);
            settings.setDtcpExpireDate(resultValue);
            settings.setLastPairingDate(AppUtils.getTodayDate());
            DeviceHistory.recordDevice(settings);
        }
        resetAndReschedule();
    }

    @Override
    public void onDlnaEvent(int event, ConnectionState state) {
        if (!(state instanceof DlnaSession)) {
            return;
        }
        // Events outside a running sync are ignored.
        if (searchState == SyncState.NOT_EXECUTED) {
            return;
        }
        if (event != 0) {
            searchState = SyncState.ERROR;
            onSyncFinished();
            return;
        }
        searchState = SyncState.OK;
        onSyncFinished();
    }

    /**
     * The flag is set before locking, so even a task posted immediately causes the next tick to
     * skip one sync cycle.
     */
    public void runWhenReady(Runnable task){
        waiting = true;
        synchronized (LOCK) {
            if (deviceState == SyncState.NOT_EXECUTED && searchState == SyncState.NOT_EXECUTED) {
                postToMainThread(task);
                return;
            } else {
                // Posted by the handler's next tick after the current sync resets.
                pendingTask = task;
            }
        }
        // Cancelling an unfinished scan speeds up the sync's end so the deferred task runs sooner.
        if (deviceState == SyncState.NOT_COMPLETED) {
            downloader.cancelScanRequest();
        }
    }

    /**
     * Only items whose status is "0" are queued; previous entries are discarded.
     */
    public void setPendingItems(ArrayList<MachineInfo> pendingItems){
        this.pendingItems.clear();
        for (int i=0; i<pendingItems.size(); i++) {
            if ("0".equals(pendingItems.get(i).status)) {
                this.pendingItems.add(pendingItems.get(i));
            }
        }
    }

    /**
     * The handler passes the IP address, pairing port and pairing DTCP port into the second, third
     * and fourth parameters.
     */
    protected void connect(boolean enabled, String baseUrl, String deviceId, String friendlyName, String dtcpExpiration){
        downloader.startScanTask(callback, enabled, baseUrl, deviceId, dtcpExpiration);

        selectedIndex = client.getDmrRequestResult(baseUrl, friendlyName);
        if (selectedIndex >= 0) {
            int dmrHandle = client.setDtcpRaDevice(selectedIndex);
            // This ERROR is acted on only when the scan callback later calls onSyncFinished.
            if (dmrHandle < 0) {
                searchState = SyncState.ERROR;
            }
        }
    }

    private RequestManager.Callback callback = new RequestManager.Callback() {
        @Override
        public void onScanResult(int status, String expiraitionDate) {
            if (status == 1) {
                resultValue = expiraitionDate;
                deviceState = SyncState.OK;
            } else if (status == 2 || status == 3) {
                deviceState = SyncState.ERROR;
            }
            onSyncFinished();
        }
    };

    public void start(){
        handler.removeMessages(1);
        // The first tick comes ten seconds after start, replacing any tick already queued.
        handler.sendEmptyMessageDelayed(1, 10000);
        stopped = false;
        waiting = false;
    }

    public void stop(){
        // The handler ignores further ticks, so the loop ends after the current sync.
        stopped = true;
        if (deviceState == SyncState.NOT_COMPLETED) {
            downloader.cancelScanRequest();
        }
    }


    public void execute(Runnable task) {
        runWhenReady(task);
    }

    public void start2() {
        start();
    }
}
