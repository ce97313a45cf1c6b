package com.zennolor.ap.hebd.ford.download;

/**
 * Plain data holder with no validation. errorCode, priority, networkType and pendingState start at
 * -1, and all other numbers start at 0.
 */
public class DownloadRecord {
	public int status = 0;
	public int retries = 0;
	public String url = null;
	public String path = null;
	public int errorCode = -1;
	public String title = null;
	public int priority = -1;
	public int networkType = -1;
	public int pendingState = -1;
	public String photoId = null;
	public String deviceUid = null;
	public long createdAt = 0;
	public long updatedAt = 0;
	public int attempts = 0;
	public String etag = null;
	public String mediaId = null;
	public int width = 0;
	public long size = 0;
	public int height = 0;
	public long lastModified = 0;
	public int flags = 0;
}
