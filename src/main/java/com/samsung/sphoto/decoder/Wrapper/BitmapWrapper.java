/*
 * Draws a bitmap stretched into the drawable's bounds with filtering and dithering, plus a rounded
 * outline when the bitmap is missing or faint. Alpha set through setAlpha lives in the bitmap
 * paint, which both draw and getAlpha read.
 */
package com.samsung.sphoto.decoder.Wrapper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

@Deprecated
public class BitmapWrapper extends DrawableWrapper {
    
    private static final String CLASS_NAME = "BitmapWrapper";
    private static final int DEFAULT_PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;

    /**
     * Paint used for the bitmap; its alpha is the drawable's alpha.
     */
    private final Paint mPaint = new Paint(DEFAULT_PAINT_FLAGS);
    /**
     * Stroke-only paint, 4 pixels wide, for the rounded outline drawn with a 10-pixel corner
     * radius.
     */
    private final Paint mRectPaint = new Paint();
    private Bitmap mBitmap = null;
    
    public BitmapWrapper(Bitmap bitmap) {
        mBitmap = bitmap;
        
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4);
        mRectPaint.setColor(0x3f393839);
    }
    
    @Override
    public void draw(Canvas canvas) {
        final Bitmap bitmap = mBitmap;
        final Paint paint = mPaint;

        if (bitmap != null) {
            // A null source rect takes the whole bitmap and scales it to fill the bounds.
            canvas.drawBitmap(bitmap, null, getBounds(), paint);
            
            // Below alpha 50 the bitmap is hard to see, so the outline marks its place; at alpha
            // 30 both the bitmap and the outline are drawn.
            if (mPaint.getAlpha() < 50) {
                canvas.drawRoundRect(getBounds(), 10, 10, mRectPaint);
            }
        } else {
            // No bitmap available: draw only the outline.
            canvas.drawRoundRect(getBounds(), 10, 10, mRectPaint);
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
    
    @Override
    public void setAlpha(int alpha) {
        // Clamps to the paint's 0 to 255 range, so 300 becomes 255 and -5 becomes 0.
        if (alpha > 255) {
            alpha = 255;
        } else if (alpha < 0) {
            alpha = 0;
        }
        final int oldAlpha = mPaint.getAlpha();
        if (alpha != oldAlpha) {
            mPaint.setAlpha(alpha);
        }
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }
    
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
