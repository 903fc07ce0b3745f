/*
 * Hands HILRecord.extract two little-endian records built by hand and checks each decoded field.
 */
package com.ti.dvt.msp430.power.dp;

import static org.junit.Assert.assertEquals;

import com.ti.dvt.msp430.power.TestPlugin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class MSPPowerAnalyzerTest {
	/** Both record types are read field by field; timestamps in us become ns. */
	@Test
	public void decodesBothRecordTypes() throws Exception {
		TestPlugin.install("fr5969");
		MSPPowerAnalyzer analyzer = new MSPPowerAnalyzer();
		MSPPowerAnalyzer.HILRecord rec = analyzer.new HILRecord();

		ByteBuffer full = ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN);
		// The first long carries the timestamp above bit 8 and type 7 in the low byte, followed by
		// 8 + 4 + 2 + 4 bytes (26 in all); 1234 us comes back as 1234000 ns.
		full.putLong((1234L << 8) | 7).putLong(0x2C40440000000000L).putInt(1500000).putShort((short) 3300).putInt(77);
		rec.extract(full.array(), 0);
		assertEquals(1234000L, rec.timestamp);
		assertEquals(0x2C40440000000000L, rec.devState);
		assertEquals(1500000, rec.current);
		assertEquals(3300, rec.voltage);
		assertEquals(77, rec.energy);

		// The type 8 record has no device state field, so after the reset devState must read 0.
		rec.reset();
		ByteBuffer analog = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
		analog.putLong((99L << 8) | 8).putInt(2500).putShort((short) 3000).putInt(5);
		rec.extract(analog.array(), 0);
		assertEquals(99000L, rec.timestamp);
		assertEquals(0, rec.devState);
		assertEquals(2500, rec.current);
		assertEquals(3000, rec.voltage);
		assertEquals(5, rec.energy);
	}
}
