package com.ti.dvt.msp430.power.af;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.msp430.power.TestPlugin;
import com.ti.dvt.msp430.power.core.Node;
import com.ti.dvt.msp430.power.core.StatModel;
import com.ti.dvt.msp430.power.dp.MSPPowerAnalyzer;
import com.ti.dvt.ui.views.core.AxesProp;
import com.ti.dvt.ui.views.core.LineBaseProp;

import org.junit.After;
import org.junit.Test;

public class PowerActivityTest {
	IDE ide = IDEAdapterManager.getCurrentIDE();
	/**
	 * The activity is shared by all tests, so turnOff leaves it off after each one.
	 */
	PowerActivity activity = PowerActivity.getDefault();

	@After
	public void turnOff() {
		// Disconnects first, then turns the activity off.
		ide.disconnect();
		activity.onTurnOff();
	}

	/** Connects, runs the target for the given time and halts it. */
	StatModel capture(long ms) throws InterruptedException {
		ide.connect();
		ide.loadProgram();
		ide.run(1);
		// The target runs for this much wall-clock time. The model is read only after the halt.
		Thread.sleep(ms);
		ide.halt();
		return activity.ppSol.dpPowerAnalyzer.getModel();
	}

	/** Power on loads the solution with the analyzer in place and sets the graphs up. */
	@Test
	public void turnOnLoadsAnalysis() throws Exception {
		TestPlugin.install("fr5969").setEnergyOnlyMode(true);
		activity.setCapPeriod(1000);
		activity.onTurnOn();
		assertTrue(activity.isOn());
		// The processor registered as MSPPwrPreprocessor must be the analyzer itself.
		assertTrue(activity.ppSol.solution.getDataModel().findProcessorByName("MSPPwrPreprocessor") instanceof MSPPowerAnalyzer);
		LineBaseProp power = (LineBaseProp) activity.ppSol.solution.getViewModel()
				.getViewInfo(activity.ppSol.getPowerLineViewID()).getPaneInfo(0).getProperties();
		activity.ppSol.setPowerGraphProperties();
		AxesProp axes = power.getAxesProps().get(0);
		assertEquals("mW", axes.getYAxis().getUnit());
		// A capture period of 1000 ms shows as a span of 1.0E9, so the x axis is in ns.
		assertEquals("1.0E9", axes.getXAxis().getRange().getPropertyValue("span"));
		// a time selected with no Logs view open
		activity.ppSol.onTimeSelection(1e6);
	}

	/** Each capture in the richer mode profiles the system, functions and low-power modes. */
	@Test
	public void captureBuildsProfile() throws Exception {
		TestPlugin.install("fr5969").setEnergyOnlyMode(false);
		activity.setCapPeriod(200);
		activity.onTurnOn();
		// A first capture, then a reconnect. The profile that is checked comes from the second
		// connection.
		capture(400);
		ide.disconnect();
		StatModel model = capture(300);
		Node system = model.findNode(model.getRoot(), "System", true);
		assertTrue(system.getMeasurementValue(StatModel.FIELD_ENERGY) > 0);
		assertNotNull(model.findNode(model.getRoot(), "main", true));
		assertNotNull(model.findNode(model.getRoot(), "_RTS_", true));
		Node lpm3 = model.findNode(model.getRoot(), "LPM3", true);
		// 200 ms are two passes of the recording, whose rows give LPM3 0.356 % of the energy
		double share = 100 * lpm3.getMeasurementValue(StatModel.FIELD_ENERGY) / system.getMeasurementValue(StatModel.FIELD_ENERGY);
		assertEquals(0.356, share, 0.05);
		// Every captured model is named with this prefix.
		assertTrue(model.getName().startsWith("MSP430_D_"));
		IBuffer log = (IBuffer) activity.ppSol.solution.getDataModel().findProcessorByName("bLogMSP");
		// The log buffer must have kept the individual records as well, more than 100 of them.
		assertTrue(log.count() > 100);
	}

	/** A saved profile keeps its raw data; loaded as reference, the live data is reprocessed against it. */
	@Test
	public void saveAndLoadReference() throws Exception {
		TestPlugin.install("fr5969").setEnergyOnlyMode(false);
		activity.onTurnOn();
		StatModel first = capture(300);
		java.io.File dir = java.nio.file.Files.createTempDirectory("profiles").toFile();
		dir.deleteOnExit();
		String file = new java.io.File(dir, "run1.profxml").getPath();
		activity.saveRefDataset(first, file);
		String name = first.getName();
		// Saving writes the raw data into a folder named after the model, next to the saved file.
		assertTrue(new java.io.File(dir, name + "/ETData.xml").exists());
		ide.disconnect();
		capture(200);
		// Loading a reference reprocesses the live capture, so the model read afterwards is the
		// recomputed one.
		StatModel ref = activity.loadRefDataset(file);
		assertEquals(name, ref.getName());
		assertTrue(activity.hasRefDataset());
		StatModel model = activity.ppSol.dpPowerAnalyzer.getModel();
		Node system = model.findNode(model.getRoot(), "System", true);
		assertTrue(system.getMeasurementValue(StatModel.FIELD_ENERGY) > 0);
		assertNotNull(model.findNode(model.getRoot(), "main", true));
		activity.removeRefDataset(file);
		// Removing the reference deletes the saved file.
		assertTrue(!new java.io.File(file).exists());
	}

	/** A file that holds no profile loads as no reference, and is still removed. */
	@Test
	public void fileWithoutProfileIsNoReference() throws Exception {
		java.io.File file = java.io.File.createTempFile("run", ".profxml");
		// Well-formed XML that holds only a string is not a profile.
		java.nio.file.Files.writeString(file.toPath(), "<java><string>run</string></java>");
		assertEquals(null, activity.loadRefDataset(file.getPath()));
		activity.removeRefDataset(file.getPath());
		assertTrue(!file.exists());
	}

	/** With a capture duration the capture stops by itself while the target runs on. */
	@Test
	public void captureDurationStopsCapture() throws Exception {
		TestPlugin.install("fr5969").setEnergyOnlyMode(true);
		activity.setCapPeriod(1000);
		activity.onTurnOn();
		ide.connect();
		ide.run(1);
		// Waits up to 40 × 100 ms = 4 s for the 1000 ms capture to stop on its own.
		for (int i = 0; i < 40 && activity.getState() != PowerActivity.ActivityState.Stopped; i++) {
			Thread.sleep(100);
		}
		assertEquals(PowerActivity.ActivityState.Stopped, activity.getState());
		assertTrue(ide.getCPUList()[0].getTargetRunningState() == 1);
	}
}
