/*
 * Tests Dashboard with no workbench. One test swaps in a file opener that records the line and
 * checks the line chosen for a selected function. The other puts actions into the tool bar fields
 * by reflection and checks that the save action is disabled while collecting.
 */
package com.ti.dvt.msp430.power.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ti.dvt.msp430.power.TestPlugin;
import com.ti.dvt.msp430.power.core.StatModel;
import com.ti.util.ui.OpenFileUtility;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.Test;

public class DashboardTest {
	/** A selected function opens its source at the line the selection set, else at its start. */
	@Test
	public void functionOpensAtSelectedLine() throws Exception {
		TestPlugin.install("fr5969");
		Dashboard dashboard = new Dashboard();
		// A proxy site that returns null for every call is enough for init in this test.
		dashboard.init((IViewSite) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IViewSite.class }, (proxy, method, args) -> null));
		final int[] opened = { 0 };
		// Records the line that would be opened instead of opening an editor.
		dashboard.openFileUtility = new OpenFileUtility() {
			@Override
			public void openFile(String file, int line, IWorkbenchPage page) {
				opened[0] = line;
			}
		};
		StatModel model = new StatModel("root");
		StatModel.FuncNode func = new StatModel.FuncNode("adc_read");
		func.setFileName("/src/main.c");
		func.setStartLineNo(26);
		Dashboard.MyNodeSelectionListener listener = dashboard.new MyNodeSelectionListener();
		// With only the start line set, the file opens at 26; once setLineNo(30) is called, the
		// next selection opens at 30.
		listener.nodeSelected(model.new NodeSelectionEvent(this, func));
		assertEquals(26, opened[0]);
		func.setLineNo(30);
		listener.nodeSelected(model.new NodeSelectionEvent(this, func));
		assertEquals(30, opened[0]);
	}

	/** While collecting, the tool bar group is disabled, also on a device that can't switch modes. */
	@Test
	public void toolBarFollowsCollecting() throws Exception {
		TestPlugin.install("g2553");
		Dashboard dashboard = new Dashboard();
		Action save = null;
		// The actions are private fields filled by reflection, because the dashboard's controls
		// are never created here.
		for (String name : new String[] { "actPowerOnOff", "actLoadRef", "actSaveRef", "actCapMode", "actCapPeriod", "actStyle" }) {
			Field f = Dashboard.class.getDeclaredField(name);
			f.setAccessible(true);
			Action a = new Action(name) {};
			// powered on, on a device without the richer mode
			a.setEnabled(!name.equals("actCapMode"));
			f.set(dashboard, a);
			if (name.equals("actSaveRef")) save = a;
		}
		// With collecting on, the save action must go disabled, even though the mode action
		// started disabled.
		dashboard.updateToolBarStateWhileCollecting(true);
		assertFalse(save.isEnabled());
	}
}
