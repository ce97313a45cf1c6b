/*
 * Each instance is used once per call: a caller sets the connection id and the fields that call
 * reads, then invokes the matching execute method. Results come straight from the native
 * DLNAConnect singleton, with negative values treated as failure by P2pManager. Unset fields keep
 * their defaults, so a connect sent without a known session passes handle -1.
 */
package com.zennolor.ap.hebd.ford.dlna.p2p;

import android.content.Context;

import com.zennolor.ap.hebd.ford.dlna.DlnaClient;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpDebugInfo;
import com.zennolor.ap.hebd.ford.jni.DLNAConnect;

/**
 * Carries the arguments for one native P2P call, chosen by the connection id. Ids 1 to 3 go
 * through executeConnection and ids 4 to 17 through execute. An id passed to the other method
 * sends nothing and returns 0.
 */
public class P2pRequest extends DlnaClient {
    private String peerId = null;
    private String remoteId = null;
    private String localId = null;
    private byte[] sessionKey = null;
    private String dataPath = null;
    private int mode = 0;
    private String playerParams = null;
    private String documentRoot = null;
    private String playlistFile = null;
    private String dataSource = null;
    private int socketPort = 0;
    private int seekPosition = 0;
    private int width = 0;
    private int height = 0;
    private boolean keepAlive = true;
    /**
     * Defaults to true; P2pManager sets it from canConnect before a connect request.
     */
    private boolean reuseSocket = true;
    /**
     * -1 is passed through unchanged when the peer has no session, as on a first connect.
     */
    private int handle = -1;
    private DmpDebugInfo debugInfo = null;

    public P2pRequest(Context context) {
        // The context argument is unused; every request shares the single native instance through
        // the inherited connection field.
        connection = DLNAConnect.getInstance();
    }

    public void setDebugInfo(DmpDebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    // Connection requests (types 1-3)
    @Override
    public int executeConnection() {
        switch (getConnectionId()) {
            case 1:
                // Init sends the local peer id, data path, network mode, key bytes, and the
                // dataSource field as a directory path.
                return connection.initP2P(getPeerId(), getDataPath(), getMode(), getSessionKey(), getDataSource());
            case 2:
                // Connect sends remote and local ids, network mode, the socket-reuse flag and the
                // handle; disconnect needs only the handle.
                return connection.connectP2P(getRemoteId(), getLocalId(), getMode(), isReuseSocket(), getHandle());
            case 3:
                return connection.disconnectP2P(getHandle());
            default:
                break;
        }
        return 0;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setReuseSocket(boolean reuseSocket) {
        this.reuseSocket = reuseSocket;
    }

    // Player requests (types 4-17)
    @Override
    public int execute() {
        switch (getConnectionId()) {
            case 4:
                return connection.createP2PPlayer();
            case 5:
                return connection.destroyP2PPlayer();
            case 6:
                return connection.setP2PPlayerParams(getPlayerParams(), getWidth(), getHeight(), isKeepAlive());
            case 7:
                return connection.setP2PDocumentRoot(getDocumentRoot());
            case 8:
                return connection.setP2PPlaylistFileName(getPlaylistFile());
            case 9:
                // Asks the native layer for a port, passing 49152, then registers it. The port is
                // stored only when registration returns non-negative, so getSocketPort stays 0
                // after a failure.
                int port = connection.getSocketPort(49152);
                int result = connection.setP2PPort(port);
                if (result >= 0) {
                    setSocketPort(port);
                }
                return result;
            case 10:
                // Here dataSource is the stream source to play, unlike the directory path it
                // carries for init.
                return connection.setP2PDataSource(getDataSource());
            case 11:
                return connection.isPreparedP2P();
            case 12:
                return connection.setP2PSeek(getSeekPosition());
            case 13:
                return connection.setP2PPause();
            case 14:
                return connection.setP2PUnPause();
            case 15:
                return connection.setP2PStop();
            case 16:
                return connection.setP2PRelease();
            case 17:
                // The debug data is filled into a fresh object and stored on this request. This
                // case always returns 0.
                DmpDebugInfo debugInfo = new DmpDebugInfo();
                connection.getP2PDebugInfo(debugInfo);
                setDebugInfo(debugInfo);
                break;
            default:
                break;
        }
        return 0;
    }

    public void setSocketPort(int socketPort) {
        this.socketPort = socketPort;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setSeekPosition(int seekPosition) {
        this.seekPosition = seekPosition;
    }

    public void setDocumentRoot(String documentRoot) {
        this.documentRoot = documentRoot;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Carries the buffer length in seconds when set by P2pManager.buildStreamUrl.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setPlaylistFile(String playlistFile) {
        this.playlistFile = playlistFile;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getLocalId() {
        return localId;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }

    public void setPlayerParams(String playerParams) {
        this.playerParams = playerParams;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public String getDocumentRoot() {
        return documentRoot;
    }

    public String getPlaylistFile() {
        return playlistFile;
    }

    public String getDataSource() {
        return dataSource;
    }

    public int getSocketPort() {
        return socketPort;
    }

    public int getSeekPosition() {
        return seekPosition;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPlayerParams() {
        return playerParams;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public String getDataPath() {
        return dataPath;
    }

    public boolean isReuseSocket() {
        return reuseSocket;
    }

    public int getHandle() {
        return handle;
    }

}
