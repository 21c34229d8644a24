/*
 * Two small bitmap makers: one decodes a drawable resource, the other makes a 1x1 ARGB_8888 bitmap
 * whose single pixel starts fully transparent.
 */
package com.dormevex.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {
	public static Bitmap createDefaultBitmap(Resources res, int resId) {
		return BitmapFactory.decodeResource(res, resId);
	}

	public static Bitmap createBlankBitmap() {
		return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}
}
