package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Stand-in for the image loader's request (stubs/, see README), under the short names the app calls:
 * a_6 thumbnail size factor, c_4 centre crop, d no animation, b_5 placeholder, a_10 error image,
 * a_13 skip the memory cache. {@link #into} decodes the file sampled down and sets it.
 */
public class a_2 {
    private static final int MAX_SIDE = 1024;
    private final String path;
    private float sizeFactor = 1f;
    private boolean centerCrop;
    private int placeholderRes;
    private int errorRes;
    private boolean skipMemoryCache;

    a_2(String path) {
        this.path = path;
    }

    public a_2 a_6(float sizeMultiplier) {
        sizeFactor = sizeMultiplier;
        return this;
    }

    public a_2 c_4() {
        centerCrop = true;
        return this;
    }

    public a_2 d() {
        return this;
    }

    public a_2 b_5(int placeholder) {
        placeholderRes = placeholder;
        return this;
    }

    public a_2 a_10(int error) {
        errorRes = error;
        return this;
    }

    public a_2 a_13(boolean skip) {
        skipMemoryCache = skip;
        return this;
    }

    public a_2 diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    public void into(ImageView view) {
        if (placeholderRes != 0) view.setImageResource(placeholderRes);
        if (centerCrop) view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap bitmap = skipMemoryCache ? null : Glide.memoryCache.get(path);
        if (bitmap == null) {
            bitmap = decode(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
            if (bitmap != null && !skipMemoryCache) {
                synchronized (Glide.memoryCache) {
                    Glide.memoryCache.put(path, bitmap);
                }
            }
        }
        if (bitmap != null) view.setImageBitmap(bitmap);
        else if (errorRes != 0) view.setImageResource(errorRes);
    }

    private Bitmap decode(String file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int wanted = Math.max(128, (int) (MAX_SIDE * sizeFactor));
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= wanted) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, options);
    }
}
