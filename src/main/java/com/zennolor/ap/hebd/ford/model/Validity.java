package com.zennolor.ap.hebd.ford.model;

import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.Date;

public class Validity {

    public String endDate = null;
    public String title = null;
    public String detailUrl = null;

    /**
     * Reports whether today is no more than 14 days after the end date.
     *
     * @return true if today is at most 14 days after endDate; false if endDate is null or today is later
     */
    public boolean isWithinGracePeriod() {
        // A null endDate is not in the grace period. isActiveOn relies on this check to avoid
        // parsing null.
        if (this.endDate == null) {
            return false;
        }

        boolean active = false;

        Date now = AppUtils.parseDate(AppUtils.getTodayDateTokyo(), "yyyyMMdd");
        Date end = AppUtils.parseDate(this.endDate, "yyyyMMdd");

        long diff = now.getTime() - end.getTime();
        // 14 × 24 × 60 × 60 × 1000 = 1209600000 ms. An endDate still in the future gives a
        // negative diff, so it also passes.
        if (diff <= 1209600000) { // 14 days
            active = true;
        }

        return active;
    }

    /**
     * Reports whether the end date is on or after a given date and today is within the grace period.
     *
     * @param yyyyddmm the target date in "yyyyMMdd" format
     * @return true if the grace period check passes and endDate is on or after the given date; false otherwise
     */
    public boolean isActiveOn(String yyyyddmm) {
        boolean active = false;

        // Both conditions must hold: today within 14 days after endDate, and endDate not before
        // the given date.
        if (isWithinGracePeriod()) {
            Date end = AppUtils.parseDate(this.endDate, "yyyyMMdd");
            Date today = AppUtils.parseDate(yyyyddmm, "yyyyMMdd");

            // Equal dates count as active.
            if (end.getTime() >= today.getTime()) {
                // end date is on or after the given date
                active = true;
            }
        }

        return active;
    }

}
