/*
 * Holds one program's listing data, layout values and a link to its predecessor for the program
 * guide, and is Serializable so a dialog can receive it through a Bundle. ListingLoader fills the
 * title, times, identifiers, genre, flags, time parts and previous link. ProgramSubMenuDialog
 * reads note, extra, summary, title and the start and end times.
 */
package com.zennolor.ap.hebd.ford.epg;

import java.io.Serializable;

/**
 * Serializable so it can pass through a Bundle. Serializing one program also serializes its whole
 * previous chain, and a non-null serviceColumn needs ServiceColumn to be Serializable.
 */
public class Program implements Serializable{
	private String title = null;
	/**
	 * A yyyyMMddHHmmss string; when set by ListingLoader its seconds are always 00.
	 */
	private String startTime = null;
	/**
	 * Same format, built from the unrounded start plus the duration, so it can carry non-zero
	 * seconds; equals the start string when the duration is unknown.
	 */
	private String endTime = null;
	/**
	 * Seconds as a string, or "-1" when the end is unknown.
	 */
	private String duration = null;
	/**
	 * A single character, or null, when set by ListingLoader.
	 */
	private String genre = null;
	private String eventId = null;
	private String channelGcn = null;
	private String networkId = null;
	private String tsId = null;
	private String serviceId = null;
	/**
	 * ProgramSubMenuDialog checks whether summary starts with "RR" and extra with "TR", and parses
	 * note as a hexadecimal number.
	 */
	private String summary = null;
	private String extra = null;
	private String imageUrl = null;
	private String channel = null;
	private String note = null;
	private int rowSpan = 0;
	
	private int layoutX = 0;
	private int layoutY = 0;
	private int layoutWidth = 0;
	private int layoutHeight = 0;
	
	/**
	 * Numeric copies of the start's fields; month is 1 to 12 as written in the timestamp, not
	 * Calendar's zero-based month.
	 */
	private int year = 0;
	private int month = 0;
	private int day = 0;
	private int hour = 0;
	private int minute = 0;
	
	private int position = 0;
	
	private ServiceColumn serviceColumn = null;
	
	/**
	 * True when the start and end fall on different yyyyMMdd days.
	 */
	private boolean crossesDay = false;
	private boolean endUnknown = false;
	
	/**
	 * The program listed just before this one on the same channel, in reply order; following the
	 * chain walks back through the channel.
	 */
	private Program previous = null;
	
	public boolean isCrossesDay() {
		return crossesDay;
	}
	
	public boolean isEndUnknown() {
		return endUnknown;
	}
	
	public Program getPrevious() {
		return previous;
	}
	
	public String getDuration() {
		return duration;
	}
	
	public void setLayoutX(int layoutX) {
		this.layoutX = layoutX;
	}
	
	/**
	 * No seconds are stored, matching the minute-rounded start string.
	 */
	public void setTimeParts(int year, int month, int day, int hour, int minute) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
	}
	
	public void setServiceColumn(ServiceColumn serviceColumn) {
		this.serviceColumn = serviceColumn;
	}
	
	public void setPrevious(Program previous) {
		this.previous = previous;
	}
	
	public void setDuration(String duration) {
		this.duration = duration;
	}
	
	public void setCrossesDay(boolean crossesDay) {
		this.crossesDay = crossesDay;
	}
	
	public String getGenre() {
		return genre;
	}
	
	public void setLayoutY(int layoutY) {
		this.layoutY = layoutY;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}
	
	

	public void setEndUnknown(boolean endUnknown) {
		this.endUnknown = endUnknown;
	}

	public String getEndTime() {
		return endTime;
	}

	public Program() {
	}
	
	public void setLayoutWidth(int layoutWidth) {
		this.layoutWidth = layoutWidth;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	public int getYear() {
		return year;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setLayoutHeight(int layoutHeight) {
		this.layoutHeight = layoutHeight;
	}
	
	public int getMonth() {
		return month;
	}
	
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	
	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public int getDay() {
		return day;
	}
	
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}

	public int getHour() {
		return hour;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getStartTime() {
		return startTime;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public int getLayoutX() {
		return layoutX;
	}
	
	public void setChannelGcn(String channelGcn) {
		this.channelGcn = channelGcn;
	}
	
	public int getLayoutY() {
		return layoutY;
	}
	
	public void setNote(String note) {
		this.note = note;
	}

	public int getLayoutWidth() {
		return layoutWidth;
	}
	
	public void setChannel(String channel) {
		this.channel = channel;
	}

	public int getLayoutHeight() {
		return layoutHeight;
	}
	
	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}
	
	public int getRowSpan() {
		return rowSpan;
	}
	
	public void setTsId(String tsId) {
		this.tsId = tsId;
	}
	
	public String getEventId() {
		return eventId;
	}
	
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public String getExtra() {
		return extra;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getChannelGcn() {
		return channelGcn;
	}
	
	public String getNote() {
		return note;
	}
	
	public String getChannel() {
		return channel;
	}
	
	public String getNetworkId() {
		return networkId;
	}
	
	public String getTsId() {
		return tsId;
	}
	
	public String getServiceId() {
		return serviceId;
	}
	
	public int getPosition() {
		return position;
	}
	
	public ServiceColumn getServiceColumn() {
		return serviceColumn;
	}

}
