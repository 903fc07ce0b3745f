/*
 * Checks StatisticDataSet sorting by reading the record ids in order after each sort.
 */
package com.ti.dvt.msp430.power.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticDataSetTest {
	/**
	 * Joins each record's strID in the current order, for example "abc".
	 */
	String order(StatisticDataSet set) {
		StringBuilder b = new StringBuilder();
		for (StatisticDataSet.Record r : set.records) b.append(r.strID);
		return b.toString();
	}

	/** Records are added and sorted by name and by id, both ways. */
	@Test
	public void sortsByNameAndId() {
		StatisticDataSet set = new StatisticDataSet("stats", 1);
		set.addRecord("b", 1, new double[] { 1 });
		set.addRecord("c", 3, new double[] { 2 });
		set.addRecord("a", 2, new double[] { 3 });
		set.sortByName(true);
		assertEquals("abc", order(set));
		set.sortByName(false);
		assertEquals("cba", order(set));
		// The ids are b=1, a=2, c=3, so ascending gives "bac" and descending "cab".
		set.sortById(true);
		assertEquals("bac", order(set));
		set.sortById(false);
		assertEquals("cab", order(set));
	}
}
