/*
 * Checks the hits recorded by the tracker of the GCAnalyticsManager singleton. The first test
 * sends one event built from string resource ids and reads the last hit's type, category, action
 * and label. saveWithCrop queues a crop effect, sends the edit "effect OK" event and returns only
 * the hits added during that call. Two calls in a row show that the second save sends only its own
 * crop.
 */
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

/** An analytics event reaches the tracker with its category, action and label; a save replays only its own edits. */
@RunWith(RobolectricTestRunner.class)
public class GCAnalyticsManagerTest {

    @Test
    public void eventReachesTrackerWithCategoryActionAndLabel() {
        Context context = RuntimeEnvironment.getApplication();
        GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_app_launch,
                R.string.ga_event_action_app_launch_by_icon, "from test", "GCAnalyticsManagerTest", "test");

        List<Map<String, String>> hits = GCAnalyticsManager.getInstance().getTracker().getHits();
        // The last hit is the one just sent, since the shared tracker may hold hits recorded
        // earlier.
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("event", hit.get("type"));
        assertEquals(context.getString(R.string.ga_event_category_app_launch), hit.get("category"));
        assertEquals(context.getString(R.string.ga_event_action_app_launch_by_icon), hit.get("action"));
        assertEquals("from test", hit.get("label"));
    }

    /** The editor queues each crop and replays the queue on "Effect OK" at a save. */
    private static List<Map<String, String>> saveWithCrop(int label) {
        // The count before the save lets the sublist below hold only this save's hits.
        int before = GCAnalyticsManager.getInstance().getTracker().getHits().size();
        GCAnalyticsManager.AppTrack.GCAnalyticsTemporaryDatas.addEditViewEffect(R.string.ga_event_action_edit_crop, label);
        GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_edit, R.string.ga_event_action_edit_effect_ok,
                null, "GCAnalyticsManagerTest", "test");
        List<Map<String, String>> hits = GCAnalyticsManager.getInstance().getTracker().getHits();
        return hits.subList(before, hits.size());
    }

    @Test
    public void aSecondSave_doesNotRepeatTheFirstSavesCrop() {
        Context context = RuntimeEnvironment.getApplication();
        saveWithCrop(R.string.ga_event_label_crop_3_2);
        List<Map<String, String>> hits = saveWithCrop(R.string.ga_event_label_crop_1_1);
        // Two hits: "effect OK" first, then the single queued crop with the 1:1 label. A third hit
        // would mean the first save's 3:2 crop was replayed.
        assertEquals(2, hits.size());
        assertEquals(context.getString(R.string.ga_event_action_edit_effect_ok), hits.get(0).get("action"));
        assertEquals(context.getString(R.string.ga_event_label_crop_1_1), hits.get(1).get("label"));
    }
}
