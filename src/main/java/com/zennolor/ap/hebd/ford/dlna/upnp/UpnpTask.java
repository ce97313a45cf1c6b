/*
 * execute dispatches on the connection id to one call on the shared DLNAConnect instance, then
 * stores that call's output in this task's fields for the caller to read. Callers must set the
 * inputs the chosen id reads before they call execute. The return value is the native status for
 * ids 1, 10 and 11, the array length for ids 3 and 13 when the native call returns an array, and 0
 * otherwise.
 */
package com.zennolor.ap.hebd.ford.dlna.upnp;

import android.content.Context;

import com.zennolor.ap.hebd.ford.dlna.DlnaClient;
import com.zennolor.ap.hebd.ford.jni.DLNAConnect;

/**
 * Holds the inputs and outputs of one native UPnP call. Set the needed fields, choose the
 * operation with setConnectionId, then call execute and read the results back from the
 * fields.
 */
public class UpnpTask extends DlnaClient {
	/**
	 * Binds the task to the process-wide DLNAConnect instance, which every case of execute calls.
	 */
	public UpnpTask(Context context) {
		super();
		connection = DLNAConnect.getInstance();
	}
	
	// for initUpnp
	private byte[] configData = null;
	public void setConfigData(byte[] data) {
		configData = data;
	}
	public byte[] getConfigData() {
		return configData;
	}
	
	// for single search result
	private SearchDeviceResult result = null;
	public void setResult(SearchDeviceResult result) {
		this.result = result;
	}
	public SearchDeviceResult getResult() {
		return result;
	}
	
	// for search results
	private SearchDeviceResult results[] = null;
	public void setResults(SearchDeviceResult results[]) {
		this.results = results;
	}
	public SearchDeviceResult[] getResults() {
		return results;
	}
	
	// for deviceid
	private String deviceId = null;
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getDeviceId() {
		return deviceId;
	}
	
	// for p2p search id
	private String p2pSearchId = null;
	public void setP2pSearchId(String p2pSearchId) {
		this.p2pSearchId = p2pSearchId;
	}
	public String getP2pSearchId() {
		return p2pSearchId;
	}
	
	// for p2p search key
	private String p2pSearchKey = null;
	public void setP2pSearchKey(String p2pSearchKey) {
		this.p2pSearchKey = p2pSearchKey;
	}
	public String getP2pSearchKey() {
		return p2pSearchKey;
	}
	
	// for device description document
	private String dddXml = null;
	public void setDddXml(String dddXml) {
		this.dddXml = dddXml;
	}
	public String getDddXml() {
		return dddXml;
	}
	
	// for ip address of device
	private String ipAddress = null;
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	
	// for control url
	private String ctrlUrl = null;
	public void setCtrlUrl(String ctrlUrl) {
		this.ctrlUrl = ctrlUrl;
	}

	// for subscription id
	private String pendingSid = null;
	private String subscriptionId = null;
	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
	public String getSubscriptionId() {
		return subscriptionId;
	}
	
	// for subscribe url
	private String subscribeUrl = null;
	public void setSubscribeUrl(String subscribeUrl) {
		this.subscribeUrl = subscribeUrl;
	}
	public String getSubscribeUrl() {
		return subscribeUrl;
	}
	
	// for service type
	private String serviceType = null;
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	public String getServiceType() {
		return serviceType;
	}
	
	/**
	 * Any id not listed falls through to return 0 and changes no field.
	 */
	@Override
	public int execute() {
		String uuid;
		switch(getConnectionId()) {
		case 1:
			return connection.initUpnp(getConfigData());
		case 2:
			connection.terminateUpnp();
			break;
		case 3:
			{
				// Results are stored only when at least one device came back. For an empty array
				// getResults stays null while the method returns 0.
				SearchDeviceResult r[] = connection.searchDevice(1);
				if (r != null) {
					int size = r.length;
					if (size > 0) setResults(r);
					return size;
				}
			}
			break;
		case 4:
			// Whatever getDeviceId holds is passed straight to the native call, including null.
			// dddXml stays null when that call returns null.
			uuid = getDeviceId(); // should call setDeviceId first
			setDddXml(connection.getDDD(uuid));
			break;
		case 5:
			{
				uuid = getDeviceId(); // should call setDeviceId first
				int i = connection.getIpAddress(uuid);
				String address = Integer.toString((i >>  0) & 0xff) + "." +
						Integer.toString((i >>  8) & 0xff) + "." +
						Integer.toString((i >> 16) & 0xff) + "." +
						Integer.toString((i >> 24) & 0xff);
				setIpAddress(address);
			}
			break;
		case 6:
			{
				uuid = getDeviceId(); // should call setDeviceId first
				// A null result is stored as is. UpnpManager reads that as not found.
				SearchDeviceResult r = connection.searchDeviceWithUuid(uuid, 1);
				setResult(r);
			}
			break;
		case 7:
			{
				uuid = getDeviceId(); // should call setDeviceId first
				SearchDeviceResult r = connection.singleMSearchWithUuid(uuid, 1);
				setResult(r);
			}
			break;
		case 8:
			setCtrlUrl(connection.getCtrlUrl(getDeviceId()));
			break;
		case 9:
			setSubscribeUrl(connection.getSubscribeEventUrl(getDeviceId()));
			break;
		case 10:
			// The subscribe URL must already be set. UpnpManager sets it from the result of id 9
			// or id 12 first.
			return connection.startSubscribeEvent(getSubscriptionId(), getSubscribeUrl());
		case 11:
			return connection.stopSubscribeEvent(getSubscriptionId());
		case 12:
			// Reads both deviceId and serviceType, so both must be set before execute.
			setSubscribeUrl(connection.getSubscribeEventServiceTypeUrl(getDeviceId(), getServiceType()));
			break;
		case 13:
			{
				// Follows the same rule as case 3: results are stored only when the array is
				// non-empty.
				SearchDeviceResult r[] = connection.searchP2PDevice(getP2pSearchId(), getP2pSearchKey(), 1);
				if (r != null) {
					int size = r.length;
					if (size > 0) setResults(r);
					return size;
				}
			}
			break;
		}
		// Reached by ids 2, 4 through 9 and 12, by null arrays from ids 3 and 13, and by unknown
		// ids.
		return 0;
	}
}
