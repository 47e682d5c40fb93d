/*
 * Static helpers for the card list: a hit test that maps a point to the first visible list
 * position whose child view contains it, a Euclidean distance, and a process-wide orientation that
 * CardViewData and PaddingPhoto read to choose upright or rotated heights.
 */
package com.samsung.sphoto.module.card;

import android.graphics.Rect;
import android.view.View;

import com.samsung.sphoto.util.Logger;

public class CardViewUtils {
    private static final String CLASS_NAME = "CardListUtils";
    /**
     * Read as orientation % 180, so 0 and 180 select the upright tables and any value with a
     * nonzero remainder selects the rotated ones.
     */
    private static int mOrientation = 0;
    public static int getFocusedImageIndex(CardListView view, int x, int y) {
        int pos;
        int firstItemPos = view.getFirstVisiblePosition();
        int lastItemPos = view.getLastVisiblePosition();
        View child = null;
        Rect hitRect = new Rect();
        for (pos = firstItemPos; pos <= lastItemPos; pos++) {
            child = view.findViewByPosition(pos);
            if (child == null)
                continue;

            // getHitRect is in the parent's coordinates, so x and y must be relative to the list
            // view.
            child.getHitRect(hitRect);
            if (hitRect.contains(x, y)) {
                Logger.debug(CLASS_NAME, "getFocusedImageIndex", "index : " + pos);
                return pos;
            }
        }
        Logger.debug(CLASS_NAME, "getFocusedImageIndex", "index : -1");
        return -1;
    }

    static public float getDistanceBetweenTwoPoints(float cx1, float cy1, float cx2, float cy2) {
        float ds = (float) Math.sqrt(Math.pow(cx2 - cx1, 2) + Math.pow(cy2 - cy1, 2));
        return ds;
    }
    static public void setOrientation(int orientation) {
        mOrientation = orientation;
    }
    static public int getOrientation() {
        return mOrientation;
    }

}
