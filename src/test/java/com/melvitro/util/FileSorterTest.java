/*
 * Sorts the same four files, two names in each case and two modification times, with each
 * FileSorter order in both directions and compares the resulting name sequences.
 */
package com.melvitro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSorterTest {

	@TempDir
	Path dir;

	/**
	 * Returns a new empty file in the temp directory with its modification time set to the given
	 * millis.
	 */
	private File file(String name, long modified) throws Exception {
		File f = new File(dir.toFile(), name);
		f.createNewFile();
		f.setLastModified(modified);
		return f;
	}

	/**
	 * Sorts a copy, so every call starts from the original order, and returns the names joined by
	 * single spaces.
	 */
	private static String sort(List<File> files, String sorter, boolean asc) {
		List<File> l = new ArrayList<File>(files);
		Collections.sort(l, new FileSorter(sorter, asc));
		StringBuilder sb = new StringBuilder();
		for (File f : l)
			sb.append(f.getName()).append(' ');
		return sb.toString().trim();
	}

	@Test
	void sortsByEachOrder() throws Exception {
		// dates just over 2^31 ms apart: their difference cast to int would be negative
		long old = 1000000000000L, young = old + 2147484000L;
		// Upper-case names sort before lower-case ones in sortByName, giving C D a b.
		// Collections.sort is stable, so sortByModified keeps input order within one time, e.g. C
		// before a.
		List<File> files = Arrays.asList(file("b", young), file("C", old), file("a", old), file("D", young));
		assertEquals("C D a b", sort(files, FileSorter.sortByName, true));
		assertEquals("b a D C", sort(files, FileSorter.sortByName, false));
		assertEquals("a b C D", sort(files, FileSorter.sortByNameIgnoreCase, true));
		assertEquals("C D a b", sort(files, FileSorter.sortByFile, true));
		assertEquals("C a b D", sort(files, FileSorter.sortByModified, true));
		assertEquals("b D C a", sort(files, FileSorter.sortByModified, false));
		// The name breaks ties within one time: among the old files C precedes a, and among the
		// young D precedes b. Descending reverses both keys, giving b D a C.
		assertEquals("C a D b", sort(files, FileSorter.sortByModifiedAndName, true));
		assertEquals("b D a C", sort(files, FileSorter.sortByModifiedAndName, false));
		assertEquals("a C b D", sort(files, FileSorter.sortByModifiedAndNameIgnoreCase, true));
		// unknown sorter: input order kept
		assertEquals("b C a D", sort(files, "sortBySize", true));
	}
}
