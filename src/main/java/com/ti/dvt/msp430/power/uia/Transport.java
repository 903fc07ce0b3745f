/*
 * Connects the trace data stream of a debugger task to a host message and event transport: a
 * session builds Transport instances through TransportFactory, and all of them share one static
 * TransferAgent. Commands the host writes go to TransferAgent.newMessage, which starts, pauses or
 * resumes a single ReaderThread and answers each well-formed command with an ACK to the
 * transport's one receiver. The ReaderThread reads whole sample records from its transport's
 * ETStream into a shared block, adds an 8-byte event header and a packet header, and writes the
 * packet to the receivers registered under the source address and under -1. Each ETStream owns a
 * buffered input stream, opened with a 20-byte configuration built from the current ETMode, and a
 * timer-driven WatchDogTask that skips unread bytes while no reader thread runs. Static helpers
 * probe which mode the device accepts, find debugger tasks and read a named register.
 */
package com.ti.dvt.msp430.power.uia;

import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.IDspBoard;
import com.ti.debug.engine.IDspBoards;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspTasks;
import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.IDspValue;
import com.ti.debug.engine.IRegister;
import com.ti.debug.engine.ITargetState;
import com.ti.debug.engine.datastream.IStreamFactory;
import com.ti.debug.engine.events.data.IEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.dvt.ccstudioideadapter.CCStudioIDEAdapter;
import com.ti.dvt.msp430.power.Activator;
import com.ti.uia.host.config.SessionManager;
import com.ti.uia.host.core.AbstractMessage;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EvtRecHeader;
import com.ti.uia.host.core.IFactory;
import com.ti.uia.host.core.ITransportAdaptor;
import com.ti.uia.host.core.ITransportAdaptorFactory;
import com.ti.uia.host.core.Session;
import com.ti.uia.host.core.UAMsgHeader;
import com.ti.uia.host.decoder.TargetDecoder;
import com.ti.uia.host.decoder.TargetEncoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Each instance keeps its own receivers and packet sequence number, while stream reading and
 * command handling go through the static transferAgent.
 */
public class Transport implements ITransportAdaptor  {
	
	/**
	 * When true, a DataOnly transport opens its ETStream at construction, and the stream is kept
	 * open or reset when a reader thread ends instead of being closed.
	 */
	public static boolean opBackgroundStream = true;
	
	/**
	 * One agent for the whole process, so every transport shares one reader thread, one read block
	 * and one list of streams.
	 */
	static TransferAgent transferAgent = new TransferAgent();

	String name;
	/**
	 * Text that a task name must contain to be picked; null selects the first task of the first
	 * board.
	 */
	String debuggerTask;
	/**
	 * Resolved once in the constructor; it stays null when there is no configured debug engine or
	 * no matching task, and a null task makes the reader thread return at once.
	 */
	IDspTask dspTask = null;

	ITransportAdaptor.PortType portType = PortType.Default;
	/**
	 * Receivers keyed by endpoint id; the TreeMap gives newMessage a stable firstKey for the ACK,
	 * and the list under key -1 also gets every event packet.
	 */
	TreeMap<Integer, ArrayList<TransportOutputStream>> receivers = new TreeMap<Integer, ArrayList<TransportOutputStream>>();
	static String TRANSPORT_POWERTRACE = "MSP430_POWER_TRACE";
	static TransportFactory transportFactory = null;
	
	TargetDecoder dec = null;
	TargetEncoder enc = null;
	/**
	 * Written into each event packet header and incremented after each block read for this
	 * transport.
	 */
	int seqNum = 0;
	static IApplication debugEngine = null;
	/**
	 * Built only for DataOnly transports; DSPTaskReader reads from it, so a reader on any other
	 * port type finds nothing to read.
	 */
	ETStream etStreamObj = null;

	public static void setMode(ETMode mode) {
		// Passing null also closes every ETStream through the agent.
		transferAgent.setMode(mode);
	}
	
	/** Called on a StartTx command, before the reader thread is started */
	public static void onStarting()	{
		// Marks every watchdog as starting, so none of them discards data in the gap before the
		// new reader thread counts as running; onStarted clears the mark.
		if (transferAgent != null) {
			for (ETStream stream : transferAgent.etStreams) {
				if (stream.watchDogTask != null) {
					stream.watchDogTask.onDataThreadStarting();
				}
			}
		}
	}
	
	/** Called on a StartTx command, after the reader thread has been started */
	public static void onStarted()	{
		// After this the watchdogs rely on the reader thread's stopped flag alone.
		if (transferAgent != null) {
			for (ETStream stream : transferAgent.etStreams) {
				if (stream.watchDogTask != null) {
					stream.watchDogTask.onDataThreadStarted();
				}
			}
		}
	}
	
	/** Discards unconsumed stream data when the target halts */
	public static void onHalt() {
		// flush skips the available bytes only when no reader thread is running, so a halt during
		// collection keeps the data for the reader.
		if (transferAgent != null) {
			for (ETStream stream : transferAgent.etStreams) {
				if (stream.watchDogTask != null) {
					stream.watchDogTask.flush();
				}
			}
		}
	}
	
	public static boolean isCapAnalogAndDState() {
		// True only when the last testConnection accepted the analog-with-digital-state mode;
		// false after a probe in which neither mode opened, since capETMode is then null.
		return transferAgent.isCapAnalogAndDState();
	}

	public static String getTransportName() {
		return TRANSPORT_POWERTRACE;
	}	
	
	public static TransportFactory getFactory() {
		// Built lazily on first request and reused by later calls.
		if (transportFactory == null) {
			transportFactory = new TransportFactory();
		}
		
		return transportFactory;
	}
	
	/**
	 * The name returned by getTransportName is the key under which the session manager finds this
	 * factory.
	 */
	public static void registerFactory() {
		// Register the transport adaptor with the SessionManager
		SessionManager.getDefault().registerTransportAdaptorFactory(getTransportName(), getFactory());
	}
	
	/**
	 * @param debuggerTask  = "requested task name, null means the first task"
	 */
	public Transport(String name, String debuggerTask, PortType portType) {
		this.name = name;
		this.debuggerTask = debuggerTask;
		this.portType = portType;
		
		getDebugEngine();
				
		// Looked up once here; tasks added to the debugger later are not seen by this instance.
		this.dspTask = Transport.transferAgent.findDspTask(debuggerTask);
		
		// Initial ETStream -- its InputStream(from DSP) which is used only for DataTransport sevice:
		if (portType == PortType.DataOnly) {
			// With opBackgroundStream set, the stream and its watchdog start here, before any
			// reader thread exists, so the watchdog discards data until a StartTx starts a reader.
			etStreamObj = new ETStream(this.dspTask);
			if (opBackgroundStream) {
				etStreamObj.open();
			}
		}		
	}



	/* (non-Javadoc)
	 * @see com.ti.uia.host.core.ITransportAdaptor#registerReceiver(int, com.ti.uia.host.core.ITransportAdaptor.TransportOutputStream)
	 */
	@Override
	public void registerReceiver(int endpointId, TransportOutputStream receiver) {
    	// Creates the list on first use for an endpoint; a receiver already listed is not added
    	// again, so repeated registration is harmless.
    	ArrayList<TransportOutputStream> endptReceivers = receivers.get(endpointId);
        if((endptReceivers = receivers.get(endpointId)) == null) {
            endptReceivers = new ArrayList<TransportOutputStream>();
            receivers.put(endpointId, endptReceivers);
        }
        if(!endptReceivers.contains(receiver)) {
            endptReceivers.add(receiver);
        }		
	}

	/* (non-Javadoc)
	 * @see com.ti.uia.host.core.ITransportAdaptor#unregisterReceiver(int, com.ti.uia.host.core.ITransportAdaptor.TransportOutputStream)
	 */
	@Override
	public void unregisterReceiver(int endpointId, TransportOutputStream receiver) {
        // Unknown endpoints are ignored; an emptied list stays in the map, so newMessage still
        // counts that endpoint.
        ArrayList<TransportOutputStream> endptReceivers = receivers.get(endpointId);
        if(endptReceivers == null) {
            return;
        }
        endptReceivers.remove(receiver);		
	}
	
	// Host writes a command to target
	/* (non-Javadoc)
	 * @see com.ti.uia.host.core.ITransportAdaptor#write(byte[])
	 */
	@Override
	public void write(byte[] buffer) throws IOException {
        // All commands pass through the shared agent, whose synchronized newMessage handles
        // commands from every transport one at a time.
        transferAgent.newMessage(this, buffer);
	}

	/* (non-Javadoc)
	 * @see com.ti.uia.host.core.ITransportAdaptor#setTargetCodec(com.ti.uia.host.decoder.TargetDecoder, com.ti.uia.host.decoder.TargetEncoder)
	 */
	@Override
	public void setTargetCodec(TargetDecoder dec, TargetEncoder enc) {
		this.dec = dec;
		this.enc = enc;
	}

	/* (non-Javadoc)
	 * @see com.ti.uia.host.core.ITransportAdaptor#connect()
	 */
	@Override
	public void connect() {
        Activator.getLogger().entering(this.getClass().getName(), "connect");
        // Registration order matters: getEventTransport picks the second registered transport when
        // exactly two exist and neither is DataOnly.
        transferAgent.registerTransport(this);
        Activator.getLogger().exiting(this.getClass().getName(), "connect");
	}

	/* (non-Javadoc)
	 * @see com.ti.uia.host.core.ITransportAdaptor#disconnect()
	 */
	@Override
	public void disconnect() {
        Activator.getLogger().entering(this.getClass().getName(), "disconnect");
        // For a DataOnly transport this also cancels the running reader thread.
        transferAgent.unregisterTransport(this);
        Activator.getLogger().exiting(this.getClass().getName(), "disconnect");		
	}

	/* (non-Javadoc)
	 * @see com.ti.uia.host.core.ITransportAdaptor#startTransfer()
	 */
	@Override
	public void startTransfer() {
		// Data flow is started and paused by StartTx and StopTx commands sent through write, so
		// this call does nothing.
		return;
	}

	/* (non-Javadoc)
	 * @see com.ti.uia.host.core.ITransportAdaptor#stopTransfer()
	 */
	@Override
	public void stopTransfer() {
		return;
	}
	
	
	static IApplication getDebugEngine() {
		// Caches the application; if the adapter throws, the field stays null and the next call
		// tries again.
		if (debugEngine == null) {
			try {
				debugEngine = CCStudioIDEAdapter.getCCStudioApplication();
			}
			catch (Exception e) {
				debugEngine = null;
			}
		}
		return debugEngine;
	}

	/*----------------------------------------------------------------------+
	 * INNER CLASSES                                                         |
	 +----------------------------------------------------------------------*/
	
	interface IStreamReader {
		/**
		 * Called once by ReaderThread.run before its loop; an IOException ends the thread before
		 * any read, though shutdown still runs.
		 */
		public void startup() throws IOException;
		/**
		 * Fills blk from offset on and returns the byte count; 0 or less means nothing ready, and
		 * the caller sleeps and polls again.
		 */
		public int readBlock(byte[] blk, int offset) throws IOException;
		/**
		 * Called once after the read loop ends.
		 */
		public void shutdown() throws IOException;
	}

	
	/* Singleton type of data interface for energy trace clients. Multi energy trace clients
	* share the common data source, therefore only one
    * instance of this class is allowed to live.
    */
	public static class TransferAgent 
	{
		/** common read mask for all registered clients */
		final static int CMD_READ_MASK = 0;
		/** common write mask for all registered clients */
		final static int CMD_WRITE_MASK = 1;
		/** turns off the energy trace data logger in firmware */
		final static int CMD_LOGGER_OFF = 2;
		/** turns on the energy trace data logger in firmware */
		final static int CMD_LOGGER_ON = 3;
		/** Gets CPU Speed from firmware */
		final static int CMD_GET_CPU_SPEED = 4;
		/** Cmd logger reset */
		final static int CMD_LOGGER_RESET = 5;
		/** Changes the energy trace data sampling period */
		final static int CMD_CHANGE_PERIOD = 6;
		/** starts the energy trace data transfer */
		final static int CMD_START_TX = 7;
		/** stops the energy trace data transfer */
		final static int CMD_STOP_TX = 8;
		/** Turns off all loggers in firmware */
		final static int CMD_LOGGER_OFF_ALL = 9;
		/** Turns on all loggers in firmware */
		final static int CMD_LOGGER_ON_ALL = 10;
		/** Cmd logger reset on all loggers */
		final static int CMD_LOGGER_RESET_ALL = 11;
		/** Turns on the energy trace data logger in firmware for one snapshot.
		 *  An enabled snapshot data logger is only enabled for one snapshot
		 *  of energy trace data and then returns to a disabled state.
		 */
		final static int CMD_SNAPSHOT_ALL = 12;

		// MessageDispatcher keeps registered transports
		ArrayList<Transport> transports = new ArrayList<Transport>();
		
		/**
		 * The single current reader; a StartTx replaces it unless it is only paused.
		 */
		ReaderThread readerThread = null;
		/**
		 * Payload bytes read so far, reset to zero each time a reader thread runs.
		 */
		public long totalReceived = 0;
		/**
		 * Endpoint id whose receivers get event packets, and the sender address put in packet
		 * headers.
		 */
		int srcAddr = 0;
		public String engDataFile = null;
		int maxSamplePerTransfer = 500000;			// samples per dim
		/**
		 * Starting size for 500000 full records: 500000 * 26 + 128 = 13000128 bytes; initBlock
		 * recomputes it from the mode.
		 */
		int maxBlockSize = maxSamplePerTransfer * 26 /* most possible per sample size */  + 128 /* header */;
		byte[] blk = null;
		
		void initBlock() {
			// In analog-only mode this gives 500000 * 18 + 128 = 9000128 bytes. The reader thread
			// builds the block lazily and it is kept for later threads until released.
			maxBlockSize = maxSamplePerTransfer * getRecSize() /* most possible per sample size */  + 128 /* header */;
			blk = new byte[maxBlockSize];
		}
		
		void releaseBlock() {
			blk = null;
		}
		
		/**
		 * Mode used by getConfig and getRecSize; null means collection is turned off.
		 */
		ETMode etMode = ETMode.ET_PROFILING_ANALOG_DSTATE;
		/**
		 * Mode the last testConnection found the device to accept, or null.
		 */
		ETMode capETMode = null;
		String lastStreamError = null;
		/**
		 * Each ETStream adds itself here, so halt and start notices and closeAllStreams reach it.
		 */
		ArrayList<ETStream> etStreams = new ArrayList<ETStream>();
		
		public ETMode getMode() { return etMode; }
		public void setMode(ETMode mode) {
			etMode = mode; 
			if (mode != null) {
				UIALogger.getLogger().fine("Transport.TransferAgent.setMode("+mode.name()+")");
			}
			else {
				UIALogger.getLogger().fine("Transport.TransferAgent.setMode(null)");
				// close all ETStreams when mode is disabled
				closeAllStreams();
			}
		}
		
		public boolean isCapAnalogAndDState() {
			if (capETMode == ETMode.ET_PROFILING_ANALOG_DSTATE) {
				return true;
			}
			else {
				return false;
			}
		}
		
		int getRecSize() {
			// Record size that readBlock rounds down to. With assertions disabled, a null or
			// unhandled mode falls back to 26 bytes; for example ET_PROFILING_DSTATE gives 26.
			assert (etMode != null);
			if (etMode == null) return ET_FULL_REC_SIZE;
			
			switch (etMode) {
			case ET_PROFILING_ANALOG:				
					return ET_ANALOG_REC_SIZE;
			case ET_PROFILING_ANALOG_DSTATE:
					return ET_FULL_REC_SIZE;
			default:
				assert (false);
			}
			return ET_FULL_REC_SIZE;		// this is default size anyway
		}
		
		public synchronized void newMessage(Transport transport, byte[] buffer) throws IOException {
			// Parses a host command, acts on StartTx and StopTx only, and answers any command that
			// parses with an ACK echoing its command id, tag, sequence number and service id.
			UAMsgHeader hdr = new UAMsgHeader();
			UAMsgHeader hdrAck = new UAMsgHeader();

			try {
				hdr.read(buffer, 0);
				int cmdID = hdr.getCmdId();
				switch (cmdID) {
				case CMD_START_TX:
					Transport.onStarting();
					UIALogger.getLogger().fine("Transport-StartTx"); 
					// A running thread that was merely paused is resumed, and no new thread is
					// started. Any other thread is cancelled and replaced.
					if (readerThread != null) {
						if (!readerThread.isStopped() && readerThread.pause) {
							readerThread.unpause();
							break;
						}
						readerThread.cancel();
					}
					
					// The new thread reads for the DataOnly transport if there is one, not
					// necessarily for the transport that sent the command.
					readerThread = new ReaderThread(getEventTransport());
					readerThread.start();
					UIALogger.getLogger().fine("Called readerThread.start()");
					
					Transport.onStarted();
					
					break;
				case CMD_STOP_TX:
					UIALogger.getLogger().fine("Transport-StopTx");
					// StopTx only raises the flag; the reader parks at the top of its next loop
					// pass, so a block already being read is still delivered.
					if (readerThread != null && !readerThread.isStopped() && !readerThread.pause)
						readerThread.pause  = true;
					break;
				}
				// send ACK
				hdrAck.setMsgType(UAMsgHeader.EnumMsgType.ACK);
				// The ACK comes from the address the command was sent to and goes to the host
				// address.
				hdrAck.setSrcAddr(hdr.getDestAddr());
				hdrAck.setDestAddr(0xFFFFFFFE);   // host
				// The ACK carries no payload, so its length is the header size alone.
				hdrAck.setMsgLength(hdrAck.getRawSize());
				hdrAck.setCmdId(hdr.getCmdId());
				hdrAck.setTag(hdr.getTag());
				hdrAck.setSeqNum(hdr.getSeqNum());
				hdrAck.setServiceId(hdr.getServiceId());
				hdrAck.pack();
		        // size() counts endpoints, not receivers: with no endpoint the ACK is dropped, and
		        // with two or more the command fails.
		        if(transport.receivers.size() == 0) {
		            return;   // transport.registered during client connect
		        }
		        if(transport.receivers.size() != 1) {
		            throw new RuntimeException("Expecting only 1 receiver for MsgTransport.");
		        }
		        // The first endpoint's list is expected to hold one receiver; an empty list makes
		        // get(0) throw.
		        ArrayList<TransportOutputStream> endptReceivers = transport.receivers.get(transport.receivers.firstKey());
		        assert(endptReceivers.size() == 1);
		        TransportOutputStream receiver = endptReceivers.get(0);
		        receiver.write(hdrAck.getRaw(), 0, hdrAck.getRawSize());

			} catch (AbstractMessage.IllegalMessageException e) {
				// malformed messages are ignored
			}

		}
		public void registerTransport(Transport transport) {
	        Activator.getLogger().entering(this.getClass().getName(), "registerTransport");
			// A transport already in the list is not added twice.
			if (transports.contains(transport)) {
				return;
			}
			transports.add(transport);
	        Activator.getLogger().exiting(this.getClass().getName(), "registerTransport");
		}
		public void unregisterTransport(Transport transport) {
	        Activator.getLogger().entering(this.getClass().getName(), "unregisterTransport");
			// remove returns false for an unknown transport, so a second disconnect does nothing.
			if (!transports.remove(transport)) {  // no transport were removed
				return;
			}
			
			if (transport.portType == PortType.DataOnly) {
				if (readerThread != null) {
					// Cancelling wakes a paused reader and lets it exit, and its exit runs
					// DSPTaskReader.shutdown on the stream.
					readerThread.cancel();
				}
				
				// Don't close ETStream if it's the only data transport -- client may restart conn again soon.
				if (opBackgroundStream) {
					if(transport.etStreamObj != null)	{
						transport.etStreamObj.isOpened();
					}
				}
			}
	        Activator.getLogger().exiting(this.getClass().getName(), "unregisterTransport");
		}
		
		Transport getEventTransport() {
			// prefer a DataOnly transport
			for (Transport transport: transports) {
				if (transport.portType == PortType.DataOnly) {
					return transport;
				}
			}
			if (transports.size() == 1) {
				return transports.get(0);
			}
			else {
				if (transports.size() == 2) {
					return transports.get(1);
				}
			}
			return null;   // NOT SUPPORT THIS COMBINATION
		}
		
		public String getLastStreamError() { return this.lastStreamError; }
		InputStream openETstream(IDspTask dspTask) {
			// A null task records a message, but a task without a stream factory returns null with
			// no message, which testConnection then turns into a "not supported" text.
			lastStreamError = null;  // reset
			if (dspTask == null)
			{
				lastStreamError = "No valid debugger connection.";
				return null;
			}

			IStreamFactory factory = dspTask.getStreamFactory();
			if (factory == null) {
				return null;
			}			
			
			// getConfig returns null for a null mode, so analog-only is used for the request and
			// the saved mode is put back before the stream is opened.
			ETMode savedMode = etMode;
			if (etMode == null) {  // temporarily turn on ET_PROFILING_ANALOG to send request data stream:
				etMode = ETMode.ET_PROFILING_ANALOG;
			}
			byte[] param = getConfig();
			etMode = savedMode;  // restore back
			if (param == null) {
				return null;
			}
			try {
				return factory.getGTIInputStream(param);
			} catch (IOException e) {
				lastStreamError = e.getMessage();
				return null;
			} catch (AssertionError e) {
				// thrown if the device doesn't support the requested mode
				lastStreamError = e.getMessage();
				return null;
			}
		}
			
		InputStream openETstream(String debuggerTask) {
			IDspTask dspTask = null;
			// Finds the task anew on every call, unlike a transport, which finds it once.
			dspTask = Transport.transferAgent.findDspTask(debuggerTask);
			return openETstream(dspTask);
		}
		
		/**
		 * All ET profiling enabled at first place according to HW capability
		 */
		public byte[] getConfig() {
			// No mode means no configuration, and callers treat the null as a failure to open.
			if (etMode == null) {
				return null;
			}
			
			// Five little-endian 32-bit enum ordinals, 20 bytes in all; in the default mode they
			// read 02 00 00 00, 04 00 00 00, 02 00 00 00, 02 00 00 00, 01 00 00 00, so reordering
			// any of these enums changes what is sent.
			ByteArrayOutputStream config = new ByteArrayOutputStream();
			
			config.write(
					intToByteArray(etMode.ordinal()),
					0, 4);	
			config.write(
					intToByteArray(ETProfilingSamplingFreq.ET_PROFILING_10K.ordinal()),
					0, 4);
			config.write(
					intToByteArray(ETProfilingDStateRecFormat.ET_ALL.ordinal()),
					0, 4);
			config.write(
					intToByteArray(ETEventWindow.ET_EVENT_WINDOW_100.ordinal()),
					0, 4);
			config.write(
					intToByteArray(ETCallbackMode.ET_CALLBACKS_ONLY_DURING_RUN.ordinal()),
					0, 4);
			byte[] param = config.toByteArray();				
			return param;
		}
		
		public byte[] intToByteArray(int value) {
			ByteArrayOutputStream intFormatter = new ByteArrayOutputStream();
					// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so bytes come
					// out least significant first: 0x01020304 gives 04 03 02 01.
					intFormatter.write(value);
					intFormatter.write(value>>8);
					intFormatter.write(value>>16);
					intFormatter.write(value>>24);
			return intFormatter.toByteArray();
		}
	
		private IDspTask findDspTask(int boardIndex, int taskIndex) {
			IApplication debugEngine = Transport.getDebugEngine();
			// Returns null for an unconfigured engine or an index out of range, rather than
			// throwing.
			if (debugEngine == null || !debugEngine.isConfigured()) {
				return null;
			}
			IDspBoards boards = debugEngine.getDspBoards();
			if (boardIndex < 0 || boardIndex >= boards.getCount()) {
				return null;
			}
			IDspBoard board = boards.getItem(boardIndex);
			IDspTasks tasks = board.getDspTasks();
			if (taskIndex < 0 || taskIndex >= tasks.getCount()) {
				return null;
			}
			IDspTask task = tasks.getItem(taskIndex);
			return task;
		}
		
		/**
		 * 
		 * @param debuggerTask - partial name that specify a task,
		 * null means the first debugger task
		 */
		public IDspTask findDspTask(String debuggerTask) {
			if (debuggerTask == null) {
				return findDspTask(0, 0);
			}
			IApplication debugEngine = Transport.getDebugEngine();
			if (debugEngine == null || !debugEngine.isConfigured()) {
				return null;
			}
			IDspBoards boards = debugEngine.getDspBoards();
			// Returns the first task, in board then task order, whose name contains the given
			// text; String.contains is case-sensitive.
			for (int i = 0; i < boards.getCount(); i++) {
				IDspBoard board = boards.getItem(i);
				IDspTasks tasks = board.getDspTasks();
				for (int j = 0; j < tasks.getCount(); j++) {
					IDspTask task = tasks.getItem(j);
					String taskName = task.getName();
					if (taskName.contains(debuggerTask)) { 
						return task;
					}
				}
			}
			return null;
		}
		
		void addStream(ETStream stream) {
			// A stream already listed is not added again.
			if (!etStreams.contains(stream)) {
				etStreams.add(stream);
			}			
		}
		
		void closeAllStreams() {
			// close stops each watchdog before closing its stream; the list is then emptied, so
			// later halt and start notices reach only streams built afterwards.
			for (ETStream stream : etStreams) {
				stream.close();
			}
			etStreams.clear();   // closed is cleared
		}
		
		public class ReaderThread extends Thread {
			/**
			 * Supplies the task and ETStream to read; packets go to whatever getEventTransport
			 * returns at send time.
			 */
			Transport transport = null;
			public ReaderThread(Transport transport) {
				super(transport.name);
				this.transport = transport;
			}
			
			@Override
			public synchronized void start() {
				super.start();
				// isStopped reports false once the thread has been started.
				stopped = false;
			}

			@Override
			public void run()
			{
				Activator.getLogger().entering(this.getClass().getName(), "run");
				// Cleared each time a reader runs; nothing in this class sets it again.
				engDataFile = null;
				// Without a task the thread ends before touching the block or the stream.
				if (transport.dspTask == null) {
					return;
				}
				
				if (blk == null) {
					initBlock();
				}
				
				// Reads land after the 8-byte event header space, which copyTo fills before each
				// send.
				int offset = 0;  // offset into blk
				int payloadLength = 0;
				long pollRate = 100;
				totalReceived = 0;

				IStreamReader reader = null;
				reader = new DSPTaskReader();
				 
				EvtRecHeader hdrPacket = new EvtRecHeader();
				hdrPacket.setSenderAdrs(srcAddr);
				hdrPacket.setLoggerId(0x10000);
				hdrPacket.setDestAdrs(0xFFFFFFFE);

				EventHeader hdrEvent = new EventHeader();
				offset = hdrEvent.getRawSize();
				
				Activator.getLogger().fine("dspTaskReader.startup");
				try {
					// A failed startup sets stopped, so the loop is skipped and only shutdown
					// runs.
					reader.startup();
				} catch (IOException e) {
					stopped = true;
				}

				
				Activator.getLogger().fine("start reading loop");
				
				while(!stopped) 
				{
					try {
						// call to here must be happen after etStreamObj to be opened
						if(pause)
							pause();  
						// Checked again after a pause, because cancel wakes the thread and then
						// sets stopped.
						if (!stopped)
						{
							// Example in full mode: 100 bytes available give 3 records of 26, so
							// 78 bytes, and setPayloadSize then records a total of 86.
							payloadLength = reader.readBlock(blk, offset);
							if (payloadLength <= 0)
							{
								// Nothing ready, which includes fewer bytes than one record: poll
								// again after 100 ms.
								sleep(pollRate);
								continue;
							}
							
							Activator.getLogger().log(Level.INFO, "IStreamReader readBlock Payload="+payloadLength);
							// Passing true advances the header's own counter after it is written
							// into the header bytes.
							hdrEvent.setPayloadSize(payloadLength, true);
							hdrEvent.copyTo(blk);	
							hdrPacket.setEventSequenceCount(transport.seqNum);
							// Packet length counts the packet header plus the event header and
							// payload.
							hdrPacket.setEventLength(hdrPacket.getRawSize() + hdrEvent.getTotalSize());
							hdrPacket.pack();
							Transport eventTransport = getEventTransport();
							if (eventTransport != null) {
								// Receivers of endpoint srcAddr and the master list under -1 each
								// get the packet; a receiver in both lists gets it twice.
								ArrayList<TransportOutputStream> endptReceivers = eventTransport.receivers.get(srcAddr);
								if(endptReceivers != null) 
									{
									for(TransportOutputStream receiver : endptReceivers) 
										{
												receiver.write(hdrPacket.getRaw(), blk, 0, hdrEvent.getTotalSize());
										}
									}
								ArrayList<TransportOutputStream> masterReceivers = eventTransport.receivers.get(-1);
									if(masterReceivers != null) 
										{
										for(TransportOutputStream receiver : masterReceivers) 
										{
												receiver.write(hdrPacket.getRaw(), blk, 0, hdrEvent.getTotalSize());
										}
									}
								}
							
							// seqNum grows even when no event transport was found to send to.
							transport.seqNum++;  // for next packet
							totalReceived += payloadLength;
						}
					}
					catch (IOException e) {
						// Any exception, including one from a receiver, ends collection; a new
						// StartTx is needed to read again.
						stopped  = true;
					}
					catch (Exception e) {
						stopped  = true;
					}
					
				} // while (!cancel..)

				// clean up reader
				try {
					// Runs after the loop however it ended, so the stream is closed, reset or kept
					// per DSPTaskReader.shutdown.
					reader.shutdown();
				} catch (IOException e) {
					assert(false);
				}
				
				// A reader that was replaced leaves the block to the reader that replaced it.
				synchronized (TransferAgent.this) {
					if (readerThread == this)
						releaseBlock();
				}
				Activator.getLogger().exiting(this.getClass().getName(), "run");				
			} 
			
			private boolean stopped = false;
			public void cancel() {
				Activator.getLogger().entering(this.getClass().getName(), "cancel");
				// Unpausing first wakes a thread parked in pause(), so it can see stopped and
				// leave the loop.
				unpause();   // must keep continue running
				stopped = true;
				Activator.getLogger().exiting(this.getClass().getName(), "cancel");				
			}
			public boolean isStopped() { return stopped; }
			/**
			 * Set by dispose and read by isDisposed; the read loop does not test it.
			 */
			private volatile boolean disposed = false;
			public synchronized void dispose()
			{
				disposed = true;
			}
			public boolean isDisposed()
			{
				return disposed;
			}
		
			class EventHeader
			{
				/**
				 * Layout: bytes 0 to 3 hold the total size little-endian, bytes 4 and 5 the low 16
				 * bits of seqNo, and bytes 6 and 7 stay zero.
				 */
				int headerLen = 8; /* raw binary size of EtEventHdr */
				byte[] raw = null;
				int seqNo = 0;
				int totalSize = headerLen;

				public EventHeader() 
				{
					raw = new byte[headerLen];
					for (int i = 0; i < headerLen; i++) {
						raw[i] = 0;
					}
				}
				public int getRawSize() { return headerLen; }
				
				/**
				 * Sets the sequence number explicitly and does not advance it afterwards.
				 */
				public void setPayloadSize(int size, int seqNo)
				{
					this.seqNo = seqNo;
					setPayloadSize(size, false);
				}
				public void setPayloadSize(int size, boolean incSeqNo)
				{
					// Payload 78 gives a total of 86, so raw[0] is 0x56 and raw[1] to raw[3] are
					// zero.
					totalSize = size;   // EtHeader + payload length 
				
					// Resulting in: SenderAddr(LowWord)+Flags(HighWord)+SenEvtCount(DWORD)+EventLength(LowWord)+payload...
					totalSize += 8;		// Since EtHeader dosen't include SenderAddr and EventLength
					// Sizes of 134217728 bytes (128 MiB) or more throw, which ends the reader
					// loop.
					if (totalSize >= (128*1024*1024))
					{
						throw new RuntimeException();    // report overflow packet size				
					}	
					
					raw[0] = (byte) (totalSize & 0xFF);
					raw[1] = (byte) ((totalSize>>8) & 0xFF);
					raw[2] = (byte) ((totalSize>>16) & 0xFF);
					raw[3] = (byte) ((totalSize>>24) & 0xFF);
					raw[4] = (byte) (seqNo & 0xFF);
					raw[5] = (byte) ((seqNo>>8)&0xFF);
					
					if (incSeqNo)
						seqNo++;
				}
				public int getTotalSize() { return totalSize; }
				public void copyTo(byte[] blk)
				{
					// Fills blk[0] to blk[7], the space the reader's offset left free.
					System.arraycopy(raw, 0, blk, 0, headerLen);					
				}
			}
			
			// Background data collection can be paused by a StopTx command
			public boolean pause = false;   
		    /**
		     * Blocks on this thread object's monitor until unpause or cancel calls notifyAll; an
		     * interrupt also ends the wait, and the flag is cleared on waking.
		     */
		    private synchronized void pause()
		    {
		    	Activator.getLogger().entering(this.getClass().getName(), "pause"); 
		        try
		        {
		            wait();
		        }
		        catch(InterruptedException e) { }
		        pause = false;
		    	Activator.getLogger().exiting(this.getClass().getName(), "pause");				
		    }
			
			// restart data collection from where it brakes off at
			public synchronized void unpause() {
		    	Activator.getLogger().entering(this.getClass().getName(), "unpause");
		        // Clearing the flag also covers a StartTx that arrives before the thread reached
		        // pause(): the loop then does not park.
		        notifyAll();
		        pause = false;
		    	Activator.getLogger().exiting(this.getClass().getName(), "unpause");				
		    }
			
			class DSPTaskReader implements IStreamReader
			{
				public DSPTaskReader() {
				}
				@Override
				public void startup() throws IOException {
			    	Activator.getLogger().entering(this.getClass().getName(), "startup");
			    	// Without a task startup fails, which stops the thread before its loop.
			    	if (transport.dspTask == null) {
			    		throw new IOException("Undefined debugger task.");
			    	}						
			    	
					// re-open the ET-stream if it was closed before
			    	if (transport.etStreamObj != null && !transport.etStreamObj.isOpened()) {
						// Opening also starts a new watchdog for the stream.
						transport.etStreamObj.open();
					}				
				}

				@Override
				public void shutdown() throws IOException {
			    	Activator.getLogger().entering(this.getClass().getName(), "shutdown");
					// With background streaming off the stream is closed; with resetWorkaround 1
					// it is reset; with 2 it is reset if halted and otherwise closed, for the halt
					// listener to reopen; any other value leaves it open as is.
					if(transport.etStreamObj != null && transport.etStreamObj.isOpened()) {
						if (!opBackgroundStream) {
							transport.etStreamObj.close();
						} else {
							if (Activator.resetWorkaround == 1) {
								transport.etStreamObj.resetStream();
							} else if (Activator.resetWorkaround == 2) {  
								if (transport.isTargetHalted()) {
									transport.etStreamObj.resetStream();
								}
								else {
									transport.etStreamObj.close();  
								}
							}
						}
					}

			    	Activator.getLogger().exiting(this.getClass().getName(), "shutdown");
				}

				@Override
				public int readBlock(byte[] blk, int offset) throws IOException {
					assert(transport.etStreamObj != null && transport.etStreamObj.etInStream != null);
					// A closed stream reads as 0 bytes, so the loop just polls.
					if (transport.etStreamObj != null && transport.etStreamObj.isOpened()) {
						int len = blk.length - offset;
						int available = transport.etStreamObj.etInStream.available();
						if (available == 0)
							return 0;
						else
							len = Math.min(len, available);
				
						// READ exactly integer recs in order to avoid partial records in subsequent events
						int numSamples = len / getRecSize();
						// Rounds down to whole records so no event ends mid-record: 100 bytes
						// available with 26-byte records read 78, and 20 bytes read nothing.
						len = numSamples * getRecSize();
						// read may return fewer bytes than asked, or -1 at end of stream, which
						// the loop treats as nothing ready.
						len = transport.etStreamObj.etInStream.read(blk, offset, len);
						if (Activator.getLogger().isLoggable(Level.FINER)) {
							Activator.getLogger().fine("DSPTaskReader.readBlock(): available/read len = " 
									+ available + "/" + len);
						}
						return len;
					}
					else {
						return 0;
					}
				}								
			}
		}
		

	} // class DataTransferAgent		
	

//////////////////INNER CLASSES///////////////////////////////////////

	class ETStream implements IObjectEventListener<IEventData<IDspValue>> {
		
		/**
		 * Null while closed; isOpened tests only this field.
		 */
		BufferedInputStream etInStream = null;
		WatchDogTask watchDogTask = null;
		IDspTask dspTask = null;
		/**
		 * Created only with background streaming on and resetWorkaround 2, so onEvent then runs on
		 * each halt.
		 */
		IDspUser dspUser = null;   // used for getting halt status
		
		public ETStream(IDspTask dspTask) {
			this.dspTask = dspTask;
			if (Transport.opBackgroundStream) {
				if (Activator.resetWorkaround == 2) {
					// create a DspUser to get target stop event
					dspUser = dspTask.createDspUser();
					dspUser.onHalt().addIObjectEventListener(this);
				}
			}
			
			// keep a single list in which manage all ETStream instances
			Transport.transferAgent.addStream(this);
		}
		
		void open() {
	    	UIALogger.getLogger().entering(this.getClass().getName(), "open");
			// With no task nothing opens, so isOpened stays false.
			if (dspTask == null) return;   // can't re-open if dspTask were invalid while debug session disconnect
			if (etInStream != null) {
				// close also stops the old watchdog, so one timer runs per stream.
				this.close();  // close any previously exist stream and re-open a new one!
			}
	
			InputStream in = Transport.transferAgent.openETstream(dspTask);
			etInStream = new BufferedInputStream(in);
			
				// Each open starts a fresh watchdog with the default 1000 ms period.
				watchDogTask = new WatchDogTask();
				watchDogTask.start();
			
	    	UIALogger.getLogger().exiting(this.getClass().getName(), "open");
		}
		
		void close() {
	    	UIALogger.getLogger().entering(this.getClass().getName(), "close");
			// The watchdog stops before the stream closes, so its timer does not skip on a closed
			// stream.
			if (watchDogTask != null) {
				watchDogTask.stop();
				watchDogTask = null;
			}
			
			if (etInStream == null) return;

			try {
				etInStream.close();
				etInStream = null;
			}
			catch (RuntimeException e) {
				// ignored
			}
			catch (IOException e) {
				e.printStackTrace();
      		} 
      		finally {
      			// Clears the field whatever close threw, so isOpened turns false.
      			etInStream = null;
      		}
			
	    	UIALogger.getLogger().exiting(this.getClass().getName(), "close");
		}		
		
		/* Pauses the watchdog, closes the stream, opens it again
		 * and then resumes the watchdog.
		 **/
		synchronized void resetStream() {
			UIALogger.getLogger().entering(this.getClass().getName(), "resetStream");
			// Only an open stream is reset; its watchdog is kept but paused so no skip runs while
			// the stream is swapped.
			if (!this.isOpened()) return;
			
			// must pause watchDogTask during the process
			if (watchDogTask != null) {
				watchDogTask.setPause(true);
			}
			try {
				etInStream.close();
				// The replacement stream is requested with the agent's current mode configuration.
				InputStream in = Transport.transferAgent.openETstream(dspTask);
				etInStream = new BufferedInputStream(in);			
			} catch (IOException e) {
				assert(false);
			}
			
			if (watchDogTask != null) {
				watchDogTask.setPause(false);
			}

			UIALogger.getLogger().exiting(this.getClass().getName(), "resetStream");

		}
		
		boolean isOpened() {
			if (etInStream != null) {
				return true;
			}
			else {
				return false;
			}
		}
		

		
		/**
		 * Implement callback interface of ObjectEventListener; fired by IDspUser.onHalt().
		 * Re-opens the stream if it was closed.
		 */
		@Override
		public void onEvent(IEventData<IDspValue> event) {
			// Acts only with background streaming and resetWorkaround 2, the case in which
			// shutdown closes the stream while the target runs.
			if (!opBackgroundStream) return;
			
			if (Activator.resetWorkaround != 2) return;
			if (!this.isOpened()) {
				this.open();
			}
		}
				
		/**
		 * Periodically discards stream data that is not consumed by the reader thread.
		 */
		class WatchDogTask extends TimerTask {
			/**
			 * One Timer thread per watchdog; a TimerTask cannot be scheduled twice, so each open
			 * builds a new WatchDogTask.
			 */
			Timer timer;
			long startTime;
			long period = 1000;
			/**
			 * While set, each tick returns at once; resetStream sets it during the swap.
			 */
			boolean pause = false;
			
			/**
			 * Bytes available at the previous tick, the amount the next tick may skip.
			 */
			int lastAvailable = 0;
			
			public WatchDogTask() {
				super();
			}
			
			public WatchDogTask(long period) {
				super();
				this.period = period;
			}
			
			public void start() {
				UIALogger.getLogger().entering(this.getClass().getName(), "start");
				timer = new Timer("EnergyTrace Transport watchdog");
				startTime = System.currentTimeMillis();
				timer.schedule(this, period, period);
			}
			public void stop() {
				UIALogger.getLogger().entering(this.getClass().getName(), "stop");
				if (timer == null) {
					return;
				}
				timer.cancel();
				timer = null;
			}
			
			public void setPause(boolean pause) {
				this.pause = pause;
			}
			
			public boolean isPause() {
				return pause;
			}
			
			boolean isDataThreadRunning() {
				// A paused reader is not stopped, so it counts as running and its unread data is
				// not discarded.
				if (transferAgent.readerThread == null) {
					return false;
				}
				else if (transferAgent.readerThread.isStopped()) {
					return false;
				}
				else {
					return true;
				}
			}
			
			/**
			 * Set between onStarting and onStarted so no data is skipped that the new reader is
			 * about to read.
			 */
			boolean dataThreadStarting = false;
			void onDataThreadStarting() { dataThreadStarting = true; }
			void onDataThreadStarted() { dataThreadStarting = false; }
			
			public void flush() {
				// Skips everything available at once, unlike run, which skips one tick late; a
				// failure closes the stream.
				if (etInStream != null) {
					if (!isDataThreadRunning()) {
						try {
							int len = etInStream.available();
							etInStream.skip(len);
							UIALogger.getLogger().fine("Watchdag: OnHalt discard : " + len);
				    	}
				    	catch (RuntimeException e) {
							ETStream.this.close();
						}
						catch (IOException e) {
							ETStream.this.close();
						}
					}
				}				
			}
			
			@Override
			public void run() {
				if (isPause()) return;
				
				// Example: tick one sees 100 bytes with a baseline of 0 and skips nothing; tick
				// two sees 150 and skips the 100 seen a period earlier, so newer data survives at
				// least one tick.
				boolean dataThread = isDataThreadRunning();
				int engineeringLevel = Activator.engineeringLevel;
				if (etInStream == null) {
					return;
				}
				else {
					// discard data stream if its data are not consumed.
					if (!dataThread && !dataThreadStarting) {
						try {
							int available = etInStream.available();
							// A count lower than the baseline means bytes were read, so only the
							// baseline is updated.
							if (available >= lastAvailable) {
								if (lastAvailable > 0) {  // had some data become available 
									if (Activator.engineeringLevel > 0) {
										System.out.println("Watchdog: discard : " + lastAvailable + " from total available : " + available);
									}
									UIALogger.getLogger().fine("Watchdog: discard : " + lastAvailable);
									etInStream.skip(lastAvailable);
								}
							}
							lastAvailable = available;
				    	}
				    	catch (RuntimeException e) {
							ETStream.this.close();
						}
						catch (IOException e) {
							ETStream.this.close();
						}
					}
					else {   // all data be consumed
						// While a reader runs or starts, the baseline is reset, so skipping starts
						// from zero after it stops.
						lastAvailable = 0;
					}
				}
			}
		}
	}
	
	public static class TransportFactory implements ITransportAdaptorFactory {
	    public ITransportAdaptor createInstance(Session session, Endpoint endpoint, PortType endpointType) throws IFactory.FactoryException
	    {
	        // Null sessions and DatAndControl are refused; any other port type gets a new
	        // transport, and an endpoint's name becomes the task filter, with no endpoint meaning
	        // the first task.
	        if(session == null)
	        {
	            throw new IFactory.FactoryException("Cannot create com.ti.dvt.msp430.power.uia.Transport with NULL session.");
	        }
	        if(endpointType == PortType.DatAndControl)
	        {
	            throw new IFactory.UnsupportedTypeException("Cannot create com.ti.dvt.msp430.power.uia.Transport for portType = " + endpointType.toString());        
	        }
	        String debuggerTask = null;
	        if(endpoint != null)
	        {
	        	debuggerTask = endpoint.getName(); 
	        }
	        Transport newInstance = new Transport("EnergyTrace Transport", debuggerTask, endpointType);
	        return newInstance;
	    }
	}
	
	/**
	 * getConfig sends ordinals, so the order of these constants is part of what the device
	 * receives.
	 */
	public enum ETMode
	{
	    /** energy trace analog profiling mode */
	    ET_PROFILING_ANALOG,
		/** energy trace digital only profiling mode */
		ET_PROFILING_DSTATE,
	    /** energy trace analog profiling with digital stamps mode */
	    ET_PROFILING_ANALOG_DSTATE,
	
	    ET_EVENT_ANALOG,
	    ET_EVENT_DSTATE,
	    ET_EVENT_ANALOG_DSTATE,
	};
	
	/**
	 * Only ET_ALL, ordinal 2, is sent by getConfig.
	 */
	public enum ETProfilingDStateRecFormat
	{
	    ET_POWER_MODE_ONLY,
	    ET_POWER_MODE_CODE_PROFILING,
	    ET_ALL,
	};

	
	/**
	 * getConfig sends ET_PROFILING_10K, ordinal 4.
	 */
	public enum ETProfilingSamplingFreq 
	{
	    ET_PROFILING_OFF,
		ET_PROFILING_100,
		ET_PROFILING_1K,
		ET_PROFILING_5K,
		ET_PROFILING_10K,
		ET_PROFILING_50K,	
		ET_PROFILING_100K,
	};

	/**
	 * getConfig sends ET_EVENT_WINDOW_100, ordinal 2.
	 */
	public enum ETEventWindow
	{
	    ET_EVENT_WINDOW_25,
	    ET_EVENT_WINDOW_50,
	    ET_EVENT_WINDOW_100,
	    ET_EVENT_WINDOW_500,
	    ET_EVENT_WINDOW_1000,
	};

	/**
	 * getConfig sends ET_CALLBACKS_ONLY_DURING_RUN, ordinal 1.
	 */
	public enum ETCallbackMode
	{
	    ET_CALLBACKS_CONTINUOUS,
	    ET_CALLBACKS_ONLY_DURING_RUN,
	};
	
	public static ETMode testConnection(String debuggerTask) {
		// Tries the full mode before analog-only; the first that opens becomes capETMode, and if
		// neither opens, capETMode stays null and null is returned.
		ETMode[] testModes = new ETMode[] {ETMode.ET_PROFILING_ANALOG_DSTATE, ETMode.ET_PROFILING_ANALOG};
		
		transferAgent.capETMode = null;		// reset it
		for (ETMode mode : testModes) {
			if (testConnection(debuggerTask, mode) == null) {
				transferAgent.capETMode = mode;
				return mode;
			}
		}
		return null;
	}
	
	public static String testConnection(String debuggerTask, ETMode mode) {
		String error = null;
		
		// shift current mode to specified value and get opened stream
		ETMode originalMode = transferAgent.getMode();
		// openETstream builds its config from the current mode; restoring a null original mode
		// through setMode also closes all ETStreams.
		transferAgent.setMode(mode);
		
		InputStream in = transferAgent.openETstream(debuggerTask);

		transferAgent.setMode(originalMode);
		
		// test wether support requested ET mode 
		if (in != null) {
			try {
				// The probe stream is only closed; an error while closing becomes the result.
				in.close();
			} catch (IOException e) {
				error = e.getMessage();
			}
		}
		else {
			// Returns null on success; when the open failed without a recorded message, the text
			// names the mode family.
			error = transferAgent.getLastStreamError();
			if (error == null) {
				switch(mode) {
				case ET_PROFILING_ANALOG:
					error = "EnergyMonitor";
					break;
				default:
					error = "EnergyTrace";
				}
				error += " mode is not supported by the device.";
			}
		}
		return error;
	}
	boolean isTargetHalted() {
		ITargetState.ExecutionState state;
		state = getTargetExecState();
		// A null state counts as not halted.
		if (state != null && state == ITargetState.ExecutionState.HALTED) {
			return true;
		}
		return false;
	}
	ITargetState.ExecutionState getTargetExecState() {
		// With no task there is no state to read.
		if (dspTask == null) return null;
		
		ITargetState.ExecutionState state = dspTask.getTargetState().getExecutionState();
			return state;
	}
	public static boolean hasDspTask() {
		// Looks up the first task anew on each call.
		IDspTask dspTask = transferAgent.findDspTask(null);
		if (dspTask != null) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * 
	 * @param regName - register name, e.g. JSTATE, WDTCNT etc.; null means JSTATE.
	 */
	public static IRegister getJStateRegister(String regName) {
		
		IRegister reg = null;
		// Uses the first task of the first board, not any transport's task.
		IDspTask dspTask = transferAgent.findDspTask(null);
		if (dspTask != null) {
        	// read power Jstate
            String name = regName;
            if (name == null) {
            	name = "JSTATE";
            }
            reg = dspTask.getRegisterServer().findRegisterByName(name);
		}
		return reg;
	}	
	public boolean isDone()   // job dedicated to this thread finished
	{
		// Reports the shared reader thread, whichever transport started it.
		return transferAgent.readerThread.isStopped();
	}
	
	public String getEngDataFile()
	{
		return transferAgent.engDataFile;
	}	
	
	
	/**
	 * Bytes per record in analog-only mode; 26 bytes with digital state. Both feed getRecSize and
	 * the block size.
	 */
	public static final int ET_ANALOG_REC_SIZE = 18;
	public static final int ET_FULL_REC_SIZE = 26;
}
