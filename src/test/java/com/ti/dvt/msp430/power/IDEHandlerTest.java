/*
 * Tests how connecting and disconnecting the IDE that the adapter manager returns drives the
 * plugin: the dashboard action's enabled state, the capture mode forced for a device profile, and
 * the program path the debug session handler reports. Each test first installs a plugin with a
 * stub device profile, and the After method disconnects so the next test starts unconnected.
 */
package com.ti.dvt.msp430.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.msp430.power.actions.DebugSessionHandler;
import com.ti.dvt.msp430.power.af.PowerActivity;

import org.eclipse.jface.action.Action;
import org.junit.After;
import org.junit.Test;

public class IDEHandlerTest {
	/**
	 * One IDE object is shared by every test here, so a connection left open would carry into the
	 * next test without the disconnect below.
	 */
	IDE ide = IDEAdapterManager.getCurrentIDE();

	@After
	public void disconnect() {
		ide.disconnect();
	}

	/** The menu action is enabled only while an energy-capable MSP430 is connected. */
	@Test
	public void menuActionFollowsConnection() throws Exception {
		TestPlugin.install("fr5969");
		Action action = new Action("EnergyTrace") {};
		IDEHandler.getInstance().setDashboardAction(action);
		assertFalse(action.isEnabled());
		ide.connect();
		assertTrue(action.isEnabled());
		ide.disconnect();
		assertFalse(action.isEnabled());
	}

	/** Connecting a device without state register forces analog mode. */
	@Test
	public void deviceWithoutStateRegisterForcesAnalogMode() throws Exception {
		TestPlugin plugin = TestPlugin.install("g2553");
		plugin.setEnergyOnlyMode(false);
		ide.connect();
		// Builds the CPU listener for the first CPU by hand and calls its connect callback, so the
		// mode check runs right after the g2553 profile's CPU connects.
		IDEHandler.getInstance().new IDECPUEventListener(ide.getCPUList()[0]).onCpuConnected();
		assertTrue(plugin.isEnergyOnlyMode());
	}

	/** The debug session handler knows the loaded program of the current CPU. */
	@Test
	public void sessionKnowsLoadedProgram() throws Exception {
		TestPlugin.install("fr5969");
		DebugSessionHandler.getInstance().setActivity(PowerActivity.getDefault());
		ide.connect();
		ide.loadProgram();
		// The expected path is program.map under the fr5969 stub directory, resolved from the
		// project folder.
		assertEquals(new java.io.File(TestPlugin.project(), "stubs/devices/fr5969/program.map").getPath(),
				DebugSessionHandler.getInstance().getLoadedProgram(null));
		// Clears the singleton's activity so it does not reach later tests.
		DebugSessionHandler.getInstance().setActivity(null);
	}
}
