/*
 * Uploads a queue of media items to one DLNA device on a background thread, one item at a time.
 * For each item, run() checks the device session and its download state, can convert a video into
 * a temp file, asks the native layer to create an object, and then sends the original file and, if
 * converted, the converted file through FileUploader. Progress travels as state-136 reports titled
 * with the device id through CallbackManager; callbackListener turns them into an overall percent
 * using the shared fields bytesUploaded, fileSize, converted, firstPass and failed. cancel() may
 * be called from another thread; it sets a flag that run() checks between steps. Each outcome goes
 * to AnalyticsTracker and to the UploadListener.
 */
package com.zennolor.ap.hebd.ford.upload;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.dlna.ConnectionState;
import com.zennolor.ap.hebd.ford.dlna.DeviceDescription;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpPlaybackInfo;
import com.zennolor.ap.hebd.ford.media.MediaItem;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.ColorScheme;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.ap.hebd.ford.utility.video.VideoConverter;
import com.zennolor.ap.hebd.ford.jni.CallbackManager;
import com.zennolor.ap.hebd.ford.jni.CreateObjectRequest;
import com.zennolor.ap.hebd.ford.jni.CreateObjectResponse;
import com.zennolor.ap.hebd.ford.jni.DLNAConnect;
import com.zennolor.dokodemodiga.R;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * To use it, construct it, optionally call setListener, then call start(); as a Thread it can be
 * started only once.
 */
public class UploadTask extends Thread {
    private final String logTag = UploadTask.class.getSimpleName();
    /**
     * Items are taken from the front, one per pass of run()'s loop, and are not put back on
     * failure.
     */
    private LinkedList<MediaItem> queue;
    /**
     * Set by notifyError; run() leaves its loop when it is true after an item.
     */
    private boolean errored = false;
    private boolean cancelled = false;
    /**
     * Reset for each item; set when conversion fails. It is passed to analytics and also selects
     * the two-thirds progress formula in callbackListener.
     */
    private  boolean failed = false;
    /**
     * Set by the conversion listener's onCancel after the watchdog stops a stalled conversion;
     * run() then reports detail code 4104.
     */
    private boolean timedOut = false;
    private UploadListener listener = null;
    /**
     * Denominator of every percent, as supplied by the caller; it should cover all queued items.
     */
    private long totalBytes = 0;
    /**
     * Sum of the original file sizes of the items that finished uploading; it is the base added to
     * the current item's progress.
     */
    private long bytesUploaded = 0;
    private VideoConverter converter = null;
    /**
     * Guards converter so that cancel() on another thread sees the converter that convertVideo is
     * creating or closing.
     */
    private Object lock = new Object();

    private String deviceId = null;
    private String parentId = null;
    private String containerId = null;

    private boolean converted = false;
    private boolean firstPass = true;
    /**
     * Length of the current item's original file, set in run() and read by the progress math in
     * both listeners.
     */
    private long fileSize = 0;
    private boolean forcedFlag = false;

    public UploadTask(String deviceId, ArrayList<MediaItem> list, long totalBytes, boolean forcedFlag, String parentId, String containerId) {
        this.deviceId = deviceId;

        queue = new LinkedList<>(list);
        this.totalBytes = totalBytes;
        this.forcedFlag = forcedFlag;

        this.parentId = parentId;
        this.containerId = containerId;

        // Native upload state is prepared when the task is built, before start() is called.
        DLNAConnect.getInstance().uploadInit();
    }

    /**
     * Sleeps in steps of 100 ms so that a cancel takes effect within one step; for 5000 it sleeps
     * 100 ms fifty times. An interrupt ends the wait without notice.
     */
    private void waitCancellable(long millis) {
        try {
            while (!cancelled) {
                if (millis > 100) {
                    Thread.sleep(100);
                    millis -= 100;
                } else {
                    Thread.sleep(millis);
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    private void notifyItem (MediaItem item) {
        // Copies the listener to a local so that cancel() setting it to null between the check and
        // the call cannot cause a null dereference.
        UploadListener l = listener;
        if (l != null) l.onItemDone(item);
    }

    private void notifyError (String deviceId) {
        // Sets errored first, so run() stops after the current item even when no listener is set.
        errored = true;
        UploadListener l = listener;
        if (l != null) l.onError(deviceId);
    }

    private void notifyProgress (String deviceId, int percent) {
        UploadListener l = listener;
        if (l != null) l.onProgress(deviceId, percent);
    }

    private void notifyMessage (String deviceId, String message) {
        UploadListener l = listener;
        if (l != null) l.onMessage(deviceId, message);
    }

    /**
     * Returns the path of the converted temp file, or null when conversion cannot start, fails or
     * times out. A null result sets failed except when open() fails; in that case run() sets it.
     */
    private synchronized String convertVideo(final MediaItem file) {
        String outputPath = null;

        try {
            String inputPath = file.getPath();
            // Keeps the input's extension for the temp file. A path with no dot makes substring
            // throw, and the outer catch turns that into a failed null result.
            String extension = inputPath.substring(inputPath.lastIndexOf("."));
            String tempName = "Ford_V_";

            File outputFile = File.createTempFile(tempName, extension, ForDigaApplication.getInstance().getExternalCacheDir());

            final long before = System.currentTimeMillis();
            boolean hasConverter = false;
            // The converter is created and opened under lock so that cancel() can reach it as soon
            // as it exists.
            synchronized (lock) {
                converter = new VideoConverter(ForDigaApplication.getInstance());
                hasConverter = converter.open(inputPath);
            }

            if (hasConverter) {
                // The listener counts the latch down once, on finish, error or a watchdog timeout,
                // and the thread blocks on it below.
                final CountDownLatch latch = new CountDownLatch(1);
                boolean started = false;
                synchronized (lock) {
                    if (converter == null)
                        return null;
                    started = converter.convert(outputFile, file.getRotation(), file.getOutputWidth(), file.getOutputHeight(), new VideoConverter.Listener() {
                        int lastPercent = -1;
                        Timer timer = null;
                        boolean stalled = false;
                        long lastActivity = 0;
                        long startTime;
                        long endTime;
                        // If no progress arrives for more than 10 s, the watchdog, checking every
                        // 5 s, cancels the conversion; a stall is noticed 10 to 15 s after the
                        // last progress.
                        long stallTimeoutMs = 10000;
                        long checkIntervalMs = 5000;
                        TimerTask watchdog = new TimerTask() {
                            @Override
                            public void run() {
                                if (stalled)
                                    return;

                                if ((System.currentTimeMillis() - lastActivity) > stallTimeoutMs) {
                                    // stalled is set before the cancel so that onCancel() treats the stop
                                    // as a timeout and late progress is ignored.
                                    stalled = true;
                                    if (converter != null)
                                        converter.cancel();
                                }
                            }
                        };

                        @Override
                        public void onStart() {
                            // start
                            startTime = System.currentTimeMillis();
                            lastActivity = startTime;
                            timer = new Timer(true);
                            // The first check runs 5 s after start, then every 5 s; the daemon
                            // timer does not keep the process alive.
                            timer.schedule(watchdog, checkIntervalMs, checkIntervalMs);
                        }

                        @Override
                        public void onFinish() {
                            // finished
                            try {
                                if (timer != null) {
                                    timer.cancel();
                                }
                            } catch (Exception ex) {
                            }
                            endTime = System.currentTimeMillis();

                            // A finish that never reported 100 percent counts as a failure;
                            // lastPercent starts at -1.
                            if (lastPercent != 100) {
                                failed = true;
                            }
                            latch.countDown();
                        }

                        @Override
                        public void onReleased() {
                        }

                        @Override
                        public void onCancel() {
                            // only acts when the watchdog stopped a stalled conversion
                            if (stalled) {
                                try {
                                    if (timer != null) {
                                        timer.cancel();
                                    }
                                } catch (Exception ex) {
                                }
                                timedOut = true;
                                latch.countDown();
                            }
                        }

                        @Override
                        public void onProgress(float ratio) {
                            if (stalled)
                                return;

                            lastActivity = System.currentTimeMillis();

                            // Percent is truncated and only rising values are published, so at
                            // most 101 reports go out per conversion.
                            int percent = (int) (ratio * 100);
                            if (percent > lastPercent) {
                                lastPercent = percent;

                                // Conversion counts as the first third of the item. For fileSize
                                // 300 MB at ratio 0.5 this reports 50 MB; callbackListener adds it
                                // to bytesUploaded because converted is still false during
                                // conversion.
                                long current = (long) ((double)fileSize/3*ratio);

                                DmpPlaybackInfo playbackInfo = new DmpPlaybackInfo();
                                playbackInfo.setState(136);
                                playbackInfo.setStartTime(Long.valueOf(fileSize));
                                playbackInfo.setEndTime(Long.valueOf(current));
                                playbackInfo.setTitle(deviceId);

                                CallbackManager.getInstance().publishCallback(1, playbackInfo);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // failed
                            if (timer != null) {
                                timer.cancel();
                            }
                            failed = true;
                            latch.countDown();
                        }
                    });
                }

                if (started) {
                    latch.await();

                    // A temp file is kept only when the conversion completed without failure or
                    // timeout; otherwise it is deleted below.
                    if (!failed && !timedOut) {
                        outputPath = outputFile.getAbsolutePath();
                    }
                } else {
                    failed = true;
                }
            }

            // The converter is closed and cleared under lock, so a later cancel() finds nothing to
            // cancel.
            synchronized (lock) {
                if (converter != null) {
                    converter.close();
                }
                converter = null;
            }

            if (outputPath == null) {
                outputFile.delete();
            }

            final long after = System.currentTimeMillis();
            double ctimeSec = (after - before) / 1000.0;
            Logger.log("ConvertTime", String.format("Convert Exe ctime = %.2f SEC", ctimeSec));
        } catch (Exception ex) {
            failed = true;
            outputPath = null;
        }

        return outputPath;
    }

    private void deleteFile(String filePath) {
        if (filePath == null) {
            return;
        }

        // Only an existing regular file is deleted; a missing path is ignored.
        File temporaryFile = new File(filePath);

        if (temporaryFile.exists() && temporaryFile.isFile()) {
            temporaryFile.delete();
        }
    }

    /**
     * True only for a parentId that is neither null nor empty.
     */
    private boolean hasParentId() { return (parentId == null ? false : (parentId.isEmpty() ? false : true));}

    /**
     * True when AppUtils.getCpuAbi() returns armeabi, armeabi-v7a or x86; run() then refuses files
     * of 2^31 bytes or more.
     */
    private boolean isLegacyAbi() {
        boolean legacy = false;
        String abi = AppUtils.getCpuAbi();

        if (abi.equals("armeabi") || abi.equals("armeabi-v7a") || abi.equals("x86"))
            legacy = true;

        return legacy;
    }

    /**
     * Sets the flag that run() checks between steps, stops a running conversion, and detaches both
     * listeners, so no further progress or messages reach the caller.
     */
    public void cancel() {
        cancelled = true;

        synchronized (lock) {
            if (converter != null) {
                converter.cancel();
            }
        }

        CallbackManager.getInstance().removeCallbackListener(callbackListener);

        this.listener = null;
    }

    /**
     * Result value 1 here, 0 in reportFailure and 2 in reportCancelled; all three also pass the
     * current failed flag.
     */
    public void reportDone(MediaItem item, DeviceDescription device) {
        AnalyticsTracker.getInstance()
                .trackPhotoUpload(item, device, hasParentId(), containerId, failed, forcedFlag, deviceId, 1, "", "", "");
    }

    public void reportFailure(MediaItem item, DeviceDescription device, String errorMessage, String errorCode, String detailErrorCode) {
        AnalyticsTracker.getInstance()
                .trackPhotoUpload(item, device, hasParentId(), containerId, failed, forcedFlag, deviceId, 0, errorMessage, errorCode, detailErrorCode);
    }

    /**
     * Consumes only command 1, state 136 messages titled with this deviceId. The report's start
     * time carries the item's file size (itemSize) and its end time the bytes done this pass (bytesDone).
     */
    private CallbackManager.CallbackListener callbackListener = new CallbackManager.CallbackListener() {
        // Value of bytesUploaded for which reports are accepted; -1 means no item has been
        // accepted yet.
        private long lastBytes = -1;
        // Lets the first report with bytesDone equal to itemSize through and drops its repeats
        // until the values change.
        private boolean atEnd = false;
        @Override
        public boolean onDLNACmdCallback(int commandType, ConnectionState state) {
            if (commandType == 1) {
                if (state.getState() == 136) {
                    // Only state-136 reports are cast; the published ones are always
                    // DmpPlaybackInfo.
                    DmpPlaybackInfo playback = (DmpPlaybackInfo)state;
                    String title = playback.getTitle();
                    if (title.equals(deviceId)) {
                        Long itemSize = playback.getStartTime();
                        Long bytesDone = playback.getEndTime();
                        if (itemSize.longValue() == bytesDone.longValue()) {
                            if (atEnd) {
                                return true;
                            } else {
                                atEnd = true;
                            }
                        } else {
                            atEnd = false;
                        }
                        // After bytesUploaded moves on to the next item, reports with nonzero
                        // bytesDone are dropped until the zero-progress report for the new item
                        // arrives. This keeps a late report of the previous item out of the new
                        // total.
                        if (lastBytes != bytesUploaded) {
                            // Before each item, run() publishes a zero report, which is what opens
                            // the gate. For the first item, lastBytes -1 differs from
                            // bytesUploaded 0, so that report is the first one taken.
                            if (bytesDone.longValue() != 0) {
                                return true;
                            } else {
                                lastBytes = bytesUploaded;
                            }
                        }

                        // Ratio of the report's own two values. Conversion reports carry the
                        // current item's fileSize; upload reports carry whatever FileUploader
                        // publishes.
                        double ratio = (double)bytesDone / itemSize;
                        long current = 0L;

                        // a converted video is counted in thirds: conversion, first upload, second upload
                        if (converted) {
                            long pass1 = 0;
                            if (firstPass) {
                                // During the first upload one third is already done by conversion;
                                // during the second, two thirds.
                                pass1 = (long) ((double)fileSize/3*1);
                            } else {
                                pass1 = (long) ((double)fileSize/3*2);
                            }

                            // For fileSize 300 MB on the first pass at ratio 0.5: 100 + 50 = 150
                            // MB added to bytesUploaded.
                            long pass2 = (long) (((double)fileSize/3) * ratio);
                            current = bytesUploaded + pass1 + pass2;
                        } else {
                            if (failed != true) {
                                // No conversion: raw bytes are added to the total, and conversion
                                // reports also take this path.
                                long orgCurrent = bytesDone;
                                current = bytesUploaded + orgCurrent;
                            } else {
                                // After a failed conversion the single upload fills the last
                                // third. For fileSize 300 MB at ratio 0.5 that is 200 + 50 = 250
                                // MB.
                                long pass1 = (long) ((double)fileSize/3*2);
                                long pass2 = (long) (((double)fileSize/3) * ratio);
                                current = bytesUploaded + pass1 + pass2;
                            }
                        }

                        // For current 150 MB of totalBytes 600 MB this gives 25; the value is
                        // truncated toward zero.
                        int percent = (int) ((double)current / totalBytes * 100);

                        Logger.log("UPLOAD", "progress=" + 0 + " " + percent);

                        notifyProgress(title, percent);
                        // Returns true for every matching report, dropped ones included, and false
                        // for anything else.
                        return true;
                    }
                }
            }
            return false;
        }
    };

    public void setListener(UploadTask.UploadListener listener) {
        // Can be set at any time; cancel() sets it back to null.
        this.listener = listener;
    }

    public void reportCancelled(MediaItem item, DeviceDescription device) {
        AnalyticsTracker.getInstance()
                .trackPhotoUpload(item, device, hasParentId(), containerId, failed, forcedFlag, deviceId, 2, "", "", "");
    }

    public boolean isFailed() {
        return failed;
    }

    @Override
    public void run() {
        // shared between the wait for the recorder and the create-object retries
        int count = 0;

        try {
            // Attached before any item, so the zero report published below reaches it; the finally
            // block detaches it on every exit, including the returns.
            CallbackManager.getInstance().addCallbackListener(callbackListener);

            while (true) {
                MediaItem item = null;

                // These per-item flags are read by both progress listeners, so they are reset
                // before the item's zero report goes out.
                converted = false;
                firstPass = true;
                failed = false;
                timedOut = false;

                item = queue.pollFirst();
                if (item == null) {
                    break;
                }

                // The device description is looked up again for each item.
                DeviceDescription device = DeviceHistory.findByDeviceId(deviceId).dlnaDevice;

                if (cancelled) {
                    reportCancelled(item, device);
                    break;
                }

                String dmsUdn = device.getDmsUdn();
                String sessionId = null;

                if (DeviceSessionManager.getInstance().getSession(deviceId) != null)
                    sessionId = DeviceSessionManager.getInstance().getSession(deviceId).getSessionId();

                // With no session the whole queue stops with code 4001.
                if (sessionId == null) {
                    notifyMessage(deviceId, "");
                    reportFailure(item, device, "", "4001", "");
                    break;
                }

                int downloadState = DeviceSessionManager.getInstance().getSession(deviceId).getDownloadState();
                // While the session's download state is 2 or 4, the loop polls once per second
                // until it becomes 3.
                if (downloadState == 2
                    || downloadState == 4) {
                    while (true) {
                        if (cancelled) {
                            reportCancelled(item, device);
                            return;
                        }

                        count++;

                        try {
                            if (cancelled) {
                                reportCancelled(item, device);
                                return;
                            }

                            // count rises before this check, so about ten 1 s sleeps happen before
                            // code 4006 ends the task. Exceptions inside the try, such as a
                            // missing session, are swallowed and still count.
                            if (count > 10) {
                                notifyMessage(deviceId, "");
                                reportFailure(item, device, "", "4006", "");
                                return;
                            }

                            Thread.sleep(1000);

                            downloadState = DeviceSessionManager.getInstance().getSession(deviceId).getDownloadState();
                            if (downloadState == 3) {
                                break;
                            }
                        } catch (Exception ex) {
                        }
                    }
                }

                String filePath = item.getPath();
                String mimeType = item.getMimeType();
                // File.length gives 0 for a missing file, which then reaches the size checks and
                // progress math as 0.
                fileSize = (new File(filePath)).length();
                String outputPath = null;

                // 2147483648 is 2^31 bytes; a legacy ABI at or above it stops the queue with code
                // 4005.
                if (isLegacyAbi() && fileSize >= 2147483648L) {
                    notifyMessage(deviceId, "sizeOverError");
                    reportFailure(item, device,
                            ForDigaApplication.getInstance().getString(R.string.upload_size_over_error_message),
                            "4005", "");
                    break;
                } else {
                    // A zero-progress report for the new item opens callbackListener's gate and
                    // shows progress at bytesUploaded before any bytes move.
                    DmpPlaybackInfo playbackInfo = new DmpPlaybackInfo();
                    playbackInfo.setState(136);
                    playbackInfo.setStartTime(Long.valueOf(fileSize));
                    playbackInfo.setEndTime(0L);
                    playbackInfo.setTitle(deviceId);

                    CallbackManager.getInstance().publishCallback(1, playbackInfo);

                    // Conversion is tried only on Android 5.0 or later, for processed videos, and
                    // only if the device supports multiple video uploads.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && item.isVideo() && item.isProcessed()) {
                        boolean supportsMultipleVideoUpload = device.supportsMultiVideoUpload();
                        if (supportsMultipleVideoUpload) {
                            String convertedPath = null;

                            long freeSpace = ForDigaApplication.getInstance().getExternalCacheDir().getFreeSpace();
                            // The estimated output size plus 100 MiB (104857600 bytes) must stay
                            // below the cache dir's free space; otherwise detail code 4101.
                            if (item.getEstimatedSize() + (1024 * 1024 * 100) >= freeSpace) {
                                notifyMessage(deviceId, ForDigaApplication.getInstance().getString(R.string.upload_convert_enough_space));
                                reportFailure(item, device,
                                        ForDigaApplication.getInstance().getString(R.string.upload_convert_enough_space), "", "4101");
                                    break;
                            }

                            ServiceConfig config = ForDigaApplication.getInstance().getDeviceDetails(deviceId);

                            boolean convert = true;

                            // A live config skips conversion for a rotation of exactly "0"; a null
                            // config always converts.
                            if (config != null && config.live) {
                                if ("0".equals(item.getRotation())) {
                                    convert = false;
                                }
                            }

                            if (convert) {
                                convertedPath = convertVideo(item);

                                if (convertedPath != null) {
                                    converted = true;
                                    outputPath = convertedPath;

                                    long convertedSize = (new File(convertedPath)).length();
                                    // The converted file gets the same 2^31-byte limit with detail
                                    // code 4007, and the temp file is removed first.
                                    if (isLegacyAbi() && convertedSize >= 2147483648L) {
                                        notifyMessage(deviceId, "sizeOverError");
                                        reportFailure(item, device,
                                                ForDigaApplication.getInstance().getString(R.string.upload_size_over_error_message),
                                                "", "4007");
                                            deleteFile(outputPath);
                                            break;
                                    }
                                } else {
                                    if (timedOut) {
                                        notifyMessage(deviceId, ForDigaApplication.getInstance().getString(R.string.upload_oss_timed_out));
                                        reportFailure(item, device,
                                                ForDigaApplication.getInstance().getString(R.string.upload_oss_timed_out),
                                                "", "4104");
                                            break;
                                    }

                                    // Without a timeout, a failed conversion lets the original be
                                    // uploaded alone; failed switches progress to the two-thirds
                                    // formula.
                                    failed = true;
                                }
                            }
                        }

                        if (cancelled) {
                            deleteFile(outputPath);
                            break;
                        }
                    }

                    // Seconds since the epoch, narrowed to int.
                    int imageDate = (int) (item.getDate().getTime() / 1000);
                    String colorId = "";
                    String colorCode = "";

                    if (item.isImage()) {
                        Bitmap bmp = null;

                        ContentResolver cr = ForDigaApplication.getInstance().getContentResolver();
                        // Android 10 and later load a 96x96 thumbnail by media id; earlier
                        // versions use the micro thumbnail. A failed load leaves the item's colors
                        // unchanged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(item.getMediaId()));
                            try {
                                bmp = cr.loadThumbnail(uri, new Size(96, 96), null);
                            } catch (IOException e) {
                            }
                        } else {
                            bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, item.getMediaId(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                        }

                        if (bmp != null) {
                            ColorScheme colorScheme = AppUtils.extractColorScheme(bmp);
                            item.setHexIdentifier(colorScheme.getPrimaryColor());
                            item.setHexCode(colorScheme.getSecondaryColor());
                        }
                    }

                    if (item.isVideo()) {
                        // Videos get fixed colors: opaque white as identifier and opaque black as
                        // code, in ARGB.
                        item.setHexIdentifier(0xffffffff);
                        item.setHexCode(0xff000000);
                    }

                    colorId = item.getHexIdentifier();
                    colorCode = item.getHexCode();

                    CreateObjectRequest req = new CreateObjectRequest(deviceId, sessionId, dmsUdn, "DLNA.ORG_AnyContainer", "DLNA.ORG_AnyContainer", filePath, outputPath, imageDate, forcedFlag, mimeType, parentId, colorId, colorCode, containerId);
                    CreateObjectResponse rsp = new CreateObjectResponse();
                    // Only a negative error counts as a failure. The loop ends after at most seven
                    // failed attempts, because after the seventh count is 7 and fails count <= 6.
                    count = 0;
                    int error = 0;
                    do {
                        error = req.exeCreateObject(rsp);
                        if (error < 0) {
                            count++;

                            // Error -3 ends the task with code 4009 and a localized
                            // unsupported-photo message.
                            if (error == -3) {
                                String smappho_upload_message = ForDigaApplication.getInstance().getString(R.string.upload_smapho_photo_unsupport);
                                reportFailure(item, device, smappho_upload_message, "4009", "");
                                notifyMessage(deviceId, smappho_upload_message);
                                deleteFile(outputPath);
                                return;
                            } else if (error == -2) {
                                // Error -2 ends the task with code 4002 and the message
                                // "curlError".
                                reportFailure(item, device, "", "4002", "");
                                notifyMessage(deviceId, "curlError");
                                deleteFile(outputPath);
                                return;
                            } else {
                                // The only retried case: the description contains the power-saving
                                // text, so the task waits 5 s, unless cancelled, and tries again.
                                if (rsp.getErrorDescription() != null && rsp.getErrorDescription().contains("In Power Saving Mode:B0817")) {
                                    waitCancellable(5000);
                                    if (cancelled) {
                                        reportCancelled(item, device);
                                        deleteFile(outputPath);
                                        return;
                                    }
                                }
                                else {
                                    String errorMessage = "";
                                    if (rsp.getErrorDescription() == null) {
                                        reportFailure(item, device, errorMessage, "4002", "");
                                        notifyMessage(deviceId, errorMessage);
                                        deleteFile(outputPath);
                                        return;
                                    }

                                    try {
                                        // The native message is URL-decoded as EUC-JP; if decoding
                                        // throws, an empty message is sent.
                                        errorMessage = URLDecoder.decode(rsp.getErrorMsg(), "EUC-JP");
                                    } catch (Exception ex) {
                                    }

                                    reportFailure(item, device, errorMessage, "4002", "");
                                    notifyMessage(deviceId, errorMessage);
                                    deleteFile(outputPath);
                                    return;
                                }
                            }
                        }
                    } while (count <= 6 && error < 0);

                    // Continues only when the create succeeded. Otherwise the last
                    // error message is reported.
                    if (error >= 0) {
                        // Reached only when the create succeeded; a cancel here still reports the
                        // item as cancelled.
                        if (cancelled) {
                            reportCancelled(item, device);
                            deleteFile(outputPath);
                            break;
                        } else {
                            String plainUri = req.getImportUri(rsp);

                            Logger.log("UPLOAD", "PL=" + 0 + " " + plainUri);

                            // The original file is always sent first; firstPass tells
                            // callbackListener to use the one-third offset for a converted item.
                            firstPass = true;
                            FileUploader uploader = new FileUploader();
                            boolean status = uploader.upload(deviceId, plainUri, filePath, mimeType);
                            boolean allSuccess = status;

                            String rotatedUri = null;
                            // The converted file is sent only after the original succeeded and
                            // when a rotated import URI is returned. allSuccess then reflects only
                            // this second upload.
                            if (status && outputPath != null && !cancelled) {
                                rotatedUri = req.getRotateImportUri(rsp);
                                if (rotatedUri != null) {
                                    Logger.log("UPLOAD", "PL=" + 1 + " " + rotatedUri);
                                    firstPass = false;
                                    allSuccess = new FileUploader().upload(deviceId, rotatedUri, outputPath, mimeType);
                                }
                            }

                            // The temp file is removed whether or not the uploads succeeded.
                            deleteFile(outputPath);

                            if (cancelled) {
                                reportCancelled(item, device);
                                break;
                            } else if (!allSuccess) {
                                String errorCode = "";
                                String errorDetail = "";

                                // A failed first upload gives error code 4004; a failed second
                                // upload gives detail code 4008.
                                if (status != true) {
                                    errorCode = "4004";
                                } else {
                                    errorDetail = "4008";
                                }

                                reportFailure(item, device, "", errorCode, errorDetail);
                                notifyMessage(deviceId, "");
                                break;
                            } else {
                                // Moving bytesUploaded on closes callbackListener's gate until the
                                // next item's zero report, so late reports for this item are
                                // dropped.
                                bytesUploaded += fileSize;

                                // onItemDone fires only when the selected device's model version
                                // equals this deviceId.
                                if (DeviceHistory.getSelectedDevice().getModelVersion().equals(deviceId)) {
                                    notifyItem(item);
                                }
                                this.reportDone(item, device);

                                // After the last item succeeds, notifyError sets errored, which
                                // ends the loop below, and calls onError on the listener.
                                if (queue.size() == 0) {
                                    notifyError(deviceId);
                                }
                            }

                            if (errored || cancelled) {
                                break;
                            }
                        }
                    } else {
                        String errorMessage = "";
                        try {
                            // Reached when seven create attempts all failed; the last response's
                            // message is decoded and sent.
                            errorMessage = URLDecoder.decode(rsp.getErrorMsg(), "EUC-JP");
                        } catch (Exception ex) {
                        }

                        reportFailure(item, device, errorMessage, "4002", "");
                        notifyMessage(deviceId, errorMessage);
                        deleteFile(outputPath);
                        break;
                    }
                }
            }
        } finally {
            CallbackManager.getInstance().removeCallbackListener(callbackListener);
        }
    }

    @Override
    public synchronized void start() {
        // Delegates to Thread.start(); run() then executes on the new thread.
        super.start();
    }

    /**
     * onError follows the last successful item. onMessage carries "", the keys "sizeOverError" and
     * "curlError", or localized text. Percents are relative to totalBytes.
     */
    public interface UploadListener {
        public void onItemDone(MediaItem item);
        public void onError(String deviceId);
        public void onProgress(String deviceId, int percent);
        public void onMessage(String deviceId, String message);
    }
}
