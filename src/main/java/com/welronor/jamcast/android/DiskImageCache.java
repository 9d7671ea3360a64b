/*
 * Stores downloaded image bytes in a 32 MB DiskLruCache on disk and decodes them back into
 * Bitmaps, keyed by the decimal string of the URL's hashCode. The cache opens lazily: put and
 * getBitmap call init when no cache is open. A failed open sets a flag that turns every later
 * init, put and getBitmap into a no-op returning false or null. The cache and flag are static;
 * init, put, getBitmap and clearCache synchronize on the class, so they never overlap.
 */
package com.welronor.jamcast.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskImageCache {
	private static final String TAG = "DiskImageCache";
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 32; // 32MB
	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;
	private static final int IO_BUFFER_SIZE = 8 * 1024;
	private static DiskLruCache mDiskCache;
	/**
	 * Once set it is never cleared, so a single failed open disables the disk cache for the rest
	 * of the process.
	 */
	private static boolean isDisabled = false;

	public static synchronized boolean init() {
		if (mDiskCache == null) {
			if (isDisabled) {
				return false;
			}
			try {
				mDiskCache = DiskLruCache.open(
						getDiskCacheDir(JamcastApplication.getContext(),
								"JamcastDiskLruCache"), APP_VERSION,
						VALUE_COUNT, DISK_CACHE_SIZE);
			} catch (Exception ex) {
				// Any failure to open counts, including a directory that cannot be created or an
				// unreadable journal.
				isDisabled = true;
				Lager.w(TAG, "Disk cache disabled", ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the whole array as value index 0 of the entry through an 8 KB buffer; the close in
	 * finally flushes that buffer into the entry's file.
	 */
	private static void writeBitmapToFile(byte[] input, DiskLruCache.Editor editor)
			throws IOException, FileNotFoundException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(editor.newOutputStream(0),
					IO_BUFFER_SIZE);
			out.write(input);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	private static File getDiskCacheDir(Context context, String uniqueName) {

		// External storage is used when it is mounted or not removable; otherwise the app's
		// internal cache dir. For example, a mounted SD card with a package cache dir of
		// /sdcard/Android/data/<pkg>/cache yields
		// /sdcard/Android/data/<pkg>/cache/JamcastDiskLruCache.
		final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()) || !isExternalStorageRemovable() ? getExternalCacheDir(
				context).getPath() : context.getCacheDir().getPath();

		return new File(cachePath + File.separator + uniqueName);
	}

	public static synchronized void put(String url, byte[] input) {
		if (isDisabled)
			return;

		if (mDiskCache == null && !init()) {
			return;
		}

		// A URL of any length maps to a short, file-name-safe key such as "-1502173612".
		final String key = Integer.toString(url.hashCode());
		DiskLruCache.Editor editor = null;
		try {
			// DiskLruCache returns null when another edit of the same key is still open, and the
			// write is then skipped.
			editor = mDiskCache.edit(key);
			if (editor == null) {
				return;
			}

			writeBitmapToFile(input, editor);

			mDiskCache.flush();
			// Commit publishes the entry; until then readers of the key see the previous value or
			// none.
			editor.commit();
		} catch (IOException e) {
			try {
				// Aborting discards a partly written file so a truncated image is never served
				// later.
				if (editor != null)
					editor.abort();
			} catch (IOException e2) {
				// don't care
			}
		}
	}

	/**
	 * Returns null when the cache is disabled or cannot be opened, when the key has no entry, or
	 * when the stored bytes do not decode as an image.
	 */
	public static synchronized Bitmap getBitmap(String url) {
		if (isDisabled)
			return null;

		if (mDiskCache == null) {
			init();
		}
		
		if (mDiskCache == null && !init()) {
			return null;
		}
		DiskLruCache.Snapshot snapshot = null;
		final String key = Integer.toString(url.hashCode());
		Bitmap bitmap = null;
		try {
			snapshot = mDiskCache.get(key);
			if (snapshot == null) {
				return null;
			}
			final InputStream in = snapshot.getInputStream(0);
			if (in != null) {
				final BufferedInputStream buffIn = new BufferedInputStream(in,
						IO_BUFFER_SIZE);
				bitmap = BitmapFactory.decodeStream(buffIn);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the snapshot releases the entry's file streams even when decoding fails.
			if (snapshot != null) {
				snapshot.close();
			}
		}
		return bitmap;
	}

	/**
	 * Deletes every entry along with the directory, then reopens an empty cache. It holds the same
	 * lock as put and getBitmap, so neither sees the cache closed midway. A delete that fails
	 * partway leaves the closed cache dropped, and the next put or getBitmap opens it again.
	 */
	public static synchronized void clearCache() {
		try {
			if(mDiskCache != null)
				mDiskCache.delete();
			mDiskCache = null;
			init();
		} catch (IOException e) {
			mDiskCache = null;
			e.printStackTrace();
		}
	}

	/**
	 * Valid only after a successful open; with no cache open this throws NullPointerException. It
	 * does not take the class lock.
	 */
	public static File getCacheFolder() {
		return mDiskCache.getDirectory();
	}

	public static boolean isExternalStorageRemovable() {
		// Before Gingerbread the platform has no query, so external storage is treated as
		// removable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Environment.isExternalStorageRemovable();
		}
		return true;
	}

	public static File getExternalCacheDir(Context context) {
		// From Froyo on, the platform supplies the external cache directory.
		if (hasExternalCacheDir()) {
			return context.getExternalCacheDir();
		}

		// Before Froyo we need to construct the external cache dir ourselves
		final String cacheDir = "/Android/data/" + context.getPackageName()
				+ "/cache/";
		return new File(Environment.getExternalStorageDirectory().getPath()
				+ cacheDir);
	}

	public static boolean hasExternalCacheDir() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
}
