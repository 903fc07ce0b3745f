/* Stand-in for the vendor analysis framework's UIA engine (not the real product): the session of a log source. */
package com.ti.dvt.uia.core;

import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.Session;

import java.util.function.Consumer;

public class UIAEngine {
	final Session session;

	public UIAEngine(Session.Config config, Consumer<EventRecord> listener) {
		session = new Session(config, listener);
	}

	public Session getUiaSession() {
		return session;
	}

	public Endpoint getEndpoint(String name) {
		return session.getEndpoints().get(name);
	}
}
