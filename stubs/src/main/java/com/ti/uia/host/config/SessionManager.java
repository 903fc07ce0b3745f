/* Stand-in for the vendor session/transport library (not the real product). */
package com.ti.uia.host.config;

import com.ti.uia.host.core.ILoggerDecoderFactory;
import com.ti.uia.host.core.ITransportAdaptorFactory;

import java.util.concurrent.ConcurrentHashMap;

/** Transport factories by transport type, logger decoder factories by logger id. */
public class SessionManager {
	static final SessionManager manager = new SessionManager();

	final ConcurrentHashMap<String, ITransportAdaptorFactory> transports = new ConcurrentHashMap<String, ITransportAdaptorFactory>();
	final ConcurrentHashMap<Integer, ILoggerDecoderFactory> decoders = new ConcurrentHashMap<Integer, ILoggerDecoderFactory>();

	public static SessionManager getDefault() {
		return manager;
	}

	public void registerTransportAdaptorFactory(String name, ITransportAdaptorFactory factory) {
		transports.put(name, factory);
	}

	public ITransportAdaptorFactory getTransportAdaptorFactory(String name) {
		return transports.get(name);
	}

	public void registerLoggerDecoderFactory(int loggerId, ILoggerDecoderFactory factory) {
		decoders.put(loggerId, factory);
	}

	public ILoggerDecoderFactory getLoggerDecoderFactory(int loggerId) {
		return decoders.get(loggerId);
	}
}
