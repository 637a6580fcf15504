/*
 * Stand-in for the plug-in kit, which can't be had here: helpers for the host's values, paths and
 * files.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.InputStreamInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PluginUtils
{
	/** Reads "key=value" items; keys are lower-cased, an item without '=' has an empty value. */
	public static Properties convertKeyValuesToMap(String[] items)
	{
		Properties result = new Properties();
		if (items == null)
			return result;
		for (String item : items)
		{
			if (item == null)
				continue;
			int equals = item.indexOf('=');
			String key = equals == -1 ? item : item.substring(0, equals);
			String value = equals == -1 ? "" : item.substring(equals + 1);
			result.setProperty(key.trim().toLowerCase(), value.trim());
		}
		return result;
	}

	public static void clearZeroLengthStrings(Properties properties)
	{
		properties.values().removeIf(value -> value.toString().length() == 0);
	}

	/**
	 * Reads the host's path forms: "filemac:/path", "filewin:/C:/path", "file:path", or a plain
	 * path. Null or empty gives null.
	 */
	public static File fileForFMPath(String path)
	{
		if (path == null || path.length() == 0)
			return null;
		if (path.startsWith("filewin:"))
		{
			path = path.substring("filewin:".length());
			// "/C:/dir" names the drive after the slash
			if (path.length() > 2 && path.charAt(0) == '/' && path.charAt(2) == ':')
				path = path.substring(1);
		}
		else if (path.startsWith("filemac:"))
			path = path.substring("filemac:".length());
		else if (path.startsWith("file:"))
			path = path.substring("file:".length());
		return new File(path);
	}

	public static boolean booleanForString(String s)
	{
		return s != null && ("1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim()) || "yes".equalsIgnoreCase(s.trim()));
	}

	/** Fails when the file can't be created or overwritten. */
	public static void checkWrite(File file) throws IOException
	{
		File folder = file.getAbsoluteFile().getParentFile();
		if (file.isDirectory() || (file.exists() ? !file.canWrite() : folder == null || !folder.isDirectory() || !folder.canWrite()))
			throw new IOException("Can't write to " + file.getAbsolutePath());
	}

	/** A local file's stream, name and length; for a folder no stream is opened. */
	public static InputStreamInfo getInputStreamInfoForString(String path) throws IOException
	{
		File file = fileForFMPath(path);
		InputStream stream = file.isDirectory() ? null : new FileInputStream(file);
		return new InputStreamInfo(file, file.getName(), stream, file.length());
	}

	/** A container's bytes and file name. */
	public static InputStreamInfo getInputStreamInfo(FMData container, Object context) throws IOException
	{
		if (!(container instanceof FMBinary))
			throw new IOException("Unsupported container data");
		FMBinary binary = (FMBinary) container;
		return new InputStreamInfo(null, binary.getFileName(), new ByteArrayInputStream(binary.getBytes()), binary.getBytes().length);
	}

	public static String convertLineBreaksToFileMaker(String s)
	{
		return s.replace("\r\n", "\r").replace('\n', '\r');
	}

	public static boolean isMac()
	{
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}
}
