/*
 * Holds one process-wide debug flag, false until something sets it.
 */
package com.lorrivex;

final class DebugConfig
{
	static boolean debug;
}
