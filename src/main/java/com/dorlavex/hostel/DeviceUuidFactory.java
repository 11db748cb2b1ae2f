package com.dorlavex.hostel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * One id per install. The first instance makes a random UUID and keeps it in the shared (not the
 * per-user) preferences file; later instances read it back, so the id lasts until the app's data
 * is cleared.
 */
public class DeviceUuidFactory {
	private static final Logger logger = Logger.getLogger(DeviceUuidFactory.class);

	private final UUID uuid;

	public DeviceUuidFactory(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				Preferences.SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
		final String id = Preferences.getDeviceId(prefs);
		if (id != null) {
			uuid = UUID.fromString(id);
		} else {
			uuid = UUID.randomUUID();
			Preferences.setDeviceId(prefs, uuid.toString());
			logger.debug("new device id " + uuid);
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
