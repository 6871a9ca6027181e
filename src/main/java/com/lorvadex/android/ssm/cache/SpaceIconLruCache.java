package com.lorvadex.android.ssm.cache;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.util.SparseArray;

import com.lorvadex.android.ssm.SystemUtils;

public class SpaceIconLruCache {

    private static final String TAG = SpaceIconLruCache.class.getSimpleName();
    private static final boolean DEBUG = SystemUtils.isDebugEnabled();

    private LruCache<String, Bitmap> bitmapCache;
    private SparseArray<String> spaceNames;

    public SpaceIconLruCache() {
        // Default sizeOf counts each entry as 1, so this holds at most 10 bitmaps whatever their
        // byte size.
        this.bitmapCache = new LruCache<String, Bitmap>(10);
        this.spaceNames = new SparseArray<String>();

    }

}
