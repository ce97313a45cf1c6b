/*
 * Plain holder of public int counters, all starting at zero. DmpRequest case 20 creates a fresh
 * one and passes it to connection.getDmpDebugInfo.
 */
package com.zennolor.ap.hebd.ford.dlna.dmp;

public class DmpDebugInfo {
    public int mCurRingBufferNum = 0;
    public int mMaxRingBufferNum = 0;
    public int mCurRingBufferSize = 0;
    public int mMaxRingBufferSize = 0;
    public int mTotalReadSize = 0;
    public int mCurHlsFileNum = 0;
    public int mMaxHlsFileNum = 0;
    public int mPlayerReadPosition = 0;
    public int mPlayerTotalReadSize = 0;
}
