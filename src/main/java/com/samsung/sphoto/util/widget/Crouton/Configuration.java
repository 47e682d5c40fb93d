/*
 * Holds how long Crouton leaves a view attached and which animation takes it away. Instances are
 * immutable and made only through Builder; DEFAULT is a Builder left at its defaults of 3000 ms
 * and the platform fade-out.
 */
package com.samsung.sphoto.util.widget.Crouton;

/**
 * How long a {@link Crouton} stays and how it leaves.
 */
public class Configuration {

    /** The crouton stays until it is hidden or cancelled. */
    public static final int DURATION_INFINITE = -1;
    /**
     * Crouton passes any duration other than DURATION_INFINITE to postDelayed, counted from the
     * moment the view is attached.
     */
    public static final int DURATION_DEFAULT = 3000;

    static final Configuration DEFAULT = new Builder().build();

    final int durationInMilliseconds;
    final int outAnimationResId;

    private Configuration(Builder builder) {
        durationInMilliseconds = builder.durationInMilliseconds;
        outAnimationResId = builder.outAnimationResId;
    }

    public static class Builder {
        private int durationInMilliseconds = DURATION_DEFAULT;
        /**
         * Crouton.hide treats 0 here as no animation and removes the view at once.
         */
        private int outAnimationResId = android.R.anim.fade_out;

        public Builder setDuration(int duration) {
            durationInMilliseconds = duration;
            return this;
        }

        public Builder setOutAnimation(int animationResId) {
            outAnimationResId = animationResId;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
