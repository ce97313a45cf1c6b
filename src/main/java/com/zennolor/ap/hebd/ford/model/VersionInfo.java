package com.zennolor.ap.hebd.ford.model;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

public class VersionInfo {

    public String packageName = null;
    public String title = null;
    public String updateUrl = null;
    public String message = null;

    public String latestVersion = null;
    public String buildDate = null;

    public String checksum = null;
    public String signature = null;

    /**
     * Checks whether a notice needs to be shown by comparing the received value against the last shown date.
     *
     * @return true if no notice has been shown or the received value is newer than the last shown date; false otherwise
     */
    public boolean isUpdateRequired() {
        String latestShownDate = AppPreferences.getNoticeLatestShownDate();
        if (latestShownDate == null) {
            // no notice shown yet
            return true;
        }

        boolean isUpdateRequired = false;
        long shownTime = 0;
        long receivedTime = 0;

        try {
            shownTime = AppUtils.parseTimestampMillis(latestShownDate);
            // Any exception from either parse returns false, so an unreadable stored or received
            // value suppresses the notice instead of showing it.
            receivedTime = AppUtils.parseTimestampMillis(latestVersion);
        } catch (Exception e) {
            return false;
        }

        // Equal times mean this notice was already shown, so false is returned.
        if (shownTime < receivedTime) {
            // new notice
            isUpdateRequired = true;
        }

        return isUpdateRequired;
    }
}
