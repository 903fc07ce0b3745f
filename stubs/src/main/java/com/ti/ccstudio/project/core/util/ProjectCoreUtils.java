/* Stand-in for the vendor project utilities (not the real product). */
package com.ti.ccstudio.project.core.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class ProjectCoreUtils {
	/** @return the workspace project whose folder holds the file, or null (also when there is no workspace) */
	public static IProject findBuildArtifactOwner(IPath path) {
		IProject[] projects;
		try {
			projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		} catch (IllegalStateException e) {
			return null;
		}
		for (IProject project : projects) {
			if (project.getLocation() != null && project.getLocation().isPrefixOf(path)) {
				return project;
			}
		}
		return null;
	}
}
