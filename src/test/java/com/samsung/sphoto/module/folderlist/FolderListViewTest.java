/*
 * Drives MainActivity's folder list over two generated albums: Camera, holding a.jpg, and
 * Pictures/Trip, holding b.jpg. setUp writes both files, installs the media provider and key
 * store, starts the activity and advances the main looper one second so the albums load, then
 * keeps the grid and the Trip album. The tests open a folder, copy a photo through the album
 * dialog, switch off both combined albums in settings, and hide and show a folder. The helpers
 * click through popups and dialogs and then idle the looper, so the work each click posts has run
 * before anything is asserted.
 */
package com.samsung.sphoto.module.folderlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.android.keystore.AndroidKeyStoreStandIn;
import com.android.providers.media.MediaStoreProvider;
import com.samsung.sphoto.MainActivity;
import com.samsung.sphoto.R;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.ModelUtil;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.util.dialog.SDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderListViewTest {
    private MainActivity activity;
    private GridView grid;
    private Album trip;

    @Before
    public void setUp() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        for (String path : new String[] {"DCIM/Camera/a.jpg", "Pictures/Trip/b.jpg"}) {
            File file = new File(storage, path);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Each file is a 40 by 30 bitmap saved as JPEG, and its content does not matter to
                // these tests.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        MediaStoreProvider.install();
        AndroidKeyStoreStandIn.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is one second of looper time, not wall-clock time, which lets posted album loading
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid = (GridView) activity.findViewById(R.id.gv_folder_list);
        // Concatenating the File gives its path string, so the lookup key is the absolute folder
        // path.
        trip = PhotoManager.getInstance().getAlbum(storage + "/Pictures/Trip");
    }

    @Test
    public void openingAFolder_makesItCurrent_hidesTheList_entersItsThumbnails() {
        assertTrue(activity.getFolderListView().isShown());
        // The position comes from the adapter, so the click does not depend on the grid's ordering
        // of folders.
        int position = ((FolderListAdapter) grid.getAdapter()).getPosition(trip);
        grid.performItemClick(null, position, position);
        assertSame(trip, PhotoManager.getInstance().getCurrentAlbum());
        assertFalse(activity.getFolderListView().isShown());
        // ACTION_ENTER_THUMB_MODE: the thumbnail page scales in from 0.7
        assertEquals(0.7f, activity.getThumbFragmentPager().getCurrentFragment().getView().getScaleX(), 0.01f);
    }

    /** Taps the action-bar button, then the menu's row at position. */
    private void pickFromMenu(int buttonId, int position) {
        activity.findViewById(buttonId).performClick();
        // The latest popup window is the one this button just opened, and its list is the
        // dropdown.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.dropdown_listview);
        menu.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        // A full press is sent because SDialog handles Back on key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** SDialog.onKeyUp takes every Back while any SDialog is listed as showing. */
    @Test
    public void copyThroughTheAlbumDialog_showsLoadingUntilTheFirstFileArrives_thenLeavesBackFree() throws Exception {
        Album camera = PhotoManager.getInstance().getCameraAlbum();
        // Selecting a.jpg gives the copy something to act on.
        PhotoManager.getInstance().addSelectedPhoto(camera.getPhotoList().get(0));
        // Row 0 of the more menu is taken to open the album dialog, so reordering that menu breaks
        // this test.
        pickFromMenu(R.id.btn_more, 0);
        ListView albums = (ListView) activity.findViewById(R.id.dialog_albums_listview);
        // The cast is unchecked, and the row is found by identity with the Trip album.
        int position = ((ArrayAdapter<Album>) albums.getAdapter()).getPosition(trip);
        albums.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).runOneTask(); // performCopyMove starts on the next turn
        assertTrue(SDialog.isShowing());
        // The loop runs at most 100 passes of 100 ms looper time plus 10 ms real time. Two photos
        // means b.jpg plus the copy.
        for (int i = 0; i < 100 && trip.getPhotoCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // The copy keeps its source name, a.jpg.
        assertTrue(new File(trip.getPathName(), "a.jpg").exists());
        assertFalse(SDialog.isShowing());
    }

    @Test
    public void settings_hidingBothCombinedAlbums_appliesBothOnBack() {
        back(); // closes the guide of a first start
        // Row 0 of the settings menu is taken to be the folder settings page.
        pickFromMenu(R.id.btn_setting_all_folder, 0);
        activity.findViewById(R.id.rl_folder_setting_video_all).performClick();
        activity.findViewById(R.id.rl_folder_setting_photo_all).performClick();
        // The toggles only take effect when Back leaves the page, so they are checked after it.
        back();
        assertFalse(PhotoManager.getInstance().isShowVideoAllAlbum());
        assertFalse(PhotoManager.getInstance().isShowPhotoAllAlbum());
    }

    /** Opens the dialog, taps the Trip row and OK; returns whether the row was checked (hidden) before. */
    private boolean toggleTripInHiddenFolderDialog() {
        activity.getFolderListView().showHiddenFolderDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = findListView(activity.findViewById(R.id.fl_view_for_dialog_and_guide));
        // This assumes the dialog's rows follow the album list's order, so the index is also the
        // row position.
        int position = PhotoManager.getInstance().getAlbumList().indexOf(trip);
        // The checked state is read before the click because the click flips it.
        boolean wasChecked = list.isItemChecked(position);
        list.performItemClick(null, position, position);
        // The yes button commits the changed selection.
        activity.findViewById(R.id.btn_dialog_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return wasChecked;
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The search is depth-first, and the first ListView found under the container is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findListView(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void hiddenFolderDialog_hidesThenShowsAFolder() {
        // The first call finds Trip unchecked and hides it, so it leaves both the show-all flag
        // and the filtered show list.
        assertFalse(toggleTripInHiddenFolderDialog());
        assertFalse(trip.isShowAllAlbum());
        assertFalse(ModelUtil.getShowAlbumList(PhotoManager.getInstance().getAlbumList()).contains(trip));
        // The second call finds the row checked and shows the folder again.
        assertTrue(toggleTripInHiddenFolderDialog());
        assertTrue(trip.isShowAllAlbum());
    }
}
