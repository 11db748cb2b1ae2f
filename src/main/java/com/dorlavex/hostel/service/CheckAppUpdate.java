/*
 * Finds whether a newer app package is offered at a download URL, then fetches and installs it.
 * check parses the running version and starts HttpCheckTask, which reads the package file name
 * from the address the URL redirects to and reports 0, 1 or 2 through update. update then starts
 * HttpDownloadTask to save that file and report complete, and installApk opens it. The callback,
 * file name and current version are fields of one shared instance.
 */
package com.dorlavex.hostel.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorlavex.hostel.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class CheckAppUpdate {
	// 从应用宝下载服务器上取到的文件名解析对应的版本号，判断是否有更新
	private AppUpdateCallback mCallback;
	private String mApkFilename;
	
	private final Logger logger = Logger.getLogger(CheckAppUpdate.class);
	private final String APP_URL = "http://www.myapp.com/downcenter/a/725319";

	private static CheckAppUpdate self;
	
	private CheckAppUpdate() {
		
	}
	
	/**
	 * Lazily creates one shared instance, so the callback and file name set by check persist for
	 * update and installApk.
	 */
	public static CheckAppUpdate getInstance() {
		if (self==null)
			self = new CheckAppUpdate();
		return self;
	}
	
	public void update(AppUpdateCallback callback) {
		logger.debug("update");
		// An empty name means no check has stored a file name since check cleared it; nothing
		// starts and the callback is not called.
		if (TextUtils.isEmpty(mApkFilename) || callback==null) {
			logger.error("null callback.");
			return;
		}
		
		mCallback = callback;
		HttpDownloadTask task = new HttpDownloadTask();
		task.execute();
	}
	
	private int majorVer, minorVer;
	
	public void check(String version, AppUpdateCallback callback) {
		logger.error("check");
		if (TextUtils.isEmpty(version) || callback==null) {
			logger.error("null input.");
			return;
		}
		
		mCallback = callback;
		mApkFilename = null;
		try {
			// Only the first two dot-separated parts are used: "3.1.0" gives major 3 and minor 1.
			// A one-part version returns here, and a non-numeric part throws and is caught below;
			// either way no task starts and the callback is never called.
			String[] v = version.split("\\.");
			if (v.length<2) {
				logger.error("error format version " + version);
				return;
			}
			majorVer = Integer.parseInt(v[0]);
			minorVer = Integer.parseInt(v[1]);
			logger.debug("curr major version:" + majorVer + ", minor:" + minorVer);
			new HttpCheckTask().execute();
		} catch (Exception e) {
			majorVer = 0;
			minorVer = 0;
		}
	}
	
	public void installApk(Activity context) {
		logger.debug("installApk()");
		File apkFile = new File(FileUtils.getAppBaseDir(), mApkFilename);
		if (apkFile.exists()) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
			context.startActivity(i);
		}
	}
	
	public boolean download() {
		boolean result = false;
		logger.debug("download ");
		
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		File apkFile = null;
		try {
			// The hostel.update.url system property, when set, replaces the built-in address here
			// and in checkUpdate.
			URL url = new URL(System.getProperty("hostel.update.url", APP_URL));
			conn = (HttpURLConnection)url.openConnection();
			conn.connect();
			is = conn.getInputStream();
			
			apkFile = new File(FileUtils.getAppBaseDir(), mApkFilename);
			if (apkFile.exists())
				apkFile.delete();
			fos = new FileOutputStream(apkFile);
			int numread;
			byte[] buf = new byte[512];
			while (true) {
				numread = is.read(buf);
				if (numread<=0)
					break;
				fos.write(buf, 0, numread);
			}
			
			// Closed and set to null here so the finally block does not close it again; result
			// becomes true only after the close succeeds, otherwise the finally block deletes the
			// partial file.
			fos.close();
			fos = null;
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos!=null) {
				try { fos.close(); } catch (IOException e) { }
			}
			if (is!=null) {
				try { is.close(); } catch (IOException e) { }
			}
			if (conn!=null)
				conn.disconnect();
			if (!result && apkFile!=null && apkFile.exists())
				apkFile.delete();
		}
		return result;
	}
	
	private Integer checkUpdate() throws ClientProtocolException, IOException {
		logger.debug("checkUpdate ");
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(System.getProperty("hostel.update.url", APP_URL));
		HttpContext context = new BasicHttpContext();

		String currentUrl;
		try {
			HttpResponse response = httpClient.execute(httpget, context);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new IOException(response.getStatusLine().toString());

			// The client follows redirects, so the request stored in the context is the last one
			// sent, and its address carries the package file name.
			HttpUriRequest currentReq = (HttpUriRequest)context.getAttribute("http.request");
			//直接下载文件会redirect到下载报名页面
			currentUrl = currentReq.getURI().toString();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		currentUrl = URLDecoder.decode(currentUrl, "UTF-8");

		// Example: a final address ending in /App_Ver_2.3.apk?x=1 gives "App_Ver_2.3.apk?x=1",
		// lowered to "app_ver_2.3.apk?x=1" and cut after ".apk" to "app_ver_2.3.apk". Lowering
		// comes before checkFilename, so "_Ver_" still matches.
		int i = currentUrl.lastIndexOf('/');
		if (i<0)
			mApkFilename = currentUrl;
		else
			mApkFilename = currentUrl.substring(i+1);
		
		Integer result = 0;
		if (mApkFilename!=null) {
			mApkFilename = mApkFilename.toLowerCase();
			i = mApkFilename.indexOf(".apk");
			if (i<0) {
				result = 0;
			} else {
				mApkFilename = mApkFilename.substring(0, i+".apk".length());
				result = checkFilename(mApkFilename);
			}
		} 
		return result;
	}
	
	private class HttpCheckTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			logger.debug("onPreExecute()");
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			logger.debug("doInBackground");
			// Any network or parse failure is printed and reported as 0, the same result as no
			// update.
			Integer result = 0;
			try {
				result = checkUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			logger.debug("onPostExecute " + result);
			mCallback.update(result);
		}
	
		/**
		 * If the task is cancelled, onPostExecute does not run, so the callback is not called.
		 */
		@Override
		protected void onCancelled() {
		}
	}
	
	private class HttpDownloadTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			logger.debug("onPreExecute()");
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			logger.debug("doInBackground");
			return download();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			logger.debug("onPostExecute " + result);
			mCallback.complete(result);
		}
	
		@Override
		protected void onCancelled() {
		}
	}
	/*
	 * 文件名中 "_ver_" 之后的部分按 "." 分隔，前两段为主版本号和次版本号
	 */
	private int checkFilename(String filename) {
		logger.debug("checkFilename " + filename);
		int urgent = 0;
		// Example with current version 2.1: "app_ver_2.3.apk" splits into "app" and "2.3.apk",
		// then into "2", "3" and "apk"; major 2 equals 2 and minor 3 exceeds 1, so the result is
		// 1. A name with major 3 gives 2, and a name without exactly one "_ver_" or with fewer
		// than three dot parts gives 0.
		String[] temp = filename.split("_ver_");
		if (temp==null || temp.length!=2)
			return 0;
		temp = temp[1].split("\\.");
		if (temp==null || temp.length<=2)
			return 0;
		int major = Integer.parseInt(temp[0]);
		int minor = Integer.parseInt(temp[1]);
		
		if (major>majorVer)
			urgent = 2;
		else if (major==majorVer && minor>minorVer)
			urgent = 1;
		return urgent;
	}
}
