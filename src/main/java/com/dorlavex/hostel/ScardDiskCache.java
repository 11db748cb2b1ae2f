/*
 * Keeps cached data as files named by a hash under one cache directory, created when the cache is
 * constructed, and removes those files by several rules. getFile maps a key to a path; exists,
 * getInputStream and invalidate all build on it. cleanup removes files of 100 bytes or less,
 * cleanupAged removes files older than seven days under whatever directory it is given, and clear
 * removes the whole tree. All three walk subdirectories recursively and skip names ending in
 * .nomedia.
 */
package com.dorlavex.hostel;

import com.solvoria.common.GeoException;
import com.dorlavex.hostel.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class ScardDiskCache implements Cache {
    private final Logger logger = Logger.getLogger(ScardDiskCache.class);
	private File mCacheDir;
	
	public ScardDiskCache() {
		this.mCacheDir = FileUtils.createCacheDir();
	}
	
	public File getCacheDirectory() {
		return this.mCacheDir;
	}
	
	public boolean exists(String key) {
		File f = getFile(key);
		return f.exists();
	}
	
	@Override
	public File getFile(String hash) {
		File file = new File(mCacheDir.toString() + File.separator + hash);
		
		logger.debug("get sd card file:" + file.getAbsolutePath());
		return file;
	}

	@Override
	public InputStream getInputStream(String hash) throws IOException {
		logger.debug("getInputStream:" + hash);
		InputStream bitmapStream = null;
		File f = getFile(hash);
		// File.length() is 0 for a missing file as well as an empty one, so both cases raise
		// GeoException instead of opening a stream.
		if (0 >= f.length()) {
			logger.error("@ERROR#file empty." + hash);
			throw new GeoException("File empty.");
		}
		bitmapStream = new FileInputStream(f);
		return bitmapStream;
	}
	
	public void invalidate(String key) {
		getFile(key).delete();
	}
	
	// delete corrupted files
	public void cleanup() {
		cleanupCorrupted(mCacheDir);
	}
	
	/**
	 * Remove files whose size is at most 100 bytes.
	 */
	private void cleanupCorrupted(File dir) {
		logger.debug("cleanupCorrupted " + dir.getName());
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					cleanupCorrupted(f);
				} else {
					if (!f.getName().toLowerCase().endsWith(".nomedia")) { // skip .nomedia files
			        	if (f.length() <= 100) {
			        		logger.debug("Deleting corrupted file " + f.getAbsolutePath());
			        		f.delete();
			            }
					}
				}
			}
		}
	}
	
	/**
	 * Delete all files at least 7 days old; empty directories are removed.
	 */
	public void cleanupAged(File dir) {
		logger.debug("cleanupAged");
		// The cutoff is now minus seven days: a file last modified eight days ago is at or before
		// it and is deleted, while one modified six days ago stays.
		Calendar durable = Calendar.getInstance();
		durable.add(Calendar.DAY_OF_MONTH, -7);
		
		File[] files = dir.listFiles();
		// Only a directory with no entries, or one that cannot be listed, is deleted itself; a
		// non-empty one only loses its aged files in this pass.
		if (files == null || files.length == 0) {
			dir.delete();
		} else {
			for (File f : files) {
				if (f.isDirectory()) {
					cleanupAged(f);
				} else {
					if (!f.getName().toLowerCase().endsWith(".nomedia")) { // skip .nomedia files
			        	if (f.lastModified() <= durable.getTimeInMillis()) {
			        		logger.debug("Deleting aged file " + f.getAbsolutePath());
			        		f.delete();
			            }
					}
				}
			}
		}
	}
	
	// Clears the cache directory.
	public void clear() {
		this.remDir(mCacheDir);
	}
	
	/**
	 * Remove all files and sub-directories.
	 */
	private void remDir(File dir) {
		logger.debug("remDir " + dir.getName());
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					remDir(f);
				} else {
					if (!f.getName().toLowerCase().endsWith(".nomedia")) { // skip .nomedia files
						f.delete();
		            }
				}
			}
		}
		
		// Runs after the contents are gone, since File.delete cannot remove a directory that still
		// holds entries.
		dir.delete();
		
		try {
			// Every call, including each recursive one, pauses 500 ms, so clear takes at least
			// half a second per directory in the tree.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
