/*
 * Stand-in for the vendor data management (not the real product): a byte store in a file.
 * Writes append; read ports replay from any position. Saving copies the data file into a
 * folder with a root file (<name>.xml) that names it; a saved buffer reopens read-only.
 */
package com.ti.dvt.uia.datamanagement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;

public class UIABuffer {
	final String name;
	final File data;
	final boolean readOnly;
	RandomAccessFile writer;
	final ReadPort readPort = new ReadPort();

	UIABuffer(String name, File data, boolean readOnly) throws FileNotFoundException {
		this.name = name;
		this.data = data;
		this.readOnly = readOnly;
		if (!readOnly) {
			data.delete();
			writer = new RandomAccessFile(data, "rw");
		}
	}

	/** Makes the folder parent/names... and returns its path. */
	public static String createDir(String parent, String... names) {
		File dir = new File(parent);
		for (String n : names) dir = new File(dir, n);
		dir.mkdirs();
		return dir.getPath();
	}

	/** @return a new, empty buffer in dir, or null when the folder can't be written */
	public static UIABuffer createFIFO(String name, String dir) {
		try {
			return new UIABuffer(name, new File(dir, name + ".dat"), false);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/** Reopens a saved buffer from its root file, read-only. */
	public static UIABuffer createReadOnlyBuffer(String name, String rootFile) throws FileNotFoundException {
		File root = new File(rootFile);
		String dataName;
		try {
			dataName = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(root)
					.getDocumentElement().getAttribute("data");
		} catch (Exception e) {
			throw new FileNotFoundException(rootFile + ": " + e.getMessage());
		}
		File data = new File(root.getParentFile(), dataName);
		if (!data.exists()) throw new FileNotFoundException(data.getPath());
		return new UIABuffer(name, data, true);
	}

	public class WritePort {
		public void write(byte[] bytes) throws IOException {
			if (writer == null) throw new IOException("The buffer " + name + " is read-only or closed.");
			synchronized (UIABuffer.this) {
				writer.seek(writer.length());
				writer.write(bytes);
			}
		}

		public void flush() {
		}
	}

	public class ReadPort {
		long position = 0;

		public void resetReadPosition(long pos) {
			position = pos;
		}

		public int available() throws IOException {
			return (int) Math.max(0, data.length() - position);
		}

		public int read(byte[] into) throws IOException {
			try (RandomAccessFile r = new RandomAccessFile(data, "r")) {
				r.seek(position);
				int n = r.read(into);
				if (n > 0) position += n;
				return n;
			}
		}
	}

	public WritePort getWritePort() {
		return new WritePort();
	}

	public ReadPort getReadPort() {
		return readPort;
	}

	/** Copies the data into dir, with the root file dir/<name>.xml that names it. */
	public void saveBufferTo(String dir) throws FileNotFoundException {
		File target = new File(dir, name + ".dat");
		try {
			Files.copy(data.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new FileNotFoundException(target.getPath() + ": " + e.getMessage());
		}
		try (PrintWriter w = new PrintWriter(new File(dir, name + ".xml"))) {
			w.println("<buffer name=\"" + name + "\" data=\"" + target.getName() + "\"/>");
		}
	}

	public void close(boolean discard) throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
		if (discard && !readOnly) data.delete();
	}
}
