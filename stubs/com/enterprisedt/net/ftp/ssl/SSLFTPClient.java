/*
 * Stand-in for the commercial FTPS client, which can't be had here. It adds TLS to the free
 * edtFTPj client through its protected hooks, so every operation stays edtFTPj's own: implicit
 * FTPS speaks TLS from the start, explicit FTPS sends AUTH TLS first; data connections are TLS
 * too, and PBSZ 0 and PROT P follow login.
 */
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.FTPActiveDataSocket;
import com.enterprisedt.net.ftp.FTPControlSocket;
import com.enterprisedt.net.ftp.FTPDataSocket;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPPassiveDataSocket;
import com.enterprisedt.net.ftp.pro.ProFTPClient;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLFTPClient extends ProFTPClient
{
	private boolean validateServerCertificate = true;

	private boolean implicitFTPS;

	private SSLSocketFactory socketFactory;

	/** Off: any server certificate is trusted. On: the JVM's trust store decides. */
	public void setValidateServerCertificate(boolean validateServerCertificate)
	{
		this.validateServerCertificate = validateServerCertificate;
	}

	public void setImplicitFTPS(boolean implicitFTPS)
	{
		this.implicitFTPS = implicitFTPS;
	}

	public void connect() throws IOException, FTPException
	{
		checkConnection(false);
		socketFactory = validateServerCertificate ? (SSLSocketFactory) SSLSocketFactory.getDefault() : trustingSocketFactory();
		Socket socket = implicitFTPS ? socketFactory.createSocket(remoteAddr, controlPort) : new Socket(remoteAddr, controlPort);
		TLSControlSocket control = new TLSControlSocket(socket);
		if (!implicitFTPS)
			control.startTLS();
		initialize(control);
	}

	public void login(String user, String password) throws IOException, FTPException
	{
		super.login(user, password);
		quote("PBSZ 0", new String[] { "200" });
		quote("PROT P", new String[] { "200" });
	}

	private static SSLSocketFactory trustingSocketFactory() throws IOException
	{
		TrustManager trustAll = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { trustAll }, null);
			return context.getSocketFactory();
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}

	/** Layers TLS over a connected socket, as the client side; the handshake starts on first use. */
	private Socket secure(Socket socket) throws IOException
	{
		SSLSocket secured = (SSLSocket) socketFactory.createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
		secured.setUseClientMode(true);
		return secured;
	}

	private class TLSControlSocket extends FTPControlSocket
	{
		TLSControlSocket(Socket socket) throws IOException, FTPException
		{
			super(SSLFTPClient.this.remoteAddr, socket, timeout, controlEncoding, messageListener);
		}

		void startTLS() throws IOException, FTPException
		{
			validateReply(sendCommand("AUTH TLS"), "234");
			controlSock = secure(controlSock);
			initStreams();
		}

		protected FTPDataSocket newPassiveDataSocket(String ipAddress, int port) throws IOException
		{
			return new FTPPassiveDataSocket(secure(new Socket(ipAddress, port)))
			{
			};
		}

		protected FTPDataSocket newActiveDataSocket(int port) throws IOException
		{
			ServerSocket server = new ServerSocket(port);
			server.setSoTimeout(controlSock.getSoTimeout());
			return new FTPActiveDataSocket(server)
			{
				protected void acceptConnection() throws IOException
				{
					super.acceptConnection();
					acceptedSock = secure(acceptedSock);
				}
			};
		}
	}
}
