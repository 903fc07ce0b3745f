/* Stand-in for the vendor analysis framework (not the real product): data fields, processors and buffers of the data model. */
package com.ti.dvt.datamodel.core;

import com.ti.dvt.datamodel.metadata.StatusInfo;

public interface IDataProcessor {
	String getName();

	int getNumOutputs();

	IOutput getOutput(int index);

	IInput getInput(int index);

	interface IInput {
		IDataProcessor getProcessor();

		void configure(IChannelDescriptor fmt) throws DataModel.ConfigurationException;

		void processInput(IDataField[] data);

		void processDiscontinuity(String msg);

		void processMetadata(StatusInfo info);
	}

	interface IOutput {
		IInput getInput();

		IChannelDescriptor getFormat();

		void connect(IInput input);
	}
}
