/*
 * Keeps a history of paired recorders in SharedPreferences: each DeviceSettings lives in its own
 * numbered slot file "DeviceHistory_<n>", and the "HISTORY_ORDER" key in the shared
 * "DeviceHistory" file lists the used slot numbers, comma-terminated, in the order they were
 * filled. Saving goes through attachHistorySlot, which reuses a matching slot or claims one from
 * findFreeSlot, while each lookup rebuilds the list with loadHistory and scans it. The same
 * "DeviceHistory" file also holds the selected device id, the renderer device id and a wrapping
 * device counter; watch-later data sits in a per-device file.
 */
package com.zennolor.ap.hebd.ford.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.ap.hebd.ford.ui.utility.ObjectCopier;

import java.util.ArrayList;
import java.util.Collections;

public class DeviceHistory {
    /**
     * Log tag used by saveHistoryOrder.
     */
    private static final String TAG;

    /**
     * Handle on the "DeviceHistory" file, reassigned by attachHistorySlot, removeFromHistory and
     * loadHistory; saveHistoryOrder writes through it and does nothing while it is still null, so
     * one of those must run first.
     */
    private static SharedPreferences historyPrefs;

    static {
        TAG = "d";
    }

    /**
     * Scans the history in order and returns the first hit: entries with a recorder device id
     * match on it, and entries without one match on their remote device id only when their pairing
     * type is "1". Returns null when no history is stored or nothing matches.
     */
    public static DeviceSettings findByDeviceId(String deviceId) {
        ArrayList<DeviceSettings> historyList = getHistoryList();
        if (historyList != null) {
            for (int i = 0; i < historyList.size(); i++) {
                if (historyList.get(i).dlnaDevice.getDeviceId() != null) {
                    if (historyList.get(i).dlnaDevice.getDeviceId().equals(deviceId)) {
                        return historyList.get(i);
                    }
                } else if (historyList.get(i).getPairingType().equals("1")) {
                    if (historyList.get(i).getRemoteDeviceId() != null) {
                        if (historyList.get(i).getRemoteDeviceId().equals(deviceId)) {
                            return historyList.get(i);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the id written by saveSelectedDeviceId; null when nothing is selected or after
     * clearSelectedDeviceId.
     */
    private static String readSelectedDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DeviceHistory", Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getString("SELECTED_DEVICE_MHCE_DEVICE_ID",  null);
        }
        return null;
    }

    // Saves the device into the slot that already holds it, or else into the first free slot.
    private static void attachHistorySlot(Context context, DeviceSettings settings) {
        // Only slots 0 to 14 are opened here, the same 15-slot range findFreeSlot hands out.
        ArrayList<SharedPreferences> list = new ArrayList();
        historyPrefs = context.getSharedPreferences("DeviceHistory", Context.MODE_PRIVATE);
        for (int i = 0; i < 15; i++) {
            list.add(context.getSharedPreferences("DeviceHistory_" + i, Context.MODE_PRIVATE));
        }
        int existingIndex = -1;
        // For pairing type "0" the test depends on what each stored slot holds: a type-"0" slot
        // matches on UUID, a slot with pairing status "1" matches its remote device id against
        // this device's identifier, and any other slot matches on match id. The first matching
        // slot wins.
        if (settings.getPairingType().equals("0")) {
            for (int i = 0; i < list.size(); i++) {
                if ("0".equals(list.get(i).getString("KEY_PAIRING_TYPE", ""))) {
                    if (list.get(i).getString("KEY_UUID", "").equals(settings.dlnaDevice.getUuid())) {
                        existingIndex = i;
                        break;
                    }
                } else if ("1".equals(list.get(i).getString("KEY_PAIRING_STATUS", ""))) {
                    String remoteDeviceId = list.get(i).getString("KEY_REMOTE_DEVICEID", "");
                    if (remoteDeviceId != null) {
                        if (settings.getDeviceIdentifier().equals(remoteDeviceId)) {
                            existingIndex = i;
                            break;
                        }
                    }
                } else {
                    String matchId = list.get(i).getString("KEY_MATCHID", "");
                    if (matchId != null) {
                        if (matchId.equals(settings.getMatchId())) {
                            existingIndex = i;
                            break;
                        }
                    }
                }
            }
        } else {
            // For other pairing types a slot matches when either its match id or its passcode
            // equals this device's.
            for (int i = 0; i < list.size(); i++) {
                String matchId = list.get(i).getString("KEY_MATCHID", "");
                if (matchId == null || !matchId.equals(settings.getMatchId())) {
                    String passcode = list.get(i).getString("KEY_PASSCODE", "");
                    if (passcode == null || !passcode.equals(settings.getPasscode())) {
                        continue;
                    }
                }
                existingIndex = i;
                break;
            }
        }
        // An existing slot is overwritten in place and HISTORY_ORDER is left alone, so the entry
        // keeps its position in the list.
        if (existingIndex >= 0) {
            settings.saveToPreferences(list.get(existingIndex));
            return;
        }
        // New device: take the lowest free slot and append it to the order, e.g. order "0,2," gets
        // slot 1 and becomes "0,2,1,". When findFreeSlot returns -1 nothing is saved.
        int insertIndex = findFreeSlot(historyPrefs.getString("HISTORY_ORDER", null));
        if (insertIndex >= 0) {
            settings.saveToPreferences(list.get(insertIndex));
            StringBuilder historyOrder = new StringBuilder(historyPrefs.getString("HISTORY_ORDER", ""));
            historyOrder.append(insertIndex).append(",");
            saveHistoryOrder(new String(historyOrder));
        }
    }

    private static void saveSelectedDeviceId(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences("DeviceHistory", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        prefs.edit().putString("SELECTED_DEVICE_MHCE_DEVICE_ID", id).commit();
    }

    /**
     * Records the device, then marks it selected, storing the recorder device id when present and
     * the remote device id otherwise. The last footer function is set only while it is -1, as
     * clearSelectedDeviceId leaves it: 0 for a device with a recorder id, 3 otherwise, so an
     * earlier value is kept.
     */
    public static void selectDevice(DeviceSettings settings) {
        saveToHistory(settings);
        int lastFooterFunction = AppPreferences.getLastFooterFunction();
        if (settings.dlnaDevice.getDeviceId() != null) {
            saveSelectedDeviceId(ForDigaApplication.getInstance(), settings.dlnaDevice.getDeviceId());
            if (lastFooterFunction != -1) {
                return;
            }
            AppPreferences.setLastFooterFunction(0);
            return;
        }
        saveSelectedDeviceId(ForDigaApplication.getInstance(), settings.getRemoteDeviceId());
        if (lastFooterFunction != -1) {
            return;
        }
        AppPreferences.setLastFooterFunction(3);
    }

    /**
     * Watch-later data goes into a file of its own per device, "WATCH_LATER_LIST_<deviceId>"; a
     * null id writes nothing.
     */
    public static void saveWatchLaterList(String deviceId, String data) {
        if (deviceId == null) {
            return;
        }
        ForDigaApplication.getInstance().getSharedPreferences("WATCH_LATER_LIST_" + deviceId, Context.MODE_PRIVATE).edit().putString("WATCH_LATER_LIST", data).commit();
    }

    /** True when a renderer (a recorder that plays on the TV) is chosen. */
    public static boolean isRendererSelected() {
        return getRendererDevice() != null;
    }

    /** The paired entry with the given remote (cloud) id, or null. */
    public static DeviceSettings findByRemoteId(String remoteId) {
        ArrayList<DeviceSettings> list = getHistoryList();
        // The loop condition also covers a null id or a null history, so either returns null.
        for (int i = 0; remoteId != null && list != null && i < list.size(); i++) {
            if (remoteId.equals(list.get(i).getRemoteId())) {
                return list.get(i);
            }
        }
        return null;
    }

    /** The entry whose recorder has the given UPnP UDN, or null. */
    public static DeviceSettings findByUdn(String udn) {
        ArrayList<DeviceSettings> list = getHistoryList();
        for (int i = 0; udn != null && list != null && i < list.size(); i++) {
            if (list.get(i).dlnaDevice != null && udn.equals(list.get(i).dlnaDevice.getUdn())) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * True only when a selected id and a renderer id are both stored and equal.
     */
    public static boolean isSelectedMatchingRenderer() {
        String deviceId = readSelectedDeviceId(ForDigaApplication.getInstance());
        String compareId = readRendererDeviceId(ForDigaApplication.getInstance());
        return deviceId != null && compareId != null && deviceId.equals(compareId);
    }

    /**
     * Resolves the stored selected id against the history: home-paired entries compare their
     * recorder device id and pairing-pending entries their remote device id; entries in neither
     * state are never returned.
     */
    public static DeviceSettings getSelectedDevice() {
        ArrayList<DeviceSettings> historyList;
        String deviceId = readSelectedDeviceId(ForDigaApplication.getInstance());
        if (deviceId == null) {
            return null;
        }
        historyList = getHistoryList();
        for (int i = 0; i < historyList.size(); i++) {
            if (((DeviceSettings) historyList.get(i)).isHomePairing()) {
                if (((DeviceSettings) historyList.get(i)).dlnaDevice.getDeviceId().equals(deviceId)) {
                    return historyList.get(i);
                }
            } else if (((DeviceSettings) historyList.get(i)).isPairingPending()) {
                if (((DeviceSettings) historyList.get(i)).getRemoteDeviceId().equals(deviceId)) {
                    return historyList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Returns the first entry whose non-null match id equals the argument; a null argument matches
     * nothing.
     */
    public static DeviceSettings findByMatchId(String matchId) {
        ArrayList<DeviceSettings> historyList = getHistoryList();
        if (historyList != null) {
            for (int i = 0; i < historyList.size(); i++) {
                if (historyList.get(i).getMatchId() != null) {
                    if (historyList.get(i).getMatchId().equals(matchId)) {
                        return historyList.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Besides dropping the selection, resets the last footer function to -1 so the next
     * selectDevice sets a default again.
     */
    private static void clearSelectedDeviceId(Context context) {
        context.getSharedPreferences("DeviceHistory", Context.MODE_PRIVATE).edit().remove("SELECTED_DEVICE_MHCE_DEVICE_ID").commit();
        AppPreferences.setLastFooterFunction(-1);
    }

    /**
     * Looks for the slot to delete among 50 slot files: a home-paired device by UUID, otherwise
     * the first slot with pairing type "1" whose passcode matches.
     */
    private static void removeFromHistory(Context context, DeviceSettings settings) {
        ArrayList<SharedPreferences> list = new ArrayList();
        historyPrefs = context.getSharedPreferences("DeviceHistory", Context.MODE_PRIVATE);
        for (int i = 0; i < 50; i++) {
            list.add(context.getSharedPreferences("DeviceHistory_" + i, Context.MODE_PRIVATE));
        }
        int targetIndex = -1;
        for (int i = 0; i < list.size(); i++) {
            if (settings.isHomePairing()){
                if (list.get(i).getString("KEY_UUID", "").equals(settings.dlnaDevice.getUuid())){
                    targetIndex = i;
                    break;
                }
            }else if (list.get(i).getString("KEY_PAIRING_TYPE", "").equals("1")){
                if (list.get(i).getString("KEY_PASSCODE", "").equals(settings.getPasscode())){
                    targetIndex = i;
                    break;
                }
            }
        }
        // With no stored order nothing is rewritten and no slot is cleared.
        String historyOrder = historyPrefs.getString("HISTORY_ORDER", null);
        if (historyOrder == null) {
            return;
        }
        String[] splitOrder = historyOrder.split(",");
        if (splitOrder == null) {
            return;
        }
        StringBuilder newOrder = new StringBuilder();
        String targetString;
        try {
            targetString = String.valueOf(targetIndex);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        // Rebuilds the order without the target index, keeping the rest in sequence, e.g. "0,3,5,"
        // with target 3 becomes "0,5,". With no target (-1) the order is rewritten with the same
        // entries.
        for(String order : splitOrder){
            if (!targetString.equals(order)) {
                newOrder.append(order).append(",");
            }
        }
        saveHistoryOrder(new String(newOrder));
        // The slot is cleared only after the order no longer lists it.
        if (targetIndex == -1) {
            return;
        }
        settings.clearPreferences(list.get(targetIndex));
    }

    private static void saveRendererDeviceId(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences("DeviceHistory", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        prefs.edit().putString("RENDERER_DEVICE_MHC_DEVICE_ID", id).commit();
    }

    /**
     * Records the device and stores its recorder device id as the renderer, the id that
     * getRendererDevice and isSelectedMatchingRenderer read back.
     */
    public static void selectRenderer(DeviceSettings settings) {
        saveToHistory(settings);
        saveRendererDeviceId(ForDigaApplication.getInstance(), settings.dlnaDevice.getDeviceId());
    }

    private static String readRendererDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DeviceHistory", Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getString("RENDERER_DEVICE_MHC_DEVICE_ID",  null);
        }
        return null;
    }

    /**
     * Reads what saveWatchLaterList stored for this id; null when the id is null or nothing is
     * stored.
     */
    public static String getWatchLaterList(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        SharedPreferences prefs = ForDigaApplication.getInstance().getSharedPreferences("WATCH_LATER_LIST_" + deviceId, Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getString("WATCH_LATER_LIST",  null);
        }
        return null;
    }

    public static void clearSelectedDevice() {
        clearSelectedDeviceId(ForDigaApplication.getInstance());
    }

    public static void recordDevice(DeviceSettings settings) {
        saveToHistory(settings);
    }

    public static void clearRendererDevice() {
        clearRendererDeviceId(ForDigaApplication.getInstance());
    }

    private static void clearRendererDeviceId(Context context) {
        context.getSharedPreferences("DeviceHistory", Context.MODE_PRIVATE).edit().remove("RENDERER_DEVICE_MHC_DEVICE_ID").commit();
    }

    /**
     * Deletes the device's slot, then drops state that points at it: its watch-later list when
     * home-paired, the selection if it refers to this device, and the renderer id if it matches.
     */
    public static void removeDevice(DeviceSettings deviceRemove) {
        DeviceHistory.removeFromHistory(ForDigaApplication.getInstance(), deviceRemove);
        if (deviceRemove.isHomePairing()) {
            DeviceHistory.clearWatchLaterList(deviceRemove.getDeviceIdentifier());
        }
        String selectedDeviceId = DeviceHistory.readSelectedDeviceId(ForDigaApplication.getInstance());
        DeviceSettings selectedDevice;
        if ((selectedDeviceId != null)) {
            if (deviceRemove.isHomePairing()) {
                if (deviceRemove.dlnaDevice.getDeviceId().equals(selectedDeviceId)) {
                    DeviceHistory.clearSelectedDeviceId(ForDigaApplication.getInstance());
                }
            } else if (deviceRemove.isPairingPending()) {
                if (deviceRemove.getRemoteDeviceId().equals(selectedDeviceId)) {
                    DeviceHistory.clearSelectedDeviceId(ForDigaApplication.getInstance());
                }
            } else {
                selectedDevice = DeviceHistory.getSelectedDevice();
                if (selectedDevice == null || (selectedDevice.getMatchId() != null && deviceRemove.getMatchId() != null && selectedDevice.getMatchId().equals(deviceRemove.getMatchId()))) {
                    DeviceHistory.clearSelectedDeviceId(ForDigaApplication.getInstance());
                }
            }
        }

        // The renderer id is compared only for home-paired devices, against their recorder device
        // id.
        if (deviceRemove.isHomePairing()) {
            String rendererDeviceId = DeviceHistory.readRendererDeviceId(ForDigaApplication.getInstance());
            if (rendererDeviceId != null && deviceRemove.dlnaDevice.getDeviceId().equals(rendererDeviceId)) {
                DeviceHistory.clearRendererDeviceId(ForDigaApplication.getInstance());
            }
        }
    }

    /**
     * Expects deviceId to be the value ObjectCopier.hashSha1 yields for a device identifier. The
     * first entry whose hashed identifier matches decides: true when home-paired or pairing
     * pending, false otherwise. Entries with a null identifier are skipped.
     */
    public static boolean isDeviceEnabled(String deviceId) {
        ArrayList<DeviceSettings> deviceList = getHistoryList();
        if (deviceList == null) {
            return false;
        }
        for (int i = 0; i < deviceList.size(); i++) {
            DeviceSettings settings = deviceList.get(i);
            String deviceIdentifier = settings.getDeviceIdentifier();
            if (deviceIdentifier != null) {
                if (ObjectCopier.hashSha1(deviceIdentifier).equals(deviceId)) {
                    if (settings.isHomePairing()) {
                        return true;
                    }
                    return settings.isPairingPending();
                }
            }
        }
        return false;
    }

    // Returns the lowest slot index not yet used in the history order, or -1 when all 15 slots are taken.
    private static int findFreeSlot(String historyOrder) {
        // No order yet means slot 0. Example: "0,1,3," splits to 0,1,3 (split drops the trailing
        // empty piece), sorts to [0,1,3], and index 2 holds 3, so 2 is returned; "0,1,2," runs
        // past the end and returns 3.
        int emptySlot = 0;
        if (historyOrder == null) {
            return 0;
        }
        String[] splitOrder = historyOrder.split(",");
        ArrayList<Integer> orderIndices = new ArrayList();
        int lengthList = splitOrder.length;
        // Fifteen or more entries means every slot is taken; pieces that fail to parse below still
        // count toward this limit.
        if (lengthList >= 15) {
            return -1;
        }
        for (String order : splitOrder) {
            try {
                orderIndices.add(Integer.valueOf(order));
            } catch (Exception e) {
            }
        }
        Collections.sort(orderIndices);
        for (int lengthArray = orderIndices.size(); emptySlot < lengthArray; emptySlot++) {
            if (orderIndices.get(emptySlot).intValue() != emptySlot) {
                return emptySlot;
            }
        }
        return emptySlot;
    }

    /**
     * Returns the first history entry whose recorder device id equals the stored renderer id, or
     * null when no renderer id is stored or no entry matches.
     */
    public static DeviceSettings getRendererDevice() {
        String deviceId = DeviceHistory.readRendererDeviceId(ForDigaApplication.getInstance());
        if (deviceId == null) {
            return null;
        }
        ArrayList<DeviceSettings> deviceList = DeviceHistory.getHistoryList();
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).dlnaDevice.getDeviceId() != null) {
                if (deviceList.get(i).dlnaDevice.getDeviceId().equals(deviceId)) {
                    return deviceList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the history in HISTORY_ORDER sequence, reading each listed slot from the 50 opened
     * files. Returns null when no order is stored, and leaves out slots whose loadFromPreferences
     * returns false.
     */
    private static ArrayList<DeviceSettings> loadHistory(Context context) {
        ArrayList<SharedPreferences> prefsList = new ArrayList();
        historyPrefs = context.getSharedPreferences("DeviceHistory", Context.MODE_PRIVATE);
        if (historyPrefs == null) {
            return null;
        }
        for (int i = 0; i < 50; i++) {
            prefsList.add(context.getSharedPreferences("DeviceHistory_" + i, Context.MODE_PRIVATE));
        }
        String historyOrder = historyPrefs.getString("HISTORY_ORDER", null);
        if (historyOrder == null) {
            return null;
        }
        String[] splitOrder = historyOrder.split(",");
        ArrayList<Integer> orderIndices = new ArrayList();

        // Non-numeric pieces are skipped rather than failing the whole load.
        for (String order : splitOrder) {
            try {
                orderIndices.add(Integer.valueOf(order));
            } catch (Exception e) {
            }
        }
        ArrayList<DeviceSettings> historyList = new ArrayList();
        int size = orderIndices.size();
        for (int i = 0; i < size; i++) {
            DeviceSettings deviceSettings = new DeviceSettings();
            if (deviceSettings.loadFromPreferences(prefsList.get(orderIndices.get(i))) != false) {
                historyList.add(deviceSettings);
            }
        }

        return historyList;
    }

    private static void saveToHistory(DeviceSettings settings) {
        DeviceHistory.attachHistorySlot(ForDigaApplication.getInstance(), settings);
    }

    public static ArrayList<DeviceSettings> getHistoryList() {
        return DeviceHistory.loadHistory(ForDigaApplication.getInstance());
    }

    /**
     * Logs and overwrites HISTORY_ORDER through the shared historyPrefs handle, which the caller
     * must have set first.
     */
    private static void saveHistoryOrder(String historyOrder) {
        Logger.log(TAG, "setHistoryOrder historyOrder=" + historyOrder);
        if (historyPrefs == null) {
            return;
        }
        historyPrefs.edit().putString("HISTORY_ORDER", historyOrder).commit();
    }

    /**
     * The counter runs from 1 to 9999 and wraps: 9998 becomes 9999, 9999 becomes 1. An unset
     * counter reads as 1, so the first call stores 2.
     */
    public static void incrementDeviceCount() {
        SharedPreferences prefs = ForDigaApplication.getInstance().getSharedPreferences("DeviceHistory", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        (getDeviceCount() == 9999 ? prefs.edit().putInt("DEVICE_COUNT", 1) : prefs.edit().putInt("DEVICE_COUNT", getDeviceCount() + 1)).commit();
    }

    /**
     * Removes only the watch-later key; the per-device file itself stays.
     */
    private static void clearWatchLaterList(String deviceId) {
        if (deviceId == null) {
            return;
        }
        SharedPreferences prefs = ForDigaApplication.getInstance().getSharedPreferences("WATCH_LATER_LIST_" + deviceId, Context.MODE_PRIVATE);
        if (prefs != null) {
            prefs.edit().remove("WATCH_LATER_LIST").commit();
        }
    }

    /**
     * Defaults to 1 when no count has been stored.
     */
    public static int getDeviceCount() {
        SharedPreferences prefs = ForDigaApplication.getInstance().getSharedPreferences("DeviceHistory", Context.MODE_PRIVATE);
        if (prefs == null) {
            return 1;
        }
        return prefs.getInt("DEVICE_COUNT", 1);
    }
}
