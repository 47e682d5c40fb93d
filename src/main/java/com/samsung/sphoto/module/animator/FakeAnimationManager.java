package com.samsung.sphoto.module.animator;

import android.app.Activity;

import com.samsung.sphoto.R;

import java.util.HashMap;
import java.util.Map;

public class FakeAnimationManager {
    private static Map<Activity, FakeView> mMap = new HashMap<Activity, FakeView>();

    /**
     * Looks up the activity's fr_fake_view once and returns that same instance on later calls for
     * the activity.
     */
    public static FakeView getFakeView(Activity activity) {
        FakeView view = mMap.get(activity);
        if (view == null) {
            view = (FakeView) activity.findViewById(R.id.fr_fake_view);
            mMap.put(activity, view);
        }
        return view;
    }
}
