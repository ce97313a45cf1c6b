/*
 * Holds the fields of one message: a one-byte type that may be negative, a two-byte local port and
 * a CommonNetwork array declared with length 3, each tagged with FieldType size metadata; the
 * accessors only read and replace them.
 */
package com.zennolor.ap.hebd.ford.p2pchk.msg;

public class SendPortRuleSample extends BaseJniMessage {
 
 	/**
 	 * Used as sortOrder values, so type, local port and network rank 1, 2 and 3.
 	 */
 	private final static int INDEX_TYPE = 1;
	private final static int INDEX_LOCAL_PORT = 2;
	private final static int INDEX_NETWORK = 3;
 
	@FieldType(type=FieldType.Type.Number, size=1, sortOrder=INDEX_TYPE, canNegative=true)
	private int type;
 
	@FieldType(type=FieldType.Type.Number, size=2, sortOrder=INDEX_LOCAL_PORT)
	private int localPort;

	@FieldType(type=FieldType.Type.Object, size=-1, clazz=CommonNetwork.class, sortOrder=INDEX_NETWORK)
	@ArrayType(length=3)
	private CommonNetwork[] network;
 
 
	public int getLocalPort() {
		return localPort;
	}
	public CommonNetwork[] getNetwork() {
		return network;
	}
	public int getType() {
		return type;
	}
	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}
	public void setNetwork(CommonNetwork[] network) {
		this.network = network;
	}
	public void setType(int type) {
		this.type = type;
	}
}
