package com.ti.dvt.msp430.power.core;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.eclipse.core.runtime.IAdaptable;

public class Node implements IAdaptable {
	String name;
	String longName = null;
	Node parent = null;
	int level = 0;
	HashMap<String, Node> children = new HashMap<String, Node>();
	HashMap<String, Measurement> measurements = new HashMap<String, Measurement>();
	Properties properties = new Properties();
	HashMap<String, Object> dataObjs = new HashMap<String, Object>();
	boolean visible = true;		// visible if true

	public Node() {
	}

	public Node(String name) {
		this.name = name;
		this.longName = null;
	}

	public Node(String name, String longName) {
		this.name = name;
		this.longName = longName;
	}

	@Override
	public String toString() {
		return getName();
	}
	
	public boolean isLeaf() {
		if (children.size() == 0) {
			return true;
		}
		return false;
	}

	public boolean hasChildren() {
		if (children.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return hashcode of the node
	 */
	public int addChild(Node child) {
		// Replaces any existing child with the same name. The new child is then given a clone of
		// each measurement held here, so nodes never share a Measurement instance.
		children.remove(child.name);
		children.put(child.name, child);
		child.setParent(this);
		
		// add all existing measurements at this node to the new child
		for (Measurement measurement : measurements.values()) {
			child.addMeasurement(measurement.clone(), false);
		}
		// The child's hash code is returned as the handle.
		return child.hashCode();
	}

	/**
	 * Remove immediate child (without cascade effect)
	 */
	public void removeChild(Node child) {
		children.remove(child.name);
		child.setParent(null);
	}
	
	/**
	 * Remove all immediate children (without cascade effect)
	 */
	public void removeAllChildren() {
		for (Node child: children.values()) {
			child.setParent(null);
		}
		children.clear();;
	}
	
	/**
	 * add measurement to the node
	 * 
	 * @param recursive
	 *            If true, add recursively to all children
	 */
	public void addMeasurement(Measurement arg, boolean recursive) {
		// Keys are measurement names. Any different instance is stored under its name, replacing
		// an earlier one with the same name, and only the identical instance is skipped. Each
		// child receives its own clone.
		if (!measurements.containsValue(arg)) {
			measurements.put(arg.getName(), arg);
		}
		if (recursive) {
			for (Node child : children.values()) {
				child.addMeasurement(arg.clone(), recursive);
			}
		}
	}

	public void removeMeasurement(String name, boolean recursive) {
		measurements.remove(name);
		if (recursive) {
			for (Node child : children.values()) {
				child.removeMeasurement(name, recursive);
			}
		}
	}

	public void resetMeasurement(String name, boolean recursive) {
		Measurement ms = measurements.get(name);
		if (ms != null) {
			ms.reset();
		}
		if (recursive) {
			for (Node child : children.values()) {
				child.resetMeasurement(name, recursive);
			}
		}
	}

	public void resetRefMeasurements(boolean recursive) {
		for (Measurement ms : measurements.values()) {
			this.resetRefMeasurement(ms.getName(), recursive);
		}
	}

	public void resetRefMeasurement(String name, boolean recursive) {
		Measurement ms = measurements.get(name);
		if (ms != null) {
			ms.resetCompareValue();
		}
		if (recursive) {
			for (Node child : children.values()) {
				child.resetRefMeasurement(name, recursive);
			}
		}
	}

	/**
	 * Find "measurement" - i.e. the structure representing the name value for
	 * this node only, if exists
	 */
	public Measurement getMeasurement(String name) {
		Measurement ms = measurements.get(name);
		return ms;
	}

	/*
	 * Get sum of all values for the same measurement ID across children nodes
	 */
	public void refreshMeasurementValue() {
		for (String name : measurements.keySet()) {
			refreshMeasurementValue(name);
		}
	}

	/*
	 * Get sum of values for the same measurement ID across children
	 * nodes
	 */
	public double refreshMeasurementValue(String name) {
		Measurement ms = getMeasurement(name);
		if (ms == null) {
			return Double.NaN;
		}
		if (children.size() == 0) {
			// leaf - return own "current" value
			return ms.getValue();
		}
		double pval = 0;
		for (Node child : children.values()) {
			pval += child.refreshMeasurementValue(name);
		}
		ms.setValue(pval);
		return pval;
	}

	public double getMeasurementValue(String name) {
		return getMeasurementValue(name, false);
	}

	/**
	 * Return value of measurement for this node, or its compare values if
	 * 'useCompare' holds true
	 */
	public double getMeasurementValue(String name, boolean useCompare) {
		Measurement ms = getMeasurement(name);
		if (ms == null) {
			return Double.NaN;
		}
		if (useCompare) {
			return ms.getCompareValue();
		}
		return ms.getValue();
	}

	public double getMeasurementValuePercentage(String name, Node refNode) {
		return getMeasurementValuePercentage(name, refNode, false);
	}

	/**
	 * Get the measurement value as percentage of the parent, or of given
	 * reference node
	 * 
	 * @param refNode
	 *            Reference node to compare against
	 * @param useCompare
	 *            Calculate percentage of the *reference* value
	 */
	public double getMeasurementValuePercentage(String name, Node refNode,
			boolean useCompare) {
		Measurement ms = getMeasurement(name);
		if (ms == null) {
			return Double.NaN;
		}
		// With no explicit reference the parent is used. With no parent, or a reference that lacks
		// the measurement, the node is treated as 100%.
		if (refNode == null) {
			refNode = this.parent;
		}
		float p = 0;
		if (refNode == null) {
			return 100.0;
		}
		Measurement mp = refNode.getMeasurement(name);
		if (mp == null) {
			return 100;
		}

		// Comparing a measurement with itself gives NaN, not 100.
		if (ms == mp) {
			return Double.NaN;
		}

		double mval = ms.getValue();
		double pval = mp.getValue();
		if (useCompare) {
			mval = ms.getCompareValue();
			pval = mp.getCompareValue();
		}
		if (Double.isNaN(mval) || Double.isNaN(pval)) {
			return Double.NaN;
		}
		// A zero reference gives NaN when this value is also zero and 100 otherwise, which avoids
		// dividing by zero. Otherwise, 25 of 200 gives 12.5. The result is rounded through float.
		if (pval == 0) {
			if (mval == 0) {
				return Double.NaN;
			}
			return 100.0;
		}
		p = (float) (mval * 100.0 / pval);

		return p;
	}

	public double getMeasurementCompareValue(String name) {
		return getMeasurementValue(name, true);
	}

	/**
	 * Get the *compare* measurement value as percentage of the parent, or of
	 * given reference node
	 */
	public double getMeasurementCompareValuePercentage(String name, Node refNode) {
		return getMeasurementValuePercentage(name, refNode, true);
	}

	public Node getParent() {
		return parent;
	}

	/**
	 * The level is derived only when a parent is given. Clearing the parent leaves the old level
	 * in place, and descendants are not updated.
	 */
	public void setParent(Node parent) {
		this.parent = parent;
		if (parent != null) {
			this.level = parent.getLevel() + 1;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLongName() {
		return longName;
	}

	public void setLongName(String name) {
		this.longName = name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean flag) {
		this.visible = flag;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Return raw data object, if defined,
	 * @param id The object key
	 * @return null if not found
	 */
	public Object getData(String id) {
		return dataObjs.get(id);
	}
	
	public void putData(String id, Object data) {
		dataObjs.put(id, data);
	}
		
	public Collection<Node> getChildren() {
		return children.values();
	}

	/**
	 * Find Node, optionally recursively
	 */
	public Node findChild(String name, boolean recursive) {
		Node child = null;
		if ((children == null) || (name == null)) {
			return null;
		}
		child = children.get(name);
		if (child != null) {
			return child;
		}
		if (!recursive) {
			return null;
		}
		for (Node gchild : children.values()) {
			child = gchild.findChild(name, recursive);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	public Node findOrAddChild(String name) {
		Node child = findChild(name, false);
		if (child == null) {
			child = new Node(name);
			addChild(child);
		}
		return child;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
	
	/**
	 * Clone the node structure from a reference node
	 * @param ref The reference node, if exists, to extend this node's structure
	 * @return Total number of nodes added as a result of cloning process
	 */
	public int cloneStructure(Node ref) {
		int added = 0;
		for (Node refChild : ref.getChildren()) {

			Node matchedNode = null;
			for (Node child : children.values()) {
				if (child.name.compareTo(refChild.name) == 0) {
					// matched
					matchedNode = child;
					break;
				}
			} 
			if (matchedNode == null) {
				matchedNode = new Node(refChild.name, refChild.longName);
				// addChild also gives the new node clones of this node's measurements.
				this.addChild(matchedNode);
				added++;
			}
			added += matchedNode.cloneStructure(refChild);
		}
		return added;
	}

	
	/**
	 * Create a clone of the node
	 * @param recursive clone all children and their own descendants as well
	 */
	public Node clone(boolean recursive) {
		Node newNode = new Node(this.name);
		copyTo(newNode, recursive);
		return newNode;
	}
	
	/**
	 * Measurements are cloned, so their values and totals are not carried over. Properties and
	 * data objects are shared by reference. The copy keeps the source's parent without being added
	 * to that parent's children.
	 */
	public void copyTo(Node newNode, boolean recursive) {
		newNode.setLongName(this.longName);
		for (Measurement meas : measurements.values()) {
			newNode.addMeasurement(meas.clone(), false);
		}

		// copy properties and data objects by reference
		for (Enumeration<Object>eKeys = properties.keys(); eKeys.hasMoreElements(); ) {
			String key = (String)(eKeys.nextElement());
			newNode.properties.put(key, this.properties.get(key));
		}
		
		for (String key : this.dataObjs.keySet()) {
			newNode.dataObjs.put(key, this.dataObjs.get(key));
		}

		newNode.visible = visible;
		newNode.level = this.level;
		newNode.parent = parent;  // retain parent
		
		if (recursive) {
			for (Node child : this.children.values()) {
				// addChild also pushes this copy's measurements down into each cloned child,
				// replacing the child's own measurement of the same name.
				newNode.addChild(child.clone(recursive));
			}
		}
	}

	
	/**
	 * subtract measurements. Stores the differences between this node's
	 * measurements and otherNode's in resultNode's measurements, and records
	 * otherNode's values as compare values of this node
	 */
	public void diffMeasurements(Node otherNode, Node resultNode, boolean recursive) {
		// The null check runs only when assertions are enabled.
		assert((otherNode != null) && (resultNode != null));
		
		// diff measurements
		for (Measurement m1:measurements.values()) {
			Measurement m2 = otherNode.getMeasurement(m1.name);
			Measurement mR = resultNode.getMeasurement(m1.name);
			// A result measurement that is missing is created from a clone of m1. When the other
			// node lacks the measurement, the result becomes NaN and this node's compare data is
			// cleared.
			if (mR == null) {
				mR = m1.clone();
				resultNode.addMeasurement(mR, false);
			}
			if (m2 == null) {
				mR.value = Double.NaN;
				m1.resetCompareValue();;
			} else {
				m1.setCompare(m2);
				mR.value = m1.value - m2.value;
			}
		}
		
		// recurse into matching child nodes
		if (recursive) {
			// Recurses only into children whose names appear both in the other node and in the
			// result node. Other subtrees are skipped.
			for (Node child : children.values()) {
				Node node2 = otherNode.findChild(child.getName(), false);
				Node nodeR = resultNode.findChild(child.getName(), false);
				if ((node2 != null) && (nodeR != null)) {
					child.diffMeasurements(node2, nodeR, recursive);
				}
			}
		}	
	}

	
	/**
	 *  expose measurements as an array
	 */
	public Measurement[] getSerMeasurements() {
		int len = measurements.values().size();
		Measurement []result = new Measurement[len];
		return measurements.values().toArray(result);
	}
	
	/**
	 *  add measurements from an array
	 */
	public void setSerMeasurements(Measurement[] measurements) {
		for (Measurement m:measurements) {
			addMeasurement(m, false);
		}
	}
	
	/**
	 *  expose children as an array
	 */
	public Node[] getSerChildren() {
		int len = children.size();
		Node []nodes = new Node[len];
		return children.values().toArray(nodes);
	}
	
	/**
	 * Replace the children with the given nodes, without copying measurements
	 * to them
	 */
	public void setSerChildren(Node[] children) {
		// Unlike addChild, does not push this node's measurements into the nodes. Duplicate names
		// keep the last one given.
		this.children.clear();
		for (Node node:children) {
			node.setParent(this);
			this.children.put(node.name, node);
		}
	}

	@Override
	public Object getAdapter(@SuppressWarnings("rawtypes") Class adapterType) {
		return null;
	}

}
