package com.nortetix.ftpeek;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists local folders.
 */
public class FTPUtils
{
	/**
	 * The folder's entries sorted by name; when recursive, each sub-folder is followed by its
	 * own entries.
	 */
	public static File[] scanDirectoryFiles(File dir, boolean recursive) throws FileNotFoundException
	{
		// listFiles gives null for a missing, unreadable or non-folder path, and an empty array
		// for an empty folder.
		File[] children = dir.listFiles();
		if (children == null)
		{
			throw new FileNotFoundException("Not a readable folder: " + dir.getAbsolutePath());
		}
		// File compares whole paths, which within one folder orders by name.
		Arrays.sort(children);

		List<File> result = new ArrayList<File>();
		for (File child : children)
		{
			result.add(child);
			if (recursive && child.isDirectory())
			{
				// Each sub-folder's entries follow it before its next sibling: a, sub, sub/c, z.
				result.addAll(Arrays.asList(scanDirectoryFiles(child, true)));
			}
		}
		return result.toArray(new File[result.size()]);
	}

	/**
	 * The same entries as text, one path a line relative to the folder; folders end in the
	 * separator.
	 */
	public static String scanDirectory(File dir, boolean recursive)
	{
		File[] files;
		try
		{
			files = scanDirectoryFiles(dir, recursive);
		}
		catch (FileNotFoundException e)
		{
			// Unchecked, so callers need not declare it; the message still names the folder.
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		// +1 skips the separator after the folder: for /tmp/x (6 characters), substring(7) of
		// /tmp/x/a.txt is a.txt.
		int basePathLength = dir.getAbsolutePath().length() + 1;
		StringBuilder result = new StringBuilder();
		for (File file : files)
		{
			// No separator after the last line; an empty folder gives an empty text.
			if (result.length() > 0) result.append('\n');
			result.append(file.getAbsolutePath().substring(basePathLength));
			if (file.isDirectory()) result.append(File.separatorChar);
		}
		return result.toString();
	}
}
