/*
 * Tracks whether the device is on Wi-Fi, mobile data or neither, and tells listeners when that
 * changes. The singleton reads the active network once at class load, then registers a receiver
 * for connectivity broadcasts on the application context. Each broadcast recomputes the type and,
 * only when it differs from the stored one, calls every listener with the new type and a running
 * broadcast count. On API 23 and later the type comes from NetworkCapabilities; before that it
 * comes from NetworkInfo.
 */
package com.zennolor.ap.hebd.ford.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMonitor {
	private static final String logTag = "f";
	public static final int TYPE_NONE = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;

	public static interface NetworkListener {
		public void onNetworkChanged(int networkType, int connectCount);
	}

	/**
	 * Stays TYPE_NONE when there is no active network or its capabilities are unavailable.
	 */
	private int networkType = 0;
	private int changeCount = 0;

	private static NetworkMonitor monitor = new NetworkMonitor();

	public static NetworkMonitor getInstance() {
		return monitor;
	}

	/**
	 * Copy-on-write lets onReceive iterate while listeners are added or removed from other threads
	 * without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<NetworkListener> listeners;

	ConnectivityReceiver receiver = null;

	private NetworkMonitor() {
		networkType = TYPE_NONE;
		ConnectivityManager cm = (ConnectivityManager) ForDigaApplication.getInstance()
				.getSystemService( Context.CONNECTIVITY_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Network activeNetwork = cm.getActiveNetwork();
			if (activeNetwork != null) {
				NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
				if (networkCapabilities != null) {
					// Wi-Fi is checked first, so a network with both transports counts as Wi-Fi.
					// Any other transport, such as Ethernet, counts as none.
					if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
						networkType = TYPE_WIFI;
					} else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
						networkType = TYPE_MOBILE;
					} else {
						networkType = TYPE_NONE;
					}
				}
			}
		} else {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				switch (info.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					networkType = TYPE_WIFI;
				break;

				case ConnectivityManager.TYPE_MOBILE:
					networkType = TYPE_MOBILE;
				break;

				default:
					networkType = TYPE_NONE;
				}
			}
		}

		listeners = new CopyOnWriteArrayList<NetworkListener>();

		receiver = new ConnectivityReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		Context context = ForDigaApplication.getInstance();
		context.registerReceiver(receiver, filter);

	}

	public boolean addListener(NetworkListener listener) {
		if ((listeners == null) || (listener == null))
			return false;

		// Adding a listener that is already registered does nothing but still returns true.
		if (listeners.contains(listener))
			return true;

		listeners.add(listener);
		return true;

	}

	public int getNetworkType() {
		return networkType;
	}

	public boolean removeListener(NetworkListener listener) {
		if ((listener == null) || (listeners == null))
			return false;

		listeners.remove(listener);
		return true;
	}

	//
	// Class receiving network connectivity changes
	//
	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.log(logTag, "NetworkBroadcastReceiver onReceive() ");
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				// Every connectivity broadcast is counted, including those that leave the type
				// unchanged. For example, broadcasts for Wi-Fi to mobile, mobile again, then
				// mobile to none notify only twice, with counts 1 and 3.
				changeCount++;
				int type = TYPE_NONE;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Network activeNetwork = cm.getActiveNetwork();
					if (activeNetwork == null) {
						type = TYPE_NONE;
					} else {
						NetworkCapabilities networkCapabilities = cm
								.getNetworkCapabilities(activeNetwork);
						if (networkCapabilities == null) {
							type = TYPE_NONE;
						} else {
							if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
								Logger.log(logTag, "NetworkBroadcastReceiver onReceive() NETWORK_TYPE_WIFI");
								type = TYPE_WIFI;
							} else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
								Logger.log(logTag, "NetworkBroadcastReceiver onReceive() NETWORK_TYPE_MOBILE");
								type = TYPE_MOBILE;
							} else {
								Logger.log("TEST", "TEST NetworkBroadcastReceiver onReceive() NETWORK_TYPE_NONE");
								type = TYPE_NONE;
							}
						}
					}
				} else {
					NetworkInfo networkInfo = cm.getActiveNetworkInfo();
					if (networkInfo == null) {
						type = TYPE_NONE;
					} else {
						switch (networkInfo.getType()) {
						case ConnectivityManager.TYPE_WIFI:
							Logger.log(logTag, "NetworkBroadcastReceiver onReceive() NETWORK_TYPE_WIFI");
							type = TYPE_WIFI;
						break;

						case ConnectivityManager.TYPE_MOBILE:
							Logger.log(logTag, "NetworkBroadcastReceiver onReceive() NETWORK_TYPE_MOBILE");
							type = TYPE_MOBILE;
						break;

						default:
							Logger.log("TEST", "TEST NetworkBroadcastReceiver onReceive() NETWORK_TYPE_NONE");
							type = TYPE_NONE;
						}
					}
				}
				// Listeners run on the thread that delivers the broadcast, the main thread for a
				// receiver registered this way. They are called before networkType is updated, so
				// a listener calling getNetworkType still sees the old type.
				if (networkType != type) {
					for (NetworkListener listener : listeners) {
						listener.onNetworkChanged(type, changeCount);
					}
					networkType = type;
				}

			}
		}
	}
}
