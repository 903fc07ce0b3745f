/*
 * Manages the plug-in's life cycle and its shared settings. Construction registers the transport
 * and decoder factories and creates the IDE event handler. Start publishes the shared instance,
 * derives the debug and trace flags from the platform debug options, sets the logger level and
 * loads saved properties; stop saves them back. The Enable and Mode preferences live in the
 * preference store, while a separate Properties table is kept as an XML file in the bundle's state
 * location.
 */
package com.ti.dvt.msp430.power;

import com.ti.dvt.msp430.power.uia.LoggerDecoder;
import com.ti.dvt.msp430.power.uia.Transport;
import com.ti.dvt.msp430.power.uia.UIALogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plugin life cycle
 */
public class Activator extends AbstractUIPlugin {
	public static final String PLUGIN_ID 	= "com.ti.dvt.msp430.power";

	public static String TradeMark = "\u2122";
	public static String ProductName = "EnergyTrace";
	public static String ProductNameTM = ProductName+TradeMark;

	public static String ModeAnalogDigital = "EnergyTrace++";
	public static String ModeAnalogDigitalTM = ModeAnalogDigital+TradeMark;

	public static String ModeAnalog = "EnergyTrace";
	public static String ModeAnalogTM = ModeAnalog+TradeMark;

	public static int engineeringLevel = 0;
	public static int resetWorkaround = 0;

	static {
		try {
			// Integer.parseInt throws NumberFormatException on a null string too, so an unset or
			// non-numeric property leaves the level at 0.
			engineeringLevel = Integer.parseInt(System.getProperty("dvt.MSP430.Engineering"));
		} catch (NumberFormatException e) {
			engineeringLevel = 0;
		}
		try {
			resetWorkaround = Integer.parseInt(System.getProperty("dvt.MSP430.ResetWorkaround"));
		} catch (NumberFormatException e) {
			resetWorkaround = 0;
		}
	}

	public static boolean debug = false;
	public static boolean trace = false;
	private static String symbolicName = "";

	// The shared instance
	private static Activator plugin;

	/**
	 * The constructor
	 */
	public Activator() {
		// This runs at construction, before start, so getDefault still returns null at this point.
		Transport.registerFactory();
		LoggerDecoder.registerFactory();
		IDEHandler.getInstance();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Must be set before the getDefault calls below, which would otherwise return null.
		plugin = this;

		symbolicName = getDefault().getBundle().getSymbolicName();

		// Both flags need platform debugging on and the option set to "true"; Boolean.valueOf
		// gives false for a missing (null) option.
		debug = getDefault().isDebugging() &&
				Boolean.valueOf(Platform.getDebugOption(symbolicName+"/debug"));
		trace = getDefault().isDebugging() &&
				Boolean.valueOf(Platform.getDebugOption(symbolicName+"/trace"));

		UIALogger.setType(UIALogger.Type.Console);
		Logger logger = UIALogger.getLogger();
		// In debug mode everything is logged; otherwise only SEVERE messages pass.
		if (debug) {
			logger.setLevel(Level.ALL);
		} else {
			logger.setLevel(Level.SEVERE);
		}

		loadStates();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Properties are written before the shared instance is cleared and the bundle is stopped.
		saveStates();
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

    public void setUserEnable(boolean enable) {
    	getPreferenceStore().setValue(PreferencePage.P_Enable, enable);
	}

	public boolean isUserEnabled() {
		return getPreferenceStore().getBoolean(PreferencePage.P_Enable);
	}

    public void setEnergyOnlyMode(boolean energyOnly) {
    	// Returns without writing or notifying when the stored mode already matches the request.
    	if (energyOnly == isEnergyOnlyMode()) {
    		return;
    	}
    	String oldVal = getPreferenceStore().getString(PreferencePage.P_Mode);
    	String newVal;
    	if (energyOnly) {
    		newVal = ModeAnalog;
    	} else {
    		newVal = ModeAnalogDigital;
    	}
    	getPreferenceStore().setValue(PreferencePage.P_Mode, newVal);
    	// Reads the mode back, so listeners are notified only when the store now reflects the
    	// request.
    	boolean newFlag = isEnergyOnlyMode();
    	if (newFlag != energyOnly) {
    		// the mode change did not take effect; don't notify listeners
    		return;
    	}
    	getPreferenceStore().firePropertyChangeEvent(PreferencePage.P_Mode, oldVal, newVal);
    }

	public boolean isEnergyOnlyMode() {
		String mode = getPreferenceStore().getString(PreferencePage.P_Mode);
		// Only an exact match with the analog mode string counts as energy-only; the digital mode
		// or any other stored string gives false.
		if (mode.equals(ModeAnalog)) {
			return true;
		}	
		return false;
	}

    public static Logger getLogger() {
    	return UIALogger.getLogger();
    }

    Properties properties = new Properties();

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	String getPropertiesFileName()
	{
		// The file sits directly in the bundle's state location, under a fixed name.
		String filename = getStateLocation().toOSString()
					+ File.separator
					+ "EnergyTrace.xml";
		return filename;
	}

	void saveStates()
	{
		String filename = getPropertiesFileName();
		// Write failures are ignored, so a failed save loses the properties without notice.
		try {
			try (FileOutputStream out = new FileOutputStream(filename)) {
				properties.storeToXML(out, "Texas Instruments Code Composer Studio EnergyTrace Plugin");
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	void loadStates()
	{
		String filename = getPropertiesFileName();
		// A missing file leaves the table unchanged, which at start-up means empty; other read
		// errors are ignored as well.
		try {
			FileInputStream in = new FileInputStream(filename);
			properties.loadFromXML(in);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
}
