/*
 * Drives FTPeekPlugin through callFunction, as the host does, to check its function table, demo
 * licensing and error reporting. The static call helper is shared with the other test classes; the
 * instance call turns each result into text for comparison. The expiry test reaches into private
 * registration state by reflection, so it depends on those field names.
 */
package com.nortetix.ftpeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortetix.fmkit.StaticFunction;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.Registration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Loading and registering, the licence and the last error; FTPeekPlugin called as the host calls it. */
public class PluginTest
{
	private final FTPeekPlugin plugin = new FTPeekPlugin();

	/** Calls a function as the host does: text for each String, null for an omitted value. */
	static FMType call(FTPeekPlugin plugin, String name, Object... args)
	{
		FMType[] values = new FMType[args.length];
		for (int i = 0; i < args.length; i++)
			values[i] = args[i] instanceof String ? new FMText((String) args[i]) : (FMType) args[i];
		return plugin.callFunction(name, values);
	}

	private String call(String name, Object... args)
	{
		return call(plugin, name, args).toString();
	}

	@Test
	public void registersEveryPublicFunctionWithItsPrototype()
	{
		Map<String, StaticFunction> functions = new HashMap<String, StaticFunction>();
		for (StaticFunction function : plugin.getFunctions())
			functions.put(function.getName(), function);

		// Counts the declared methods named FTPeek_ that don't end in Prototype, so adding such a
		// method without registering it breaks the count; an overloaded name would be counted
		// twice.
		int expected = 0;
		for (Method method : FTPeekPlugin.class.getDeclaredMethods())
			if (method.getName().startsWith("FTPeek_") && !method.getName().endsWith("Prototype"))
				expected++;
		assertEquals(expected, functions.size());
		assertEquals("host ; username ; password { ; flag1 ; flag2 ; ... }", functions.get("FTPeek_ConnectFTP").getPrototype());
		assertEquals("licenseKey ; registeredTo", functions.get("FTPeek_Register").getPrototype());
		// UploadFile and ChooseFile must be flagged as GUI functions, and GetFileList must not.
		assertTrue(functions.get("FTPeek_UploadFile").isGuiFunction());
		assertTrue(functions.get("FTPeek_ChooseFile").isGuiFunction());
		assertEquals(false, functions.get("FTPeek_GetFileList").isGuiFunction());
		assertEquals("1.61", call("FTPeek_Version"));
	}

	@Test
	public void demoRunsWithoutKeyAndMadeUpKeysAreRefused()
	{
		assertTrue(call("FTPeek_LicenseInfo").contains("Demo version"));

		// Both argument orders of a made-up key are refused, each with its own message.
		assertEquals("ERROR", call("FTPeek_Register", "D0123456789ABCDEFGH", "Someone"));
		assertEquals("Invalid license string.", call("FTPeek_LastError"));
		assertEquals("ERROR", call("FTPeek_Register", "Someone", "D0123456789ABCDEFGH"));
		assertTrue(call("FTPeek_LastError").startsWith("This license type is not supported."));

		// the refused keys left the demo running
		assertEquals("1", call("FTPeek_SetShowProgress", "0"));
		assertTrue(call("FTPeek_LicenseInfo").contains("Demo version"));
	}

	@Test
	public void afterTheDemoExpiresOnlyTheLicenceFunctionsRun() throws Exception
	{
		assertEquals("1", call("FTPeek_SetShowProgress", "0"));

		// two hours pass: the registration's deadline is moved into the past
		Field registrationField = plugin.getClass().getSuperclass().getDeclaredField("registration");
		registrationField.setAccessible(true);
		Field expiration = Registration.class.getDeclaredField("expirationDate");
		expiration.setAccessible(true);
		// Now minus 1 ms puts the deadline just in the past without waiting.
		expiration.setLong(registrationField.get(plugin), System.currentTimeMillis() - 1);

		// After expiry, ordinary functions fail with the expiry message, while Version and
		// LicenseInfo still answer.
		assertEquals("ERROR", call("FTPeek_SetShowProgress", "0"));
		assertTrue(call("FTPeek_LastError").startsWith("DEMO mode expired!"));
		assertEquals("ERROR", call("FTPeek_ScanLocalDir", "."));
		assertEquals("1.61", call("FTPeek_Version"));
		assertTrue(call("FTPeek_LicenseInfo").startsWith("DEMO mode expired!"));
	}

	@Test
	public void lastErrorGivesTheMessageOfTheLastFailedCall()
	{
		// Empty before any call has failed.
		assertEquals("", call("FTPeek_LastError"));
		assertEquals("ERROR", call("FTPeek_SetTransferType", "EBCDIC"));
		assertEquals("Transfer type must be \"ASCII\", \"BINARY\", or \"DEFAULT\".", call("FTPeek_LastError"));
		assertEquals("ERROR", call("FTPeek_GetFileList"));
		assertEquals("You must connect to the FTP server before calling this function.", call("FTPeek_LastError"));
		// The type name is matched ignoring case, and this successful call leaves the previous
		// error in place rather than clearing it.
		assertEquals("1", call("FTPeek_SetTransferType", "binary"));
		assertEquals("You must connect to the FTP server before calling this function.", call("FTPeek_LastError"));
	}
}
