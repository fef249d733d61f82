/*
 * Turns a path string into a java.io.File without touching the disk.
 */
package com.lorrivex;

import java.io.File;

final class PathUtil
{
	static File toFile(String path)
	{
		return new File(path);
	}
}
