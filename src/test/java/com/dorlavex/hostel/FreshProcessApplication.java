package com.dorlavex.hostel;

import com.dorlavex.hostel.error.ExceptionHandler;
import com.dorlavex.hostel.providers.CityDbManager;
import com.dorlavex.hostel.providers.HistoryDbManager;
import com.dorlavex.hostel.providers.OtaOrderDbManager;
import com.dorlavex.hostel.providers.PeopleManager;
import com.dorlavex.hostel.service.CheckAppUpdate;

import java.lang.reflect.Field;

/**
 * The app's own application, started as in a new process: Robolectric keeps one JVM for many
 * tests, so the singletons a process would begin without are cleared before MyApplication starts.
 * Named in src/test/resources/robolectric.properties.
 */
public class FreshProcessApplication extends MyApplication {

	@Override
	public void onCreate() {
		clear(ConnectionAgent.class, "singleton", null);
		clear(ConnectionAgent.class, "mIsServerConnected", true);
		clear(CityDbManager.class, "self", null);
		clear(HistoryDbManager.class, "self", null);
		clear(OtaOrderDbManager.class, "self", null);
		clear(PeopleManager.class, "mPrefs", null);
		clear(PeopleManager.class, "ownerId", 0L);
		clear(ExceptionHandler.class, "INSTANCE", null);
		clear(CheckAppUpdate.class, "self", null);
		Preferences.USER_PREF_FILE_NAME = Preferences.SHARED_PREF_FILE_NAME;
		super.onCreate();
	}

	private static void clear(Class<?> cls, String name, Object value) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
