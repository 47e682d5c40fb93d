/*
 * Tests the PhotoManager model over the media store provider and real JPEGs in external storage.
 * It covers albums read on first start, copy and move with progress and end events, delete,
 * favourites, sorting, hiding albums, saving and reloading configuration, and media store inserts.
 * setUp writes two Camera photos and one Trip photo, installs the provider, and gets the singleton
 * with a listener that records events as strings. Events delivered off the main thread carry an
 * "off-main " prefix. waitFor advances the main looper until a condition holds, and records counts
 * media store rows for a path.
 */
package com.samsung.sphoto.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaStoreProvider;
import com.samsung.sphoto.SApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoManagerTest {
    private final File storage = Environment.getExternalStorageDirectory();
    private final List<String> events = new ArrayList<>();
    private PhotoManager pm;
    private Album camera;

    /** Records what reaches the listener, and that it is the main thread. */
    private final PhotoManager.ChangeListener listener = new PhotoManager.ChangeListener() {
        // The prefix lets the move test assert that every callback came on the main thread.
        void add(String event) { events.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off-main ") + event); }
        public void onChangeAlbumList(ArrayList<Album> albumList) { }
        public void onChangeAlbum(Album album, ArrayList<Photo> photoList, int dirtyFlags) {
            add("album " + album.getName() + " " + dirtyFlags);
        }
        public void onChangeCurrentAlbum(Album album) { }
        public void onChangeShowAll(Album album, boolean isShowAll) { add("show " + album.getName() + " " + isShowAll); }
        public void onChangeSelectedPhotoList(ArrayList<Photo> selectedPhotoList) { }
        // Progress is recorded as index/total type, so copying two photos records "1/2 0" and "2/2
        // 0".
        public void onChangeFileOperation(int index, int total, int type) { add(index + "/" + total + " " + type); }
        public void onChangeMediaStoreDatas(Album album, int dirtyFlags) { add("mediastore " + album.getName() + " " + dirtyFlags); }
        public void onChangeLockStateByFingerprint(Photo photo) { }
        public void onChangeFileOperationEnd(int type, String path) { add("end " + type + " " + path); }
    };

    private File picture(String folder, String name) throws Exception {
        File file = new File(storage, folder + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Runs the main looper (and its clock) until the condition holds; the model's threads run meanwhile. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 500 rounds, each advancing the main clock 100 ms and sleeping 10 ms of real time
        // so other threads run. The final assertion fails if the condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int records(String data) {
        // Counts image rows whose DATA column equals the given path: 1 after an insert, 0 after a
        // delete.
        try (Cursor cursor = SApp.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.MediaColumns.DATA + "=?", new String[] {data}, null)) {
            return cursor.getCount();
        }
    }

    private List<String> names(Album album) {
        List<String> names = new ArrayList<>();
        for (Photo photo : album.getPhotoList()) {
            names.add(photo.getName());
        }
        return names;
    }

    @Before
    public void setUp() throws Exception {
        // Names are timestamps, and the expected orders depend on them: by default Camera lists
        // 20160101 before 20150101.
        picture("DCIM/Camera", "20150101_120000.jpg");
        picture("DCIM/Camera", "20160101_120000.jpg");
        picture("Pictures/Trip", "20170101_120000.jpg");
        // Installed after the files are written and before the singleton is first built, so the
        // first read finds all three photos.
        MediaStoreProvider.install();
        pm = PhotoManager.getInstance();
        pm.registerChangeListener(listener);
        camera = pm.getCameraAlbum();
    }

    @Test
    public void firstStart_readsMediaStore_cameraAlbumIsCurrent() {
        Album trip = pm.getAlbum(storage + "/Pictures/Trip");
        assertEquals(storage + "/DCIM/Camera", camera.getPathName());
        assertSame(camera, pm.getCurrentAlbum());
        // Expected order: the four combined albums, then Camera, then Trip.
        assertEquals(Arrays.asList(pm.getAllAlbum(), pm.getPhotoAllAlbum(), pm.getVideoAllAlbum(), pm.getFavoriteAlbum(),
                camera, trip), pm.getAlbumList());
        assertEquals(Arrays.asList("All/ALL", "All/ALL Photo", "All/Video", "All/Favourites"), Arrays.asList(
                pm.getAllAlbum().getPathName(), pm.getPhotoAllAlbum().getPathName(), pm.getVideoAllAlbum().getPathName(),
                pm.getFavoriteAlbum().getPathName()));
        assertEquals(Arrays.asList("20160101_120000.jpg", "20150101_120000.jpg"), names(camera));
        // Two Camera photos plus one Trip photo make 3.
        assertEquals(3, pm.getAllAlbum().getPhotoCount());
        assertEquals(3, pm.getPhotoAllAlbum().getPhotoCount());
    }

    @Test
    public void copyThenMove_reportProgressAndEnd_andLeaveFilesWhereTheyBelong() throws Exception {
        Album target = pm.addAlbum(storage + "/Pictures/New");
        // The false flag copies, reported with type 0, and the move below passes true, reported
        // with type 1.
        pm.copyMovePhotos(new ArrayList<>(camera.getPhotoList()), target, false);
        waitFor(() -> events.contains("end 0 " + target.getPathName()));
        assertTrue(events.containsAll(Arrays.asList("1/2 0", "2/2 0")));
        assertEquals(names(camera), names(target));
        assertTrue(new File(target.getPathName(), "20150101_120000.jpg").exists());
        assertTrue(new File(camera.getPathName(), "20150101_120000.jpg").exists());
        assertEquals(1, records(target.getPathName() + "/20150101_120000.jpg"));
        // Three originals plus two copies make 5.
        assertEquals(5, pm.getAllAlbum().getPhotoCount());

        // moved into the same folder: the names taken there get a number
        events.clear();
        // Target already holds files with these names, so the moved photos become
        // 20150101_120000(1).jpg and 20160101_120000(1).jpg.
        pm.copyMovePhotos(new ArrayList<>(camera.getPhotoList()), target, true);
        waitFor(() -> events.contains("end 1 " + target.getPathName()));
        assertTrue(events.containsAll(Arrays.asList("1/2 1", "2/2 1")));
        assertEquals(0, camera.getPhotoCount());
        assertFalse(new File(camera.getPathName(), "20150101_120000.jpg").exists());
        assertTrue(new File(target.getPathName(), "20150101_120000(1).jpg").exists());
        assertEquals(1, records(target.getPathName() + "/20160101_120000(1).jpg"));
        assertEquals(0, records(camera.getPathName() + "/20160101_120000.jpg"));
        // Two copies plus two moved photos make 4 in target. All stays at 5, since a move removes
        // each photo from Camera.
        assertEquals(4, target.getPhotoCount());
        assertEquals(5, pm.getAllAlbum().getPhotoCount());
        for (String event : events) {
            assertFalse(event, event.startsWith("off-main"));
        }
    }

    @Test
    public void deletePhoto_removesFileRecordAndPhoto() throws Exception {
        Photo photo = camera.getPhotoList().get(0);
        String path = photo.getPathName();
        // The first delete returns true, and the second at the end returns false because the file
        // is gone.
        assertTrue(pm.deletePhoto(path));
        assertFalse(new File(path).exists());
        // The record's removal and the drop of Camera's count from 2 to 1 arrive later, so the
        // test waits for both.
        waitFor(() -> records(path) == 0 && camera.getPhotoCount() == 1);
        assertFalse(pm.getAllAlbum().getPhotoList().contains(photo));
        assertFalse(pm.deletePhoto(path));
    }

    @Test
    public void favourite_asCardViewMarksIt_reachesFavouriteAlbum() throws Exception {
        Photo photo = camera.getPhotoList().get(1);
        // The photo is marked and appended to the favourite album, then sortAllAlbum is called,
        // and the wait below expects the favourite album to hold it.
        photo.setIsFavorite(true);
        pm.getFavoriteAlbum().addPhotoForceImpl(photo, Album.APPEND_TYPE_LAST);
        pm.sortAllAlbum();
        waitFor(() -> pm.getFavoriteAlbum().getPhotoCount() == 1);
        assertSame(photo, pm.getFavoriteAlbum().getPhotoList().get(0));
    }

    @Test
    public void setAlbumSortType_ordersAndPublishes() throws Exception {
        // Time ascending puts 20150101 first, and a DIRTY_TYPE_SORT album event is expected.
        pm.setAlbumSortType(camera, Album.SORT_TYPE_TIME, Album.ASCENDING_ORDER);
        waitFor(() -> events.contains("album Camera " + Album.DIRTY_TYPE_SORT));
        assertEquals(Arrays.asList("20150101_120000.jpg", "20160101_120000.jpg"), names(camera));
        pm.setAlbumSortType(camera, Album.SORT_TYPE_NAME, Album.DESCENDING_ORDER);
        // Name descending puts 20160101 first again.
        waitFor(() -> names(camera).get(0).equals("20160101_120000.jpg"));
    }

    @Test
    public void hideAndShowAlbum_leavesAndRejoinsCombinedAlbums() throws Exception {
        pm.setShowAlbum(camera, false);
        // With Camera hidden, All holds only Trip's photo.
        waitFor(() -> pm.getAllAlbum().getPhotoCount() == 1);
        assertTrue(events.contains("show Camera false"));
        assertFalse(ModelUtil.getShowAlbumList(pm.getAlbumList()).contains(camera));
        pm.setShowPhotoAllAlbum(false);
        assertFalse(pm.isShowPhotoAllAlbum());
        pm.setShowAlbum(camera, true);
        waitFor(() -> pm.getAllAlbum().getPhotoCount() == 3);
        // With Camera shown again, All has 3, and 20170101 from Trip comes first as the newest.
        assertEquals("20170101_120000.jpg", pm.getAllAlbum().getPhotoList().get(0).getName());
    }

    @Test
    public void configuration_savedAndReadBack() throws Exception {
        Album trip = pm.getAlbum(storage + "/Pictures/Trip");
        Photo photo = camera.getPhotoList().get(0);
        photo.setIsFavorite(true);
        pm.getFavoriteAlbum().addPhotoForceImpl(photo, Album.APPEND_TYPE_LAST);
        pm.setAlbumSortType(camera, Album.SORT_TYPE_TIME, Album.ASCENDING_ORDER);
        pm.setShowAlbum(trip, false);
        pm.setColumn(4);
        waitFor(() -> pm.getFavoriteAlbum().getPhotoCount() == 1);
        // Saved only after the favourite has reached its album, so it is part of the saved
        // configuration.
        pm.saveConfiguration();

        // Nulling the singleton makes getInstance build a new model, which must restore what was
        // saved.
        ReflectionHelpers.setStaticField(PhotoManager.class, "mInstance", null);
        PhotoManager loaded = PhotoManager.getInstance();
        Album loadedCamera = loaded.getAlbum(camera.getPathName());
        assertEquals(4, loaded.getColumn());
        assertEquals(Album.ASCENDING_ORDER, loadedCamera.getSortOrder());
        assertEquals(Arrays.asList("20150101_120000.jpg", "20160101_120000.jpg"), names(loadedCamera));
        assertFalse(loaded.getAlbum(trip.getPathName()).isShowAllAlbum());
        // Trip was saved as hidden, so the reloaded All holds only Camera's 2.
        assertEquals(2, loaded.getAllAlbum().getPhotoCount());
        assertEquals(photo.getPathName(), loaded.getFavoriteAlbum().getPhotoList().get(0).getPathName());
    }

    @Test
    public void mediaStoreChange_reachesOnChangeMediaStoreDatas() throws Exception {
        File file = picture("DCIM/Camera", "20180101_120000.jpg");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // The row is inserted through the content resolver rather than PhotoManager, so only the
        // model's own reaction to the media store change can produce the events awaited below.
        SApp.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        waitFor(() -> events.contains("mediastore Camera " + Album.DIRTY_TYPE_ADD));
        // The new 20180101 photo is the newest and so comes first in Camera.
        assertEquals("20180101_120000.jpg", names(camera).get(0));
        assertTrue(events.contains("mediastore ALL " + Album.DIRTY_TYPE_ADD));
    }
}
