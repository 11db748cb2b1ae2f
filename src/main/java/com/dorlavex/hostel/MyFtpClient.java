/*
 * Uploads and downloads files over FTP in binary, passive mode through one FTPClient that is
 * created on first use. connect must succeed before changeWorkingDirectory, store, retrieve or
 * list are used, since they all call the shared client, and disConnect closes its socket. The
 * transfer methods catch I/O errors and report failure as false, or null for list, while connect
 * and changeWorkingDirectory let IOException reach the caller.
 */
package com.dorlavex.hostel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public class MyFtpClient {
	private final Logger logger = Logger.getLogger(MyFtpClient.class);

	private FTPClient mFtpClient;
	// 连接ftp服务器并登录
	public boolean connect() throws SocketException, UnknownHostException, IOException {
		logger.info("ftp connect");

		boolean isConnectionSuccess = false; 
		// The same client object is kept and reused by every later connect call.
		if (mFtpClient == null) {
			mFtpClient = new FTPClient();
		}
		// On a non-positive reply the socket stays open and false is returned, so callers still
		// need disConnect().
		// A setting: system properties hostel.ftp.host / hostel.ftp.port, the FTP server by default.
		mFtpClient.connect(InetAddress.getByName(System.getProperty("hostel.ftp.host", Constants.FTP_SERVER_IP)),
				Integer.getInteger("hostel.ftp.port", Constants.FTP_SERVER_PORT));
		int reply = mFtpClient.getReplyCode();
		// Each step runs only if the one before it succeeded: greeting, then login, then binary
		// type. A false result can therefore come from any of these three.
		if (FTPReply.isPositiveCompletion(reply)) {
			isConnectionSuccess = mFtpClient.login("FTP_USER", "FTP_PASSWORD");// 登录
			if (isConnectionSuccess) {
				isConnectionSuccess = mFtpClient.setFileType(FTP.BINARY_FILE_TYPE);
				if (isConnectionSuccess) {
					mFtpClient.enterLocalPassiveMode();
				}
			}
		} 
		return isConnectionSuccess;
	}

	// 关闭ftp连接
	public void disConnect() {
		logger.debug("disConnect");
		
		// Without a prior connect, or after an earlier disconnect, this does nothing.
		if (mFtpClient != null && mFtpClient.isConnected() == true) {
			try {
				mFtpClient.disconnect();
			} catch (IOException e) {
				logger.error("[error]--disConnect exception:" + e.getMessage());
			}
		}
	}

	// 改变ftp工作目录
	public boolean changeWorkingDirectory(String pathName) throws IOException {
		logger.debug("changeWorkingDirectory " + pathName);
		// The result of makeDirectory is ignored, so an existing directory is no obstacle and a
		// missing one is created before the change.
		mFtpClient.makeDirectory(pathName);
		return mFtpClient.changeWorkingDirectory(pathName);
	}
	
	public boolean store(String fileName, byte[] aData) {
		logger.debug("store " + fileName);
		boolean result = false; 
		// The bytes are read from memory. An empty array uploads a zero-byte file under the given
		// name in the current working directory.
		BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(aData));
		try {
			result = mFtpClient.storeFile(fileName, bis);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bis.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	public boolean store(File file) {
		logger.debug("store " + file.getName());
		boolean result = false;
		// A missing path or a directory is logged and returns false without contacting the server.
		if (file.exists() && !file.isDirectory()) {
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(file));
				// Only the bare file name is sent, so the upload lands in the server's current
				// working directory whatever the local path was.
				result = mFtpClient.storeFile(file.getName(), bis);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}else {
			logger.error("can not store file " + file.getName());
		}
		
		return result;
	}
	
	public boolean retrieve(String remoteFileName, File localFile) {
		logger.debug("retrieve " + remoteFileName);
		boolean result = false;
		FileOutputStream fos = null;
		try {
			// Opening the stream creates or empties the local file before any transfer, so a
			// failed retrieve can leave it empty or partly written.
			fos = new FileOutputStream(localFile);
			result = mFtpClient.retrieveFile(remoteFileName, fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}

	public FTPFile[] list() {
		logger.debug("list ");
		// Stays null when listing fails. A successful listing returns an array, which may be
		// empty.
		FTPFile[] files = null;
		try {
			files = mFtpClient.listFiles();
		} catch (IOException e) {
			logger.error("list failed. ");
			e.printStackTrace();
		}
		return files;
	}
}
