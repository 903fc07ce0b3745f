/*
 * Builds an Eclipse view that drives the shared PowerActivity engine. It holds a tab folder with
 * one ProfilePage table and a toolbar of power, run/stop, duration, reference load/save, menu and
 * capture-mode actions. createPartControl wires these in a fixed order. Engine state changes then
 * arrive through StateChangeListener and are pushed to the UI thread to refresh the toolbar and
 * table. Log-table and time-graph selections become StatModel selection events, and a selected
 * function node opens its source file. ProfilePageStyle holds the column flags that
 * applyProfileStyle turns into columns, and StatusLine feeds text into the content description.
 */
package com.ti.dvt.msp430.power.views;

import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.IProgress;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.datamodel.core.UInteger;
import com.ti.dvt.msp430.power.Activator;
import com.ti.dvt.msp430.power.actions.DebugSessionHandler;
import com.ti.dvt.msp430.power.af.PowerActivity;
import com.ti.dvt.msp430.power.core.Node;
import com.ti.dvt.msp430.power.core.StatModel;
import com.ti.dvt.msp430.power.dp.MSPPowerAnalyzer;
import com.ti.dvt.msp430.solution.PowerAnalysisSolution;
import com.ti.dvt.ui.views.IDataDecorator;
import com.ti.dvt.ui.views.core.Pane;
import com.ti.dvt.ui.views.core.RangeChange;
import com.ti.dvt.ui.views.core.TablePane;
import com.ti.dvt.uia.dp.SymbolTable;
import com.ti.dvt.util.install.Install;
import com.ti.util.ui.OpenFileUtility;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;

/**
 * The view owns no engine state of its own; every engine call goes through
 * PowerActivity.getDefault(). It holds only widgets, actions, listeners and the column-style
 * flags.
 */
public class Dashboard extends ViewPart  {

	/**
	 * When true, createPartControl turns the engine on and the dispose listener turns it off
	 * again. setAutoRun(true) also powers on at once.
	 */
	private boolean autoRun = true;
	/**
	 * Read only in makeActions. While false, actCapMode stays null, and the null checks in
	 * updateToolBarState and fillLocalToolBar skip it.
	 */
	private boolean allowCapModeSwitch = true;
	/**
	 * Passed to PowerAnalysisSolution.hideView by close() to hide this view.
	 */
	public static final String ID = "com.ti.dvt.msp430.power.views.Dashboard";

	private Action actPowerOnOff;
	/**
	 * Run and Stop exist only when Activator.engineeringLevel is above 1, so every use of them is
	 * null-checked.
	 */
	private Action actRun = null;
	private Action actStop = null;
	private Action actStyle;
	private ActionContributionItem acStyle;
	private Action actSaveRef;
	private Action actLoadRef;
	private Action actCapPeriod;
	private ActionContributionItem acCapPeriod;
	private Action actCapMode = null;

	private CTabFolder ctabFolder;

	/**
	 * Icons are loaded before createPartControl, so makeActions and updateToolBarState can attach
	 * the descriptors.
	 */
	public Dashboard() {
		initIcons();
	}

	/*
	 * Return the engine associated with this view.
	 */
	PowerActivity getPowerActivity () {
		// The view keeps no engine reference; each call fetches the default instance.
		return PowerActivity.getDefault();
	}

	PowerActivity.ActivityState getState () {
		return getPowerActivity().getState();
	}
	
	/**
	 * Set in createPartControl and used as the shell for dialogs, the parent for popup menus and
	 * the display source. It is null before the part control exists.
	 */
	Composite parent;
	
	/**
	 * The order matters. The tab and page exist before applyProfileStyle needs them, and the
	 * actions exist before the toolbar is filled. The state listener is registered before the
	 * first updateInput. defaultCapPeriod is settled before the duration menu is built lazily on
	 * its first getMenu call.
	 */
	public void createPartControl(Composite parent) {
		this.parent = parent;
		
		ctabFolder = new CTabFolder(parent, SWT.BORDER | SWT.TOP);
		ctabFolder.setSimple(false);
		
		createTabTree();
			
		ctabFolder.pack();
		ctabFolder.setSelection(0);
	
		makeActions();
		contributeToActionBars();
		addStateChangeListener();
		
		updateInput();
		
		try {
			// A missing property makes parseInt(null) throw NumberFormatException, which leaves
			// the 10000 ms default. A negative saved value such as "-5" is ignored. Zero is
			// accepted and means continuous sampling.
			int _capMS = Integer.parseInt(getSystemProperty(Prop_Cap));
			if (_capMS >= 0) defaultCapPeriod = _capMS;
		} catch (NumberFormatException e) {
			// do nothing
		}
		// This also writes the value back to the Prop_Cap property, so the next view opened reads
		// the same duration.
		setCapturePeriod(defaultCapPeriod);
		
		// powerOn needs actPowerOnOff, which is why it runs only after makeActions.
		if (autoRun) powerOn();
		
		// Lets the engine report collection progress to this view's ProgressMonitor. The dispose
		// listener resets this to null.
		getPowerActivity().setProgressMonitor(progressMonitor);

		// The dispose listener turns the engine off, drops the status line and unregisters the
		// state listener.
		parent.addDisposeListener(myDisposeListener);
		
		// The help context id is the plugin's bundle symbolic name followed by ".EnergyTrace".
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, Activator.getDefault().getBundle().getSymbolicName() + ".EnergyTrace");
	}

	// Enable Energy Trace analysis on view start
	public void setAutoRun (boolean autoRun) {
		// Setting false only changes the flag and leaves a running engine on. Setting true powers
		// on immediately if the actions already exist.
		this.autoRun = autoRun;
		if (autoRun) powerOn ();
	}

	// Enable Energy Trace analysis if it is off
	public void powerOn () {
		// Does nothing before makeActions has run, or when the engine is already in any state
		// other than Off.
		if (actPowerOnOff != null) {
			PowerActivity.ActivityState state = getState ();
			if (state == PowerActivity.ActivityState.Off)
				((PowerAction)actPowerOnOff).turnOn();
		}
	}

	// Disable Energy Trace analysis if it is on
	public void powerOff () {
		if (actPowerOnOff != null) {
			PowerActivity.ActivityState state = getState ();
			// Every state other than Off counts as on here, including Standby.
			if (state != PowerActivity.ActivityState.Off) // on
				((PowerAction)actPowerOnOff).turnOff();
		}
	}
	
	/**
	 * Restarts the engine so a mode or preference change takes effect. From Off only the powerOn
	 * half does anything. Off the UI thread, turnOff queues its work, so the state seen by powerOn
	 * can still be "on".
	 */
	public void togglePower(){
	    powerOff();
	    powerOn();
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		// The toolbar gets the actions. The view menu is left untouched.
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		// A null manager falls back to this view's own toolbar manager.
		if (manager == null) manager = getViewSite().getActionBars().getToolBarManager();

		// Forced text mode makes the item show its text next to the image that updateToolBarState
		// sets.
		ActionContributionItem acPowerOnOff = new ActionContributionItem(actPowerOnOff);
		acPowerOnOff.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		manager.add(acPowerOnOff);

		// operation
		manager.add(new Separator());
		if (actRun != null) manager.add(actRun);
		if (actStop != null) manager.add(actStop);
		// The contribution item, not the bare action, is added. CapPeriodAction.run reads the
		// ToolItem back through acCapPeriod.getWidget(); acStyle works the same way.
		manager.add(acCapPeriod);

		// items that only make sense when engine is on
		manager.add(new Separator());
		manager.add(actSaveRef);
		manager.add(actLoadRef);

		// display style: graph vs. table, etc.
		manager.add(new Separator());
		manager.add(acStyle);
		if (actCapMode != null) manager.add(actCapMode);
		
		manager.add(new Separator());

		// Applies icons, tooltips and enablement for the current engine state now that the items
		// are on the toolbar.
		updateToolBarState();
	}

	ImageDescriptor imgPowerG;
	ImageDescriptor imgPowerB;
	ImageDescriptor imgRun;
	ImageDescriptor imgSuspend;
	ImageDescriptor imgStop;
	ImageDescriptor imgStyle;
	ImageDescriptor imgLoadRef;
	ImageDescriptor imgSaveRef;
	ImageDescriptor imgTimer;
	ImageDescriptor imgCapMode;
	
	void initIcons () {
		// Paths are resolved by Activator.getImageDescriptor relative to the plugin.
		imgRun = Activator.getImageDescriptor("icons/run.gif");
		imgStop = Activator.getImageDescriptor("icons/stop.gif");
		imgSuspend = Activator.getImageDescriptor("icons/suspend.gif");
		imgPowerG = Activator.getImageDescriptor("icons/EnableET.png");
		imgPowerB = Activator.getImageDescriptor("icons/DisableET.png");
		imgStyle = Activator.getImageDescriptor("icons/RestoreGraphs.png");
		imgLoadRef = Activator.getImageDescriptor("icons/OpenProfile.png");
		imgSaveRef = Activator.getImageDescriptor("icons/SaveProfile.png");
		imgTimer = Activator.getImageDescriptor("icons/SetCapture.png");
		imgCapMode = Activator.getImageDescriptor("icons/SwitchModes.png");
	}

	/**
	 * Off disables every action except power and resets Run/Stop. Any other state enables them
	 * all, then relabels Run by state. For example, Running shows "Pause" with the suspend icon
	 * and Stop enabled. Stopped or Standby shows "Run" and disables Stop. Paused shows "Resume".
	 */
	void updateToolBarState() {
		PowerActivity.ActivityState state = getState();
		
		if (state == PowerActivity.ActivityState.Off) {
			// The tooltip names the current capture mode, so it changes after a mode switch.
			actPowerOnOff.setToolTipText("Start " + getCurrentMode() + " run");
			actPowerOnOff.setImageDescriptor(imgPowerB);
			if (actRun != null) {
				actRun.setText("Run");
				actRun.setToolTipText("Start trace collection");
				actRun.setImageDescriptor(imgRun);
				actRun.setEnabled(false);
			}
			if (actStop != null) {
				actStop.setText("Stop");
				actStop.setToolTipText("Stop trace collection");
				actStop.setImageDescriptor(imgStop);
				actStop.setEnabled(false);
			}
			if(null != actLoadRef) {
			    actLoadRef.setEnabled(false);
			}
			if(null != actSaveRef) {
			    actSaveRef.setEnabled(false);
			}
			if(null != actCapMode) {
			    actCapMode.setEnabled(false);
			}
			if(null != actCapPeriod) {
			    actCapPeriod.setEnabled(false);
			}
			if(null != actStyle) {
			    actStyle.setEnabled(false);
			}
		} else {
			actPowerOnOff.setToolTipText("Stop " + getCurrentMode() + " run");
			actPowerOnOff.setImageDescriptor(imgPowerG);
			if (actRun != null) {
				actRun.setEnabled(true);
			}
			if (actStop != null) {
				actStop.setText("Stop");
				actStop.setToolTipText("Stop trace collection");
				actStop.setImageDescriptor(imgStop);
				actStop.setEnabled(true);
			}
			if(null != actLoadRef) {
			    actLoadRef.setEnabled(true);
			}
            if(null != actSaveRef) {
                actSaveRef.setEnabled(true);
            }
            if(null != actCapMode) {
                actCapMode.setEnabled(true);
                // Capture-mode switching is blocked whenever MSPPowerAnalyzer reports the device
                // cannot do that mode, even while the engine is on.
                if(!MSPPowerAnalyzer.isEnergyTraceModeCapable()) {
                    actCapMode.setEnabled(false);
                }
            }
            if(null != actCapPeriod) {
                actCapPeriod.setEnabled(true);
            }
            if(null != actStyle) {
                actStyle.setEnabled(true);
            }
			
			switch (state) {
			case Standby :
			case Stopped :
				if (actRun != null) {
					actRun.setText("Run");
					actRun.setToolTipText("Start trace collection");
					actRun.setImageDescriptor(imgRun);
				}
				if (actStop != null) actStop.setEnabled(false);
				break;

			case Running :
				if (actRun != null) {
					actRun.setText("Pause");
					actRun.setToolTipText("Pause trace collection");
					actRun.setImageDescriptor(imgSuspend);
				}
				break;

			case Paused :
				if (actRun != null) {
					actRun.setText("Resume");
					actRun.setToolTipText("Resume trace collection");
					actRun.setImageDescriptor(imgRun);
				}
				break;
			}
		}
		// update(true) forces the toolbar to redraw the changed texts and images.
		getViewSite().getActionBars().getToolBarManager().update(true);
	}

	void updateToolBarStateWhileCollecting (boolean collecting) {
		// Unlike updateToolBarState, this method does no null checks. It requires every action it
		// touches, including actCapMode, to exist.
		boolean enabled = !collecting;
		// The power action's enablement is the current state of the whole group; unlike the
		// cap-mode action it is never forced off.
		boolean currentEnabled = actPowerOnOff.isEnabled();
		// Acts only on a transition. Repeated progress callbacks with collecting true find power
		// already disabled and do nothing. The first call disables the group, and done()
		// re-enables it with collecting false.
		if (currentEnabled != enabled) {
			actPowerOnOff.setEnabled(enabled);
			actLoadRef.setEnabled(enabled);
			actSaveRef.setEnabled(enabled);
			actCapMode.setEnabled(enabled);
			actCapPeriod.setEnabled(enabled);
			actStyle.setEnabled(enabled);
			if(!MSPPowerAnalyzer.isEnergyTraceModeCapable()) {
                actCapMode.setEnabled(false);
            }

			// The toolbar refresh is queued on the display thread, since progress callbacks may
			// come from the collecting thread.
			getDisplay().asyncExec(new Runnable() {
				public void run() {
					getViewSite().getActionBars().getToolBarManager().update(true);       
				}});
		}
	}
	
	private String getCurrentMode(){
	    // Energy-only mode maps to Activator.ModeAnalogTM and the other mode to
	    // ModeAnalogDigitalTM. getSwitchToMode returns the opposite pair.
	    boolean bModeEnergyOnly = Activator.getDefault().isEnergyOnlyMode();
        if (bModeEnergyOnly)
            return Activator.ModeAnalogTM;
        return Activator.ModeAnalogDigitalTM;
	}
	
	private String getSwitchToMode(){
	    boolean bModeEnergyOnly = Activator.getDefault().isEnergyOnlyMode();
        if (bModeEnergyOnly)
            return Activator.ModeAnalogDigitalTM;
        return Activator.ModeAnalogTM;
	}

	public void setCapturePeriod (int len) {
		// Any value of zero or below becomes 0 for the engine. The raw value is still what gets
		// logged and stored, so -5 is saved as "-5" and ignored at the next start.
		if (len <= 0)
			getPowerActivity().setCapPeriod(0); // continuous sampling
		else
			getPowerActivity().setCapPeriod(len);
		
		if (Activator.getLogger().isLoggable(Level.INFO)) {
			Activator.getLogger().log(Level.INFO, "Set capture period (ms): " + len);
		}
		setSystemProperty(Prop_Cap, Integer.toString(len));
	}

	/**
	 * retrieve a previously saved session from a file and get the session model
	 */
	public StatModel loadRefSession () {
	    // Returns the loaded model, or null when the dialog is cancelled or the file cannot be
	    // opened. LoadRefAction only shows the reference columns on a non-null result.
	    StatModel sm = null;
		FileDialog fileDialog = new FileDialog(parent.getShell(), SWT.OPEN);
		String[] filterExtensions = { "*.profxml" };
		fileDialog.setFilterExtensions(filterExtensions);
		// Opens in the project's .dvt folder when it exists, following the fallbacks in
		// getDataFilePath.
		fileDialog.setFilterPath(getDataFilePath()); 

		String fileName = fileDialog.open();

		if (fileName != null) {
			try {
				sm = getPowerActivity().loadRefDataset(fileName);
				// Reloads the table so a newly selected reference can be diffed against the live
				// model.
				updateInput();
			}
			catch (FileNotFoundException e) {
				MessageDialog.openError(parent.getShell(), "File", "Cannot open file: " + fileName);
			}
		}
		
		return sm;
	}

	/**
	 * save the current (analysis) session into a file
	 * 
	 */
	public void saveRefSession () {
		// The model for the engine's current session is looked up by name. Without one, an error
		// dialog is shown and nothing is written.
		StatModel model = getPowerActivity().getSession(getPowerActivity().getCurrentSession());
		if (model == null) {
			MessageDialog.openError(parent.getShell(), "Save", "No active session to be saved.");
			return;
		}

		FileDialog fileDialog = new FileDialog(parent.getShell(), SWT.SAVE);
		String[] filterExtensions = { "*.profxml" };
		fileDialog.setFilterExtensions(filterExtensions);
		// The file name is pre-filled with the session model's name.
		fileDialog.setFileName(model.getName());
		fileDialog.setFilterPath(getDataFilePath()); 

		String fileName = fileDialog.open();
		
		if (fileName != null) {
			try {
				getPowerActivity().saveRefDataset(model, fileName);
			} catch (FileNotFoundException e) {
				MessageDialog.openError(parent.getShell(), "File", "Cannot open file: " + fileName);
			}
		}
	  
	}
  
	/*
	 * show/hide table column groups: 100 = live, 200 = reference, 300 = delta
	 */
	void showColGroup (int id, boolean show) {
		// Group ids follow the menu-id ranges: 100 live, 200 reference, 300 delta. An unknown id
		// changes no flag but still rebuilds the columns, since applyProfileStyle runs on every
		// call.
		switch (id) {
		case 100 :
			this.profilePageStyle.live.show = show;
			break;

			case 200 :
			this.profilePageStyle.ref.show = show;
			break;

			case 300 :
			this.profilePageStyle.delta.show = show;
			break;
			
			default:
			break;
		}

		applyProfileStyle(this.profilePageStyle);
	}

	void updateCapPeriod ()
	{
		// The assertion is only checked when assertions are enabled. Otherwise a call before
		// makeActions fails on the null menu.
		assert pickCapPeriodMenu != null;
		// getSelectedVal returns 0 when no radio item is selected, which setCapturePeriod turns
		// into continuous sampling.
		int val = pickCapPeriodMenu.getSelectedVal();
		setCapturePeriod(val);
	}

	void updateInput() {
		
		// Calls can be queued from other threads and run after the view is gone, so a disposed
		// parent ends the refresh.
		if (parent.isDisposed()) return;
		
		StatModel model = getPowerActivity().getPpSol().getStatModel();
		
		// With no model from the solution, the page is emptied and any reference model cleared.
		if (model == null) {
			if (pageProfile != null) {
				pageProfile.setInput(null, null);
				pageProfile.setRefModel(null);
			}
		}
		else {
			// Measurements are refreshed and the energy-only flag copied into the model before the
			// page reads it.
			getPowerActivity().refreshMeasurements(model);
			
			boolean energyOnly = Activator.getDefault().isEnergyOnlyMode();
			
			model.setEnergyOnlyMode(energyOnly);
			
			if (pageProfile != null) {
				// getSelectB is the selected reference session name. When set, the live model is
				// diffed against it and that session becomes the page's reference model, which
				// fills the delta and reference columns.
				if (getPowerActivity().getSelectB() != null) {
					getPowerActivity().diffSessions(model.getName(), getPowerActivity().getSelectB());
					pageProfile.setRefModel(getPowerActivity().getSession(getPowerActivity().getSelectB()));
				}
				setPageProfileExpandLevel();
				pageProfile.setInput(model, model.getRoot());
			}
			
            // The node listener is added to the current model on each refresh, so whichever model
            // is live can open source files on selection.
            model.addNodeSelectionListener(myNodeSelectionListener);
		}
		
		refreshTabView();
	}
	
	private void setPageProfileExpandLevel() {
		// Can be called before the page exists, for example from createTabTree ordering changes;
		// it then does nothing.
		if (pageProfile == null) return;

		// ALL_LEVELS makes the profile tree open fully whenever input is set.
		pageProfile.setExpandLevel(AbstractTreeViewer.ALL_LEVELS);
	}

	private void refreshTabView() {
		if (ctabFolder.isVisible() == false) return;
		
	}

	private void makeActions() {
		// Icons come from the constructor. Run and Stop are only built at engineering levels above
		// 1.
		actPowerOnOff = new PowerAction();

		if(Activator.engineeringLevel > 1) {
		    actRun = new RunAction();
	        actStop = new StopAction();
		}
		
		actStyle = new StyleAction();
		actStyle.setImageDescriptor(imgStyle);
		// Kept in a field so the drop-down is built once and reused on each open.
		displayStyleMenu = new DisplayStyleMenu();
		actStyle.setMenuCreator(displayStyleMenu);
		acStyle = new ActionContributionItem(actStyle);

		if (allowCapModeSwitch) {
			actCapMode = new CapModeAction();
			actCapMode.setImageDescriptor(imgCapMode);
			// Capture-mode switching starts disabled when the device reports it cannot support it.
			if(!MSPPowerAnalyzer.isEnergyTraceModeCapable()) {
				actCapMode.setEnabled(false);
			}
		}

		actCapPeriod = new CapPeriodAction();
		actCapPeriod.setImageDescriptor(imgTimer);
		// Kept in a field because updateCapPeriod reads the selected radio item from this menu.
		pickCapPeriodMenu = new PickCapPeriodMenu();
		actCapPeriod.setMenuCreator(pickCapPeriodMenu);
		acCapPeriod = new ActionContributionItem(actCapPeriod);
		
		actSaveRef = new SaveRefAction();
        actSaveRef.setImageDescriptor(imgSaveRef);
        actLoadRef = new LoadRefAction();
        actLoadRef.setImageDescriptor(imgLoadRef);
	}

	String tabItemNameProfile = "Profile";
	
	private String getProfileTabName(){
	    // For example, energy-only mode gives ModeAnalogTM followed by " Profile". CapModeAction
	    // resets the tab text after a mode switch.
	    return getCurrentMode() + " " + tabItemNameProfile;
	}

	CTabItem tabItemProfile = null;
	ProfilePage pageProfile = null;

	void createTabTree() {
		// Only one tab is created, and ctabFolder.setSelection(0) selects it.
		CTabItem item = new CTabItem(ctabFolder, SWT.NULL);
		tabItemProfile = item;
		item.setText(getProfileTabName());

		ProfilePage page = new ProfilePage();
		// pageProfile must be set before applyProfileStyle, which returns at once while it is
		// null.
		pageProfile = page;

        setPageProfileExpandLevel();

        Control ctrl = page.create(ctabFolder);
		item.setControl(ctrl);

		// Builds the first column set from the default flags and loads input into the new page.
		applyProfileStyle(profilePageStyle);
	}



	public void applyProfileStyle(ProfilePageStyle style) {
		// Before createTabTree assigns the page, styles are ignored.
		if (pageProfile == null) return;

		// The percent and General flags are re-derived from the capture mode on every call. User
		// toggles of RuntimeP, EnergyP or General therefore do not survive a rebuild.
		style.checkCaptureMode ();
		
		ProfilePage.DisplayProperty prop = pageProfile.getDisplayProperty();

		// lock and unlock bracket the clear-and-add sequence, so the page sees the finished column
		// list rather than a partial one.
		prop.lock();

		prop.clear();
		
		// Column arguments are label, description, model field, category path and display type.
		// The Name column has no field and always comes first.
		prop.addColumn(
				prop.new Column(
					"Name", // label
					"", // description
					null, // field name
					null, // category path
					ProfilePage.DisplayType.Name
				)
		);

		
		// group: live
		if (style.live.show) {
			// The percent columns pass "CPU" as their category path, while the rel% and plain
			// columns pass null. ProfilePage decides what that difference means.
			if (style.live.RuntimeP)
				prop.addColumn(
						prop.new Column(
							"Runtime (%)",
							"",
							StatModel.FIELD_CYCLE,
							"CPU",
						ProfilePage.DisplayType.ValueInPercentAndBar
						)
				);

			if (style.live.RuntimeRelP)
				prop.addColumn(
					prop.new Column(
							"Runtime (rel%)",
							"",
							StatModel.FIELD_CYCLE,
							null,
						ProfilePage.DisplayType.ValueInPercentAndBar
					)
				);
			
			if (style.live.Runtime)
				prop.addColumn(
						prop.new Column(
								"Runtime",
								"",
								StatModel.FIELD_CYCLE,
								null,
								ProfilePage.DisplayType.Value
						)
				);
			
			if (style.live.EnergyP)
				prop.addColumn(
					prop.new Column(
							"Energy (%)",
							"",
							StatModel.FIELD_ENERGY,
							"CPU",
						ProfilePage.DisplayType.ValueInPercentAndBar
					)
				);

			if (style.live.EnergyRelP)
				prop.addColumn(
					prop.new Column(
						"Energy (rel%)",
						"",
						StatModel.FIELD_ENERGY,
						null,
						ProfilePage.DisplayType.ValueInPercentAndBar
					)
				);

			// In energy-only mode checkCaptureMode turns this on and the percent columns off. That
			// live group shows Name, Live and any rel% or plain runtime column the user enabled.
			if (style.live.General)
				prop.addColumn(
					prop.new Column(
						"Live",
						"",
						null,
						null,
						ProfilePage.DisplayType.Value
					)
				);
		}

		// group: delta
		if (style.delta.show) {
			if (style.delta.RuntimeP)
				prop.addColumn(
					prop.new Column(
							"Delta Runtime (%)",
							"",
							StatModel.FIELD_CYCLE,
							"CPU",
						ProfilePage.DisplayType.ValueInPercentDiffAndBar
					)
				);

            if (style.delta.RuntimeRelP)
	            prop.addColumn(
                    prop.new Column(
                            "Delta Runtime (rel%)",
                            "",
                            StatModel.FIELD_CYCLE,
                            null,
                        ProfilePage.DisplayType.ValueInPercentDiffAndBar
                    )
                );
			
			if (style.delta.EnergyP)
				prop.addColumn(
					prop.new Column(
						"Delta Energy (%)",
						"",
						StatModel.FIELD_ENERGY,
						"CPU",
						ProfilePage.DisplayType.ValueInPercentDiffAndBar
					)
				);

			if (style.delta.EnergyRelP)
				prop.addColumn(
					prop.new Column(
						"Delta Energy (rel%)",
						"",
						StatModel.FIELD_ENERGY,
						null,
						ProfilePage.DisplayType.ValueInPercentDiffAndBar
					)
				);

			// The general delta column has no model field and uses the percent-difference display.
			if (style.delta.General)
				prop.addColumn(
					prop.new Column(
						"Delta (%)",
						"",
						null,
						null,
						ProfilePage.DisplayType.ValueInPercentDiffAndBar
					)
				);
		}

		// group: ref
		if (style.ref.show) {
			if (style.ref.RuntimeP)
				prop.addColumn(
					prop.new Column(
							"Reference Runtime (%)",
							"",
							StatModel.FIELD_CYCLE,
							"CPU",
						ProfilePage.DisplayType.ValueInPercentRefAndBar
					)
				);

            if (style.ref.RuntimeRelP)
                prop.addColumn(
                    prop.new Column(
                            "Reference Runtime (rel%)",
                            "",
                            StatModel.FIELD_CYCLE,
                            null,
                        ProfilePage.DisplayType.ValueInPercentRefAndBar
                    )
                );
            
			if (style.ref.EnergyP)
				prop.addColumn(
					prop.new Column(
						"Reference Energy (%)",
						"",
						StatModel.FIELD_ENERGY,
						"CPU",
						ProfilePage.DisplayType.ValueInPercentRefAndBar
					)
				);

            if (style.ref.EnergyRelP)
                prop.addColumn(
                    prop.new Column(
                        "Reference Energy (rel%)",
                        "",
                        StatModel.FIELD_ENERGY,
                        null,
                        ProfilePage.DisplayType.ValueInPercentRefAndBar
                    )
                );

            // The general reference column uses ValueRef rather than the percent-and-bar form of
            // the other reference columns.
            if (style.ref.General)
				prop.addColumn(
					prop.new Column(
						"Reference",
						"",
						null,
						null,
						ProfilePage.DisplayType.ValueRef
					)
				);
		}

		prop.unlock();
		
		// After the columns change, input is reloaded and the page control is recreated. The new
		// control replaces the old one in the profile tab.
		if (pageProfile != null) {
		    updateInput();
			tabItemProfile.setControl(pageProfile.recreate());
		}
	}

	void handleLogSelectionChange (TablePane table) {
		// Does nothing without a selection. Each selected element is expected to be an
		// IDataField[] log record.
		StructuredSelection item = (StructuredSelection)table.getSelectedObject();
		if (item == null) return;

		Object firstSelected = item.getFirstElement();
		if (firstSelected == null) return;

		PowerAnalysisSolution ppSol = getPowerActivity().getPpSol();
		IDataField[] rec = (IDataField[]) firstSelected;
		
		// PM
		String pm = null;
		// getMainLogFieldIndex returns a negative index when the log lacks the field, and that
		// part of the lookup is skipped.
		int pmField = ppSol.getMainLogFieldIndex("PM");
		if (pmField >= 0) {
			pm = ((Label) rec[pmField]).toString();
		}
		
		// Function
		String func = null;
		int funcField = ppSol.getMainLogFieldIndex("Function");
		if (funcField >= 0) {
			func = ((Label) rec[funcField]).toString();
		}
			
		// PC
		long lineNo = -1;
		// lineNo stays -1 unless PC is valid, a symbol table exists and a function name was read.
		// MyNodeSelectionListener treats -1 as "use the function's start line".
		UInteger pc = null;
		int pcField = ppSol.getMainLogFieldIndex("PC");
		if (pcField >= 0) {
			pc = (UInteger) rec[pcField];
			if (pc != null && pc.isValidNumber()) {
				SymbolTable symTable = getPowerActivity().getPpSol().dpPowerAnalyzer.getSymbolTable();
				if (symTable != null && func != null) {
					lineNo = symTable.getFuncLineNumber(func, pc.longValue());
				}
			}
		}

		StatModel model = getPowerActivity().getPpSol().getStatModel();
		if (model != null) {
			if (pm != null) {
				// The power-mode selection is fired first, then the function selection.
				model.fireSelectionEvent(table, pm);
			}

			if (func != null) {
				Node node = model.findNode(model.getRoot(), func, true);
				
				if (node instanceof StatModel.FuncNode) {
					StatModel.FuncNode fnode = (StatModel.FuncNode) node;

					// The line is stored on the node before the event fires, so a listener
					// reacting to the function selection reads the line just computed.
					fnode.setLineNo(lineNo);
				}
				model.fireSelectionEvent(table, func);
			}
		}
	}

	/*
	 * Binary search for the record whose index field matches the given
	 * value, or else the closest record before it.
	 */
	IDataField[] findClosestRecord(IBuffer inputBuffer, int indexField,
            double indexValue) throws IllegalAccessException,
            InstantiationException {
        // Returns null for a null buffer, a negative field index, an empty buffer or a non-Numeric
        // index field. One record array is reused for every read, so the returned array holds the
        // last record fetched.
        if ((inputBuffer == null) || (indexField < 0))
            return null;

        if (inputBuffer.count () <= 0) 
            return null;

        Class<IDataField> fieldType = inputBuffer.getFormat().fieldType(
                indexField);
        if (!Numeric.class.isAssignableFrom(fieldType)) 
            return null;

        IDataField[] record = inputBuffer.getFormat().createRecord();

        // do bin search
        int low = 0;
        int high = inputBuffer.count() - 1;
        int mid = 0;
        double indexValueOfRecord = 0.0d;

        while (low <= high) {
            // Buffer counts are ints, and low and high stay within 0..count-1, so their sum fits
            // in an int.
            mid = (low + high) / 2;
            inputBuffer.getRecord(mid, record);
            Numeric recField = (Numeric) record[indexField];
            indexValueOfRecord = recField.doubleValue();

            if (indexValueOfRecord < indexValue)
                low = mid + 1;
            else if (indexValueOfRecord > indexValue)
                high = mid - 1;
            else
                return record;
        }

        // if here, no exact match found
        // time may have fallen between records -- present the latest we found
        if (indexValueOfRecord <= indexValue)
            return record;
        
        // step back by one, which should bound the search time
        mid--;
        if (mid < 0)
            return null;
        else {
            inputBuffer.getRecord(mid, record);
            Numeric recField = (Numeric) record[indexField];
            indexValueOfRecord = recField.doubleValue();
            if (indexValueOfRecord < indexValue)
                return record;
            else
                return null;
        }
    }

    void handleTimeSelectionChange(PropertyChangeEvent evt) {
        Pane pane = (Pane) evt.getSource();
        // A null range change carries no marker and is ignored.
        RangeChange rc = (RangeChange) evt.getNewValue();

        if (rc == null)
            return;

        double mval = rc.getMarkerValue();

        // A NaN marker value means no time is marked.
        if (!Double.isNaN(mval)) {
            try {
                // The pane's input is expected to be an IDataDecorator wrapping the IBuffer. A
                // missing "Time" field throws NoSuchFieldException, which the outer catch
                // swallows.
                IBuffer inputBuffer = (IBuffer) ((IDataDecorator) pane
                        .getInput()).getInput();
                int timeField = inputBuffer.getFormat().findField("Time");
                IDataField[] rec = findClosestRecord(inputBuffer, timeField,
                        mval);

                if (rec == null)
                    return;

                // PM
                String pm = null;
                // Each of PM, Function and PC is looked up separately, so a buffer without one
                // field still reports the others.
                try {
                    int pmField = inputBuffer.getFormat().findField("PM");
                    pm = ((Label) rec[pmField]).toString();
                } catch (NoSuchFieldException e) {
                    // do nothing
                }

                // Function
                String func = null;
                try {
                    int funcField = inputBuffer.getFormat().findField(
                            "Function");
                    func = ((Label) rec[funcField]).toString();
                } catch (NoSuchFieldException e) {
                    // do nothing
                }

                // PC
                long lineNo = -1;
                UInteger pc = null;
                try {
                    int pcField = inputBuffer.getFormat().findField("PC");
                    pc = (UInteger) rec[pcField];
                    if (pc != null && pc.isValidNumber()) {
                        SymbolTable symTable = getPowerActivity().getPpSol().dpPowerAnalyzer
                                .getSymbolTable();
                        if (symTable != null && func != null) {
                            lineNo = symTable.getFuncLineNumber(func, pc
                                    .longValue());
                        }
                    }
                } catch (NoSuchFieldException e) {
                    // do nothing;
                }

                // Same firing order as handleLogSelectionChange: power mode first, then the
                // function with its line number stored on the node.
                StatModel model = getPowerActivity().getPpSol().getStatModel();
                if (model != null) {
                    if (pm != null) {
                        model.fireSelectionEvent(pane, pm);
                    }

                    if (func != null) {
                        Node node = model.findNode(model.getRoot(), func, true);

                        if (node instanceof StatModel.FuncNode) {
                            StatModel.FuncNode fnode = (StatModel.FuncNode) node;

                            fnode.setLineNo(lineNo);
                        }
                        model.fireSelectionEvent(pane, func);
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                // do nothing for now
            }
        }
    }

	void addStateChangeListener() {
		// The same listener instance is later passed to removeStateChangeListener, so the removal
		// matches this registration.
		getPowerActivity().addStateChangeListener(activityStateChangeListener);
	}

	void removeStateChangeListener() {
		getPowerActivity().removeStateChangeListener(activityStateChangeListener);
	}

	/*
	 * inner class definitions
	 */
	
	class StateChangeListener implements PowerActivity.IStateChangeListener {

		public void stateChanged (PowerActivity.ActivityState newState, PowerActivity.ActivityState oldState) {
			// Engine callbacks may arrive after disposal or from a non-UI thread. The guard covers
			// the first, and asyncExec moves the refresh onto the display thread.
			if (parent == null || parent.isDisposed()) return;

			getDisplay().asyncExec(new Runnable() {
				
				public void run() {
					// The toolbar is refreshed before the input, so the labels follow the new
					// state even if the model is unchanged.
					updateToolBarState ();
					updateInput();
				}
				
			});
		}

	}

	class PowerAction extends Action {
		public PowerAction() {
		}

		public void run() {
			
			// Off turns the engine on. Any other state turns it off.
			switch (getState()) {
			case Off :	// off->on
				turnOn ();
				break;
				
			case Standby :
			case Stopped :
			case Running :
			case Paused :
				turnOff ();
				break;
				
			default:
				// Reached only if ActivityState gains a value not listed here, and checked only
				// when assertions are enabled.
				assert (false);
			}

		}

		public void turnOff () {
			// On the UI thread the shutdown runs at once, so MyDisposeListener's syncExec finishes
			// turnOff before it nulls statusLine. From any other thread the work is queued and has
			// not happened when turnOff returns.
			if (Display.getDefault().getThread() != Thread.currentThread()) {
				Display.getDefault().asyncExec(new Runnable () {
					public void run() {
						getPowerActivity().onTurnOff();
				    	// Turning off hides the delta and reference groups and clears the content
				    	// description.
				    	showColGroup(300, false);
						showColGroup(200, false);
						statusLine.reportStatus("", null);
					}});
			}
			else {
				getPowerActivity().onTurnOff();
		    	showColGroup(300, false);
				showColGroup(200, false);
				statusLine.reportStatus("", null);
			}
			Activator.getLogger().log(Level.INFO, "Feature stopped");
		}

		public void turnOn () {
			// The range listener is installed before onTurnOn, so selections in views opened by
			// the engine reach this dashboard.
			getPowerActivity().getPpSol().setDefaultSelectionListener(myRangeChangeListener);
			getPowerActivity().onTurnOn();
			if (getPowerActivity().getPpSol() != null) {
				// Opens the solution's default views after the engine starts.
				getPowerActivity().getPpSol().showDefaultViews();
			}
			Activator.getLogger().log(Level.INFO , "Feature started");
		}

	}

	class DisplayStyleMenu implements IMenuCreator {
		/**
		 * One Menu is built lazily on first request and reused. Both getMenu overloads return the
		 * same popup, parented on the view composite.
		 */
		Menu menu;

		public void dispose () {}

		public Menu getMenu (Control control) {
			if (menu == null) {
				menu = new Menu(parent);
				build();
			}
			return menu;
		}

		public Menu getMenu (Menu parentMenu) {
			if (menu == null) {
				menu = new Menu(parent);
				build();
			}
			return menu;
		}
		
		void build () {
			// Ids route clicks in DisplayStyleSelectionListener: 400 shows the default graphs and
			// 410 opens preferences.
			addItem("Show graphs", SWT.PUSH, 400);
			addItem("Preferences ...", SWT.PUSH, 410);
		}
		
		MenuItem addItem (String text, int style, int id) {
			MenuItem item = new MenuItem(menu, style);
			item.setText(text);
			item.setID(id);
			// All items share the one listener, which switches on the item id.
			item.addSelectionListener(displayStyleSelectionListener);
			return item;
		}
	}

	DisplayStyleMenu displayStyleMenu = null;
	DisplayStyleSelectionListener displayStyleSelectionListener = new DisplayStyleSelectionListener ();

	
	class DisplayStyleSelectionListener implements SelectionListener {

		public void widgetDefaultSelected (SelectionEvent e) {
		}

		public void widgetSelected (SelectionEvent e) {
			// Ids are grouped by hundreds: 100-105 live flags, 200-205 reference flags and 300-305
			// delta flags, with x00 the group's show flag. 400 shows graphs and 410 opens
			// preferences. Each flag change rebuilds the columns.
			Object src = e.getSource();
			MenuItem item = (MenuItem) src;
			int id = item.getID();
			
			if ((id >= 100) && (id <= 105)) {
				if (id == 100) {
					profilePageStyle.live.show = item.getSelection();
				}
				else if (id == 101) {
					profilePageStyle.live.RuntimeP = item.getSelection();
				}
				else if (id == 102) {
					profilePageStyle.live.RuntimeRelP = item.getSelection();
				}
				else if (id == 103) {
					profilePageStyle.live.Runtime = item.getSelection();
				}
				else if (id == 104) {
					profilePageStyle.live.EnergyP = item.getSelection();
				}
				else if (id == 105) {
					profilePageStyle.live.EnergyRelP = item.getSelection();
				}

				applyProfileStyle(profilePageStyle);
			}
			else if ((id >= 200) && (id <= 205)) {
                if (id == 200) {
                    profilePageStyle.ref.show = item.getSelection();
                }
                else if (id == 201) {
                    profilePageStyle.ref.RuntimeP = item.getSelection();
                }
                else if (id == 202) {
                    profilePageStyle.ref.RuntimeRelP = item.getSelection();
                }
                else if (id == 203) {
                    // no plain runtime column for the reference group
                }
                else if (id == 204) {
                    profilePageStyle.ref.EnergyP = item.getSelection();
                }
                else if (id == 205) {
                    profilePageStyle.ref.EnergyRelP = item.getSelection();
                }

                applyProfileStyle(profilePageStyle);
            }
			else if ((id >= 300) && (id <= 305)) {
                if (id == 300) {
                    profilePageStyle.delta.show = item.getSelection();
                }
                else if (id == 301) {
                    profilePageStyle.delta.RuntimeP = item.getSelection();
                }
                else if (id == 302) {
                    profilePageStyle.delta.RuntimeRelP = item.getSelection();
                }
                else if (id == 303) {
                    // no plain runtime column for the delta group
                }
                else if (id == 304) {
                    profilePageStyle.delta.EnergyP = item.getSelection();
                }
                else if (id == 305) {
                    profilePageStyle.delta.EnergyRelP = item.getSelection();
                }

                applyProfileStyle(profilePageStyle);
            }
			else if ((id >= 400) && (id <= 400)) {
				if (getPowerActivity().getPpSol() != null) {
					getPowerActivity().getPpSol().showDefaultViews();
				}
			}
			else if (id == 410) {
				Activator.getLogger().log(Level.INFO, "Open Preference dialog.");
			    // The Enable and Energy Only settings are read before and after the dialog, and
			    // only a change is acted on.
			    boolean energyOnlyBefore = Activator.getDefault().isEnergyOnlyMode();
			    boolean userEnabledBefore = Activator.getDefault().isUserEnabled();
			    
				PreferenceDialog preferenceDialog = PreferencesUtil.createPreferenceDialogOn(null, 
			            "com.ti.dvt.msp430.power.preferences.page", null, null);
				preferenceDialog.open();
				
				boolean energyOnlyAfter = Activator.getDefault().isEnergyOnlyMode();
				boolean userEnabledAfter = Activator.getDefault().isUserEnabled();

				// handle enable checkbox change
				if (userEnabledBefore != userEnabledAfter) {
	                Activator.getLogger().log(Level.INFO, "Changed \"Enable\" to: " + userEnabledAfter);
	                if (!userEnabledAfter) {
	                	close ();
	                } else {
	                	togglePower();
	                }
				}
				
				// handle capturemode checkbox change only if enable state remains unchanged.
				else if (energyOnlyBefore != energyOnlyAfter) {
		               Activator.getLogger().log(Level.INFO, "Changed \"Energy Only\" mode to: " + energyOnlyAfter);
					if (actCapMode != null) {
						// The check box is checked for analog+digital, that is, for not
						// energy-only. The tooltip is refreshed to name the mode one would switch
						// to.
						actCapMode.setChecked(!energyOnlyAfter);
						actCapMode.setToolTipText(((CapModeAction)actCapMode).getToolTip());
					}
					togglePower();
				}
			}
			
		}
		
	}

	/**
	 * One instance is shared by the menu listener, showColGroup and applyProfileStyle, so a flag
	 * set in one place shows up on the next rebuild.
	 */
	ProfilePageStyle profilePageStyle = new ProfilePageStyle();	// overall page style

	class ProfilePageStyle {
		public ProfilePageStyle () {
			// Field initializers for live, ref and delta run before this body, so checkCaptureMode
			// finds them set.
			checkCaptureMode ();
		}
		
		// live
		class Live {
			/**
			 * Live columns show by default. The reference and delta groups stay hidden until a
			 * reference is loaded.
			 */
			public boolean show = true;
			
			public boolean RuntimeP = true;
			public boolean RuntimeRelP = false;
			public boolean Runtime = false;

			public boolean EnergyP = true;
			public boolean EnergyRelP = false;
			
			/**
			 * General is the single mode-neutral column that checkCaptureMode turns on in
			 * energy-only mode.
			 */
			public boolean General = false;
		}
		public Live live = new Live();

		class Ref {
            public boolean show = false;

            public boolean RuntimeP = true;
            public boolean RuntimeRelP = false;

            public boolean EnergyP = true;
            public boolean EnergyRelP = false;
            
            public boolean General = false;
        }
		public Ref ref = new Ref();

		class Delta {
            public boolean show = false;

            public boolean RuntimeP = true;
            public boolean RuntimeRelP = false;

            public boolean EnergyP = true;
            public boolean EnergyRelP = false;
            
            public boolean General = false;
        }
		public Delta delta = new Delta();
		
		public void checkCaptureMode () {
			// Energy-only mode swaps the CPU-percent runtime and energy columns of all three
			// groups for each group's General column. The other mode does the reverse. The rel%
			// and plain flags are left as the user set them.
			boolean energyOnly = Activator.getDefault().isEnergyOnlyMode();

			if (energyOnly) {
				live.RuntimeP = false;
				live.EnergyP = false;
				ref.RuntimeP = false;
				ref.EnergyP = false;
				delta.RuntimeP = false;
				delta.EnergyP = false;

				live.General = true;
				ref.General = true;
				delta.General = true;
			}
			else {
				live.RuntimeP = true;
				live.EnergyP = true;
				ref.RuntimeP = true;
				ref.EnergyP = true;
				delta.RuntimeP = true;
				delta.EnergyP = true;
				
				live.General = false;
				ref.General = false;
				delta.General = false;
			}
		}
	}

	class LoadRefAction extends Action {
		public LoadRefAction () {
			super("Load reference energy profile");
		}
		
		public void run () {
			// The delta and reference groups are shown only when a model was loaded, and the
			// status line then reads "Reference: " plus the reference name.
			if (loadRefSession() != null) {
		    	showColGroup(300, true);
				showColGroup(200, true);

				statusLine.showRefName ();
		    }

		}	// load
	}
	
	class SaveRefAction extends Action {
		public SaveRefAction () {
			super("Save current energy profile");
		}
		
		public void run () {
			// clear select selection
			getPowerActivity().clearSelect();
			getPowerActivity().resetRefDataset();
			saveRefSession();

			StatModel model = getPowerActivity().getSession(getPowerActivity().getCurrentSession());
			if (model != null) {
				// The live model's reference is reset as well, so no delta against the old
				// reference remains.
				model.resetReference ();
			}

			// With the reference gone, the delta and reference columns are hidden and the
			// description cleared.
			showColGroup(300, false);
			showColGroup(200, false);

			statusLine.reportStatus("", null);
		}	// save

	}
	
	class RunAction extends Action {
		public RunAction () {
		}
		
		public void run () {
			
			// Standby or Stopped starts, Running pauses and Paused resumes. Off has no case, so
			// clicking while off does nothing.
			switch (getState()) {
			case Standby :
			case Stopped :
				start ();
				break;
				
			case Running :
				pause ();
				break;
				
			case Paused :
				resume ();
				break;

			}	// switch
			
		}	// run action

		public void start () {
			getPowerActivity().onRun();
		}

		public void pause () {
			getPowerActivity().onPause();
		}

		public void resume () {
			getPowerActivity().onResume();
		}
	}	// run

	class StopAction extends Action {
		public StopAction () {
		}
		
		public void run () {
			// Standby and Off have no case, so Stop acts only in Stopped, Running or Paused.
			switch (getState()) {
			case Stopped :
			case Running :
			case Paused :
				stop ();
				break;

			}	// switch
		}

		public void stop () {
			getPowerActivity().onStop();
			// After stopping, the profile tab is brought to the front so the collected results are
			// visible.
			ctabFolder.setSelection(tabItemProfile);
		}
		
	}	// Stop action

	class StyleAction extends Action {
		
		public StyleAction () {
			super("Advanced menu");
		}

		public void run() {
		    
		    // Fakes a click on the drop-down arrow, since SWT.ARROW in detail marks an arrow
		    // press. The menu then opens at the item's left edge, one item-height down. This needs
		    // the toolbar to be filled so acStyle has a widget.
		    ToolItem widget =  (ToolItem) acStyle.getWidget();
	        Event newEvent = new Event();
	        newEvent.detail = SWT.ARROW;
	        Rectangle rect = widget.getBounds();
	        newEvent.x = rect.x;
	        newEvent.y = rect.height;
	        widget.notifyListeners(SWT.Selection, newEvent);

		}
	}	// style
	
	@Override
	public void setFocus() {
	}

	@Override
	public void dispose() {
    	super.dispose();
	}

    /**
     * Key in the Activator property set under which the measurement duration is stored, in
     * milliseconds.
     */
    static String Prop_Cap = "CaptureDuration";

	/**
	 * Ten seconds, matching the "10 sec" radio item. createPartControl may replace it with a saved
	 * non-negative value.
	 */
	int defaultCapPeriod = 10000;
	String engDataFile = null;

	class CapPeriodAction extends Action {
		public CapPeriodAction () {
			super("Set measurement duration");
		}
		public void run() {
	        // Same arrow-click trick as StyleAction, so clicking the button itself opens the
	        // duration list.
	        ToolItem widget =  (ToolItem) acCapPeriod.getWidget();
	        Event newEvent = new Event();
	        newEvent.detail = SWT.ARROW;
	        Rectangle rect = widget.getBounds();
	        newEvent.x = rect.x;
	        newEvent.y = rect.height;
	        widget.notifyListeners(SWT.Selection, newEvent);
		}
	}
	
	class PickCapPeriodMenu implements IMenuCreator {
		/**
		 * Built lazily on first request and reused. Each radio item carries its duration in
		 * milliseconds as its data.
		 */
		Menu menu;

		public void dispose () {}

		public Menu getMenu (Menu parentMenu) {
			if (menu == null) {
				menu = new Menu(parent);
				build();
			}
			return menu;
		}

		public Menu getMenu (Control control) {
			if (menu == null) {
				menu = new Menu(parent);
				build();
			}
			return menu;
		}
		
		void build () {
			MenuItem itemDefault;
			MenuItem item;

			item = addItem("1 sec", SWT.RADIO, 1001); // value in ms 
			item.setData(new Integer(1000));
			item = addItem("5 sec", SWT.RADIO, 1005); // value in ms
			item.setData(new Integer(5000));
			item = addItem("10 sec", SWT.RADIO, 1010); // value in ms
			item.setData(new Integer(10000));
			itemDefault = item; // remember the default
			item = addItem("30 sec", SWT.RADIO, 1030); // value in ms
			item.setData(new Integer(30000));
			item = addItem("1 min", SWT.RADIO, 1060); // value in ms
			item.setData(new Integer(60000));
			item = addItem("5 min", SWT.RADIO, 1300); // value in ms
			item.setData(new Integer(300000));
			
			// default
			itemDefault.setSelection(true);
			
			try {
				int _capMS = defaultCapPeriod;
				for (MenuItem xitem : menu.getItems()) {
					Object data = xitem.getData();
					if (data != null) {
						int val = ((Integer)data).intValue();
						if (val == _capMS) {
							itemDefault.setSelection(false);
							xitem.setSelection(true);
							break;
						}
					}
				}
			} catch (NumberFormatException e) {
				// do nothing
			}
			
		}	// build
		
		MenuItem addItem (String text, int style, int id) {
			MenuItem item = new MenuItem(menu, style);
			item.setText(text);
			item.setID(id);
			item.addSelectionListener(capPeriodSelectionListener);
			return item;
		}

		public int getSelectedVal () {
			// Returns the data of the first selected item carrying an Integer, or 0 when none is
			// selected.
			MenuItem[] items = menu.getItems();
			for (MenuItem item : items) {
				if (item.getSelection()) {
					Object data = item.getData();
					if (data != null) {
						int val = ((Integer)data).intValue();
						return val;
					}
				}
			}
			return 0;
		}

	}	// pick menu

	PickCapPeriodMenu pickCapPeriodMenu = null;
	CapPeriodSelectionListener capPeriodSelectionListener = new CapPeriodSelectionListener ();
	
	class CapPeriodSelectionListener implements SelectionListener {

		public void widgetDefaultSelected (SelectionEvent e) {
		}

		public void widgetSelected (SelectionEvent e) {
			Object src = e.getSource();
			MenuItem item = (MenuItem) src;

			// SWT fires selection for both the radio item losing its selection and the one gaining
			// it. The early return keeps updateCapPeriod to one call per change.
			if (!item.getSelection()) return;

			updateCapPeriod ();

		}
	}
	
	/**
	 * Installed on the engine in createPartControl and removed in the dispose listener.
	 */
	ProgressMonitor progressMonitor = new ProgressMonitor();

	class ProgressMonitor implements IProgress.ISource {
		
		Thread source = null;
		long _worked, _total;
		
		public ProgressMonitor () {
		}
		
		public void reset () {
			source = null;
			_worked = 0;
			_total = 0;
		}

		// report collection progress; collection always continues
		public boolean canContinue (long worked, long total) {
			// Both values are divided by 1000 before display, so worked 12500 and total 30000
			// become 12 and 30, and the status shows "Timer ... 18".
			_worked = worked/1000;
			_total = total/1000;

			// statusLine is copied to a local because the dispose listener can null the field
			// while collection runs.
			StatusLine _statusLine = statusLine;
			if (_statusLine != null) {
				_statusLine.reportTimer(_worked, _total, false);
				// Each tick disables the toolbar group, though only the first tick changes
				// anything.
				updateToolBarStateWhileCollecting(true);
			}

			// Always returns true, so the engine is never asked to stop from here. isCancelled
			// likewise always returns false.
			return true;
		}

		public void setThread (Thread thread) {
			source = thread;
		}

		public void done () {
			StatusLine _statusLine = statusLine;
			if (_statusLine != null) {
				// Reports worked equal to total with done set, which replaces the timer text with
				// the reference name. The toolbar is then re-enabled.
				_statusLine.reportTimer(_total, _total, true);
				updateToolBarStateWhileCollecting(false);
			}
		}

		public boolean isCancelled () {
			return false;
		}

	}

	class StatusLine {
		/**
		 * True while a description update is queued and not yet run on the UI thread.
		 */
		boolean pending = false;

		public void reportProgress (long worked, long total, boolean done) {
			String message = "";

			if (!done) {
				if (total <= 0) {
					message = "Progress ... " + Long.toString(worked);
				}
				else {
					// For example, worked 3 of total 12 gives "Progress ... 25%". A total of zero
					// or below shows the raw count instead, and done shows an empty message.
					message = "Progress ... " + Long.toString(worked*100/total) + "%";
				}
			}

			showContentDescription (message);
		}

		public void showRefName () {
			String message = getRefName();
			// With no reference selected, the name is "" and the description is cleared rather
			// than left as "Reference: ".
			if (message != null && message.length() > 0) {
				message = "Reference: " + message;
			}
			showContentDescription (message);
		}

		public void reportStatus (String message, String originator) {
			// Only the message is shown. originator is not used.
			showContentDescription (message);
		}

		public void reportTimer (long current, long total, boolean done) {
			String message = "";
			if (!done) {
				if (total <= 0) {
					message = "Time: " + Long.toString(current);
				}
				else {
					// Shows the remaining amount, total minus current. With no total, it shows
					// "Time: " and the elapsed count.
					message = "Timer ... " + Long.toString(total - current);
				}
				showContentDescription(message);
			}
		else {
				showRefName();
		}
	}

        public void showContentDescription(String message) {
            final String _message = message;
            // While an update is pending, further non-empty messages are dropped, so frequent
            // timer ticks cannot flood the UI queue. Null or empty messages still get through and
            // clear the description.
            if (pending && message != null && message.length() != 0)
                return;

            // Set before queuing; the queued runnable clears it on the UI thread once the
            // description and input have been refreshed.
            pending = true;
            // show content description
            getDisplay().asyncExec(new Runnable() {

                public void run() {
                    setContentDescription(_message);
                    // Every queued description update also reloads the table, so progress ticks
                    // refresh the live figures too.
                    updateInput();
                    pending = false;
                }
            });
        }
	}

	StatusLine statusLine = new StatusLine();

	class MyRangeChangeListener implements PropertyChangeListener {

        /**
         * Installed as the solution's default selection listener. TablePane sources are checked
         * first and go to the log-record handler, and other Pane sources are treated as
         * time-marker moves.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            // TablePane selection change
            if (evt.getSource() instanceof TablePane) {
                TablePane table = (TablePane) evt.getSource();

                handleLogSelectionChange(table);
            } else if(evt.getSource() instanceof Pane){
                handleTimeSelectionChange(evt);
            }

        }
	    
	}
	
	class MyNodeSelectionListener implements StatModel.NodeSelectionListener {

		public void nodeSelected(StatModel.NodeSelectionEvent e) {
			
			// open the selected function's source file in an editor
			if (e.node == null) {
		        // should not happen
		        Activator.getLogger().log(Level.WARNING, "Dashboard node selection listener: null node!");
				return;
			}
			else if (e.node instanceof StatModel.FuncNode) {
				StatModel.FuncNode funcNode = (StatModel.FuncNode)e.node;

                String fileName = getFullFuncFileName(funcNode);

                // The line set by the last selection, else the function's start line.
                int lineNo = (int) funcNode.getLineNo();

				if (lineNo < 0) {
					lineNo = (int) funcNode.getStartLineNo();
				}

				// Nothing opens when the source path cannot be resolved. The attempt is still
				// logged with a null file name.
				if (fileName != null) {
					openFileUtility.openFile(fileName, lineNo, getViewSite().getPage());
				}

		        if(Activator.getLogger().isLoggable(Level.INFO) ){
		            Activator.getLogger().log(Level.INFO, "Open editor for " + e.node.getName()+" ["+fileName +":" + lineNo + "]");
		        }
		    }
			
		}

		String getFullFuncFileName(StatModel.FuncNode funcNode) {
		    if(funcNode == null){
		        return null;
		    }
            // Resolution order: an absolute name is used as is. Next comes the name relative to
            // the loaded program file's directory, if that file exists. Last is the bare file name
            // inside the current project.
            String fileName = funcNode.getFileName();
            
            if(fileName == null){
                return null;
            }
            
            if(isAbsolute(fileName)){
                return fileName;
            }
            
            String ret = null;
            IProject proj = null;
            
            String programFileName = DebugSessionHandler.getInstance().getLoadedProgram(null);
            
            if(programFileName != null){
                // For example, "src/a.c" with program /w/app/Debug/app.out becomes
                // /w/app/Debug/src/a.c, used only if that file exists.
                File programFile = new File(programFileName);
                if(programFile.exists()){
                    String absPath = programFile.getParent() ;
                    absPath +=  File.separator;
                    absPath += fileName;
                    
                    File srcFile = new File(absPath);
                    if(srcFile.exists()){
                        ret = absPath;
                    }
                }
            }
            
            if( ret == null){
                // use relative file path
                // Get reference to the current selected project
                fileName = extractName(fileName);
    
                proj = DebugSessionHandler.getInstance().getProject(null);
    
                if (proj != null) {
                    
                    IFile cfile = proj.getFile(fileName);
                    
                    if(cfile != null)
                    {
                        String absPath = cfile.getLocation().toOSString();
                        ret = absPath;
                    }
                }
            }
            
            return ret;
		}
		
		private boolean isAbsolute(String fileName){
	        // Any colon, as in a drive letter like "C:", counts as absolute. So do a UNC prefix of
	        // two backslashes, a leading slash and a leading platform separator.
	        if (fileName.indexOf(":") != -1
	                || fileName.startsWith("\\\\")
	                || fileName.startsWith("/")
	                || fileName.startsWith(File.separator))
	        {
	            return true;
	        }else{
                return false;
	        }
		}
		private String extractName(String fileName){
            // strip any directory part from the file name
            int idx = fileName.lastIndexOf('/');
            // The forward slash is checked first: "a\\b/c.c" keeps only "c.c". A separator at
            // index 0 is not stripped, but absolute names never reach here.
            if (idx > 0) {
                fileName = fileName.substring(idx + 1);
            } else {
                idx = fileName.lastIndexOf('\\');
                if (idx > 0) {
                    fileName = fileName.substring(idx + 1);
                }
            }

            return fileName;
		}
	}
	   
	class MyDisposeListener implements DisposeListener  {

		public void widgetDisposed(DisposeEvent e) {
			Display _display = getDisplay();
			// syncExec holds the dispose until cleanup finishes. powerOff runs before statusLine
			// is nulled because turnOff, run on this UI thread, still writes to it.
			_display.syncExec(new Runnable() {
				public void run() {
					if (autoRun) {
						powerOff();		// turn off the engine
					}
					statusLine = null;
					getPowerActivity().setProgressMonitor(null);
					// remove listeners registered with other objects
					removeStateChangeListener();
				}
				});
		}
	}
	
	/**
	 * Single listener instances are kept in fields so every add and remove refers to the same
	 * object.
	 */
	MyRangeChangeListener myRangeChangeListener = new MyRangeChangeListener();
	StateChangeListener activityStateChangeListener = new StateChangeListener();
	OpenFileUtility openFileUtility = new OpenFileUtility();
	MyNodeSelectionListener myNodeSelectionListener = new MyNodeSelectionListener();
	
	MyDisposeListener myDisposeListener = new MyDisposeListener();
	
    /*
     * Get event data file path
     */
    String getDataFilePath() {
        // The first choice is a .dvt folder inside the current project, created if missing. If the
        // project path is null or mkdir fails, the engine's last path is used, then the workspace
        // DVT directory.
        String path = null;

        // Attempt to get project path first
        // Energy traces will be stored in .dvt folder within current project
        path = DebugSessionHandler.getInstance().getProjectPath(null);
        
        if (path != null) {
            path += File.separator + ".dvt";
            File newDir = new File(path);
            if (!newDir.exists()) {
                // mkdir creates only the last level, so it fails if the project directory itself
                // is missing.
                if (!newDir.mkdir()) {
                    path = null;
                }
            }
        }

        /*
         * If project path is not available, use the last path known to
         * PowerActivity; if there is none, fall back to the workspace
         * DVT directory.
         */

        if (path == null || path.length() == 0) {
            path = getPowerActivity().getLastPath();
        }

        if (path == null || path.length() == 0) { // No path was present or
            // found
            path = Install.getWorkspaceDVTDirectory();
        }

        if (Activator.getLogger().isLoggable(Level.INFO)) {
            Activator.getLogger().log(Level.INFO,
                    "EnergyTrace file folder: " + path);
        }

        return path;
    }
	
	String getRefName () {
		String name = "";
		// Returns "" rather than null when no reference session is selected, so callers can test
		// the length.
		if (getPowerActivity().getSelectB() != null) {
			name = getPowerActivity().getSelectB();
		}
		return name;
	}

	Display getDisplay () {
		Display _display = null;
		// Uses the view's display while the composite lives. Otherwise Display.getDefault()
		// supplies one, so the result is not null.
		if (parent != null && !parent.isDisposed()) {
			_display = parent.getDisplay();
		}
		if (_display == null) {
			_display = Display.getDefault();
		}
		return _display;
	}
	
	void close () {
		Display _display = getDisplay();
		// Hiding is queued rather than done at once, because close is called from within a menu
		// selection handler of this view.
		_display.asyncExec(new Runnable() {
			public void run() {
				PowerAnalysisSolution.hideView(ID, null);
			}
			}
			);
	}

	void setSystemProperty (String key, String value) {
		// The property set is Activator's, so values persist across view instances within the
		// plugin.
		Activator.getDefault().getProperties().setProperty(key, value);
	}

	String getSystemProperty (String key) {
		return Activator.getDefault().getProperties().getProperty(key);
	}
	
	class CapModeAction extends Action {
		public CapModeAction () {
		    boolean bModeEnergyOnly = Activator.getDefault().isEnergyOnlyMode();
		    // Checked means analog+digital capture, that is, not energy-only.
		    setChecked(!bModeEnergyOnly);
	        setToolTipText(getToolTip());
		}
		public void run () {
		    boolean bModeEnergyOnlyBefore = Activator.getDefault().isEnergyOnlyMode();
		    // JFace flips the checked state before run for a check action. The new state therefore
		    // gives the requested mode, and nothing happens if it matches the current one.
		    boolean bModeEnergyOnlyAfter = !isChecked();
		    if(bModeEnergyOnlyBefore != bModeEnergyOnlyAfter){
		        Activator.getDefault().setEnergyOnlyMode(bModeEnergyOnlyAfter);
                Activator.getLogger().log(Level.INFO, "Changed \"EnergyMonitor\" mode to: " + bModeEnergyOnlyAfter);
                this.setToolTipText(getToolTip());
                // The tab title includes the mode name, so it is reset before the engine restarts
                // in the new mode.
                tabItemProfile.setText(getProfileTabName());
                togglePower();
		    }
		}
		
		String getToolTip () {
			return "Switch to " + getSwitchToMode ();
		}
	}

}
