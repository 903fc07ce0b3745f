/* Stand-in for the vendor analysis framework (not the real product): an event record and the engine it came from. */
package com.ti.dvt.uia.dp;

import com.ti.dvt.uia.core.UIAEngine;
import com.ti.uia.host.core.EventRecord;

public class EvtRec {
	final EventRecord record;
	final UIAEngine engine;

	public EvtRec(EventRecord record, UIAEngine engine) {
		this.record = record;
		this.engine = engine;
	}

	public EventRecord getRecord() {
		return record;
	}

	public UIAEngine getParentEngine() {
		return engine;
	}
}
