/*
 * Provides the preference page and the default values for the Enable flag and the measurement mode
 * kept in the plug-in's preference store. The initializer sets the defaults. The page binds a
 * checkbox to Enable and a two-choice radio group to Mode, and disables the group when the
 * analyzer reports no state-register version.
 */
package com.ti.dvt.msp430.power;

import com.ti.dvt.msp430.power.dp.MSPPowerAnalyzer;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class PreferencePage extends FieldEditorPreferencePage 
    	 implements IWorkbenchPreferencePage {

	public static class PreferenceInitializer extends AbstractPreferenceInitializer {
		public void initializeDefaultPreferences() {
			IPreferenceStore node = Activator.getDefault().getPreferenceStore();
			// By default the feature is off and the mode is the analog, energy-only one.
			node.setDefault(P_Enable, false);
			node.setDefault(P_Mode, Activator.ModeAnalog);
		}
	}

    public static final String ID = "com.ti.dvt.msp430.power.preferences.page";

    public PreferencePage() {
        super(FieldEditorPreferencePage.GRID);
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription(
        		Activator.ModeAnalogTM + " technology enables analog energy measurement to determine the energy consumption of an application. " +
        		"This feature is available for all MSP430 devices with selected debuggers.\n\n" +
        		Activator.ModeAnalogDigitalTM + " technology in addition supports an energy-based code analysis tool that is useful for measuring and viewing the application's energy profile and optimizing it for ultra-low power consumption. " +
        		"This feature is available on selected MSP430 devices and debuggers.\n\n" +
        		"Please check the \"CCS for MSP430 User's Guide\" for details.\n\n"
        		);
    }

	public static final String P_Enable= "Enable";
	public static final String P_Mode  = "Mode";

    /* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	protected void createFieldEditors() {
		BooleanFieldEditor be = new BooleanFieldEditor(P_Enable, "Enable", getFieldEditorParent());
		addField(be);

		// Each row is a label followed by the stored value, and the stored values are the strings
		// Activator compares against; choosing the second row stores the digital mode, so
		// isEnergyOnlyMode then returns false.
		RadioGroupFieldEditor gre =  new RadioGroupFieldEditor(P_Mode, "", 1,
				new String[][] {
				{ Activator.ModeAnalog, Activator.ModeAnalog, },
				{ Activator.ModeAnalog + "+[CPU State]+[Peripheral States]", Activator.ModeAnalogDigital, }
				}, getFieldEditorParent(), true);
		// A state-register version of 0 greys out the mode choice.
		if (MSPPowerAnalyzer.getJStateVersion() == 0) {
			gre.setEnabled(false, getFieldEditorParent());
		}
		addField(gre);
	}

    protected Control createContents(Composite parent) {
        // Attaches the help context whose ID is the bundle's symbolic name followed by
        // ".preferences".
        PlatformUI.getWorkbench().getHelpSystem().setHelp( 
        		parent, 
        		Activator.getDefault().getBundle().getSymbolicName() + ".preferences");
        return super.createContents(parent);
    }
}
