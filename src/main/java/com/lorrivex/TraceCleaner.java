package com.lorrivex;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Removes the leading listed traces that are marked uploaded, up to the first one that is not;
 * run it off the main thread.
 */
final class TraceCleaner implements Runnable 
{
	final TraceFileUtil traceFileUtil; 
	
	TraceCleaner(TraceFileUtil traceFileUtil) 
	{
		this.traceFileUtil = traceFileUtil; 
	}
	
	@Override
	public final void run()
	{
		// Only the first 12 listed names are checked; with 5 files, all 5 are.
		final int MAX_FILES_COUNT = 12; 
		int deleteCount = 0;
		// Create the folder if it is absent, so there is a directory to list.
		File file = new File(TraceConfig.TracePath);
		if (!file.exists())
			file.mkdir();
		FilenameFilter filter = new TraceFilter(this); 
		String[] names = file.list(filter);
		// A path that is not a folder lists nothing.
		if (names == null)
			return;
		if (DebugConfig.debug)
			Log.d (TraceConfig.logTag, "Events List has: " + names.length + " items"); 
		int toDelete = MAX_FILES_COUNT > names.length ? names.length : MAX_FILES_COUNT; 
		// Count the leading files that were handled successfully, stopping at the first failure
		for(int i = 0 ; i < toDelete ; i++) 
		{
			File f = PathUtil.toFile(TraceConfig.TracePath + "/" + names[i]);
			if (!TraceFileUtil.isUploaded(f)) 
			{
				break; 
			}
			deleteCount++ ; 
		}
		if (deleteCount > 0)
		{
			for(int i = 0; i < deleteCount; i++) 
			{
				// Delete the counted uploaded traces
				try 
				{
					File f = new File(TraceConfig.TracePath + "/" + names[i]);
					f.delete(); 
				} 
				catch (Exception ex) 
				{ 
					Log.e (TraceConfig.logTag, "Error deleting trace file: " + TraceConfig.TracePath + "/" + names[i], ex); 
				}
			}
	    }
	}
}
