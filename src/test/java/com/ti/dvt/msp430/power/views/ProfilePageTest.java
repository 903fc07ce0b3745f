package com.ti.dvt.msp430.power.views;

import static org.junit.Assert.assertEquals;

import com.ti.dvt.msp430.power.core.Measurement;
import com.ti.dvt.msp430.power.core.StatModel;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class ProfilePageTest {
	static StatModel model(long elapsedNs) {
		StatModel m = new StatModel("root");
		// The stopwatch runs from 0 to elapsedNs, for example 4000000000 ns = 4 s.
		m.getTargetStopWatch().setStart(0);
		m.getTargetStopWatch().setEnd(elapsedNs);
		return m;
	}

	/** The reference battery life spreads the reference energy over the reference run's time. */
	@Test
	public void referenceBatteryLifeUsesReferenceTime() {
		StatModel live = model(4000000000L);
		// The reference run took 2 s, half of the live run.
		live.compareTo(model(2000000000L));
		ProfilePage page = new ProfilePage();
		ProfilePage.SystemSubNode node = page.new SystemSubNode(null, ProfilePage.SystemSubNodeBase.Type.BatteryLife, live);
		ProfilePage.SystemSubNodeBase.TParameter param = node.new TParameter();
		Measurement reference = new Measurement(StatModel.FIELD_ENERGY, Measurement.Mode.Delta);
		reference.setValue(4.752e9);
		param.ms = new Measurement(StatModel.FIELD_ENERGY, Measurement.Mode.Delta);
		param.ms.setCompare(reference);
		// true selects the reference value and the reference run's time.
		node.updateMsValue(param, true);
		// the reading scaled by 1e-6 is 4752 uJ; over the reference's 2 s the 220 mAh, 3 V battery
		// (2.376e9 uJ) lasts 1e6 s; over the live 4 s it would last twice that
		assertEquals(1e6 / 86400., param.value, 1e-6);
	}

	/** A run shorter than a second still has a battery life, from its time in part seconds. */
	@Test
	public void batteryLifeOfShortRun() {
		// 500000000 ns = 0.5 s, which whole seconds would round down to 0.
		StatModel live = model(500000000L);
		ProfilePage page = new ProfilePage();
		ProfilePage.SystemSubNode node = page.new SystemSubNode(null, ProfilePage.SystemSubNodeBase.Type.BatteryLife, live);
		ProfilePage.SystemSubNodeBase.TParameter param = node.new TParameter();
		param.ms = new Measurement(StatModel.FIELD_ENERGY, Measurement.Mode.Delta);
		param.ms.setValue(4.752e9);
		node.updateMsValue(param, false);
		// 4752 uJ in 0.5 s drain the 2.376e9 uJ battery in 2.5e5 s
		assertEquals(2.5e5 / 86400., param.value, 1e-6);
	}

	/** A recreated page replaces its tree on the parent. */
	@Test
	public void recreateReplacesTree() {
		Shell shell = new Shell(Display.getDefault());
		try {
			ProfilePage page = new ProfilePage();
			page.create(shell);
			page.recreate();
			// After recreate, the shell holds only the new tree.
			assertEquals(1, shell.getChildren().length);
		} finally {
			shell.dispose();
		}
	}
}
