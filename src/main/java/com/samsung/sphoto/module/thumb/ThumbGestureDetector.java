/*
 * Turns the MotionEvents passed to onTouchEvent into tap, double-tap, long-press, scroll and fling
 * callbacks. Timed gestures rely on delayed messages on a main-looper Handler: SHOW_PRESS and
 * LONG_PRESS are posted at each down, TAP is posted for the double-tap timeout, and later events
 * remove them to cancel those gestures. Flags and saved copies of the last down and up carry state
 * from one event to the next. Every event of a gesture, including ACTION_UP and ACTION_CANCEL,
 * must therefore reach onTouchEvent in order.
 */
package com.samsung.sphoto.module.thumb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Gesture detector of the thumbnail grid: taps, double taps, long press, scroll and fling, with a
 * double-tap timeout per instance. With a timeout of 0, a tap is confirmed as soon as the finger
 * goes up and no double tap is detected. A second finger cancels the tap and the long press.
 */
public class ThumbGestureDetector {

    public interface OnGestureListener {
        boolean onDown(MotionEvent e);

        void onShowPress(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onLongPress(MotionEvent e);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    public interface OnDoubleTapListener {
        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onDoubleTap(MotionEvent e);

        boolean onDoubleTapEvent(MotionEvent e);
    }

    /**
     * Codes of the delayed messages; removing a code cancels the gesture it would report.
     */
    private static final int SHOW_PRESS = 1;
    private static final int LONG_PRESS = 2;
    private static final int TAP = 3;
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

    private final OnGestureListener mListener;
    private OnDoubleTapListener mDoubleTapListener;
    private final Handler mHandler;
    /**
     * Slops are kept squared so they compare with squared distances without a square root: a slop
     * of 8 px gives 64, and a move of 6 px right and 6 px down (72) leaves the region.
     */
    private final int mTouchSlopSquare;
    private final int mDoubleTapSlopSquare;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    /**
     * Window after a down in which a second down can form a double tap; at 0 or less no TAP is
     * posted, so double taps are off and taps confirm on release.
     */
    private int mDoubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

    private boolean mStillDown;
    /**
     * Set when TAP fires while the finger is still down, so that ACTION_UP confirms the single tap
     * instead.
     */
    private boolean mDeferConfirmSingleTap;
    private boolean mInLongPress;
    /**
     * The first stays true until the finger passes the touch slop, the second until it passes the
     * double-tap slop; isConsideredDoubleTap needs the second to hold for the first tap.
     */
    private boolean mAlwaysInTapRegion;
    private boolean mAlwaysInBiggerTapRegion;
    private boolean mIsDoubleTapping;
    /**
     * Owned copies obtained with MotionEvent.obtain and recycled when replaced, since the events
     * passed in are not kept by the detector.
     */
    private MotionEvent mCurrentDownEvent;
    private MotionEvent mPreviousUpEvent;
    private float mLastX;
    private float mLastY;
    private VelocityTracker mVelocityTracker;

    public ThumbGestureDetector(Context context, OnGestureListener listener) {
        mListener = listener;
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SHOW_PRESS:
                        mListener.onShowPress(mCurrentDownEvent);
                        break;
                    case LONG_PRESS:
                        // A long press ends the tap: the pending TAP is dropped and the later up
                        // is skipped, so no single tap is confirmed.
                        mHandler.removeMessages(TAP);
                        mDeferConfirmSingleTap = false;
                        mInLongPress = true;
                        mListener.onLongPress(mCurrentDownEvent);
                        break;
                    case TAP:
                        if (mDoubleTapListener != null) {
                            // Confirmation waits for ACTION_UP when the timeout ends before the
                            // finger lifts.
                            if (!mStillDown) {
                                mDoubleTapListener.onSingleTapConfirmed(mCurrentDownEvent);
                            } else {
                                mDeferConfirmSingleTap = true;
                            }
                        }
                        break;
                }
            }
        };
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlopSquare = configuration.getScaledTouchSlop() * configuration.getScaledTouchSlop();
        mDoubleTapSlopSquare = configuration.getScaledDoubleTapSlop() * configuration.getScaledDoubleTapSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        mDoubleTapListener = listener;
    }

    public void setDoubleTapTimeout(int timeout) {
        mDoubleTapTimeout = timeout;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        boolean handled = false;
        float x = ev.getX();
        float y = ev.getY();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                cancelTaps();
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a pointer lifts, scrolling continues from a finger still down: if index 0
                // lifted, index 1 takes over, otherwise index 0, so the next move causes no jump
                // in scroll distance.
                int keepIndex = ev.getActionIndex() == 0 ? 1 : 0;
                mLastX = ev.getX(keepIndex);
                mLastY = ev.getY(keepIndex);
                break;
            case MotionEvent.ACTION_DOWN:
                if (mDoubleTapListener != null) {
                    // A pending TAP means this down falls within the timeout of the previous down;
                    // removing it stops that earlier tap from being confirmed as single.
                    boolean hadTap = mHandler.hasMessages(TAP);
                    mHandler.removeMessages(TAP);
                    if (hadTap && mCurrentDownEvent != null && mPreviousUpEvent != null
                            && isConsideredDoubleTap(mCurrentDownEvent, mPreviousUpEvent, ev)) {
                        mIsDoubleTapping = true;
                        handled = mDoubleTapListener.onDoubleTap(mCurrentDownEvent);
                        handled |= mDoubleTapListener.onDoubleTapEvent(ev);
                    } else if (mDoubleTapTimeout > 0) {
                        mHandler.sendEmptyMessageDelayed(TAP, mDoubleTapTimeout);
                    }
                }
                mLastX = x;
                mLastY = y;
                if (mCurrentDownEvent != null) {
                    mCurrentDownEvent.recycle();
                }
                // Per-gesture flags are reset at each down, whatever the previous gesture left
                // behind.
                mCurrentDownEvent = MotionEvent.obtain(ev);
                mAlwaysInTapRegion = true;
                mAlwaysInBiggerTapRegion = true;
                mStillDown = true;
                mInLongPress = false;
                mDeferConfirmSingleTap = false;
                mHandler.removeMessages(LONG_PRESS);
                // Both delays are counted from the down time, not from when the event is handled:
                // show-press after TAP_TIMEOUT, and long press LONG_PRESS_TIMEOUT after that.
                mHandler.sendEmptyMessageAtTime(LONG_PRESS, ev.getDownTime() + TAP_TIMEOUT + LONG_PRESS_TIMEOUT);
                mHandler.sendEmptyMessageAtTime(SHOW_PRESS, ev.getDownTime() + TAP_TIMEOUT);
                handled |= mListener.onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // After a long press, or before any down, moves are ignored until the next down.
                if (mInLongPress || mCurrentDownEvent == null) {
                    break;
                }
                // Last position minus current, so a finger moving up or left gives positive
                // distances.
                float scrollX = mLastX - x;
                float scrollY = mLastY - y;
                if (mIsDoubleTapping) {
                    handled |= mDoubleTapListener.onDoubleTapEvent(ev);
                } else if (mAlwaysInTapRegion) {
                    float dx = x - mCurrentDownEvent.getX();
                    float dy = y - mCurrentDownEvent.getY();
                    float distance = dx * dx + dy * dy;
                    // The first scroll fires only once the finger leaves the touch slop; its
                    // distance covers the whole move since the down, and the tap, show-press and
                    // long-press messages are cancelled.
                    if (distance > mTouchSlopSquare) {
                        handled = mListener.onScroll(mCurrentDownEvent, ev, scrollX, scrollY);
                        mLastX = x;
                        mLastY = y;
                        mAlwaysInTapRegion = false;
                        mHandler.removeMessages(TAP);
                        mHandler.removeMessages(SHOW_PRESS);
                        mHandler.removeMessages(LONG_PRESS);
                    }
                    if (distance > mDoubleTapSlopSquare) {
                        mAlwaysInBiggerTapRegion = false;
                    }
                } else if (Math.abs(scrollX) >= 1 || Math.abs(scrollY) >= 1) {
                    handled = mListener.onScroll(mCurrentDownEvent, ev, scrollX, scrollY);
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                mStillDown = false;
                if (mIsDoubleTapping) {
                    handled |= mDoubleTapListener.onDoubleTapEvent(ev);
                } else if (mInLongPress) {
                    mHandler.removeMessages(TAP);
                    mInLongPress = false;
                } else if (mAlwaysInTapRegion && mCurrentDownEvent != null) {
                    handled = mListener.onSingleTapUp(ev);
                    // Confirmed at once if TAP already fired during the press or double taps are
                    // off; otherwise the pending TAP confirms it later unless a second down
                    // removes it.
                    if (mDoubleTapListener != null && (mDeferConfirmSingleTap || mDoubleTapTimeout <= 0)) {
                        mDoubleTapListener.onSingleTapConfirmed(ev);
                    }
                } else if (mCurrentDownEvent != null) {
                    // Pixels per second, capped at the maximum fling speed; either axis above the
                    // minimum makes a fling.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocityX = mVelocityTracker.getXVelocity();
                    float velocityY = mVelocityTracker.getYVelocity();
                    if (Math.abs(velocityX) > mMinFlingVelocity || Math.abs(velocityY) > mMinFlingVelocity) {
                        handled = mListener.onFling(mCurrentDownEvent, ev, velocityX, velocityY);
                    }
                }
                if (mPreviousUpEvent != null) {
                    mPreviousUpEvent.recycle();
                }
                // Kept so the next down can check the gap between this up and itself.
                mPreviousUpEvent = MotionEvent.obtain(ev);
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mIsDoubleTapping = false;
                mDeferConfirmSingleTap = false;
                mHandler.removeMessages(SHOW_PRESS);
                mHandler.removeMessages(LONG_PRESS);
                break;
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeMessages(TAP);
                cancelTaps();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mStillDown = false;
                break;
        }
        return handled;
    }

    private void cancelTaps() {
        mHandler.removeMessages(SHOW_PRESS);
        mHandler.removeMessages(LONG_PRESS);
        mHandler.removeMessages(TAP);
        mIsDoubleTapping = false;
        mAlwaysInTapRegion = false;
        mAlwaysInBiggerTapRegion = false;
        mDeferConfirmSingleTap = false;
        mInLongPress = false;
    }

    /**
     * Needs the first tap to have stayed within the double-tap slop, the second down to come no
     * later than the timeout after the first up, and to land within that slop of the first down.
     * With a 300 ms timeout, an up at 1000 and a down at 1250 pass the time test.
     */
    private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
        if (!mAlwaysInBiggerTapRegion || secondDown.getEventTime() - firstUp.getEventTime() > mDoubleTapTimeout) {
            return false;
        }
        float dx = firstDown.getX() - secondDown.getX();
        float dy = firstDown.getY() - secondDown.getY();
        return dx * dx + dy * dy < mDoubleTapSlopSquare;
    }
}
