package com.dormevex.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class BitmapUtil {
	// Draws the drawable into a bitmap of its own size, so XML and raster drawables both work.
	public static Bitmap createDefaultBitmap(Resources res, int resId) {
		Drawable d = res.getDrawable(resId);
		int w = Math.max(d.getIntrinsicWidth(), 1);
		int h = Math.max(d.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, w, h);
		d.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static Bitmap createBlankBitmap() {
		return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}
}
