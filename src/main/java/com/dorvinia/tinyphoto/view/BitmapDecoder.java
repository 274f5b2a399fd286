/*
 * Decodes local image files without loading more pixels than needed. A bounds-only pass gives the
 * dimensions, and a power-of-two sample size cuts down the decode. AppUtils.getScaledSize then
 * picks the exact final size. Only the Uri's path is read.
 */
package com.dorvinia.tinyphoto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import photo.resizer.app.util.AppUtils;

import java.io.IOException;

/**
 * Reads image files given as path or file:// Uris: bounds only, sampled decodes sized by the
 * longer side, and scaling to fit a box.
 */
public class BitmapDecoder {

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel, so 10 dp at density 1.5 gives 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Decodes only the bounds, so outWidth and outHeight are filled without allocating pixels.
     */
    public static BitmapFactory.Options readBounds(Uri uri, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, the call returns null; a file it cannot read leaves
        // outWidth and outHeight at -1.
        BitmapFactory.decodeFile(uri.getPath(), options);
        return options;
    }

    /**
     * Decodes the image so that its longer side is size, or smaller when the image itself is. The
     * largest power-of-two sample that keeps the longer side at least size is decoded, then scaled
     * down exactly. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampled(Uri uri, Context context, int size) throws IOException {
        BitmapFactory.Options bounds = readBounds(uri, context);
        int longerSide = Math.max(bounds.outWidth, bounds.outHeight);
        // Catches the -1 bounds of an unreadable file.
        if (longerSide <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Example: a 5000-pixel side asked for 1024. Samples 2 and 4 keep 2500 and 1250, while 8
        // would give 625, so 4 is used and the 1250 result is then scaled down.
        while (longerSide / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath(), options);
        if (bitmap != null && Math.max(bitmap.getWidth(), bitmap.getHeight()) > size) {
            int[] scaled = AppUtils.getScaledSize(bitmap.getWidth(), bitmap.getHeight(), size, size);
            bitmap = Bitmap.createScaledBitmap(bitmap, scaled[0], scaled[1], true);
        }
        return bitmap;
    }

    /**
     * Scales the bitmap to the largest size with its ratio that fits maxWidth x maxHeight.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Scales up as well as down, since getScaledSize fits the box whatever the source size.
        int[] size = AppUtils.getScaledSize(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
        return Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
    }
}
