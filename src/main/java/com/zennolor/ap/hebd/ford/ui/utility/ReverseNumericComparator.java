/*
 * Orders DeviceSettings entries by last pairing date, newest first, with the dates compared as
 * integers.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import com.zennolor.app.hebd.ford.DeviceSettings;

import java.util.Comparator;

public class ReverseNumericComparator implements Comparator {
	public int compareByLastPairingDate(DeviceSettings entry1, DeviceSettings entry2) {
		// The result is reversed: for dates 10 and 20 this returns +1, which places 20 first.
		if (Integer.parseInt(entry1.getLastPairingDate()) < Integer.parseInt(entry2.getLastPairingDate())) {
			return +1;
		} else if (Integer.parseInt(entry1.getLastPairingDate()) > Integer.parseInt(entry2.getLastPairingDate())) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public int compare(Object first, Object second) {
		return compareByLastPairingDate((DeviceSettings) first, (DeviceSettings) second);
	}
}
