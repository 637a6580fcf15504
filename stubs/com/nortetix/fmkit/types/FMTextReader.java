/*
 * Stand-in for the plug-in kit, which can't be had here: the text of a field, read as a Reader.
 */
package com.nortetix.fmkit.types;

import java.io.StringReader;

public class FMTextReader extends StringReader
{
	private final int length;

	public FMTextReader(String text)
	{
		super(text);
		length = text.length();
	}

	/** The number of characters in the text. */
	public long getLength()
	{
		return length;
	}
}
