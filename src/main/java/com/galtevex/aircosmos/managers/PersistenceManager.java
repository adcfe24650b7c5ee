/*
 * Keeps app settings in the private SharedPreferences file "PREFS" and caches serialized objects
 * as files in a folder on external storage. The string getters default to an empty string, which
 * callers such as LoginManager treat as absent. The boolean defaults to false, and the coordinates
 * default to map-centre values read from string resources. storeFile writes any object with Java
 * serialization, and getFile reads back only String content. The only state is the static folder
 * name, so instances can be created for each use.
 */
package com.galtevex.aircosmos.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.galtevex.aircosmos.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

public class PersistenceManager {
	/**
	 * Empty until the first getCacheFolder call loads it from the cache_folder resource;
	 * afterwards the cached value is reused.
	 */
	private static String MAIN_FOLDER = "";
	private static final String FOLDER_SEPARATOR = "/";
	private static final String CACHE_FILE_EXTENSION = ".io";

	private static final String PREF_USERID = "PREF_USERID";
	private static final String PREF_GCM_TOKEN = "PREF_GCM_TOKEN";
	private static final String PREF_USER = "PREF_USER";
	private static final String PREF_NOTIF_ACTIVATED = "PREF_NOTIF_ACTIVATED";
	private static final String PREF_LONG = "PREF_LONG";
	private static final String PREF_LAT = "PREF_LAT";

	private static final String PREFS = "PREFS";

	private String getPref(Activity activity, String prefName) {
		SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return settings.getString(prefName, "");
	}

	private boolean getBooleanPref(Activity activity, String prefName) {
		SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return settings.getBoolean(prefName, false);
	}

	private void storePref(Activity activity, String prefName, String val) {
		SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefName, val);
		// commit writes synchronously and returns whether it succeeded; that result is ignored
		// here.
		editor.commit();
	}

	public String getUserId(Activity activity) {
		return getPref(activity, PREF_USERID);
	}

	public void setUserId(Activity activity, String userId) {
		storePref(activity, PREF_USERID, userId);
	}

	public String getToken(Activity activity) {
		return getPref(activity, PREF_GCM_TOKEN);
	}

	public void storeToken(Activity activity, String token) {
		storePref(activity, PREF_GCM_TOKEN, token);
	}

	public String getUser(Activity activity) {
		return getPref(activity, PREF_USER);
	}

	public void storeUser(Activity activity, String user) {
		storePref(activity, PREF_USER, user);
	}

	public boolean isNotificationEnabled(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return settings.getBoolean(PREF_NOTIF_ACTIVATED, false);
	}

	public void setNotificationEnabled(Activity activity, boolean value) {
		SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_NOTIF_ACTIVATED, value);
		editor.commit();
	}

	public String getCacheFolder(Context context) {
		if (MAIN_FOLDER.isEmpty()) {
			MAIN_FOLDER = context.getString(R.string.cache_folder);
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ FOLDER_SEPARATOR + MAIN_FOLDER + FOLDER_SEPARATOR;
	}

	public void storeFile(Activity activity, String name, Object data) {
		File f = new File(getCacheFolder(activity));
		if (!f.exists()) {
			// Creates the cache folder and any missing parents before writing. The boolean result
			// is not checked, so a failure shows up as a FileNotFoundException below.
			f.mkdirs();
		}
		// For example, the name "homeArticles0" becomes external root + "/" + cache folder +
		// "/homeArticles0.io".
		String fileName = getCacheFolder(activity) + name
				+ CACHE_FILE_EXTENSION;
		try (FileOutputStream fos = new FileOutputStream(fileName)) {
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(data);
			// Closing the object stream flushes the serialized data. The file stream is then
			// closed again by try-with-resources.
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getFile(Activity activity, String name) {
		String fileName = getCacheFolder(activity) + name
				+ CACHE_FILE_EXTENSION;
		try (FileInputStream fis = new FileInputStream(fileName)) {
			ObjectInputStream is = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// Any class descriptor in the stream is rejected unless it names String. A
					// file holding another serialized type therefore fails with
					// InvalidClassException, which is caught below.
					if (!String.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"Unexpected class in cache file");
					}
					return super.resolveClass(desc);
				}
			};
			// Any stored object that gets past resolveClass is turned into text with toString.
			String file = is.readObject().toString();
			is.close();
			return file;
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
		}
		// A missing file, a rejected class or any other read error all give the same empty string.
		return "";
	}

	public float getLon(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A stored longitude wins. Before setLocation has run, the map-centre resource is parsed
		// as a float instead.
		return settings.getFloat(PREF_LONG,Float.parseFloat(activity.getString(R.string.map_center_lon)));
	}
	
	public float getLat(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return settings.getFloat(PREF_LAT,Float.parseFloat(activity.getString(R.string.map_center_lat)));
	}

	/**
	 * Float overload of storePref, picked by the argument type in setLocation.
	 */
	private void storePref(Activity activity, String prefName, float val) {
		SharedPreferences settings = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(prefName, val);
		editor.commit();
	}
	
	public void setLocation(Activity activity, double lon, double lat) {
		// The doubles are narrowed to float, which keeps about seven significant digits, so the
		// last decimals of a precise coordinate can be rounded.
		storePref(activity,PREF_LONG,(float)lon);
		storePref(activity,PREF_LAT,(float)lat);
	}

}
