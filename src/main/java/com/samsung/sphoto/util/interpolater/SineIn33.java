/*
 * Eases animation progress by handing each input to SineBase together with a fixed two-row table
 * whose rows chain from 0 through 0.320 to 1.
 */
package com.samsung.sphoto.util.interpolater;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Custom Interpolator
 */
public class SineIn33 extends BaseInterpolator {

    private final static float segments[][] = {
            {0.000f, 0.001f, 0.320f},
            {0.320f, 0.590f, 1f}
    };
    /**
     * Constructor
     */
    public SineIn33() {
    }

    /**
     * Constructor
     */
    public SineIn33(Context context, AttributeSet attrs) {
    }

    public float getInterpolation(float input) {
        return SineBase.getInterpolation(input, segments);
    }
}
