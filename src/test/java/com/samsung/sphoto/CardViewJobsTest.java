package com.samsung.sphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardViewJobsTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        for (int i = 1; i <= 3; i++) {
            Launch.picture("DCIM/Camera", "2016010" + i + "_120000.jpg", Color.RED);
        }
        activity = Launch.camera();
    }

    private boolean cardViewShown() {
        CardViewFragment card = (CardViewFragment) activity.getSupportFragmentManager().findFragmentByTag(CardViewFragment.getClassName());
        return card != null && card.isAdded();
    }

    @Test
    public void back_closesTheCardView_everyTime() {
        String path = PhotoManager.getInstance().getCameraAlbum().getPhotoList().get(0).getPathName();
        for (int i = 0; i < 2; i++) {
            activity.onCardViewEvent(CardViewAction.ENTER, path);
            Launch.idle(1000);
            assertTrue(cardViewShown());
            Launch.key(activity, KeyEvent.KEYCODE_BACK);
            assertFalse("open " + i, cardViewShown());
        }
    }

    @Test
    public void back_withASwipedCard_asks_thenConfirmDeletes() {
        Photo photo = PhotoManager.getInstance().getCameraAlbum().getPhotoList().get(0);
        activity.onCardViewEvent(CardViewAction.ENTER, photo.getPathName());
        Launch.idle(1000);
        View list = activity.findViewById(R.id.lv_card_list_view);
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f, dp = list.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x - 150 * dp, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x - 150 * dp, y, 0));
        Launch.idle(1000);
        Launch.key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(SDialog.isShowing());
        activity.findViewById(R.id.btn_dialog_yes).performClick();
        Launch.idle(1000);
        assertFalse(new File(photo.getPathName()).exists());
        assertFalse(cardViewShown());
    }
}
