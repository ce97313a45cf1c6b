package com.zennolor.ap.hebd.ford.p2pchk.msg;

import com.zennolor.ap.hebd.ford.p2pchk.msg.FieldType.Type;

/**
 * Whole result buffer of one check: the device record, then one sample for each of the four
 * checks (send port rule, port reuse delta, receive port filter, IRCA), whose type is the
 * check's outcome.
 */
public class Results extends BaseJniMessage {

	private static final int INDEX_DEVICE_INFO=1;
	private static final int INDEX_SEND_PORT_RULE=2;
	private static final int INDEX_PORT_REUSE_DELTA=3;
	private static final int INDEX_RECV_PORT_FILTER=4;
	private static final int INDEX_IRCA=5;

	@FieldType(size=-1,type=Type.Object,sortOrder=INDEX_DEVICE_INFO,clazz=DeviceInfo.class)
	private DeviceInfo deviceInfo;
	@FieldType(size=-1,type=Type.Object,sortOrder=INDEX_SEND_PORT_RULE,clazz=SendPortRuleSample.class)
	private SendPortRuleSample sendPortRuleResult;
	@FieldType(size=-1,type=Type.Object,sortOrder=INDEX_PORT_REUSE_DELTA,clazz=SendPortRuleSample.class)
	private SendPortRuleSample portReuseDeltaResult;
	@FieldType(size=-1,type=Type.Object,sortOrder=INDEX_RECV_PORT_FILTER,clazz=SendPortRuleSample.class)
	private SendPortRuleSample recvPortFilterResult;
	@FieldType(size=-1,type=Type.Object,sortOrder=INDEX_IRCA,clazz=SendPortRuleSample.class)
	private SendPortRuleSample ircaResult;

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
	public SendPortRuleSample getSendPortRuleResult() {
		return sendPortRuleResult;
	}
	public SendPortRuleSample getPortReuseDeltaResult() {
		return portReuseDeltaResult;
	}
	public SendPortRuleSample getRecvPortFilterResult() {
		return recvPortFilterResult;
	}
	public SendPortRuleSample getIrcaResult() {
		return ircaResult;
	}
}
