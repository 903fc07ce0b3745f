/*
 * Tracks debugger sessions and target CPUs reported by the current IDE, and keeps the dashboard
 * view and its menu action in step with them. A lazily created single instance registers for IDE
 * events. Each added CPU gets a listener stored by CPU name, and that listener probes a connected
 * MSP430 CPU for EnergyTrace support and may switch the plug-in to energy-only mode. The dashboard
 * is opened and closed on the UI thread, and the menu action is enabled only while at least one
 * capable MSP430 CPU is counted.
 */
package com.ti.dvt.msp430.power;

import com.ti.dvt.datamodel.ui.RtaPlugin;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.msp430.power.dp.MSPPowerAnalyzer;
import com.ti.dvt.msp430.power.uia.Transport;
import com.ti.dvt.msp430.power.views.Dashboard;
import com.ti.dvt.msp430.solution.PowerAnalysisSolution;

import java.util.HashMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;

public class IDEHandler implements IDE.IIDEEventListener
{
	/** a local member to hold a reference to the only instance of this class. */
	private static IDEHandler ideHandler = null;
	/**
	 * This is the static acces point for the instance of this class.
	 * The method will create the instance only if needed.
	 * @return returns the ideInterface connection/reference.
	 */
	public static IDEHandler getInstance()
	{
		if (ideHandler == null)
		{
			ideHandler = new IDEHandler();
		}
		return ideHandler;
	}

	IDE ide = null;
	/**
	 * Per-CPU listeners keyed by the CPU name passed with the add event; each name appears at most
	 * once.
	 */
	HashMap<String, IDECPUEventListener> cpuHandlers = new HashMap<String, IDECPUEventListener>();

	public IDEHandler()
	{
		initialize();
	}

	public void initialize()
	{
		ide = IDEAdapterManager.getCurrentIDE();
		if(ide != null)
			ide.addEventListener(this);
	}

	public void terminate()
	{
		if(ide != null)
			ide.removeEventListener(this);
		ide = null;
	}

	public void onIDEEvent(int eventType, String eventData)
	{
		// Codes 0, 1, 6 and 7 lead to debugger start, debugger end, CPU added and CPU removed;
		// other codes are ignored, but the menu state is still refreshed.
		switch (eventType)
		{
		case 0:
			onDebuggerStarted();
			break;
		case 1:
			onDebuggerTerminated();
			break;
		case 6:
			onCpuAdded(eventData);
			break;
		case 7:
			onCpuRemoved(eventData);
			break;
		}
		updateMenuItem();
	}

	public void onDebuggerStarted()
	{
		boolean autoStart = Activator.getDefault().isUserEnabled();
		if (!autoStart) {
			return; // do nothing
		}
        startupDashboard();
	}

	Dashboard dashboard = null;

	void startupDashboard() {
		final IWorkbench wb =  RtaPlugin.getDefault().getWorkbench();
		// The view is opened asynchronously on the display thread, so dashboard stays null until
		// that runnable has run.
		wb.getDisplay().asyncExec(new Runnable() {
			public void run() {
				IViewPart vp = PowerAnalysisSolution.showView("com.ti.dvt.msp430.power.views.Dashboard", wb.getActiveWorkbenchWindow());
				dashboard = (Dashboard)vp;
			}
		});
	}

	void teardownDashboard() {
		if (dashboard == null) return;
		final IWorkbench wb =  RtaPlugin.getDefault().getWorkbench();
		wb.getDisplay().asyncExec(new Runnable() {
			public void run() {
				PowerAnalysisSolution.hideView("com.ti.dvt.msp430.power.views.Dashboard", wb.getActiveWorkbenchWindow());
				dashboard = null;
			}
		});
	}

	public void onDebuggerTerminated()
	{
		// This is not gated on the user Enable setting, so every listener is detached and the map
		// emptied whenever a debug session ends.
		for (String cpuKey : cpuHandlers.keySet())
		{
			IDECPUEventListener handler = cpuHandlers.get(cpuKey);
			handler.terminate();
		}
		cpuHandlers.clear();
        teardownDashboard();
	}

	public void onCpuAdded(String cpuID)
	{
		// With Enable off, added CPUs are not tracked at all, so they get no listener and no
		// capability probe here.
		boolean autoStart = Activator.getDefault().isUserEnabled();
		if (!autoStart) {
			return; // do nothing
		}
		if(cpuID == null)
			return;
		// A repeated add for a known name is ignored, and a name the IDE cannot resolve to a CPU
		// is skipped.
		if(!cpuHandlers.containsKey(cpuID))
		{
			IDECPU cpu = ide.getCPUByName(cpuID);
			if(cpu != null)
			{
				IDECPUEventListener cpuListener = new IDECPUEventListener(cpu);
				cpuHandlers.put(cpuID, cpuListener);
				// Checks right away in case the CPU is already connected when it is added.
				cpuListener.connectionCheck();
			}
		}
	}

	public void onCpuRemoved(String cpuID)
	{
		boolean autoStart = Activator.getDefault().isUserEnabled();
		if (!autoStart) {
			return; // do nothing
		}
		if(cpuID == null)
			return;
		if(cpuHandlers.containsKey(cpuID))
		{
			cpuHandlers.get(cpuID).terminate();
			cpuHandlers.remove(cpuID);
		}
	}

	public class IDECPUEventListener implements IDECPU.IIDECPUEventListener
	{

		IDECPU cpu;
		boolean energyTraceCapable =false;

		public IDECPUEventListener(IDECPU cpu)
		{
			this.cpu = cpu;
			initialize();
		}

		public void initialize()
		{
			if(cpu != null)
				cpu.addEventListener(this);
		}

		public void terminate()
		{
			if(cpu != null)
			{
				cpu.removeEventListener(this);
				cpu = null;
			}
		}

		public void onIDECPUEvent(int eventType)
		{
			switch (eventType)
			{
			// Codes 5 and 6 lead to the connected and disconnected handlers, and the menu state is
			// refreshed after each.
			case 5:
				onCpuConnected();
				updateMenuItem();
				break;
			case 6:
				onCpuDisconnected();
				updateMenuItem();
				break;
			}
		}

		public boolean isMSP430() {
			if (cpu==null) return false;
			if (cpu.getCPUFamily() == 430)
				return true;
			return false;
		}

		public void onCpuConnected()
		{
			//Check capabilities of MSP430 device when connected
			if(!isMSP430()) {
				return;
			}
			// A null result marks the CPU as not EnergyTrace-capable and ends the handling.
			Transport.ETMode modeCapable = Transport.testConnection(cpu.getCPU());
			if (modeCapable == null) {
				energyTraceCapable = false;
				return;
			}
			energyTraceCapable = true;
			// Without the state register, or when the probe reports analog-only profiling, the
			// plug-in is forced into energy-only mode; otherwise the user's mode is kept.
			if (!MSPPowerAnalyzer.hasJStateReg()) {
				Activator.getDefault().setEnergyOnlyMode(true);
			} else {
				if (modeCapable == Transport.ETMode.ET_PROFILING_ANALOG) {
					Activator.getDefault().setEnergyOnlyMode(true);
				}
			}
			// Opens the dashboard on connect if none is recorded yet, subject to the Enable check
			// in onDebuggerStarted.
			if (dashboard == null) {
				onDebuggerStarted();
			}
		}

		public void onCpuDisconnected()
		{
			if (dashboard == null) {
				return;
			}
			dashboard.powerOff();
		}

		public void connectionCheck()
		{
			if(cpu == null)
				return;
			if(cpu.isTargetConnected())
				onCpuConnected();
		}
	}
	
	public int numMSP430() {
		IDECPU []cpus = ide.getCPUList();
		int count = 0;
		for (IDECPU cpu : cpus) {
			if (cpu.getCPUFamily()==430) {
				// A tracked CPU uses its cached probe result; an untracked one is probed again on
				// each call.
				IDECPUEventListener cpuHandler = cpuHandlers.get(cpu.toString());
				if (cpuHandler != null) {
					if (cpuHandler.energyTraceCapable) {
						count++;
					}
				} else {
					if (Transport.testConnection(cpu.getCPU()) != null) {
						count++;
					}
				}
			}
		}
		return count;
	}

	protected IAction dashboardAction = null;

	public IAction getMenuActionProxy() {
		return dashboardAction;
	}

	public void setDashboardAction(IAction action) {
		dashboardAction = action;
		updateMenuItem();
	}

	public void updateMenuItem() {
		if (dashboardAction==null) return;
		int n = numMSP430();
		if (n > 0) {
			dashboardAction.setEnabled(true);
		} else {
			dashboardAction.setEnabled(false);
		}
	}

}
