/*
 * Fixed layout of one network sample record, in this order: a 2-byte local port, three nested
 * IPPort records, a 1-byte recv, a 4-byte msec and a signed 2-byte delta. It takes 9 bytes plus
 * three IPPort widths.
 */
package com.zennolor.ap.hebd.ford.p2pchk.msg;

import com.zennolor.ap.hebd.ford.p2pchk.msg.FieldType.Type;

public class CommonNetwork extends BaseJniMessage {

	/**
	 * These indices are sortOrder values that set each field's position in the record; renumbering
	 * one moves the offsets of the fields after it.
	 */
	private static final int INDEX_LOCAL_PORT=1;
	private static final int INDEX_GLOBAL=2;
	private static final int INDEX_SERVER=3;
	private static final int INDEX_FROM=4;
	private static final int INDEX_RECV=5;
	private static final int INDEX_MSEC=6;
	private static final int INDEX_DELTA=7;
	
	@FieldType(size=2,type=Type.Number,sortOrder=INDEX_LOCAL_PORT)
	private int localPort;
	@FieldType(size=-1,type=Type.Object,sortOrder=INDEX_GLOBAL,clazz=IPPort.class)
	private IPPort global;
	@FieldType(size=-1,type=Type.Object,sortOrder=INDEX_SERVER,clazz=IPPort.class)
	private IPPort server;
	@FieldType(size=-1,type=Type.Object,sortOrder=INDEX_FROM,clazz=IPPort.class)
	private IPPort from;
	@FieldType(size=1,type=Type.Number,sortOrder=INDEX_RECV)
	private int recv;
	@FieldType(size=4,type=Type.Number,sortOrder=INDEX_MSEC)
	private int msec;
	/**
	 * The only signed field here, so bytes FF FF decode to -1 rather than 65535.
	 */
	@FieldType(size=2,type=Type.Number,sortOrder=INDEX_DELTA,canNegative=true)
	private int delta;
	public int getDelta() {
		return delta;
	}
	public IPPort getFrom() {
		return from;
	}
	public IPPort getGlobal() {
		return global;
	}
	public int getLocalPort() {
		return localPort;
	}
	public int getMsec() {
		return msec;
	}
	public int getRecv() {
		return recv;
	}
	public IPPort getServer() {
		return server;
	}
	public void setDelta(int delta) {
		this.delta = delta;
	}
	public void setFrom(IPPort from) {
		this.from = from;
	}
	public void setGlobal(IPPort global) {
		this.global = global;
	}
	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}
	public void setMsec(int msec) {
		this.msec = msec;
	}
	public void setRecv(int recv) {
		this.recv = recv;
	}
	public void setServer(IPPort server) {
		this.server = server;
	}

	
}
