/*
 * Stand-in for the commercial FTP client, which can't be had here: plain FTP is the free
 * edtFTPj client's own, and the SFTP and FTPS clients extend this class.
 */
package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.FTPClient;

public class ProFTPClient extends FTPClient
{
}
