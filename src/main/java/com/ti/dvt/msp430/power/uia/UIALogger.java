package com.ti.dvt.msp430.power.uia;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the plugin's logger. The type selects where its records go.
 */
public class UIALogger {
	public enum Type {
		/** records go to the console (standard error) */
		Console,
	}

	static Logger logger = Logger.getLogger("com.ti.dvt.msp430.power");
	static Type type = null;

	public static Logger getLogger() {
		return logger;
	}

	public static void setType(Type t) {
		// Setting the current type again changes nothing.
		if (t == type) {
			return;
		}
		for (Handler h : logger.getHandlers()) {
			logger.removeHandler(h);
		}
		if (t == Type.Console) {
			// The handler passes every record; the logger's own level decides what is logged.
			Handler console = new ConsoleHandler();
			console.setLevel(Level.ALL);
			logger.addHandler(console);
			// This stops the records from also reaching the parent loggers' handlers, so each
			// record is printed once.
			logger.setUseParentHandlers(false);
		}
		type = t;
	}
}
