/*
 * A placeholder photo whose only data are two padding sizes stored as ratios against the screen
 * width. CardViewData uses them as the heights of spacer cards beside a leading or trailing video.
 */
package com.samsung.sphoto.module.card;

import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.Utils;

public class PaddingPhoto extends Photo {
    /**
     * Captured once when the class loads.
     */
    private static final int SCREEN_WIDTH = Utils.getScreenSize().x;
    private float mVerticalRatio, mHorizontalRatio;

    public void setPaddingSizes(int verticalPadding, int horizontalPadding) {
        if(verticalPadding != 0)
            mVerticalRatio = (float)verticalPadding / (float)SCREEN_WIDTH;
        else
            mVerticalRatio = 0;
        // The horizontal ratio is stored inverted, as width over padding, so readers take its
        // reciprocal to get padding over width. A padding of 0 stores 0 in either field.
        if(horizontalPadding != 0)
            mHorizontalRatio = (float)SCREEN_WIDTH / (float)horizontalPadding;
        else
            mHorizontalRatio = 0;
        Logger.debug("PaddingPhoto", "setPaddingSizes", "vP : " + verticalPadding + ", vR : " + mVerticalRatio + ", hP : " + horizontalPadding + ", hR : " + mHorizontalRatio);
    }

    @Override
    public float getRatio() {
        // Picks the field by the shared orientation.
        if(CardViewUtils.getOrientation() % 180 == 0) {
            Logger.debug("PaddingPhoto", "getRatio", "vR : " + mVerticalRatio);
            return mVerticalRatio;
        } else {
            Logger.debug("PaddingPhoto", "getRatio", "hR : " + mHorizontalRatio);
            return mHorizontalRatio;
        }
    }
    public float getVerticalRatio() {
        return mVerticalRatio;
    }
    public float getHorizontalRatio() {
        return mHorizontalRatio;
    }

}
