/*
 * Shows one page per visible album and keeps the selected page matched to PhotoManager's current
 * album: a swipe makes the page's album current, and current-album changes from elsewhere jump the
 * pager. init must run first, since it creates the adapter, page transformer and ThumbViewScroller
 * and registers the PhotoManager and ActivityOrientation listeners that close later removes. While
 * mState is not idle, album-list and current-album changes are stored and re-posted 2000 ms later
 * instead of being applied in the middle of a page transition. When the current page has been
 * shifted down, touches go to a custom branch instead of ViewPager paging. The scroller then
 * drives that page's vertical offset through the Callback methods, and each onDraw advances it.
 */
package com.samsung.sphoto.module.thumb;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.OvershootInterpolator;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.analytics.GCAnalyticsManager;
import com.samsung.sphoto.build.BuildConfig;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.ModelUtil;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.animator.ViewHelper;
import com.samsung.sphoto.module.guide.GuideController;
import com.samsung.sphoto.photo.OnPhotoEventListener;
import com.samsung.sphoto.sensor.ActivityOrientation;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.Utils;
import com.samsung.sphoto.util.icon.IconFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Implements ThumbViewScroller.Callback so that the scroller set up in init can push vertical
 * offsets and fling start and end events back into the pager.
 */
public class ThumbFragmentPager extends ViewPager implements ThumbViewScroller.Callback {

    private static final String CLASS_NAME = "ThumbFragmentPager";

    /**
     * Gutter size in dp, turned into pixels in init; with a display density of 3.0 it becomes 48
     * px.
     */
    private static final int DEFAULT_GUTTER_SIZE = 16;

    /**
     * Static, so every pager instance shares one switch; while it is false onInterceptTouchEvent
     * never lets ViewPager intercept, so child views keep all touches.
     */
    private static boolean mbPagingEnable = true;
    private OnPhotoEventListener mOnPhotoEventListener;

    /**
     * Obtained on the first event of the custom drag branch and released by resetVelocityTracker
     * on up or cancel.
     */
    private VelocityTracker mVelocityTracker = null;
    private PointF mDownPoint = new PointF();
    private int mTouchSlop;
    /**
     * Recomputed by checkDraggingState: true only while the current page's root view sits below y
     * = 0. It is separate from the private ViewPager field of the same name, which onTouchEvent
     * clears through reflection.
     */
    private boolean mIsBeingDragged = false;
    /**
     * Set in onMeasure to the smaller of one tenth of the width and mDefaultGutterSize: width 1080
     * with a 48 px default gives 48, width 400 gives 40.
     */
    private int mGutterSize;
    private int mDefaultGutterSize;

    private float mLastMotionX;
    private float mLastMotionY;
    private float mInitialMotionX;
    private float mInitialMotionY;
    private int mActivePointerId = INVALID_POINTER;
    private static final int INVALID_POINTER = -1;

    private ThumbViewScroller mScroller;

    private ValueAnimator mTranslationAnimator;
    /**
     * Mirrors the ViewPager scroll state from onPageScrollStateChanged, and is also written
     * directly through setState. Every deferral check in the change listeners compares it with
     * SCROLL_STATE_IDLE.
     */
    private int mState = SCROLL_STATE_IDLE;

    private ThumbFragmentAdapter mThumbFragmentAdapter;

    public static void setPagingEnable(boolean bEnable) {
        mbPagingEnable = bEnable;
    }

    public static boolean getPagingEnable() {
        return mbPagingEnable;
    }


    private PhotoManager.ChangeListener mChangeListener;
    private ActivityOrientation.OrientationChangeListener mOrientationChangeListener;

    /**
     * Reads mTempAlbumList only when it runs, so the list stored last before the run is the one
     * applied.
     */
    private final Runnable mAlbumDataRunnable = new Runnable() {
        @Override
        public void run() {
            setPagerAlbumList(mTempAlbumList);
        }
    };

    /**
     * Reads mTempAlbum only when it runs, so the last current album stored during a scroll is the
     * one the pager jumps to.
     */
    private final Runnable mChangingCurrentAlbumRunnable = new Runnable() {
        @Override
        public void run() {
            setCurrentAlbum(mTempAlbum);
        }
    };

    /**
     * Pending values written only by the change listeners while mState is not idle, and consumed
     * by the two runnables above.
     */
    private ArrayList<Album> mTempAlbumList;
    private Album mTempAlbum;

    public ThumbFragmentPager(Context context) {
        super(context);
    }

    public ThumbFragmentPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void setOnPhotoEventListener(OnPhotoEventListener listener) {
        mOnPhotoEventListener = listener;
    }

    /**
     * Must be called once before the pager is used: getCurrentFragment and the listeners cast
     * getAdapter() to ThumbFragmentAdapter, and mScroller is only created here.
     */
    public void init(FragmentManager fragmentManager) {
        Logger.debug(CLASS_NAME, "init", "");
        ViewConfiguration conf = ViewConfiguration.get(getContext());

        final float density = getContext().getResources().getDisplayMetrics().density;
        mDefaultGutterSize = (int) (DEFAULT_GUTTER_SIZE * density);
        // Paging slop scaled for the device, the distance a touch must travel before it counts as
        // a page drag.
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(conf);

        addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Logger.debug(CLASS_NAME, "onPageSelected", "position : " + position);
                Logger.debug(CLASS_NAME, "onPageSelected", "currentAlbum : " + PhotoManager.getInstance().getCurrentAlbum().getPathName() + ", currentPage : " + ((ThumbFragmentAdapter) getAdapter()).getAlbumList().get(position).getPathName());

                // The page position indexes the adapter's album list, so selecting a page makes
                // that album PhotoManager's current album; a swipe changes the current album this
                // way.
                PhotoManager.getInstance().setCurrentAlbum(((ThumbFragmentAdapter) getAdapter()).getAlbumList().get(position));
                Logger.debug(CLASS_NAME, "onPageSelected", "currentAlbum : " + PhotoManager.getInstance().getCurrentAlbum().getPathName() + ", currentPage : " + ((ThumbFragmentAdapter) getAdapter()).getAlbumList().get(position).getPathName());
                invalidate();
                updateCurrentThumbView();
                // GA log
                GCAnalyticsManager.AppTrack.sendEvent(
                        R.string.ga_event_category_folder,
                        R.string.ga_event_action_folder_launch,
                        null,
                        CLASS_NAME,
                        "onPageSelected");

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do not use callback
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A new drag turns the fade transform back on after setCurrentAlbum turned it off
                // for a jump, and reaching idle records the folder-move gesture as used for
                // GuideController.
                mState = state;
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    mUseTransformation = true;
                }
                if (mState == SCROLL_STATE_IDLE) {
                    Logger.debug(CLASS_NAME, "onPageScrollStateChanged", "state : " + state);
                    GuideController.markUseFunction("folder_move_gesture");
                }
            }
        });

        // The true argument reverses the page drawing order, and DepthPageTransformer fades pages
        // by their distance from the centre.
        setPageTransformer(true, new DepthPageTransformer());

        // Only the albums returned by ModelUtil.getShowAlbumList become pages, so page indices
        // refer to this filtered list and not to the full album list.
        ArrayList<Album> albumList = ModelUtil.getShowAlbumList(PhotoManager.getInstance()
                .getAlbumList());
        mThumbFragmentAdapter = new ThumbFragmentAdapter(fragmentManager, albumList, getId());
        setAdapter(mThumbFragmentAdapter);
        mScroller = new ThumbViewScroller(getContext());
        // Friction comes from a dimension resource, and setCallback(this) routes the scroller's
        // populate and fling events back into this pager.
        mScroller.setMinFriction(getContext().getResources().getDimension(R.dimen.pager_fling_friction));
        mScroller.setCallback(this);

        mChangeListener = new PhotoManager.ChangeListener() {
            @Override
            public void onChangeAlbumList(ArrayList<Album> albumList) {
                Logger.debug(CLASS_NAME, "onChangeAlbumList", "count : " + albumList.size() + ", albumList : " + albumList);
                // Removing the pending runnable first leaves at most one deferred apply queued, so
                // a burst of changes during a scroll collapses into one update 2000 ms after the
                // last change.
                removeCallbacks(mAlbumDataRunnable);
                if (mState != SCROLL_STATE_IDLE) {
                    // need the transition effect guard.
                    mTempAlbumList = albumList;
                    // The delayed run does not check mState again, so if a scroll is still going
                    // after 2000 ms the list is applied then anyway.
                    postDelayed(mAlbumDataRunnable, 2000);
                } else {
                    setPagerAlbumList(albumList);
                }
            }

            @Override
            public void onChangeMediaStoreDatas(Album updateAlbum, int dirtyType) {
            }

            @Override
            public void onChangeFileOperation(int currentCount, int totalCount, int operationType) {
            }

            @Override
            public void onChangeFileOperationEnd(int operationType, String destPath) {
            }

            @Override
            public void onChangeShowAll(Album album, boolean isShowAll) {
                Logger.debug(CLASS_NAME, "onChangeShowAll", "album : " + album.getPathName() + ", isShowAll : " + isShowAll + ", showListCount : " + ModelUtil.getShowAlbumList(PhotoManager.getInstance().getAlbumList()));
                removeCallbacks(mAlbumDataRunnable);

                if (mState != SCROLL_STATE_IDLE) {
                    // need the transition effect guard.
                    mTempAlbumList = ModelUtil.getShowAlbumList(PhotoManager.getInstance().getAlbumList());
                    postDelayed(mAlbumDataRunnable, 2000);
                } else {
                    setPagerAlbumList(ModelUtil.getShowAlbumList(PhotoManager.getInstance()
                            .getAlbumList()));
                }

                // The current ThumbView refreshes at once, even when the list itself is held back
                // until the scroll ends.
                updateCurrentThumbView();
            }

            @Override
            public void onChangeCurrentAlbum(Album currentAlbum) {
                // Only albums with isShowAllAlbum true are followed, since only albums in the
                // shown list can have a page index to jump to.
                if (currentAlbum != null && currentAlbum.isShowAllAlbum()) {
                    Logger.debug(CLASS_NAME, "onChangeCurrentAlbum", "album : " + currentAlbum.getPathName());
                    removeCallbacks(mChangingCurrentAlbumRunnable);

                    if (mState != SCROLL_STATE_IDLE) {
                        // need the transition effect guard.
                        mTempAlbum = currentAlbum;
                        postDelayed(mChangingCurrentAlbumRunnable, 2000);
                    } else {
                        setCurrentAlbum(currentAlbum);
                    }
                }
            }

            @Override
            public void onChangeSelectedPhotoList(ArrayList<Photo> updateList) {
                updateCurrentThumbView();
            }

            @Override
            public void onChangeAlbum(Album updateAlbum, ArrayList<Photo> albumPhotoList,
                                      int dirtyType) {
                Logger.debug(CLASS_NAME, "onChangeAlbum", "album : " + updateAlbum
                        + ", path : " + (updateAlbum != null ? updateAlbum.getPathName() : null)
                        + ", isShowAllAlbum : " + (updateAlbum != null && updateAlbum.isShowAllAlbum())
                        + ", dirtyType : " + dirtyType);
                if (updateAlbum != null && albumPhotoList != null) {
                    Logger.debug(CLASS_NAME, "onChangeAlbum", "album size : "
                            + albumPhotoList.size());

                    ThumbViewAdapter updateAdapter = ThumbViewAdapterManager.getInstance()
                            .getThumbViewAdapter(updateAlbum);
                    if (updateAdapter != null) {
                        Logger.debug(CLASS_NAME, "onChangeAlbum", "adapter");
                        updateAdapter.update(updateAlbum);

                        // Bit tests on dirtyType: the sort bit must be set, the force bit clear,
                        // and the album must be the page on screen. With dirtyType equal to the
                        // sort bit alone, the adapter's screen-relative top moves to its minimum.
                        // With the sort and force bits together, the position is kept.
                        if ((dirtyType & Album.DIRTY_TYPE_SORT) > 0
                                && ((dirtyType & Album.DIRTY_TYPE_FORCE) == 0)
                                && updateAlbum.equals(mThumbFragmentAdapter.getAlbumList().get(
                                getCurrentItem()))) {
                            updateAdapter
                                    .setScreenRelativeTop(updateAdapter.getMinScreenRelativeY());
                        }
                    }

                    // Updating the adapter does not redraw by itself, so the album's ThumbView is
                    // notified and invalidated on the next animation frame, but only when its
                    // fragment and view exist.
                    ThumbFragment fragment = mThumbFragmentAdapter.getThumbFragment(updateAlbum);
                    if (fragment != null) {
                        ThumbView view = fragment.getThumbView();
                        if (view != null) {
                            Logger.debug(CLASS_NAME, "onChangeAlbum", "thumbview");
                            view.notifyAdapterChanged();
                            ViewCompat.postInvalidateOnAnimation(view);
                        }

                        updateCurrentThumbView();
                    }
                }
            }

            @Override
            public void onChangeLockStateByFingerprint(Photo updatePhoto) {
                Logger.debug(CLASS_NAME, "onChangeLockStateByFingerprint", "photo : "
                        + updatePhoto);
                if (updatePhoto != null) {
                    Logger.debug(CLASS_NAME, "onChangeLockStateByFingerprint",
                            "pathName : " + updatePhoto.getPathName()
                                    + ", locked : " + updatePhoto.isLockedByFingerprint());
                }
            }
        };
        PhotoManager.getInstance().registerChangeListener(mChangeListener);
        ActivityOrientation.getInstance().registerChangeListener(
                mOrientationChangeListener = new ActivityOrientation.OrientationChangeListener() {

                    @Override
                    public void onChange(int orientation) {
                        Logger.debug(CLASS_NAME, "onChange", "orientation : " + orientation
                                + ", item count : " + getAdapter().getCount());
                        Album album;
                        ThumbViewAdapter adapter;
                        ThumbFragment rootView;
                        ThumbView view;
                        // Each album's adapter gets the orientation change, not only the visible
                        // one, because adapters outlive their pages; only fragments that exist are
                        // refreshed.
                        for (int i = 0; i < ((ThumbFragmentAdapter) getAdapter()).getAlbumList()
                                .size(); i++) {
                            album = ((ThumbFragmentAdapter) getAdapter()).getAlbumList().get(i);
                            adapter = ThumbViewAdapterManager.getInstance().getThumbViewAdapter(
                                    album);
                            if (adapter != null) {
                                adapter.changeOrientation();
                            }
                            rootView = ((ThumbFragmentAdapter) getAdapter())
                                    .getThumbFragment(album);
                            if (rootView != null) {
                                view = rootView.getThumbView();
                                if (view != null) {
                                    view.refresh();
                                }
                            }
                        }
                    }
                });

        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "init", "current, album : "
                            + PhotoManager.getInstance().getCurrentAlbum().getPathName() + ", index : "
                            + ((ThumbFragmentAdapter) getAdapter()).getAlbumList()
                            .indexOf(PhotoManager.getInstance().getCurrentAlbum())
            );
        }
        // indexOf gives -1 when the current album is not in the shown list, and ViewPager's
        // setCurrentItem then treats a negative item as page 0.
        setCurrentItem(((ThumbFragmentAdapter) getAdapter()).getAlbumList().indexOf(
                PhotoManager.getInstance().getCurrentAlbum()));
    }

    /**
     * Compares albums by reference and jumps without the scroll animation, after turning the fade
     * off so the new page is drawn at full alpha. When getCurrentItem is past the end of a shrunk
     * list, the get call throws IndexOutOfBoundsException, which setPagerAlbumList catches.
     */
    private void setCurrentAlbum(Album targetAlbum) {
        Album currentAlbum = ((ThumbFragmentAdapter) getAdapter()).getAlbumList().get(
                getCurrentItem());

        if (currentAlbum != null && currentAlbum != targetAlbum) {
            Logger.debug(CLASS_NAME, "setCurrentAlbum", "currentAlbum : "
                    + PhotoManager.getInstance().getCurrentAlbum().getPathName() + ", currentPage : "
                    + targetAlbum.getPathName());

            int index = ((ThumbFragmentAdapter) getAdapter()).getAlbumList().indexOf(targetAlbum);

            mUseTransformation = false;
            setCurrentItem(index, false);
        }
    }

    private void setPagerAlbumList(ArrayList<Album> albumList) {
        if (albumList != null) {
            Logger.debug(CLASS_NAME, "setPagerAlbumList", "albumListSize : " + albumList.size()
                    + ", currentItem : " + getCurrentItem());
            ((ThumbFragmentAdapter) getAdapter()).setAlbumList(ModelUtil.getShowAlbumList(albumList));
            getAdapter().notifyDataSetChanged();

            // When the new list is shorter than the current page index, the re-sync throws, and
            // catching it lets the ThumbView refresh below still run.
            try {
                setCurrentAlbum(PhotoManager.getInstance().getCurrentAlbum());
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            updateCurrentThumbView();
        }
    }

    public ThumbFragment getCurrentFragment() {
        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "getCurrentFragment", "current : " + getCurrentItem());
        }
        return ((ThumbFragmentAdapter) getAdapter()).getThumbFragment(getCurrentItem());
    }

    /**
     * True for a touch in the top gutter moving down or in the bottom gutter moving up: with
     * height 1920 and gutter 48, y 30 with dy 5 is true and y 1900 with dy -5 is true.
     */
    private boolean isGutterDrag(float y, float dy) {
        return (y < mGutterSize && dy > 0) || (y > getHeight() - mGutterSize && dy < 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        final int maxGutterSize = width / 10;
        mGutterSize = Math.min(maxGutterSize, mDefaultGutterSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs on every draw, so mScroller.fling is handed the pager once per frame while the view
        // keeps redrawing.
        confirmFling();
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug(CLASS_NAME, "onKeyDown", "action : " + event.getAction());
        // Key down is never consumed; all key handling happens on key up.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logger.debug(CLASS_NAME, "onKeyUp", "action : " + event.getAction());
        boolean bRet = false;
        ThumbView tv = null;
        switch (keyCode) {
            // Volume up has no break and falls into the volume-down case to share the scroll code,
            // and the keyCode test picks the direction. With a screen height of 2000, volume down
            // scrolls the current ThumbView 1400 px and volume up scrolls -1400 px, each over 600
            // ms.
            case KeyEvent.KEYCODE_VOLUME_UP:
                bRet = true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                final float y;
                bRet = true;
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    y = Utils.getScreenSize().y * 0.7f;
                } else {
                    y = -Utils.getScreenSize().y * 0.7f;
                }
                tv = getCurrentThumbView();
                if (tv != null) {
                    tv.smoothScrollBy(y, 600);
                }
                break;

            // Back is consumed only when it leaves selection mode; otherwise false is returned so
            // the caller handles it.
            case KeyEvent.KEYCODE_BACK:
                if (isSelectionMode()) {
                    releaseSelectionMode();
                    bRet = true;
                }
                break;
        }
        return bRet;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "onTouchEvent", "action : " + ev.getAction() + "current : " + getCurrentItem());
            Logger.debug(CLASS_NAME, "onTouchEvent", "mIsBeingDragged : " + mIsBeingDragged + ", mIsDisallowInterceptTouch : " + mIsDisallowInterceptTouch
                            + ", mState : " + mState);
        }

        boolean bRet = false;
        try {
            // skip very complicated touch-pager conflicts.
            if (mIsBeingDragged && !ThumbViewAdapterManager.getInstance().isMode(ThumbViewAdapterManager.Mode.SELECTION)) {
                final int action = ev.getActionMasked();
                int index = ev.getActionIndex();
                final int pointerId = ev.getPointerId(index);
                final ThumbFragment currentFragment = getCurrentFragment();
                if (currentFragment == null) {
                    return super.onTouchEvent(ev);
                }
                View rootView = currentFragment.getView();
                if (rootView == null) {
                    return super.onTouchEvent(ev);
                }

                // While the thumb view's relative top is above its adapter's minimum
                // screen-relative Y, every event is swallowed and the pager does not page.
                if (currentFragment.getThumbView().getRelativeTop() > currentFragment.getThumbView().getAdapter().getMinScreenRelativeY()) {
                    return true;
                }

                if (BuildConfig.DEBUG) {
                    Logger.debug(CLASS_NAME, "onTouchEvent", "mIsDisallowInterceptTouch : " + mIsDisallowInterceptTouch + ", mState : " + mState + ", rootY : "
                                    + rootView.getY() + ", evY : " + ev.getY());
                }

                // A touch arriving while the pager is not idle cancels the translation animator
                // and recycles the scroller, stopping any settle in progress.
                if (mState != SCROLL_STATE_IDLE) {
                    // If the scroll is actively settling, stop it.
                    if (mTranslationAnimator != null) {
                        mTranslationAnimator.cancel();
                    }
                    mScroller.recycle();
                }

                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }
                mVelocityTracker.addMovement(ev);

                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        try {
                            // Set mIsBeingDragged : for swipe(up, down)
                            Field field = getClass().getSuperclass().getDeclaredField("mIsBeingDragged");
                            field.setAccessible(true);
                            field.setBoolean(this, false);
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Up or cancel marks the pager as settling. Velocity is computed in pixels
                        // per second, because the units argument is 1000, and capped at the
                        // device's maximum fling velocity. It is then logged, and the tracker is
                        // released.
                        setState(SCROLL_STATE_SETTLING);

                        // Fling
                        mVelocityTracker.computeCurrentVelocity(
                                1000, ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity());

                        final float initialVelocity = mVelocityTracker.getYVelocity(pointerId);
                        Logger.debug(CLASS_NAME, "onTouchEvent", "vel : " + initialVelocity);

                        resetVelocityTracker();
                        return true;
                }
            }

            // The folder-launch means is set to 0 before ViewPager handles the touch, so a page
            // change that this touch triggers is tagged with that value.
            GCAnalyticsManager.AppTrack.GCAnalyticsTemporaryDatas.setFolderLaunchMeans(0);
            // An IllegalArgumentException from ViewPager's touch handling is caught and logged,
            // and the event is then reported as not handled.
            bRet = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean bRet = false;
        try {
            // ViewPager may intercept only while paging is enabled, and any exception thrown
            // inside it is logged and returns false.
            if (mbPagingEnable) {
                bRet = super.onInterceptTouchEvent(ev);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Package-private; sets the field to null after recycling, so the next custom drag obtains a
     * fresh tracker.
     */
    void resetVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private class DepthPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            Logger.debug(CLASS_NAME, "transformPage", "view : " + view + " , position : " + position);
            if (mUseTransformation) {
                // Alpha is the absolute value of |position| - 1, with a floor of 0.3. Position 0
                // gives 1, position ±0.5 gives 0.5, and position ±0.8 gives 0.2, which is raised
                // to 0.3.
                float alpha = Math.abs(Math.abs(position) - 1.0f);

                if (alpha < 0.3f) {
                    alpha = 0.3f;
                }
                view.setAlpha(alpha);
            } else {
                // After a jump from setCurrentAlbum, pages stay fully opaque until the next drag
                // sets mUseTransformation again.
                view.setAlpha(1f);
            }
        }
    }

    public boolean isSelectionMode() {
        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "isSelectionMode", "");
        }

        // The global selection mode counts only while a current fragment with a ThumbView exists;
        // otherwise the result is false.
        ThumbFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            ThumbView currentView = currentFragment.getThumbView();
            if (currentView != null && ThumbViewAdapterManager.getInstance().isMode(ThumbViewAdapterManager.Mode.SELECTION)) {
                return true;
            }
        }
        return false;
    }

    public void releaseSelectionMode() {
        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "releaseSelectionMode", "");
        }

        ThumbFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            ThumbView currentView = currentFragment.getThumbView();
            if (currentView != null && ThumbViewAdapterManager.getInstance().isMode(ThumbViewAdapterManager.Mode.SELECTION)) {
                // In picker mode selection mode is kept; outside it the mode is reset to NONE for
                // every adapter through the shared ThumbViewAdapterManager.
                if (!SApp.isPickerMode()) {
                    ThumbViewAdapterManager.getInstance().setMode(ThumbViewAdapterManager.Mode.NONE);
                }
            }
        }
    }

    public ThumbView getCurrentThumbView() {
        return getCurrentFragment() == null ? null : getCurrentFragment().getThumbView();
    }

    public void updateCurrentThumbView() {
        ThumbView currentView = getCurrentThumbView();
        if (currentView != null) {
            // refresh is followed by an invalidate posted for the next animation frame, so the
            // refreshed content gets drawn.
            currentView.refresh();
            ViewCompat.postInvalidateOnAnimation(currentView);
        }
    }

    private void confirmFling() {
        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "confirmFling", "confirmFling");
        }
        mScroller.fling(this);
    }

    @Override
    public void populate(float destY) {
        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "populate", "destY : " + destY);
        }
        ThumbFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            View rootView = currentFragment.getView();
            rootView.setTranslationY(destY);
        }
    }

    @Override
    public void startFling() {
        confirmFling();
    }

    @Override
    public void stopFling() {
        Logger.debug(CLASS_NAME, "stopFling", "");
    }

    @Override
    public void endFling() {
        Logger.debug(CLASS_NAME, "endFling", "");
        ThumbFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            View rootView = currentFragment.getView();
            // The pager goes idle only once the page is back at y exactly 0; a page still offset
            // leaves mState settling.
            if (rootView != null && rootView.getY() == 0) {
                finish();
            }
        }
    }

    private void finish() {
        // Going idle, then recomputing the drag flag, then redrawing; the redraw triggers onDraw
        // and so one more confirmFling.
        setState(SCROLL_STATE_IDLE);

        checkDraggingState();
        postInvalidate();
    }

    private void checkDraggingState() {
        Logger.debug(CLASS_NAME, "checkDraggingState", "pre, mIsBeingDragged : " + mIsBeingDragged);
        ThumbFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            View rootView = currentFragment.getView();
            if (rootView != null) {
                // A page shifted up, with a negative y, counts as not dragged, just like one at 0.
                mIsBeingDragged = (rootView.getY() > 0.0f);
            }
        }
        Logger.debug(CLASS_NAME, "checkDraggingState", "post, mIsBeingDragged : " + mIsBeingDragged);
    }

    public void close() {
        Logger.debug(CLASS_NAME, "close", "");

        // Pending runnables are removed before the listeners go, so no deferred list or album
        // change runs after close. ThumbViewAdapterManager is closed globally as well.
        removeRunnables();

        ThumbViewAdapterManager.getInstance().close();
        PhotoManager.getInstance().deregisterChangeListener(mChangeListener);
        ActivityOrientation.getInstance().deregisterChangeListener(mOrientationChangeListener);
    }

    private void removeRunnables() {
        Logger.debug(CLASS_NAME, "removeRunnables", "");
        removeCallbacks(mAlbumDataRunnable);
        removeCallbacks(mChangingCurrentAlbumRunnable);
    }

    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }

    /**
     * Private copies with the same values as ViewPager's idle and settling states, so they compare
     * correctly with the states stored in mState from onPageScrollStateChanged.
     */
    private static final int SCROLL_STATE_IDLE = 0x00000000;
    private static final int SCROLL_STATE_SETTLING = 0x00000002;

    private boolean mIsDisallowInterceptTouch = false;

    /**
     * Off after a jump from setCurrentAlbum, and on again when a drag starts.
     */
    private boolean mUseTransformation = true;

    private boolean mIsInitialited = false;

    public void onResume() {
        // Only the first resume posts this. After 100 ms it records the current album's path for
        // analytics when a thumb view exists. The flag is set whether or not the path was
        // recorded, so later resumes skip it.
        if (!mIsInitialited) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getCurrentThumbView() != null && PhotoManager.getInstance().getCurrentAlbum() != null) {
                        GCAnalyticsManager.AppTrack.GCAnalyticsTemporaryDatas.setInitialAlbumPathName(PhotoManager.getInstance().getCurrentAlbum().getPathName());
                    }
                    mIsInitialited = true;
                }
            }, 100);
        }

    }

    public void onPause() {
        if (mIsInitialited) {
        }
    }

    // Pager Page enter, check animation
    public void enter(boolean doAnimate) {
        // Only the open animation is started from here, and only when the current fragment has a
        // view.
        if (doAnimate) {
            ThumbFragment currentFragment = getCurrentFragment();
            if (currentFragment != null && currentFragment.getView() != null) {
                startScaleAnimation(currentFragment.getView(), true);
            }
        }
    }

    // Pager Page open/close animation
    private void startScaleAnimation(View view, boolean bStartOpenAnim) {
        if (view != null) {
            float startAlpha;
            float endAlpha;
            float startScale;
            float endScale;

            // Open fades from 0.5 to 1 and grows from 0.7 to 1. Close fades from 1 to 0 and grows
            // from 1 to 1.3. The overshoot interpolator carries the scale past its end value
            // before it settles.
            if (bStartOpenAnim) {
                startAlpha = 0.5f;
                endAlpha = 1.0f;
                startScale = 0.7f;
                endScale = 1.0f;
            } else {
                startAlpha = 1.0f;
                endAlpha = 0.0f;
                startScale = 1.0f;
                endScale = 1.3f;
            }
            // Start values are applied before animate(), so the animation runs from them and not
            // from whatever alpha and scale the view had.
            ViewHelper.setAlpha(view, startAlpha);
            ViewHelper.setScaleX(view, startScale);
            ViewHelper.setScaleY(view, startScale);

            view.animate().scaleX(endScale).scaleY(endScale).alpha(endAlpha)
                    .setDuration(IconFactory.getAnimShortDuration())
                    .setInterpolator(new OvershootInterpolator()).setListener(
                    new Animator.AnimatorListener() {
                        public void onAnimationStart(Animator animator) {
                        }

                        public void onAnimationEnd(Animator animator) {
                        }

                        public void onAnimationCancel(Animator animator) {
                        }

                        public void onAnimationRepeat(Animator animator) {
                        }
                    }
            );

        }
    }
}
