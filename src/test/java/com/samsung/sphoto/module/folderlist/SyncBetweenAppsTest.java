package com.samsung.sphoto.module.folderlist;

import static com.samsung.sphoto.module.folderlist.SyncPeerApp.hasPhoto;
import static com.samsung.sphoto.module.folderlist.SyncPeerApp.tap;
import static com.samsung.sphoto.module.folderlist.SyncPeerApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.GridView;
import android.widget.TextView;

import com.samsung.d2d.D2DSyncTest;
import com.samsung.d2d.DBManager;
import com.samsung.sphoto.MainActivity;
import com.samsung.sphoto.R;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.PhotoManager;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Two running apps: this JVM is phone B, SyncPeerApp in its own namespace is phone A (D2DSyncTest's
 * namespaces and veth pair). One story, as the phones live through it: A invites B to its camera
 * folder, B accepts and picks its own, the pictures sync, the trust is removed, and a second
 * invitation is declined.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncBetweenAppsTest {
    private static final String A = "Phone A (" + Build.MODEL + ")", B = "Phone B (" + Build.MODEL + ")";

    @AfterClass
    public static void cleanUp() {
        D2DSyncTest.cleanUp();
    }

    private static String peerTrusts() {
        D2DSyncTest.toPeer.println("trusts");
        try {
            return D2DSyncTest.peerSays("TRUSTS");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** B's Wi-Fi goes off, or comes back connected, as the system reports it. */
    private static void wifi(Application app, boolean on) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void inviteAcceptSyncRemoveThenDecline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> phone = SyncPeerApp.startPhone("Phone B", "b1.jpg");
        try {
            Album camera = PhotoManager.getInstance().getCameraAlbum();
            String folder = camera.getPathName() + "/";
            // B looks for a phone to invite to its camera folder before A is on, and gives up
            SyncPeerApp.pressCameraFolder();
            until("invite dialog", () -> tap(app.getString(R.string.trust_cancel)));
            D2DSyncTest.startPeer(SyncPeerApp.class);
            // again with Wi-Fi off: no device found, B gives up, then Wi-Fi comes back
            wifi(app, false);
            SyncPeerApp.pressCameraFolder();
            until("no device found", () -> SyncPeerApp.shown(app.getString(R.string.autosync_network_unreachable)) != null);
            assertTrue(tap(app.getString(R.string.trust_cancel)));
            wifi(app, true);

            // B in front: the accept dialog, then B's camera folder picked in the folder list
            D2DSyncTest.toPeer.println("invite " + B);
            String invitation = app.getString(R.string.description_popup_invitation_copyto, A, "Camera");
            until("accept dialog", () -> SyncPeerApp.shown(invitation) != null);
            assertTrue(tap(app.getString(R.string.title_ok)));
            GridView grid = (GridView) phone.get().findViewById(R.id.gv_folder_list);
            int position = ((FolderListAdapter) grid.getAdapter()).getPosition(camera);
            assertEquals(FolderListMode.TRUST_LIST, FolderListMode.getCurrentMode());
            grid.performItemClick(null, position, position);
            assertEquals("INVITED true", D2DSyncTest.peerSays("INVITED"));
            until("end of the trust mode", () -> FolderListMode.getCurrentMode() == FolderListMode.FOLDER_LIST);
            assertTrue(DBManager.getInstance().hasTrust(folder));
            assertEquals("TRUSTS 1", peerTrusts());

            // the sync alarm goes off: A's pictures come into B's camera album
            assertFalse(hasPhoto(camera, "a1.jpg"));
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            until("A's pictures in B's album", () -> hasPhoto(camera, "a1.jpg") && hasPhoto(camera, "a2.jpg"));

            // a new picture on A syncs on its own (A's auto-sync handler)
            D2DSyncTest.toPeer.println("picture a3.jpg");
            until("A's new picture in B's album", () -> hasPhoto(camera, "a3.jpg"));

            // the out-of-sync dialog of the folder removes the trust on both
            SyncPeerApp.pressCameraFolder();
            until("trust in the out-of-sync dialog", () -> tap("Copy from : " + A + ", Camera"));
            assertTrue(tap(app.getString(R.string.trust_ok)));
            assertFalse(DBManager.getInstance().hasTrust(folder));
            until("trust removed on A", () -> peerTrusts().equals("TRUSTS 0"));

            // B in the background: the invite popup; its "No" declines
            phone.pause();
            D2DSyncTest.toPeer.println("invite " + B);
            Intent[] started = new Intent[1];
            until("invite popup", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                    && new ComponentName(app, D2DInvitePopup.class).equals(started[0].getComponent()));
            D2DInvitePopup popup = Robolectric.buildActivity(D2DInvitePopup.class, started[0]).setup().get();
            assertEquals(invitation, ((TextView) popup.findViewById(R.id.tv_dialog_content)).getText().toString());
            popup.findViewById(R.id.btn_dialog_no).performClick();
            // the declined invitation leaves the queue at once
            assertEquals(0, D2DServerService.getInstance().getInvitationSize());
            assertEquals("INVITED false", D2DSyncTest.peerSays("INVITED"));
            assertFalse(DBManager.getInstance().hasTrust(folder));
            assertEquals("TRUSTS 0", peerTrusts());
        } finally {
            // Wi-Fi off: the service stops its endpoints
            wifi(app, false);
        }
    }
}
