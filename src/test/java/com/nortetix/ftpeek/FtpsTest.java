/*
 * Checks FTPS connections against an Apache FtpServer started with a self-signed keystore from the
 * test resources. It covers explicit, explicit active-mode and implicit connections, plus the
 * refusal when certificates are validated. Each test starts its own server over a fresh temporary
 * folder, and stop disconnects the plugin and shuts that server down afterwards.
 */
package com.nortetix.ftpeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FTPS, explicit and implicit, against Apache FtpServer with a self-signed certificate. */
public class FtpsTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final FTPeekPlugin plugin = new FTPeekPlugin();

	private FtpServer server;

	private String call(String name, Object... args)
	{
		return PluginTest.call(plugin, name, args).toString();
	}

	private String start(boolean implicitSsl) throws Exception
	{
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(new File(getClass().getResource("/ftpserver.jks").toURI()));
		ssl.setKeystorePassword("password");
		// Reuses FtpTest's setup with TLS; implicitSsl decides whether TLS starts at once, and
		// each test passes the matching ImplicitFTPS flag.
		server = FtpTest.startServer(temp.getRoot(), ssl.createSslConfiguration(), implicitSsl);
		return FtpTest.address(server);
	}

	@After
	public void stop()
	{
		// Disconnect runs first so the plugin's session ends before the server goes away; it runs
		// even after a refused connect.
		call("FTPeek_Disconnect");
		server.stop();
	}

	/** Upload, list and download over the connection made. */
	private void roundTrip()
	{
		assertEquals("1", call("FTPeek_UploadFileFromField", "secret.txt", "over TLS"));
		// The folder is fresh for each test, so the listing holds exactly the uploaded file.
		assertEquals("secret.txt", call("FTPeek_GetFileList"));
		assertEquals("over TLS", call("FTPeek_DownloadFileToField", "secret.txt"));
	}

	@Test
	public void explicitFTPS() throws Exception
	{
		// ValidateServerCertificate=0 is needed because the keystore's certificate is self-signed,
		// as the last test shows.
		assertEquals("1", call("FTPeek_ConnectFTPS", start(false), "user", "secret", "ValidateServerCertificate=0"));
		roundTrip();
	}

	@Test
	public void explicitFTPSInActiveMode() throws Exception
	{
		assertEquals("1", call("FTPeek_ConnectFTPS", start(false), "user", "secret", "ValidateServerCertificate=0", "activemode=1"));
		roundTrip();
	}

	@Test
	public void implicitFTPS() throws Exception
	{
		assertEquals("1", call("FTPeek_ConnectFTPS", start(true), "user", "secret", "ValidateServerCertificate=0", "ImplicitFTPS=1"));
		roundTrip();
	}

	@Test
	public void refusesASelfSignedServerWhileValidating() throws Exception
	{
		assertEquals("ERROR", call("FTPeek_ConnectFTPS", start(false), "user", "secret"));
		assertTrue(call("FTPeek_LastError"), call("FTPeek_LastError").contains("PKIX path building failed"));
	}
}
