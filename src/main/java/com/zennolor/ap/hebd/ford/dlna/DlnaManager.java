/*
 * Single entry point for DLNA features. It holds the process-wide UPnP, P2P, DMP, DTCP and DMC
 * managers and forwards most calls straight to one of them. It also reacts to two event sources.
 * Network-type changes from NetworkMonitor tear down and restart UPnP discovery and the DMC on a
 * background thread. Native callbacks from CallbackManager are first routed to the P2P or DMC
 * manager by result type, then broadcast to registered DlnaEventListeners. Methods touching the
 * DMC or the device registry are synchronized on the manager, the same monitor the network-change
 * thread holds.
 */
package com.zennolor.ap.hebd.ford.dlna;

import android.content.Context;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.dlna.p2p.P2pConnection;
import com.zennolor.ap.hebd.ford.dlna.p2p.P2pManager;
import com.zennolor.ap.hebd.ford.dlna.p2p.PeerInfo;
import com.zennolor.ap.hebd.ford.dlna.dmc.DmcCmdManager;
import com.zennolor.ap.hebd.ford.dlna.dmc.DmcEvent;
import com.zennolor.ap.hebd.ford.dlna.dmc.DmcMediaInfoRes;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpManager;
import com.zennolor.ap.hebd.ford.dlna.dtcp.DtcpManager;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.ap.hebd.ford.dlna.upnp.UpnpManager;
import com.zennolor.ap.hebd.ford.jni.CallbackManager;
import com.zennolor.ap.hebd.ford.jni.DLNAConnect;
import com.zennolor.ap.hebd.ford.jni.DmpContentsResponse;
import com.zennolor.ap.hebd.ford.jni.EditObjectResponse;
import com.zennolor.ap.hebd.ford.jni.GeneralInfoResponse;
import com.zennolor.ap.hebd.ford.model.RecordInfoParser;
import com.zennolor.ap.hebd.ford.dlna.status.InstanceHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class DlnaManager implements NetworkMonitor.NetworkListener, CallbackManager.CallbackListener {
	/**
	 * The instance is built eagerly when the class loads. So the first getInstance call
	 * initializes the native DLNA connection, subscribes to network changes and registers for
	 * native callbacks.
	 */
	private static DlnaManager manager = new DlnaManager();
	public static DlnaManager getInstance() {
		return manager;
	}

	/**
	 * Each collaborator is itself a singleton fetched once in the constructor and never replaced
	 * afterwards.
	 */
	private NetworkMonitor networkMonitor = null;
	private UpnpManager upnpRegistry = null;
	private P2pManager p2pManager = null;
	private DmpManager dmpManager = null;
	private DtcpManager dtcpManager = null;
	private DmcCmdManager dmcManager = null;
	private InstanceHolder dlnaCallbackHelper = null;

	private CallbackManager callbackManager = null;

	/**
	 * Guarded by its own monitor rather than the manager's, so adding or removing listeners does
	 * not wait on a running DMC command or network change.
	 */
	private LinkedList<DlnaEventListener> listeners;

	public static interface DlnaEventListener {
		public void onDlnaEvent(int code, ConnectionState result);
	}

	private DlnaManager() {
		// The native connection is initialized before any manager is fetched.
		DLNAConnect.getInstance().init();

		upnpRegistry = UpnpManager.getInstance();
		p2pManager = P2pManager.getInstance();
		dmpManager = DmpManager.getInstance();
		dtcpManager = DtcpManager.getInstance();
		dmcManager = DmcCmdManager.getInstance();
		dlnaCallbackHelper = InstanceHolder.getInstance();

		networkMonitor = NetworkMonitor.getInstance();
		networkMonitor.addListener(this);
		// The monitor only reports later changes, so the current type is applied once here by
		// hand. With no network this stops the DMC and terminates UPnP; on Wi-Fi it brings both
		// up. The work runs on its own thread, started while the constructor is still running.
		onNetworkChanged(networkMonitor.getNetworkType(), 0);

		// The listener list is created before callback registration, so a callback that arrives
		// during construction finds an empty list.
		listeners = new LinkedList<>();

		callbackManager = CallbackManager.getInstance();
		// Registration for native callbacks comes last, after the listener list exists.
		callbackManager.addCallbackListener(this);
	}

	public int getDmpLastErrorStep() {
		return dmpManager.getLastErrorStep();
	}

	public int setDmpSoapContext(String uuid, String binding) {
		// A null UUID or binding is rejected with -1 before reaching the DMP manager.
		if (uuid == null || binding == null)
			return -1;

		return dmpManager.setSoapContext(uuid, binding);
	}

	public int setDmpContentType(int type) {
		return dmpManager.setContentType(type);
	}

	public int stopDmpEventMonitor() {
		return dmpManager.stopEventMonitor();
	}

	public int startDmpEventMonitor(String subscriptionId, String callbackUrl) {
		return dmpManager.startEventMonitor(subscriptionId, callbackUrl);
	}

	public boolean isDmpReady() {
		return dmpManager.isPrepared();
	}

	public ArrayList<Integer> loadChapterTimes(String url) {
		return dmpManager.loadChapterTimes(url);
	}

	public ArrayList<Integer> parseChapterTimes(String text) {
		return dmpManager.parseChapterTimes(text);
	}

	public int getDmpLastErrorCode() {
		return dmpManager.getLastErrorCode();
	}

	public String startDmpStreaming(String text, String title) {
		return dmpManager.startStreaming(text, title);
	}

	public String getDmpResumePoint(String url, String resumeKey) {
		return dmpManager.getResumePoint(url, resumeKey);
	}

	public RecordInfoParser getUriMetaData(String host, String target, String path) {
		return dmpManager.getUriMetaData(host, target, path);
	}

	public int initDmp(int contentType) {
		return dmpManager.initDmp(contentType);
	}

	public int browseDmpContents(boolean flag, String dmpHost, String path, String dmpTarget, int start, int count, String filter, DmpContentsResponse dmpContents) {
		return dmpManager.browseContents(flag, dmpHost, path, dmpTarget, start, count, filter, dmpContents);
	}

	public int fetchDmpGeneralInfo(String url, String type, GeneralInfoResponse listener) {
		return dmpManager.getGeneralInfo(url, type, listener);
	}

	public int setDmpGeneralInfo(String host, String target, String path, GeneralInfoResponse listener) {
		return dmpManager.setGeneralInfo(host, target, path, listener);
	}

	public int editDmpObject(String host, String target, String path, EditObjectResponse listener) {
		return dmpManager.editObject(host, target, path, listener);
	}

	public int findChapterTime(int first, int count, ArrayList<Integer> list) {
		return dmpManager.findChapterTime(first, count, list);
	}

	public void seekDmp(int seekPosition) {
		dmpManager.seek(seekPosition);
	}

	public void updateDmpResumePoint(String url, String key, String resumePoint) {
		dmpManager.updateResumePoint(url, key, resumePoint);
	}

	public void terminateDmp() {
		dmpManager.terminate();
	}

	public void stopDmp() {
		dmpManager.stop();
	}

	public void resumeDmp() {
		dmpManager.resume();
	}

	public void releaseDmpModule() {
		dmpManager.release();
	}

	public boolean requestP2pDisconnect(String deviceId) {
		return p2pManager.requestDisconnect(deviceId);
	}

	public int getP2pErrorResult() {
		return p2pManager.getErrorResult();
	}

	public int getP2pErrorCode() {
		return p2pManager.getErrorCode();
	}

	public String buildP2pStreamUrl(String server) {
		return p2pManager.buildStreamUrl(server);
	}

	public P2pConnection findP2pPeer(String server) {
		return p2pManager.findPeer(server);
	}

	public String getP2pLastCode(String server) {
		return p2pManager.getLastCode(server);
	}

	public void removeP2pPeer(String server) {
		p2pManager.removePeer(server);
	}

	public boolean isP2pConnectable(String uuid) {
		return p2pManager.isConnectable(uuid);
	}

	public boolean connectP2p(String uuid) {
		return p2pManager.connect(uuid);
	}

	public String getP2pPendingResponse() {
		return p2pManager.getPendingResponse();
	}

	public boolean isP2pReconnecting(String uuid) {
		return p2pManager.isReconnecting(uuid);
	}

	public void pauseP2p() {
		p2pManager.pause();
	}

	public void disconnectP2p(String uuid) {
		p2pManager.disconnect(uuid);
	}

	public void seekP2p(int mode) {
		p2pManager.seek(mode);
	}

	public void stopP2p() {
		p2pManager.stop();
	}

	public void unpauseP2p() {
		p2pManager.unpause();
	}

	public int openP2pDtcp(String dmsAddress, String fileDbId) {
		return dtcpManager.openP2p(dmsAddress, fileDbId);
	}

	public int getDmrRequestResult(String dmsAddress, String filePath) {
		return dtcpManager.openDtcp(dmsAddress, filePath);
	}

	public int openDmpDtcp(String dmsAddress, String filePath) {
		return dtcpManager.openDmp(dmsAddress, filePath);
	}

	public int downloadDtcpContent(String dmcIp, String target, String contentId, int entry, int depth, String extra, String dmpUuid, String dtcpIp) {
		// The client ID sent with the download is the stored app UUID with every hyphen removed,
		// so a-b-c becomes abc. The package name is passed as the server URI.
		String clientID = AppPreferences.getUuid().replaceAll("-", "");
		Context context = ForDigaApplication.getInstance();
		String serverUri = context.getPackageName();
		return dtcpManager.downloadContent(dmcIp, target, contentId, entry, depth, extra, dmpUuid, clientID, dtcpIp, serverUri);
	}

	public void startDmc() {
		dmcManager.initialize();
	}

	/**
	 * Like the other synchronized methods here, this holds the manager's monitor. It therefore
	 * waits while a network-change thread is terminating or re-initializing UPnP and the DMC.
	 */
	public synchronized int seekDmc(String source) {
		return dmcManager.seek(source);
	}

	public synchronized int setDmcVolume(int volume) {
		return dmcManager.setVolume(volume);
	}

	// Retries the data source up to three times, one second apart
	public synchronized int sendDmcWithRetry(String avtransportUrl, String dmpIpFull, String pathPrefix) {
		// The device must still be known to the UPnP registry; otherwise -2 is returned without
		// any attempt.
		if (upnpRegistry.searchDeviceWithUuid(avtransportUrl) == null)
			return -2;

		int ret;
		int count = 0;
		// Attempts run at most three times: count reaches 3 after the third failure and the loop
		// ends, with one-second sleeps only between attempts. For example, results -500, -500, 0
		// return 0 after two sleeps, while three results of -500 return -1.
		do {
			ret = dmcManager.setDataSource(dmpIpFull, pathPrefix);
			count++;
			// -714 and -716 end the retries at once and reach the caller unchanged.
			if (ret == -714) {
				return -714;
			}

			if (ret == -716) {
				return -716;
			}

			if (ret == 0)
				break;

			if (count > 2)
				break;

			// An interrupted sleep is ignored and the next attempt follows straight away.
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		} while (true);

		// Any other negative result from the last attempt collapses to -1. A positive result is
		// retried like a failure, but if it is still positive after the third attempt it ends as
		// 0.
		if (ret < 0)
			return -1;

		return 0;
	}

	public synchronized int setDmcMute(int value) {
		return dmcManager.setMute(value);
	}

	public int setDtcpRaDevice(int dmsIndex) {
		return dtcpManager.setRaDevice(dmsIndex);
	}

	public int closeDtcp(int value) {
		return dtcpManager.closeDtcp(value);
	}

	public void releaseP2p() {
		p2pManager.release();
	}

	public void clearDevices() {
		upnpRegistry.clearCache();
	}

	public boolean isP2pInitializing() {
		return p2pManager.isInitializing();
	}

	public boolean isP2pEnabled(String uuid) {
		return p2pManager.isEnabled(uuid);
	}

	public int getNetworkType() {
		return dtcpManager.initDtcp();
	}

	public boolean isP2pConnected(String uuid) {
		return p2pManager.isConnected(uuid);
	}

	public boolean isP2pPrepared() {
		return p2pManager.isPrepared();
	}

	public String getDmpText(String url) {
		return dmpManager.fetchTextFromUrl(url);
	}

	public int closeP2pDtcp() {
		return dtcpManager.closeP2p();
	}

	public int closeDmpDtcp() {
		return dtcpManager.closeDmp();
	}

	public int getDmrVolumeLevel() {
		return dtcpManager.finish();
	}

	public int getDmrRendererState() {
		return dtcpManager.initDefault();
	}

	public int getDownloadProgress() {
		return dtcpManager.getDownloadProgress();
	}

	public int cancelDownload() {
		return dtcpManager.cancelDownload();
	}

	public void destroyP2pPlayer() {
		p2pManager.destroyPlayer();
	}

	public void createP2pPlayer() {
		p2pManager.createPlayer();
	}

	public boolean addListener(DlnaEventListener listener) {
		// listeners is null only until the constructor creates it. A listener that is already
		// registered is not added again, yet true is still returned.
		if ((listeners == null) || (listener == null))
			return false;

		synchronized (listeners) {
			if (listeners.contains(listener))
				return true;

			listeners.add(listener);
		}
		return true;
	}

	public boolean removeListener(DlnaEventListener listener) {
		if ((listener == null) || (listeners == null))
			return false;

		synchronized (listeners) {
			// Removing a listener that was never added is not an error; true is returned either
			// way.
			listeners.remove(listener);
		}
		return true;
	}

	public byte[] fetchDmrImage(int type, String host, String uuid, String objectId) {
		// Uses the same hyphen-free form of the stored UUID as downloadDtcpContent.
		String str = AppPreferences.getUuid().replaceAll("-", "");
		return this.dtcpManager.getThumbnail(type, host, uuid, objectId, str);
	}

	public int cancelDmrThumbnail() {
		return this.dtcpManager.cancelThumbnail();
	}

	// ===========================================================================================
	// DMC Command Manager
	// ===========================================================================================
	public void stopDmc() {
		dmcManager.terminate();
	}

	/**
	 * Answers 0 without consulting the DMC manager.
	 */
	public synchronized int getDmcStatusStub() {
		return 0;
	}

	public synchronized int playDmc() {
		return dmcManager.play();
	}

	public synchronized int pauseDmc() {
		return dmcManager.pause();
	}

	public synchronized int stopDmcPlayback() {
		return dmcManager.stop();
	}

	public synchronized HashMap<String, String> getDmcRemoteInfo() {
		return dmcManager.getPositionInfo();
	}

	public synchronized DmcMediaInfoRes getDmcMediaInfo() {
		return dmcManager.getMediaInfo();
	}

	public synchronized int getDmcTransportState() {
		return dmcManager.getTransportState();
	}

	public synchronized int getDmcVolume() {
		return dmcManager.getVolume();
	}

	public synchronized int getDmcMute() {
		return dmcManager.getMute();
	}

	// Returns the control URL of the device, or null when it is unknown or cannot be selected
	public synchronized String getDeviceAddress(String uuid) {
		SearchDeviceResult device = upnpRegistry.searchDeviceWithUuid(uuid);
		if (device == null)
			return null;

		// The UUID is handed to the DMC manager's setServer before the address is looked up. A
		// negative result there yields null, and a successful call's effect stays in place even
		// though this method only reads an address.
		int result = dmcManager.setServer(uuid);
		if (result < 0)
			return null;

		String addr = upnpRegistry.getCtrlUrl(uuid);
		return addr;
	}

	// Returns the found devices that have a description and an address, or null when there are none
	public synchronized ArrayList<SearchDeviceResult> getAvailableDevices() {
		// The list is new on each call, but the description is written into each result object
		// from the registry, so those objects change in place.
		ArrayList<SearchDeviceResult> list = new ArrayList<SearchDeviceResult>();

		SearchDeviceResult[] devices = upnpRegistry.searchDevices();
		if (devices == null)
			return null;

		for (int i = 0; i < devices.length; i++) {
			devices[i].ddd = upnpRegistry.getDeviceDescription(devices[i].getUuid());

			// Devices with no description or no IP address are skipped. Of the rest, only
			// supported media servers are kept.
			if (devices[i].ddd == null || devices[i].getIpAddress() == null) {
				// ignore this device;
			} else {
				if (devices[i].ddd.isMediaServer() && devices[i].ddd.isSupported())
					list.add(devices[i]);
			}
		}
		// An empty result is reported as null, so callers must check for null rather than for an
		// empty list.
		if (list.size() == 0)
			return null;

		return list;
	}

	public synchronized SearchDeviceResult getDeviceById(String uuid) {
		return upnpRegistry.singleMSearchWithUuid(uuid);
	}

	// Returns the device with its description, or null when it has no description or address
	public synchronized SearchDeviceResult getDeviceResult(String uuid) {
		SearchDeviceResult device = upnpRegistry.searchDeviceWithUuid(uuid);
		if (device != null) {
			// The description is stored on the registry's result object even when null is returned
			// below for a missing address.
			device.ddd = upnpRegistry.getDeviceDescription(uuid);
			if (device.ddd == null) {
				return null;
			} else {
				if (device.getIpAddress() == null)
					return null;
				else
					return device;
			}
		}

		return null;
	}

	// errCode: 0 -- connected
	// -1 -- renderer could not be linked
	// -2 -- no such device
	public synchronized int connectDmr(String uuid, boolean hasMute) {
		int rst = 0;
		SearchDeviceResult device = upnpRegistry.searchDeviceWithUuid(uuid);
		if (device != null) {
			// The renderer is handed to the DMC first; event subscriptions are made only if that
			// succeeds.
			int result = dmcManager.setRenderer(uuid);
			if (result < 0)
				rst = -1;
			else {
				result = upnpRegistry.subscribeServiceEvent(uuid, "urn:schemas-upnp-org:service:AVTransport:1",
						"dmr_transport_state");
				// A failed transport-state subscription returns -1 at once, before any volume
				// subscription is tried.
				if (result < 0) {
					return -1;
				}
				if (hasMute) {
					result = upnpRegistry.subscribeEvent(uuid, "dmr_volume");
					if (result < 0) {
						// The transport-state subscription made just before is dropped, so a
						// failed connect leaves neither subscription active.
						upnpRegistry.unsubscribe("dmr_transport_state");
						return -1;
					}
				}
			}
		} else
			rst = -2;

		return rst;
	}

	public synchronized int disconnectDmr(boolean hasMute) {
		int rst = 0;
		// Unsubscribes by the same event names connectDmr used. hasMute must match the value given
		// there for the volume subscription to be dropped. Returns 0 in every case.
		upnpRegistry.unsubscribe("dmr_transport_state");
		if (hasMute) {
			upnpRegistry.unsubscribe("dmr_volume");
		}
		return rst;
	}

	/**
	 * Searches P2P devices; returns null when none are found.
	 */
	public synchronized ArrayList<SearchDeviceResult> searchDevices(String filePath, String dbFileId) {

		ArrayList<SearchDeviceResult> list = new ArrayList<SearchDeviceResult>();

		// The registry array is copied element by element; a null array and an array of length
		// zero both give null.
		SearchDeviceResult[] devices = upnpRegistry.searchP2PDevice(filePath, dbFileId);
		if (devices != null) {
			for (int i = 0; i < devices.length; i++) {
				list.add(devices[i]);
			}
		} else {
			return null;
		}

		if (list.size() == 0) {
			return null;
		}

		return list;
	}

	//
	// notifyListeners(int code, ConnectionState result)
	// Report events to listeners
	//
	public void notifyListeners(int code, ConnectionState result) {
		// A copy of the list is iterated, so listeners added or removed meanwhile take effect
		// from the next event.
		ArrayList<DlnaEventListener> snapshot;
		synchronized (listeners) {
			snapshot = new ArrayList<>(listeners);
		}
		// Listeners run after the lock is released, so a listener may add or remove listeners,
		// itself included, without blocking.
		for (DlnaEventListener listener : snapshot) {
			listener.onDlnaEvent(code,result);
		}
	}

	//
	// onNetworkChanged()
	// Network change notification
	//
	@Override
	public void onNetworkChanged(final int type, final int changeCount) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				// Holding the manager's monitor keeps teardown and restart from interleaving with
				// the synchronized DMC and device calls, or with another network change's thread.
				synchronized (DlnaManager.this) {
					switch (type) {
					// With no network the DMC stops and UPnP is shut down without being restarted.
					case NetworkMonitor.TYPE_NONE:
						stopDmc();
						upnpRegistry.terminate();
					break;

					// Wi-Fi tears UPnP down and re-initializes it with the application's key bytes
					// and true, then starts the DMC.
					case NetworkMonitor.TYPE_WIFI: {
						upnpRegistry.terminate();
						upnpRegistry.init(ForDigaApplication.getInstance().getKeyBytes(), true);
						startDmc();
					}
					break;
					// Mobile stops the DMC and re-initializes UPnP with false, leaving the DMC
					// stopped. Any type other than these three changes nothing.
					case NetworkMonitor.TYPE_MOBILE:
						stopDmc();
						upnpRegistry.terminate();
						upnpRegistry.init(ForDigaApplication.getInstance().getKeyBytes(), false);
					break;
					}
				}
			}
		})).start();

	}

	//
	// onUpnpEvent
	// UPnP event handler
	//
	@Override
	public boolean onDLNACmdCallback(int code, ConnectionState result) {
		// Results are dispatched by runtime type: PeerInfo to the P2P manager and DmcEvent to the
		// DMC manager. Any other type goes only to the listeners.
		if(result instanceof PeerInfo)
			p2pManager.handleResponse(code, (PeerInfo)result);
		else if(result instanceof  DmcEvent)
			dmcManager.handleEvent(code, (DmcEvent) result);

		// Every callback reaches the listeners, and only after the matching manager's handler has
		// returned.
		notifyListeners(code, result);
		return false;
	}

	// ===========================================================================================
	// The same calls under the names that the players and screens use
	// ===========================================================================================
	public ArrayList<SearchDeviceResult> search() {
		// Same as getAvailableDevices, including null when no device qualifies.
		return getAvailableDevices();
	}

	public SearchDeviceResult findDevice(String uuid) {
		return getDeviceResult(uuid);
	}

	public boolean addEventListener(DlnaEventListener listener) {
		return addListener(listener);
	}

	public int editObject(String url, String action, String param, EditObjectResponse listener) {
		// Arguments are forwarded by position to editDmpObject, whose parameters are host, target
		// and path.
		return editDmpObject(url, action, param, listener);
	}

	public int requestDmpInfo(String url, String type, GeneralInfoResponse listener) {
		return fetchDmpGeneralInfo(url, type, listener);
	}

	public int requestDmpGeneralInfo(String url, String type, String value, GeneralInfoResponse listener) {
		return setDmpGeneralInfo(url, type, value, listener);
	}

	public int findDmpChapterTime(int seekMode, int seekSeconds, ArrayList<Integer> chapterTimes) {
		return findChapterTime(seekMode, seekSeconds, chapterTimes);
	}

	/** Progress of the running download. */
	public int getDmrTotal() {
		return getDownloadProgress();
	}

	/** Cancels the running download; 0 when it was cancelled. */
	public int cancelDmrDownload() {
		return cancelDownload();
	}

	public int openStream(int contentType) {
		// Calls the DMP manager directly, with the same effect as initDmp.
		return dmpManager.initDmp(contentType);
	}

	public int openRemote(String soapContext, String soapSessionId) {
		// Unlike setDmpSoapContext, null arguments are not rejected here but passed on to the DMP
		// manager.
		return dmpManager.setSoapContext(soapContext, soapSessionId);
	}

	public String prepareStream(String contentsId, String playerState) {
		return dmpManager.startStreaming(contentsId, playerState);
	}

	public boolean isStreamReady() {
		return dmpManager.isPrepared();
	}

	public ArrayList<Integer> getChapters(String url) {
		return dmpManager.loadChapterTimes(url);
	}

	public ArrayList<Integer> parseChapters(String text) {
		return dmpManager.parseChapterTimes(text);
	}

	public void seek(int seekPosition) {
		dmpManager.seek(seekPosition);
	}

	public void startStream() {
		// Resumes the DMP, the same call as resumeDmp.
		dmpManager.resume();
	}

	public void stopStream() {
		dmpManager.stop();
	}

	public void releaseStream() {
		dmpManager.release();
	}

	public void closeRemote() {
		dmpManager.terminate();
	}

	/** Where and why the stream last failed: the failing step, then the error code. */
	public int getStreamErrorStep() {
		return dmpManager.getLastErrorStep();
	}

	public int getStreamErrorCode() {
		return dmpManager.getLastErrorCode();
	}

	public void resumeP2p() {
		// The same call as unpauseP2p.
		p2pManager.unpause();
	}

	/** Starts the event monitor of the given subscription at the given callback URL. */
	public int startEventMonitor(String subscriptionId, String callbackUrl) {
		return startDmpEventMonitor(subscriptionId, callbackUrl);
	}

	/** The metadata of the item that serverUrl names, looked up by url or else by altUrl. */
	public RecordInfoParser resolveItem(String serverUrl, String url, String altUrl) {
		return getUriMetaData(serverUrl, url, altUrl);
	}
}
