package com.zennolor.ap.hebd.ford.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one connection session per device and forwards status changes
 * to the registered listeners.
 * 
 * Status values: 1 connected at home, 2 connecting over the internet,
 * 3 connected over the internet, 4 disconnected.
 */
public class DeviceSessionManager {

	/**
	 * Log tag for every message this class writes through Logger.
	 */
	private static final String TAG = "b";

	private static final Object LOCK = new Object();

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no lock.
	 */
	private static DeviceSessionManager INSTANCE = new DeviceSessionManager();

	/**
	 * Sessions of all devices currently handled.
	 */
	private LinkedList<DeviceSession> sessions = null;

	/**
	 * Listeners notified about status changes of the selected device.
	 */
	private CopyOnWriteArrayList<StatusListener> statusListeners = null;

	/**
	 * Listeners notified about status changes of the other devices.
	 */
	private LinkedList<SessionListener> sessionListeners = null;

	/**
	 * Registered contexts. When the last one is removed, all sessions are closed.
	 */
	private LinkedList<Context> contexts = null;

	/**
	 * Status listeners use a copy-on-write list, so one may remove itself while being notified;
	 * the other lists are plain and must not change while being walked.
	 */
	private DeviceSessionManager() {
		statusListeners = new CopyOnWriteArrayList<StatusListener>();
		contexts = new LinkedList<Context>();
		sessions = new LinkedList<DeviceSession>();
		sessionListeners = new LinkedList<SessionListener>();				
	}
	
	/**
	 * @return This is a global reference to the controller.
	 */
	public static DeviceSessionManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Finds the connection of the device with the given id.
	 * @param id device identifier
	 * @return the connection, or null if not found
	 */
	private ConnectionThread findDevice(String id) {
		for (int i = 0; i < sessions.size(); i++) {
			if (sessions.get(i).getId().equals(id)) {
				return sessions.get(i).getDevice();
			}
		}
		// Otherwise, it cannot be found
		return null;
	}
	
	/**
	 * Collectively disconnects from all available devices and clean them.
	 */
	private void disconnectAll() {
		// Each connection's status time is read before stop, then status becomes 4 and the code is
		// reset; the list is cleared only after every connection is stopped.
		if (sessions != null
				&& sessions.size() > 0) {
			for (int i = 0; i < sessions.size(); i++) {
				String id = sessions.get(i).getId();
				getSession(id).setTimestamp(findDevice(id).getStatusTime());
				findDevice(id).stop();
				getSession(id).setStatus(4);
				getSession(id).setCode("0000000000");
			}
			sessions.clear();
		}
	}	

	/**
	 * Finds the connection of the currently selected device.
	 * @return the device which is currently selected, or null if nothing.
	 */
	private ConnectionThread findSelectedDevice()	{
		if (DeviceHistory.getSelectedDevice() != null) {
			String id = DeviceHistory.getSelectedDevice().getDeviceIdentifier();

			for (int i = 0; i < sessions.size(); i++) {
				if (sessions.get(i).getId().equals(id)) {
					return sessions.get(i).getDevice();
				}
			}
		}

		// Otherwise, it cannot be found
		return null;
	}

	/**
	 * Looks up the session of the device with the given id.
	 * @param id device identifier
	 * @return the session, or null if not found
	 */
	public DeviceSession getSession(String id) {
		for (int i = 0; i < sessions.size(); i++) {
			if (sessions.get(i).getId().equals(id)) {
				return sessions.get(i);
			}
		}
		// Otherwise, it cannot be found
		return null;
	}

	/**
	 * Adds a status listener and reports the current status to it
	 * if it differs from the given one.
	 * @param cookie status already known to the caller.
	 * @param listener status listener that accepts the updates.
	 */
	public void addStatusListener(int cookie, StatusListener listener) {
		// Avoid attaching a null listener
		if (listener == null) {
			return;
		}
		// Avoid double registration of listener
		if (statusListeners.contains(listener)) {
			return;
		}
		statusListeners.add(listener);

		// No status is available at the moment. Exiting
		if (getSelectedSession() == null) {
			return;
		}
		
		// Only a mismatch triggers a call: a cookie of 4 while the session is at 1 reports 1 at
		// once, while a cookie of 1 reports nothing. The listener stays registered even with no
		// session.
		if (cookie != getSelectedSession().getStatus()) {
			listener.onStatusChanged(getSelectedSession().getStatus(), getSelectedSession().getCode(), getSelectedSession().getCount());
		}
	}

	/**
	 * Registers the context and connects the selected device if it has no session yet.
	 * @param context context to register.
	 */
	public void registerContext(Context context) {
		if (context == null) {
			return;
		}
		// Avoid double registration
		if (contexts.contains(context)) {
			return;
		}
		contexts.add(context);
		
		// Proceed only if the selected device has no session yet
		if (findSelectedDevice() == null) {
			DeviceSettings settings = DeviceHistory.getSelectedDevice();

			if (settings == null) {
				return;
			}

			// Home pairings always connect; other pairings connect only while isPairingPending is
			// true.
			if (settings.isHomePairing()) {
				Logger.logWithContext(ForDigaApplication.getInstance(), TAG, "SelectedDevice: " + settings.dlnaDevice.getFriendlyName());				
			} else {
				Logger.logWithContext(ForDigaApplication.getInstance(), TAG, "SelectedDevice: " + settings.getNickname());
				if (!settings.isPairingPending()) {
					return;
				}
			}

			// The handler is created here, so this must run on a thread that has a Looper.
			ConnectionThread thread = new ConnectionThread(ForDigaApplication.getInstance(), 
					new EventHandler(), settings.dlnaDevice.getAddress(), settings.getDeviceIdentifier());
			DeviceSession added = new DeviceSession(thread, settings.getDeviceIdentifier());

			sessions.add(added);
			// The session is brand new, so this connects with status 4, the initial code and
			// timestamp 0.
			findSelectedDevice().connect(getSelectedSession().getStatus(), getSelectedSession().getCode(), getSelectedSession().getTimestamp());
			// Launch tracking happens only on this path, never in connectDevice.
			AnalyticsTracker.getInstance().trackLogin(settings.getDeviceIdentifier());
		}
	}
	
	/**
	 * Creates a session for the device with the given id and connects it.
	 * @param context caller context.
	 * @param id device identifier.
	 */
	public void connectDevice(Context context, String id) {
		if (context == null) {
			return;
		}
		
		DeviceSettings settings = DeviceHistory.findByDeviceId(id);
		if (settings == null) {
			return;
		}

		if (settings.isHomePairing()) {
			Logger.logWithContext(ForDigaApplication.getInstance(), TAG, "SelectedDevice: " + settings.dlnaDevice.getFriendlyName());				
		} else {
			Logger.logWithContext(ForDigaApplication.getInstance(), TAG, "SelectedDevice: " + settings.getNickname());
			if (!settings.isPairingPending()) {
				return;
			}
		}

		ConnectionThread thread = new ConnectionThread(ForDigaApplication.getInstance(), 
				new EventHandler(), settings.dlnaDevice.getAddress(), settings.getDeviceIdentifier());
		DeviceSession added = new DeviceSession(thread, settings.getDeviceIdentifier());

		// Attach the session and connect with its last known status
		sessions.add(added);
		// Callers must not connect an id that already has a session, since lookups return only the
		// first match. The context is not registered here, so removing the last context still
		// closes this session.
		findDevice(id).connect(getSession(id).getStatus(), getSession(id).getCode(), getSession(id).getTimestamp());
	}

	/**
	 * Sets the active device and reconnects if it changed.
	 * @param context caller context.
	 * @param settings device to select.
	 */
	public void selectDevice(Context context, DeviceSettings settings) {
		if (context == null 
				|| settings == null
				|| settings.dlnaDevice == null) {
			return;
		}

        DeviceSettings selected = DeviceHistory.getSelectedDevice();
        if (selected == null || !settings.getDeviceIdentifier().equals(selected.getDeviceIdentifier())) {
            // The new selection is stored before registerContext runs, so it connects the new
            // device; unregistering the last context first closes every session.
            DeviceHistory.selectDevice(settings);
        	unregisterContext(context);
        }
        
        // With an unchanged device and an already registered context, this returns without
        // reconnecting.
        registerContext(context);
	}

	/**
	 * Removes a status listener.
	 * @param listener the listener which should be removed.
	 */
	public void removeStatusListener(StatusListener listener) {
		statusListeners.remove(listener);
	}

	/**
	 * Adds a listener for status changes of the non-selected devices.
	 * @param listener the listener to add.
	 */
	public void addSessionListener(SessionListener listener) {
		// Avoid attaching a null listener
		if (listener == null) {
			return;
		}
		// Avoid double registration of listener
		if (sessionListeners.contains(listener)) {
			return;
		}
		sessionListeners.add(listener);
	}
	
	/**
	 * Pauses the connection of the selected device, if any.
	 */
	public void pauseSelected() {
		if (findSelectedDevice() != null) {
			findSelectedDevice().pause();
		}
	}
	
	/**
	 * Removes the context from the registered ones.
	 * @param context the context to remove.
	 */
	public void unregisterContext(Context context) {
		if (context == null) {
			return;
		}
		// The context is not registered.
		if (!contexts.contains(context)) {
			return;
		}
		contexts.remove(context);

		// The last context is gone, close all sessions
		if (contexts.size() == 0) {
			this.disconnectAll();
		}
	}

	public void disconnectDevice(Context context, String id) {
		if (context == null) {
			return;
		}
		
		if (findDevice(id) != null) {
			// The status time is saved before stop; the session is then removed, so later lookups
			// for this id return null.
			getSession(id).setTimestamp(findDevice(id).getStatusTime());
			findDevice(id).stop();
			getSession(id).setStatus(4);
			getSession(id).setCode("0000000000");
			// The size is read once and the loop breaks right after removing, so no index past the
			// shortened list is touched.
			int size = sessions.size();
			for (int i = 0; i < size; i++) {
				if (sessions.get(i).getId().equals(id)) {
					sessions.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Removes a session listener.
	 * @param listener the listener to remove.
	 */
	public void removeSessionListener(SessionListener listener) {
		sessionListeners.remove(listener);
	}
	
	/**
	 * Resumes the connection of the selected device, if any.
	 */
	public void resumeSelected() {
		if (findSelectedDevice() != null) {
			findSelectedDevice().resume();
		}
	}
	
	/**
	 * Disconnects and removes all sessions except the one of the selected device.
	 * @param context caller context.
	 */
	public void retainSelectedOnly(Context context) {
		if (context == null) {
			return;
		}
		// A selected device must exist, since its id is read with no null check.
		String id = DeviceHistory.getSelectedDevice().getDeviceIdentifier();
		
		if (sessions != null
				&& sessions.size() > 0) {
			// Connections are stopped in a first pass and dropped in a second; removal goes
			// through the iterator so the list is not changed mid-walk.
			for (int i = 0; i < sessions.size(); i++) {
				if (!sessions.get(i).getId().equals(id)) {
					String identifier = sessions.get(i).getId();
					getSession(identifier).setTimestamp(findDevice(identifier).getStatusTime());
					findDevice(identifier).stop();
					getSession(identifier).setStatus(4);
					getSession(identifier).setCode("0000000000");					
				}
			}
		}
		
		Iterator<DeviceSession> iterator = sessions.iterator();
		while (iterator.hasNext()) {
			if (!iterator.next().getId().equals(id)) {
				iterator.remove();
			}
		}
	}

	/**
	 * @return Returns the status of current selected device, or 4 (disconnected) if it has no session.
	 */
	public int getSelectedStatus() {
		if (getSelectedSession() == null) {
			return 4;
		}
		return getSelectedSession().getStatus();
	}

	/**
	 * @return the network detail of the selected connection, or 0 if there is none.
	 */
	public int getSelectedFlags() {
		if (findSelectedDevice() != null) {
			return findSelectedDevice().getNetworkDetail();
		}
		return 0;
	}
	
	/**
	 * Retries the connection of the selected device, if any.
	 */
	public void refreshSelected() {
		if (findSelectedDevice() != null) {
			findSelectedDevice().retry();
		}
	}
	
	/**
	 * Looks up the session of the selected device.
	 * @return the session, or null if not found
	 */
	public DeviceSession getSelectedSession() {
		if (DeviceHistory.getSelectedDevice() != null) {
			String id = DeviceHistory.getSelectedDevice().getDeviceIdentifier();

			for (int i = 0; i < sessions.size(); i++) {
				if (sessions.get(i).getId().equals(id)) {
					return sessions.get(i);
				}
			}
		}
		// Otherwise, it cannot be found
		return null;
	}
	
	/**
	 * Indicates whether or not selected device is connected in the home.
	 * @return true if the selected session has status 1
	 */
	public boolean isSelectedConnectedHome() {
		DeviceSettings selected = DeviceHistory.getSelectedDevice();
		if (selected != null) {
			String id = selected.getDeviceIdentifier();

			// A null id ends the loop at once, giving false.
			for (int i = 0; id != null && i < sessions.size(); i++) {
				if (sessions.get(i).getId().equals(id)) {
					boolean is = 1 == sessions.get(i).getStatus();
					return is;
				}
			}
		}
		return false;
	}

	public int getSessionCount() {
		return sessions.size();
	}

	/**
	 * Handles connection messages: what == 1 carries device info,
	 * anything else carries a status event.
	 */
	private class EventHandler extends Handler {

		/**
		 * Handling is serialized on the static LOCK, shared by the handlers of all sessions.
		 */
		@Override
		public void handleMessage(Message msg) {
			synchronized(LOCK) {

				DeviceSettings selected = DeviceHistory.getSelectedDevice();
				// A what of 1 must carry a DeviceInfo and any other value a StatusEvent; a
				// different object makes the cast throw.
				if (msg.what == 1){
					ConnectionThread.DeviceInfo2 info = (ConnectionThread.DeviceInfo2) msg.obj;
					// Messages for the selected device update its session, others go to the
					// session of their own id; an id with no session is dropped.
					if (selected.getDeviceIdentifier().equals(info.getAddress())) {
						if (getSelectedSession() == null) {
							return;
						}
						getSelectedSession().setName(info.getLabel());
						getSelectedSession().setContent(info.getPath());
					} else {
						if (getSession(info.getAddress()) == null) {
							return;
						}
						getSession(info.getAddress()).setName(info.getLabel());
						getSession(info.getAddress()).setContent(info.getPath());
					}
				} else {
					ConnectionThread.StatusEvent event = (ConnectionThread.StatusEvent) msg.obj;
					if (selected.getDeviceIdentifier().equals(event.getDeviceKey())) {
						if (getSelectedSession() == null) {
							return;
						}

						// The session is updated before logging and notifying, so listeners read
						// the new status, code and count.
						getSelectedSession().setStatus(event.getStatus());
						getSelectedSession().setCode(event.getMessage());
						getSelectedSession().setCount(event.getCount());

						// Only statuses 2 and 3 also reach ignoreValue; a status outside 1 to 4
						// matches no case, but listeners are still notified.
						switch (getSelectedSession().getStatus()){
						case 1:
							Logger.logWithContext(ForDigaApplication.getInstance(), TAG, "STATUS_CONNECTED_HOME");
							break;
						case 2:
							Logger.logWithContext(ForDigaApplication.getInstance(), TAG, "STATUS_CONNECTING_INET");
							ForDigaApplication.getInstance().ignoreValue("STATUS_CONNECTING_INET");
							break;
						case 3:
							Logger.logWithContext(ForDigaApplication.getInstance(), TAG, "STATUS_CONNECTED_INET");
							ForDigaApplication.getInstance().ignoreValue("STATUS_CONNECTED_INET");
							break;
						case 4:
							Logger.logWithContext(ForDigaApplication.getInstance(), TAG, "STATUS_DISCONNECT");
							break;
						}
						// Walks a snapshot of the copy-on-write list, so a listener may unregister
						// itself inside the callback.
						for (StatusListener listener: statusListeners) {
							listener.onStatusChanged(getSelectedSession().getStatus(), getSelectedSession().getCode(), getSelectedSession().getCount());
						}
					} else {
						String id = event.getDeviceKey();
						if (getSession(id) == null) {
							return;
						}

						getSession(id).setStatus(event.getStatus());
						getSession(id).setCode(event.getMessage());
						getSession(id).setCount(event.getCount());
						switch (getSession(id).getStatus()){
						case 1:
							Logger.logWithContext(ForDigaApplication.getInstance(), TAG, "STATUS_CONNECTED_HOME_" + id);
							break;
						case 2:
							Logger.logWithContext(ForDigaApplication.getInstance(), TAG, "STATUS_CONNECTING_INET_" + id);
							ForDigaApplication.getInstance().ignoreValue("STATUS_CONNECTING_INET");
							break;
						case 3:
							Logger.logWithContext(ForDigaApplication.getInstance(), TAG, "STATUS_CONNECTED_INET_" + id);
							ForDigaApplication.getInstance().ignoreValue("STATUS_CONNECTED_INET");
							break;
						case 4:
							Logger.logWithContext(ForDigaApplication.getInstance(), TAG, "STATUS_DISCONNECT_" + id);
							break;
						}

						// A plain LinkedList: adding or removing session listeners from inside
						// this callback makes the loop throw.
						for (SessionListener listener: sessionListeners) {
							listener.onSessionChanged(id, getSession(id).getStatus(), getSession(id).getCode(), getSession(id).getCount());
						}
					}
				}
			}
		}
	}

	/**
	 * Listener for status changes of the non-selected devices.
	 */
	public interface SessionListener {
		/**
		 * Receives the session's key, status, code and count.
		 */
		public void onSessionChanged(String key, int status, String code, int count);
	}

	/**
	 * Listener for status changes of the selected device.
	 */
	public interface StatusListener {
		/**
		 * Receives the selected session's status, code and count, in that order.
		 */
		public void onStatusChanged(int state, String code, int count);
	}

	// The same calls under the names that the screens use.
	public void initialize(Context context, DeviceSettings settings) {
		selectDevice(context, settings);
	}

	public void connect(Context context, DeviceSettings settings) {
		selectDevice(context, settings);
	}

	public void start(Context context) {
		registerContext(context);
	}

	public void addListener(int cookie, StatusListener listener) {
		addStatusListener(cookie, listener);
	}

	public void removeListener(StatusListener listener) {
		removeStatusListener(listener);
	}

	/** Resumes the selected device's connection. */
	public void start() {
		resumeSelected();
	}

	/** Pauses the selected device's connection. */
	public void stop() {
		pauseSelected();
	}

	public void resetSelection() {
		refreshSelected();
	}

	/** True while the selected device is connected, at home (1) or over the Internet (3). */
	public boolean isConnected() {
		int status = getSelectedStatus();
		return status == 1 || status == 3;
	}
}
