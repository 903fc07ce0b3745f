/* Stand-in for the vendor analysis framework (not the real product): data fields, processors and buffers of the data model. */
package com.ti.dvt.datamodel.core;

import com.ti.dvt.datamodel.metadata.StatusInfo;

import java.util.ArrayList;

/** A node of the data model: one input, any number of outputs, each connected to one input. */
public class DataProcessor implements IDataProcessor {
	protected ArrayList<IDataProcessor.IOutput> outputs = new ArrayList<IDataProcessor.IOutput>();
	private final IInput input = new Input();
	private String name;

	public class Output implements IOutput {
		IChannelDescriptor format;
		IInput connected;

		public void setFormat(IChannelDescriptor cd) {
			format = cd;
		}

		public IChannelDescriptor getFormat() {
			return format;
		}

		public IInput getInput() {
			return connected;
		}

		public void connect(IInput input) {
			connected = input;
		}

		public void sendInput(IDataField[] record) {
			if (connected != null) connected.processInput(record);
		}

		public void sendDiscontinuity(String msg) {
			if (connected != null) connected.processDiscontinuity(msg);
		}
	}

	class Input implements IInput {
		public IDataProcessor getProcessor() {
			return DataProcessor.this;
		}

		public void configure(IChannelDescriptor fmt) throws DataModel.ConfigurationException {
			DataProcessor.this.configure(fmt);
		}

		public void processInput(IDataField[] data) {
			DataProcessor.this.processInput(data);
		}

		public void processDiscontinuity(String msg) {
			DataProcessor.this.processDiscontinuity(msg);
		}

		public void processMetadata(StatusInfo info) {
			DataProcessor.this.processMetadata(info);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Adds an output that has no format yet. */
	public Output addOutput() {
		Output out = new Output();
		outputs.add(out);
		return out;
	}

	public int getNumOutputs() {
		return outputs.size();
	}

	public IOutput getOutput(int index) {
		return outputs.get(index);
	}

	public IInput getInput(int index) {
		return index == 0 ? input : null;
	}

	public void configure(IChannelDescriptor fmt) throws DataModel.ConfigurationException {
	}

	public void processInput(IDataField[] data) {
	}

	public void processDiscontinuity(String msg) {
		for (IOutput out : outputs) {
			if (out.getInput() != null) out.getInput().processDiscontinuity(msg);
		}
	}

	public void processMetadata(StatusInfo info) {
		sendMetadata(info);
	}

	public void sendMetadata(StatusInfo info) {
		for (IOutput out : outputs) {
			if (out.getInput() != null) out.getInput().processMetadata(info);
		}
	}

	public void reset() {
	}

	public void onDetached() {
	}
}
