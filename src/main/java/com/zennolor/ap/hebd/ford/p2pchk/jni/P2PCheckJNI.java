/*
 * Declares the three native entry points. setDeviceInfo passes device strings in, execute returns
 * a P2PCheckResult whose raw bytes P2pCheckThread parses, and cancel is called from another thread
 * while execute may be running.
 */
package com.zennolor.ap.hebd.ford.p2pchk.jni;

import com.zennolor.ap.hebd.ford.p2pchk.msg.P2PCheckResult;

public class P2PCheckJNI {
    public native P2PCheckResult execute(String checkHostname1,
            String checkHostname2,
            int[] primaryPorts,
            int[] testPorts,
            int[] secondaryPorts,
            int lteFlag,
            byte[] deviceId);

    public native void setDeviceInfo(String network,
            String carrier,
            String deviceId,
            String model,
            String serial,
            String bodyId,
            String ssidHash);

    public native void cancel();

    static {
        // Both libraries load once, in this order, when the class initializes; a missing library
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("natChkTool");
        System.loadLibrary("p2pchk");
    }
}
