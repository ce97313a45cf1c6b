package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;

import com.zennolor.app.hebd.ford.HdmiMonitor;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.util.LinkedList;

/**
 * Singleton class managing digital out detection on device's interface. 
 */
public class DigitalOutDetectionManager {
	private static final String TAG = "k";

	/**
	 * Created eagerly when the class loads, which also creates the HDMI monitor at that point.
	 */
	private static DigitalOutDetectionManager instance = new DigitalOutDetectionManager();
	
	private LinkedList<Context> contexts = null; 
	private LinkedList<DigitalOutListener> listeners = null;
	private boolean detecting = false;
	private boolean lastDigitalOutState = false;
	private HdmiMonitor detector = null;
	
	/**
	 * Class constructor
	 */
	public DigitalOutDetectionManager() {
		listeners = new LinkedList<>();
		contexts = new LinkedList<>();
		detector = HdmiMonitor.getInstance();
		// detectionListener is a field initializer, so it is already set when the constructor body
		// runs.
		detector.setListener(detectionListener);
		detector.createMonitor();
	}
	
	/**
	 * Get reference to the instance of this class.
	 * 
	 * @return Singleton instance of the object.
	 */
	public static DigitalOutDetectionManager getInstance() {
		return instance;
	}
	
	/**
	 * Provide context to the object for detection purposes. 
	 * Detection won't start unless any context is kept.
	 * 
	 * @param context Context to register
	 */
	public void registerContext(Context context) {
		if (context == null) {
			return;
		}	
		// Each context counts once, so one unregister undoes one register.
		if (contexts.contains(context)) {
			return;
		}
		
		contexts.add(context);
		
		// Only the first registered context starts monitoring.
		if (!detecting) {
			Logger.log(TAG, "setDigitalOutDetection");
			detector.startMonitoring();
			detecting = true;
		}
	}
	
	/**
	 * Add listener that will be notified about digital out state changes. 
	 * 
	 * @param listener Listener to add
	 */
	public void addListener(DigitalOutListener listener) {
		if (listeners == null) {
			return;
		}

		if (listener == null) {
			return;
		}
		
		if (listeners.contains(listener)) {
			return;
		}

		listeners.add(listener);

		// New listeners get the stored state at once instead of waiting for the next change.
		listener.onDigitalOutChanged(lastDigitalOutState);
	}
	
	/**
	 * Remove context from list. When no contexts remained, will stop 
	 * detection
	 * 
	 * @param context Context to remove
	 */
	public void unregisterContext(Context context) {
		if (context == null) {
			return;
		}

		if (!contexts.contains(context)) {
			return;
		}
		
		contexts.remove(context);
		// Monitoring stops only when the last context is removed.
		if (contexts.size() == 0) {
			Logger.log(TAG, "unsetDigitalOutDetection");
			detector.stopMonitoring();
			detecting = false;
			lastDigitalOutState = false;
		}
	}

	/**
	 * Remove listener from list
	 * 
	 * @param listener Listener to remove
	 */
	public void removeListener(DigitalOutListener listener) {
		listeners.remove(listener);
	}

	private HdmiMonitor.HdmiListener detectionListener = new HdmiMonitor.HdmiListener() {
		@Override
		public void onHdmiStateChanged(boolean plugged) {
			// Listeners must not add or remove listeners inside the callback; the LinkedList
			// iterator would throw ConcurrentModificationException.
			lastDigitalOutState = plugged;
			for (DigitalOutListener listener : listeners) {
				listener.onDigitalOutChanged(plugged);
			}
		}
	};
	
	/**
	 * Listener that can be set in {@link DigitalOutDetectionManager} to 
	 * obtain information about changes to device's digital out status. 
	 */
	public interface DigitalOutListener {
		/**
		 * Called when digital out has changed. 
		 * 
		 * @param isEnabled true if digital output has been detected
		 */
		void onDigitalOutChanged(boolean isEnabled);
	}

}
