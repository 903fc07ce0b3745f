package com.ti.dvt.msp430.power.af;

import com.ti.dvt.datamodel.core.IProgress;
import com.ti.dvt.msp430.power.Activator;
import com.ti.dvt.msp430.power.actions.DebugSessionHandler;
import com.ti.dvt.msp430.power.core.Node;
import com.ti.dvt.msp430.power.core.StatModel;
import com.ti.dvt.msp430.power.dp.MSPPowerAnalyzer;
import com.ti.dvt.msp430.power.uia.Transport;
import com.ti.dvt.msp430.solution.PowerAnalysisSolution;
import com.ti.dvt.uia.datamanagement.UIABuffer;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * The object of MSPPower activity
 * 
 */
public class PowerActivity
{
	public enum ActivityState
	{
		Off,
		Standby,
		/** stopped activity */
		Stopped,
		/** running activity */
		Running,
		/** paused activity */
		Paused
	}

	public interface IStateChangeListener
	{
		void stateChanged(ActivityState newState, ActivityState oldState);
	}

	PowerAnalysisSolution ppSol = null; 
	static PowerActivity defaultInstance = new PowerActivity();

	public static PowerActivity getDefault()
	{
		return defaultInstance;
	}

	CopyOnWriteArrayList<IStateChangeListener> stateChangeListeners = new CopyOnWriteArrayList<IStateChangeListener>();

	public void addStateChangeListener(IStateChangeListener listener)
	{
		stateChangeListeners.add(listener);
	}

	public void removeStateChangeListener(IStateChangeListener listener)
	{
		stateChangeListeners.remove(listener);
	}

	void fireStateChangedEvent(ActivityState newState, ActivityState oldState)
	{
		for (IStateChangeListener listener : stateChangeListeners)
		{
			listener.stateChanged(newState, oldState);
		}
	}

	ActivityState state = ActivityState.Off;

	/**
	 * @return the state
	 */
	public ActivityState getState()
	{
		return state;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(ActivityState state)
	{
		ActivityState oldState = this.state;
		this.state = state;
		// Listeners are called on the calling thread, which may be the capture timer thread via
		// onStop.
		fireStateChangedEvent(this.state, oldState);
	}

	boolean freeRunning = true;

	public boolean isFreeRunning()
	{
		return freeRunning;
	}

	public void setFreeRunning(boolean freeRunning)
	{
		this.freeRunning = freeRunning;
	}

    public PowerActivity ()
    {
        ppSol = new PowerAnalysisSolution();
        state = ActivityState.Off;
    }

    public void onTurnOn()
    {
        Activator.getLogger().entering(this.getClass().getName(), "onTurnOn");
        // Standby is set before load so listeners see the change even while loading runs.
        setState(ActivityState.Standby);

        // select the transport mode
        if(Activator.getDefault().isEnergyOnlyMode()) {
        	Transport.setMode(Transport.ETMode.ET_PROFILING_ANALOG);
        } else {
        	Transport.setMode(Transport.ETMode.ET_PROFILING_ANALOG_DSTATE);
        }

        ppSol.load();
        
        // update datamodel debugger event handler with the activity pointer
        DebugSessionHandler.getInstance().setActivity(this);
        
        // set chart span for the capture period
        updateGraphXSpan(capPeriod);
        
        // Set energyOnly mode parameter
        if(Activator.getDefault().isEnergyOnlyMode()) {
        	this.ppSol.dpPowerAnalyzer.setHeaderType(MSPPowerAnalyzer.ETHeaderType.IVE);
        } else {
        	this.ppSol.dpPowerAnalyzer.setHeaderType(MSPPowerAnalyzer.ETHeaderType.SVIE);
        }
    }
    
    /**
     * 
     * @param periodMS
     */
    public void updateGraphXSpan(int periodMS)
    {
    	// Before load the graphs do not exist, so calls from setCapPeriod or onTurnOn before
    	// ppSol.load() do nothing.
    	if(ppSol.isLoaded() != true){
    		return;
    	}
    	
    	if (periodMS <= 0)
    	{
    		// free running
    		ppSol.setStateGraphXRangeSpan(-1);  
    		ppSol.setPowerGraphXRangeSpan(-1);
    		ppSol.setEnergyGraphXRangeSpan(-1);
    	}
    	else
    	{
    		// The period is in ms while the graph spans take ns, hence the factor 1e6; e.g. 3000
    		// ms gives a span of 3e9. A span of -1 marks free running.
    		ppSol.setStateGraphXRangeSpan(periodMS * 1e6);
    		ppSol.setPowerGraphXRangeSpan(periodMS * 1e6);
    		ppSol.setEnergyGraphXRangeSpan(periodMS * 1e6);
    	}
    }


    public void onTurnOff()
    {
        Activator.getLogger().entering(this.getClass().getName(), "onTurnOff");
        // The debug handler is detached first so no debugger events reach this activity while it
        // shuts down.
        DebugSessionHandler.getInstance().setActivity(null);
        onStop();
        setState(ActivityState.Off);
        ppSol.close();
        statModelManager.clearStats();
        clearSelect(); // clear selected A and B
        
        // Restore transport mode
        Transport.setMode(null);
    }

    public void onToggleOnOff()
    {
        if (isOn())
        	onTurnOff();
        else
        	onTurnOn();
    }

    public boolean isOn()
    {
    	return ppSol.isLoaded();
    }

    public void onRun()
    {
        Activator.getLogger().entering(this.getClass().getName(), "onRun");
        if (ppSol.solution == null)
        	return;
        
        Transport.onStarting();
        if (activeCPU != null)
        {
        	if(ppSol.dpUiaSource.getEngine() != null) {
        		Session _uiaSession = ppSol.dpUiaSource.getEngine().getUiaSession();
            	Session.Config _cfg = _uiaSession.getConfig();
            	ArrayList<com.ti.uia.host.core.Session.Config.Endpoint> eps = _cfg.getEndpoints();
                if (eps != null && eps.size() > 0)
                {
                    String _epName = eps.get(0).getName();
                    // The endpoint is renamed only when the active CPU neither equals its name
                    // (ignoring case) nor ends with it; the session is closed and the engine shut
                    // down before reconfigure so the new endpoint name takes effect.
                    if ((activeCPU.compareToIgnoreCase(_epName) !=0 ) && (!activeCPU.endsWith(_epName)))
                	{
                		_uiaSession.close();
                		ppSol.dpUiaSource.shutdownEngine();
                		eps.get(0).setName(activeCPU);
                		ppSol.dpUiaSource.setUiaSessionConfig(_cfg);
                		ppSol.solution.reconfigure();
                	}
                    if (cpuProgram != null)
                    	eps.get(0).setOutFile(cpuProgram);
                }
        	}
        }
                
        ppSol.setFreeRunning(freeRunning);
        ppSol.solution.run();

        // This re-reads the session after run(), since run or reconfigure may have created new
        // endpoints; the program file is set again on the live endpoint.
        Collection<com.ti.uia.host.core.Endpoint> eps = ppSol.dpUiaSource.getEngine().getUiaSession().getEndpoints().values();
        assert eps.size() == 1;
        com.ti.uia.host.core.Endpoint ep0 = eps.iterator().next(); 
        if (ep0 != null && cpuProgram != null) ep0.setOutFile(cpuProgram);
        
        // connect to the endpoints
        ppSol.dpUiaSource.getEngine().getUiaSession().connect();
        
        // Send start command
        ppSol.dpUiaSource.getEngine().getUiaSession().sendCommand(null, 3, "Start", null);
        
		// Record start time for PP
		ppSol.dpPowerAnalyzer.getModel().setHostStartTimeToCurrent();
		ppSol.dpPowerAnalyzer.setCapturePeriod(capPeriod * 1000);
		// Set chart span for the capture period
		updateGraphXSpan(capPeriod);
		
        setState(ActivityState.Running);
        
        // For fixed time period run we need to do timer based stop
		startRunTimer(capPeriod);
		
		Transport.onStarted();
		
        Activator.getLogger().exiting(this.getClass().getName(), "onRun");
    }

    public void onPause()
    {
        Activator.getLogger().entering(this.getClass().getName(), "onPause");
        if (ppSol.solution == null)
        	return;
        
        setState(ActivityState.Paused);
        
        ppSol.dpUiaSource.getEngine().getUiaSession().sendCommand(null, 3, "Stop", null);
    }

    public void onResume()
    {
        Activator.getLogger().entering(this.getClass().getName(), "onResume");
        if (ppSol.solution == null)
        	return;
        
        setState(ActivityState.Running);
        
        ppSol.dpUiaSource.getEngine().getUiaSession().sendCommand(null, 3, "Start", null);
    }

    public synchronized void onStop()
    {
        Activator.getLogger().entering(this.getClass().getName(), "onStop");
        
        if (ppSol.solution == null)
        	return;
       
        // With no engine there is nothing to stop or disconnect, but the model is still finalised
        // and the state still moves to Stopped.
        if (ppSol.dpUiaSource.getEngine() != null) {
        	// Sends stop command for UIA logs
        	ppSol.dpUiaSource.getEngine().getUiaSession().sendCommand(null, 3, "Stop", null);
        	ppSol.dpUiaSource.getEngine().getUiaSession().disconnect();
        }
        
        stopRunTimer();

        // The end time is set before the name because the name is built from the host time; the
        // model then becomes the current session so getCurrentSession returns it.
        if(ppSol != null && ppSol.dpPowerAnalyzer != null) {
        	StatModel model = ppSol.dpPowerAnalyzer.getModel();
        	if(model != null){
        		// Record end time for PP
        		model.setHostEndTimeToCurrent();
        		
        		// Use start time as session name
        		model.setNameByHostTime();
        		
        		// update measurement value
        		refreshMeasurements(model);
        		
        		// Track the session
        		statModelManager.setCurrentModel(model);

        	}
        }
        
        setState(ActivityState.Stopped);
        ppSol.solution.stop();
        
        updateGraphXSpan(-1);
        
        // The wait is bounded at 50 polls of 20 ms (about one second); on timeout or interrupt the
        // stop carries on without the UIA source thread having finished.
        int loops = 50;
        // wait for UIA source to finish processing data
        while(!ppSol.dpUiaSource.isThreadDone())
        {
        	try
			{
				Thread.sleep(20);
				loops--;
			}
			catch (InterruptedException e)
			{
				break;
			}
        	if (loops <= 0)
        	{
        		Activator.getLogger().fine("Timeout: waiting UIA source thread done");
        		break;
        	}
        }
        
        Activator.getLogger().exiting(this.getClass().getName(), "onStop");
        
        // Alert active debug session that execution has halted
        Transport.onHalt();
    }

    public void onReset()
    {
        Activator.getLogger().entering(this.getClass().getName(), "onReset");
    }

    String cpuProgram = null;
    
    public void onProgramLoaded(String file)
    {
    	cpuProgram = file;
    }
    
    String activeCPU = null;
    public void onCpuChange(String cpu)
    {
    	activeCPU = cpu;
    }

    int capPeriod = 0;
    public int getCapPeriod()
	{
		return capPeriod;
	}

	public void setCapPeriod(int capPeriod)
	{
		this.capPeriod = capPeriod; // startRun capture period
		// Set chart span for the capture period.
		updateGraphXSpan(capPeriod);
	}

	class MyTimerTask extends java.util.TimerTask 
	{
		long duration;
		long period;
		long elapsed ;
		long startTime;
		long endTime;
		
		public MyTimerTask() {}
		/**
		 * @param duration	how long to run. 0 for infinity
		 * @param period	timer period
		 */
		public MyTimerTask( long duration, long period )
		{
			this.duration = duration;// 0 for infinity
			this.period = period;
		}
		
		@Override
		public void run()
		{
			long currentTime = System.currentTimeMillis();
			elapsed = currentTime - startTime;
			StatModel model = ppSol.dpPowerAnalyzer.getModel();
			// When a model exists, elapsed time comes from the target stopwatch rather than the
			// wall clock, so host delays do not shorten or stretch the capture; nanoseconds are
			// divided by 1,000,000, e.g. 2,500,000,000 ns gives 2500 ms.
			if (model != null) {
				long modelElapsed =  model.getTargetStopWatch().getElapsedTime();
				modelElapsed /= 1000000; // ns to ms
				elapsed = modelElapsed;
			}
			// A duration of 0 or less never stops the run here, so a capture period of 0 means
			// free running; a positive period stops once elapsed time reaches it, e.g. 5000 ms
			// ends the capture on the fifth one-second tick.
			if (duration > 0 && elapsed >= duration) 
			{
				endTime = currentTime;
				// onStop runs on the timer thread; it is synchronized, and it cancels this timer
				// through stopRunTimer, so no further ticks follow.
				onStop();
			}
			else
			{
				if (progressMonitor != null)
					progressMonitor.canContinue(elapsed, duration);
			}
		}
		
		public void start()
		{
			startTime = System.currentTimeMillis();
			endTime = 0;
			elapsed = 0;
			// Both the first delay and the repeat use the same period, so the first check happens
			// one period after start, not immediately.
			runTimer.scheduleAtFixedRate(this, period, period);
		}
		
	}

	String lastPath = null; 

	public String getLastPath()
	{
		return lastPath;
	}

	/**
	 * @param lastPath
	 */
	public void setLastPath(String lastPath)
	{
		// A file path is reduced to its parent directory, so the last path is always a directory
		// or null.
		File file = new File(lastPath);
		if(file.isDirectory() ){
			this.lastPath = lastPath;
		} else {
			this.lastPath = file.getParent();
		} 
	}
	
	Timer runTimer = null;
	void startRunTimer(int period)
	{
		Activator.getLogger().entering(this.getClass().getName(), "startRunTimer");
		runTimer = new Timer("EnergyTrace Capture");
		// The capture period in ms is the duration and the tick is 1000 ms, so progress is
		// reported about once a second.
		MyTimerTask timerTask = new MyTimerTask(period, 1000);
		timerTask.start();
	}
	
	void stopRunTimer()
	{
		Activator.getLogger().entering(this.getClass().getName(), "stopRunTimer");
		if(runTimer != null) {
			runTimer.cancel();
			runTimer = null;
		}
		if (progressMonitor != null)
			progressMonitor.done();
		
	}
	
	// local variables for internal process
	
	static String Property_RawData="RawData";
	static String Property_RawDataPath="RawDataPath";
	static boolean keepRawData=true;
	
	/**
	 * 
	 * @param fileName
	 * @return
	 * @throws FileNotFoundException 
	 */
	public StatModel loadRefDataset(String fileName) throws FileNotFoundException
	{
		StatModel sm = null;
		MSPPowerAnalyzer.LogBuffer _logBuffer = null; 
		sm = loadModel(fileName);
		if (sm == null)
			return null;
		
		assert (getPpSol() != null);
		assert (getPpSol().dpPowerAnalyzer != null);
		
		// The loaded reference is selected as B by its stored name, before any raw data is
		// reprocessed.
		selectB(sm.getName());

		if(keepRawData)
		{
			String _path = sm.getProperties().getProperty(Property_RawDataPath);
			if(_path != null && _path.length() >0){
				// get data file and load it to a buffer
				_logBuffer = getPpSol().dpPowerAnalyzer.loadRefBufferFrom(sm.getName(), _path);
			}
			
			if(_logBuffer != null) {
				UIABuffer _tempBuffer = _logBuffer.getBuffer();
				if(_tempBuffer != null){
					sm.getProperties().put(Property_RawData, _tempBuffer);
				}
				// Start to reprocess the buffer
				long _start = ppSol.dpPowerAnalyzer.getModel().getHostStopWatch().getStart();
				getPpSol().dpPowerAnalyzer.reprocess();
				// restore the host start time
				ppSol.dpPowerAnalyzer.getModel().getHostStopWatch().setStart(_start);
				// Only update status to change EnergyTrace Menu / Shortcuts state
				onStop();
			}
		}
		setLastPath(fileName);
		return sm;
	}

	/**
	 * save the current session as reference data set
	 * @param fileName
	 * @throws FileNotFoundException
	 */
	public void saveRefDataset(String fileName) throws FileNotFoundException
	{
		StatModel model = this.getSession(getCurrentSession());
		saveRefDataset(model, fileName);
	}
	
	/**
	 * save reference data set
	 * @param model
	 * @param fileName
	 * @throws FileNotFoundException
	 */
	public void saveRefDataset(StatModel model, String fileName) throws FileNotFoundException
	{
		assert (model != null);
		assert (getPpSol() != null);
		assert (getPpSol().dpPowerAnalyzer != null);
		
		if(keepRawData)
		{
			// create subdirectory for raw data in same parent dir of fileName
			File _file = new File(fileName);
			// Raw data goes in a subdirectory named after the model beside the saved file;
			// removeRefDataset relies on this layout to find and delete it.
			String _path=UIABuffer.createDir(_file.getParent(), model.getName());
			// save local buffer to a file
			String _fileName = getPpSol().dpPowerAnalyzer.saveLocalBufferTo(_path);
			// keep raw data and get filename to build property string			
			model.getProperties().put(Property_RawDataPath, _fileName);
		}
	
		saveModel(model, fileName);
		setLastPath(fileName);
	}

	public void resetRefDataset() {
		assert (getPpSol() != null);
		assert (getPpSol().dpPowerAnalyzer != null);

		getPpSol().dpPowerAnalyzer.clearRefBuffer();
		
		// Start to reprocess the buffer
		long _start = ppSol.dpPowerAnalyzer.getModel().getHostStopWatch().getStart();
		getPpSol().dpPowerAnalyzer.reprocess();
		// Save energy only bit
		ppSol.dpPowerAnalyzer.getModel().setEnergyOnlyMode(Activator.getDefault().isEnergyOnlyMode());
		// restore the host start time
		ppSol.dpPowerAnalyzer.getModel().getHostStopWatch().setStart(_start);
		// Only update status to change EnergyTrace Menu / Shortcuts state
		onStop();
	}
	
	
	/**
	 * remove reference data set
	 * @param fileName
	 * @throws FileNotFoundException
	 */
	public void removeRefDataset(String fileName) throws FileNotFoundException
	{
		StatModel sm = null;
		
		// delete obsolete file
		File _smFile = new File(fileName);
		// A missing file is ignored and nothing is deleted.
		if(!_smFile.exists()) return;
		
		if(keepRawData)
		{	
			// try to get raw data associated to statdata
			sm = StatModel.load(fileName, new StatModel.StatModelExceptionListener());
			String _path = sm == null ? null : sm.getProperties().getProperty(Property_RawDataPath);
			// check and delete raw data
			if(_path != null && _path.length() >0){
				getPpSol().dpPowerAnalyzer.clearRefBuffer();
				// Assumed stored in subfolder of parent with same name of statdata
				File _rootDir = new File(_smFile.getParent());
				if(_rootDir.exists() && _rootDir.isDirectory()){
					
					File _rawDir = new File(_rootDir + File.separator + sm.getName());
					if(_rawDir.exists() && _rawDir.isDirectory()){
						// delete all files in that directory
						File[] _files = _rawDir.listFiles();
						for( int i = 0; i < _files.length; i++){
							_files[i].delete();
							// deleteOnExit covers files that could not be deleted now, for example
							// ones still open.
							_files[i].deleteOnExit();
						}
						// at last delete that directory
						_rawDir.delete();
						_rawDir.deleteOnExit();
					}
				}
			}
		}
		
		_smFile.delete();
		_smFile.deleteOnExit();
	}
		
    public boolean hasRefDataset()
    {
    	if(getPpSol() == null) return false;
    	if(getPpSol().dpPowerAnalyzer == null) return false;
    	
    	return getPpSol().dpPowerAnalyzer.isRefBufferLoaded();

    }
	
	public void refreshMeasurements(StatModel model){
		if(model == null) return;

		for (Node node : model.getRoot().getChildren())
		{
			// Peripheral nodes group measurements, so only their children are refreshed, one level
			// deep.
			if(node instanceof StatModel.PeripheralNode){
				// get all children
				for (Node node2 : node.getChildren())
				{
					node2.refreshMeasurementValue();
				}	
			} else {
				node.refreshMeasurementValue();
			}
		}
	}
	

	/**
	 * Save current session with the file name as parameter. Also add session to the manager list.
	 * The model must have been updated before calling this function.
	 *  
	 * @param fileName: full path + file
	 * @throws FileNotFoundException 
	 */
	public void saveModel(StatModel model, String fileName) throws FileNotFoundException 
	{
		// Null model, null name or empty name are ignored silently; on success the model is added
		// to the session list under its name, replacing any with the same name.
		if(model == null || fileName == null || fileName.length() == 0) return;
		
		if(Activator.getLogger().isLoggable(Level.INFO))
			Activator.getLogger().log(Level.INFO, "Save current session to file: " + fileName);
		
		model.store(fileName, new StatModel.StatModelExceptionListener());
		
		// add session to list
		statModelManager.addStat(model);
	}
	
	/**
	 * Read model from a file and add it to list
	 * 
	 * @param fileName: full path + file
	 * @return session if successful
	 */
	public StatModel loadModel(String fileName) throws FileNotFoundException
	{
		// Returns null for a null or empty name; a loaded model is added to the session list by
		// name.
		if(fileName == null || fileName.length() == 0) return null;
		
		StatModel model=null;
		
		if(Activator.getLogger().isLoggable(Level.INFO))
			Activator.getLogger().log(Level.INFO, "Load session from file: " + fileName);

		model = StatModel.load(fileName, new StatModel.StatModelExceptionListener());

		// add instance to manager
		if(model != null) statModelManager.addStat(model);
		
		return model;
	}
	
	/**getter
	 * Returns the PowerAnalysisSolution object
	 * @return ppSol - PowerAnalysisSolution object 
	 */
    public PowerAnalysisSolution getPpSol() {
		return ppSol;
	}

	/**
	 * retrieve a session from manager, simple wrapper for code readability
	 * @param name
	 * @return
	 */
	public StatModel getSession(String name)
    {
    	return statModelManager.getStat(name);
    }

	/**
	 * retrieve all sessions from manager, simple wrapper for code readability
	 * @return
	 */
    public Collection<StatModel> getSessions()
    {
    	return statModelManager.getStats();
    }
	
	/**
	 * Keep track selection A and B for updated if needed
	 */
    String sessionA = null;
    String sessionB = null;
    public void selectA(String session) { sessionA = session; }
    public void selectB(String session) { sessionB = session; }
    public void clearSelect()			{ sessionA = null; sessionB = null; }
    public boolean isSelectedA(String session) 
    { 
    	if(session == null || sessionA == null) return false;
    	if(session.compareToIgnoreCase(sessionA) == 0)
    		return true;
    	else
    		return false;
    }
    
    public boolean isSelectedB(String session) 
    { 
    	if(session == null || sessionB == null) return false;
    	if(session.compareToIgnoreCase(sessionB) == 0)
    		return true;
    	else
    		return false;
    }
  
	/**
	 * @return the sessionA
	 */
	public String getSelectA()
	{
		return sessionA;
	}

	/**
	 * @return the name of the current session
	 */
	public String getCurrentSession()
	{
		StatModel model = statModelManager.getCurrentModel();
		if (model == null)
			return null;
		return model.getName();
	}
	
	/**
	 * @return the sessionB
	 */
	public String getSelectB()
	{
		return sessionB;
	}

	/**
	 * difference between two sessions identified by their names
	 * @param session1
	 * @param session2
	 * @return
	 */
    public StatModel diffSessions(String session1, String session2)
    {
    	// check for selected session
    	StatModel m1=null,m2=null;
    	
    	m1 = statModelManager.getStat(session1);
    	m2 = statModelManager.getStat(session2);
    	
    	return diffSessions(m1,m2);
    }
    /**
     * Compare two sessions and keep track for changes
     * @param session1
     * @param session2
     * @return diff model, or null if either session is missing
     */
    public StatModel diffSessions(StatModel session1, StatModel session2)
    {
    	if(session1 == null) return null;
    	
    	// With no second session the reference of the first is reset and no diff is made.
    	if(session2 == null) {
    		session1.resetReference();
    		return null;
    	}
    		
		if(Activator.getLogger().isLoggable(Level.INFO))
			Activator.getLogger().log(Level.INFO, "Compare 2 sessions: " +
					session1.getName() + " <-> " + session2.getName() );
		
    	// Check items updated 
    	return session1.compareTo(session2);
    }
	
    /**
     * Helper to keep the capturing session(s) with potential for multiple 
     * sessions
     */
    StatModelManager statModelManager = new StatModelManager();
    
    public class StatModelManager
	{
	    HashMap<String,StatModel> statModels = new HashMap<String,StatModel>();
	    StatModel currentModel = null;
	    
	    public void addStat(StatModel stat)
	    {
	    	// Models are keyed by name, so a second model with the same name replaces the first.
	    	statModels.put(stat.getName(), stat);
	    }
	    
	    public void removeStat(String stat)
	    {
	    	statModels.remove(stat);
	    }
	    
	    public void clearStats()
	    {
	    	statModels.clear();
	    	// clearStats also drops the current model, so getCurrentSession returns null
	    	// afterwards.
	    	currentModel = null;
	    }
	    
	    public StatModel getStat(String name)
	    {
	    	if(isStringEmpty(name)) 
	    		return null;
	    	
	    	// in case we look for the running session
			if (currentModel != null && name.equalsIgnoreCase(currentModel.getName())) 
				return currentModel;
	    	
	    	return statModels.get(name);
	    }
	    
	    public Collection<StatModel> getStats()
	    {
	    	return statModels.values();
	    }
	    
	    private boolean isStringEmpty(String str)
	    {
	    	if(str == null || str.length() == 0)
	    		return true;
	    	else
	    		return false;
	    }

		/**
		 * @return the currentModel
		 */
		public StatModel getCurrentModel()
		{
			return currentModel;
		}

		/**
		 * @param currentModel the currentModel to set
		 */
		public void setCurrentModel(StatModel currentModel)
		{
			this.currentModel = currentModel;
		}
	    
	}

	/**
	 * @return the statModelManager
	 */
	public StatModelManager getStatModelManager() {
		return statModelManager;
	}
	/*
	 * hook to call back to Progress monitor
	 */
	private IProgress.ISource progressMonitor = null; 

	public IProgress.ISource getProgressMonitor() {
		return progressMonitor;
	}

	public void setProgressMonitor(IProgress.ISource progressMonitor) {
		this.progressMonitor = progressMonitor;
	}
}
