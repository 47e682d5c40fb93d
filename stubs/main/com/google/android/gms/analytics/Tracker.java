// Stands in for Google Analytics' Tracker (com.google.android.gms.analytics.Tracker): keeps the hits
// sent to it in memory, each with the tracker's configuration and current screen name.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String mConfig;
    private final Logger mLogger;
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private String mScreenName;

    Tracker(String config, Logger logger) {
        mConfig = config;
        mLogger = logger;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("tracker", mConfig);
        if (mScreenName != null) hit.put("screen", mScreenName);
        mHits.add(hit);
        if (mLogger != null) mLogger.verbose("hit kept: " + hit);
    }

    /** Uncaught exceptions are kept as exception hits, then handed on to the handler before. */
    public void enableExceptionReporting(boolean enable) {
        final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        if (!enable) return;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Map<String, String> hit = new HashMap<String, String>();
                hit.put("type", "exception");
                hit.put("description", String.valueOf(e));
                send(hit);
                if (before != null) before.uncaughtException(t, e);
            }
        });
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
