/*
 * Implements the action provider interface with placeholder answers: an empty ID, no actions, zero
 * for operation and menu type, and no menu placement or submenu.
 */
package com.ti.dvt.msp430.power;

import com.ti.dvt.ui.views.IActionProvider;
import com.ti.dvt.ui.views.IPane;

import org.eclipse.jface.action.Action;

public class DVTActionProvider implements IActionProvider {

	public String getProviderID() {
		return "";
	}

	public Action[] getActions(IPane pane) {
		return null;
	}

	public int getOperation() {
		return 0;
	}

	public int getMenuType() {
		return 0;
	}

	public String getInsertBefore() {
		return null;
	}

	public String getInsertAfter() {
		return null;
	}

	public String getSubMenu() {
		return null;
	}

}
