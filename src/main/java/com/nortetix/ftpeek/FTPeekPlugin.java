/*
 * Exposes FTP, SFTP and FTPS operations as plugin functions that scripts call by name. One of
 * three connect functions builds a GenericFTPModel around a client for the chosen protocol and
 * stores it in the model field. Every remote transfer, listing and directory function then goes
 * through that field after _checkModel confirms it is set, so a connect call has to come first.
 * showProgress and transferType also carry over between calls; a null transferType lets each
 * function pick binary, or ASCII when a field transfer passes "ASCII" as its encoding. Downloads
 * land in a local file, in a temp file returned as container data, or in a text result; uploads
 * read from a local path, a container or a text field, and the local chooser, delete and scan
 * functions need no connection.
 */
package com.nortetix.ftpeek;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.nortetix.fm.FMFileUtils;
import com.nortetix.fmkit.FMFunction;
import com.nortetix.fmkit.FeedbackException;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.StaticFunction;
import com.nortetix.fmkit.VersionInfo;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMTextReader;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.fmkit.types.InputStreamInfo;
import com.nortetix.license.client.InvalidLicenseException;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Simple plugin that provides abstract FTP access.
 */
public class FTPeekPlugin extends RegisterablePlugin
{
	private static final VersionInfo VERSION_INFO = new VersionInfo((byte) 1, "1.61", "7/1/2008");

	private static final Logger log = Logger.getLogger(FTPeekPlugin.class.getName());

	/**
	 * The single active connection shared by every remote function; each connect call replaces it
	 * with a newly built model.
	 */
	private FTPInterface model;

	/**
	 * Progress display is on by default only when a display is available; FTPeek_SetShowProgress
	 * can override it, and its value is passed to every upload and download.
	 */
	private boolean showProgress  = !GraphicsEnvironment.isHeadless();

	/**
	 * Null means no explicit mode, so each transfer function uses its own default (binary, or
	 * ASCII for field transfers given the "ASCII" encoding); set only by FTPeek_SetTransferType.
	 */
	private FTPTransferType transferType;

	/**
	 * Pattern for the moddate result of FTPeek_GetFileInfo, e.g. 07/01/2008 14:05:09, formatted in
	 * the JVM's default time zone.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	public FTPeekPlugin()
	{
		// no-op
	}

	public QuadChar getShortId()
	{
		return new QuadChar("F3TP");
	}

	protected short getProductCode()
	{
		return 32;
	}

	public String getName()
	{
		return "360Works FTPeek";
	}

	public String getHelpText()
	{
		return "File Transfer Protocol (FTP) plugin. Also supports secure " +
				"connections with SFTP and FTPS.";
	}

	public VersionInfo getVersion()
	{
		return VERSION_INFO;
	}

	public FMType FTPeek_Version()
	{
		return defaultVersion();
	}

	public String FTPeek_RegisterPrototype()
	{
		return "licenseKey ; registeredTo";
	}

	/**
	 * Flags seven functions by exact name as GUI functions: the six transfer functions, which can
	 * show progress, and the file chooser. Every other function is left unchanged, and true is
	 * returned for every function.
	 */
	public boolean customizeFunction(StaticFunction eachFunction)
	{
		if ("FTPeek_UploadFile".equals(eachFunction.getName()))
		{
			eachFunction.setGuiFunction(true);
		}
		if ("FTPeek_UploadFileFromContainer".equals(eachFunction.getName()))
		{
			eachFunction.setGuiFunction(true);
		}
		if ("FTPeek_UploadFileFromField".equals(eachFunction.getName()))
		{
			eachFunction.setGuiFunction(true);
		}
		if ("FTPeek_DownloadFile".equals(eachFunction.getName()))
		{
			eachFunction.setGuiFunction(true);
		}
		if ("FTPeek_DownloadFileToContainer".equals(eachFunction.getName()))
		{
			eachFunction.setGuiFunction(true);
		}
		if ("FTPeek_DownloadFileToField".equals(eachFunction.getName()))
		{
			eachFunction.setGuiFunction(true);
		}
		if ("FTPeek_ChooseFile".equals(eachFunction.getName()))
		{
			eachFunction.setGuiFunction(true);
		}

		return true;
	}

	public FMType FTPeek_Register(String licenseKey, String registeredTo) throws InvalidLicenseException
	{
		return defaultRegister(licenseKey, registeredTo);
	}

	public FMType FTPeek_LicenseInfo()
	{
		return defaultLicenseInfo();
	}

	public FMType FTPeek_LastError()
	{
		return defaultLastError();
	}

	/**
	 * Extra arguments are key=value flags; the keys this method reads are "activemode" (default
	 * false) and "encoding" (used only when non-empty).
	 */
	@FMFunction(prototype="host ; username ; password { ; flag1 ; flag2 ; ... }")
	public FMType FTPeek_ConnectFTP(String host, String username, String password, String[] args)
			throws IOException, FTPException, FeedbackException
	{
// Check the host first, throw exception for bad data.
		validateHost(host);
		// Turns the trailing key=value arguments into properties so the flags below can be read by
		// key; flags that are absent return null and fall back to defaults.
		Properties properties = PluginUtils.convertKeyValuesToMap(args);

		GenericFTPModel genericModel = new GenericFTPModel(new ProFTPClient());

		boolean activeMode = stringToBoolean(properties.getProperty("activemode"), false);
		genericModel.setConnectMode(activeMode);

		String encoding = properties.getProperty("encoding");
		if (encoding != null && encoding.length() > 0) genericModel.setEncoding(encoding);

		model = genericModel;

		try
		{
			// Rethrows a host lookup failure as a new UnknownHostException whose message names the
			// host and lists likely causes, so the script sees a readable reason.
			model.connect(host, username, password);
		}
		catch (UnknownHostException e)
		{
			throw new UnknownHostException(
					"Could not resolve the hostname " +
					host +
					". This could be caused by an incorrect name, a DNS " +
					"server failure, or your network being disconnected.");
		}

		return successValue();
	}

	private void validateHost(String host) throws FeedbackException{
		if(host == null || host.length() == 0){
			throw new FeedbackException("You must specify a valid host");
		}

		if(host.contains("://")){
			throw new FeedbackException("FTP host should be the address of the server followed by an optional port number");
		}

		//validate port number
		int colonIndex = host.indexOf(':');
		if(colonIndex != -1){
			String portNumber = host.substring(colonIndex + 1);
			// NumberFormatException and the IllegalArgumentException thrown for a non-positive
			// port are both RuntimeExceptions, so the single catch reports either one as an
			// invalid port.
			try{
				int port = Integer.parseInt(portNumber);
				if(port <= 0){
					throw new IllegalArgumentException("Port number must be greater than zero");
				}
			}catch(RuntimeException e){
				throw new FeedbackException("Invalid port number: " + portNumber);
			}
		}
	}

	@FMFunction(prototype="host")
	public FMText FTPeek_GetPublicKey(String host) throws IOException, FTPException {
		// Uses its own throwaway SSH client rather than the model field, so fetching a key neither
		// needs nor disturbs an existing connection.
		GenericFTPModel genericModel = new GenericFTPModel(new SSHFTPClient());

		return new FMText(genericModel.getHostKey(host));
	}

	@FMFunction(prototype="host ; publicKey ; username ; password")
	public FMType FTPeek_ConnectSFTP(
			String host, String publicKey, String username, String password)
			throws IOException, FTPException, FeedbackException
	{
// Check the host and public key first, throw exception for bad data
		validateHost(host);
		// The key has to be supplied up front; the message points the user to FTPeek_GetPublicKey
		// for obtaining it.
		if(publicKey == null)
			throw new IllegalArgumentException("Public key must not be empty, use FTPeek_GetPublicKey() function.");

		// "ERROR" is rejected explicitly, because the message treats that text as a failed
		// FTPeek_GetPublicKey result rather than a key.
		if(publicKey.equals("ERROR"))
			throw new IllegalArgumentException("Public key: "+publicKey+" is not a valid key, make sure FTPeek_GetPublicKey() function is not returning ERROR");

		GenericFTPModel genericModel = new GenericFTPModel(new SSHFTPClient());

		// Registers the supplied key for this host before connecting, so the connection is made
		// against that key.
		genericModel.setKnownHost(host, publicKey);

		model = genericModel;
		model.connect(host, username, password);

		return successValue();
	}

	@FMFunction(prototype="host ; username ; password { ; flag1 ; flag2 ; ... }")
	public FMType FTPeek_ConnectFTPS(String host, String username, String password, String[] args)
			throws IOException, FTPException, FeedbackException
	{
// Check the host first, throw exception for bad data.
		validateHost(host);
		Properties properties = PluginUtils.convertKeyValuesToMap(args);
		
		GenericFTPModel genericModel = new GenericFTPModel(new SSLFTPClient());


		// Server certificate checking defaults to true, and the setter is called only to turn it
		// off; otherwise the model keeps its own setting.
		boolean validateCert = stringToBoolean(properties.getProperty("ValidateServerCertificate".toLowerCase()), true);

		if(!validateCert){
			genericModel.setValidateServerCert(validateCert);
		}

		// Implicit FTPS defaults to false, and the setter is called only to turn it on.
		boolean implicitFTPS = stringToBoolean(properties.getProperty("ImplicitFTPS".toLowerCase()), false);

		if(implicitFTPS){
			genericModel.setImplicitFTPS(implicitFTPS);
		}
		
		boolean activeMode = stringToBoolean(properties.getProperty("activemode"), false);
		genericModel.setConnectMode(activeMode);

		String encoding = properties.getProperty("encoding");
		if (encoding != null && encoding.length() > 0) genericModel.setEncoding(encoding);

		model = genericModel;

		// connect and attempt to login
		model.connect(host, username, password);

		return successValue();
	}

	boolean stringToBoolean(String s, boolean defaultValue)
	{
		// Null or empty yields the default. Otherwise only "1" or "true" in any letter case gives
		// true; "yes" or "0" give false.
		if (s == null || s.length() == 0)
			return defaultValue;
		else
			return "1".equals(s) || Boolean.valueOf(s);
	}

	/**
	 * Get a return-delimited list of files in the passed-in directory
	 *
	 * @param remoteDir if null or empty, use current remote directory
	 * @throws java.io.IOException
	 * @throws com.enterprisedt.net.ftp.FTPException
	 */
	@FMFunction(prototype="{ remoteDir }")
	public FMText FTPeek_GetFileList(String remoteDir) throws IOException, FTPException
	{
		_checkModel();

		String[] fileList;

		// An empty or missing directory lists the server's current directory.
		if (remoteDir == null || remoteDir.length() == 0){
			fileList = model.getFileList();
		}else{
			fileList = model.getFileList(remoteDir);
		}

		StringBuilder list = new StringBuilder();

		// Names are joined with carriage returns and no trailing separator; an empty listing gives
		// empty text.
		for (int i = 0; i < fileList.length; i++)
		{
			if (i > 0) list.append("\r");
			list.append(fileList[i]);
		}

		return new FMText(list.toString());
	}

	@FMFunction(prototype="showProgressFlag")
	public FMType FTPeek_SetShowProgress(int showProgressFlag)
	{
		// Any nonzero flag turns progress on; zero turns it off for later transfers.
		showProgress = (showProgressFlag != 0);

		return successValue();
	}

	@FMFunction(prototype="{ initialPath ; fileType ; title }")
	public FMText FTPeek_ChooseFile(String initialPath, String fileType, String title)
	{
		// p starts empty, so the "native" lookup below always falls back to "true".
		Properties p = new Properties();
		PluginUtils.clearZeroLengthStrings(p);

		int fileTypeInt = JFileChooser.FILES_ONLY;

		if (fileType == null || fileType.length() == 0)
		{
			fileTypeInt = JFileChooser.FILES_ONLY;
		}
		else
		{
			// Index must be above zero, so a separator counts only after at least one character:
			// "files + directories" selects both. Prefix checks are case-sensitive, so "Files"
			// fails and throws.
			if (fileType.indexOf('+') > 0 ||
					fileType.indexOf('&') > 0 ||
					fileType.indexOf(" and ") > 0)
			{
				fileTypeInt = JFileChooser.FILES_AND_DIRECTORIES;
			}
			else if (fileType.startsWith("file"))
			{
				fileTypeInt = JFileChooser.FILES_ONLY;
			}
			else if (fileType.startsWith("dir") || fileType.startsWith("folder"))
			{
				fileTypeInt = JFileChooser.DIRECTORIES_ONLY;
			}
			else
			{
				throw new IllegalArgumentException(
						"fileType must be one of \"files\", \"directories\", " +
						"or \"files + directories\"");
			}
		}

		// The initial path is converted from the script's path form to a File before the chooser
		// opens.
		FileChooserOptions options = new FileChooserOptions(PluginUtils.fileForFMPath(initialPath), fileTypeInt, title);
		options.setUseNative(PluginUtils.booleanForString(p.getProperty("native", "true")));

		File selections = GenericFTPModel.chooseFile(JOptionPane.getRootFrame(),options);

		// A null selection, such as the dialog being dismissed, returns null rather than a text
		// result.
		if (selections == null)
			return null;

		return new FMText(FMFileUtils.convertToFileMaker(selections));
	}


	@FMFunction(prototype="remoteSourcePath ; localDestPath { ; newLocalFileName }")
	public FMType FTPeek_DownloadFile(String remoteSourcePath, String localDestPath, String newLocalFileName)
			throws IOException, FTPException, ParseException, FeedbackException
	{
		_checkModel();

		if(remoteSourcePath == null){
			throw new FeedbackException("You must supply a remote source path to download.");
		}

		if(localDestPath == null){
			throw new FeedbackException("You must supply a local path for where to store the downloaded file.");
		}

		// Adds a trailing separator so the file name can be appended directly: "C:\dl" becomes
		// "C:\dl\".
		if(!localDestPath.endsWith(File.separator)){
			localDestPath+=File.separator;
		}

		FTPTransferType tType = transferType == null ? FTPTransferType.BINARY : transferType;

		String fileName;

		// With no new name, the local name is the last "/" segment of the remote path, e.g.
		// "pub/docs/a.txt" gives "a.txt". A path with no slash gives lastIndexOf -1, so the whole
		// path is used. A trailing slash is rejected because it would leave an empty name.
		if(newLocalFileName == null){

			if(remoteSourcePath.endsWith("/")){
				throw new IllegalArgumentException("remoteSourcePath is referencing a folder not a file.");
			}

			fileName = remoteSourcePath.substring(remoteSourcePath.lastIndexOf("/")+1);
		}else{
			fileName = newLocalFileName;
		}		
		
		File destFile = PluginUtils.fileForFMPath(localDestPath + fileName);
		// The write check runs before the FileOutputStream is opened, so a denied path fails
		// before any local file is created or truncated.
		PluginUtils.checkWrite(destFile);

		FileOutputStream outStream = new FileOutputStream(destFile);

		try
		{
			model.downloadFile(outStream,remoteSourcePath, tType, showProgress);
			
			return successValue();
		} finally
		{
			// The local stream is closed on both success and failure, releasing the destination
			// file.
			outStream.close();
		}
	}


	@FMFunction(prototype="remoteSourcePath { ; encoding }")
	public FMType FTPeek_DownloadFileToField(String remoteSourcePath, String encoding)
			throws IOException, FTPException, FeedbackException, ParseException
	{
		_checkModel();

		if(remoteSourcePath == null){
			throw new FeedbackException("You must supply a remote source path to download.");
		}

		FTPTransferType tType;

		// An explicit transfer type wins. Otherwise an encoding of exactly "ASCII",
		// case-sensitive, selects ASCII transfer; anything else stays binary.
		if(transferType == null ){
			tType = FTPTransferType.BINARY;
			if(encoding != null && encoding.equals("ASCII")){
				tType = FTPTransferType.ASCII;
			}
		}else{
			tType = transferType;
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try
		{
			model.downloadFile(out,remoteSourcePath,tType,showProgress);
		} finally
		{
			// Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray below
			// still returns the downloaded bytes.
			out.close();
		}

		try
		{
			String s;
			// Without an encoding the bytes are decoded with the platform default charset; a named
			// encoding is used as a charset name, and an unknown one becomes a FeedbackException.
			if (encoding == null)
			{
				s = new String(out.toByteArray());
			}
			else
			{
				s = new String(out.toByteArray(), encoding);
			}

			return new FMText(PluginUtils.convertLineBreaksToFileMaker(s));
		} catch (UnsupportedEncodingException e)
		{
			throw new FeedbackException("Invalid encoding: " + encoding);
		}
	}

	@FMFunction(prototype="remoteSourcePath")
	public FMType FTPeek_DownloadFileToContainer(String remoteSourcePath)
			throws IOException, FTPException, ParseException, FeedbackException
	{
		_checkModel();

		if(remoteSourcePath == null){
			throw new FeedbackException("You must supply a remote source path to download.");
		}

		FTPTransferType tType = transferType == null ? FTPTransferType.BINARY :transferType;

		// Takes the last "/" segment as the container file name, and the suffix from its last dot
		// including the dot: "x/report.pdf" gives ".pdf". No dot leaves the suffix null, which
		// makes createTempFile use ".tmp".
		String fileName = remoteSourcePath.substring(remoteSourcePath.lastIndexOf("/")+1, remoteSourcePath.length());
		String fileSuffix = null;
		int dotMark = fileName.lastIndexOf('.');
		if(dotMark != -1){
			fileSuffix = fileName.substring(dotMark);
		}
		
		// Passing the suffix keeps the original extension on the temp file.
		File temp = File.createTempFile("FTPeek_download-", fileSuffix);

		OutputStream out = new FileOutputStream(temp);

		try
		{
			model.downloadFile(out,remoteSourcePath,tType,showProgress);
			
			// Flushes so every downloaded byte is in the temp file before FMBinary reads it.
			out.flush();

			FMBinary result = FMBinary.fmBinaryForFile(temp);
			result.setFileName(fileName);

			return result;

		} finally
		{
			// The stream is closed before the temp file is deleted, since an open file can't be
			// deleted on every platform; FMBinary.fmBinaryForFile has already been handed the
			// file, so the result must not depend on the file still existing after return.
			out.close();
			temp.delete();
		}
	}


	// @param remoteDestPath
	//            - if it ends in /, assume it's a directory, and upload to
	//            that directory with the filename of localSourcePath
	@FMFunction(prototype = "remoteDestPath ; localSourcePath")
	public FMType FTPeek_UploadFile(String remoteDestPath, String localSourcePath)
			throws FTPException, IOException, FeedbackException
	{
		_checkModel();

		// Only null is rejected here; other bad paths surface from getInputStreamInfoForString or
		// the directory check below.
		if (localSourcePath == null){
			throw new IllegalArgumentException("localSourcePath is empty, this parameter must be specified for upload");
		}

		FTPTransferType tType;

		if(transferType == null ){
			tType = FTPTransferType.BINARY;
		}else{
			tType = transferType;
		}

		InputStreamInfo streamInfo = PluginUtils.getInputStreamInfoForString(localSourcePath);

		// Directories are refused before any remote work starts.
		if (streamInfo.getFile().isDirectory())
		{
			throw new FeedbackException("folder uploads not supported");
		}

		// An empty destination uploads under the local file's name into the current remote
		// directory.
		if (remoteDestPath == null || remoteDestPath.equals(""))
		{
			remoteDestPath = streamInfo.getName();
		}

		// A trailing slash marks a directory: "/incoming/" with local "a.txt" becomes
		// "/incoming/a.txt".
		if (remoteDestPath.endsWith("/"))
			remoteDestPath = remoteDestPath + streamInfo.getName();

		try
		{
			model.uploadFile(remoteDestPath, streamInfo.getStream(), streamInfo.getLength(), tType, showProgress);
		} finally
		{
			// The local input stream is closed whether or not the upload succeeds.
			streamInfo.getStream().close();
		}

		return successValue();
	}
private InputStream textStream;
	// @param remoteDestPath
	//            - if it ends in /, assume it's a directory, and upload to
	//            that directory as Untitled.txt
	@FMFunction(prototype = "remoteDestPath ; textFieldToUpload { ; encoding }")
	public FMType FTPeek_UploadFileFromField(String remoteDestPath,
			FMTextReader textFieldToUpload, String encoding)
			throws IOException, FTPException, FeedbackException
	{
		_checkModel();
		if(remoteDestPath == null){
			// With no destination the current remote directory is used; the slash makes the step
			// below append "Untitled.txt".
			remoteDestPath = model.getCurrentDir();
			if (!remoteDestPath.endsWith("/")) remoteDestPath += "/";
		}

		if (textFieldToUpload == null){
			throw new IllegalArgumentException("field to upload must not be empty.");
		}

		if (model == null)
		{
			throw new IllegalStateException("Connect to the server before calling ftp function.");
		}

		// Keeps everything up to and including the last slash, or "" when there is none.
		// "docs/notes.txt" gives "docs/" and stays unchanged; "docs/" equals its folder part and
		// becomes "docs/Untitled.txt"; "" also matches and becomes "Untitled.txt".
		String folderPath =  !remoteDestPath.contains("/") ? "" : remoteDestPath.substring(0, remoteDestPath.lastIndexOf("/")+1);

		//just in case remoteDestPath is already a directory in the Host machine, we should append the name of the file to be uploaded.
		if(folderPath.equals(remoteDestPath)){
			remoteDestPath += "Untitled.txt";
		}

		FTPTransferType tType;

		// Same selection as the field download: an explicit transfer type wins, otherwise exactly
		// "ASCII" selects ASCII.
		if(transferType == null ){
			tType = FTPTransferType.BINARY;
			if(encoding != null && encoding.equals("ASCII")){
				tType = FTPTransferType.ASCII;
			}			
		}else{
			tType = transferType;
		}

		try
		{
			// The field text is streamed and encoded on the fly, with the named encoding when one
			// is given; an unknown name raises UnsupportedEncodingException, reported as a
			// FeedbackException.
			if (encoding != null)
			{
				textStream = new ReaderInputStream(textFieldToUpload, encoding);
			}
			else
			{
				textStream = new ReaderInputStream(textFieldToUpload);
			}
			log.fine("Uploading text data from field.");
			// The length passed comes from the text reader, not from a count of the encoded bytes.
			model.uploadFile(remoteDestPath, textStream, textFieldToUpload.getLength(),tType,showProgress);
		} catch (UnsupportedEncodingException ex)
		{
			throw new FeedbackException("Invalid encoding: " + encoding);
		}finally{
			// Closes the stream on every path; the null check covers a failure before the stream
			// is assigned.
			if (textStream != null) textStream.close();
		}

		return successValue();
	}

	@FMFunction(prototype = "remoteDestPath ; containerToUpload")
	public FMType FTPeek_UploadFileFromContainer(String remoteDestPath,
			FMData containerToUpload) throws IOException, FTPException, FeedbackException{

		_checkModel();
		FTPTransferType tType;

		if(transferType == null ){
			tType = FTPTransferType.BINARY;
		}else{
			tType = transferType;
		}

		// Null and empty containers are rejected before any stream is opened.
		if (containerToUpload == null || containerToUpload.isEmpty())
			throw new FeedbackException("Container to upload must not be empty.");

		InputStreamInfo streamInfo;

		// Read failures are wrapped in a FeedbackException with the original as cause.
		try{
			streamInfo = PluginUtils.getInputStreamInfo(containerToUpload, getContext());
		}catch(IOException e){
			throw new FeedbackException("Could not read container data", e);
		}

		String fileName = streamInfo.getName();
		log.info("Uploading file with name: " + fileName);

		// Null destination uses the container's file name; a trailing slash appends it, so "up/"
		// with "pic.jpg" becomes "up/pic.jpg". Any other path is used as is.
		if (remoteDestPath == null || remoteDestPath.endsWith("/"))
			remoteDestPath = remoteDestPath == null ? fileName : remoteDestPath + fileName;

		try{
			model.uploadFile(remoteDestPath, streamInfo.getStream(), streamInfo.getLength(),tType,showProgress);
		}finally{
			streamInfo.getStream().close();
		}

		return successValue();
	}

	@FMFunction(prototype = "from ; to")
	public FMType FTPeek_Rename(String from, String to)
			throws FTPException, IOException
	{
		// Every remote operation below first calls _checkModel, so calling without a prior connect
		// throws FTPException instead of a NullPointerException.
		_checkModel();

		model.rename(from, to);
		return successValue();
	}

	
	@FMFunction(prototype = "")
	public FMType FTPeek_GetCurrentDir() throws FTPException, IOException
	{
		_checkModel();

		return new FMText(model.getCurrentDir());
	}

	
	@FMFunction(prototype = "remoteDir")
	public FMType FTPeek_ChangeDir(String remoteDir) throws FTPException, IOException
	{
		_checkModel();

		model.changeDir(remoteDir);
		return successValue();
	}

	
	@FMFunction(prototype = "")
	public FMType FTPeek_ChangeDirUp() throws FTPException, IOException
	{
		_checkModel();

		model.changeDirUp();
		return successValue();
	}

	
	@FMFunction(prototype = "")
	public FMType FTPeek_ChangeDirRoot() throws FTPException, IOException
	{
		_checkModel();

		model.changeDirRoot();
		return successValue();
	}

	
	@FMFunction(prototype = "localFile")
	public FMType FTPeek_DeleteLocal(String localFile) throws IOException
	{
		// Works on the local file system only and needs no connection.
		File file = PluginUtils.fileForFMPath(localFile);

		if (file.isDirectory())
		{
			// A directory is deleted only when empty; a non-empty one throws
			// IllegalStateException.
			File[] files = file.listFiles();
			if (files.length > 0)
			{
				throw new IllegalStateException("cannot remove non-empty directory");
			}
		}

		// A path that does not exist counts as success; only a failed delete of an existing file
		// throws.
		if (file.exists() && !file.delete())
		{
			throw new IOException("Could not delete file '" + file.getAbsolutePath() + "'");
		}

		return successValue();
	}

	
	@FMFunction(prototype = "remoteFile { ; wildcardFlag }")
	public FMType FTPeek_DeleteFile(String remoteFile, String useWildcards)
			throws FTPException, IOException, ParseException
	{
		_checkModel();

		boolean wild = false;

		// Wildcards are enabled only by the exact text "wildcards=true", in any letter case;
		// anything else deletes the literal name.
		if (useWildcards != null && 
				useWildcards.toLowerCase().equals("wildcards=true"))
		{
			wild = true;
		}

		model.deleteFile(remoteFile,wild);
		return successValue();
	}

	
	@FMFunction(prototype = "remoteDir { ; recursiveFlag }")
	public FMType FTPeek_DeleteDir(String remoteDir, String recursiveFlag)
			throws FTPException, IOException, ParseException
	{
		_checkModel();

		boolean r = false;

		// Recursion is enabled only by "recursive=true" in any letter case; any other value,
		// including "true", is non-recursive.
		if (recursiveFlag != null && 
				recursiveFlag.toLowerCase().equals("recursive=true"))
		{
			r = true;
		}
		
		model.deleteDir(remoteDir, r);
		return successValue();
	}

	
	@FMFunction(prototype = "remoteDir")
	public FMType FTPeek_MakeDir(String remoteDir) throws FTPException, IOException
	{
		_checkModel();

		model.makeDir(remoteDir);
		return successValue();
	}
	
	
	@FMFunction(prototype="")
	public FMType FTPeek_IsConnected()
	{
		// Reports 0 instead of throwing when no connect has been made, so scripts can test the
		// state first.
		if(model == null){
			log.log(Level.WARNING, "model object is null, call connect method to initiate model object.");
			return new FMNumber(0);
		}

		return new FMNumber(model.isConnected());
	}

	
	@FMFunction(prototype = "remotePath; infoType")
	public FMType FTPeek_GetFileInfo(String remotePath, String infoType)
			throws FTPException, IOException
	{
		_checkModel();

		// A null path gives empty text without contacting the server.
		if (remotePath == null) return new FMText("");

		// infoType is matched ignoring case: "size" returns a number, "moddate" the formatted date
		// text, and anything else throws.
		if ("size".equalsIgnoreCase(infoType))
		{
			return new FMNumber(model.getSize(remotePath));
		}
		else if ("moddate".equalsIgnoreCase(infoType))
		{
			Date modDate = model.getModDate(remotePath);
			return new FMText(simpleDateFormat.format(modDate));
		}
		else
		{
			throw new IllegalArgumentException("Unsupported info parameter");
		}
	}

	
	@FMFunction(prototype="localPath ; isPathFromFileMaker")
	public FMType FTPeek_ScanLocalDirectory(String localPath, boolean isPathFromFileMaker)
			throws FileNotFoundException
	{
		// stripSlash decides whether one extra separator is cut after the base path, so listed
		// names come out relative to the scanned folder.
		boolean stripSlash = true;
		// Note: on Mac, the passed-in path begins with the volume name
		// - we need to prefix it with "/Volumes"
		if (isPathFromFileMaker)
		{
			// Script paths on Mac start with the volume name, so "/Volumes" is prefixed; elsewhere
			// a four-character path like "/C:/" is a drive root.
			if (PluginUtils.isMac())
			{
				localPath = "/Volumes" + localPath;
			}
			else
			{
				// A drive root's absolute path already ends with a separator, e.g. "C:\", so no
				// extra character may be cut.
				if (localPath.length() == "/C:/".length())
				{
					stripSlash = false;
				}
			}
		}

		File localDir = new File(localPath);

		log.fine("localDir: " + localDir + "\r\nlocalDir path: " + localDir.getPath() + "\r\nlocalPath: " + localPath);

		// Example: base "C:\data" has length 7, plus 1 gives 8, so "C:\data\a.txt" is listed as
		// "a.txt".
		int basePathLength = localDir.getAbsolutePath().length();
		if (stripSlash)
		{
			basePathLength += File.separator.length();
		}
		log.fine("current base path length: " + basePathLength + "\rlocalDir.getAbsolutePath(): " + localDir.getAbsolutePath());

		File[] files;
		
		boolean recursive = false;
		boolean appendSlashToDirs = true;
		// A path of "\" lists the file system roots instead, keeping only roots that report as
		// directories.
		if("\\".equals(localDir.getPath())){
			File[] roots = File.listRoots();
			List<File> rootDirs = new ArrayList<File>(roots.length);
			for (File root : roots) {
				log.fine("file absolute path: " + root.getAbsolutePath() + "\r\nis dir: " + root.isDirectory());
				if (root.isDirectory()) rootDirs.add(root);
			}
			files = rootDirs.toArray(new File[rootDirs.size()]);
			// Roots are shown as full paths, so nothing is cut from the front; they already end in
			// a separator, so none is appended.
			basePathLength = 0;
			appendSlashToDirs = false;
		}else{
			// recursive is fixed at false here, so only direct children are listed.
			files = FTPUtils.scanDirectoryFiles(localDir, recursive);
		}

		StringBuilder result = new StringBuilder(files.length * 40);
		for (int n = 0; n < files.length; n++)
		{
			if (n > 0) result.append('\r');
			// Directories get a trailing separator so the caller can tell them apart from files.
			result.append(files[n].getAbsolutePath().substring(basePathLength));
			if (files[n].isDirectory() && appendSlashToDirs)
			{
				result.append(File.separatorChar);
			}
		}

		return new FMText(result.toString());
	}


	/**
	 * Scans a directory and lists the files contained in it. if recursive is true these folders will be expanded.
	 *
	 * @param recursive - if it is set to null, empty or digit '0' the folders will remain unexpanded.
	 */
	@FMFunction(prototype = "localPath ; recursive")
	public FMType FTPeek_ScanLocalDir(String localPath, String recursive){

		boolean r;

		// Blank means non-recursive; otherwise "1" or "true" in any case turns recursion on.
		if(recursive == null || recursive.trim().equals("")){
			r = false;
		}else{
			r = stringToBoolean(recursive, false);
		}
		return new FMText(PluginUtils.convertLineBreaksToFileMaker(FTPUtils.scanDirectory(new File(localPath), r)));
	}


	/**
	 * Sets the Binary or ASCII transfer mode for future data-transfers.
	 * @throws com.enterprisedt.net.ftp.FTPException
	 */
	@FMFunction(prototype="type")
	public FMType FTPeek_SetTransferType(String type) throws FTPException
	{
		if(type.equalsIgnoreCase("ascii")){
			transferType = FTPTransferType.ASCII;
			log.info("Set transfer type to ASCII.");

		}else if(type.equalsIgnoreCase("binary")){
			transferType = FTPTransferType.BINARY;
			log.info("Set transfer type to BINARY.");
		}else if(type.equalsIgnoreCase("default")){
			// Reset to null, so later transfers go back to each function's own default selection.
			transferType = null;
			log.info("Reset transfer type to DEFAULT.");
		}else{
			throw new IllegalArgumentException("Transfer type must be \"ASCII\", \"BINARY\", or \"DEFAULT\".");
		}

		return successValue();
	}

	@FMFunction(prototype = "")
	public FMType FTPeek_Disconnect() throws IOException
	{
		// Disconnecting without a model is a no-op that still reports success.
		if (model != null)
		{
			try
			{
				model.disconnect();
			} catch (FTPException e)
			{
				// Server errors during disconnect are logged at CONFIG level and not passed to the
				// caller; I/O errors still propagate.
				log.log(Level.CONFIG,"Error when disconnecting; ignored", e);
			}
		}

		return successValue();
	}

	/**
	 * Checks only that a connect call built a model, not that it is still connected;
	 * FTPeek_IsConnected reports that.
	 */
	private void _checkModel() throws FTPException
	{
		if (model == null)
		{
			throw new FTPException("You must connect to the FTP server before calling this function.");
		}
	}

	@FMFunction(prototype="command")
	public FMType FTPeek_ExecuteCommand(String command) throws IOException, FTPException
	{
		_checkModel();

		// The model's reply to the raw command is returned as text for the script to inspect.
		return new FMText(model.executeCommand(command));
	}
}
