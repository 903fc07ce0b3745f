/* Stand-in for the vendor analysis framework (not the real product): the data field of an event record. */
package com.ti.dvt.uia.dp;

import com.ti.dvt.datamodel.core.IDataField;

public class EventData implements IDataField {
	EvtRec rec;

	public EventData() {
	}

	public EventData(EvtRec rec) {
		this.rec = rec;
	}

	public EvtRec getEvtRec() {
		return rec;
	}

	public int compareTo(IDataField other) {
		return Integer.compare(rec.getRecord().seqNum, ((EventData) other).rec.getRecord().seqNum);
	}

	@Override
	public String toString() {
		return rec == null ? "" : "#" + rec.getRecord().seqNum + " (" + rec.getRecord().payload.length + " bytes)";
	}
}
