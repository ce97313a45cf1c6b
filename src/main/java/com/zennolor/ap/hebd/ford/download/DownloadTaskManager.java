/*
 * Keeps a queue of recording downloads from paired DLNA devices, mirrors each one as a row in
 * DownloadDatabase, and works through the queue one task at a time on a background handler.
 * enqueueDownloadInternal inserts a status-1 row and a state-1 DownloadTask, then posts
 * runDownloadQueue. That method checks storage, device and takeout-list preconditions, starts a
 * download thread and a progress-polling thread for the task, and records the outcome in both the
 * row and the task. Every state change goes through notifyTaskChanged, which reports to registered
 * listeners on the main thread. runAutoDownload adds tasks from each device's takeout and
 * watch-later lists, while the cancel methods and onDlnaEvent change task state that the running
 * threads poll.
 */
package com.zennolor.ap.hebd.ford.download;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.zennolor.app.hebd.ford.ActivityTracker;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.MachineInfo;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TakeoutListClient;
import com.zennolor.ap.hebd.ford.api2.WatchLaterListClient;
import com.zennolor.ap.hebd.ford.api2.WatchLaterParser;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.cache2.ThumbnailManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.ContentUrls;
import com.zennolor.ap.hebd.ford.dlna.ConnectionState;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.DlnaSyncScheduler;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpFileInfo;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.ap.hebd.ford.dtcp.DtcpManager;
import com.zennolor.ap.hebd.ford.model.ContentItem;
import com.zennolor.ap.hebd.ford.model.RecordedItem;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.service.MOJDownloadService;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.dokodemodiga.R;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Created eagerly as the only instance, reached through getInstance; it registers itself with
 * DlnaManager so that onDlnaEvent sees DMP file events while a download runs.
 */
public class DownloadTaskManager implements DlnaManager.DlnaEventListener {
    private static DownloadTaskManager instance = new DownloadTaskManager();
    private final int maxConcurrent = 16;
    private final int maxRetries = 3;
    private final int maxPending = 100;

    private ForDigaApplication application;
    private DlnaManager dlnaController;
    private RequestManager takeoutClient;
    private DtcpManager databaseHelper;
    private ActivityTracker appStateMonitor;
    private MediaPlayerManager mediaPlayerManager;
    private DlnaSyncScheduler backgroundExecutor;
    private ThumbnailManager runnableDispatcher;
    private FirebaseJobDispatcher jobDispatcher;

    /**
     * In-memory task list in insertion order; nextPendingTask scans it front to back. Tasks stay
     * in it after they end, until resetDownloads, a new enqueue for the same content, or
     * deleteDownloadsByDevice removes them.
     */
    private LinkedList<DownloadTask> downloadTasks;
    /**
     * The task whose download threads are running. It is set inside the synchronized block just
     * before the threads start and cleared after both have been joined; the worker threads and
     * onDlnaEvent all read it, so it must not be replaced while a download runs.
     */
    private DownloadTask currentTask;
    private DownloadDatabase downloadDatabase;

    /**
     * Result of downloadDtcpContent, written by the download thread and read after that thread is
     * joined; reset to -1 at the top of each queue iteration.
     */
    private int resultCode;
    /**
     * App-specific external folder "dlc"; null when external storage is unavailable, and the
     * methods here check for that before building paths. Each download lives in a subfolder named
     * by its row id in eight hex digits, and "tmp" holds working data during a download.
     */
    private File externalDir;
    private CopyOnWriteArrayList<TaskStateListener> taskListeners;
    private CopyOnWriteArrayList<DownloadListener> progressListeners;
    private BackgroundHandler serialExecutor;

    /**
     * Set true when a task is enqueued and false when a queue run ends.
     */
    private boolean downloadInProgress;
    /**
     * True only between sendLocaleToDlna starting the DMP event monitor and releaseDlna stopping
     * it.
     */
    private boolean dlnaSubscribed;
    /**
     * Guards runAutoDownload against overlapping runs; set before the device scan and cleared on
     * each exit that follows, some of them inside asynchronous callbacks.
     */
    private boolean autoDownloadRunning;

    /**
     * Sets the stored last auto-download time to 0 when the tracker reports state 2, so the next
     * runAutoDownload passes its one-hour gap check.
     */
    private ActivityTracker.ForegroundListener activityStateListener;

    /**
     * Wires up the singletons and registers for foreground and DLNA events. When the external
     * folder is unavailable it returns before clearing tmp and before scheduling the auto-download
     * job, so no job is scheduled from here in that case.
     */
    private DownloadTaskManager() {
        activityStateListener = new ActivityTracker.ForegroundListener() {
            @Override
            public void onForegroundChanged(int state) {
                if (state == 2) {
                    AppPreferences.setAutoDownloadLastTime(0L);
                }
            }
        };
        application = ForDigaApplication.getInstance();
        appStateMonitor = ActivityTracker.getInstance();
        downloadDatabase = DownloadDatabase.getInstance();
        dlnaController = DlnaManager.getInstance();
        takeoutClient = RequestManager.getInstance();
        mediaPlayerManager = MediaPlayerManager.getInstance();
        runnableDispatcher = ThumbnailManager.getInstance();
        backgroundExecutor = DlnaSyncScheduler.getInstance();
        jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(application));
        appStateMonitor.addListener(activityStateListener);
        downloadTasks = new LinkedList<>();
        taskListeners = new CopyOnWriteArrayList<>();
        serialExecutor = new BackgroundHandler("MOJDownloadTaskHandler");
        dlnaController.addEventListener(this);
        progressListeners = new CopyOnWriteArrayList<>();
        externalDir = application.getExternalFilesDir("dlc");
        if (externalDir == null) {
            return;
        }
        // Any tmp folder left over is removed at startup; runDownloadQueue recreates it for each
        // task.
        String tmpStoragePath = externalDir.toString() + "/tmp";
        deleteRecursively(new File(tmpStoragePath));
        scheduleAutoDownloadJob();
    }

    public boolean isDownloadInProgress() {
        return downloadInProgress;
    }

    /**
     * Looks the device up by UDN up to four times, sleeping 100 ms between attempts, and returns
     * the first non-null result or null. For a device that is never found, the attempts at
     * retryCount 0, 1 and 2 each sleep, and the attempt at retryCount 3 returns null, so the
     * caller waits about 300 ms in total.
     */
    public SearchDeviceResult findDeviceWithRetry(String deviceId) {
        int retryCount = 0;
        SearchDeviceResult result = null;

        while (true) {
            result = dlnaController.getDeviceById(deviceId);

            if (result != null) {
                break;
            }

            if (retryCount >= 3) {
                break;
            }

            try {
                Thread.sleep(100L);
            } catch (Exception ex) {}

            if (result != null) {
                break;
            }

            retryCount++;
        }

        return result;
    }

    // Logging hook; does nothing.
    private void noOp(String p1, String p2, String p3, String p4) {}

    /**
     * Picks the first task in state 1 that is not an auto-download, and only when none is left the
     * first waiting auto-download, so those other tasks go ahead of automatic ones. Within each
     * group the order is insertion order; returns null when nothing waits. For auto A, plain B and
     * auto C, all in state 1, it returns B.
     */
    DownloadTask nextPendingTask() {
        DownloadTask selectedTask = null;

        for (int i = 0; i < downloadTasks.size(); i++) {
            DownloadTask task = downloadTasks.get(i);
            if (task.getState() == 1 && !task.autoDownload) {
                selectedTask = task;
                break;
            }
        }

        if (selectedTask == null) {
            for (int i = 0; i < downloadTasks.size(); i++) {
                DownloadTask task = downloadTasks.get(i);
                if (task.getState() == 1 && task.autoDownload) {
                    selectedTask = task;
                    break;
                }
            }
        }

        return selectedTask;
    }

    /**
     * Reports a failed download to analytics with status 0 and the given error code string.
     */
    private void sendErrorLog(DownloadTask task, String errorCode) {
        AnalyticsTracker.getInstance().trackRecDownload(task, 0, errorCode);
    }

    /**
     * Deletes a file, or a folder depth-first with everything under it; a path that does not exist
     * is left alone.
     */
    private void deleteRecursively(File file) {
        if (!file.exists()) {
            return;
        }

        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (int i = 0; i < children.length; i++) {
                deleteRecursively(children[i]);
            }
            file.delete();
        }
    }

    /**
     * Walks every saved device and, for each home-paired one with at least one export capability,
     * fetches its watch-later list, saves the raw JSON and enqueues downloads for listed items not
     * yet in the database. A device whose fetch fails is skipped, but a list that fails to parse
     * ends the whole walk early. callback runs on both return paths, and runAutoDownload relies on
     * that to clear autoDownloadRunning.
     */
    private void refreshWatchLaterDownloads(final Runnable callback) {
        final ArrayList<DeviceSettings> devices = DeviceHistory.getHistoryList();

        // A null history list skips the loop entirely and goes straight to the end, where callback
        // still runs.
        for (int i = 0; devices != null && i < devices.size(); i++) {
            DeviceSettings deviceData = devices.get(i);
            if (deviceData == null) {
                noOp("2", "5", null, "autodownload by watchlaterlist skip (deviceData is not found) ");
                continue;
            }
            if (!deviceData.isHomePairing()) {
                noOp("2", "5", null, "autodownload by watchlaterlist skip (deviceData is remote pairing) " + deviceData.getDisplayName());
                continue;
            }

            // isEnabled() gates "rec" items and isActive() gates "channel" items, as the per-item
            // checks below show; a device with neither is skipped here.
            ServiceConfig settings = application.getDeviceDetails(deviceData.getDeviceIdentifier());
            if (!settings.isEnabled() && !settings.isActive()) {
                noOp("2", "5", null, "autodownload by watchlaterlist skip (no capability) " + deviceData.getDisplayName());
                continue;
            }

            WatchLaterListClient.WatchLaterListResponse watchLater = takeoutClient.fetchWatchLaterList(deviceData.getDeviceIdentifier());
            if (watchLater == null) {
                noOp("2", "5", null, "autodownload by watchlaterlist skip (response failed 1) " + deviceData.getDisplayName());
                continue;
            }
            if (watchLater.code != 0) {
                noOp("2", "5", null, "autodownload by watchlaterlist skip (response failed 2) " + deviceData.getDisplayName());
                continue;
            }

            // A status other than "OK" stops the walk for all remaining devices, not just this
            // one.
            WatchLaterParser.ParseResult parser = new WatchLaterParser().parse(watchLater.json);
            if (!parser.status.equals("OK")) {
                noOp("2", "5", "4", "autodownload by watchlaterlist end (getWatchLaterListResult parse failed)");
                callback.run();
                return;
            }

            // The raw JSON is saved per device before any item is enqueued, whether or not any
            // item qualifies.
            DeviceHistory.saveWatchLaterList(deviceData.getDeviceIdentifier(), watchLater.json.toString());

            // Items are walked from last to first, so they are enqueued in reverse list order;
            // only items whose deviceId matches this device are considered.
            for (int j = parser.items.size() - 1; j >= 0; j--) {
                ContentItem item = parser.items.get(j);

                if (item.deviceId.equals(deviceData.getDeviceIdentifier())) {
                    // Items without a recFlag are skipped; a rec item then needs isEnabled and a
                    // channel item needs isActive.
                    if (item.recFlag == null || item.recFlag.isEmpty()) {
                        noOp("2", "5", null, "autodownload by watchlaterlist skip (recFlag is invalid)");
                        continue;
                    }
                    if (!settings.isEnabled() && item.type.equals("rec")) {
                        noOp("2", "5", null, "autodownload by watchlaterlist skip (no capability MC_EXPORT) " + item.content.title);
                        continue;
                    }
                    if (!settings.isActive() && item.type.equals("channel")) {
                        noOp("2", "5", null, "autodownload by watchlaterlist skip (no capability MC_CH_EXPORT) " + item.content.title);
                        continue;
                    }

                    // The list's takeoutQuality is a number that the device settings map to a
                    // quality name; an unknown number gives null and the item is skipped.
                    String qualityName = settings.getNameByNumber(Integer.valueOf(parser.takeoutQuality).intValue());
                    if (qualityName != null) {
                        DownloadRecord existingItem;

                        // Duplicate check: channel items match on hex-parsed network, transport
                        // and service ids plus the window from start to start plus duration
                        // seconds; other items match on characters 32–39 of contentId, the disk id
                        // and the start time. Both look for the same quality name.
                        if (item.type.equals("channel")) {
                            int networkId = Integer.parseInt(item.content.networkId, 16);
                            int tsId = Integer.parseInt(item.content.tsId, 16);
                            int serviceId = Integer.parseInt(item.content.serviceId, 16);
                            int startTime = (int)(AppUtils.parseTimestampMillis(item.content.date) / 1000L);
                            int endTime = startTime + Integer.parseInt(item.content.duration);
                            existingItem = downloadDatabase.findFirstItemInRangeByQuality(item.content.deviceId16, networkId, tsId, serviceId, qualityName, startTime, endTime, 0, item.content.contentSourceType.equals("rec"));
                        } else {
                            int startTime = (int)(AppUtils.parseTimestampMillis(item.startDateTime) / 1000L);
                            existingItem = downloadDatabase.findFirstItemByContentAndQuality(item.content.deviceId16, item.content.contentId.substring(32, 40), item.content.diskId, startTime, qualityName, 0);
                        }

                        if (existingItem != null) {
                            noOp("2", "5", null, "autodownload by watchlaterlist skip (dlcData is aldready exist) " + existingItem.dlcStatus + " " + item.content.title);

                            // For an existing row with dlcStatus 2, the resume point and end time
                            // are updated from the list entry when updatedAt, read as a number, is
                            // at least updateWalResumePoint × 1000. The end time is parsed from updatedAt's first
                            // 8 characters, a 'T', and its next 6 characters, with a +0900 offset.
                            if (existingItem.dlcStatus == 2) {
                                Long walUpdatedMillis = existingItem.updateWalResumePoint * 1000L;
                                if (Long.valueOf(AppUtils.parseLong(item.updatedAt)) >= walUpdatedMillis) {
                                    int endTime = (int)(AppUtils.parseTimestampMillis(item.updatedAt.substring(0, 8) + "T" + item.updatedAt.substring(8, 14) + "+0900") / 1000L);
                                    updateWalResumePoint(existingItem.id, Integer.valueOf(item.resumePoint).intValue(), endTime);
                                }
                            }
                        } else {
                            noOp("2", "7", "5", "autodownload by watchlaterlist add " + item.content.title);
                            // A copy flag of "1" becomes type code "2", anything else "0". The
                            // object id goes in enqueueDownload's quality slot and the quality
                            // name in its title slot, and the task is marked as an auto-download.
                            enqueueDownload(
                                    (item.copyFlag != null && item.copyFlag.equals("1")) ? "2" : "0",
                                    item.objectId, item.content, qualityName, false, true, false
                            );
                        }
                    } else {
                        noOp("2", "5", null, "autodownload by watchlaterlist skip (quality settings is not found)" + item.content.title);
                    }
                }
            }
        }

        noOp("2", "5", "4", "autodownload by watchlaterlist end");
        callback.run();
    }

    /**
     * Writes content to the file, replacing what was there; any failure is swallowed, so it never
     * fails the caller's download.
     */
    private void writeTextFile(String path, String content) {
        try {
            File file = new File(path);
            FileWriter writer = new FileWriter(file);
            writer.write(content);
            writer.close();
        } catch (Exception ex) {}
    }

    private void sendLocaleToDlna(String ipAddress, String path, String port) {
        if (path == null || port == null) {
            return;
        }

        String url = "http://" + ipAddress + ":" + port + path;
        DlnaManager.getInstance().startEventMonitor(Locale.getDefault().toString(), url);
        dlnaSubscribed = true;
    }

    /**
     * Stops the monitor only when sendLocaleToDlna started one, then clears the flag so repeated
     * calls do nothing.
     */
    private void releaseDlna() {
        if (dlnaSubscribed) {
            DlnaManager.getInstance().stopDmpEventMonitor();
            dlnaSubscribed = false;
        }
    }

    /**
     * Asks the device for the stored resume point of the recording, identified by its keyed
     * thumbnail URL, at the resume-point path and port the device advertises. Devices without the
     * "MC_RP" capability, or without that path or port, give 0; the reply is converted with
     * parseDurationMs.
     */
    private int fetchResumePosition(String ipAddress, DeviceSettings deviceSettings, ContentInfo recordInfo) {
        String thumbnailUrl = ContentUrls.thumbnailUrlWithKey(ipAddress, deviceSettings, recordInfo, deviceSettings.getEncQualityHome());

        if (deviceSettings.dlnaDevice.hasCapability("MC_RP")) {
            String path = deviceSettings.dlnaDevice.getResumePointPath();
            String port = deviceSettings.dlnaDevice.getResumePointPort();

            if (path != null && port != null) {
                String url = "http://" + ipAddress + ":" + port + path;
                return AppUtils.parseDurationMs(DlnaManager.getInstance().getDmpResumePoint(url, thumbnailUrl));
            }
        }

        return 0;
    }

    /**
     * Returns the id of the first matching row, or 0 when
     * none matches.
     */
    private int findDownloadId(String deviceId, String uuid, String objectId, int startTime, String quality, int status) {
        ArrayList<DownloadRecord> items = downloadDatabase.getItemsByContentAndQuality(deviceId, uuid, objectId, startTime, quality, status);
        return items != null && items.size() > 0 ? items.get(0).id : 0;
    }

    /**
     * Time-window counterpart of findDownloadId: the id of the first row for the channel window at
     * this quality, or 0.
     */
    private int queryDownloadId(String deviceId, int networkId, int tsId, int serviceId, String quality, int startTime, int endTime, int status, boolean isRec) {
        ArrayList<DownloadRecord> items = downloadDatabase.getItemsInTimeRangeByQuality(deviceId, networkId, tsId, serviceId, quality, startTime, endTime, status, isRec);
        return items != null && items.size() > 0 ? items.get(0).id : 0;
    }

    /**
     * Same query as findDownloadId, returning the row itself or null.
     */
    private DownloadRecord findDownloadRecord(String deviceId, String uuid, String objectId, int startTime, String quality, int status) {
        ArrayList<DownloadRecord> items = downloadDatabase.getItemsByContentAndQuality(deviceId, uuid, objectId, startTime, quality, status);
        if (items != null && items.size() > 0) {
            return items.get(0);
        }
        return null;
    }

    /**
     * Drains the queue. Each pass takes nextPendingTask and runs the preconditions in order:
     * external folder, player idle, device registered, device reachable, DMP set up, media
     * mounted, and a row still in status 1. It then asks the device's takeout list for the item
     * and downloads it. Every outcome moves the task out of state 1; a branch that left it there
     * would make nextPendingTask return it again and loop forever. The database is attached for
     * the run and detached, and the service stopped, once nothing is pending.
     */
    private void runDownloadQueue() {
        noOp("3", "8", "9", "execDownload start " + downloadTasks.size());
        openDatabase();

        while (true) {
            final DownloadTask task = nextPendingTask();
            if (task == null) {
                break;
            }

            // Cleared to -1 for each task; only the download thread sets it to something else.
            resultCode = -1;
            // Started for each task; startDownloadService returns at once while the service is
            // already running.
            startDownloadService();

            if (task.state == 1) {
                notifyTaskChanged(task);
                ContentInfo recordInfo = task.recordInfo;
                // photoId is the record's deviceId16; it keys the device settings lookup and, for
                // summary tasks, the quality lookup.
                String photoId = recordInfo.deviceId16;
                String title = task.title;
                int downloadId = task.downloadId;

                noOp("3", "9", "10", "execDownload start " + recordInfo.title);

                if (externalDir == null) {
                    // Precondition failures set row status 4 and task state 4 only when the task
                    // is not already in state 5 or 6, the states the progress thread and the
                    // cancel paths set, so a cancel that arrived meanwhile keeps its state.
                    if (task.getState() != 5 && task.getState() != 6) {
                        downloadDatabase.updateStatus(downloadId, 4);
                        task.setState(4, 0, application.getString(R.string.download_error_not_found_storage));
                        sendErrorLog(task, "1001");
                        notifyTaskChanged(task);
                        noOp("3", "10", "9", "execDownload error0 External storage does not exist.");
                    }
                }
                else if (mediaPlayerManager.isActive()) {
                    if (task.getState() != 5 && task.getState() != 6) {
                        downloadDatabase.updateStatus(downloadId, 4);
                        task.setState(4, 0, application.getString(R.string.download_error_others));
                        sendErrorLog(task, "1002");
                        notifyTaskChanged(task);
                        noOp("3", "10", "9", "execDownload error1 mMOJMediaPlayerManager is runing");
                    }
                }
                else {
                    DeviceSettings deviceSettings = DeviceHistory.findByDeviceId(photoId);
                    if (deviceSettings == null) {
                        if (task.getState() != 5 && task.getState() != 6) {
                            downloadDatabase.updateStatus(downloadId, 4);
                            task.setState(4, 0, application.getString(R.string.download_error_others));
                            sendErrorLog(task, "1003");
                            notifyTaskChanged(task);
                            noOp("3", "10", "9", "execDownload error1 device is not registered");
                        }
                    }
                    else {
                        // Uses the retrying lookup, so an absent device costs about 300 ms before
                        // the task fails with 1004.
                        SearchDeviceResult searchResult = findDeviceWithRetry(deviceSettings.dlnaDevice.getUdn());
                        if (searchResult == null) {
                            if (task.getState() != 5 && task.getState() != 6) {
                                downloadDatabase.updateStatus(downloadId, 4);
                                task.setState(4, 0, application.getString(R.string.device_is_not_found_in_same_network));
                                sendErrorLog(task, "1004");
                                notifyTaskChanged(task);
                                noOp("3", "10", "9", "execDownload error2 device is not found");
                            }
                        }
                        else {
                            String deviceIpAddress = searchResult.getIpAddress();

                            // A negative return from setDmpContentType(0) is treated as a failed
                            // DMP setup.
                            if (dlnaController.setDmpContentType(0) < 0) {
                                if (task.getState() != 5 && task.getState() != 6) {
                                    downloadDatabase.updateStatus(downloadId, 4);
                                    task.setState(4, 0, application.getString(R.string.download_error_others));
                                    sendErrorLog(task, "1005");
                                    notifyTaskChanged(task);
                                    noOp("3", "10", "9", "execDownload error3 initDmp is failed");
                                }
                            }
                            else {
                                // aviParam is the device key handed on to downloadDtcpContent.
                                final String aviParam = deviceSettings.dlnaDevice.getDeviceKey();
                                String chapterListUrl = ContentUrls.chapterListUrl(deviceIpAddress, deviceSettings, recordInfo);
                                // The chapter list is fetched now but written to chap.dat only
                                // after a successful download.
                                String chapterListText = dlnaController.getDmpText(chapterListUrl);

                                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                    if (task.getState() != 5 && task.getState() != 6) {
                                        downloadDatabase.updateStatus(downloadId, 4);
                                        task.setState(4, 0, application.getString(R.string.not_enough_space_on_storage));
                                        sendErrorLog(task, "1006");
                                        notifyTaskChanged(task);
                                        noOp("3", "10", "9", "execDownload error4 media is not mounted");
                                    }
                                }
                                else {
                                    // Only a row still in status 1 is downloaded; otherwise the
                                    // task fails with 1007 and no row is updated.
                                    DownloadRecord dlcData = downloadDatabase.getItemByIdAndStatus(task.downloadId, 1);

                                    if (dlcData != null) {
                                        // Per-download folder named by the row id in eight
                                        // lowercase hex digits, so id 26 gives "0000001a";
                                        // anything already there is deleted first.
                                        final String storagePath = externalDir.toString() + "/" + String.format("%08x", dlcData.id);

                                        deleteRecursively(new File(storagePath));

                                        final String tmpStoragePath = externalDir.toString() + "/tmp";
                                        File tmpDir = new File(tmpStoragePath);

                                        // The shared tmp folder is emptied and recreated for each
                                        // task and deleted again after the download.
                                        deleteRecursively(tmpDir);
                                        tmpDir.mkdir();

                                        TakeoutListClient.TakeoutListResponse takeoutResult = null;
                                        // 1 when the record info is marked encrypted, else 0;
                                        // passed through to downloadDtcpContent.
                                        final int encQuality = recordInfo.encryption ? 1 : 0;
                                        String token = deviceSettings.dlnaDevice.getToken();

                                        // Four lookup variants: auto-downloads use the retrying
                                        // fetchers and the others the single-call fetchers.
                                        // Recordings query by type code, quality and characters
                                        // 32–39 of contentId at the start time; channels query a
                                        // window. Each start or end string is the ISO timestamp
                                        // with every 'T' removed, cut to its first 14 characters.
                                        // Both channel variants keep only the first returned item.
                                        if (task.autoDownload) {
                                            if (!task.isChannel) {
                                                String startDate = AppUtils.formatIsoTimestamp(task.startTime * 1000L);
                                                startDate = startDate.replace("T", "");
                                                startDate = startDate.substring(0, 14);
                                                takeoutResult = fetchTakeoutListWithRetry(task.typeCode, task.quality, recordInfo.contentId.substring(32, 40), startDate, 0, 1, deviceIpAddress, token);
                                            } else {

                                                // Channel downloads search a window widened by
                                                // timeOffsetMillis before the start and after the
                                                // end.
                                                String startDate = AppUtils.formatIsoTimestamp(task.startTime * 1000L - ContentInfo.timeOffsetMillis);
                                                startDate = startDate.replace("T", "");
                                                startDate = startDate.substring(0, 14);

                                                String endDate = AppUtils.formatIsoTimestamp(task.endTime * 1000L + ContentInfo.timeOffsetMillis);
                                                endDate = endDate.replace("T", "");
                                                endDate = endDate.substring(0, 14);
                                                takeoutResult = fetchTakeoutWithRetry(task.serviceId, task.transportId, task.programNumber, startDate, endDate, deviceIpAddress, token);
                                            }
                                        } else if (!task.isChannel) {
                                            String startDate = AppUtils.formatIsoTimestamp(task.startTime * 1000L);
                                            startDate = startDate.replace("T", "");
                                            startDate = startDate.substring(0, 14);
                                            takeoutResult = fetchTakeoutList(task.typeCode, task.quality, recordInfo.contentId.substring(32, 40), startDate, 0, 1, deviceIpAddress, token);
                                        } else {
                                            String startDate = AppUtils.formatIsoTimestamp(task.startTime * 1000L - ContentInfo.timeOffsetMillis);
                                            startDate = startDate.replace("T", "");
                                            startDate = startDate.substring(0, 14);

                                            String endDate = AppUtils.formatIsoTimestamp(task.endTime * 1000L + ContentInfo.timeOffsetMillis);
                                            endDate = endDate.replace("T", "");
                                            endDate = endDate.substring(0, 14);
                                            takeoutResult = fetchTakeoutNormalized(task.serviceId, task.transportId, task.programNumber, startDate, endDate, deviceIpAddress, token);
                                        }

                                        // Only the first returned item is used; its dubbingCount
                                        // decides whether copying may go ahead.
                                        if (takeoutResult.status.equals("OK")) {
                                            if (takeoutResult.items.size() != 0) {
                                                RecordedItem takeoutItem = takeoutResult.items.get(0);
                                                int copyCount = Integer.valueOf(takeoutItem.dubbingCount);

                                                // A dubbing count of exactly 1 stops the download
                                                // unless the task was created with copyOnce; any
                                                // other count, including 0 or a negative one, goes
                                                // ahead.
                                                if (task.copyOnce || copyCount != 1) {
                                                    // The item's duration string is parsed to seconds; 0
                                                    // fails the task with 1012 and also keeps the
                                                    // progress thread from dividing by zero.
                                                    int duration = AppUtils.parseTimeOfDaySeconds(takeoutItem.duration);
                                                    if (duration == 0) {
                                                        if (task.getState() != 5 && task.getState() != 6) {
                                                            noOp("3", "10", "9", "execDownload error8-1 duration is 0");
                                                            downloadDatabase.updateStatus(dlcData.id, 4);
                                                            task.setState(4, 0, application.getString(R.string.download_error_others));
                                                            sendErrorLog(task, "1012");
                                                            notifyTaskChanged(task);
                                                        }
                                                    }
                                                    else if (task.getState() != 5 && task.getState() != 6) {
                                                        boolean skipTrim = false;
                                                        int startTime;
                                                        int endTime;
                                                        int resumePoint;
                                                        String savePath;
                                                        String dmpPath;
                                                        String dmpPort;

                                                        // Locked on the manager, the same monitor that
                                                        // enqueueDownloadInternal and cancelDownload take,
                                                        // while the task's times, duration and date and the
                                                        // row details are rewritten from the takeout item
                                                        // and currentTask is set.
                                                        synchronized (this) {
                                                            // The item's date and time are joined with a 'T' and
                                                            // a "P0900" suffix before parsing; the task's date
                                                            // is later stored with '+' written as 'P', the same
                                                            // form.
                                                            String timestamp = takeoutItem.startDate + "T" + takeoutItem.startTime + "P0900";
                                                            startTime = (int)(AppUtils.parseTimestampMillis(timestamp) / 1000L);
                                                            // End is start plus the item's duration in seconds,
                                                            // so a start of 1000 and a duration of 1800 give
                                                            // 2800.
                                                            endTime = AppUtils.parseTimeOfDaySeconds(takeoutItem.duration) + startTime;
                                                            resumePoint = fetchResumePosition(deviceIpAddress, deviceSettings, recordInfo);
                                                            task.recordInfo.duration = String.valueOf(duration);
                                                            task.startTime = startTime;
                                                            task.recordInfo.date = AppUtils.formatIsoTimestamp(startTime * 1000L).replace("+", "P");
                                                            task.endTime = endTime;

                                                            String url = null;
                                                            String realQuality = null;

                                                            // Summary tasks take the actual quality from the
                                                            // takeout item when it has one: the task title
                                                            // becomes that quality name and the row gets a key
                                                            // built by buildThumbKey from a ContentInfo filled
                                                            // from the item. The row's content id is cleared
                                                            // whether or not the item had a quality.
                                                            if (task.isSummary) {
                                                                if (takeoutItem.quality != null && !takeoutItem.quality.isEmpty()) {
                                                                    realQuality = application.getDeviceDetails(photoId).getNameByNumber(Integer.parseInt(takeoutItem.quality));
                                                                    ContentInfo recordInfo2 = new ContentInfo();
                                                                    recordInfo2.fromSchedule(photoId, takeoutItem);
                                                                    url = buildThumbKey(recordInfo2, realQuality);
                                                                    task.title = realQuality;
                                                                    title = realQuality;
                                                                }
                                                                downloadDatabase.updateContentId(dlcData.id, null);
                                                            }

                                                            // The download URL is built with title, which holds
                                                            // the quality name the task was created with or, for
                                                            // a summary, the item's actual quality.
                                                            dmpPath = ContentUrls.expandedUrl(deviceIpAddress, deviceSettings, recordInfo, title);

                                                            downloadDatabase.updateItemDetails(dlcData.id, url, realQuality, startTime, endTime, duration, resumePoint);

                                                            // The estimate from estimateFileSize is compared
                                                            // with free space on the primary external storage.
                                                            // When it does not fit, the task fails with 1013 and
                                                            // continue moves to the next pending task without
                                                            // starting any thread.
                                                            long fileSize = estimateFileSize(title, Integer.valueOf(recordInfo.duration).intValue());
                                                            if (fileSize >= Environment.getExternalStorageDirectory().getFreeSpace()) {
                                                                downloadDatabase.updateStatus(downloadId, 4);
                                                                task.setState(4, 0, application.getString(R.string.not_enough_space_on_storage));
                                                                sendErrorLog(task, "1013");
                                                                notifyTaskChanged(task);
                                                                noOp("3", "10", "9", "execDownload error5 no left space on device");
                                                                continue;
                                                            }

                                                            // A negative copy count is passed to the download as
                                                            // flag 1, any other count as 0.
                                                            skipTrim = copyCount < 0;
                                                            currentTask = task;
                                                        }

                                                        // The locale path and port come from the device;
                                                        // either being null means no event monitor is
                                                        // started.
                                                        String mediaId = deviceSettings.dlnaDevice.getLocalePath();
                                                        dmpPort = deviceSettings.dlnaDevice.getLocalePort();
                                                        savePath = dlcData.encKey;

                                                        final String finalMediaId = mediaId;
                                                        final String finalDmpPort = dmpPort;
                                                        final String finalDmpPath = dmpPath;
                                                        final String finalDmpIp = deviceIpAddress;
                                                        final String finalSavePath = savePath;
                                                        final boolean finalSkipTrim = skipTrim;
                                                        // Runs the blocking downloadDtcpContent on its own
                                                        // thread so this thread can join it while the
                                                        // progress thread polls.
                                                        final Thread downloadThread = new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // If the task has left states 1 and 2 by the time
                                                                // this runs, nothing is downloaded and resultCode
                                                                // stays -1.
                                                                if (currentTask.state != 1 && currentTask.state != 2) {
                                                                    return;
                                                                }
                                                                noOp("3", "10", null, "execDownload downloadContent start");
                                                                sendLocaleToDlna(finalDmpIp, finalMediaId, finalDmpPort);
                                                                // Blocks until the device transfer ends, with the
                                                                // download folder and the tmp folder as its paths
                                                                // and finalSkipTrim passed as 1 or 0.
                                                                resultCode = dlnaController.downloadDtcpContent(finalDmpPath, storagePath, tmpStoragePath, encQuality, finalSkipTrim ? 1 : 0, finalDmpIp, aviParam, finalSavePath);
                                                                noOp("3", "10", null, "execDownload downloadContent end");
                                                            }
                                                        });
                                                        downloadThread.start();

                                                        // Set only after the download thread starts; that
                                                        // thread accepts state 1 or 2, so it runs whichever
                                                        // it sees. The progress loop below runs while the
                                                        // state stays 2.
                                                        currentTask.state = 2;
                                                        // Polls once a second and notifies listeners only
                                                        // when the computed progress changes. It stops once
                                                        // anything moves the task off state 2: the cancel
                                                        // below, onDlnaEvent, or the result handling after
                                                        // the download thread ends.
                                                        Thread progressThread = new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                int lastProgress = -1;

                                                                while (currentTask.state == 2) {
                                                                    // Progress is getDmrTotal() / 10 divided by the
                                                                    // duration in seconds, both by integer division: a
                                                                    // total of 36000 with a duration of 1800 gives 3600
                                                                    // / 1800 = 2.
                                                                    int totalBytes = dlnaController.getDmrTotal() / 10;
                                                                    int duration = Integer.valueOf(task.recordInfo.duration).intValue();
                                                                    int progress = totalBytes / duration;

                                                                    if (lastProgress != progress) {
                                                                        currentTask.progress = progress;
                                                                        notifyTaskChanged(currentTask);
                                                                    }

                                                                    try {
                                                                        Thread.sleep(1000L);
                                                                    } catch (Exception ex) {}

                                                                    // Cancelling a running task only sets
                                                                    // cancelRequested. Here the task becomes state 5
                                                                    // once cancelDmrDownload() reports 0, which also ends this
                                                                    // loop.
                                                                    if (currentTask.cancelRequested && dlnaController.cancelDmrDownload() == 0) {
                                                                        currentTask.setState(5, 0, "");
                                                                        notifyTaskChanged(currentTask);
                                                                    }

                                                                    lastProgress = progress;
                                                                }
                                                            }
                                                        });
                                                        progressThread.start();

                                                        try {
                                                            // Waits for the transfer to end; the progress thread
                                                            // keeps polling meanwhile.
                                                            downloadThread.join();
                                                        } catch (Exception ex) {}

                                                        // Stops the event monitor that the download thread
                                                        // may have started.
                                                        releaseDlna();

                                                        // Negative results are classified after a two-second
                                                        // pause. One code ends in state 6 with the row kept
                                                        // as status 3 if a stop was requested and deleted
                                                        // otherwise; one fails with 1014 and calls
                                                        // suspendDatabase; one fails as out of space with
                                                        // 1013; any other negative value fails with 9999.
                                                        if (resultCode < 0) {
                                                            try {
                                                                Thread.sleep(2000L);
                                                            } catch (Exception ex) {}

                                                            if (resultCode == -2146959338) {
                                                                if (task.isStopRequested()) {
                                                                    downloadDatabase.updateStatus(dlcData.id, 3);
                                                                } else {
                                                                    downloadDatabase.deleteItem(dlcData.id);
                                                                }
                                                                task.setState(6, 0, application.getString(R.string.download_canceled));
                                                                notifyTaskChanged(task);
                                                            }
                                                            else if (resultCode == -2146959341) {
                                                                downloadDatabase.updateStatus(dlcData.id, 4);
                                                                task.setState(4, 0, application.getString(R.string.download_error_others));
                                                                sendErrorLog(task, "1014");
                                                                notifyTaskChanged(task);
                                                                suspendDatabase();
                                                            }
                                                            else if (resultCode == -2146959345) {
                                                                downloadDatabase.updateStatus(dlcData.id, 4);
                                                                task.setState(4, 0, application.getString(R.string.not_enough_space_on_storage));
                                                                sendErrorLog(task, "1013");
                                                                notifyTaskChanged(task);
                                                            }
                                                            else {
                                                                downloadDatabase.updateStatus(dlcData.id, 4);
                                                                task.setState(4, 0, application.getString(R.string.download_error_others));
                                                                sendErrorLog(task, "9999");
                                                                notifyTaskChanged(task);
                                                            }
                                                        }

                                                        noOp("3", "10", null, "execDownload result " + String.format("%08x", resultCode));

                                                        // On success chap.dat is written into the download's
                                                        // folder, the resume point fetched before the
                                                        // download is stored, and the row moves to status 2.
                                                        // The task ends in state 3 with the remaining copy
                                                        // count as its message: a count above 0 is lowered
                                                        // by one, so 10 gives "9", while 0 or a negative
                                                        // count is shown unchanged.
                                                        if (resultCode == 0) {
                                                            writeTextFile(storagePath + "/chap.dat", chapterListText);
                                                            downloadDatabase.updateResumePoint(dlcData.id, resumePoint);
                                                            downloadDatabase.updateStatus(dlcData.id, 2);
                                                            int displayCopy = (copyCount <= 0) ? copyCount : copyCount - 1;
                                                            task.setState(3, 0, String.valueOf(displayCopy));
                                                            notifyTaskChanged(task);
                                                        }

                                                        try {
                                                            // Joined only after the result handling above, since
                                                            // the progress loop exits only once the state leaves
                                                            // 2.
                                                            progressThread.join();
                                                        } catch (Exception ex) {}

                                                        try {
                                                            Thread.sleep(0L);
                                                        } catch (Exception ex) {}

                                                        // tmp is cleared and currentTask released before the
                                                        // next pending task is taken.
                                                        deleteRecursively(tmpDir);
                                                        currentTask = null;
                                                        noOp("3", "10", "9", "execDownload done");
                                                    }
                                                } else {
                                                    // Reached when the dubbing count is 1 and copyOnce
                                                    // was not set; auto-download and watch-later tasks
                                                    // get a different message from other tasks.
                                                    if (task.getState() != 5 && task.getState() != 6) {
                                                        downloadDatabase.updateStatus(dlcData.id, 4);
                                                        String errorMsg;
                                                        if (task.autoDownload || task.fromWatchLater) {
                                                            errorMsg = application.getString(R.string.download_error_copyonce_content_incase_autodownload_or_summarydownload);
                                                        } else {
                                                            errorMsg = application.getString(R.string.download_error_copyonce_content);
                                                        }
                                                        task.setState(4, 0, errorMsg);
                                                        sendErrorLog(task, "1011");
                                                        notifyTaskChanged(task);
                                                        noOp("3", "10", "9", "execDownload error8 dubbing count is 1");
                                                    }
                                                }
                                            }
                                            else {
                                                // An OK response with no items fails the task with
                                                // 1010 and the content-not-found message.
                                                if (task.getState() != 5 && task.getState() != 6) {
                                                    downloadDatabase.updateStatus(dlcData.id, 4);
                                                    task.setState(4, 0, application.getString(R.string.download_error_content_not_found));
                                                    sendErrorLog(task, "1010");
                                                    notifyTaskChanged(task);
                                                    noOp("3", "10", "9", "execDownload error7 get takeoutResult failed content not found.");
                                                }
                                            }
                                        }
                                        else {
                                            // A failed lookup uses the device's own error message
                                            // with code 1008 when it has one, else the generic
                                            // message with 1009.
                                            if (task.getState() != 5 && task.getState() != 6) {
                                                downloadDatabase.updateStatus(dlcData.id, 4);
                                                String errorMsg;
                                                String errorCode;

                                                if (takeoutResult.errorMsg != null && !takeoutResult.errorMsg.isEmpty()) {
                                                    errorMsg = takeoutResult.errorMsg;
                                                    task.setState(4, 0, errorMsg);
                                                    errorCode = "1008";
                                                } else {
                                                    errorMsg = application.getString(R.string.download_error_others);
                                                    task.setState(4, 0, errorMsg);
                                                    errorCode = "1009";
                                                }

                                                sendErrorLog(task, errorCode);
                                                notifyTaskChanged(task);
                                                noOp("3", "10", "9", "execDownload error7 get takeoutResult failed " + takeoutResult.errorMsg);
                                            }
                                        }
                                    }
                                    else {
                                        // No status-1 row for the task: only the task is failed
                                        // with 1007, and no row is updated.
                                        if (task.getState() != 5 && task.getState() != 6) {
                                            task.setState(4, 0, application.getString(R.string.download_error_others));
                                            sendErrorLog(task, "1007");
                                            notifyTaskChanged(task);
                                            noOp("3", "10", "9", "execDownload error6 device is not found on DB");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when nextPendingTask finds nothing in state 1.
        closeDatabase();
        stopDownloadService();
        downloadInProgress = false;
        noOp("3", "9", "8", "execDownload all done ");
    }

    /**
     * Starts the service as a foreground service on API 26 and later and as a plain service before
     * that; does nothing while it already runs.
     */
    private void startDownloadService() {
        if (MOJDownloadService.isRunning()) {
            return;
        }

        Intent intent = new Intent(ForDigaApplication.getInstance(), MOJDownloadService.class);

        if (Build.VERSION.SDK_INT >= 26) {
            application.startForegroundService(intent);
        } else {
            application.startService(intent);
        }
    }

    private void stopDownloadService() {
        Intent intent = new Intent(ForDigaApplication.getInstance(), MOJDownloadService.class);
        application.stopService(intent);
    }

    /**
     * Scans home-paired devices' takeout lists for network-takeout items and enqueues the ones not
     * yet downloaded, then handles watch-later lists, logging in again first when the last login
     * is more than a day old. The gate checks run in order and return early: device history
     * present, external folder, auto-download setting 1, isLoginType false, app not in the
     * foreground, player idle, at least an hour since the last run, and no run already active.
     */
    private void runAutoDownload() {
        noOp("2", "4", "5", "autoDownload start");

        ArrayList<DeviceSettings> devices = DeviceHistory.getHistoryList();
        if (devices == null) {
            noOp("2", "5", "4", "autoDownload prepare end6");
            return;
        }

        if (externalDir == null) {
            noOp("2", "5", "4", "autoDownload prepare end7 (External storage does not exist.)");
            return;
        }

        if (AppPreferences.getAutoDownloadSetting() != 1) {
            noOp("2", "5", "4", "autoDownload prepare end1 (auto download settings is off)");
            return;
        }

        if (AppPreferences.isLoginType()) {
            noOp("2", "5", "4", "autoDownload prepare end1 (no loging mode)");
            return;
        }

        if (appStateMonitor.isInForeground()) {
            noOp("2", "5", "4", "autoDownload prepare end2 (foreground)");
            return;
        }

        if (mediaPlayerManager.isActive()) {
            noOp("2", "5", "4", "autoDownload prepare end4 (MediaPlayer is running)");
            return;
        }

        // Times are epoch seconds: a last run at 1000 and now at 4000 give diff 3000, under 3600,
        // so this run is skipped. The foreground listener's reset to 0 lets the next run through.
        long nowEpoch = System.currentTimeMillis() / 1000L;
        long diff = nowEpoch - AppPreferences.getAutoDownloadLastTime();

        if (diff < 3600L) {
            noOp("2", "5", "4", "autoDownload prepare end5 " + diff);
            return;
        }

        if (autoDownloadRunning) {
            noOp("2", "5", "4", "autoDownload prepare end6 " + diff);
            return;
        }

        autoDownloadRunning = true;
        // The last-run time is stored before any work, so a run that finds no device still counts
        // toward the one-hour gap.
        AppPreferences.setAutoDownloadLastTime(nowEpoch);
        noOp("2", "5", null, "autoDownload execute");

        boolean hasDevice = false;

        for (int i = 0; i < devices.size(); i++) {
            DeviceSettings deviceSettings = devices.get(i);

            if (!deviceSettings.isHomePairing()) {
                noOp("2", "5", null, "autoDownload by takeoutList skip (remote pairing device) " + deviceSettings.getNickname());
                continue;
            }

            // Same capability check as in refreshWatchLaterDownloads, though here the settings are
            // looked up by the DLNA device id.
            ServiceConfig settings = application.getDeviceDetails(deviceSettings.dlnaDevice.getDeviceId());
            if (!settings.isEnabled() && !settings.isActive()) {
                noOp("2", "5", null, "autoDownload by takeoutList skip (no capability) " + deviceSettings.dlnaDevice.getName());
                continue;
            }

            // Plain lookup without the retry loop. hasDevice becomes true once any home-paired,
            // capable device is visible, even if its lists then fail.
            SearchDeviceResult searchResult = dlnaController.getDeviceById(deviceSettings.dlnaDevice.getUdn());

            if (searchResult != null) {
                hasDevice = true;
                String deviceIpAddress = searchResult.getIpAddress();
                String token = deviceSettings.dlnaDevice.getToken();

                // A one-item request made only to learn totalCount; it uses the retrying fetcher.
                TakeoutListClient.TakeoutListResponse firstPageResult = fetchTakeoutListWithRetry(
                        null, null, null, null, 0, 1, deviceIpAddress, token
                );

                if (firstPageResult.status.equals("OK")) {
                    int totalRemaining = firstPageResult.totalCount;

                    // A totalCount of 0 or less leaves nothing to page through.
                    if (totalRemaining <= 0) {
                        noOp("2", "5", null, "autodownload by takeoutList2 skip (getTakeoutList is failed) " + deviceSettings.dlnaDevice.getName());
                    } else {
                        boolean success = true;

                        // Pages of at most 16 are read from the end of the list backwards: with
                        // totalCount 40 the requests are offset 24 count 16, offset 8 count 16,
                        // then offset 0 count 8. A failed page stops paging for this device.
                        do {
                            int pageSize = (totalRemaining > 16) ? 16 : totalRemaining;
                            totalRemaining -= pageSize;
                            TakeoutListClient.TakeoutListResponse response = fetchTakeoutList(null, null, null, null, totalRemaining, pageSize, deviceIpAddress, token);

                            if (response.status.equals("OK")) {
                                noOp("2", "5", null, "autodownload by takeoutList num =  " + response.items.size() + " " + deviceSettings.dlnaDevice.getName());

                                // Items in a page are taken last first, so the whole list is
                                // walked from its end to its start.
                                for (int j = response.items.size() - 1; j >= 0; j--) {
                                    RecordedItem takeoutItem = response.items.get(j);

                                    // Only items with takeoutMethod "1", a dubbing count other
                                    // than 1 and createStatus "2" go on.
                                    if (!takeoutItem.takeoutMethod.equals("1")) {
                                        noOp("2", "5", null, "autodownload by takeoutList skip (takeout method is not network) " + takeoutItem.title);
                                        continue;
                                    }

                                    if (takeoutItem.dubbingCount == 1) {
                                        noOp("2", "5", null, "autodownload by takeoutList skip (dubbing count is 1) " + takeoutItem.title);
                                        continue;
                                    }

                                    if (!takeoutItem.createStatus.equals("2")) {
                                        noOp("2", "5", null, "autodownload by takeoutList skip (create status is not 2)" + takeoutItem.title);
                                        continue;
                                    }

                                    // An unknown quality number gives null and the item is
                                    // skipped.
                                    String quality = settings.getNameByNumber(Integer.parseInt(takeoutItem.quality));

                                    if (quality != null) {
                                        ContentInfo recordInfo = new ContentInfo();
                                        recordInfo.fromSchedule(deviceSettings.dlnaDevice.getDeviceId(), takeoutItem);

                                        DownloadRecord existingItem;

                                        // Same duplicate check as the watch-later path, except
                                        // that the channel lookup always passes false for the rec
                                        // flag.
                                        if (recordInfo.contentSourceType.equals("channel")) {
                                            int networkId = Integer.parseInt(recordInfo.networkId, 16);
                                            int tsId = Integer.parseInt(recordInfo.tsId, 16);
                                            int serviceId = Integer.parseInt(recordInfo.serviceId, 16);
                                            int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
                                            int endTime = startTime + Integer.parseInt(recordInfo.duration);
                                            existingItem = downloadDatabase.findFirstItemInRangeByQuality(recordInfo.deviceId16, networkId, tsId, serviceId, quality, startTime, endTime, 0, false);
                                        } else {
                                            int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
                                            existingItem = downloadDatabase.findFirstItemByContentAndQuality(recordInfo.deviceId16, recordInfo.contentId.substring(32, 40), recordInfo.diskId, startTime, quality, 0);
                                        }

                                        if (existingItem != null) {
                                            noOp("2", "5", null, "autodownload by takeoutList skip (dlcData is already exists)  " + takeoutItem.title);
                                        } else {
                                            noOp("2", "6", "5", "autodownload by takeoutList add " + takeoutItem.title);
                                            // Enqueued as an auto-download with the item's own
                                            // type code and its object id in the quality slot.
                                            enqueueDownload(takeoutItem.typeCode, takeoutItem.objectId, recordInfo, quality, false, true, false);
                                        }
                                    } else {
                                        noOp("2", "5", null, "autodownload by takeoutList skip (quality setting is not found) " + takeoutItem.title);
                                    }
                                }
                            } else {
                                noOp("2", "5", null, "autodownload by takeoutList skip (getTakeoutList is failed) " + deviceSettings.dlnaDevice.getName());
                                success = false;
                            }
                        } while (totalRemaining > 0 && success);
                    }
                } else {
                    noOp("2", "5", null, "autodownload by takeoutList1 skip (getTakeoutList is failed) " + deviceSettings.dlnaDevice.getName());
                }
            } else {
                noOp("2", "5", null, "autoDownload by takeoutList skip (device is not found) " + deviceSettings.dlnaDevice.getName());
            }
        }

        // No capable device was visible, so the run ends here without touching watch-later lists.
        if (!hasDevice) {
            noOp("2", "5", "4", "autodownload is end (Any devices are not found)");
            autoDownloadRunning = false;
            return;
        }

        // Fills in the device model from the stored one-time key when none is set yet.
        if (application.getDeviceModel() == null) {
            application.setDeviceModel(AppPreferences.getOneTimeKey());
        }

        boolean loginExpired = true;
        final String lastLogin = AppPreferences.getLastLoginDatetime();

        // Calendar field 5 is Calendar.DATE, so one day is added to the last login, and the login
        // still counts when that moment is not earlier than now. A missing last login counts as
        // expired.
        if (lastLogin != null) {
            Calendar loginCal = AppUtils.parseCalendar(lastLogin);
            loginCal.add(5, 1);

            if (AppUtils.toDateTimeLong(loginCal) >= AppUtils.toDateTimeLong(Calendar.getInstance())) {
                loginExpired = false;
            }
        }

        // Within a day of the last login the watch-later lists are refreshed at once, and
        // autoDownloadRunning is cleared by the callback.
        if (!loginExpired) {
            refreshWatchLaterDownloads(new Runnable() {
                @Override
                public void run() {
                    autoDownloadRunning = false;
                }
            });
            return;
        }

        String cpUserName = AppPreferences.getCpUsername();
        String cpPassword = AppPreferences.getCpPassword();

        noOp("2", "5", null, "autodownload by takeoutList login again");

        // With stored credentials a login is requested: only result status 1 goes on to the
        // watch-later refresh, and any other result just clears autoDownloadRunning. Without
        // credentials the run ends here.
        if (cpUserName != null && cpPassword != null) {
            takeoutClient.requestLogin(cpUserName, cpPassword, null, new RequestManager.ListCallback() {
                @Override
                public void onResult(int resultStatus, int resultFault, int resultCommon, String cmd, String message, String comment,
                              Integer total, ArrayList<MachineInfo> dl, String registrationId, ArrayList<String> udnList) {

                    noOp("2", "5", null, "autodownload by takeoutList login result = " + resultStatus);

                    if (resultStatus == 1) {
                        refreshWatchLaterDownloads(new Runnable() {
                            @Override
                            public void run() {
                                autoDownloadRunning = false;
                            }
                        });
                    } else {
                        autoDownloadRunning = false;
                    }
                }
            });
        } else {
            noOp("2", "5", "4", "autodownload by watchlaterlist end (getWatchLaterListResult parse failed)");
            autoDownloadRunning = false;
        }
    }

    /**
     * Posts a notification at once for states 1 and 6, then on the main thread informs every
     * TaskStateListener and, for rows still found with status 0, every DownloadListener. The
     * task's fields are read when the posted runnable runs, not when this is called, so a quick
     * later change can be reported in place of this one. Tasks in states 3 and 6 are also sent to
     * analytics with statuses 1 and 2.
     */
    private void notifyTaskChanged(final DownloadTask task) {
        if (task.state == 1 || task.state == 6) {
            FordNotifier.getInstance().postNotification(1);
        }

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                Iterator<TaskStateListener> iterator = taskListeners.iterator();

                while (iterator.hasNext()) {
                    TaskStateListener listener = iterator.next();
                    listener.onTaskUpdated(task.downloadId, task.recordInfo, task.state, task.progress, task.message);
                }

                // State mapping: 3 reports finished, 1 reports progress 0, 2 and 5 report the
                // current progress, 6 fails with the cancelled text, and 4 fails with the task's
                // message or the generic text when that is empty. Other states, such as 0 from
                // resetTask, reach only TaskStateListeners.
                for (DownloadListener listener : progressListeners) {
                    // The row is looked up again for each listener, on the main thread.
                    DownloadRecord item = downloadDatabase.getItemByIdAndStatus(task.downloadId, 0);

                    if (item != null) {
                        int downloadId = item.id;

                        if (task.state == 3) {
                            listener.onFinished(downloadId);
                        } else if (task.state == 1) {
                            listener.onProgress(downloadId, 0);
                        } else if (task.state == 2 || task.state == 5) {
                            listener.onProgress(downloadId, task.progress);
                        } else if (task.state == 6) {
                            String message = application.getString(R.string.download_canceled);
                            listener.onFailed(downloadId, message);
                        } else if (task.state == 4) {
                            String message = task.getMessage();

                            if (message == null || message.isEmpty()) {
                                message = application.getString(R.string.download_error_others);
                            }

                            listener.onFailed(downloadId, message);
                        }
                    }
                }

                if (task.state == 3) {
                    notifyWaiting(task);
                } else if (task.state == 6) {
                    notifyCompleted(task);
                }
            }
        });
    }

    private void notifyWaiting(DownloadTask task) {
        AnalyticsTracker.getInstance().trackRecDownload(task, 1, "");
    }

    private void notifyCompleted(DownloadTask task) {
        AnalyticsTracker.getInstance().trackRecDownload(task, 2, "");
    }

    private void postToMainThread(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Builds the key stored as a row's encKey and later passed to downloadDtcpContent. Recordings
     * give deviceId16-quality-diskId-contentId chars 32–39-start, such as "D1-Q-3-ABCDEF01-1000";
     * channels give deviceId16-quality-network-ts-service-start-end with the ids as their hex
     * strings, so a start of 1000 and a duration of 1800 end in "-1000-2800". Returns null for an
     * unknown device, a device with neither capability, a missing date or duration, or any other
     * source type.
     */
    public String buildThumbKey(ContentInfo recordInfo, String quality) {
        if (recordInfo == null) {
            return null;
        }

        DeviceSettings deviceSettings = DeviceHistory.findByDeviceId(recordInfo.deviceId16);
        if (deviceSettings == null) {
            return null;
        }

        ServiceConfig settings = application.getDeviceDetails(recordInfo.deviceId16);
        if (!settings.isEnabled() && !settings.isActive()) {
            return null;
        }

        if (recordInfo.date == null || recordInfo.date.isEmpty() || recordInfo.duration == null || recordInfo.duration.isEmpty()) {
            return null;
        }

        if (recordInfo.contentSourceType.equals("rec")) {
            int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
            return recordInfo.deviceId16 + "-" + quality + "-" + recordInfo.diskId + "-" + recordInfo.contentId.substring(32, 40) + "-" + startTime;
        }

        if (recordInfo.contentSourceType.equals("channel")) {
            int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
            int endTime = startTime + Integer.parseInt(recordInfo.duration);
            return recordInfo.deviceId16 + "-" + quality + "-" + recordInfo.networkId + "-" + recordInfo.tsId + "-" + recordInfo.serviceId + "-" + startTime + "-" + endTime;
        }

        return null;
    }

    /**
     * Cuts a successful, non-empty response down to its first item and sets count to 1; any other
     * response is returned unchanged.
     */
    private TakeoutListClient.TakeoutListResponse keepFirstItem(TakeoutListClient.TakeoutListResponse response) {
        if (response != null && response.status.equals("OK") && response.items.size() > 0) {
            RecordedItem first = response.items.get(0);
            response.items.clear();
            response.items.add(first);
            response.count = 1;
        }
        return response;
    }

    /**
     * Counting the first call, up to nine requests are made. Once in the loop any failure is
     * retried, not only "16", and the 15-second sleep follows every failed retry, the last one
     * included, so a device that keeps failing costs about two minutes before the last failing
     * response is returned.
     */
    private TakeoutListClient.TakeoutListResponse fetchTakeoutListWithRetry(
            String typeCode, String quality, String recordId,
            String startDate, int offset, int count,
            String serverUrl, String token) {

        TakeoutListClient.TakeoutListResponse response = takeoutClient.fetchTakeoutList(
                typeCode, quality, recordId, startDate, offset, count, serverUrl, token
        );

        // Error code "16" is retried up to 8 times, 15 seconds apart
        if (response.status.equals("OK") || !response.errorCode.equals("16")) {
            return response;
        }

        int retryCount = 0;
        do {
            response = takeoutClient.fetchTakeoutList(
                    typeCode, quality, recordId, startDate, offset, count, serverUrl, token
            );

            if (response.status.equals("OK")) {
                return response;
            }

            try {
                Thread.sleep(15000L);
            } catch (Exception ex) {}

            retryCount++;
        } while (retryCount < 8);

        return response;
    }

    /**
     * A single request with no retry.
     */
    private TakeoutListClient.TakeoutListResponse fetchTakeoutList(
            String typeCode, String quality, String recordId,
            String startDate, int offset, int count,
            String serverUrl, String token) {

        return takeoutClient.fetchTakeoutList(
                typeCode, quality, recordId, startDate, offset, count, serverUrl, token
        );
    }

    /**
     * Same retry scheme as fetchTakeoutListWithRetry for a channel time window, with the result
     * cut to its first item by keepFirstItem.
     */
    private TakeoutListClient.TakeoutListResponse fetchTakeoutWithRetry(
            String serviceId, String transportId, String programNumber,
            String startTime, String endTime, String serverUrl, String uuid) {

        TakeoutListClient.TakeoutListResponse response = takeoutClient.fetchTakeoutInRange(
                serviceId, transportId, programNumber, startTime, endTime, serverUrl, uuid
        );

        // Error code "16" is retried up to 8 times, 15 seconds apart
        if (!response.status.equals("OK") && response.errorCode.equals("16")) {
            int retryCount = 0;
            do {
                response = takeoutClient.fetchTakeoutInRange(
                        serviceId, transportId, programNumber, startTime, endTime, serverUrl, uuid
                );

                if (response.status.equals("OK")) {
                    break;
                }

                try {
                    Thread.sleep(15000L);
                } catch (Exception ex) {}

                retryCount++;
            } while (retryCount < 8);
        }

        return keepFirstItem(response);
    }

    /**
     * A single channel-window request, cut to its first item.
     */
    private TakeoutListClient.TakeoutListResponse fetchTakeoutNormalized(
            String serviceId, String transportId, String programNumber,
            String startTime, String endTime, String serverUrl, String uuid) {

        TakeoutListClient.TakeoutListResponse response = takeoutClient.fetchTakeoutInRange(
                serviceId, transportId, programNumber, startTime, endTime, serverUrl, uuid
        );

        return keepFirstItem(response);
    }

    /**
     * Estimates bytes as the quality's per-second rate plus 15, times the duration, plus
     * 23,068,672 and 104,857,600. TQVGA150 for 1800 s gives 18,765 × 1800 + 23,068,672 +
     * 104,857,600 = 161,703,272. "TVGA1500" and "T720P1500" keep the starting rate of 187,500; an
     * unknown quality returns 104,857,600 whatever the duration.
     */
    private long estimateFileSize(String quality, int durationSec) {
        int bytesPerSecond = 187500;

        switch (quality) {
            case "TVGA1500":
            case "T720P1500":
                break;
            case "TVGA650":
            case "TVGA650G":
                bytesPerSecond = 81250;
                break;
            case "TQVGA150":
                bytesPerSecond = 18750;
                break;
            case "T720P3500":
                bytesPerSecond = 437500;
                break;
            case "TQVGA400G":
                bytesPerSecond = 50000;
                break;
            default:
                return 104857600;
        }

        bytesPerSecond += 15;
        return (long) bytesPerSecond * durationSec + 23068672 + 104857600;
    }

    /**
     * Attaches DtcpManager with the application context on first use in a queue run; closeDatabase
     * detaches it and clears the field, so the next run attaches again.
     */
    private void openDatabase() {
        if (databaseHelper == null) {
            databaseHelper = DtcpManager.getInstance();
            databaseHelper.attachContext(application.getApplicationContext(), null, 1);
        }
    }

    /**
     * Called only after the download result that fails with 1014; the manager stays attached until
     * closeDatabase.
     */
    private void suspendDatabase() {
        if (databaseHelper != null) {
            databaseHelper.notifyShutdownListeners();
        }
    }

    private void closeDatabase() {
        if (databaseHelper != null) {
            databaseHelper.detachContext(application.getApplicationContext());
            databaseHelper = null;
        }
    }

    public static DownloadTaskManager getInstance() {
        return instance;
    }

    /**
     * Schedules a recurring FordJobService job tagged "MOJAutoDownloadTask" with a 60 to 120
     * second execution window; the constructor calls it once the external folder exists.
     */
    public void scheduleAutoDownloadJob() {
        Job job = jobDispatcher.newJobBuilder()
                .setService(FordJobService.class)
                .setTag("MOJAutoDownloadTask")
                .setConstraints(new int[]{1})
                .setTrigger(Trigger.executionWindow(60, 120))
                .setLifetime(2)
                .setRecurring(true)
                .build();

        jobDispatcher.schedule(job);
    }

    /**
     * Each call starts a new thread for runAutoDownload and returns at once; overlapping runs are
     * turned away inside by autoDownloadRunning and the one-hour gap.
     */
    public void startAutoDownload() {
        noOp("1", "2", "3", "startAutoDownload start");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    runAutoDownload();
                }
            }
        });
        thread.start();

        noOp("1", "3", "2", "startAutoDownload end");
    }

    /**
     * Entry used by both auto-download paths here; fromWatchLater is always false. Returns the row
     * id, the existing id when the content is already downloaded or queued, or 0 when the insert
     * fails.
     */
    public int enqueueDownload(String typeCode, String quality, ContentInfo recordInfo, String title, boolean copyOnce, boolean autoDownload, boolean isSummary) {
        return enqueueDownloadInternal(typeCode, quality, recordInfo, title, copyOnce, autoDownload, isSummary, false);
    }

    /**
     * Under the manager's lock, looks for rows for the same content, creates a status-1 row and a
     * state-1 task, and posts a queue run. Channel content is matched by window, and summary
     * channels match rows of any quality. A row in status 2, or one whose task is in state 1, 2 or
     * 5, returns that row's id and adds nothing. Otherwise the stale task and row are removed
     * first. contentId must have at least 40 characters wherever it is cut.
     */
    public int enqueueDownloadInternal(String typeCode, String quality, ContentInfo recordInfo, String title, boolean copyOnce, boolean autoDownload, boolean isSummary, boolean fromWatchLater) {
        synchronized (this) {
            ArrayList<DownloadRecord> existingRecords = null;

            if (recordInfo.contentSourceType.equals("channel")) {
                int networkId = Integer.parseInt(recordInfo.networkId, 16);
                int tsId = Integer.parseInt(recordInfo.tsId, 16);
                int serviceId = Integer.parseInt(recordInfo.serviceId, 16);
                int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
                int endTime = Integer.valueOf(recordInfo.duration).intValue() + startTime;
                if (isSummary) {
                    existingRecords = downloadDatabase.getItemsInTimeRange(recordInfo.deviceId16, networkId, tsId, serviceId, startTime, endTime, 0, true);
                } else {
                    existingRecords = downloadDatabase.getItemsInTimeRangeByQuality(recordInfo.deviceId16, networkId, tsId, serviceId, title, startTime, endTime, 0, false);
                }
            } else {
                int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
                // Recording rows are matched by contentId characters 32–39, the quality argument
                // and the start in seconds.
                existingRecords = downloadDatabase.getItemsByContent(recordInfo.deviceId16, recordInfo.contentId.substring(32, 40), quality, startTime, 0);
            }

            int statusId = 0;

            if (existingRecords != null && existingRecords.size() > 0) {
                // Summary: matching rows are checked in order. A finished row (dlcStatus 2) or one
                // owned by a task in state 1, 2 or 5 is returned at once. Rows already dropped
                // earlier in the loop stay dropped.
                if (isSummary) {
                    for (int ii = 0; ii < existingRecords.size(); ii++) {
                        DownloadRecord existingRecord = existingRecords.get(ii);

                        if (existingRecord.dlcStatus == 2) {
                            return existingRecord.id;
                        }

                        statusId = existingRecord.id;

                        DownloadTask task = findTaskById(statusId);
                        if (task != null) {
                            if (task.state == 1) {
                                return statusId;
                            }
                            if (task.state == 2) {
                                return statusId;
                            }
                            if (task.state == 5) {
                                return statusId;
                            }
                            // A task in any other state is dropped from the list before its row is
                            // deleted below.
                            downloadTasks.remove(task);
                        }

                        if (statusId > 0) {
                            downloadDatabase.deleteItem(statusId);
                        }
                    }
                } else {
                    DownloadRecord existingRecord = existingRecords.get(0);

                    if (existingRecord.dlcStatus == 2) {
                        return existingRecord.id;
                    }

                    statusId = existingRecord.id;

                    DownloadTask task = findTaskById(statusId);
                    if (task != null) {
                        if (task.state == 1) {
                            return statusId;
                        }
                        if (task.state == 2) {
                            return statusId;
                        }
                        if (task.state == 5) {
                            return statusId;
                        }
                        downloadTasks.remove(task);
                    }

                    if (statusId > 0) {
                        downloadDatabase.deleteItem(statusId);
                    }
                }
            }

            // newItem carries the old row's id into insertItem when one was found, else 0; the id
            // that insertItem returns is the one used afterwards.
            DownloadRecord newItem = new DownloadRecord();
            newItem.id = statusId;
            newItem.dlcStatus = 1;
            newItem.encKey = buildThumbKey(recordInfo, title);
            newItem.deviceId16 = recordInfo.deviceId16;
            // The type code and the hex network, transport and service ids fall back to -1 when
            // they do not parse; a network id of "7FE0" is stored as 32736.
            try {
                newItem.diskType = Integer.parseInt(typeCode);
            } catch (Exception ex) {
                newItem.diskType = -1;
            }
            newItem.diskId = recordInfo.diskId;

            // Without a contentId the row stores null; otherwise characters 32–39.
            if (recordInfo.contentId == null || recordInfo.contentId.isEmpty()) {
                newItem.contentId = null;
            } else {
                newItem.contentId = recordInfo.contentId.substring(32, 40);
            }

            newItem.title = recordInfo.title;

            try {
                newItem.networkId = Integer.valueOf(recordInfo.networkId, 16);
            } catch (Exception ex) {
                newItem.networkId = -1;
            }

            try {
                newItem.tsId = Integer.valueOf(recordInfo.tsId, 16);
            } catch (Exception ex) {
                newItem.tsId = -1;
            }

            try {
                newItem.serviceId = Integer.valueOf(recordInfo.serviceId, 16);
            } catch (Exception ex) {
                newItem.serviceId = -1;
            }

            newItem.startTime = AppUtils.parseTimestampMillis(recordInfo.date);
            newItem.duration = Integer.valueOf(recordInfo.duration);
            // Duration is in seconds, so 1800 gives endTime = startTime + 1,800,000 ms.
            newItem.endTime = newItem.startTime + newItem.duration * 1000;
            newItem.serviceName = recordInfo.serviceName;
            newItem.quality = title;
            newItem.walResumePoint = 0;
            newItem.updateWalResumePoint = 0L;
            newItem.resumePoint = 0;
            newItem.lastPlayTime = 0L;

            DownloadRecord insertedItem = downloadDatabase.insertItem(newItem);

            // A failed insert returns 0 and adds no task.
            if (insertedItem == null) {
                return 0;
            }

            statusId = insertedItem.id;

            // The task keeps the caller's quality and title; title is also the row's quality and
            // the quality part of its encKey.
            DownloadTask newTask = new DownloadTask(insertedItem.id, typeCode, quality, recordInfo, title, autoDownload, isSummary, fromWatchLater);
            downloadTasks.add(newTask);

            newTask.setCopyOnce(copyOnce);
            newTask.setState(1, 0, "");

            notifyTaskChanged(newTask);
            // Set before the queue run is posted; the run clears it when it finds nothing left.
            downloadInProgress = true;

            // The queue run is handed from backgroundExecutor to runnableDispatcher to
            // serialExecutor before it executes. Each enqueue posts one run; a run that finds no
            // state-1 task only attaches and detaches the database, stops the service and clears
            // downloadInProgress.
            backgroundExecutor.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    runnableDispatcher.runAfterStop(new Runnable() {
                        @Override
                        public void run() {
                            serialExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    runDownloadQueue();
                                }
                            });
                        }
                    });
                }
            });

            return statusId;
        }
    }

    /**
     * Deletes a status-2 row's folder, sets the row to status 3 and puts the task in state 0. When
     * the task is not in memory, a placeholder with only the id is added so listeners can be told;
     * its recordInfo is null.
     */
    public void resetTask(int downloadId) {
        DownloadRecord record = downloadDatabase.getItemByIdAndStatus(downloadId, 2);
        // Only a status-2 row has its folder deleted; the status update below runs regardless.
        if (record != null && externalDir != null) {
            String storagePath = externalDir.toString() + "/" + String.format("%08x", record.id);
            deleteRecursively(new File(storagePath));
        }

        downloadDatabase.updateStatus(downloadId, 3);

        DownloadTask task = findTaskById(downloadId);
        if (task == null) {
            task = new DownloadTask(downloadId);
            downloadTasks.add(task);
        }

        task.setState(0, 0, "");
        notifyTaskChanged(task);
    }

    /**
     * Forgets every in-memory task, deletes the whole external folder and fetches it again from
     * the application, then resets the database.
     */
    public void resetDownloads() {
        downloadTasks.clear();

        if (externalDir != null) {
            deleteRecursively(externalDir);
            externalDir = application.getExternalFilesDir("dlc");
        }

        downloadDatabase.resetDatabase();
    }

    public void setResumePoint(int downloadId, int resumePoint) {
        downloadDatabase.updateResumePoint(downloadId, resumePoint);
    }

    /**
     * Adds the listener once and, on the main thread, replays every known task's current state to
     * it; a null or already added listener is ignored.
     */
    public void addTaskListener(final TaskStateListener listener) {
        if (taskListeners == null || listener == null) {
            return;
        }

        if (taskListeners.contains(listener)) {
            return;
        }

        taskListeners.add(listener);

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < downloadTasks.size(); i++) {
                    DownloadTask task = downloadTasks.get(i);
                    listener.onTaskUpdated(task.downloadId, task.recordInfo, task.state, task.progress, task.message);
                }
            }
        });
    }

    public void removeTaskListener(TaskStateListener listener) {
        taskListeners.remove(listener);
    }

    /**
     * Like addTaskListener, but replays only tasks in states 1, 2 and 5.
     */
    public void addTaskListenerWithState(final TaskStateListener listener) {
        if (taskListeners == null || listener == null) {
            return;
        }

        if (taskListeners.contains(listener)) {
            return;
        }

        taskListeners.add(listener);

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < downloadTasks.size(); i++) {
                    DownloadTask task = downloadTasks.get(i);
                    int state = task.state;

                    if (state == 1 || state == 2 || state == 5) {
                        listener.onTaskUpdated(task.downloadId, task.recordInfo, task.state, task.progress, task.message);
                    }
                }
            }
        });
    }

    public DownloadRecord getDownloadRecord(int downloadId) {
        return downloadDatabase.getItemByIdAndStatus(downloadId, 2);
    }

    public DownloadRecord getDownloadRecordByState(int downloadId, int status) {
        return downloadDatabase.getItemByIdAndStatus(downloadId, status);
    }

    /**
     * For channel lookups, the isRec flag passed to the database comes from recordInfo.contentSourceType, not
     * recordType. Channel info without a duration yields 0.
     */
    public int queryDownloadIdByType(String recordType, ContentInfo recordInfo, int status) {
        ArrayList<DownloadRecord> results = null;

        if (recordType == null || recordInfo == null) {
            return 0;
        }

        if (recordType.equals("channel")) {
            if (recordInfo.duration == null || recordInfo.duration.isEmpty()) {
                results = null;
            } else {
                int networkId = Integer.parseInt(recordInfo.networkId, 16);
                int tsId = Integer.parseInt(recordInfo.tsId, 16);
                int serviceId = Integer.parseInt(recordInfo.serviceId, 16);
                int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
                int endTime = startTime + Integer.parseInt(recordInfo.duration);

                results = downloadDatabase.getItemsInTimeRange(recordInfo.deviceId16, networkId, tsId, serviceId, startTime, endTime, status, recordInfo.contentSourceType.equals("rec"));
            }
        } else {
            int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
            results = downloadDatabase.getItemsByContent(recordInfo.deviceId16, recordInfo.contentId.substring(32, 40), recordInfo.diskId, startTime, status);
        }

        if (results != null && results.size() > 0) {
            return results.get(0).id;
        }

        return 0;
    }

    /**
     * Returns 0 for null info or a channel without a duration. Recordings pass diskId as
     * findDownloadId's objectId argument; channel lookups always pass false for the rec flag.
     */
    public int queryDownloadIdByRecord(ContentInfo recordInfo, String quality, int status) {
        if (recordInfo != null) {
            if (!recordInfo.contentSourceType.equals("channel")) {
                int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
                String uuid = recordInfo.contentId.substring(32, 40);

                return findDownloadId(recordInfo.deviceId16, uuid, recordInfo.diskId, startTime, quality, status);
            } else if (recordInfo.duration != null && !recordInfo.duration.isEmpty()) {
                int networkId = Integer.parseInt(recordInfo.networkId, 16);
                int tsId = Integer.parseInt(recordInfo.tsId, 16);
                int serviceId = Integer.parseInt(recordInfo.serviceId, 16);
                int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
                int endTime = startTime + Integer.parseInt(recordInfo.duration);

                return queryDownloadId(recordInfo.deviceId16, networkId, tsId, serviceId, quality, startTime, endTime, status, false);
            }
        }

        return 0;
    }

    /**
     * Row counterpart of queryDownloadIdByType: the first matching row, or null.
     */
    public DownloadRecord findDownloadByType(String recordType, ContentInfo recordInfo, int status) {
        ArrayList<DownloadRecord> results = null;

        if (recordType == null || recordInfo == null) {
            return null;
        }

        if (recordType.equals("channel")) {
            if (recordInfo.duration == null || recordInfo.duration.isEmpty()) {
                results = null;
            } else {
                int networkId = Integer.parseInt(recordInfo.networkId, 16);
                int tsId = Integer.parseInt(recordInfo.tsId, 16);
                int serviceId = Integer.parseInt(recordInfo.serviceId, 16);
                int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
                int endTime = startTime + Integer.parseInt(recordInfo.duration);

                results = downloadDatabase.getItemsInTimeRange(recordInfo.deviceId16, networkId, tsId, serviceId, startTime, endTime, status, recordInfo.contentSourceType.equals("rec"));
            }
        } else {
            int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
            results = downloadDatabase.getItemsByContent(recordInfo.deviceId16, recordInfo.contentId.substring(32, 40), recordInfo.diskId, startTime, status);
        }

        if (results != null && results.size() > 0) {
            return results.get(0);
        }

        return null;
    }

    /**
     * Row counterpart of queryDownloadIdByRecord: the first matching row, or null.
     */
    public DownloadRecord findDownloadByRecord(ContentInfo recordInfo, String quality, int status) {
        if (recordInfo != null) {
            if (!recordInfo.contentSourceType.equals("channel")) {
                int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
                String uuid = recordInfo.contentId.substring(32, 40);

                return findDownloadRecord(recordInfo.deviceId16, uuid, recordInfo.diskId, startTime, quality, status);
            } else if (recordInfo.duration != null && !recordInfo.duration.isEmpty()) {
                int networkId = Integer.parseInt(recordInfo.networkId, 16);
                int tsId = Integer.parseInt(recordInfo.tsId, 16);
                int serviceId = Integer.parseInt(recordInfo.serviceId, 16);
                int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
                int endTime = startTime + Integer.parseInt(recordInfo.duration);

                return findDownload(recordInfo.deviceId16, networkId, tsId, serviceId, quality, startTime, endTime, status, false);
            }
        }

        return null;
    }

    /**
     * All rows for the content whatever their quality, always queried with status 0; null for null
     * input or a channel without a duration.
     */
    public ArrayList<DownloadRecord> findDownloadsByType(String recordType, ContentInfo recordInfo) {
        ArrayList<DownloadRecord> results = null;

        if (recordType == null || recordInfo == null) {
            return null;
        }

        if (recordType.equals("channel")) {
            if (recordInfo.duration == null || recordInfo.duration.isEmpty()) {
                results = null;
            } else {
                int networkId = Integer.parseInt(recordInfo.networkId, 16);
                int tsId = Integer.parseInt(recordInfo.tsId, 16);
                int serviceId = Integer.parseInt(recordInfo.serviceId, 16);
                int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
                int endTime = startTime + Integer.parseInt(recordInfo.duration);

                results = downloadDatabase.getItemsInTimeRange(recordInfo.deviceId16, networkId, tsId, serviceId, startTime, endTime, 0, recordInfo.contentSourceType.equals("rec"));
            }
        } else {
            int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
            results = downloadDatabase.getItemsByContent(recordInfo.deviceId16, recordInfo.contentId.substring(32, 40), recordInfo.diskId, startTime, 0);
        }

        return results;
    }

    /**
     * recordInfo must not be null; channel lookups always pass true for the rec flag, and a
     * missing duration throws from Integer.valueOf.
     */
    public ArrayList<DownloadRecord> findDownloadsForRecord(ContentInfo recordInfo, int status) {
        ArrayList<DownloadRecord> results = new ArrayList<>();

        if (recordInfo.contentSourceType.equals("channel")) {
            int networkId = Integer.parseInt(recordInfo.networkId, 16);
            int tsId = Integer.parseInt(recordInfo.tsId, 16);
            int serviceId = Integer.parseInt(recordInfo.serviceId, 16);
            int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
            int endTime = startTime + Integer.valueOf(recordInfo.duration).intValue();
            results = downloadDatabase.getItemsInTimeRange(recordInfo.deviceId16, networkId, tsId, serviceId, startTime, endTime, status, true);
        } else {
            int startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
            results = downloadDatabase.getItemsByContent(recordInfo.deviceId16, recordInfo.contentId.substring(32, 40), recordInfo.diskId, startTime, status);
        }

        return results;
    }

    public ArrayList<DownloadRecord> findAllDownloadsByDevice(String deviceId) {
        return downloadDatabase.getActiveItemsForDevice(deviceId);
    }

    /**
     * Only rows in status 2; findRecordingsByDevice runs the same query.
     */
    public ArrayList<DownloadRecord> findDownloadsByDevice(String deviceId) {
        return downloadDatabase.getItemsForDeviceByStatus(deviceId, 2);
    }

    public DownloadRecord findDownload(String deviceId, int networkId, int tsId, int serviceId, String quality, int startTime, int endTime, int status, boolean isRec) {
        ArrayList<DownloadRecord> items = downloadDatabase.getItemsInTimeRangeByQuality(deviceId, networkId, tsId, serviceId, quality, startTime, endTime, status, isRec);

        if (items != null && items.size() > 0) {
            return items.get(0);
        }

        return null;
    }

    public String getExternalDirPath() {
        if (externalDir == null) {
            return null;
        }
        return externalDir.toString();
    }

    /**
     * Asks the device directly, without queuing, whether the content is on its takeout list and
     * how many copies remain. Returns resultCode 0 with the first item's dubbingCount, or -1 with
     * a message for an unknown device, a device not found after the retrying lookup, a failed
     * lookup (using the device's message when present) or no item. It makes a single request, with
     * no retry and no trimming.
     */
    public TakeoutCheckResult checkTakeoutAvailability(String typeCode, String quality, ContentInfo recordInfo) {
        TakeoutCheckResult result = new TakeoutCheckResult();
        DeviceSettings deviceSettings = DeviceHistory.findByDeviceId(recordInfo.deviceId16);

        if (deviceSettings == null) {
            result.resultCode = -1;
            result.errorMessage = application.getString(R.string.download_error_others);
            return result;
        }

        SearchDeviceResult searchResult = findDeviceWithRetry(deviceSettings.dlnaDevice.getUdn());

        if (searchResult == null) {
            result.resultCode = -1;
            result.errorMessage = application.getString(R.string.device_is_not_found_in_same_network);
            return result;
        }

        String deviceIpAddress = searchResult.getIpAddress();
        String token = deviceSettings.dlnaDevice.getToken();
        TakeoutListClient.TakeoutListResponse takeoutResult = null;

        if (recordInfo.contentSourceType.equals("channel")) {
            String serviceId = recordInfo.networkId;
            String transportId = recordInfo.tsId;
            String programNumber = recordInfo.serviceId;
            long startMillis = AppUtils.parseTimestampMillis(recordInfo.date);
            // End is start plus the duration in milliseconds, so 1800 s adds 1,800,000; the window
            // is then widened by timeOffsetMillis on both sides, as in runDownloadQueue.
            long endMillis = startMillis + Long.parseLong(recordInfo.duration) * 1000L;

            String startDate = AppUtils.formatIsoTimestamp(startMillis - ContentInfo.timeOffsetMillis);
            startDate = startDate.replace("T", "");
            startDate = startDate.substring(0, 14);

            String endDate = AppUtils.formatIsoTimestamp(endMillis + ContentInfo.timeOffsetMillis);
            endDate = endDate.replace("T", "");
            endDate = endDate.substring(0, 14);

            takeoutResult = takeoutClient.fetchTakeoutInRange(serviceId, transportId, programNumber, startDate, endDate, deviceIpAddress, token);
        } else {
            String startDate = AppUtils.formatIsoTimestamp(AppUtils.parseTimestampMillis(recordInfo.date));
            startDate = startDate.replace("T", "");
            startDate = startDate.substring(0, 14);

            takeoutResult = takeoutClient.fetchTakeoutList(typeCode, quality, recordInfo.contentId.substring(32, 40), startDate, 0, 1, deviceIpAddress, token);
        }

        if (!takeoutResult.status.equals("OK")) {
            if (takeoutResult.errorMsg != null) {
                result.resultCode = -1;
                result.errorMessage = takeoutResult.errorMsg;
            } else {
                result.resultCode = -1;
                result.errorMessage = application.getString(R.string.download_error_others);
            }
            return result;
        }

        if (takeoutResult.items.size() > 0) {
            RecordedItem takeoutItem = takeoutResult.items.get(0);
            result.resultCode = 0;
            result.dubbingCount = Integer.valueOf(takeoutItem.dubbingCount);
            return result;
        }

        if (takeoutResult.items.size() == 0) {
            result.resultCode = -1;
            result.errorMessage = application.getString(R.string.download_error_content_not_found);
        } else {
            result.resultCode = -1;
            result.errorMessage = application.getString(R.string.download_error_others);
        }

        return result;
    }

    /**
     * Drops the device's in-memory tasks, walking backwards so removals don't shift unvisited
     * indexes, then deletes each status-2 row and its folder. Rows in other statuses stay in the
     * database.
     */
    public void deleteDownloadsByDevice(String deviceId) {
        for (int i = downloadTasks.size() - 1; i >= 0; i--) {
            DownloadTask task = downloadTasks.get(i);
            // Placeholder tasks from resetTask have no recordInfo and are kept.
            if (task.recordInfo != null && task.recordInfo.deviceId16.equals(deviceId)) {
                downloadTasks.remove(i);
            }
        }

        ArrayList<DownloadRecord> records = findDownloadsByDevice(deviceId);

        for (int i = 0; i < records.size(); i++) {
            DownloadRecord item = records.get(i);
            if (externalDir != null) {
                String storagePath = externalDir.toString() + "/" + String.format("%08x", item.id);
                deleteRecursively(new File(storagePath));
            }
            downloadDatabase.deleteItem(item.id);
        }
    }

    public void removeDownload(int downloadId) {
        downloadDatabase.deleteTerminatedItem(downloadId);
    }

    public void updateWalResumePoint(int downloadId, int walResumePoint, long updateTime) {
        downloadDatabase.updateWalResumePoint(downloadId, walResumePoint, updateTime);
    }

    public void updateLastPlayTime(int downloadId, long lastPlayTime) {
        downloadDatabase.updateLastPlayTime(downloadId, lastPlayTime);
    }

    /**
     * The device's downloads that have been played, the last played first.
     */
    public ArrayList<DownloadRecord> getDownloads(String deviceId) {
        return downloadDatabase.getRecentItemsForDevice(deviceId, 0);
    }

    /**
     * Under the manager's lock. A waiting task in state 1 is cancelled at once: state 6, with the
     * row kept as status 3 when a stop was requested and deleted otherwise. A running task in
     * state 2 only gets cancelRequested; the progress thread then asks the device to cancel and
     * moves the task to state 5. Other states and unknown ids change nothing beyond the stop flag.
     */
    public void cancelDownload(int downloadId, boolean stopRequested) {
        synchronized (this) {
            DownloadTask task = findTaskById(downloadId);
            if (task != null) {
                task.setStopped(stopRequested);
                if (task.state == 1) {
                    task.setState(6, 0, "");
                    if (task.isStopRequested()) {
                        downloadDatabase.updateStatus(downloadId, 3);
                    } else {
                        downloadDatabase.deleteItem(downloadId);
                    }
                    task.cancelRequested = true;
                    notifyTaskChanged(task);

                } else if (task.state == 2) {
                    task.cancelRequested = true;
                }
            }
        }
    }

    /**
     * Applies cancelDownload's rules to every task without taking the lock, then calls
     * serialExecutor.flushPending(). Unlike cancelDownload, waiting tasks are not given
     * cancelRequested.
     */
    public void cancelAll(boolean stopRequested) {
        for (int i = 0; i < downloadTasks.size(); i++) {
            DownloadTask task = downloadTasks.get(i);
            task.setStopped(stopRequested);
            if (task.state == 1) {
                task.setState(6, 0, "");
                if (task.isStopRequested()) {
                    downloadDatabase.updateStatus(task.downloadId, 3);
                } else {
                    downloadDatabase.deleteItem(task.downloadId);
                }
                notifyTaskChanged(task);
            }
            else if (task.state == 2) {
                task.cancelRequested = true;
            }
        }
        serialExecutor.flushPending();
    }

    /**
     * Cancels everything, then posts callback to serialExecutor, which hands it on to the main
     * thread.
     */
    public void cancelAllAndRun(boolean stopRequested, final Runnable callback) {
        cancelAll(stopRequested);
        serialExecutor.post(new Runnable() {
            @Override
            public void run() {
                postToMainThread(callback);
            }
        });
    }

    /**
     * cancelAll's rules for auto-download tasks only; other tasks keep going.
     */
    public void cancelRecordings(boolean stopRequested) {
        for (int i = 0; i < downloadTasks.size(); i++) {
            DownloadTask task = downloadTasks.get(i);
            if (task.autoDownload) {
                task.setStopped(stopRequested);
                if (task.state == 1) {
                    task.setState(6, 0, "");
                    if (task.isStopRequested()) {
                        downloadDatabase.updateStatus(task.downloadId, 3);
                    } else {
                        downloadDatabase.deleteItem(task.downloadId);
                    }
                    notifyTaskChanged(task);
                }
                else if (task.state == 2) {
                    task.cancelRequested = true;
                }
            }
        }
    }

    public ArrayList<DownloadRecord> findRecordingsByDevice(String deviceId) {
        return downloadDatabase.getItemsForDeviceByStatus(deviceId, 2);
    }

    /**
     * Linear search in insertion order; null when no task has the id.
     */
    public DownloadTask findTaskById(int downloadId) {
        for (int i = 0; i < downloadTasks.size(); i++) {
            DownloadTask task = downloadTasks.get(i);
            if (task.downloadId == downloadId) {
                return task;
            }
        }
        return null;
    }

    /**
     * Only DmpFileInfo events count: one carrying a folder path while a download is active puts
     * the current task in state 4 with that path as its message, which also ends the progress
     * loop. Listeners are not notified here.
     */
    @Override
    public void onDlnaEvent(int eventType, ConnectionState state) {
        if (!(state instanceof DmpFileInfo)) {
            return;
        }

        DmpFileInfo fileInfo = (DmpFileInfo) state;
        String filePath = fileInfo.getFolderPath();
        if (fileInfo.getFolderPath() != null && currentTask != null) {
            currentTask.setState(4, 0, filePath);
            noOp("3", "10", null, "execDownload EventCallbackData " + filePath);
        }
    }

    /**
     * Receives every task change on the main thread, plus a replay of known tasks when registered.
     */
    public interface TaskStateListener {
        void onTaskUpdated(int downloadId, ContentInfo recordInfo, int state, int progress, String message);
    }

    /**
     * Per-row callbacks that notifyTaskChanged derives from the task state; called on the main
     * thread.
     */
    public interface DownloadListener {
        void onProgress(int downloadId, int progress);

        void onFinished(int downloadId);

        void onFailed(int downloadId, String message);
    }

    /**
     * Result of checkTakeoutAvailability: resultCode 0 with dubbingCount, or -1 with errorMessage.
     */
    public class TakeoutCheckResult {
        public int resultCode;
        public String errorMessage;
        public int dubbingCount;
    }

    /**
     * One queued download, linked to its row by downloadId. Its state is written by the queue
     * thread, the progress thread, the cancel methods and onDlnaEvent, and read by nextPendingTask
     * and the listener callbacks.
     */
    public class DownloadTask {
        int downloadId;
        ContentInfo recordInfo;
        String typeCode;
        String quality;
        String title;
        /**
         * These three are copied from recordInfo's networkId, tsId and serviceId in that order, as
         * hex strings, for the channel takeout lookup.
         */
        String serviceId;
        String transportId;
        String programNumber;
        /**
         * Epoch seconds; runDownloadQueue replaces both with the takeout item's times before
         * downloading.
         */
        int startTime;
        int endTime;
        boolean isChannel;
        int state;
        int progress;
        /**
         * Stop flag from the cancel methods: when set, a cancelled row is kept as status 3 instead
         * of deleted.
         */
        boolean wasStopped;
        boolean autoDownload;
        boolean copyOnce;
        boolean isSummary;
        boolean fromWatchLater;
        String message;
        /**
         * Set by cancels of a running task and polled by the progress thread.
         */
        boolean cancelRequested;

        public int getState() {
            return state;
        }

        /**
         * Takes the id of the inserted row. endTime is startTime plus the duration in seconds, so
         * 1000 and "1800" give 2800; a missing or non-numeric duration throws.
         */
        public DownloadTask(int downloadId, final String typeCode, final String quality, final ContentInfo recordInfo,
                            final String title, final boolean autoDownload, final boolean isSummary, final boolean fromWatchLater) {
            cancelRequested = false;
            this.downloadId = downloadId;
            this.recordInfo = recordInfo;
            this.typeCode = typeCode;
            this.quality = quality;
            this.title = title;

            serviceId = recordInfo.networkId;
            transportId = recordInfo.tsId;
            programNumber = recordInfo.serviceId;

            isChannel = false;
            // A null or empty source type counts as not a channel.
            if (recordInfo.contentSourceType != null && !recordInfo.contentSourceType.isEmpty()) {
                isChannel = recordInfo.contentSourceType.equals("channel");
            }

            startTime = (int)(AppUtils.parseTimestampMillis(recordInfo.date) / 1000L);
            int duration = Integer.valueOf(recordInfo.duration).intValue();
            endTime = startTime + duration;

            state = 1;
            progress = 0;
            copyOnce = false;
            wasStopped = false;
            this.autoDownload = autoDownload;
            this.isSummary = isSummary;
            this.fromWatchLater = fromWatchLater;
            message = "";
        }

        /**
         * Placeholder built by resetTask for a row with no in-memory task; everything but the id
         * is null, 0 or false, and the state starts at 1 until resetTask sets it.
         */
        public DownloadTask(int downloadId) {
            cancelRequested = false;
            this.downloadId = downloadId;

            recordInfo = null;
            typeCode = null;
            quality = null;
            title = null;
            serviceId = null;
            transportId = null;
            programNumber = null;

            startTime = 0;
            endTime = 0;
            isChannel = false;

            state = 1;
            progress = 0;
            wasStopped = false;
            autoDownload = false;
            copyOnce = false;
            isSummary = false;
            fromWatchLater = false;
            message = "";
        }

        /**
         * Ignores the call, message included, when both state and progress already match:
         * setState(4, 0, "x") on a task already in state 4 at progress 0 keeps its old message.
         */
        public void setState(int state, int progress, String message) {
            if (state != this.state || progress != this.progress) {
                this.state = state;
                this.progress = progress;
                this.message = message;
            }
        }

        public int getProgress() {
            return progress;
        }

        public void setCopyOnce(boolean state) {
            copyOnce = state;
        }

        public void setStopped(boolean state) {
            wasStopped = state;
        }

        public boolean isStopRequested() {
            return wasStopped;
        }

        public String getMessage() {
            return message;
        }

        public ContentInfo getRecordInfo() {
            return recordInfo;
        }

        public boolean isAutoDownload() {
            return autoDownload;
        }

        /**
         * Reports fromWatchLater.
         */
        public boolean isSummaryDownload() {
            return fromWatchLater;
        }

        public boolean isChannelDownload() {
            return isChannel;
        }

        public String getTitle() {
            return title;
        }
    }
}
