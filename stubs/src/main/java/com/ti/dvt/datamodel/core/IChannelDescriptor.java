/* Stand-in for the vendor analysis framework (not the real product): data fields, processors and buffers of the data model. */
package com.ti.dvt.datamodel.core;

public interface IChannelDescriptor {
	enum DisplayFormat { Decimal, Hex }

	int findField(String name) throws NoSuchFieldException;

	Class<IDataField> fieldType(int fieldIndex);

	IDataField[] createRecord() throws InstantiationException, IllegalAccessException;

	int getFieldCount();

	String getFieldName(int fieldIndex);

	DisplayFormat getDisplayFormat(int fieldIndex);
}
