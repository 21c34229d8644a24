package com.solvivan.advanced.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * The download dialog's thumbnail: the image scaled to fill the view and cropped around its
 * centre. Glide keeps a single transformation, so this one is the crop.
 */
public class ThumbnailTransform extends BitmapTransformation {
    private static final String ID = "com.solvivan.advanced.view.ThumbnailTransform";

    public ThumbnailTransform(Context context) {
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
    }

    // Glide caches transformed images under this key, and compares transformations with
    // equals and hashCode.
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ThumbnailTransform;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }
}
