package com.samsung.sphoto.decoder.Wrapper;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Something that draws itself with an alpha into float bounds (kept as a RectF, since subclasses
 * draw round rects into them).
 */
public abstract class DrawableWrapper {
    private final RectF mBounds = new RectF();

    public abstract void draw(Canvas canvas);

    public abstract void setAlpha(int alpha);

    public abstract int getAlpha();

    public void setBounds(RectF bounds) {
        mBounds.set(bounds);
    }

    public RectF getBounds() {
        return mBounds;
    }
}
