/* Stand-in for the vendor debug engine (not the real product): answers from the simulated MSP430 board in Device. */
package com.ti.dvt.ccstudioideadapter;

import com.ti.debug.engine.Device;
import com.ti.debug.engine.IApplication;

public class CCStudioIDEAdapter {
	public static IApplication getCCStudioApplication() {
		return Device.getDefault();
	}
}
