/*
 * Runs the plugin's remote functions against a real Apache FtpServer on the loopback address. It
 * checks connection flags, error messages, raw commands, ASCII versus BINARY uploads, and progress
 * without a display. startServer and address are shared with FtpsTest: startServer binds an
 * OS-chosen port and adds one user with write permission over the given folder, with optional TLS,
 * and address reads the bound port back. connect starts a server on home and connects the plugin
 * to it, and stopServer stops that same server.
 */
package com.nortetix.ftpeek;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortetix.fmkit.types.FMType;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;

/**
 * The remote functions, raw commands, transfer types and progress over plain FTP, against Apache
 * FtpServer on 127.0.0.1.
 */
public class FtpTest extends RemoteFunctionsTest
{
	/**
	 * The server started by the most recent connect; the tests below reach it through
	 * address(server).
	 */
	private FtpServer server;

	/** A server on 127.0.0.1 and a free port, with the user "user", password "secret", over home. */
	static FtpServer startServer(File home, SslConfiguration ssl, boolean implicitSsl) throws Exception
	{
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the OS pick a free port; address reads the real one back after start.
		listener.setPort(0);
		// A null SslConfiguration gives a plain FTP listener; FtpsTest passes one to get TLS.
		listener.setSslConfiguration(ssl);
		listener.setImplicitSsl(implicitSsl);

		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// WritePermission allows uploads, renames and deletes; without it the upload tests would
		// be refused.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user);

		FtpServerFactory factory = new FtpServerFactory();
		// Registered as "default", the name address looks the listener up by, so the two must
		// match.
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	static String address(FtpServer server)
	{
		// The cast to DefaultFtpServer exposes the listener and the port it actually bound.
		return "127.0.0.1:" + ((DefaultFtpServer) server).getListener("default").getPort();
	}

	protected FMType connect() throws Exception
	{
		server = startServer(home, null, false);
		return PluginTest.call(plugin, "FTPeek_ConnectFTP", address(server), "user", "secret");
	}

	protected void stopServer()
	{
		server.stop();
	}

	@Test
	public void connectsInActiveModeWithAnEncoding() throws Exception
	{
		// Reconnects to the running server with both flags, and checks that a non-ASCII upload
		// reads back unchanged.
		assertEquals("1", call("FTPeek_ConnectFTP", address(server), "user", "secret", "activemode=1", "encoding=UTF-8"));
		assertEquals("1", call("FTPeek_UploadFileFromField", "active.txt", "über"));
		assertEquals("über", read("active.txt"));
		assertEquals(3, lines(call("FTPeek_GetFileList")).size() - 1);
	}

	@Test
	public void connectFailuresGiveClearMessages()
	{
		// One failure per case: a URL scheme instead of a host, a non-numeric port, a negative
		// port, and a name under the reserved .invalid domain, which never resolves.
		String[][] cases = {
				{ "ftp://127.0.0.1", "FTP host should be the address of the server followed by an optional port number" },
				{ "127.0.0.1:abc", "Invalid port number: abc" },
				{ "127.0.0.1:-5", "Invalid port number: -5" },
				{ "no-such-host.invalid", "Could not resolve the hostname no-such-host.invalid." } };
		for (String[] c : cases)
		{
			assertEquals("ERROR", call("FTPeek_ConnectFTP", c[0], "user", "secret"));
			assertTrue(call("FTPeek_LastError"), call("FTPeek_LastError").startsWith(c[1]));
		}
		// The right host with a wrong password must fail at login, with its own message.
		assertEquals("ERROR", call("FTPeek_ConnectFTP", address(server), "user", "wrong"));
		assertEquals("Authentication failed.", call("FTPeek_LastError"));
	}

	@Test
	public void transferErrorsGiveClearMessages() throws Exception
	{
		// Bad charset names, a folder where a file is expected on either side, and a missing
		// remote file must each fail with a stated message.
		assertEquals("ERROR", call("FTPeek_DownloadFileToField", "a.txt", "no-such-charset"));
		assertEquals("Invalid encoding: no-such-charset", call("FTPeek_LastError"));
		assertEquals("ERROR", call("FTPeek_UploadFileFromField", "x.txt", "text", "no-such-charset"));
		assertEquals("Invalid encoding: no-such-charset", call("FTPeek_LastError"));
		assertEquals("ERROR", call("FTPeek_DownloadFile", "sub/", temp.getRoot().getPath()));
		assertEquals("remoteSourcePath is referencing a folder not a file.", call("FTPeek_LastError"));
		assertEquals("ERROR", call("FTPeek_UploadFile", "x", temp.newFolder("folder").getPath()));
		assertEquals("folder uploads not supported", call("FTPeek_LastError"));
		assertEquals("ERROR", call("FTPeek_DownloadFile", "missing.txt", temp.getRoot().getPath()));
		assertEquals("/missing.txt: No such file or directory.", call("FTPeek_LastError"));
	}

	@Test
	public void executesARawCommand()
	{
		assertTrue(call("FTPeek_ExecuteCommand", "NOOP").contains("Command NOOP okay"));
	}

	@Test
	public void asciiUploadsConvertLineEndsAndBinaryOnesDoNot() throws Exception
	{
		File local = temp.newFile("lines.txt");
		// Written with CRLF ends, so the two transfer types give different results on the server.
		Files.write(local.toPath(), "one\r\ntwo\r\n".getBytes(UTF_8));
		assertEquals("1", call("FTPeek_SetTransferType", "ASCII"));
		assertEquals("1", call("FTPeek_UploadFile", "ascii.txt", local.getPath()));
		assertEquals("1", call("FTPeek_SetTransferType", "BINARY"));
		assertEquals("1", call("FTPeek_UploadFile", "binary.txt", local.getPath()));
		// ASCII mode must leave no carriage return in the stored file, while BINARY keeps the
		// bytes exactly.
		assertFalse(read("ascii.txt").contains("\r"));
		assertEquals("one\r\ntwo\r\n", read("binary.txt"));
	}

	@Test
	public void transfersStillWorkWithTheProgressFlagOnWhenHeadless() throws Exception
	{
		// With no display, GenericFTPModel skips the window, so both directions must still move
		// the exact bytes with the flag on.
		assertEquals("1", call("FTPeek_SetShowProgress", "1"));
		assertEquals("1", call("FTPeek_UploadFileFromField", "p.txt", "progress"));
		assertArrayEquals("progress".getBytes(UTF_8), Files.readAllBytes(new File(home, "p.txt").toPath()));
		assertEquals("progress", call("FTPeek_DownloadFileToField", "p.txt"));
	}
}
