package com.samsung.sphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.keystore.AndroidKeyStoreStandIn;
import com.android.providers.media.MediaStoreProvider;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.folderlist.FolderListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app started on a folder of two pictures and a video, as AppStart starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void startShowsTheFolderList_openingTheFolderShowsItsGrid_theFolderListButtonBringsTheListBack() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(camera, name))) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        Files.write(new File(camera, "c.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        MediaStoreProvider.install();
        AndroidKeyStoreStandIn.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(activity.getFolderListView().isShown());
        List<String> texts = new ArrayList<>();
        GridView grid = (GridView) activity.findViewById(R.id.gv_folder_list);
        collectTexts(grid, texts);
        assertTrue(texts.toString(), texts.containsAll(List.of("All", "All photos", "All videos", "Favourites (0)", "Camera (3)")));

        Album album = PhotoManager.getInstance().getAlbum(camera.getPath());
        int position = ((FolderListAdapter) grid.getAdapter()).getPosition(album);
        grid.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.getFolderListView().isShown());
        assertEquals(album, activity.getThumbFragmentPager().getCurrentFragment().getThumbView().getAdapter().getAlbum());
        assertEquals(3, activity.getThumbFragmentPager().getCurrentFragment().getThumbView().getAdapter().getThumbCount());

        activity.findViewById(R.id.btn_folderlist).performClick();
        assertTrue(activity.getFolderListView().isShown());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
