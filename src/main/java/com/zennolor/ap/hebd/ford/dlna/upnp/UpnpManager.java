/*
 * A singleton that runs each UPnP operation by building a fresh UpnpTask, choosing an operation
 * with a connection id, setting its inputs, calling execute and reading the outputs back. The
 * connected flag is set by init and cleared by terminate. Until it is set, searchDevices,
 * searchDeviceWithUuid and singleMSearchWithUuid return null. Those three methods also record in a
 * shared cache whether each uuid was found and when. The subscribe methods make two native calls
 * in order: first they resolve an event URL, then they subscribe to it.
 */
package com.zennolor.ap.hebd.ford.dlna.upnp;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.dlna.DeviceDescription;

import java.util.ArrayList;

public class UpnpManager {
	@SuppressWarnings("unused")
	private static final String TAG = "c";

	/**
	 * Created eagerly when the class loads. The private constructor keeps it the only instance.
	 */
	private static UpnpManager instance = new UpnpManager();
	private boolean connected = false;
	
	/**
	 * Holds one cache record: found tells whether the last lookup of this uuid returned a device,
	 * and timestamp is the update time in milliseconds.
	 */
	private class CacheEntry {
		String uuid;
		boolean found;
		long timestamp;
	}
	
	private ArrayList<CacheEntry> cache = new ArrayList<CacheEntry>();
	/**
	 * Replaces the existing entry for this uuid rather than adding a second one, so the list holds
	 * one entry per uuid added here.
	 */
	private synchronized void updateCache(String uuid, boolean found) {
		CacheEntry entry = new CacheEntry();
		entry.uuid = uuid;
		entry.found = found;
		entry.timestamp = System.currentTimeMillis();
		for (int i = 0; i < cache.size(); i++) {
			if (uuid.equals(cache.get(i).uuid)) {
				cache.set(i, entry);
				return;
			}
		}
		cache.add(entry);
	}
	
	public synchronized void clearCache() {
		cache.clear();
	}
	
	private UpnpManager() { }
	
	public static UpnpManager getInstance() {
		return instance;
	}

	/**
	 * Returns null while not connected. UpnpTask stores results only when the native array is
	 * non-empty, so an empty search also returns null. Every uuid that is returned is marked
	 * found.
	 */
	public SearchDeviceResult[] searchDevices() {
		if (!connected) {
			return null;
		}
		UpnpTask task = new UpnpTask(ForDigaApplication.getInstance());
		task.setConnectionId(3);
		task.execute();
		SearchDeviceResult[] searchDeviceResults = task.getResults();
		if (searchDeviceResults != null) {
			for (int i = 0; i < searchDeviceResults.length; i++) {
				updateCache(searchDeviceResults[i].getUuid(), true);
			}
		}
		return searchDeviceResults;
	}

	/**
	 * Not gated by connected and does not touch the cache. It returns null when either argument is
	 * null.
	 */
	public SearchDeviceResult[] searchP2PDevice(String id, String key) {
		if (id == null || key == null) {
			return null;
		}
		UpnpTask task = new UpnpTask(ForDigaApplication.getInstance());
		task.setConnectionId(13);
		task.setP2pSearchId(id);
		task.setP2pSearchKey(key);
		task.execute();
		return task.getResults();
	}

	/**
	 * Records found or not found under the uuid that was asked for.
	 */
	public SearchDeviceResult searchDeviceWithUuid(String uuid) {
		if (uuid == null) {
			return null;
		}
		if (!connected) {
			return null;
		}
		UpnpTask task = new UpnpTask(ForDigaApplication.getInstance());
		task.setConnectionId(6);
		task.setDeviceId(uuid);
		task.execute();
		SearchDeviceResult searchDeviceResult = task.getResult();
		if (searchDeviceResult != null) {
			updateCache(uuid, true);
		} else {
			updateCache(uuid, false);
		}
		return searchDeviceResult;
	}

	/**
	 * Runs connection id 5 and returns the dotted address string that UpnpTask builds from the
	 * native integer.
	 */
	public String getCtrlUrl(String uuid) {
		UpnpTask task = new UpnpTask(ForDigaApplication.getInstance());
		task.setConnectionId(5);
		task.setDeviceId(uuid);
		task.execute();
		return task.getIpAddress();
	}

	/**
	 * Returns null when the native call gives no XML or when DeviceDescription fails to parse it.
	 */
	public DeviceDescription getDeviceDescription(String uuid) {
		UpnpTask task = new UpnpTask(ForDigaApplication.getInstance());
		task.setConnectionId(4);
		task.setDeviceId(uuid);
		task.execute();
		String ddd = task.getDddXml();
		if (ddd == null) {
			return null;
		}
		DeviceDescription dd = new DeviceDescription();
		if (dd.parseDescription(ddd)) {
			return dd;
		}
		return null;
	}

	public String getSubscribeEventServiceTypeUrl(String uuid, String serviceType) {
		UpnpTask task = new UpnpTask(ForDigaApplication.getInstance());
		task.setConnectionId(12);
		task.setDeviceId(uuid);
		task.setServiceType(serviceType);
		task.execute();
		return task.getSubscribeUrl();
	}

	public String getSubscribeEventUrl(String uuid) {
		UpnpTask task = new UpnpTask(ForDigaApplication.getInstance());
		task.setConnectionId(9);
		task.setDeviceId(uuid);
		task.execute();
		return task.getSubscribeUrl();
	}

	/**
	 * Returns -1 when connection id 9 yields no URL. Otherwise it returns the native status from
	 * subscribing with id 10.
	 */
	public int subscribeEvent(String uuid, String subscriptionId) {
		String url = getSubscribeEventUrl(uuid);
		if (url == null) return (-1);
		UpnpTask task = new UpnpTask(ForDigaApplication.getInstance());
		task.setConnectionId(10);
		task.setSubscribeUrl(url);
		task.setSubscriptionId(subscriptionId);
		return task.execute();
	}

	/**
	 * Works like subscribeEvent, but resolves the URL for one service type through connection id
	 * 12.
	 */
	public int subscribeServiceEvent(String uuid, String sType, String subscriptionId) {
		String url = getSubscribeEventServiceTypeUrl(uuid, sType);
		if (url == null) return (-1);
		UpnpTask task = new UpnpTask(ForDigaApplication.getInstance());
		task.setConnectionId(10);
		task.setSubscribeUrl(url);
		task.setSubscriptionId(subscriptionId);
		return task.execute();
	}

	public int unsubscribe(String subscriptionId) {
		UpnpTask task = new UpnpTask(ForDigaApplication.getInstance());
		task.setConnectionId(11);
		task.setSubscriptionId(subscriptionId);
		return task.execute();
	}

	/**
	 * Succeeds only on a native result of 0. connected then takes the value of device_startup, so
	 * a successful init with false still leaves the gated searches returning null.
	 */
	public boolean init(byte[] configData, boolean device_startup) {
		UpnpTask task = new UpnpTask(ForDigaApplication.getInstance());
		task.setConfigData(configData);
		task.setConnectionId(1);
		if (task.execute() == 0) {
			connected = device_startup;
			return true;
		}
		return false;
	}
	
	/**
	 * UpnpTask returns 0 for id 2 after calling terminateUpnp, so unless that call throws, this
	 * clears connected and returns true.
	 */
	public boolean terminate() {
		UpnpTask task = new UpnpTask(ForDigaApplication.getInstance());
		task.setConnectionId(2);
		if (task.execute() == 0) {
			connected = false;
			return true;
		}
		return false;
	}

	/**
	 * On success the entry is recorded under the uuid carried by the result. On failure it is
	 * recorded under the uuid that was asked for.
	 */
	public SearchDeviceResult singleMSearchWithUuid(String uuid) {
		if (uuid == null) {
			return null;
		}
		if (!connected) {
			return null;
		}
		UpnpTask task = new UpnpTask(ForDigaApplication.getInstance());
		task.setConnectionId(7);
		task.setDeviceId(uuid);
		task.execute();
		SearchDeviceResult searchDeviceResult = task.getResult();
		if (searchDeviceResult != null) {
			updateCache(searchDeviceResult.getUuid(), true);
		} else {
			updateCache(uuid, false);
		}
		return searchDeviceResult;
	}
}
