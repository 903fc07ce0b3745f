package com.ti.dvt.msp430.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ti.uia.host.config.SessionManager;

import org.junit.Test;

public class ActivatorTest {
	/** The plugin registers its transport and decoder, and keeps its settings across a restart. */
	@Test
	public void registersAndKeepsSettings() throws Exception {
		TestPlugin plugin = TestPlugin.install("fr5969");
		// The transport and the decoder are both registered just by installing the plugin.
		assertNotNull(SessionManager.getDefault().getTransportAdaptorFactory("MSP430_POWER_TRACE"));
		// 0x10000 is LoggerDecoder.LOGGER_ID.
		assertNotNull(SessionManager.getDefault().getLoggerDecoderFactory(0x10000));
		plugin.getProperties().setProperty("CaptureDuration", "5000");
		plugin.saveStates();
		// An empty property set makes sure the value can only come back from the stored file.
		plugin.setProperties(new java.util.Properties());
		plugin.loadStates();
		assertEquals("5000", plugin.getProperties().getProperty("CaptureDuration"));
	}

	/** Enable is off and the mode analog by default; setting the mode it has announces nothing. */
	@Test
	public void preferenceDefaultsAndModeChange() throws Exception {
		TestPlugin plugin = TestPlugin.install("fr5969");
		assertFalse(plugin.isUserEnabled());
		assertTrue(plugin.isEnergyOnlyMode());
		final int[] events = { 0 };
		// Counts every change that the preference store announces.
		plugin.getPreferenceStore().addPropertyChangeListener(e -> events[0]++);
		plugin.setEnergyOnlyMode(false);
		int announced = events[0];
		// Setting the mode that is already set must add no event.
		plugin.setEnergyOnlyMode(false);
		assertFalse(plugin.isEnergyOnlyMode());
		assertTrue(announced > 0);
		assertEquals(announced, events[0]);
	}
}
