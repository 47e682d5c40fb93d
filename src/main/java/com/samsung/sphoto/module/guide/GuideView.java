/*
 * A Fragment that draws one guide overlay, chosen by guide name and screen orientation, into the
 * activity's guide container. GuideController sets the name, orientation and close listener and
 * then calls show, which adds this fragment on the back stack. onCreateView looks up the layout
 * through mIdMap. The splash gets a two-page pager with indicators; the other guides get icons and
 * close on a single tap. close pops the back stack entry, runs a one-shot callback and then
 * notifies the listener. The root touch listeners consume the touches they receive, so they do not
 * pass to the screen behind the overlay.
 */
package com.samsung.sphoto.module.guide;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.util.icon.IconFactory;

import java.util.HashMap;

public class GuideView extends Fragment {
    private static final String CLASS_NAME = "GuideView";
    /**
     * GuideController builds its preference keys from these strings, so renaming one makes its
     * stored counts and times unread.
     */
    public static final String GUIDE_DELETE_SCROLL_GESTURE = "delete_scroll_gesture";
    public static final String GUIDE_DELETE_CAUTION = "delete_caution";
    public static final String GUIDE_FOLDER_MOVE_GESTURE = "folder_move_gesture";
    public static final String GUIDE_EDIT_DOUBLE_TAP = "edit_thumb_double_tap";
    public static final String GUIDE_AUTO_SYNC = "auto_sync";
    public static final String GUIDE_AUTO_SYNC_SPLASH = "auto_sync_splash";
    /**
     * Order must match the rows of GUIDE_IDS, since the static block pairs them by index.
     */
    private static final String GUIDE_ARRAY[] = {GUIDE_DELETE_SCROLL_GESTURE, GUIDE_DELETE_CAUTION, GUIDE_FOLDER_MOVE_GESTURE, GUIDE_EDIT_DOUBLE_TAP, GUIDE_AUTO_SYNC, GUIDE_AUTO_SYNC_SPLASH};
    private String mGuideName;
    private int mOrientation;
    private int mFragmentId;
    private OnCloseListener mOnCloseListener;
    private Runnable mOnCloseCallback;

    /**
     * The column is orientation / 90, so 0, 90, 180 and 270 select columns 0 to 3. The splash row
     * uses one layout in all four columns.
     */
    private static final Integer[][] GUIDE_IDS = {
            {R.layout.guide_delete_scroll_0, R.layout.guide_delete_scroll_90, R.layout.guide_delete_scroll_0, R.layout.guide_delete_scroll_270},
            {R.layout.guide_delete_caution_0, R.layout.guide_delete_caution_90, R.layout.guide_delete_caution_0, R.layout.guide_delete_caution_270},
            {R.layout.guide_folder_move_gesture_0, R.layout.guide_folder_move_gesture_90, R.layout.guide_folder_move_gesture_0, R.layout.guide_folder_move_gesture_270},
            {R.layout.guide_edit_enter_0, R.layout.guide_edit_enter_90, R.layout.guide_edit_enter_0, R.layout.guide_edit_enter_270},
            {R.layout.guide_sync_0, R.layout.guide_sync_0, R.layout.guide_sync_0, R.layout.guide_sync_0},
            {R.layout.guide_autosync_splash, R.layout.guide_autosync_splash, R.layout.guide_autosync_splash, R.layout.guide_autosync_splash}
    };

    /**
     * Maps each guide name to its four layouts, one for each of the orientations 0, 90, 180 and
     * 270.
     */
    private static final HashMap<String, Integer[]> mIdMap = new HashMap<String, Integer[]>();
    static {
        for( int i=0;i<GUIDE_ARRAY.length;i++ ) {
            String guideName = GUIDE_ARRAY[i];
            mIdMap.put(guideName, GUIDE_IDS[i]);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setGuideName must run before the view is created. The name must be in GUIDE_ARRAY and
        // the orientation one of 0, 90, 180 or 270; for example 270 / 90 = 3 selects the _270
        // layout.
        Integer resId = mIdMap.get(mGuideName)[mOrientation / 90];
        View v = inflater.inflate(resId, container, false);

        if( mGuideName.equals(GUIDE_AUTO_SYNC_SPLASH) ) {
            makeViewPager(v);
            // Consumes touches that the pager, its button and the indicators do not take. Unlike
            // other guides, tapping the background does not close the splash.
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else {
            // Orientations 0 and 180 give 0 % 180 == 0 and count as portrait; 90 and 270 count as
            // landscape.
            setImages(v, (mOrientation % 180) == 0 ? true : false);
            final GestureDetector gestureDetector = new GestureDetector(getActivity(), mGestureListener);
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Each event is fed to the detector, but only onSingleTapUp acts.
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marks the moment the view exists, for the tap delay in onSingleTapUp.
        startTime = System.currentTimeMillis();
    }

    /**
     * The layout kind is recognised by which view id it contains, and the first match wins.
     * Delete-scroll and folder-move use opposite swipe images for the same orientation, for
     * example portrait shows up/down for delete and left/right for folder move.
     */
    private void setImages(View v, boolean isPortrait) {
        View close = v.findViewById(R.id.v_guide_close_btn);
        if( close != null ) close.setVisibility(View.GONE);

        View image = v.findViewById(R.id.v_guide_delete_scroll);
        if( image != null ) {
            if( isPortrait == true ) {
                IconFactory.setBackgroundCompat(image, IconFactory.getDrawableForResource(R.drawable.img_one_finger_up_down_swipe, 1));
            } else {
                IconFactory.setBackgroundCompat(image, IconFactory.getDrawableForResource(R.drawable.img_one_finger_left_right_swipe,1));
            }
            // A layout with the delete-scroll image is expected to also contain the recover view,
            // which gets the delete icon.
            image = v.findViewById(R.id.v_guide_delete_scroll_recover);
            IconFactory.setBackgroundCompat(image, IconFactory.getDrawableForResource(R.drawable.ic_cardview_delete, 1));
        } else {
            image = v.findViewById(R.id.v_guide_folder_move_image);
            if( image != null ) {
                if (isPortrait == true) {
                    IconFactory.setBackgroundCompat(image, IconFactory.getDrawableForResource(R.drawable.img_one_finger_left_right_swipe, 1));
                } else {
                    IconFactory.setBackgroundCompat(image, IconFactory.getDrawableForResource(R.drawable.img_one_finger_up_down_swipe, 1));
                }
            } else {
                image = v.findViewById(R.id.v_guide_edit_double_tap);
                if( image != null ) {
                    IconFactory.setBackgroundCompat(image, IconFactory.getDrawableForResource(R.drawable.guide_double_tap, 1));
                } else {
                    image = v.findViewById(R.id.v_guide_sync_image);
                    if( image != null ) {
                        IconFactory.setBackgroundCompat(image, IconFactory.getDrawableForResource(R.drawable.guide_autosync, 1));
                    }
                }
            }
        }
    }

    /**
     * Indicator 1 starts as current. Page selection swaps the two indicator images, tapping an
     * indicator scrolls to its page with animation, and the page-2 button closes the guide.
     */
    private void makeViewPager(View view) {
        final GuideAutoSyncSplashViewPager vp = (GuideAutoSyncSplashViewPager) view.findViewById(R.id.vp_auto_sync_splash);
        final View index1 = view.findViewById(R.id.v_guide_splash_index_1);
        final View index2 = view.findViewById(R.id.v_guide_splash_index_2);
        IconFactory.setBackgroundCompat(index1, IconFactory.getDrawableForResource(R.drawable.ic_indicator_now, 1));
        IconFactory.setBackgroundCompat(index2, IconFactory.getDrawableForResource(R.drawable.ic_indicator_next, 1));

        vp.init(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        }, new GuideAutoSyncSplashViewPager.OnPageSelectListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    IconFactory.setBackgroundCompat(index1, IconFactory.getDrawableForResource(R.drawable.ic_indicator_now, 1));
                    IconFactory.setBackgroundCompat(index2, IconFactory.getDrawableForResource(R.drawable.ic_indicator_next, 1));
                } else if (position == 1) {
                    IconFactory.setBackgroundCompat(index1, IconFactory.getDrawableForResource(R.drawable.ic_indicator_next, 1));
                    IconFactory.setBackgroundCompat(index2, IconFactory.getDrawableForResource(R.drawable.ic_indicator_now, 1));
                }
            }
        });

        index1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp.setCurrentItem(0, true);
            }
        });

        index2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vp.setCurrentItem(1, true);
            }
        });
    }

    private long startTime;
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps within 300 ms of view creation are ignored. For example, a view created at time
            // t ignores a tap at t+200 ms and closes on a tap at t+400 ms.
            if( (System.currentTimeMillis() - startTime) > 300 ) {
                close();
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    public void show() {
        // The current activity must be a FragmentActivity.
        FragmentManager fm = ((FragmentActivity)SApp.getActivity()).getSupportFragmentManager();
        // With addToBackStack, commitAllowingStateLoss returns the back stack entry id, which
        // close later pops.
        mFragmentId = fm.beginTransaction().add(R.id.fl_view_for_dialog_and_guide, this, CLASS_NAME).addToBackStack(CLASS_NAME).commitAllowingStateLoss();
    }

    public void close() {
        if (SApp.getActivity() != null && !SApp.getActivity().isFinishing()) {
            try {
                // POP_BACK_STACK_INCLUSIVE removes this entry and any entries above it. An
                // IllegalStateException is ignored so the callback and listener below still run.
                getFragmentManager().popBackStackImmediate(mFragmentId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
            }
        }
        if( mOnCloseCallback != null ) {
            // The callback is cleared after running, so each one set fires at most once.
            mOnCloseCallback.run();
            mOnCloseCallback = null;
        }
        // A close listener must have been set before close runs; GuideController.show sets it each
        // time.
        mOnCloseListener.onClose();
    }

    /**
     * Detaching and reattaching recreates the view, so onCreateView runs again with the current
     * mGuideName and mOrientation, for example after setOrientation.
     */
    public void refresh() {
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
    }

    /**
     * Must be called before show, because onCreateView reads both values.
     */
    public void setGuideName(String guideName,int orientation) {
        mGuideName = guideName;
        mOrientation = orientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setOnCloseCallback(Runnable callback) {
        mOnCloseCallback = callback;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }
    public interface OnCloseListener {
        public void onClose();
    }

}
