/* Stand-in for the vendor IDE's debugger controls (not the real product): the Target menu. */
package com.ti.dvt.ideadapter;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class TargetHandler extends AbstractHandler {
	public Object execute(ExecutionEvent event) {
		IDE ide = IDEAdapterManager.getCurrentIDE();
		String id = event.getCommand().getId();
		if (id.endsWith(".connect")) {
			String error = ide.connect();
			if (error != null) {
				MessageDialog.openError(HandlerUtil.getActiveShell(event), "Target", error);
			} else {
				HandlerUtil.getActiveShell(event).getDisplay().asyncExec(ide::loadProgram);
			}
		} else if (id.endsWith(".run")) {
			ide.run(1);
		} else if (id.endsWith(".freerun")) {
			ide.run(2);
		} else if (id.endsWith(".halt")) {
			ide.halt();
		} else if (id.endsWith(".disconnect")) {
			ide.disconnect();
		}
		return null;
	}
}
