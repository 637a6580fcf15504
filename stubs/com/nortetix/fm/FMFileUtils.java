/*
 * Stand-in for the plug-in kit, which can't be had here: a local file in the host's path form,
 * which PluginUtils.fileForFMPath reads back.
 */
package com.nortetix.fm;

import java.io.File;

public class FMFileUtils
{
	public static String convertToFileMaker(File file)
	{
		String path = file.getAbsolutePath().replace(File.separatorChar, '/');
		return path.startsWith("/") ? "filemac:" + path : "filewin:/" + path;
	}
}
