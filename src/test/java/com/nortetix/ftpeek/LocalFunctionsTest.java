/*
 * Exercises the plugin's local-disk functions (choosing, deleting and listing) on a temporary
 * folder rebuilt before each test. The listings expected here follow FTPUtils' order: entries
 * sorted by name, folders ending in the separator, and in recursive scans each folder followed by
 * its own entries.
 */
package com.nortetix.ftpeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The local file functions on a temporary folder holding a.txt, b.txt and sub/c.txt. */
public class LocalFunctionsTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final FTPeekPlugin plugin = new FTPeekPlugin();

	private File folder;

	private String call(String name, Object... args)
	{
		return PluginTest.call(plugin, name, args).toString();
	}

	@Before
	public void makeFolder() throws Exception
	{
		folder = temp.newFolder("local");
		// sub is made before the files because createNewFile can't create sub/c.txt without its
		// parent.
		new File(folder, "sub").mkdir();
		for (String name : new String[] { "a.txt", "b.txt", "sub/c.txt" })
			new File(folder, name).createNewFile();
	}

	@Test
	public void chooseFileRefusesAnUnknownFileType()
	{
		assertEquals("ERROR", call("FTPeek_ChooseFile", folder.getPath(), "pictures", "Pick one"));
		assertEquals("fileType must be one of \"files\", \"directories\", or \"files + directories\"", call("FTPeek_LastError"));
	}

	@Test
	public void deletesAFileOrAnEmptyFolderButNotAFullOne()
	{
		// The "filemac:" prefix must be accepted in front of a plain path.
		assertEquals("1", call("FTPeek_DeleteLocal", "filemac:" + new File(folder, "a.txt").getPath()));
		assertFalse(new File(folder, "a.txt").exists());

		// A folder that still holds c.txt is refused; once c.txt is gone, the same call succeeds.
		assertEquals("ERROR", call("FTPeek_DeleteLocal", new File(folder, "sub").getPath()));
		assertEquals("cannot remove non-empty directory", call("FTPeek_LastError"));
		assertEquals("1", call("FTPeek_DeleteLocal", new File(folder, "sub/c.txt").getPath()));
		assertEquals("1", call("FTPeek_DeleteLocal", new File(folder, "sub").getPath()));
		assertFalse(new File(folder, "sub").exists());
	}

	@Test
	public void listsAFolderWithFoldersEndingInTheSeparator()
	{
		assertEquals("a.txt\rb.txt\rsub" + File.separator, call("FTPeek_ScanLocalDirectory", folder.getPath(), "0"));
	}

	@Test
	public void scansAFolderExpandingSubFoldersOnlyWhenAsked()
	{
		String sub = "sub" + File.separator;
		// An empty recursive flag counts as off and "1" as on; the recursive result lists sub/ and
		// then sub/c.txt.
		assertEquals("a.txt\rb.txt\r" + sub, call("FTPeek_ScanLocalDir", folder.getPath(), ""));
		assertEquals("a.txt\rb.txt\r" + sub + "\r" + sub + "c.txt", call("FTPeek_ScanLocalDir", folder.getPath(), "1"));
		assertEquals("ERROR", call("FTPeek_ScanLocalDir", new File(folder, "missing").getPath(), "true"));
		// Matches the message FTPUtils.scanDirectoryFiles throws when listFiles returns null.
		assertTrue(call("FTPeek_LastError").startsWith("Not a readable folder"));
	}
}
