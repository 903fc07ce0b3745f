/* Stand-in for the vendor analysis framework (not the real product): data fields, processors and buffers of the data model. */
package com.ti.dvt.datamodel.core;

public interface IBuffer {
	int count();

	IChannelDescriptor getFormat();

	void getRecord(int index, IDataField[] into);
}
