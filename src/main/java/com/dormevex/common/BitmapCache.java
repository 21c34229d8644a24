/*
 * Keeps decoded thumbnails in memory so each file is decoded once. getBitmap only looks a path up,
 * while loadBitmap reads and decodes the file and stores a successful result under that same path.
 */
package com.dormevex.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoded auto-save thumbnails keyed by file path, limited to an eighth of the heap.
 */
public class BitmapCache extends LruCache<String, Bitmap> {
	public BitmapCache() {
		// The limit is in bytes because sizeOf counts bytes, so a 256 MB heap gives a 32 MB cache;
		// the min keeps huge heaps within an int.
		super((int)Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE));
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getByteCount();
	}

	public Bitmap getBitmap(String path) {
		return get(path);
	}

	// Null when the file is missing or can't be decoded.
	public Bitmap loadBitmap(String path) {
		try (InputStream in = new FileInputStream(path)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap != null)
				put(path, bitmap);
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}
}
