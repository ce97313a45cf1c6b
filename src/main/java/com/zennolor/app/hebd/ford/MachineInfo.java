package com.zennolor.app.hebd.ford;

import java.io.Serializable;

/**
 * One recorder (machine) that the cloud account holds, as the login and pairing-list replies give
 * it. Every field is the reply's text, or null when the reply has no such element.
 */
public class MachineInfo implements Serializable {

    /** Display name of the machine. */
    public String cname;
    public String machineId;
    /** Date until which the pairing is valid, "yyyyMMdd", or a marker "0", "1", "2". */
    public String pairingLimit;
    /** "0" local (home) pairing, "1" remote pairing. */
    public String pairingType;
    public String pairingStatus;
    public String pairingPassword;
    public String matchId;
    public String machineStatus;

    /*
     * The same entry as the pairing screens and the sync read it: remoteId is the machine id,
     * remoteType the pairing type, expireDate / dtcpExpireDate / date the pairing limit, udn and
     * remoteDeviceId the recorder's own id, status its pairing status.
     */
    public String id;
    public String remoteId;
    public String remoteDeviceId;
    public String remoteType;
    public String udn;
    public String expireDate;
    public String dtcpExpireDate;
    public String date;
    public String status;
    public String passcode;
    public String accountName;
    public String approvalState;
    /** "1" when the entry is to be removed from this phone. */
    public String removeFlag;
    public String deleteFlag;

    /*
     * As the application keeps the entry (ForDigaApplication.setNotices): key names the recorder,
     * value is "1" once its pairing limit has passed, hidden "1" leaves it out.
     */
    public String key;
    public String value;
    public String hidden;
}
