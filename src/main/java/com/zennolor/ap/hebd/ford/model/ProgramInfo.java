package com.zennolor.ap.hebd.ford.model;

public class ProgramInfo {

    public String title = null;
    public String id = null;
    public int contentCount = 0;
    public String serviceName = null;
    public String serviceType = null;
    public String serviceNumber = null;

    public long startTimeMs = 0;
    public int duration = 0;
    public boolean viewed = false;

    public String deviceId16 = null;
    public String diskId = null;
    public String diskType = null;


    public long sumStartTimeMs = 0;

    public int sumDuration = 0;

    /**
     * sumNetworkId, sumTsId and sumServiceId start at -1, while sumDuration and the other numbers
     * start at 0, so a zero check does not detect these three as unset.
     */
    public int sumNetworkId = -1;
    public int sumTsId = -1;
    public int sumServiceId = -1;
    public String sumActors = null;
    public String sumGenre = null;

    public String sumContentId = null;
    public boolean sumEncrypted = false;
    public String sumPhysicalCh = null;
    public String sumTitle = null;
    public int rank = 0;
    public int count = 0;

}
