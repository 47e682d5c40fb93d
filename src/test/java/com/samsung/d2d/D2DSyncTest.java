package com.samsung.d2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import com.samsung.d2d.network.BroadcastClient;
import com.samsung.d2d.network.D2DClient;
import com.samsung.sphoto.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

/**
 * Two devices: this JVM, in the private network namespace the test run starts in, and D2DPeer in
 * a namespace made here, joined by a veth pair whose ends are both named wlan0. The sweep skips
 * x.y.z.1 (the router on a Wi-Fi network), so the devices are .2 and .3.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class D2DSyncTest {
	/**
	 * The pid gives each JVM its own namespace name.
	 */
	private static final String NS = "d2d" + ProcessHandle.current().pid();
	/**
	 * Each entry is {method name, argument array}, added by the listeners that startDevice, t2 and
	 * t5 create.
	 */
	private static final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
	private static final BlockingQueue<String> peerLines = new LinkedBlockingQueue<>();
	/**
	 * Set before the namespace is created, so cleanUp still deletes the link and namespace if a
	 * later setup step fails; the exit codes of those deletes are ignored.
	 */
	private static boolean made;
	private static Process peer;
	/**
	 * Auto-flushing, so each println reaches the peer's stdin at once; D2DPeer acts on one line at
	 * a time.
	 */
	public static PrintWriter toPeer;
	private static String peerMac;
	private static D2DService service;
	private static DeviceInformation peerDevice;
	private static String folder;

	/** A listener for every interface of the library, answering through f (name, args). */
	static Object listener(BiFunction<String, Object[], Object> f) {
		// One dynamic proxy implements all four listener interfaces, so the same object can be
		// cast to whichever one the library expects.
		return Proxy.newProxyInstance(D2DSyncTest.class.getClassLoader(), new Class<?>[] {
				D2DService.D2DServiceListener.class, D2DService.D2DSyncListener.class,
				D2DTrustInviter.D2DTrustInviterListener.class, D2DClient.D2DClientListener.class },
				(p, m, a) -> {
					Object r = f.apply(m.getName(), a);
					// Only a method declared to return a boxed Boolean gets TRUE when f returns
					// null; any other result of f is passed through as it is.
					return r == null && m.getReturnType() == Boolean.class ? Boolean.TRUE : r;
				});
	}

	/** Starts a device as D2DServerService does. */
	static D2DService device(String name, Object listener) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new D2D().initialize(app);
		DBManager.getInstance().setDeviceName(name);
		D2DService s = new D2DService();
		s.setD2DServiceListener((D2DService.D2DServiceListener) listener);
		s.setD2DSyncListener((D2DService.D2DSyncListener) listener);
		Resources r = app.getResources();
		// The three raw resources for server, client and client trust store are opened from the
		// app's resources.
		s.initialize(r.openRawResource(R.raw.d2dserver), r.openRawResource(R.raw.d2dclient),
				r.openRawResource(R.raw.d2dclienttruststore));
		assertTrue(s.startService());
		return s;
	}

	private static int ip(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "ip";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// Returns the exit code of ip, 0 on success; its output is discarded, so a failure shows
		// only as a non-zero code.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	@BeforeClass
	public static void twoNamespaces() throws Exception {
		peerMac = startPeer(D2DPeer.class);
	}

	/** Makes the second namespace and starts the peer class there; returns the MAC it says READY with. */
	public static String startPeer(Class<?> peerClass) throws Exception {
		for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			// Only loopback may exist, meaning the JVM runs in a fresh namespace; there the veth
			// end named wlan0 can be created, and the sweep can reach only the peer.
			assertTrue("run the tests inside a private network namespace (unshare -n)", i.isLoopback());
		}
		peerLines.clear();
		// The hook runs cleanUp even if the JVM ends without reaching @AfterClass.
		Runtime.getRuntime().addShutdownHook(new Thread(D2DSyncTest::cleanUp));
		made = true;
		assertEquals(0, ip("netns", "add", NS));
		// One end is moved into NS as it is created, so both ends can be named wlan0.
		assertEquals(0, ip("link", "add", "wlan0", "type", "veth", "peer", "name", "wlan0", "netns", NS));
		assertEquals(0, ip("addr", "add", "10.77.0.2/24", "dev", "wlan0"));
		assertEquals(0, ip("link", "set", "wlan0", "up"));
		assertEquals(0, ip("-n", NS, "addr", "add", "10.77.0.3/24", "dev", "wlan0"));
		assertEquals(0, ip("-n", NS, "link", "set", "wlan0", "up"));
		// The loopback of a new namespace starts down.
		assertEquals(0, ip("-n", NS, "link", "set", "lo", "up"));
		// The child runs JUnitCore on the peer class with this JVM's class path inside NS; its
		// stderr is discarded, so only its stdout reaches the reader.
		peer = new ProcessBuilder("ip", "netns", "exec", NS, System.getProperty("java.home") + "/bin/java",
				"-Xmx1g", "-Drobolectric.usePreinstrumentedJars=false", "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"org.junit.runner.JUnitCore", peerClass.getName())
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		toPeer = new PrintWriter(peer.getOutputStream(), true);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					// JUnitCore's dots may come first
					if (line.contains("D2D ")) peerLines.add(line.substring(line.indexOf("D2D ") + 4));
				}
			} catch (Exception e) {
			}
		});
		// As a daemon, the thread does not keep the JVM alive while it waits on a read.
		reader.setDaemon(true);
		reader.start();
		// Blocks until the peer prints READY and returns the next word, the MAC address it
		// reports.
		return peerSays("READY").split(" ")[1];
	}

	@AfterClass
	public static void cleanUp() {
		if (service != null) service.stopService();
		service = null;
		// The local service is stopped first; the peer then gets 10 seconds to exit before it is
		// killed.
		if (peer != null) peer.destroy();
		try {
			if (peer != null && !peer.waitFor(10, TimeUnit.SECONDS)) peer.destroyForcibly().waitFor();
			if (made) {
				// Cleared before the deletes, so a second call, such as the shutdown hook after
				// @AfterClass, leaves the namespace alone.
				made = false;
				// Deleting this end of a veth pair also removes the end inside NS.
				ip("link", "del", "wlan0");
				ip("netns", "del", NS);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The next line of the peer that starts with one of the words. */
	public static String peerSays(String... words) throws InterruptedException {
		// Lines that start with none of the words are dropped for good. For example,
		// peerSays("FINISHED", "FILE") returns whichever comes first, so a FILE line ahead of
		// FINISHED shows up as a mismatch.
		for (String line; (line = peerLines.poll(60, TimeUnit.SECONDS)) != null; ) {
			for (String word : words) {
				if (line.startsWith(word + " ")) return line;
			}
		}
		throw new AssertionError("the peer did not say " + String.join(" or ", words));
	}

	/** Waits until the peer's session of the last sync has closed: it ends after the peer said FINISHED. */
	private static void peerIsIdle() throws InterruptedException {
		toPeer.println("idle");
		peerSays("IDLE");
	}

	/** The arguments of the next call of this listener method. */
	private static Object[] called(String name) throws InterruptedException {
		// Events with other names are discarded while waiting.
		for (Object[] e; (e = events.poll(60, TimeUnit.SECONDS)) != null; ) {
			if (e[0].equals(name)) return (Object[]) e[1];
		}
		throw new AssertionError(name + " was not called");
	}

	private static void startDevice() throws Exception {
		// The device starts once, and later tests reuse the same service and folder.
		if (service != null) return;
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Camera");
		// mkdirs returns false for an existing folder, so Camera must not exist yet in the files
		// directory.
		assertTrue(dir.mkdirs());
		folder = dir.getPath() + "/";
		service = device("me", listener((name, a) -> {
			events.add(new Object[] { name, a });
			// user data: the length of the file's name
			return name.equals("onGetUserData") ? ByteBuffer.allocate(4).putInt(((String) a[1]).length()).array() : null;
		}));
	}

	@Test
	public void t1_peerIsFoundByTheUdpSweep() throws Exception {
		startDevice();
		// Starts the sweep in invite mode; the peer answers from 10.77.0.3.
		assertTrue(service.searchConnectableDevices(folder, BroadcastClient.BROADCAST_MODE_INVITE));
		Object[] a = called("onUpdateConnectableDeviceInformation");
		peerDevice = (DeviceInformation) a[0];
		assertEquals(peerMac, peerDevice.macAddress);
		assertEquals("10.77.0.3", peerDevice.ip);
		assertEquals("peer", peerDevice.displayName);
		assertEquals(false, a[1]);
	}

	@Test
	public void t2_acceptedInvitationStoresOneTrustOnBothWithModesReversed() throws Exception {
		// Null here means t1 did not run or did not find the peer.
		assertNotNull(peerDevice);
		D2DTrustInviter inviter = new D2DTrustInviter();
		inviter.setD2DTrustInviterListener((D2DTrustInviter.D2DTrustInviterListener) listener((name, a) -> {
			events.add(new Object[] { name, a });
			return null;
		}));
		assertTrue("the invitation started", inviter.inviteTrust(peerDevice, folder, TrustFolderInformation.TRUST_TYPE_PUBLICATION));
		Object[] a = called("onUpdateInvitedState");
		assertEquals("peer", a[0]);
		assertEquals(true, a[4]);
		TrustFolderData mine = DBManager.getInstance().getTrustFolderList(folder).get(0);
		assertEquals(peerMac, mine.macAddress);
		assertEquals(TrustFolderInformation.TRUST_TYPE_PUBLICATION, mine.trustMode);
		// The peer prints this line from its onUpdateInvitedState after storing the same UUID with
		// the opposite mode, subscription.
		assertEquals("TRUST " + mine.trustUUID + " " + TrustFolderInformation.TRUST_TYPE_SUBSCRIPTION, peerSays("TRUST"));
		service.setInviteState(false);
	}

	@Test
	public void t3_syncCopiesNewFilesWithUserDataAndASecondSyncCopiesNothing() throws Exception {
		// The peer reports each file with the int from its user data, here the name length, and
		// with the received size: a.jpg gives 5 and 3000, movie.mp4 gives 9 and 5000.
		Files.write(new File(folder, "a.jpg").toPath(), new byte[3000]);
		Files.write(new File(folder, "movie.mp4").toPath(), new byte[5000]);
		// Drops earlier events so that called below sees only this sync's events.
		events.clear();
		assertTrue(service.startSyncAllDevices());
		String one = peerSays("FILE"), two = peerSays("FILE");
		// The two FILE lines may come in either order, so they are sorted before comparing.
		assertEquals("FILE a.jpg 5 3000, FILE movie.mp4 9 5000", one.compareTo(two) < 0 ? one + ", " + two : two + ", " + one);
		// A sync that copied files reports FLAG_SYNC_FILES together with FLAG_SUCCEED.
		assertEquals("FINISHED " + (D2D.FLAG_SUCCEED | D2D.FLAG_SYNC_FILES), peerSays("FINISHED"));
		called("onDisconnected");
		// The next sync starts only after the peer's session of this one has closed.
		peerIsIdle();

		assertTrue(service.startSyncAllDevices());
		// Accepting FILE as well makes a file copied a second time fail this comparison rather
		// than be skipped over.
		assertEquals("FINISHED " + D2D.FLAG_SUCCEED, peerSays("FINISHED", "FILE"));
		called("onDisconnected");

		// the peer's own sync pulls only the file that is new since
		Files.write(new File(folder, "b.png").toPath(), new byte[100]);
		peerIsIdle();
		toPeer.println("sync");
		// Only b.png arrives, with name length 5 and 100 bytes; the other two files are already on
		// the peer.
		assertEquals("FILE b.png 5 100", peerSays("FILE", "FINISHED"));
		assertEquals("FINISHED " + (D2D.FLAG_SUCCEED | D2D.FLAG_SYNC_FILES), peerSays("FINISHED"));
	}

	@Test
	public void t4_removedTrustIsRemovedOnThePeer() throws Exception {
		String uuid = DBManager.getInstance().getTrustFolderList(folder).get(0).trustUUID;
		// The trust is removed from the local store first, and removeTrust then tells the peer.
		DBManager.getInstance().removeTrust(uuid);
		assertTrue(service.removeTrust(uuid));
		assertEquals("LOST " + uuid, peerSays("LOST"));
		String trusts = "";
		// The peer can report LOST before its store is empty, so the count is polled up to 50
		// times, 100 ms apart.
		for (int i = 0; i < 50 && !trusts.equals("TRUSTS 0"); i++) {
			Thread.sleep(100);
			toPeer.println("trusts");
			trusts = peerSays("TRUSTS");
		}
		assertEquals("TRUSTS 0", trusts);
	}

	@Test
	public void t5_clientWithoutSocketFactoryFailsCleanly() throws Exception {
		// The client is built with null and must report the failure through its listener.
		D2DClient client = new D2DClient(null);
		events.clear();
		client.setListener((D2DClient.D2DClientListener) listener((name, a) -> {
			events.add(new Object[] { name, a });
			return null;
		}));
		client.readyToSyncDirectory(new DeviceInformation("02:00:00:00:00:09", "nobody", "10.77.0.9"), 9000);
		// readyToSyncDirectory leaves the client in a non-zero state before run.
		assertFalse(client.getState() == 0);
		// run is called directly on the test thread, not in a new thread.
		client.run();
		// Failing to connect gives onFailed the flags FAILED and CONNECT; onFinished then carries
		// FLAG_SYNC_LAST_TIME, and the state returns to 0.
		assertEquals(D2D.FLAG_FAILED | D2D.FLAG_CONNECT, called("onFailed")[0]);
		assertEquals(D2D.FLAG_SYNC_LAST_TIME, called("onFinished")[1]);
		called("onDisconnected");
		assertEquals(0, client.getState());
	}
}
