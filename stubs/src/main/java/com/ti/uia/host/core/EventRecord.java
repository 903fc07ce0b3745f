/* Stand-in for the vendor session/transport library (not the real product). */
package com.ti.uia.host.core;

/** A decoded event: the logger it came from, its sequence number and its payload. */
public class EventRecord {
	public final int loggerId;
	public final int seqNum;
	public final byte[] payload;

	public EventRecord(int loggerId, int seqNum, byte[] payload) {
		this.loggerId = loggerId;
		this.seqNum = seqNum;
		this.payload = payload;
	}
}
