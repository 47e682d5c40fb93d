package com.samsung.sphoto.decoder;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The one image loader of the app, with its own memory and disk cache. Every path is a local file.
 */
public class ImageFetcher extends ImageResizer {
    private static final String DISK_CACHE_DIRECTORY = "images";
    private static ImageFetcher mInstance;

    private ImageFetcher(Context context) {
        super(context);
        addImageCache(new ImageCache.ImageCacheParams(context, DISK_CACHE_DIRECTORY));
    }

    /**
     * Made on the first call, which must pass a context; later calls may pass null.
     */
    public static synchronized ImageFetcher getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ImageFetcher(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Decodes at once on the calling thread, without the caches; null when it cannot.
     */
    public Bitmap process(long id, String path, int reqWidth, int reqHeight, boolean isVideo, long frame) {
        return processBitmap(id, path, reqWidth, reqHeight, isVideo, frame);
    }
}
