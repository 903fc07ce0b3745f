/* Stand-in for the vendor session/transport library (not the real product). */
package com.ti.uia.host.decoder;

import com.ti.dvt.uia.dp.SymbolTable;

/** Function names by address, from the program's symbol map. */
public class DefaultLookupManager {
	final SymbolTable table;

	public DefaultLookupManager(String symbolMap) {
		table = new SymbolTable(symbolMap);
	}

	public Object getSymTable() {
		return table;
	}

	/** @return the function that holds the address, or null */
	public String lookupFunctionName(int address) {
		return table.findFunction(address & 0xFFFFF);
	}
}
