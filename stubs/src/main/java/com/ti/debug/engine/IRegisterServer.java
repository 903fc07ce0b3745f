/* Stand-in for the vendor debug engine (not the real product): answers from the simulated MSP430 board in Device. */
package com.ti.debug.engine;

public interface IRegisterServer {
	/** @return the register, or null when the device has none of that name */
	IRegister findRegisterByName(String name);
}
