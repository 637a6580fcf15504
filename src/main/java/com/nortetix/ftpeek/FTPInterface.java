/*
 * Declares the remote file operations a caller needs (session, listing, transfers, navigation,
 * deletion, folder creation, metadata and raw commands), so one type serves whatever protocol sits
 * behind it. GenericFTPModel implements every method by delegating to a single client object. Each
 * call therefore acts on the session that connect opened and disconnect closes. isConnected and
 * exists report with the ints 1 and 0 rather than with booleans.
 */
package com.nortetix.ftpeek;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;

/**
 * The remote operations that FTPeekPlugin calls, whichever kind of server is behind them.
 */
public interface FTPInterface
{
	void connect(String hostname, String username, String password) throws FTPException, IOException;

	String[] getFileList() throws FTPException, IOException;

	String[] getFileList(String dirName) throws FTPException, IOException;

	/**
	 * In GenericFTPModel, showProgress opens a window only when a display is available; otherwise
	 * the transfer runs exactly as with the flag off.
	 */
	void downloadFile(OutputStream localFile, String remoteFilePath, FTPTransferType transferType, boolean showProgress)
			throws IOException, FTPException, ParseException;

	/**
	 * In GenericFTPModel, fileSize is handed only to the progress model, so it matters only when a
	 * window is shown.
	 */
	void uploadFile(String remoteFile, InputStream localFile, long fileSize, FTPTransferType transferType, boolean showProgress)
			throws FTPException, IOException;

	void disconnect() throws FTPException, IOException;

	void rename(String from, String to) throws FTPException, IOException;

	String getCurrentDir() throws FTPException, IOException;

	void changeDir(String remoteDir) throws FTPException, IOException;

	void changeDirUp() throws FTPException, IOException;

	void changeDirRoot() throws FTPException, IOException;

	void deleteFile(String remoteFile, boolean useWildcards) throws FTPException, IOException, ParseException;

	void deleteDir(String remoteDir, boolean recursive) throws FTPException, IOException, ParseException;

	void makeDir(String remoteDir) throws FTPException, IOException;

	/** 1 while connected, else 0. */
	int isConnected();

	/** 1 if the path exists on the server, else 0. */
	int exists(String path) throws FTPException, IOException;

	long getSize(String path) throws FTPException, IOException;

	Date getModDate(String path) throws FTPException, IOException;

	/** Sends a command as it is and returns the server's reply. */
	String executeCommand(String command) throws FTPException, IOException;
}
