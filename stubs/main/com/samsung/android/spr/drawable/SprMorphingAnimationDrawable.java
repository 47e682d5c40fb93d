// Stands in for the vendor vector renderer's SprMorphingAnimationDrawable
// (com.samsung.android.spr.drawable): start() cross-fades from the first resource's drawable to the
// second over the duration set; stop() puts it back at the first. Every animation type morphs by
// this same cross-fade.
package com.samsung.android.spr.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public class SprMorphingAnimationDrawable extends TransitionDrawable {
    private int mDuration;

    public SprMorphingAnimationDrawable(Resources res, int fromResId, int toResId, int animationType) {
        super(new Drawable[] {res.getDrawable(fromResId, null), res.getDrawable(toResId, null)});
        setCrossFadeEnabled(true);
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void start() {
        startTransition(mDuration);
    }

    public void stop() {
        resetTransition();
    }
}
