/*
 * Stand-in for the vendor session/transport library (not the real product): a session with
 * one target endpoint. Its transports come from the factories registered under their type;
 * commands are sent by name with the ids of the endpoint's .uia.xml file; event packets go to
 * the decoder registered for their logger, and the records to the session's listener.
 */
package com.ti.uia.host.core;

import com.ti.uia.host.config.SessionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Session {
	public static class Config {
		public static class Endpoint {
			String name, outFile, rtaFile, uiaFile;
			long clockFreq;

			public void setName(String n) { name = n; }
			public String getName() { return name; }
			public void setClockFreq(long hz) { clockFreq = hz; }
			public void setOutFile(String f) { outFile = f; }
			public void setRtaFile(String f) { rtaFile = f; }
			public void setUiaFile(String f) { uiaFile = f; }
		}

		public static class Transport {
			String type;

			public void setType(String type) { this.type = type; }
		}

		final ArrayList<Endpoint> endpoints = new ArrayList<Endpoint>();
		Transport eventTransport, msgTransport;

		public void addEndpoint(Endpoint e) { endpoints.add(e); }
		public ArrayList<Endpoint> getEndpoints() { return endpoints; }
		public void setEventTransport(Transport t) { eventTransport = t; }
		public void setMsgTransport(Transport t) { msgTransport = t; }
	}

	final Config config;
	final TreeMap<String, com.ti.uia.host.core.Endpoint> endpoints = new TreeMap<String, com.ti.uia.host.core.Endpoint>();
	final Consumer<EventRecord> listener;
	ITransportAdaptor eventTransport, msgTransport;
	int seqNum = 0;
	UAMsgHeader lastAck;
	/** the decoder of each logger, made once per session */
	final HashMap<Integer, ILoggerDecoder> decoders = new HashMap<Integer, ILoggerDecoder>();

	/** @param listener gets each decoded event record */
	public Session(Config config, Consumer<EventRecord> listener) {
		this.config = config;
		this.listener = listener;
		for (Config.Endpoint e : config.endpoints) {
			endpoints.put(e.name, new com.ti.uia.host.core.Endpoint(e.name, e.outFile));
		}
	}

	public Config getConfig() {
		return config;
	}

	public SortedMap<String, com.ti.uia.host.core.Endpoint> getEndpoints() {
		return endpoints;
	}

	/** Creates both transports and connects them; failures are reported on the console. */
	public void connect() {
		if (msgTransport != null) return;
		com.ti.uia.host.core.Endpoint ep = endpoints.isEmpty() ? null : endpoints.get(endpoints.firstKey());
		try {
			eventTransport = create(config.eventTransport, ep, ITransportAdaptor.PortType.DataOnly);
			msgTransport = create(config.msgTransport, ep, ITransportAdaptor.PortType.Default);
		} catch (IFactory.FactoryException e) {
			System.err.println("Session: " + e.getMessage());
			return;
		}
		eventTransport.registerReceiver(0, new ITransportAdaptor.TransportOutputStream() {
			public void write(byte[] b, int off, int len) {
			}

			public void write(byte[] header, byte[] data, int off, int len) throws IOException {
				onEvent(header, data, off, len);
			}
		});
		msgTransport.registerReceiver(0, new ITransportAdaptor.TransportOutputStream() {
			public void write(byte[] b, int off, int len) throws IOException {
				UAMsgHeader ack = new UAMsgHeader();
				try {
					ack.read(b, off);
				} catch (AbstractMessage.IllegalMessageException e) {
					throw new IOException(e.getMessage());
				}
				lastAck = ack;
			}

			public void write(byte[] header, byte[] data, int off, int len) {
			}
		});
		eventTransport.connect();
		msgTransport.connect();
	}

	ITransportAdaptor create(Config.Transport t, com.ti.uia.host.core.Endpoint ep, ITransportAdaptor.PortType type) throws IFactory.FactoryException {
		ITransportAdaptorFactory f = t == null ? null : SessionManager.getDefault().getTransportAdaptorFactory(t.type);
		if (f == null) throw new IFactory.FactoryException("No transport of type " + (t == null ? null : t.type));
		return f.createInstance(this, ep, type);
	}

	void onEvent(byte[] header, byte[] data, int off, int len) throws IOException {
		EvtRecHeader hdr = new EvtRecHeader();
		try {
			hdr.read(header, 0);
		} catch (AbstractMessage.IllegalMessageException e) {
			throw new IOException(e.getMessage());
		}
		ILoggerDecoder decoder = decoders.get(hdr.getLoggerId());
		if (decoder == null) {
			ILoggerDecoderFactory f = SessionManager.getDefault().getLoggerDecoderFactory(hdr.getLoggerId());
			if (f == null) return;
			decoder = f.createInstance(this);
			decoders.put(hdr.getLoggerId(), decoder);
		}
		listener.accept(decoder.decode(hdr, data, off, len));
	}

	public void disconnect() {
		if (msgTransport == null) return;
		eventTransport.disconnect();
		msgTransport.disconnect();
		eventTransport = null;
		msgTransport = null;
	}

	public void close() {
		disconnect();
	}

	/**
	 * Sends the command of that name, with the id the endpoint's .uia.xml file gives it.
	 * @return whether the target acknowledged it
	 */
	public boolean sendCommand(Object target, int serviceId, String command, Object args) {
		if (msgTransport == null) return false;
		Integer cmdId = findCommand(serviceId, command);
		if (cmdId == null) {
			System.err.println("Session: service " + serviceId + " has no command " + command);
			return false;
		}
		UAMsgHeader msg = new UAMsgHeader();
		msg.setMsgType(UAMsgHeader.EnumMsgType.CMD);
		msg.setMsgLength(msg.getRawSize());
		msg.setServiceId(serviceId);
		msg.setCmdId(cmdId);
		msg.setSeqNum(++seqNum);
		msg.setTag(seqNum);
		msg.setSrcAddr(0xFFFFFFFE);
		msg.pack();
		lastAck = null;
		try {
			msgTransport.write(msg.getRaw());
		} catch (IOException e) {
			System.err.println("Session: " + command + ": " + e.getMessage());
			return false;
		}
		UAMsgHeader ack = lastAck;
		return ack != null && ack.getMsgType() == UAMsgHeader.EnumMsgType.ACK && ack.getSeqNum() == seqNum && ack.getCmdId() == cmdId;
	}

	Integer findCommand(int serviceId, String command) {
		for (Config.Endpoint e : config.endpoints) {
			if (e.uiaFile == null || !new File(e.uiaFile).exists()) continue;
			try {
				NodeList services = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(e.uiaFile)).getElementsByTagName("service");
				for (int i = 0; i < services.getLength(); i++) {
					Element s = (Element) services.item(i);
					if (Integer.parseInt(s.getAttribute("id")) != serviceId) continue;
					NodeList cmds = s.getElementsByTagName("command");
					for (int j = 0; j < cmds.getLength(); j++) {
						Element c = (Element) cmds.item(j);
						if (c.getAttribute("name").equals(command)) return Integer.parseInt(c.getAttribute("id"));
					}
				}
			} catch (Exception ex) {
				System.err.println("Session: " + e.uiaFile + ": " + ex);
			}
		}
		return null;
	}
}
