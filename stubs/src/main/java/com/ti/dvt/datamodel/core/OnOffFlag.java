/* Stand-in for the vendor analysis framework (not the real product): data fields, processors and buffers of the data model. */
package com.ti.dvt.datamodel.core;

public class OnOffFlag implements IDataField {
	Boolean flag;

	public void setFlag(boolean on) {
		flag = on;
	}

	public void setUninitialized() {
		flag = null;
	}

	public int compareTo(IDataField other) {
		return toString().compareTo(other.toString());
	}

	@Override
	public String toString() {
		return flag == null ? "" : flag ? "On" : "Off";
	}
}
