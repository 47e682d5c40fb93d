/*
 * Tracks which sources are blocking clicks, using a static bit mask with one power-of-two bit per
 * source, so several locks can be held and released on their own. Callers set or clear bits and
 * query whether any bit, or any bit of a given mask, is set.
 */
package com.samsung.sphoto.module.editor.utils;

public class ImageTouchLock {

    private static final String CLASS_NAME = "ImageTouchLock";

    private static final boolean DEBUG = false;

    public static final int LOCK_ON_INITIALIZE = 1;
    public static final int LOCK_ON_LOAD_IMAGE = 2;
    public static final int LOCK_ON_SAVING = 4;
    public static final int LOCK_ON_ANIMATION = 8;
    public static final int LOCK_ON_TOUCH = 16;
    public static final int LOCK_ON_ROTATE_IMAGE = 32;
    public static final int LOCK_ON_FINGER_PRINT = 64;
    /**
     * All seven flags combined: 1+2+4+8+16+32+64 = 127.
     */
    public static final int LOCK_ALL = LOCK_ON_INITIALIZE | LOCK_ON_LOAD_IMAGE | LOCK_ON_SAVING | LOCK_ON_ANIMATION | LOCK_ON_TOUCH
            | LOCK_ON_ROTATE_IMAGE | LOCK_ON_FINGER_PRINT;
    private static final int LOCK_COUNT = 7;
    public static final int LOCK_NONE = 0;

    public static int mLockClick = 0;

    /**
     * Sets or clears every bit in mode. Example: locking 2 and then 4 gives 6, and unlocking 2
     * then leaves 4.
     */
    public static void setLockClick(boolean bLockClick, int mode) {
        if (bLockClick) {
            mLockClick |= mode;
        } else {
            mLockClick &= ~mode;
        }
    }

    public static boolean getLockClick() {
        // The highest flag is 64, so the mask stays positive and any held lock makes this true.
        return mLockClick > 0;
    }

    public static void reset() {
        mLockClick = 0;
    }

    public static boolean getLockClick(int mode) {
        // True if any bit of mode is held, so passing LOCK_ALL works like getLockClick().
        return (mLockClick & mode) > 0;
    }

}
