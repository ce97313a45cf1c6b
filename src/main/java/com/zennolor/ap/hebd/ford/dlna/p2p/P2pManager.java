/*
 * Runs peer-to-peer sessions and a streaming player through native calls wrapped in P2pRequest. A
 * static list of P2pConnection entries, found by device id, socket id or session id, holds the
 * per-peer state that all methods share. A link proceeds as connect, then an init request while
 * not yet initialized, then an init reply in handleResponse, then subscribeResponses, the
 * listener's connect request, and a connect reply that marks the peer CONNECTED. requestDisconnect
 * and close replies undo it. buildStreamUrl configures the player in a fixed order and returns a
 * local URL; the playback methods each send one command.
 */
package com.zennolor.ap.hebd.ford.dlna.p2p;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class P2pManager {
    private static final String TAG = "c";
    /**
     * Static and shared by every caller of the singleton; each lookup scans it front to back and
     * takes the first match.
     */
    private static ArrayList<P2pConnection> peers = new ArrayList<>();
    private int errorCode = 0;
    private int errorResult = 0;
    /**
     * Set only by a disconnect event on the peer that is connecting, and read through
     * getPendingResponse.
     */
    private volatile String pendingResponse = null;
    /**
     * Device id of the peer whose init request is outstanding; init and disconnect replies resolve
     * their peer through it, not through the socket id.
     */
    private String connectingId = null;
    private volatile ManagerState state = ManagerState.NOT_INITIALIZED;
    private RequestManager.HistoryCallback responseListener = new RequestManager.HistoryCallback() {
        @Override
        public synchronized void onResult(int result, int errorCode, String deviceId, String peerId) {
            // Result 0 sends connect request 2; the handle is -1 when the peer has no session yet,
            // and socket reuse follows canConnect.
            if (result == 0) {
                P2pRequest dlna = new P2pRequest(ForDigaApplication.getInstance());
                dlna.setConnectionId(2); // connect
                dlna.setRemoteId(deviceId);
                dlna.setLocalId(peerId);
                dlna.setMode(getNetworkType());
                dlna.setReuseSocket(canConnect(deviceId));
                dlna.setHandle(getSessionIdFor(deviceId));
                dlna.executeConnection();
                return;
            }

            // Any other result only updates an existing peer; a device with no entry is ignored.
            if (findPeer(deviceId) == null) {
                return;
            }

            String lastCode;
            P2pConnection connection;
            if (result == 1) {
                lastCode = "3000000006";
                connection = findPeer(deviceId);
            } else if (result == 2) {
                lastCode = "3100000001";
                connection = findPeer(deviceId);
            } else if (result == 3) {
                lastCode = "3110000001";
                connection = findPeer(deviceId);
            } else if (result == 4) {
                // Only result 4 embeds the error code, padded to seven digits: error 42 gives
                // 3120000042. Results above 6 or below 0 take the final branch.
                lastCode = "312" + String.format("%07d", errorCode);
                connection = findPeer(deviceId);
            } else if (result == 5) {
                lastCode = "3130000001";
                connection = findPeer(deviceId);
            } else if (result == 6) {
                lastCode = "3140000001";
                connection = findPeer(deviceId);
            } else {
                lastCode = "3150000001";
                connection = findPeer(deviceId);
            }

            // A failed attempt ends with no automatic reconnect, and connectable is set back to
            // true so a new attempt is allowed.
            connection.setLastCode(lastCode);
            findPeer(deviceId).setReconnect(false);
            findPeer(deviceId).setConnectable(true);
        }
    };

    private P2pManager() {
    }

    private static P2pManager instance = new P2pManager();

    public static P2pManager getInstance() {
        return instance;
    }

    /**
     * Updates only the first entry with this peer id; an unknown id changes nothing. Connect and
     * close replies find their peer through this code, so it has to equal the reply's socket id.
     */
    public static void setResponseCodeFor(int responseCode, String peerId) {
        if (peers != null && peers.size() > 0) {
            for (int i = 0; i < peers.size(); i++) {

                if (peers.get(i).getPeerId().equals(peerId)) {
                    peers.get(i).setResponseCode(responseCode);
                    return;
                }
            }
        }
    }

    /**
     * Removes only the first entry whose session id matches.
     */
    private void removePeerBySession(int sessionId) {
        if (peers != null && peers.size() > 0) {
            for (int i = 0; i < peers.size(); i++) {
                if (peers.get(i).getSessionId() == sessionId) {
                    peers.remove(i);
                    return;
                }
            }
        }
    }

    // 1 for WiFi (or unknown), 0 for cellular
    private int getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ForDigaApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 23, the active network's transports decide; older versions use the legacy
        // network type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return 1;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return 0;
                    }
                }
            }
        } else {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                // Any type other than mobile counts as WiFi.
                if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
        // Reached when there is no active network or, on API 23 and up, when the network is
        // neither WiFi nor cellular.
        return 1;
    }

    /**
     * The registered listener later receives onResult for this device, which starts the actual
     * connect.
     */
    private synchronized void subscribeResponses(String deviceId) {
        RequestManager requestManager = RequestManager.getInstance();
        requestManager.requestInfoPass(deviceId, responseListener);
    }

    /**
     * Returns -1 both for an unknown peer and for a peer whose session was never set.
     */
    private int getSessionIdFor(String peerId) {
        if (peers != null && peers.size() > 0) {
            for (int i = 0; i < peers.size(); i++) {
                if (peers.get(i).getPeerId().equals(peerId)) {
                    return peers.get(i).getSessionId();
                }
            }
        }
        return -1;
    }

    /**
     * Drops every NOT_ESTABLISHED entry. After each removal the index steps back, so the entry
     * that shifted into the slot is checked too.
     */
    private void removeStaleConnections() {
        if (peers != null && peers.size() > 0) {
            int size = peers.size();
            for (int i = 0; i < size; i++) {
                if (peers.get(i).getState() == P2pConnection.ConnectionState.NOT_ESTABLISHED) {
                    peers.remove(i);
                    size = peers.size();
                    i--;
                }
            }
        }
    }

    /**
     * The native result is ignored, as in pause, unpause, stop and release.
     */
    public void seek(int seekTime) {
        P2pRequest p2pRequest = new P2pRequest(ForDigaApplication.getInstance());
        p2pRequest.setConnectionId(12); // seek
        p2pRequest.setSeekPosition(seekTime);
        p2pRequest.execute();
    }

    /**
     * Dispatches on the reply kind in peerInfo.getState(). In the kinds that check it, a
     * connectionId other than 1 is handled as a failure. It returns false only when an init or
     * connect reply cannot be matched to a peer.
     */
    public synchronized boolean handleResponse(int connectionId, PeerInfo peerInfo) {
        switch (peerInfo.getState()) {
            case 1: { // P2P initialized
                if (findPeer(connectingId) == null) {
                    return false;
                }

                if (connectionId != 1) {
                    // The failure code is 4 followed by the error code padded to nine digits:
                    // error 7 gives 4000000007.
                    String lastCode = "4" + String.format("%09d", peerInfo.getErrorCode());
                    findPeer(connectingId).setLastCode(lastCode);
                    findPeer(connectingId).setReconnect(false);
                    findPeer(connectingId).setConnectable(true);
                    return true;
                }

                // Only a successful init reply moves the manager to INITIALIZED, after which
                // connect no longer sends init requests.
                state = ManagerState.INITIALIZED;
                ForDigaApplication.getInstance().setDialogShown(true);
                subscribeResponses(connectingId);
                return true;
            }

            case 2: { // connect result
                // The peer is located by comparing the reply's socket id with each entry's
                // response code.
                if (findByResponseCode(peerInfo.getSocketId()) == null) {
                    return false;
                }

                String peerId = findByResponseCode(peerInfo.getSocketId()).getPeerId();
                if (peerId == null) {
                    return false;
                }

                if (connectionId != 1) {
                    if (findPeer(peerId) == null) {
                        return true;
                    }
                    String lastCode = "4" + String.format("%09d", peerInfo.getErrorCode());
                    findPeer(peerId).setLastCode(lastCode);
                    findPeer(peerId).setReconnect(false);
                    findPeer(peerId).setConnectable(true);
                    findPeer(peerId).setState(P2pConnection.ConnectionState.NOT_ESTABLISHED);
                    return true;
                }

                String address = peerInfo.getAddress();
                ForDigaApplication.getInstance().setRegion(address);
                String hostAddress = peerInfo.getHostAddress();
                // The app-wide session id is set only when the reply belongs to the currently
                // selected device.
                if (DeviceHistory.getSelectedDevice().getDeviceIdentifier().equals(peerId)) {
                    ForDigaApplication.getInstance().setSessionId(hostAddress);
                }

                // On the first connect the socket id becomes the session id and the response code.
                // On a reconnect the existing session is kept and only the addresses are
                // refreshed.
                if (getSessionIdFor(peerId) == -1) {
                    if (findPeer(peerId).getResponseCode() != peerInfo.getSocketId()) {
                        findPeer(peerId).setResponseCode(peerInfo.getSocketId());
                    }

                    findPeer(peerId).setSessionId(peerInfo.getSocketId());
                    findPeer(peerId).setAddress(address);
                    findPeer(peerId).setHostAddress(hostAddress);
                } else {
                    findPeer(peerId).setAddress(address);
                    findPeer(peerId).setHostAddress(hostAddress);
                }

                findPeer(peerId).setState(P2pConnection.ConnectionState.CONNECTED);
                findPeer(peerId).setReconnect(true);
                findPeer(peerId).setEndTime(new Date());
                // Logs the elapsed time since connect: 2345 ms prints "Connect Time=2.345sec".
                if (!(findPeer(peerId).getStartTime() == null || findPeer(peerId).getEndTime() == null)) {
                    long diff = findPeer(peerId).getEndTime().getTime() - findPeer(peerId).getStartTime().getTime();
                    Logger.logWithContext(ForDigaApplication.getInstance(), TAG, ("Connect Time=" + (diff / 1000)) + "." + String.format("%03d", diff % 1000) + "sec");
                }
                findPeer(peerId).setConnectable(true);
                return true;
            }

            case 3: { // close
                // A failed close only re-enables the peer. A successful one also removes the entry
                // whose session id equals the socket id.
                if (connectionId != 1) {
                    if (findByResponseCode(peerInfo.getSocketId()) != null) {
                        findByResponseCode(peerInfo.getSocketId()).setEnabled(true);
                    }
                    return true;
                }

                if (findByResponseCode(peerInfo.getSocketId()) != null) {
                    findByResponseCode(peerInfo.getSocketId()).setEnabled(true);
                    removePeerBySession(peerInfo.getSocketId());
                }
                return true;
            }

            case 4: { // disconnect
                // Event 1 on a connected peer records a pending code in the same 4-plus-nine-digit
                // form and marks the peer NOT_ESTABLISHED.
                if (peerInfo.getEventType() == 1 && findPeer(connectingId) != null && findPeer(connectingId).getState() == P2pConnection.ConnectionState.CONNECTED) {
                    // The case then falls through to default, and the method returns true either
                    // way.
                    this.pendingResponse = "4" + String.format("%09d", peerInfo.getErrorCode());
                    if (findPeer(connectingId) != null) {
                        findPeer(connectingId).setState(P2pConnection.ConnectionState.NOT_ESTABLISHED);
                        break;
                    }
                }
            }
            default:
                break;
        }
        return true;
    }

    /*
     * Registers the peer, then either initializes P2P (first connection)
     * or subscribes for the peer's events.
     */
    public synchronized boolean connect(String deviceId) {
        // While the state stays INITIALIZING, every connect takes the init path and replaces
        // connectingId, until a successful init reply arrives.
        if (this.state == ManagerState.NOT_INITIALIZED) {
            state = ManagerState.INITIALIZING;
        }

        // A new entry is appended on every call. If an entry for the same id already exists,
        // findPeer and the setters below act on that earlier one.
        P2pConnection connection = new P2pConnection(deviceId);
        peers.add(connection);
        findPeer(deviceId).setStartTime(new Date());
        findPeer(deviceId).setConnectable(false);
        findPeer(deviceId).setReconnect(false);
        findPeer(deviceId).setLastCode(null);
        // Clearing stale entries after the append keeps the new INITIALIZED entry.
        removeStaleConnections();
        if (state == ManagerState.INITIALIZING) {
            connectingId = deviceId;
            // Init needs the decrypted device id, the display id as data path, the app key bytes,
            // and a p2p_tmp directory under the files dir. mkdir's result is ignored, so an
            // existing directory is fine.
            String myDeviceIdDecrypted = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
            String displayDeviceId = AppPreferences.getDispDeviceId();
            byte[] data = ForDigaApplication.getInstance().getKeyBytes();
            String dataSource = ForDigaApplication.getInstance().getFilesDir().toString() + "/p2p_tmp";
            File dataSources = new File(dataSource);
            dataSources.mkdir();
            P2pRequest p2pRequest = new P2pRequest(ForDigaApplication.getInstance());
            p2pRequest.setConnectionId(1); // init P2P
            p2pRequest.setPeerId(myDeviceIdDecrypted);
            p2pRequest.setDataPath(displayDeviceId);
            p2pRequest.setSessionKey(data);
            p2pRequest.setDataSource(dataSource);
            p2pRequest.setMode(getNetworkType());
            p2pRequest.executeConnection();
        } else {
            // An already initialized manager skips init and goes straight to subscribing for this
            // device.
            subscribeResponses(deviceId);
        }
        return true;
    }

    public P2pConnection findByResponseCode(int code) {
        if (peers != null && peers.size() > 0) {
            for (int i = 0; i < peers.size(); i++) {
                if (peers.get(i).getResponseCode() == code) {
                    return peers.get(i);
                }
            }
        }
        return null;
    }

    public boolean isInitializing() {
        return this.state == ManagerState.INITIALIZING;
    }

    /**
     * Returns false for an unknown device, and also while an attempt started by connect is still
     * unresolved.
     */
    public boolean isConnectable(String deviceId) {
        if (findPeer(deviceId) == null) {
            return false;
        }
        return findPeer(deviceId).isConnectable();
    }

    public String getPendingResponse() {
        return this.pendingResponse;
    }

    /**
     * True only after a successful connect reply; every failure path sets it to false.
     */
    public boolean isReconnecting(String deviceId) {
        if (findPeer(deviceId) == null) {
            return false;
        }
        return findPeer(deviceId).isReconnect();
    }

    public String getLastCode(String deviceId) {
        if (findPeer(deviceId) == null) {
            return null;
        }

        P2pConnection connection = findPeer(deviceId);
        return connection.getLastCode();
    }

    /**
     * Success is any non-negative native result, as in destroyPlayer.
     */
    public boolean createPlayer() {
        P2pRequest dlna = new P2pRequest(ForDigaApplication.getInstance());
        dlna.setConnectionId(4); // create player
        return dlna.execute() >= 0;
    }

    /**
     * Cancels the pending info request first, so a late onResult cannot start a new connect, then
     * tears down the link.
     */
    public void disconnect(String deviceId) {
        RequestManager requestManager = RequestManager.getInstance();
        requestManager.cancelInfoPassRequest();
        requestDisconnect(deviceId);
    }

    public boolean destroyPlayer() {
        P2pRequest dlna = new P2pRequest(ForDigaApplication.getInstance());
        dlna.setConnectionId(5); // destroy player
        return dlna.execute() >= 0;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Returns true in every case. It sends nothing for an unknown peer, a peer without a response
     * code, or an attempt already settled without connecting.
     */
    public synchronized boolean requestDisconnect(String deviceId) {
        Logger.log(TAG, "requestDisconnectP2P");
        P2pRequest p2pRequest = new P2pRequest(ForDigaApplication.getInstance());
        if (findPeer(deviceId) == null) {
            return true;
        }
        if (findPeer(deviceId).getState() != P2pConnection.ConnectionState.CONNECTED && findPeer(deviceId).isConnectable()) {
            return true;
        }
        if (findPeer(deviceId).getResponseCode() == -1) {
            return true;
        }
        int handle;
        // A known session id is the preferred handle, and the peer is marked NOT_ESTABLISHED so
        // removeStaleConnections later drops it. Otherwise the response code is used.
        if (getSessionIdFor(deviceId) != -1) {
            findPeer(deviceId).setState(P2pConnection.ConnectionState.NOT_ESTABLISHED);
            handle = getSessionIdFor(deviceId);
        } else if (findPeer(deviceId).getResponseCode() == -1) {
            return true;
        } else {
            handle = findPeer(deviceId).getResponseCode();
        }
        p2pRequest.setHandle(handle);
        // Disabled until the close reply re-enables it; isEnabled reports this in the meantime.
        findPeer(deviceId).setEnabled(false);
        p2pRequest.setConnectionId(3); // disconnect
        p2pRequest.executeConnection();
        return true;
    }

    public int getErrorResult() {
        return this.errorResult;
    }

    /**
     * An unknown device counts as enabled.
     */
    public boolean isEnabled(String deviceId) {
        if (findPeer(deviceId) == null) {
            return true;
        }

        P2pConnection connection = findPeer(deviceId);
        return connection.isEnabled();
    }

    public boolean isPrepared() {
        P2pRequest dlna = new P2pRequest(ForDigaApplication.getInstance());
        dlna.setConnectionId(11); // is prepared
        // Unlike createPlayer, a result of 0 counts as not prepared.
        return dlna.execute() > 0;
    }

    public boolean isConnected(String deviceId) {
        if (findPeer(deviceId) == null) {
            return false;
        }
        return findPeer(deviceId).isConnected();
    }

    public void pause() {
        P2pRequest p2pRequest = new P2pRequest(ForDigaApplication.getInstance());
        p2pRequest.setConnectionId(13); // pause
        p2pRequest.execute();
    }

    /**
     * Both the device details and the stored settings must allow encryption. The result becomes
     * the connect request's socket-reuse flag.
     */
    public boolean canConnect(String deviceId) {
        DeviceSettings deviceSettings = DeviceHistory.findByDeviceId(deviceId);
        return ForDigaApplication.getInstance().getDeviceDetails(deviceSettings.getDeviceIdentifier()).isEncryptionSupported()
                && deviceSettings.isEncryptionData();
    }

    /**
     * Runs player steps 6 to 10 in order. The first failure stores its step number, 1 to 5, in
     * errorCode and the native result in errorResult, then returns null.
     */
    public String buildStreamUrl(String dataSource) {
        String dataPath = ForDigaApplication.getInstance().getFilesDir().toString() + "/httpd_ts";
        String extension = ".m3u8";

        // Playback method METHOD2 streams a .ts file; any other method uses an .m3u8 playlist.
        if (AppPreferences.getPlaybackMethod().equals("METHOD2")) {
            extension = ".ts";
        }

        String playlistFile = AppUtils.randomAlphanumeric(32) + extension;
        String playerParams = AppPreferences.getUuid().replaceAll("-", "");
        int bufferSec = AppPreferences.getBufferSec();
        int height = 2;

        // Only a buffer of 9 gives height 3: a buffer of 9 gives 3, and buffers of 4, 6 or 5 keep
        // 2. The buffer seconds travel as the width argument.
        if (bufferSec == 4 || bufferSec == 6 || bufferSec != 9) {
            /* nothing */
        } else {
            height = 3;
        }

        // Reset first, so the getters describe only the latest call.
        errorCode = 0;
        errorResult = 0;
        int port;
        int result;
        P2pRequest dlna;
        P2pRequest paramsRequest = new P2pRequest(ForDigaApplication.getInstance());
        paramsRequest.setConnectionId(6); // player params
        paramsRequest.setPlayerParams(playerParams);
        paramsRequest.setWidth(bufferSec);
        paramsRequest.setHeight(height);

        if (ForDigaApplication.getInstance().supportsJellyBean()) {
            paramsRequest.setKeepAlive(true);
        } else {
            paramsRequest.setKeepAlive(false);
        }

        // The params result doubles as the first failure check; port is overwritten after step 9.
        port = paramsRequest.execute();
        if (port < 0) {
            errorCode = 1;
            errorResult = port;
            return null;
        }

        dlna = new P2pRequest(ForDigaApplication.getInstance());
        dlna.setConnectionId(7); // document root
        dlna.setDocumentRoot(dataPath);
        result = dlna.execute();
        if (result < 0) {
            errorCode = 2;
            errorResult = result;
            return null;
        }

        dlna = new P2pRequest(ForDigaApplication.getInstance());
        dlna.setConnectionId(8); // playlist file
        dlna.setPlaylistFile(playlistFile);
        result = dlna.execute();
        if (result < 0) {
            errorCode = 3;
            errorResult = result;
            return null;
        }

        // Steps 8, 9 and 10 reuse one request object, so the port stored by step 9 can be read
        // from it; a fresh object would report 0.
        dlna.setConnectionId(9); // socket port
        result = dlna.execute();
        if (result < 0) {
            errorCode = 4;
            errorResult = result;
            return null;
        }

        port = dlna.getSocketPort();
        dlna.setConnectionId(10); // data source
        dlna.setDataSource(dataSource);
        result = dlna.execute();
        if (result < 0) {
            this.errorCode = 5;
            this.errorResult = result;
            return null;
        }
        return String.format("http://localhost:%d/" + playlistFile, port);
    }

    public void unpause() {
        P2pRequest p2pRequest = new P2pRequest(ForDigaApplication.getInstance());
        p2pRequest.setConnectionId(14); // unpause
        p2pRequest.execute();
    }

    /**
     * Returns the earliest entry with this id, or null when none matches.
     */
    public P2pConnection findPeer(String deviceId) {
        if (peers != null && peers.size() > 0) {
            for (int loop = 0; loop < peers.size(); loop++) {
                if (peers.get(loop).getPeerId().equals(deviceId)) {
                    return peers.get(loop);
                }
            }
        }
        return null;
    }

    public void stop() {
        P2pRequest p2pRequest = new P2pRequest(ForDigaApplication.getInstance());
        p2pRequest.setConnectionId(15); // stop
        p2pRequest.execute();
    }

    public void release() {
        P2pRequest p2pRequest = new P2pRequest(ForDigaApplication.getInstance());
        p2pRequest.setConnectionId(16); // release
        p2pRequest.execute();
    }

    /**
     * Removes only the first entry with this id.
     */
    public void removePeer(String peerId) {
        if (peers != null && peers.size() > 0) {
            for (int i = 0; i < peers.size(); i++) {
                if (peers.get(i).getPeerId().equals(peerId)) {
                    peers.remove(i);
                    return;
                }
            }
        }
    }

    private enum ManagerState {
        NOT_INITIALIZED, INITIALIZING, INITIALIZED
    }

}
