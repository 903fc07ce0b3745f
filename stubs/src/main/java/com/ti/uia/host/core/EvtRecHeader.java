/* Stand-in for the vendor session/transport library (not the real product). */
package com.ti.uia.host.core;

/** The header of an event packet: event length, sequence count, logger, sender and destination. */
public class EvtRecHeader extends AbstractMessage {
	static final int LENGTH = 0, SEQ = 1, LOGGER = 2, SENDER = 3, DEST = 4;

	public EvtRecHeader() {
		super(5);
	}

	public void setEventLength(int n) { fields[LENGTH] = n; }
	public void setEventSequenceCount(int n) { fields[SEQ] = n; }
	public void setLoggerId(int id) { fields[LOGGER] = id; }
	public int getLoggerId() { return fields[LOGGER]; }
	public void setSenderAdrs(int a) { fields[SENDER] = a; }
	public void setDestAdrs(int a) { fields[DEST] = a; }
}
