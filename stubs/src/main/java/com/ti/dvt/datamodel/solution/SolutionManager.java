/* Stand-in for the vendor analysis framework (not the real product): opens solution files. */
package com.ti.dvt.datamodel.solution;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

public class SolutionManager {
	static SolutionManager manager = new SolutionManager();

	final CopyOnWriteArrayList<Solution> solutions = new CopyOnWriteArrayList<Solution>();

	public static SolutionManager getDefault() {
		return manager;
	}

	/** @return the solution, or null when the file can't be read */
	public Solution openSolution(String path, boolean b) {
		try {
			Solution s = new Solution(new File(path));
			solutions.add(s);
			return s;
		} catch (Exception e) {
			System.err.println("Cannot open solution " + path + ": " + e);
			return null;
		}
	}

	/** @return the view of an open solution with this id ("type:title@runtime"), or null */
	public ViewModel.ViewInfo findView(String viewId) {
		for (Solution s : solutions) {
			ViewModel.ViewInfo v = (ViewModel.ViewInfo) s.getViewModel().getViewInfo(viewId);
			if (v != null) return v;
		}
		return null;
	}
}
