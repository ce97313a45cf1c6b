package com.zennolor.ap.hebd.ford.dlna;

/**
 * Base of the payloads that the native DLNA stack's callbacks publish through CallbackManager.
 * The state is the payload's kind; subclasses may route it to a field of their own.
 */
public class ConnectionState {
    private int state = 0;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The native callbacks mark the payload's kind with setType; listeners read it back through
     * getState.
     */
    public void setType(int type) {
        setState(type);
    }
}
