package com.dorlavex.hostel.util;

import android.os.Environment;
import android.text.TextUtils;

import com.solvoria.common.GeoException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static final String NOMEDIA = ".nomedia";
	
	/**
	 * get image file name from from its path
	 * 
	 * @param path
	 * @return
	 */
	public static String getFilenameFromPath(String path) {
		String fileName = path;
		
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		
		if (path.toLowerCase().contains("http://")) {
			// do nothing, return the url directly
			fileName = path;
		} else {
			// With no separator the whole path is returned unchanged.
			int lastSepPos = path.lastIndexOf(File.separator);
			if (lastSepPos != -1) {
				fileName = path.substring(lastSepPos + 1);
			}
		}
		
		return fileName;
	}
	
	/**
	 * 复制文件
	 * 
	 * @param source
	 *            源文件
	 * @param destination
	 *            目标文件
	 */
	public static void copyFile(File source, File destination, boolean override) {
		// 判断源文件是否存在
		if (!source.exists()) {
			// A missing or unreadable source, or one that is not a plain file, silently copies
			// nothing.
			return;
		}
		if (source.isFile() && source.canRead()) {
			if (!destination.getParentFile().exists()) {
				destination.getParentFile().mkdirs();
			}
			// An existing destination is replaced only when override is true.
			if (destination.exists()) {
				if (!override) {
					return;
				}
				destination.delete();
			}
			FileInputStream fosfrom = null;
			FileOutputStream fosto = null;
			try {
				fosfrom = new FileInputStream(source);
				fosto = new FileOutputStream(destination);
				byte bt[] = new byte[1024];
				int c;
				// read returns -1 at end of stream, which ends the loop.
				while ((c = fosfrom.read(bt)) > 0) {
					fosto.write(bt, 0, c); // 将内容写到新文件当中
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// No partial copy is left behind to be uploaded later.
				destination.delete();
			} finally {
				if (fosfrom != null) {
					try {
						fosfrom.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fosto != null) {
					try {
						fosto.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

    public static File getAppBaseDir() {
		// All app folders live under this external-storage folder. The mkdirs result is not
		// checked, so the returned folder may not exist.
		File appBaseDir = new File(Environment.getExternalStorageDirectory(), "iXiaoYao");
		if (!appBaseDir.exists() || !appBaseDir.isDirectory()) {
			appBaseDir.mkdirs();
		}
		return appBaseDir;
	}
	
	public static final File createCrashDir() {
		File crashDir = new File(getAppBaseDir(), "crash");
		if (!crashDir.exists() || !crashDir.isDirectory()) {
			crashDir.mkdirs();
		}
		return crashDir;
	}
	
	public static final File createXmlDir() {
		File crashDir = new File(getAppBaseDir(), "xml");
		if (!crashDir.exists() || !crashDir.isDirectory()) {
			crashDir.mkdirs();
		}
		return crashDir;
	}
	
	public static final File createCacheDir() {
		final File appCacheDir = new File(getAppBaseDir(), "cache");
		if (!appCacheDir.exists()) {
			appCacheDir.mkdirs();
			if (!appCacheDir.isDirectory()) {
				// This throws only when the folder was absent and could not be created.
				throw new GeoException("Unable to create storage directory.");
			}
		}
		
		// make sure .nomedia file is exist
		File nomedia = new File(appCacheDir, NOMEDIA);
		// A .nomedia file keeps the Android media scanner from indexing cached images.
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				throw new GeoException("Unable to create .nomedia file.");
			}
		}
		
		return appCacheDir;
	}
	
	/**
	 * delete png and jpg files directly in the app base dir
	 */
	public static void deleteTempImageFiles() {
		File appHome = getAppBaseDir();
		if (appHome == null || !appHome.isDirectory()) {
			return;
		}
		
		try {
			File[] sub = appHome.listFiles();
			if (sub != null) {
				// Only direct children are visited, so the crash, xml and cache subfolders are
				// kept. The extension test ignores case, so ".JPG" files are also deleted.
				for (int i = 0; i < sub.length; i++) {
					// delete temp images
					if (sub[i] != null && sub[i].isFile()) {
						// delete only png and jpg files
						if (sub[i].getName().toLowerCase().endsWith(".png") ||
								sub[i].getName().toLowerCase().endsWith(".jpg")) {
							sub[i].delete();
						}
					}
				} // for
			} // if
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
