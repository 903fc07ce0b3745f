/*
 * Holds one sample record and converts it to and from a little-endian byte buffer. The buffer
 * starts with an 8-byte header whose low byte is the type and whose upper 7 bytes are the
 * timestamp, followed by optional fields chosen by type bits: bit 4 an 8-byte device state, bit 2
 * a 4-byte current, bit 1 a 2-byte voltage, in that order. setType sizes the buffer, setRaw copies
 * bytes in and decodes them, and encode rebuilds the buffer from the fields.
 */
package com.ti.dvt.msp430.power.core;

public class RawRecord {

	boolean bigEndian = false;
	
	byte []raw;
	int type = 0;
	long timestamp = 0;
	int current = 0;
	int voltage = 0;
	DeviceStateRegister dsReg = new DeviceStateRegister(0);
	
	public RawRecord(int type) {
		setType(type);
	}

	/**
	 * Header plus each present field: type 7 gives 8+2+4+8 = 22, type 5 gives 18; any type with no
	 * case, 0 included, gets the 8-byte header alone.
	 */
	public int getBytesNeeded(int type) {
		int len = 8;  // header of: type (1 byte) + time-stamp (7 bytes)
		switch(type) {
		case 1:			// voltage
			len+= 2;
			break;
		case 2:			// current
			len+= 4;
			break;
		case 3:			// current + voltage
			len+= 4;
			len+= 2;
			break;
		case 4:			// device state
			len+= 8;
			break;
		case 5:			// device state + voltage
			len+= 2;
			len+= 8;
			break;
		case 6:			// device state + current
			len+= 4;
			len+= 8;
			break;
		case 7:			// device state + current + voltage
			len+= 2;
			len+= 4;
			len+= 8;
			break;
		}
		return len;
	}
	
	/**
	 * getBytesNeeded never returns less than 8, so a fresh buffer is always allocated and any
	 * previous bytes are dropped.
	 */
	void initRaw(){
		raw = null;
		int bytesNeeded = getBytesNeeded(type);
		if (bytesNeeded>0){
			raw = new byte[bytesNeeded];
		}
	}
	
	public int getRawSize() {
		if (raw == null)
			return 0;
		return raw.length;
	}
	
	public byte[] getRaw() {
		return raw;
	}

	/**
	 * decode reads at least the 8-byte header, so a len below 8 ends in an
	 * ArrayIndexOutOfBoundsException; the type is then taken from the copied bytes.
	 */
	public void setRaw(byte[] data, int offset, int len) {
		if (data.length < offset+len)
			throw new IllegalArgumentException();
		if ((raw == null) || (raw.length != len))
			raw = new byte[len];
		System.arraycopy(data, offset, raw, 0, len);
		decode();
	}

	public void setType(int type) {
		this.type = type;
		initRaw();
	}

	public int getType() {
		return type;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public int getVoltage() {
		return voltage;
	}

	public void setVoltage(int voltage) {
		this.voltage = voltage;
	}

	public DeviceStateRegister getDsReg() {
		return dsReg;
	}

	// input stream - byte-oriented, little endian order
	protected long readLong(int offset) {
		// The int at offset is the low half; masking it stops its sign extension from filling the
		// high word, so bytes 01 00 00 00 02 00 00 00 read as 0x0000000200000001.
		long result = 0;
		int lo = readInt(offset);
		int hi = readInt(offset + 4);
		result = ((long) hi) << 32;
		result |= ((long) lo) & 0xFFFFFFFFL;
		return result;
	}

	protected int readInt(int offset) {
		int result = 0;
		short lo = readShort(offset);
		short hi = readShort(offset + 2);
		result = ((int) hi) << 16;
		result |= ((int) lo) & 0xFFFF;
		return result;
	}

	protected short readShort(int offset) {
		short result = 0;
		byte lo = readByte(offset);
		byte hi = readByte(offset + 1);
		result = (short) (((short) hi) << 8);
		// Same masking as readLong, here keeping a negative low byte from setting bits 8 to 15.
		result |= ((short) lo) & 0xFF;
		return result;
	}

	protected byte readByte(int offset) {
		return raw[offset];
	}

	// output stream

	protected void writeLong(int offset, long data) {
		// Low half first, mirroring readLong.
		writeInt(offset, (int) ((data) & 0xFFFFFFFFL));
		writeInt(offset + 4, (int) ((data >> 32) & 0xFFFFFFFFL));
	}

	protected void writeInt(int offset, int data) {
		writeShort(offset, (short) ((data) & 0xFFFF));
		writeShort(offset + 2, (short) ((data >> 16) & 0xFFFF));
	}

	protected void writeShort(int offset, short data) {
		writeByte(offset, (byte) (data & 0xFF));
		writeByte(offset + 1, (byte) (data >> 8 & 0xFF));
	}

	protected void writeByte(int offset, byte data) {
		raw[offset] = data;
	}

	public void decode() {
		int offset = 0;
		long header = readLong(offset);		offset +=8;
		type = (int)(header & 0xFF);
		// The 56-bit mask strips ones that the arithmetic shift copies in when bit 63 is set;
		// header 0x1203 gives type 3 and timestamp 0x12.
		timestamp = (header >> 8) & 0xFFFFFFFFFFFFFFL;
		// This field order must match encode and the sizes summed in getBytesNeeded, or offsets
		// drift.
		if ((type & 4) != 0) {
			dsReg.setValue(readLong(offset));	offset +=8;
			dsReg.decode();
		}
		if ((type & 2) != 0) {
			current = readInt(offset); 			offset +=4;
		}
		if ((type & 1) != 0) {
			// Voltage is masked to 0..65535, while current stays signed.
			voltage = readShort(offset) & 0xFFFF; offset +=2;
		}
	}

	public void encode() {
		int offset = 0;
		// The buffer is resized to the current type before writing, so every offset below fits; a
		// timestamp wider than 56 bits loses its top byte in the shift.
		initRaw();
		long header = timestamp << 8;
		header |= ((long)type) & 0xFF;
		writeLong(offset,header);   offset +=8;
		if ((type & 4) != 0) {
			// dsReg.encode runs before its value is written out.
			dsReg.encode();
			writeLong(offset,dsReg.value);		offset +=8;
		}
		if ((type & 2) != 0) {
			writeInt(offset,current);			offset +=4;
		}
		if ((type & 1) != 0) {
			// The cast keeps the low 16 bits, so a voltage of 70000 is written as 4464.
			writeShort(offset,(short)voltage);	offset +=2;
		}
	}
}
