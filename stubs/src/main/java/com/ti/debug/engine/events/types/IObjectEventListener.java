/* Stand-in for the vendor debug engine (not the real product): answers from the simulated MSP430 board in Device. */
package com.ti.debug.engine.events.types;

public interface IObjectEventListener<T> {
	void onEvent(T event);
}
