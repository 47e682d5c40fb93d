package com.samsung.sphoto.analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.samsung.sphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** An analytics event reaches the tracker with its category, action and label. */
@RunWith(RobolectricTestRunner.class)
public class GCAnalyticsManagerTest {

    @Test
    public void eventReachesTrackerWithCategoryActionAndLabel() {
        Context context = RuntimeEnvironment.getApplication();
        GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_app_launch,
                R.string.ga_event_action_app_launch_by_icon, "from test", "GCAnalyticsManagerTest", "test");

        List<Map<String, String>> hits = GCAnalyticsManager.getInstance().getTracker().getHits();
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("event", hit.get("type"));
        assertEquals(context.getString(R.string.ga_event_category_app_launch), hit.get("category"));
        assertEquals(context.getString(R.string.ga_event_action_app_launch_by_icon), hit.get("action"));
        assertEquals("from test", hit.get("label"));
    }
}
