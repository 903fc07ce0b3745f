/*
 * Models a 64-bit device state register as named groups of bit-masked fields and reads power
 * modes, clocks, peripheral activity, the PC and the LDO range from it. init, called from the
 * constructor, builds the layout for one silicon revision. It fills the groups map and caches
 * references to the groups that later queries use. setValue stores a raw value and decode then
 * pushes it into every group and field; encode rebuilds the raw value from them. The power-mode
 * and PC queries only read field values from the last decode, so setValue must come first for them
 * to mean anything.
 */
package com.ti.dvt.msp430.power.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/**
 * Data Model of the CPU DSR(core status) register
 */
public class DeviceStateRegister {

	public static String PM = "PM";

	/**
	 * Display strings returned by getPMName; the LPM names are built from PM_LPM, so LPM_35 is
	 * "LPM3.5".
	 */
	public static String PM_AM = "AM";
	public static String PM_LPM = "LPM";
	public static String LPM_0 = PM_LPM + "0";
	public static String LPM_1 = PM_LPM + "1";
	public static String LPM_2 = PM_LPM + "2";
	public static String LPM_3 = PM_LPM + "3";
	public static String LPM_4 = PM_LPM + "4";
	public static String LPM_35 = PM_LPM + "3.5";
	public static String LPM_45 = PM_LPM + "4.5";
	public static String PM_LOCK = "<Protected>";
	public static String PM_NODATA = "<Undetermined>";

	/**
	 * Power mode field names
	 */
	public static String F_LPMXP5 = "LPMXP5";
	public static String F_CPUOFF = "CPUOFF";
	public static String F_OSCOFF = "OSCOFF";
	public static String F_SCG0 = "SCG0";
	public static String F_SCG1 = "SCG1";
	// PG2_0
	public static String F_LPM4P5 = "LPM4P5";

	/**
	 * System clock field names
	 */
	public static String CLK = "CLK";
	public static String F_DMAACC = "DMA";
	public static String F_MCLKACT = "MCLK";
	public static String F_SMCLKACT = "SMCLK";
	public static String F_ACLKACT = "ACLK";
	public static String F_MODOSCACT = "MODOSC";
	public static String F_VLOACT = "VLO";

	/*
	 * CPU PC field
	 */
	public static String PC = "PC";
	public static String F_BPHIT = "BPHIT";

	/*
	 * Peripherals and modules
	 */
	public static String PERIF = "PERIF";

	/*
	 * Module activity field names, assigned per silicon revision in initModAct()
	 */
	public String F_MODACT0 = null;
	/**
	 * These names are instance fields that initModAct sets per revision; a name left null makes
	 * Group.addField return null, so that bit gets no field.
	 */
	public String F_MODACT1 = null;
	public String F_MODACT2 = null;
	public String F_MODACT3 = null;
	public String F_MODACT4 = null;
	public String F_MODACT5 = null;
	public String F_MODACT6 = null;
	public String F_MODACT7 = null;
	public String F_MODACT8 = null;
	public String F_MODACT9 = null;
	public String F_MODACT10 = null;
	public String F_MODACT11 = null;
	public String F_MODACT12 = null;
	public String F_MODACT13 = null;
	public String F_MODACT14 = null;
	public String F_MODACT15 = null;
	public String F_MODACT16 = null;
	public String F_MODACT17 = null;
	public String F_MODACT18 = null;
	public String F_MODACT19 = null;

	/*
	 * PMM PG2_0 specific
	 */
	public static String F_PGACT0 = "PGACT0";
	public static String F_PGACT1 = "PGACT1";
	public static String F_PGACT2 = "PGACT2";

	/**
	 * JUNLOCK and EVMISS are added only in the PG2_0 layout, and LDORANGEx also serves as the key
	 * of the LDO group.
	 */
	public static String F_JUNLOCK = "JUNLOCK";
	public static String F_LDORANGEx = "LDORANGEx";
	public static String F_EVMISS = "EVMISS";

	/**
	 * Typical groups of the DSR register
	 */
	public static String G_PM = PM;
	public static String G_CLK = CLK;
	public static String G_PERIF = PERIF;
	public static String G_PC = PC;
	public static String G_LDO = F_LDORANGEx;
	public static String G_RSV_SYNC = "RSVsync";
	public static String G_RSV_ASYNC = "RSVasync";

	/**
	 * The register value
	 */
	long value;
	/**
	 * The register model holding groups
	 */
	TreeMap<String, Group> groups = new TreeMap<String, Group>();

	/**
	 * Cached by init, reset to null at the start of each init, and used by the power-mode, PC, LDO
	 * and lock queries without a map lookup.
	 */
	Group grPM = null;
	Group grCLK = null;
	Field fPC = null;
	Field fLDO = null;
	Field fLPMxP5 = null;
	Group grPerif = null;
	Group grRSVsync = null;
	Group grRSVasync = null;

	/**
	 * Holds PG2_0 only until the constructor's init call maps the real revision.
	 */
	DeviceStateRegister.SiliconRev siliconRev = SiliconRev.PG2_0;

	public DeviceStateRegister.SiliconRev getSiliconRev() {
		return this.siliconRev;
	}

	static public enum SiliconRev {
		PG1_0, PG2_0, Havok
	};

	/**
	 * Maps 1 to PG1_0, 2 to PG2_0 and 3 to Havok; any other value trips the assert when assertions
	 * are on, otherwise it falls back to PG2_0.
	 */
	DeviceStateRegister.SiliconRev mapRev(int rev) {
		if (rev == 1)
			return SiliconRev.PG1_0;
		if (rev == 2)
			return SiliconRev.PG2_0;
		if (rev == 3)
			return SiliconRev.Havok;
		assert (false);
		return SiliconRev.PG2_0;
	}

	/**
	 * A rev of zero or less is taken as 2, so init(0) builds the PG2_0 layout. Groups and cached
	 * references are cleared first so a second init with another revision keeps nothing from the
	 * old layout.
	 */
	public void init(int rev) {
		if (rev <= 0)
			rev = 2;
		siliconRev = mapRev(rev);
		groups.clear();
		grPM = null;
		grCLK = null;
		fPC = null;
		fLDO = null;
		fLPMxP5 = null;
		grPerif = null;
		grRSVsync = null;
		grRSVasync = null;

		// create Power Mode group
		if (siliconRev == SiliconRev.PG2_0) {
			// The group starts with mask 0 and each addField passes the field's mask to the group
			// mask.
			grPM = addGroup(0x00000000, G_PM, "Power Mode", true);
			assert (grPM != null);
			// LPMXP5 covers the two top bits, 63 and 62, giving the code 0 to 3 that getPM,
			// getPMR, isLocked and isLPMp5 switch on.
			grPM.addField(0xC000000000000000L, F_LPMXP5, "");
			grPM.addField(0x2000000000000000L, F_CPUOFF, "");
			grPM.addField(0x1000000000000000L, F_OSCOFF, "");
			grPM.addField(0x0800000000000000L, F_SCG0, "");
			// In PG2_0, SCG1 sits at bit 32 and BPHIT at bit 58; the other revisions swap them,
			// with SCG1 at bit 58 and BPHIT at bit 32.
			grPM.addField(0x0000000100000000L, F_SCG1, "");
			grPM.addField(0x0000000000000080L, F_LPM4P5, "");
			grPM.addField(0x0200000000000000L, F_PGACT0, "");
			grPM.addField(0x0000000000000200L, F_PGACT1, "");
			grPM.addField(0x0000000000000400L, F_PGACT2, "");
		} else {
			grPM = addGroup(0x00000000, G_PM, "Power Mode", true);
			assert (grPM != null);
			grPM.addField(0xC000000000000000L, F_LPMXP5, "");
			grPM.addField(0x2000000000000000L, F_CPUOFF, "");
			grPM.addField(0x1000000000000000L, F_OSCOFF, "");
			grPM.addField(0x0800000000000000L, F_SCG0, "");
			grPM.addField(0x0400000000000000L, F_SCG1, "");
		}

		///////////////////////////////////
		// CPU CLOCK
		///////////////////////////////////
		grCLK = addGroup(0x00000000, G_CLK, "System Clocks", false);
		assert (grCLK != null);
		grCLK.addField(0x0100000000000000L, F_MCLKACT, "");
		grCLK.addField(0x0080000000000000L, F_SMCLKACT, "");
		grCLK.addField(0x0040000000000000L, F_ACLKACT, "");
		grCLK.addField(0x0020000000000000L, F_MODOSCACT, "");
		grCLK.addField(0x0010000000000000L, F_VLOACT, "");

		///////////////////////////////////
		// PC group
		///////////////////////////////////
		fPC = addGroup(0x000FFFFE00000000L, G_PC, "PC", true);
		assert (fPC != null);

		///////////////////////////////////
		// Peripherals and modules
		///////////////////////////////////
		initModAct();
		grPerif = addGroup(0x00000000, G_PERIF, "Peripherals", false);
		assert (grPerif != null);
		// MODACT0 starts at bit 31 and each next name moves one bit down, ending with MODACT19 at
		// bit 12.
		grPerif.addField(0x0000000080000000L, F_MODACT0, "");
		grPerif.addField(0x0000000040000000L, F_MODACT1, "");
		grPerif.addField(0x0000000020000000L, F_MODACT2, "");
		grPerif.addField(0x0000000010000000L, F_MODACT3, "");
		grPerif.addField(0x0000000008000000L, F_MODACT4, "");
		grPerif.addField(0x0000000004000000L, F_MODACT5, "");
		grPerif.addField(0x0000000002000000L, F_MODACT6, "");
		grPerif.addField(0x0000000001000000L, F_MODACT7, "");
		grPerif.addField(0x0000000000800000L, F_MODACT8, "");
		grPerif.addField(0x0000000000400000L, F_MODACT9, "");
		grPerif.addField(0x0000000000200000L, F_MODACT10, "");
		grPerif.addField(0x0000000000100000L, F_MODACT11, "");
		grPerif.addField(0x0000000000080000L, F_MODACT12, "");
		grPerif.addField(0x0000000000040000L, F_MODACT13, "");
		grPerif.addField(0x0000000000020000L, F_MODACT14, "");
		grPerif.addField(0x0000000000010000L, F_MODACT15, "");
		grPerif.addField(0x0000000000008000L, F_MODACT16, "");
		grPerif.addField(0x0000000000004000L, F_MODACT17, "");
		grPerif.addField(0x0000000000002000L, F_MODACT18, "");
		grPerif.addField(0x0000000000001000L, F_MODACT19, "");
		// DMA is bit 8 on PG2_0 and bit 57 on the other revisions.
		if (siliconRev == SiliconRev.PG2_0)
			grPerif.addField(0x0000000000000100L, F_DMAACC, "");
		else
			grPerif.addField(0x0200000000000000L, F_DMAACC, "");

		///////////////////////////////////
		// Reserved groups
		///////////////////////////////////
		grRSVsync = addGroup(0x00000000, G_RSV_SYNC, "Reserved (sync)", true);
		assert (grRSVsync != null);
		grRSVasync = addGroup(0x00000000, G_RSV_ASYNC, "Reserved (async)", true);
		assert (grRSVasync != null);
		if (siliconRev == SiliconRev.PG2_0) {
			grRSVasync.addField(0x0400000000000000L, F_BPHIT, "");
			grRSVasync.addField(0x0000000000000800L, F_JUNLOCK, "");
			grRSVasync.addField(0x0000000000000400L, F_PGACT2, "");
			grRSVasync.addField(0x0000000000000200L, F_PGACT1, "");
			grRSVasync.addField(0x0000000000000001L, F_EVMISS, "");
		} else {
			// PG1_0 and Havok BPHIT
			grRSVasync.addField(0x0000000100000000L, F_BPHIT, "");
		}
		// LDO
		fLDO = addGroup(0x00000000000000F0L, G_LDO, "LDO Range", true);
		assert (fLDO != null);

		///////////////////////////////////
		// Save the low level fields
		///////////////////////////////////
		// Lock field
		fLPMxP5 = getField(F_LPMXP5);
	}

	/**
	 * Assigns the peripheral names for the current siliconRev, so it depends on init having set
	 * siliconRev first.
	 */
	void initModAct() {
		// Names the revision leaves unused stay null, so that their fields are not added.
		F_MODACT16 = F_MODACT17 = F_MODACT18 = F_MODACT19 = null;
		switch (siliconRev) {
		case PG1_0:
			F_MODACT0 = "MPY";
			F_MODACT1 = "WDT";
			F_MODACT2 = "RTC";
			F_MODACT3 = "ADC";
			F_MODACT4 = "REF";
			F_MODACT5 = "COMP";
			F_MODACT6 = "AES";
			F_MODACT7 = "eUSCI_A0";
			F_MODACT8 = "eUSCI_A1";
			F_MODACT9 = "eUSCI_B0";
			F_MODACT10 = "TB0";
			F_MODACT11 = "TA0";
			F_MODACT12 = "TA1";
			F_MODACT13 = "TA2";
			F_MODACT14 = "TA3";
			F_MODACT15 = "FRAM";
			break;
		case PG2_0:
			F_MODACT0 = "FRAM";
			F_MODACT1 = "MPY";
			F_MODACT2 = "WDT";
			F_MODACT3 = "RTC";
			F_MODACT4 = "ADC";
			F_MODACT5 = "REF";
			F_MODACT6 = "COMP";
			F_MODACT7 = "AES";
			F_MODACT8 = "eUSCI_A0";
			F_MODACT9 = "eUSCI_A1";
			F_MODACT10 = "eUSCI_B0";
			F_MODACT11 = "TB0";
			F_MODACT12 = "TA0";
			F_MODACT13 = "TA1";
			F_MODACT14 = "TA2";
			F_MODACT15 = "TA3";
			break;
		case Havok:
			F_MODACT0 = "FRAM";
			F_MODACT1 = "MPY";
			F_MODACT2 = "WDT";
			F_MODACT3 = "RTC";
			F_MODACT4 = "ADC";
			F_MODACT5 = "REF";
			F_MODACT6 = "COMP";
			F_MODACT7 = "AES";
			F_MODACT8 = "eUSCI_A0";
			F_MODACT9 = "eUSCI_A1";
			F_MODACT10 = "eUSCI_B0";
			F_MODACT11 = "eUSCI_B1";
			F_MODACT12 = "TB0";
			F_MODACT13 = "TA0";
			F_MODACT14 = "TA1";
			F_MODACT15 = "TA2";
			F_MODACT16 = "TA3";
			F_MODACT17 = "LCD";
			F_MODACT18 = "SCANIF_LF";
			F_MODACT19 = "SCANIF_HF";
			break;
		default:
			assert (false);
			break;
		}
	}

	/**
	 * Get group by name
	 * 
	 * @param name
	 */
	public Group getGroup(String name) {
		return groups.get(name);
	}

	/**
	 * Clear group fields by name
	 * 
	 * @param name
	 */
	public void clearGroup(String name) {
		// An unknown group name is ignored.
		Group gr = getGroup(name);
		if (gr == null)
			return;
		gr.clear();
	}

	/**
	 * Add a field to a group
	 * 
	 * @param group
	 * @param field
	 */
	public void addToGroup(String group, String field, String longName, String description, int startBit, int width) {
		// Silently does nothing when the group does not exist; the field mask is built from
		// startBit and width.
		Group gr = getGroup(group);
		if (gr == null)
			return;
		gr.addField(field, longName, description, startBit, width);
	}

	/**
	 * Always uses the control-bit decoding of getPM, whatever the revision, unlike getPowerMode.
	 */
	public PowerMode getUserPowerMode() {
		PowerMode pm = getPM();
		return pm;
	}

	/**
	 * Mapped PM.
	 */
	public PowerMode getPowerMode() {
		// PG2_0 decodes from clock and power-gate activity (getPMR); PG1_0 and Havok decode from
		// the CPUOFF, OSCOFF and SCG bits (getPM).
		PowerMode pm = PowerMode.Unknown;
		if (siliconRev == SiliconRev.PG2_0)
			pm = getPMR();
		else
			pm = getPM();
		return pm;
	}

	public String getPMName() {
		PowerMode pm = getPowerMode();
		return getPMName(pm);
	}

	public String getPMName(PowerMode pm) {
		// Unknown maps to null, so callers of either getPMName must handle a null name.
		switch (pm) {
		case AM: {
			return PM_AM;
		}
		case LPM0: {
			return LPM_0;
		}
		case LPM1: {
			return LPM_1;
		}
		case LPM2: {
			return LPM_2;
		}
		case LPM3: {
			return LPM_3;
		}
		case LPM4: {
			return LPM_4;
		}
		case LPM35: {
			return LPM_35;
		}
		case LPM45: {
			return LPM_45;
		}
		case Unknown: {
			return null;
		}
		case Locked: {
			return PM_LOCK;

		}
		case NoData: {
			return PM_NODATA;
		}
		default:
			return null;
		}
	}

	/**
	 * Get power status from the power-gate and clock activity bits
	 */
	public PowerMode getPMR() {
		// Example: LPMXP5=2 with PGACT0=1, MCLK=0, SMCLK=0, ACLK=1 and FRAM activity (MODACT0 on
		// PG2_0)=0 gives LPM2. A bit mix that matches no rule stays Unknown, and also trips the
		// assert when assertions are on.
		PowerMode pm = PowerMode.Unknown;
		Field _field = grPM.getField(F_LPMXP5);
		int lpmxp5 = (int) _field.getValue();
		boolean pg0 = (grPM.getField(F_PGACT0).getValue() == 1);
		boolean mclk = (grCLK.getField(F_MCLKACT).getValue() == 1);
		boolean smclk = (grCLK.getField(F_SMCLKACT).getValue() == 1);
		boolean aclk = (grCLK.getField(F_ACLKACT).getValue() == 1);
		boolean mod0 = (grPerif.getField(F_MODACT0).getValue() == 1);
		boolean lpm4p5 = (grPM.getField(F_LPM4P5).getValue() == 1);
		switch (lpmxp5) {
		case 0:
			if (pg0 && mclk && aclk)
				pm = PowerMode.AM;
			else if (!pg0 && !mclk) {
				pm = PowerMode.NoData;
			} else
				assert (false);
			break;
		case 1:
			pm = PowerMode.Locked;
			break;
		case 2:
			pg0 = (grPM.getField(F_PGACT0).getValue() == 1);
			mclk = (grCLK.getField(F_MCLKACT).getValue() == 1);
			smclk = (grCLK.getField(F_SMCLKACT).getValue() == 1);
			aclk = (grCLK.getField(F_ACLKACT).getValue() == 1);
			mod0 = (grPerif.getField(F_MODACT0).getValue() == 1);
			if (pg0 && !mclk && aclk && mod0) {
				pm = PowerMode.LPM0;
			} else if (pg0 && !mclk && smclk && aclk && !mod0) {
				pm = PowerMode.LPM1;
			} else if (pg0 && !mclk && !smclk && aclk && !mod0) {
				pm = PowerMode.LPM2;
			} else if (!pg0 && !mclk && !smclk && aclk) {
				pm = PowerMode.LPM3;
			} else if (!pg0 && !mclk && !smclk && !aclk) {
				pm = PowerMode.LPM4;
			} else
				assert (false); // unknown state
			break;
		case 3:
			// Code 3 is split only by the LPM4P5 bit (bit 7 on PG2_0).
			if (lpm4p5)
				pm = PowerMode.LPM45;
			else
				pm = PowerMode.LPM35;
			break;
		default:
			assert (false);
			break;
		}
		if (pm == PowerMode.Unknown) {
			pm = PowerMode.Unknown;
		}
		return pm;
	}

	/**
	 * Get power status from the bits
	 */
	public PowerMode getPM() {
		// Example: LPMXP5=0, CPUOFF=1, OSCOFF=0, SCG0=1, SCG1=1 gives LPM3. A CPUOFF mix that is
		// not listed, such as OSCOFF=1 with SCG0=0, stays Unknown. Codes 2 and 3 map straight to
		// LPM35 and LPM45 without reading the other bits.
		PowerMode pm = PowerMode.Unknown;
		int lpmxp5 = (int) grPM.getField(F_LPMXP5).getValue();
		boolean cpuoff = (grPM.getField(F_CPUOFF).getValue() == 1);
		boolean oscoff = (grPM.getField(F_OSCOFF).getValue() == 1);
		boolean scg0 = (grPM.getField(F_SCG0).getValue() == 1);
		boolean scg1 = (grPM.getField(F_SCG1).getValue() == 1);
		switch (lpmxp5) {
		case 0:
			if (!cpuoff)
				pm = PowerMode.AM;
			else if (!oscoff && !scg0 && !scg1)
				pm = PowerMode.LPM0; // cpuoff
			else if (!oscoff && scg0 && !scg1)
				pm = PowerMode.LPM1; // oscoff=0 scg0=1 scg1=0
			else if (!oscoff && !scg0 && scg1)
				pm = PowerMode.LPM2; // oscoff=0 scg0=0 scg1=1
			else if (!oscoff && scg0 && scg1)
				pm = PowerMode.LPM3; // oscoff=0 scg0=1 scg1=1
			else if (oscoff && scg0 && scg1)
				pm = PowerMode.LPM4; // oscoff=1 scg0=1 scg1=1
			break;
		case 1:
			pm = PowerMode.Locked;
			break;
		case 2:
			pm = PowerMode.LPM35;
			break;
		case 3:
			pm = PowerMode.LPM45;
			break;
		}
		return pm;
	}

	/**
	 * Create the register model for the given silicon revision
	 */
	public DeviceStateRegister(int rev) {
		init(rev);
	}

	/**
	 * Set the value of the registers
	 */
	public void setValue(long value) {
		// Decoding right away keeps every field in step with the stored value.
		this.value = value;
		decode();
	}

	/**
	 * Return the value of the registers
	 */
	public long getValue() {
		return value;
	}

	/**
	 * Decode the value (Register Value) into the field groups (all)
	 */
	public void decode() {
		// Each group first extracts its own value and then its fields' values, all from the same
		// raw value.
		for (Group group : groups.values()) {
			group.decode(value);
		}
	}

	/**
	 * Encode the field groups back into the value (Register Value)
	 */
	public void encode() {
		// Starts from zero and lets each group fold in its bits, in the TreeMap's key order.
		long newRegValue = 0;
		for (Group group : groups.values()) {
			newRegValue = group.encode(newRegValue);
		}
		value = newRegValue;
	}

	/**
	 * Returns the PC
	 */
	public int getPC() {
		// The extracted value is shifted left one bit, so a field value of 0x1234 gives PC 0x2468,
		// and bit 0 of the result is always zero.
		int pc = (int) (fPC.getValue() << 1);
		return pc;
	}

	public int getLDOrange() {
		int ldo = (int) fLDO.getValue();
		return ldo;
	}

	public boolean isLocked() {
		// True only for LPMXP5 code 1, the same code both decoders report as Locked.
		if (fLPMxP5.getValue() == 1)
			return true;
		return false;
	}

	public boolean isLPMp5() {
		boolean result = false;
		// PG1_0 and Havok test bit 1 of the code, so codes 2 and 3 both count; PG2_0 counts code 3
		// only, matching getPMR, where code 3 is the only LPMx.5 case.
		switch (siliconRev) {
		case PG1_0:
		case Havok:
			result = (fLPMxP5.getValue() & 2L) != 0;
			break;
		case PG2_0:
		default:
			result = (fLPMxP5.getValue() == 3);
			break;
		}
		return result;
	}

	/*********************************************************
	 * Lower level operations: Field - Structure containing information about a
	 * single field in a register - Methods for decoding/encoding associated
	 * fields
	 */
	public enum FieldValueType {
		Custom, OnOff, Value
	};

	/**
	 * Get the {Field} by name from anywhere. Check the group fields as well.
	 * 
	 * @param name
	 */
	public Field getField(String name) {
		// Group names are checked first, so a name that is both a group and a field returns the
		// group. Otherwise the first group in key order wins: under PG2_0, PGACT1 is in both PM
		// and RSVasync, and the PM copy is returned.
		if (name == null)
			return null;
		Field field = null;
		// search the top (group) level
		field = groups.get(name);
		if (field != null)
			return field;
		// search down below
		for (Group group : groups.values()) {
			field = group.getField(name);
			if (field != null)
				return field;
		}
		return null;
	}

	/**
	 * Add a new group to the register model
	 * 
	 * @param name
	 */
	Group addGroup(long mask, String name, String longName, boolean sync) {
		// put replaces any group already stored under the same name.
		if (name == null)
			return null;
		Group newGroup = new Group(name, longName, mask, sync);
		// name is the key - otherwise can't be unique
		groups.put(name, newGroup);
		return newGroup;
	}

	/**
	 * Add a new group to the register model
	 * 
	 * @param name
	 */
	Group addGroup(long mask, String name, String longName, String description, FieldValueType type,
			boolean sync) {
		if (name == null)
			return null;
		Group newGroup = new Group(name, longName, mask, description, type, sync);
		// name is the key - otherwise can't be unique
		groups.put(name, newGroup);
		return newGroup;
	}

	public Group[] getGroups(Group[] list) {
		// The groups come back in TreeMap key order, not in the order init added them.
		return groups.values().toArray(list);
	}

	/**
	 * A Field whose own mask is built up from the masks of its fields; fields is keyed by name and
	 * orderedFields is a cache that getOrderedFields rebuilds.
	 */
	public class Group extends Field {
		Field parent;
		TreeMap<String, Field> fields = new TreeMap<String, Field>(); // Map
		ArrayList<Field> orderedFields = new ArrayList<Field>(); // Ordered list

		public Group(String name, String longName, long mask, boolean sync) {
			super(name, longName, mask, sync);
		}

		public Group(String name, String longName, long mask, String description, FieldValueType type, boolean sync) {
			super(name, longName, mask, description, type, sync);
		}

		// Clear all fields and mask
		public void clear() {
			// Resets the group mask to 0 along with both collections.
			mask.setMask(0);
			fields.clear();
			orderedFields.clear();
		}

		// Remove field from group
		public void removeField(String name) {
			Field field = fields.get(name);
			if (field == null)
				return;
			// Removes the removed field's bits from the group mask.
			mask.removeMaskBits(field.mask.getMask());
			fields.remove(name);
		}

		// Add field to group
		private void addField(Field field) {
			// remove if exists
			removeField(field.name);
			fields.put(field.name, field);
			mask.addMaskBits(field.mask.getMask());
			orderedFields.clear();
		}

		// Add field to group
		public Field addField(String name, String longName, String description, int startBit, int width) {
			if (name == null)
				return null;
			BitMask bmask = new BitMask(startBit, width);
			// A new field inherits the group's value type and sync flag.
			Field newField = new Field(name, longName, bmask.getMask(), description, type, ifclk_sync);
			addField(newField);
			return newField;
		}

		// Add field to group
		public Field addField(long mask, String name, String longName) {
			if (name == null)
				return null;
			// A new field inherits the group's sync flag and keeps the default Custom type.
			Field newField = new Field(name, longName, mask, ifclk_sync);
			addField(newField);
			return newField;
		}

		// Add field to group
		public Field addField(long mask, String name, String longName, String description, FieldValueType type) {
			if (name == null)
				return null;
			Field newField = new Field(name, longName, mask, description, type, ifclk_sync);
			addField(newField);
			return newField;
		}

		// Get field in group
		public Field getField(String name) {
			if (name == null)
				return null;
			return fields.get(name);
		}

		// Get field in group by mask
		public Field getFieldByMask(long mask) {
			// Masks must be equal, so a multi-bit field never matches a single-bit query.
			for (Field field : fields.values())
				if (field.mask.mask == mask)
					return field;
			return null;
		}

		// Decode field group
		public void decode(long value) {
			// The group's own extracted value is what getPC and getLDOrange read for the fieldless
			// PC and LDO groups.
			extract(value);
			// decode each field
			for (Field field : fields.values()) {
				field.extract(value);
			}
		}

		// Encode field group
		public long encode(long value) {
			// Starts from the incoming value, so encode() in the register merges all groups.
			long newRegValue = value;
			// start with group name fields
			newRegValue = inject(newRegValue);
			// inject fields
			for (Field field : fields.values()) {
				newRegValue = field.inject(newRegValue);
			}
			return newRegValue;
		}

		public Collection<Field> getFields() {
			return fields.values();
		}

		public ArrayList<Field> getOrderedFields() {
			// The ordered list is rebuilt lazily when its size differs from the map; adding a field
			// empties it.
			if (orderedFields.size() != fields.size()) {
				updateOrderedFields();
			}
			return orderedFields;
		}

		public void updateOrderedFields() {
			// Walks from the group's end bit down to its start bit and adds the field whose mask
			// is exactly that bit, so only single-bit fields appear, highest bit first. For
			// example, the CLK group, bits 56 to 52, lists MCLK, SMCLK, ACLK, MODOSC and VLO in
			// that order.
			long grMask = this.getMask().getMask();
			int sIdx = getMask().getStartBitIndex();
			int eIdx = getMask().getEndBitIndex();
			long bit = 1L << eIdx;
			orderedFields.clear();
			while (eIdx >= sIdx) {
				if ((grMask & bit) != 0) {
					Field field = getFieldByMask(bit);
					if (field != null)
						orderedFields.add(field);
				}
				bit = bit >> 1;
				eIdx--;
				// Shifting 1L<<63 right is an arithmetic shift that copies the sign bit and sets
				// bits 63 and 62 both, so the bit is rebuilt as a single bit at 62.
				if (eIdx == 62)
					bit = 1L << eIdx;
			}
		}
	}

	public class Field {
		String name;
		String longName;
		BitMask mask;
		String description = null;
		FieldValueType type = FieldValueType.Custom;
		boolean ifclk_sync = true;

		/**
		 * Holds the value from the last extract or setValue; inject writes it back without
		 * changing it.
		 */
		long value = 0;

		public Field(String name, String longName, long mask, boolean sync) {
			this.name = name;
			this.longName = longName;
			this.mask = new BitMask(mask);
			this.ifclk_sync = sync;
		}

		public Field(String name, String longName, long mask, String description, FieldValueType type,
				boolean sync) {
			this.name = name;
			this.longName = longName;
			this.mask = new BitMask(mask);
			this.description = description;
			this.type = type;
			this.ifclk_sync = sync;
		}

		public String getName() {
			return name;
		}

		public String getLongName() {
			return longName;
		}

		public BitMask getMask() {
			return mask;
		}

		public String getDescription() {
			return description;
		}

		public FieldValueType getType() {
			return type;
		}

		public long getValue() {
			return (value);
		}

		public void setValue(long value) {
			this.value = value;
		}

		// widen the int to the long value
		public void setValue(int value) {
			// For example, -1 is stored as 4294967295 rather than as a negative long.
			this.value = value;
			// Masking with 0xFFFFFFFFL drops the sign extension, so the int is taken as unsigned.
			this.value = this.value & 0xFFFFFFFFL;
		}

		// carry and set value
		public long extract(long registerValue) {
			// Overwrites the stored value with the bits this field's mask extracts and returns
			// them.
			value = mask.extract(registerValue);
			return value;
		}

		// write the value into the register value
		public long inject(long registerValue) {
			// Returns a new register value and leaves both the field and the input unchanged.
			return mask.apply(value, registerValue);
		}
	}

	/**
	 * Unknown means no decoding rule matched, Locked comes from LPMXP5 code 1, and NoData is
	 * produced only by getPMR.
	 */
	public enum PowerMode {
		AM, LPM0, LPM1, LPM2, LPM3, LPM4, LPM35, LPM45, Unknown, Locked, NoData
	};

}
