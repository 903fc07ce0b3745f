/*
 * Checks two StatModel rules: compareTo keeps a function node's line, start and end line numbers
 * in the copy it builds, and sorting measurements follows their submitted values.
 */
package com.ti.dvt.msp430.power.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

public class StatModelTest {
	/** The model compared with a reference keeps each function's source lines. */
	@Test
	public void compareKeepsFunctionLines() {
		StatModel live = new StatModel("root");
		StatModel.FuncNode func = new StatModel.FuncNode("adc_read");
		func.setLineNo(30);
		func.setStartLineNo(26);
		func.setEndLineNo(34);
		live.getRoot().addChild(func);
		// Compared with an empty model of the same root name, the function is looked up again by
		// name in the resulting model.
		StatModel diff = live.compareTo(new StatModel("root"));
		StatModel.FuncNode clone = (StatModel.FuncNode) diff.findNode(diff.getRoot(), "adc_read", true);
		assertEquals(30, clone.getLineNo());
		assertEquals(26, clone.getStartLineNo());
		assertEquals(34, clone.getEndLineNo());
	}

	/** Measurements order by value, also when they differ by less than one. */
	@Test
	public void measurementsOrderByValue() {
		ArrayList<Measurement> list = new ArrayList<Measurement>();
		// Neighbouring values differ by only 0.6, so the test catches an order that treats values
		// within one as equal.
		for (double v : new double[] { 1.2, 0, 0.6 }) {
			Measurement m = new Measurement(StatModel.FIELD_ENERGY, Measurement.Mode.Snapshot);
			m.submit(v);
			list.add(m);
		}
		Collections.sort(list);
		assertEquals(0, list.get(0).getValue(), 0);
		assertEquals(0.6, list.get(1).getValue(), 0);
		assertEquals(1.2, list.get(2).getValue(), 0);
	}
}
