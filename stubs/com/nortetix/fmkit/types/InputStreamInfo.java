/*
 * Stand-in for the plug-in kit, which can't be had here: a stream to upload with its file, name
 * and length.
 */
package com.nortetix.fmkit.types;

import java.io.File;
import java.io.InputStream;

public class InputStreamInfo
{
	private final File file;
	private final String name;
	private final InputStream stream;
	private final long length;

	public InputStreamInfo(File file, String name, InputStream stream, long length)
	{
		this.file = file;
		this.name = name;
		this.stream = stream;
		this.length = length;
	}

	public File getFile()
	{
		return file;
	}

	public String getName()
	{
		return name;
	}

	public InputStream getStream()
	{
		return stream;
	}

	public long getLength()
	{
		return length;
	}
}
