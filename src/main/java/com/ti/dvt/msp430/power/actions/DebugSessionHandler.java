package com.ti.dvt.msp430.power.actions;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDEBoard;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ideadapter.IDESymbolFile;
import com.ti.dvt.msp430.power.Activator;
import com.ti.dvt.msp430.power.af.PowerActivity;

import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;

/**
 * The <code>DebugSessionHandler</code> encapsulates the logic for
 * registering IDE events and reacting to debug session changes.
 * 
 */
public class DebugSessionHandler {
	/**
	 * The <code>CPUState</code> enum describes the state of a debugged CPU
	 * 
	 */
	enum CPUState {
		Unknown,
		Error,
		Disconnected, Connected, Reset, Loaded, Running, FreeRunning, Halted };

	/** static instance */
	private static DebugSessionHandler  debugDebugSessionHandler = null;

	/**
	 * @return The <code>DebugSessionHandler</code> static instance
	 */
	public static DebugSessionHandler getInstance() {
		if (debugDebugSessionHandler == null){
			debugDebugSessionHandler = new DebugSessionHandler();
		}
		return debugDebugSessionHandler;
	}

	/** The <code>IDEListener</code> instance */
	IDEListener ideHandler=null;

	/** <code>IDECPUEventListener</code> instances keyed by cpu name */
	HashMap<String, IDECPUEventListener> cpuHandlers=new HashMap<String, IDECPUEventListener>();

	/** Name of the current CPU */
	String currentCPU;

	/** Activity */
	PowerActivity activity;
	
	/**
	 * Replaces any existing IDE listener, then seeds handlers for every CPU already on the first
	 * board so a session started earlier is still tracked.
	 */
	void initialize() {
		if (ideHandler != null) {
			ideHandler.terminate();
			ideHandler=null;
		}
        ideHandler = new IDEListener();
        ideHandler.initialize();
        if (ide!=null) {
        	// Only board 0 is scanned; CPUs on other boards are picked up only through later add
        	// or change events.
        	IDEBoard[] l=ide.getBoardList();
        	if (l==null) return;
        	if (l.length<1) return;
        	IDEBoard board=l[0];
        	IDECPU[] cpuList=board.getCPUList();
        	if (cpuList==null)return;
        	for (IDECPU cpu : cpuList) {
            	String name=cpu.toString();
            	// onCpuChange would add the handler anyway; the order leaves currentCPU as the
            	// last CPU in the list.
            	onCpuAdded(name);
            	onCpuChange(name);
            }
        }
    }

	/**
	 * The <code>BaseListener</code> base class
	 * 
	 */
    public static abstract class BaseListener {
        boolean registered = false;
      
        public boolean isRegistered() {
            return registered;
        }
      
        public void setRegistered(boolean registered) {
            this.registered = registered;
        }
    
        public abstract void initialize();
        public abstract void terminate();
    }
  
	/** IDE instance */
    IDE ide = null;
    
	/**
	 * The <code>IDEListener</code> registers for IDE debugger events
	 * 
	 */
    public class IDEListener extends BaseListener implements IDE.IIDEEventListener {
        @Override
        public void initialize() {
            // Sets the outer ide field, which onCpuAdded dereferences; it must not be null when
            // CPU events arrive.
            ide = IDEAdapterManager.getCurrentIDE();
            if (ide != null) {
                ide.addEventListener(this);
            }
        }
    
        @Override
        public void terminate() {
            if (ide != null) {
                ide.removeEventListener(this);
            }
            // Cleared even when already null, so a later initialize() must fetch the IDE again.
            ide = null;
        }
    
        @Override
        public void onIDEEvent(int event, String cpu) {
            // Event codes other than these are ignored.
            switch(event) {
              case 0:
                  onDebuggerStarted();
                  break;
              case 1:
                  onDebuggerTerminated();
                  break;
              case 5:
                  onCpuChange(cpu);
                  break;
              case 6:
                  onCpuAdded(cpu);
                  break;
              case 7:
                  onCpuRemoved(cpu);
                  break;
            }
        }
    }

    /**
     * Called when the debug session has started
     */
    public void onDebuggerStarted() {
    	// Existing handlers are dropped without terminate(), so any listeners they registered stay
    	// attached.
    	cpuHandlers.clear();
    }
    
    /**
     * Called when the debug session has terminated
     */
    public void onDebuggerTerminated() {
    	// Terminate all cpu handlers
    	for (String cpuName: cpuHandlers.keySet()) {
    		IDECPUEventListener hcpu = cpuHandlers.get(cpuName);
    		hcpu.terminate();
    	}
    	cpuHandlers.clear();
    }
    
    /**
     * Called when the current cpu has changed
     * @param cpu the name of the cpu
     */
	public void onCpuChange(String cpu) {
		// A null cpu still clears currentCPU and is forwarded to the activity before the early
		// return.
		currentCPU = cpu;
		if (activity != null) {
			activity.onCpuChange(cpu);
		}

		if (cpu == null) return;
		
		onCpuAdded(cpu);
	}

	/**
	 * Called when a <code>MSP430 CPU</code> has been added to the system
	 * @param cpu, the name of the cpu
	 */
	public void onCpuAdded(String cpu) {
		if (cpu == null) {
			return;
		}
		// Duplicate add events for one CPU keep the existing handler, so each CPU gets one
		// listener only.
		if (!cpuHandlers.containsKey(cpu)) {
			// Assumes ide is set; a CPU that the IDE no longer resolves is silently skipped.
			IDECPU idecpu=ide.getCPUByName(cpu);
			if (idecpu != null) {
				cpuHandlers.put(cpu,new IDECPUEventListener(idecpu));
			}
		}
	}
	/**
	 * Called when a <code>MSP430 CPU</code> has been removed from the system
	 * @param cpu, the name of the cpu
	 */
	public void onCpuRemoved(String cpu) {
		if (cpu == null) {
			return;
		}
		if (cpuHandlers.containsKey(cpu)) {
			IDECPUEventListener hcpu = cpuHandlers.get(cpu);
			// Detach before removal so the CPU stops calling back into a discarded handler.
			hcpu.terminate();
			cpuHandlers.remove(cpu);
		}
	}

	/**
	 * The <code>IDECPUEventListener</code>
	 * registers for <code>IDECPU</code> debugger events
	 * 
	 */
	public class IDECPUEventListener extends BaseListener implements
			IDECPU.IIDECPUEventListener {
		IDECPU cpu;
		boolean connected=false;
		boolean loaded=false;
		CPUState state=CPUState.Unknown;
		String programFile=null;
		String projectLoc= null;
		IProject project= null;

		public IDECPUEventListener(IDECPU cpu) {
			this.cpu = cpu;
			// Registration happens in the constructor, so a new instance is already listening.
			initialize();
		}

		@Override
		public void initialize() {
			if (cpu != null) {
				cpu.addEventListener(this);
			}
		}

		@Override
		public void terminate() {
			if (cpu != null) {
				cpu.removeEventListener(this);
				// Nulling cpu makes terminate() idempotent and makes onProgramLoaded a no-op
				// afterwards.
				cpu=null;
			}
		}

		@Override
		public void onIDECPUEvent(int event) {
			Activator.getLogger().fine("CPU Event: "+event);
			switch(event){
			// Any unlisted code, for example 1, 10 or 11, clears the cached program and project
			// location; project itself is kept.
			default:
				programFile=null;
				projectLoc=null;
				break;

			case 0:
			case 8:
				onProgramLoaded();
				break;

			case 5:
				onConnected();
				break;

			case 6:
				onDisconnected();
				break;

			case 7:
				onReset();
				break;

			case 9:
				onRestart();
				break;

			case 2:
				onHalted();
				break;

			case 3:
				onRunning();
				break;

            case 14:
				onFatal();
				break;
				
            // Code 4 falls through none of the clearing, so the cached values stay.
            case 4:
				break;

			// ignored events
			case 15:
			case 16:
			case 12:
			case 13:
			}
		}

		public void onProgramLoaded() {

			// All three caches are cleared first so the getters below recompute from the newly
			// loaded symbols.
			programFile=null;
			project=null;
			projectLoc=null;
			
			if (cpu==null) return;
			getProgramFile();
			getProjectLoc();
			// loaded is true only if a symbol file name was found.
			loaded=(programFile!=null);
			
			if (activity != null) {
				activity.onProgramLoaded(programFile);
				// A load is also reported as a reset so the activity restarts its measurement
				// state.
				activity.onReset();
			}
			
		}

		public String getProgramFile() {
			// A cached value is returned as is; it is reset only by load, disconnect or unhandled
			// events.
			if (programFile != null) {
				return programFile;
			}
			String newProgramName=null;
			IDESymbolFile[] symFiles = cpu.getSymbolFileList();
			if (symFiles != null) {
				if (symFiles.length > 0) {
					// Only the first symbol file counts as the program.
					newProgramName = symFiles[0].getFileName();
					if (newProgramName != null) {
						programFile = newProgramName;
					}
				}
			}
			return programFile;
		}
		
		public String getProjectLoc() {
			if (projectLoc != null) {
				return projectLoc;
			}
			getProject();
			if (project != null) {
				// Assumes the owning project has a location; getLocation() can return null for
				// some projects.
				projectLoc = project.getLocation().toOSString();
			}
			return projectLoc;
		}

		public IProject getProject(){
			if (project != null) return project;
			// Shadows the field; getProgramFile() may still fill the field as a side effect.
			String programFile=getProgramFile();
			if (programFile == null) return null;
			Path path = new Path(programFile);
			project = ProjectCoreUtils.findBuildArtifactOwner(path);
			return project;
		}
		

		public void onHalted() {
			state=CPUState.Halted;
			if (activity != null) {
				activity.onStop();
			}
		}

		public void onRunning() {
			state=CPUState.Running;
			// Dereferences cpu, so a running event after terminate() would fail.
			int targetRunningState = cpu.getTargetRunningState();
			// 2 means the target is running free
			if (targetRunningState == 2) {
				state = CPUState.FreeRunning;
			}
			if (activity != null) {
				activity.setFreeRunning(state == CPUState.FreeRunning);
				activity.onRun();
			}
		}

		public void onConnected() {
			connected=true;
			state=CPUState.Connected;
		}

		public void onDisconnected() {
			connected=false;
			state=CPUState.Disconnected;
			programFile=null;
			projectLoc=null;
		}

		public void onReset() {
		}

		public void onRestart() {
		}

		public void onFatal() {
			state=CPUState.Error;
		}
	}

	/**
	 * Gets the IDECPUEventListener instance by its cpu name
	 * @param cpu, the cpu name
	 * @return The IDECPUEventListener instance
	 */
	IDECPUEventListener getCpuHandler(String cpu) {
		IDECPUEventListener hcpu;
		if (cpu == null) {
			// With a null name, an arbitrary tracked CPU is used, since HashMap order is
			// unspecified.
			if (cpuHandlers.keySet().iterator().hasNext()) {
				cpu = cpuHandlers.keySet().iterator().next();
			}
		}
		if (cpu == null) {
			return null;
		}
		hcpu = cpuHandlers.get(cpu);
		return hcpu;
	}

	/**
	 * 
	 * @param cpu, the cpu name
	 * @return the name of the loaded program
	 */
	public String getLoadedProgram(String cpu) {
		IDECPUEventListener hcpu = getCpuHandler(cpu);
		if (hcpu != null) {
			return hcpu.getProgramFile();
		}
		return null;
	}

	/**
	 * 
	 * @param cpu, the cpu name
	 * @return the location of the project
	 */
	public String getProjectPath(String cpu) {
		IDECPUEventListener hcpu = getCpuHandler(cpu);
		if (hcpu != null) {
			return hcpu.getProjectLoc();
		}
		return null;
	}

	public IProject getProject(String cpu) {
		IDECPUEventListener hcpu = getCpuHandler(cpu);
		if (hcpu != null) {
			return hcpu.getProject();
		}
		return null;
	}

	public void setActivity(PowerActivity activity) {
		this.activity = activity;
		// A null activity fully unregisters from the IDE and every CPU; a non-null one
		// re-registers from scratch.
		if (activity== null){
			if (ideHandler != null) {
				ideHandler.terminate();
			}
			ideHandler = null;
			// Terminate all cpu handlers
	    	for (String cpuName: cpuHandlers.keySet()) {
	    		IDECPUEventListener hcpu = cpuHandlers.get(cpuName);
	    		hcpu.terminate();
	    	}
	    	cpuHandlers.clear();
		} else {
			initialize();
		}
	}

	/**
	 * @return the <code>PowerActivity</code> instance.
	 */
	public PowerActivity getActivity() {
		return activity;
	}

}
