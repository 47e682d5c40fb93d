/*
 * Wraps another drawable through a weak reference and forwards drawing, alpha and color filter to
 * it, so holding the wrapper does not keep the wrapped drawable reachable. Once the target is
 * collected or was never set, each forwarded call does nothing and getOpacity returns 0.
 * setInternalDrawable can swap the target at any time.
 */
package com.samsung.sphoto.decoder.Wrapper;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

public class BitmapDrawableWrapper extends Drawable {
    private static final String CLASS_NAME = "BitmapDrawableWrapper";
    /**
     * Never null after construction, but its referent may be null or cleared by the garbage
     * collector between calls.
     */
    private WeakReference<Drawable> mDrawable;

    public BitmapDrawableWrapper() {
        mDrawable = new WeakReference<Drawable>(null);
    }
    
    public BitmapDrawableWrapper(Drawable drawable) {
        mDrawable = new WeakReference<Drawable>(drawable);
    }

    @Override
    public void draw(Canvas canvas) {
        // Read into a local once so the null check and the call see the same object.
        Drawable d = mDrawable.get();
        if (d != null) {
            d.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        Drawable d = mDrawable.get();
        if (d != null) {
            d.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        Drawable d = mDrawable.get();
        if (d != null) {
            d.setColorFilter(cf);
        }
    }

    @Override
    public int getOpacity() {
        Drawable d = mDrawable.get();
        return d != null ? d.getOpacity() : 0;
    }

    public Drawable getInternalDrawable() {
        return (mDrawable == null) ? null : mDrawable.get();
    }

    public void setInternalDrawable(Drawable drawable) {
        mDrawable = new WeakReference<Drawable>(drawable);
    }
}
