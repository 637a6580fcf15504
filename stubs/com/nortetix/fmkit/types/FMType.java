/*
 * Stand-in for the plug-in kit, which can't be had here: a value passed between the host and
 * the plug-in. toString() is the value as the host shows it.
 */
package com.nortetix.fmkit.types;

public abstract class FMType
{
}
