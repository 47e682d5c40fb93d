/*
 * Draws a vertically scrolling grid of photo thumbnails. The layout lives in ThumbViewAdapter:
 * per-column thumb rects, the scroll top and its min and max. The view reads and writes only the
 * adapter's relative top and column count. Raw touch events feed ThumbGestureDetector for taps and
 * long presses, and are also handled directly for dragging, two-finger column changes and flings
 * through ThumbViewScroller or a ValueAnimator. Every scroll-state change goes through
 * OnThumbViewScrollListener, which starts or stops CacheManager2. That background thread walks
 * thumbs by index to load bitmaps and posts redraws back to the UI thread. onDraw records the
 * first and last drawn indices, which hit-testing and visibility checks then rely on.
 */
package com.samsung.sphoto.module.thumb;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EdgeEffect;
import android.widget.Toast;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.analytics.GCAnalyticsManager;
import com.samsung.sphoto.decoder.ImageFetcher;
import com.samsung.sphoto.decoder.Utils.DecoderUtil;
import com.samsung.sphoto.decoder.Wrapper.BrokenImageDrawable;
import com.samsung.sphoto.decoder.Wrapper.TransitionBitmapDrawable;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.guide.GuideController;
import com.samsung.sphoto.photo.OnPhotoEventListener;
import com.samsung.sphoto.sensor.ActivityOrientation;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.PickerHandler;
import com.samsung.sphoto.util.RoundNinePatchDrawable;
import com.samsung.sphoto.util.SelectionDrawable;
import com.samsung.sphoto.util.Utils;
import com.samsung.sphoto.util.icon.IconFactory;

/**
 * Acts as its own gesture listener, double-tap listener and scroller callback, so the detector and
 * the scroller report straight back into the methods below.
 */
public class ThumbView extends View implements ThumbGestureDetector.OnGestureListener,
        ThumbGestureDetector.OnDoubleTapListener, ThumbViewScroller.Callback {
    private static final String CLASS_NAME = "ThumbView";

    private static final boolean DEBUG = false;

    /**
     * Used only by decodeCache to widen the viewport by this many screen heights on each side; on
     * a 1920-pixel-high screen that is 7680 pixels above and below.
     */
    private static final float THUMB_CACHING_RATIO = 4.0f;

    /**
     * Optional; populate notifies it only while the content is taller than the screen.
     */
    private OnPositionChangeListener mOnPositionChangeListener;

    /**
     * Must be set before a tap or double tap lands on a thumb, because those handlers call it
     * without a null check.
     */
    private OnPhotoEventListener mPhotoActionCallback;

    public void setOnPhotoEventListener(OnPhotoEventListener callback) {
        mPhotoActionCallback = callback;
    }

    public void setOnPositionChangeListener(OnPositionChangeListener listener) {
        mOnPositionChangeListener = listener;
    }

    /**
     * Draws the empty-album icon centered at (cx, cy), rotated by the given degrees and at alpha
     * 100 of 255; save and restore keep the rotation from leaking into later drawing.
     */
    private static class NoImageDrawable {
        public static void draw(Canvas canvas, Drawable d, int cx, int cy, int rotation) {
            if (d != null) {
                canvas.save();
                canvas.rotate(rotation, cx, cy);
                // Integer halves center the bounds on (cx, cy); an odd intrinsic size loses one
                // pixel, e.g. width 51 gives hw 25 and a 50-pixel box.
                int hw = d.getIntrinsicWidth() / 2;
                int hh = d.getIntrinsicHeight() / 2;
                d.setBounds(cx - hw, cy - hh, cx + hw, cy + hh);
                d.setAlpha(100);
                d.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * Kept so close can unregister the same listener instance that initialize registered with the
     * shared manager.
     */
    private ThumbViewAdapterManager.OnChangeListener mDataChangeListener;

    /**
     * Bottom and top overscroll glows, pulled in onScrollEdge, released on finger up and drawn
     * last in onDraw.
     */
    private EdgeEffect mEdgeEffectBottom = null;

    private EdgeEffect mEdgeEffectTop = null;

    private ThumbViewAdapter mThumbViewAdapter = null;

    /**
     * Static, so every ThumbView shares the same Paint objects, and their colors come from the
     * resources of the first instance created.
     */
    private static Paint mRectPaint = null;

    private static Paint mFillPaint = null;

    /**
     * Start as the display size from Utils and are replaced by the real view size in
     * onSizeChanged; visibility, edge pull and centering math all use them.
     */
    private int mScreenWidth = 0;

    private int mScreenHeight = 0;

    /**
     * Index range of thumbs drawn in the last onDraw pass, -1 before any pass; taps, long presses,
     * pinch focus and isVisible search only this range.
     */
    private int mFirstIndex = -1;
    private int mLastIndex = -1;

    /**
     * Finger spread at the last pointer-down or column change; computeColumn measures pinch
     * progress against it.
     */
    private double mDiagonalLength = 0f;

    /**
     * Built in initialize and fed every touch event before the manual handling in onTouchEvent.
     */
    private ThumbGestureDetector mGestureDetector = null;

    /**
     * Runs flings; it reports positions and phases back through populate, startFling, stopFling
     * and endFling.
     */
    private ThumbViewScroller mThumbViewScroller = null;

    /**
     * Created lazily on the first touch event and recycled on up or cancel.
     */
    private VelocityTracker mVelocityTracker = null;

    /**
     * Holds the current scroll state and starts or stops the cache thread on each change.
     */
    private OnThumbViewScrollListener mScrollListener = null;

    /**
     * Thumb under the pinch center, kept at the same screen height by traceThumb when the column
     * count changes.
     */
    private Thumb mFocusedThumb = null;

    /**
     * First-finger position at ACTION_DOWN; the edge-glow pull is measured from this y, not from
     * the last move.
     */
    private float mDownPositionY = 0f;

    private float mDownPositionX = 0f;

    /**
     * Indexed by ScaleType.nativeInt - 1, so FIT_XY (1) maps to FILL and FIT_END (4) to END.
     */
    private static final Matrix.ScaleToFit[] sS2FArray = {Matrix.ScaleToFit.FILL, Matrix.ScaleToFit.START,
        Matrix.ScaleToFit.CENTER, Matrix.ScaleToFit.END};

    /**
     * Reused scratch rects so drawing allocates nothing per frame; configureBounds fills mSrcRect
     * and onDrawPhotos fills mDestRect.
     */
    private RectF mSrcRect = new RectF();

    private RectF mDestRect = new RectF();

    /**
     * Last pointer or two-finger center position; each drag step is the difference from this
     * point, so it is reset on down, pointer down and pointer up to avoid a jump.
     */
    private PointF mScrollPoint = new PointF();

    /**
     * Background decoding thread, created and started in initialize and quit in close.
     */
    private CacheManager2 mCacheManager2;

    /**
     * Shared transform written by configureBounds and concatenated in drawThumb on the UI thread.
     */
    private Matrix mMatrix = new Matrix();

    /**
     * Reset at the start of each draw pass so the first visible thumb sets both mFirstIndex and
     * mLastIndex.
     */
    private boolean mPassedFirst = false;

    /**
     * Thumb currently handed to an external animation; onDrawPhotos skips it so it is not drawn
     * twice.
     */
    private Thumb mAnimatedThumb;

    /**
     * Smooth-scroll animation in flight, cancelled when a new finger goes down so the user takes
     * over immediately.
     */
    private ValueAnimator mScrollAnimator;

    public ThumbView(Context context) {
        super(context);
        initialize(context);
    }

    public ThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Restarts the caching pass from index 0 each time the view re-enters a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mCacheManager2 != null) {
            mCacheManager2.onStart();
        }
    }

    /**
     * Order matters: the gesture detector exists before the mode listener is registered because
     * onChangeMode uses it, and the cache thread starts last so its looper is ready before the
     * first onStart.
     */
    private void initialize(Context context) {
        Point screen = Utils.getScreenSize();
        mScreenWidth = screen.x;
        mScreenHeight = screen.y;

        // The null checks on static paints mean only the first instance creates and colors them;
        // later instances reuse them.
        if (mRectPaint == null) {
            mRectPaint = new Paint();
            mRectPaint.setStyle(Paint.Style.STROKE);
            mRectPaint.setStrokeWidth(4f);
            mRectPaint.setColor(getResources().getColor(R.color.gc_thumb_rect));
        }

        if (mFillPaint == null) {
            mFillPaint = new Paint();
            mFillPaint.setStyle(Paint.Style.FILL);
            mFillPaint.setColor(getResources().getColor(R.color.lock_image_background));
        }

        if (mEdgeEffectBottom == null) {
            mEdgeEffectBottom = new EdgeEffect(context);
        }

        if (mEdgeEffectTop == null) {
            mEdgeEffectTop = new EdgeEffect(context);
        }

        mGestureDetector = new ThumbGestureDetector(context, this);
        mGestureDetector.setOnDoubleTapListener(this);
        // Double-tap timeout is 0 while the manager is in selection mode and 500 otherwise, passed
        // to ThumbGestureDetector.
        mGestureDetector.setDoubleTapTimeout(ThumbViewAdapterManager.getInstance().isMode(ThumbViewAdapterManager.Mode.SELECTION) ? 0
                : 500);

        mScrollListener = new OnThumbViewScrollListener();
        mThumbViewScroller = new ThumbViewScroller(context);
        mThumbViewScroller.setPhysicalCoeff(1.84f);
        mThumbViewScroller.setCallback(this);
        mThumbViewScroller.setOnScrollListener(mScrollListener);

        // Registered on a shared singleton, so it stays attached until close removes it.
        ThumbViewAdapterManager.getInstance().addOnChangeListener(mDataChangeListener = new ThumbViewAdapterManager.OnChangeListener() {
            @Override
            public void onChangeCurrentColumn(int preColumn, int newColumn) {
                // A column change from elsewhere re-clamps the scroll top to the new bounds and
                // restarts caching.
                refresh();
            }

            @Override
            public void onChangeMode(int preMode, int newMode) {
                Logger.debug(CLASS_NAME, "setMode", "old : " + preMode + ", new : " + newMode);
                // Mode is treated as bit flags: with bit value 2 set, double-tap timeout becomes 0
                // and the parent is told not to intercept touches; otherwise the timeout is 500
                // and interception is allowed again.
                mGestureDetector.setDoubleTapTimeout(((2 & newMode) == 2) ? 0
                        : 500);
                getParent().requestDisallowInterceptTouchEvent(
                        ((2 & newMode) == 2));
                invalidate();
            }
        });

        // Priority 10 is passed to HandlerThread as the thread's process priority, which is the
        // platform's background level.
        mCacheManager2 = new CacheManager2("CacheManager", 10);
        mCacheManager2.start();
    }

    public OnScrollListener getOnScrollListener() {
        return mScrollListener;
    }

    /**
     * Installs the data source and immediately starts a caching pass for it; every other adapter
     * access is guarded by checkNotNull, so this must run before touch or draw.
     */
    public void setThumbViewAdapter(ThumbViewAdapter thumbViewAdapter) {
        mThumbViewAdapter = thumbViewAdapter;
        mThumbViewAdapter.setOnInvalidateListener(this);

        if (mCacheManager2 != null) {
            mCacheManager2.onStart();
        }

        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Drawable.Callback overrides: instead of running scheduled runnables, any drawable activity
     * just requests a redraw on the next animation frame.
     */
    @Override
    public void invalidateDrawable(@NonNull Drawable who) {
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * May be called off the UI thread, so it hops through the current activity's runOnUiThread;
     * without an activity nothing is redrawn. The runnable and time are ignored.
     */
    @Override
    public void scheduleDrawable(Drawable drawable, Runnable runnable, long when) {
        if (SApp.getActivity() != null) {
            SApp.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ViewCompat.postInvalidateOnAnimation(ThumbView.this);
                }
            });
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public ThumbViewAdapter getAdapter() {
        return mThumbViewAdapter;
    }

    /**
     * Clamps the current top into [min, max], e.g. top 3500 with max 3000 after a column change
     * becomes 3000, then restarts caching and redraws.
     */
    public void refresh() {
        setScreenY(Math.min(Math.max(getRelativeTop(), getMinRelativeTop()), getMaxRelativeTop()));

        if (mCacheManager2 != null) {
            mCacheManager2.onStart();
        }

        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Re-registers with the adapter after its data changed and schedules a redraw.
     */
    public void notifyAdapterChanged() {
        checkNotNull(mThumbViewAdapter);

        mThumbViewAdapter.setOnInvalidateListener(this);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Called from onDraw on every frame with thumbs, so an active fling in ThumbViewScroller
     * advances once per drawn frame.
     */
    private void confirmFling() {
        checkNotNull(mThumbViewScroller);

        mThumbViewScroller.fling(this);
    }

    /**
     * The detector sees every event first, so taps and long presses are detected alongside the
     * manual drag, pinch and fling code; returning true keeps the rest of the gesture coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        mGestureDetector.onTouchEvent(ev);
        checkDisallowInterceptTouchEvent(ev);

        int pointCount = ev.getPointerCount();
        float x = ev.getX();
        float y = ev.getY();
        float focusX = x;
        float focusY = y;

        // On ACTION_UP the action index is 0, so pointerId is the lifting finger, and its y
        // velocity decides the fling.
        int index = ev.getActionIndex();
        int pointerId = ev.getPointerId(index);

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        mVelocityTracker.addMovement(ev);

        switch (action) {
            // A new touch stops any fling and smooth scroll so the content halts under the finger;
            // the IDLE state also restarts caching.
            case MotionEvent.ACTION_DOWN: {
                mScrollPoint.set(x, y);
                mDownPositionY = y;
                mDownPositionX = x;
                stopScroller();
                if (mScrollAnimator != null) {
                    mScrollAnimator.cancel();
                    mScrollAnimator = null;
                }
                getOnScrollListener().onScrollStateChanged(OnScrollListener.SCROLL_STATE_IDLE);
                break;
            }
            // Only pointers 0 and 1 are used; a third finger does not change the focus point or
            // the spread.
            case MotionEvent.ACTION_POINTER_DOWN: {
                focusX = (ev.getX(0) + ev.getX(1)) / 2;
                focusY = (ev.getY(0) + ev.getY(1)) / 2;
                mDiagonalLength = getDiagonalLength(ev.getX(0), ev.getX(1), ev.getY(0), ev.getY(1));
                // Adding the relative top converts the view y into content y, e.g. y 200 with top
                // 1500 searches at 1700; the search allows one gap of slack.
                mFocusedThumb = findThumb(focusX, focusY + getRelativeTop(), getCurrentColumn(), true, mFirstIndex,
                        mLastIndex);

                if (mFocusedThumb == null) {
                    // Focus falls back to the last drawn thumb when the pinch center lands on
                    // empty space.
                    mFocusedThumb = getChildAt(mLastIndex);
                }

                mScrollPoint.set(focusX, focusY);
                Logger.debug(CLASS_NAME, "ACTION_POINTER_DOWN", "FocusedThumb : " + mFocusedThumb);
                break;
            }
            // Restarts drag tracking from the remaining finger so the next move does not jump by
            // the distance between the two fingers; remainIndex assumes exactly two pointers.
            case MotionEvent.ACTION_POINTER_UP: {
                mFocusedThumb = null;
                int remainIndex = index == 0 ? 1 : 0;
                mScrollPoint.set(ev.getX(remainIndex), ev.getY(remainIndex));
                break;
            }
            // With two fingers the center point drives scrolling and the spread may change the
            // column; populate ignores the move while the state is CHANGING_COLUMN.
            case MotionEvent.ACTION_MOVE: {
                if (pointCount > 1) {
                    focusX = (ev.getX(0) + ev.getX(1)) / 2;
                    focusY = (ev.getY(0) + ev.getY(1)) / 2;
                    computeColumn(ev);
                }

                populate(focusX, focusY);

                // mDownPositionY - focusY is positive when the finger moved up. While pulling at
                // an edge the velocity history is cleared, so releasing there yields little or no
                // fling.
                if (onScrollEdge(mDownPositionY - focusY, focusX)) {
                    mVelocityTracker.clear();
                }

                mScrollPoint.set(focusX, focusY);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                mScrollPoint.set(0, 0);

                // Velocity is in pixels per second and capped at thumbnail_fling_max_velocity, so
                // the >= test below is true only when the finger hit the cap.
                if (action == MotionEvent.ACTION_UP) {
                    // pixels per second
                    mVelocityTracker.computeCurrentVelocity(1000, getContext().getResources().getDimension(R.dimen.thumbnail_fling_max_velocity));
                    float velocity = mVelocityTracker.getYVelocity(pointerId);

                    if (Math.abs(velocity) >= getContext().getResources().getDimension(R.dimen.thumbnail_fling_max_velocity)) {
                        // A capped fling jumps to an end over 450 ms: positive velocity (finger
                        // moving down) goes to the minimum top, negative to the maximum.
                        smoothScrollTo(velocity >= 0 ? getMinRelativeTop() : getMaxRelativeTop(), 450);
                    } else {
                        // Velocity is negated because the scroll top moves opposite to the finger:
                        // a downward swipe lowers the top.
                        mThumbViewScroller.fling(getRelativeTop(), mThumbViewAdapter.getMinScreenRelativeY(),
                                mThumbViewAdapter.getMaxScreenRelativeY(getCurrentColumn()), -velocity);
                    }
                }

                // Runs for both up and cancel: glows relax, the tracker is recycled, and caching
                // restarts for wherever the content came to rest.
                releaseEdgeEffect();
                resetVelocityTracker();

                if (mCacheManager2 != null) {
                    mCacheManager2.onStart();
                }
                break;
            }
            default:
                break;
        }

        invalidate();
        return true;
    }

    public int getFirstVisibleIndex() {
        return mFirstIndex;
    }

    /**
     * Releasing a running glow first makes each move set the pull from the total distance. The
     * pull is |deltaY| / screen height, e.g. 300 on 1920 gives about 0.156. From Lollipop the
     * second argument is the horizontal position of the pull as a fraction of width.
     */
    private void pullEdge(EdgeEffect edge, float deltaY, float overScrollMode) {
        if (edge == null) {
            return;
        }

        if (!edge.isFinished()) {
            edge.onRelease();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            edge.onPull((float) (Math.abs(deltaY) / mScreenHeight), Math.abs(overScrollMode) / mScreenWidth);
        } else {
            edge.onPull((float) (Math.abs(deltaY) / mScreenHeight));
        }
        invalidate();
    }

    /**
     * Returns true when a glow was pulled. Content that fits on screen (relative bottom at most
     * the screen height) never glows. Top needs the top at or below the minimum with a downward
     * drag; bottom needs it at or above the maximum with an upward drag.
     */
    private boolean onScrollEdge(float deltaY, float overScrollMode) {
        boolean edgeFlag = false;

        if (mThumbViewAdapter.getRelativeBottom() <= mScreenHeight) {
            return edgeFlag;
        }

        boolean edgeTop = getRelativeTop() <= getMinRelativeTop() && deltaY < 0;
        if (edgeTop) {
            pullEdge(mEdgeEffectTop, deltaY, overScrollMode);
        }

        boolean edgeBottom = getRelativeTop() >= getMaxRelativeTop() && deltaY > 0;
        if (edgeBottom) {
            // The bottom glow is drawn rotated 180 degrees, so its horizontal position is mirrored
            // as width minus x.
            pullEdge(mEdgeEffectBottom, deltaY, mScreenWidth - overScrollMode);
        }

        edgeFlag = edgeTop || edgeBottom;
        return edgeFlag;
    }

    private void releaseEdgeEffect() {
        if (mEdgeEffectTop != null) {
            mEdgeEffectTop.onRelease();
        }

        if (mEdgeEffectBottom != null) {
            mEdgeEffectBottom.onRelease();
        }
    }

    /**
     * Each 150 pixels the spread shrinks adds a column, and each 150 it grows removes one. The int
     * cast truncates, so a 149-pixel change does nothing. Example: baseline 600, now 420 gives
     * (600 - 420) / 150 = 1.2, so one more column. The result is clamped to 2..5, and the baseline
     * moves only when the column changes.
     */
    private void computeColumn(MotionEvent ev) {
        double diagonalLength = getDiagonalLength(ev.getX(0), ev.getX(1), ev.getY(0), ev.getY(1));
        double scaleFactor = (double) (mDiagonalLength - diagonalLength) / 150;
        int newColumn = Math.min(Math.max(getCurrentColumn() + (int) scaleFactor, 2), 5);

        if (getCurrentColumn() != newColumn) {
            setColumn(newColumn);
            // setColumn has already run, so both column arguments carry the new count; traceThumb
            // positions only by newColumn.
            traceThumb((ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2, getCurrentColumn(), newColumn);
            mDiagonalLength = diagonalLength;
        }
    }

    /**
     * Returns the scroll top that centers the thumb vertically, e.g. thumb top 5000, height 300,
     * screen 1900: 5000 - (1900 - 300) / 2 = 4200. A null thumb keeps the current top.
     */
    private float getThumbCenterPositionY(Thumb thumb, int column) {
        float y = getRelativeTop();

        if (thumb != null) {
            Logger.debug(CLASS_NAME, "getThumbCenterPositionY", "thumb : " + thumb + ", column : " + column);
            y = thumb.getTop(column) - (mScreenHeight - thumb.getRect(column).height()) / 2;
        }

        return y;
    }

    /**
     * Scrolls so the focused thumb's center sits at view height y: top = thumbTop + height / 2 -
     * y, e.g. 2000 + 100 - 500 = 1600, clamped to the new column's range. Nothing happens without
     * a focused thumb.
     */
    public void traceThumb(float x, float y, int preColumn, int newColumn) {
        checkNotNull(mThumbViewAdapter);

        Logger.debug(CLASS_NAME, "traceThumb", "x : " + x + ", y : " + y + ", preColumn : " + preColumn + ", newColumn : " + newColumn
                + ", mFocusedThumb : " + mFocusedThumb);

        if (mFocusedThumb != null) {
            float top = mFocusedThumb.getTop(newColumn) - y + mFocusedThumb.getRect(newColumn).height() / 2;
            float min = mThumbViewAdapter.getMinScreenRelativeY();
            float max = mThumbViewAdapter.getMaxScreenRelativeY(newColumn);

            if (top < min) {
                top = min;
            } else if (top > max) {
                top = max;
            }

            setScreenY(top);
        }
    }

    private void stopScroller() {
        checkNotNull(mThumbViewScroller);

        mThumbViewScroller.stopFling();
    }

    private void releaseScroller() {
        checkNotNull(mThumbViewScroller);
        checkNotNull(mScrollListener);

        mThumbViewScroller.recycle();
        mScrollListener.onScrollStateChanged(OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Drag step: moving the finger up 40 pixels raises the top by 40. Skipped entirely while a
     * column change is in progress; otherwise it marks TOUCH_SCROLL, which also restarts caching.
     */
    private void populate(float x, float y) {
        checkNotNull(mThumbViewAdapter);
        checkNotNull(mScrollListener);

        if (mScrollListener.getCurrentScrollState() == OnScrollListener.SCROLL_STATE_CHANGING_COLUMN) {
            return;
        }

        float value = mThumbViewAdapter.getScreenRelativeTop() + mScrollPoint.y - y;
        populate(value);
        mScrollListener.onScrollStateChanged(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        mScrollPoint.set(x, y);
    }

    /**
     * Empty albums show a dimmed icon centered on screen, rotated to the activity orientation.
     * Otherwise photos are drawn first, then glows on top, then any active fling is stepped.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(getResources().getColor(R.color.gc_background));

        if (getThumbCount() == 0) {
            NoImageDrawable.draw(canvas, IconFactory.getDrawableForResource(R.drawable.ic_no_photo, 1),
                    mScreenWidth / 2, mScreenHeight / 2, ActivityOrientation.getInstance().getOrientation());
        } else {
            onDrawPhotos(canvas);
            onDrawEdgeEffect(canvas);

            confirmFling();
        }
    }

    /**
     * The top glow draws at the origin. For the bottom glow, the translate and rotate map (x, y)
     * to (width - x, height - y), so the glow that normally sits at the top edge appears at the
     * bottom, mirrored horizontally.
     */
    private void onDrawEdgeEffect(Canvas canvas) {

        if (mEdgeEffectTop != null && !mEdgeEffectTop.isFinished()) {
            final int restoreCount = canvas.save();
            final int width = mScreenWidth;
            final int height = mScreenHeight;
            canvas.translate(0, 0);
            mEdgeEffectTop.setSize(width, height);

            // EdgeEffect.draw returns true while still animating, so another frame is requested
            // until it finishes.
            if (mEdgeEffectTop.draw(canvas)) {
                invalidate();
            }

            canvas.restoreToCount(restoreCount);
        }

        if (mEdgeEffectBottom != null && !mEdgeEffectBottom.isFinished()) {
            final int restoreCount = canvas.save();
            final int width = mScreenWidth;
            final int height = mScreenHeight;
            canvas.translate(-width, height);
            canvas.rotate(180, width, 0);
            mEdgeEffectBottom.setSize(width, height);

            if (mEdgeEffectBottom.draw(canvas)) {
                invalidate();
            }

            canvas.restoreToCount(restoreCount);
        }
    }

    /**
     * Scans thumbs from index 0, drawing those overlapping the viewport [top, top + screen
     * height). It returns at the first thumb wholly below the viewport, which relies on thumbs
     * being ordered by top. If nothing is drawn, the first and last indices keep their values from
     * the previous pass.
     */
    private void onDrawPhotos(Canvas canvas) {
        RectF destRect = mDestRect;

        float top = getRelativeTop();
        float bottom = top + mScreenHeight;
        int column = getCurrentColumn();

        int start = 0;
        int count = getThumbCount() - 1;
        int justCount = count;

        mPassedFirst = false;

        for (int i = start; i <= justCount; i++) {
            Thumb child = getChildAt(i);

            if (child != null && child != this.mAnimatedThumb) {
                // Strict comparisons: a thumb whose bottom equals the viewport top, or whose top
                // equals its bottom, is neither drawn nor counted as visible.
                if (child.getBottom(column) > top && child.getTop(column) < bottom) {
                    configureThumbRect(destRect, child.getRect(column),
                            child.getOrientation() + ActivityOrientation.getInstance().getOrientation(), top);
                    drawThumb(canvas, destRect, child, column);

                    updateThumbPosition(i);
                } else if (child.getTop(column) > bottom) {
                    return;
                }
            }
        }
    }

    /**
     * Called in index order during one draw pass, so the first call fixes mFirstIndex and later
     * calls only advance mLastIndex.
     */
    private void updateThumbPosition(int pos) {
        if (mPassedFirst == false) {
            mFirstIndex = mLastIndex = pos;
            mPassedFirst = true;
        } else {
            mLastIndex = pos;
        }
    }

    /**
     * Shifts the content rect into view coordinates by subtracting top. For a 90 or 270 degree
     * rotation it swaps width and height around the same center, so the canvas rotation in
     * drawThumb turns it back into the slot. Example: rhs (0,0,300,200) with top 0 gives
     * (50,-50,250,250), still centered on (150,100).
     */
    private void configureThumbRect(RectF lhs, RectF rhs, int rotation, float top) {
        if (rotation % 180 == 0) {
            lhs.set(rhs.left, rhs.top - top, rhs.right, rhs.bottom - top);
        } else {
            float left = rhs.left + (rhs.width() - rhs.height()) / 2;
            float newTop = rhs.top - top + (rhs.height() - rhs.width()) / 2;
            lhs.set(left, newTop, left + rhs.height(), newTop + rhs.width());
        }
    }

    /**
     * Rotates the canvas about the slot center by activity plus photo orientation, then draws the
     * bitmap center-cropped and clipped, or just an outline when there is no bitmap. Overlays
     * follow in the same rotated canvas, and the final restore undoes everything.
     */
    private void drawThumb(Canvas canvas, RectF rect, Thumb thumb, int column) {
        int sc = canvas.save();
        // getDrawableWrapper must return a BitmapDrawable or null here, or the cast throws.
        BitmapDrawable drawable = (BitmapDrawable) thumb.getDrawableWrapper();
        int thumbOrientation = thumb.getOrientation();

        // The broken-image placeholder ignores the photo's orientation so it is only turned with
        // the activity.
        if (drawable != null && drawable.equals(BrokenImageDrawable.getInstance().getDrawable(getResources()))) {
            thumbOrientation = 0;
        }

        canvas.rotate(ActivityOrientation.getInstance().getOrientation() + thumbOrientation, rect.left + rect.width() / 2, rect.top + rect.height() / 2);

        if (drawable != null && drawable.getBitmap() != null) {
            // Center-crop scales the bitmap to cover the rect, and clipRect hides what overflows
            // before the matrix is applied.
            configureBounds(drawable, mMatrix, rect, ScaleType.CENTER_CROP);
            int restoreCount = canvas.save();
            canvas.clipRect(rect);
            canvas.concat(mMatrix);

            canvas.drawBitmap(drawable.getBitmap(), 0, 0, mFillPaint);

            canvas.restoreToCount(restoreCount);
        } else {
            canvas.drawRect(rect, mRectPaint);
        }

        // Overlay order: the lock cover hides the photo first, then the selection box, then the
        // video or GIF badge on top.
        if(thumb.isLockedByFingerprint()) {
            drawLockedPhoto(canvas, rect, thumb, thumb.getOrientation());
        }
        drawSelectionFrame(canvas, rect, thumb, thumb.getOrientation());
        if (thumb.isVideo()) {
            drawVideoIcon(canvas, rect, R.drawable.ic_thumbnail_cam);
        } else if (thumb.isGif()) {
            drawVideoIcon(canvas, rect, R.drawable.ic_gif);
        }

        canvas.restoreToCount(sc);
    }

    /**
     * Fills the matrix so the drawable maps into rect for the chosen scale type. The reset and
     * FIT_XY branch write mMatrix while the other branches write the matrix argument; the only
     * caller passes mMatrix, so both are the same. Zero or negative intrinsic sizes fall back to
     * FILL, which avoids dividing by zero.
     */
    private void configureBounds(Drawable drawable, Matrix matrix, RectF rect, ScaleType scaleType) {
        if (drawable != null) {
            int dwidth = drawable.getIntrinsicWidth();
            int dheight = drawable.getIntrinsicHeight();
            float vwidth = rect.width();
            float vheight = rect.height();

            mMatrix.reset();

            drawable.setBounds(0, 0, dwidth, dheight);
            mSrcRect.set(0, 0, dwidth, dheight);

            if (dwidth <= 0 || dheight <= 0 || ScaleType.FIT_XY == scaleType) {
                mMatrix.setRectToRect(mSrcRect, rect, Matrix.ScaleToFit.FILL);
            } else {
                if (ScaleType.CENTER == scaleType) {
                    matrix.setTranslate((int) ((vwidth - dwidth) * 0.5f + 0.5f), (int) ((vheight - dheight) * 0.5f + 0.5f));
                } else if (ScaleType.CENTER_CROP == scaleType) {
                    float scale;
                    float dx = 0, dy = 0;

                    dx = rect.left;
                    dy = rect.top;

                    // Center-crop picks the axis that fills the rect. Example: 400x300 into
                    // 200x200 at (10,20): 400*200 > 200*300, so scale = 200/300 ≈ 0.667 and dx =
                    // 10 + (200 - 266.7) / 2 ≈ -23.3, truncated after +0.5 to -22; dy stays 20.
                    if (dwidth * vheight > vwidth * dheight) {
                        scale = vheight / (float) dheight;
                        dx += (vwidth - dwidth * scale) * 0.5f;
                    } else {
                        scale = vwidth / (float) dwidth;
                        dy += (vheight - dheight * scale) * 0.5f;
                    }

                    matrix.setScale(scale, scale);
                    matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                } else if (ScaleType.CENTER_INSIDE == scaleType) {
                    float scale;
                    float dx;
                    float dy;

                    dx = rect.left;
                    dy = rect.top;

                    if (dwidth <= vwidth && dheight <= vheight) {
                        scale = 1.0f;
                    } else {
                        scale = Math.min(vwidth / (float) dwidth, vheight / (float) dheight);
                    }

                    dx = (int) ((vwidth - dwidth * scale) * 0.5f + 0.5f);
                    dy = (int) ((vheight - dheight * scale) * 0.5f + 0.5f);

                    matrix.setScale(scale, scale);
                    matrix.postTranslate(dx, dy);
                } else {
                    matrix.setRectToRect(mSrcRect, rect, Matrix.ScaleToFit.FILL);
                }
            }
        }
    }

    private static Matrix.ScaleToFit scaleTypeToScaleToFit(ScaleType st) {
        return sS2FArray[st.nativeInt - 1];
    }

    /**
     * Compares by reference whether the photo manager's current album is this adapter's album; the
     * result is passed to every ImageFetcher load request.
     */
    private boolean isVisible() {
        return (PhotoManager.getInstance().getCurrentAlbum() == getAdapter().getAlbum());
    }

    /**
     * Centers a badge of the thumbnail_cam dimensions in dest; since drawThumb's canvas is
     * rotated, the badge turns with the thumb.
     */
    private void drawVideoIcon(Canvas canvas, RectF dest, int resId) {
        Drawable drawable = IconFactory.getDrawableForResource(resId, 1);

        if (drawable != null) {
            float width = getResources().getDimension(R.dimen.thumbnail_cam_width) * 0.5f;
            float height = getResources().getDimension(R.dimen.thumbnail_cam_height) * 0.5f;
            float cX = dest.centerX();
            float cY = dest.centerY();

            drawable.setBounds((int) (cX - width), (int) (cY - height), (int) (cX + width), (int) (cY + height));
            drawable.draw(canvas);
        }
    }

    private void drawRoundFrame(Canvas canvas, RectF dest) {
        Drawable roundFrame = RoundNinePatchDrawable.getDrawable(getResources());

        if (roundFrame != null) {
            roundFrame.setBounds((int) Math.floor(dest.left), (int) Math.floor(dest.top), (int) Math.ceil(dest.right),
                    (int) Math.ceil(dest.bottom));
            roundFrame.draw(canvas);
        }
    }

    /**
     * Covers the slot with the fill paint so the locked photo is hidden, then centers the
     * fingerprint icon. For orientations of 90 or more it undoes the photo rotation, leaving only
     * the activity rotation on the icon.
     */
    private void drawLockedPhoto(Canvas canvas, RectF dest, Thumb thumb, int orientation) {
        int saveCount = 0;
        canvas.drawRect(dest, mFillPaint);
        saveCount = canvas.save();
        Drawable drawable = IconFactory.getDrawableForResource(R.drawable.ic_lock_photo_finger_print, 1);

        if (drawable != null) {
            float width = getResources().getDimension(R.dimen.thumbnail_cam_width) * 0.5f;
            float height = getResources().getDimension(R.dimen.thumbnail_cam_height) * 0.5f;
            float cX = dest.centerX();
            float cY = dest.centerY();
            if( orientation >= 90 ) {
                canvas.rotate( -orientation, dest.centerX(), dest.centerY() );
            }
            drawable.setBounds((int) (cX - width), (int) (cY - height), (int) (cX + width), (int) (cY + height));
            drawable.draw(canvas);
        }

        canvas.restoreToCount(saveCount);
    }

    /**
     * Drawn only in selection mode. The corner is picked per photo orientation so that, after
     * drawThumb's rotation, the box lands at the thumb's bottom-right; 90 uses the top-right
     * corner, which a 90 degree turn moves to bottom-right. Orientations other than 0, 90, 180 and
     * 270 leave the box at the view origin.
     */
    private void drawSelectionFrame(Canvas canvas, RectF dest, Thumb thumb, int orientation) {
        if (ThumbViewAdapterManager.getInstance().isMode(ThumbViewAdapterManager.Mode.SELECTION)) {
            Drawable drawable = SelectionDrawable.getDrawable(getResources(), thumb.isSelected());

            if (drawable != null) {
                float sX = 0, sY = 0;
                float width = getResources().getDimension(R.dimen.thumbnail_selected_check_box_width);
                float height = getResources().getDimension(R.dimen.thumbnail_selected_check_box_height);

                switch (orientation) {
                    case 0: {
                        sX = dest.right - width;
                        sY = dest.bottom - height;
                        break;
                    }
                    case 90: {
                        sX = dest.right - width;
                        sY = dest.top;
                        break;
                    }
                    case 180: {
                        sX = dest.left;
                        sY = dest.top;
                        break;
                    }
                    case 270: {
                        sX = dest.left;
                        sY = dest.bottom - height;
                        break;
                    }
                }

                int saveCount = canvas.save();
                int Orientation = thumb.getOrientation();
                // Counter-rotates around the box's own center so the check box stays upright while
                // sitting in the rotated corner.
                if( Orientation >= 90 ) {
                    canvas.rotate( -Orientation, width * 0.5f + sX, 0.5f * height + sY);
                }

                drawable.setBounds((int) sX, (int) sY, (int) (sX + width), (int) (sY + height));
                drawable.draw(canvas);
                canvas.restoreToCount(saveCount);
            }
        }
    }

    /**
     * May return null for an index the adapter has no thumb for; every caller checks before use.
     */
    private Thumb getChildAt(int index) {
        checkNotNull(mThumbViewAdapter);

        return mThumbViewAdapter.getThumb(index);
    }

    private int indexOfChild(Thumb thumb) {
        checkNotNull(mThumbViewAdapter);
        return mThumbViewAdapter.indexOfThumb(thumb);
    }

    /**
     * These accessors forward to the adapter and throw NullPointerException until
     * setThumbViewAdapter has run, including when called from the cache thread.
     */
    public float getRelativeTop() {
        checkNotNull(mThumbViewAdapter);

        return mThumbViewAdapter.getScreenRelativeTop();
    }

    public float getMinRelativeTop() {
        checkNotNull(mThumbViewAdapter);

        return mThumbViewAdapter.getMinScreenRelativeY();
    }

    public float getMaxRelativeTop() {
        checkNotNull(mThumbViewAdapter);

        return mThumbViewAdapter.getMaxScreenRelativeY();
    }

    public int getCurrentColumn() {
        checkNotNull(mThumbViewAdapter);

        return mThumbViewAdapter.getColumnNumber();
    }

    public int getThumbCount() {
        checkNotNull(mThumbViewAdapter);
        return mThumbViewAdapter.getThumbCount();
    }

    /**
     * Euclidean distance between two points, with arguments given as both x values then both y
     * values.
     */
    private double getDiagonalLength(float x1, float x2, float y1, float y2) {
        double deltaX = Math.abs(x1 - x2);
        double deltaY = Math.abs(y1 - y2);
        return Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
    }

    /**
     * Switching to CHANGING_COLUMN stops the cache thread and makes populate ignore drag moves
     * until the state changes again, for example through traceThumb's setScreenY.
     */
    public synchronized void setColumn(int column) {
        checkNotNull(mThumbViewAdapter);
        checkNotNull(mScrollListener);

        mThumbViewAdapter.setColumn(column);

        mScrollListener.onScrollStateChanged(OnScrollListener.SCROLL_STATE_CHANGING_COLUMN);
        invalidate();
    }

    /**
     * Throws for null and otherwise returns true; callers use it only for the throw.
     */
    private boolean checkNotNull(Object reference) throws NullPointerException {
        if (reference == null) {
            throw new NullPointerException("Object is null, class : " + String.valueOf(Object.class));
        }

        return true;
    }

    private Thumb findThumb(String pathname) {
        checkNotNull(mThumbViewAdapter);
        return mThumbViewAdapter.getThumb(pathname);
    }

    private Thumb findThumb(float inX, float inY, int column, boolean detectMultiTouch) {
        return findThumb(inX, inY, column, detectMultiTouch, 0, getThumbCount());
    }

    /**
     * Searches the inclusive range [start, end] in index order. A thumb matches if it contains the
     * point or, with detectMultiTouch, the point shifted by one gap in any of six directions. With
     * gap 8, touching (100,100) also accepts a thumb containing (92,92), (108,108), (108,100),
     * (100,108), (92,100) or (100,92), so an earlier near-hit wins over a later exact hit.
     */
    private Thumb findThumb(float inX, float inY, int column, boolean detectMultiTouch, int start, int end) {
        checkNotNull(mThumbViewAdapter);

        Logger.debug(CLASS_NAME, "findThumb", "x : " + inX + ", y : " + inY + ", column : " + column + ", find : "
                + detectMultiTouch);
        Logger.debug(CLASS_NAME, "findThumb", "firstIndex : " + start + ", lastIndex : " + end);

        int gap = mThumbViewAdapter.getThumbGap(column);

        for (int i = start; i <= end; i++) {
            Thumb child = getChildAt(i);

            if (child == null) {
                continue;
            }

            if (child.getRect(column).contains(inX, inY)) {
                return child;
            }

            // Also accept touches that land within one gap of the thumb
            if (detectMultiTouch) {
                if (child.getRect(column).contains(inX - gap, inY - gap) || child.getRect(column).contains(inX + gap, inY + gap)
                        || child.getRect(column).contains(inX + gap, inY) || child.getRect(column).contains(inX, inY + gap)
                        || child.getRect(column).contains(inX - gap, inY) || child.getRect(column).contains(inX, inY - gap)) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Replaces the display size taken in initialize with the view's real size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if ((mScreenWidth != w || mScreenHeight != h)) {
            mScreenWidth = w;
            mScreenHeight = h;
        }

        invalidate();
    }

    /**
     * Confirmed single tap, hit-tested in content coordinates over the last drawn range with no
     * slack. In selection mode it toggles the thumb; otherwise it cancels all loading, logs an
     * analytics event and asks the listener to open the photo by path. Returns false when the tap
     * hit no thumb.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Logger.debug(CLASS_NAME, "onSingleTapConfirmed", "");
        float x = e.getX();
        float y = e.getY();
        Thumb thumb = findThumb(x, y + getRelativeTop(), getCurrentColumn(), false, mFirstIndex, mLastIndex);

        if (thumb != null) {
            Logger.debug(CLASS_NAME, "onSingleTapConfirmed", "path : " + thumb.getPathName() + ", thumb : " + thumb);
            if (ThumbViewAdapterManager.getInstance().isMode(ThumbViewAdapterManager.Mode.SELECTION)) {
                Logger.debug(CLASS_NAME, "onSingleTapConfirmed", "select : " + thumb);
                selectInSelectionMode(thumb);
            } else {
                cancelThumbTask();
                GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_view,
                                                      R.string.ga_event_action_view_interaction,
                                                      R.string.ga_event_label_interaction_single_touch,
                                                      CLASS_NAME,
                                                      "onSingleTapConfirmed");
                mPhotoActionCallback.onCardViewEvent(OnPhotoEventListener.CardViewAction.ENTER, thumb.getPathName());
            }

            playSoundEffect(SoundEffectConstants.CLICK);
            invalidate();

            return true;
        }

        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Logger.debug(CLASS_NAME, "onDoubleTap", "onDoubleTap");
        return false;
    }

    /**
     * Acts only on the second tap's ACTION_UP and only in NONE mode. Videos get their own
     * double-tap event; photos open the editor with the thumb rect converted to view coordinates.
     * Returns true for every double-tap event, handled or not.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        Logger.debug(CLASS_NAME, "onDoubleTapEvent", "onDoubleTapEvent");

        if ((e.getAction() == MotionEvent.ACTION_UP) && ThumbViewAdapterManager.getInstance().isMode(ThumbViewAdapterManager.Mode.NONE)) {
            float x = e.getX();
            float y = e.getY();
            Thumb thumb = findThumb(x, y + getRelativeTop(), getCurrentColumn(), false, mFirstIndex, mLastIndex);
            if (thumb == null) {
                return false;
            }

            cancelThumbTask();

            if (thumb.isVideo()) {
                Logger.debug(CLASS_NAME, "onDoubleTapEvent", "video");
               mPhotoActionCallback.onCardViewEvent(OnPhotoEventListener.CardViewAction.ENTER_VIDEO_DOUBLE_TAP, thumb.getPathName());
            } else {
                GuideController.markUseFunction("edit_thumb_double_tap");

                RectF area = new RectF(thumb.getRect(getCurrentColumn()));
                area.top -= getRelativeTop();
                area.bottom -= getRelativeTop();
                mPhotoActionCallback.onPhotoEvent(OnPhotoEventListener.PhotoAction.ACTION_EDITOR, thumb.getPathName(), area);
            }

            invalidate();
        }

        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Logger.debug(CLASS_NAME, "onSingleTapUp", "onSingleTapUp");
        return false;
    }

    /**
     * Dragging and flinging are handled directly in onTouchEvent, so the detector's scroll and
     * fling callbacks do nothing.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * A long press on a thumb outside selection mode vibrates, switches the shared manager into
     * selection mode (which its change listener turns into a new tap timeout) and selects the
     * thumb. Inside selection mode it toggles the thumb with a click sound. A long press on empty
     * space only redraws.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        Logger.debug(CLASS_NAME, "onLongPress", "");
        float x = e.getX();
        float y = e.getY();
        Thumb thumb = findThumb(x, y + getRelativeTop(), getCurrentColumn(), false, mFirstIndex, mLastIndex);
        if (thumb != null) {
            Logger.debug(CLASS_NAME, "onLongPress", "select : " + thumb);
            if (!ThumbViewAdapterManager.getInstance().isMode(ThumbViewAdapterManager.Mode.SELECTION)) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                ThumbViewAdapterManager.getInstance().setMode(ThumbViewAdapterManager.Mode.SELECTION);
                GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_view,
                                                      R.string.ga_event_action_view_interaction,
                                                      R.string.ga_event_label_interaction_long_touch,
                                                      CLASS_NAME,
                                                      "onLongPress");
                selectInSelectionMode(thumb);
            } else if (ThumbViewAdapterManager.getInstance().isMode(ThumbViewAdapterManager.Mode.SELECTION)) {
                selectInSelectionMode(thumb);
                playSoundEffect(SoundEffectConstants.CLICK);
            }
        }
        invalidate();

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * nativeInt values line up with sS2FArray via nativeInt - 1; drawThumb uses only CENTER_CROP.
     */
    public static enum ScaleType {
        MATRIX(0), FIT_XY(1), FIT_START(2), FIT_CENTER(3), FIT_END(4), CENTER(5), CENTER_CROP(6), CENTER_INSIDE(
                7);

        ScaleType(int ni) {
            nativeInt = ni;
        }

        final int nativeInt;
    }

    /**
     * The four scroll states that OnThumbViewScrollListener turns into cache start and stop calls.
     */
    public static interface OnScrollListener {
        public static final int SCROLL_STATE_IDLE = 0;
        public static final int SCROLL_STATE_TOUCH_SCROLL = 1;
        public static final int SCROLL_STATE_FLING = 2;
        public static final int SCROLL_STATE_CHANGING_COLUMN = 3;

        public int getCurrentScrollState();

        public void onScrollStateChanged(int scrollState);
    }

    public static interface OnInvalidateListener {
        public void onInvalidate();
    }

    public static interface OnPositionChangeListener {
        public void onChangedPosition(float relativeY, float minRelativeY, float maxRelativeY);
    }

    /**
     * Stores each new state and drives caching. CHANGING_COLUMN stops the cache thread. IDLE
     * restarts it and, before Honeycomb, resumes fetcher work. TOUCH_SCROLL and FLING restart the
     * pass from index 0 on every call and, before Honeycomb, pause the fetcher.
     */
    private class OnThumbViewScrollListener implements OnScrollListener {
        private int mState = SCROLL_STATE_IDLE;

        @Override
        public void onScrollStateChanged(int scrollState) {
            switch (mState = scrollState) {
                case OnScrollListener.SCROLL_STATE_CHANGING_COLUMN:
                    if (mCacheManager2 != null) {
                        mCacheManager2.onStop();
                    }
                    break;

                case OnScrollListener.SCROLL_STATE_IDLE:
                    if (mCacheManager2 != null) {
                        mCacheManager2.onStart();
                    }

                    if (!Utils.hasHoneycomb()) {
                        ImageFetcher.getInstance(SApp.getContext()).setPauseWork(false);
                    }
                    break;

                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                case OnScrollListener.SCROLL_STATE_FLING:
                    if (mCacheManager2 != null) {

                        // Before Lollipop, a scroll or fling restarts caching only while the
                        // scroller's speed is under twice the screen height, e.g. 3840 on a
                        // 1920-pixel-high screen.
                        if (!Utils.hasLolliPop()) {
                            if (Math.abs(mThumbViewScroller.getCurrentVelocity()) < mScreenHeight * 2.0f) {
                                mCacheManager2.onStart();
                            }
                        } else {
                            mCacheManager2.onStart();
                        }
                    }

                    if (!Utils.hasHoneycomb()) {
                        ImageFetcher.getInstance(SApp.getContext()).setPauseWork(true);
                    }
                    break;

                default:
                    break;
            }
        }

        public int getCurrentScrollState() {
            return this.mState;
        }
    }

    private class OnThumbViewInvalidateListener implements OnInvalidateListener {
        @Override
        public void onInvalidate() {
            postInvalidate();
        }
    }

    /**
     * Scroller callback and the drag path both set the top here unclamped; min and max are
     * enforced by callers and the scroller's bounds. postInvalidateOnAnimation merges repeated
     * calls into one frame.
     */
    @Override
    public void populate(float value) {
        checkNotNull(mThumbViewAdapter);
        mThumbViewAdapter.setScreenRelativeTop(value);

        if (mOnPositionChangeListener != null && mThumbViewAdapter.getRelativeBottom() > mScreenHeight) {
            mOnPositionChangeListener.onChangedPosition(mThumbViewAdapter.getScreenRelativeTop(),
                    mThumbViewAdapter.getMinScreenRelativeY(), mThumbViewAdapter.getMaxScreenRelativeY());
        }

        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * The scroller starting a fling begins the same per-frame stepping that onDraw keeps going.
     */
    @Override
    public void startFling() {
        confirmFling();
    }

    @Override
    public void stopFling() {
    }

    /**
     * Fling finished: the IDLE state restarts caching for the resting position.
     */
    @Override
    public void endFling() {
        mScrollListener.onScrollStateChanged(OnScrollListener.SCROLL_STATE_IDLE);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * In picker mode videos are refused with a toast, and new selections stop once the selected
     * list reaches the picker's maximum, e.g. with max 10 and 10 selected a tap adds nothing.
     * Outside picker mode an unselected thumb is always added. A selected thumb is always removed.
     */
    private void selectInSelectionMode(Thumb thumb) {
        if (SApp.isPickerMode() && thumb.isVideo()) {
            Toast.makeText(getContext(), getResources().getString(R.string.picker_selection_warning), Toast.LENGTH_SHORT).show();
        } else if (!thumb.isSelected()) {

            boolean available = false;
            if (!SApp.isPickerMode()) {
                available = true;
            } else if (PhotoManager.getInstance().getSelectedPhotoList().size() < PickerHandler.getMaxItemCount()) {
                available = true;
            }

            if (available) {
                Logger.debug(CLASS_NAME, "selectInSelectionMode", "thumb : " + thumb + ", added");
                PhotoManager.getInstance().addSelectedPhoto(thumb.getPhoto());
            }
        } else {
            Logger.debug(CLASS_NAME, "selectInSelectionMode", "thumb : " + thumb + ", removed");

            PhotoManager.getInstance().deleteSelectedPhoto(thumb.getPhoto());
        }
    }

    /**
     * Jumps to an absolute top: stops any fling, moves, and marks IDLE, which restarts caching;
     * smoothScrollTo calls this on every animation frame.
     */
    public void setScreenY(float value) {
        stopScroller();
        populate(value);
        mScrollListener.onScrollStateChanged(OnScrollListener.SCROLL_STATE_IDLE);
        postInvalidate();
    }

    void resetVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    public void smoothScrollBy(float dy, int duration) {
        smoothScrollTo(getRelativeTop() + dy, duration);
    }

    /**
     * Does nothing but redraw when already at the target. Otherwise it animates from the current
     * top to value with deceleration. onAnimationStart reports FLING, each frame's setScreenY
     * reports IDLE, and cancel or end reports IDLE again. The target is not clamped.
     */
    public void smoothScrollTo(float value, int duration) {
        if (value != getRelativeTop()) {
            PropertyValuesHolder heightPropertyHolder;
            ValueAnimator mTranslationAnimator;

            // "posY" is only a key for reading the animated value back; the animator has no target
            // object.
            heightPropertyHolder = PropertyValuesHolder.ofFloat("posY", getRelativeTop(), value);
            mTranslationAnimator = ValueAnimator.ofPropertyValuesHolder(heightPropertyHolder);
            mTranslationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float inner = (Float) animation.getAnimatedValue("posY");
                    setScreenY(inner);
                }
            });

            mTranslationAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    getOnScrollListener().onScrollStateChanged(OnScrollListener.SCROLL_STATE_IDLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    getOnScrollListener().onScrollStateChanged(OnScrollListener.SCROLL_STATE_IDLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    getOnScrollListener().onScrollStateChanged(OnScrollListener.SCROLL_STATE_FLING);
                }
            });

            mTranslationAnimator.setDuration(duration);

            mTranslationAnimator.setInterpolator(new DecelerateInterpolator());
            mTranslationAnimator.start();
            mScrollAnimator = mTranslationAnimator;
        }

        postInvalidate();
    }

    public void invalidateThumb(String pathName, boolean removed) {
        Logger.debug(CLASS_NAME, "invalidateThumb", "path : " + pathName + ", visible ; " + removed);
        findThumb(pathName);
    }

    /**
     * Hides the named thumb from normal drawing and returns its rect in view coordinates, or null
     * if the path is unknown. With enter set, it first centers the thumb if it was not in the last
     * drawn range, then restarts caching. A null path clears the hidden thumb so it draws again.
     */
    public RectF prepareThumbAnimation(String pathName, boolean enter) {
        RectF rect = null;

        if (pathName == null) {
            mAnimatedThumb = null;
        } else {
            mAnimatedThumb = findThumb(pathName);

            if (mAnimatedThumb != null) {
                if( enter ) {
                    if (!isVisible(mAnimatedThumb)) {
                        setScreenY(getThumbCenterPositionY(mAnimatedThumb, getCurrentColumn()));
                    }

                    if (mCacheManager2 != null) {
                        mCacheManager2.onStart();
                    }
                }

                rect = new RectF(mAnimatedThumb.getRect(getCurrentColumn()));
                rect.top -= getRelativeTop();
                rect.bottom -= getRelativeTop();
            }
        }

        invalidate();
        return rect;
    }

    /**
     * Checks membership in the last drawn index range; before the first draw the range is -1..-1.
     */
    private boolean isVisible(Thumb thumb) {
        checkNotNull(mThumbViewAdapter);
        for (int i = mFirstIndex; i <= mLastIndex; i++) {
            Thumb child = getChildAt(i);

            if (child == null) {
                continue;
            }

            if (child.equals(thumb)) {
                return true;
            }
        }

        return false;
    }

    /**
     * In NONE mode a second finger stops the parent from intercepting so a pinch is not taken
     * over, and lifting it hands control back.
     */
    private void checkDisallowInterceptTouchEvent(MotionEvent ev) {
        if (ThumbViewAdapterManager.getInstance().isMode(ThumbViewAdapterManager.Mode.NONE)) {
            int action = ev.getAction() & MotionEvent.ACTION_MASK;

            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Background loader on a HandlerThread. Each message handles one thumb and then queues the
     * next, so onStart or onStop can drop the rest of a pass between thumbs. A pass runs START,
     * then the small-bitmap pass over visible thumbs from index 0, then CLEAR over every thumb,
     * then the column-sized pass, and finally marks itself paused. mPauseCaching and mPosition are
     * written both by UI-thread callers and by this thread.
     */
    private class CacheManager2 extends HandlerThread {
        private static final String CLASS_NAME = "ThumbView.CacheManager";
        private static final int MESSAGE_START = 1;
        private static final int MESSAGE_STOP = 2;
        private static final int MESSAGE_CLEAR = 4;
        private static final int MESSAGE_START_SCREEN = 5;
        private static final int MESSAGE_START_SCREEN_ORIGINAL = 6;
        private static final int MESSAGE_START_CACHE = 7;
        /**
         * When true, each step returns at its first check; performMessage clears it when a pass
         * begins.
         */
        private boolean mPauseCaching = true;
        private CacheHandler mCacheHandler;
        /**
         * Index of the thumb the next step handles; -1 means no pass is running.
         */
        private int mPosition = -1;

        public CacheManager2(String name, int priority) {
            super(name, priority);
            Logger.debug(CLASS_NAME, "CacheManager", "");
        }

        /**
         * getLooper blocks until the thread's looper exists, so start() must have been called
         * before the first onStart or onStop.
         */
        private void initialize() {
            if (mCacheHandler == null) {
                mCacheHandler = new CacheHandler(getLooper());
            }
        }

        private void removeAllMessages() {
            initialize();

            mCacheHandler.removeMessages(MESSAGE_START);
            mCacheHandler.removeMessages(MESSAGE_CLEAR);
            mCacheHandler.removeMessages(MESSAGE_START_SCREEN);
            mCacheHandler.removeMessages(MESSAGE_START_CACHE);
            mCacheHandler.removeMessages(MESSAGE_STOP);
            mCacheHandler.removeMessages(MESSAGE_START_SCREEN_ORIGINAL);
        }

        @Override
        public synchronized void start() {
            super.start();
        }

        /**
         * Pauses, drops every pending step and queues START, whose handling clears the queue again
         * and begins a fresh pass at index 0; repeated calls restart rather than stack.
         */
        public void onStart() {
            mPauseCaching = true;
            removeAllMessages();
            mCacheHandler.sendEmptyMessageDelayed(MESSAGE_START, 0);
        }

        /**
         * The queued STOP re-asserts the pause on the handler thread itself.
         */
        public void onStop() {
            mPauseCaching = true;
            removeAllMessages();
            mCacheHandler.sendEmptyMessage(MESSAGE_STOP);
        }

        public boolean isPauseCaching() {
            return mPauseCaching;
        }

        private final class CacheHandler extends Handler {
            public CacheHandler(Looper looper) {
                super(looper);
            }

            /**
             * Dispatches one step per message; each step either queues its own successor or moves
             * on to the next pass.
             */
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_START: {
                        removeAllMessages();
                        performMessage(MESSAGE_START_SCREEN);
                        break;
                    }
                    case MESSAGE_STOP: {
                        mPauseCaching = true;
                        break;
                    }
                    case MESSAGE_START_SCREEN_ORIGINAL: {
                        decodeScreenOriginal();
                        break;
                    }
                    case MESSAGE_START_SCREEN: {
                        decodeScreen();
                        break;
                    }
                    case MESSAGE_START_CACHE: {
                        decodeCache();
                        break;
                    }
                    case MESSAGE_CLEAR: {
                        clear();
                        break;
                    }
                    default:
                        break;
                }
            }

            /**
             * Resets to index 0, unpauses and queues the first step; with no thumbs nothing is
             * queued and the thread stays paused.
             */
            private void performMessage(int message) {
                int count = getThumbCount();

                if (count > 0) {
                    mPauseCaching = false;
                    mPosition = 0;
                    sendEmptyMessage(message);
                }
            }

            /**
             * Cancels fetcher work for the current thumb if it lies outside the viewport, and
             * walks every index rather than stopping at the viewport bottom. After the last index
             * it starts the column-sized pass. An IndexOutOfBoundsException ends the chain until
             * the next onStart or onStop.
             */
            private void clear() {

                if (mPauseCaching) {
                    return;
                }

                if (mPosition == -1) {
                    return;
                }

                try {
                    float top = getRelativeTop();
                    float bottom = top + mScreenHeight;
                    int column = getCurrentColumn();

                    Thumb child = getChildAt(mPosition);

                    if (child == null) {
                        return;
                    }

                    if (!(child.getBottom(column) > top && child.getTop(column) < bottom)) {
                        ImageFetcher.getInstance(SApp.getContext()).cancelWork(child);
                    }

                    int count = getThumbCount();

                    if (count > 0 && (mPosition < count - 1)) {
                        mPosition++;
                        sendEmptyMessage(MESSAGE_CLEAR);
                    } else {
                        performMessage(MESSAGE_START_SCREEN_ORIGINAL);
                    }
                } catch (IndexOutOfBoundsException exception) {
                    exception.printStackTrace();
                }
            }

            /**
             * For each visible thumb that has no drawable, or holds one made for another column
             * that is not the small version, it installs the small version. That comes from the
             * memory cache when present. Otherwise videos load through ImageFetcher, and images
             * are decoded here at a tenth of the screen width with height scaled by the thumb
             * ratio, e.g. 1080 wide and ratio 0.75 gives 108x81.
             */
            private void decodeScreen() {

                if (mPauseCaching) {
                    return;
                }

                if (mPosition == -1) {
                    return;
                }

                try {
                    float top = getRelativeTop();
                    float bottom = top + mScreenHeight;
                    int column = getCurrentColumn();
                    Thumb child = getChildAt(mPosition);

                    if (child == null) {
                        return;
                    }

                    if (child.getBottom(column) > top && child.getTop(column) < bottom) {

                        BitmapDrawable drawable = (BitmapDrawable) child.getDrawableWrapper();

                        if (drawable != null
                                && (child.getCurrentColumn() == column || child.getCurrentColumn() == 10)) {
                            // skip
                        } else {
                            // process small bitmap.
                            Drawable smallCacheDrawable = ImageFetcher.getInstance(SApp.getContext())
                                    .getBitmapDrawableFromMemCache(child.getPathName(), 10, child.isVideo(), 0);

                            if (smallCacheDrawable == null) {
                                if (child.isVideo()) {
                                    ImageFetcher.getInstance(SApp.getContext()).loadImageFromVideo(child.getID(),
                                            child.getPathName(), child, child.getRatio(), 10, 0, isVisible());
                                } else {
                                    int width = (int) (DecoderUtil.getScreenSize(SApp.getContext()).x / 10.0f);
                                    int height = (int) (width * child.getRatio());
                                    Bitmap bitmap = ImageFetcher.getInstance(SApp.getContext()).process(
                                            child.getID(),
                                            DecoderUtil.getHashingThumbnailPathName(SApp.getContext(),
                                                    child.getPathName(), 10), width, height, child.isVideo(), 0L);

                                    if (bitmap != null) {
                                        smallCacheDrawable = new BitmapDrawable(SApp.getContext().getResources(), bitmap);
                                        TransitionBitmapDrawable tDrawable = new TransitionBitmapDrawable(SApp
                                                .getContext().getResources(), null,
                                                (BitmapDrawable) smallCacheDrawable);
                                        // The new small bitmap goes into the memory cache and onto
                                        // the thumb. Setting the current column to 10 marks it as
                                        // the small version, which the skip test above and
                                        // decodeScreenOriginal compare against.
                                        ImageFetcher.getInstance(SApp.getContext()).addBitmapDrawableInMemCache(child.getPathName(), 10, tDrawable, child.isVideo(), 0);
                                        if (!tDrawable.isRunningTransition()) {
                                            tDrawable.startTransition(400, 100, 255);
                                        }

                                        child.setCurrentColumn(10);

                                        child.setDrawableWrapper(tDrawable);
                                    }
                                }
                            } else {
                                if (drawable == null && smallCacheDrawable instanceof TransitionBitmapDrawable) {
                                    TransitionBitmapDrawable tDrawable = (TransitionBitmapDrawable) smallCacheDrawable;
                                    tDrawable.startTransition(400, 100, 255);
                                }

                                child.setCurrentColumn(10);

                                child.setDrawableWrapper(smallCacheDrawable);
                            }
                        }
                    }

                    // Drawables change on this thread, so each step posts a redraw to the UI
                    // thread through the current activity.
                    if (SApp.getActivity() != null) {
                        SApp.getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ViewCompat.postInvalidateOnAnimation(ThumbView.this);
                            }
                        });
                    }

                    int count = getThumbCount();

                    // Advances while more thumbs remain and the one just handled does not start
                    // below the viewport. The first thumb past the bottom ends the pass and begins
                    // CLEAR from index 0.
                    if (count > 0
                            && (mPosition < count - 1
                            && child.getTop(column) <= bottom)) {
                        mPosition++;
                        sendEmptyMessage(MESSAGE_START_SCREEN);
                    } else {
                        performMessage(MESSAGE_CLEAR);
                    }
                } catch (IndexOutOfBoundsException exception) {
                    exception.printStackTrace();
                }
            }

            /**
             * For each visible thumb not already decoded for the current column and not the broken
             * placeholder, it requests a full column-sized load from ImageFetcher. The pass stops
             * at the viewport bottom or the last index, then resets the position and pauses, which
             * ends the chain.
             */
            private void decodeScreenOriginal() {

                if (mPauseCaching) {
                    return;
                }

                if (mPosition == -1) {
                    return;
                }

                try {
                    float top = getRelativeTop();
                    float bottom = top + mScreenHeight;
                    int column = getCurrentColumn();
                    Thumb child = getChildAt(mPosition);

                    if (child == null) {
                        return;
                    }

                    if (child.getBottom(column) > top && child.getTop(column) < bottom) {
                        BitmapDrawable drawable = (BitmapDrawable) child.getDrawableWrapper();

                        if (!(child.getCurrentColumn() == column)) {

                            if (drawable == null || !drawable.equals(BrokenImageDrawable.getInstance().getDrawable(getResources()))) {
                                if (child.isVideo()) {
                                    ImageFetcher.getInstance(SApp.getContext()).loadImageFromVideo(
                                            child.getID(), child.getPathName(), child, child.getRatio(), column, 0,
                                            isVisible());
                                } else {
                                    ImageFetcher.getInstance(SApp.getContext()).loadImage(child.getID(),
                                            child.getPathName(), child, child.getRatio(), column, child.isVideo(),
                                            isVisible());
                                }
                            }
                        }
                    }

                    if (SApp.getActivity() != null) {
                        SApp.getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ViewCompat.postInvalidateOnAnimation(ThumbView.this);
                            }
                        });
                    }

                    int count = getThumbCount();

                    if (count > 0
                            && (mPosition < count - 1
                            && child.getTop(column) <= bottom)) {
                        mPosition++;
                        sendEmptyMessage(MESSAGE_START_SCREEN_ORIGINAL);
                    } else {
                        mPosition = -1;
                        mPauseCaching = true;
                    }
                } catch (IndexOutOfBoundsException exception) {
                    exception.printStackTrace();
                }
            }

            private void decodeCache() {
                if (mPauseCaching) {
                    return;
                }

                if (mPosition == -1) {
                    return;
                }

                try {
                    float top = getRelativeTop();
                    float topExpansion = top - mScreenHeight * THUMB_CACHING_RATIO;
                    float bottom = top + mScreenHeight;
                    float bottomExpansion = bottom + mScreenHeight * THUMB_CACHING_RATIO;
                    int column = getCurrentColumn();
                    Thumb child = getChildAt(mPosition);

                    if (child == null) {
                        return;
                    }

                    if (child.getBottom(column) > top && child.getTop(column) < bottom) {
                        BitmapDrawable drawable = (BitmapDrawable) child.getDrawableWrapper();

                        if (drawable != null && !(child.getCurrentColumn() == column)
                                && !drawable.equals(BrokenImageDrawable.getInstance().getDrawable(getResources()))) {
                            if (child.isVideo()) {
                                ImageFetcher.getInstance(SApp.getContext()).loadImageFromVideo(child.getID(),
                                        child.getPathName(), child, child.getRatio(), column, 0, isVisible());
                            } else {
                                ImageFetcher.getInstance(SApp.getContext()).loadImage(child.getID(),
                                        child.getPathName(), child, child.getRatio(), column, child.isVideo(),
                                        isVisible());
                            }
                        }
                    } else {
                        BitmapDrawable drawable = (BitmapDrawable) child.getDrawableWrapper();

                        if (child.getBottom(column) > topExpansion && child.getTop(column) < bottomExpansion
                                && drawable != null) {
                        }
                    }

                    ViewCompat.postInvalidateOnAnimation(ThumbView.this);

                    int count = getThumbCount();

                    if (count > 0
                            && (mPosition < count - 1
                            && child.getTop(column) <= bottom)) {
                        mPosition++;
                        sendEmptyMessage(MESSAGE_START_CACHE);
                    } else {
                        mPosition = -1;
                        mPauseCaching = true;
                    }
                } catch (IndexOutOfBoundsException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops the cache thread's pass and cancels fetcher work for every thumb; the tap handlers
     * call it before leaving this screen.
     */
    public void cancelThumbTask() {
        Logger.debug(CLASS_NAME, "cancelThumbTask", "");

        if (mCacheManager2 != null) {
            mCacheManager2.onStop();
        }

        int start = 0;
        int end = getThumbCount() - 1;

        for (int i = start; i <= end; i++) {
            Thumb child = getChildAt(i);

            if (child == null) {
                continue;
            }

            ImageFetcher.getInstance(SApp.getContext()).cancelWork(child);
        }
    }

    /**
     * Tears down: the cache thread quits, so its looper stops without processing queued messages
     * and later onStart calls cannot post to it. Pending fetches are cancelled and the mode
     * listener is removed from the shared manager.
     */
    public void close() {
        Logger.debug(CLASS_NAME, "close", "");

        if (mCacheManager2 != null) {
            mCacheManager2.onStop();
            mCacheManager2.quit();
        }

        int start = 0;
        int end = getThumbCount() - 1;

        for (int i = start; i <= end; i++) {
            Thumb child = getChildAt(i);

            if (child == null) {
                continue;
            }

            ImageFetcher.getInstance(SApp.getContext()).cancelWork(child);
        }

        ThumbViewAdapterManager.getInstance().removeOnChangeListener(mDataChangeListener);
    }
}
