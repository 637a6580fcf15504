/*
 * Stand-in for the plug-in kit, which can't be had here. It registers a plug-in's functions,
 * converts the host's values for each call, checks the licence before every function but
 * Version, Register, LicenseInfo and LastError, and turns any failure into the text ERROR.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMTextReader;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class RegisterablePlugin
{
	private static final Logger log = Logger.getLogger(RegisterablePlugin.class.getName());

	/** Functions that run without a licence check, by the part of the name after '_'. */
	private static final List<String> UNCHECKED = Arrays.asList("Version", "Register", "LicenseInfo", "LastError");

	private final Map<String, StaticFunction> functions = new TreeMap<String, StaticFunction>();

	private Registration registration;

	private String lastError = "";

	public abstract QuadChar getShortId();

	protected abstract short getProductCode();

	public abstract String getName();

	public abstract String getHelpText();

	public abstract VersionInfo getVersion();

	/** Called for each function found; it is registered when this returns true. */
	public boolean customizeFunction(StaticFunction function)
	{
		return true;
	}

	/**
	 * Registers every public method that returns an FMType as a function under its name, as the
	 * host does when it loads the plug-in; the demo period starts here.
	 */
	public synchronized Collection<StaticFunction> getFunctions()
	{
		if (registration == null)
		{
			VersionInfo version = getVersion();
			registration = new Registration(version.getMajorVersion(), getProductCode(), version.getReleaseDate());
			for (Method method : getClass().getMethods())
			{
				if (!FMType.class.isAssignableFrom(method.getReturnType()) || method.getDeclaringClass() == RegisterablePlugin.class)
					continue;
				StaticFunction function = new StaticFunction(method, prototypeFor(method));
				if (customizeFunction(function))
					functions.put(method.getName(), function);
			}
		}
		return functions.values();
	}

	private String prototypeFor(Method method)
	{
		FMFunction annotation = method.getAnnotation(FMFunction.class);
		if (annotation != null)
			return annotation.prototype();
		try
		{
			return (String) getClass().getMethod(method.getName() + "Prototype").invoke(this);
		}
		catch (NoSuchMethodException e)
		{
			return "";
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Calls a function with the host's values, as the host does. Returns ERROR when the function
	 * or the licence check fails; defaultLastError() then gives the message.
	 */
	public FMType callFunction(String name, FMType... values)
	{
		getFunctions();
		try
		{
			StaticFunction function = functions.get(name);
			if (function == null)
				throw new IllegalArgumentException("No such function: " + name);
			if (!UNCHECKED.contains(name.substring(name.indexOf('_') + 1)))
				registration.checkLicense();
			Object result = function.getMethod().invoke(this, convert(function.getParameterTypes(), values));
			return result == null ? new FMText("") : (FMType) result;
		}
		catch (InvocationTargetException e)
		{
			return error(e.getCause());
		}
		catch (Exception e)
		{
			return error(e);
		}
	}

	private FMType error(Throwable e)
	{
		log.log(Level.FINE, "Function failed", e);
		lastError = e.getMessage() != null ? e.getMessage() : e.toString();
		return new FMText("ERROR");
	}

	private static Object[] convert(Class<?>[] types, FMType[] values)
	{
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++)
		{
			if (types[i] == String[].class && i == types.length - 1)
			{
				// the "{ ; flag1 ; flag2 ; ... }" rest
				String[] rest = new String[Math.max(0, values.length - i)];
				for (int j = 0; j < rest.length; j++)
					rest[j] = (String) convert(String.class, values[i + j]);
				args[i] = rest;
			}
			else
				args[i] = convert(types[i], i < values.length ? values[i] : null);
		}
		return args;
	}

	private static Object convert(Class<?> type, FMType value)
	{
		if (type == FMData.class)
			return value instanceof FMData ? value : null;
		String text = value == null || value instanceof FMData || value.toString().length() == 0 ? null : value.toString();
		if (type == int.class)
			return text == null ? 0 : (int) Double.parseDouble(text.trim());
		if (type == boolean.class)
			return PluginUtils.booleanForString(text);
		if (type == FMTextReader.class)
			return text == null ? null : new FMTextReader(text);
		return text;
	}

	protected FMType defaultVersion()
	{
		return new FMText(getVersion().getVersionString());
	}

	/** Sets and checks a key; a refused key leaves the registration as it was. */
	protected FMType defaultRegister(String licenseKey, String registeredTo) throws InvalidLicenseException
	{
		String oldKey = registration.getLicenseKey();
		String oldName = registration.getCompanyName();
		registration.setLicenseKey(licenseKey);
		registration.setCompanyName(registeredTo);
		boolean accepted = false;
		try
		{
			registration.checkLicense();
			accepted = true;
		}
		finally
		{
			if (!accepted)
			{
				registration.setLicenseKey(oldKey);
				registration.setCompanyName(oldName);
			}
		}
		return successValue();
	}

	protected FMType defaultLicenseInfo()
	{
		return new FMText(registration.getLicenseInfo());
	}

	protected FMType defaultLastError()
	{
		return new FMText(lastError);
	}

	protected FMType successValue()
	{
		return new FMNumber(1);
	}

	/** The host's environment for the current call; the host stand-in has none. */
	protected Object getContext()
	{
		return null;
	}
}
