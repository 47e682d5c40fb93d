/*
 * Shows a very large picture in an ImageView. A worker creates a region decoder and a preview
 * sampled by a power of two, then hands the drawable to the listener. Each draw paints the preview
 * (or the placeholder) over the bounds, maps the view rectangle back through the inverse image
 * matrix to find the visible part, and draws cached tiles over it. Missing tiles are queued on the
 * same single worker, stored in a shared cache, and the view is redrawn when one arrives; the
 * pending set keeps a tile from being queued twice.
 */
package com.samsung.sphoto.module.editor.imageview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Drawable of a picture too large to decode whole: a low-resolution preview of the whole picture,
 * and over it the visible part decoded in tiles (BitmapRegionDecoder, on a worker thread) at the
 * sample size that the view's current scale needs. Its intrinsic size is the picture's full size.
 */
public class TileBitmapDrawable extends Drawable {

    public interface OnInitializeListener {
        void onStartInitialization();

        void onEndInitialization(TileBitmapDrawable result);

        void onError(Exception ex);
    }

    private static final int TILE_SIZE = 256;
    private static final int PREVIEW_SIZE = 1024;
    /**
     * One thread runs the initialisation and all tile decodes one after another, in the order they
     * were queued.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bounded to an eighth of the maximum heap and measured in bytes; shared by every instance,
     * which is why keys carry the instance's identity hash.
     */
    private static final LruCache<String, Bitmap> sTileCache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Weak so a queued decode does not keep the view alive; a cleared reference stops tile drawing
     * and caching.
     */
    private final WeakReference<ImageView> mView;
    private final BitmapRegionDecoder mDecoder;
    private final Bitmap mPreview;
    private final Drawable mPlaceHolder;
    /**
     * Touched from the drawing thread and the worker, so every access locks on the set.
     */
    private final Set<String> mPending = new HashSet<String>();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix mInverse = new Matrix();

    private TileBitmapDrawable(ImageView view, BitmapRegionDecoder decoder, Bitmap preview, Drawable placeHolder) {
        mView = new WeakReference<ImageView>(view);
        mDecoder = decoder;
        mPreview = preview;
        mPlaceHolder = placeHolder;
    }

    /**
     * Reads the stream on a worker thread and hands the drawable (or the error) to the listener on
     * the view's thread. The drawable is not set on the view; the stream is closed.
     */
    public static void attachTileBitmapDrawable(final ImageView view, final InputStream is, final Drawable placeHolder,
                                                final OnInitializeListener listener) {
        if (listener != null) {
            listener.onStartInitialization();
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TileBitmapDrawable result = null;
                Exception error = null;
                try {
                    BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Example: an 8000-pixel side gives scale 0.128, 1 / scale 7.8, sample 4, so
                    // the preview is 2000 pixels long; a picture up to 2047 pixels is decoded at
                    // full size.
                    options.inSampleSize = getSampleSize(PREVIEW_SIZE / (float) Math.max(decoder.getWidth(), decoder.getHeight()));
                    Bitmap preview = decoder.decodeRegion(new Rect(0, 0, decoder.getWidth(), decoder.getHeight()), options);
                    result = new TileBitmapDrawable(view, decoder, preview, placeHolder);
                } catch (Exception e) {
                    error = e;
                } catch (OutOfMemoryError e) {
                    // Wrapped so the listener always receives an Exception.
                    error = new IOException(e);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // nothing left to release
                    }
                }
                final TileBitmapDrawable drawable = result;
                final Exception exception = error;
                // Delivers the result on the view's thread; with no listener the result is
                // dropped.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (exception != null) {
                            listener.onError(exception);
                        } else {
                            listener.onEndInitialization(drawable);
                        }
                    }
                });
            }
        });
    }

    /**
     * Largest power of two not above 1 / scale.
     */
    private static int getSampleSize(float scale) {
        int sample = 1;
        // Example: scale 0.3 gives 1 / scale 3.33; 2 fits and 4 does not, so the sample is 2. A
        // scale of 1 or more, or of 0 or less, gives 1.
        while (scale > 0 && sample * 2 <= 1f / scale) {
            sample *= 2;
        }
        return sample;
    }

    @Override
    public int getIntrinsicWidth() {
        // The full picture size, so the view's image matrix maps full-resolution picture pixels.
        return mDecoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDecoder.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (mPreview != null) {
            canvas.drawBitmap(mPreview, null, bounds, mPaint);
        } else if (mPlaceHolder != null) {
            mPlaceHolder.setBounds(bounds);
            mPlaceHolder.draw(canvas);
        }
        ImageView view = mView.get();
        // A matrix that cannot be inverted, such as scale 0, leaves only the preview drawn.
        if (view == null || bounds.isEmpty() || !view.getImageMatrix().invert(mInverse)) {
            return;
        }
        // The part of the picture inside the view, and the scale it is shown at.
        RectF visible = new RectF(0, 0, view.getWidth(), view.getHeight());
        mInverse.mapRect(visible);
        if (!visible.intersect(0, 0, getIntrinsicWidth(), getIntrinsicHeight())) {
            return;
        }
        // mapRadius(1) is the length a unit length maps to, so a rotation does not change it.
        float scale = view.getImageMatrix().mapRadius(1f);
        int sample = getSampleSize(scale);
        // A tile covers TILE_SIZE times the sample in picture pixels, so each decoded bitmap is
        // about TILE_SIZE pixels a side.
        int tile = TILE_SIZE * sample;
        Rect region = new Rect();
        // Loops start on the grid line at or before the visible edge so the keys stay on one fixed
        // grid: left 700 with tile 512 starts at 512.
        for (int top = (int) (visible.top / tile) * tile; top < visible.bottom; top += tile) {
            for (int left = (int) (visible.left / tile) * tile; left < visible.right; left += tile) {
                // Tiles on the right and bottom edges are cut to the picture.
                region.set(left, top, Math.min(left + tile, getIntrinsicWidth()), Math.min(top + tile, getIntrinsicHeight()));
                Bitmap bitmap = sTileCache.get(key(sample, left, top));
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, region, mPaint);
                } else {
                    // Copied because region is reused for the next tile.
                    requestTile(sample, new Rect(region));
                }
            }
        }
    }

    private String key(int sample, int left, int top) {
        return System.identityHashCode(this) + ":" + sample + ":" + left + ":" + top;
    }

    private void requestTile(final int sample, final Rect region) {
        final String key = key(sample, region.left, region.top);
        synchronized (mPending) {
            // add returns false when the same tile is already queued.
            if (!mPending.add(key)) {
                return;
            }
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                Bitmap bitmap = null;
                try {
                    bitmap = mDecoder.decodeRegion(region, options);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                synchronized (mPending) {
                    // Removed even when decoding failed, so a later draw can queue it again.
                    mPending.remove(key);
                }
                ImageView view = mView.get();
                if (bitmap != null && view != null) {
                    sTileCache.put(key, bitmap);
                    // postInvalidate because this runs on the worker thread.
                    view.postInvalidate();
                }
            }
        });
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
