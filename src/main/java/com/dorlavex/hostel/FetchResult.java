/*
 * Mutable record of one file fetch: the requested name, the local destination path, an ID and
 * whether the fetch succeeded. mId stays 0 and mSuccess stays false until their setters run.
 */
package com.dorlavex.hostel;

import com.dorlavex.hostel.util.FileUtils;

public class FetchResult {

	private String mRequestFile; // original name
	private String mDestFilePath;
	private long mId;
	private boolean mSuccess;
	
	public String getRequestFile() {
		return mRequestFile;
	}

	/**
	 * Stores what FileUtils.getFilenameFromPath returns for the path, unlike setDestFilePath,
	 * which keeps its argument as given.
	 */
	public void setRequestFile(String path) {
		this.mRequestFile = FileUtils.getFilenameFromPath(path);
	}

	public String getDestFilePath() {
		return mDestFilePath;
	}

	public void setDestFilePath(String filename) {
		this.mDestFilePath = filename;
	}

	public void setId( long id ) {
		mId = id;
	}
	
	public long getId() {
		return mId;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public void setSuccess(boolean success) {
		this.mSuccess = success;
	}
}
