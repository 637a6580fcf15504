/*
 * Stand-in for the plug-in kit, which can't be had here: a container value.
 */
package com.nortetix.fmkit.types;

public abstract class FMData extends FMType
{
	public abstract boolean isEmpty();
}
