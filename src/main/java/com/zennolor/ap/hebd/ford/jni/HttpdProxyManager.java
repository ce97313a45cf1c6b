package com.zennolor.ap.hebd.ford.jni;

/**
 * Httpd Proxy Manager, start up httpd proxy server in JNI
 */
public class HttpdProxyManager {
    /**
     * Unlike HttpdManager, this class has no init step: the root is fixed and the status starts at
     * STOP.
     */
    private static final String TAG = "HttpdProxyManager";
    private static HttpdProxyManager sInstance = new HttpdProxyManager();

    private String mRootDir = "/";
    private int mListeningPort = -1;

    private enum ProxyStatus {
        STOP,
        RUNNING
    }

    private ProxyStatus mStatus = ProxyStatus.STOP;

    static {
        System.loadLibrary("proxyhttpd");
    }

    private HttpdProxyManager() {
        mStatus  = ProxyStatus.STOP;
    }

    /**
     * Access interface
     * @return HttpdProxyManager instance object
     */
    public static HttpdProxyManager getInstance() {
        return sInstance;
    }

    /**
     * Start up httpd server
     * @param path root path
     * @param port listening port
     * @return if httpd server startup success, return true, otherwise return false
     */
    private native static boolean native_start_httpd_proxy(String path, int port);

    /**
     * Find an empty tcp port to listening
     * @param port port to start searching from
     * @return an empty tcp port
     */
    private native static int native_get_emptyproxytcpport(int port);

    /**
     * Stop httpd server
     */
    private native static void native_stop_httpd_proxy();

    /**
     * Get root url
     * @return root url, start with http://127.0.0.1:[port] and root directory end with /
     */
    public String getRootUrl() {
        // This returns null whenever the proxy is not running, so callers must check for it.
        if (mStatus == ProxyStatus.RUNNING) {
            StringBuilder sb = new StringBuilder("http://");
            sb.append("127.0.0.1");
            sb.append(":");
            sb.append(mListeningPort);
            sb.append(mRootDir);
            return new String(sb);
        } else {
            return null;
        }
    }

    /**
     * Check whether httpd proxy server is running
     * @return if httpd server is running, return true, otherwise return false
     */
    public boolean isRunning() {
        if (mStatus == ProxyStatus.RUNNING) {
            return true;
        }

        return false;
    }

    /**
     * Start up httpd proxy server
     * @return if existing running server, return true, if create proxy server successfully, return true
     * otherwise return false
     */
    public boolean start() {
        // Calling start while already running returns true without probing or restarting.
        // Otherwise the port search starts at 57000.
        synchronized (this) {
            if (mStatus == ProxyStatus.STOP) {
                mListeningPort = native_get_emptyproxytcpport(57000);
                boolean result = native_start_httpd_proxy(mRootDir, mListeningPort);
                if (result) {
                    mStatus = ProxyStatus.RUNNING;
                }
                // On failure the status stays STOP, so a later call tries again with a freshly
                // probed port.
                return result;
            }
            return true;
        }
    }

    /**
     * Stop httpd proxy server
     */
    public void stop() {
        // Calling stop while already stopped does nothing.
        synchronized (this) {
            if (mStatus == ProxyStatus.RUNNING) {
                native_stop_httpd_proxy();
                mListeningPort = -1;
                mStatus = ProxyStatus.STOP;
            }
        }
    }
}
