/*
 * Holds one shared broken-image bitmap drawable: the singleton is created on the first getInstance
 * call and the drawable is loaded from resources on the first getDrawable call.
 */
package com.samsung.sphoto.decoder.Wrapper;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import com.samsung.sphoto.decoder.R;

public class BrokenImageDrawable {
    private static final String CLASS_NAME = "BrokenImageDrawable";
    private static BrokenImageDrawable mInstance;
    private static final int DRAWABLE_ID = R.drawable.broken_image;
    private BitmapDrawable mDrawable;

    public static BrokenImageDrawable getInstance() {
        if (mInstance == null) {
            mInstance = new BrokenImageDrawable();
        }
        return mInstance;
    }

    public BitmapDrawable getDrawable(Resources res) {
        if (mDrawable == null) {
            // Loaded only once, with the first Resources passed in; later calls ignore res.
            mDrawable = (BitmapDrawable) res.getDrawable(DRAWABLE_ID);
        }
        // mutate keeps changes such as alpha from reaching other drawables loaded from the same
        // resource, and each caller gets this same object.
        return (BitmapDrawable) mDrawable.mutate();
    }
}
