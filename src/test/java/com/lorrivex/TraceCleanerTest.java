/*
 * Checks TraceCleaner against real files in a JUnit temporary folder. Before each test the static
 * TraceConfig.TracePath is pointed at that folder, so tests do not share one. The cases cover a
 * missing folder, traces with content, emptied traces next to a non-trace file, a mix of both, and
 * a file sitting where the folder should be.
 */
package com.lorrivex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TraceCleanerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File dir;

	@Before
	public void pointAtFolder() {
		dir = new File(temp.getRoot(), "traces");
		TraceConfig.TracePath = dir.getPath();
	}

	private void write(String name, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private String[] left() {
		String[] names = dir.list();
		// Sorted because File.list gives no fixed order.
		Arrays.sort(names);
		return names;
	}

	@Test
	public void tracesNotUploadedStay() throws Exception {
		new TraceCleaner(new TraceFileUtil()).run();
		// The first run on a missing folder is expected to create it.
		assertTrue(dir.isDirectory());
		write("a.trace", "crash a");
		write("b.trace", "crash b");
		new TraceCleaner(new TraceFileUtil()).run();
		assertArrayEquals(new String[] {"a.trace", "b.trace"}, left());
	}

	@Test
	public void uploadedTracesAreRemoved() throws Exception {
		dir.mkdir();
		write("a.trace", "");
		write("b.trace", "");
		write("notes.txt", "");
		new TraceCleaner(new TraceFileUtil()).run();
		// notes.txt is empty too but lacks .trace, so it stays.
		assertArrayEquals(new String[] {"notes.txt"}, left());
	}

	@Test
	public void onlyTheLeadingUploadedTracesAreRemoved() throws Exception {
		dir.mkdir();
		write("a.trace", "crash a");
		write("b.trace", "crash b");
		// Names are taken in list order, so the test does not depend on alphabetical order.
		String[] listed = dir.list();
		write(listed[0], "");
		new TraceCleaner(new TraceFileUtil()).run();
		assertArrayEquals(new String[] {listed[1]}, left());
	}

	@Test
	public void aFileInPlaceOfTheFolderIsLeftAlone() throws Exception {
		TraceConfig.TracePath = temp.newFile("traces.trace").getPath();
		new TraceCleaner(new TraceFileUtil()).run();
		assertTrue(new File(TraceConfig.TracePath).isFile());
	}
}
