/*
 * Builds once a transparent rounded rectangle with a thin dark outline, sized by the first
 * Resources' density, and gives each caller its own mutated copy, so changing one leaves the
 * others alone.
 */
package com.samsung.sphoto.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * This class provides the rounded-corner frame drawn over a thumbnail.
 */
public class RoundNinePatchDrawable {

    private static Drawable mRoundFrame = null;

    public static Drawable getDrawable(Resources res) {
        if (mRoundFrame == null) {
            float density = res.getDisplayMetrics().density;
            GradientDrawable frame = new GradientDrawable();
            frame.setColor(Color.TRANSPARENT);
            frame.setCornerRadius(4 * density);
            // At least 1 px: density 0.75 gives 1, density 3 gives 3.
            frame.setStroke(Math.max(1, (int) density), Color.argb(0x66, 0, 0, 0));
            mRoundFrame = frame;
        }
        return mRoundFrame.getConstantState().newDrawable(res).mutate();
    }
}
