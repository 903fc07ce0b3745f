/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views.core;

import com.ti.dvt.datamodel.core.IBuffer;

import org.eclipse.jface.viewers.StructuredSelection;

public class TablePane extends Pane {
	StructuredSelection selected;

	public TablePane(IBuffer buffer) {
		super(buffer);
	}

	public void setSelectedObject(StructuredSelection selection) {
		selected = selection;
	}

	/** @return a selection of the selected record (IDataField[]), or null */
	public Object getSelectedObject() {
		return selected;
	}
}
