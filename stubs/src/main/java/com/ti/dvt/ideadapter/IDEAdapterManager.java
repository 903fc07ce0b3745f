/* Stand-in for the vendor IDE adapter (not the real product): the debugger session of the simulated board. */
package com.ti.dvt.ideadapter;

public class IDEAdapterManager {
	private static IDE ide = new IDE();

	public static IDE getCurrentIDE() {
		return ide;
	}
}
