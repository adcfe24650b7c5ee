package com.galtevex.aircosmos.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.galtevex.aircosmos.managers.PersistenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Tools {

	/**
	 * The form in which the web service sends an article's publish date, and the one shown.
	 */
	private static final String PUBLISH_DATE_IN = "yyyy-MM-dd HH:mm:ss";
	private static final String PUBLISH_DATE_OUT = "dd/MM/yyyy";

	public static Point getScreenSize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * The device language code, e.g. "fr".
	 */
	public static String getLang() {
		return Locale.getDefault().getLanguage();
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static void closeKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void closeKeyboard(Activity activity, EditText editText) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * The display form of an article's publish date: "2014-03-21 10:30:00" gives "21/03/2014".
	 */
	public static String getDate(String date) {
		return getDate(date, PUBLISH_DATE_IN, PUBLISH_DATE_OUT);
	}

	/**
	 * Rewrites a date from inPattern to outPattern, in the device language. A date that does not
	 * match inPattern is returned as it is.
	 */
	public static String getDate(String date, String inPattern, String outPattern) {
		try {
			return new SimpleDateFormat(outPattern).format(new SimpleDateFormat(inPattern).parse(date));
		} catch (ParseException e) {
			Logger.l("Tools.getDate: " + date + " does not match " + inPattern);
			return date;
		}
	}

	private static File getCacheFolder(Activity activity) {
		return new File(new PersistenceManager().getCacheFolder(activity));
	}

	/**
	 * Creates <external storage>/<cache_folder>, where pictures and the image cache are kept.
	 */
	public static void initCache(Activity activity) {
		File folder = getCacheFolder(activity);
		if (!folder.exists() && !folder.mkdirs()) {
			Logger.l("Tools.initCache: cannot create " + folder);
		}
	}

	/**
	 * Writes the stream to <external storage>/<cache_folder>/name and returns that folder's path.
	 * The stream is left open.
	 */
	public static String storeImage(Activity activity, String name, InputStream is) throws IOException {
		File folder = getCacheFolder(activity);
		folder.mkdirs();
		OutputStream os = new FileOutputStream(new File(folder, name));
		try {
			copy(is, os);
		} finally {
			os.close();
		}
		return folder.getAbsolutePath();
	}

	/**
	 * Copies src to dst, replacing it; false when either cannot be opened or the copy fails.
	 */
	public static boolean copyFile(File src, File dst) {
		try {
			InputStream is = new FileInputStream(src);
			try {
				OutputStream os = new FileOutputStream(dst);
				try {
					copy(is, os);
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
			return true;
		} catch (IOException e) {
			Logger.l("Tools.copyFile: " + src + " -> " + dst + " failed: " + e);
			return false;
		}
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = is.read(buffer)) != -1) {
			os.write(buffer, 0, read);
		}
	}
}
