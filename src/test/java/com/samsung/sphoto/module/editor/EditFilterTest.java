/*
 * Opens one generated camera photo in the running app's editor, applies the Sepia filter, and then
 * checks both the result on screen and saving it. The @Before method writes a solid-colour JPEG,
 * starts MainActivity, waits for the photo, opens the editor and taps Sepia, so both tests begin
 * from the filtered picture. Decoding, filtering and saving finish off the main thread, so each
 * wait goes through run, which pumps the main looper until a condition holds. find locates shown
 * views by type and label, and the fields carry the editor view and the unfiltered bitmap into the
 * tests.
 */
package com.samsung.sphoto.module.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.keystore.AndroidKeyStoreStandIn;
import com.android.providers.media.MediaStoreProvider;
import com.samsung.sphoto.MainActivity;
import com.samsung.sphoto.R;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.editor.imageview.EditImageView;
import com.samsung.sphoto.module.editor.utils.ImageTouchLock;
import com.samsung.sphoto.photo.OnPhotoEventListener.PhotoAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Filters in the running app's editor, with the GPU and effect renderer stand-ins (an effect copies). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditFilterTest {
    private MainActivity activity;
    private File camera;
    private EditImageView image;
    private Bitmap original;

    @Before
    public void openEditorAndTapSepia() throws Exception {
        // The save test counts the entries in this directory and expects exactly two, so before
        // the save it must hold only photo.jpg.
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 60, 20));
        String photo = new File(camera, "photo.jpg").getPath();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Both are installed before the activity is built, so its startup already sees them.
        MediaStoreProvider.install();
        AndroidKeyStoreStandIn.install();
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Opening the editor is only meaningful once the current album lists this path.
        run(() -> PhotoManager.getInstance().getCurrentAlbum().getPhoto(photo) != null);
        activity.onPhotoEvent(PhotoAction.ACTION_EDITOR, photo, new RectF(0, 0, 90, 90));
        // The lambda also stores the found view in the field. The wait also needs a bitmap
        // drawable and a released touch lock, because taps made while the lock is held are not a
        // valid starting point.
        run(() -> (image = find(activity.getWindow().getDecorView(), EditImageView.class, null)) != null
                && image.getDrawable() instanceof BitmapDrawable && !ImageTouchLock.getLockClick());
        // The unfiltered bitmap is kept so the filter step can be detected by object identity.
        original = ((BitmapDrawable) image.getDrawable()).getBitmap();

        activity.findViewById(R.id.edit_filter_button).performClick();
        run(() -> find(activity.getWindow().getDecorView(), TextView.class, "Sepia") != null && !ImageTouchLock.getLockClick());
        ((View) find(activity.getWindow().getDecorView(), TextView.class, "Sepia").getParent()).performClick();
        // This compares references, not pixels, so any newly set bitmap ends the wait even if its
        // pixels are identical.
        run(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != original && !ImageTouchLock.getLockClick());
    }

    @Test
    public void tappingAFilterShowsTheEffectedPictureAndUnlocksTheButtons() {
        Bitmap effected = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertNotSame(original, effected);
        // With this effect the pixels must match exactly, even though the bitmap object changed.
        assertArrayEquals(pixels(original), pixels(effected));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_edit_okay).getVisibility());
        assertFalse(ImageTouchLock.getLockClick());
    }

    @Test
    public void savingAfterAFilterWritesANewFileAndClosesWithItInTheAlbum() {
        activity.findViewById(R.id.btn_edit_okay).performClick();
        // Two entries means the original plus one saved file, and the editor fragment's removal by
        // its tag means the editor has closed.
        run(() -> camera.list().length == 2 && activity.getSupportFragmentManager()
                .findFragmentByTag(EditViewFragment.getClassName()) == null);
        File saved = camera.listFiles(f -> !f.getName().equals("photo.jpg"))[0];
        // For example, photo1.jpg or photo12.jpg matches, but a bare photo.jpg does not.
        assertTrue(saved.getName().matches("photo\\d+\\.jpg"));
        run(() -> PhotoManager.getInstance().getAlbum(camera.getPath()).getPhoto(saved.getPath()) != null);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride equals the width, so rows are packed in order, and a 160 by 120 bitmap yields
        // 19200 ARGB ints.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** Runs the main looper, 50 ms at a time, while the GL and saver threads work, until done holds (20 s at most). */
    private static void run(BooleanSupplier done) {
        // Each pass advances 50 ms of looper time and then sleeps 10 ms of real time for worker
        // threads, with the 20 s deadline measured on the wall clock. The assert below re-checks
        // done, so a timeout fails with that check.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Matching is depth-first in tree order, and the first hit wins. A non-null text casts the
        // view to TextView, so text only works with TextView types, and isShown requires the view
        // and all its ancestors to be visible.
        if (type.isInstance(view) && view.isShown() && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
