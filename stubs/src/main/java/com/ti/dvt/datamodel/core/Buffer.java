/* Stand-in for the vendor analysis framework (not the real product): data fields, processors and buffers of the data model. */
package com.ti.dvt.datamodel.core;

import com.ti.dvt.datamodel.metadata.StatusInfo;

import java.util.ArrayList;

/** Keeps a copy of every record it gets; a "Flush Buffer" discontinuity empties it. */
public class Buffer extends DataProcessor implements IBuffer {
	final ArrayList<IDataField[]> records = new ArrayList<IDataField[]>();
	IChannelDescriptor format;
	StatusInfo status;

	@Override
	public synchronized void configure(IChannelDescriptor fmt) {
		format = fmt;
		records.clear();
	}

	@Override
	public synchronized void processInput(IDataField[] data) {
		if (format == null) return;
		try {
			IDataField[] rec = format.createRecord();
			for (int i = 0; i < rec.length; i++) {
				copy(data[i], rec[i]);
			}
			records.add(rec);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized void reset() {
		records.clear();
	}

	@Override
	public synchronized void processDiscontinuity(String msg) {
		if ("Flush Buffer".equals(msg)) records.clear();
	}

	@Override
	public void processMetadata(StatusInfo info) {
		status = info;
	}

	/** @return the last status the processors above sent, or null */
	public StatusInfo getStatus() {
		return status;
	}

	public synchronized int count() {
		return records.size();
	}

	public IChannelDescriptor getFormat() {
		return format;
	}

	public synchronized void getRecord(int index, IDataField[] into) {
		IDataField[] rec = records.get(index);
		for (int i = 0; i < into.length; i++) {
			copy(rec[i], into[i]);
		}
	}

	static void copy(IDataField from, IDataField to) {
		if (to instanceof ULong) ((ULong) to).copy((ULong) from);
		else if (to instanceof UInteger) ((UInteger) to).copy((UInteger) from);
		else if (to instanceof FloatingPoint) ((FloatingPoint) to).copy((FloatingPoint) from);
		else if (to instanceof Label) ((Label) to).copy((Label) from);
		else if (to instanceof OnOffFlag) ((OnOffFlag) to).flag = ((OnOffFlag) from).flag;
	}
}
