/* Stand-in for the vendor IDE adapter (not the real product): the debugger session of the simulated board. */
package com.ti.dvt.ideadapter;

import com.ti.debug.engine.Device;

import java.util.ArrayList;

/**
 * The debugger of the simulated board. The Target menu of the stand-in bundle plays the user's
 * debugger controls; each fires the events a real debugger fires.
 * IDE events: 0 debugger started, 1 terminated, 5 current CPU, 6 CPU added, 7 CPU removed.
 * CPU events: 2 halted, 3 running, 5 connected, 6 disconnected, 8 program loaded.
 */
public class IDE {
	public interface IIDEEventListener {
		void onIDEEvent(int eventType, String eventData);
	}

	final ArrayList<IIDEEventListener> listeners = new ArrayList<IIDEEventListener>();
	IDECPU cpu = null;

	public void addEventListener(IIDEEventListener l) {
		if (!listeners.contains(l)) listeners.add(l);
	}

	public void removeEventListener(IIDEEventListener l) {
		listeners.remove(l);
	}

	void fire(int event, String data) {
		for (IIDEEventListener l : new ArrayList<IIDEEventListener>(listeners)) {
			l.onIDEEvent(event, data);
		}
	}

	public IDECPU getCPUByName(String name) {
		if (cpu != null && cpu.toString().equals(name)) return cpu;
		return null;
	}

	public IDECPU[] getCPUList() {
		return cpu == null ? new IDECPU[0] : new IDECPU[] { cpu };
	}

	public IDEBoard[] getBoardList() {
		if (cpu == null) return null;
		return new IDEBoard[] { new IDEBoard(getCPUList()) };
	}

	/** Target > Connect: session started, CPU added and current, connected. */
	public String connect() {
		Device device = Device.getDefault();
		if (device == null) return "No device profile: set -D" + Device.SETTING + "=<file>.";
		if (cpu != null) return null;
		cpu = new IDECPU(device);
		String name = cpu.toString();
		fire(0, null);
		device.setConnected(true);
		fire(6, name);
		fire(5, name);
		cpu.fire(5);
		return null;
	}

	/** The program is loaded after the connection: program loaded. */
	public void loadProgram() {
		if (cpu != null) cpu.fire(8);
	}

	/** Target > Run (state 1) and Target > Free Run (state 2). */
	public void run(int runningState) {
		if (cpu == null || cpu.device.isRunning()) return;
		cpu.runningState = runningState;
		cpu.device.setRunning(true);
		cpu.fire(3);
	}

	public void halt() {
		if (cpu == null || !cpu.device.isRunning()) return;
		cpu.device.setRunning(false);
		cpu.fire(2);
	}

	/** Target > Disconnect: CPU disconnected and removed, session ended. */
	public void disconnect() {
		if (cpu == null) return;
		halt();
		String name = cpu.toString();
		cpu.device.setConnected(false);
		cpu.fire(6);
		fire(7, name);
		IDECPU old = cpu;
		cpu = null;
		old.listeners.clear();
		fire(1, name);
	}
}
