/*
 * Starts ThumbnailService when a package broadcast names this app's own package. Broadcasts naming
 * any other package are only logged.
 */
package com.samsung.sphoto.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.sphoto.util.Logger;

public class PackageReceiver extends BroadcastReceiver {
    private final static  String CLASS_NAME = "PackageReceiver";
    private final static  String PACKAGE_NAME = "com.samsung.sphoto";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            // The package name is read as the scheme-specific part of the intent's data URI, which
            // is the text after "package:".
            String packageName = intent.getData().getSchemeSpecificPart();

            Logger.debug(CLASS_NAME, "onReceive", "action : " + action + ", packageName : " + packageName);

            if (packageName.equals(PACKAGE_NAME)) {
                    context.startService(new Intent(context, ThumbnailService.class));
            }
        }
    }
}
