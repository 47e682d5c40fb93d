/*
 * Places a drawable in an ImageView through its own Matrix: the drawable's centre is turned by the
 * rotation, scaled by the fit scale times the zoom, and put on a centre point in view coordinates.
 * Fitting, pinch, pan, the reset animation and the rotate animation only change zoom, centre or
 * angle and then rebuild the matrix in updateMatrix, which also tells the listener that the image
 * moved. Sizes and rectangles are derived from the intrinsic size, with width and height swapped
 * at 90 and 270 degrees. While an animation runs, touches are ignored.
 */
package com.samsung.sphoto.module.editor.imageview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.samsung.sphoto.decoder.Wrapper.TransitionBitmapDrawable;
import com.samsung.sphoto.module.editor.model.EditViewData;
import com.samsung.sphoto.module.editor.utils.ImageTouchLock;

/**
 * The editor's image: the drawable fitted into the view in its display rotation, with pinch zoom and
 * pan. Zoom is relative to the fit (1 = fit). A boundary (the crop frame, centred in the view) keeps
 * the image covering it while it moves. In tile mode the tiled full-size drawable is shown and the
 * normal (thumbnail) drawable is kept for the editing operations.
 */
public class EditImageView extends ImageView {

    public interface OnImageViewListener {
        void onImageMove();
    }

    private static final float DEFAULT_MAX_ZOOM = 4f;
    private static final int ANIMATION_DURATION = 300;

    private OnImageViewListener mListener;
    private EditViewData mData;
    /**
     * Held in 0..359 by setImageRotation; at 90 or 270 the display width and height swap.
     */
    private int mRotation;
    private int mCurrentColumn;
    private Drawable mNormalDrawable;
    /**
     * Size of the last drawable set that had a positive size; a null or sizeless drawable leaves
     * it unchanged, so the geometry of the previous picture stays.
     */
    private int mIntrinsicWidth;
    private int mIntrinsicHeight;
    /**
     * Read only by setMaxScale.
     */
    private int mOriginalWidth;
    private int mOriginalHeight;
    /**
     * Multiplies the fit scale; zoomBy clamps it to mMinZoom..mMaxZoom, while resetZoom and fit
     * set it straight to 1.
     */
    private float mZoom = 1f;
    private float mMinZoom = 1f;
    private float mMaxZoom = DEFAULT_MAX_ZOOM;
    /**
     * Image centre in view coordinates; fit puts it on the view centre and moveToValidPosition
     * clamps it.
     */
    private float mCenterX;
    private float mCenterY;
    /**
     * Zero means no boundary, and moveToValidPosition then uses the view size.
     */
    private int mBoundaryWidth;
    private int mBoundaryHeight;
    private final Matrix mMatrix = new Matrix();
    /**
     * Non-null while a rotate or reset animation runs; onTouchEvent drops touches then.
     */
    private ValueAnimator mAnimator;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Last pointer position, used for the pan delta of the next move.
     */
    private float mLastX;
    private float mLastY;

    public EditImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        // The detector's factor and focus go to zoomBy, so the picture point under the fingers
        // stays under them.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setImageViewListener(OnImageViewListener listener) {
        mListener = listener;
    }

    public void setData(EditViewData data) {
        mData = data;
    }

    public void setCurrentColumn(int column) {
        mCurrentColumn = column;
    }

    public void setImageRotation(int rotation) {
        // Normalises any int, negative included: -90 gives ((-90 % 360) + 360) % 360 = 270 and 450
        // gives 90; fit then resets zoom and centre.
        mRotation = ((rotation % 360) + 360) % 360;
        fit();
    }

    public void setDrawableWrapper(Drawable drawable) {
        setDrawableWrapper(drawable, true);
    }

    /**
     * @param reset true re-fits the image; false keeps its place on screen, as for a drawable of the
     *              same picture at another size
     */
    public void setDrawableWrapper(Drawable drawable, boolean reset) {
        // setImageDrawable records the new size and redraws at the current zoom and centre;
        // because the scale is computed from the new intrinsic size, a larger copy of the same
        // picture covers the same screen area.
        setImageDrawable(drawable);
        if (reset) {
            fit();
        }
    }

    /**
     * The drawable to edit: the normal one while tiles are shown.
     */
    public Drawable getDrawableWrapper() {
        Drawable drawable = getDrawable();
        // Null when a tile drawable is shown and no normal drawable was saved.
        return (drawable instanceof TileBitmapDrawable) ? mNormalDrawable : drawable;
    }

    public void saveNormalDrawable(Drawable drawable) {
        mNormalDrawable = drawable;
    }

    public void changeToNormalDrawable() {
        // The identity check avoids setting the same drawable again.
        if (mNormalDrawable != null && getDrawable() != mNormalDrawable) {
            setImageDrawable(mNormalDrawable);
        }
    }

    public void setOriginalSize(int width, int height) {
        mOriginalWidth = width;
        mOriginalHeight = height;
    }

    /**
     * Lets the zoom reach one screen pixel per pixel of the original.
     */
    public void setMaxScale() {
        // Example: original width 8000 and fit width 1000 give max zoom 8; original 3000 gives 3,
        // raised to the default 4. At 90 or 270 the original height counts as the width.
        float matchWidth = getMatchViewWidth();
        int originalWidth = (mRotation % 180 == 0) ? mOriginalWidth : mOriginalHeight;
        if (matchWidth > 0 && originalWidth > 0) {
            mMaxZoom = Math.max(DEFAULT_MAX_ZOOM, originalWidth / matchWidth);
        }
    }

    public void setImageBitmapWithInit(Bitmap bitmap) {
        // Clears the saved drawable so changeToNormalDrawable cannot bring back one from an
        // earlier picture.
        mNormalDrawable = null;
        setImageBitmap(bitmap);
        fit();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            mIntrinsicWidth = drawable.getIntrinsicWidth();
            mIntrinsicHeight = drawable.getIntrinsicHeight();
        }
        // mMatrix can still be null if this override runs from the ImageView constructor, because
        // this class's field initialisers run only after the super constructor returns.
        if (mMatrix != null) {
            updateMatrix(mRotation, getScale());
        }
    }

    public void cancelAlphaAnimation() {
        // animate().cancel() stops view property animations only; the drawable's own transition
        // has to be reset separately.
        animate().cancel();
        Drawable drawable = getDrawable();
        if (drawable instanceof TransitionBitmapDrawable && ((TransitionBitmapDrawable) drawable).isRunningTransition()) {
            ((TransitionBitmapDrawable) drawable).resetTransition();
        }
    }

    /**
     * Turns the image to the data's current rotation and fits it again, then releases the rotate
     * lock.
     */
    public void rotateWithAnimation() {
        // delta is normalised to 0..359 so the turn always goes forward: from 270 to 0 gives delta
        // 90, not -270.
        final int target = (mData != null) ? mData.currentRotation : (mRotation + 90) % 360;
        final int from = mRotation;
        final int delta = ((target - from) % 360 + 360) % 360;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // With no layout or no sized picture the end state is applied at once, which still
        // releases the rotate lock.
        if (getWidth() == 0 || mIntrinsicWidth == 0) {
            endRotation(target);
            return;
        }
        final float startScale = getScale();
        final float startX = mCenterX;
        final float startY = mCenterY;
        // Fit scale for the target orientation. Example: a 4000x3000 picture in a 1000x500 view
        // fits at min(0.25, 0.167) = 0.167 at 0 degrees and min(0.333, 0.125) = 0.125 at 90.
        final float endScale = getBaseScale((from + delta) % 180 == 0 ? mIntrinsicWidth : mIntrinsicHeight,
                (from + delta) % 180 == 0 ? mIntrinsicHeight : mIntrinsicWidth);
        mAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                mCenterX = startX + (getWidth() / 2f - startX) * t;
                mCenterY = startY + (getHeight() / 2f - startY) * t;
                // The angle goes straight to updateMatrix while mRotation keeps the old value, so
                // sizes and rectangles read during the animation still use the old orientation.
                updateMatrix(from + delta * t, startScale + (endScale - startScale) * t);
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
                endRotation(target);
            }
        });
        mAnimator.start();
    }

    private void endRotation(int rotation) {
        setImageRotation(rotation);
        ImageTouchLock.setLockClick(false, ImageTouchLock.LOCK_ON_ROTATE_IMAGE);
    }

    /**
     * The image's place in the view; the whole view while the picture's size is not known yet.
     */
    public RectF getImageRect() {
        // A zero width means no sized drawable has been set yet.
        if (mIntrinsicWidth == 0) {
            return new RectF(0, 0, getWidth(), getHeight());
        }
        float scale = getScale();
        // Example: display 4000x3000, fit scale 0.2 and zoom 2 give an 1600x1200 rectangle around
        // the centre.
        float width = getDisplayWidth() * scale;
        float height = getDisplayHeight() * scale;
        return new RectF(mCenterX - width / 2f, mCenterY - height / 2f, mCenterX + width / 2f, mCenterY + height / 2f);
    }

    public RectF getImageRectNoZoom() {
        // The fitted rectangle centred in the view, ignoring zoom and pan.
        float width = getMatchViewWidth();
        float height = getDisplayHeight() * getBaseScale();
        return new RectF((getWidth() - width) / 2f, (getHeight() - height) / 2f, (getWidth() + width) / 2f,
                (getHeight() + height) / 2f);
    }

    /**
     * Size of the shown drawable in display orientation.
     */
    public void getImageSize(Point out) {
        out.set(getDisplayWidth(), getDisplayHeight());
    }

    /**
     * Scale and top-left of the image in display orientation, with no rotation term.
     */
    public float[] getMatrixValues() {
        // Scale goes to MSCALE_X and MSCALE_Y and the top-left of the display-orientated rectangle
        // to MTRANS_X and MTRANS_Y; the rotation is left out.
        RectF rect = getImageRect();
        Matrix matrix = new Matrix();
        matrix.setScale(getScale(), getScale());
        matrix.postTranslate(rect.left, rect.top);
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    public float getCurrentZoom() {
        return mZoom;
    }

    public float getMinZoom() {
        return mMinZoom;
    }

    public float getMaxZoom() {
        return mMaxZoom;
    }

    /**
     * A minimum above the current zoom raises the zoom to it.
     */
    public void setMinZoom(float zoom) {
        mMinZoom = zoom;
        // Only raises the zoom to the new minimum; the centre and matrix are not updated here.
        mZoom = Math.max(mZoom, zoom);
    }

    public void setMaxZoom(float zoom) {
        mMaxZoom = zoom;
    }

    public float getImageWidth() {
        return getDisplayWidth() * getScale();
    }

    public float getImageHeight() {
        return getDisplayHeight() * getScale();
    }

    public float getMatchViewWidth() {
        return getDisplayWidth() * getBaseScale();
    }

    public void setDeltaZoom(float factor) {
        // Zooms about the view centre, with the same clamping as a pinch.
        zoomBy(factor, getWidth() / 2f, getHeight() / 2f);
    }

    public void resetZoom(boolean animate) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (!animate) {
            fit();
            return;
        }
        // Animates the zoom to 1 and the centre to the view centre; the rotation stays and no
        // boundary clamp is applied.
        final float startZoom = mZoom;
        final float startX = mCenterX;
        final float startY = mCenterY;
        mAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                mZoom = startZoom + (1f - startZoom) * t;
                mCenterX = startX + (getWidth() / 2f - startX) * t;
                mCenterY = startY + (getHeight() / 2f - startY) * t;
                updateMatrix(mRotation, getScale());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the animator lets touches through again.
                mAnimator = null;
            }
        });
        mAnimator.start();
    }

    public void setBoundary(int width, int height) {
        mBoundaryWidth = width;
        mBoundaryHeight = height;
    }

    public void resetBoundary() {
        mBoundaryWidth = 0;
        mBoundaryHeight = 0;
    }

    /**
     * Keeps the image over the boundary (or the view): a side larger than it may not uncover it,
     * a smaller side is centred on it.
     */
    public void moveToValidPosition() {
        float boxWidth = (mBoundaryWidth > 0) ? mBoundaryWidth : getWidth();
        float boxHeight = (mBoundaryHeight > 0) ? mBoundaryHeight : getHeight();
        mCenterX = clampCenter(mCenterX, getImageWidth(), getWidth() / 2f, boxWidth);
        mCenterY = clampCenter(mCenterY, getImageHeight(), getHeight() / 2f, boxHeight);
        updateMatrix(mRotation, getScale());
    }

    private static float clampCenter(float center, float size, float boxCenter, float boxSize) {
        if (size <= boxSize) {
            return boxCenter;
        }
        // Example: an image 1200 wide over a box 800 wide centred at 500 gives reach 200, so the
        // centre is held within 300..700 and the box stays covered.
        float reach = (size - boxSize) / 2f;
        return Math.max(boxCenter - reach, Math.min(boxCenter + reach, center));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No drawable, or an animation running, leaves the touch unhandled.
        if (getDrawable() == null || mAnimator != null) {
            return false;
        }
        // The detector sees every event first so it can track a pinch across all of them.
        mScaleDetector.onTouchEvent(event);
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger continues the pan from where it is.
                int other = (index == 0) ? 1 : 0;
                mLastX = event.getX(other);
                mLastY = event.getY(other);
                break;
            case MotionEvent.ACTION_MOVE:
                // Pan only with one finger and no pinch; the last position is still updated so the
                // next pan does not jump.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mCenterX += event.getX() - mLastX;
                    mCenterY += event.getY() - mLastY;
                    moveToValidPosition();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit scale depends on the view size, so zoom and centre reset.
        fit();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Example: zoom 3.5, factor 1.5 and max 4 give 5.25 clamped to 4, so applied is 4 / 3.5 =
        // 1.143 and the centre moves away from the focus by that ratio, keeping the focus point
        // fixed.
        float zoom = Math.max(mMinZoom, Math.min(mMaxZoom, mZoom * factor));
        float applied = zoom / mZoom;
        mZoom = zoom;
        mCenterX = focusX + (mCenterX - focusX) * applied;
        mCenterY = focusY + (mCenterY - focusY) * applied;
        moveToValidPosition();
    }

    private void fit() {
        mZoom = 1f;
        mCenterX = getWidth() / 2f;
        mCenterY = getHeight() / 2f;
        updateMatrix(mRotation, getScale());
    }

    private int getDisplayWidth() {
        return (mRotation % 180 == 0) ? mIntrinsicWidth : mIntrinsicHeight;
    }

    private int getDisplayHeight() {
        return (mRotation % 180 == 0) ? mIntrinsicHeight : mIntrinsicWidth;
    }

    private float getBaseScale() {
        return getBaseScale(getDisplayWidth(), getDisplayHeight());
    }

    private float getBaseScale(int displayWidth, int displayHeight) {
        if (displayWidth <= 0 || displayHeight <= 0) {
            return 0f;
        }
        // The smaller ratio makes the whole image fit; a 0 return for no size makes every derived
        // size 0.
        return Math.min((float) getWidth() / displayWidth, (float) getHeight() / displayHeight);
    }

    private float getScale() {
        return getBaseScale() * mZoom;
    }

    /**
     * Draws the drawable turned by the angle about its centre, scaled, with its centre on the
     * image's centre.
     */
    private void updateMatrix(float angle, float scale) {
        // Without a drawable or size the matrix is left as it was and no listener call is made.
        if (getDrawable() == null || mIntrinsicWidth == 0) {
            return;
        }
        // Order matters: moving the drawable's centre to the origin first makes the rotation and
        // scale act about that centre, not about its top-left corner.
        mMatrix.setTranslate(-mIntrinsicWidth / 2f, -mIntrinsicHeight / 2f);
        mMatrix.postRotate(angle);
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(mCenterX, mCenterY);
        setImageMatrix(mMatrix);
        if (mListener != null) {
            mListener.onImageMove();
        }
    }
}
