/* Stand-in for the vendor IDE adapter (not the real product): the debugger session of the simulated board. */
package com.ti.dvt.ideadapter;

public class IDESymbolFile {
	final String fileName;

	IDESymbolFile(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
