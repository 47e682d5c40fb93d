/*
 * Represents one photo as a grid thumbnail. The photo goes to the Photo constructor and is also
 * held through a weak reference, so fingerprint-lock and selection checks ask the source photo and
 * answer false once it is collected. The shown image sits inside a single BitmapDrawableWrapper.
 * The Drawable.Callback given to setOnInvalidateListener is attached to each new inner drawable
 * and asked to run a redraw of the wrapper. Six per-column rectangles hold layout bounds, which
 * are read by column index.
 */
package com.samsung.sphoto.module.thumb;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.samsung.sphoto.decoder.Wrapper.BitmapDrawableWrapper;
import com.samsung.sphoto.decoder.Wrapper.OnLoadImageListener;
import com.samsung.sphoto.model.Photo;

import java.lang.ref.WeakReference;

public class Thumb extends Photo implements OnLoadImageListener {
    private static final String CLASS_NAME = "Thumb";
    private static final boolean DEBUG = false;
    /**
     * Stays -1 until setCurrentColumn is called.
     */
    private int mCurrentColumn = -1;
    /**
     * One rectangle per column, indices 0 to 5; the getters below do no range check, so a column
     * of 6 or -1 throws ArrayIndexOutOfBoundsException.
     */
    private RectF[] mCoordinates;
    private Drawable.Callback mCallback;
    /**
     * Weak, so a Thumb does not keep its source photo alive; getPhoto returns null after the photo
     * is collected.
     */
    private WeakReference<Photo> mPhoto;
    private BitmapDrawableWrapper mDrawable = new BitmapDrawableWrapper();
    private static final Handler mHandler = new Handler();
    /**
     * setDrawableWrapper schedules this through mCallback to redraw the wrapper after its inner
     * drawable changes.
     */
    private Runnable mInvalidateRunnable = new Runnable() {

        @Override
        public void run() {
            if (mDrawable != null) {
                mDrawable.invalidateSelf();
            }

        }
    };

    public Thumb(Photo photo) {
        super(photo);

        mPhoto = new WeakReference<Photo>(photo);
        initialize();
    }

    private void initialize() {
        mCoordinates = new RectF[6];
        for (int cnt = 0; cnt < mCoordinates.length; cnt++) {
            mCoordinates[cnt] = new RectF();
        }
    }

    @Override
    public boolean isLockedByFingerprint() {
        // Both the reference and its referent are checked, so a collected photo reads as not
        // locked rather than throwing.
        return ( (mPhoto != null) && (mPhoto.get() != null) ) ? mPhoto.get().isLockedByFingerprint() : false;
    }

    @Override
    public boolean isSelected() {
        return ( (mPhoto != null) && (mPhoto.get() != null) ) ? mPhoto.get().isSelected() : false;
    }

    @Override
    public void setCurrentColumn(int current) {
        mCurrentColumn = current;
    }

    @Override
    public void setDrawableWrapper(Drawable d) {
        // A drawable the wrapper already holds is neither re-attached nor re-set, while null
        // empties the wrapper.
        if (d != null) {
            if (d != getDrawableWrapper()) {
                d.setCallback(mCallback);
                mDrawable.setInternalDrawable(d);
            }
        } else {
            mDrawable.setInternalDrawable(null);
        }
        // With no callback from setOnInvalidateListener, no redraw is scheduled.
        if (mCallback != null) {
            mCallback.scheduleDrawable(d, mInvalidateRunnable, System.currentTimeMillis());
        }
    }

    public Photo getPhoto() {
        return mPhoto.get();
    }

    @Override
    public Drawable getDrawableWrapper() {
        return mDrawable.getInternalDrawable();
    }

    public float getLeft(int column) {
        return mCoordinates[column].left;
    }

    public float getTop(int column) {
        return mCoordinates[column].top;
    }

    public float getRight(int column) {
        return mCoordinates[column].right;
    }

    public float getBottom(int column) {
        return mCoordinates[column].bottom;
    }

    public RectF getRect(int column) {
        return mCoordinates[column];
    }

    public int getCurrentColumn() {
        return mCurrentColumn;
    }

    /**
     * Stores the callback for later drawables and also attaches it to the drawable already held,
     * so it may be called before or after setDrawableWrapper.
     */
    public void setOnInvalidateListener(Drawable.Callback cb) {
        mCallback = cb;
        if (mDrawable != null) {
            Drawable drawable = mDrawable.getInternalDrawable();
            if (drawable != null) {
                drawable.setCallback(cb);
            }
        }
    }

    @Override
    public String toString() {
        return "mPathName : " + mPathName + ", mOrientation : " + mOrientation + ", mWidth : " + mWidth
                + ", mHeight : " + mHeight + ", mRatio : " + mRatio + ", mDate : " + mDate + ", mFavorite : "
                + mFavorite + ", mIsVideo : " + mIsVideo;
    }

}
