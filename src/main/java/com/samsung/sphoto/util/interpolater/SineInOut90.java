/*
 * Eases animation progress by handing each input to SineBase with a fixed five-row table whose
 * rows chain 0, 0.247, 0.700, 0.905, 0.978, 1; the XML constructor ignores its arguments.
 */
package com.samsung.sphoto.util.interpolater;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Custom Interpolator
 */
public class SineInOut90 extends BaseInterpolator {

    private final static float segments[][] = {
            {0.000f, 0.000f, 0.247f},
            {0.247f, 0.480f, 0.700f},
            {0.700f, 0.835f, 0.905f},
            {0.905f, 0.955f, 0.978f},
            {0.978f, 0.9999f, 1f}
    };

    /**
     * Constructor
     */
    public SineInOut90() {
    }

    /**
     * Constructor
     */
    public SineInOut90(Context context, AttributeSet attrs) {
    }

    public float getInterpolation(float input) {
        return SineBase.getInterpolation(input, segments);
    }
}
