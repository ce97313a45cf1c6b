/*
 * Holds the mutable state of one peer link, keyed by the peer id fixed at construction. P2pManager
 * keeps these in a shared list and updates them as requests go out and native replies come in. The
 * volatile flags and codes can be read across threads without locking.
 */
package com.zennolor.ap.hebd.ford.dlna.p2p;

import java.util.Date;

public class P2pConnection {
    /**
     * Stays -1 until a successful connect reply supplies the socket id; P2pManager reads -1 as "no
     * session yet".
     */
    private int sessionId = -1;
    private String peerId = null;
    private String address = null;
    private String hostAddress = null;
    /**
     * Starts true; P2pManager sets it false while a disconnect is pending and back to true when a
     * close reply arrives.
     */
    private volatile boolean enabled = true;
    /**
     * Starts true; P2pManager sets it false in connect and true again once any reply or failure
     * code settles the attempt.
     */
    private volatile boolean connectable = true;
    private volatile boolean reconnect = true;
    /**
     * Null while an attempt is in progress; holds a ten-digit failure code once an attempt fails.
     */
    private volatile String lastCode = null;
    /**
     * -1 means no code is set; P2pManager matches reply socket ids against this value to find the
     * peer.
     */
    private volatile int responseCode = -1;
    private Date startTime = null;
    private Date endTime = null;
    private ConnectionState state = ConnectionState.INITIALIZED;

    public P2pConnection(String peerId) {
        this.peerId = peerId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setState(ConnectionState state) {
        this.state = state;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Only the CONNECTED state counts, so both INITIALIZED and NOT_ESTABLISHED report false.
     */
    public boolean isConnected() {
        return this.state == ConnectionState.CONNECTED;
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public String getAddress() {
        return this.address;
    }

    public void setLastCode(String lastCode) {
        this.lastCode = lastCode;
    }

    public void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }

    public String getHostAddress() {
        return this.hostAddress;
    }

    public String getPeerId() {
        return this.peerId;
    }

    public ConnectionState getState() {
        return this.state;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isConnectable() {
        return this.connectable;
    }

    public boolean isReconnect() {
        return this.reconnect;
    }

    public String getLastCode() {
        return this.lastCode;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public Date getEndTime() {
        return this.endTime;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public enum ConnectionState {
        INITIALIZED, CONNECTED, NOT_ESTABLISHED

    }
}
