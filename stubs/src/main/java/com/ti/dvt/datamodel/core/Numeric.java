/* Stand-in for the vendor analysis framework (not the real product): data fields, processors and buffers of the data model. */
package com.ti.dvt.datamodel.core;

public abstract class Numeric implements IDataField {
	protected boolean valid = false;

	public abstract double doubleValue();

	public abstract long longValue();

	public boolean isValidNumber() {
		return valid;
	}

	public void setUninitialized() {
		valid = false;
	}

	public int compareTo(IDataField other) {
		return Double.compare(doubleValue(), ((Numeric) other).doubleValue());
	}

	@Override
	public String toString() {
		return valid ? Long.toString(longValue()) : "";
	}
}
