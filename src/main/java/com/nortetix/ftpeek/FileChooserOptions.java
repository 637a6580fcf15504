package com.nortetix.ftpeek;

import java.io.File;

/**
 * What a file chooser opens at, what it lets the user pick and how it is titled.
 */
public class FileChooserOptions
{
	private final File initialDirectory;
	private final int fileType;
	private final String title;
	private boolean useNative;

	/**
	 * @param fileType 0 files, 1 folders, 2 both
	 */
	public FileChooserOptions(File initialDirectory, int fileType, String title)
	{
		this.initialDirectory = initialDirectory;
		this.fileType = fileType;
		this.title = title;
	}

	public File getInitialDirectory()
	{
		return initialDirectory;
	}

	public int getFileType()
	{
		return fileType;
	}

	public String getTitle()
	{
		return title;
	}

	public boolean isUseNative()
	{
		return useNative;
	}

	public void setUseNative(boolean useNative)
	{
		this.useNative = useNative;
	}
}
