/*
 * Drives MainActivity under Robolectric with native graphics through two flows. The first writes
 * two JPEGs and an mp4 into DCIM/Camera on the emulated external storage and installs the media
 * store provider before start. It then checks that the folder grid lists the combined albums and
 * "Camera (3)", that clicking the Camera cell swaps the list for that album's thumbnail grid, and
 * that the folder-list button brings the list back. The second registers a removable SD card with
 * its documents provider and a tree picker, then copies two selected photos into a new album on
 * the card. It answers the picker twice, first with a primary-storage tree and then with the card
 * root, and checks the stored grants, the copied files, the new album's cell and the toasts on
 * eject and mount. collectTexts gathers label texts for the assertions, and tapYes presses the
 * newest dialog's right button.
 */
package com.samsung.sphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageDocumentsProvider;
import com.android.keystore.AndroidKeyStoreStandIn;
import com.android.providers.media.MediaStoreProvider;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.folderlist.FolderListAdapter;
import com.samsung.sphoto.module.thumb.ThumbFragmentPager;
import com.samsung.sphoto.module.thumb.ThumbView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app started as AppStart starts it: its folder list and grid, and its SD card job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void startShowsTheFolderList_openingTheFolderShowsItsGrid_theFolderListButtonBringsTheListBack() throws Exception {
        // The folder is created in Robolectric's emulated external storage before any file stream
        // opens inside it.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(camera, name))) {
                // Each photo is a real 64x48 JPEG encoded with native graphics, so decoders find
                // valid image data.
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // A few bytes are written under an .mp4 name as the folder's third item, and the label
        // check below expects Camera to count 3.
        Files.write(new File(camera, "c.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Installed before the activity is built, so the activity's first start finds this media
        // store provider.
        MediaStoreProvider.install();
        AndroidKeyStoreStandIn.install();
        // setup() takes the activity through create, start and resume, so its views are attached
        // and can report isShown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing the main looper by a simulated second lets posted UI work, such as filling the
        // folder grid, run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(activity.getFolderListView().isShown());
        List<String> texts = new ArrayList<>();
        GridView grid = (GridView) activity.findViewById(R.id.gv_folder_list);
        collectTexts(grid, texts);
        // Camera counts the two JPEGs and the mp4. The list's own toString is the failure message,
        // so a mismatch shows every text found.
        assertTrue(texts.toString(), texts.containsAll(List.of("All", "All photos", "All videos", "Favourites (0)", "Camera (3)")));

        // The album is looked up by folder path in the PhotoManager singleton, and the adapter
        // turns it into its cell position, so the test does not depend on the grid's order.
        Album album = PhotoManager.getInstance().getAlbum(camera.getPath());
        int position = ((FolderListAdapter) grid.getAdapter()).getPosition(album);
        // A null view is enough here: the grid's item-click listener still receives the position
        // and id.
        grid.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.getFolderListView().isShown());
        // The pager's current fragment holds the thumbnail view. Its adapter must show the very
        // album clicked, with all three items.
        assertEquals(album, activity.getThumbFragmentPager().getCurrentFragment().getThumbView().getAdapter().getAlbum());
        assertEquals(3, activity.getThumbFragmentPager().getCurrentFragment().getThumbView().getAdapter().getThumbCount());

        activity.findViewById(R.id.btn_folderlist).performClick();
        assertTrue(activity.getFolderListView().isShown());
    }

    /**
     * Depth-first walk that adds a view's own text before recursing into its children in child
     * order, so texts come in layout order. A view that is neither a TextView nor a ViewGroup adds
     * nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof test sits in the loop condition, so a view that is not a group ends the
        // loop before any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The topmost SDialog's right button (Copy, Activate). */
    private static void tapYes(MainActivity activity) {
        // Dialogs are stacked as children of this frame with the last child on top, so the newest
        // dialog's yes button is the one pressed.
        ViewGroup dialogs = (ViewGroup) activity.findViewById(R.id.fl_view_for_dialog_and_guide);
        dialogs.getChildAt(dialogs.getChildCount() - 1).findViewById(R.id.btn_dialog_yes).performClick();
        Launch.idle(1000);
    }

    /** The phone's SD card: a removable volume, its documents provider and the tree picker. */
    @Test
    public void copyIntoANewSdCardAlbum_asksForTheCard_storesOnlyItsRoot_thenCopies_mountAndEjectShowToasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The temp folder's name matches the volume's filesystem UUID and the documents provider's
        // root id, so the tree id "1234-5678:" points at this folder.
        File card = RuntimeEnvironment.getTempDirectory().create("1234-5678").toFile();
        // The volume is registered as removable and mounted, so StorageManager reports an SD card
        // alongside primary storage.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("public:179,1",
                card, "SD card", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid("1234-5678").build());
        ExternalStorageDocumentsProvider.install("1234-5678", card);
        // The ResolveInfo registered below makes ACTION_OPEN_DOCUMENT_TREE resolve to an activity
        // under the shadow package manager.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "com.android.documentsui.picker.PickActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), picker);
        Launch.picture("DCIM/Camera", "a.jpg", Color.RED);
        Launch.picture("DCIM/Camera", "b.jpg", Color.BLUE);
        MainActivity activity = Launch.camera();

        // find searches the decor view for the pager, whose current thumbnail view is the grid the
        // presses target.
        ThumbView grid = Launch.find(activity.getWindow().getDecorView(), ThumbFragmentPager.class).getCurrentThumbView();
        // One draw into an offscreen canvas of the grid's size runs its drawing pass before the
        // presses below aim at thumbnails.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
        // Presses on thumbnails 0 and 1, the first held for 1000, leave both photos chosen, and
        // the later check for a.jpg and b.jpg on the card relies on that.
        Launch.press(grid, 0, 1000);
        Launch.press(grid, 1, 0);
        // The more button opens a popup, and the first entry of its dropdown list is then clicked.
        activity.findViewById(R.id.btn_more).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.dropdown_listview)).performItemClick(null, 0, 0);
        Launch.idle(1000);
        ((ListView) activity.findViewById(R.id.dialog_albums_listview)).performItemClick(null, 0, 0); // New album
        Launch.idle(1000);
        ((Spinner) activity.findViewById(R.id.dl_spinner)).setSelection(1); // Save in: SD card
        // The album name goes into the first EditText found in the dialog layer.
        Launch.find(activity.findViewById(R.id.fl_view_for_dialog_and_guide), EditText.class).setText("Trip");

        // Preferences holding the granted trees, read here as a count under uriCount and the first
        // path under filePathString0.
        SharedPreferences grants = app.getSharedPreferences("documentFile", Context.MODE_PRIVATE);
        // First round: the picker answers with a primary-storage tree, which must leave no stored
        // grant and no persisted permission, so the app asks again. Second round: the card's root,
        // which gives one of each.
        for (String tree : new String[] {"primary:DCIM", "1234-5678:"}) {
            tapYes(activity); // Copy asks for the card
            tapYes(activity); // Activate
            // Activate starts the tree picker for a result, and the next started-for-result intent
            // is that request.
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
            // The activity receives RESULT_OK with a tree URI built from the provider's authority
            // and the round's tree id.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsProvider.AUTHORITY, tree)));
            Launch.idle(1000);
            assertEquals(tree.startsWith("primary") ? 0 : 1, grants.getInt("uriCount", 0));
            assertEquals(tree.startsWith("primary") ? 0 : 1, app.getContentResolver().getPersistedUriPermissions().size());
        }
        // The stored entry is the card folder's file path, not the tree URI, and it is the card
        // root rather than any subfolder.
        assertEquals(card.getPath(), grants.getString("filePathString0", null));

        // With the card granted, this press on the copy dialog starts the copy.
        tapYes(activity); // Copy
        File trip = new File(card, "GalleryOn/Trip");
        // Waits until both copied files exist under GalleryOn/Trip on the card before looking at
        // the folder list.
        Launch.until(() -> new File(trip, "a.jpg").exists() && new File(trip, "b.jpg").exists());
        activity.findViewById(R.id.btn_folderlist).performClick();
        List<String> texts = new ArrayList<>();
        // The folder grid is read afresh on each try, since "Trip (2)" shows only once the model
        // holds both copies.
        Launch.until(() -> {
            texts.clear();
            collectTexts(activity.findViewById(R.id.gv_folder_list), texts);
            return texts.contains("Trip (2)");
        });

        // Robolectric registers the manifest's receivers without their data scheme, so the card's broadcasts go
        // as the phone delivers them: to a new instance of each receiver whose manifest filter takes them.
        for (String action : new String[] {Intent.ACTION_MEDIA_EJECT, Intent.ACTION_MEDIA_MOUNTED}) {
            // The broadcast carries the card's file URI as data, and queryBroadcastReceivers
            // matches it against the manifest filters.
            Intent intent = new Intent(action, Uri.fromFile(card));
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
            }
            Launch.idle(1000);
            // Eject must toast "SD card removed" and mount "SD card mounted". The latest toast's
            // text is read from its mText field by reflection.
            assertEquals(action.equals(Intent.ACTION_MEDIA_EJECT) ? "SD card removed" : "SD card mounted",
                    ReflectionHelpers.getField(ShadowToast.getLatestToast(), "mText"));
        }
    }
}
