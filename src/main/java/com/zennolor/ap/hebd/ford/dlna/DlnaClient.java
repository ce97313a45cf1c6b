package com.zennolor.ap.hebd.ford.dlna;

import com.zennolor.ap.hebd.ford.jni.DLNAConnect;

/**
 * Base of the one-shot requests to the native stack. The subclass keeps the DLNAConnect instance
 * in connection; the caller picks the native call with setConnectionId and runs it with
 * execute (P2P connection requests with executeConnection), which returns the native result.
 */
public abstract class DlnaClient {
    protected DLNAConnect connection;
    private int connectionId = 0;

    public void setConnectionId(int connectionId) {
        this.connectionId = connectionId;
    }

    public int getConnectionId() {
        return connectionId;
    }

    public abstract int execute();

    /** Requests without connection calls send nothing and report 0. */
    public int executeConnection() {
        return 0;
    }
}
