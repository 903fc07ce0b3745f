package com.ti.dvt.msp430.power;

import com.ti.dvt.msp430.power.uia.UIALogger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * The plugin as the IDE starts it, outside the IDE: its preferences in memory, its stored
 * settings in a temporary file, the shipped solution and a shipped device profile.
 */
public class TestPlugin extends Activator {
	final PreferenceStore store = new PreferenceStore();
	final File states;

	TestPlugin() throws IOException {
		// The temporary name is unique. It is deleted at once so the first load finds no stored
		// settings, and deleteOnExit removes what saveStates writes.
		states = File.createTempFile("EnergyTrace", ".xml");
		states.delete();
		states.deleteOnExit();
	}

	public static File project() throws IOException {
		// Paths resolve against the parent of the working directory, so the tests must run from a
		// folder directly inside the project.
		return new File("..").getCanonicalFile();
	}

	/** Selects the device profile stubs/devices/<name>/device.properties. */
	public static void useDevice(String name) throws IOException {
		System.setProperty("msp430.device", new File(project(), "stubs/devices/" + name + "/device.properties").getPath());
	}

	public static TestPlugin install(String device) throws Exception {
		System.setProperty("dvt.directory", new File(project(), "dvt").getPath());
		useDevice(device);
		TestPlugin plugin = new TestPlugin();
		// Puts this instance into Activator's private static field plugin. Each install replaces
		// the plugin of the one before.
		Field f = Activator.class.getDeclaredField("plugin");
		f.setAccessible(true);
		f.set(null, plugin);
		new PreferencePage.PreferenceInitializer().initializeDefaultPreferences();
		UIALogger.setType(UIALogger.Type.Console);
		return plugin;
	}

	@Override
	public IPreferenceStore getPreferenceStore() {
		return store;
	}

	@Override
	String getPropertiesFileName() {
		return states.getPath();
	}
}
