/*
 * Holds the app-wide state that screens reach through the static getInstance(): session and login
 * strings, the pause, playback and tablet flags, notice entries, shared session fields and a list
 * of change listeners. onCreate sets the instance, seeds a device UUID, fetches the player,
 * download and DLNA singletons, restores the play counter and creates the notification channels,
 * so much of the class assumes it has run. The checks in isPlaybackAllowed, canPlayRemote and
 * canPlayLocalContent combine the paused flag, the playbackAllowed flag and devices from
 * DeviceHistory, with paused checked first. onConfigurationChanged compares font scale, density
 * and the default typeface with a stored baseline and, on a difference, stops playback and cancels
 * downloads, leaving a flag for consumeConfigChanged.
 */
package com.zennolor.app.hebd.ford;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.model.Validity;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class ForDigaApplication extends MultiDexApplication {
	private String sessionToken = null;
	private String country = null;
	private String sessionId = null;
	private String startupUrl = null;
	private String region = null;
    private String deviceModel = null;
	private String cachedToken = null;
	/**
	 * Sentinel registration id that isRegistered treats the same as having no id.
	 */
	private final String defaultId = "-1";

	/**
	 * Entries searched by isNoticeRead and getNoticeValue; onCreate replaces the null with an
	 * empty list and setNotices stores a copy, so later changes to the caller's list do not affect
	 * lookups.
	 */
	private ArrayList<MachineInfo> notices = null;
	private boolean dialogShown = false;

	/**
	 * Set in onCreate; getInstance returns null until then, so the static helpers must not run
	 * earlier.
	 */
	private static ForDigaApplication instance;
	/**
	 * Values stored in mode by setModeOne and setModeTwo; mode stays 0, matching neither, until
	 * one of them is called.
	 */
	public static int MODE_ONE = 1;
	public static int MODE_TWO = 2;
	private int mode;
	private String registrationId;
	/**
	 * When true, isPlaybackAllowed, canPlayRemote and canPlayLocalContent all return false
	 * whatever playbackAllowed holds.
	 */
	private boolean paused = false;
	private boolean notifyEnabled = false;
	private boolean tabletLayout = false;
	private boolean firstRun = false;
	/**
	 * Loaded from AppPreferences.getPlaySuccessCount in onCreate; incrementCounter, setCounter and
	 * resetCounter change only this in-memory copy.
	 */
	private int counter = 0;
	private Validity notice = null;
	private String noticeUpdateDate = null;
	private boolean playbackAllowed = false;
	private String primaryLabel = null;
	
	public String getPrimaryLabel() {
		return primaryLabel;
	}
	private String secondaryLabel = null;
	public String getSecondaryLabel() {
		return secondaryLabel;
	}
	
	private String language = null;
	/**
	 * Guarded by synchronizing on the list itself in addListener, removeListener and
	 * notifyListeners.
	 */
	ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private ActivityTracker settings = null;
	
    public ActivityTracker getSettings() {
		return settings;
	}

	private MediaPlayerManager player = null;
    private DownloadTaskManager downloader = null;
    private DownloadManager downloadController = null;
    private PhotoDownloader downloadQueue = null;
    private DlnaManager dlnaClient = null;

	private String pendingUrl = null;
	private String pendingMessage = null;
	
	private long startTime = 0L;
	
	private int selectedPage;
	
	public void ignoreValue(final String key)
	{
	}
	
	public interface ChangeListener {
		void onChanged();
	}
	
	public static ForDigaApplication getInstance() {
	    return instance;
	}

	/**
	 * Hands one file to the system media scanner with the application context, so it needs
	 * onCreate to have set the instance.
	 */
	public static void scanFile(final String path, final String mimeType, MediaScannerConnection.OnScanCompletedListener scanListener) {
		MediaScannerConnection.scanFile(getInstance().getApplicationContext(), new String[] {path}, new String[] {mimeType}, scanListener);
	}
	
	/**
	 * Each KeyValue gives the path in key and the MIME type in value; a value that is not a String
	 * throws ClassCastException at the cast. The two arrays stay index-aligned, e.g. entry 2's
	 * path and type both land at index 2.
	 */
	public static void scanFiles(final ArrayList<KeyValue> files, MediaScannerConnection.OnScanCompletedListener scanListener) {

		String [] paths = new String[files.size()];
		String [] types = new String[paths.length];

		for (int i = 0; i < files.size(); i++)
		{
			KeyValue kv = files.get(i);
			paths[i] = kv.key;
			types[i] = (String) kv.value;
		}
		
		MediaScannerConnection.scanFile(getInstance().getApplicationContext(), paths, types, scanListener);
	}

	/**
	 * Runs from onCreate and again from onConfigurationChanged, so the override is re-applied
	 * after each configuration change on the releases where it applies.
	 */
	private void applyLocale() {
        // ロケールを日本に強制
		// Nougatは除外
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
	        Configuration config = getResources().getConfiguration();
	        config.locale = Locale.JAPAN;
	        getResources().updateConfiguration(config, null);
		}
	}

    /**
     * Returns the logical density factor of the default display, e.g. 2.0 on a 320 dpi screen.
     */
    public float getDensity() {
        Display dsp = ((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        dsp.getMetrics(metrics);

        return metrics.density;
    }

    /**
     * ディスプレイメトリクスを取得
     */
    public DisplayMetrics getDisplayMetrics() {
        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        return metrics;
    }

	/**
	 * False both when no id has been set and when it equals the "-1" sentinel; any other string,
	 * even an empty one, counts as registered.
	 */
	public boolean isRegistered() {
		if (registrationId == null) return false;
        return !defaultId.equals(registrationId);
    }

    public String getCachedToken() {
		return cachedToken;
    }

    public int getSelectedPage() {
		return selectedPage;
	}

	public String getServiceUrl() {
		return UrlConstants.getServiceUrl();
	}

	/**
	 * Derives key bytes from the stored device UUID: dashes are removed, the rest goes through
	 * AppUtils.hashSha1, and the first 12 characters of that string go to AppUtils.hexToBytes. It
	 * needs the UUID that onCreate saves when none exists, and substring throws if the hash string
	 * is shorter than 12 characters.
	 */
	public byte[] getKeyBytes() {
		String id = AppPreferences.getUuid();
		String devid = id.replaceAll("-", "");
		return AppUtils.hexToBytes(AppUtils.hashSha1(devid).substring(0, 12));
	}

    public boolean supportsJellyBean() {
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

	public boolean isFeatureEnabled() {
		return true;
	}

    /**
     * Installs a fresh java.net CookieManager as the process-wide default, so HttpURLConnection
     * requests share one in-memory cookie store; onCreate calls it once.
     */
    public void setCookieManager() {
        CookieHandler.setDefault(new CookieManager());
    }

    public void pause() {
		paused = true;
	}
	
	public void resume() {
		paused = false;
	}
	
	public boolean isPaused () {
		return paused;
	}
	
	public void setModeOne() {
		mode = MODE_ONE;
	}
	
	public void setModeTwo() {
		mode = MODE_TWO;
	}
	
	public int getMode() {
		return mode;
	}
	
	public void incrementCounter() {
		++counter;
	}

	public void resetCounter() {
		counter = 0;
	}

	public int getCounter() {
		return counter;
	}
	
	/**
	 * Calls each listener on the caller's thread while holding the list lock; a listener that adds
	 * or removes listeners from onChanged makes the for-each iterator throw
	 * ConcurrentModificationException, and other threads calling addListener or removeListener
	 * wait until the loop ends.
	 */
	public void notifyListeners() {
		synchronized (listeners) {
			for (ChangeListener l : listeners)
			{
				l.onChanged();
			}
		}
	}
	
	/**
	 * Reads the preference flag that setAutoPlay writes.
	 */
	public boolean isAutoPlayEnabled() {
		return AppPreferences.isNewInfoExists();
	}
	
	public boolean isTabletLayout() {
		return tabletLayout;
	}
	
	public String getPendingUrl() {
		return pendingUrl;
	}
	
	public boolean isNotifyEnabled() {
		return notifyEnabled;
	}
	
	public String getPendingMessage() {
		return pendingMessage;
	}
	
	public boolean isPlaybackAllowed() {
		// 優先停止条件
		if (paused) return false;
		return playbackAllowed;
	}

    /**
     * ディスプレイメトリクスを取得
     */
    public DisplayMetrics getDisplayMetrics(Activity activity)
    {
    	Display d = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        return metrics;
    }

	public void setSelectedPage(int index) {
		selectedPage = index;
	}
	
	public void addListener(ChangeListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}
	
	public void removeListener(ChangeListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}
	
	public void setNotice(Validity notice, String updateDate) {
		this.notice = notice;
		noticeUpdateDate = updateDate;
	}
	
	public Validity getNotice() {
		return notice;
	}
	
	public String getNoticeUpdateDate() {
		return noticeUpdateDate;
	}
	
    public void setStartupUrl(String startupUrl) {
		this.startupUrl = startupUrl;
	}

    public void setNotices(ArrayList<MachineInfo> n) {
        notices = new ArrayList<MachineInfo>(n);
    }

    public void setDialogShown(boolean dialogShown) {
        this.dialogShown = dialogShown;
    }

    /**
     * Checks in order: not paused, a selected device that is home-paired and DLNA-searchable, and
     * a renderer with the W flag; only then does playbackAllowed decide. Each missing device
     * yields false rather than an exception.
     */
    public boolean canPlayRemote() {
    	if (paused) return false;
    	
    	DeviceSettings selectedDevice = DeviceHistory.getSelectedDevice();
    	if (selectedDevice == null) return false;
    	if (!selectedDevice.isHomePairing()) return false;
    	// AV再生機能利用可能機器か？
    	if (!selectedDevice.isDlnaSearchable()) return false;
    	// レンダラがAV再生に対応しているか？
    	DeviceSettings renderer = DeviceHistory.getRendererDevice();
    	if (renderer == null) return false;
    	if (!renderer.isDlnaFlagW()) return false;
    	return playbackAllowed;
    }

	/**
	 * Same chain as canPlayRemote except that it needs isDlnaSupported on the selected device and
	 * the X flag on the renderer.
	 */
	public boolean canPlayLocalContent() {
		if (paused) return false;

		DeviceSettings selectedDevice = DeviceHistory.getSelectedDevice();
		if (selectedDevice == null) return false;
		if (!selectedDevice.isHomePairing()) return false;
    	// AV再生機能利用可能機器か？
		if (!selectedDevice.isDlnaSupported()) return false;
        // レンダラがAV再生に対応しているか？
        DeviceSettings renderer = DeviceHistory.getRendererDevice();
        if (renderer == null) return false;
        if (!renderer.isDlnaFlagX()) return false;
		return playbackAllowed;
	}
	
    public boolean isFirstRun() {
		return firstRun;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public String getSessionId() {
		return sessionId;
	}


	public String getRegion() {
		return region;
	}

	public String getCountry() {
		return country;
	}

	public String getAppName() {
		return UrlConstants.getDdAppUrl();
	}
	public String getModelName() {
		return UrlConstants.getRvLogUpUrl();
	}
	public String getOsVersion() {
		return UrlConstants.getRvLogUpOsUrl();
	}
	public String getBuildId() {
		return UrlConstants.getDdServerUrl();
	}
	public String getUserAgent() {
		return UrlConstants.getHomeCloudUrl();
	}
	public String getDeviceUuid() {
		return UrlConstants.getNadUrl();
	}

	public String getStartupUrl() {
		return startupUrl;
	}

	public void setCachedToken(String cache) {
		cachedToken = cache;
	}

	public void setSessionToken(String token) {
		sessionToken = token;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setRegistrationId(String regId) {
		registrationId = regId;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setFirstRun(boolean first) {
		firstRun = first;
	}

	public void setPendingUrl(String pendingUrl) {
		this.pendingUrl = pendingUrl;
	}

	public void setPendingMessage(String pendingMessage) {
		this.pendingMessage = pendingMessage;
	}

	public void setPrimaryLabel(String primaryLabel) {
		this.primaryLabel = primaryLabel;
	}

	public void setSecondaryLabel(String secondaryLabel) {
		this.secondaryLabel = secondaryLabel;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

    /**
     * Never returns null: an unknown deviceId, or a device without capability data, gets a fresh
     * ServiceConfig named after the id with all four flags false.
     */
    public ServiceConfig getDeviceDetails(final String deviceId) {
		DeviceSettings device = DeviceHistory.findByDeviceId(deviceId);
		ServiceConfig cap = null;
		if (device != null) {
			cap = device.getDeviceCapability();
		}
		if (cap == null) {
			cap = new ServiceConfig();
			cap.serviceName = deviceId;
			cap.enabled = false;
			cap.active = false;
			cap.recordable = false;
			cap.downloadable = false;
		}
		return cap;
	}

	/**
	 * Returns null for an unknown id; otherwise a home-paired device is named by its DLNA friendly
	 * name and any other by getCname().
	 */
	public String getDisplayName(final String uuid) {

		DeviceSettings device = DeviceHistory.findByDeviceId(uuid);
		String result = null;
		
		if (device == null) return result;
		
		if (device.isHomePairing()) {
			result = device.dlnaDevice.getFriendlyName();
		} else {
			result = device.getCname();
		}
		return result;
	}
	
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    public boolean isPortrait() {
    	// Square and undefined orientations count as not portrait, since only ORIENTATION_PORTRAIT
    	// returns true.
    	switch (getResources().getConfiguration().orientation) {
    		case Configuration.ORIENTATION_PORTRAIT:
    			return true;
    		default:
    			return false;
		}
    }

    /**
     * Stores the EULA version bundled in resources, which isEulaUpdateNeeded later compares
     * against.
     */
    public void saveEulaVersion() {
    	AppPreferences.setEulaVersion(getResources().getInteger(R.integer.eula_version));
    }

    public int getSavedEulaVersion() {
    	return AppPreferences.getEulaVersion();
    }

    /**
     * A saved value of 0 means none was ever stored and always requires the EULA; otherwise only a
     * higher bundled version does, e.g. saved 3 with resource 4 gives true, saved 4 with resource
     * 3 gives false.
     */
    public boolean isEulaUpdateNeeded() {
    	int saved = getSavedEulaVersion();
    	int apk = getResources().getInteger(R.integer.eula_version);

    	if (saved == 0)  return true;
    	return (apk > saved);
    }

    /**
     * Without an encrypted device id it reports no update, and with a saved code of 0 it always
     * reports one; otherwise it compares the installed version code with the saved one.
     */
    public boolean isAppUpdateNeeded() {
    	if (AppPreferences.getEncDeviceId() == null) return false;

    	int saved = AppPreferences.getAppVersionCode();
    	if (saved == 0) return true;
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo = null;
		int versionCode = 0;
		try {
			packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				// Narrowing the long version code to int keeps its low 32 bits, which hold the
				// same versionCode that older releases report.
				versionCode = (int) packageInfo.getLongVersionCode();
			} else {
				versionCode = packageInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
    	return (versionCode > saved);
    }

    public boolean isFirstVersionCheck() {
    	int saved = AppPreferences.getAppVersionCode();
    	return (saved == 0);
    }
    
	/**
	 * Playback method that syncStoredValues enforces below Jelly Bean; the Jelly Bean branch
	 * writes the same literal directly.
	 */
	public String getFixedToken() {
		return "METHOD1";
	}

	/**
	 * Buffer seconds that syncStoredValues writes when the stored default differs.
	 */
	public int getFixedVersion() {
		return 4;
	}
	
	/**
	 * Brings stored playback settings to fixed values. On Jelly Bean and later the default and the
	 * current method are checked and overwritten separately, so a differing current method is
	 * always reset to METHOD1. Below Jelly Bean only the default is checked: when it already
	 * matches, a different current method is left alone; otherwise both are overwritten. Buffer
	 * seconds follow the default-only pattern, e.g. a stored default of 0 or 6 writes 4 to both
	 * values, while a default of 4 leaves the current value as it is.
	 */
	public void syncStoredValues() {
		if (supportsJellyBean()) {
			String defaultPlaybackToken = AppPreferences.getPlaybackMethodDefault();
			String storedToken = AppPreferences.getPlaybackMethod();
			if (defaultPlaybackToken != null && defaultPlaybackToken.equals("METHOD1")) {
				// この条件に一致するなら何もしない
			} else {
				AppPreferences.setPlaybackMethodDefault("METHOD1");
			}
			if (storedToken != null && storedToken.equals("METHOD1")) {
				// これは何もしない
			} else {
				AppPreferences.setPlaybackMethod("METHOD1");
			}
		} else {
			String def = AppPreferences.getPlaybackMethodDefault();
			String desired = getFixedToken();
			if (def != null && def.equals(desired)) {
				// この条件に一致するなら何もしない
			} else {
				AppPreferences.setPlaybackMethod(desired);
				AppPreferences.setPlaybackMethodDefault(desired);
			}
		}
		
		// バッファ秒
		int defSec = AppPreferences.getBufferSecDefault();
		int desired = getFixedVersion();
		if (defSec != 0 && defSec == desired) {
			// この条件に一致するなら何もしない
		} else {
			AppPreferences.setBufferSec(desired);
			AppPreferences.setBufferSecDefault(desired);
		}
	}

	// ///////////////////////////////////////////////////
	// 構成変更の検出用
	// ///////////////////////////////////////////////////
	private float fontScale = 0;
	/**
	 * Baseline that onConfigurationChanged compares against; onCreate seeds it from the starting
	 * configuration so the first callback does not see a change just because the values began at
	 * 0.
	 */
	private int densityDpi = 0;
	private String typefaceName = Typeface.DEFAULT.toString();
	/**
	 * Set when a compared value changed and cleared only by consumeConfigChanged.
	 */
	private boolean configChanged = false;

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	applyLocale();
    	
    	// Only font scale, density and the default typeface trigger the teardown; other changes
    	// pass through, yet the baseline below is refreshed either way. The steps stop the local
    	// player, the controller and the renderer session before disabling playback, then cancel
    	// the video, photo and preload downloads. The player and download fields come from
    	// onCreate, which Android runs before this callback.
    	if (fontScale != newConfig.fontScale || densityDpi != newConfig.densityDpi || !typefaceName.equals(Typeface.DEFAULT.toString())) {
    		configChanged = true;
    		
    		// (1) プレイヤー
    		if (player.isActive()) {
    			player.finishPlayer();
    		}
    		// (2-1) コントローラ
    		PlaybackController control = PlaybackController.getInstance();
    		if (control.isActive()) {
    			control.stop();
    		}
    		// (2-2) セッション
    		RendererManager manager = RendererManager.getInstance();
    		manager.endSession();
    		// (3) 再生を無効化
    		manager.disablePlayback();
    		// (4) 動画ダウンロード
    		if (downloader.isDownloadInProgress()) {
    			downloader.cancelAll(true);
    		}
    		// (5) 写真ダウンロード
    		if (downloadController.isStarted()) {
    			downloadController.cancelAll();
    		}
    		// (6) 写真プリロード
    		if (downloadQueue.isDownloading()) {
    			downloadQueue.cancelAll();
    		}
    	}
		fontScale = newConfig.fontScale;
		densityDpi = newConfig.densityDpi;
		typefaceName = Typeface.DEFAULT.toString();
    }

    /**
     * Returns true at most once per detected change: the flag is read and cleared while holding
     * this object's lock, so a second call returns false until onConfigurationChanged sets it
     * again.
     */
    public synchronized boolean consumeConfigChanged() {

    	boolean changed = configChanged;
    	configChanged = false;

    	return changed;
    }

    @Override
    public void onCreate() {

    	super.onCreate();

    	// Set first so getInstance works for everything this method and later code calls,
    	// including ScrubSeekBar resolving its colours through it.
    	instance = this;

    	// A UUID is generated only when none is stored, so an existing one is kept and getKeyBytes
    	// keeps deriving from it.
    	if (AppPreferences.getUuid() == null) {
    		AppPreferences.setUuid(UUID.randomUUID().toString());
    	}
    	
    	// These singletons are held in fields that onConfigurationChanged, onTerminate and the
    	// getters use without null checks.
    	settings = ActivityTracker.getInstance();
    	player = MediaPlayerManager.getInstance();
    	downloader = DownloadTaskManager.getInstance();
    	downloadController = DownloadManager.getInstance();
    	downloadQueue = PhotoDownloader.getInstance();
    	dlnaClient = DlnaManager.getInstance();

    	// Later changes through the counter methods are not written back to the stored play count
    	// here.
    	counter = AppPreferences.getPlaySuccessCount();
    	
    	startTime = System.currentTimeMillis();
    	
    	applyLocale();
    	setCookieManager();
    	
    	// Starts empty so isNoticeRead can iterate before setNotices is called.
    	notices = new ArrayList<MachineInfo>();
    	
    	deviceModel = AppPreferences.getOneTimeKey();
    	// The Katana seed key that the profile made, sent by every cloud request.
    	cachedToken = AppPreferences.getKtnSeedKey();
    	
    	// dlnaClient is initialised here and torn down with terminateDmp in onTerminate.
    	dlnaClient.initDmp(0);
    	
    	// Notification channels exist only from Android O. Each is created only when absent, so a
    	// channel already made, with any user changes to it, is left as it is. The two push
    	// channels show badges, the media and download channels use minimum importance without
    	// badge or vibration, and all four hide their content on a secure lock screen.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("FORD_PUSH_CHANNEL") == null) {
        		NotificationChannel channel = new NotificationChannel(
                        "FORD_PUSH_CHANNEL",
                        getString(R.string.notification_push),
                        NotificationManager.IMPORTANCE_DEFAULT);
        		channel.setShowBadge(true);
        		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        		manager.createNotificationChannel(channel);
        	}
            if (manager.getNotificationChannel("FORD_PLAY_CHANNEL") == null) {
        		NotificationChannel channel = new NotificationChannel(
                        "FORD_PLAY_CHANNEL",
                        getString(R.string.notification_media),
                        NotificationManager.IMPORTANCE_MIN);
        		channel.setShowBadge(false);
        		channel.enableVibration(false);
        		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        		manager.createNotificationChannel(channel);
        	}
            if (manager.getNotificationChannel("FORD_DOWNLOAD_CHANNEL") == null) {
        		NotificationChannel channel = new NotificationChannel(
                        "FORD_DOWNLOAD_CHANNEL",
                        getString(R.string.notification_download),
                        NotificationManager.IMPORTANCE_MIN);
        		channel.setShowBadge(false);
        		channel.enableVibration(false);
        		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        		manager.createNotificationChannel(channel);
        	}
            if (manager.getNotificationChannel("FORD_PHOTO_PUSH_CHANNEL_ID") == null) {
        		NotificationChannel channel = new NotificationChannel(
                        "FORD_PHOTO_PUSH_CHANNEL_ID",
                        getString(R.string.notification_photo_push),
                        NotificationManager.IMPORTANCE_HIGH);
        		channel.setShowBadge(true);
        		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        		manager.createNotificationChannel(channel);
        	}
    	}

		// Sets the theme on the application context and records the baseline configuration that
		// onConfigurationChanged compares with.
		getApplicationContext().setTheme(R.style.AppTheme);
		Configuration newConfig = getResources().getConfiguration();
		fontScale = newConfig.fontScale;
		densityDpi = newConfig.densityDpi;
		typefaceName = Typeface.DEFAULT.toString();
    }

    @Override
    public void onTerminate() {
    	super.onTerminate();
    	dlnaClient.terminateDmp();
    }

    /**
     * Besides storing the flag it always tells RendererManager to disable playback, whether the
     * flag becomes true or false; setPlaybackAllowedRaw stores it without that call.
     */
    public void setPlaybackAllowed(boolean playbackAllowed) {
    	this.playbackAllowed = playbackAllowed;
    	RendererManager.getInstance().disablePlayback();
	}
	
	public void setPlaybackAllowedRaw(boolean playbackAllowed) {
    	this.playbackAllowed = playbackAllowed;
	}

	public void setNotifyEnabled(boolean notifyEnabled) {
		this.notifyEnabled = notifyEnabled;
	}

	/**
	 * Listeners hear only about a real change; setting the same value again notifies nobody.
	 */
	public void setTabletLayout(boolean tabletLayout) {
		boolean oldValue = this.tabletLayout;
		this.tabletLayout = tabletLayout;
		if (this.tabletLayout != oldValue) {
			notifyListeners();
		}
	}

	/**
	 * Compares against the stored flag before writing it, so listeners fire only when the
	 * preference actually flips.
	 */
	public void setAutoPlay(boolean autoPlay) {
		boolean saved = AppPreferences.isNewInfoExists();
		AppPreferences.setNewInfoExists(autoPlay);
		
		if (autoPlay != saved) {
			notifyListeners();
		}
	}

	public MediaPlayerManager getPlayer() {
		return player;
	}

	public DownloadTaskManager getDownloader() {
		return downloader;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	/**
	 * Entries whose hidden field is "1" are skipped; a visible entry whose key equals topic and
	 * whose value is "1" counts as read. It relies on notices being non-null, which onCreate and
	 * setNotices ensure.
	 */
	public boolean isNoticeRead(String topic) {

		for (int i = 0; i < notices.size(); i++) {
			if ("1".equals(notices.get(i).hidden)) continue;
			if (notices.get(i).key.equals(topic) &&
				   notices.get(i).value.equals("1")) return true;
		}

		return false;
	}

    public void setLanguage(String language) {
    	this.language = language;
    }

    /**
     * Returns the value of the first visible entry with the given key, or null when none matches;
     * a hidden duplicate does not shadow a later visible one.
     */
    public String getNoticeValue(String key) {
    	if (notices == null) return null;
        for (int i = 0; i < notices.size(); i++) {
        	if ("1".equals(notices.get(i).hidden)) continue;
            if (notices.get(i).key.equals(key)) return notices.get(i).value;
        }
		return null;
    }

	// State of the session that the screens share, and the names they use for it.

	private boolean castMode = false;
	private boolean connected = false;
	private String albumId = null;
	private String nickname = null;
	private String deviceIpAddress = null;

	public void addChangeListener(ChangeListener l) {
		addListener(l);
	}

	public void removeChangeListener(ChangeListener l) {
		removeListener(l);
	}

	/** The name shown for an account's device, as getDisplayName. */
	public String getAccountLabel(String id) {
		return getDisplayName(id);
	}

	/** The keyword list's lastupdate, kept by FavoriteWordRegistrationFragment as the pending message. */
	public String getRegionCode() {
		return getPendingMessage();
	}

	/** The one-time key that the login gave (kept under deviceModel), null when logged out. */
	public String getLoginSession() {
		return getDeviceModel();
	}

	/** True while the selected recorder is reached through a remote pairing. */
	public boolean isRemoteMode() {
		// Unlike the playback checks, this ignores paused and playbackAllowed and only needs a
		// selected device that reports isRemoteDevice.
		DeviceSettings device = DeviceHistory.getSelectedDevice();
		return device != null && device.isRemoteDevice();
	}

	/** True while playback is not allowed, so only downloaded content can be used. */
	public boolean isLimitedMode() {
		// Because isPlaybackAllowed is false while paused, pause() alone also puts the app in
		// limited mode.
		return !isPlaybackAllowed();
	}

	/**
	 * Follows isLimitedMode exactly, so the skip applies whenever playback is disallowed or
	 * paused.
	 */
	public boolean isQualityCheckSkipped() {
		return isLimitedMode();
	}

	public boolean isLocalPlayEnabled() {
		return canPlayLocalContent();
	}

	/** True while cast mode is on with a TV renderer chosen to play on. */
	public boolean isRendererConnected() {
		// Computed from isPlaybackAllowed and the presence of a renderer device in DeviceHistory;
		// castMode is not read here.
		return isPlaybackAllowed() && DeviceHistory.getRendererDevice() != null;
	}

	/** True while this phone itself is the renderer. */
	public boolean isSmaphoRenderer() {
		// The exact negation, so it is also true while paused, even if a renderer is recorded.
		return !isRendererConnected();
	}

	public boolean isCastMode() {
		return castMode;
	}

	/**
	 * Notifies listeners on every call, even when the value does not change, unlike
	 * setTabletLayout.
	 */
	public void setCastMode(boolean castMode) {
		this.castMode = castMode;
		notifyListeners();
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getDeviceIpAddress() {
		return deviceIpAddress;
	}

	public void setDeviceIpAddress(String address) {
		this.deviceIpAddress = address;
	}

	/** The IPv4 address of this phone on the local network, null when it has none. */
	public String getLocalAddress() {
		// Any exception, including the NullPointerException from Collections.list when
		// getNetworkInterfaces returns null, ends the search with null.
		try {
			// Walks interfaces and their addresses in the order the system reports them and
			// returns the first non-loopback IPv4 address, without checking whether the interface
			// is up; IPv6 addresses are skipped.
			for (java.net.NetworkInterface nif : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
				for (java.net.InetAddress address : java.util.Collections.list(nif.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof java.net.Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// no network interface
		}
		return null;
	}

	/** After an app update the play counter and the stored playback defaults start again. */
	public void onAppUpdated() {
		// resetCounter clears only the in-memory count; the play count that onCreate loads is not
		// touched here.
		resetCounter();
		syncStoredValues();
	}

	public void resetUpdateState() {
		onAppUpdated();
	}
}
