/* Stand-in for the vendor analysis views (not the real product). */
package com.ti.dvt.ui.views;

public interface IMarkerService {
}
