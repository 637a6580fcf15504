/*
 * Runs the shared remote tests over SFTP against an embedded Apache MINA SSHD server rooted at
 * home, and adds tests of host-key pinning and remote commands. connect() starts a fresh server,
 * fetches the key it presents with FTPeek_GetPublicKey, and passes that key to FTPeek_ConnectSFTP,
 * so the login only goes through to that server. stopServer() stops it immediately.
 */
package com.nortetix.ftpeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortetix.fmkit.types.FMType;

import java.io.File;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Test;

/** The remote functions, host keys and commands over SFTP, against Apache MINA SSHD on 127.0.0.1. */
public class SftpTest extends RemoteFunctionsTest
{
	private SshServer server;

	/** A server on 127.0.0.1 and a free port, with its own host key, user "user", password "secret". */
	private static SshServer startServer(File home) throws Exception
	{
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 lets the system choose a free port; address() reads the real one back after
		// start.
		server.setPort(0);
		// Without a key file, each server generates its own key, so two servers present different
		// keys.
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Makes home the SFTP root, so "/" on the server is the test's home folder.
		server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		// Runs exec requests as local processes, which executesACommandOnTheServer needs.
		server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
		server.start();
		return server;
	}

	private String address()
	{
		return "127.0.0.1:" + server.getPort();
	}

	protected FMType connect() throws Exception
	{
		server = startServer(home);
		String key = call("FTPeek_GetPublicKey", address());
		return PluginTest.call(plugin, "FTPeek_ConnectSFTP", address(), key, "user", "secret");
	}

	protected void stopServer() throws Exception
	{
		server.stop(true);
	}

	@Test
	public void refusesAServerThatPresentsAnotherKey() throws Exception
	{
		// Same folder, but a different generated host key.
		SshServer other = startServer(home);
		try
		{
			String otherKey = call("FTPeek_GetPublicKey", "127.0.0.1:" + other.getPort());
			// The key text is "type base64", so it holds a space.
			assertTrue(otherKey.contains(" "));
			// Pinned to the other server's key, the main server is refused and nothing stays
			// connected.
			assertEquals("ERROR", call("FTPeek_ConnectSFTP", address(), otherKey, "user", "secret"));
			assertEquals("0", call("FTPeek_IsConnected"));
		}
		finally
		{
			other.stop(true);
		}
		assertEquals("ERROR", call("FTPeek_ConnectSFTP", address(), "ERROR", "user", "secret"));
		assertTrue(call("FTPeek_LastError").startsWith("Public key: ERROR is not a valid key"));
		// The key is right but the password is wrong; the message is the SSH library's, naming the
		// methods it tried.
		assertEquals("ERROR", call("FTPeek_ConnectSFTP", address(), call("FTPeek_GetPublicKey", address()), "user", "wrong"));
		assertEquals("Auth fail for methods 'password,keyboard-interactive,publickey'", call("FTPeek_LastError"));
	}

	@Test
	public void executesACommandOnTheServer()
	{
		// Command output comes back as is, "\n" included, with no line-break conversion.
		assertEquals("hello\n", call("FTPeek_ExecuteCommand", "echo hello"));
	}
}
