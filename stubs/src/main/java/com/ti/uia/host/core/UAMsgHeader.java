/* Stand-in for the vendor session/transport library (not the real product). */
package com.ti.uia.host.core;

/** Command and acknowledge messages: length, type, command, service, tag, sequence, source, destination. */
public class UAMsgHeader extends AbstractMessage {
	public enum EnumMsgType { CMD, ACK }

	static final int LENGTH = 0, TYPE = 1, CMD = 2, SERVICE = 3, TAG = 4, SEQ = 5, SRC = 6, DEST = 7;

	public UAMsgHeader() {
		super(8);
	}

	@Override
	public void read(byte[] buf, int offset) throws IllegalMessageException {
		super.read(buf, offset);
		if (fields[TYPE] < 0 || fields[TYPE] >= EnumMsgType.values().length) {
			throw new IllegalMessageException("Unknown message type " + fields[TYPE]);
		}
	}

	public EnumMsgType getMsgType() { return EnumMsgType.values()[fields[TYPE]]; }
	public void setMsgType(EnumMsgType t) { fields[TYPE] = t.ordinal(); }
	public void setMsgLength(int len) { fields[LENGTH] = len; }
	public int getCmdId() { return fields[CMD]; }
	public void setCmdId(int id) { fields[CMD] = id; }
	public int getServiceId() { return fields[SERVICE]; }
	public void setServiceId(int id) { fields[SERVICE] = id; }
	public int getTag() { return fields[TAG]; }
	public void setTag(int tag) { fields[TAG] = tag; }
	public int getSeqNum() { return fields[SEQ]; }
	public void setSeqNum(int n) { fields[SEQ] = n; }
	public int getSrcAddr() { return fields[SRC]; }
	public void setSrcAddr(int a) { fields[SRC] = a; }
	public int getDestAddr() { return fields[DEST]; }
	public void setDestAddr(int a) { fields[DEST] = a; }
}
