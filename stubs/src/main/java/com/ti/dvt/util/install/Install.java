/* Stand-in for the vendor install paths (not the real product): the folders come from settings. */
package com.ti.dvt.util.install;

import java.io.File;

public class Install {
	/** @return the folder that holds AnalysisLibrary (setting "dvt.directory"), ending with a separator, or null */
	public static String getDVTDirectory() {
		String dir = System.getProperty("dvt.directory");
		if (dir == null) return null;
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	/** @return the user's folder for saved files (setting "dvt.workspace.directory", else the home folder) */
	public static String getWorkspaceDVTDirectory() {
		return System.getProperty("dvt.workspace.directory", System.getProperty("user.home"));
	}
}
