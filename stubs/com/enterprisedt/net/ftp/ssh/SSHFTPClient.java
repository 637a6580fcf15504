/*
 * Stand-in for the commercial SFTP client, which can't be had here. It hands on to JSch: login
 * opens the SSH session with the password and an SFTP channel, each FTP operation runs as its
 * SFTP counterpart, and a raw command runs through an SSH exec channel. JSch's errors come out as
 * FTPException with JSch's message.
 */
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

public class SSHFTPClient extends ProFTPClient
{
	private final JSch jsch = new JSch();

	private byte[] knownHostKey;

	private Session session;

	private ChannelSftp sftp;

	private interface SftpCall<T>
	{
		T run(ChannelSftp channel) throws SftpException, JSchException;
	}

	public SSHFTPClient()
	{
		controlPort = 22;
	}

	/** The key the server must present; without one every server is refused. */
	public void setKnownHostKey(String publicKey) throws FTPException
	{
		String[] words = publicKey.trim().split("\\s+");
		try
		{
			knownHostKey = Base64.getDecoder().decode(words[words.length - 1]);
		}
		catch (IllegalArgumentException e)
		{
			throw new FTPException("Not a public key: " + publicKey);
		}
	}

	/** The key the server presents, as "type base64"; no login is made. */
	public String getHostKey() throws FTPException
	{
		Session probe;
		try
		{
			probe = new JSch().getSession("ftpeek", getRemoteHost(), getRemotePort());
		}
		catch (JSchException e)
		{
			throw new FTPException(e.getMessage());
		}
		probe.setConfig("StrictHostKeyChecking", "no");
		try
		{
			probe.connect(timeout);
		}
		catch (JSchException e)
		{
			// authentication is expected to fail; the key was seen before it
			if (probe.getHostKey() == null)
				throw new FTPException(e.getMessage());
		}
		finally
		{
			probe.disconnect();
		}
		return probe.getHostKey().getType() + " " + probe.getHostKey().getKey();
	}

	/** The SSH session opens at login, with the password. */
	public void connect()
	{
	}

	public void login(final String user, final String password) throws FTPException
	{
		try
		{
			if (knownHostKey != null)
			{
				String host = getRemotePort() == 22 ? getRemoteHost() : "[" + getRemoteHost() + "]:" + getRemotePort();
				jsch.getHostKeyRepository().add(new HostKey(host, knownHostKey), null);
			}
			session = jsch.getSession(user, getRemoteHost(), getRemotePort());
			session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", "yes");
			session.connect(timeout);
			sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect(timeout);
		}
		catch (JSchException e)
		{
			throw new FTPException(e.getMessage());
		}
	}

	private <T> T call(SftpCall<T> operation) throws FTPException
	{
		if (sftp == null)
			throw new FTPException("The SFTP client is not connected.");
		try
		{
			return operation.run(sftp);
		}
		catch (SftpException | JSchException e)
		{
			throw new FTPException(e.getMessage());
		}
	}

	public boolean connected()
	{
		return session != null && session.isConnected();
	}

	public void quit()
	{
		if (session != null)
			session.disconnect();
		session = null;
		sftp = null;
	}

	/** Transfer type has no meaning over SFTP. */
	public void setType(FTPTransferType type)
	{
	}

	public String[] dir() throws FTPException
	{
		return dir(".");
	}

	public String[] dir(String dirname) throws FTPException
	{
		FTPFile[] files = dirDetails(dirname);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++)
			names[i] = files[i].getName();
		return names;
	}

	/** Leaves out "." and "..". */
	public FTPFile[] dirDetails(final String dirname) throws FTPException
	{
		return call(channel -> {
			List<FTPFile> files = new ArrayList<FTPFile>();
			for (ChannelSftp.LsEntry entry : channel.ls(dirname))
			{
				String name = entry.getFilename();
				if (name.equals(".") || name.equals(".."))
					continue;
				SftpATTRS attributes = entry.getAttrs();
				files.add(new FTPFile(entry.getLongname(), name, attributes.getSize(), attributes.isDir(),
						new Date(attributes.getMTime() * 1000L)));
			}
			return files.toArray(new FTPFile[files.size()]);
		});
	}

	public void get(final OutputStream destStream, final String remoteFile) throws FTPException
	{
		call(channel -> { channel.get(remoteFile, destStream); return null; });
	}

	public void put(final InputStream srcStream, final String remoteFile) throws FTPException
	{
		call(channel -> { channel.put(srcStream, remoteFile); return null; });
	}

	public void delete(final String remoteFile) throws FTPException
	{
		call(channel -> { channel.rm(remoteFile); return null; });
	}

	public void rename(final String from, final String to) throws FTPException
	{
		call(channel -> { channel.rename(from, to); return null; });
	}

	public void rmdir(final String dir) throws FTPException
	{
		call(channel -> { channel.rmdir(dir); return null; });
	}

	public void mkdir(final String dir) throws FTPException
	{
		call(channel -> { channel.mkdir(dir); return null; });
	}

	public void chdir(final String dir) throws FTPException
	{
		call(channel -> { channel.cd(dir); return null; });
	}

	public void cdup() throws FTPException
	{
		chdir("..");
	}

	public String pwd() throws FTPException
	{
		return call(channel -> channel.pwd());
	}

	public long size(final String remoteFile) throws FTPException
	{
		return call(channel -> channel.stat(remoteFile).getSize());
	}

	public Date modtime(final String remoteFile) throws FTPException
	{
		return call(channel -> new Date(channel.stat(remoteFile).getMTime() * 1000L));
	}

	/** Runs the command on the server; its output, and its error output, is the reply. */
	public String quote(final String command, String[] validCodes) throws FTPException
	{
		return call(channel -> {
			ChannelExec exec = (ChannelExec) session.openChannel("exec");
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			exec.setCommand(command);
			exec.setOutputStream(output);
			exec.setErrStream(output);
			exec.connect(timeout);
			try
			{
				while (!exec.isClosed())
					Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			finally
			{
				exec.disconnect();
			}
			return output.toString();
		});
	}
}
