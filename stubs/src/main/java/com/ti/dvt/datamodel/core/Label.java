/* Stand-in for the vendor analysis framework (not the real product): data fields, processors and buffers of the data model. */
package com.ti.dvt.datamodel.core;

public class Label implements IDataField {
	String text;

	public void setText(String text) {
		this.text = text;
	}

	public boolean isValid() {
		return text != null;
	}

	public void copy(Label src) {
		text = src.text;
	}

	public int compareTo(IDataField other) {
		return toString().compareTo(other.toString());
	}

	@Override
	public String toString() {
		return text == null ? "" : text;
	}
}
