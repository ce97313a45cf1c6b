package com.zennolor.ap.hebd.ford.ui.utility;

/**
 * The helpers of AppUtils under the name that some callers use.
 */
public class ObjectCopier extends AppUtils {

    /** An instant in milliseconds as its iCal stamp, as AppUtils.formatIsoTimestamp. */
    public static String parseDateInt(long millis) {
        return formatIsoTimestamp(millis);
    }
}
