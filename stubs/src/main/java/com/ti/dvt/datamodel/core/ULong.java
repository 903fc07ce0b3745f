/* Stand-in for the vendor analysis framework (not the real product): data fields, processors and buffers of the data model. */
package com.ti.dvt.datamodel.core;

public class ULong extends Numeric {
	long value;

	public void setLong(long v) {
		value = v;
		valid = true;
	}

	public long longValue() {
		return value;
	}

	public double doubleValue() {
		return value;
	}

	/** An uninitialized number reads as 0. */
	@Override
	public void setUninitialized() {
		super.setUninitialized();
		value = 0;
	}

	public void copy(ULong src) {
		value = src.value;
		valid = src.valid;
	}
}
