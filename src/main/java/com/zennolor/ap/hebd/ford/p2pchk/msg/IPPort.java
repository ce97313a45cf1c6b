package com.zennolor.ap.hebd.ford.p2pchk.msg;

import com.zennolor.ap.hebd.ford.p2pchk.msg.FieldType.Type;

/**
 * Address record: dotted IPv4 text (16 bytes) followed by a port (2 bytes).
 */
public class IPPort extends BaseJniMessage {

	private static final int INDEX_IP=1;
	private static final int INDEX_PORT=2;

	@FieldType(size=ADDR_LENGTH,type=Type.String,sortOrder=INDEX_IP)
	private String ip;
	@FieldType(size=PORT_LENGTH,type=Type.Number,sortOrder=INDEX_PORT)
	private int port;

	public String getIp() {
		return ip;
	}
	public int getPort() {
		return port;
	}
}
