/* Stand-in for the vendor analysis framework (not the real product): records built from an object's public fields. */
package com.ti.dvt.uia.utils;

import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class RecordBuilder {
	public static class Record {
		public String name;
		/** one field a public IDataField field of the object, under its name */
		public ChannelDescriptor cd = new ChannelDescriptor();
		/** the object's own field values, in cd order */
		public IDataField[] data;
	}

	public static Record buildRecordByObj(String recordName, Object obj) {
		Record rec = new Record();
		rec.name = recordName;
		ArrayList<IDataField> data = new ArrayList<IDataField>();
		for (Field f : obj.getClass().getFields()) {
			if (!IDataField.class.isAssignableFrom(f.getType())) continue;
			try {
				data.add((IDataField) f.get(obj));
				rec.cd.addField(f.getName(), f.getType());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		rec.data = data.toArray(new IDataField[0]);
		return rec;
	}
}
