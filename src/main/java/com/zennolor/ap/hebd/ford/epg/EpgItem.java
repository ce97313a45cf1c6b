/*
 * Carries one guide entry's title, start time and layout numbers, which stay 0 or null until set.
 * EpgAdapter places the entry at blockHeight plus the group's current index and scales duration
 * into its on-screen height. It also uses height as the width and top as the title height
 * multiplier.
 */
package com.zennolor.ap.hebd.ford.epg;

public class EpgItem {
	private String title;
	private long startTime = 0;
	private int top = 0;
	private int duration = 0;
	private int height = 0;
	private int blockHeight = 0;
	private ServiceColumn group = null;

	public EpgItem() {

	}

	public String getTitle() {
		return title;
	}
	public void setBlockHeight(int height) {
		blockHeight = height;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public void setGroup(ServiceColumn group) {
		this.group = group;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getBlockHeight() {
		return blockHeight;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public int getHeight() {
		return height;
	}
	public void setTop(int top) {
		this.top = top;
	}
	public int getDuration() {
		return duration;
	}
	public int getTop() {
		return top;
	}
	public ServiceColumn getGroup() {
		return group;
	}

}
