/* Stand-in for the vendor debug engine (not the real product): answers from the simulated MSP430 board in Device. */
package com.ti.debug.engine.datastream;

import java.io.IOException;
import java.io.InputStream;

public interface IStreamFactory {
	/**
	 * @param config five little-endian int32: mode (0 analog, 2 analog + state), rate, format, window, callbacks
	 * @throws IOException when the device cannot stream in the requested mode
	 */
	InputStream getGTIInputStream(byte[] config) throws IOException;
}
