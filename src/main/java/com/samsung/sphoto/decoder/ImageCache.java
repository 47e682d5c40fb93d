package com.samsung.sphoto.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.samsung.sphoto.decoder.Utils.DecoderUtil;
import com.samsung.sphoto.decoder.build.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Decoded pictures by key: the drawables themselves in memory, their bitmaps as JPEG files on disk.
 * Keys are the path followed by the column (and "ff:" and the frame for videos), or by a width and height.
 */
public class ImageCache {
    private static final String CLASS_NAME = "ImageCache";
    private static final int DISK_CACHE_QUALITY = 70;

    private final LruCache<String, BitmapDrawable> mMemoryCache;
    private final long mDiskCacheSize;
    private File mDiskCacheDir;
    private long mDiskUsed = -1;

    public static class ImageCacheParams {
        public File diskCacheDir;
        public int memCacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        public long diskCacheSize = 50 * 1024 * 1024;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }
    }

    private ImageCache(ImageCacheParams params) {
        mDiskCacheDir = params.diskCacheDir;
        mDiskCacheSize = params.diskCacheSize;
        // Evicted bitmaps are not recycled: a fade may still be drawing them.
        mMemoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                return bitmap == null ? 1 : bitmap.getByteCount();
            }
        };
    }

    public static ImageCache getInstance(ImageCacheParams params) {
        return new ImageCache(params);
    }

    /**
     * Opens the disk cache; the disk calls also open it themselves, so none waits for this one.
     */
    public synchronized void initDiskCache() {
        if (mDiskCacheDir != null && mDiskUsed < 0) {
            mDiskCacheDir.mkdirs();
            mDiskUsed = 0;
            File[] files = mDiskCacheDir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                mDiskUsed += files[i].length();
            }
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        File file = getDiskFile(key);
        if (file == null || !file.exists()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * toDisk also keeps the bitmap on disk, for loads keyed by column.
     */
    public void addBitmapToCache(String key, BitmapDrawable value, boolean toDisk) {
        if (key == null || value == null) {
            return;
        }
        mMemoryCache.put(key, value);

        File file = toDisk ? getDiskFile(key) : null;
        if (file == null || value.getBitmap() == null) {
            return;
        }
        File temp = new File(file.getPath() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(temp);
            try {
                value.getBitmap().compress(Bitmap.CompressFormat.JPEG, DISK_CACHE_QUALITY, out);
            } finally {
                out.close();
            }
            long replaced = file.length();
            temp.renameTo(file);
            trimDiskCache(file.length() - replaced);
        } catch (IOException e) {
            Logger.error(CLASS_NAME, "addBitmapToCache", e);
            temp.delete();
        }
    }

    public void clearCache() {
        mMemoryCache.evictAll();
        File dir = mDiskCacheDir;
        File[] files = dir == null ? null : dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        synchronized (this) {
            if (mDiskUsed >= 0) {
                mDiskUsed = 0;
            }
        }
    }

    /**
     * Drops every entry of the file at path: all its columns, its video frame, and the width x height key.
     */
    public void clearTargetCache(String path, int width, int height) {
        for (String key : mMemoryCache.snapshot().keySet()) {
            if (key.startsWith(path) && key.substring(path.length()).matches("-?\\d+(ff:-?\\d+)?")) {
                mMemoryCache.remove(key);
            }
        }
        removeFromDisk(path + width + height);
        for (int column : DecoderUtil.COLUMNS) {
            removeFromDisk(path + column);
            removeFromDisk(path + column + "ff:0");
        }
    }

    /**
     * Each entry is written whole when it is added, so nothing waits here.
     */
    public void flush() {
    }

    public synchronized void close() {
        mDiskCacheDir = null;
    }

    private File getDiskFile(String key) {
        initDiskCache();
        File dir = mDiskCacheDir;
        return dir == null ? null : new File(dir, DecoderUtil.hashKey(key));
    }

    private void removeFromDisk(String key) {
        File file = getDiskFile(key);
        if (file != null && file.exists()) {
            long length = file.length();
            if (file.delete()) {
                trimDiskCache(-length);
            }
        }
    }

    /**
     * Adds delta to the bytes in use; past the limit the least recently used files go until
     * three quarters of it are left.
     */
    private synchronized void trimDiskCache(long delta) {
        mDiskUsed += delta;
        if (mDiskUsed <= mDiskCacheSize || mDiskCacheDir == null) {
            return;
        }
        File[] files = mDiskCacheDir.listFiles();
        if (files == null) {
            return;
        }
        final Map<File, Long> times = new HashMap<File, Long>();
        for (File f : files) {
            times.put(f, f.lastModified());
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(times.get(a), times.get(b));
            }
        });
        for (int i = 0; i < files.length && mDiskUsed > mDiskCacheSize * 3 / 4; i++) {
            mDiskUsed -= files[i].length();
            files[i].delete();
        }
    }
}
