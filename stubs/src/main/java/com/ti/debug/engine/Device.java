/*
 * Stand-in for the vendor debug engine and the MSP430 target it drives (not the real product).
 * One board with one CPU, described by the device profile that the setting "msp430.device"
 * names (a properties file; see the README). While the target runs, its energy stream yields
 * the profile's recording as the records' time comes, encoded as the energy trace records
 * (type 7: 26 bytes with device state, type 8: 18 bytes analog only).
 */
package com.ti.debug.engine;

import com.ti.debug.engine.datastream.IStreamFactory;
import com.ti.debug.engine.events.data.IEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Device implements IApplication, IDspBoards, IDspBoard, IDspTask,
		IRegisterServer, ITargetState, IStreamFactory {

	public static final String SETTING = "msp430.device";
	public static final int CAP_NONE = 0, CAP_ANALOG = 1, CAP_ANALOG_STATE = 2;

	private static final Device device = new Device();

	/**
	 * @return the board, described by the profile the setting names (read again when the
	 * setting names another), or null when there is none
	 */
	public static synchronized Device getDefault() {
		String profile = System.getProperty(SETTING);
		if (profile == null || profile.isEmpty()) return null;
		if (!profile.equals(device.profile)) {
			try {
				device.load(new File(profile));
			} catch (IOException | RuntimeException e) {
				System.err.println("Device profile " + profile + ": " + e);
				return null;
			}
			device.profile = profile;
		}
		return device;
	}

	String profile;
	String cpu;
	int capability;
	String jstateName;
	final List<IRegisterBitfield> bitfields = new ArrayList<IRegisterBitfield>();
	String program;
	long[] time, current, state;
	int[] voltage;
	long period;

	boolean connected = false;
	boolean running = false;
	long runStartNanos;
	long stoppedTimeUs = 0;
	final List<IObjectEventListener<IEventData<IDspValue>>> haltListeners = new ArrayList<IObjectEventListener<IEventData<IDspValue>>>();

	void load(File profile) throws IOException {
		setConnected(false);
		stoppedTimeUs = 0;
		bitfields.clear();
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(profile)) {
			p.load(in);
		}
		File dir = profile.getAbsoluteFile().getParentFile();
		cpu = p.getProperty("cpu", "MSP430");
		String cap = p.getProperty("capability", "none");
		capability = cap.equals("analog+state") ? CAP_ANALOG_STATE : cap.equals("analog") ? CAP_ANALOG : CAP_NONE;
		jstateName = p.getProperty("jstate");
		// bit fields: alias:description:startBit:length, separated by ';'
		String fields = p.getProperty("jstate.fields", "");
		for (String f : fields.split(";")) {
			String[] a = f.trim().split(":");
			if (a.length == 4) {
				bitfields.add(new Bitfield(a[0], a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3]), bitfields.size()));
			}
		}
		program = p.getProperty("program") == null ? null : new File(dir, p.getProperty("program")).getPath();
		loadRecording(new File(dir, p.getProperty("recording", "recording.txt")));
	}

	/** Recording rows: time in us, current in nA, voltage in mV, device state register in hex. */
	void loadRecording(File file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader r = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				rows.add(line.split("\\s+"));
			}
		}
		int n = rows.size();
		if (n < 2) throw new IOException("recording needs two rows or more: " + file);
		time = new long[n]; current = new long[n]; voltage = new int[n]; state = new long[n];
		for (int i = 0; i < n; i++) {
			String[] a = rows.get(i);
			time[i] = Long.parseLong(a[0]);
			current[i] = Long.parseLong(a[1]);
			voltage[i] = Integer.parseInt(a[2]);
			state[i] = a.length > 3 ? Long.parseUnsignedLong(a[3], 16) : 0;
		}
		// The recording repeats; one pass lasts from the first row to the last plus one row interval.
		period = time[n - 1] - time[0] + (time[n - 1] - time[n - 2]);
	}

	public String getCpuName() { return cpu; }
	public String getProgram() { return program; }
	public boolean isConnected() { return connected; }
	public boolean isRunning() { return running; }

	public synchronized void setConnected(boolean connected) {
		if (!connected) setRunning(false);
		this.connected = connected;
	}

	public synchronized void setRunning(boolean run) {
		if (run == running) return;
		if (run) {
			runStartNanos = System.nanoTime();
		} else {
			stoppedTimeUs = getTargetTimeUs();
		}
		running = run;
		if (!run) {
			for (IObjectEventListener<IEventData<IDspValue>> l : new ArrayList<IObjectEventListener<IEventData<IDspValue>>>(haltListeners)) {
				l.onEvent(null);
			}
		}
	}

	/** Target time: how long the target has run since it was connected, in us. */
	public synchronized long getTargetTimeUs() {
		if (!running) return stoppedTimeUs;
		return stoppedTimeUs + (System.nanoTime() - runStartNanos) / 1000;
	}

	long sampleTime(long k) {
		int n = time.length;
		return (k / n) * period + time[(int) (k % n)];
	}

	// IApplication, boards and tasks: one board with one task
	public boolean isConfigured() { return true; }
	public IDspBoards getDspBoards() { return this; }
	public int getCount() { return 1; }
	public IDspBoard getItem(int index) { return this; }
	public IDspTasks getDspTasks() {
		return new IDspTasks() {
			public int getCount() { return 1; }
			public IDspTask getItem(int index) { return Device.this; }
		};
	}

	// IDspTask
	public String getName() { return "MSP430 USB1/" + cpu; }
	public IStreamFactory getStreamFactory() { return capability == CAP_NONE ? null : this; }
	public IDspUser createDspUser() {
		return new IDspUser() {
			public IHaltEvent onHalt() {
				return new IHaltEvent() {
					public void addIObjectEventListener(IObjectEventListener<IEventData<IDspValue>> l) {
						haltListeners.add(l);
					}
				};
			}
		};
	}
	public ITargetState getTargetState() { return this; }
	public IRegisterServer getRegisterServer() { return this; }

	public ExecutionState getExecutionState() {
		return running ? ExecutionState.RUNNING : ExecutionState.HALTED;
	}

	public IRegister findRegisterByName(String name) {
		if (jstateName == null || !jstateName.equals(name)) return null;
		return new IRegister() {
			public String getName() { return jstateName; }
			public int getAddress() { return 0; }
			public String getAlias() { return jstateName; }
			public String getDescription() { return "JTAG state register"; }
			public int getBitLength() { return 64; }
			public int getPage() { return 0; }
			public List<IRegisterBitfield> getBitfields() { return bitfields; }
		};
	}

	public InputStream getGTIInputStream(byte[] config) throws IOException {
		if (!connected) throw new IOException("The target is not connected.");
		int mode = ByteBuffer.wrap(config).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
		boolean withState = mode == 2;
		if (mode != 0 && mode != 2) throw new IOException("Unknown stream mode " + mode);
		if (withState && capability != CAP_ANALOG_STATE) {
			throw new IOException("EnergyTrace++ mode is not supported by the device.");
		}
		return new RecordStream(withState);
	}

	/** The energy stream of one request, starting at the current target time. */
	class RecordStream extends InputStream {
		final int recSize;
		final boolean withState;
		long next;
		long lastTime = -1;
		int lastRow;
		long energy = 0;   // in 0.1 uJ
		double energyRest = 0;
		final ByteBuffer rec;
		boolean closed = false;

		RecordStream(boolean withState) {
			this.withState = withState;
			recSize = withState ? 26 : 18;
			rec = ByteBuffer.allocate(recSize).order(ByteOrder.LITTLE_ENDIAN);
			rec.position(recSize);
			// the target time at which this run began (the current time while halted)
			long start = stoppedTimeUs;
			next = (start / period) * time.length;
			while (sampleTime(next) < start) next++;
		}

		long due() {
			long now = getTargetTimeUs();
			long k = next;
			while (sampleTime(k) <= now) k++;
			return k - next;
		}

		@Override
		public synchronized int available() throws IOException {
			if (closed) throw new IOException("closed");
			return (int) Math.min(Integer.MAX_VALUE / 2, due() * recSize + rec.remaining());
		}

		void encodeNext() {
			int i = (int) (next % time.length);
			long t = sampleTime(next);
			if (lastTime >= 0) {
				// the last row's current holds until this row
				// I [nA] * V [mV] * dt [us] = 1e-18 J; the unit is 0.1 uJ = 1e-7 J
				energyRest += (double) current[lastRow] * voltage[lastRow] * (t - lastTime) / 1e11;
				long whole = (long) energyRest;
				energy += whole;
				energyRest -= whole;
			}
			lastTime = t;
			lastRow = i;
			rec.clear();
			rec.putLong(((t) << 8) | (withState ? 7 : 8));
			if (withState) rec.putLong(state[i]);
			rec.putInt((int) current[i]);
			rec.putShort((short) voltage[i]);
			rec.putInt((int) energy);
			rec.flip();
			next++;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			if (closed) throw new IOException("closed");
			int n = 0;
			long due = due();
			while (n < len) {
				if (!rec.hasRemaining()) {
					if (due-- <= 0) break;
					encodeNext();
				}
				int c = Math.min(len - n, rec.remaining());
				rec.get(b, off + n, c);
				n += c;
			}
			return n;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
		}

		@Override
		public void close() {
			closed = true;
		}
	}

	static class Bitfield implements IRegisterBitfield {
		final String alias, description;
		final int start, length, index;

		Bitfield(String alias, String description, int start, int length, int index) {
			this.alias = alias; this.description = description;
			this.start = start; this.length = length; this.index = index;
		}
		public String getName() { return alias; }
		public String getDescription() { return description; }
		public int getStartBit() { return start; }
		public int getEndBit() { return start + length - 1; }
		public int getLength() { return length; }
		public int getIndexInParent() { return index; }
		public String getAlias() { return alias; }
		public IRegisterBitfieldEnum[] getEnums() { return new IRegisterBitfieldEnum[0]; }
	}
}
