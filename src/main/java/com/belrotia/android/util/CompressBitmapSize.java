/*
 * Decodes image bytes into bitmaps, optionally downsampled to save memory, and offers helpers for
 * center-crop thumbnails and for picking a square crop size.
 */
package com.belrotia.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.ByteArrayInputStream;

public class CompressBitmapSize {
    public static Bitmap decodeFile(byte[] bytes) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the width and height into o, without allocating pixels, so
            // the sample size can be chosen before the real decode.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, o);
            int scale = 1;
            // Doubles the sample size while both halved sides stay at least 600; for 2400x1800,
            // scale 1 gives 1200x900, so scale becomes 2, then 600x450 fails, so the decode is
            // about 1200x900.
            while (o.outWidth / scale / 2 >= 600 && o.outHeight / scale / 2 >= 600) {
                scale *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, o2);
        } catch (Exception e) {
            // Any failure yields null; BitmapFactory also returns null for bytes it cannot decode.
            return null;
        }
    }

    public static Bitmap getResizedBitmap(Bitmap image, int bitmapWidth, int bitmapHeight) {
        return ThumbnailUtils.extractThumbnail(image, bitmapWidth, bitmapHeight);
    }

    public static int getSquareCropDimensionForBitmap(Bitmap bitmap) {
        // Returns the shorter side, e.g. 800 for 1200x800, the largest square that fits.
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            return bitmap.getHeight();
        }
        return bitmap.getWidth();
    }

    public static Bitmap getBitmapFromArray(byte[] bitmapdata) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            return BitmapFactory.decodeStream(new ByteArrayInputStream(bitmapdata), null, options);
        } catch (Exception e) {
            return null;
        }
    }
}
