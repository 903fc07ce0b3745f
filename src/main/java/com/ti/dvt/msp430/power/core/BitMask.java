package com.ti.dvt.msp430.power.core;

/**
 * Utility class to perform bit-level packing/unpacking of data
 */
public class BitMask {

	long mask = 0;
	int startBitIndex = -1;
	int endBitIndex = -1;
	int width = 0;
	
	public BitMask(long mask) {
		setMask(mask);
	}
	
	public BitMask(int start, int size) {
		// Builds a run of size set bits starting at bit start, e.g. start 4, size 3 gives 0x70. A
		// start of 64 or more wraps because Java masks the shift count.
		long bit = 1L << start;
		long mask = 0;
		for (int i = 0; i < size; i++) {
			mask |= bit;
			bit <<= 1;
		}
		setMask(mask);
	}

	public void setMask(long mask) {
		this.mask = mask;
		updateFromMask();
	}
	
	public void addMaskBits(long mask) {
		this.mask |= mask;
		updateFromMask();
	}
	
	public void removeMaskBits(long mask) {
		this.mask &= ~mask;
		updateFromMask();		
	}
	
	public long getMask() {
		return mask;
	}
	
	public long getNegMask() {
		return ~mask;
	}
	
	public int getStartBitIndex() {
		return startBitIndex;
	}

	public int getEndBitIndex() {
		return endBitIndex;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Recomputes start, end and width after every mask change. An empty mask yields -1/-1/0, so
	 * both scan loops below always find a set bit and end.
	 */
	private void updateFromMask() {
		if (mask == 0) {
			startBitIndex = -1;
			endBitIndex = -1;
			width = 0;
		} else {
			long _mask;
			int idx;
			_mask = mask;
			idx = 0;
			while ((_mask & 1) == 0){
				_mask >>= 1;
				idx++;
			}
			startBitIndex = idx;
			_mask = mask;
			idx = 63;
			while ((_mask & 0x8000000000000000L) == 0) {
				_mask <<= 1;
				idx--;
			}
			endBitIndex = idx;
			// Width spans from the lowest to the highest set bit, gaps included: mask 0x0F0 gives
			// start 4, end 7, width 4.
			width = endBitIndex - startBitIndex + 1;
		}		
	}
	
	/**
	 * Extract bit from value according to mask and in the process right justify the extracted field
	 */
	public long extract(long value) {
		if (width == 0) {
			return 0;
		} else if (width == 64) {
			return value & mask;
		} else if ((endBitIndex == 63) && (startBitIndex> 0)) {
			// handle extremities as in 0x8000000000000001
			value &= mask;			// remove all extraneous bits
			value >>= 1;			// normalize value so that we don't carry bit 63 into the right-justified value
			value &= 0x7fffffffffffffffL;
			value >>= (startBitIndex - 1);
			return value;
		} else {
			value &= mask;			// remove all extraneous bits
			value >>= startBitIndex;			// right-justify remaining field - any carries are within range
			return value;
		}
	}
	
	/**
	 * Widens without sign extension so that a negative int keeps only its low 32 bits before the
	 * field is extracted.
	 */
	public int extract(int value){
		long lvalue = value;
		lvalue &= 0xFFFFFFFFL;
		lvalue = extract(lvalue);
		return (int)lvalue;
	}
	
	/**
	 * Apply value over bit"field" in "to" according to mask, by overwriting
	 * the corresponding bits in "to" with "value"
	 */
	public long apply(long value, long to) {
		// Clears the field in "to" first, then masks the shifted value so that bits of "value"
		// wider than the field cannot spill outside it. With an empty mask, "to" is returned
		// unchanged.
		to &= ~mask;
		value <<= startBitIndex;
		value &= mask;
		to |= value;
		return to;
	}

}
