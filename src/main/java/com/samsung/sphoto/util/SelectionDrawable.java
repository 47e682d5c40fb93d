/*
 * Supplies the frame drawables drawn around selected and unselected grid items. Static fields
 * cache them, so each one is loaded once per process and then reused. The three-argument
 * getDrawable returns a nine-patch frame chosen by orientation. The two-argument one returns an
 * icon from IconFactory, which setThemeColor recolors. Both return the cached object after
 * mutate().
 */
package com.samsung.sphoto.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.samsung.sphoto.R;
import com.samsung.sphoto.model.ModelUtil;
import com.samsung.sphoto.util.icon.IconFactory;

/**
 * This class provides frame drawables for selected and unselected grid items.
 */
public class SelectionDrawable {

    private static final String CLASS_NAME = "RoundNinePatchDrawable";

    private static final int RESOURCES_ID_SELECTED = R.drawable.cb_thumb_selected;
    private static final int RESOURCES_ID_UNSELECTED = R.drawable.cb_thumb_unselected;

    private static Drawable mSelectedDrawable = null;
    private static Drawable mUnselectedDrawable = null;

    /**
     * Slot i serves orientation i*90, so orientation 90 gets the _270 frame and orientation 270
     * gets the _90 frame; the other array uses the same order.
     */
    private static final int[] DRAWABLE_SELECT_ARRAY = {
            R.drawable.select_frame_yellow_small_0,
            R.drawable.select_frame_yellow_small_270,
            R.drawable.select_frame_yellow_small_180,
            R.drawable.select_frame_yellow_small_90
    };
    private static final int[] DRAWABLE_UNSELECT_ARRAY = {
            R.drawable.select_frame_uncheck_small_0,
            R.drawable.select_frame_uncheck_small_270,
            R.drawable.select_frame_uncheck_small_180,
            R.drawable.select_frame_uncheck_small_90
    };

    /**
     * Lazily filled per-orientation caches; a slot stays null until its first request.
     */
    private static NinePatchDrawable[] mSelectFrameArray = new NinePatchDrawable[4];
    private static NinePatchDrawable[] mUnselectFrameArray = new NinePatchDrawable[4];

    public static NinePatchDrawable getDrawable(Resources res, boolean isSelected, int orientation) {
        NinePatchDrawable drawable = null;
        // The orientation must be a multiple of 90 below 360; for example 180 gives index 2. A
        // value such as 45 falls to index 0, and 360 or more is past the end of the array.
        int index = orientation / 90;
        if (isSelected) {
            if (mSelectFrameArray[index] == null) {
                mSelectFrameArray[index] = (NinePatchDrawable) res.getDrawable(getDrawableResourceId(isSelected, orientation));
            }
            drawable = mSelectFrameArray[index];
        } else {
            if (mUnselectFrameArray[index] == null) {
                mUnselectFrameArray[index] = (NinePatchDrawable) res.getDrawable(getDrawableResourceId(isSelected, orientation));
            }
            drawable = mUnselectFrameArray[index];
        }

        // mutate() separates the cached drawable's state from other drawables loaded from the same
        // resource.
        return (NinePatchDrawable)drawable.mutate();
    }

    private static int getDrawableResourceId(boolean isSelected, int orientation) {
        int[] array;
        if (isSelected) {
            array = DRAWABLE_SELECT_ARRAY;
        } else {
            array = DRAWABLE_UNSELECT_ARRAY;
        }

        return array[orientation / 90];
    }

    public static Drawable getDrawable(Resources res, boolean isSelected) {
        Drawable drawable = null;

        if (isSelected) {
            if (mSelectedDrawable == null) {
                // If IconFactory returns null, the cache stays null, so the next call tries again
                // and the null check on return applies.
                mSelectedDrawable = IconFactory.getDrawableForResource(getDrawableResourceId(isSelected), 1);
            }
            drawable = mSelectedDrawable;
        } else {
            if (mUnselectedDrawable == null) {
                mUnselectedDrawable = IconFactory.getDrawableForResource(getDrawableResourceId(isSelected), 1);
            }
            drawable = mUnselectedDrawable;
        }

        return drawable == null ? null : drawable.mutate();
    }

    /**
     * @param theme : position number
     */
    public static void setThemeColor(int theme) {
        // theme must be a valid row of THEME_COLORS; the color comes from column 4 of that row.
        int color = ModelUtil.THEME_COLORS[theme][4];

        // Both states receive the same color from IconFactory.
        IconFactory.setColorIgnoreWhiteForDrawable(RESOURCES_ID_SELECTED, 1, color);
        IconFactory.setColorIgnoreWhiteForDrawable(RESOURCES_ID_UNSELECTED, 1, color);
    }

    private static int getDrawableResourceId(boolean isSelected) {
        return isSelected ? RESOURCES_ID_SELECTED : RESOURCES_ID_UNSELECTED;
    }
}
