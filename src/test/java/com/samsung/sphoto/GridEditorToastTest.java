package com.samsung.sphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.keystore.AndroidKeyStoreStandIn;
import com.android.providers.media.MediaStoreProvider;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.card.CardViewFragment;
import com.samsung.sphoto.module.editor.imageview.EditImageView;
import com.samsung.sphoto.module.thumb.ThumbFragmentPager;
import com.samsung.sphoto.module.thumb.ThumbView;
import com.samsung.sphoto.module.thumb.ThumbViewAdapterManager;
import com.samsung.sphoto.photo.OnPhotoEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The running app: taps and long presses in the thumbnail grid, rotation in the editor, the copy progress toast. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridEditorToastTest {
    private final File trip = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip");
    private MainActivity activity;
    private View root;
    private ThumbView grid;

    private static void picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Runs the main looper's clock on by millis, giving the app's own threads real time meanwhile. */
    private static void idle(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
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

    /** Starts the app on three camera pictures and opens the Camera folder from the folder list. */
    @Before
    public void start() throws Exception {
        for (int i = 1; i <= 3; i++) {
            picture(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/2016010" + i + "_120000.jpg"));
        }
        picture(new File(trip, "a.jpg"));
        MediaStoreProvider.install();
        AndroidKeyStoreStandIn.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        idle(1000);
        GridView folders = find(root, GridView.class);
        folders.performItemClick(folders.getChildAt(4), 4, folders.getAdapter().getItemId(4));
        idle(1000);
        grid = find(root, ThumbFragmentPager.class).getCurrentThumbView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * One start for all: the app keeps its state in static singletons, which outlive a test in
     * Robolectric while the main looper's pending messages do not.
     */
    @Test
    public void gridTapAndLongPress_editorRotation_copyToast() throws InterruptedException {
        PhotoManager pm = PhotoManager.getInstance();
        // a tap on a thumbnail opens the card view
        assertEquals(3, grid.getThumbCount());
        Launch.press(grid, 0, 0);
        idle(1000);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(CardViewFragment.getClassName()).isAdded());
        activity.getSupportFragmentManager().popBackStackImmediate();

        // the editor turns the picture a quarter at each tap of rotate
        activity.onPhotoEvent(OnPhotoEventListener.PhotoAction.ACTION_EDITOR, grid.getAdapter().getThumb(0).getPathName(), Launch.thumb(grid, 0));
        idle(1000);
        EditImageView image = find(root, EditImageView.class);
        View rotate = root.findViewById(R.id.rotate_button);
        assertTrue(image.getImageRect().width() > image.getImageRect().height());
        rotate.performClick();
        idle(1000);
        assertTrue(image.getImageRect().width() < image.getImageRect().height());
        rotate.performClick();
        idle(1000);
        assertTrue(image.getImageRect().width() > image.getImageRect().height());
        activity.getSupportFragmentManager().popBackStackImmediate();

        // a long press selects and starts the selection, where a tap selects at once
        Launch.press(grid, 1, 1000);
        assertTrue(ThumbViewAdapterManager.getInstance().isMode(2));
        assertEquals(1, pm.getSelectedPhotoList().size());
        Launch.press(grid, 2, 0);
        assertEquals(2, pm.getSelectedPhotoList().size());

        // the copy's progress shows in the toast, which goes after its time
        pm.copyMovePhotos(new ArrayList<>(Arrays.asList(pm.getCurrentAlbum().getPhotoList().get(0))), pm.getAlbum(trip.getPath()), false);
        for (int i = 0; i < 600 && root.findViewById(R.id.toast_text) == null; i++) {
            idle(100);
            Thread.sleep(100);
        }
        TextView toast = (TextView) root.findViewById(R.id.toast_text);
        assertTrue(toast.isShown());
        assertEquals("1 / 1 " + activity.getString(R.string.toast_message_copied), toast.getText().toString());
        idle(4000);
        assertNull(root.findViewById(R.id.toast_text));
    }
}
