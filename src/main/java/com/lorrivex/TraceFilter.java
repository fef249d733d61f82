package com.lorrivex;

import java.io.File;
import java.io.FilenameFilter;

/** Chooses the trace files (*.trace) in the trace folder. */
final class TraceFilter implements FilenameFilter
{
	TraceFilter(TraceCleaner cleaner)
	{
	}

	public boolean accept(File dir, String name)
	{
		return name.endsWith(".trace");
	}
}
