/*
 * Tests Transport on the stub IDE: each command written to it comes back as an ACK header through
 * the receiver on channel 0, Start and Stop commands control the reader thread held in the static
 * Transport.transferAgent, event framing survives LoggerDecoder, and testConnection picks a mode
 * per device profile. Because the agent is static, each test connects a new transport and the
 * After method disconnects the IDE.
 */
package com.ti.dvt.msp430.power.uia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.msp430.power.TestPlugin;
import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.EvtRecHeader;
import com.ti.uia.host.core.ITransportAdaptor;
import com.ti.uia.host.core.Session;
import com.ti.uia.host.core.UAMsgHeader;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

public class TransportTest {
	IDE ide = IDEAdapterManager.getCurrentIDE();
	/**
	 * Set by the receiver on each reply; command clears it before writing so an earlier reply
	 * cannot satisfy the checks.
	 */
	UAMsgHeader ack;

	@After
	public void disconnect() {
		ide.disconnect();
	}

	Transport transport(ITransportAdaptor.PortType type) throws Exception {
		// The mode is set before createInstance builds the transport.
		Transport.setMode(Transport.ETMode.ET_PROFILING_ANALOG_DSTATE);
		Transport t = (Transport) Transport.getFactory().createInstance(new Session(new Session.Config(), r -> {}), null, type);
		t.registerReceiver(0, new ITransportAdaptor.TransportOutputStream() {
			// Parses every reply written with this form as a message header; the two-array form
			// below ignores what it gets.
			public void write(byte[] b, int off, int len) {
				ack = new UAMsgHeader();
				try {
					ack.read(b, off);
				} catch (Exception e) {
					// This write declares no checked exception, so a failure from read is rethrown
					// unchecked.
					throw new IllegalStateException(e);
				}
			}

			public void write(byte[] header, byte[] data, int off, int len) {
			}
		});
		t.connect();
		return t;
	}

	void command(Transport t, int cmdId, int seqNum) throws IOException {
		UAMsgHeader msg = new UAMsgHeader();
		msg.setMsgType(UAMsgHeader.EnumMsgType.CMD);
		msg.setCmdId(cmdId);
		msg.setServiceId(3);
		msg.setSeqNum(seqNum);
		// The tag differs from the sequence number by 100, so the checks below show that the tag
		// is echoed on its own.
		msg.setTag(seqNum + 100);
		msg.setDestAddr(5);
		msg.pack();
		ack = null;
		t.write(msg.getRaw());
		assertNotNull(ack);
		assertEquals(UAMsgHeader.EnumMsgType.ACK, ack.getMsgType());
		assertEquals(cmdId, ack.getCmdId());
		assertEquals(seqNum, ack.getSeqNum());
		assertEquals(seqNum + 100, ack.getTag());
		// The reply's source address is the command's destination, 5.
		assertEquals(5, ack.getSrcAddr());
		assertEquals(0xFFFFFFFE, ack.getDestAddr());
	}

	/** Start and Stop are acknowledged; Stop pauses the reader and the next Start resumes the same one. */
	@Test
	public void startStopStartResumesReader() throws Exception {
		TestPlugin.install("fr5969");
		ide.connect();
		Transport t = transport(ITransportAdaptor.PortType.DataOnly);
		command(t, 7, 1);
		// Keeps the reader made by the first Start, to compare with the one after Stop and Start.
		Transport.TransferAgent.ReaderThread reader = Transport.transferAgent.readerThread;
		command(t, 8, 2);
		assertTrue(reader.pause);
		command(t, 7, 3);
		assertSame(reader, Transport.transferAgent.readerThread);
		assertFalse(reader.pause);
		command(t, 4, 4);
		t.disconnect();
		// Disconnecting the transport stops the reader it was using.
		assertTrue(reader.isStopped());
	}

	/** A Start while the reader runs replaces it, and the new reader keeps reading. */
	@Test
	public void startWhileRunningReplacesReader() throws Exception {
		TestPlugin.install("fr5969");
		ide.connect();
		Transport t = transport(ITransportAdaptor.PortType.DataOnly);
		command(t, 7, 1);
		Transport.TransferAgent.ReaderThread first = Transport.transferAgent.readerThread;
		// Lets the first reader run for a while; after the second Start the test waits up to 1 s
		// for it to end, then 300 ms more before checking that the current reader is still
		// running.
		Thread.sleep(200);
		command(t, 7, 2);
		first.join(1000);
		Thread.sleep(300);
		assertFalse(Transport.transferAgent.readerThread.isStopped());
		t.disconnect();
	}

	/** An event's size survives the event header and the decoder, also above 1 MiB. */
	@Test
	public void largeEventIsFramedWhole() throws Exception {
		TestPlugin.install("fr5969");
		Transport t = transport(ITransportAdaptor.PortType.Default);
		// EventHeader is an inner class of ReaderThread, which is itself an inner class of the
		// agent, hence the chained new calls.
		Transport.TransferAgent.ReaderThread.EventHeader header = Transport.transferAgent.new ReaderThread(t).new EventHeader();
		// LoggerDecoder reads bytes 0..3 as the total size and drops 8 header bytes, so a payload
		// of 1 << 20 = 1048576 bytes returns whole only if the total is 1048584.
		header.setPayloadSize(1 << 20, false);
		byte[] event = new byte[header.getTotalSize()];
		header.copyTo(event);
		// Marks the last byte so the test can show the copy reaches the end of the event.
		event[event.length - 1] = 42;
		EventRecord rec = new LoggerDecoder().decode(new EvtRecHeader(), event, 0, event.length);
		assertEquals(1 << 20, rec.payload.length);
		assertEquals(42, rec.payload[rec.payload.length - 1]);
		t.disconnect();
	}

	/** A truncated event is refused. */
	@Test(expected = IOException.class)
	public void truncatedEventIsRefused() throws Exception {
		// Bytes 0..3 give a total of 20 and bytes 4..5 a sequence number of 1; the 10 bytes pass
		// the 8-byte header check, but 20 > 10 raises the IOException.
		byte[] event = { 20, 0, 0, 0, 1, 0, 0, 0, 1, 2 };
		new LoggerDecoder().decode(new EvtRecHeader(), event, 0, event.length);
	}

	/** The connection test finds the best mode each device can do. */
	@Test
	public void connectionTestFindsBestMode() throws Exception {
		TestPlugin.install("fr5969");
		// With no connection the test finds no mode.
		assertNull(Transport.testConnection("MSP430FR5969"));
		ide.connect();
		assertEquals(Transport.ETMode.ET_PROFILING_ANALOG_DSTATE, Transport.testConnection("MSP430FR5969"));
		ide.disconnect();
		// Switches the device profile before reconnecting: the g2553 gets only analog, and the
		// combined capability reads false.
		TestPlugin.useDevice("g2553");
		ide.connect();
		assertEquals(Transport.ETMode.ET_PROFILING_ANALOG, Transport.testConnection("MSP430G2553"));
		assertFalse(Transport.isCapAnalogAndDState());
	}
}
