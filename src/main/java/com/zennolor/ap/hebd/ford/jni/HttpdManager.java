/*
 * Runs a local HTTP server in a native library and writes or removes files under its root
 * directory. A single shared instance moves through three states: init stores the context and root
 * and goes from NOT_INITIALIZED to STOP, startServer goes to RUNNING, and stopServer returns to
 * STOP. init must come first, since getRootDir gives null before it and startServer refuses to
 * run. File paths given to saveFile, removeFile and removeDir are relative to that root.
 */
package com.zennolor.ap.hebd.ford.jni;

import android.content.Context;

import com.zennolor.ap.hebd.ford.util.Logger;

import java.io.IOException;
import java.io.InputStream;

public class HttpdManager {

    private static final String TAG = "HttpdManager";
    /**
     * Built eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static HttpdManager sInstance = new HttpdManager();
    private Context mContext = null;
    private String mRootDir = null;
    /**
     * Stays -1 except while RUNNING: startServer sets it and stopServer puts it back to -1.
     */
    private int mListeningPort = -1;

    private enum HttpdStatus {
        NOT_INITIALIZED,
        STOP,
        RUNNING
    }

    /**
     * Nothing sets the status back to NOT_INITIALIZED, so init succeeds only once per process.
     */
    private HttpdStatus mHttpdStatus = HttpdStatus.NOT_INITIALIZED;

    static {
        // Loads the native library when the class is first used, before any native method can be
        // called.
        System.loadLibrary("tvrhttpd");
    }

    private native static boolean native_start_httpd(String path, int port);

    private native static int native_get_emptytcpport(int port);

    private native static void native_stop_httpd();

    private native static int native_httpd_open_file(String path, String mode);

    private native static int native_httpd_write_file(int fd, byte[] buf, int size);

    private native static void native_httpd_close_file(int fd);

    private native static void native_httpd_remove_file(String path);

    private native static void native_httpd_remove_dir(String path);

    private HttpdManager() {
    }

    public static HttpdManager getInstance() {
        return sInstance;
    }

    public int fopen(String path, String mode) {
        return native_httpd_open_file(path, mode);
    }

    public int fwrite(int fd, byte[] buf, int size) {
        return native_httpd_write_file(fd, buf, size);
    }

    public void fclose(int fd) {
        native_httpd_close_file(fd);
    }

    public void removeDir(String path)
    {
    	// The root and the path are joined by plain concatenation, so the caller supplies any
    	// separator between them.
    	native_httpd_remove_dir(getRootDir() + path);
    }
    
    public void removeFile(String path)
    {
    	native_httpd_remove_file(getRootDir() + path);
    }

    public String getRootDir() {
        Logger.log(TAG, "getRootDir " + mRootDir);
        // Returns null only before init; after stopServer the stored root is still returned.
        if (mHttpdStatus == HttpdStatus.NOT_INITIALIZED) {
            Logger.logWarning(TAG, "Error!! Httpd is not started.");
            return null;
        }
        return mRootDir;
    }

    public String getHttpdRootUrl() {
        StringBuilder sb = new StringBuilder("http://");
        sb.append("127.0.0.1");
        sb.append(":");
        sb.append(getListeningPort());
        sb.append("/");
        return new String(sb);
    }

    public int getListeningPort() {
        Logger.log(TAG, "getListeningPort " + mListeningPort);
        if (mHttpdStatus != HttpdStatus.RUNNING) {
            Logger.logWarning(TAG, "Error!! Httpd is not started.");
            return -1;
        }
        return mListeningPort;
    }

    public boolean saveFile(InputStream in, String filePath) {
        // Mode "w+" is passed to the native open call, and the descriptor it returns is used for
        // every write.
        int outputfd = fopen(getRootDir() + filePath, "w+");
        try {
            byte[] buffer = new byte[1024];
            int count = 0;
            // read returns -1 at end of stream, which ends the loop; a read of zero bytes writes
            // zero bytes.
            while ((count = in.read(buffer)) >= 0) {
                fwrite(outputfd, buffer, count);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Runs both after a normal copy and after an IOException, so the descriptor is closed
            // on both paths.
            fclose(outputfd);
        }
    }

    public boolean init(Context context, String rootDir) {
        Logger.log(TAG, "init");

        // A second init is refused whether the server is stopped or running.
        if (mHttpdStatus != HttpdStatus.NOT_INITIALIZED) {
            Logger.logWarning(TAG, "Error!! already Initialized.");
            return false;
        }

        mContext = context;
        mRootDir = rootDir;
        mHttpdStatus = HttpdStatus.STOP;
        return true;
    }

    public boolean isRunning() {
        return mHttpdStatus == HttpdStatus.RUNNING;
    }

    public boolean startServer() {
        Logger.log(TAG, "startServer");

        // Needs STOP, so it fails both before init and while already running.
        if (mHttpdStatus != HttpdStatus.STOP) {
            Logger.logWarning(TAG, "Error!! Httpd is already running or not initialized.");
            return false;
        }
        if ((mContext == null) || (mRootDir == null)) {
            Logger.logWarning(TAG, "Error!! mContext or mRootDir is null.");
            return false;
        }

        // The native search starts from port 57000.
        mListeningPort = native_get_emptytcpport(57000);

        boolean result = native_start_httpd(mRootDir, mListeningPort);
        // On failure the status stays STOP, so startServer can be called again.
        if (result) {
            mHttpdStatus = HttpdStatus.RUNNING;
            Logger.log(TAG, "start httpdServer successfully port = " + mListeningPort);
        } else {
            Logger.logWarning(TAG, "start httpdServer failed port = " + mListeningPort);
        }
        return result;
    }

    public void stopServer() {
        Logger.log(TAG, "stopServer");
        // Does nothing unless RUNNING; the port is cleared before the native stop is called.
        if (mHttpdStatus != HttpdStatus.RUNNING) {
            Logger.logWarning(TAG, "Error!! Httpd is not started.");
            return;
        }
        mListeningPort = -1;
        native_stop_httpd();
        mHttpdStatus = HttpdStatus.STOP;
    }
}
