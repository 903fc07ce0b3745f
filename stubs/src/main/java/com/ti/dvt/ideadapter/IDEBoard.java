/* Stand-in for the vendor IDE adapter (not the real product): the debugger session of the simulated board. */
package com.ti.dvt.ideadapter;

public class IDEBoard {
	final IDECPU[] cpus;

	IDEBoard(IDECPU[] cpus) {
		this.cpus = cpus;
	}

	public IDECPU[] getCPUList() {
		return cpus;
	}
}
