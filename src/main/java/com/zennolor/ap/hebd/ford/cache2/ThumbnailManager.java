/*
 * Fetches image thumbnails from DLNA devices, saves them under the "cont/" directory of an
 * embedded HTTP server and hands callers a URL on that server. A single instance is built in the
 * static initializer. requestThumbnail answers at once when the server is down or the file is
 * already listed, and otherwise queues a PendingRequest and posts processQueue to the worker
 * handler. processQueue drains that queue, writes each fetched image and calls back on the worker
 * thread. The queue and the cached-name list are shared across threads under lock, and
 * resetSession, run at construction and after each successful server start, empties the list and
 * changes every file name.
 */
package com.zennolor.ap.hebd.ford.cache2;

import android.os.Handler;
import android.os.Looper;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.ContentUrls;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.jni.HttpdManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;

import java.util.ArrayList;
import java.util.LinkedList;

public class ThumbnailManager {

    /**
     * On every failure path resultUrl is null and statusCode holds an error code; on success the
     * code is "0000000000".
     */
    public interface ThumbnailCallback
    {
        void onResult(String resultUrl, String statusCode, ContentInfo request, JsonParams device);
    };

    private static ThumbnailManager instance;
    /**
     * Guards pendingRequests and cachedFiles, which are reached from both caller threads and the
     * worker thread.
     */
    private static final Object lock = new Object();

    private DlnaManager dlnaManager = null;
    private DeviceSessionManager sessionManager = null;

    /**
     * Hashed into every file name, so a new session id stops names from an earlier session from
     * matching.
     */
    private String sessionId = null;
    /**
     * File names kept in insertion order, so index 0 is always the oldest and is the one evicted.
     */
    private ArrayList<String> cachedFiles = new ArrayList<String>();

    private final int maxCachedFiles = 250;

    private BackgroundHandler worker = null;
    private boolean busy = false;

    private HttpdManager httpd = null;

    LinkedList< PendingRequest > pendingRequests = null;

    private class PendingRequest
    {
        ContentInfo request;
        JsonParams device;
        ThumbnailCallback callback;
        /**
         * Set by cancelPending; processQueue still takes the request off the queue but only
         * reports it as cancelled.
         */
        boolean cancelled;

        public PendingRequest( ContentInfo request, JsonParams device, ThumbnailCallback callback ) {
            this.request = request;
            this.device = device;
            this.callback = callback;
            this.cancelled = false;
        }
    };

    static {
        instance = new ThumbnailManager();
    }

    public static ThumbnailManager getInstance() {
        return instance;
    }

    private ThumbnailManager() {
        this.httpd = HttpdManager.getInstance();
        this.pendingRequests = new LinkedList< PendingRequest >();
        this.dlnaManager = DlnaManager.getInstance();
        this.sessionManager = DeviceSessionManager.getInstance();

        this.worker = new BackgroundHandler( "MOJThumbnailTaskHandler" );

        // Runs before httpd.init, so the first session id exists before any request can build a
        // file name.
        resetSession();

        this.httpd.init( ForDigaApplication.getInstance(), "/httpd" );
    }

    private void runOnMainThread( Runnable task )
    {
        new Handler( Looper.getMainLooper() ).post( task );
    }

    /**
     * Cancels queued work, forgets cached names and deletes the files on disk, then picks a new
     * 32-character session id.
     */
    private void resetSession() {
        cancelPending();

        synchronized ( lock ) {
            cachedFiles.clear();
        }
        httpd.removeDir("cont/");
        sessionId = AppUtils.randomAlphanumeric(32);
    }

    /**
     * Loops until poll returns null. The lock is held only while taking a request, so new requests
     * can be queued during a slow fetch and are handled in this same pass.
     */
    private void processQueue() {
        while( true ) {
            PendingRequest pending;

            synchronized ( lock ) {
                pending = pendingRequests.poll();
            }

            if ( pending == null ) {
                break;
            }

            ContentInfo request = pending.request;
            JsonParams device = pending.device;
            ThumbnailCallback callback = pending.callback;
            String resultUrl = null;
            String statusCode = null;
            boolean local = true;

            if ( pending.cancelled )
            {
                callback.onResult(null, "3000000006", request, device);
                continue;
            }

            DeviceSettings activeDevice = DeviceHistory.getSelectedDevice();
            String baseName = request.deviceId16 + "-" + ContentUrls.thumbnailKey( request );
            // Example: deviceId16 "abc" and key "k1" give baseName "abc-k1" and fileName
            // sha1(sessionId + "-abc-k1") + "-abc-k1.jpg".
            String fileName = AppUtils.hashSha1( sessionId + "-" + baseName ) + "-" + baseName + ".jpg";

            String fetchAddr = null;
            String hostAddr = null;
            String mediaUrl = null;

            // The request targets the currently selected device, so the fetch address depends on
            // the session manager's status.
            if ( activeDevice.dlnaDevice.getDeviceId().equals(device.get( "deviceId16" ) ) )
            {
                // Status 3 fetches from the thumbnail fetch port in local mode, status 1 fetches
                // from the device address in non-local mode, and any other status ends the request
                // with an error code.
                int status = sessionManager.getSelectedStatus();
                if ( status == 3 ) {
                    fetchAddr = activeDevice.dlnaDevice.getThumbnailFetchPort();
                } else if ( status == 1 ) {
                    fetchAddr = activeDevice.dlnaDevice.getAddress();
                    local = false;
                } else if ( status == 2 ) {
                    callback.onResult( null, "3000000004", request, device );
                    continue;
                } else {
                    callback.onResult( null, "3000000003", request, device );
                    continue;
                }
                hostAddr = ForDigaApplication.getInstance().getSessionId();
                mediaUrl = ContentUrls.dataUrl( hostAddr, activeDevice, request );
            }
            else
            {
                // The request targets another known device: it needs a stored UDN and a DLNA
                // search result, or it fails with an error code.
                DeviceSettings remoteDevice = DeviceHistory.findByDeviceId( device.get( "deviceId16" ) );
                String udn = remoteDevice != null ? remoteDevice.dlnaDevice.getUdn() : null;

                if ( udn == null )
                {
                    callback.onResult( null, "1000000002", request, device);
                    continue;
                }

                SearchDeviceResult dms = dlnaManager.findDevice( udn );

                if ( dms == null )
                {
                    callback.onResult( null, "3000000003", request, device);
                    continue;
                }

                hostAddr = dms.getIpAddress();
                fetchAddr = remoteDevice.dlnaDevice.getAddress();
                mediaUrl = ContentUrls.dataUrl( hostAddr, remoteDevice, request );
                local = false;
            }

            // Fetch the thumbnail and store it in the httpd content directory.
            {
                // The local flag is passed as 1 or 0; a null result means nothing is written and
                // the name is not listed.
                byte[] blob = dlnaManager.fetchDmrImage( ( local ? 1 : 0 ), hostAddr, fetchAddr, mediaUrl );

                if (blob == null) {
                    callback.onResult(null, "3000000005", request, device);
                    continue;
                }

                // Evict the oldest cached thumbnail once the limit is reached.
                synchronized ( lock ) {
                    // Removes at most one file per fetch, which keeps the list at or below
                    // maxCachedFiles because one name is added afterwards.
                    if (cachedFiles.size() >= maxCachedFiles) {
                        String oldest = cachedFiles.get(0);
                        httpd.removeFile("/cont/" + oldest);
                        cachedFiles.remove(0);
                    }
                }

                String filePath = "/cont/" + fileName;
                // filePath is relative to the server's root directory, while resultUrl is the same
                // file as served over HTTP.
                resultUrl = httpd.getHttpdRootUrl() + "cont/" + fileName;

                int descriptor = httpd.fopen( httpd.getRootDir() + filePath, "w+" );
                httpd.fwrite( descriptor, blob, blob.length );
                httpd.fclose( descriptor );

                synchronized ( lock ) {
                    // Listed only after fclose, so getCachedUrl and requestThumbnail never report
                    // a file that is still being written.
                    cachedFiles.add( fileName );
                }

                statusCode = "0000000000";
            }

            // Finally run callback.
            callback.onResult( resultUrl, statusCode, request, device );
        }
    }

    /**
     * Builds the same file name that processQueue uses and returns its URL only if that name is
     * listed, without touching the disk.
     */
    public String getCachedUrl( ContentInfo request )
    {
        String baseName = request.deviceId16 + "-" + ContentUrls.thumbnailKey( request );
        String fileName = AppUtils.hashSha1(sessionId + "-" + baseName) + "-" + baseName + ".jpg";

        String resultUrl = httpd.getHttpdRootUrl() + "cont/" + fileName;

        synchronized ( lock ) {
            if ( cachedFiles.contains( fileName ) ) {
                return resultUrl;
            }
        }

        return null;
    }

    /**
     * Callbacks for a stopped server or a cached hit run on the caller's thread; queued requests
     * call back on the worker thread.
     */
    public void requestThumbnail( ContentInfo request, final JsonParams device, final ThumbnailCallback callback )
    {
        String baseName = request.deviceId16 + "-" + ContentUrls.thumbnailKey( request );
        String fileName = AppUtils.hashSha1(sessionId + "-" + baseName) + "-" + baseName + ".jpg";

        String resultUrl = httpd.getHttpdRootUrl() + "cont/" + fileName;

        if (!httpd.isRunning())
        {
            callback.onResult(null, "1000000001", request, device);
            return;
        }

        boolean cached;
        synchronized ( lock ) {
            cached = cachedFiles.contains( fileName );
        }

        if ( cached ) {
            callback.onResult( resultUrl, "0000000000", request, device );
            return;
        }

        PendingRequest pending = new PendingRequest( request, device, callback );
        synchronized ( lock ) {
            pendingRequests.add( pending );
        }

        // Stays true until a posted run finds the queue empty after processQueue returns.
        busy = true;

        worker.post( new Runnable() {
            @Override
            public void run() {
                processQueue();

                if ( pendingRequests.size() == 0 ) {
                    busy = false;
                }
            }
        } );
    }

    /**
     * Cancels pending work, then posts the task behind it on the worker handler, so it reaches the
     * main thread only after the queued runs ahead of it.
     */
    public void runAfterStop( final Runnable task )
    {
        cancelPending();

        worker.post( new Runnable() {
            @Override
            public void run() {
                runOnMainThread( task );
            }
        });
    }

    /**
     * A new session starts only when startServer reports success, so thumbnails cached before a
     * failed start stay listed.
     */
    public void startHttpd() {
        if( httpd.startServer() ) {
            resetSession();
        }
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Marks requests instead of removing them, so each callback is still called once with a null
     * URL, and also asks dlnaManager to abort any fetch in progress.
     */
    public void cancelPending() {
        synchronized( lock ) {
            for( int i=0; i<pendingRequests.size(); ++i ) {
                pendingRequests.get( i ).cancelled = true;
            }
        }

        dlnaManager.cancelDmrThumbnail();
    }

}
