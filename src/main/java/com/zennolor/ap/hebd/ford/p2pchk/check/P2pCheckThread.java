/*
 * Performs one network reachability check on its own thread. It resolves the two check hosts named
 * by UrlConstants to IPv4 addresses and pushes a description of the device and current network
 * into the native layer. It then runs the native check with fixed port lists, parses the returned
 * bytes into Results and uploads them. Each run ends by posting one message to the supplied
 * Handler, with what set to 1, 2 or 3, the Results or null as obj and the router number as arg1.
 */
package com.zennolor.ap.hebd.ford.p2pchk.check;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.ap.hebd.ford.p2pchk.jni.P2PCheckJNI;
import com.zennolor.ap.hebd.ford.p2pchk.msg.DeviceInfo;
import com.zennolor.ap.hebd.ford.p2pchk.msg.P2PCheckResult;
import com.zennolor.ap.hebd.ford.p2pchk.msg.Results;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

public class P2pCheckThread extends Thread {
    /**
     * These three port lists go unchanged to the native check; the first and last hold the same
     * three values.
     */
    private static final int[] PRIMARY_PORTS = {30000, 31000, 32000};
    private static final int[] TEST_PORTS = {500, 800, 10000, 15000, 20000, 21000, 22000, 22001, 22002, 22003};
    private static final int[] SECONDARY_PORTS = {30000, 31000, 32000};
    private P2PCheckJNI jni = null;
    private Handler handler;
    private Context context = null;
    private NetworkMonitor networkMonitor = null;
    private DeviceSessionManager sessionManager = null;
    /**
     * Volatile because cancel runs on the manager's thread while run reads the flag on this one.
     */
    private volatile boolean cancelled = false;

    /**
     * Returns the dotted IPv4 text for the host, or null when the lookup fails or the one address
     * getByName returns is IPv6; run treats null as failure. The lookup blocks, which is why it
     * runs only inside run.
     */
    private String resolveIpv4(String hostname) {
        try {
            InetAddress addr = InetAddress.getByName(hostname);
            if (addr instanceof Inet4Address) {
                return addr.getHostAddress();
            }
        } catch (UnknownHostException e) {
        }
        return null;
    }

    public P2pCheckThread(Context c, Handler handler) {
        jni = new P2PCheckJNI();
        this.handler = handler;
        this.context = c;
        networkMonitor = NetworkMonitor.getInstance();
        sessionManager = DeviceSessionManager.getInstance();
    }

    /**
     * The message goes to the handler given at construction and is handled on that handler's
     * Looper, not on this thread.
     */
    private void postResult(int what, Object msg, int routerNumber) {
        Message m = Message.obtain();
        m.what = what;
        m.obj = msg;
        m.arg1 = routerNumber;

        handler.sendMessage(m);
    }

    /**
     * Every exception from reading the device info or from the upload is swallowed, so an upload
     * problem, or null data from a failed parse, never changes the code that run reports.
     */
    private void saveResult(Results data, byte[] binary, int routerNumber) {
        try {
            DeviceInfo info = data.getDeviceInfo();
            RequestManager.getInstance().uploadCheckLog(info, binary, routerNumber);
        } catch (Exception e) {
        }
    }

    /**
     * The result is passed to the native check as its lteFlag argument; a null context also yields
     * 0.
     */
    private int getConnectionMode() {
        // 1 only when the network monitor reports type 1, otherwise 0
        int ret = 0;
        if (context != null) {
            switch (networkMonitor.getNetworkType()) {
                case 1:
                    ret = 1;
                    break;
                case 2:
                    ret = 0;
                    break;
                default:
                    ret = 0;
                    break;
            }
        } else {
            ret = 0;
        }

        return ret;
    }

    /**
     * Builds the network label sent with the device info, from the active network's transports on
     * API 23 and later and from the legacy NetworkInfo type on older releases. Wi-Fi becomes
     * WIFIIN, WIFIOUT or WIFI when the session manager's selected status is 1, 3 or anything else.
     * Cellular becomes LTE for an LTE subtype and 3G for every other subtype. No active network,
     * or any other transport, gives an empty string.
     */
    private String getNetworkTypeLabel() {
        String res = "";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return res;
            }

            NetworkCapabilities capability = cm.getNetworkCapabilities(network);
            if (capability == null) {
                return res;
            }

            if (capability.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                sessionManager.getSelectedStatus();
                switch (sessionManager.getSelectedStatus()) {
                    case 1:
                        res = "WIFIIN";
                        break;
                    case 3:
                        res = "WIFIOUT";
                        break;
                    default:
                        res = "WIFI";
                        break;
                }
            } else if (capability.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info.getSubtype() != TelephonyManager.NETWORK_TYPE_LTE) {
                    res = "3G";
                } else {
                    res = "LTE";
                }
            } else {
                res = "";
            }
        } else {

            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) {
                return res;
            }

            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    sessionManager.getSelectedStatus();
                    switch (sessionManager.getSelectedStatus()) {

                        case 1:
                            res = "WIFIIN";
                            break;
                        case 3:
                            res = "WIFIOUT";
                            break;
                        default:
                            res = "WIFI";
                            break;
                    }
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    if (info.getSubtype() != TelephonyManager.NETWORK_TYPE_LTE) {
                        res = "3G";
                    } else {
                        res = "LTE";
                    }
                    break;
                default:
                    res = "";
                    break;
            }
        }

        return res;
    }

    /**
     * Sets the flag that run checks after execute returns, and calls the native cancel.
     */
    public void cancel() {
        cancelled = true;
        jni.cancel();
    }

    private String getDeviceId() {
        return AppPreferences.getDispDeviceId();
    }

    /**
     * The operator name can be empty; sendDeviceInfo then sends XX.
     */
    private String getSimOperator() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getSimOperatorName();
        }
        return "";
    }

    /**
     * Returns null unless the active network is Wi-Fi and the SSID can be read.
     */
    private String getWifiSsidHash() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return null;
            }

            NetworkCapabilities capability = cm.getNetworkCapabilities(network);
            if (capability == null) {
                return null;
            }

            if (capability.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == false) {
                return null;
            }
        } else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) {
                return null;
            }

            if (info.getType() != ConnectivityManager.TYPE_WIFI) {
                return null;
            }
        }
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (manager == null) {
            return null;
        }
        WifiInfo wifiInfo = manager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }
        String ssid = wifiInfo.getSSID();
        if (ssid == null) {
            return null;
        }
        // getSSID returns a UTF-8 SSID wrapped in double quotes, so a reported value of "Home" is
        // hashed starting from Home.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // A fixed suffix is appended and the result is passed to AppUtils.hashSha256Iterated with
        // 3 as its second argument; only the returned hash leaves this method.
        String converted = ssid + "nwgocdhpncqesic";
        return AppUtils.hashSha256Iterated(converted, 3);
    }

    /**
     * Hands seven strings to the native layer. The label, operator, device id and hash become XX
     * when empty, serial and body id are always XX, and Build.MODEL is passed as is.
     */
    private void sendDeviceInfo() {
        String networkType = getNetworkTypeLabel();
        if (networkType.length() == 0) {
            networkType = "XX";
        }
        String simOperator = getSimOperator();
        if (simOperator.length() == 0) {
            simOperator = "XX";
        }
        String deviceId = getDeviceId();
        if (deviceId.length() == 0) {
            deviceId = "XX";
        }
        String model = Build.MODEL;
        String serial = "XX";
        String bodyId = "XX";
        String ssidHash = getWifiSsidHash();
        if (ssidHash == null || ssidHash.length() == 0) {
            ssidHash = "XX";
        }

        jni.setDeviceInfo(networkType, simOperator, deviceId, model, serial, bodyId, ssidHash);
    }

    @Override
    public void run() {
        // The code starts at 2, so a failed lookup, an early return or a caught exception reports
        // failure.
        Results data = null;
        // 1: completed, 2: failed, 3: cancelled
        int errorCode = 2;
        int routerNumber = 0;

        try {
            // Only the host part of each URL is used; the native check receives the resolved
            // addresses, not the names.
            URL url1 = new URL(UrlConstants.getNatCheck1HttpUrl());
            String hostname1 = url1.getHost();
            String ipAddress1 = resolveIpv4(hostname1);
            if (ipAddress1 == null) {
                postResult(errorCode, data, routerNumber);
                return;
            }

            URL url2 = new URL(UrlConstants.getNatCheck2HttpUrl());
            String hostname2 = url2.getHost();
            String ipAddress2 = resolveIpv4(hostname2);
            if (ipAddress2 == null) {
                postResult(errorCode, data, routerNumber);
                return;
            }

            // Sent on this thread before execute is called.
            sendDeviceInfo();

            // Blocks until the native call returns. getConnectionMode supplies 1 or 0, and the
            // device id goes in as bytes in the platform default charset.
            P2PCheckResult result = jni.execute(ipAddress1,
                    ipAddress2,
                    PRIMARY_PORTS,
                    TEST_PORTS,
                    SECONDARY_PORTS,
                    getConnectionMode(),
                    getDeviceId().getBytes());
            byte[] binary = result.getBinary();
            // Read before parsing, so it is still reported if a later step throws.
            routerNumber = result.getRouterNum();

            data = Results.parse(binary, 0, binary.length, Results.class);

            // The flag is checked only here, after the native call. A cancelled run that reaches
            // this point reports 3 and uploads nothing. A cancel that ends in an exception or a
            // failed lookup reports 2.
            if(!cancelled) {
                saveResult(data, binary, routerNumber);
                errorCode = 1;
            } else {
                errorCode = 3;
            }

        } catch (Throwable t) {
        }

        // Reached after success, cancellation or any caught Throwable, so each run that passes
        // both lookups posts exactly here.
        postResult(errorCode, data, routerNumber);
    }

    @Override
    public void start() {
        super.start();
    }
}
