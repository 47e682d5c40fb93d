/*
 * Tests MainActivity's start-up jobs under Robolectric. These are the thumbnail service reaching a
 * hidden album's photo, the guide shown on first and later starts depending on held orientation
 * and auto-rotate, a restart that leaves shared listener lists as one start left them, and a
 * multiple pick for another app returning every choice. The ActivityOrientation singleton is
 * cleared before and after each test so each starts as a fresh process. hold sets auto-rotate,
 * adds an accelerometer and feeds it one gravity reading, and listeners reads four singleton
 * listener lists by reflection. Pictures come from Launch.picture and activities from
 * Launch.start.
 */
package com.samsung.sphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.sphoto.decoder.Utils.DecoderUtil;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.guide.GuideController;
import com.samsung.sphoto.module.thumb.ThumbFragmentPager;
import com.samsung.sphoto.module.thumb.ThumbView;
import com.samsung.sphoto.module.thumb.ThumbViewAdapterManager;
import com.samsung.sphoto.sensor.ActivityOrientation;
import com.samsung.sphoto.service.ThumbnailService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The app's start: the thumbnail service, the first start's guide, a start after the app was closed, the picker for other apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {
    /**
     * The Robolectric application, shared by the helpers and tests for settings, sensors and
     * preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The orientation singleton outlives a test; each start is a new process. */
    @Before
    @After
    public void newProcess() {
        // Nulling the field makes the next getInstance build a new instance rather than reuse one
        // from another test's application.
        ReflectionHelpers.setStaticField(ActivityOrientation.class, "mInstance", null);
    }

    @Test
    public void thumbnailService_reachesThePhotosOfTheLastAlbum() throws Exception {
        Launch.picture("DCIM/Camera", "a.jpg", Color.RED);
        File last = Launch.picture("Pictures/Trip", "b.jpg", Color.RED);
        // Started once so the model has its albums before the service is created.
        Launch.start(new Intent(Intent.ACTION_MAIN));
        // create() runs only the service's onCreate.
        Robolectric.buildService(ThumbnailService.class).create();
        // a hidden folder: its photos are in no combined album, so only its own walk reaches them
        PhotoManager.getInstance().setShowAlbum(PhotoManager.getInstance().getAlbum(last.getParent()), false);
        // The thumbnail path is hashed from the photo path and the first low-thumb column. The
        // delete must succeed, so the thumbnail had already been written, and its reappearance
        // shows the service wrote it again.
        File thumb = new File(DecoderUtil.getHashingThumbnailPathName(app, last.getPath(), DecoderUtil.LOWTHUMB_COLUMNS[0]));
        assertTrue(thumb.delete());
        Launch.until(thumb::exists);
    }

    /** The phone held with gravity (x, y) on the accelerometer, auto-rotate set as given. */
    private void hold(int autoRotate, float x, float y) {
        // A value of 1 turns auto-rotate on and 0 turns it off.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, autoRotate);
        // Robolectric's sensor manager starts with no sensors, so an accelerometer is added before
        // the orientation singleton exists.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        // Created after the sensor is added, so it can listen when the reading below is sent.
        ActivityOrientation.getInstance();
        // One reading with gravity along x or y. The tests expect (-9.8, 0) to read as 270 and (0,
        // -9.8) as 180.
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, 0}).build());
        Launch.idle(1000);
    }

    @Test
    public void firstStart_heldAt270WithAutoRotate_showsTheSplashGuide() {
        // Auto-rotate on, gravity -9.8 on x, which the next assertion expects to read as 270
        // degrees.
        hold(1, -9.8f, 0);
        assertEquals(270, ActivityOrientation.getInstance().getOrientation());
        MainActivity activity = Launch.start(new Intent(Intent.ACTION_MAIN));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("GuideView").getView().isShown());
    }

    @Test
    public void heldUpsideDown_whenAutoRotateIsTurnedOn_theNextStartShowsTheFolderMoveGuide() {
        // auto-rotate off, the phone upside down; then the user turns auto-rotate on
        hold(0, 0, -9.8f);
        // Auto-rotate is turned on only after the upside-down reading, and the check below still
        // expects 180.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        Launch.idle(1000);
        assertEquals(180, ActivityOrientation.getInstance().getOrientation());
        // the splash guide was seen on an earlier start
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putInt("function_count_0" + GuideController.GUIDE_AUTO_SYNC_SPLASH, 1).commit();
        MainActivity activity = Launch.start(new Intent(Intent.ACTION_MAIN));
        // Both guide tests find the guide fragment by the tag "GuideView".
        View guide = activity.getSupportFragmentManager().findFragmentByTag("GuideView").getView();
        assertTrue(guide.isShown());
        assertNotNull(guide.findViewById(R.id.v_guide_folder_move_image));
    }

    /** How many listeners the photo model, the orientation sensor and the grid modes hold. */
    private static List<Integer> listeners() {
        // Counts come in a fixed order: PhotoManager's mListeners, the orientation change
        // listeners, the orientation configuration listeners, then the adapter manager's
        // listeners. Each field is read by reflection and cast to Collection for its size.
        List<Integer> counts = new ArrayList<>();
        for (Object[] list : new Object[][] {{PhotoManager.getInstance(), "mListeners"},
                {ActivityOrientation.getInstance(), "mChangeListenerList"},
                {ActivityOrientation.getInstance(), "mConfigureChangeListeners"},
                {ThumbViewAdapterManager.getInstance(), "mOnChangeListeners"}}) {
            counts.add(((Collection<?>) ReflectionHelpers.getField(list[0], (String) list[1])).size());
        }
        return counts;
    }

    @Test
    public void aStartAfterTheAppWasClosed_leavesNothingOfTheClosedScreenListening() throws Exception {
        Launch.picture("DCIM/Camera", "a.jpg", Color.RED);
        MainActivity first = Launch.start(new Intent(Intent.ACTION_MAIN));
        List<Integer> started = listeners();
        // Pause, stop and destroy run in the system's order. If the second start added listeners
        // that the destroyed screen had not removed, the counts would grow.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(first);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(first);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(first);
        Launch.start(new Intent(Intent.ACTION_MAIN));
        // List equality compares all four counts in order.
        assertEquals(started, listeners());
    }

    @Test
    public void multiplePick_intoTheCallersClip_returnsEveryPick() throws Exception {
        Launch.picture("DCIM/Camera", "20160101_120000.jpg", Color.RED);
        Launch.picture("DCIM/Camera", "20160102_120000.jpg", Color.RED);
        // Another app asks for several images, and its clip already holds one URI of its own.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        pick.setClipData(ClipData.newRawUri(null, Uri.parse("content://caller/1")));
        MainActivity activity = Launch.start(pick);
        Launch.openCamera(activity);
        ThumbView grid = Launch.find(activity.getWindow().getDecorView(), ThumbFragmentPager.class).getCurrentThumbView();
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int i = 0; i < 2; i++) {
            // The touch point is the thumbnail rectangle's centre for the current column count,
            // with the grid's relative top subtracted from y.
            RectF rect = grid.getAdapter().getThumb(i).getRect(grid.getCurrentColumn());
            long t = SystemClock.uptimeMillis();
            // Down and up at the same time and place make a tap that toggles that thumbnail's
            // pick.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY() - grid.getRelativeTop(), 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY() - grid.getRelativeTop(), 0));
            Launch.idle(500);
        }
        activity.findViewById(R.id.btn_picker_ok).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        ArrayList<Uri> picked = result.getParcelableArrayListExtra("selectedItems");
        // selectedItems holds only the two picks, while the clip keeps the caller's item and adds
        // both, giving 3.
        assertEquals(2, picked.size());
        assertEquals(3, result.getClipData().getItemCount());
    }
}
