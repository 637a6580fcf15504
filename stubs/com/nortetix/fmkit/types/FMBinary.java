/*
 * Stand-in for the plug-in kit, which can't be had here: a container holding a file's bytes and
 * its name.
 */
package com.nortetix.fmkit.types;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FMBinary extends FMData
{
	private final byte[] bytes;
	private String fileName;

	public FMBinary(byte[] bytes, String fileName)
	{
		this.bytes = bytes;
		this.fileName = fileName;
	}

	/** Reads the file's bytes now, so the file may be deleted as soon as this returns. */
	public static FMBinary fmBinaryForFile(File file) throws IOException
	{
		return new FMBinary(Files.readAllBytes(file.toPath()), file.getName());
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public boolean isEmpty()
	{
		return bytes.length == 0;
	}

	public String toString()
	{
		return fileName + " (" + bytes.length + " bytes)";
	}
}
