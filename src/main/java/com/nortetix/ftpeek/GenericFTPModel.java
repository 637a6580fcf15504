/*
 * Adapts one ProFTPClient to FTPInterface, mostly by one-to-one delegation, and adds host:port
 * parsing, wildcard and recursive deletion, and progress windows. The same client type serves
 * plain FTP, FTPS and SFTP. The FTPS and SSH setters cast it to SSLFTPClient or SSHFTPClient, so
 * they may only be called on a model built around that subclass. A transfer with progress runs on
 * the caller's thread, while its Swing dialog is shown, updated and disposed through
 * EventQueue.invokeLater. chooseFile is a separate static helper for picking local files or
 * folders.
 */
package com.nortetix.ftpeek;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.nortetix.swing.InputStreamRangeModel;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Pattern;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JProgressBar;

/**
 * FTPInterface over an FTP, FTPS or SFTP client; transfers can show a progress window.
 */
public class GenericFTPModel implements FTPInterface
{
	/**
	 * The only state the model keeps; host, port, mode, encoding and the session itself all live
	 * inside the client.
	 */
	private final ProFTPClient client;

	public GenericFTPModel(ProFTPClient client)
	{
		this.client = client;
	}

	/** True for active mode, false for passive. */
	public void setConnectMode(boolean active)
	{
		// PASV has the client open data connections to the server, while ACTIVE has the server
		// connect back to the client.
		client.setConnectMode(active ? FTPConnectMode.ACTIVE : FTPConnectMode.PASV);
	}

	/** The control connection's encoding. */
	public void setEncoding(String encoding) throws FTPException
	{
		client.setControlEncoding(encoding);
	}

	/**
	 * Precondition: client is an SSLFTPClient, else the cast throws ClassCastException; the same
	 * holds for setImplicitFTPS.
	 */
	public void setValidateServerCert(boolean validate)
	{
		((SSLFTPClient) client).setValidateServerCertificate(validate);
	}

	public void setImplicitFTPS(boolean implicit)
	{
		((SSLFTPClient) client).setImplicitFTPS(implicit);
	}

	/** The public key that the SSH server at host[:port] presents, as "type base64". */
	public String getHostKey(String host) throws IOException, FTPException
	{
		// getHostKey reads from the client's current remote host, so host and port are set first;
		// the cast needs an SSHFTPClient.
		setRemoteHost(host);
		return ((SSHFTPClient) client).getHostKey();
	}

	/** After this, connect accepts only an SSH server that presents publicKey. */
	public void setKnownHost(String host, String publicKey) throws IOException, FTPException
	{
		setRemoteHost(host);
		((SSHFTPClient) client).setKnownHostKey(publicKey);
	}

	/** Sets host and, after a colon, port; an unknown host throws UnknownHostException. */
	private void setRemoteHost(String host) throws IOException, FTPException
	{
		int colon = host.indexOf(':');
		client.setRemoteHost(colon == -1 ? host : host.substring(0, colon));
		if (colon != -1)
		{
			client.setRemotePort(Integer.parseInt(host.substring(colon + 1)));
		}
	}

	public void connect(String hostname, String username, String password) throws FTPException, IOException
	{
		// Host and port must be in place before connect opens the control connection; login then
		// authenticates on that connection.
		setRemoteHost(hostname);
		client.connect();
		client.login(username, password);
	}

	public String[] getFileList() throws FTPException, IOException
	{
		return client.dir();
	}

	public String[] getFileList(String dirName) throws FTPException, IOException
	{
		return client.dir(dirName);
	}

	public void downloadFile(OutputStream localFile, String remoteFilePath, FTPTransferType transferType, boolean showProgress)
			throws IOException, FTPException, ParseException
	{
		// The type is set on every transfer, with or without progress, so each one uses the type
		// passed rather than whatever a previous call left.
		client.setType(transferType);
		// Without a display a JDialog can't be created (Swing throws HeadlessException), so the
		// flag is ignored and the plain transfer runs.
		if (!showProgress || GraphicsEnvironment.isHeadless())
		{
			client.get(localFile, remoteFilePath);
			return;
		}

		// the bar counts in units of scale bytes, so that the range fits in an int
		final long size = client.size(remoteFilePath);
		// For a 5,000,000,000-byte file, scale is 5,000,000,000 / 2,147,483,647 + 1 = 3 and the
		// maximum is 1,666,666,666; any file up to Integer.MAX_VALUE bytes gets scale 1, one unit
		// per byte.
		final long scale = size / Integer.MAX_VALUE + 1;
		final DefaultBoundedRangeModel range = new DefaultBoundedRangeModel(0, 0, 0, (int) (size / scale));
		JDialog window = showProgressWindow("Downloading " + remoteFilePath, range);
		try
		{
			client.get(new FilterOutputStream(localFile)
			{
				// A long, since the byte count may pass the int range even though the bar value
				// does not.
				private long received;

				// Lowest bar value that triggers the next repaint; starting at 0 makes the first
				// write post an update.
				private int nextUpdate;

				public void write(int b) throws IOException
				{
					out.write(b);
					received(1);
				}

				// Overriding the array form sends each block to out in one call; the inherited
				// version would call write(int) once per byte.
				public void write(byte[] b, int off, int len) throws IOException
				{
					out.write(b, off, len);
					received(len);
				}

				private void received(int count)
				{
					received += count;
					final int value = (int) (received / scale);
					// the bar is redrawn every 100th of the file
					if (value >= nextUpdate)
					{
						// The step is a hundredth of the maximum: with 1,000,000 the next post
						// waits until value gains 10,000, while a maximum under 100 gives a step
						// of 0, so every write posts.
						nextUpdate = value + range.getMaximum() / 100;
						// value is a final local, so the lambda posts the count reached at this
						// moment even as received keeps growing.
						EventQueue.invokeLater(() -> range.setValue(value));
					}
				}
			}, remoteFilePath);
		}
		finally
		{
			// In finally, so the dialog is disposed even when the transfer throws; disposal is
			// queued on the event thread like the showing.
			closeProgressWindow(window);
		}
	}

	public void uploadFile(String remoteFile, InputStream localFile, long fileSize, FTPTransferType transferType, boolean showProgress)
			throws FTPException, IOException
	{
		client.setType(transferType);
		if (!showProgress || GraphicsEnvironment.isHeadless())
		{
			client.put(localFile, remoteFile);
			return;
		}

		// The model wraps localFile and is passed to put as the stream to read, so the bar follows
		// the bytes as the client consumes them.
		InputStreamRangeModel range = new InputStreamRangeModel(localFile, fileSize);
		JDialog window = showProgressWindow("Uploading " + remoteFile, range);
		try
		{
			client.put(range, remoteFile);
		}
		finally
		{
			closeProgressWindow(window);
		}
	}

	private static JDialog showProgressWindow(String title, BoundedRangeModel range)
	{
		// A null owner makes the dialog free-standing, and a JDialog built this way is not modal,
		// so the transfer is not blocked while it shows.
		final JDialog window = new JDialog((Frame) null, title);
		JProgressBar bar = new JProgressBar(range);
		bar.setStringPainted(true);
		window.add(bar);
		window.setSize(360, 70);
		window.setLocationRelativeTo(null);
		// Queued rather than shown directly, so this returns at once and the transfer starts while
		// the event thread paints.
		EventQueue.invokeLater(() -> window.setVisible(true));
		return window;
	}

	private static void closeProgressWindow(final JDialog window)
	{
		EventQueue.invokeLater(() -> window.dispose());
	}

	public void disconnect() throws FTPException, IOException
	{
		client.quit();
	}

	public void rename(String from, String to) throws FTPException, IOException
	{
		client.rename(from, to);
	}

	public String getCurrentDir() throws FTPException, IOException
	{
		return client.pwd();
	}

	public void changeDir(String remoteDir) throws FTPException, IOException
	{
		client.chdir(remoteDir);
	}

	public void changeDirUp() throws FTPException, IOException
	{
		client.cdup();
	}

	public void changeDirRoot() throws FTPException, IOException
	{
		// Goes to the literal "/" path rather than back to the folder the session logged into.
		client.chdir("/");
	}

	/** With wildcards, deletes every file in the folder whose name matches '*' and '?'. */
	public void deleteFile(String remoteFile, boolean useWildcards) throws FTPException, IOException, ParseException
	{
		if (!useWildcards)
		{
			client.delete(remoteFile);
			return;
		}

		// For "logs/a?.txt" the folder is "logs/" and the pattern matches "a1.txt" but not
		// "a10.txt", since matches needs the whole name. A name without '/' gives the folder "",
		// which is listed as ".".
		String folder = remoteFile.substring(0, remoteFile.lastIndexOf('/') + 1);
		StringBuilder pattern = new StringBuilder();
		for (char c : remoteFile.substring(folder.length()).toCharArray())
		{
			// Every other character is quoted on its own, so regex characters such as '.', '+' or
			// '(' in the name match only themselves.
			pattern.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}

		for (FTPFile file : client.dirDetails(folder.length() == 0 ? "." : folder))
		{
			// Folders are skipped even when their names match, so delete is sent only for files.
			if (!file.isDir() && file.getName().matches(pattern.toString()))
			{
				client.delete(folder + file.getName());
			}
		}
	}

	/** When recursive, the folder's contents are deleted first. */
	public void deleteDir(String remoteDir, boolean recursive) throws FTPException, IOException, ParseException
	{
		if (recursive)
		{
			// The slash is added once here, so children join as "dir/name" whether or not
			// remoteDir already ended in one.
			String folder = remoteDir.endsWith("/") ? remoteDir : remoteDir + "/";
			for (FTPFile file : client.dirDetails(remoteDir))
			{
				// These entries name the folder itself and its parent; following them would loop
				// back up the tree.
				if (file.getName().equals(".") || file.getName().equals(".."))
				{
					continue;
				}
				if (file.isDir())
				{
					// Depth first: each sub-folder is emptied and removed before the loop goes on.
					// A failed delete throws and leaves the remaining entries in place.
					deleteDir(folder + file.getName(), true);
				}
				else
				{
					client.delete(folder + file.getName());
				}
			}
		}
		client.rmdir(remoteDir);
	}

	public void makeDir(String remoteDir) throws FTPException, IOException
	{
		client.mkdir(remoteDir);
	}

	public int isConnected()
	{
		return client.connected() ? 1 : 0;
	}

	public int exists(String path) throws FTPException, IOException
	{
		try
		{
			// Probes with modtime: any FTPException, such as a no-such-file reply, counts as
			// absent, while an IOException from the connection still propagates.
			client.modtime(path);
			return 1;
		}
		catch (FTPException e)
		{
			return 0;
		}
	}

	public long getSize(String path) throws FTPException, IOException
	{
		return client.size(path);
	}

	public Date getModDate(String path) throws FTPException, IOException
	{
		return client.modtime(path);
	}

	public String executeCommand(String command) throws FTPException, IOException
	{
		return client.quote(command, null);
	}

	/**
	 * A modal dialog for files, folders or both, as the options' JFileChooser selection mode
	 * says; with useNative the platform's dialog where it can choose that kind. Null when
	 * cancelled.
	 */
	public static File chooseFile(Frame owner, FileChooserOptions options)
	{
		File initialDirectory = options.getInitialDirectory();
		// AWT's FileDialog picks files only, so the native dialog is used just for FILES_ONLY;
		// folder modes fall back to JFileChooser even with useNative set.
		if (options.isUseNative() && options.getFileType() == JFileChooser.FILES_ONLY)
		{
			FileDialog dialog = new FileDialog(owner, options.getTitle(), FileDialog.LOAD);
			if (initialDirectory != null)
			{
				dialog.setDirectory(initialDirectory.getAbsolutePath());
			}
			// FileDialog is modal, so this blocks until the user closes it.
			dialog.setVisible(true);
			// getFile is null when cancelled; otherwise the chosen name is joined to the folder
			// the dialog ended in.
			return dialog.getFile() == null ? null : new File(dialog.getDirectory(), dialog.getFile());
		}

		// A null initialDirectory makes JFileChooser start in the user's default folder.
		JFileChooser chooser = new JFileChooser(initialDirectory);
		chooser.setDialogTitle(options.getTitle());
		chooser.setFileSelectionMode(options.getFileType());
		return chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
}
