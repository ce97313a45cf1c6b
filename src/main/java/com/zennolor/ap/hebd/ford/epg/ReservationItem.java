/*
 * Holds one reservation entry parsed by ReservationLoader; channelGcn and eventId are set for
 * every parsed item, and each other field stays null when the reply omits its key.
 */
package com.zennolor.ap.hebd.ford.epg;

public class ReservationItem {
	private String eventId = null;
	/**
	 * Flags are kept as the strings from the reply; nothing here interprets them.
	 */
	private String reserveFlag = null;
	private String recFlag = null;
	private String tranId = null;
	private String channelGcn = null;
	private String title = null;
	private String contentKind = null;
	
	public String getEventId() {
		return eventId;
	}
	
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	
	public String getReserveFlag() {
		return reserveFlag;
	}
	
	public void setReserveFlag(String reserveFlag) {
		this.reserveFlag = reserveFlag;
	}
	
	public String getRecFlag() {
		return recFlag;
	}
	
	public void setRecFlag(String recFlag) {
		this.recFlag = recFlag;
	}
	
	public String getTranId() {
		return tranId;
	}
	
	public void setTranId(String tranId) {
		this.tranId = tranId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getChannelGcn() {
		return channelGcn;
	}
	
	public void setChannelGcn(String channelGcn) {
		this.channelGcn = channelGcn;
	}
	
	public String getContentKind() {
		return contentKind;
	}
	
	public void setContentKind(String contentKind) {
		this.contentKind = contentKind;
	}
}
