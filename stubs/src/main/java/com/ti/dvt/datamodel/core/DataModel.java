/* Stand-in for the vendor analysis framework (not the real product): the data model of a solution. */
package com.ti.dvt.datamodel.core;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.stream.Stream;

/** The processors of a solution, by name, and the connections between them. */
public class DataModel {
	public static class ConfigurationException extends Exception {
		private static final long serialVersionUID = 1L;

		public ConfigurationException(String msg) {
			super(msg);
		}
	}

	final LinkedHashMap<String, IDataProcessor> processors = new LinkedHashMap<String, IDataProcessor>();
	final File dir;

	/** @param dir the folder of the solution file, where its data files are found */
	public DataModel(File dir) {
		this.dir = dir;
	}

	public IDataProcessor findProcessorByName(String name) {
		return processors.get(name);
	}

	public ArrayList<IDataProcessor> getProcessors() {
		return new ArrayList<IDataProcessor>(processors.values());
	}

	public ArrayList<IDataProcessor> getParents(IDataProcessor dp) {
		ArrayList<IDataProcessor> parents = new ArrayList<IDataProcessor>();
		for (IDataProcessor p : processors.values()) {
			for (int i = 0; i < p.getNumOutputs(); i++) {
				IDataProcessor.IInput in = p.getOutput(i).getInput();
				if (in != null && in.getProcessor() == dp && !parents.contains(p)) parents.add(p);
			}
		}
		return parents;
	}

	public void removeProcessor(IDataProcessor dp, boolean b) {
		for (IDataProcessor p : getParents(dp)) {
			for (int i = 0; i < p.getNumOutputs(); i++) {
				IDataProcessor.IInput in = p.getOutput(i).getInput();
				if (in != null && in.getProcessor() == dp) p.getOutput(i).connect(null);
			}
		}
		for (int i = 0; i < dp.getNumOutputs(); i++) {
			dp.getOutput(i).connect(null);
		}
		processors.remove(dp.getName());
		if (dp instanceof DataProcessor) ((DataProcessor) dp).onDetached();
	}

	public void addProcessor(IDataProcessor dp) {
		processors.put(dp.getName(), dp);
	}

	public void connectOutput(IDataProcessor.IOutput from, IDataProcessor.IInput to) {
		from.connect(to);
	}

	/** Hands each output's format to the input it is connected to, sources first. */
	public void configure() throws ConfigurationException {
		for (IDataProcessor p : processors.values()) {
			for (int i = 0; i < p.getNumOutputs(); i++) {
				IDataProcessor.IOutput out = p.getOutput(i);
				if (out.getInput() != null && out.getFormat() != null) out.getInput().configure(out.getFormat());
			}
		}
	}

	public static String findAbsoluteFileName(String fileName, DataModel dm, String processorName) {
		File f = new File(fileName);
		if (f.isAbsolute() || dm == null) return f.getPath();
		return new File(dm.dir, fileName).getPath();
	}

	private static String tempDir;

	/** @return a temp folder of this process, made once and deleted with its files on exit */
	public static synchronized String getTempDir() {
		if (tempDir == null) {
			try {
				Path dir = Files.createTempDirectory("dvt");
				Runtime.getRuntime().addShutdownHook(new Thread(() -> {
					try (Stream<Path> files = Files.walk(dir)) {
						files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
					} catch (IOException e) {
					}
				}));
				tempDir = dir.toString();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return tempDir;
	}
}
