/*
 * Stand-in for the plug-in kit, which can't be had here: a number value.
 */
package com.nortetix.fmkit.types;

public class FMNumber extends FMType
{
	private final long value;

	public FMNumber(long value)
	{
		this.value = value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
