/* Stand-in for the vendor debug engine (not the real product): answers from the simulated MSP430 board in Device. */
package com.ti.debug.engine;

import java.util.List;

public interface IRegister {
	String getName();
	int getAddress();
	String getAlias();
	String getDescription();
	int getBitLength();
	int getPage();
	List<IRegisterBitfield> getBitfields();
}
