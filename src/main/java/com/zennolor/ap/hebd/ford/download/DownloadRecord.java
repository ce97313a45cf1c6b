package com.zennolor.ap.hebd.ford.download;

/**
 * Plain data holder with no validation. diskType, networkId, tsId and serviceId start at
 * -1, and all other numbers start at 0.
 */
public class DownloadRecord {
	public int id = 0;
	public int dlcStatus = 0;
	public String encKey = null;
	public String diskId = null;
	public int diskType = -1;
	public String contentId = null;
	public int networkId = -1;
	public int tsId = -1;
	public int serviceId = -1;
	public String deviceId16 = null;
	public String title = null;
	public long startTime = 0;
	public long endTime = 0;
	public int duration = 0;
	public String serviceName = null;
	public String quality = null;
	public int walResumePoint = 0;
	public long updateWalResumePoint = 0;
	public int resumePoint = 0;
	public long lastPlayTime = 0;
	public int version = 0;
}
