/*
 * Process-wide singleton wrapping one BitmapCache. Every operation locks on that cache, so puts,
 * lookups and removals from different threads do not interleave.
 */
package com.selmetix.chesshall.cache;

import android.graphics.Bitmap;

public class GlobalBitmapCache {

	private static final String TAG = GlobalBitmapCache.class.getSimpleName();
	private static final GlobalBitmapCache instance = new GlobalBitmapCache();
	private final BitmapCache mCache;

	private GlobalBitmapCache() {
		mCache = new BitmapCache(2048);
	}

	public static synchronized GlobalBitmapCache getInstance() {
		return instance;
	}

	public void put(String key, Bitmap bmp) {
		synchronized (mCache) {
			mCache.put(key, bmp);
		}
	}

	/**
	 * A hit whose bitmap has been recycled is removed from the cache and reported as null, so a
	 * recycled bitmap is not handed out.
	 */
	public Bitmap get(String key) {
		synchronized (mCache) {
			Bitmap b = mCache.get(key);
			if (b != null && b.isRecycled()) {
				mCache.remove(key);
				b = null;
			}
			return b;
		}
	}

	public void remove(String key) {
		synchronized (mCache) {
			mCache.remove(key);
		}
	}

	public void clearAll() {
		synchronized (mCache) {
			mCache.evictAll();
		}
	}

}
