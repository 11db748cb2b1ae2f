/*
 * Installs a process-wide crash handler that writes each uncaught exception to a timestamped log
 * in the crash directory and later uploads those logs by FTP. register must run first: it stores
 * the application, replaces the default handler while keeping the previous one, and sets up three
 * upload triggers, which are an immediate one, a server-connected callback and a file observer
 * that fires when a crash log is created. Each trigger starts a thread running checkErrorAndSend,
 * which is synchronized so uploads run one at a time. A log is deleted only after its FTP store
 * succeeds, so a failed upload is retried on the next trigger.
 */
package com.dorlavex.hostel.error;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.FileObserver;

import com.solvoria.interface2.roles.Role;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyFtpClient;
import com.dorlavex.hostel.service.ServerConnectionStateReceiver;
import com.dorlavex.hostel.util.FileUtils;
import com.dorlavex.hostel.util.StringFormatters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final Logger logger = Logger.getLogger(ExceptionHandler.class);
	
	public static final boolean DEBUG = true;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private static ExceptionHandler INSTANCE;
	private MyBaseApplication mContext;
	private ErrorFileObserver mErrFileOb;
	private ServerConnectionStateReceiver mServerConnectionReceiver;
	
	private ExceptionHandler() {}
	
	public static ExceptionHandler getInstance() {
        if (INSTANCE == null)
        	INSTANCE = new ExceptionHandler();
        return INSTANCE;
    }
	
	/**
	 * Stops only the file observer; the installed default handler and the server receiver stay in
	 * place.
	 */
	public void unregister() {
		if (mErrFileOb != null)
			mErrFileOb.stopWatching();
	}
	
	public void register(MyBaseApplication ctx) {
		logger.debug("register()");
		this.mContext = ctx;
		getInstance().init(this.mContext);
		
		mErrFileOb = new ErrorFileObserver(FileUtils.createCrashDir().getAbsolutePath());
		mErrFileOb.startWatching();
		
		mServerConnectionReceiver = new ServerConnectionStateReceiver(this.mContext) {
			public void connected() {
				logger.debug("Server connected!");
				sendCrashTask();
			}
			public void disconnected() {
				logger.debug("Server disconnected!");
			}
		};
		mServerConnectionReceiver.register();
		
		sendCrashTask();
	}
	
	private void sendCrashTask() {
		logger.debug("sendCrashTask()");
		new Thread(new Runnable() {
			public void run() {
				ExceptionHandler.this.checkErrorAndSend();
			}
		}).start();
	}
	
	private void init(Context ctx) {
		// Keeps the previous handler so uncaughtException can pass on exceptions that
		// handleException declines.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		logger.debug("uncaughtException");
		// handleException returns false only for a null throwable. In that case the previous
		// handler, if one exists, receives the exception; in every other case the process is
		// killed here.
		if (!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			try {
                // Waits three seconds, then kills the process and exits with status 10.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
		}
	}

	private boolean handleException(Throwable ex) {
		logger.debug("handleException");
		if (ex == null) {
			return false;
		}
		
        ex.getStackTrace();
        final String exMsg = ex.getMessage() + "\n";
        
        // Report layout: user line, exception message, version line, one name=value line per Build
        // field, then the full stack trace.
        StringBuffer sbuf = new StringBuffer();
		sbuf.append(getUserInfo());
		sbuf.append(exMsg);
        sbuf.append(getVersionInfo() + "\n");
        sbuf.append(getMobileInfo() + "\n");
        sbuf.append(getErrorInfo(ex));
        
        String timestamp = System.currentTimeMillis() + "";
        // The millisecond timestamp gives a name such as crash_1000.log; creating that file in the
        // watched directory triggers ErrorFileObserver.
        String fileName = "crash_" + timestamp + ".log";
        FileOutputStream fos = null;
        try { 
        	File dir = FileUtils.createCrashDir();
			File f = new File(dir, fileName);
			fos = new FileOutputStream(f, true);
			
			fos.write(sbuf.toString().getBytes());
			fos.flush();
			logger.debug(f.getAbsolutePath() + " write complete.");
		} catch (Exception e) {
			// Write failures are only printed; the method still returns true, so the process is
			// still killed.
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	private synchronized void checkErrorAndSend() {
		logger.debug("checkErrorAndSend");
		File dir = FileUtils.createCrashDir();
		// Returns early when the crash directory is missing or is not a directory.
		if (dir == null || !dir.exists() || !dir.isDirectory()) {
			logger.debug("Crash directory does not exist.");
			return ;
		}
		
		File[] files = dir.listFiles();
	    for (int i = 0; i < files.length; ++i) {
	    	// Subdirectories are skipped; each regular file is uploaded on its own and kept for a
	    	// later retry if its upload fails.
	    	if (files[i].isFile()) {
	    		logger.debug("save " + files[i].getAbsolutePath());
	    		boolean result = ftpStore(files[i]);
		        if (result) {
		        	logger.debug("ftp store success, delete " + files[i].getAbsolutePath());
					files[i].delete();
		        } else {
		        	logger.debug("ftp store fail.");
		        }
	    	}
		}
	}
	
	private boolean ftpStore(File file) {
		logger.debug("ftpStore " + file.getAbsolutePath());
        MyFtpClient ftpClient = new MyFtpClient();
        boolean result = false;
		try {
			// The result stays false unless connect, the change to the remote crash directory and
			// store all succeed; the finally block disconnects on every path.
			if (ftpClient.connect()) {
				final String ftpDir = "crash";
				
				if (ftpClient.changeWorkingDirectory(ftpDir)) {
					result = ftpClient.store(file);
					logger.info("ftp store success.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			ftpClient.disConnect();
		}
		return result;
	}
	
	private String getErrorInfo(Throwable ex) {
		Writer writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        ex.printStackTrace(pw);
        pw.close();
        String error = writer.toString();
        return error;
	}
	
	private String getMobileInfo() {
        StringBuffer sb = new StringBuffer();
        try {
        	// Reads every declared field of android.os.Build by reflection. An exception, such as
        	// a null value, ends the loop but keeps the lines gathered so far.
        	Field[] fields = Build.class.getDeclaredFields();
        	for (Field field : fields) {
                field.setAccessible(true);
                String name = field.getName();
                String value = field.get(null).toString();
                sb.append(name + "=" + value);
                sb.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }
	
	private String getVersionInfo() {
		String versionInfo = null;
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            versionInfo = "Version:" + pi.versionName + ", VersionCode:" + pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            versionInfo = "Unknown package version information.";
        }
        return versionInfo;
	}
	
	private String getUserInfo() {
		String info = null;
		
		Role role = mContext.getCurrentRole();
		// With no signed-in role the report begins with a marker that has no trailing newline, so
		// the exception message follows it on the same line. Otherwise the report begins with the
		// current time, person name, user id and a formatted time.
		if (null == role) {
			info = "(Not Sign in User.)";
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(Calendar.getInstance().getTime().toString() + ",");
			sb.append(role.getUser().getPersonName());
			sb.append(", Id:" + role.getUserId());
			sb.append(", time:" + StringFormatters.formatDateTime(Calendar.getInstance().getTime()).toString());
			sb.append("\n");
			info = sb.toString();
		}
		
		return info;
	}
	
	public class ErrorFileObserver extends FileObserver {
		public String absolutePath;
		
		public ErrorFileObserver(String path) {
			super(path, FileObserver.ALL_EVENTS);
			absolutePath = path;
		}
		
		@Override
		public void onEvent(int event, String path) {
			logger.debug("onEvent " + event);
			// Events on the watched directory itself arrive with a null path and are ignored.
			if (path == null)
				return ;
			
			// only react to file creation
			if ((event & FileObserver.CREATE) != 0) {
				logger.debug("File is created, " + path);
				try {
					// Waits 500 ms on the observer's thread before starting an upload thread for
					// the new log.
					Thread.sleep(500);
					Thread.yield();
					sendCrashTask();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
