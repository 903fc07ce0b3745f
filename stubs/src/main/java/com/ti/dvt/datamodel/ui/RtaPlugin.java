/* Stand-in for the vendor analysis framework's UI plug-in (not the real product): activator of the stand-in bundle. */
package com.ti.dvt.datamodel.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class RtaPlugin extends AbstractUIPlugin {
	private static RtaPlugin plugin;

	public RtaPlugin() {
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static RtaPlugin getDefault() {
		return plugin;
	}
}
