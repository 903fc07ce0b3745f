/* Stand-in for the vendor debug engine (not the real product): answers from the simulated MSP430 board in Device. */
package com.ti.debug.engine;

public interface IDspBoard {
	IDspTasks getDspTasks();
}
