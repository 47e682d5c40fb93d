/*
 * Adds a changing-configuration value to the platform Interpolator; anyone can read it, only
 * classes in this package can set it, and it starts at zero.
 */
package com.samsung.sphoto.util.interpolater;

import android.view.animation.Interpolator;

public abstract class BaseInterpolator implements Interpolator {
    private int mChangingConfiguration;

    public int getChangingConfiguration() {
        return mChangingConfiguration;
    }

    void setChangingConfiguration(int changingConfiguration) {
        mChangingConfiguration = changingConfiguration;
    }
}
