package com.samsung.sphoto.module.folderlist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.keystore.AndroidKeyStoreStandIn;
import com.android.providers.media.MediaStoreProvider;
import com.samsung.d2d.DBManager;
import com.samsung.sphoto.MainActivity;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Not a test: phone A of SyncBetweenAppsTest, started by it in the other namespace. Each line it reads
 * is its user's next step: "invite NAME" invites that phone to the camera folder from the folder list
 * and says the result the app shows; "picture NAME" takes a picture into the camera folder; any other
 * line asks for its number of trusts. It stops when its input ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncPeerApp {
    private static void say(String line) {
        System.out.println("D2D " + line);
    }

    /** The phone as AppStart starts it, named, with Wi-Fi on and connected, and the service MainActivity starts. */
    static ActivityController<MainActivity> startPhone(String name, String... pictures) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String picture : pictures) {
            picture(picture);
        }
        MediaStoreProvider.install();
        AndroidKeyStoreStandIn.install();
        Settings.Global.putString(app.getContentResolver(), "device_name", name);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Robolectric.buildService(D2DServerService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return phone;
    }

    /** A new picture in the camera folder. */
    static File picture(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static boolean hasPhoto(Album album, String name) {
        for (Photo photo : album.getPhotoList()) {
            if (photo.getName().equals(name)) return true;
        }
        return false;
    }

    /**
     * Runs the phone's main looper until done, failing after a minute. Its clock goes at a quarter of
     * real time, so the phone's own timed syncs (65 s after a resume, 120 s after Wi-Fi connects)
     * stay off during the story.
     */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what);
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
        }
    }

    /** The topmost shown text view with that text in view, or null. */
    static View shown(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static View shown(String text) {
        return shown(SApp.getActivity().getWindow().getDecorView(), text);
    }

    /** Taps the text shown in the app, where the view holding it takes the tap; false when it is not shown. */
    static boolean tap(String text) {
        View view = shown(text);
        while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view != null && view.performClick();
    }

    /** A long press on the camera folder in the folder list. */
    static void pressCameraFolder() {
        GridView grid = (GridView) SApp.getActivity().findViewById(R.id.gv_folder_list);
        int position = ((FolderListAdapter) grid.getAdapter()).getPosition(PhotoManager.getInstance().getCameraAlbum());
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
    }

    @Test
    public void serve() throws Exception {
        Application app = startPhone("Phone A", "a1.jpg", "a2.jpg").get().getApplication();
        say("READY " + DBManager.getDeviceMACAddress());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String arg = line.substring(line.indexOf(' ') + 1);
            if (line.startsWith("invite ")) {
                pressCameraFolder();
                until("phone in the invite dialog", () -> tap(arg));
                tap(app.getString(R.string.message_copy_to));
                String ok = app.getString(R.string.trust_result_succeeded, arg), failed = app.getString(R.string.trust_result_failed, arg);
                until("result of the invitation", () -> shown(ok) != null || shown(failed) != null);
                say("INVITED " + (shown(ok) != null));
                tap(app.getString(R.string.trust_result_dialog_ok));
            } else if (line.startsWith("picture ")) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, picture(arg).getPath());
                app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                until("picture in its album", () -> hasPhoto(PhotoManager.getInstance().getCameraAlbum(), arg));
                // MainActivity's auto-sync handler waits 10 s after a change in a trusted folder
                ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            } else {
                ShadowLooper.idleMainLooper();
                say("TRUSTS " + DBManager.getInstance().getTrustFolderList().size());
            }
        }
    }
}
