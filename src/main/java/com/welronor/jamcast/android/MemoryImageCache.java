package com.welronor.jamcast.android;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

public class MemoryImageCache
{
	private static final String TAG="MemoryImageCache";
	// Allocate 1/8 of available memory (in kB) for the image cache.
	private static final int CACHE_MAX_KILOBYTES = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
	private static LruCache<String,BitmapDrawable> _cache;

	/**
	 * Method for clearing the cache entirely. The cache remains useable following this call.
	 */
	public static void clear()
	{
		// Every entry point creates the cache on first use, so clear, put and get work before any
		// explicit setup.
		if (_cache == null) {
			initCache();
		}
		_cache.evictAll();
	}

	/**
	 * Method for storing a bitmap assoicated with the provided key url. If the url is already a key, no action is taken. Even if the provided
	 * BitmapDrawable is different than the value stored for the corresponding url, no action is taken.
	 * 
	 * @param key an id for the image, which is usually the web-source for the image but can be anything, this value can be used to retrieve the image
	 * @param drawable
	 */
	public static void put(String key, BitmapDrawable drawable)
	{
		if (_cache == null) {
			initCache();
		}
		// The first value stored under a key is kept, and later puts are ignored. The get also
		// counts as an access and refreshes the entry's recency.
		if (get(key) == null)
		{
			_cache.put(key, drawable);
		}
	}
	
	/**
	 * Method for retrieving a stored bitmap from the cache, given a unique key.
	 * 
	 * @param key 
	 */
	public static BitmapDrawable get(String key)
	{
		if (_cache == null) {
			initCache();
		}
		return _cache.get(key);
	}
	
	/**
	 * 
	 * Creates the LRU image cache for use. The key for this cache is the URL, which is unique and 
	 * therefore a good key for retrieving image bytes. 
	 */
	private static void initCache()
	{
		_cache = new LruCache<String, BitmapDrawable>(CACHE_MAX_KILOBYTES)
		{
			@Override
			protected int sizeOf(String key, BitmapDrawable value)
			{
				// Integer division means a bitmap under 1024 bytes counts as 0 kB toward the
				// limit.
				return (value.getBitmap().getByteCount() / 1024); // Value is drawable, and we are sized out in kb
			}
		};
	}
}
