/* Stand-in for the vendor session/transport library (not the real product). */
package com.ti.uia.host.core;

import com.ti.uia.host.decoder.TargetDecoder;
import com.ti.uia.host.decoder.TargetEncoder;

import java.io.IOException;
import java.io.OutputStream;

/** A transport between the host and a target: commands written to it, packets it delivers to receivers. */
public interface ITransportAdaptor {
	enum PortType { Default, DataOnly, DatAndControl }

	/** Where a transport delivers what it receives: messages whole, event packets as header and data. */
	abstract class TransportOutputStream extends OutputStream {
		public abstract void write(byte[] header, byte[] data, int off, int len) throws IOException;

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}
	}

	void registerReceiver(int endpointId, TransportOutputStream receiver);

	void unregisterReceiver(int endpointId, TransportOutputStream receiver);

	void write(byte[] buffer) throws IOException;

	void setTargetCodec(TargetDecoder dec, TargetEncoder enc);

	void connect();

	void disconnect();

	void startTransfer();

	void stopTransfer();
}
