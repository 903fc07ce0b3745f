/*
 * Stand-in for the vendor analysis framework (not the real product): the log source of a
 * solution. It holds the session config; while the solution runs, its thread sends each
 * event record the session decodes down the data model as a record with the field "rawData".
 */
package com.ti.dvt.uia.dp;

import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.uia.core.UIAEngine;
import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.Session;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UIALogSource extends DataProcessor {
	final Output out;
	Session.Config config;
	UIAEngine engine;
	final LinkedBlockingQueue<EventRecord> queue = new LinkedBlockingQueue<EventRecord>();
	volatile Thread thread;
	volatile boolean stopping;

	public UIALogSource() {
		out = addOutput();
		ChannelDescriptor cd = new ChannelDescriptor();
		cd.addField("rawData", EventData.class);
		out.setFormat(cd);
	}

	public UIAEngine getEngine() {
		return engine;
	}

	/** The solution names no session file: the plug-in gives the config. */
	public String getUiaSessionConfigFile() {
		return null;
	}

	public void setUiaSessionConfig(Session.Config cfg) {
		config = cfg;
		if (engine == null) engine = new UIAEngine(cfg, queue::add);
	}

	public void shutdownEngine() {
		stop();
		if (engine != null) engine.getUiaSession().close();
		engine = null;
	}

	public synchronized void start() {
		if (thread != null) return;
		if (engine == null && config != null) setUiaSessionConfig(config);
		queue.clear();
		stopping = false;
		UIAEngine eng = engine;
		thread = new Thread(() -> {
			try {
				while (!stopping || !queue.isEmpty()) {
					EventRecord rec = queue.poll(20, TimeUnit.MILLISECONDS);
					if (rec != null) out.sendInput(new IDataField[] { new EventData(new EvtRec(rec, eng)) });
				}
				out.sendDiscontinuity("End of Data");
			} catch (InterruptedException e) {
				// stopped
			} finally {
				thread = null;
			}
		}, "UIALogSource");
		thread.start();
	}

	/** Lets the thread send what the session has decoded, then end. */
	public void stop() {
		stopping = true;
	}

	public boolean isThreadDone() {
		return thread == null;
	}

	@Override
	public void onDetached() {
		shutdownEngine();
	}
}
