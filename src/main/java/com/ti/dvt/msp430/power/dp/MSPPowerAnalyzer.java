/*
 * Decodes streamed energy-trace samples into table rows and power-profile statistics. Each
 * incoming event carries a byte payload of fixed-size records. processInput hands it to Tracer,
 * which appends the bytes to a local buffer, parses each record with HILRecord and fills the
 * shared working row logMaster with time, current, voltage, device-state fields, power and energy.
 * A two-slot delay then gives each row the duration and energy of the interval up to the next
 * sample, and the row goes to PowerProfiler, which updates StatModel nodes, and to the master and
 * energy outputs. reprocess replays the stored buffer through the same path, and an optional
 * reference buffer supplies comparison power and energy matched by timestamp.
 */
package com.ti.dvt.msp430.power.dp;

import static com.ti.dvt.msp430.power.core.DeviceStateRegister.G_CLK;
import static com.ti.dvt.msp430.power.core.DeviceStateRegister.G_PERIF;

import com.ti.debug.engine.IRegister;
import com.ti.debug.engine.IRegisterBitfield;
import com.ti.debug.engine.IRegisterBitfieldEnum;
import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.DataModel.ConfigurationException;
import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.core.DataProcessor.Output;
import com.ti.dvt.datamodel.core.Decoder;
import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.IDataProcessor.IInput;
import com.ti.dvt.datamodel.core.IDataProcessor.IOutput;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.OnOffFlag;
import com.ti.dvt.datamodel.core.UInteger;
import com.ti.dvt.datamodel.core.ULong;
import com.ti.dvt.msp430.power.core.DeviceStateRegister;
import com.ti.dvt.msp430.power.core.DeviceStateRegister.Field;
import com.ti.dvt.msp430.power.core.DeviceStateRegister.Group;
import com.ti.dvt.msp430.power.core.DeviceStateRegister.PowerMode;
import com.ti.dvt.msp430.power.core.DeviceStateRegister.SiliconRev;
import com.ti.dvt.msp430.power.core.Measurement;
import com.ti.dvt.msp430.power.core.Measurement.Mode;
import com.ti.dvt.msp430.power.core.Node;
import com.ti.dvt.msp430.power.core.StatModel;
import com.ti.dvt.msp430.power.core.StatModel.FuncNode;
import com.ti.dvt.msp430.power.core.StatModel.PeripheralNode;
import com.ti.dvt.msp430.power.core.StatModel.StateNode;
import com.ti.dvt.msp430.power.core.StatModel.SystemNode;
import com.ti.dvt.msp430.power.uia.Transport;
import com.ti.dvt.uia.core.UIAEngine;
import com.ti.dvt.uia.datamanagement.UIABuffer;
import com.ti.dvt.uia.datamanagement.UIABuffer.ReadPort;
import com.ti.dvt.uia.dp.EventData;
import com.ti.dvt.uia.dp.SymbolTable;
import com.ti.dvt.uia.utils.RecordBuilder;
import com.ti.dvt.uia.utils.RecordBuilder.Record;
import com.ti.uia.host.decoder.DefaultLookupManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MSPPowerAnalyzer extends Decoder{
	
	/**
	 * Used both as the FIFO buffer name in LogBuffer.open and as the base name of the root file
	 * returned by saveLocalBufferTo.
	 */
	public static String logName = "ETData";
	
	/**
	 * When true, the delay stage derives each sample's EnergyUsage from the difference of the
	 * cumulative Energy values of two consecutive samples; when false it uses Power times
	 * Duration.
	 */
	static boolean bUseEnergyFromDLL = true;
	
	DataProcessor.Output outputMaster, outputEnergy;
	
	/**
	 * Running sum of EnergyUsage, added to only for records whose hasEnergy() is false; it is then
	 * written back as the row's Energy.
	 */
	double totalEnergy = 0;
	/**
	 * Raw timestamp and energy of the first record seen after a reset; every later record is made
	 * relative to these, so output time and Energy both start at zero.
	 */
	long zeroRefTimestamp = 0;
	long zeroRefTotalEnergy = 0;
		
	StatModel model;
	Node nodeSystem, nodeCPU, nodePERIF, nodeCLK, nodeAM, nodeLPM;
	
	//Specify HIL Rate
	
	// Calculate the time interval resolution of the Record
	// timestamp. Use that to specify scale for storing time
	// in nanoseconds and to determine rate of data rcvd.
	long timestampFreq = 1000000L; // 1 MHz by default
	/**
	 * Nanoseconds per timestamp tick, by integer division. At the default 1 MHz this is 1000, so a
	 * record stamped 5 ticks becomes 5000 ns.
	 */
	long timestampScaleNS = 1000000000L/timestampFreq;
	long samplePeriod = 0;
	
	// The incoming data gets captured into this class
	// It does not have a corresponding UI visible column
	public class UIA_IN_LOG {
		/**
		 * Column index of the "rawData" field, or -1 until configure finds it; while negative,
		 * both getters return null.
		 */
		int idxRawData = -1;
		
		public void configure(IChannelDescriptor fmt) throws DataModel.ConfigurationException {
			try {
				idxRawData = fmt.findField("rawData");
			}
			catch (NoSuchFieldException e) {
				// Can be ignored on purpose.
			}
		}
		
		byte[] getPayload(IDataField[] data) {
			if (idxRawData < 0) return null;
			return ((EventData)data[idxRawData]).getEvtRec().getRecord().payload;
		}
		
		EventData getRawData(IDataField[] data) {
			if (idxRawData < 0) return null;
			return (EventData)data[idxRawData];
		}
	}
	/**
	 * Single instance shared by configure, processInput and Tracer, so all of them read the same
	 * column index.
	 */
	UIA_IN_LOG uiaInLog = new UIA_IN_LOG();
	
	// The numbers associated with the time stamp records.
	public class MASTER_LOG implements Cloneable {
		public ULong Time = new ULong();
		public UInteger Current = new UInteger(); // nA
		/**
		 * Multiplied with Current in calculatePower; together they produce a value in mW.
		 */
		public UInteger Voltage = new UInteger();
		public ULong    DSR = new ULong();
		public Label PM = new Label();
		public Label PMD = new Label();
		public UInteger PC = new UInteger();
		public UInteger LDORange = new UInteger();
		public ULong Duration = new ULong();
		public FloatingPoint Power = new FloatingPoint(); // in mW
		public FloatingPoint Reference = new FloatingPoint(); // in mW
		public FloatingPoint EnergyUsage = new FloatingPoint();
		public FloatingPoint Energy = new FloatingPoint();
		public FloatingPoint EnergyRef = new FloatingPoint();
		public Label Function = new Label();
		
		// LED/Perif Status, if PM is Active Mode
		public OnOffFlag Mod00= new OnOffFlag();
		public OnOffFlag Mod01= new OnOffFlag();
		public OnOffFlag Mod02= new OnOffFlag();
		public OnOffFlag Mod03= new OnOffFlag();
		public OnOffFlag Mod04= new OnOffFlag();
		public OnOffFlag Mod05= new OnOffFlag();
		public OnOffFlag Mod06= new OnOffFlag();
		public OnOffFlag Mod07= new OnOffFlag();
		public OnOffFlag Mod08= new OnOffFlag();
		public OnOffFlag Mod09= new OnOffFlag();
		public OnOffFlag Mod10= new OnOffFlag();
		public OnOffFlag Mod11= new OnOffFlag();
		public OnOffFlag Mod12= new OnOffFlag();
		public OnOffFlag Mod13= new OnOffFlag();
		public OnOffFlag Mod14= new OnOffFlag();
		public OnOffFlag Mod15= new OnOffFlag();
		public OnOffFlag Mod16= new OnOffFlag();
		public OnOffFlag Mod17= new OnOffFlag();
		public OnOffFlag Mod18= new OnOffFlag();
		public OnOffFlag Mod19= new OnOffFlag();
		public OnOffFlag Mod20= new OnOffFlag();
		
		// Clock Status
		public OnOffFlag Clk00= new OnOffFlag();
		public OnOffFlag Clk01= new OnOffFlag();
		public OnOffFlag Clk02= new OnOffFlag();
		public OnOffFlag Clk03= new OnOffFlag();
		public OnOffFlag Clk04= new OnOffFlag();
		
		/**
		 * Position-ordered views of the flag fields, built in the constructor so fillPerif and
		 * resetPerif can loop over them by index.
		 */
		private ArrayList<OnOffFlag> mods = new ArrayList<>();
		private ArrayList<OnOffFlag> clks = new ArrayList<>();
		
		/**
		 * Duplicate-skipping state for fillPerif: the last masked DSR value that was fully
		 * expanded and the wall-clock time in milliseconds when that happened.
		 */
		long lastDSRval = 0;
		long lastSent = 0;
		/**
		 * Applied before the duplicate comparison in fillPerif, so two values that differ only in
		 * the masked-out bits count as the same.
		 */
		long dsrMask = 0xFFF00001FFFFFFFFL; // Masks out bits 33 to 51
		
		public MASTER_LOG() {
			createPerifArray();
		}
		
		/**
		 * Clears every column, including the flags, but leaves lastDSRval and lastSent alone.
		 * Tracer calls this once per sample, so skipping state survives from sample to sample
		 * until resetDSRskipping.
		 */
		public void reset() {
			Time.setUninitialized();
			Current.setUninitialized();
			Voltage.setUninitialized();
			DSR.setUninitialized();
			PM.setText(null);
			PMD.setText(null);
			PC.setUninitialized();
			LDORange.setUninitialized();
			Power.setUninitialized();
			Reference.setUninitialized();
			EnergyUsage.setUninitialized();
			Energy.setUninitialized();
			EnergyRef.setUninitialized();
			Duration.setUninitialized();
			Function.setText(null);
			resetPerif();
		}
		
		void resetDSRskipping() {
			lastDSRval = 0;
			lastSent = 0;
		}
		
		/**
		 * The product is taken in long arithmetic. For example, Current 2,000,000 and Voltage
		 * 3,000 give 6,000,000,000, which would overflow an int; dividing by 1e9 gives 6.0.
		 */
		public void calculatePower() {
			// Calculate Power
			Power.assign(Current.longValue()*Voltage.longValue());
			
			// Convert to mW.
			Power.assign(Power.doubleValue()/1e9);
		}
		
		// Power must be pre-calculated
		public void calculateEnergy() {
			// Calculate energy usage for the sample.
			EnergyUsage.assign(Power.doubleValue()*Duration.longValue());
		}
		
		/**
		 * Copies only the scalar columns. The Mod and Clk flags and the skipping state are not
		 * copied, so clones and recycled delay slots never carry flag values.
		 */
		public void copy(MASTER_LOG src) {
			Time.copy(src.Time);
			Current.copy(src.Current);
			Voltage.copy(src.Voltage);
			DSR.copy(src.DSR);
			PM.copy(src.PM);
			PMD.copy(src.PMD);
			PC.copy(src.PC);
			LDORange.copy(src.LDORange);
			Power.copy(src.Power);
			Reference.copy(src.Reference);
			EnergyUsage.copy(src.EnergyUsage);
			Energy.copy(src.Energy);
			EnergyRef.copy(src.EnergyRef);
			Duration.copy(src.Duration);
			Function.copy(src.Function);
		}
		
		/**
		 * A fresh object is built and filled through copy, so the clone gets its own field objects
		 * rather than sharing this one's.
		 */
		public MASTER_LOG clone() {
			MASTER_LOG newObj = new MASTER_LOG();
			newObj.copy(this);
			return newObj;
		}


		private void createPerifArray() {
			mods.add(Mod00);
			mods.add(Mod01);
			mods.add(Mod02);
			mods.add(Mod03);
			mods.add(Mod04);
			mods.add(Mod05);
			mods.add(Mod06);
			mods.add(Mod07);
			mods.add(Mod08);
			mods.add(Mod09);
			mods.add(Mod10);
			mods.add(Mod11);
			mods.add(Mod12);
			mods.add(Mod13);
			mods.add(Mod14);
			mods.add(Mod15);
			mods.add(Mod16);
			mods.add(Mod17);
			mods.add(Mod18);
			mods.add(Mod19);
			mods.add(Mod20);
			
			clks.add(Clk00);
			clks.add(Clk01);
			clks.add(Clk02);
			clks.add(Clk03);
			clks.add(Clk04);
		}
		
		public void resetPerif() {
			for (OnOffFlag f : mods) {
				f.setUninitialized();
			}
			
			for (OnOffFlag f: clks) {
				f.setUninitialized();
			}
		}
		
		
		// In theory, invalid DSR value will invalidate all the
		// columns created from the DSR.
		//
		// When the optimize argument is passed, this function
		// tries to skip over processing the contents of duplicate
		// DSR contents arriving within 500 msec.
		// So we skip. However, we use the contents of the last
		// DSR value we saw.
		public void fillPerif(boolean optimize) {
			// dsr is the outer DeviceStateRegister. Tracer has already loaded it with setValue for
			// the newest record before rows reach this point.
			if (dsr == null) return;
			if (!DSR.isValidNumber()) return;
			
			long dsrVal = DSR.longValue();
			
			// Apply the DSR mask
			dsrVal &= dsrMask;
			
			// A repeated value within 500 ms of the last full expansion gets a blank DSR, and its
			// flags stay as logMaster.reset left them. isSkipping and refillDSR later restore the
			// last value at end of data. Tracer passes optimize as false for the last sample of
			// each payload and once the capture period has expired, so those rows are always
			// expanded.
			if (dsrVal == lastDSRval && optimize) {
				long _time = System.currentTimeMillis();
				if ((_time-lastSent) < 500) {
					// Key fields may not have changed
					// No need to fill them all in.
					DSR.setUninitialized();
					return;
				}
				// Been a while, perhaps we missed key data
				// Let's resend.
			}
			
			// Flags are taken from dsr's current field values in ordered-field order. The group
			// must not have more fields than there are flags (21 peripheral, 5 clock), or mods.get
			// or clks.get throws.
			Group gPerif = dsr.getGroup(DeviceStateRegister.G_PERIF);
			
			ArrayList<Field> fields = gPerif.getOrderedFields();
			int modIdx = 0;
			for (Field field: fields) {
				mods.get(modIdx).setFlag(field.getValue() > 0);
				modIdx++;
			}
			
			gPerif = dsr.getGroup(DeviceStateRegister.G_CLK);
			fields = gPerif.getOrderedFields();
			modIdx = 0;
			for (Field field: fields) {
				clks.get(modIdx).setFlag(field.getValue() > 0);
				modIdx++;
			}
			
			// Recorded only after a full expansion, so the 500 ms window is measured from the last
			// row that carried its flags.
			lastDSRval = dsrVal;
			lastSent = System.currentTimeMillis();
		}
		
		/**
		 * True when the last row had its DSR blanked by skipping and an earlier value exists to
		 * restore. processDiscontinuity uses this at end of data.
		 */
		boolean isSkipping() {
			if (DSR.isValidNumber() == false && lastDSRval != 0) {
				// We are skipping over the DSR value.
				// Need to restore it to appropriate value.
				return true;
			}
			
			return false;
		}
		
		void refillDSR() {
			DSR.setLong(lastDSRval);
		}
		
	}
	
	/**
	 * Working row reused for every sample. Tracer fills it and sends recMaster.data without
	 * copying, so the outputs receive whatever logMaster holds at that moment.
	 */
	MASTER_LOG logMaster = new MASTER_LOG();
	Record recMaster;
	MASTER_LOG logMasterTemp = new MASTER_LOG();
	
	// ******************* Energy Log *******************
	public class Energy_LOG implements Cloneable {
		public ULong Time = new ULong();
		public FloatingPoint Power = new FloatingPoint(); // in mW
		public FloatingPoint Reference = new FloatingPoint(); // in mW
		public FloatingPoint Energy = new FloatingPoint();
		public FloatingPoint EnergyRef = new FloatingPoint();
		
		public Energy_LOG() {
		}
		
		public void reset() {
			Time.setUninitialized();
			Power.setUninitialized();
			Reference.setUninitialized();
			Energy.setUninitialized();
			EnergyRef.setUninitialized();
		}
		
		public void copy(Energy_LOG src) {
			Time.copy(src.Time);
			Power.copy(src.Power);
			Reference.copy(src.Reference);
			Energy.copy(src.Energy);
			EnergyRef.copy(src.EnergyRef);
		}
		
		public Energy_LOG clone() {
			Energy_LOG newObj = new Energy_LOG();
			newObj.copy(this);
			return newObj;
		}

		/**
		 * Time, Power, Reference, Energy and EnergyRef are copied from the master row as it stands
		 * when the row is sent.
		 */
		public void fill(MASTER_LOG masterLog) {
			Time.copy(masterLog.Time);
			Power.copy(masterLog.Power);
			Reference.copy(masterLog.Reference);
			Energy.copy(masterLog.Energy);
			EnergyRef.copy(masterLog.EnergyRef);
		}

	}
	Energy_LOG logEnergy = new Energy_LOG();
	Record recEnergy;
	
	/**
	 * Bounded list where push evicts and returns the head once size elements are held. getTail
	 * reads slot size-1, so it is meaningful only when the FIFO is filled, and getElement bounds
	 * its index by size rather than by the current count.
	 */
	class FIFO<T> {
		ArrayList<T> list = new ArrayList<>();
		int size = 2;
		
		public FIFO(int size) {
			this.size = size;
		}
		
		public T getHead() {
			if (list.size() == 0) return null;
			return list.get(0);
		}
		
		public T removeHead() {
			if (list.size() == 0) return null;
			return list.remove(0);
		}
		
		public T getTail() {
			if (list.size() == 0) return null;
			return list.get(size-1);
		}
		
		public T getElement(int idx) {
			if (idx < 0 || idx >= size) return null;
			return list.get(idx);
		}
		
		public T push(T elm) {
			T head = null;
			if (isFilled() == true) {
				head = list.remove(0);
			}
			
			list.add(elm);
			return head;
		}
		
		public boolean isFilled() {
			if (list.size() >= size) return true;
			return false;
		}
		
		public void reset() {
			list.clear();
		}
	}
	
	/**
	 * One-sample delay. With size 2, the head is the previous sample and the tail is the newest
	 * one, so the head's interval lasts until the tail's timestamp.
	 */
	class MASTER_LOG_Delay extends FIFO<MASTER_LOG>{
		public MASTER_LOG_Delay(int size) {
			super(size);
		}
		
		/**
		 * The first call only stores a clone and returns false. Later calls recycle the evicted
		 * head object instead of allocating, compute the head's Duration and EnergyUsage, and then
		 * overwrite the caller's elm with the head. After a true return, logMaster therefore holds
		 * the previous sample.
		 */
		public boolean process(MASTER_LOG elm) {
			if (isFilled() == false) {
				MASTER_LOG newElm = elm.clone();
				push(newElm);
			}
			else {
				MASTER_LOG recycleElm = removeHead();
				recycleElm.copy(elm);
				push(recycleElm);
			}
			
			if (isFilled() == false ) return false;
			
			MASTER_LOG head = getHead();
			long t1 = head.Time.longValue();
			long t2 = getTail().Time.longValue();
			// Example: head Time 0 and tail Time 1000 give Duration 1000. With Energy 0.0 and 0.5,
			// the DLL branch sets EnergyUsage to 0.5 × 1e6 = 500000.0.
			head.Duration.setLong(t2-t1);
			if (bUseEnergyFromDLL) {
				double e1 = head.Energy.doubleValue();
				double e2 = getTail().Energy.doubleValue();
				head.EnergyUsage.assign((e2-e1)*1e6);
			}
			else {
				head.calculateEnergy();
			}
			
			elm.copy(head);
			return true;
		}
	}
	MASTER_LOG_Delay logMasterDelay = new MASTER_LOG_Delay(2);
	
	/**
	 * Selects which MASTER_LOG column groups consecutive samples in MASTER_LOG_Accumulator; with
	 * NONE, getKeyField returns null and process always returns null.
	 */
	enum EnumKey {
		NONE, TIME, PC, FUNC, PM
	};

	/**
	 * Merges runs of consecutive rows that share the key column, summing Duration and EnergyUsage
	 * into ref, whose Time stays that of the run's first row.
	 */
	class MASTER_LOG_Accumulator {
		EnumKey eKey = EnumKey.NONE;
		MASTER_LOG ref;
		
		public MASTER_LOG_Accumulator(EnumKey eKey) {
			ref = new MASTER_LOG();
			this.eKey = eKey;
		}
		
		public void reset() {
			ref.reset();
		}
		
		IDataField getKeyField(MASTER_LOG rec) {
			switch(eKey) {
			case TIME:
				return rec.Time;
			case PC:
				return rec.PC;
			case FUNC:
				return rec.Function;
			case PM:
				return rec.PM;
			default:;
			}
			return null;
		}
		
		boolean isKeyValid(MASTER_LOG rec) {
			switch(eKey) {
			case TIME:
				return rec.Time.isValidNumber();
			case PC:
				return rec.PC.isValidNumber();
			case FUNC:
				return rec.Function.isValid();
			case PM:
				return rec.PM.isValid();
			default:
				return false;
			}
			
		}
		
		/**
		 * Returns null while the key repeats. When the key changes, it returns a clone of the
		 * finished run (only if that run's key is valid) and starts a new run from elm. For
		 * example, with PC keys 0x4400, 0x4400, 0x4410 and Duration 1000 each, the third call
		 * returns a row for 0x4400 with Duration 2000.
		 */
		public MASTER_LOG process(MASTER_LOG elm) {
			MASTER_LOG out = null;
			
			if (getKeyField(ref) == null || getKeyField(elm) == null) return null;
			
			if (getKeyField(ref).compareTo(getKeyField(elm)) == 0) {
				if (ref.Duration.isValidNumber() == false) {
					ref.Duration.setLong(elm.Duration.longValue());
				}
				else {
					ref.Duration.setLong(ref.Duration.longValue()+elm.Duration.longValue());
				}
				if (ref.EnergyUsage.isValidNumber() == false) {
					ref.EnergyUsage.assign(elm.EnergyUsage.doubleValue());
				}
				else {
					ref.EnergyUsage.assign(ref.EnergyUsage.doubleValue()+elm.EnergyUsage.doubleValue());
				}
			}
			else {
				// Switch to new entry. We may be in the middle of processing
				// some discontinuity, where necessary fields are missing.
				// Only output if the key itself is valid.
				if (isKeyValid(ref))  {
					out = ref.clone();
				}
				
				// The new run keeps the key and identifying columns but clears the per-sample
				// measurements, since a sum of those would have no meaning. Under the FUNC key, PC
				// is cleared as well because one function spans many PC values.
				ref.copy(elm);
				// Invalidate all other fields except key
				ref.Current.setUninitialized();
				ref.DSR.setUninitialized();
				ref.LDORange.setUninitialized();
				ref.Power.setUninitialized();
				ref.Reference.setUninitialized();
				ref.Energy.setUninitialized();
				ref.EnergyRef.setUninitialized();
				ref.Voltage.setUninitialized();
				// If Function is the key, make PC invalid.
				if (eKey == EnumKey.FUNC)	ref.PC.setUninitialized();
				
				return out;
			}
			
			return out;
		}
	}
	MASTER_LOG_Accumulator logMasterPC = new MASTER_LOG_Accumulator(EnumKey.PC);
	MASTER_LOG_Accumulator logMasterFunc = new MASTER_LOG_Accumulator(EnumKey.FUNC);

	
	
	/**
	 * Chooses the record size Tracer assumes when it splits payloads. It is not read from the
	 * data, so it must match the incoming records.
	 */
	ETHeaderType headerType = ETHeaderType.SVIE;
	
	public ETHeaderType getHeaderType() {
		return headerType;
	}
	
	public void setHeaderType(ETHeaderType type) {
		headerType = type;
	}

	
	/**
	 * The id is matched against the lowest header byte and recSize is the record length in bytes.
	 * SVIE is 8 header + 8 device state + 4 current + 2 voltage + 4 energy = 26, and IVE is 8 + 4
	 * + 2 + 4 = 18. Enum constants are shared singletons, so the setters change the values for
	 * every user.
	 */
	public enum ETHeaderType {
		 I(1, 10)
		,V(2, 12)
		,IV(3, 14)
		,S(4, 16)
		,SI(5, 18)
		,SV(6, 20)
		,SVIE(7, 26)
		,IVE(8, 18)
		,SVI(9, 22)
		;
		
		int id = -1;
		int recSize = -1;
		
		ETHeaderType(int id, int recSize) {
			this.id = id;
			this.recSize = recSize;
		}
		
		public int getId() {
			return id;
		}
		
		public void setId(int id) {
			this.id = id;
		}

		public int getRecSize() {
			return recSize;
		}

		public void setRecSize(int recSize) {
			this.recSize = recSize;
		}

		/**
		 * Linear search over the constants; an id with no match returns null.
		 */
		static ETHeaderType fromID(int id) {
			for (ETHeaderType type: values()) {
				if (type.id == id)
					return type;
			}
			return null;
		}
	}
	
	// Used to parse the HIL data records
	public class HILRecord {
		int type = ETHeaderType.SVIE.id;
		
		long timestamp = 0;
		long devState = 0;
		int  current = 0;
		int  voltage = 0;
		int  energy = 0;
		
		void reset() {
			timestamp = 0;
			devState = 0;
			current = 0;
			voltage = 0;
			energy = 0;
		}
		
		// Indicates whether devstate exists in the record
		boolean hasDevState() {
			if (devState != 0) return true;
			return false;
		}

		boolean hasEnergy() {
			return true; 
		}
		
		/**
		 * Reads only the 8-byte header; LogBuffer.peekHeaderType uses this to learn the record
		 * layout of stored data.
		 */
		ETHeaderType getHeaderType(byte[] rec, int offset) {
			long header = extractLong(rec, offset);
			type = ((int)header) & 0xFF;
			
			return ETHeaderType.fromID(type); 
		}
		
		
		// Extracts the record from buffer
		void extract(byte[] rec, int offset) {
			// The header is 64-bit little-endian. For example, bytes 07 E8 03 00 00 00 00 00 give
			// type 7 (SVIE) and 0x3E8 = 1000 ticks, which at 1000 ns per tick become 1,000,000 ns.
			// Any other type leaves the fields unchanged apart from type.
			long header = extractLong(rec, offset);
			// Type is held in the lowest header byte, timestamp in the rest.
			type = ((int)header) & 0xFF;
			
			if (type == ETHeaderType.SVIE.id) {
				// Header, device state, current, voltage, energy
				
				timestamp = (header>>8);
				// A scale of 0, set by setTimestampFreq for a non-positive frequency, leaves
				// timestamps in raw ticks.
				if (timestampScaleNS > 0) {
					timestamp *= timestampScaleNS;
				}
				devState = extractLong(rec, offset+8);
				current = extractInt(rec, offset+16, 4);
				voltage = extractInt(rec, offset+20, 2);
				energy = extractInt(rec, offset+22, 4);
			}
			else if (type == ETHeaderType.IVE.id) {
				// Header, current, voltage, energy
				
				timestamp = (header>>8);
				if (timestampScaleNS > 0) {
					timestamp *= timestampScaleNS;
				}
				
				current = extractInt(rec, offset+8, 4);
				voltage = extractInt(rec, offset+12, 2);
				energy = extractInt(rec, offset+14, 4);
			}
			else {
				assert(false);
			}
		}
		
		/**
		 * Assembles eight bytes least-significant first. Masking with 0xFF stops a negative byte
		 * from sign-extending over the bits already placed.
		 */
		long extractLong(byte[] rec, int offset) {

			long _result = 0;
			long _lbyte = 0;
			int _shift = 0;
			for (int j = 0; j < 8; j++) {
				_lbyte = ((long)rec[offset+j])&0xFF;
				_result = _result | (_lbyte << _shift);
				_shift += 8;
			}
			
			return _result;
		}
		
		/**
		 * Little-endian like extractLong, for 1 to 4 bytes. A 4-byte value with its top bit set
		 * comes out negative, since the result is an int.
		 */
		int extractInt(byte[] rec, int offset, int numBytes) {
			int _result = 0;
			int _ibyte = 0;
			int _shift = 0;
			for (int j = 0; j < numBytes; j++) {
				_ibyte = ((int)rec[offset+j])&0xFF;
				_result = _result | (_ibyte << _shift);
				_shift += 8;
			}
			
			return _result;
		}
		
	}
	
	/**
	 * Given in microseconds. Tracer compares it with row times in nanoseconds by multiplying by
	 * 1000.
	 */
	public void setCapturePeriod(long usec) {
		tracer.setCapturePeriod(usec);
	}
	
	/**
	 * logMaster lags one sample behind the input because of the delay stage, so this is the time
	 * of the last row emitted, relative to the first record.
	 */
	public long getLastRecordTime() {
		return logMaster.Time.longValue();
	}
	
	// ******************* Device State Reg *******************
	class DSReg {
		
		class BitField {
			int index;
			String name;
			String desc;
			String alias;
			int startBit;
			int endBit;
			int len;
			ArrayList<Enum> enums = new ArrayList<Enum>(); 
			
			IRegisterBitfield bf;
			
			class Enum {
				int index;
				String name;
				String desc;
				int val;
				IRegisterBitfieldEnum bfEnum;
				
				public Enum(IRegisterBitfieldEnum bfEnum, int index) {
					this.index = index;
					this.bfEnum = bfEnum;
					this.name 	= bfEnum.getName();
					this.desc	= bfEnum.getDescription();
					this.val	= bfEnum.getValue();
				}
			}

			public BitField(IRegisterBitfield bf) {
				this.bf = bf;
				this.name = bf.getName();
				this.desc = bf.getDescription();
				this.startBit = bf.getStartBit();
				this.endBit 	= bf.getEndBit();
				this.len 	= bf.getLength();
				this.index  = bf.getIndexInParent();
				this.alias  = bf.getAlias();
				
				// Enum indices are assigned in the order getEnums returns them, starting at 0.
				int index = 0;
				for (IRegisterBitfieldEnum _enum: bf.getEnums()) {
					Enum benum = new Enum(_enum, index);
					enums.add(benum);
					index++;
				}
			}
		}
		
		IRegister reg;
		String name;
		int address;
		String alias;
		String desc;
		
		int bitLen;
		int page;
		ArrayList<BitField> bitFields = new ArrayList<BitField>();
		
		public DSReg(IRegister reg) {
			this.reg = reg;
			this.name = reg.getName();
			this.address = reg.getAddress();
			this.alias = reg.getAlias();
			this.desc = reg.getDescription();
			this.bitLen = reg.getBitLength();
			this.page = reg.getPage();
			
			List<IRegisterBitfield> bfs = reg.getBitfields();
			for (IRegisterBitfield _bf: bfs) {
				BitField bf = new BitField(_bf);
				bitFields.add(bf);
			}			
		}
	}
	/**
	 * Base register name; a version number is appended to it by getJStateRegFileName.
	 */
	public static String regJStateNameBase = "JSTATE";
	
	// Get the x for JSTATEx, or -1 if there is no DSP task.
	public static int getJStateVersion() {
		int version = 0;
		IRegister reg = null;
		
		if (!Transport.hasDspTask()) {
			return -1;
		}
		
		// Check the name of the Register Name in up to level 4
		// First one that we find, we will use.
		version = 0;
		for (int v = 1; v < 5; v++) {
			String regName = getJStateRegFileName(v);
			if (regName != null) {
				reg = Transport.getJStateRegister(regName);
			}
			
			if (reg != null) {
				version = v;
				break;
			}
		}
		
		return version;
		
	}
	
	/**
	 * Version 0 yields the bare base name and 3 yields "JSTATE3"; negative versions yield null.
	 */
	private static String getJStateRegFileName(int version) {
		if (version < 0) return null;
		
		String regName = regJStateNameBase;
		if (version > 0) {
			regName += version;
		}
		
		return regName;
	}
	
	/**
	 * Requires a JSTATE register first, so the transport capability is only asked about when one
	 * exists.
	 */
	public static boolean isEnergyTraceModeCapable() {
		if (!hasJStateReg()) return false;
		return Transport.isCapAnalogAndDState();
	}
	
	
	public static boolean hasJStateReg() {
		if (getJStateVersion() > 0) return true;
		return false;
	}

	/**
	 * Rebuilds the peripheral group of dsr from the register file. A bitfield is kept when its
	 * alias, after stripping, starts with MODACT, MODDMA or DMAACC, and it is named by its
	 * description. The constructor calls this before setupDataObjs and setupModel because both
	 * name columns and nodes from this group.
	 */
	private void updateJStateReg() {
		IRegister reg = null;
		
		int version = getJStateVersion();
		if (version <= 0) return; // No reg found
		String regName = getJStateRegFileName(version);
		reg = Transport.getJStateRegister(regName);
		if (reg == null) return;
					
		dsr.init(version);

		DSReg dsReg = new DSReg(reg);
		Group grPerif = dsr.getGroup(DeviceStateRegister.G_PERIF);
		grPerif.clear();
		
		
		// Fill out the peripheral fields using the names found in reg file
		for (int i = 0; i < dsReg.bitFields.size(); i++) {
			DSReg.BitField bf = dsReg.bitFields.get(i);
			
			// Strip prefix and suffix if present
			String bfName = bf.alias;
			// Keeps the text between the first and last underscore. For example, "A_MODACT_B" has
			// underscores at 1 and 8, leaving "MODACT"; a single underscore leaves the alias
			// unchanged.
			if (bfName.contains("_MODACT") || bfName.contains("_MODDMA") || bfName.contains("_DMAACC")) {
				int firstUnderscore = bfName.indexOf('_');
				int lastUnderscore = bfName.lastIndexOf('_');
				if (firstUnderscore > 0 && lastUnderscore > 0) {
					if (firstUnderscore != lastUnderscore) {
						bfName = bfName.substring(firstUnderscore+1, lastUnderscore);
					}
				}
			}
			
			if (bfName.startsWith("MODACT") || bfName.startsWith("MODDMA") || bfName.startsWith("DMAACC")) {
				
				// Make sure not a reserved field.
				String fname = bf.desc;
				// A description of "NA" in any letter case marks a reserved bit, which gets no
				// field.
				if (fname.equalsIgnoreCase("NA")) continue;
				
				grPerif.addField(fname, fname, fname, bf.startBit, bf.len);
			}
		}
		
		assert(grPerif.getFields().size() > 0);
	}
	
	/**
	 * Field initializers run before the constructor body, so this register exists when
	 * updateJStateReg calls init on it.
	 */
	DeviceStateRegister dsr = new DeviceStateRegister(getJStateVersion());
	
	
	/**
	 * When false, rows still feed PowerProfiler and the stopwatch but are not sent to either
	 * output.
	 */
	boolean showInTable = true;
	
	// ********************** HIL Tracer ********************** 
	// Extract records from input data and define the
	// associated processing.
	public class Tracer 
	{
		long recCount = 0;
		
		String lastFunc = "main"; // In case we cannot find function. This is the default.
		/**
		 * The length is clamped to the bytes remaining after offset, so a request near the end of
		 * the payload returns a shorter block instead of failing.
		 */
		public byte[] extractBlock(byte[] payload, int offset, int len) {
			// Extract the part to process here.
			len = Math.min(len, payload.length-offset);
			
			byte[] result = new byte[len];
			System.arraycopy(payload, offset, result, 0, len);
			
			return result;
		}
		
		public int getRecordSize() {
			return headerType.recSize;
		}
		
		void reset() {
			capPeriod = 0;
			
			recCount = 0;
			
			lastFunc = "main";
		}
		
		/**
		 * Limits processing to an initial span in microseconds; reset sets it to 0, which
		 * reprocess works around by saving and restoring it.
		 */
		long capPeriod = 0; // If greater than zero, only that amount at the beginning will be processed.
		
		void setCapturePeriod(long usec) {
			capPeriod = usec;
		}
		
		/**
		 * Replays the whole stored buffer from position 0 in blocks of up to 100 KiB, each cut
		 * down to whole records. For example, 102400 bytes with 26-byte records gives 102388 bytes
		 * (3938 records). The write port is flushed first so the most recent data can be read.
		 */
		void reprocess() {
			int recordSize = getRecordSize();
			int maxBlock = 100*1024;  // Read 100K at a time
			
			if (localBuffer.getBuffer() == null) return;
			localBuffer.getBuffer().getWritePort().flush();
			ReadPort readPort = localBuffer.getBuffer().getReadPort();
			
			try {
				readPort.resetReadPosition(0);
				
				int available = readPort.available();
				while(available >= recordSize) {
					
					int blkSize = Math.min(available, maxBlock);
					blkSize -= (blkSize % recordSize);
					
					byte[] blk = new byte[blkSize];
					readPort.read(blk);
					
					// rerun is true so the replayed bytes are not appended to the buffer a second
					// time.
					process(blk, true);
					
					available = readPort.available();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Process the record that comes from UI.
		void process(IDataField[] data) {
			byte[] payload;
			payload = uiaInLog.getPayload(data);
			process(payload, false);
		}
		
		
		/**
		 * Each record is parsed, rebased to the zero reference, turned into a row, passed through
		 * the delay stage, and then profiled and sent. A payload that is not a whole number of
		 * records is rejected with an exception.
		 */
		void process(byte[] payload, boolean rerun) {
			int recordSize = getRecordSize();

			int payLoadLength = payload.length;
			if ((payLoadLength % recordSize) != 0) {
				throw new RuntimeException("Unhandled case.");
			}
			
			int numSamples = payLoadLength/recordSize;
			
			HILRecord record = new HILRecord();
			
			// Live data is stored before it is parsed so reprocess, saveLocalBufferTo and
			// reference loading can read it back later.
			if (!rerun) {
				try {
					assert(localBuffer.getBuffer() != null);
					localBuffer.getBuffer().getWritePort().write(payload);
				}
				catch (IOException e) {
					assert(false);
				}
			}
			
			int offset = 0;
			for (int i = 0; i < numSamples; i++) {
				reportProgress(i, numSamples, false);
				
				byte[] sample = extractBlock(payload, offset, recordSize);
				record.extract(sample, 0);
				
				if (zeroRefTimestamp == 0) {
					zeroRefTimestamp = record.timestamp;
					zeroRefTotalEnergy = record.energy;
				}
				record.timestamp -= zeroRefTimestamp;
				
				// logMaster.Time still holds the row left by the previous iteration here, so the
				// loop stops once a row past the cap has already been handled. For example, a cap
				// of 2000 µs stops after a row time above 2,000,000 ns.
				if (capPeriod > 0) {
					if (logMaster.Time.longValue() > capPeriod*1000) {
						break;
					}
				}
				
				// Saved before reset clears PM, so the previous power mode can be carried forward
				// when the device reports Unknown or locked.
				String _lastPM = logMaster.PM.toString();
				
				// Reset must be here above record.hasDevState() below
				logMaster.reset();
				logMaster.Time.setLong(record.timestamp);
				logMaster.Current.setInteger(record.current);
				logMaster.Voltage.setInteger(record.voltage);
				
				boolean expired = false;
				if (capPeriod > 0) {
					if (logMaster.Time.longValue() > capPeriod*1000) {
						expired = true;
					}
				}
				

				if (record.hasDevState()) {
					logMaster.DSR.setLong(record.devState);
					dsr.setValue(record.devState);
					// PG2_0 silicon reports Locked and Unknown modes, and can report a user power
					// mode that differs from the actual one (PMD); other revisions use isLPMp5 and
					// isLocked.
					if (dsr.getSiliconRev() == SiliconRev.PG2_0) {
						PowerMode pm = dsr.getPowerMode();
						PowerMode upm = dsr.getUserPowerMode();

						if (pm == PowerMode.Locked) {
							logMaster.PM.setText(dsr.getPMName());
							
							// Function is set to the mode name too. If PowerProfiler files this
							// row as active or locked, the function-node lookup then finds a node
							// named after the mode instead of a code function.
							logMaster.Function.setText(dsr.getPMName());
						}
						else if (pm == PowerMode.Unknown) {
							// Keep the last known power mode
							if (_lastPM != null && _lastPM.length() > 0) {
								logMaster.PM.setText(_lastPM);
							}
						}
						else {
							logMaster.PM.setText(dsr.getPMName());
							
							if (pm != upm) {
								logMaster.PMD.setText(dsr.getPMName(upm));
							}
							int pc = dsr.getPC();
							int ldo = dsr.getLDOrange();
							
							logMaster.PC.setInteger(pc);
							logMaster.LDORange.setInteger(ldo);
							
							// A PC of 0 gets no symbol lookup; the Function gap is filled from
							// lastFunc after the delay.
							if (pc != 0) {
								String func = lookupFunction(logMaster.PC);
								logMaster.Function.setText(func);
							}
						}
					}
					else {
						if (dsr.isLPMp5()) {
							logMaster.PM.setText(dsr.getPMName());
						}
						else if (dsr.isLocked()) {
							if (_lastPM != null && _lastPM.length() > 0) {
								logMaster.PM.setText(_lastPM);
							}
							else {
								logMaster.PM.setText(dsr.getPMName());
							}
						}
						else {
							logMaster.PM.setText(dsr.getPMName());
							
							int pc = dsr.getPC();
							int ldo = dsr.getLDOrange();
							
							logMaster.PC.setInteger(pc);
							logMaster.LDORange.setInteger(ldo);
							
							if (pc != 0) {
								String func = lookupFunction(logMaster.PC);
								logMaster.Function.setText(func);
							}
							
						}
					}
				}
				
				logMaster.calculatePower();
				
				// Record Reference power and energy, if reference record exists
				if (refBuffer != null) {
					// The scan restarts from the first reference entry on the first emitted row.
					// If no index is found, the sample count is used as the index, pairing samples
					// by position.
					int idx = refBuffer.findNearest(record.timestamp, recCount == 0);
					if (idx < 0) idx = (int)recCount;
					
					double refPower = refBuffer.getRefPower(idx);
					if (!Double.isNaN(refPower)) {
						logMaster.Reference.assign(refPower);
					}
					
					double refEnergy = refBuffer.getRefEnergy(idx);
					if (!Double.isNaN(refEnergy)) {
						logMaster.EnergyRef.assign(refEnergy);
					}
				}
				
				if (record.hasEnergy()) {
					long _totalEnergy = record.energy-zeroRefTotalEnergy;
					// Energy is made cumulative from the first record. For example, a raw energy
					// of 1250 with a zero reference of 1000 gives 25.0.
					logMaster.Energy.assign(_totalEnergy/10.0);
				}
				
				// The delay is done so that samples are associated and
				// output with the duration of their occurrences.
				boolean valid = logMasterDelay.process(logMaster);

				if (valid) {
					if (!record.hasEnergy()) {
						totalEnergy += logMaster.EnergyUsage.doubleValue();
						logMaster.Energy.assign(totalEnergy);
					}
				}
				
				if (valid) {
					// Rows without a function name inherit the last one seen, which starts as
					// "main" after a reset.
					if (logMaster.Function.isValid() == false) {
						logMaster.Function.setText(lastFunc);
					}
					else {
						lastFunc = logMaster.Function.toString();
					}
					
					powerProfiler.process(logMaster);
				}
				
				if (valid) {
					// Process captured data
					if (recCount == 0) {
						// The target stopwatch spans from the first emitted row's time to the
						// latest one's.
						model.getTargetStopWatch()
							 .setStart(logMaster.Time.longValue());						
					}
					
					if (showInTable) {
						// Full flag expansion is forced for the last sample of the payload and
						// after the cap has expired, so the final row of each batch always carries
						// its device-state columns.
						logMaster.fillPerif(i != (numSamples-1) && !expired);
						
						outputMaster.sendInput(recMaster.data);
	
						logEnergy.fill(logMaster);
						
						outputEnergy.sendInput(recEnergy.data);
					}
					
					model.getTargetStopWatch()
						.setEnd(logMaster.Time.longValue());
					recCount++;
				}
				
				offset += recordSize;
			}
			
			// Always reports completion, including after an early break on the capture period.
			reportProgress(numSamples, numSamples, true);
		}
	}
	Tracer tracer = new Tracer();
	
	// ********************** Power Profiler ********************** 
	public class PowerProfiler {
		/**
		 * Rows without a DSR update only the system node. Otherwise, active or locked rows go to a
		 * function node under nodeAM, other modes go to a state node per mode name under nodeLPM,
		 * and each set peripheral or clock bit adds the row's duration to its node.
		 */
		void process(MASTER_LOG rec) {
			if (!rec.DSR.isValidNumber()) {
				// No device state: only the system node is updated.
				nodeSystem.getMeasurement(StatModel.FIELD_ENERGY)
								.submit(rec.EnergyUsage.doubleValue());
				nodeSystem.getMeasurement(StatModel.FIELD_CYCLE)
				.submit(rec.Duration.doubleValue());
				nodeSystem.getMeasurement(StatModel.FIELD_POWER)
				.submit(rec.Power.doubleValue());
				nodeSystem.getMeasurement(StatModel.FIELD_VOLTAGE)
				.submit(rec.Voltage.doubleValue());
				nodeSystem.getMeasurement(StatModel.FIELD_CURRENT)
				.submit(rec.Current.doubleValue());
				return;
			}
			
			Node node = null;
			long dsrValue = rec.DSR.longValue();
			
			
			// Make sure it goes into correct node in the
			// power profiling model
			if (rec.PM.toString().equals(DeviceStateRegister.PM_AM) ||
				rec.PM.toString().equals(DeviceStateRegister.PM_LOCK)) {
				model.selectCurrentNode(nodeAM);
				
				String func = rec.Function.toString();
				
				// Missing function nodes are created on first sight. Runtime-library functions get
				// grouped under a shared library node, and all others hang directly under active
				// mode.
				node = model.findNode(nodeAM, func, true);
				if (node == null) {
					Node nodeLib = null;

					// Lack of library or null is valid
					String lib = getLib(func);
					if (lib != null) {
						nodeLib = model.findNode(nodeAM, lib, false);
						if (nodeLib == null) {
							nodeLib = new FuncNode(lib);
							nodeAM.addChild(nodeLib);
						}
						
						node = new FuncNode(func);
						nodeLib.addChild(node);
					}
					else {
						node = new FuncNode(func);
						nodeAM.addChild(node);
					}
					
					// Setup function node with detailed data from SymTable
					SymbolTable symTable = getSymbolTable();
					if (symTable != null) {
						long firstLine = symTable.getFuncFirstLineNumber(func);
						if (firstLine > 0) ((FuncNode)node).setStartLineNo(firstLine);
						
						long lastLine = symTable.getFuncLastLineNumber(func);
						if (lastLine > 0) ((FuncNode)node).setEndLineNo(lastLine);
						
						String fileName = symTable.getFuncFileName(func);
						if (fileName != null)((FuncNode)node).setFileName(fileName);
						
						long currentLine = symTable.getFuncLineNumber(func, rec.PC.longValue());
						if (currentLine > 0) ((FuncNode)node).setLineNo(currentLine);
					}
				}
				
			}
			else {
				// Non-active power modes
				model.selectCurrentNode(nodeLPM);
				
				String lpm = rec.PM.toString();
				
				node = model.findNode(nodeLPM, lpm, false);
				if (node == null) {
					node = new StateNode(lpm);
					nodeLPM.addChild(node);
				}
			}
			
			node.getMeasurement(StatModel.FIELD_CYCLE)
							.submit(rec.Duration.doubleValue());
			node.getMeasurement(StatModel.FIELD_ENERGY)
							.submit(rec.EnergyUsage.doubleValue());
			
			// PERIF nodes
			Group gPerif = dsr.getGroup(G_PERIF);
			Collection<Field> fields = gPerif.getFields();
			for (Field field: fields) {
				// Bits are taken from this row's own DSR value. Nodes are looked up by field name,
				// so they must have been created by setupModel from the same group.
				long val = field.extract(dsrValue);
				if (val != 0) {
					node = model.findNode(nodePERIF, field.getName(), false);
					if (node != null) {
						node.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());
					}
				}
			}
			
			// CLK nodes
			Group gClk = dsr.getGroup(G_CLK);
			Collection<Field> clks = gClk.getFields();
			for (Field field: clks) {
				long val = field.extract(dsrValue);
				if (val != 0) {
					node = model.findNode(nodeCLK, field.getName(), false);
					if (node != null) {
						node.getMeasurement(StatModel.FIELD_CYCLE).submit(rec.Duration.doubleValue());
					}
				}
			}
			
			nodeSystem.getMeasurement(StatModel.FIELD_ENERGY)
						.submit(rec.EnergyUsage.doubleValue());
			nodeSystem.getMeasurement(StatModel.FIELD_CYCLE)
						.submit(rec.Duration.doubleValue());
			nodeSystem.getMeasurement(StatModel.FIELD_POWER)
						.submit(rec.Power.doubleValue());
			nodeSystem.getMeasurement(StatModel.FIELD_VOLTAGE)
						.submit(rec.Voltage.doubleValue());
			nodeSystem.getMeasurement(StatModel.FIELD_CURRENT)
						.submit(rec.Current.doubleValue());

		}
	}
	PowerProfiler powerProfiler = new PowerProfiler();
	
	/**
	 * Stays null until processInput has found a lookup manager for the session's first endpoint.
	 */
	public SymbolTable getSymbolTable() {
		if (lookupMgr == null) return null;
		return (SymbolTable)lookupMgr.getSymTable();
	}

	// ******************** MAIN LOGIC ******************** 
	public MSPPowerAnalyzer() {
		
		// Must run before the next two calls, which take column and node names from the register's
		// peripheral group.
		updateJStateReg();
		
		setupDataObjs();
		
		// Setup model
		setupModel();
	}
	
	/**
	 * A full reset follows, which opens a fresh local buffer and builds a new model.
	 */
	public void configure(IChannelDescriptor fmt) throws ConfigurationException {
		uiaInLog.configure(fmt);
		reset();
	}
	
	/**
	 * keepBuffer is true only for reprocess, which needs the stored raw data; otherwise a new
	 * empty buffer is opened.
	 */
	void resetLocal(boolean keepBuffer) {
		totalEnergy = 0;
		zeroRefTotalEnergy = 0;
		zeroRefTimestamp = 0;

		tracer.reset();
		
		logMaster.reset();
		logMaster.resetDSRskipping();
		
		logMasterDelay.reset();
		logMasterFunc.reset();
		logMasterPC.reset();
		
		logMasterTemp.reset();
		
		if (!keepBuffer) {
			localBuffer.open();
		}
	}

	public void reset() {
		// ------- Reset Node Data ------- 
		resetLocal(false);
		recreateStatModel();
	}

	/**
	 * Uses integer division: 32768 Hz gives 30517 ns per tick instead of 30517.58. A non-positive
	 * value turns timestamp scaling off.
	 */
	public void setTimestampFreq(long val) {
		if (val <= 0) {
			timestampFreq = 0;
			timestampScaleNS = 0;
			return;
		}
		timestampFreq = val;
		timestampScaleNS = 1000000000/timestampFreq;
	}
	
	public void setSamplePeriod(long len) {
		samplePeriod = len*1000000L;
	}
	
	/**
	 * Builds a fresh model: Delta cycle and energy at the root, Snapshot power, voltage and
	 * current on the system node, active and low-power states under CPU, and peripheral and clock
	 * nodes with one child per field name. Energy is removed from the peripheral and clock nodes
	 * and their cycle measurement is reset to NaN.
	 */
	private void setupModel() {
		model = new StatModel("MSP430");
		
		// Setup root level
		Measurement cycles = new Measurement(StatModel.FIELD_CYCLE, Mode.Delta);
		model.getRoot().addMeasurement(cycles, true);
		Measurement energy = new Measurement(StatModel.FIELD_ENERGY, Mode.Delta);
		model.getRoot().addMeasurement(energy, true);
		
		// Setup system level
		nodeSystem = new SystemNode("System");
		model.getRoot().addChild(nodeSystem);
		
		Measurement measPower = new Measurement(StatModel.FIELD_POWER, Mode.Snapshot);
		Measurement measVoltage = new Measurement(StatModel.FIELD_VOLTAGE, Mode.Snapshot);
		Measurement measCurrent = new Measurement(StatModel.FIELD_CURRENT, Mode.Snapshot);
		nodeSystem.addMeasurement(measPower, false);
		nodeSystem.addMeasurement(measVoltage, false);
		nodeSystem.addMeasurement(measCurrent, false);
		
		// Setup CPU state level
		nodeCPU = new StateNode("CPU");
		model.getRoot().addChild(nodeCPU);
		
		// Setup power modes
		nodeAM = new StateNode(DeviceStateRegister.PM_AM);
		nodeAM.setLongName("Active Mode");
		nodeCPU.addChild(nodeAM);
		nodeLPM = new StateNode(DeviceStateRegister.PM_LPM);
		nodeLPM.setLongName("Low Power Mode");
		nodeCPU.addChild(nodeLPM);
		
		Group gPerif = dsr.getGroup(G_PERIF);
		nodePERIF = new PeripheralNode(gPerif.getName());
		nodePERIF.setLongName(gPerif.getLongName());
		model.getRoot().addChild(nodePERIF);
		// Peripherals don't use energy. Remove that.
		nodePERIF.removeMeasurement(StatModel.FIELD_ENERGY, true);
		Collection<Field> fields = gPerif.getFields();
		for (Field field: fields) {
			nodePERIF.addChild(new PeripheralNode(field.getName()));
		}
		Measurement m = nodePERIF.getMeasurement(StatModel.FIELD_CYCLE);
		m.reset(Double.NaN);
		
		Group gClk = dsr.getGroup(G_CLK);
		nodeCLK = new PeripheralNode(gClk.getName());
		nodeCLK.setLongName(gClk.getLongName());
		model.getRoot().addChild(nodeCLK);
		// Peripherals don't use energy. Remove that.
		nodeCLK.removeMeasurement(StatModel.FIELD_ENERGY, true);
		Collection<Field> clks = gClk.getFields();
		for (Field field: clks) {
			nodeCLK.addChild(new PeripheralNode(field.getName()));
		}
		m = nodeCLK.getMeasurement(StatModel.FIELD_CYCLE);
		m.reset(Double.NaN);
	}
	
	
	// Returns the previous model
	public StatModel recreateStatModel() {
		StatModel oldModel = model;
		setupModel();
		return oldModel;
	}
	
	/**
	 * Returns -1 when the master record has no column by that name.
	 */
	public int getFieldIndex(String name) {
		try {
			return recMaster.cd.findField(name);
		} catch (NoSuchFieldException e) {
			return -1;
		}
	}
	
	// For performance reasons cache previous result
	int currentAddr = -1;
	String currentFunc = null;
	
	String lookupFunction(UInteger addr) {
		if (!addr.isValidNumber()) return null;
		
		int iaddr = addr.intValue();
		return lookupFunction(iaddr);
	}
	
	// For performance reasons cache previous result
	String lookupFunction(int iaddr) {
		// When the lookup finds no symbol, the name is built from the low 20 address bits. For
		// example, 0x12345678 becomes "@45678()".
		if (iaddr == currentAddr) return currentFunc;
		
		currentAddr = iaddr;
		if (lookupMgr != null) {
			String func = lookupMgr.lookupFunctionName(currentAddr);
			if (func != null) {
				currentFunc = func;
			}
			else {
			 	// 20-bit addressing is used. Skip higher order bits
				currentFunc = "@"+Integer.toHexString(currentAddr & 0xFFFFF)+"()";
			}
		}
		
		// May be null if we couldn't find the symbol table.
		return currentFunc;
	}
	
	/**
	 * Functions starting with either prefix are grouped under the runtimeLib node by getLib.
	 */
	static String prefixRuntimeLib = "__mspabi";
	static String prefixRuntimeLib2 = "__TI_";
	static String runtimeLib = "_RTS_";
	
	/**
	 * Returns the runtime-library node name for a matching prefix, and null for everything else,
	 * including a null name.
	 */
	String getLib(String func) {
		if (func == null) return null;
		if (func.startsWith(prefixRuntimeLib) || func.startsWith(prefixRuntimeLib2)) {
			return runtimeLib;
		}
		
		return null;
	}
	
	public StatModel getModel() {
		return model;
	}
		
	/**
	 * A missing column is ignored, which lets the Mod and Clk renames run past the number of
	 * existing flags.
	 */
	private void replaceColumnName(ChannelDescriptor cd, String oldName, String newName) {
		try {
			int idx = cd.findField(oldName);
			cd.setFieldName(idx, newName);
		} catch (NoSuchFieldException e) {
		}
	}

	/**
	 * Builds both output channels from the working row objects. DSR and PC are shown in hex, and a
	 * missing column there throws. Mod and Clk columns are renamed after the device-state field
	 * names.
	 */
	private void setupDataObjs() {
		recMaster = RecordBuilder.buildRecordByObj("Master", logMaster);
		outputMaster = new Output();
		ChannelDescriptor cd = recMaster.cd;
		try {
			cd.setDisplayFormat(IChannelDescriptor.DisplayFormat.Hex, cd.findField("DSR"));
			cd.setDisplayFormat(IChannelDescriptor.DisplayFormat.Hex, cd.findField("PC"));
		} catch (NoSuchFieldException e) {
			throw new UnsupportedOperationException();
		}
		
		// Replace name of the column from what is in field name to more descriptive name
		replaceColumnName(cd, "PM", DeviceStateRegister.PM);
		
		ArrayList<String> perifs = getDSRFieldNames(DeviceStateRegister.G_PERIF);
		int modIdx = 0;
		for (String perif: perifs) {
			// The column name is padded to two digits, so index 3 maps to "Mod03" and 12 to
			// "Mod12", matching the field names in MASTER_LOG.
			String colName = "Mod";
			if (modIdx < 10) colName += "0";
			colName += modIdx;
			
			replaceColumnName(cd, colName, perif);
			
			modIdx++;
		}
		
		perifs = getDSRFieldNames(DeviceStateRegister.G_CLK);
		modIdx = 0;
		for (String perif: perifs) {
			String colName = "Clk";
			if (modIdx < 10) colName += "0";
			colName += modIdx;
			
			replaceColumnName(cd, colName, perif);
			
			modIdx++;
		}
		
		outputMaster.setFormat(cd);
		outputs.add(outputMaster);
	
		
		
		recEnergy = RecordBuilder.buildRecordByObj("Energy", logEnergy);
		outputEnergy = new Output();
		cd = recEnergy.cd;
		outputEnergy.setFormat(cd);
		outputs.add(outputEnergy);
	}
	
	/**
	 * Names are prefixed with the group: a field "Y" of group "X" is returned as "X.Y", in
	 * ordered-field order.
	 */
	public ArrayList<String> getDSRFieldNames(String group) {
		ArrayList<String> result = new ArrayList<String>();
		
		boolean includeGroup = true;
		 
		Group parent = dsr.getGroup(group);
		ArrayList<Field> fields = parent.getOrderedFields();
		for (Field field: fields) {
			String name = "";
			if (includeGroup) name = group+".";
			name += field.getName();
			result.add(new String(name));
		}
		return result;
	}
	
	public String getDSRGroupLongName(String groupName) {
		Group group = dsr.getGroup(groupName);
		// Returns null for an unknown group name.
		if (group == null) return null;
		return group.getLongName();
	}
	
	public void processDiscontinuity(String msg) {
		// At end of data, a final row that was sent with its DSR blanked by skipping is resent
		// with the last full value so the table ends with a complete state. The message is then
		// passed to every connected output.
		if (msg.equals("End of Data")) {
			// Ending. Time to wrap stuff up.
			if (showInTable && logMaster.isSkipping()) {
				// We are skipping over the DSR value.
				// Need to restore it to appropriate value.
				logMaster.refillDSR();
				outputMaster.sendInput(recMaster.data);
			}
		}
		
		for (IOutput op: outputs) {
			IInput ip = op.getInput();
			if (ip != null) {
				ip.processDiscontinuity(msg);
			}
		}
	}
	
	UIAEngine uiaEngine = null;
	String cpuName = null;
	DefaultLookupManager lookupMgr = null;
	
	/**
	 * The engine, the first endpoint name and the lookup manager are resolved only from the first
	 * event with raw data. Once uiaEngine is set, none of them is looked up again.
	 */
	public void processInput(IDataField[] data) {
		EventData rawData = uiaInLog.getRawData(data);
		if (rawData != null) {
			// Look up the engine and symbol lookup only once
			if (uiaEngine == null) {
				uiaEngine = rawData.getEvtRec().getParentEngine();
				if (uiaEngine != null) {
					cpuName = uiaEngine.getUiaSession().getEndpoints().firstKey();
					if (cpuName != null) {
						lookupMgr = uiaEngine.getEndpoint(cpuName).getLookupManager();
					}
				}
			}
		}
		
		tracer.process(data);
	}
	
	/**
	 * Downstream tables are flushed first. The capture period is saved around resetLocal because
	 * tracer.reset clears it, then the model is rebuilt and the stored data replayed.
	 */
	public void reprocess() {
		// We invalidate all prior data
		outputMaster.sendDiscontinuity("Flush Buffer");
		outputEnergy.sendDiscontinuity("Flush Buffer");
		
		long _capPeriod = tracer.capPeriod;
		resetLocal(true);
		
		recreateStatModel();
		
		tracer.capPeriod = _capPeriod;
		tracer.reprocess();
	}
	
	
	/**
	 * The stored session data is discarded, so reprocess and saveLocalBufferTo have nothing left
	 * to read.
	 */
	public void onDetached() {
		super.onDetached();
		// Session data is no longer needed.
		localBuffer.close(true);
	}
	
	public interface IProgressListener {
		public void onProgress(long worked, long total, boolean done);
	}
	ArrayList<IProgressListener> progressListeners = new ArrayList<>();
	
	/**
	 * The same listener is added only once.
	 */
	public void addProgressListener(IProgressListener listener) {
		if (progressListeners.contains(listener)) return;
		
		progressListeners.add(listener);
	}
	
	public void removeProgressListener(IProgressListener listener) {
		progressListeners.remove(listener);
	}
	
	int lastReportedProgressPercent = -1;
	boolean progressDone = false;
	/**
	 * Notifies only when the integer percent changes, or when done. With a total of 1000, worked
	 * values 0 to 9 all give 0% and report once. Reaching 100% forces done, and because the last
	 * percent persists, the next batch reports again when it starts at 0%.
	 */
	private void  reportProgress(long worked, long total, boolean done) {
		if (total == 0) return;
		
		int progressPercentI = (int)(worked*100/total);
		if (progressPercentI == lastReportedProgressPercent && !done) {
			return;
		}
		
		if (progressPercentI == 100) {
			done = true;
		}

		if (progressPercentI != lastReportedProgressPercent || done) {
			lastReportedProgressPercent = progressPercentI;
			for (IProgressListener listener: progressListeners) {
				listener.onProgress(worked, total, done);
			}
		}
		
		return;
	}
	
	/**
	 * Wraps a UIA buffer holding raw records: the live capture in localBuffer, or a read-only
	 * reference in refBuffer whose power, time and energy arrays are built on first use.
	 */
	public class LogBuffer {
		UIABuffer storage = null;
		
		// Cache
		double[] refPowerArray = null;
		long[] refTimeArray = null;
		double[] refEnergyArray = null;
		
		int lastIdx = 0;
		
		public LogBuffer() {
		}
		
		public LogBuffer(UIABuffer uiaBuffer) {
			storage = uiaBuffer;
		}
		
		/**
		 * Any existing storage is discarded before a new FIFO is created under the temp directory,
		 * and the cached reference arrays are cleared.
		 */
		public void open() {
			if (storage != null) close(true);
			
			String tempRoot = DataModel.getTempDir();
			String path = UIABuffer.createDir(tempRoot, new String[] {"MSP430", "HILTrace"});
			
			storage = UIABuffer.createFIFO(logName, path);
			refPowerArray = null;
			refTimeArray = null;
			refEnergyArray = null;
		}
		
		public UIABuffer getBuffer() {
			return storage;
		}
		
		public void close(boolean discard) {
			if (storage == null) return;
			try {
				storage.close(discard);
				storage = null;
			} catch (IOException e) {
			}
		}
		
		
	
		/**
		 * Reads only the first 8-byte header and rewinds before and after, so later readers still
		 * start at position 0. Returns null when the buffer is empty or the type is unknown.
		 */
		ETHeaderType peekHeaderType() {
			if (storage == null) return null;
			ETHeaderType result = null;
			
			ReadPort port = storage.getReadPort();
			try {
				HILRecord rec = new HILRecord();
				
				port.resetReadPosition(0);
				
				int available = port.available();
				if (available >=8) {
					byte[] recRaw = new byte[8];
					port.read(recRaw);
					result = rec.getHeaderType(recRaw, 0);
				}
			}
			catch (IOException e) {
				result = null;
			}
			finally {
				port.resetReadPosition(0);
			}
			return result;
		}
		
		/**
		 * Times are assumed to move forward, so the scan starts at the last match, covers at most
		 * 10 more entries, and stops once the difference grows. For example, with times 0, 1000,
		 * 2000, 3000 and val 2100, the differences are 2100, 1100, 100, 900, so index 2 is
		 * returned.
		 */
		int findNearest(long val, boolean restart) {
			if (refTimeArray == null) cachePowerFieldArray();
			if (refTimeArray == null) {
				assert(false);
				return -1;
			}
			
			// Assuming source times are moving forward in time.
			// The result can be sped up, startig with the last
			// result.
			
			if (restart) lastIdx = 0;
			int _sidx = lastIdx;
			int _eidx = _sidx+10; // Search next 10 entries
			_eidx = Math.min(_eidx, refTimeArray.length-1);
			
			long diff = Math.abs(val-refTimeArray[_sidx]);

			for (; _sidx <= _eidx; _sidx++) {
				long xdiff = Math.abs(val-refTimeArray[_sidx]);
				if (xdiff > diff) {
					break;
				}
				else {
					diff = xdiff;
				}
			}
			
			lastIdx = _sidx-1;
			return lastIdx;
		}
		
		/**
		 * Out-of-range indices and an unbuildable cache both yield NaN, which Tracer treats as no
		 * reference value.
		 */
		public double getRefPower(int offset) {
			
			if (refPowerArray == null) cachePowerFieldArray();
			if (refPowerArray == null) {
				assert(false);
				return Double.NaN;
			}
			
			if (offset < 0 || offset >= refPowerArray.length) return Double.NaN;
			
			return refPowerArray[offset];
		}
		
		public double getRefEnergy(int offset) {
			
			if (refEnergyArray == null) cachePowerFieldArray();
			if (refEnergyArray == null) {
				assert(false);
				return Double.NaN;
			}
			
			if (offset < 0) return Double.NaN;
			if (offset >= refEnergyArray.length) return Double.NaN;
			
			return refEnergyArray[offset];
		}

		
		/**
		 * The record size comes from the stored data's own header, not from headerType. Power,
		 * relative time and relative energy use the same formulas as Tracer, so reference values
		 * line up with live ones. An I/O error leaves all three arrays null.
		 */
		private void cachePowerFieldArray() {
			if (storage == null) return;
			
			if (refPowerArray != null) return;
			
			int recSize = 0;
			ETHeaderType headerType = peekHeaderType();
			if (headerType != null) {
				recSize = headerType.getRecSize();
			}
			
			if (recSize == 0) return;
			
			HILRecord rec  = new HILRecord();
			byte[] recRaw = new byte[recSize];
			
			ReadPort port = storage.getReadPort();
			port.resetReadPosition(0);
			try {
				int available = port.available();
				
				assert((available % recSize) == 0);
				
				int recAvailable = available/recSize;
				refPowerArray = new double[recAvailable];
				refTimeArray = new long[recAvailable];
				refEnergyArray = new double[recAvailable];
				
				long zeroRefTime = 0;
				long zeroRefEnergy = 0;
				for (int i = 0; i < recAvailable; i++) { 
					port.read(recRaw);
					rec.extract(recRaw, 0);
					
					double power = ((double)rec.current*rec.voltage)/1e9;
					refPowerArray[i] = power;
					if (i == 0) {
						zeroRefTime = rec.timestamp;
						zeroRefEnergy = rec.energy;
					}
					refTimeArray[i] = rec.timestamp-zeroRefTime;
					assert(refTimeArray[i] >= 0);
					refEnergyArray[i] = ((double)(rec.energy-zeroRefEnergy))/10.0;
				}
			}
			catch (IOException e) {
				refPowerArray = null;
				refTimeArray = null;
				refEnergyArray = null;
			}
		}

	}
	LogBuffer localBuffer = new LogBuffer();
	public LogBuffer getLogBuffer() {
		return localBuffer;
	}
	/**
	 * Pending writes are flushed before saving. For example, a dir of "out" returns "out" +
	 * separator + "ETData.xml".
	 */
	public String saveLocalBufferTo(String dir) throws FileNotFoundException {
		assert(localBuffer != null);
		
		localBuffer.getBuffer().getWritePort().flush();
		
		// Root file has the same name as the log
		localBuffer.getBuffer().saveBufferTo(dir);
		String rootFile = dir+File.separator+logName+".xml";
		return rootFile;
	}
	
	LogBuffer refBuffer = null;
	/**
	 * If the root path does not exist, any previous reference is dropped and null is returned.
	 */
	public LogBuffer loadRefBufferFrom(String name, String root) throws FileNotFoundException {
		
		File chkFile = new File(root);
		if (!chkFile.exists()) {
			refBuffer = null;
			return refBuffer;
		}
		
		UIABuffer uiaBuffer = UIABuffer.createReadOnlyBuffer(name, root);
		refBuffer = new LogBuffer(uiaBuffer);
		return refBuffer;
	}

	/**
	 * The reference storage is closed with discard and then forgotten.
	 */
	public void clearRefBuffer() {
		if (refBuffer == null) return;
		refBuffer.close(true);
		refBuffer = null;
	}
	
	public boolean isRefBufferLoaded() {
		if (refBuffer != null) return true;
		return false;
	}

	/**
	 * These getters read logMaster, so they reflect the last emitted row, one sample behind the
	 * input.
	 */
	public double getSampleEnergy() {
		return logMaster.Energy.doubleValue();
	}
	public void setAccEnergy(double v) {
	}
	public void setSampleEnergy(double v) {
	}
	public double getSampleCurrent() {
		return logMaster.Current.doubleValue();
	}
	public void setSampleCurrent(double v) {
	}
	public double getSampleVoltage() {
		return logMaster.Voltage.doubleValue();
	}
	public void setSampleVoltage(double v) {
	}
	
}
