package com.selmetix.chesshall.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * LRU cache of bitmaps by key, sized in kilobytes: new BitmapCache(2048) keeps about 2 MB, and
 * the least recently used bitmaps are dropped first. Dropped bitmaps are not recycled, since a
 * view may still draw them.
 */
public class BitmapCache extends LruCache<String, Bitmap> {

	public BitmapCache(int maxSizeKb) {
		super(maxSizeKb);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// At least 1, so that tiny bitmaps still count towards the limit.
		return Math.max(1, value.getByteCount() / 1024);
	}

}
