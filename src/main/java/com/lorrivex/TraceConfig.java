package com.lorrivex;

/** Where traces are kept and the tag they are logged under. */
final class TraceConfig
{
	static String TracePath = "traces";
	static String logTag = "Trace";
}
