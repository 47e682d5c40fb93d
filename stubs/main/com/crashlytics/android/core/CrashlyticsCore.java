// Stands in for Crashlytics' core (com.crashlytics.android.core.CrashlyticsCore), the crash-report
// service: log() writes the line to the device log; nothing is sent anywhere.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final CrashlyticsCore sInstance = new CrashlyticsCore();

    public static CrashlyticsCore getInstance() {
        return sInstance;
    }

    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
