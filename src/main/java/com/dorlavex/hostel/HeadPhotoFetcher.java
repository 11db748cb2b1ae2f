/*
 * Downloads pictures over HTTP or FTP into a type/id folder under the cache directory, and reads
 * cached files back as Bitmaps. Each fetch puts a Request at the front of a waiting list, unless
 * an equal request is already running. fire() then moves the newest waiting request to the running
 * list and submits a download Callable to a pool of 10 threads. When a download ends, it leaves
 * the running list, fires the next waiting request and sends observers a FetchResult. Both lists
 * are guarded by the monitor of mWaitingRequests.
 */
package com.dorlavex.hostel;

import android.graphics.Bitmap;

import com.solvoria.common.GeoException;
import com.solvoria.common.ObjectType;
import com.dorlavex.hostel.util.ImageUtils;
import com.dorlavex.hostel.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Maintains 10 threads for successive list head photo requests.
 */
class HeadPhotoFetcher extends Observable {

	private final Logger logger = Logger.getLogger(HeadPhotoFetcher.class);

	private Cache mResourceCache;
	private ExecutorService mExecutor;

	/**
	 * One download, keyed by object type, id and file name; for HTTP downloads the file name field
	 * holds the full URL.
	 */
	private class Request {
		ObjectType mType;
		Long mId;
		String mFilename;

		public Request(ObjectType type, long id, String filename) {
			mType = type;
			mId = id;
			mFilename = filename;
		}

		/**
		 * Uses only the id, which is consistent with equals because equal requests always share an
		 * id.
		 */
		@Override
		public int hashCode() {
			return mId.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			logger.debug("equals");
			if (this == o) {
				return true;
			} else if (!Request.class.isInstance(o)) {
				return false;
			}
			Request req = (Request) o;
			// mId is a boxed Long, so the values are compared rather than the references.
			if (mId.longValue() != req.mId.longValue()
					|| mType != req.mType)
				return false;
			return mFilename.equalsIgnoreCase(((Request) o).mFilename);
		}
	}

	/**
	 * Ordered newest first. Its monitor also guards mRunningRequests.
	 */
	private ArrayList<Request> mWaitingRequests = new ArrayList<Request>();
	/**
	 * Requests submitted to the executor whose download has not yet called finish().
	 */
	private ArrayList<Request> mRunningRequests = new ArrayList<Request>();

	public HeadPhotoFetcher(Cache cache) {
		mResourceCache = cache;
		mExecutor = Executors.newFixedThreadPool(10);
	}

	/**
	 * Observable delivers nothing unless the changed flag is set, so it is set on every call and
	 * each result reaches observers.
	 */
	@Override
	public void notifyObservers(Object data) {
		setChanged();
		super.notifyObservers(data);
	}

	public String getHeadPhotoPath(ObjectType type, long objectId) {
		return ImageUtils.getHeadPhotoPath(type, objectId);
	}

	public String getDir(ObjectType type, long objectId) {
		return ImageUtils.getDir(type, objectId);
	}

	/**
	 * Has three outcomes: null if the cache lookup throws, GeoException if the file is missing or
	 * does not decode, otherwise the decoded bitmap.
	 */
	public Bitmap getCachedHeadPhoto(ObjectType type, long objectId) {
		logger.debug("getCachedHeadPhoto " + type.toString() + " " + objectId);

		File file;
		try {
			file = mResourceCache.getFile(getHeadPhotoPath(type, objectId));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if (!file.exists()) {
			logger.debug("not found head photo cache file " + objectId);
			throw new GeoException("file not exist.");
		}

		Bitmap bm = ImageUtils.bitmapFromFile(file.getAbsolutePath());
		if (bm == null) {
			logger.debug("found 0 byte head photo cache file " + objectId);
			throw new GeoException("file error");
		}
		return bm;
	}

	public Bitmap getCachedPicture(ObjectType type, long objectId, String filename) {
		logger.debug("getCachedPicture " + filename);
		
		File file;
		try {
			file = mResourceCache.getFile(ImageUtils.getPictureUri(type, objectId, filename));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if (!file.exists()) {
			logger.debug("not found head photo cache file " + filename);
			throw new GeoException("file not exist.");
		}

		Bitmap bm = ImageUtils.bitmapFromFile(file.getAbsolutePath());
		if (bm == null) {
			logger.debug("found 0 byte head photo cache file " + filename);
			throw new GeoException("file error");
		}
		return bm;
	}

	public Bitmap getCachedPictureByUrl(ObjectType type, long objectId, String url) {
		logger.debug("getCachedPicture " + url);

		File file;
		try {
			// The file name is cut from the URL with Utils.getFilenameFromUrl, the same helper
			// getByHttp uses to name the downloaded file.
			file = mResourceCache.getFile(ImageUtils.getPictureUri(type, objectId, Utils.getFilenameFromUrl(url)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if (!file.exists()) {
			logger.debug("not found cache file " + url);
			throw new GeoException("file not exist.");
		}

		Bitmap bm = ImageUtils.bitmapFromFile(file.getAbsolutePath());
		if (bm == null) {
			logger.debug("found 0 byte cache file " + url);
			throw new GeoException("file error");
		}
		return bm;
	}

	public Future<Request> fetchPicture(ObjectType type, long objectId, String filename) {
		return fetchPhoto(type, objectId, filename);
	}

	/**
	 * The URL goes through as the file name; call() later picks HTTP because of its scheme prefix.
	 */
	public Future<Request> fetchPictureByUrl(ObjectType type, long objectId, String url) {
		return fetchPhoto(type, objectId, url);
	}

	public Future<Request> fetchHeadPhoto(ObjectType type, long objectId) {
		// This fixed name has no http prefix, so head photos are always fetched over FTP.
		return fetchPhoto(type, objectId, "_headphoto.png");
	}

	/**
	 * Returns the future of whatever fire() submits. For example, with B waiting and A already
	 * running, a new fetch of A is not queued, so fire() submits B and returns B's future. If
	 * nothing is waiting, it returns null.
	 */
	private Future<Request> fetchPhoto(ObjectType type, long objectId, String filename) {
		logger.debug("fetchPhoto " + objectId + "," + filename);
		addWaitingList(new Request(type, objectId, filename));
		return fire();
	}

	/**
	 * Removing the request lets a later fetch of the same picture be queued again.
	 */
	private void finish(Request request) {
		logger.debug("finish " + request.mFilename);
		try {
			synchronized (mWaitingRequests) {
				if (mRunningRequests != null) {
					mRunningRequests.remove(request);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes index 0, the newest request, so under load the latest requests are served first.
	 * Exceptions, such as a rejected submit, are printed and null is returned.
	 */
	private Future<Request> fire() {
		Future<Request> future = null;
		try {
			synchronized (mWaitingRequests) {
				if (mWaitingRequests.size() > 0) {
					Request request = mWaitingRequests.remove(0);
					logger.debug("fire picture request for " + request.mId + "," + request.mFilename);
					mRunningRequests.add(request);
					Callable<Request> fetcher = newDownloadRequestCall(request);
					future = mExecutor.submit(fetcher);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return future;
	}

	private void addWaitingList(Request request) {
		if (request == null) {
			logger.error("null input.");
			return;
		}
		logger.debug("addWaitingList " + request.mId + "," + request.mFilename);
		synchronized (mWaitingRequests) {
			// A request already running is dropped. One already waiting is moved to the front, so
			// waiting [A, B] plus B gives [B, A].
			if (!mRunningRequests.contains(request)) {
				mWaitingRequests.remove(request);
				mWaitingRequests.add(0, request);
			}
		}
	}

	/**
	 * shutdownNow interrupts running downloads. The loop then waits in 10-second slices until
	 * every task has ended, and stops early if this thread is interrupted.
	 */
	public void shutdown() {
		logger.debug("shutdown");
		mExecutor.shutdownNow();
		try {
			while (!mExecutor.awaitTermination(10, TimeUnit.SECONDS))
				;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private Callable<Request> newDownloadRequestCall(final Request request) {
		Callable<Request> call = new Callable<Request>() {
			// Creates only one directory level, and only when the path is missing or is not a
			// directory.
			private File cdLocalDir(File currDir, String dirName) {
				File dir = new File(currDir, dirName);
				if (!dir.exists() || !dir.isDirectory()) {
					logger.debug(currDir.getAbsolutePath() + " doesn't exist, create it now.");
					dir.mkdir();
				}
				logger.debug("Now local working dir is " + currDir.getAbsolutePath());
				return dir;
			}

			// Canonical paths resolve ".." and symbolic links. The appended separator stops base
			// /c/12 from accepting /c/123/x. Any IOException counts as outside.
			private boolean isInsideDir(File dir, File file) {
				try {
					String base = dir.getCanonicalPath();
					String path = file.getCanonicalPath();
					return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}

			// Writes the file to cache/type/id/filename after moving into type/id on the server,
			// relative to the login directory.
			private void getByFtp(Request request) {
				logger.debug("getByFtp");
				boolean ok = false;
				MyFtpClient ftpClient = new MyFtpClient();
				FetchResult result = new FetchResult();
				result.setId(request.mId);
				result.setRequestFile(request.mFilename);

				File currLocalDir = mResourceCache.getCacheDirectory();
				currLocalDir = cdLocalDir(currLocalDir, request.mType.name());
				currLocalDir = cdLocalDir(currLocalDir, String.valueOf(request.mId));

				File localFile = new File(currLocalDir, request.mFilename);
				// A name that escapes the folder, such as "../x", is rejected with ok still false,
				// so a failed result is reported.
				if (!isInsideDir(currLocalDir, localFile)) {
					logger.error("@ERROR#file name outside cache directory: " + request.mFilename);
				} else if (localFile.exists() && localFile.length() > 100) {
					logger.debug("File already downloaded.");
					ok = true;
					result.setDestFilePath(localFile.getAbsolutePath());
				} else {
					try {
						// The empty file and its parent folders are created before the transfer
						// starts.
						if (!localFile.exists()) {
							localFile.getParentFile().mkdirs();
							localFile.createNewFile();
						}

						logger.debug("Start FTP download. " + request.mFilename);
						if (ftpClient.connect()) {
							// N.B.: selecting directory relative to the one we logged in to.
							boolean cd = ftpClient.changeWorkingDirectory(request.mType.name());
							if (cd) {
								cd = ftpClient.changeWorkingDirectory(String.valueOf(request.mId));
							}
							if (!cd) {
								logger.error("@ERROR#ftp change working directory failed.");
							} else
								ok = ftpClient.retrieve(request.mFilename, localFile);
							// The path is set even when retrieve fails; the success flag tells
							// observers which case happened.
							result.setDestFilePath(localFile.getAbsolutePath());
						} else {
							logger.error("@ERROR#ftp connect failed.");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						ok = false;
					} finally {
						// On any failure the partial or empty file is deleted, so it is not left
						// behind in the cache.
						if (!ok && localFile != null && localFile.exists()) {
							localFile.delete();
						}
						ftpClient.disConnect();
						logger.debug("Ftp fetch request complete, " + request.mId + " " + ok);
					}
				}
				// finish runs before notifyObservers, so an observer that asks for the same
				// picture again is not rejected as still running.
				result.setSuccess(ok);
				finish(request);
				fire();
				notifyObservers(result);
			}

			private void getByHttp(Request httpReq) {
				logger.debug("getByHttp");
				boolean ok = false;
				FetchResult result = new FetchResult();
				result.setId(httpReq.mId);
				result.setRequestFile(httpReq.mFilename);

				File currLocalDir = mResourceCache.getCacheDirectory();
				currLocalDir = cdLocalDir(currLocalDir, httpReq.mType.name());
				currLocalDir = cdLocalDir(currLocalDir, String.valueOf(httpReq.mId));
				// The cached file is named after the last part of the URL.
				File localFile = new File(currLocalDir, Utils.getFilenameFromUrl(httpReq.mFilename));

				if (!isInsideDir(currLocalDir, localFile)) {
					logger.error("file name outside cache directory: " + httpReq.mFilename);
				} else if (localFile.exists() && localFile.length() > 100) {
					logger.debug("File already downloaded.");
					result.setDestFilePath(localFile.getAbsolutePath());
					ok = true;
				} else {
					logger.debug("Start HTTP download." + httpReq.mFilename);
					HttpURLConnection conn = null;
					InputStream is = null;
					FileOutputStream fos = null;
					try {
						if (!localFile.exists()) {
							localFile.getParentFile().mkdirs();
							localFile.createNewFile();
						}

						URL url = new URL(httpReq.mFilename);
						conn = (HttpURLConnection) url.openConnection();
						conn.setUseCaches(true);
						conn.setConnectTimeout(60000);
						// Only a 200 response is written to disk. Any other code leaves ok false,
						// so the placeholder file is deleted in finally.
						if (conn.getResponseCode() == 200) {
							is = new BufferedInputStream(conn.getInputStream());
							fos = new FileOutputStream(localFile);
							// Copies 1 KB at a time until read returns -1 at end of stream.
							byte[] buf = new byte[1024];
							int size = 0;
							while ((size = is.read(buf)) != -1) {
								fos.write(buf, 0, size);
							}

							fos.flush();
							logger.debug("fetch success. " + httpReq.mFilename);
							result.setDestFilePath(localFile.getAbsolutePath());
							ok = true;
							fos.close();
							// The streams are nulled after closing so that finally does not close
							// them again.
							fos = null;
							is.close();
							is = null;
						}
					} catch (IOException ioError) {
						logger.error("Exception occurs: " + httpReq.mFilename);
						ioError.printStackTrace();
					} finally {
						if (!ok && localFile != null && localFile.exists()) {
							logger.debug("delete corrupted file.");
							try {
								localFile.delete();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						if (fos != null) {
							logger.debug("close fos.");
							try {
								fos.close();
							} catch (IOException e) {
								logger.error("Close fos exception: " + httpReq.mFilename);
								e.printStackTrace();
							}
						}
						if (is != null) {
							logger.debug("close is.");
							try {
								is.close();
							} catch (IOException e) {
								logger.error("Close Is exception: " + httpReq.mFilename);
								e.printStackTrace();
							}
						}
						if (conn != null) {
							logger.debug("disconnect conn.");
							conn.disconnect();
						}
					}
				}

				logger.debug("Http fetch request complete. " + httpReq.mFilename);
				result.setSuccess(ok);
				finish(request);
				fire();
				notifyObservers(result);
			}

			@Override
			public Request call() {
				String lower = request.mFilename.toLowerCase();
				if (lower.startsWith("http://") || lower.startsWith("https://")) {
					getByHttp(request);
				} else {
					getByFtp(request);
				}
				return request;
			}
		};
		return call;
	}
}
