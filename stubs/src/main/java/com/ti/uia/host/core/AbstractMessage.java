/* Stand-in for the vendor session/transport library (not the real product). */
package com.ti.uia.host.core;

/** A message header of fixed little-endian int32 fields. */
public abstract class AbstractMessage {
	public static class IllegalMessageException extends Exception {
		private static final long serialVersionUID = 1L;

		public IllegalMessageException(String msg) {
			super(msg);
		}
	}

	protected final int[] fields;
	protected byte[] raw;

	protected AbstractMessage(int numFields) {
		fields = new int[numFields];
		raw = new byte[numFields * 4];
	}

	public int getRawSize() {
		return raw.length;
	}

	public byte[] getRaw() {
		return raw;
	}

	public void pack() {
		for (int i = 0; i < fields.length; i++) {
			for (int b = 0; b < 4; b++) raw[i * 4 + b] = (byte) (fields[i] >> (8 * b));
		}
	}

	public void read(byte[] buf, int offset) throws IllegalMessageException {
		if (buf == null || buf.length - offset < raw.length) {
			throw new IllegalMessageException("A message header needs " + raw.length + " bytes.");
		}
		for (int i = 0; i < fields.length; i++) {
			int v = 0;
			for (int b = 0; b < 4; b++) v |= (buf[offset + i * 4 + b] & 0xFF) << (8 * b);
			fields[i] = v;
		}
		System.arraycopy(buf, offset, raw, 0, raw.length);
	}
}
