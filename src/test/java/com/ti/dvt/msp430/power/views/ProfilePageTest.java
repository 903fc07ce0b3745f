package com.ti.dvt.msp430.power.views;

import static org.junit.Assert.assertEquals;

import com.ti.dvt.msp430.power.core.Measurement;
import com.ti.dvt.msp430.power.core.StatModel;

import org.junit.Test;

public class ProfilePageTest {
	static StatModel model(long elapsedNs) {
		StatModel m = new StatModel("root");
		m.getTargetStopWatch().setStart(0);
		m.getTargetStopWatch().setEnd(elapsedNs);
		return m;
	}

	/** J7, J10: the reference battery life spreads the reference energy over the reference run's time. */
	@Test
	public void referenceBatteryLifeUsesReferenceTime() {
		StatModel live = model(4000000000L);
		live.compareTo(model(2000000000L));
		ProfilePage page = new ProfilePage();
		ProfilePage.SystemSubNode node = page.new SystemSubNode(null, ProfilePage.SystemSubNodeBase.Type.BatteryLife, live);
		ProfilePage.SystemSubNodeBase.TParameter param = node.new TParameter();
		Measurement reference = new Measurement(StatModel.FIELD_ENERGY, Measurement.Mode.Delta);
		reference.setValue(4.752e9);
		param.ms = new Measurement(StatModel.FIELD_ENERGY, Measurement.Mode.Delta);
		param.ms.setCompare(reference);
		node.updateMsValue(param, true);
		// the reading scaled by 1e-6 is 4752 uJ; over the reference's 2 s the 220 mAh, 3 V battery
		// (2.376e9 uJ) lasts 1e6 s; over the live 4 s it would last twice that
		assertEquals(1e6 / 86400., param.value, 1e-6);
	}
}
