/*
 * Implements FTPInterface with every operation as a no-op. Connection, transfer, rename, directory
 * and delete calls return without touching their arguments, and each query answers with a fixed
 * value (an empty array, null or 0) without contacting any server. No state is kept, so calls can
 * come in any order, even before connect or after disconnect, with the same results.
 */
package com.nortetix.ftpeek;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;

public class DropboxModel implements FTPInterface {

    @Override
    public void connect(String hostname, String username, String password) throws FTPException, IOException {
        // do nothing
    }

    @Override
    public String[] getFileList() throws FTPException, IOException {
        // A fresh zero-length array is returned instead of null, so callers can loop over the
        // listing without a null check.
        return new String[0];
    }

    @Override
    public String[] getFileList(String dirName) throws FTPException, IOException {
        // dirName is ignored, and the result is the same empty listing.
        return new String[0];
    }

    /**
     * Nothing is written to localFile, and it is neither flushed nor closed, so the caller keeps
     * ownership of the stream.
     */
    @Override
    public void downloadFile(OutputStream localFile, String remoteFilePath, FTPTransferType transferType, boolean showProgress) throws IOException, FTPException, ParseException {
    }

    @Override
    public void uploadFile(String remoteFile, InputStream localFile, long fileSize, FTPTransferType transferType, boolean showProgress) throws FTPException, IOException {
    }

    @Override
    public void disconnect() throws FTPException, IOException {
    }

    @Override
    public void rename(String from, String to) throws FTPException, IOException {
    }

    @Override
    public String getCurrentDir() throws FTPException, IOException {
        // No working directory is tracked, so callers using this as a path must handle null.
        return null;
    }

    @Override
    public void changeDir(String remoteDir) throws FTPException, IOException {
    }

    @Override
    public void changeDirUp() throws FTPException, IOException {
    }

    @Override
    public void changeDirRoot() throws FTPException, IOException {
    }

    @Override
    public void deleteFile(String remoteFile, boolean useWildcards) throws FTPException, IOException, ParseException {
    }

    @Override
    public void deleteDir(String remoteDir, boolean recursive) throws FTPException, IOException, ParseException {
    }

    @Override
    public void makeDir(String remoteDir) throws FTPException, IOException {
    }

    @Override
    public int isConnected() {
        return 0;
    }

    @Override
    public int exists(String path) throws FTPException, IOException {
        // Returns 0 for any path, including null, without checking it.
        return 0;
    }

    @Override
    public long getSize(String path) throws FTPException, IOException {
        return 0;
    }

    @Override
    public Date getModDate(String path) throws FTPException, IOException {
        return null;
    }

    @Override
    public String executeCommand(String command) throws FTPException, IOException {
        // The command is neither sent nor run.
        return null;
    }
}
