package com.nortetix.ftpeek;

import java.io.File;

/**
 * What a file chooser opens at, what it lets the user pick and how it is titled.
 */
public class FileChooserOptions
{
	private final File initialDirectory;
	/**
	 * Passed to JFileChooser as its selection mode; only FILES_ONLY lets chooseFile use the native
	 * dialog.
	 */
	private final int fileType;
	private final String title;
	/**
	 * Not set by the constructor, so false until setUseNative is called.
	 */
	private boolean useNative;

	/**
	 * @param fileType JFileChooser's FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES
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
