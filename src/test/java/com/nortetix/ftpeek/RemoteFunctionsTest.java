/*
 * Abstract JUnit base that runs the plug-in's remote file functions against a live server whose
 * root is a temporary home folder. Before each test it fills home with a.txt, b.txt and sub/c.txt,
 * then calls the subclass's connect(), which must start the server and return the plug-in's "1".
 * Each test calls plug-in functions by name through call() and checks the effect on home's files
 * directly on disk, with "1" read as success and "ERROR" as failure. After each test the plug-in
 * disconnects first and the server stops second.
 */
package com.nortetix.ftpeek;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The functions shared by every kind of connection, run against a server on 127.0.0.1 that
 * serves the folder home; each subclass connects over its own kind.
 */
public abstract class RemoteFunctionsTest
{
	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards, so home and any local
	 * folder never carry files from one test into the next.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Set before connect() is called, so a subclass can root its server here; the server's "/" is
	 * this folder.
	 */
	protected File home;

	protected final FTPeekPlugin plugin = new FTPeekPlugin();

	/** Starts the server over home and connects to it through the plug-in. */
	protected abstract FMType connect() throws Exception;

	/**
	 * Runs after the plug-in has disconnected.
	 */
	protected abstract void stopServer() throws Exception;

	@Before
	public void connectToServer() throws Exception
	{
		// home must exist and hold the fixture files before connect() starts a server over it.
		home = temp.newFolder("home");
		write("a.txt", "alpha");
		write("b.txt", "bravo");
		write("sub/c.txt", "charlie");
		assertEquals("1", connect().toString());
	}

	@After
	public void disconnect() throws Exception
	{
		// The result is not checked, so teardown goes on even when a test has already
		// disconnected.
		call("FTPeek_Disconnect");
		stopServer();
	}

	protected String call(String name, Object... args)
	{
		// Turns any returned value into its text, so a number compares as "1" and a failure as
		// "ERROR".
		return PluginTest.call(plugin, name, args).toString();
	}

	protected File write(String path, String text) throws IOException
	{
		File file = new File(home, path);
		// Creates missing parent folders, so nested paths such as "sub/deeper/d.txt" can be
		// written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(UTF_8));
		return file;
	}

	protected String read(String path) throws IOException
	{
		return new String(Files.readAllBytes(new File(home, path).toPath()), UTF_8);
	}

	@Test
	public void listsTheCurrentOrAGivenFolder()
	{
		// The listing's order is not asserted, so names are compared as a set; "sub" shows that
		// folders are listed too.
		assertEquals(new HashSet<String>(Arrays.asList("a.txt", "b.txt", "sub")), lines(call("FTPeek_GetFileList")));
		assertEquals("c.txt", call("FTPeek_GetFileList", "sub"));
	}

	static Set<String> lines(String text)
	{
		// The plug-in separates names with carriage returns, the host's line break.
		return new HashSet<String>(Arrays.asList(text.split("\r")));
	}

	@Test
	public void downloadsToDiskUnderItsOwnOrANewName() throws Exception
	{
		File local = temp.newFolder("local");
		// When only a local folder is given, the file keeps its remote name, c.txt; a third
		// argument renames it.
		assertEquals("1", call("FTPeek_DownloadFile", "sub/c.txt", local.getPath()));
		assertEquals("1", call("FTPeek_DownloadFile", "a.txt", local.getPath(), "renamed.txt"));
		assertEquals("charlie", new String(Files.readAllBytes(new File(local, "c.txt").toPath()), UTF_8));
		assertEquals("alpha", new String(Files.readAllBytes(new File(local, "renamed.txt").toPath()), UTF_8));
	}

	@Test
	public void downloadsToAFieldInTheGivenEncoding() throws Exception
	{
		write("u.txt", "grüße\nzwei");
		// The file's "\n" comes back as "\r", and ü and ß only survive when the bytes are decoded
		// as UTF-8.
		assertEquals("grüße\rzwei", call("FTPeek_DownloadFileToField", "u.txt", "UTF-8"));
	}

	@Test
	public void downloadsToAContainer()
	{
		// A container is not text, so the raw value is taken and cast; its file name is the last
		// part of the remote path.
		FMBinary container = (FMBinary) PluginTest.call(plugin, "FTPeek_DownloadFileToContainer", "sub/c.txt");
		assertEquals("c.txt", container.getFileName());
		assertArrayEquals("charlie".getBytes(UTF_8), container.getBytes());
	}

	@Test
	public void uploadsFromDiskToAPathOrIntoAFolder() throws Exception
	{
		File local = temp.newFile("up.txt");
		Files.write(local.toPath(), "upload".getBytes(UTF_8));
		assertEquals("1", call("FTPeek_UploadFile", "new.txt", local.getPath()));
		// A target ending in "/" is a folder, and the upload keeps the local name up.txt.
		assertEquals("1", call("FTPeek_UploadFile", "sub/", local.getPath()));
		assertEquals("upload", read("new.txt"));
		assertEquals("upload", read("sub/up.txt"));
	}

	@Test
	public void uploadsFromAFieldInTheGivenEncodingOrAsUntitledIntoTheCurrentFolder() throws Exception
	{
		assertEquals("1", call("FTPeek_UploadFileFromField", "f.txt", "héllo", "ISO-8859-1"));
		// Raw bytes are compared because read() decodes as UTF-8, while é here is the single
		// ISO-8859-1 byte.
		assertArrayEquals("héllo".getBytes(ISO_8859_1), Files.readAllBytes(new File(home, "f.txt").toPath()));

		assertEquals("1", call("FTPeek_ChangeDir", "sub"));
		// With no name, the file becomes Untitled.txt in the current folder, which is sub after
		// the ChangeDir.
		assertEquals("1", call("FTPeek_UploadFileFromField", null, "note"));
		assertEquals("note", read("sub/Untitled.txt"));
	}

	@Test
	public void uploadsFromAContainerUnderItsNameOrAGivenPath() throws Exception
	{
		// Bytes 0 and 255 show that the transfer passes binary data through unchanged.
		FMBinary container = new FMBinary(new byte[] { 0, 1, 2, (byte) 255 }, "pic.bin");
		// A null path keeps the container's own name and lands in the current folder, the root.
		assertEquals("1", call("FTPeek_UploadFileFromContainer", null, container));
		assertEquals("1", call("FTPeek_UploadFileFromContainer", "sub/", container));
		assertEquals("1", call("FTPeek_UploadFileFromContainer", "other.bin", container));
		for (String path : new String[] { "pic.bin", "sub/pic.bin", "other.bin" })
			assertArrayEquals(container.getBytes(), Files.readAllBytes(new File(home, path).toPath()));
	}

	@Test
	public void renamesFilesAndFolders()
	{
		assertEquals("1", call("FTPeek_Rename", "a.txt", "z.txt"));
		assertEquals("1", call("FTPeek_Rename", "sub", "folder"));
		assertEquals(new HashSet<String>(Arrays.asList("z.txt", "b.txt", "folder")), lines(call("FTPeek_GetFileList")));
	}

	@Test
	public void navigatesAndReportsTheRemoteFolder()
	{
		assertEquals("/", call("FTPeek_GetCurrentDir"));
		assertEquals("1", call("FTPeek_ChangeDir", "sub"));
		assertEquals("/sub", call("FTPeek_GetCurrentDir"));
		assertEquals("1", call("FTPeek_ChangeDirUp"));
		assertEquals("/", call("FTPeek_GetCurrentDir"));
		assertEquals("1", call("FTPeek_ChangeDir", "sub"));
		assertEquals("1", call("FTPeek_ChangeDirRoot"));
		assertEquals("/", call("FTPeek_GetCurrentDir"));
		// A folder that does not exist gives ERROR, not an exception.
		assertEquals("ERROR", call("FTPeek_ChangeDir", "missing"));
	}

	@Test
	public void makesFoldersAndDeletesEmptyOnesOrFullOnesWhenRecursive() throws Exception
	{
		// A second level of nesting makes the recursive delete descend more than once.
		write("sub/deeper/d.txt", "delta");
		assertEquals("1", call("FTPeek_MakeDir", "made"));
		assertTrue(new File(home, "made").isDirectory());
		assertEquals("1", call("FTPeek_DeleteDir", "made"));
		assertFalse(new File(home, "made").exists());

		// A folder that still has files is refused, and its contents are left in place.
		assertEquals("ERROR", call("FTPeek_DeleteDir", "sub"));
		assertTrue(new File(home, "sub/c.txt").exists());
		assertEquals("1", call("FTPeek_DeleteDir", "sub", "recursive=true"));
		assertFalse(new File(home, "sub").exists());
	}

	@Test
	public void deletesOneFileOrEveryFileMatchingWildcards() throws Exception
	{
		write("x1.log", "1");
		write("x2.log", "2");
		write("x10.log", "10");
		new File(home, "x3.log").mkdir();
		assertEquals("1", call("FTPeek_DeleteFile", "a.txt"));
		// "?" matches exactly one character, so x1.log and x2.log go, x10.log stays, and x3.log
		// stays because it is a folder.
		assertEquals("1", call("FTPeek_DeleteFile", "x?.log", "wildcards=true"));
		assertEquals("1", call("FTPeek_DeleteFile", "sub/*", "wildcards=true"));
		assertEquals(new HashSet<String>(Arrays.asList("b.txt", "x10.log", "x3.log", "sub")), lines(call("FTPeek_GetFileList")));
		assertEquals(0, new File(home, "sub").list().length);
	}

	@Test
	public void givesFileSizeAndModificationDate() throws Exception
	{
		// A time in whole seconds, so a server that keeps only seconds loses nothing.
		long modified = 1700000000000L;
		new File(home, "a.txt").setLastModified(modified);
		assertEquals("5", call("FTPeek_GetFileInfo", "a.txt", "size"));
		// The expected text uses the JVM's default time zone with this pattern; the plug-in's
		// answer must match it.
		assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(modified), call("FTPeek_GetFileInfo", "a.txt", "moddate"));
		// An attribute other than size or moddate gives ERROR.
		assertEquals("ERROR", call("FTPeek_GetFileInfo", "a.txt", "owner"));
	}

	@Test
	public void isConnectedUntilDisconnect()
	{
		assertEquals("1", call("FTPeek_IsConnected"));
		assertEquals("1", call("FTPeek_Disconnect"));
		assertEquals("0", call("FTPeek_IsConnected"));
	}
}
