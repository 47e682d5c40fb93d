package com.samsung.d2d;

import android.app.Application;

import com.samsung.d2d.network.ConnectionLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

/**
 * Not a test: the second device of D2DSyncTest, started by it in the other namespace. It accepts
 * every invitation into its own folder and says on stdout what reaches it. Each line it reads
 * starts a sync ("sync"), waits until no session of a sync holds its lock ("idle") or asks for
 * its number of trusts. It stops when its input ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class D2DPeer {
	private static void say(String line) {
		System.out.println("D2D " + line);
	}

	@Test
	public void serve() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Received");
		dir.mkdirs();
		String folder = dir.getPath() + "/";
		D2DService[] service = new D2DService[1];
		service[0] = D2DSyncTest.device("peer", D2DSyncTest.listener((name, a) -> {
			if (name.equals("onInvitedToTrust")) {
				service[0].setServerSourceFolder(folder);
				service[0].setServerTrustKey(true, (Integer) a[2]);
				return a[2];
			} else if (name.equals("onUpdateInvitedState")) {
				for (TrustFolderData t : DBManager.getInstance().getTrustFolderList(folder)) say("TRUST " + t.trustUUID + " " + t.trustMode);
			} else if (name.equals("onSyncFileSucceed")) {
				say("FILE " + a[1] + " " + ByteBuffer.wrap((byte[]) a[2]).getInt() + " " + new File(a[0] + "" + a[1]).length());
			} else if (name.equals("onFinished") && a[0] != null) {
				say("FINISHED " + a[1]);
			} else if (name.equals("onLostTrust")) {
				say("LOST " + ((TrustFolderData) a[0]).trustUUID);
			}
			return null;
		}));
		say("READY " + DBManager.getDeviceMACAddress());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			if (line.equals("sync")) service[0].startSyncAllDevices();
			else if (line.equals("idle")) {
				while (ConnectionLock.getInstance().getlock() != 0) Thread.sleep(100);
				say("IDLE 0");
			}
			else say("TRUSTS " + DBManager.getInstance().getTrustFolderList().size());
		}
		service[0].stopService();
	}
}
