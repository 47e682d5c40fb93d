package com.samsung.sphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.editor.EditViewFragment;
import com.samsung.sphoto.module.editor.imageview.EditImageView;
import com.samsung.sphoto.module.thumb.ThumbFragmentPager;
import com.samsung.sphoto.module.thumb.ThumbView;
import com.samsung.sphoto.photo.OnPhotoEventListener.CardViewAction;
import com.samsung.sphoto.photo.OnPhotoEventListener.PhotoAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.io.FileOutputStream;

/** The editor in the running app: opened from the grid, crop, save and delete, its touches, and the fingerprint lock (Robolectric's sensor and lock screen). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {
    /**
     * The shadow comes from the application's FingerprintManager, so the reports set on it are the
     * ones the app's sensor calls see.
     */
    private final ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    private MainActivity activity;
    private Photo photo;

    @Before
    public void start() throws Exception {
        // Hardware, one enrolled fingerprint and a secure keyguard are all reported before the app
        // starts, so the app sees them at launch.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        Launch.picture("DCIM/Camera", "20160101_120000.jpg", Color.RED);
        activity = Launch.camera();
        // Only the one seeded picture is in the camera album at this point, so index 0 is that
        // picture.
        photo = PhotoManager.getInstance().getCameraAlbum().getPhotoList().get(0);
    }

    private boolean editorShown() {
        // Only the tag is checked, not isAdded, so this turns false once the fragment has been
        // removed.
        return activity.getSupportFragmentManager().findFragmentByTag(EditViewFragment.getClassName()) != null;
    }

    private EditImageView edit() {
        // The editor opens straight on the photo, with a 100 x 75 rect as its starting rect.
        // Launch.find then returns the first shown EditImageView, or null if none is shown.
        activity.onPhotoEvent(PhotoAction.ACTION_EDITOR, photo.getPathName(), new RectF(0, 0, 100, 75));
        Launch.idle(1000);
        return Launch.find(activity.getWindow().getDecorView(), EditImageView.class);
    }

    private static MotionEvent touch(long down, int action, float... xy) {
        // xy holds x, y pairs, so (x1, y1, x2, y2) gives pointers 0 and 1, and a trailing odd
        // value is dropped by the integer halving.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // The down time is kept from the caller and the event time is now, with precision 1 and
        // zero meta, button, device, edge, source and flag values.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A double tap on the grid's first thumbnail, as a user opens the editor. */
    private EditImageView doubleTapTheGrid() {
        ThumbView grid = Launch.find(activity.getWindow().getDecorView(), ThumbFragmentPager.class).getCurrentThumbView();
        RectF rect = grid.getAdapter().getThumb(0).getRect(grid.getCurrentColumn());
        // The thumbnail rect is in the grid's content coordinates, and subtracting the relative
        // top turns it into view coordinates for the touch.
        float x = rect.centerX(), y = rect.centerY() - grid.getRelativeTop();
        // The grid is drawn into a throwaway bitmap first, because the thumbnail rects are valid
        // only once the grid has been drawn.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            // Two taps start 100 ms apart, and each lifts 20 ms after its own down.
            grid.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, x, y, 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i + 20, MotionEvent.ACTION_UP, x, y, 0));
        }
        Launch.idle(1000);
        return Launch.find(activity.getWindow().getDecorView(), EditImageView.class);
    }

    @Test
    public void gridDoubleTap_showsThePicture_aSquareCropOfA4to3PictureSaves_aDeleteRemovesTheFile() {
        EditImageView image = doubleTapTheGrid();
        // Opened from the grid, the image must rest unscaled at the left edge with a real width.
        assertEquals(1, image.getScaleX(), 0);
        assertEquals(0, image.getX(), 0);
        assertTrue(image.getImageRect().width() > 0);

        activity.findViewById(R.id.edit_crop_button).performClick();
        Launch.idle(1000);
        activity.findViewById(R.id.image_view_crop_ratio_5).performClick();
        Launch.idle(1000);
        activity.findViewById(R.id.btn_edit_okay).performClick();
        Launch.idle(1000);
        // The first okay applies the crop, and the second saves the picture.
        activity.findViewById(R.id.btn_edit_okay).performClick();
        File camera = new File(photo.getPathName()).getParentFile();
        // A save writes a new file beside the original, so the folder holds two files once the
        // editor has closed.
        Launch.until(() -> camera.list().length == 2 && !editorShown());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // Only the bounds of the file other than the original are decoded, and equal width and
        // height prove a square result.
        BitmapFactory.decodeFile(camera.listFiles(f -> !f.getPath().equals(photo.getPathName()))[0].getPath(), size);
        assertEquals(size.outWidth, size.outHeight);

        // The first photo of the camera album after the save is the one deleted through the
        // editor's delete button and the confirmation dialog.
        String path = PhotoManager.getInstance().getCameraAlbum().getPhotoList().get(0).getPathName();
        doubleTapTheGrid();
        activity.findViewById(R.id.delete_button).performClick();
        Launch.idle(1000);
        activity.findViewById(R.id.btn_dialog_yes).performClick();
        Launch.until(() -> !new File(path).exists() && !editorShown());
        assertEquals(1, PhotoManager.getInstance().getCameraAlbum().getPhotoList().size());
        // Besides the file, the MediaStore row whose _data is that path must be gone.
        assertEquals(0, Launch.store().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[] {path}, null).getCount());
    }

    @Test
    public void aRotatedPngWiderThanTheEditorsLimit_isRewrittenAtItsFullSize() throws Exception {
        File png = new File(new File(photo.getPathName()).getParentFile(), "20160102_120000.png");
        // A 5000 x 1000 PNG wider than the editor's limit, which is then scanned so the album
        // lists it.
        Bitmap wide = Bitmap.createBitmap(5000, 1000, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Launch.store().scan(png.getParentFile());
        Launch.until(() -> PhotoManager.getInstance().getCameraAlbum().getPhoto(png.getPath()) != null);
        photo = PhotoManager.getInstance().getCameraAlbum().getPhoto(png.getPath());
        edit();
        activity.findViewById(R.id.rotate_button).performClick();
        Launch.idle(1000);
        Launch.key(activity, KeyEvent.KEYCODE_BACK);
        Launch.until(() -> !editorShown());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // With inJustDecodeBounds, decodeFile returns null and only fills the sizes. Taller than
        // wide means the file has been rewritten turned.
        Launch.until(() -> BitmapFactory.decodeFile(png.getPath(), size) == null && size.outHeight > size.outWidth);
        // 1000 x 5000 is the original size turned a quarter, so the rewrite kept full resolution
        // rather than a reduced one.
        assertEquals(1000 + "x" + 5000, size.outWidth + "x" + size.outHeight);
    }

    @Test
    public void pinchZooms_andATapHidesTheBarsOnce() {
        EditImageView image = edit();
        float width = image.getImageRect().width(), x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, x - 20, y));
        // The second finger goes down as pointer index 1, encoded by shifting the index into the
        // action.
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 20, y, x + 20, y));
        for (int i = 1; i <= 5; i++) {
            // Each of five steps moves each finger 20 px outward, from 20 to 120 px off centre, so
            // the spread grows from 40 to 240 px.
            image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, x - 20 - 20 * i, y, x + 20 + 20 * i, y));
        }
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 120, y, x + 120, y));
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, x - 120, y));
        Launch.idle(1000);
        assertTrue(image.getImageRect().width() > width);

        View bar = activity.findViewById(R.id.ll_top_actionbar_include_shadow);
        // Before the tap the top bar is not moved, and afterwards a negative translation means it
        // has slid up out of view.
        assertEquals(0, bar.getTranslationY(), 0);
        t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, x, y));
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, x, y));
        Launch.idle(1000);
        assertTrue(bar.getTranslationY() < 0);
    }

    @Test
    public void fingerprintInTheEditor_locksThePhoto_editorCardAndGridShowIt() {
        // The grid is taken before the editor opens, since Launch.find returns only a shown view.
        ThumbView grid = Launch.find(activity.getWindow().getDecorView(), ThumbFragmentPager.class).getCurrentThumbView();
        EditImageView image = edit();
        // The shadow reports the pending authentication as successful, so the open editor locks
        // the photo and hides its image.
        sensor.authenticationSucceeds();
        Launch.idle(1000);
        assertTrue(photo.isLockedByFingerprint());
        assertEquals(View.INVISIBLE, image.getVisibility());

        Launch.key(activity, KeyEvent.KEYCODE_BACK);
        Launch.until(() -> !editorShown());
        activity.onCardViewEvent(CardViewAction.ENTER, photo.getPathName());
        Launch.idle(1000);
        assertTrue(activity.findViewById(R.id.image_locked_view).isShown());

        Launch.key(activity, KeyEvent.KEYCODE_BACK);
        // The lock icon drawn at 20 x 20 gives the colour expected at the centre of the locked
        // thumbnail in the redrawn grid.
        Bitmap lock = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Drawable icon = activity.getDrawable(R.drawable.ic_lock_photo_finger_print);
        icon.setBounds(0, 0, 20, 20);
        icon.draw(new Canvas(lock));
        RectF rect = grid.getAdapter().getThumb(0).getRect(grid.getCurrentColumn());
        Bitmap screen = Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(screen));
        assertEquals(lock.getPixel(10, 10), screen.getPixel((int) rect.centerX(), (int) (rect.centerY() - grid.getRelativeTop())));
    }

    @Test
    public void aLockAfterTheEditorClosed_reachesOnlyTheOpenEditor() {
        // The first editor is closed before the second opens, so the lock must reach only the
        // editor that is open now.
        edit();
        Launch.key(activity, KeyEvent.KEYCODE_BACK);
        Launch.until(() -> !editorShown());
        EditImageView image = edit();
        sensor.authenticationSucceeds();
        Launch.idle(1000);
        assertEquals(View.INVISIBLE, image.getVisibility());
    }

    @Test
    public void leavingTheAppFromTheEditor_stopsTheSensor_comingBackListensAgain() {
        edit();
        // Pausing the activity must stop the sensor, so the success below finds nothing pending or
        // is not delivered.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        Launch.idle(1000);
        try {
            sensor.authenticationSucceeds();
        } catch (IllegalStateException notListening) {
            // no authentication pending: the sensor is not listening
        }
        Launch.idle(1000);
        assertFalse(photo.isLockedByFingerprint());

        // After resume the sensor listens again, and the same success now locks the photo.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Launch.idle(1000);
        sensor.authenticationSucceeds();
        Launch.idle(1000);
        assertTrue(photo.isLockedByFingerprint());
    }
}
