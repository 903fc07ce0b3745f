/* Stand-in for the vendor analysis framework (not the real product): an opened solution file. */
package com.ti.dvt.datamodel.solution;

import com.ti.dvt.datamodel.core.Buffer;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.ui.views.core.DataView;
import com.ti.dvt.uia.dp.UIALogSource;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A solution file declares processors (UIALogSource, DataProcessor placeholders with a number
 * of outputs, Buffer) with the output each takes its input from, and views over buffers.
 */
public class Solution {
	static int instances = 0;

	final int runtimeId = ++instances;
	final DataModel dataModel;
	final ViewModel viewModel = new ViewModel(this);
	boolean autoSave = true;

	Solution(File file) throws Exception {
		dataModel = new DataModel(file.getParentFile());
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		NodeList list = doc.getElementsByTagName("processor");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			String type = e.getAttribute("type");
			DataProcessor dp = type.equals("UIALogSource") ? new UIALogSource()
					: type.equals("Buffer") ? new Buffer() : new DataProcessor();
			dp.setName(e.getAttribute("name"));
			if (type.equals("DataProcessor")) {
				for (int n = Integer.parseInt(e.getAttribute("outputs")); n > 0; n--) dp.addOutput();
			}
			dataModel.addProcessor(dp);
			if (e.hasAttribute("input")) {
				String[] from = e.getAttribute("input").split(":");
				IDataProcessor src = dataModel.findProcessorByName(from[0]);
				int index = from.length > 1 ? Integer.parseInt(from[1]) : 0;
				dataModel.connectOutput(src.getOutput(index), dp.getInput(0));
			}
		}
		list = doc.getElementsByTagName("view");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			viewModel.addView(e.getAttribute("type"), e.getAttribute("title"), e.getAttribute("buffer"),
					e.getAttribute("channels").split(","));
		}
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	public ViewModel getViewModel() {
		return viewModel;
	}

	public void reconfigure() {
		try {
			dataModel.configure();
		} catch (DataModel.ConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setAutoSaveEnabled(boolean b) {
		autoSave = b;
	}

	/** Resets the processors, then starts the data sources: each run is analysed anew. */
	public void run() {
		for (IDataProcessor dp : dataModel.getProcessors()) {
			if (dp instanceof DataProcessor) ((DataProcessor) dp).reset();
		}
		for (IDataProcessor dp : dataModel.getProcessors()) {
			if (dp instanceof UIALogSource) ((UIALogSource) dp).start();
		}
	}

	public void stop() {
		for (IDataProcessor dp : dataModel.getProcessors()) {
			if (dp instanceof UIALogSource) ((UIALogSource) dp).stop();
		}
	}

	public void close() {
		stop();
		for (IDataProcessor dp : dataModel.getProcessors()) {
			if (dp instanceof UIALogSource) ((UIALogSource) dp).shutdownEngine();
			if (dp instanceof DataProcessor) ((DataProcessor) dp).onDetached();
		}
		SolutionManager.getDefault().solutions.remove(this);
		DataView.closeViews(viewModel.getViewIDs());
	}
}
