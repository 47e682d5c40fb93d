// Stands in for Fabric (io.fabric.sdk.android.Fabric), which starts the crash-report kits: with()
// keeps the one instance built, and isInitialized() tells whether that has happened. The kits and
// the debug flag change nothing here, since the stand-in reports nowhere.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static Fabric sInstance;

    public static synchronized Fabric with(Fabric fabric) {
        if (sInstance == null) sInstance = fabric;
        return sInstance;
    }

    public static synchronized boolean isInitialized() {
        return sInstance != null;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder kits(Crashlytics... kits) {
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
