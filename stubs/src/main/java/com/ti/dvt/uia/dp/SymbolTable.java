/*
 * Stand-in for the vendor symbol table (not the real product). The program is a plain text
 * symbol map: one function a line, "name startAddress endAddress sourceFile firstLine lastLine"
 * (addresses in hex, end exclusive, source file relative to the map). Lines within a function
 * are taken as spread evenly over its addresses.
 */
package com.ti.dvt.uia.dp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;

public class SymbolTable {
	static class Func {
		long start, end, first, last;
		String file;
	}

	final LinkedHashMap<String, Func> funcs = new LinkedHashMap<String, Func>();

	public SymbolTable(String symbolMap) {
		if (symbolMap == null) return;
		File map = new File(symbolMap);
		try (BufferedReader r = new BufferedReader(new FileReader(map))) {
			String line;
			while ((line = r.readLine()) != null) {
				String[] a = line.trim().split("\\s+");
				if (a.length < 6 || a[0].startsWith("#")) continue;
				Func f = new Func();
				f.start = Long.parseLong(a[1], 16);
				f.end = Long.parseLong(a[2], 16);
				f.file = new File(map.getAbsoluteFile().getParentFile(), a[3]).getPath();
				f.first = Long.parseLong(a[4]);
				f.last = Long.parseLong(a[5]);
				funcs.put(a[0], f);
			}
		} catch (IOException | NumberFormatException e) {
			System.err.println("Symbol map " + symbolMap + ": " + e);
		}
	}

	public String findFunction(long address) {
		for (java.util.Map.Entry<String, Func> e : funcs.entrySet()) {
			if (address >= e.getValue().start && address < e.getValue().end) return e.getKey();
		}
		return null;
	}

	public long getFuncFirstLineNumber(String func) {
		Func f = funcs.get(func);
		return f == null ? 0 : f.first;
	}

	public long getFuncLastLineNumber(String func) {
		Func f = funcs.get(func);
		return f == null ? 0 : f.last;
	}

	public String getFuncFileName(String func) {
		Func f = funcs.get(func);
		return f == null ? null : f.file;
	}

	public long getFuncLineNumber(String func, long pc) {
		Func f = funcs.get(func);
		if (f == null) return 0;
		if (pc <= f.start || f.end <= f.start) return f.first;
		return f.first + (Math.min(pc, f.end - 1) - f.start) * (f.last - f.first) / (f.end - f.start);
	}
}
