/*
 * Stand-in for the plug-in kit, which can't be had here: a text value.
 */
package com.nortetix.fmkit.types;

public class FMText extends FMType
{
	private final String text;

	public FMText(String text)
	{
		this.text = text;
	}

	public String toString()
	{
		return text;
	}
}
