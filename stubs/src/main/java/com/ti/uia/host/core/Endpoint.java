/* Stand-in for the vendor session/transport library (not the real product). */
package com.ti.uia.host.core;

import com.ti.uia.host.decoder.DefaultLookupManager;

/** A target endpoint of a session: its name and the program it runs. */
public class Endpoint {
	final String name;
	String outFile;
	DefaultLookupManager lookupManager;

	public Endpoint(String name, String outFile) {
		this.name = name;
		this.outFile = outFile;
	}

	public String getName() {
		return name;
	}

	public void setOutFile(String file) {
		if (file != null && !file.equals(outFile)) lookupManager = null;
		outFile = file;
	}

	/** @return the symbol lookup of the program (a symbol map file) */
	public synchronized DefaultLookupManager getLookupManager() {
		if (lookupManager == null) lookupManager = new DefaultLookupManager(outFile);
		return lookupManager;
	}
}
