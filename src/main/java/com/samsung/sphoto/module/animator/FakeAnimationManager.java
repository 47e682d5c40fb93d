/*
 * Looks up the FakeView under R.id.fr_fake_view once per activity and keeps it in a static map.
 * Each lookup first drops entries for activities that are finishing or destroyed.
 */
package com.samsung.sphoto.module.animator;

import android.app.Activity;

import com.samsung.sphoto.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FakeAnimationManager {
    private static Map<Activity, FakeView> mMap = new HashMap<Activity, FakeView>();

    /**
     * Purges first, then reads the map. On a miss it calls findViewById and stores the result. A
     * stored null is looked up again on the next call, because get returns null for it.
     */
    public static FakeView getFakeView(Activity activity) {
        purgeDeadActivities();
        FakeView view = mMap.get(activity);
        if (view == null) {
            view = (FakeView) activity.findViewById(R.id.fr_fake_view);
            mMap.put(activity, view);
        }
        return view;
    }

    private static void purgeDeadActivities() {
        Iterator<Activity> it = mMap.keySet().iterator();
        while (it.hasNext()) {
            Activity a = it.next();
            if (a.isFinishing() || a.isDestroyed()) {
                it.remove();
            }
        }
    }
}
