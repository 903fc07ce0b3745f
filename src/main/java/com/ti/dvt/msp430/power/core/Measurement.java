/*
 * Accumulates samples for one named quantity: submit either replaces the running value (Snapshot)
 * or adds to it (Delta), then adds that running value to accTotal and widens the lo/hi watermarks.
 * reset restores initValue and clears the totals, the count and any compare snapshot. setCompare
 * copies another measurement's value, total, count and watermarks as a reference, and getDiff
 * subtracts that reference value. Instances order by current value.
 */
package com.ti.dvt.msp430.power.core;

public class Measurement implements Comparable<Measurement> {
	public static enum Mode {Snapshot, Delta};
	public static class Range {
		/**
		 * hi starts at -MAX and lo at MAX, so a default Range is inverted and the first
		 * Math.min/Math.max replaces both bounds.
		 */
		double hi = -Double.MAX_VALUE;
		double lo = Double.MAX_VALUE;		
		double ref = Double.NaN;

		public Range() {
			
		}
		
		public Range(double lo, double hi) {
			reset(lo,hi);
		}
		
		/**
		 * Only lo and hi are carried over; the constructor calls reset, so the copy's ref is NaN.
		 */
		public Range clone() {
			Range newObj = new Range(lo,hi);
			return newObj;
		}
		
		public void reset(double lo, double hi) {
			this.lo = lo;
			this.hi = hi;
			ref = Double.NaN;
		}
		public double getRef() {
			return ref;
		}
		public void setRef(double ref) {
			this.ref = ref;
		}
		public double getHi() {
			return hi;
		}
		public void setHi(double hi) {
			this.hi = hi;
		}
		public double getLo() {
			return lo;
		}
		public void setLo(double lo) {
			this.lo = lo;
		}
		/**
		 * Takes lo and hi only, leaving this range's ref untouched.
		 */
		public void copy(Range src) {
			this.lo = src.lo;
			this.hi = src.hi;			
		}		
	};
	
	protected String name;
	protected Mode eMode = Mode.Delta;
	protected double initValue = 0.0d;
	protected double lastValue = 0.0d;
	protected double value = 0.0d;
	protected double accTotal = 0;				// accumulated total (sum of all)
	protected double compareValue = Double.NaN;	// reference value, Delta with this value
	protected double compareAccTotal = Double.NaN;	// reference accumulated total
	protected long count = 0;			// number of observations
	protected long compareCount = 0;			// reference number of observations
	/**
	 * Starts inverted, with lo at MAX and hi at -MAX, so that the first submitted value sets both
	 * watermarks.
	 */
	Range watermarks = new Range(Double.MAX_VALUE,-Double.MAX_VALUE);
	/**
	 * Null until setCompare runs; resetCompareValue sets it back to null.
	 */
	Range compareWatermarks = null;
	
	Range rangeLimit = null;
	Range rangeGreen = null;
	Range rangeOrange = null;
	Range rangeRed = null;
	
	public Measurement() {
	}
				
	public Measurement(String name, final Mode mode) {
		this.name = name;
		this.eMode = mode;
	}
	
	@Override
	public Measurement clone() {
		// Copies name, mode and deep copies of the four optional ranges; value, totals, count,
		// watermarks, initValue and compare data start at their defaults.
		Measurement newObj = new Measurement(name,eMode);
		// clone ranges
		if (rangeLimit != null)
			newObj.rangeLimit = rangeLimit.clone();
		if (rangeGreen != null)
			newObj.rangeGreen = rangeGreen.clone();
		if (rangeOrange != null)
			newObj.rangeOrange = rangeOrange.clone();
		if (rangeRed != null)
			newObj.rangeRed = rangeRed.clone();

		newObj.eMode = this.eMode;
		return newObj;
	}
	
	/**
	 * Value and lastValue return to initValue, not to zero, and the watermarks are re-inverted so
	 * the next sample sets both bounds.
	 */
	public void reset() {
		lastValue = initValue;
		value = initValue;
		accTotal = 0;
		count = 0;
		watermarks.reset(Double.MAX_VALUE, -Double.MAX_VALUE);
		resetCompareValue();
	}
	
	public void reset(double initVal) {
		this.initValue = initVal;
		reset();
	}
	
	/**
	 * lastValue and count record every call, NaN included; a NaN sample leaves value, accTotal and
	 * watermarks unchanged.
	 */
	public void submit(double val) {
		this.lastValue = val;
		this.count++;
		if (Double.isNaN(val)) {
			return;
		}
		switch (eMode) {
			case Snapshot:{
				this.value = val;
				break;
			}
			case Delta: {
				// A NaN running value, or one equal to Double.MIN_VALUE (the smallest positive
				// double), is replaced by the sample instead of summed: from value 2, samples 3
				// and 4 give 5, then 9.
				if (Double.isNaN(value) || (value == Double.MIN_VALUE)) {
					this.value = val;
				} else {
					this.value += val;
				}
				break;
			}
		};	
		// The running value is accumulated, not the raw sample: in Delta mode from 0, samples 1,
		// 1, 1 give values 1, 2, 3 and accTotal 6.
		this.accTotal += value;
		this.watermarks.lo = Math.min(value, watermarks.lo);
		this.watermarks.hi = Math.max(value, watermarks.hi);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public double getLastValue() {
		return lastValue;
	}

	public void setLastValue(double lastValue) {
		this.lastValue = lastValue;
	}

	public double getAccTotal() {
		return accTotal;
	}

	public void setAccTotal(double accTotal) {
		this.accTotal = accTotal;
	}

	public Range getWatermarks() {
		return watermarks;
	}

	public void setWatermarks(Range watermarks) {
		this.watermarks = watermarks;
	}

	public Range getCompareWatermarks() {
		return compareWatermarks;
	}

	
	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public double getCompareValue() {
		return compareValue;
	}

	public double getCompareAccTotal() {
		return compareAccTotal;
	}

	public long getCompareCount() {
		return compareCount;
	}

	/**
	 * Snapshots the other measurement's primitives plus its own clone of the watermarks (lo/hi
	 * only), so later submits to compare don't change these fields.
	 */
	public void setCompare(Measurement compare) {
		this.compareValue = compare.getValue();
		this.compareAccTotal = compare.getAccTotal();
		this.compareCount = compare.getCount();
		this.compareWatermarks = compare.getWatermarks().clone();
	}
	public void resetCompareValue() {
		this.compareValue = Double.NaN;
		this.compareAccTotal = Double.NaN;
		this.compareCount = 0;
		this.compareWatermarks = null;
	}

	/**
	 * NaN until setCompare has run; value 12 against compareValue 10 gives 2.
	 */
	public double getDiff() {
		if (Double.isNaN(compareValue))
			return Double.NaN;
		return value - compareValue;
	}
	
	/**
	 * Double.compare puts NaN after every number and -0.0 before 0.0.
	 */
	public int compareTo(Measurement other) {
		return Double.compare(this.value, other.value);
	}
	
}
