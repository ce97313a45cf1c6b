/*
 * Sort key for program-guide times, ordered by the numeric value of a yyyyMMddHHmmss string; flag
 * plays no part in the order.
 */
package com.zennolor.ap.hebd.ford.epg;

public class TimeKey implements Comparable {
	private String timeStamp;
	private boolean flag;
	
	public TimeKey(String timeStamp, boolean flag) {
		super();
		this.timeStamp = timeStamp;
		this.flag = flag;
	}
	
	public int compareByTime(TimeKey other)  {
		
		long diff = 0;
		try {
			diff = Long.valueOf(other.getTimeStamp()) - Long.valueOf(this.getTimeStamp());
		} catch (Exception e) {
			diff = 0;
		}
		// diff is other minus this, so "...1300" against "...1200" gives 1; a timestamp that does
		// not parse as a long compares equal to everything.
		if (diff < 0)
			return 1;
		else if (diff > 0)
			return -1;
		else
			return 0;
	}

	public String getTimeStamp() {
		return this.timeStamp;
	}

	@Override
	public int compareTo(Object o)  {
		return compareByTime((TimeKey)o);
	}
}
