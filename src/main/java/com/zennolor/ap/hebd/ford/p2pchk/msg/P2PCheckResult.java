package com.zennolor.ap.hebd.ford.p2pchk.msg;

/**
 * What the native check returns: the raw result buffer, parsed as Results, and the number of
 * routers found on the way out.
 */
public class P2PCheckResult {
	private byte[] binary;
	private int routerNum;

	public byte[] getBinary() {
		return binary;
	}
	public int getRouterNum() {
		return routerNum;
	}
}
