/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views;

import org.eclipse.jface.action.Action;

public interface IActionProvider {
	String getProviderID();

	Action[] getActions(IPane pane);

	int getOperation();

	int getMenuType();

	String getInsertBefore();

	String getInsertAfter();

	String getSubMenu();
}
