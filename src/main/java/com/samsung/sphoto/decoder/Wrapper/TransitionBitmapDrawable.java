/*
 * Fades a bitmap in or out over a base drawable, animating the top bitmap's alpha from a start
 * value to an end value over a duration. startTransition and reverseTransition set the STARTING
 * state. The next draw stamps the start time, and each later draw computes alpha from the elapsed
 * time and posts another invalidate until the duration has passed. A fade that ends above 0 drops
 * the base layer and resets the state.
 */
package com.samsung.sphoto.decoder.Wrapper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.samsung.sphoto.decoder.build.BuildConfig;
import com.samsung.sphoto.decoder.build.Logger;

/**
 * Draws the bitmap of last over layer 0 (first), fading between the given alpha values; layer 0 is
 * dropped when a transition ends, unless it ended at alpha 0.
 */
public class TransitionBitmapDrawable extends BitmapDrawable {
    private static final String CLASS_NAME = "TransitionBitmapDrawable";
    private static final int TRANSITION_STARTING = 0;
    private static final int TRANSITION_RUNNING = 1;
    private static final int TRANSITION_NONE = 2;

    /**
     * Index 0 is the base drawn underneath. Index 1 is last, whose bitmap is also this drawable's
     * own and is drawn through super.draw.
     */
    private Drawable[] mLayers;
    private int mFrom;
    private int mTo;
    private int mAlpha = 0;
    /**
     * reverseTransition can shorten mDuration, while mOriginalDuration keeps the full length so
     * the remaining forward time can be computed.
     */
    private int mDuration;
    private int mOriginalDuration;
    private int mTransitionState = TRANSITION_NONE;
    private boolean mReverse;
    private long mStartTimeMillis;
    private boolean mCrossFade = false;

    private Runnable mInvalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    public TransitionBitmapDrawable(Resources res, Drawable first, BitmapDrawable last) {
        // last must be non-null, because its bitmap becomes the bitmap this drawable draws.
        super(res, last.getBitmap());
        mLayers = new Drawable[2];
        mLayers[0] = first;
        mLayers[1] = last;
    }

    public void startTransition(int durationMillis, int from, int to) {
        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "startTransition", "");
        }
        mFrom = from;
        mTo = to;
        mAlpha = from;
        mOriginalDuration = durationMillis;
        mDuration = durationMillis;
        mReverse = false;
        // The start time is stamped by the next draw, so the fade is timed from the first frame,
        // not from this call.
        mTransitionState = TRANSITION_STARTING;
        postInvalidate();
    }
    
    public void postInvalidate() {
        scheduleSelf(mInvalidateRunnable, SystemClock.uptimeMillis());
    }

    public void resetTransition() {
        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "resetTransition", "resetTransition");
        }
        mTransitionState = TRANSITION_NONE;
        mAlpha = 255;
        super.setAlpha(255);
        postInvalidate();
    }

    @Override
    public int getAlpha() {
        // Returns the animated alpha, not the paint alpha, which draw sets back to 255 after every
        // frame.
        return mAlpha;
    }

    public void reverseTransition(int duration) {
        final long time = SystemClock.uptimeMillis();
        // The last fade has finished, or none has run yet because start time and duration are
        // still 0. A full fade starts in the opposite direction of the last target, so a fade that
        // ended at 0 restarts as 0 to 255.
        if ((time - mStartTimeMillis) > mDuration) {
            if (mTo == 0) {
                mFrom = 0;
                mTo = 255;
                mAlpha = 0;
                mReverse = false;
            } else {
                mFrom = 255;
                mTo = 0;
                mAlpha = 255;
                mReverse = true;
            }
            mOriginalDuration = duration;
            mDuration = duration;
            mTransitionState = TRANSITION_STARTING;
            postInvalidate();
        } else {
            // Mid-fade, the direction turns around from the current alpha. Going back takes as
            // long as the fade has run so far, and going forward again takes what is left of the
            // original length; a 400 ms fade reversed after 100 ms returns to 0 in 100 ms.
            mReverse = !mReverse;
            mFrom = mAlpha;
            mTo = mReverse ? 0 : 255;
            if (mReverse) {
                mDuration = (int) (time - mStartTimeMillis);
            } else {
                mDuration = (int) (mOriginalDuration - (time - mStartTimeMillis));
            }
            // No invalidate is posted here; the next draw picks up the STARTING state and restarts
            // the timing.
            mTransitionState = TRANSITION_STARTING;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        boolean done = true;

        switch (mTransitionState) {
        case TRANSITION_STARTING:
            mStartTimeMillis = SystemClock.uptimeMillis();
            done = false;
            mTransitionState = TRANSITION_RUNNING;
            break;

        case TRANSITION_RUNNING:
            if (mStartTimeMillis >= 0) {
                // Fraction of the duration that has elapsed: a fade from 0 to 255 over 300 ms
                // gives 0.5 at 150 ms, which is alpha 127.
                final float normalized = (float) (SystemClock.uptimeMillis() - mStartTimeMillis) / mDuration;
                done = normalized >= 1.0f;
                // Capped at 1 so a late frame lands exactly on mTo instead of going past it.
                final float value = Math.min(normalized, 1.0f);
                mAlpha = (int) (mFrom + (mTo - mFrom) * value);
            }
            break;
        }

        final int alpha = mAlpha;
        final boolean crossFade = mCrossFade;
        final Drawable d1 = mLayers[0];

        // Also taken when no transition is set. The top bitmap is drawn fully opaque, unless a
        // transition ended at 0: then it stays hidden and the base is kept. With cross-fade the
        // base shows only while alpha is 0.
        if (done) {
            if (!crossFade || (alpha == 0)) {
                if (d1 != null) {
                    d1.draw(canvas);
                }
            }

            // A fade that ended at 0 keeps the top bitmap invisible and leaves both the base layer
            // and the running state in place, so later frames take this path again.
            final boolean hidden = mTransitionState != TRANSITION_NONE && mTo == 0;
            super.setAlpha(hidden ? 0 : 255);
            Bitmap b = getBitmap();
            if (b != null && !b.isRecycled()) {
                super.draw(canvas);
            }
            
            if (mTransitionState != TRANSITION_NONE && !hidden) {
                clearLayer();
            }
        } else {
            if (d1 != null) {
                if (crossFade) {
                    // With cross-fade the base fades out as the top fades in; with the top at 200
                    // the base is drawn at 55 and then set back to 255.
                    d1.setAlpha(255 - alpha);
                }
                d1.draw(canvas);
                if (crossFade) {
                    d1.setAlpha(255);
                }
            }

            if (alpha >= 0) {
                // The paint alpha applies to this draw only and is set back to 255, so the other
                // paths draw opaque unless they set it themselves.
                super.setAlpha(alpha);
                Bitmap b = getBitmap();
                if (b != null && !b.isRecycled()) {
                    super.draw(canvas);  
                }
                super.setAlpha(255);
            }

            if (!done) {
                postInvalidate();
            }
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        // Keeps the base layer in the same rect as the top bitmap; the null checks cover layers
        // that are not yet assigned or were already cleared.
        if (mLayers != null && mLayers[0] != null) {
            mLayers[0].setBounds(left, top, right, bottom);
        }
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        if (mLayers != null && mLayers[0] != null) {
            mLayers[0].setBounds(bounds);
        }
    }

    public void setCrossFadeEnabled(boolean enabled) {
        mCrossFade = enabled;
    }

    public boolean isCrossFadeEnabled() {
        return mCrossFade;
    }

    public BitmapDrawable getDrawable(int index) {
        // Throws if index is outside 0 to 1 or if the layer is not a BitmapDrawable.
        return mLayers != null && mLayers[index] != null ? (BitmapDrawable) mLayers[index] : null;
    }

    public int getNumberOfLayers() {
        return (mLayers == null) ? 0 : mLayers.length;
    }

    public boolean isRunningTransition() {
        // Also true after a fade that ended at 0, because that case keeps the running state.
        return mTransitionState != TRANSITION_NONE;
    }
    
    public void clearLayer() {
        if (mLayers != null) {
            mLayers[0] = null;
            resetTransition();
        }
    }
}
