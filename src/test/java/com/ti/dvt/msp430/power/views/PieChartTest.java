/*
 * Drives PieChart on an SWT shell by calling its paint and click handlers with synthetic events.
 * One test builds a CPU root of 100 cycles with two children, clicks the middle of each expected
 * slice and then a corner, and checks the selection events in order. The other clicks before any
 * input and paints with a graphics context the caller owns.
 */
package com.ti.dvt.msp430.power.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ti.dvt.msp430.power.TestPlugin;
import com.ti.dvt.msp430.power.core.Measurement;
import com.ti.dvt.msp430.power.core.Node;
import com.ti.dvt.msp430.power.core.StatModel;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class PieChartTest {
	/** Adds a child, which takes the parent's measurements, and sets its share. */
	static void child(Node parent, String name, double cycles) {
		Node n = new Node(name);
		parent.addChild(n);
		n.getMeasurement(StatModel.FIELD_CYCLE).setValue(cycles);
	}

	/** The pie has a slice per child share; a click inside a slice selects that child. */
	@Test
	public void clickSelectsSlice() throws Exception {
		TestPlugin.install("fr5969");
		Shell shell = new Shell(Display.getDefault());
		try {
			StatModel model = new StatModel();
			Node root = new Node("CPU");
			// The root holds 100 cycles, so the children's 25 and 75 make shares of 25 % and 75 %.
			root.addMeasurement(new Measurement(StatModel.FIELD_CYCLE, Measurement.Mode.Delta), false);
			root.getMeasurement(StatModel.FIELD_CYCLE).setValue(100);
			model.setRoot(root);
			child(root, "AM", 25);
			child(root, "LPM", 75);
			ArrayList<String> selected = new ArrayList<String>();
			// Records each selected node's name, or null when an event carries no node.
			model.addNodeSelectionListener(e -> selected.add(e.node == null ? null : e.node.getName()));

			// A 200 by 200 area puts the centre at (100, 100); the clicks below land 50 pixels
			// from it.
			PieChart pie = new PieChart(shell, SWT.NONE, new Rectangle(0, 0, 200, 200));
			pie.setInput(model, "CPU");
			pie.onPaint();
			// Slices follow the children's order from 0 degrees; the centre is (100, 100).
			String expected = "";
			double start = 0;
			for (Node n : root.getChildren()) {
				// AM: share = 25 / 100 * 2π = π/2, mid π/4, so the click is (135, 65). LPM: share
				// 3π/2, mid 5π/4, so the click is (65, 135). The y term is subtracted because
				// screen y grows downward.
				double share = n.getMeasurementValue(StatModel.FIELD_CYCLE) / 100 * 2 * Math.PI;
				double mid = start + share / 2;
				click(pie, 100 + (int) (50 * Math.cos(mid)), 100 - (int) (50 * Math.sin(mid)));
				expected += n.getName() + ", ";
				start += share;
			}
			// The corner is about 140 pixels from the centre, outside the pie, so it selects null.
			click(pie, 199, 199);
			// For these shares the expected list is "[AM, LPM, null]".
			assertEquals("[" + expected + "null]", selected.toString());
		} finally {
			shell.dispose();
		}
	}

	/** A click before any input selects nothing; painting leaves the caller's graphics context usable. */
	@Test
	public void clickWithoutInputAndPaintKeepsContext() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		GC gc = new GC(shell);
		try {
			PieChart pie = new PieChart(shell, SWT.NONE, new Rectangle(0, 0, 200, 200));
			// Clicking before setInput must return without error.
			click(pie, 100, 100);
			StatModel model = new StatModel("CPU");
			model.getRoot().addMeasurement(new Measurement(StatModel.FIELD_CYCLE, Measurement.Mode.Delta), false);
			child(model.getRoot(), "AM", 1);
			pie.setInput(model, "CPU");
			Event e = new Event();
			e.widget = shell;
			e.display = shell.getDisplay();
			// The paint event carries the test's own context; after painting it must still be
			// usable, and the finally block disposes it.
			e.gc = gc;
			pie.onPaint(new PaintEvent(e));
			assertFalse(gc.isDisposed());
		} finally {
			gc.dispose();
			shell.dispose();
		}
	}

	/**
	 * Builds a mouse event at (x, y) on the pie's parent and calls the click handler directly,
	 * with no real mouse input.
	 */
	static void click(PieChart pie, int x, int y) {
		Event e = new Event();
		e.widget = pie.getParent();
		e.x = x;
		e.y = y;
		pie.onMouseClick(new MouseEvent(e));
	}
}
