package com.dorlavex.hostel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Filename-keyed files on disk. exists() allows a cheap check before getInputStream();
 * invalidate() drops one file while clear() drops all, and getFile() exposes the on-disk location.
 */
public interface Cache {
	/**
     * Retrieves a {@link InputStream} to a file.
     *
     * @param filename filename to retrieve.
     * @return stream to file.
     * @throws IOException if the cached file cannot be read.
     */
    InputStream getInputStream(String filename) throws IOException;

    /**
     * Get the file on disk of a given filename.
     *
     * @param filename to retrieve.
     * @return {@link File} of file.
     */
    File getFile(String filename);

    /**
     * Quick check to see if the file exists.
     *
     * @param filename to check
     * @return true if the file exists.
     */
    boolean exists(String filename);

    /**
     * Wipe out all cached files.
     */
    void clear();

    /**
     * Invalidate a given file.
     */
    void invalidate(String filename);

    /**
     * Garbage collection.
     */
    void cleanup();

    /** Returns the cache directory */
    File getCacheDirectory();
}
