/*
 * Drives the card view of the running app under Robolectric. Each test seeds camera pictures,
 * starts at the camera folder with Launch.camera and opens one card through onCardViewEvent ENTER.
 * It then sends keys or slow synthetic drags to the card list and checks the fragment, the file on
 * disk or the state of Robolectric's media player. The activity field is set by each test and read
 * by open and cardViewShown, so a test must assign it before calling either helper.
 */
package com.samsung.sphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.card.CardViewFragment;
import com.samsung.sphoto.photo.OnPhotoEventListener.CardViewAction;
import com.samsung.sphoto.util.dialog.SDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The card view in the running app: closing, swipe-deletion, video playback (Robolectric's media player). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardViewJobsTest {
    private MainActivity activity;

    /** Three camera pictures, newest first: p1, p2, p3. */
    @Before
    public void pictures() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 3; i++) {
            // The modification times step back 100 s apiece: p1 is 100 s old, p2 200 s and p3 300
            // s, which gives the newest-first order p1, p2, p3.
            Launch.picture("DCIM/Camera", "p" + i + ".jpg", Color.RED).setLastModified(now - i * 100000L);
        }
    }

    private boolean cardViewShown() {
        // The fragment is looked up by its class-name tag. It is null before the first open, and
        // isAdded also turns false once it has been removed again.
        CardViewFragment card = (CardViewFragment) activity.getSupportFragmentManager().findFragmentByTag(CardViewFragment.getClassName());
        return card != null && card.isAdded();
    }

    private ListView open(String path) {
        // After ENTER the clock runs 2 s (twenty 100 ms steps), so the fragment transaction and
        // the list layout finish before the list is looked up.
        activity.onCardViewEvent(CardViewAction.ENTER, path);
        Launch.idle(2000);
        return (ListView) activity.findViewById(R.id.lv_card_list_view);
    }

    /** A slow one-finger drag by (dx, dy) dp. */
    private static void drag(View view, float x, float y, float dx, float dy) {
        // The offsets are in dp and are scaled by density here. At a density of 2, dx = -150 ends
        // 300 px left, and move 5 of 10 lies at x - 150 px.
        float dp = view.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x + dx * dp * i / 10, y + dy * dp * i / 10, 0));
        }
        // The moves are 100 ms apart, ending at t + 1000, and the finger lifts at t + 3000, so the
        // gesture stays slow rather than a fling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, x + dx * dp, y + dy * dp, 0));
        Launch.idle(1000);
    }

    @Test
    public void back_closesTheCardView_everyTime() {
        activity = Launch.camera();
        // The card is opened and closed twice, and the message carries i, so a failure shows which
        // round Back did not close it.
        for (int i = 0; i < 2; i++) {
            open(PhotoManager.getInstance().getCameraAlbum().getPhotoList().get(0).getPathName());
            assertTrue(cardViewShown());
            Launch.key(activity, KeyEvent.KEYCODE_BACK);
            assertFalse("open " + i, cardViewShown());
        }
    }

    @Test
    public void back_withASwipedCard_asks_thenConfirmDeletes() {
        activity = Launch.camera();
        Photo photo = PhotoManager.getInstance().getCameraAlbum().getPhotoList().get(0);
        ListView list = open(photo.getPathName());
        // A 150 dp leftward drag across the list's middle marks that card, and Back then has to
        // ask through SDialog before deleting.
        drag(list, list.getWidth() / 2f, list.getHeight() / 2f, -150, 0);
        Launch.key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(SDialog.isShowing());
        activity.findViewById(R.id.btn_dialog_yes).performClick();
        Launch.idle(1000);
        assertFalse(new File(photo.getPathName()).exists());
        assertFalse(cardViewShown());
    }

    @Test
    public void aVideoPlayingWithSound_keepsPlaying_whenAMarkedCardComesToTheCentre() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source reports a 60000 ms duration, and each MediaPlayer the app creates has
        // its shadow collected in players.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        File video = Launch.picture("DCIM/Camera", "v.mp4", Color.BLUE);
        ContentValues values = new ContentValues();
        // A JPEG named v.mp4 is put into the video table, with a width and height, so the app
        // lists it as a video.
        values.put(MediaStore.MediaColumns.DATA, video.getPath());
        values.put(MediaStore.MediaColumns.WIDTH, 320);
        values.put(MediaStore.MediaColumns.HEIGHT, 240);
        Launch.store().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        activity = Launch.camera();
        ListView list = open(video.getPath()); // cards: padding, video (centre, playing), p1, p2, p3
        ShadowMediaPlayer playing = players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED
                && p.getDataSource().equals(DataSource.toDataSource(video.getPath()))).findFirst().get();
        // p1 sits at adapter position 2, and a ListView child index is the position minus the
        // first visible position.
        View p1 = list.getChildAt(2 - list.getFirstVisiblePosition());
        drag(list, list.getWidth() / 2f, p1.getTop() + p1.getHeight() / 2f, -150, 0);
        // After the leftward swipe marks p1, two upward 150 dp drags scroll the list. The
        // assertions then expect first visible position 1 and the video's player still STARTED.
        drag(list, list.getWidth() / 2f, list.getHeight() / 2f, 0, -150);
        drag(list, list.getWidth() / 2f, list.getHeight() / 2f, 0, -150);
        assertEquals(1, list.getFirstVisiblePosition());
        assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
    }
}
