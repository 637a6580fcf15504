/*
 * Stand-in for the plug-in kit, which can't be had here: one registered plug-in function, the
 * public method behind it, its prototype and whether it may show a window.
 */
package com.nortetix.fmkit;

import java.lang.reflect.Method;

public class StaticFunction
{
	private final Method method;
	private final String prototype;
	private boolean guiFunction;

	StaticFunction(Method method, String prototype)
	{
		this.method = method;
		this.prototype = prototype;
	}

	public String getName()
	{
		return method.getName();
	}

	public String getPrototype()
	{
		return prototype;
	}

	public Class<?>[] getParameterTypes()
	{
		return method.getParameterTypes();
	}

	Method getMethod()
	{
		return method;
	}

	public boolean isGuiFunction()
	{
		return guiFunction;
	}

	public void setGuiFunction(boolean guiFunction)
	{
		this.guiFunction = guiFunction;
	}
}
