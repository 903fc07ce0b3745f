/* Stand-in for the vendor project utilities (not the real product). */
package com.ti.ccstudio.project.core.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class ProjectCoreUtils {
	/** @return the workspace project whose folder holds the file, or null */
	public static IProject findBuildArtifactOwner(IPath path) {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.getLocation() != null && project.getLocation().isPrefixOf(path)) {
				return project;
			}
		}
		return null;
	}
}
