/*
 * Uploads local files over FTP into the type/id directory on the server, using a pool of 10
 * threads. save() enters each request in mActiveRequestsMap and submits it only if an equal
 * request is not already there, so duplicate uploads in flight are skipped. Whatever the outcome,
 * the finished task removes its entry and sends observers a FetchResult.
 */
package com.dorlavex.hostel;

import com.solvoria.common.ObjectType;

import java.io.File;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Maintains 10 threads for uploading head photos over FTP.
 */
class HeadPhotoSaver extends Observable {

	private final Logger logger = Logger.getLogger(HeadPhotoSaver.class);

	/**
	 * Equality uses id and path (case-insensitive) only, so the same id and path under two object
	 * types count as one request.
	 */
	private class Request {
		ObjectType mType;
		Long mId;
		String mPath;

		public Request(ObjectType type, long id, String path) {
			mType = type;
			mId = id;
			mPath = path;
		}

		@Override
		public int hashCode() {
			return mId.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			return this == o ? true
		        : !Request.class.isInstance(o) ? false
		                : mId.longValue() != ((Request) o).mId.longValue() ? false
		                        : mPath.equalsIgnoreCase(((Request) o).mPath);
		}
	}

	/**
	 * Holds each upload from submission until its task's finally block ends.
	 */
	private ConcurrentHashMap<Request, Callable<Request>> mActiveRequestsMap;

	private ExecutorService mExecutor;
	protected Object mFtpClient;

	public HeadPhotoSaver(Cache cache) {
		mActiveRequestsMap = new ConcurrentHashMap<Request, Callable<Request>>();
		mExecutor = Executors.newFixedThreadPool(10);
	}

	/**
	 * Sets the changed flag so every result reaches observers.
	 */
	@Override
	public void notifyObservers(Object data) {
		setChanged();
		super.notifyObservers(data);
	}
	
	/**
	 * Returns null when an equal upload is already pending or when submission throws.
	 */
	public Future<Request> save(ObjectType type, long id, String path) {
		Future<Request> future = null;
		Request request = new Request(type, id, path);
		try {
			// The lock keeps the insertion and the submit together, in step with the removal done
			// under the same lock when a task ends.
			synchronized (mActiveRequestsMap) {
				// Create the upload request and put it on the map.
				Callable<Request> saver = uploadRequestCall(request);
				if (mActiveRequestsMap.putIfAbsent(request, saver) == null) {
					logger.debug("issuing new upload request for: " + request.mPath);
					// Submit the request to our executor.
					future = mExecutor.submit(saver);
				} else {
					logger.debug("Already have a pending request for: " + request.mPath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return future;
	}

	public void shutdown() {
		mExecutor.shutdownNow();
		try {
			while (!mExecutor.awaitTermination(10, TimeUnit.SECONDS))
				;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private Callable<Request> uploadRequestCall(final Request request) {
		Callable<Request> call = new Callable<Request>() {
			@Override
			public Request call() {
				logger.debug("Start FTP upload.");
				boolean ok = false;
				MyFtpClient ftpClient = new MyFtpClient();
				try {
					if (ftpClient.connect()) {
						logger.info("ftp connect success.");

						// N.B.: selecting directory relative to the one we logged in to.
						boolean cd = ftpClient.changeWorkingDirectory(request.mType.name());
						if (cd) {
							cd = ftpClient.changeWorkingDirectory(String.valueOf(request.mId));
						}
						if (!cd) {
							logger.error("ftp change working directory failed.");
						} else {
							File localFile = new File(request.mPath);
							// Stores the file into the current remote directory, type/id.
							ok = ftpClient.store(localFile);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					ok = false;
				} finally {
					ftpClient.disConnect();
					// The entry is removed before observers are notified, so an observer can save
					// the same file again at once.
					synchronized (mActiveRequestsMap) {
						mActiveRequestsMap.remove(request);
					}
					FetchResult result = new FetchResult();
					result.setId(request.mId);
					result.setRequestFile(request.mPath);
					result.setSuccess(ok);
					notifyObservers(result);
				}
				return request;
			}
		};
		return call;
	}
}
