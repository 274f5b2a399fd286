package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the image loader the app calls (stubs/, see README): {@code with(context).load(path)}
 * gives a request that decodes a local image file and sets it into an ImageView; {@code get(context)}
 * clears what it holds. There is no disk cache, only a memory cache of decoded bitmaps.
 */
public class Glide {
    static final Map<String, Bitmap> memoryCache = new HashMap<>();
    private static final Glide instance = new Glide();

    public static Glide with(Context context) {
        return instance;
    }

    public static Glide get(Context context) {
        return instance;
    }

    public a_2 load(String path) {
        return new a_2(path);
    }

    public void clearDiskCache() {
    }

    public void clearMemory() {
        synchronized (memoryCache) {
            memoryCache.clear();
        }
    }
}
