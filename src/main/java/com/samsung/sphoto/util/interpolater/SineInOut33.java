/*
 * Eases animation progress by handing each input to SineBase together with a fixed two-row table
 * whose rows chain from 0 through 0.495 to 1.
 */
package com.samsung.sphoto.util.interpolater;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Custom Interpolator.
 */
public class SineInOut33 extends BaseInterpolator {

    private final static float segments[][] = {
            {0f, 0.050f, 0.495f},
            {0.495f, 0.940f, 1f}
    };
    /**
     * Constructor
     */
    public SineInOut33() {
    }

    /**
     * Constructor
     */
    public SineInOut33(Context context, AttributeSet attrs) {
    }

    public float getInterpolation(float input) {
        return SineBase.getInterpolation(input, segments);
    }
}
