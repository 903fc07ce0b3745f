/*
 * Keeps a named table of records, each holding a string id, a numeric id and an array of doubles,
 * together with a separate list of field descriptors. Records can be added, cleared or sorted by
 * either id.
 */
package com.ti.dvt.msp430.power.core;

import java.util.ArrayList;
import java.util.Comparator;

public class StatisticDataSet {

	static final int MAX_STATS = 5;

	public enum FieldType {
		Default, Int, Long, Float, Double
	}

	public class FieldDescriptor {
		String name;
		String description;
		FieldType type;

		public FieldDescriptor(String name, String description, FieldType type) {
			this.name = name;
			this.description = description;
			this.type = type;
		}
	}

	public class Field {
		String name;
		double value;
	}

	ArrayList<FieldDescriptor> fieldDescriptors = new ArrayList<FieldDescriptor>();

	public class Record {

		public Record(String name, long id, double[] args2) {
			this.strID = name;
			this.id = id;
			this.args = args2;
		}
		public String strID;
		public long id;
		public double args[];
	}

	public ArrayList<Record> records = new ArrayList<Record>();
	public String name;
	public int numFields;

	public StatisticDataSet(String name, int numFields) {
		this.name = name;
		this.numFields = numFields;
	}

	/**
	 * ArrayList.add always returns true, so this returns the new descriptor's index, e.g. 2 for
	 * the third field added.
	 */
	public int addField(FieldDescriptor fd) {

		// field descriptor
		if (fieldDescriptors.add(fd) == false)
			return -1;

		return fieldDescriptors.size() - 1;
	}

	/**
	 * Only records are removed; field descriptors stay.
	 */
	public void clear() {
		records.clear();

	}

	/**
	 * The args array is kept as passed, so later changes made by the caller show in the record.
	 */
	public void addRecord(String name, long id, double args[]) {
		Record newRec = new Record(name, id, args);
		records.add(newRec);
	}

	public void sortByName(boolean accending) {
		// List.sort is stable, so records with equal keys keep their insertion order in either
		// direction, and a null strID makes the comparison throw.
		Comparator<Record> byName = Comparator.comparing(r -> r.strID);
		records.sort(accending ? byName : byName.reversed());
	}

	public void sortById(boolean accending) {
		Comparator<Record> byId = Comparator.comparingLong(r -> r.id);
		records.sort(accending ? byId : byId.reversed());
	}

}
