/*
 * Loads one image, from a URL or a local file path, on a background thread and hands the result on
 * the UI thread to an ImageView, a listener, or both. Every image is re-encoded as PNG into a
 * cache folder. A static table maps each source string to its cached file, and the table is
 * serialized to cache.io so it survives restarts. init must run first because it sets the storage
 * folder and the screen size used to downsample downloads. The constructor reloads the table,
 * doInBackground fills _bitmap through download, and onPostExecute delivers it; every change to
 * the table holds the class lock.
 */
package com.galtevex.aircosmos.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class ImageCache extends AsyncTask<Void, Void, Void> {
	private static final String LOG_TAG = ImageCache.class.getSimpleName();
	public static final String FOLDER_SEPARATOR = "/";
	/**
	 * Set by init. Until init runs it stays empty, so the paths collapse to "<external
	 * storage>//".
	 */
	public static String MAIN_FOLDER = "";
	public static final String CACHE_FOLDER = "_cache_";
	public static final String CACHE_FILE = "cache.io";
	/**
	 * Maps each source URL or path to the absolute path of its cached PNG. It is shared by every
	 * instance, null only before the first load, and written whole to cache.io after each change.
	 */
	private static Map<String, String> _cacheTable = null;
	/**
	 * Screen size in pixels from init. While either is 0, downloadBitmap skips downsampling.
	 */
	private static int WIDTH = 0;
	private static int HEIGHT = 0;
	
	public static void init(Activity activity, int folderStringId) {
		Point p = Tools.getScreenSize(activity);
		MAIN_FOLDER = activity.getString(folderStringId);
		WIDTH = p.x;
		HEIGHT = p.y;		
	}
	
	/**
	 * Only onPostExecute calls these. onImageShow() follows a bitmap being set on the view,
	 * onImageShow(Bitmap) is used when showing is disabled and may receive null, and onImageFail
	 * covers an empty URL or no view with showing enabled.
	 */
	public interface ImageCacheListener {
		public void onImageShow(Bitmap bitmap);

		public void onImageShow();
		
		public void onImageFail();
	}
	
	private ImageCacheListener _listener;
	private String _url;
	private ImageView _imageView;
	private Bitmap _bitmap;
	private boolean _animate;
	private boolean _showImage;

	public ImageCache(ImageView imageView, String url) {
		_imageView = imageView;
		_url = url;
		_bitmap = null;
		_animate = true;
		_showImage = true;
		if (_imageView != null) {
			// The tag records which URL this view is waiting for. If the view is later given
			// another ImageCache with a different URL, onPostExecute sees the mismatch and does
			// not overwrite it.
			_imageView.setTag(url);
		}
		// Each new instance rereads cache.io and replaces the shared table, under the class lock
		// that every change and save of the table takes too.
		loadCache();
	}
	
	public ImageCache setListener(ImageCacheListener listener) {
		_listener = listener;
		return this;
	}

	/**
	 * Empties the table, removes the cache folder, then saves the empty table. cache.io sits one
	 * level above the cache folder, so it is overwritten rather than deleted.
	 */
	public static synchronized void clear() {
		_cacheTable = new HashMap<String, String>();
		delete(new File(getCacheFolderPath()));
		saveCache();
	}
	
	static private void delete(File f) {
		if (f.isDirectory()) {
			// A child directory fails c.delete() while it still has files. The recursive call then
			// empties it and deletes it.
			for (File c : f.listFiles()) {
				c.delete();
				delete(c);
			}
		}
		f.delete();
	}
	
	/**
	 * Tries the cached file first. If the entry is missing or the file will not decode, it fetches
	 * again and records the new file. If that also yields null, the entry just added is removed,
	 * so a failed source is not cached.
	 */
	private void download() {
		if (isOndisk(_url)) {
			_bitmap = loadFromDisk(new File(_cacheTable.get(_url)));
		}
		if (_bitmap == null) {
			_bitmap = storeToDisk();
			addToCache(getImageFilename());
		}
		if (_bitmap == null) {
			removeFromCache();
		}
	}
	
	private String getImageFilename() {
		// The hash of the whole URL keeps apart the images of two folders sharing a file name.
		return getCacheFolderPath() + Integer.toHexString(_url.hashCode()) + getFilename(_url);
	}
	
	private boolean isOndisk(String url) {
		return (_cacheTable != null) ? (_cacheTable.containsKey(url)) : false; 
	}
	
	private Bitmap loadFromDisk(File f) {
		return BitmapFactory.decodeFile(f.getAbsolutePath());
	}
	
	/**
	 * Only looks the path up in the table and does not check that the file still exists.
	 */
	public static File getImageFromCache(String url) {
		return ((_cacheTable != null) && _cacheTable.containsKey(url)) ? new File(_cacheTable.get(url)) : null;
	}
	
	private Bitmap storeToDisk() {
		Bitmap bmp;
		File cacheFolder = new File(getCacheFolderPath());
		if (!cacheFolder.exists()) {
			cacheFolder.mkdirs();
		}
		// Any source starting with "http", case ignored, is downloaded. Anything else is read as a
		// local file path and copied into the cache as PNG.
		if (_url.toLowerCase().startsWith("http")) {
			bmp = downloadBitmap(_url);
			bitmapToDisk(bmp, getImageFilename());		
		} else {
			File f = new File(_url);
			bmp = loadFromDisk(f);
			bitmapToDisk(bmp, getImageFilename());
		}
		return bmp;
	}
	
	private void addToCache(String filename) {
		synchronized (ImageCache.class) {
			if (_cacheTable == null) {
				_cacheTable = new HashMap<String, String>();
			}
			_cacheTable.put(_url, filename);
			saveCache();
		}
	}
	
	private void removeFromCache() {
		synchronized (ImageCache.class) {
			if (_cacheTable != null) {
				if (_cacheTable.containsKey(_url)) {
					_cacheTable.remove(_url);
					saveCache();
				}
			}
		}
	}
	
	/**
	 * Errors are printed and never thrown, so callers go on with the in-memory table even when
	 * writing cache.io failed.
	 */
	private static synchronized void saveCache() {
		String filename = getFolderPath() + CACHE_FILE;
		try (FileOutputStream fos = new FileOutputStream(filename)) {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(_cacheTable);
			oos.close();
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

	@SuppressWarnings("unchecked")
	private static synchronized void loadCache() {
		String filename = getFolderPath() + CACHE_FILE;
		try (FileInputStream fis = new FileInputStream(filename)) {
			ObjectInputStream ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Only HashMap and String may be deserialized. Anything else raises
					// InvalidClassException, an IOException, which lands in the catch blocks
					// below.
					if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected class in cache file");
					}
					return super.resolveClass(desc);
				}
			};
			_cacheTable = (Map<String, String>) ois.readObject();
			ois.close();
			
			// Returning here skips the reset below. Every failure path, including a missing file
			// on first run, falls through and leaves an empty table.
			return;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		_cacheTable = new HashMap<String, String>();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// With a null or empty source nothing is loaded, and onPostExecute then reports
		// onImageFail.
		if ((_url != null) && !_url.isEmpty()) {
			download();
		}
		return null;
	}

	/**
	 * Example: with external storage at /sdcard and MAIN_FOLDER "x", this gives "/sdcard/x/", and
	 * getCacheFolderPath gives "/sdcard/x/_cache_/".
	 */
	public static String getFolderPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + FOLDER_SEPARATOR + MAIN_FOLDER + FOLDER_SEPARATOR;
	}
	
	public static String getCacheFolderPath() {
		return getFolderPath()	+ CACHE_FOLDER + FOLDER_SEPARATOR;
	}

	/**
	 * These setters return this for chaining. They must run before execute, because onPostExecute
	 * reads the flags.
	 */
	public ImageCache enableAnimation() {
		_animate = true;
		return this;
	}

	public ImageCache disableAnimation() {
		_animate = false;
		return this;
	}
	
	public ImageCache doNoShowImage() {
		_showImage = false;
		return this;
	}
	
	/**
	 * Keeps the last "/" segment and replaces its last four characters with ".img". Example:
	 * ".../a/photo.jpg" gives "photo.img". A segment of three characters or fewer is kept as is.
	 */
	public String getFilename(String url) {
		String filename = url;
		String[] sp = filename.split("/");
		filename = sp[sp.length-1];
		if (filename != null) {
			if (filename.length() > 3) {
				filename = filename.substring(0, filename.length()-4)  + ".img";
			}
		}
		return filename;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		if ((_url != null) && !_url.isEmpty()) {
			if (_imageView != null) {
	    		// The fade-in runs even when the tag no longer matches and the bitmap is not set.
	    		if (_animate) {
	    			Animation animation = AnimationUtils.loadAnimation(_imageView.getContext(), android.R.anim.fade_in);
	    			_imageView.startAnimation(animation);
	    		}
	    		if (_showImage) {
	    			if (_url.equals(_imageView.getTag())) {
	    				_imageView.setImageBitmap(_bitmap);
	    				if (_listener != null) {
	    					_listener.onImageShow();
	    				}
	    			}
	    		} else {
	    			if (_listener != null) {
	    				_listener.onImageShow(_bitmap);
	    			}
	    		}
			} else if (_showImage && (_listener != null)) {
				_listener.onImageFail();
			} else if (!_showImage && (_listener != null)) {
				_listener.onImageShow(_bitmap);
			}
		} else {
			if (_listener != null) {
				_listener.onImageFail();
			}
		}
	}

	/**
	 * Returns false for a null bitmap or on any exception. PNG is lossless, so the quality value
	 * 100 has no effect on the output.
	 */
	private boolean bitmapToDisk(Bitmap bmp, String fname) {
		boolean result = true;
		FileOutputStream out;
		if (bmp == null) {
			return false;
		}
		try {
			new File(fname).createNewFile();
			out = new FileOutputStream(fname);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	private Bitmap downloadBitmap(String url) {
		int ratio = 1;
		Bitmap bitmap = null;
		try {
			URL url2 = new URL(url);
			URLConnection conn = url2.openConnection();
			
			//First time decode with inJustDecodeBounds=true to check dimensions
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        // The first pass reads only the size and consumes the stream, which is why a second
	        // connection is opened below for the real decode.
	        InputStream is = new FlushedInputStream(conn.getInputStream());
	        BitmapFactory.decodeStream(is, null, options);
	        is.close();
	        final int height = options.outHeight;
	        final int width = options.outWidth;
	        // Takes the larger of the two integer ratios. Example: a 3000x2000 image on a
	        // 1080x1920 screen gives height 2000/1920=1 and width 3000/1080=2, so the ratio is 2
	        // and the image decodes at about 1500x1000.
	        if ((WIDTH > 0) && (HEIGHT > 0)) {
	            if (height > HEIGHT) {
	                ratio = height / HEIGHT;
	            }
	            if (width > WIDTH) {
	    	        if (width / WIDTH > ratio) {
	    	        	ratio = width / WIDTH;
	    	        }
	            }
			} else {
				Logger.l("ImageCache has not been initialized!!!" + ratio);
			}
	        if (ratio > 1) {
	        	Logger.l("Rescaled image, ratio: " + ratio);
	        }
	        
	        // Decode bitmap with inSampleSize set
	        options.inJustDecodeBounds = false;
	        options.inSampleSize = ratio;
			
			url2 = new URL(url);
			conn = url2.openConnection();
			is = new FlushedInputStream(conn.getInputStream());
			bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	// Keeps skipping until n bytes are skipped or the end of the stream is reached
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				// A zero from the wrapped skip can mean either a stalled stream or its end.
				// Reading one byte tells them apart: -1 stops the loop, and any other value counts
				// as one skipped byte.
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						break;
					}
					bytesSkipped = 1L;
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
}
