package com.ti.dvt.msp430.power.uia;

import com.ti.uia.host.config.SessionManager;
import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.EvtRecHeader;
import com.ti.uia.host.core.ILoggerDecoder;
import com.ti.uia.host.core.ILoggerDecoderFactory;
import com.ti.uia.host.core.Session;

import java.io.IOException;

/**
 * Decodes the event packets that the Transport's reader thread sends for the energy trace
 * logger. An event is the 8-byte event header (total size in bytes 0..3, sequence number in
 * bytes 4..5) followed by the energy records, which become the record's payload.
 */
public class LoggerDecoder implements ILoggerDecoder {
	/** The logger id the reader thread puts in every packet header */
	public static final int LOGGER_ID = 0x10000;
	/**
	 * Only bytes 0..5 of the 8-byte header are read here. Bytes 6..7 are skipped along with the
	 * rest of the header.
	 */
	static final int EVENT_HEADER_SIZE = 8;

	/**
	 * One factory is shared by every session and created on first use.
	 */
	static LoggerDecoderFactory decoderFactory = null;

	public static LoggerDecoderFactory getFactory() {
		if (decoderFactory == null) {
			decoderFactory = new LoggerDecoderFactory();
		}
		return decoderFactory;
	}

	public static void registerFactory() {
		// Register the decoder with the SessionManager, as the Transport registers its adaptor
		SessionManager.getDefault().registerLoggerDecoderFactory(LOGGER_ID, getFactory());
	}

	public EventRecord decode(EvtRecHeader header, byte[] event, int offset, int length) throws IOException {
		if (length < EVENT_HEADER_SIZE) {
			throw new IOException("Event of " + length + " bytes has no event header.");
		}
		// Little-endian, with each byte masked so that a value above 127 does not sign-extend. For
		// example, bytes 20,0,0,0 give 20.
		int totalSize = (event[offset] & 0xFF) | (event[offset+1] & 0xFF) << 8
				| (event[offset+2] & 0xFF) << 16 | (event[offset+3] & 0xFF) << 24;
		// Unsigned 16 bits, so the sequence number runs from 0 to 65535.
		int seqNo = (event[offset+4] & 0xFF) | (event[offset+5] & 0xFF) << 8;
		// The total size counts the event header and the payload.
		if (totalSize < EVENT_HEADER_SIZE || totalSize > length) {
			throw new IOException("Event size " + totalSize + " does not fit the " + length + " bytes received.");
		}
		// Bytes past totalSize are dropped, so a buffer longer than the event is allowed.
		byte[] payload = new byte[totalSize - EVENT_HEADER_SIZE];
		System.arraycopy(event, offset + EVENT_HEADER_SIZE, payload, 0, payload.length);
		// The logger id comes from the record header, not from the event bytes.
		return new EventRecord(header.getLoggerId(), seqNo, payload);
	}

	public static class LoggerDecoderFactory implements ILoggerDecoderFactory {
		public ILoggerDecoder createInstance(Session session) {
			return new LoggerDecoder();
		}
	}
}
