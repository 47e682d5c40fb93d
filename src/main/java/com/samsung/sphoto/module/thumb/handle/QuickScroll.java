/*
 * Draws a fast scroller at the right edge over a ThumbView and lets a drag move the grid. init
 * builds the track, handle and label and registers for position changes; each change puts the
 * handle at the matching fraction of the track, fades it in and schedules a fade-out. A drag
 * started near the handle maps the finger's y to a fraction, sets the grid's screen position from
 * it and asks the Scrollable for the label of the matching thumb. After close, touches are
 * ignored.
 */
package com.samsung.sphoto.module.thumb.handle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.samsung.sphoto.R;
import com.samsung.sphoto.module.thumb.ThumbView;
import com.samsung.sphoto.util.DpValues;
import com.samsung.sphoto.util.Utils;

/**
 * Fast scroller over a ThumbView: a Bar as the track, a Handle that follows the grid's position and
 * can be dragged, and a label with the indicator of the position while dragging. It shows when the
 * grid moves and fades out after a while.
 */
public class QuickScroll extends FrameLayout implements ThumbView.OnPositionChangeListener {

    private static final long HIDE_DELAY = 1500;

    private ThumbView mThumbView;
    private Scrollable mScrollable;
    private Bar mBar;
    private Handle mHandle;
    private TextView mIndicator;
    /**
     * At 0, fades are instant until setFadeDuration is called.
     */
    private long mFadeDuration = 0;
    /**
     * While true, the finger drives the handle; position changes neither move it nor schedule
     * hiding.
     */
    private boolean mDragging = false;
    /**
     * Target visibility of the track and handle, even mid-fade; lets fade skip repeated calls.
     */
    private boolean mShown = false;
    /**
     * Top of the track in pixels, below the action bar and its shadow; the handle never goes
     * higher.
     */
    private float mTrackTop;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            fade(false);
        }
    };

    public QuickScroll(Context context) {
        super(context);
    }

    public QuickScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(ThumbView view, Scrollable scrollable) {
        mThumbView = view;
        mScrollable = scrollable;
        // Removing earlier children lets init run again without stacking views.
        removeAllViews();
        mTrackTop = (int) Utils.getActionBarHeight(true);
        int handleWidth = (int) getResources().getDimension(R.dimen.scroller_handle_width);
        int handleWidthPressed = (int) getResources().getDimension(R.dimen.scroller_handle_width_pressed);

        mBar = new Bar(getContext());
        LayoutParams barParams = new LayoutParams(DpValues.get(4), LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        barParams.topMargin = (int) mTrackTop;
        // Centres the track under the handle: widths of 60 and 12 give (60 - 12) / 2 = 24 from the
        // right edge.
        barParams.rightMargin = (handleWidth - DpValues.get(4)) / 2;
        addView(mBar, barParams);

        mHandle = new Handle(getContext());
        addView(mHandle, new LayoutParams(handleWidth, DpValues.get(48), Gravity.RIGHT | Gravity.TOP));

        mIndicator = new TextView(getContext());
        mIndicator.setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(0xcc, 0x30, 0x30, 0x30));
        background.setCornerRadius(DpValues.get(4));
        mIndicator.setBackground(background);
        mIndicator.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, DpValues.get(48),
                Gravity.RIGHT | Gravity.TOP);
        // Keeps the label left of the handle even at its wider pressed width.
        indicatorParams.rightMargin = handleWidthPressed + DpValues.get(8);
        addView(mIndicator, indicatorParams);
        mIndicator.setVisibility(View.INVISIBLE);

        // Starts hidden without animation; only a position change shows it.
        setShown(false);
        view.setOnPositionChangeListener(this);
    }

    public void setFadeDuration(long duration) {
        mFadeDuration = duration;
    }

    /**
     * The label keeps a fixed height of the given number of lines.
     */
    public void setFixedSize(int lines) {
        mIndicator.setLines(lines);
    }

    public void setTextSize(int unit, float size) {
        mIndicator.setTextSize(unit, size);
    }

    public void setTextPadding(int left, int top, int right, int bottom) {
        mIndicator.setPadding(left, top, right, bottom);
    }

    /**
     * Any pending fade-out is dropped; the child views remain until init runs again.
     */
    public void close() {
        removeCallbacks(mHideRunnable);
        if (mThumbView != null) {
            mThumbView.setOnPositionChangeListener(null);
        }
        mThumbView = null;
        mScrollable = null;
    }

    public void hideQuickScroll() {
        removeCallbacks(mHideRunnable);
        mDragging = false;
        setShown(false);
    }

    @Override
    public void onChangedPosition(float relativeY, float minRelativeY, float maxRelativeY) {
        if (mHandle == null) {
            return;
        }
        if (!mDragging) {
            float range = maxRelativeY - minRelativeY;
            // Maps the grid's position to a track fraction: min 0, max 2000 and position 500 give
            // 0.25. An empty range puts the handle at the top.
            moveHandle(range > 0 ? (relativeY - minRelativeY) / range : 0);
        }
        fade(true);
        // Each change restarts the timer, so the scroller fades out HIDE_DELAY ms after the grid
        // stops moving.
        removeCallbacks(mHideRunnable);
        if (!mDragging) {
            postDelayed(mHideRunnable, HIDE_DELAY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mThumbView == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down starts a drag only while shown and near the handle, within a margin left
                // of it and above or below it; other downs are declined so the grid receives them.
                if (!mShown || event.getX() < mHandle.getLeft() - DpValues.get(16)
                        || event.getY() < mHandle.getTranslationY() - DpValues.get(16)
                        || event.getY() > mHandle.getTranslationY() + mHandle.getHeight() + DpValues.get(16)) {
                    return false;
                }
                mDragging = true;
                removeCallbacks(mHideRunnable);
                mHandle.setSelected(true);
                mIndicator.setVisibility(View.VISIBLE);
                // Keeps the parent from taking over the following moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    scrollTo(event.getY());
                }
                return mDragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    mHandle.setSelected(false);
                    mIndicator.setVisibility(View.INVISIBLE);
                    // The fade-out is scheduled only once the drag ends.
                    postDelayed(mHideRunnable, HIDE_DELAY);
                    return true;
                }
                return false;
            default:
                return mDragging;
        }
    }

    /**
     * Moves the grid so that its position matches the handle's centre at the given y.
     */
    private void scrollTo(float y) {
        float span = getTrackSpan();
        // The finger sets the handle's centre: with height 1000, track top 100 and handle 50, the
        // span is 850 and y 550 gives (550 - 100 - 25) / 850 = 0.5, clamped to 0..1.
        float fraction = span > 0 ? Math.max(0, Math.min(1, (y - mTrackTop - mHandle.getHeight() / 2f) / span)) : 0;
        moveHandle(fraction);
        float min = mThumbView.getMinRelativeTop();
        float max = mThumbView.getMaxRelativeTop();
        mThumbView.setScreenY(min + (max - min) * fraction);

        int count = mThumbView.getThumbCount();
        if (count > 0) {
            // The label names the thumb at the same fraction of the list: 0.5 of 101 thumbs gives
            // index 50.
            int index = Math.max(0, Math.min(count - 1, Math.round(fraction * (count - 1))));
            mIndicator.setText(mScrollable.getIndicatorForPosition(index));
        }
    }

    private float getTrackSpan() {
        // Travel of the handle's top, so that at fraction 1 the handle's bottom meets the view's
        // bottom.
        return getHeight() - mTrackTop - mHandle.getHeight();
    }

    private void moveHandle(float fraction) {
        float y = mTrackTop + getTrackSpan() * Math.max(0, Math.min(1, fraction));
        mHandle.setTranslationY(y);
        // The label moves with the handle to stay level with it.
        mIndicator.setTranslationY(y);
    }

    private void fade(boolean show) {
        // Skipping an unchanged state keeps frequent position changes from restarting a running
        // fade.
        if (show == mShown) {
            return;
        }
        mShown = show;
        // Cancelling first lets a fade-in interrupt a fade-out and the reverse.
        mBar.animate().cancel();
        mHandle.animate().cancel();
        float alpha = show ? 1f : 0f;
        mBar.animate().alpha(alpha).setDuration(mFadeDuration);
        mHandle.animate().alpha(alpha).setDuration(mFadeDuration);
    }

    private void setShown(boolean shown) {
        // Sets alpha at once, cancelling any running fade so it cannot override the value.
        mShown = shown;
        mBar.animate().cancel();
        mHandle.animate().cancel();
        mBar.setAlpha(shown ? 1f : 0f);
        mHandle.setAlpha(shown ? 1f : 0f);
        mIndicator.setVisibility(View.INVISIBLE);
    }
}
