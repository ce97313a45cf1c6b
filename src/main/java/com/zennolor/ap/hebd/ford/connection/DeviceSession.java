package com.zennolor.ap.hebd.ford.connection;

/**
 * Connection state of a single device.
 */
public class DeviceSession {
	
	private String id = null;
	private String name = null;
	private String content = null;
	private ConnectionThread device = null;
	// 4 means disconnected
	private int status = 4;
	/**
	 * The manager resets a stopped session to this same literal.
	 */
	private String code = "0000000000";
	private int count = 0;
	private long timestamp = 0L;
	
	/**
	 * A new session starts with status 4, the initial code and timestamp 0, which the manager then
	 * passes to connect.
	 */
	public DeviceSession(ConnectionThread thread, String address) {
		device = thread;
		id = address;
	}
	
	/**
	 * @return the connection of this session.
	 */
	public ConnectionThread getDevice() {
		return device;
	}
	
	public void setStatus(int state) {
		status = state;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setCode(String value) {
		code = value;
	}
	
	public String getId() {
		return id;
	}
	
	public void setCount(int revision) {
		count = revision;
	}
	
	public void setName(String value) {
		name = value;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setContent(String path) {
		content = path;
	}
	
	public String getCode() {
		return code;
	}
	
	public int getCount() {
		return count;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public String getName() {
		return name;
	}

	/** Address the device is reached at on this connection: its LAN address or P2P host. */
	private String host = null;
	/** Global address the P2P peer reported. */
	private String inetAddress = null;

	public void setHost(String address) {
		host = address;
	}

	public void setInetAddress(String address) {
		inetAddress = address;
	}

	public String getHost() {
		return host;
	}

	public String getSessionId() {
		return host;
	}

	/** The connection status; 3 is connected. */
	public int getDownloadState() {
		return status;
	}
}
