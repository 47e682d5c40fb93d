// Stands in for the Crashlytics kit (com.crashlytics.android.Crashlytics) handed to Fabric; its work
// is done by CrashlyticsCore.
package com.crashlytics.android;

public class Crashlytics {
}
