package com.bumptech.glide.load.engine;

/** Stand-in for the image loader's disk cache choice (stubs/, see README); the stand-in keeps no disk cache. */
public enum DiskCacheStrategy {
    NONE
}
