/* Stand-in for the vendor IDE adapter (not the real product): the debugger session of the simulated board. */
package com.ti.dvt.ideadapter;

import com.ti.debug.engine.Device;

import java.util.ArrayList;

/** The MSP430 CPU of the simulated board. CPU event codes: see IDE. */
public class IDECPU {
	public interface IIDECPUEventListener {
		void onIDECPUEvent(int eventType);
	}

	final Device device;
	final ArrayList<IIDECPUEventListener> listeners = new ArrayList<IIDECPUEventListener>();
	int runningState = 0;

	IDECPU(Device device) {
		this.device = device;
	}

	public void addEventListener(IIDECPUEventListener l) {
		if (!listeners.contains(l)) listeners.add(l);
	}

	public void removeEventListener(IIDECPUEventListener l) {
		listeners.remove(l);
	}

	void fire(int event) {
		for (IIDECPUEventListener l : new ArrayList<IIDECPUEventListener>(listeners)) {
			l.onIDECPUEvent(event);
		}
	}

	public int getCPUFamily() {
		return 430;
	}

	public String getCPU() {
		return device.getCpuName();
	}

	public boolean isTargetConnected() {
		return device.isConnected();
	}

	public IDESymbolFile[] getSymbolFileList() {
		if (!device.isConnected() || device.getProgram() == null) return null;
		return new IDESymbolFile[] { new IDESymbolFile(device.getProgram()) };
	}

	/** @return 0 halted, 1 running, 2 free running */
	public int getTargetRunningState() {
		return device.isRunning() ? runningState : 0;
	}

	@Override
	public String toString() {
		return device.getCpuName();
	}
}
