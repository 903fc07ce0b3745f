/*
 * Holds one energy profile as a tree of Node objects under a root, together with a model name,
 * host and target stop watches, a current node, a Properties set and node selection listeners.
 * Each nested Node subclass clones into its own type and leaves the inherited state to copyTo.
 * fireSelectionEvent resolves a node name with findNode and notifies listeners in the order they
 * were added. compareTo builds a new model from this one and a reference model, and resetReference
 * zeroes the elapsed time that compareTo recorded. store writes the model with XMLEncoder, and
 * load reads it back with XMLDecoder only after isStoredModel has checked every element of the
 * file.
 */
package com.ti.dvt.msp430.power.core;

import com.ti.dvt.msp430.power.Activator;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StatModel {

	// ----------------------------------------------------------------------------------//

	public static class ProcessorNode extends Node {

		/**
		 * A public no-argument constructor lets XMLDecoder recreate this node type when load reads
		 * a stored model.
		 */
		public ProcessorNode() {
		}

		public ProcessorNode(String name) {
			super(name);
		}

		@Override
		public ProcessorNode clone(boolean cloneCustomData) {
			// Each clone below follows this pattern: build the same subclass with the same name,
			// then let copyTo fill in the inherited state, passing cloneCustomData through.
			ProcessorNode node = new ProcessorNode(this.name);
			copyTo(node, cloneCustomData);
			return node;
		}
	}

	public static class SystemNode extends Node {

		public SystemNode() {
		}

		public SystemNode(String name) {
			super(name);
		}

		@Override
		public SystemNode clone(boolean cloneCustomData) {
			SystemNode node = new SystemNode(this.name);
			copyTo(node, cloneCustomData);
			return node;
		}
	}

	public static class ProcessNode extends Node {

		public ProcessNode() {
		}

		public ProcessNode(String name) {
			super(name);
		}

		@Override
		public ProcessNode clone(boolean cloneCustomData) {
			ProcessNode node = new ProcessNode(this.name);
			copyTo(node, cloneCustomData);
			return node;
		}
	}

	public static class ThreadNode extends Node {

		public ThreadNode() {
		}

		public ThreadNode(String name) {
			super(name);
		}

		@Override
		public ThreadNode clone(boolean cloneCustomData) {
			ThreadNode node = new ThreadNode(this.name);
			copyTo(node, cloneCustomData);
			return node;
		}
	}

	public static class PeripheralNode extends Node {

		public PeripheralNode() {
		}

		public PeripheralNode(String name) {
			super(name);
		}

		@Override
		public PeripheralNode clone(boolean cloneCustomData) {
			PeripheralNode node = new PeripheralNode(this.name);
			copyTo(node, cloneCustomData);
			return node;
		}
	}

	public static class StateNode extends Node {

		public StateNode() {
		}

		public StateNode(String name) {
			super(name);
		}

		@Override
		public StateNode clone(boolean cloneCustomData) {
			StateNode node = new StateNode(this.name);
			copyTo(node, cloneCustomData);
			return node;
		}
	}

	public static class FuncNode extends Node {
		/**
		 * The source location fields are null or -1 until a setter runs, and clone copies all four
		 * before copyTo.
		 */
		String fileName = null;
		long lineNo = -1;

		long startLineNo = -1;

		long endLineNo = -1;

		public FuncNode() {
		}

		public FuncNode(String name) {
			super(name);
		}

		@Override
		public FuncNode clone(boolean cloneCustomData) {
			FuncNode node = new FuncNode(this.name);
			node.fileName = fileName;
			node.lineNo = lineNo;
			node.startLineNo = startLineNo;
			node.endLineNo = endLineNo;
			copyTo(node, cloneCustomData);
			return node;
		}

		/**
		 * @return the fileName
		 */
		public String getFileName() {
			return fileName;
		}

		/**
		 * @param fileName
		 *            the fileName to set
		 */
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		/**
		 * @return the lineNo
		 */
		public long getLineNo() {
			return lineNo;
		}

		/**
		 * @param lineNo
		 *            the lineNo to set
		 */
		public void setLineNo(long lineNo) {
			this.lineNo = lineNo;
		}

		/**
		 * @return the startLineNo
		 */
		public long getStartLineNo() {
			return startLineNo;
		}

		/**
		 * @param startLineNo
		 *            the startLineNo to set
		 */
		public void setStartLineNo(long startLineNo) {
			this.startLineNo = startLineNo;
		}

		/**
		 * @return the endLineNo
		 */
		public long getEndLineNo() {
			return endLineNo;
		}

		/**
		 * @param endLineNo
		 *            the endLineNo to set
		 */
		public void setEndLineNo(long endLineNo) {
			this.endLineNo = endLineNo;
		}

	}

	public static class SrcLineNode extends Node {
		/**
		 * As in FuncNode, these fields hold null and -1 until set, and clone copies all four
		 * before copyTo runs.
		 */
		String fileName = null;
		long lineNo = -1;
		long startAddr = -1;
		long endAddr = -1;

		public SrcLineNode() {
		}

		public SrcLineNode(String name) {
			super(name);
		}

		@Override
		public SrcLineNode clone(boolean cloneCustomData) {
			SrcLineNode node = new SrcLineNode(this.name);
			node.fileName = fileName;
			node.lineNo = lineNo;
			node.startAddr = startAddr;
			node.endAddr = endAddr;
			copyTo(node, cloneCustomData);
			return node;
		}

		/**
		 * @return the fileName
		 */
		public String getFileName() {
			return fileName;
		}

		/**
		 * @param fileName
		 *            the fileName to set
		 */
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		/**
		 * @return the lineNo
		 */
		public long getLineNo() {
			return lineNo;
		}

		/**
		 * @param lineNo
		 *            the lineNo to set
		 */
		public void setLineNo(long lineNo) {
			this.lineNo = lineNo;
		}

		/**
		 * @return the startAddr
		 */
		public long getStartAddr() {
			return startAddr;
		}

		/**
		 * @param startAddr
		 *            the startAddr to set
		 */
		public void setStartAddr(long startAddr) {
			this.startAddr = startAddr;
		}

		/**
		 * @return the endAddr
		 */
		public long getEndAddr() {
			return endAddr;
		}

		/**
		 * @param endAddr
		 *            the endAddr to set
		 */
		public void setEndAddr(long endAddr) {
			this.endAddr = endAddr;
		}

	}

	// ----------------------------------------------------------------------------------//

	String name = null;
	/**
	 * setRoot replaces this without touching currentNode, so currentNode can still refer to a node
	 * of an earlier tree.
	 */
	Node root;

	public static String FIELD_CYCLE = "Cycle";
	public static String FIELD_ENERGY = "Energy";
	public static String FIELD_CURRENT = "Current";
	public static String FIELD_VOLTAGE = "Voltage";
	public static String FIELD_POWER = "Power";
	public static String SYM_VOLTAGE = "V";
	public static String SYM_CURRENT = "I";
	public static String SYM_POWER = "P";
	public static String SYM_ENERGY = "E";

	/**
	 * Host times are wall-clock milliseconds set by setHostStartTimeToCurrent and
	 * setHostEndTimeToCurrent, while the target watch gets its values from callers through its
	 * setters.
	 */
	StopWatch hostStopWatch = new StopWatch();
	StopWatch targetStopWatch = new StopWatch();

	String filename = null;

	/**
	 * getElapsedTime is end minus start in whatever unit the caller used, e.g. start 1000 and end
	 * 1750 give 750, and start 1000 with end still 0 gives -1000.
	 */
	public static class StopWatch {

		long start = 0;
		long end = 0;

		/**
		 * Written by compareTo and cleared by resetReference in StatModel; reset leaves it
		 * untouched.
		 */
		long compareElapsedTime = 0;

		public StopWatch() {
		}

		public void reset() {
			this.start = 0;
			this.end = 0;
		}

		public void setStart(long l) {
			this.start = l;

		}

		public long getStart() {
			return this.start;
		}

		public void setEnd(long l) {
			this.end = l;

		}

		public long getEnd() {
			return this.end;
		}

		public long getElapsedTime() {
			return this.end - this.start;
		}

		public long getCompareElapsedTime() {
			return this.compareElapsedTime;
		}
	}

	// ----------------------------------------------------------------------------------//
	public class NodeSelectionEvent {
		public Object source;
		public Node node;

		public NodeSelectionEvent(Object source, Node node) {
			this.source = source;
			this.node = node;
		}

	}

	// ----------------------------------------------------------------------------------//
	ArrayList<NodeSelectionListener> nodeSelectionListeners = new ArrayList<NodeSelectionListener>();

	/**
	 * Duplicates are detected with contains, that is by equals, so a listener equal to one already
	 * held is ignored instead of being notified twice.
	 */
	public void addNodeSelectionListener(NodeSelectionListener l) {

		// check if listener already registered
		if (nodeSelectionListeners.contains(l))
			return;

		// record listener
		nodeSelectionListeners.add(l);

	}

	public void removeNodeSelectionListener(NodeSelectionListener l) {
		nodeSelectionListeners.remove(l);
	}

	/**
	 * The name is searched recursively from the root, and whatever findNode returns is passed on
	 * as is; the log line below already allows for a null node.
	 */
	public void fireSelectionEvent(Object source, String nodeName) {
		Node node = findNode(getRoot(), nodeName, true);
		fireSelectionEvent(source, node);

	}

	/**
	 * Listeners run synchronously on the caller's thread in registration order, and one that adds
	 * or removes a listener inside nodeSelected would break the for-each iteration over the list.
	 */
	public void fireSelectionEvent(Object source, Node node) {

		NodeSelectionEvent nse = new NodeSelectionEvent(source, node);

		// The level check avoids building the message string when INFO is not logged.
		if (Activator.getLogger().isLoggable(Level.INFO))
			Activator.getLogger().log(Level.INFO, "Node selected: " + (node != null ? node.getName() : "null"));

		for (NodeSelectionListener l : nodeSelectionListeners) {
			l.nodeSelected(nse);
		}

	}

	public interface NodeSelectionListener {

		void nodeSelected(NodeSelectionEvent nse);
	}

	// ----------------------------------------------------------------------------------//
	public StatModel() {
	}

	/**
	 * Only the root gets the name here; the model's own name stays null until setName or
	 * setNameByHostTime runs.
	 */
	public StatModel(String name) {
		setRoot(new Node(name));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRoot(Node node) {
		this.root = node;
	}

	public Node getRoot() {
		return this.root;
	}

	public String getFilename() {
		return this.filename;
	}

	public void setFilename(String fileName) {
		this.filename = fileName;
	}

	public StopWatch getTargetStopWatch() {
		return targetStopWatch;
	}

	public void setTargetStopWatch(StopWatch targetStopWatch) {
		this.targetStopWatch = targetStopWatch;
	}

	public StopWatch getHostStopWatch() {
		return hostStopWatch;
	}

	public void setHostStartTimeToCurrent() {
		hostStopWatch.setStart(System.currentTimeMillis());
	}

	public void setHostEndTimeToCurrent() {
		hostStopWatch.setEnd(System.currentTimeMillis());
	}

	public String getHostStartTimeString() {
		Date date = new Date(hostStopWatch.getStart());
		// TODO: use locale instance
		String strDate = DateFormat.getInstance().format(date);
		return strDate;
	}

	/**
	 * Sets the name of the StatModel in the form of:
	 * <nodename>[_D]_<yyyy_MM_dd_HHmmss>, where "_D" is added unless energy
	 * only mode is set.
	 * 
	 * @return The StatModel's name
	 */
	public String setNameByHostTime() {

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
		// Requires root to be set, and the name is rebuilt from the root's name on each call, so
		// repeated calls do not stack suffixes.
		name = root.name;
		// Only the key's presence is checked, not its value. Example: a root named prog gives
		// prog_D_ followed by the start time, or prog_ followed by it in energy only mode.
		if (properties.get(Property_EnergyOnlyMode) == null) {
			name = name + "_";
			name = name + "D";
		}
		name = name + "_";
		// SimpleDateFormat.format takes the long as milliseconds since the epoch, so a host start
		// still at 0 formats the epoch instant instead of failing.
		name = name + formatter.format(hostStopWatch.getStart());
		return name;
	}

	Node currentNode = null;

	public Node getCurrentNode() {
		return currentNode;
	}

	public void selectCurrentNode(Node node) {
		this.currentNode = node;
	}

	/**
	 * Fallback start for findNode: the selected current node if there is one, otherwise the root.
	 */
	Node getDefaultNode() {
		if (currentNode != null)
			return currentNode;

		return root;
	}

	/**
	 * With a null startNode the search starts at the current node, not the root, so the result
	 * depends on the last selectCurrentNode call; the start node itself is matched by name before
	 * findChild is asked.
	 */
	public Node findNode(Node startNode, String name, boolean recursive) {

		// default start node
		if (startNode == null)
			startNode = getDefaultNode();

		if (startNode.name.equals(name))
			return startNode;

		return startNode.findChild(name, recursive);
	}

	public StatModel compareTo(StatModel refModel) {

		StatModel result = new StatModel(this.root.name);
		// Models named a and b give a result named a-b.
		result.setName(this.name + "-" + refModel.name);
		// cloneStructure is called on both roots, once in each direction, before this root is
		// cloned, so the clone reflects whatever those calls changed.
		root.cloneStructure(refModel.root);
		refModel.root.cloneStructure(root);

		result.setRoot(root.clone(true));
		// diffMeasurements is called on this root with the reference root and the fresh clone that
		// the result holds.
		root.diffMeasurements(refModel.root, result.root, true);
		// The reference's elapsed target time is recorded on this model's watch, not on the
		// result's.
		this.targetStopWatch.compareElapsedTime = refModel.getTargetStopWatch().getElapsedTime();
		return result;
	}

	public void resetReference() {
		// Calls resetRefMeasurements on the root and zeroes the compare time that compareTo left
		// on the target watch.
		root.resetRefMeasurements(true);
		this.targetStopWatch.compareElapsedTime = 0;
	}

	// ----------------------------------------------------------------------------------//

	public void store(String filename, ExceptionListener exceptionHandler) throws FileNotFoundException {
		// XMLEncoder reports encoding problems to exceptionHandler instead of throwing them, and
		// the finally block closes the encoder and its stream even when writeObject fails.
		XMLEncoder e = null;
		try {
			BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(filename));
			e = new XMLEncoder(bo);
			e.setExceptionListener(exceptionHandler);
			e.writeObject(this);
			// The path is remembered only after writeObject has returned.
			setFilename(filename);
		} finally {
			if (e != null)
				e.close();
		}

	}

	/**
	 * @throws FileNotFoundException
	 */
	public static StatModel load(String filename, ExceptionListener exceptionHandler) throws FileNotFoundException {

		// The file is parsed once to check its elements and then opened again for decoding; a
		// rejected file yields null, and the reason has already gone to exceptionHandler.
		if (!isStoredModel(filename, exceptionHandler))
			return null;
		XMLDecoder d = null;
		Object result = null;
		try {
			BufferedInputStream bi = new BufferedInputStream(new FileInputStream(filename));
			d = new XMLDecoder(bi);
			d.setExceptionListener(exceptionHandler);
			// Decoding problems also go to exceptionHandler instead of being thrown.
			result = d.readObject();
		} finally {
			if (d != null)
				d.close();
		}
		// A file whose top object is not a StatModel gives null. For a StatModel, the loaded path
		// replaces whatever filename was stored.
		if (result != null && result instanceof StatModel) {
			((StatModel) result).setFilename(filename);
			return (StatModel) result;

		}

		return null;
	}

	/**
	 * Element names the check accepts: the root java element, object, void, array, null, string
	 * and the primitive value elements.
	 */
	static final List<String> STORED_ELEMENTS = Arrays.asList("java", "object", "void", "array", "null", "string",
			"boolean", "byte", "char", "short", "int", "long", "float", "double");

	/**
	 * Whether the file holds only what store() writes: elements of values, the model's own classes
	 * and Properties.put, so that the XMLDecoder creates no other object and calls no other method.
	 * 
	 * @throws FileNotFoundException
	 */
	static boolean isStoredModel(String filename, ExceptionListener exceptionHandler) throws FileNotFoundException {
		try {
			// The handler sees every start tag, and throwing SAXException ends the parse at the
			// first element outside the allowed set.
			SAXParserFactory.newInstance().newSAXParser().parse(new File(filename), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes)
						throws SAXException {
					String cls = attributes.getValue("class");
					String method = attributes.getValue("method");
					// Rejects any unlisted element, any field attribute, property="class", any
					// method other than put, and any class attribute except XMLDecoder on java or,
					// elsewhere, a name equal to Node's or starting with StatModel's or
					// Measurement's. The prefix test admits nested classes such as
					// StatModel$FuncNode.
					if (!STORED_ELEMENTS.contains(qName) || attributes.getValue("field") != null
							|| "class".equals(attributes.getValue("property"))
							|| (method != null && !method.equals("put"))
							|| (cls != null && !(qName.equals("java") ? cls.equals(XMLDecoder.class.getName())
									: cls.startsWith(StatModel.class.getName()) || cls.equals(Node.class.getName())
											|| cls.startsWith(Measurement.class.getName()))))
						throw new SAXException("Not a stored energy profile: <" + qName + "> in " + filename);
				}
			});
			return true;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure, including a rejection above, is reported and makes load return
			// null.
			exceptionHandler.exceptionThrown(e);
			return false;
		}
	}

	// ----------------------------------------------------------------------------------//
	public static class StatModelExceptionListener implements ExceptionListener {

		/**
		 * Can be passed as the exceptionHandler of store or load; it prints the stack trace and
		 * returns, so processing carries on.
		 */
		public void exceptionThrown(Exception e) {
			e.printStackTrace();
		}
	}

	// ----------------------------------------------------------------------------------//
	/**
	 * Property key that is present while energy only mode is set.
	 */
	public static String Property_EnergyOnlyMode = "EnergyOnly";
	/**
	 * XMLEncoder writes each Properties entry as a put call, which is the one method isStoredModel
	 * lets through.
	 */
	Properties properties = new Properties();

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public void setEnergyOnlyMode(boolean mode) {
		if (mode) {
			// The value is Boolean true, not a string, and setNameByHostTime only checks whether
			// the key exists.
			properties.put(Property_EnergyOnlyMode, true);
		}
		else {
			properties.remove(Property_EnergyOnlyMode);
		}
	}
}
