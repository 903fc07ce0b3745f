/* Stand-in for the vendor debug engine (not the real product): answers from the simulated MSP430 board in Device. */
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;

public interface IDspUser {
	interface IHaltEvent {
		void addIObjectEventListener(IObjectEventListener<IEventData<IDspValue>> listener);
	}

	IHaltEvent onHalt();
}
