/*
 * Fixed layout of the device record that P2pCheckThread reads from the parsed Results and uploads
 * together with the raw bytes. BaseJniMessage.parse reads it in INDEX order as fixed-width
 * strings, each cut at its first zero byte, and one-byte signed numbers. The record is 706 bytes
 * in all: date, network, carrier, device id, model, ip, country, fqdn, five one-byte flags,
 * serial, body id and SSID hash.
 */
package com.zennolor.ap.hebd.ford.p2pchk.msg;

import com.zennolor.ap.hebd.ford.p2pchk.msg.FieldType.Type;

public class DeviceInfo extends BaseJniMessage {
	
/**
 * Byte widths of the string fields; parse always advances by the full width, even when a value
 * ends early at a zero byte.
 */
private static final int NETWORK_DATE_LENGTH=18;
private static final int NETWORK_TYPE_LENGTH=8;
private static final int NETWORK_CARRIER_LENGTH=128;
private static final int NETWORK_ID_LENGTH=32;
private static final int NETWORK_MODEL_LENGTH=32;
private static final int NETWORK_BODY_ID_LENGTH=16;
private static final int NETWORK_SERIAL_LENGTH=128;
private static final int NETWORK_SSIDHASH_LENGTH=65;

	/**
	 * These sortOrder values fix the offsets. Date starts at 0, network at 18, carrier at 26,
	 * deviceId at 154, model at 186, ip at 218, country at 234 and fqdn at 236.
	 */
	private static final int INDEX_DATE=1;
	private static final int INDEX_NETWORK=2;
	private static final int INDEX_CARRIER=3;
	private static final int INDEX_ID=4;
	private static final int INDEX_MODEL=5;
	private static final int INDEX_IP=6;
	private static final int INDEX_COUNTRY=7;
	private static final int INDEX_FQDN=8;
	private static final int INDEX_TYPE=9;
	private static final int INDEX_SEND=10;
	private static final int INDEX_DELTA=11;
	private static final int INDEX_RECV=12;
	private static final int INDEX_IRCA=13;
	private static final int INDEX_SERIAL=14;
	private static final int INDEX_BODY_ID=15;
	private static final int INDEX_SSIDHASH=16;
	
	@FieldType(size=NETWORK_DATE_LENGTH,type=Type.String,sortOrder=INDEX_DATE)
	private String date;
	@FieldType(size=NETWORK_TYPE_LENGTH,type=Type.String,sortOrder=INDEX_NETWORK)
	private String network;
	@FieldType(size=NETWORK_CARRIER_LENGTH,type=Type.String,sortOrder=INDEX_CARRIER)
	private String carrier;
	@FieldType(size=NETWORK_ID_LENGTH,type=Type.String,sortOrder=INDEX_ID)
	private String deviceId;
	@FieldType(size=NETWORK_MODEL_LENGTH,type=Type.String,sortOrder=INDEX_MODEL)
	private String model;
	/**
	 * Sixteen bytes hold dotted IPv4 text of up to 15 characters plus a zero byte.
	 */
	@FieldType(size=ADDR_LENGTH,type=Type.String,sortOrder=INDEX_IP)
	private String ip;
	@FieldType(size=COUNTRY_LENGTH,type=Type.String,sortOrder=INDEX_COUNTRY)
	private String country;
	@FieldType(size=FQDN_LENGTH,type=Type.String,sortOrder=INDEX_FQDN)
	private String fqdn;
	/**
	 * The five flags, at offsets 492 to 496, take one byte each and are sign-extended, so 0xFF
	 * reads as -1 and 0x7F as 127.
	 */
	@FieldType(size=FLAG_LENGTH,type=Type.Number,sortOrder=INDEX_TYPE,canNegative=true)
	private int type;
	@FieldType(size=FLAG_LENGTH,type=Type.Number,sortOrder=INDEX_SEND,canNegative=true)
	private int send;
	@FieldType(size=FLAG_LENGTH,type=Type.Number,sortOrder=INDEX_DELTA,canNegative=true)
	private int delta;
	@FieldType(size=FLAG_LENGTH,type=Type.Number,sortOrder=INDEX_RECV,canNegative=true)
	private int recv;
	@FieldType(size=FLAG_LENGTH,type=Type.Number,sortOrder=INDEX_IRCA,canNegative=true)
	private int irca;
	/**
	 * getValue ignores canNegative for String fields, so it has no effect on serial, bodyId or
	 * ssidHash.
	 */
	@FieldType(size=NETWORK_SERIAL_LENGTH,type=Type.String,sortOrder=INDEX_SERIAL,canNegative=true)
	private String serial;
	@FieldType(size=NETWORK_BODY_ID_LENGTH,type=Type.String,sortOrder=INDEX_BODY_ID,canNegative=true)
	private String bodyId;
	/**
	 * Last field: it starts at offset 641, after serial at 497 and bodyId at 625, and its 65 bytes
	 * end the record at 706.
	 */
	@FieldType(size=NETWORK_SSIDHASH_LENGTH,type=Type.String,sortOrder=INDEX_SSIDHASH,canNegative=true)
	private String ssidHash;

	public String getBodyId() {
		return bodyId;
	}
	public String getCarrier() {
		return carrier;
	}
	public String getCountry() {
		return country;
	}
	public String getDate() {
		return date;
	}
	public int getDelta() {
		return delta;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public String getFqdn() {
		return fqdn;
	}
	public String getIp() {
		return ip;
	}
	public int getIrca() {
		return irca;
	}
	public String getModel() {
		return model;
	}
	public String getNetwork() {
		return network;
	}
	public int getRecv() {
		return recv;
	}
	public int getSend() {
		return send;
	}
	public String getSerial() {
		return serial;
	}
	public int getType() {
		return type;
	}
	public void setBodyId(String bodyId) {
		this.bodyId = bodyId;
	}
	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setDelta(int delta) {
		this.delta = delta;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setFqdn(String fqdn) {
		this.fqdn = fqdn;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setIrca(int irca) {
		this.irca = irca;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public void setNetwork(String network) {
		this.network = network;
	}
	public void setRecv(int recv) {
		this.recv = recv;
	}
	public void setSend(int send) {
		this.send = send;
	}
	public void setSerial(String serial) {
		this.serial = serial;
	}
	public void setType(int type) {
		this.type = type;
	}
}
