/*
 * Singleton orientation source that reports only while the system auto-rotate setting is on. The
 * constructor reads the accelerometer_rotation setting and registers a content observer that
 * rereads it. Each setting change is debounced by 200 ms on the handler and then sent to the
 * configure change listeners, with the on or off flag, and to the orientation listeners, with the
 * held orientation. Sensor changes arrive through the overridden callChangeListener, which
 * forwards only new values while rotation is on. While rotation is off, getOrientation returns 0.
 */
package com.samsung.sphoto.sensor;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;

import com.samsung.sphoto.SApp;
import com.samsung.sphoto.util.Logger;

import java.util.ArrayList;

public class ActivityOrientation extends Orientation {
    private static final String CLASS_NAME = "ActivityOrientation";

    private static final int MESSAGE_CHANGE_SETTING = 10;

    private static ActivityOrientation mInstance = null;

    public interface ConfigureChangeListener {
        public void onChange(boolean flag);
    }

    private ArrayList<ConfigureChangeListener> mConfigureChangeListeners = new ArrayList<ConfigureChangeListener>();

    /**
     * mIsConfigured mirrors the auto-rotate setting; mPreOrientation is the last orientation
     * reported here, held at 0 while rotation is off.
     */
    private boolean mIsConfigured = false;
    private int mPreOrientation = 0;

    public static ActivityOrientation getInstance() {
        if (mInstance == null) {
            mInstance = new ActivityOrientation();
        }
        return mInstance;
    }

    private ActivityOrientation() {
        super();
        // Reading the setting before any change arrives makes isConfigured and getOrientation
        // correct from construction on.
        checkRotationSystemSetting();

        ContentResolver cr = SApp.getContext().getContentResolver();
        Uri rotationUri = android.provider.Settings.System
                .getUriFor("accelerometer_rotation");

        ContentObserver configureChangeObserver = new ContentObserver(null) {
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                checkRotationSystemSetting();
                // Removing the pending message and sending a fresh one 200 ms later merges a burst
                // of setting notifications into one report.
                removeMessages(MESSAGE_CHANGE_SETTING);
                sendEmptyMessageDelayed(MESSAGE_CHANGE_SETTING, 200);
            }
        };

        cr.registerContentObserver(rotationUri, false, configureChangeObserver);
    }

    public void registerConfigureChangeListener(ConfigureChangeListener listener) {
        if (mConfigureChangeListeners == null) {
            mConfigureChangeListeners = new ArrayList<ActivityOrientation.ConfigureChangeListener>();
        }
        synchronized (mConfigureChangeListeners) {
            // Removing before adding keeps at most one equal entry per listener, so registering
            // twice is harmless.
            mConfigureChangeListeners.remove(listener);
            mConfigureChangeListeners.add(listener);
        }
    }

    public void deregisterConfigureChangeListener(ConfigureChangeListener listener) {
        synchronized (mConfigureChangeListeners) {
            Logger.debug(CLASS_NAME, "deregisterConfigureChangeListener",
                    "listener : " + listener + ", size : " + mConfigureChangeListeners.size());
            Logger.debug(CLASS_NAME, "deregisterConfigureChangeListener",
                    "deleted : " + mConfigureChangeListeners.remove(listener));
            Logger.debug(CLASS_NAME, "deregisterConfigureChangeListener",
                    "size : " + mConfigureChangeListeners.size());
        }
    }

    public boolean isConfigured() {
        return mIsConfigured;
    }

    private void checkRotationSystemSetting() {
        // A missing setting falls back to 0 and counts as rotation off.
        mIsConfigured = Settings.System.getInt(SApp.getContext()
                .getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
                0) != 0;

        // When rotation turns on, the current debounced sensor orientation is taken at once, so
        // the delayed setting message reports it; turning off resets it to 0.
        mPreOrientation = mIsConfigured ? mOrientationCopy : 0;
    }

    @Override
    public int getOrientation() {
        return mIsConfigured ? mPreOrientation : 0;
    }

    @Override
    public void callChangeListener() {
        // On devices not flagged as tablets, an upside-down 180 reading is dropped and the
        // previous orientation stays.
        if (mOrientationCopy == 180 && !isTablet()) {
            return;
        }
        if (!mIsConfigured) {
            return;
        }

        // Comparing against the last reported value stops duplicate reports when the sensor
        // returns to an orientation already sent.
        if (mPreOrientation != mOrientationCopy) {
            mPreOrientation = mOrientationCopy;

            if (mIsConfigured) {
                synchronized (mChangeListenerList) {
                    for (ChangeListener listener : mChangeListenerList) {
                        if (listener != null
                                && listener instanceof OrientationChangeListener) {
                            listener.onChange(mPreOrientation);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // The base class still handles its own debounced sensor message, which calls the
        // overridden callChangeListener; this class's message code 10 is distinct from the base
        // code 1.
        super.handleMessage(msg);

        switch (msg.what) {
        case MESSAGE_CHANGE_SETTING:
            // Configure listeners are told first, then orientation listeners receive
            // mPreOrientation, which is 0 after rotation has been turned off.
            synchronized (mConfigureChangeListeners) {
                for (ConfigureChangeListener listener : mConfigureChangeListeners) {
                    if (listener != null) {
                        listener.onChange(mIsConfigured);
                    }
                }
            }

            synchronized (mChangeListenerList) {
                for (ChangeListener listener : mChangeListenerList) {
                    if (listener != null
                            && listener instanceof OrientationChangeListener) {
                        listener.onChange(mPreOrientation);
                    }
                }
            }
            break;

        }
    }

    /**
     * Marker subtype that selects which registered listeners receive orientation updates from
     * ActivityOrientation.
     */
    public interface OrientationChangeListener extends
            Orientation.ChangeListener {
        @Override
        public void onChange(int orientation);
    }
}
