/*
 * A GIF-capable image view that hands photo and video loads to one shared image worker and gets
 * the decoded drawable back through the setDrawableWrapper callback. Each incoming drawable is
 * sized to its intrinsic bounds, and an image matrix is built from the rotation set by
 * setImageRotation and the privately tracked scale type. The platform scale type stays MATRIX.
 * When fit-to-image is enabled, every layout rebuilds the matrix in mMatrix and records the
 * displayed image size, which getImageRect centers in the view. postScale zooms the current matrix
 * and keeps mScale in step; loadImageDependOnScale compares mScale with 2.
 */
package com.samsung.sphoto.util.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.samsung.sphoto.decoder.ImageWorker;
import com.samsung.sphoto.decoder.Wrapper.OnLoadImageListener;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.module.editor.model.EditViewData;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.Utils;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class SImageView extends GifImageView implements OnLoadImageListener {

    private static final String CLASS_NAME = "SImageView";

    /**
     * Shared by every instance. If setImageWorker has not been called, the worker-based loads
     * below do nothing; GIFs still load because they bypass the worker.
     */
    private static ImageWorker mImageWorker = null;

    private static final int mReqWidth = Utils.getScreenSize().x;
    private static final int mReqHeight = Utils.getScreenSize().y;

    /**
     * Written by the setCurrentColumn listener callback and returned unchanged by getCacheSize.
     */
    private int mCacheSize;

    /**
     * Cumulative zoom. postScale multiplies into it and setScale overwrites it; two postScale(1.5)
     * calls from 1 give 2.25.
     */
    private float mScale = 1f;

    private boolean largeImageLoaded = false;

    private Matrix mMatrix = new Matrix();

    /**
     * Degrees. Branches test % 180 and % 360 == 90, and any other value takes the 270 path; -90
     * gives -90 % 360 == -90, which lands there and matches 270.
     */
    private int mRotation;

    /**
     * Gates fitImageToView; mImageWidth and mImageHeight hold the displayed image size it last
     * computed, and stay 0 until then.
     */
    private boolean mFitToImage;
    private float mImageWidth;
    private float mImageHeight;

    /**
     * Starts as FIT_XY and is read only by the matrix builders, so changing it needs a new
     * drawable or layout to take effect.
     */
    private ScaleType mScaleType = ScaleType.FIT_XY;

    public SImageView(Context context) {
        super(context);
        init();
    }

    public SImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Calls the superclass because the overridden setScaleType only stores the field; MATRIX
        // mode is what lets setImageMatrix position the drawable.
        super.setScaleType(ScaleType.MATRIX);
    }

    public static void setImageWorker(ImageWorker imageWorker) {
        mImageWorker = imageWorker;
    }

    public void loadImageDependOnScale(Photo photo, boolean animation, int cacheSize) {
        if (mImageWorker != null) {
            // Crossing 2 in either direction flips the flag once, so repeated calls on the same
            // side of the threshold change nothing.
            if (mScale >= 2f && !largeImageLoaded) {
                largeImageLoaded = true;
            } else if (mScale < 2f && largeImageLoaded) {
                Logger.debug(CLASS_NAME, "loadImage", "small");
                largeImageLoaded = false;
            }
        }
    }

    public void loadImageForRequestedSize(Photo photo, boolean animation, int cacheSize,
            boolean firstFrame) {
        // GIFs are decoded synchronously from the file path and applied directly; on IOException
        // nothing is set.
        if (photo.isGif()) {
            try {
                GifDrawable gifFromResource = new GifDrawable(photo.getPathName());
                setDrawableWrapper(gifFromResource);
            } catch (IOException e) {
            }
        } else if (mImageWorker != null) {
            Logger.debug(CLASS_NAME, "loadRegularQualityImage", "");
            if (photo.isVideo() && firstFrame) {
                mImageWorker.loadImageFromVideo(photo.getID(), photo.getPathName(), this,
                        photo.getRatio(), 5, 0, animation);
            } else {
                mImageWorker.loadImage(photo.getID(), photo.getPathName(), this, photo.getRatio(),
                        cacheSize, photo.isVideo(), animation);
            }
            // Clears the flag so a later loadImageDependOnScale at scale 2 or more sets it again.
            largeImageLoaded = false;
        }
    }

    public void loadLowQualityImage(Photo photo) {
        if (mImageWorker != null) {
            // Passes a fixed 10 where the sized load passes cacheSize, and animation is always
            // true.
            mImageWorker.loadImage(photo.getID(), photo.getPathName(), this, photo.getRatio(), 10,
                    photo.isVideo(), true);
        }
    }

    public int getCacheSize() {
        return mCacheSize;
    }

    @Override
    public void setCurrentColumn(int cacheSize) {
        mCacheSize = cacheSize;
    }

    @Override
    public void setDrawableWrapper(Drawable drawable) {
        Logger.debug(CLASS_NAME, "setDrawableWrapper", "drawable : " + drawable);
        if (drawable != null) {
            Rect src = new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            Logger.debug(CLASS_NAME, "setDrawableWrapper", "src rect : " + src);
            if (src.right >= 0 && src.bottom >= 0) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                // The view's current matrix is reused in place; calculateMatrix resets it with
                // setRotate before composing anything onto it.
                Matrix mtx = getImageMatrix();

                RectF dst = new RectF(0f, 0f, getLayoutParams().width, getLayoutParams().height);
                calculateMatrix(mtx, mRotation, src, dst);
                setImageMatrix(mtx);
            }
        }

        // For the same drawable, invalidate forces a redraw so the freshly set matrix shows.
        if (drawable == getDrawableWrapper()) {
            Logger.debug(CLASS_NAME, "setDrawableWrapper", "drawable == oldDrawable");
            setImageDrawable(drawable);
            invalidate();
        } else {
            setImageDrawable(drawable);
        }
    }

    @Override
    public Drawable getDrawableWrapper() {
        return getDrawable();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
    }

    @Override
    public ScaleType getScaleType() {
        return mScaleType;
    }

    /**
     * Scales about the top-left corner, so the image grows right and down. With mScale at 1 and a
     * ratio of 2, mScale becomes 2 and crosses the threshold in loadImageDependOnScale.
     */
    public void postScale(float ratio) {
        Matrix mtx = new Matrix(getImageMatrix());
        mtx.postScale(ratio, ratio, 0f, 0f);
        setImageMatrix(mtx);
        mScale *= ratio;
    }

    /**
     * Leaves the matrix untouched and only resets the value compared against 2.
     */
    public void setScale(float ratio) {
        mScale = ratio;
    }

    /**
     * Stored only; it applies on the next setDrawableWrapper or layout.
     */
    public void setImageRotation(int rotation) {
        Logger.debug(CLASS_NAME, "setImageRotation", "rotation : " + rotation);
        mRotation = rotation;
    }

    /**
     * Builds a matrix that rotates the source rect and maps it onto dst according to the
     * current scale type (FIT_XY or CENTER_CROP).
     */
    private void calculateMatrix(Matrix mtx, int rotation, Rect src, RectF dst) {
        Logger.debug(CLASS_NAME, "calculateMatrix", "rotation : " + rotation + ", src : " + src
                + ", dst : " + dst);
        Logger.debug(CLASS_NAME, "calculateMatrix", toString());
        // FIT_XY scales each axis on its own. For 400x300 into 200x200 at 0 degrees, the scale is
        // 0.5 across and 0.667 down.
        if (mScaleType == ScaleType.FIT_XY) {
            if (rotation % 180 == 0) {
                mtx.setRotate(rotation, src.width() / 2f, src.height() / 2f);
                mtx.postScale(dst.width() / src.width(), dst.height() / src.height(), 0f, 0f);
            } else {
                // Rotating 90 degrees about the bottom-left corner (0,h) leaves the image at x
                // 0..h and y h..h+w. Shifting up by h brings it to the origin with width and
                // height swapped, which is why the scale divides by the swapped sides.
                if (rotation % 360 == 90) {
                    mtx.setRotate(rotation, 0f, src.height());
                    mtx.postTranslate(0f, -src.height());
                    mtx.postScale(dst.width() / src.height(), dst.height() / src.width(), 0f, 0f);
                } else {
                    // A 270-degree turn about the top-right corner (w,0) leaves the image at x
                    // w..w+h, so it shifts left by w.
                    mtx.setRotate(rotation, src.width(), 0f);
                    mtx.postTranslate(-src.width(), 0f);
                    mtx.postScale(dst.width() / src.height(), dst.height() / src.width(), 0f, 0f);
                }
            }
            Logger.debug(CLASS_NAME, "calculateMatrix", "matrix : " + mtx.toShortString());
        } else if (mScaleType == ScaleType.CENTER_CROP) {
            // Scale by the larger fit ratio so dst is filled, then shift by half the overflow. For example,
            // 400x300 into 200x200 at 0 degrees gives ratio 200/300 = 0.667 and a scaled width of
            // 266.7, so delX = 33.3.
            float px, py;
            float dx = 0f, dy = 0f;
            float ratio;
            float delX = 0f, delY = 0f;
            if (rotation % 180 == 0) {
                px = src.width() / 2f;
                py = src.height() / 2f;
                if (dst.height() / src.height() > dst.width() / src.width()) {
                    ratio = dst.height() / src.height();
                    delX = (src.width() * ratio - dst.width()) / 2f;
                } else {
                    ratio = dst.width() / src.width();
                    delY = (src.height() * ratio - dst.height()) / 2f;
                }
            } else {
                if (rotation % 360 == 90) {
                    px = 0f;
                    py = src.height();
                    dy = -src.height();
                } else {
                    px = src.width();
                    py = 0f;
                    dx = -src.width();
                }
                // After a quarter turn the on-screen width is src.height. For 400x300 at 90
                // degrees into 200x200, 200/300 beats 200/400, so the ratio is 0.667 and delY =
                // (400*0.667-200)/2 = 33.3.
                if (dst.width() / src.height() > dst.height() / src.width()) {
                    ratio = dst.width() / src.height();
                    delY = (src.width() * ratio - dst.height()) / 2f;
                } else {
                    ratio = dst.height() / src.width();
                    delX = (src.height() * ratio - dst.width()) / 2f;
                }
            }
            // The steps run in a fixed order: rotate, move the turned image to the origin, scale
            // about the origin, then shift back by half the overflow. Scaling before the shift
            // would multiply the pivot offset.
            mtx.setRotate(rotation, px, py);
            mtx.postTranslate(dx, dy);
            mtx.postScale(ratio, ratio, 0f, 0f);
            mtx.postTranslate(-delX, -delY);
        }
    }

    public void cancelLoadImage() {
        // Dereferences the worker directly, so setImageWorker must have run first.
        mImageWorker.cancelWork(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Runs on every layout. It returns early when disabled, when there is no drawable or its
     * intrinsic size is zero, or when the layout size is zero.
     */
    private void fitImageToView() {
        if (mFitToImage) {
            Drawable drawable = getDrawable();
            if (drawable == null || drawable.getIntrinsicWidth() == 0
                    || drawable.getIntrinsicHeight() == 0) {
                return;
            }
            if (mMatrix == null) {
                return;
            }
            int w = getLayoutParams().width;
            int h = getLayoutParams().height;
            if (w == 0 || h == 0)
                return;
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            // Swaps sides for quarter turns so the ratios compare against the image as displayed.
            if (mRotation % 180 != 0) {
                int temp = drawableHeight;
                drawableHeight = drawableWidth;
                drawableWidth = temp;
            }
            float scaleX = (float) w / (float) drawableWidth;
            float scaleY = (float) h / (float) drawableHeight;
            // The default case throws for MATRIX, FIT_START and FIT_END, all of which can reach
            // here through the overridden setScaleType.
            switch (mScaleType) {
                case CENTER:
                    scaleX = scaleY = 1;
                    break;

                case CENTER_CROP:
                    scaleX = scaleY = Math.max(scaleX, scaleY);
                    break;

                case CENTER_INSIDE:
                    scaleX = scaleY = Math.min(1, Math.min(scaleX, scaleY));
                    break;

                case FIT_CENTER:
                    scaleX = scaleY = Math.min(scaleX, scaleY);
                    break;

                case FIT_XY:
                    break;
                default:
                    throw new UnsupportedOperationException(
                            "TouchImageView does not support FIT_START or FIT_END");
            }
            // The stored size works out to scale times drawable size. In a 1080x1920 view, a
            // 400x300 FIT_CENTER image has scales 2.7 and 6.4, takes 2.7, and gives 1080x810.
            float redundantXSpace = w - (scaleX * drawableWidth);
            float redundantYSpace = h - (scaleY * drawableHeight);
            mImageWidth = w - redundantXSpace;
            mImageHeight = h - redundantYSpace;
            // Uses the drawable bounds that setDrawableWrapper set to the intrinsic size. Only
            // FIT_CENTER, FIT_XY and CENTER_CROP change mMatrix, so other types reapply whatever
            // mMatrix already holds, which is identity at first.
            fitToViewcalculateMatrix(mMatrix, mRotation, drawable.getBounds(),
                    new RectF(0f, 0f, w, h));
            setImageMatrix(mMatrix);
        }
    }

    public void setFitToImageEnable(boolean enable) {
        mFitToImage = enable;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Fitting after super.onLayout uses the latest layout params on each pass.
        fitImageToView();
    }

    /**
     * Builds a matrix that rotates the source rect and centers it inside dst for FIT_CENTER; other
     * scale types are passed to calculateMatrix.
     */
    private void fitToViewcalculateMatrix(Matrix mtx, int rotation, Rect src, RectF dst) {
        // FIT_CENTER uses the smaller ratio and then centers. For 400x300 into 200x200 at 0
        // degrees, the ratio is 0.5, giving 200x150 shifted by (0,25).
        Logger.debug(CLASS_NAME, "calculateMatrix", "rotation : " + rotation + ", src : " + src
                + ", dst : " + dst);
        if (mScaleType == ScaleType.FIT_CENTER) {
            if (rotation % 180 == 0) {
                float widthRatio = dst.width() / src.width();
                float heightRatio = dst.height() / src.height();
                float ratio = Math.min(widthRatio, heightRatio);
                ratio *= 1f;
                mtx.setRotate(rotation, src.width() / 2f, src.height() / 2f);
                mtx.postScale(ratio, ratio, 0f, 0f);
                mtx.postTranslate((dst.width() - src.width() * ratio) / 2f,
                        (dst.height() - src.height() * ratio) / 2f);

            } else {
                float widthRatio = dst.width() / src.height();
                float heightRatio = dst.height() / src.width();
                float ratio = Math.min(widthRatio, heightRatio);
                ratio *= 1f;
                // This uses the same rotate-and-shift as the FIT_XY quarter turns, then centers
                // using the swapped sides.
                if (rotation % 360 == 90) {
                    mtx.setRotate(rotation, 0f, src.height());
                    mtx.postTranslate(0f, -src.height());
                    mtx.postScale(ratio, ratio, 0f, 0f);
                    mtx.postTranslate((dst.width() - src.height() * ratio) / 2f,
                            (dst.height() - src.width() * ratio) / 2f);
                } else {
                    mtx.setRotate(rotation, src.width(), 0f);
                    mtx.postTranslate(-src.width(), 0f);
                    mtx.postScale(ratio, ratio, 0f, 0f);
                    mtx.postTranslate((dst.width() - src.height() * ratio) / 2f,
                            (dst.height() - src.width() * ratio) / 2f);
                }
            }
        } else {
            calculateMatrix(mtx, rotation, src, dst);
        }
    }

    public RectF getImageRect() {
        RectF r = new RectF();
        // This centers the last computed image size in the view's current size. For a 1080x1920
        // view and a 1080x810 image, the top is 960-405 = 555, giving (0,555,1080,1365).
        r.left = getWidth() / 2 - mImageWidth / 2f;
        r.top = getHeight() / 2 - mImageHeight / 2f;
        r.right = r.left + mImageWidth;
        r.bottom = r.top + mImageHeight;

        if (EditViewData.DEBUG) {
            Logger.debug(CLASS_NAME, "getImageRect", "" + r);
        }
        return r;
    }

}
