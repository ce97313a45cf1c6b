/*
 * Stores per-recorder app settings (export quality, reservation disk and recording mode, dubbing
 * options, HDD push settings), each device in its own SharedPreferences file keyed by a device id.
 * Each getter and setter opens that file through prefsFor and reads or commits one key, so an
 * instance holds only fixed key names and defaults, and getInstance can hand out a fresh one per
 * call. Unstored integers read back as noValue (-1), except reservation export quality, which
 * reads as unsetValue (-2), and the HDD push hour, which reads as 0.
 */
package com.zennolor.ap.hebd.ford.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;

public final class DevicePrefs {
    /**
     * Creates instances; its constructor is private, so instances come from here or from
     * getInstance.
     */
    public static final DevicePrefsFactory factory = new DevicePrefsFactory();

    private final String prefsNamePrefix;

    private final String exportQualityKey;

    private final String reserveDiskKey;

    private final String reserveRecModeKey;

    private final String reserveRecMode4kKey;

    private final String reserveExportQualityKey;

    private final String dubbingDiskTypeKey;

    private final String dubbingExportQualityKey;

    private final String hddPushRecModeKey;

    private final String hddPushHourKey;

    /**
     * Default returned for unstored integer settings.
     */
    public final int noValue;

    /**
     * Default for reservation export quality only, letting callers tell it apart from the -1 used
     * for the other settings.
     */
    public final int unsetValue;

    private final int slotCount;

    public DevicePrefs() {
        this.prefsNamePrefix = "DeviceAppPrefs";
        this.exportQualityKey = "EXPORT_QUALITY";
        this.reserveDiskKey = "RESERVE_DISK";
        this.reserveRecModeKey = "RESERVE_REC_MODE";
        this.reserveRecMode4kKey = "RESERVE_REC_MODE_4K";
        this.reserveExportQualityKey = "RESERVE_EXPORT_QUALITY";
        this.dubbingDiskTypeKey = "DUBBING_DISK_TYPE";
        this.dubbingExportQualityKey = "DUBBING_EXPORT_QUALITY";
        this.hddPushRecModeKey = "HDD_PUSH_SETTING_RECMODE";
        this.hddPushHourKey = "HDD_PUSH_SETTING_HOUR";
        this.noValue = -1;
        this.unsetValue = -2;
        this.slotCount = 4;
    }

    /**
     * Returns a new instance on each call; since all data lives in the preferences files,
     * instances are interchangeable.
     */
    public static final DevicePrefs getInstance() {
        return factory.create();
    }

    // Each device has its own preferences file named "<prefix>_<deviceId16>".
    private final SharedPreferences prefsFor(String deviceId16) {
        String prefsName = this.prefsNamePrefix + '_' + deviceId16;
        SharedPreferences sharedPreferences = ForDigaApplication.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    public final String getReserveDisk(String deviceId16) {
        return prefsFor(deviceId16).getString(this.reserveDiskKey,  null);
    }

    public final void setExportQuality(String deviceId16, int quality) {
        prefsFor(deviceId16).edit().putInt(this.exportQualityKey, quality).commit();
    }

    public final void setHddPushRecMode(String deviceId16, String recMode) {
        prefsFor(deviceId16).edit().putString(this.hddPushRecModeKey, recMode).commit();
    }

    /**
     * Writes disk and export quality in one commit, then the recording mode in a second commit
     * under either the 4K key or the regular key, so a 4K mode and a regular mode are kept side by
     * side per device.
     */
    public final void saveReservation(String deviceId16, String disk, String recMode, boolean is4K, int reserveExportQuality) {
        SharedPreferences prefs = prefsFor(deviceId16);
        prefs.edit().putString(this.reserveDiskKey, disk).putInt(this.reserveExportQualityKey, reserveExportQuality).commit();
        (is4K ? prefs.edit().putString(this.reserveRecMode4kKey, recMode) : prefs.edit().putString(this.reserveRecModeKey, recMode)).commit();
    }

    /**
     * Reads only the non-4K mode; getReserveRecMode4k reads the other one.
     */
    public final String getReserveRecMode(String deviceId16) {
        return prefsFor(deviceId16).getString(this.reserveRecModeKey,  null);
    }

    public final void setDubbingDiskType(String deviceId16, int type) {
        prefsFor(deviceId16).edit().putInt(this.dubbingDiskTypeKey, type).commit();
    }

    public final String getReserveRecMode4k(String deviceId16) {
        return prefsFor(deviceId16).getString(this.reserveRecMode4kKey,  null);
    }

    public final void setDubbingExportQuality(String deviceId16, int quality) {
        prefsFor(deviceId16).edit().putInt(this.dubbingExportQualityKey, quality).commit();
    }

    /**
     * Returns -2 when no reservation has been saved for this device.
     */
    public final int getReserveExportQuality(String deviceId16) {
        return prefsFor(deviceId16).getInt(this.reserveExportQualityKey, this.unsetValue);
    }

    public final void setHddPushHour(String deviceId16, int hour) {
        prefsFor(deviceId16).edit().putInt(this.hddPushHourKey, hour).commit();
    }

    public final int getExportQuality(String deviceId16) {
        return prefsFor(deviceId16).getInt(this.exportQualityKey, this.noValue);
    }

    public final int getDubbingExportQuality(String deviceId16) {
        return prefsFor(deviceId16).getInt(this.dubbingExportQualityKey, this.noValue);
    }

    public final int getDubbingDiskType(String deviceId16) {
        return prefsFor(deviceId16).getInt(this.dubbingDiskTypeKey, this.noValue);
    }

    public final int getUnsetValue(String deviceId16) {
        prefsFor(deviceId16);
        return this.noValue;
    }

    public final String getHddPushRecMode(String deviceId16) {
        // The default used when no mode is stored comes from a string resource.
        String defaultValue = ForDigaApplication.getInstance().getResources().getString(R.string.dr);
        return prefsFor(deviceId16).getString(this.hddPushRecModeKey, defaultValue);
    }

    /**
     * The hour defaults to 0 when none is stored.
     */
    public final int getHddPushHour(String deviceId16) {
        return prefsFor(deviceId16).getInt(this.hddPushHourKey, 0);
    }

    public static final class DevicePrefsFactory {
        private DevicePrefsFactory() {
        }

        public final DevicePrefs create() {
            return new DevicePrefs();
        }
    }
}
