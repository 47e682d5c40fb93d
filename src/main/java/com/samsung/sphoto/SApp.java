/*
 * Runs app-wide setup when the process starts and keeps static state that the rest of the app
 * reads. onCreate builds the dagger graph on Marshmallow and later, stores the instance that
 * getContext returns, clears an old cache folder, and starts crash reporting if the preference
 * allows. It then sends analytics hits and registers lifecycle callbacks that track whether
 * MainActivity is in the foreground. getContext returns null until onCreate has set the instance,
 * and isPickerMode needs setActivity to have been called first.
 */
package com.samsung.sphoto;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.samsung.sphoto.analytics.GCAnalyticsManager;
import com.samsung.sphoto.decoder.ImageFetcher;
import com.samsung.sphoto.decoder.Utils.DecoderUtil;
import com.samsung.sphoto.model.AppPreference;
import com.samsung.sphoto.module.fingerprint.FingerprintModule;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.Utils;

import dagger.ObjectGraph;

import io.fabric.sdk.android.Fabric;

public class SApp extends MultiDexApplication {

    private static final String CLASS_NAME = "SApp";

    private static SApp mInstance;
    /**
     * Set from outside through setActivity; isPickerMode dereferences it, so it throws if no
     * activity has been set.
     */
    private static Activity mActivity;
    private static boolean mActivityFocused;
    /**
     * Only MainActivity events change this: it becomes true on resume and false on pause, stop or
     * destroy, so it is true only while MainActivity is in the foreground.
     */
    private static boolean mIsAppRunning = false;
    private ObjectGraph mObjectGraph;

    private static final String URQA_API_KEY_DEVEPLOP = "YOUR_URQA_API_KEY_DEVELOP";

    private static final String URQA_API_KEY_RELEASE = "YOUR_URQA_API_KEY_RELEASE";

    public static Context getContext() {
        return mInstance;
    }

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    public static Activity getActivity() {
        return mActivity;
    }

    /**
     * True when the current activity's intent action equals GET_CONTENT, PICK or MULTIPLE_PICK,
     * ignoring case. A null action returns false before any comparison is made.
     */
    public static boolean isPickerMode() {
        return (getActivity().getIntent().getAction() != null
                && (getActivity().getIntent().getAction().equalsIgnoreCase("android.intent.action.GET_CONTENT") ||
                getActivity().getIntent().getAction().equalsIgnoreCase("android.intent.action.PICK") ||
                getActivity().getIntent().getAction().equalsIgnoreCase("android.intent.action.MULTIPLE_PICK")));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The graph is built only on Marshmallow and later; initObjectGraph and inject repeat the
        // check, so on older versions inject does nothing.
        if (Utils.hasMarshMallow()) {
            initObjectGraph(new FingerprintModule(this));
        }

        // Must be set before the analytics calls below, because the GCAnalyticsManager constructor
        // and the getResources call both read getContext, which would otherwise be null.
        mInstance = this;
        // remove the cache folder left by the 1.0 version
        ImageFetcher.getInstance(getApplicationContext()).clearPreviousCacheFolder(DecoderUtil.SPHOTO_CACHE_DIRECTORY_1_0);

        // The second argument is the default, so crash reporting is on unless the user has stored
        // false for this setting.
        if (AppPreference.getInstance().get("setting_send_crash_option", true)) {
            Fabric fabric = new Fabric.Builder(this)
                    .kits(new Crashlytics())
                    .debuggable(true)
                    .build();

            Fabric.with(fabric);
        }

        Resources res = getContext().getResources();
        if (res != null) {
            // Records a screen view with a screen name for no activity, since no activity exists
            // yet at application start.
            GCAnalyticsManager.AppTrack.sendScreenName(res.getString(R.string.ga_screen_no_activity), "onCreate");
        }

        GCAnalyticsManager.getInstance().sendAndroidId(getApplicationContext());

        // Only MainActivity pause, stop, destroy and resume change the running flag; events from
        // other activities, and create or start events, are only logged.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Logger.debug(CLASS_NAME, CLASS_NAME,
                        "onActivityCreated, activity : " + activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity instanceof MainActivity) {
                    // activity destroyed
                    Logger.debug(CLASS_NAME, CLASS_NAME,
                            "onActivityDestroyed, activity : " + activity);
                    mIsAppRunning = false;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity instanceof MainActivity) {
                    // activity paused
                    Logger.debug(CLASS_NAME, CLASS_NAME,
                            "onActivityPaused, activity : " + activity);
                    mIsAppRunning = false;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity instanceof MainActivity) {
                    Logger.debug(CLASS_NAME, CLASS_NAME,
                            "onActivityResumed, activity : " + activity);
                    mIsAppRunning = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }


            @Override
            public void onActivityStarted(Activity activity) {
                Logger.debug(CLASS_NAME, CLASS_NAME,
                        "onActivityStarted, activity : " + activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (activity instanceof MainActivity) {
                    // activity stopped
                    Logger.debug(CLASS_NAME, CLASS_NAME,
                            "onActivityStopped, activity : " + activity);
                    mIsAppRunning = false;
                }
            }
        });
    }

    /**
     * A null module sets the graph to null, so inject then logs instead of injecting; below
     * Marshmallow the graph is left unchanged.
     */
    public void initObjectGraph(Object module) {
        if (Utils.hasMarshMallow()) {
            mObjectGraph = module != null ? ObjectGraph.create(module) : null;
        }
    }

    /**
     * Fills the object's injectable fields from the graph; does nothing below Marshmallow, and
     * only logs when initObjectGraph has not yet produced a graph.
     */
    public void inject(Object object) {
        if (Utils.hasMarshMallow()) {
            if (mObjectGraph == null) {
                Logger.debug(CLASS_NAME, "inject", "Object graph is not initialized.");
            } else {
                mObjectGraph.inject(object);
            }
        }
    }

    public static boolean isAppRunning() {
        Logger.debug(CLASS_NAME, "isAppRunning", "mIsAppRunning : " + mIsAppRunning);
        return mIsAppRunning;
    }
}
