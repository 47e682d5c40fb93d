package com.samsung.sphoto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.keystore.AndroidKeyStoreStandIn;
import com.android.providers.media.MediaStoreProvider;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.folderlist.FolderListAdapter;
import com.samsung.sphoto.module.guide.GuideController;
import com.samsung.sphoto.module.guide.GuideView;
import com.samsung.sphoto.module.promotion.Promotion;
import com.samsung.sphoto.module.thumb.ThumbView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Starts the app as AppStart does, on pictures made in the emulated storage; runs its clock; finds views; presses keys. */
final class Launch {
    /** A picture of one colour in a folder of the emulated storage, e.g. "DCIM/Camera". */
    static File picture(String folder, String name, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static MediaStoreProvider sStore;

    /** This phone's MediaStore stand-in, installed on first use. */
    static MediaStoreProvider store() {
        if (sStore == null || sStore.getContext().getApplicationContext() != RuntimeEnvironment.getApplication()) {
            sStore = MediaStoreProvider.install();
        }
        return sStore;
    }

    static MainActivity start(Intent intent) {
        store();
        // A new process: no guide or promotion of an earlier start is showing or due.
        GuideController.destroy();
        ReflectionHelpers.setStaticField(GuideController.class, "mGuideView", new GuideView());
        ReflectionHelpers.setStaticField(GuideController.class, "isShowing", false);
        ReflectionHelpers.setStaticField(Promotion.class, "mInstance", null);
        AndroidKeyStoreStandIn.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(1000);
        return activity;
    }

    /** Starts from the launcher, closes the guide of a first start with Back and opens the camera folder. */
    static MainActivity camera() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        if (activity.getSupportFragmentManager().findFragmentByTag("GuideView") != null) {
            key(activity, KeyEvent.KEYCODE_BACK);
        }
        openCamera(activity);
        return activity;
    }

    static void openCamera(MainActivity activity) {
        GridView folders = (GridView) activity.findViewById(R.id.gv_folder_list);
        int position = ((FolderListAdapter) folders.getAdapter()).getPosition(PhotoManager.getInstance().getCameraAlbum());
        folders.performItemClick(null, position, position);
        idle(1000);
    }

    static void idle(int millis) {
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LockSupport.parkNanos(10_000_000L); // real time for the app's threads: SystemClock.sleep only moves Robolectric's clock
        }
    }

    /** Runs the clock until the condition holds (the app's threads run meanwhile), at most 10 s. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Where the grid's thumbnail at index shows, in the grid's own coordinates (the grid must have been drawn). */
    static RectF thumb(ThumbView grid, int index) {
        RectF rect = new RectF(grid.getAdapter().getThumb(index).getRect(grid.getCurrentColumn()));
        rect.offset(0, -grid.getRelativeTop());
        return rect;
    }

    /** A touch on the grid's thumbnail at index, held for millis. */
    static void press(ThumbView grid, int index, int millis) {
        RectF rect = thumb(grid, index);
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        idle(millis);
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
    }

    static void key(MainActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(1000);
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
