// Stands in for the device-management framework's EnterpriseLicenseManager
// (android.app.enterprise.license): log() records a licensed API call in the device log.
package android.app.enterprise.license;

import android.util.Log;

public class EnterpriseLicenseManager {
    public static void log(String apiName) {
        Log.i("EnterpriseLicenseManager", apiName);
    }
}
