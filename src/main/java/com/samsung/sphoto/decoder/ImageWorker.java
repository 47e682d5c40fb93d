/*
 * Loads thumbnails for an image grid and caches them in memory and on disk, handing results to
 * OnLoadImageListener targets. Each load builds a string key from the path plus the column count,
 * the requested size, or the video frame. A memory hit is delivered at once. On a miss, a
 * placeholder wrapper that weakly refers to a BitmapWorkerTask is installed on the listener. The
 * task then tries a thumbnail file, the disk cache and finally the subclass's processBitmap. Cache
 * maintenance (init, clear, flush, close) runs on background CacheAsyncTask jobs, and the shared
 * flags mPauseWork and mExitTasksEarly gate every running task.
 */
package com.samsung.sphoto.decoder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;

import com.samsung.sphoto.decoder.Utils.DecoderUtil;
import com.samsung.sphoto.decoder.Wrapper.BrokenImageDrawable;
import com.samsung.sphoto.decoder.Wrapper.OnLoadImageListener;
import com.samsung.sphoto.decoder.Wrapper.TransitionBitmapDrawable;
import com.samsung.sphoto.decoder.build.BuildConfig;
import com.samsung.sphoto.decoder.build.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses supply the actual decoding through processBitmap; this base class owns keying,
 * caching, cancellation and delivery to listeners.
 */
public abstract class ImageWorker {
    private static final String CLASS_NAME = "ImageWorker";
    /**
     * Passed to TransitionBitmapDrawable.startTransition as the duration and the start and end
     * alpha of the fade-in; 255 is fully opaque, so a fade starts at roughly 40% opacity.
     */
    public static final int FADE_IN_TIME = 400;
    public static final int FADE_IN_ALPHA_FROM = 100;
    public static final int FADE_IN_ALPHA_TO = 255;

    private ImageCache mImageCache;
    private ImageCache.ImageCacheParams mImageCacheParams;
    protected Context mContext;
    protected Resources mResources;
    private Bitmap mLoadingBitmap;
    /**
     * When true, tasks skip all decoding and onPostExecute discards results; setting it through
     * setExitTasksEarly also unpauses work so waiting tasks can finish.
     */
    private boolean mExitTasksEarly = false;
    /**
     * Read and written under mPauseWorkLock; background tasks block in doInBackground while it is
     * true and they are not cancelled.
     */
    protected boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();
    /**
     * Holds a strong reference to each placeholder wrapper, keyed by its load key, while its task
     * runs, because listeners and tasks only reach each other through weak references. Entries are
     * removed, and the wrapper released, in onPostExecute or when a task is detached.
     */
    private ConcurrentHashMap<String, AsyncBitmapWrapper> mAsyncDrawableMap;

    /**
     * Command codes sent as the first parameter of a CacheAsyncTask and dispatched in its
     * doInBackground switch.
     */
    private static final int MESSAGE_CLEAR = 0;
    private static final int MESSAGE_CLEAR_TARGET = 1;
    private static final int MESSAGE_INIT_DISK_CACHE = 2;
    private static final int MESSAGE_FLUSH = 3;
    private static final int MESSAGE_CLOSE = 4;
    private static final int MESSAGE_CLEAR_PREVIOUS_CACHE_FOLDER = 5;

    protected ImageWorker(Context context) {
        mContext = context;
        mResources = context.getResources();
        mAsyncDrawableMap = new ConcurrentHashMap<String, AsyncBitmapWrapper>();
        AsyncTask.init();
    }

    /**
     * Runs on a worker thread from doInBackground; frame is -1 unless a specific video frame was
     * requested, and a null return makes the task deliver the shared broken-image drawable
     * instead.
     */
    protected abstract Bitmap processBitmap(long id, String path, int reqWidth,
                                            int reqHeight, boolean isVideo, long frame);

    /**
     * Column-based load: the target width is the screen width divided by column and the height is
     * that width times imageRatio. Nothing happens when path or listener is null.
     */
    public void loadImage(long id, String path, OnLoadImageListener listener,
                          float imageRatio, int column, boolean isVideo, boolean doAlphaAnimation) {
        if (path == null || listener == null) {
            return;
        }

        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "loadImage", "start, path : " + path + ", column : " + column + ", imageRatio : " + imageRatio);
        }

        BitmapDrawable value = null;

        // For example, path "/a.jpg" in a 3-column grid gives key "/a.jpg3"; BitmapWorkerTask
        // builds the same key so that cancellation and map cleanup match it.
        String hash = path + column;

        if (mImageCache != null) {
            value = mImageCache.getBitmapFromMemCache(hash);
        }

        if (value != null) {
            // Bitmap found in memory cache
            if(doAlphaAnimation) {
                // A cached transition drawable restarts its fade only when it is not already
                // fading, so repeated binds during a fade don't restart it.
                if(value instanceof TransitionBitmapDrawable && !((TransitionBitmapDrawable) value).isRunningTransition()) {
                    ((TransitionBitmapDrawable) value).startTransition(FADE_IN_TIME, FADE_IN_ALPHA_FROM, FADE_IN_ALPHA_TO);
                }
            }

            listener.setCurrentColumn(column);
            listener.setDrawableWrapper(value);
        } else if (cancelPotentialWork(hash, listener)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(id, path, listener, imageRatio, column, isVideo, doAlphaAnimation);
            // The listener's current drawable becomes the placeholder's content, so the old image
            // stays visible until the new one arrives.
            BitmapDrawable currentDrawable = (BitmapDrawable) listener.getDrawableWrapper();

            final AsyncBitmapWrapper asyncDrawable = new AsyncBitmapWrapper(mResources, (currentDrawable == null? null : currentDrawable.getBitmap()), currentDrawable, task);
            // The wrapper is registered and installed on the listener before the task is started,
            // because the task only delivers to a listener whose current wrapper still points back
            // to it.
            addTemporaryAsyncDrawable(hash, asyncDrawable);
            listener.setCurrentColumn(column);
            listener.setDrawableWrapper(asyncDrawable);
            task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
        }

        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "loadImage", "end, path : " + path + ", column : " + column);
        }
    }

    /**
     * Same flow as the column-based load, but for one frame of a video; the frame number is part
     * of the key and is passed through to processBitmap.
     */
    public void loadImageFromVideo(long id, String path, OnLoadImageListener listener, float imageRatio, int column, int frame, boolean doAlphaAnimation) {
        if (path == null) {
            return;
        }

        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "loadImageFromVideo", "start, path : " + path + ", column : " + column + ", imageRatio : " + imageRatio + ", frame : " + frame);
        }

        BitmapDrawable value = null;

        // For example, "/v.mp4", column 3 and frame 2 give "/v.mp4" + "3" + "ff:" + "2" = "/v.mp4"
        // "3ff:2", which the task's video constructor reproduces exactly.
        String hash = path + column + "ff:" + frame;
        Logger.debug(CLASS_NAME, "loadImageFromVideo", "hash : " + hash);

        if (mImageCache != null) {
            value = mImageCache.getBitmapFromMemCache(hash);
        }

        if (value != null) {
            // Bitmap found in memory cache
            if(doAlphaAnimation) {
                if(value instanceof TransitionBitmapDrawable && !((TransitionBitmapDrawable) value).isRunningTransition()) {
                    ((TransitionBitmapDrawable) value).startTransition(FADE_IN_TIME, FADE_IN_ALPHA_FROM, FADE_IN_ALPHA_TO);
                }
            }

            listener.setCurrentColumn(column);
            listener.setDrawableWrapper(value);
        } else if (cancelPotentialWork(hash, listener)) {
            // isVideo is forced to true here, and this constructor also stores the frame so the
            // thumbnail-file shortcut is skipped.
            final BitmapWorkerTask task = new BitmapWorkerTask(id, path, listener, imageRatio, column, true, frame, doAlphaAnimation);
            BitmapDrawable currentDrawable = (BitmapDrawable) listener.getDrawableWrapper();

            final AsyncBitmapWrapper asyncDrawable = new AsyncBitmapWrapper(mResources, (currentDrawable == null? null : currentDrawable.getBitmap()), currentDrawable, task);
            addTemporaryAsyncDrawable(hash, asyncDrawable);
            listener.setCurrentColumn(column);
            listener.setDrawableWrapper(asyncDrawable);
            task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
        }

        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "loadImageFromVideo", "end, path : " + path + ", column : " + column);
        }
    }

    /**
     * Size-based load: the exact width and height are used both for decoding and in the key, and
     * the listener's column is set to -1 to mark that no grid column applies.
     */
    public void loadImage(long id, String path, OnLoadImageListener listener, int reqWidth, int reqHeight, boolean isVideo, boolean doAlphaAnimation) {
        if (path == null) {
            return;
        }

        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "loadImage", "start, path : " + path
                    + ", reqWidth : " + reqWidth + ", reqHeight : " + reqHeight + ", isVideo : " + isVideo);
        }

        BitmapDrawable value = null;

        // For example, "/a.jpg" with 200×300 gives key "/a.jpg200300".
        String hash = path + reqWidth + reqHeight;

        if (mImageCache != null) {
            value = mImageCache.getBitmapFromMemCache(hash);
        }

        if (value != null) {
            // Bitmap found in memory cache
            if(doAlphaAnimation) {
                if(value instanceof TransitionBitmapDrawable && !((TransitionBitmapDrawable) value).isRunningTransition()) {
                    ((TransitionBitmapDrawable) value).startTransition(FADE_IN_TIME, FADE_IN_ALPHA_FROM, FADE_IN_ALPHA_TO);
                }
            }

            // A column of -1 also tells the cache step (mColumn >= 0 check) that this result is
            // not column-based.
            listener.setCurrentColumn(-1);
            listener.setDrawableWrapper(value);
        } else if (cancelPotentialWork(hash, listener)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(id, path, listener, reqWidth, reqHeight, isVideo, doAlphaAnimation);
            BitmapDrawable currentDrawable = (BitmapDrawable) listener.getDrawableWrapper();

            final AsyncBitmapWrapper asyncDrawable = new AsyncBitmapWrapper(mResources, (currentDrawable == null? null : currentDrawable.getBitmap()), currentDrawable, task);
            addTemporaryAsyncDrawable(hash, asyncDrawable);
            listener.setCurrentColumn(-1);
            listener.setDrawableWrapper(asyncDrawable);
            task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
        }

        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "loadImage", "end, path : " + path + ", reqWidth : " + reqWidth
                    + ", reqHeight : " + reqHeight + ", isVideo : " + isVideo);
        }
    }

    /**
     * Uses the same key scheme as the column and video loads, so it finds exactly what those loads
     * cached.
     */
    public BitmapDrawable getBitmapDrawableFromMemCache(String path, int column, boolean isVideo, int frame) {
        BitmapDrawable value = null;
        if (path == null) {
            return null;
        }

        String hash;
        if (isVideo) {
            hash = path + column + "ff:" + frame;
        } else {
            hash = path + column;
        }

        value = mImageCache.getBitmapFromMemCache(hash);

        return value;
    }

    public void addBitmapDrawableInMemCache(String path, int column, BitmapDrawable drawable, boolean isVideo, int frame) {
        if (path == null) {
            return;
        }

        String hash;
        if (isVideo) {
            hash = path + column + "ff:" + frame;
        } else {
            hash = path + column;
        }

        // The third argument is true only for column-based entries (column >= 0), matching what
        // BitmapWorkerTask passes when it caches its own results.
        mImageCache.addBitmapToCache(hash, drawable, (column >= 0) ? true : false);
    }

    public BitmapDrawable getBitmapFromCache(String path) {
        if(mImageCache == null) {
            return null;
        }

        return getBitmapFromCache(path, 1);
    }

    /**
     * Finds any cached column variant of a path, scanning DecoderUtil.COLUMNS from index minColumn
     * - 1 to the end and returning the first hit.
     */
    public BitmapDrawable getBitmapFromCache(String path, int minColumn) {
        if(mImageCache == null) {
            return null;
        }

        int columnsLength = DecoderUtil.COLUMNS.length;
        String hash;
        BitmapDrawable value;

        // With minColumn 1 the scan starts at index 0; for each column value it tries the
        // still-image key and then the frame-0 video key, such as "/a.jpg4" before "/a.jpg4ff:0".
        for (int i = (minColumn - 1); i < columnsLength; i++) {
            hash = path + DecoderUtil.COLUMNS[i];
            value = mImageCache.getBitmapFromMemCache(hash);
            if (value != null) {
                return value;
            }

            hash = path + DecoderUtil.COLUMNS[i] + "ff:0";
            value = mImageCache.getBitmapFromMemCache(hash);
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * Returns the bitmap of any cached variant of the path, or null when none is in memory.
     */
    private Bitmap getLoadingBitmap(String path) {
        Bitmap loadingBitmap = null;

        BitmapDrawable bitmapDrawable = getBitmapFromCache(path);
        if(bitmapDrawable != null) {
            loadingBitmap = bitmapDrawable.getBitmap();
        }

        return loadingBitmap;
    }

    public void setLoadingImage(Bitmap bitmap) {
        mLoadingBitmap = bitmap;
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = drawableToBitmap(mResources.getDrawable(resId));
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is. Any other drawable is rendered onto a new
     * ARGB_8888 bitmap at its intrinsic size, which must be positive because Bitmap.createBitmap
     * rejects non-positive dimensions.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Replaces the worker's cache with the instance returned for these parameters, then
     * initialises its disk cache on a background task so the caller's thread is not blocked by
     * disk access.
     */
    public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
        mImageCacheParams = cacheParams;
        mImageCache = ImageCache.getInstance(mImageCacheParams);

        new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
    }

    public void addImageCache(FragmentActivity activity, String diskCacheDirectoryName) {
        mImageCacheParams = new ImageCache.ImageCacheParams(activity, diskCacheDirectoryName);
        mImageCache = ImageCache.getInstance(mImageCacheParams);

        new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
    }

    /**
     * The put is also synchronized on the map so that it cannot interleave with the
     * remove-then-release sequence in removeTemporaryAsyncDrawable.
     */
    private void addTemporaryAsyncDrawable(String key, AsyncBitmapWrapper drawable) {
        if (key != null) {
            synchronized (mAsyncDrawableMap) {
                mAsyncDrawableMap.put(key, drawable);
            }
        }
    }

    /**
     * After the entry is removed, the wrapper's inner drawable is dropped so it no longer keeps
     * the previous image alive.
     */
    private void removeTemporaryAsyncDrawable(String key) {
        if(key != null) {
            AsyncBitmapWrapper asyncDrawable;
            synchronized (mAsyncDrawableMap) {
                asyncDrawable = mAsyncDrawableMap.remove(key);
            }

            if(asyncDrawable != null) {
                asyncDrawable.release();
            }
        }
    }

    /**
     * Unpausing here wakes tasks blocked on mPauseWorkLock so they can see the new flag and return
     * quickly.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    protected ImageCache getImageCache() {
        return mImageCache;
    }

    /**
     * Detaches and cancels whatever task the listener's wrapper points to; the task's key is read
     * first because clear() sets it to null.
     */
    public void cancelWork(OnLoadImageListener listener) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(listener);
        if (bitmapWorkerTask != null) {
            final String key = bitmapWorkerTask.mKey;
            if (BuildConfig.DEBUG) { Logger.debug(CLASS_NAME, "cancelWork", "cancelWork - cancelled work for " + key); }
            detachBitmapWorkerTask(listener, key);
            bitmapWorkerTask.cancel(true);
            bitmapWorkerTask.clear();
            listener.getDrawableWrapper();
        }
    }

    /**
     * One background load. The constructor chosen fixes the decode size and the key, which must
     * equal the hash computed by the matching loadImage variant.
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
        private long mId;
        private String mPath;
        private String mKey;
        private int mWidth = 0;
        private int mHeight = 0;
        private int mColumn = -1;
        /**
         * A value of -1 means no specific video frame; only then is the precomputed thumbnail file
         * used.
         */
        private long mFrameCount = -1;
        private boolean mIsVideo = false;
        private boolean mDoAlphaAnimation = true;
        /**
         * Weak so that a pending task does not keep a discarded listener alive;
         * getAttachedOnLoadImageListener also checks that the listener still points back to this
         * task.
         */
        private final WeakReference<OnLoadImageListener> imageViewReference;

        public BitmapWorkerTask(long id, String path, OnLoadImageListener listener, float imageRatio, int column, boolean isVideo, long frame, boolean doAlphaAnimation) {
            mId = id;
            mPath = path;
            mColumn = column;
            mFrameCount = frame;
            // For example, a 1080-pixel-wide screen and column 4 give mWidth 270; with imageRatio
            // 1.5, mHeight is 405.
            mWidth = (int)(DecoderUtil.getScreenSize(mContext).x / (float)column);
            mHeight = (int)(mWidth * imageRatio);
            mKey = path + column + "ff:" + frame;
            mIsVideo = isVideo;
            mDoAlphaAnimation = doAlphaAnimation;
            imageViewReference = new WeakReference<OnLoadImageListener>(listener);
        }

        public BitmapWorkerTask(long id, String path, OnLoadImageListener listener, float imageRatio, int column, boolean isVideo, boolean doAlphaAnimation) {
            mId = id;
            mPath = path;
            mColumn = column;
            mWidth = (int)(DecoderUtil.getScreenSize(mContext).x / (float)column);
            mHeight = (int)(mWidth * imageRatio);
            mKey = path + column;
            mIsVideo = isVideo;
            mDoAlphaAnimation = doAlphaAnimation;
            imageViewReference = new WeakReference<OnLoadImageListener>(listener);
        }

        /**
         * Here mColumn stays -1, so the thumbnail-file path is skipped and the result is cached
         * with the column flag false.
         */
        public BitmapWorkerTask(long id, String path, OnLoadImageListener listener, int reqWidth, int reqHeight, boolean isVideo, boolean doAlphaAnimation) {
            mId = id;
            mPath = path;
            mWidth = reqWidth;
            mHeight = reqHeight;
            mKey = path + reqWidth + reqHeight;
            mIsVideo = isVideo;
            mDoAlphaAnimation = doAlphaAnimation;
            imageViewReference = new WeakReference<OnLoadImageListener>(listener);
        }

        /**
         * Nulling mKey makes cancelPotentialWork treat any later request as different from this
         * task, and clearing the reference stops delivery.
         */
        public void clear() {
            mPath = null;
            mKey = null;
            imageViewReference.clear();
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            // Dense grids (more than 5 columns) run at the standard background priority; sparser
            // grids use one step higher priority (a lower Android priority value).
            if (mColumn > 5) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            } else {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND - 1);
            }

            if (BuildConfig.DEBUG) { Logger.debug(CLASS_NAME, "doInBackground", "doInBackground - starting work"); }

            final String dataString = mKey;
            Bitmap bitmap = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                // An interrupt is swallowed and the loop re-checks both the pause flag and
                // cancellation before going on.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {}
                }
            }
            // Null when the listener was collected or has since been bound to another task; every
            // later decoding step is skipped in that case.
            OnLoadImageListener listener = getAttachedOnLoadImageListener();

            if (mImageCache != null && !isCancelled() && listener != null && !mExitTasksEarly) {
                // Grids of 10 or more columns first try a precomputed thumbnail file, which is
                // used only when it exists and is non-empty.
                if (mColumn >= 10) {
                    File file = new File(DecoderUtil.getHashingThumbnailPathName(mContext, mPath, mColumn));

                    if (file.exists() && file.length() > 0) {
                        if (mFrameCount == -1) { // the thumbnail file is used only when no video frame is requested
                            bitmap = processBitmap(mId, DecoderUtil.getHashingThumbnailPathName(mContext, mPath, mColumn), mWidth, mHeight, mIsVideo, mFrameCount);
                        }
                    }
                }
            }

            // Local copy so the checks and uses below see one cache instance even if
            // closeCacheInternal sets the field to null on another thread.
            final ImageCache imageCache = mImageCache;
            if (bitmap == null && imageCache != null && !isCancelled() && listener != null && !mExitTasksEarly) {
                bitmap = imageCache.getBitmapFromDiskCache(dataString);
            }

            // Last resort: the subclass decodes from the original path at the computed size.
            if (bitmap == null && !isCancelled() && listener != null && !mExitTasksEarly) {
                if (BuildConfig.DEBUG) {
                    if (mIsVideo) {
                        Logger.debug(CLASS_NAME, "process", "w : " + mWidth + ", h : " + mHeight);
                    }
                }

                bitmap = processBitmap(mId, mPath, mWidth, mHeight, mIsVideo, mFrameCount);
            }

            // A failed decode delivers the shared broken-image drawable; it is neither wrapped in
            // a fade nor cached.
            boolean isBroken = false;
            BitmapDrawable value;
            if (bitmap != null) {
                value = new BitmapDrawable(mResources, bitmap);
            } else {
                isBroken = true;
                value = BrokenImageDrawable.getInstance().getDrawable(mResources);
            }

            // When fading, the start image is what the listener currently shows: the placeholder's
            // inner drawable, or else the loading bitmap.
            if(value != null && !isBroken) {
                if(mDoAlphaAnimation) {
                    Drawable currentDrawable = null;
                    if(listener != null) {
                        currentDrawable = (Drawable)listener.getDrawableWrapper();
                        if(currentDrawable != null && currentDrawable instanceof AsyncBitmapWrapper) {
                            currentDrawable = ((AsyncBitmapWrapper)currentDrawable).getInternalDrawable();
                        }

                        if(currentDrawable == null) {
                            currentDrawable = (Drawable)new BitmapDrawable(mResources, mLoadingBitmap);
                        }
                    }

                    value = new TransitionBitmapDrawable(mResources, currentDrawable, value);
                }

                if (imageCache != null) {
                    // The cached value is the transition drawable itself when fading, so a later
                    // memory hit can reuse it and restart its fade.
                    imageCache.addBitmapToCache(dataString, (BitmapDrawable)value, mColumn >= 0 ? true : false);
                }
            }

            if (BuildConfig.DEBUG) { Logger.debug(CLASS_NAME, "doInBackground", "doInBackground - finished work"); }
            return value;
        }

        /**
         * Once the image is processed, hands it to the attached listener
         */
        @Override
        protected void onPostExecute(BitmapDrawable value) {
            // if cancel was called on this task or the "exit early" flag is set then we're done
            if (isCancelled() || mExitTasksEarly) {
                // Dropping the value prevents delivery, but the cleanup below still runs.
                value = null;
            }

            if (BuildConfig.DEBUG) { Logger.debug(CLASS_NAME, "onPostExecute", "onPostExecute - start work"); }

            // Re-checked on the main thread because the listener may have been rebound while the
            // work ran.
            OnLoadImageListener listener = getAttachedOnLoadImageListener();
            if (value != null && listener != null) {
                if (BuildConfig.DEBUG) { Logger.debug(CLASS_NAME, "onPostExecute", "path : " + mPath); }
                if(value instanceof TransitionBitmapDrawable && !((TransitionBitmapDrawable) value).isRunningTransition()) {
                    ((TransitionBitmapDrawable) value).startTransition(FADE_IN_TIME, FADE_IN_ALPHA_FROM, FADE_IN_ALPHA_TO);
                }
                listener.setCurrentColumn(mColumn);
                listener.setDrawableWrapper(value);
            }

            // Runs on every path so the placeholder is not kept in the map after the task
            // finishes; mKey is null here if the task was cleared.
            removeTemporaryAsyncDrawable(mKey);

            if (BuildConfig.DEBUG) { Logger.debug(CLASS_NAME, "onPostExecute", "onPostExecute - finished work"); }
        }

        @Override
        protected void onCancelled(BitmapDrawable value) {
            super.onCancelled(value);
            // Wakes any thread waiting on mPauseWorkLock so it re-checks its loop condition.
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the listener associated with this task as long as the listener's task still
         * points to this task as well. Returns null otherwise.
         */
        private OnLoadImageListener getAttachedOnLoadImageListener() {
            // Identity comparison: after a newer load replaces the listener's wrapper, the older
            // task sees a different task or null and gets null.
            final OnLoadImageListener listener = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(listener);
            if (this == bitmapWorkerTask) {
                return listener;
            }
            return null;
        }
    }

    /**
     * A custom Drawable that is handed to the listener while loading. Contains
     * a reference to the actual worker task, so that it can be stopped if a new
     * binding is required, and makes sure that only the last started worker task
     * can bind its result.
     */
    private static class AsyncBitmapWrapper extends BitmapDrawable {
        /**
         * The drawable the listener showed before this load; drawing, sizing and alpha are
         * delegated to it so the old image stays on screen while loading.
         */
        private Drawable mDrawable;
        /**
         * Weak so the placeholder does not keep a cancelled task alive; detachBitmapWorkerTask
         * clears it so the listener no longer resolves to the task.
         */
        private final WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference;

        public AsyncBitmapWrapper(Resources resource, Bitmap bitmap, Drawable drawable, BitmapWorkerTask bitmapWorkerTask) {
            super(resource, bitmap);
            mDrawable = drawable;
            mBitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        @Override
        public int getIntrinsicHeight() {
            // Reports the previous drawable's size while loading so the target's layout doesn't
            // change before the result arrives.
            return (mDrawable != null? mDrawable.getIntrinsicHeight() : super.getIntrinsicHeight());
        }

        @Override
        public int getIntrinsicWidth() {
            return (mDrawable != null? mDrawable.getIntrinsicWidth() : super.getIntrinsicWidth());
        }

        @Override
        public void draw(Canvas canvas) {
            if(mDrawable != null) {
                mDrawable.draw(canvas);
            } else {
                super.draw(canvas);
            }
        }

        @Override
        public void setBounds(Rect bounds) {
            // Routes the Rect form through the four-int form so the inner drawable gets the same
            // bounds either way.
            setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // Both the inner drawable and this wrapper get the bounds, so the wrapper's own bitmap
            // still draws correctly once mDrawable is released.
            if(mDrawable != null) {
                mDrawable.setBounds(left, top, right, bottom);
            }
            super.setBounds(left, top, right, bottom);
        }

        @Override
        public void setAlpha(int alpha) {
            if(mDrawable != null) {
                mDrawable.setAlpha(alpha);
            }
            super.setAlpha(alpha);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return mBitmapWorkerTaskReference.get();
        }

        /**
         * After this, getBitmapWorkerTask returns null, so getAttachedOnLoadImageListener in the
         * old task returns null and its result is dropped.
         */
        public void detachBitmapWorkerTask() {
            mBitmapWorkerTaskReference.clear();
        }

        /**
         * Called only after the wrapper is removed from mAsyncDrawableMap; later draws fall back
         * to the wrapper's own bitmap.
         */
        public void release() {
            mDrawable = null;
        }

        public Drawable getInternalDrawable() {
            return mDrawable;
        }
    }

    /**
     * Returns true if the current work has been canceled or if there was no work in
     * progress for this listener.
     * Returns false if the work in progress deals with the same data. The work is not
     * stopped in that case.
     */
    private boolean cancelPotentialWork(String path, OnLoadImageListener listener) {
        // Compares the running task's key with the new key: a null key (a cleared task) or a
        // different key cancels the old task, and an equal key keeps it.
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(listener);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.mKey;
            if (bitmapData == null || !bitmapData.equals(path)) {
                if (BuildConfig.DEBUG) { Logger.debug(CLASS_NAME, "cancelPotentialWork", "cancelPotentialWork - cancelled work for " + bitmapData); }
                // The old task is detached before cancel so that, even if it completes anyway, it
                // no longer resolves as the listener's task.
                detachBitmapWorkerTask(listener, bitmapData);
                bitmapWorkerTask.cancel(true);
                bitmapWorkerTask.clear();
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the listener, or an existing task was cancelled
        return true;
    }

    /**
     * @param drawable Any drawable associated with a ImageWorker.
     */
    private AsyncBitmapWrapper getAsyncDrawable(Drawable drawable) {
        // Finds the placeholder directly, or inside a transition drawable by recursing into its
        // layer at index 1; anything else gives null.
        if (drawable != null) {
            if (drawable instanceof AsyncBitmapWrapper) {
                return (AsyncBitmapWrapper)drawable;
            } else if (drawable instanceof TransitionBitmapDrawable) {
                return getAsyncDrawable(((TransitionBitmapDrawable) drawable).getDrawable(1));
            }
        }

        return null;
    }

    /**
     * @param listener Any listener
     * @return Retrieve the currently active work task (if any) associated with this listener.
     * null if there is no such task.
     */
    private BitmapWorkerTask getBitmapWorkerTask(OnLoadImageListener listener) {
        if (listener != null) {
            // The listener's task is found only through its current drawable, so installing a new
            // wrapper implicitly disowns the previous task.
            final AsyncBitmapWrapper asyncDrawable = getAsyncDrawable(listener.getDrawableWrapper());
            if (asyncDrawable != null) {
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    private void detachBitmapWorkerTask(OnLoadImageListener listener, String key) {
        if (listener != null) {
            final AsyncBitmapWrapper asyncDrawable = getAsyncDrawable(listener.getDrawableWrapper());
            if (asyncDrawable != null) {
                // Resets the listener's column to -1 and drops the wrapper's task link and map
                // entry together, so neither side can resolve the other afterward.
                listener.setCurrentColumn(-1);
                asyncDrawable.detachBitmapWorkerTask();
                if (BuildConfig.DEBUG) { Logger.debug(CLASS_NAME, "detachBitmapWorkerTask", "remove AsyncDrawableMap - key : " + key); }
                removeTemporaryAsyncDrawable(key);
            }
        }
    }

    /**
     * Delivers a value with or without a fade from the current drawable, using the loading bitmap
     * when there is no current drawable.
     */
    private void setImageBitmapWrapper(OnLoadImageListener listener, Drawable currentDrawable, BitmapDrawable value, boolean doAlphaAnimation) {
        if(doAlphaAnimation) {
            Drawable drawable = (Drawable) currentDrawable;
            if (drawable == null) {
                drawable = new BitmapDrawable(mResources, mLoadingBitmap);
            }

            TransitionBitmapDrawable transitionBitmapDrawable = new TransitionBitmapDrawable(mResources, drawable, value);
            transitionBitmapDrawable.startTransition(ImageWorker.FADE_IN_TIME, ImageWorker.FADE_IN_ALPHA_FROM, ImageWorker.FADE_IN_ALPHA_TO);

            listener.setDrawableWrapper(transitionBitmapDrawable);
        } else {
            listener.setDrawableWrapper(value);
        }
    }

    /**
     * Notifies only when unpausing, since a paused task needs no wake-up to keep waiting.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    protected void initDiskCacheInternal() {
        if (mImageCache != null) {
            mImageCache.initDiskCache();
        }
    }

    protected void clearPreviousCacheFolderInternal(String path) {
        Logger.debug(CLASS_NAME, "clearPreviousCacheFolderInternal", "path : " + path);

        File file = new File(path);
        // Returns quietly when the path is missing or is a plain file.
        if (!file.exists() || !file.isDirectory()) {
            return;
        }

        Logger.debug(CLASS_NAME, "clearPreviousCacheFolderInternal", "delete : " + path);
        // The process is waited for and then destroyed, which also closes its streams.
        // IOException is ignored.
        String[] command = {"rm", "-r", path};
        Runtime runtime = Runtime.getRuntime();
        try {
            // Deletes the folder recursively with an external rm process; this blocks until it
            // exits, and destroy in the finally block runs even when the wait is interrupted.
            Process process = runtime.exec(command);
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that waitFor cleared, so callers up the stack can
                // still see it.
                Thread.currentThread().interrupt();
            } finally {
                process.destroy();
            }
        } catch (IOException e) {

        }
    }

    protected void clearCacheInternal() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    protected void clearTargetCacheInternal(String path, int width, int height) {
        if (mImageCache != null) {
            mImageCache.clearTargetCache(path, width, height);
        }
    }

    protected void flushCacheInternal() {
        if (mImageCache != null) {
            mImageCache.flush();
        }
    }

    protected void closeCacheInternal() {
        if (mImageCache != null) {
            mImageCache.close();
            // Setting the field to null afterwards makes later loads and cache operations skip the
            // cache instead of using a closed one.
            mImageCache = null;
        }
    }

    public void clearPreviousCacheFolder(String path) {
        if (path == null) {
            return;
        }

        // The path travels as the second task parameter; the other commands either take none or
        // use the fields set through clearCache.
        new CacheAsyncTask().execute(MESSAGE_CLEAR_PREVIOUS_CACHE_FOLDER, path);
    }

    public void clearCache() {
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    public void clearCache(String path) {
        // Width and height 0 are passed to ImageCache.clearTargetCache for the path-only form.
        new CacheAsyncTask().clearCache(path, 0, 0).execute(MESSAGE_CLEAR_TARGET);
    }

    public void clearCache(String path, int width, int height) {
        new CacheAsyncTask().clearCache(path, width, height).execute(MESSAGE_CLEAR_TARGET);
    }

    public void flushCache() {
        new CacheAsyncTask().execute(MESSAGE_FLUSH);
    }

    public void closeCache() {
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }

    /**
     * Runs one cache command per instance off the calling thread: params[0] must be one of the
     * MESSAGE_ codes, and an unknown code does nothing.
     */
    protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {
        private String mPath;
        private int mWidth;
        private int mHeight;
        @Override
        protected Void doInBackground(Object... params) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Only MESSAGE_CLEAR_PREVIOUS_CACHE_FOLDER reads params[1]; MESSAGE_CLEAR_TARGET
            // instead reads the fields set by clearCache before execute.
            switch ((Integer)params[0]) {
                case MESSAGE_CLEAR_PREVIOUS_CACHE_FOLDER:
                    clearPreviousCacheFolderInternal((String)params[1]);
                    break;
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;
                case MESSAGE_CLEAR_TARGET:
                    clearTargetCacheInternal(mPath, mWidth, mHeight);
                    break;
                case MESSAGE_INIT_DISK_CACHE:
                    initDiskCacheInternal();
                    break;
                case MESSAGE_FLUSH:
                    flushCacheInternal();
                    break;
                case MESSAGE_CLOSE:
                    closeCacheInternal();
                    break;
            }
            return null;
        }

        /**
         * Returns this so the target can be set and the task executed in one chained call, which
         * must happen before execute for MESSAGE_CLEAR_TARGET to see the values.
         */
        public CacheAsyncTask clearCache(String path, int width, int height) {
            mPath = path;
            mWidth = width;
            mHeight = height;
            return this;
        }
    }
}
