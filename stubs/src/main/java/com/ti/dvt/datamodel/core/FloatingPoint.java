/* Stand-in for the vendor analysis framework (not the real product): data fields, processors and buffers of the data model. */
package com.ti.dvt.datamodel.core;

public class FloatingPoint extends Numeric {
	double value;

	public void assign(double v) {
		value = v;
		valid = true;
	}

	public double doubleValue() {
		return value;
	}

	public long longValue() {
		return (long) value;
	}

	/** An uninitialized number reads as 0. */
	@Override
	public void setUninitialized() {
		super.setUninitialized();
		value = 0;
	}

	public void copy(FloatingPoint src) {
		value = src.value;
		valid = src.valid;
	}

	@Override
	public String toString() {
		return valid ? Double.toString(value) : "";
	}
}
