/* Stand-in for the vendor debug engine (not the real product): answers from the simulated MSP430 board in Device. */
package com.ti.debug.engine;

public interface IRegisterBitfield {
	String getName();
	String getDescription();
	int getStartBit();
	int getEndBit();
	int getLength();
	int getIndexInParent();
	String getAlias();
	IRegisterBitfieldEnum[] getEnums();
}
