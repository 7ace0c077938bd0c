package jp.valnovel.android.hsb.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value store: settings, login data and cached server replies (keyed by URL). One
 * private preferences file holds every value as a string, so a key may be written as one type and
 * read as another. A null key is stored as "null".
 */
public class DataStoreUtil {

	private static final String STORE_NAME = "data_store";

	private static DataStoreUtil instance;

	private SharedPreferences prefs;

	private DataStoreUtil(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized DataStoreUtil getInstance(Context context) {
		if (instance == null) {
			instance = new DataStoreUtil(context);
		}
		return instance;
	}

	public String getDataFromDb(String key, String defValue) {
		return prefs.getString(String.valueOf(key), defValue);
	}

	public void writeDataToDb(String key, String value) {
		prefs.edit().putString(String.valueOf(key), value).apply();
	}

	public void setDataInDb(String key, String value) {
		writeDataToDb(key, value);
	}

	public void removeDataFromDb(String key) {
		prefs.edit().remove(String.valueOf(key)).apply();
	}

	public int getIntFromDb(String key, int defValue) {
		try {
			return Integer.parseInt(getDataFromDb(key, null));
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public void writeIntToDb(String key, int value) {
		writeDataToDb(key, String.valueOf(value));
	}

	public long getLongFromDb(String key, long defValue) {
		try {
			return Long.parseLong(getDataFromDb(key, null));
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public void writeLongToDb(String key, long value) {
		writeDataToDb(key, String.valueOf(value));
	}

	public boolean getBooleanFromDb(String key, boolean defValue) {
		String value = getDataFromDb(key, null);
		return value == null ? defValue : Boolean.parseBoolean(value);
	}

	public void setDataBooleanDb(String key, boolean value) {
		writeDataToDb(key, String.valueOf(value));
	}
}
