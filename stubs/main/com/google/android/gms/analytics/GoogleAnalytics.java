// Stands in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics), the analytics
// service. Its trackers keep their hits in memory; nothing leaves the machine.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final Context mContext;
    private int mDispatchPeriod;
    private Logger mLogger;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleAnalytics(context);
        return sInstance;
    }

    /** Seconds between dispatches of the kept hits; the stand-in dispatches nowhere. */
    public void setLocalDispatchPeriod(int seconds) {
        mDispatchPeriod = seconds;
    }

    public void setLogger(Logger logger) {
        mLogger = logger;
    }

    /** configResId names the tracker's configuration resource (an xml resource). */
    public Tracker newTracker(int configResId) {
        return new Tracker(mContext.getResources().getResourceEntryName(configResId), mLogger);
    }
}
