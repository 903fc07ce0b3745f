/* Stand-in for the vendor analysis framework (not the real product): data fields, processors and buffers of the data model. */
package com.ti.dvt.datamodel.core;

public class UInteger extends Numeric {
	int value;

	public void setInteger(int v) {
		value = v;
		valid = true;
	}

	public int intValue() {
		return value;
	}

	public long longValue() {
		return value & 0xFFFFFFFFL;
	}

	public double doubleValue() {
		return longValue();
	}

	/** An uninitialized number reads as 0. */
	@Override
	public void setUninitialized() {
		super.setUninitialized();
		value = 0;
	}

	public void copy(UInteger src) {
		value = src.value;
		valid = src.valid;
	}
}
