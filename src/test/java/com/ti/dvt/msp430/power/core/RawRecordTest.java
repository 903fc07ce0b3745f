package com.ti.dvt.msp430.power.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RawRecordTest {
	/** Encode then decode keeps type, timestamp, current, voltage and the whole device state. */
	@Test
	public void encodeDecodeRoundTrip() {
		RawRecord rec = new RawRecord(7);
		rec.setTimestamp(123456789L);
		rec.setCurrent(1500000);
		rec.setVoltage(3300);
		// LPM3 power mode bits, ACLK and a program counter: fields of three groups
		long state = 0x2C40440000000000L;
		rec.getDsReg().setValue(state);
		rec.encode();
		RawRecord back = new RawRecord(0);
		// Decoding into a record made with type 0 shows that the type, 7, comes from the raw
		// bytes.
		back.setRaw(rec.getRaw(), 0, rec.getRawSize());
		assertEquals(7, back.getType());
		assertEquals(123456789L, back.getTimestamp());
		assertEquals(1500000, back.getCurrent());
		assertEquals(3300, back.getVoltage());
		assertEquals(state, back.getDsReg().getValue());
	}

	/** A field set from a negative int holds its 32 bits unsigned. */
	@Test
	public void fieldWidensIntUnsigned() {
		DeviceStateRegister.Field field = new DeviceStateRegister(2).getGroup(DeviceStateRegister.G_PC);
		// An int of -1 must become 0xFFFFFFFF, not the long -1.
		field.setValue(-1);
		assertEquals(0xFFFFFFFFL, field.getValue());
	}

	/** A mask from bit 0 to bit 63 extracts only its own bits; each revision keeps its own module fields. */
	@Test
	public void masksAndRevisionsKeepTheirBits() {
		// Bit 63 makes the mask negative. Extracting from all ones must still give back exactly
		// the two mask bits.
		assertEquals(0x8000000000000001L, new BitMask(0x8000000000000001L).extract(-1L));
		// A revision 3 register is built first, so revision 2 is shown to keep its own fields
		// afterwards.
		new DeviceStateRegister(3);
		DeviceStateRegister.Group perif = new DeviceStateRegister(2).getGroup(DeviceStateRegister.G_PERIF);
		// In revision 2, TA3 is bit 16.
		assertEquals(0x10000L, perif.getField("TA3").getMask().getMask());
	}
}
