/*
 * Tracks device orientation from the motion sensor, snaps it to 0, 90, 180 or 270 with hysteresis
 * and reports stable values to listeners. An OrientationEventListener writes each snapped change
 * into mOrientation and restarts a 600 ms message on this Handler. When the message fires, the
 * value is copied into mOrientationCopy and callChangeListener notifies the registered listeners.
 * A display that starts at surface rotation 90 or 270 marks the device as a tablet, and its
 * readings are offset by that starting rotation. Subclasses share the listener list and both
 * orientation fields.
 */
package com.samsung.sphoto.sensor;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.samsung.sphoto.SApp;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.Utils;

import java.util.ArrayList;

/**
 * The no-argument Handler binds to the Looper of the thread that constructs the instance, so
 * messages and listener callbacks run on that thread.
 */
public class Orientation extends Handler {
    private static final String CLASS_NAME = "Orientation";

    private static final int MESSAGE_CHANGE = 1;

    private static Orientation mInstance = null;

    // Delay in ms before a new orientation is reported to listeners
    private static final int ORIENTAION_CHANGED_TIME_OUT = 600;
    private OrientationObserver mOrientationObserver = null;

    private boolean mIsEnable = false;
    protected final ArrayList<ChangeListener> mChangeListenerList = new ArrayList<ChangeListener>();
    protected int mOrientation = 0;
    protected int mOrientationCopy = 0;
    private int mSurfaceRotation = 0;
    private boolean mIsTablet = false;

    public interface ChangeListener {
        public void onChange(int degree);
    }

    /**
     * Maps Surface constants to degrees in the opposite sense: ROTATION_90 becomes 270,
     * ROTATION_270 becomes 90, and unknown values become 0.
     */
    public static int convertSurfaceOrientationToActivity(int rotation) {
        switch (rotation) {
        case Surface.ROTATION_90:
            rotation = 270;
            break;
        case Surface.ROTATION_180:
            rotation = 180;
            break;
        case Surface.ROTATION_270:
            rotation = 90;
            break;
        case Surface.ROTATION_0:
            rotation = 0;
            break;
        default:
            rotation = 0;
            break;
        }

        return rotation;
    }

    Orientation() {
        // Tablet status and surface rotation are read once here and never refreshed.
        mIsTablet = (Utils.getScreenDisplay(SApp.getContext())
                .getRotation() == Surface.ROTATION_90
                || Utils.getScreenDisplay(SApp.getContext())
                .getRotation() == Surface.ROTATION_270);

        mSurfaceRotation = convertSurfaceOrientationToActivity(
                Utils.getScreenDisplay(SApp.getContext())
                .getRotation());

        mOrientationObserver = new OrientationObserver(SApp.getContext(),
                SensorManager.SENSOR_DELAY_NORMAL);

        // The sensor is enabled only when it can detect orientation; otherwise isEnabled stays
        // false.
        if (mOrientationObserver.canDetectOrientation()) {
            mOrientationObserver.enable();
            mIsEnable = true;
        }
    }

    public static synchronized Orientation getInstance() {
        if (mInstance == null) {
            mInstance = new Orientation();
        }
        return mInstance;
    }


    public void registerChangeListener(ChangeListener listener) {
        synchronized (mChangeListenerList) {
            // Removing first means each equal listener appears at most once.
            mChangeListenerList.remove(listener);
            Logger.debug(CLASS_NAME, "registerChangeListener",
                    "listener : " + listener + ", size : " + mChangeListenerList.size());
            mChangeListenerList.add(listener);
            Logger.debug(CLASS_NAME, "registerChangeListener",
                    "size : " + mChangeListenerList.size());
        }
    }

    public void deregisterChangeListener(ChangeListener listener) {
        synchronized (mChangeListenerList) {
            Logger.debug(CLASS_NAME, "deregisterChangeListener",
                    "listener : " + listener + ", size : " + mChangeListenerList.size());
            Logger.debug(CLASS_NAME, "deregisterChangeListener",
                    "deleted : " + mChangeListenerList.remove(listener));
            Logger.debug(CLASS_NAME, "deregisterChangeListener",
                    "size : " + mChangeListenerList.size());
        }
    }

    public boolean isEnabled() {
        return mIsEnable;
    }

    public void disable() {
        // Disabling stops sensor callbacks, but a change message already pending still fires and
        // can notify listeners.
        mOrientationObserver.disable();
        mIsEnable = false;
    }

    public void enable() {
        if (mOrientationObserver.canDetectOrientation()) {
            mOrientationObserver.enable();
            mIsEnable = true;
        }
    }

    public boolean isTablet() {
        return mIsTablet;
    }

    public int getOrientation() {
        // This returns the debounced value, not the raw value still waiting out the timeout.
        return mOrientationCopy;
    }

    private class OrientationObserver extends OrientationEventListener {
        public OrientationObserver(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Unknown readings, such as a device lying flat, are skipped and the previous
            // orientation is kept.
            if (orientation != ORIENTATION_UNKNOWN) {
                int checkedOrientation = 0;
                // Thresholds depend on the current orientation to add hysteresis
                int checkBound = (isTablet()
                        ? (mOrientation - mSurfaceRotation + 360) % 360
                        : mOrientation) / 90;
                // Thresholds are checked from highest to lowest, and a reading below the lowest
                // stays 0. With row 0 (current 0), a reading of 310 gives 0, 280 gives 90 and 40
                // gives 0. With row 1 (current 90), 310 gives 90, so a reading must pass 330 to
                // return to 0.
                if (orientation > ORIENTATION_RANGE[checkBound][3]) {
                    checkedOrientation = 0;
                } else if (orientation > ORIENTATION_RANGE[checkBound][2]) {
                    checkedOrientation = 90;
                } else if (orientation > ORIENTATION_RANGE[checkBound][1]) {
                    checkedOrientation = 180;
                } else if (orientation > ORIENTATION_RANGE[checkBound][0]) {
                    checkedOrientation = 270;
                }

                if (isTablet()) {
                    // Compensate the UI orientation switching
                    checkedOrientation = (mSurfaceRotation + checkedOrientation) % 360;
                }

                // Only a new value restarts the timer, so the reading must stay the same for 600
                // ms before it is reported.
                if (mOrientation != checkedOrientation) {
                    removeMessages(MESSAGE_CHANGE);
                    mOrientation = checkedOrientation;
                    sendEmptyMessageDelayed(MESSAGE_CHANGE,
                            ORIENTAION_CHANGED_TIME_OUT);
                }

            }
        }
    }

    public void callChangeListener() {
        synchronized (mChangeListenerList) {
            for (ChangeListener listener : mChangeListenerList) {
                if (listener != null) {
                    listener.onChange(mOrientationCopy);
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MESSAGE_CHANGE:
            // If the reading flips away and back within the timeout, the values match and no
            // report is made.
            if (mOrientationCopy != mOrientation) {
                mOrientationCopy = mOrientation;
                callChangeListener();
            }
            break;
        }
    }

    /**
     * Rows are indexed by the current orientation divided by 90; columns hold the exclusive lower
     * bounds for 270, 180, 90 and 0, so the band edges move with the current orientation.
     */
    private static final int[][] ORIENTATION_RANGE = {
     { 60, 135, 225, 300 },
     { 45, 135, 210, 330 },
     { 45, 120, 240, 315 },
     { 30, 150, 225, 315 }
    };
}
