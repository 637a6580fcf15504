/*
 * Stand-in for the plug-in kit, which can't be had here: a plug-in's major version, version text
 * and release date (M/d/yyyy).
 */
package com.nortetix.fmkit;

public class VersionInfo
{
	private final byte majorVersion;
	private final String versionString;
	private final String releaseDate;

	public VersionInfo(byte majorVersion, String versionString, String releaseDate)
	{
		this.majorVersion = majorVersion;
		this.versionString = versionString;
		this.releaseDate = releaseDate;
	}

	public byte getMajorVersion()
	{
		return majorVersion;
	}

	public String getVersionString()
	{
		return versionString;
	}

	public String getReleaseDate()
	{
		return releaseDate;
	}
}
