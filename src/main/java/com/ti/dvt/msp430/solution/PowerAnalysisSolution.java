/*
 * Opens a saved analysis solution from the install directory, replaces its named preprocessor with
 * a new MSPPowerAnalyzer, and gives the UIA log source a session configuration when it has no
 * session file. After load, callers open the log, power, energy and state views. Each view is
 * found through a runtime ID that matches a compound "type:title" ID once any "@" suffix is
 * stripped. Setter methods then write axis spans, units, colors, channel lists and status messages
 * into pane properties, and listener methods attach one range-change listener to every pane. The
 * solution field is the shared state, and most view methods dereference it without a check, so
 * load must succeed first; close() detaches the default listener, stops and closes the solution,
 * and clears the processor handles.
 */
package com.ti.dvt.msp430.solution;

import com.ti.dvt.datamodel.core.Buffer;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.metadata.Level;
import com.ti.dvt.datamodel.metadata.StatusInfo;
import com.ti.dvt.datamodel.solution.Solution;
import com.ti.dvt.datamodel.solution.SolutionManager;
import com.ti.dvt.datamodel.ui.RtaPlugin;
import com.ti.dvt.msp430.power.Activator;
import com.ti.dvt.msp430.power.core.DeviceStateRegister;
import com.ti.dvt.msp430.power.core.StatModel;
import com.ti.dvt.msp430.power.dp.MSPPowerAnalyzer;
import com.ti.dvt.msp430.power.uia.Transport;
import com.ti.dvt.ui.views.IMarkerService;
import com.ti.dvt.ui.views.IPane;
import com.ti.dvt.ui.views.IViewInfo;
import com.ti.dvt.ui.views.core.AutoRange;
import com.ti.dvt.ui.views.core.AxesProp;
import com.ti.dvt.ui.views.core.ChannelProp;
import com.ti.dvt.ui.views.core.ChannelProperty;
import com.ti.dvt.ui.views.core.DVTGraphProperty;
import com.ti.dvt.ui.views.core.LineBaseProp;
import com.ti.dvt.ui.views.core.Range;
import com.ti.dvt.ui.views.core.RangeChange;
import com.ti.dvt.uia.dp.UIALogSource;
import com.ti.dvt.util.install.Install;
import com.ti.uia.host.core.Session;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.views.properties.IPropertySource;

public class PowerAnalysisSolution {

		// Solution with the overall model of power analysis
		
		public static String solutionName = "MSP430_PDx";
		/**
		 * Name of the processor that load looks up and casts to UIALogSource; the cast fails if
		 * the processor has another type.
		 */
		public static String dataSourceName = "UIALogSource";
		/**
		 * Name of the processor that load swaps for a new MSPPowerAnalyzer; load returns false
		 * when no processor has this name.
		 */
		public static String procDpName = "MSPPwrPreprocessor";
		public static String mainLogTable = "Logs";
		/**
		 * Used as view titles, the secondary half of compound view IDs, joined to a view type by
		 * VIEW_ID_SEP.
		 */
		public static String perifStateGraph = "States";
		public static String powerLineGraph = "Power";
		public static String energyLineGraph = "Energy";
		
		// Solution object
		public Solution solution = null;
		
		// Data processors (interesting ones)
		public UIALogSource dpUiaSource = null;
		/**
		 * Set only by load, after a successful replacement, and cleared by close; the status
		 * methods and getMainLogFieldIndex dereference it without a check.
		 */
		public MSPPowerAnalyzer dpPowerAnalyzer = null;
		
		/**
		 * Name of the log buffer processor; the span and state methods fall back to it when a pane
		 * has no input, and getLogBuffer returns it.
		 */
		private String s_buffLog = "bLogMSP";
		
		/**
		 * View type IDs, the primary half of compound view IDs built by constructViewID.
		 */
		String s_vidTable	= "com.ti.dvt.ui.views.table";
		String s_vidDVTGr	= "com.ti.dvt.ui.views.dvtgraph";
		String s_vidLine	= "com.ti.dvt.ui.views.line";

		//---------------------------------------------------------------------------------------------------------
		public static String msgFreeRunInfo = "Debugger activity such as breakpoint polling \n"+
											"or device state capture amounts to additional energy \n" +
											"consumption of the target system. In order to measure \n" +
											"energy consumption without debugger activity, please \n" +
											"use Free Run option in combination with the \n" +
											Activator.ModeAnalogTM+" mode. This combination will eliminate \n" +
											"energy consumption contributed by the debug logic. \n" + 
											"Please note that in Free Run previously enabled hardware \n"+
											"breakpoints will be hit and the device will stop, but the \n"+
											"IDE will not halt automatically. The IDE will reconnect \n"+
											"with the target microcontroller when clicking on the \n"+
											"Halt button.";
		
		// Default state of Free Run mode:
		boolean freeRunning = true;
		//---------------------------------------------------------------------------------------------------------

		public boolean isFreeRunning() {
			return freeRunning;
		}

		/**
		 * Read on each call by the span methods (channel color) and the status methods (free-run
		 * warning), so a change shows on the next such call.
		 */
		public void setFreeRunning(boolean freeRunning) {
			this.freeRunning = freeRunning;
		}
		
		
		
		//---------------------------------------------------------------------------------------------------------
		
		
		
	public boolean load() {
		// Reloading first closes the previous solution, which detaches the default listener and
		// drops the old processor handles.
		if (solution != null) {
			close();
		}
		
		// If the install directory is unknown, openSolution is called with an empty path and load
		// fails if that yields null.
		String solutionFile = "";
		// dvt_area is joined directly to "AnalysisLibrary" with no separator added, so the path is
		// correct only when dvt_area ends in a separator.
		String dvt_area = Install.getDVTDirectory();
		if (dvt_area != null) {
	        solutionFile = dvt_area + "AnalysisLibrary" + File.separator + "DataProviders" 
	        				+ File.separator + "Msp430LogViewer" + File.separator 
	        				+ solutionName;
		}
		
		// Cleared so the state-graph channel list is built again for the new solution the next
		// time openViewStates runs.
		stateGrModified = false;
		
		solution = SolutionManager.getDefault().openSolution(solutionFile, true);
		if (solution == null) {
			return false;
		}
		
		// Load the data model
		DataModel dm = solution.getDataModel();
				
		// Replace the MSP power analyzer
		dpPowerAnalyzer = new MSPPowerAnalyzer();
		// The name is set before the swap so later lookups by procDpName, and the status source
		// name, refer to the new instance.
		dpPowerAnalyzer.setName(procDpName);
		// If the named processor is missing, the solution is closed and load reports failure.
		if (replaceDP(dm, procDpName, dpPowerAnalyzer) == false) {
			// The new solution is closed without a stop call, and dpPowerAnalyzer keeps the
			// unattached instance created above.
			solution.close();
			solution = null;
			return false;
		}	
		
		// Get handle to the UIA data source
		//-----------------------------------------
		dpUiaSource = (UIALogSource)dm.findProcessorByName(dataSourceName);
		// Without a uia session file, build the session configuration here
		if ((dpUiaSource.getUiaSessionConfigFile() == null) || 
			(dpUiaSource.getUiaSessionConfigFile().length() == 0)) {
				// createUiaConfig reads solution's data model, so it can only run after
				// openSolution has set the solution field.
				Session.Config cfg = createUiaConfig(dpUiaSource);
				dpUiaSource.setUiaSessionConfig(cfg);
		}
				
		// Configure the data model
		solution.reconfigure();

		
		// Do not save solution changes automatically (e.g. to save layout automatically)
		solution.setAutoSaveEnabled(false);
		
		// Views are not opened here; showDefaultViews or the openView methods do that afterwards.
		return true;
	}
	
	void openViewLog() {
		// getMainLogViewID returns null when no view matches; showView asserts a non-null ID and
		// calls lastIndexOf on it.
		String vid = getMainLogViewID();
		showView(vid, null);
	}
	
	void openViewPower() {
		String vid = getPowerLineViewID();
		showView(vid, null);
		// Properties are set again each time the view opens, so the Y unit and format follow the
		// current energy-only mode.
		setPowerGraphProperties();
	}
	
	void openViewEnergy() {
		String vid = getEnergyLineViewID();
		showView(vid, null);
		setEnergyGraphProperties();
	}
	
	/**
	 * Makes the state-graph channel list build once per load, so later opens keep any changes made
	 * in the view; load resets it.
	 */
	boolean stateGrModified = false;
	void openViewStates() {
		String vid = getPerifStateViewID();
		showView(vid, null);	
		if (stateGrModified) {
			return;
		}
		setStateGraphProperties();
		stateGrModified = true;
	}
		
	
		
	//------------------------------------------------------------------------------------------
	// Configuration functions for UIA data source
	
		Session.Config createUiaConfig(UIALogSource ds) 
	{
	// Build a UIA session configuration with one endpoint and the power transport.

		Session.Config cfg = new Session.Config();
		// The data model lets the rta and uia file names resolve relative to the data source named
		// by ds.getName().
		DataModel dm = solution.getDataModel();

		// Configure the endpoint (RTSC/RTA)
		Session.Config.Endpoint endpt = new Session.Config.Endpoint();
		endpt.setName("CPU_0");
		// The single endpoint is fixed as "CPU_0" with this clock frequency; the session has no
		// other endpoints.
		endpt.setClockFreq(500000000L);
		endpt.setOutFile(null);		
		endpt.setRtaFile(DataModel.findAbsoluteFileName("MSP430_PD.rta.xml", dm, ds.getName()));
		endpt.setUiaFile(DataModel.findAbsoluteFileName("MSP430_PD.uia.xml", dm, ds.getName()));
		cfg.addEndpoint(endpt);

		// Configure the event transport
		Session.Config.Transport evtTransport = new Session.Config.Transport();
		// Events and messages both use the same transport type name from
		// Transport.getTransportName().
		evtTransport.setType(Transport.getTransportName());
		cfg.setEventTransport(evtTransport);

		// Configure the message transport
		Session.Config.Transport msgTransport = new Session.Config.Transport();
		msgTransport.setType(Transport.getTransportName());
		cfg.setMsgTransport(msgTransport);

		return cfg;
	}

	//------------------------------------------------------------------------------------------
	
	public void close() {
		// A no-op when nothing is loaded, so it is safe to call twice.
		if (solution != null) {
			if (defaultSelectionListener != null) {
				// The listener is removed before close because removal walks the solution's view
				// model to reach each pane.
				removeSelectionListener(defaultSelectionListener);
			}
			// The solution is stopped before it is closed.
			solution.stop();
			solution.close();
			solution = null;
			// Clearing the handles makes getStatModel return null until the next load.
			dpUiaSource = null;
			dpPowerAnalyzer = null;
		}		
	}

	//---------------------------------------------------------------------------------------------------------


	public boolean isLoaded() {
		if (solution != null) {
			return true;
		} else{
			return false;
		}
	}
	
	//---------------------------------------------------------------------------------------------------------

	private boolean replaceDP(DataModel dm, String oldDPname, IDataProcessor newDP) {
		
		// Returns false only when no processor has the old name; every other path rewires the
		// chain and returns true.
		IDataProcessor oldDP = dm.findProcessorByName(oldDPname);
		if (oldDP == null) {
			return false;
		}
		
		// The upstream link is kept only when the old processor has exactly one parent, whose
		// output 0 is taken as its feed; with zero or several parents the new processor gets no
		// input connection.
		IDataProcessor.IOutput oldDP_input = null;
		ArrayList<IDataProcessor> parentNodes = dm.getParents(oldDP);
		if ( (parentNodes != null) &&
			 (parentNodes.size() == 1) ) {
			oldDP_input = parentNodes.get(0).getOutput(0);
		}
		
		// Downstream inputs are captured before removeProcessor, while the old processor still
		// exposes its outputs.
		IDataProcessor.IInput[] oldDP_output = null;
		if (oldDP.getNumOutputs() > 0) {
			oldDP_output = new IDataProcessor.IInput[oldDP.getNumOutputs()];
			for (int i = 0; i < oldDP_output.length; i++) {
				// E.g. an old processor with two outputs feeding buffers A and B records [A.input,
				// B.input]; the new processor's output 0 is then wired to A and output 1 to B.
				oldDP_output[i] = oldDP.getOutput(i).getInput();
			}
		}
		 		
		dm.removeProcessor(oldDP, false);
		
		// Add this data processor to DataModel
		dm.addProcessor(newDP);
		
		// Add it to the signal chain
		if (oldDP_input != null) {
			// The new processor is fed on its input 0, matching the single captured upstream
			// output.
			dm.connectOutput(oldDP_input, newDP.getInput(0));
		}
		if (oldDP_output != null) {
			if (oldDP_output.length > 0) {
				for (int i = 0; i < oldDP_output.length; i++) {
					// The new processor must have at least as many outputs as the old one, or
					// getOutput(i) is asked for an index it may lack.
					dm.connectOutput(newDP.getOutput(i), oldDP_output[i]);
				}
			} else {
				return true;
			}
		}
				
		return true;	
	}
	
	/**
	 * Only panes whose properties are a DVTGraphProperty are changed, and only on the X axis of
	 * axes group 0.
	 */
	public void setStateGraphXRangeSpan(double span) {
		
		// Set range span for peripheral state view
		IViewInfo viewInfo  = solution.getViewModel().getViewInfo(getPerifStateViewID());
		// Returns without change when the solution has no state view.
		if (viewInfo == null) {
			return;
		}
		int numPanes = viewInfo.getPaneCount();
		for (int i = 0; i < numPanes; i++) {
			IViewInfo.IPaneInfo paneInfo = viewInfo.getPaneInfo(i);		
			if (paneInfo != null) {
				Object properties = paneInfo.getProperties();
				if ( (properties != null) && (properties instanceof IPropertySource) ) {
					IPropertySource source = (IPropertySource) properties;
					if (source instanceof DVTGraphProperty) {
						// span > 0 sets SpanOption 1, otherwise 0, and span is always stored as
						// text: 0.5 gives option 1 and "0.5", 0 gives option 0 and "0.0".
						DVTGraphProperty dvtGrProp = (DVTGraphProperty) source;
																		
						// Set the span for X range
						if (span > 0) {
							((AxesProp)dvtGrProp.getAxesProps().get(0)).getXAxis().getRange().setPropertyValue("SpanOption", new Integer(1));
						} else {
							((AxesProp)dvtGrProp.getAxesProps().get(0)).getXAxis().getRange().setPropertyValue("SpanOption", new Integer(0));
						}
						((AxesProp)dvtGrProp.getAxesProps().get(0)).getXAxis().getRange().setPropertyValue("span" , Double.toString(span));
				
					}
				}				
			}	
		}
	}
	
	
	/**
	 * Besides setting the X span, counts the records reachable from the panes to decide whether
	 * the free-run warning is shown.
	 */
	public void setPowerGraphXRangeSpan(double span) {
		
	   	// Set range span for power-vs-time view
		IViewInfo viewInfo  = solution.getViewModel().getViewInfo(getPowerLineViewID());
		if (viewInfo == null) {
			return;
		}
		int numPanes = viewInfo.getPaneCount();
		// Sums record counts over all panes; two panes that fall back to the same log buffer count
		// it twice, but only whether the sum is above zero is used.
		int totalRecs = 0;
		for (int i = 0; i < numPanes; i++) {
			IViewInfo.IPaneInfo paneInfo = viewInfo.getPaneInfo(i);		
			if (paneInfo != null) {
				Object properties = paneInfo.getProperties();
				if ( (properties != null) && (properties instanceof IPropertySource) ) {
					
					if (paneInfo.getPane() != null) {
						Object input = paneInfo.getPane().getInput();
						// A pane with no input is treated as showing the named log buffer.
						if (input == null) {
							// Find the data processor by its known name
							DataModel dm = solution.getDataModel();
							input = dm.findProcessorByName(s_buffLog);
						}
						if ( (input != null) && (input instanceof IBuffer) ) {
							IBuffer buff = (IBuffer)input;
							int recs = buff.count();
							totalRecs += recs;
						}
					}
					
					IPropertySource source = (IPropertySource) properties;
					if (source instanceof LineBaseProp) {
						// Channel 0 is drawn green (0,255,0) only in energy-only mode while
						// free-running, otherwise cyan (0,255,255); channel 1 is the reference
						// trace, visible only when the analyzer has a reference buffer loaded.
						LineBaseProp lineGrProp = (LineBaseProp) source;
																		
						// Set the span for X range
						if (span > 0) {
							((AxesProp)lineGrProp.getAxesProps().get(0)).getXAxis().getRange().setPropertyValue("SpanOption", new Integer(1));
						} else {
							((AxesProp)lineGrProp.getAxesProps().get(0)).getXAxis().getRange().setPropertyValue("SpanOption", new Integer(0));
						}
						((AxesProp)lineGrProp.getAxesProps().get(0)).getXAxis().getRange().setPropertyValue("span" , Double.toString(span));
						
						// Set the color of the different channels
						if (Activator.getDefault().isEnergyOnlyMode()  && freeRunning) {
							((ChannelProp)lineGrProp.getChannelProps().get(0)).setForegroundRGB(new RGB (0, 255, 0));
						} else {
							((ChannelProp)lineGrProp.getChannelProps().get(0)).setForegroundRGB(new RGB (0, 255, 255));
						}
						
						// If a reference buffer exist from a previous measurement keep it visible.
						if ( (dpPowerAnalyzer != null) &&
							 (dpPowerAnalyzer.isRefBufferLoaded()) ) {
							((ChannelProp)lineGrProp.getChannelProps().get(1)).setVisible(true);
						} else {
							((ChannelProp)lineGrProp.getChannelProps().get(1)).setVisible(false);
						}

					}
				}				
			}	
		}
		
		// With no records in any pane, the status is sent with no message; otherwise the free-run
		// text is added when not free-running.
		showPowerGraphStatus(totalRecs > 0);
	}
		
	/**
	 * Sets the Y unit, format and, for a fixed range, the bounds of axes group 0 in each
	 * line-graph pane of the power view.
	 */
	public void setPowerGraphProperties() {

		// Set Y axis unit, format and range for power-vs-time view
		IViewInfo viewInfo  = solution.getViewModel().getViewInfo(getPowerLineViewID());
		if (viewInfo == null) {
			return;
		}
		int numPanes = viewInfo.getPaneCount();
		for (int i = 0; i < numPanes; i++) {
			IViewInfo.IPaneInfo paneInfo = viewInfo.getPaneInfo(i);		
			if (paneInfo != null) {
				Object properties = paneInfo.getProperties();
				if ( (properties != null) && (properties instanceof IPropertySource) ) {
					IPropertySource source = (IPropertySource) properties;
					if (source instanceof LineBaseProp) {
						LineBaseProp lineGrProp = (LineBaseProp) source;
						// Set the units to use
						double ystart = 0.1;
						double yend = 360;
						String unit = "";
						String displayFormat = "None";
						if (Activator.getDefault().isEnergyOnlyMode()) {
							unit = "mW";
							displayFormat = "Time ns!ns!#,##0.###";
							ystart = 0.001;
						} else {
							unit = "";
							displayFormat = "None";
						}
						((AxesProp)lineGrProp.getAxesProps().get(0)).getYAxis().setUnit(unit);
						((AxesProp)lineGrProp.getAxesProps().get(0)).getYAxis().setDisplayFormat(displayFormat);
						Range yrange = ((AxesProp)lineGrProp.getAxesProps().get(0)).getYAxis().getRange();
						boolean fixedRange = true;
						if (yrange instanceof AutoRange) {
							AutoRange ayrange =  (AutoRange) yrange;
							if (ayrange.getAuto()) {
								fixedRange = false;
							}
						}
						// An auto range is left as it is; a fixed range gets setAll(start, end,
						// end - start, start), e.g. energy-only gives (0.001, 360, 359.999, 0.001)
						// and otherwise (0.1, 360, 359.9, 0.1).
						if (fixedRange) {
							yrange.setAll(ystart, yend, yend - ystart, ystart);
						}
					}
				}				
			}	
		}
	}
	
	/**
	 * Show status in the  "Power over time" view.
	 **/
	public void showPowerGraphStatus(boolean visible) {
		// Always sends a WARNING StatusInfo, with text and detail only when visible is true and
		// Free Run is off, so a visible log while free-running sends null text.
		Level level = Level.WARNING;
		String msg = null;
		String msgDetail = null;
		if (visible && freeRunning == false) {
			msgDetail = msgFreeRunInfo;
			msg = "...";
		}
		// Uses the analyzer's name as the status source, so this needs a loaded analyzer.
		StatusInfo sinfo = new StatusInfo(level, msg, msgDetail, dpPowerAnalyzer.getName());
		dpPowerAnalyzer.sendMetadata(sinfo);
	}

	/**
	 * Same steps as setPowerGraphXRangeSpan, applied to the energy view and ending in
	 * showEnergyGraphStatus.
	 */
	public void setEnergyGraphXRangeSpan(double span) {
		
	   	// Set range span for energy-vs-time view
		IViewInfo viewInfo  = solution.getViewModel().getViewInfo(getEnergyLineViewID());
		if (viewInfo == null) {
			return;
		}
		int numPanes = viewInfo.getPaneCount();
		int totalRecs = 0;
		for (int i = 0; i < numPanes; i++) {
			IViewInfo.IPaneInfo paneInfo = viewInfo.getPaneInfo(i);		
			if (paneInfo != null) {
				Object properties = paneInfo.getProperties();
				if ( (properties != null) && (properties instanceof IPropertySource) ) {
					
					if (paneInfo.getPane() != null) {
						Object input = paneInfo.getPane().getInput();
						if (input == null) {
							// Find the data processor by its known name
							DataModel dm = solution.getDataModel();
							input = dm.findProcessorByName(s_buffLog);
						}
						if ( (input != null) && (input instanceof IBuffer) ) {
							IBuffer buff = (IBuffer)input;
							int recs = buff.count();
							totalRecs += recs;
						}
					}
					
					IPropertySource source = (IPropertySource) properties;
					if (source instanceof LineBaseProp) {
						LineBaseProp lineGrProp = (LineBaseProp) source;
																		
						// Set the span for X range
						if (span > 0) {
							((AxesProp)lineGrProp.getAxesProps().get(0)).getXAxis().getRange().setPropertyValue("SpanOption", new Integer(1));
						} else {
							((AxesProp)lineGrProp.getAxesProps().get(0)).getXAxis().getRange().setPropertyValue("SpanOption", new Integer(0));
						}
						((AxesProp)lineGrProp.getAxesProps().get(0)).getXAxis().getRange().setPropertyValue("span" , Double.toString(span));
						
						// Set the color of the different channels
						if (Activator.getDefault().isEnergyOnlyMode()  && freeRunning) {
							((ChannelProp)lineGrProp.getChannelProps().get(0)).setForegroundRGB(new RGB (0, 255, 0));
						} else {
							((ChannelProp)lineGrProp.getChannelProps().get(0)).setForegroundRGB(new RGB (0, 255, 255));
						}
						
						// If a reference buffer exist from a previous measurement keep it visible.
						if ( (dpPowerAnalyzer != null) &&
							 (dpPowerAnalyzer.isRefBufferLoaded()) ) {
							((ChannelProp)lineGrProp.getChannelProps().get(1)).setVisible(true);
						} else {
							((ChannelProp)lineGrProp.getChannelProps().get(1)).setVisible(false);
						}

					}
				}				
			}	
		}
		
		showEnergyGraphStatus(totalRecs > 0);
	}
		
	/**
	 * Unlike the power view, only the Y unit ("uJ" in energy-only mode) and format are set; the Y
	 * range is not touched.
	 */
	public void setEnergyGraphProperties() {

		// Set Y axis unit and format for energy-vs-time view
		IViewInfo viewInfo  = solution.getViewModel().getViewInfo(getEnergyLineViewID());
		if (viewInfo == null) {
			return;
		}
		int numPanes = viewInfo.getPaneCount();
		for (int i = 0; i < numPanes; i++) {
			IViewInfo.IPaneInfo paneInfo = viewInfo.getPaneInfo(i);		
			if (paneInfo != null) {
				Object properties = paneInfo.getProperties();
				if ( (properties != null) && (properties instanceof IPropertySource) ) {
					IPropertySource source = (IPropertySource) properties;
					if (source instanceof LineBaseProp) {
						LineBaseProp lineGrProp = (LineBaseProp) source;
						// Set the units to use
						String unit = "";
						String displayFormat = "None";
						if (Activator.getDefault().isEnergyOnlyMode()) {
							unit = "uJ";
							displayFormat = "Time ns!ns!#,##0.###";
						} else {
							unit = "";
							displayFormat = "None";
						}
						((AxesProp)lineGrProp.getAxesProps().get(0)).getYAxis().setUnit(unit);
						((AxesProp)lineGrProp.getAxesProps().get(0)).getYAxis().setDisplayFormat( displayFormat );
					}
				}				
			}	
		}
	}
	
	/**
	 * Show status in the  "Energy over time" view.
	 **/
	public void showEnergyGraphStatus(boolean visible) {
		// Same status logic as showPowerGraphStatus, sent through the same analyzer.
		Level level = Level.WARNING;
		String msg = null;
		String msgDetail = null;
		if (visible && freeRunning == false) {
			msgDetail = msgFreeRunInfo;
			msg = "...";
		}
		StatusInfo sinfo = new StatusInfo(level, msg, msgDetail, dpPowerAnalyzer.getName());
		dpPowerAnalyzer.sendMetadata(sinfo);
	}
	
	
	/**
	 * Returns null when the named processor is missing or is not a Buffer.
	 */
	public Buffer getLogBuffer() {
		DataModel dm = solution.getDataModel();
		Object buffLog = dm.findProcessorByName(s_buffLog);
		if (buffLog instanceof Buffer) {
			return (Buffer) buffLog;
		}
		return null;
	}
	
	
	/**
	 * Replaces each DVT-graph pane's channel list with the PM row first, then one row per
	 * peripheral field, then one row per clock field, shown as a hierarchy.
	 */
	public void setStateGraphProperties() {

		// Set the channels shown in the peripheral state view
		IViewInfo viewInfo  = solution.getViewModel().getViewInfo(getPerifStateViewID());
		if (viewInfo == null) {
			return;
		}
		int numPanes = viewInfo.getPaneCount();
		for (int i = 0; i < numPanes; i++) {
			IViewInfo.IPaneInfo paneInfo = viewInfo.getPaneInfo(i);		
			if (paneInfo != null) {
				Object properties = paneInfo.getProperties();
				if ( (properties != null) && (properties instanceof IPropertySource) ) {
					
					// The pane's input format resolves field names to indices; with no input and
					// no log buffer, cd stays null and no index is set.
					Object input = paneInfo.getPane().getInput();
					if (input == null) {
						// Find the data processor by its known name
						DataModel dm = solution.getDataModel();
						input = dm.findProcessorByName(s_buffLog);
					}
					IChannelDescriptor cd = null;
					if ( (input != null) && (input instanceof IBuffer) ) {
						IBuffer buff = (IBuffer)input;
						cd = buff.getFormat();
					}
					
					
					IPropertySource source = (IPropertySource) properties;
					if (source instanceof DVTGraphProperty) {
						DVTGraphProperty dvtGrProp = (DVTGraphProperty) source;
																				
						// Draw as hierarchical
						dvtGrProp.setHierarchical(true);
						
						// Power Mode (PM) register is displayed on the first row.
						ArrayList<ChannelProperty> channels = new ArrayList<ChannelProperty>();
						// The PM group's long name, from the analyzer, is used as the hierarchy
						// category of the first row.
						String pmLongName = dpPowerAnalyzer.getDSRGroupLongName(DeviceStateRegister.G_PM);
						ChannelProperty cp = new ChannelProperty();
						cp.setPresentation( ChannelProperty.PresentationOptions.State.ordinal() );
						cp.setStateCategoryName("PM");
						cp.setModified(true);
						cp.setFieldName(DeviceStateRegister.G_PM);
						cp.setHierarchyCategory(pmLongName);
						cp.setDiscrete(true);
						// A field missing from the buffer format leaves that channel without an
						// index but still adds it to the list.
						try {
							if (cd != null) {
								int fieldIndex = cd.findField(DeviceStateRegister.G_PM);
								cp.setFieldIndex(fieldIndex);
							}
						} catch (NoSuchFieldException e) {
						}
						channels.add(cp);
						
						// Peripheral On/Off state
						ArrayList<String> peripherals = dpPowerAnalyzer.getDSRFieldNames(DeviceStateRegister.G_PERIF);
						String perifGroupLongName = dpPowerAnalyzer.getDSRGroupLongName(DeviceStateRegister.G_PERIF);
						for (String peripheral : peripherals) {
							cp = new ChannelProperty();
							cp.setPresentation( ChannelProperty.PresentationOptions.State.ordinal() );
							cp.setStateCategoryName("OnOff");
							cp.setModified(true);
							cp.setExpandable(false);
							cp.setFieldName(peripheral);
							if ( (peripheral.contains(DeviceStateRegister.G_PERIF)) &&
								 (perifGroupLongName != null) ) {
								// Every occurrence of the group name in the field name is swapped
								// for the group's long name to form the hierarchy category.
								String longNmae = peripheral.replace(DeviceStateRegister.G_PERIF, perifGroupLongName);
								cp.setHierarchyCategory(longNmae);
							}
							try {
								if (cd != null) {
									int fieldIndex = cd.findField(peripheral);
									cp.setFieldIndex(fieldIndex);
								}
							} catch (NoSuchFieldException e) {
							}
							channels.add(cp);
						}
						
						// Clock On/Off state
						peripherals = dpPowerAnalyzer.getDSRFieldNames(DeviceStateRegister.G_CLK);
						String clkGroupLongName = dpPowerAnalyzer.getDSRGroupLongName(DeviceStateRegister.G_CLK);
						for (String peripheral : peripherals) {
							cp = new ChannelProperty();
							cp.setPresentation( ChannelProperty.PresentationOptions.State.ordinal() );
							cp.setStateCategoryName("OnOff");
							cp.setExpandable(false);
							cp.setFieldName(peripheral);
							if ( (peripheral.startsWith(DeviceStateRegister.G_CLK) ) && 
								 (clkGroupLongName != null) ) {
								// Clock fields are renamed only when they start with the group
								// name, and replaceFirst treats that name as a regular expression.
								String longNmae = peripheral.replaceFirst(DeviceStateRegister.G_CLK, clkGroupLongName);
								cp.setHierarchyCategory(longNmae);
							}
							try {
								if (cd != null) {
									int fieldIndex = cd.findField(peripheral);
									cp.setFieldIndex(fieldIndex);
								}
							} catch (NoSuchFieldException e) {
							}
							channels.add(cp);
						}
						
						// Overwrites any channel properties the pane had before.
						dvtGrProp.setChannelProperties(channels);
					}
				}				
			}	
		}
	}
	
	/**
	 * E.g. viewType "a.b.line" and title "Power" give "a.b.line:Power".
	 */
	String constructViewID(String viewType, String title) {
		return viewType + VIEW_ID_SEP + title;
	}
	
	void connectView(String viewId, String buffName) {
		// Links the named buffer to the view through the view model's connection manager.
		solution.getViewModel().getConnectionMgr().connect(buffName, viewId);
	}
	 	     /** Separator used to form view IDs. */
    public static final String VIEW_ID_SEP = ":";          

    /**
     *  Extract primary ID from a compound view ID. Note that a compound view ID is formed 
     *  using VIEW_ID_SEP
     * 
     * @param compoundId a compound view ID.
     * @return primary ID.
     */
    public static String extractPrimaryId(String compoundId) {
        // Splits at the last separator, so "a:b:c" gives "a:b"; an ID with no separator is
        // returned whole.
        int i = compoundId.lastIndexOf(VIEW_ID_SEP);
        if (i == -1) { return compoundId; }
        return compoundId.substring(0, i);
    }    

    /**
     *  Extract secondary ID from a compound view ID. Note that a compound view ID is formed 
     *  using VIEW_ID_SEP
     * 
     * @param compoundId a compound view ID.
     * @return secondary ID.
     */
    public static String extractSecondaryId(String compoundId) {
        // Returns null when there is no separator; "a:b:c" gives "c".
        int i = compoundId.lastIndexOf(VIEW_ID_SEP);
        if (i == -1) { return null; }
        return compoundId.substring(i+1);
    }
    
	/**
	 * Returns the first view ID whose title equals the given title, or the title itself when none
	 * matches; the assert runs only when assertions are enabled.
	 */
	public static String findViewID(Solution solution, String title) {
		assert(solution != null);
		String[] ids = solution.getViewModel().getViewIDs();
		for (int i = 0; i < ids.length; i++) {
			IViewInfo viewInfo = solution.getViewModel().getViewInfo(ids[i]);
			if (viewInfo.getTitle().equals(title)) {
				return ids[i];
			} 
		}
		return title;
	}
	
	
	/**
	 * View show/hide tools
	 */
	
	public static IViewPart showView(String id, IWorkbenchWindow window) {
		// A null window means the active workbench window of the plugin's workbench.
		if (window == null) {
			Activator activator = Activator.getDefault();
			IWorkbench wb = activator.getWorkbench();
			window = wb.getActiveWorkbenchWindow();
		}
		IWorkbenchPage page = window.getActivePage();
		assert(page != null);
		assert(id != null);
		// The asserts run only when assertions are enabled, so a null page is also handled here by
		// returning null.
		if (page == null) {
			return null;
		} else {
			try {
				// A runtime ID such as "a.b.line:Power@2" becomes primary "a.b.line" and secondary
				// "Power@2", and the view is activated.
				return page.showView(PowerAnalysisSolution.extractPrimaryId(id), 
						PowerAnalysisSolution.extractSecondaryId(id),
						IWorkbenchPage.VIEW_ACTIVATE);
			}
			catch (PartInitException e) {
				// Failures are shown in an error dialog and reported to the caller as null.
				ErrorDialog.openError(window.getShell(), "Problems Showing View", e.getMessage(), e.getStatus());
				return null;
			}
		}		
	}
	
	/**
	 * Hides the view only if the page holds a reference for the same primary and secondary IDs.
	 */
	public static void hideView(String id, IWorkbenchWindow window) {
		if (window == null) {
			RtaPlugin activator = RtaPlugin.getDefault();
			IWorkbench wb = activator.getWorkbench();
			window = wb.getActiveWorkbenchWindow();
		}
		IWorkbenchPage page = window.getActivePage();
	    IViewReference ref = page.findViewReference(PowerAnalysisSolution.extractPrimaryId(id),
	    									  		PowerAnalysisSolution.extractSecondaryId(id)); 
	    if (ref != null) {
	    	page.hideView(ref);
	    }
	}
	
	/**
	 * Opens every view in the solution, in the view model's order.
	 */
	public void showAllViews() {
		String[] ids = solution.getViewModel().getViewIDs();
		for (int i = 0; i < ids.length; i++) {
			showView(ids[i], null);
		}
	}
	
	public void hideAllViews() {
		String[] ids = solution.getViewModel().getViewIDs();
		for (int i = 0; i < ids.length; i++) {
			hideView(ids[i], null);
		}
	}
	
	/**
	 * The log table opens only when engineeringLevel is above zero, and the state view is skipped
	 * in energy-only mode.
	 */
	public void showDefaultViews() {
		if (Activator.engineeringLevel > 0) {
			openViewLog();
		}
		openViewPower();
		openViewEnergy();
		if (Activator.getDefault().isEnergyOnlyMode() == false) {
			openViewStates();
		}
		// Panes that are still null are skipped by addSelectionListener, so attaching after the
		// views are opened reaches the panes they create.
		if (defaultSelectionListener != null) {
			addSelectionListener(defaultSelectionListener);
		}
	}


	
	
	
	//---------------------------------------------------------------------------------------------------------
	/**
	 * View IDs and low level data access.
	 */
	
	public String getMainLogViewID() {
		// Each view getter returns null when the solution is not loaded or has no view with that
		// type and title.
		String id = constructViewID(s_vidTable, mainLogTable);
		return getRuntimeViewID(id);
	}
	
	
	/**
	 * Delegates to the analyzer, so this needs a loaded solution.
	 */
	public int getMainLogFieldIndex(String name) {
		return dpPowerAnalyzer.getFieldIndex(name);
	}
	
	
	public String getPerifStateViewID() {
		String id = constructViewID(s_vidDVTGr, perifStateGraph);
		return getRuntimeViewID(id);
	}
	
	
	public String getPowerLineViewID() {
		String id = constructViewID(s_vidLine, powerLineGraph);
		return getRuntimeViewID(id);
	}

	public String getEnergyLineViewID() {
		String id = constructViewID(s_vidLine, energyLineGraph);
		return getRuntimeViewID(id);
	}


	/**
	 * View IDs must include runtime ID:
	 * view_ID@runtime_ID, where view ID = constructViewID
	 * 
	 * @param id view ID without the runtime ID
	 * @return the matching runtime view ID, or null if none
	 */
	private String getRuntimeViewID(String id) {
		// With no solution, no runtime ID can be found.
		if (solution == null) {
			return null;
		}
		String[] viewIDs = solution.getViewModel().getViewIDs();
		for (String viewID : viewIDs) {
			String trimmedID = viewID;
			// Only text after the last '@' is cut, and only when '@' is not the first character;
			// e.g. "a.b.line:Power@3" trims to "a.b.line:Power" and matches.
			int idx = viewID.lastIndexOf('@');
			if (idx > 0) {
				trimmedID = viewID.substring(0, idx);
			}
			if (trimmedID.compareTo(id) == 0) {
				return viewID;
			}
		}
		return null;
	}
	
	/**
	 * Returns null before load and after close.
	 */
	public StatModel getStatModel() {
		if (dpPowerAnalyzer == null) {
			return null;
		}
		return dpPowerAnalyzer.getModel();
	}
	
		/**
	 * Return the pane associated with a view.
	 * @param viewID
	 * @param paneIndex
	 */
	public IPane getPane(String viewID, int paneIndex) {
		// Returns null if the solution, the view or the pane info is missing; a pane that has not
		// been created also comes back null.
		if (solution == null) {
			return null;
		}
		IViewInfo vinfo = solution.getViewModel().getViewInfo(viewID);
		if (vinfo == null) {
			return null;
		}
		IViewInfo.IPaneInfo paneInfo = vinfo.getPaneInfo(paneIndex);
		if (paneInfo == null) {
			return null;
		}
		IPane pane = paneInfo.getPane();
		return pane;
	}
	
	
	
	/**
	 * Set through the setter, attached to all panes by showDefaultViews and detached by close.
	 */
	PropertyChangeListener defaultSelectionListener = null;
	
	/***
	 * @return the default selection listener
	 */
	public PropertyChangeListener getDefaultSelectionListener() {
		return defaultSelectionListener;
	}

	/**
	 * @param listener the default selection listener to set
	 */
	public void setDefaultSelectionListener(PropertyChangeListener listener) {
		this.defaultSelectionListener = listener;
	}

	/**
	 * Add listener to the cursor selection for all views.
	 */
	public void addSelectionListener(PropertyChangeListener listener) {
		// Does nothing when no solution is loaded or the listener is null.
		if ( solution == null) {
			return;
		} else if (listener == null) {
			return;
		}
		
		String[] viewIDs = solution.getViewModel().getViewIDs();
		if (viewIDs == null) {
			return;
		}
		for (String viewID : viewIDs) {
			addSelectionListener(viewID, listener);
		}
	}
	
	/**
	 * Remove listener to the cursor selection for all views.
	 */
	public void removeSelectionListener(PropertyChangeListener listener) {
		if ( solution == null) {
			return;
		} else if (listener == null) {
			return;
		}
		
		String[] viewIDs = solution.getViewModel().getViewIDs();
		if (viewIDs == null) {
			return;
		}
		for (String viewID : viewIDs) {
			removeSelectionListener(viewID, listener);
		}
	}
	
	/**
	 * Add listener to the cursor selection for one view pane.
	 */
	public void addSelectionListener(String viewID, PropertyChangeListener listener) {
		
		// Relies on solution being non-null; the all-views overload checks this before calling.
		if (viewID == null) {
			return;
		}

		IViewInfo vinfo = solution.getViewModel().getViewInfo(viewID);
		if (vinfo == null) {
			return;
		}
		
		for (int paneIdx = 0; paneIdx < vinfo.getPaneCount(); paneIdx++) {
			IViewInfo.IPaneInfo paneInfo = vinfo.getPaneInfo(paneIdx);
			// Panes not yet created are skipped, so the listener does not reach views opened later
			// unless it is added again.
			if (paneInfo.getPane() != null) {
				paneInfo.getPane().addRangeChangeListener(listener);
			}
		}

	}

	/**
	 * Remove listener to the cursor selection for one view pane.
	 */
	public void removeSelectionListener(String viewID, PropertyChangeListener listener) {
		if (viewID == null) {
			return;
		}
		
		IViewInfo vinfo = solution.getViewModel().getViewInfo(viewID);
		if (vinfo == null) {
			return;
		}
		
		// Mirrors addSelectionListener: panes that are null are skipped here too.
		for (int paneIdx = 0; paneIdx < vinfo.getPaneCount(); paneIdx++) {
			IViewInfo.IPaneInfo paneInfo = vinfo.getPaneInfo(paneIdx);
			if (paneInfo.getPane() != null) {
				paneInfo.getPane().removeRangeChangeListener(listener);
			}
		}
	}		

	
	/**
	 * Sends the selected time to the first pane of the log view, so the log table can follow a
	 * time chosen elsewhere.
	 */
	public void onTimeSelection(double time) {
		
	    // Send a range change at the given time to the first pane of the log view.
		IViewInfo vinfo = solution.getViewModel().getViewInfo(getMainLogViewID());
		if (vinfo == null) {
			return;
		}
		// A view with no panes has nothing to notify.
		if (vinfo.getPaneCount() == 0) {
			return;
		}		
		IPane pane = vinfo.getPaneInfo(0).getPane();
		// The pane exists only once the view was opened.
		if (pane == null) {
			return;
		}
		IMarkerService markerService = pane.getMarkerService();
		if (markerService == null) {
			return;
		}

	    // The RangeChange carries the time as its third value, with both other values NaN, and the
	    // marker service is the event source.
	    PropertyChangeEvent e = new PropertyChangeEvent(markerService, 
	    		"rangeChange", null, new RangeChange(Double.NaN, Double.NaN, time)); 
	    // The pane is first notified of the change and then told it was notified, both with the
	    // same event.
	    pane.notifyRangeChange(e);
	    pane.rangeChangeNotified(e);

		
	}
	
}
