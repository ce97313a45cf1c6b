package com.zennolor.ap.hebd.ford.dlna.p2p;

import com.zennolor.ap.hebd.ford.dlna.ConnectionState;

/**
 * Reply data from a native P2P call. P2pManager reads getState() as the reply kind, socketId to
 * find the peer, errorCode inside failure codes, and eventType 1 on disconnect events.
 */
public class PeerInfo extends ConnectionState {
    private int errorCode = 0;
    private int eventType = 0;
    /**
     * Starts at -1, and findByResponseCode(-1) matches any peer that has no response code yet.
     */
    private int socketId = -1;
    private String address = null;
    private String hostAddress = null;

    /**
     * Set address
     *
     * @param p_address
     *            java.lang.String Class Object
     */
    public void setAddress(String p_address) {
        address = p_address;
    }

    /**
     * Get errorCode
     *
     * @return Error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Set hostAddress
     *
     * @param p_hostAddress
     *            java.lang.String Class Object
     */
    public void setHostAddress(String p_hostAddress) {
        hostAddress = p_hostAddress;
    }

    /**
     * Set errorCode
     *
     * @param errorCode
     *            integer value to set errorCode
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Get eventType
     *
     * @return eventType
     */
    public int getEventType() {
        return eventType;
    }

    /**
     * Set eventType
     *
     * @param eventType
     *            integer value to set eventType
     */
    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    /**
     * Get socketId
     *
     * @return Socket Id
     */
    public int getSocketId() {
        return socketId;
    }

    /**
     * Set socketId
     *
     * @param p_socketId
     *            integer value to set socketId
     */
    public void setSocketId(int p_socketId) {
        socketId = p_socketId;
    }

    /**
     * Get address
     *
     * @return java.lang.String Class Object
     */
    public String getAddress() {
        return address;
    }

    /**
     * Get hostAddress
     *
     * @return java.lang.String Class Object
     */
    public String getHostAddress() {
        return hostAddress;
    }

}
