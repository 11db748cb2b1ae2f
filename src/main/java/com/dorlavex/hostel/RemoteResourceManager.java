/*
 * Coordinates picture download, local caching and save notifications for objects identified by an
 * ObjectType and an id. One disk cache is shared by this manager, a fetcher and a saver; the
 * fetcher and saver both report to an inner observer that re-broadcasts their notifications to
 * this manager's observers, where PictureFetchObserver and PictureSaveObserver subclasses filter
 * them by id and file name. Store methods write a bitmap to a file laid out under the cache
 * directory by makeFile, then hand that path to the saver. The fetch and store methods refuse a
 * null or E_Other type before reaching the fetcher or saver, and shutdown stops fetcher and saver
 * before cleaning the cache.
 */
package com.dorlavex.hostel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.solvoria.common.GeoException;
import com.solvoria.common.ObjectType;
import com.dorlavex.hostel.util.FileUtils;
import com.dorlavex.hostel.util.ImageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class RemoteResourceManager extends Observable {
	private final Logger logger = Logger.getLogger(RemoteResourceManager.class);
	private HeadPhotoFetcher mFetcher;
	private HeadPhotoSaver mSaver;
    /**
     * Created at field initialization so it exists before the constructor registers it with the
     * fetcher and saver.
     */
    private RemoteObserver mFetcherObserver = new RemoteObserver();
    private Cache mDiskCache;
    private MyBaseApplication appInstance;
    
    /**
     * Create a scard based remote resource manager.
     */
    public RemoteResourceManager(MyBaseApplication app) {
        this(app, new ScardDiskCache());
    }
    
    /**
     * Create a custom remote resource manager.
     * 
     * @param disk_cache
     *          The disk cache manages a local disk directory/cache such that
     *          RemoteResourceManager can find out whether a file already exists.
     */
    public RemoteResourceManager(MyBaseApplication app, Cache disk_cache) {
    	appInstance = app;
        mDiskCache = disk_cache;
        // Fetcher and saver get the same cache object this manager queries, so files they write
        // are visible through exists, getFile and getInputStream.
        mFetcher = new HeadPhotoFetcher(mDiskCache);
        mFetcher.addObserver(mFetcherObserver);
        mSaver = new HeadPhotoSaver(mDiskCache);
        mSaver.addObserver(mFetcherObserver);
    }

    public boolean exists(Uri uri) {
        return mDiskCache.exists(uri.toString());
    }

    public File getFile(Uri uri) {
        logger.debug("getFile(): " + uri);
        File file = mDiskCache.getFile(uri.toString());
        // Throws GeoException instead of returning null, so callers such as makeFile never receive
        // a null File.
        if (file == null) throw new GeoException("Card not ready.");
        return file;
    }

    public InputStream getInputStream(Uri uri) throws IOException {
        logger.debug("getInputStream(): " + uri);
        return mDiskCache.getInputStream(uri.toString());
    }

    public boolean fetch(ObjectType type, long id) {
        logger.debug("fetch(): " + id);
        // Conditions run left to right and stop early: with picture fetching disabled or a null or
        // E_Other type, nothing is asked of the fetcher. true means the fetcher returned a
        // non-null value for the request.
        return (appInstance.pictureFetchEnabled() && null != type && type != ObjectType.E_Other 
        		&& mFetcher.fetchHeadPhoto(type, id) != null);
    }
    
    public boolean fetchUrl(ObjectType type, long id, final String pictureUrl) {
        logger.debug("fetchUrl(): " + pictureUrl);
        // Same gating as fetch, plus a null URL is refused.
        return (appInstance.pictureFetchEnabled() && null != type 
        		&& type != ObjectType.E_Other && pictureUrl != null 
        		&& mFetcher.fetchPictureByUrl(type, id, pictureUrl) != null);
    }

	public Bitmap fetchCachedHeadPhoto(ObjectType type, long id, final String pictureFilename) {
		// Returns null without asking the fetcher when type is null or E_Other or the filename is
		// null.
		if (null != type && type != ObjectType.E_Other && null != pictureFilename) {
			return mFetcher.getCachedPictureByUrl(type, id, pictureFilename);
		}
		return null;
	}

	public Bitmap fetchCachedHeadPhoto(ObjectType type, long id) {
		if (null != type && type != ObjectType.E_Other) {
			return mFetcher.getCachedHeadPhoto(type, id);
		}
		return null;
	}

	public Bitmap fetchCachedPicture(ObjectType type, long id, final String filename) {
		if (null != type && type != ObjectType.E_Other && null != filename) {
			return mFetcher.getCachedPicture(type, id, filename);
		}
		return null;
	}

	private String cachePicture (ObjectType type, long id, Bitmap bitmap, String urlPath) {
		// Any exception, including GeoException from makeFile when the cache gives no file, is
		// printed and leaves the result null; null also comes back when bitmap2File reports
		// failure.
		String cachedPath = null;
		try {
			File file = makeFile(Uri.parse(urlPath));
			if (ImageUtils.bitmap2File(bitmap, file.getAbsolutePath())) {
				cachedPath = file.getAbsolutePath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cachedPath;
	}

    /**
     * Store the head photo associated with the given type/id.
     * 
     * @param type The type of the object
     * @param id The id of the object
     * @param bitmap The picture associated with this object
     * @return true if the picture was cached locally.
     */
    public boolean storeHeadPhoto (ObjectType type, long id, Bitmap bitmap) {	
        logger.debug("storeHeadPhoto");
        boolean success = false;
    	if (null != type && type != ObjectType.E_Other && null != bitmap) {
			// The target location comes from the fetcher's getHeadPhotoPath for this type and id,
			// mapped onto the cache directory by makeFile.
			String cachedPath = cachePicture (type, id, bitmap, mFetcher.getHeadPhotoPath(type, id));
    		if (null != cachedPath) {
    			mSaver.save(type, id, cachedPath);
    		}
    		// Success reflects only whether the bitmap was written; the saver's return value is
    		// not checked here, unlike in storePicture.
    		success = (null != cachedPath);
    	}
    	return success;
    }

	public boolean storePicture(ObjectType type, long id, String picture) {
		logger.debug("storePicture " + picture);
		boolean success = false;
		if (null != type && type != ObjectType.E_Other && null != picture) {
			// Decodes the local file named by picture; if decoding gives null, the method returns
			// false and nothing is cached.
			Bitmap bitmap = ImageUtils.bitmapFromFile(picture);
			if (null != bitmap) {
				// cache the bitmap
				String cachedPath = cachePicture(type, id, bitmap, ImageUtils.getPictureUri(type, id,
                		FileUtils.getFilenameFromPath(picture)));
				// hand the cached picture to the saver
				if (null != cachedPath) {
					// Here success also requires the saver to return non-null.
					success = (null != mSaver.save(type, id, cachedPath));
				}
			}
		}
		return success;
	}
	
    /**
     * Maps the URI's path segments onto directories under the cache directory, creating missing
     * ones with mkdirs, and returns a File for the last segment without creating that file.
     * Example: a path /a/b/c.png gives directories cache/a and cache/a/b and the File
     * cache/a/b/c.png. If getFile already returns an existing file, it is returned untouched.
     */
    public File makeFile(final Uri uri) {
        logger.debug("makeFile " + uri.toString());
        File file = getFile(uri);
        if (!file.exists()) {
            File currLocalDir = mDiskCache.getCacheDirectory();
            List<String> pathSegs = uri.getPathSegments();
            Iterator<String> it = pathSegs.iterator();
			while (it.hasNext()) {
				String pathSeg = it.next();
				// The test compares names, so any segment equal to the last one is taken as the
				// file name and does not add a directory level.
				if (pathSeg.equals(uri.getLastPathSegment()))
					file = new File(currLocalDir, pathSeg);
				else {
					currLocalDir = new File(currLocalDir, pathSeg);
					if (!currLocalDir.exists() || !currLocalDir.isDirectory()) {
						logger.debug(currLocalDir.getAbsolutePath()
								+ " doesn't exist, create it now.");
						currLocalDir.mkdirs();
					}
					logger.debug("Now local working dir is "
							+ currLocalDir.getAbsolutePath());
				}
			}
        }
        return file;
    }

    /**
     * Invalidates the cached resource for the given uri.
     * 
     */
    public void invalidate(Uri uri) {
        mDiskCache.invalidate(uri.toString());
    }
    
    /**
     * The cache is cleaned last, after the fetcher and saver that use it are shut down.
     */
    public void shutdown() {
        mFetcher.shutdown();
        mSaver.shutdown();
        mDiskCache.cleanup();
    }

    public void clearCache() {
        mDiskCache.clear();
    }

    private class RemoteObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            // Observable notifies only when its changed flag is set, so setChanged must come
            // first; the data object from the fetcher or saver is passed on unchanged.
            setChanged();
            notifyObservers(data);
        }
    }
    
    /**
     * Subclasses register on the manager and get fetchCompleted only for notifications whose id
     * matches and whose request file name matches ignoring case.
     */
    public static abstract class PictureFetchObserver implements Observer {
        private long mId;
        private String requestFilename;
        
        public PictureFetchObserver(long id, final String request_file_path) {
            mId = id;
            // Only the file name of the path is kept for matching, e.g. a path ending in /x/y.jpg
            // matches results whose request file is y.jpg.
            requestFilename = FileUtils.getFilenameFromPath(request_file_path);
        }
        
        public PictureFetchObserver(long id) {
            mId = id;
            // Without a path, the observer matches the fixed head-photo file name.
            requestFilename = "_headphoto.png";
        }
        
        @Override
        public void update(Observable observable, Object data) {
            // Every notification is assumed to carry a FetchResult; any other data type fails this
            // cast.
            FetchResult result = (FetchResult)data;
            if (mId == result.getId() 
            		&& requestFilename.equalsIgnoreCase(result.getRequestFile())) {
                fetchCompleted(observable, ((FetchResult)data));
            }
        }

        abstract public void fetchCompleted(Observable observable, FetchResult result);
    }
    
    /**
     * Same matching as PictureFetchObserver but reported through saveCompleted; fetch and save
     * notifications reach all observers through one channel, so either class fires for any
     * matching FetchResult.
     */
    public static abstract class PictureSaveObserver implements Observer {
        private long mId;
        private String requestFilename;
        
        public PictureSaveObserver(long id, final String request_file_path) {
            mId = id;
            requestFilename = FileUtils.getFilenameFromPath(request_file_path);
        }
        
        public PictureSaveObserver(long id) {
            mId = id;
            requestFilename = "_headphoto.png";
        }

        @Override
        public void update(Observable observable, Object data) {
            FetchResult result = (FetchResult)data;
            if (mId == result.getId() 
            		&& requestFilename.equalsIgnoreCase(result.getRequestFile())) {
                saveCompleted(observable, ((FetchResult)data));
            }
        }
        
        abstract public void saveCompleted(Observable observable, FetchResult result);
    }
       
    // The returned stream stays open; the caller closes it.
    private InputStream GetImageByUrl(String pathUrl) throws MalformedURLException {
    	logger.debug("GetImageByUrl");
		// A malformed URL throws here, before the try, so it reaches the caller instead of
		// producing null.
		URL url = new URL(pathUrl); 
		InputStream is = null;
		HttpURLConnection conn = null;    
		try {
			conn = (HttpURLConnection) url.openConnection();
			logger.debug("conn = " + conn);
			is = new BufferedInputStream(conn.getInputStream());   
		} catch (IOException ex) {
			ex.printStackTrace();
			// On an I/O failure the connection is disconnected and null is returned.
			if (conn != null) {
				conn.disconnect();
			}
			return null;
		}
		return is;      
    }
    
    /**
     * Returns null when the URL is malformed or closing the stream fails; otherwise returns
     * whatever BitmapFactory decodes from the stream.
     */
    public Bitmap GetBitmapByUrl(String pathUrl) {
    	logger.debug("GetBitmapByUrl");
    	try {
    		InputStream is = GetImageByUrl(pathUrl);
    		Bitmap bitMap = BitmapFactory.decodeStream(is);
    		if (is != null) {
    			is.close();
    		}
    		return bitMap;
    	} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null; 	   	
    }
    
    /**
     * Same flow as GetBitmapByUrl, but builds a Drawable from the stream with the source name
     * "src".
     */
    public Drawable GetDrawableByUrl(String pathUrl) {
    	logger.debug("GetDrawableByUrl");
    	try {
    		InputStream is = GetImageByUrl(pathUrl);
    		Drawable d = Drawable.createFromStream(is, "src");  	   
    		if (is != null) {
    			is.close();
    		}
    		return d;
    	} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null; 	   	
    }
}
