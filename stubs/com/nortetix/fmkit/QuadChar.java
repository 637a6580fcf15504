/*
 * Stand-in for the plug-in kit, which can't be had here: the four-character id of a plug-in.
 */
package com.nortetix.fmkit;

public class QuadChar
{
	private final String id;

	public QuadChar(String id)
	{
		if (id.length() != 4)
			throw new IllegalArgumentException("A plug-in id has four characters: " + id);
		this.id = id;
	}

	public String toString()
	{
		return id;
	}
}
