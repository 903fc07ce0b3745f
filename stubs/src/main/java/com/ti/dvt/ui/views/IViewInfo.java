/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views;

public interface IViewInfo {
	int getPaneCount();

	IPaneInfo getPaneInfo(int index);

	String getTitle();

	interface IPaneInfo {
		/** @return LineBaseProp, DVTGraphProperty or null (table) */
		Object getProperties();

		/** @return the pane, or null while its view is not open */
		IPane getPane();
	}
}
