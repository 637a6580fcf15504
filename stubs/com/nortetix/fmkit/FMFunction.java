/*
 * Stand-in for the plug-in kit, which can't be had here: marks a plug-in method with the
 * prototype the host shows for it.
 */
package com.nortetix.fmkit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FMFunction
{
	String prototype();
}
