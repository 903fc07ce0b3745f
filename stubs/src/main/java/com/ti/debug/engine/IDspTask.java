/* Stand-in for the vendor debug engine (not the real product): answers from the simulated MSP430 board in Device. */
package com.ti.debug.engine;

import com.ti.debug.engine.datastream.IStreamFactory;

public interface IDspTask {
	String getName();
	IStreamFactory getStreamFactory();
	IDspUser createDspUser();
	ITargetState getTargetState();
	IRegisterServer getRegisterServer();
}
