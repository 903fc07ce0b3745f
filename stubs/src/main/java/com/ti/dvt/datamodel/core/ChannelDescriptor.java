/* Stand-in for the vendor analysis framework (not the real product): data fields, processors and buffers of the data model. */
package com.ti.dvt.datamodel.core;

import java.util.ArrayList;

/** The names, types and display formats of a record's fields. */
public class ChannelDescriptor implements IChannelDescriptor {
	final ArrayList<String> names = new ArrayList<String>();
	final ArrayList<Class<IDataField>> types = new ArrayList<Class<IDataField>>();
	final ArrayList<DisplayFormat> formats = new ArrayList<DisplayFormat>();

	@SuppressWarnings("unchecked")
	public void addField(String name, Class<?> type) {
		names.add(name);
		types.add((Class<IDataField>) type);
		formats.add(DisplayFormat.Decimal);
	}

	public int findField(String name) throws NoSuchFieldException {
		int i = names.indexOf(name);
		if (i < 0) throw new NoSuchFieldException(name);
		return i;
	}

	public Class<IDataField> fieldType(int fieldIndex) {
		return types.get(fieldIndex);
	}

	public IDataField[] createRecord() throws InstantiationException, IllegalAccessException {
		IDataField[] rec = new IDataField[types.size()];
		for (int i = 0; i < rec.length; i++) {
			try {
				rec[i] = types.get(i).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new InstantiationException(e.toString());
			}
		}
		return rec;
	}

	public void setDisplayFormat(DisplayFormat fmt, int fieldIndex) {
		formats.set(fieldIndex, fmt);
	}

	public void setFieldName(int fieldIndex, String name) {
		names.set(fieldIndex, name);
	}

	public int getFieldCount() {
		return names.size();
	}

	public String getFieldName(int fieldIndex) {
		return names.get(fieldIndex);
	}

	public DisplayFormat getDisplayFormat(int fieldIndex) {
		return formats.get(fieldIndex);
	}
}
