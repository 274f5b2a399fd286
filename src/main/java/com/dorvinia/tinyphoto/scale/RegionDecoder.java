package com.dorvinia.tinyphoto.scale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;

/**
 * Decodes rectangular parts of one source image at a chosen sample size. Callers check isReady
 * before decodeRegion and call recycle to release what the decoder holds.
 */
public interface RegionDecoder {

    /**
     * Determine whether the decoder is set up so {@link #decodeRegion(Rect, int)} can be called.
     * @return true if the decoder is ready to be used.
     */
    boolean isReady();

    /**
     * Release any resources held by the decoder.
     */
    void recycle();

    /**
     * Determine the size of the source image.
     * @param context calling {@link Context}.
     * @param uri URI of the source image file.
     * @return Dimensions of the source image.
     */
    Point readSize(Context context, Uri uri) throws PackageManager.NameNotFoundException, IOException;

    /**
     * Decode a region of the image.
     *
     * @param sRect Rectangle containing top (y), left (x), bottom (y) and right (x) coordinates of the image region to decode.
     * @param inSampleSize Sample size for subsampling the returned {@link Bitmap} as per {@link android.graphics.BitmapFactory.Options#inSampleSize}.
     * @return A {@link Bitmap} containing the decoded region.
     */
    Bitmap decodeRegion(Rect sRect, int inSampleSize);
}
