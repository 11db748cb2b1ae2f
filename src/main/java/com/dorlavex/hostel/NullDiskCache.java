package com.dorlavex.hostel;

import com.solvoria.common.GeoException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A implementation of Cache which is not cache at all and 
 * throws out exception on every lookup.
 *
 */
public class NullDiskCache implements Cache {
	/**
	 * exists and getFile throw GeoException rather than returning false or null, so callers must
	 * catch it.
	 */
	@Override
	public boolean exists(String key) {
		throw new GeoException("not found SD card");
	}

	@Override
	public File getFile(String key) {
		throw new GeoException("not found SD card");
	}

	@Override
	public void invalidate(String key) {
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void clear() {
	}

	@Override
	public File getCacheDirectory() {
		// Null because there is no directory. Callers must handle it.
		return null;
	}

	@Override
	public InputStream getInputStream(String key) throws IOException {
		// Every lookup fails as a missing file.
		throw new FileNotFoundException();

	}
}
