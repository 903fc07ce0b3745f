/* Stand-in for the vendor session/transport library (not the real product). */
package com.ti.uia.host.core;

import java.io.IOException;

/** Decodes the event packets of one logger into event records. */
public interface ILoggerDecoder {
	/**
	 * @param header the packet's header
	 * @param event the event: its header and payload, from offset, length bytes
	 * @throws IOException when the event is not framed as its header says
	 */
	EventRecord decode(EvtRecHeader header, byte[] event, int offset, int length) throws IOException;
}
