/*
 * Shows the trace cleaner end to end. It writes three non-empty traces into a temp folder and runs
 * the cleaner, then empties every file and runs it again, printing what is left each time.
 */
package com.lorrivex;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Runs TraceCleaner on a temp trace folder: traces not yet uploaded stay, uploaded ones go. */
public final class TraceExample
{
	public static void main(String[] args) throws Exception
	{
		File dir = new File(System.getProperty("java.io.tmpdir"), "trace-example");
		// TracePath is static and shared, so it must be set before the cleaner first runs.
		TraceConfig.TracePath = dir.getPath();
		TraceCleaner cleaner = new TraceCleaner(new TraceFileUtil());
		for (String name : new String[] { "a.trace", "b.trace", "c.trace" })
			write(new File(dir, name), "trace of " + name);
		cleaner.run();
		System.out.println("none uploaded, left: " + Arrays.toString(dir.list()));
		for (File f : dir.listFiles())
			write(f, "");
		cleaner.run();
		System.out.println("all uploaded, left: " + Arrays.toString(dir.list()));
	}

	private static void write(File f, String text) throws Exception
	{
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
