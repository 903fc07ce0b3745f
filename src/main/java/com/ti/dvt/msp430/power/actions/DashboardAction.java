package com.ti.dvt.msp430.power.actions;

import com.ti.dvt.msp430.power.IDEHandler;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

/**
 * The <code>DashboardAction</code> opens a <code>DashboardView</code>.
 * 
 */
public class DashboardAction implements IWorkbenchWindowActionDelegate {
	/** The window where the <code>DashboardView</code> will show */
	private IWorkbenchWindow window;
	/** The action proxy used by the IDE */
	protected IAction actionProxy;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		try {
			// Needs init() to have run first, since window is only set there.
			window.getActivePage().showView("com.ti.dvt.msp430.power.views.Dashboard");
		} catch (PartInitException e) {
			// A view that fails to open is only logged; the action itself stays enabled.
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Only the first selection event registers the proxy, so IDEHandler gets exactly one
		// action reference.
		if (actionProxy == null) {
			initAction(action);
		}
	}

	/**
	 * Initialize the Dashboard action
	 */
	private void initAction(IAction action) {
		this.actionProxy = action;
		IDEHandler.getInstance().setDashboardAction(action);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

}
