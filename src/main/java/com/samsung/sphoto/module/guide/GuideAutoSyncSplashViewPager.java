/*
 * Shows a two-page swipeable splash inside the auto-sync guide. init registers a page-change
 * listener that passes the selected index to the caller, installs a page transformer and sets an
 * adapter that builds the two pages. Page 0 shows an image. Page 1 shows an image and a button
 * whose background changes while pressed, and its clicks go to the listener given to init. The
 * adapter exists only after init, so init must be called before the pager can show pages.
 */
package com.samsung.sphoto.module.guide;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.samsung.android.spr.drawable.SprDrawable;
import com.samsung.sphoto.R;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.icon.IconFactory;

public class GuideAutoSyncSplashViewPager extends ViewPager {
    private SplashPagerAdapter mAdapter;
    private static final String CLASS_NAME = "GuideAutoSyncSplashViewPager";

    /**
     * Receives the index of the newly selected page, which is 0 or 1 given the adapter's fixed
     * count.
     */
    public interface OnPageSelectListener {
        void onPageSelected(int position);
    }

    public GuideAutoSyncSplashViewPager(Context context) {
        super(context);
    }

    public GuideAutoSyncSplashViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call adds another page-change listener and replaces the adapter, so it is meant to run
     * once per pager. pageSelectListener may be null, and then selection is only logged.
     */
    public void init(View.OnClickListener listener, final OnPageSelectListener pageSelectListener) {
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger.debug(CLASS_NAME, "onPageSelected", "position : " + position);
                if (pageSelectListener != null) {
                    pageSelectListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The transformer leaves every page untouched, so pages keep the default slide; true only
        // reverses the child drawing order.
        setPageTransformer(true, new SplashPageTransformer());

        mAdapter = new SplashPagerAdapter(getContext());
        // The listener is stored before setAdapter so it is already present when page 1 is
        // instantiated and its button is wired.
        mAdapter.setOnClickListener(listener);
        setAdapter(mAdapter);
    }

    /**
     * Leaves each page's position, alpha and scale as ViewPager set them.
     */
    public static class SplashPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {

        }
    }

    private static class SplashPagerAdapter extends PagerAdapter {
        /**
         * Must match the branches in instantiateItem, which build only positions 0 and 1.
         */
        private static final int PAGE_COUNT = 2;
        private LayoutInflater mInflater;
        private View.OnClickListener mOnClickListener;
        private Context mContext;

        public SplashPagerAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            mOnClickListener = listener;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so a view matches only its
            // own key object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflates with attachToRoot false and then adds the page to the container by hand,
            // because ViewPager expects the adapter to add the view and return a key for it.
            View v = null;
            Logger.debug(CLASS_NAME, "instantiateItem", "pos : " + position);
            if (position == 0) {
                v = mInflater.inflate(R.layout.guide_autosync_splash_page_1, container, false);
                ImageView iv = (ImageView) v.findViewById(R.id.iv_guide_splash_image);
                iv.setImageDrawable(SprDrawable.createFromResourceStream(mContext.getResources(), R.drawable.guide1_share_image));
            } else if (position == 1) {
                v = mInflater.inflate(R.layout.guide_autosync_splash_page_2, container, false);
                ImageView iv = (ImageView) v.findViewById(R.id.iv_guide_splash_image);
                iv.setImageDrawable(SprDrawable.createFromResourceStream(mContext.getResources(), R.drawable.guide2_folder_image));
                Button btn = (Button) v.findViewById(R.id.btn_guide_splash);
                // States are matched in the order added. The pressed state comes first and the
                // wildcard last as a fallback; in the reverse order the wildcard would match every
                // state and the pressed image would never show.
                StateListDrawable d = new StateListDrawable();
                d.addState(new int[]{android.R.attr.state_pressed}, SprDrawable.createFromResourceStream(mContext.getResources(), R.drawable.ic_splash_button_selected));
                d.addState(StateSet.WILD_CARD, SprDrawable.createFromResourceStream(mContext.getResources(), R.drawable.ic_splash_button));
                IconFactory.setBackgroundCompat(btn, d);
                // Clicking this button on the last page triggers whatever listener init received.
                btn.setOnClickListener(mOnClickListener);
            }
            container.addView(v);
            return v;
        }

        /**
         * Nothing is restored, and saveState returns null, so the pager keeps no adapter state
         * across recreation.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
