package com.lorrivex;

import java.io.File;

final class TraceFileUtil
{
	/** A trace is marked uploaded by emptying it once it has been sent. */
	static boolean isUploaded(File f)
	{
		return f.isFile() && f.length() == 0;
	}
}
