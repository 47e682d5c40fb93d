/*
 * Runs the device-to-device sync server as a sticky Android service. onCreate initializes the D2D
 * library and registers a Wi-Fi receiver, and it starts the server right away only when Wi-Fi is
 * connected. After that, the receiver feeds the shared NetworkConnection, whose listener starts or
 * stops the server and schedules an automatic sync two minutes after a connection. Server
 * callbacks queue trust invitations and update albums, notifications and the registered
 * D2DServerServiceListener. Album sync states are reset through a Handler, and the static
 * mInstance exposes the live service to callbacks and other classes.
 */
package com.samsung.sphoto.module.folderlist;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.d2d.D2D;
import com.samsung.d2d.D2DService;
import com.samsung.d2d.DBManager;
import com.samsung.d2d.DeviceInformation;
import com.samsung.d2d.TrustFolderData;
import com.samsung.d2d.TrustFolderInformation;
import com.samsung.d2d.db.TrustAllFolderManager;
import com.samsung.d2d.network.BroadcastClient;
import com.samsung.d2d.util.D2DFileFilter;
import com.samsung.d2d.util.D2DUtil;
import com.samsung.d2d.util.Log;
import com.samsung.sphoto.MainActivity;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.AppPreference;
import com.samsung.sphoto.model.ModelUtil;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.NetworkConnection;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;

public class D2DServerService extends Service {
	private static final String CLASS_NAME = "D2DServerService";
	private static final String BATTERY_NOTI_FLAG = "batterynotiflag";
	/**
	 * Message code handled by UIWorkHandler; clearSyncState posts it so that every album's sync
	 * state is reset on the handler's thread.
	 */
	private static final int MSG_CLEAR_SYNC_STATE = 1;
	private D2DService mD2DService;
	// Offered by the server thread, read and changed by the main thread: a concurrent deque.
	private final Queue<TrustItems> mTrustInvitaionQueue = new ConcurrentLinkedDeque<TrustItems>();
	/**
	 * Receives the delayed message posted by mNetworkConnectionListener.onConnected and then runs
	 * startSyncAllDevices.
	 */
	private D2DAutoSyncHandler mD2DAutoSyncHandler = new D2DAutoSyncHandler();
	/**
	 * A Handler built without a looper binds to the thread that constructs the service, so
	 * clearSyncState can be called from any callback thread.
	 */
	private UIWorkHandler uiWorkHandler = new UIWorkHandler();
	private D2DServerServiceListener mListener = null;
	private static long batteryNotificationTimeStamp =-3600;
	/**
	 * Static, so it is shared across service instances; onCreate and isConnected re-create it if
	 * it is null and attach this instance's listener.
	 */
	public static NetworkConnection mNetworkConnection = new NetworkConnection();
	private D2DUpdateDeviceListener mUpdateDeviceListener = null;
	private BroadcastClient.OnFailedListener mBroadcastFailedListener = null;

	private SyncItems mSyncItems = new SyncItems();

	/**
	 * Set by searchConnectableDevices when Wi-Fi is off. The receiver retries the search with it
	 * once Wi-Fi connects, and setInviteState(false) clears it.
	 */
	private String mFolderPathForTrust = null;
	/**
	 * Assigned in onCreate and cleared in onDestroy only if it still points at the instance being
	 * destroyed.
	 */
	private static D2DServerService mInstance = null;

	/**
	 * Non-null while an auto-sync alarm is scheduled; every read and write happens under
	 * alarmIntentLock.
	 */
	private PendingIntent mAlarmIntent;
	private Object alarmIntentLock = new Object();

	/**
	 * Returns null before onCreate and after onDestroy; D2DAutoSyncHandler checks for this before
	 * using it.
	 */
	public static D2DServerService getInstance() {
		return mInstance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so any bind attempt throws.
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so that listeners which call getInstance() during startup find
		// this instance.
		mInstance = this;
		Logger.debug("D2DServerService", "onCraete", "D2DServer OnCreate!");
		D2D d2d = new D2D();
		// An unsupported-SDK failure is only printed, and creation carries on with the rest of
		// setup.
		try {
			d2d.initialize(getApplicationContext());
		} catch (SsdkUnsupportedException e) {
			e.printStackTrace();
		}
		updateDeviceName();

		mD2DService = new D2DService();
		mD2DService.setD2DServiceListener(mD2DServiceListener);
		mD2DService.setD2DSyncListener(mD2DSyncListener);
		// The three raw resource streams are handed to the library in this fixed order after both
		// listeners are attached.
		mD2DService.initialize(getResources().openRawResource(R.raw.d2dserver),
			getResources().openRawResource(R.raw.d2dclient),
			getResources().openRawResource(R.raw.d2dclienttruststore));
		if(mNetworkConnection == null){
			mNetworkConnection = new NetworkConnection();
		}
		// Replaces any listener left on the shared connection by an earlier instance.
		mNetworkConnection.setListener(mNetworkConnectionListener);
		// Both actions use the same receiver, so the single unregisterReceiver call in onDestroy
		// removes both registrations.
		registerReceiver(mD2DBroadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		registerReceiver(mD2DBroadcastReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		
		ConnectivityManager conn = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Without Wi-Fi the server stays stopped until the network listener reports a connection.
		if (wifi.isConnected()) {
			startService();

		} else {
				onLog("D2D", "Fail to start d2d server. Wifi is not connected");
		}
		// If the main activity already exists, it is told to register its D2D listener with this
		// new instance.
		if(SApp.getActivity() != null) {
			((MainActivity)SApp.getActivity()).setD2DListener();
		}
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY asks the system to re-create the service after it is killed; the intent
		// itself is ignored.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mD2DBroadcastReceiver);
		// Drops any pending auto-sync message so that no sync starts after teardown.
		mD2DAutoSyncHandler.removeCallbacksAndMessages(null);
		stopService();
		// Also cancels an alarm that stopService skips, since stopService cancels only when the
		// server was running.
		cancelAutoSyncAlarm();
		// A newer instance may already have replaced mInstance; in that case the shared
		// connection's listener is left alone.
		if (mInstance == this) {
			mInstance = null;
			if (mNetworkConnection != null) {
				mNetworkConnection.setListener(null);
			}
		}
	}

	public TrustItems peekInvitation() {
		// Returns null when no invitation is queued.
		return mTrustInvitaionQueue.peek();
	}

	public TrustItems pollInvitation() {
		return mTrustInvitaionQueue.poll();
	}

	public int getInvitationSize() {
		return mTrustInvitaionQueue.size();
	}

	/**
	 * offer on a ConcurrentLinkedDeque always succeeds. When the main activity is not resumed, an
	 * invite popup is also generated.
	 */
	public boolean offerInvitation(TrustItems items) {
		boolean ret = mTrustInvitaionQueue.offer(items);

		if (!isOnResumed()) {
			D2DNotificationManager.getInstance().generateInvitePopup(items.deviceInfo, items.strFolderPath, items.trustKey
				, items.trustMode);
		}
		

		return ret;
	}

	public final SyncItems getCurrentSyncItems() {
		return mSyncItems;
	}

	/**
	 * Returns the first queued invitation that matches both the trust key and the MAC address. A
	 * null macAddress never matches.
	 */
	public TrustItems getInvitation(int trustKey, String macAddress) {
		Iterator<TrustItems> iterator = mTrustInvitaionQueue.iterator();
		TrustItems items;

		while (iterator.hasNext()) {
			items = iterator.next();

			if (items.trustKey == trustKey && macAddress != null
				&& macAddress.compareTo(items.deviceInfo.macAddress) == 0) {
				return items;
			}
		}

		return null;
	}

	/**
	 * Removes only the first matching invitation and reports whether one was found.
	 */
	public boolean removeInvitation(int trustKey, String macAddress) {
		Iterator<TrustItems> iterator = mTrustInvitaionQueue.iterator();
		TrustItems items;

		while (iterator.hasNext()) {
			items = iterator.next();

			if (items.trustKey == trustKey && macAddress != null
				&& macAddress.compareTo(items.deviceInfo.macAddress) == 0) {
				iterator.remove();
				return true;
			}
		}

		return false;
	}

	/**
	 * The cast holds because the field is a ConcurrentLinkedDeque. Moving the match to the head
	 * makes the next peekInvitation or pollInvitation return it.
	 */
	public boolean moveToFirstOrder(int trustKey, String macAddress) {
		Iterator<TrustItems> iterator = mTrustInvitaionQueue.iterator();
		TrustItems items;

		while (iterator.hasNext()) {
			items = iterator.next();

			if (items.trustKey == trustKey && macAddress != null
				&& macAddress.compareTo(items.deviceInfo.macAddress) == 0) {
				iterator.remove();
				((Deque<TrustItems>) mTrustInvitaionQueue).addFirst(items);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the last path segment and ignores one trailing separator. Example:
	 * "/sdcard/DCIM/Camera/" has length 20 and a trailing '/', so len=2. lastIndexOf('/', 18)=12
	 * gives "/Camera/", and substring(1, 7) gives "Camera". Null or empty input returns null.
	 */
	public String getFolderName(String strFolderPath) {
		String separator = File.separator;
		Logger.debug("D2DServerService", "getFolderName", "FolderName: " + strFolderPath);
		// Any backslash in the path switches the separator to backslash, whatever File.separator
		// is.
		if(strFolderPath != null && strFolderPath.contains("\\")){
			separator = "\\";
		}
		String strFolderNmae = null;
		if (strFolderPath != null && strFolderPath.length() > 0) {
			int len = 1;
			String strTemp = Character.toString(strFolderPath.charAt(strFolderPath
				.length() - 1));
			if (strTemp.compareTo(separator) == 0)
				len = 2;

			strFolderNmae = strFolderPath.substring(strFolderPath
				.lastIndexOf(separator, strFolderPath.length() - len));
			strFolderNmae = strFolderNmae.substring(1,
				strFolderNmae.length() - len + 1);
		}

		return strFolderNmae;
	}

	/**
	 * Shortens names to 20 characters plus an ellipsis and keeps a trailing "(...)" suffix.
	 * Example: "MyVeryLongFolderNameHere (3)" has '(' at 25, so it becomes
	 * "MyVeryLongFolderName... (3)". A long name whose '(' sits at index 1–20 is returned
	 * unchanged.
	 */
	public String getDownSizeName(String strName) {
		String strResult = strName;
		if (strName != null && (strName.lastIndexOf('(') > 20 || (strName.lastIndexOf('(') < 0 && strName.length() > 20))) {
			strResult = strName.substring(0, 20)
				+ ((strName.lastIndexOf('(') > 0) ? "... "
					+ strName.substring(strName.lastIndexOf('('), strName.length()) : "...");
		}
		return strResult;
	}

	/**
	 * Every synchronized method here locks the same anonymous listener object, so these callbacks
	 * run one at a time.
	 */
	private D2DService.D2DServiceListener mD2DServiceListener = new D2DService.D2DServiceListener() {

		@Override
		public synchronized void onUpdateConnectableDeviceInformation(
			DeviceInformation deviceInfo, boolean trusted) {
			if (mUpdateDeviceListener != null) {
				mUpdateDeviceListener.onUpdateConnectableDeviceInformation(deviceInfo, trusted);
			}
		}

		@Override
		public synchronized int onInvitedToTrust(DeviceInformation device,
			String dstFolderPath, int trustKeyClient, int trustMode) {
			// An invitation with a key and MAC already in the queue is not added again, but the
			// client key is returned either way.
			if (D2DServerService.getInstance().getInvitation(trustKeyClient, device.macAddress) == null) {
				D2DServerService.getInstance().offerInvitation(
					new TrustItems(device, dstFolderPath, trustKeyClient, trustMode));
			}

			// State 1 is the same resumed test that isOnResumed uses; the visible trust list is
			// refreshed only then.
			if (SApp.getActivity() != null && ((MainActivity) SApp.getActivity()).getState() == 1) {
				((MainActivity) SApp.getActivity()).showTrustFolderList();
			}

			return trustKeyClient;
		}

		@Override
		public synchronized Boolean onCheckSyncPossible() {
			return isSyncPossible();
		}

		// Returns four bytes holding tag 0 in ByteBuffer's default big-endian order.
		// onSyncFileSucceed decodes this layout.
		@Override
		public synchronized byte[] onGetUserData(String folderPath, String fileName) {
			Logger.debug("D2DServerService", "onGetUserData", "folderPath: " + folderPath + "fileName: " + fileName);
			String strFilePath = folderPath;
			if (!D2DUtil.isAllFolder(folderPath)) {
				strFilePath += fileName;
			}

			if (folderPath.lastIndexOf(File.separator) == folderPath.length() - 1)
				folderPath = folderPath.substring(0, folderPath.length() - 1);

			int tag = 0;
			ByteBuffer buff = ByteBuffer.allocate(4).putInt(tag);

			return buff.array();
		}

		@Override
		public synchronized void onUpdateInvitedState(DeviceInformation deviceInfo, String sourcePath,
			int trustKey, int trustMode, boolean succeed) {
			Logger.debug("D2DServerService", "onUpdateInvitedState", "");
			if (SApp.getActivity() != null && ((MainActivity) SApp.getActivity()).getState() == 1) {
				((MainActivity) SApp.getActivity()).removeTrustItems(trustKey, deviceInfo.macAddress);
			}

			// Only a failed invitation is dropped from the queue here.
			if (!succeed) {
				D2DServerService.getInstance().removeInvitation(trustKey,
					deviceInfo.macAddress);
			}

			if (!isOnResumed()) {
				D2DNotificationManager.getInstance().updateInvitePopup();
			}

			if (mListener != null) {
				mListener.onUpdateInvitedState(deviceInfo.displayName, sourcePath, trustKey
					, trustMode, succeed);
			}
		}

		@Override
		public synchronized void onLostTrust(TrustFolderData trustFolderData) {
			if (mListener != null) {
				mListener.onLostTrust(trustFolderData);
			}
		}

		@Override
		public synchronized void onSyncFileSucceed(String folderPath,
			String fileName, byte[] userData, boolean isAutoSync) {
			// Simple concatenation, so folderPath is expected to end with a separator.
			String filePath = folderPath + fileName;
			Logger.debug("D2DServerService", "onSyncFileSucceed", "filePath: " + filePath);
			if (mListener != null) {
				mListener.onSyncFileSucceed(filePath, isAutoSync);
			}

			int nTag = 0;

			// Expects exactly four bytes of user data: more overflows put, and fewer leaves getInt
			// short. The bytes are read as the big-endian int that onGetUserData produces.
			if (userData != null) {
				ByteBuffer buff = ByteBuffer.allocate(4).put(userData);
				buff.flip();
				nTag = buff.getInt();
			}
			D2DFileFilter fileFilter = new D2DFileFilter();

			// The file's own album and the three all-albums re-evaluate their sort before the new
			// file is added.
			Album album = PhotoManager.getInstance().getAlbum(
				ModelUtil.getPath(filePath));
			if (album != null) {
				album.updateSortType();
			}

			album = PhotoManager.getInstance().getAllAlbum();
			if (album != null) {
				album.updateSortType();
			}

			album = PhotoManager.getInstance().getPhotoAllAlbum();
			if (album != null) {
				album.updateSortType();
			}

			album = PhotoManager.getInstance().getVideoAllAlbum();
			if (album != null) {
				album.updateSortType();
			}

			// D2DFileFilter decides whether the received file is added as a video or as a photo.
			if (fileFilter.isVideo(filePath)) {
				PhotoManager.getInstance().addVideo(filePath, nTag);
			} else {
				PhotoManager.getInstance().addPhoto(filePath, nTag);
			}
		}

		@Override
		public void onVersionCheck(boolean succeed, int errorCode,
			String macAddress, String srcDeviceName, String destDeviceName, int trustMode) {
			// Only failed checks are forwarded, with versionMax always false.
			if (!succeed) {
				if (mListener != null) {
					Logger.debug("D2DServerService", "onVersionCheck", "");
					mListener.onVersionCheck(false, succeed, errorCode, macAddress, srcDeviceName, destDeviceName, trustMode);
				}
			}
		}
	};

	/**
	 * Sync Listener
	 */
	private D2DService.D2DSyncListener mD2DSyncListener = new D2DService.D2DSyncListener() {

		@Override
		public synchronized void onUpdateSyncFilesCondition(String targetDeviceName, String myFolderPath,
			boolean isSend, int cur, int all, boolean isAutoSync) {
			Logger.debug("D2DServerService", "onUpdateSyncFilesCondition", "[1] cur: " + cur + ", all: " + all);
			if (mListener != null) {
				// Count-based progress is sent through the size-based callback. The device name
				// also fills the UUID slot, and the sync mode is 3 for auto sync and 2 otherwise.
				mListener.onUpdateSyncFilesConditionBySize(targetDeviceName, targetDeviceName, myFolderPath, isSend, cur, all,
					isAutoSync ? 3 : 2);
			}
		}

		@Override
		public void onUpdateSyncFilesCondition2(String strTrustUUID, String targetDeviceName, String myFolderPath, boolean isSend,
			long nCurSize, long nSizeOfAllFiles, int nSyncMode) {
			Logger.debug("D2DServerService", "onUpdateSyncFilesCondition2", "[2] cur: " + nCurSize + ", all: " + nSizeOfAllFiles);
			if (mListener != null) {
				mListener.onUpdateSyncFilesConditionBySize(strTrustUUID, targetDeviceName, myFolderPath, isSend, nCurSize, nSizeOfAllFiles,
					nSyncMode);
			}

		}

		@Override
		public void onBatteryUpdate() {
			D2DUtil.getInstance().updateBatteryInfo(getApplicationContext());
		}

		@Override
		public void onConnected(String macAddress) {

		}

		@Override
		public void onDisconnected() {
		}

		@Override
		public void onStartImageSharing(int nSizeOfAllImage) {
		}

		@Override
		public void onUpdateLastSyncID(String macAddress, String sourceFolder) {
		}

		// Each flag is a bit in stateFlag. When FLAG_SYNC_LAST_TIME is set, only the sync item is
		// reset and everything else is skipped.
		@Override
		public void onFinished(String myFolderPath, int stateFlag) {
			/***********************************************************
			 * Remove Sync item which was onGoingSync so far.
			 */
			mSyncItems.unset();

			if((stateFlag & D2D.FLAG_SYNC_LAST_TIME) == 0 && myFolderPath != null) {
				D2DNotificationManager.getInstance().closeNotification(myFolderPath);

				// Album lookups use the path without a trailing separator, so one is trimmed
				// first.
				if(myFolderPath.lastIndexOf(File.separator) == myFolderPath.length() - 1) {
					myFolderPath = myFolderPath.substring(0, myFolderPath.length() - 1);
				}

				Album curAlbum = PhotoManager.getInstance().getAlbum(
					myFolderPath);

				if (curAlbum != null && curAlbum.getSyncState() != 0) {
					curAlbum.setSyncState(0);
				}
				// The end-of-files callback fires only when FLAG_SYNC_FILES is set, and curAlbum
				// may be null here.
				if ((stateFlag & D2D.FLAG_SYNC_FILES) != 0) {
				
					if (mListener != null) {
						mListener.onEndSyncFiles(curAlbum);
					}
				}
			}
		}

		@Override
		public void onFailed(int stateFlag) {
			// The flags are tested independently, so a single failure can raise both the space
			// notice and the battery notice.
			if ((stateFlag & D2D.FLAG_NOT_ENOUGH_SPACE) != 0) {
				D2DNotificationManager.getInstance().generateNoticeNotification(9096, R.string.description_not_enough_space);
			}
			if ((stateFlag & D2D.FLAG_BATTERY) != 0) {
				Logger.debug("D2DServerService", "onFailed", "Battery Check Failed..");
				showBatteryShortageNoti();
			}
			// Album sync states are cleared only when a listener is registered.
			if (mListener != null) {
				clearSyncState();
				mListener.onFailed();
			}
		}

		@Override
		public void onSendRequestTrustKey(int value) {

		}

	};

	private Log.D2DLogListener mD2DLogListener = new Log.D2DLogListener() {

		@Override
		public void onLog(String tag, String message) {
			// Library log lines go to logcat with the tag prefixed by "D2D_".
			android.util.Log.d("D2D_" + tag, message);
		}
	};

	private void showBatteryShortageNoti() {
		// The preference flag defaults to true and is set to false before the notice is shown.
		// Once false, later battery failures produce no notice.
		boolean canGenerateNoti = AppPreference.getInstance().get(
			BATTERY_NOTI_FLAG, true);
		if (canGenerateNoti) {
			Logger.debug("D2DServerService", "startSyncAllDevices", "Noti Generated");
			AppPreference.getInstance().put(BATTERY_NOTI_FLAG, false);
			D2DNotificationManager.getInstance().generateNoticeNotification(9095, R.string.description_battery_less);
		}
	}

	/**
	 * The body is empty, so the onLog calls in this class produce no output.
	 */
	public static void onLog(String tag, String message) {
	}

	/**
	 * When Wi-Fi is off, the listener gets failure code 100, the folder is remembered and Wi-Fi is
	 * switched on. The broadcast receiver resumes the search once Wi-Fi connects, unless the invite
	 * state ends first (setInviteState(false)).
	 */
	public boolean searchConnectableDevices(String folderPath, int broadcastType) {
		ConnectivityManager conn = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// When Wi-Fi is off, the call returns false whether or not enabling Wi-Fi succeeds. The
		// resumed search in the receiver always uses broadcastType 0.
		if (wifi.isConnected()) {
			return mD2DService.searchConnectableDevices(folderPath, broadcastType);
		} else{
			if (mBroadcastFailedListener != null) {
				mBroadcastFailedListener.onFailed(100);
			}
			mFolderPathForTrust = folderPath;
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager.setWifiEnabled(true)) {
				onLog("D2D", "Turn on wifi.");
			} else {
				onLog("D2D", "Trying to turn on wifi.");
			}
			return false;
		}
	}

	/**
	 * A local copy is kept so this class can report failure code 100 itself when Wi-Fi is off.
	 */
	public void setBroadcastFailedLisenter(BroadcastClient.OnFailedListener l) {
		mD2DService.setBroadcastFailedLisenter(l);
		mBroadcastFailedListener = l;
	}

	/**
	 * When the dialog closes, the remembered folder is dropped so a later Wi-Fi connection does
	 * not start a search.
	 */
	public void setInviteState(boolean bInviteDialogShowed) {
		mD2DService.setInviteState(bInviteDialogShowed);
		if (!bInviteDialogShowed) {
			mFolderPathForTrust = null;
		}
	}

	public void setD2DServerServiceListener(D2DServerServiceListener listener
	) {
		this.mListener = listener;
	}

	public void setD2DUpdateDeviceListener(D2DUpdateDeviceListener listener) {
		this.mUpdateDeviceListener = listener;
	}

	public boolean hasListner() {
		return mListener != null;
	}

	public void responseToReqeustInvite(int trustKey, String srcFolderPath, boolean isAccept) {
		// The source folder is set before the accept decision and the trust key are passed on.
		mD2DService.setServerSourceFolder(srcFolderPath);
		mD2DService.setServerTrustKey(isAccept, trustKey);
	}

	public void stopTrustInvitation(int nTrustKey) {
		mD2DService.stopTrustInvitation(nTrustKey);
	}

	public void removeTrust(String uuid) {
		mD2DService.removeTrust(uuid);
	}

	public void startSyncAllDevices() {
		Logger.debug("D2DServerService", "startSyncAllDevices", "");
		// Starts the server if it is stopped, without checking Wi-Fi first.
		if(mD2DService != null && !mD2DService.isStartService()){
			startService();
		}
		D2DUtil.getInstance().updateBatteryInfo(getApplicationContext());

		// isSyncPossible always returns true; calling it still sets the image-write sleep time for
		// this run.
		if(mD2DService != null && mD2DService.isStartService() && isSyncPossible()){
			Logger.debug("D2DServerService", "startSyncAllDevices","start Syncing");
			int nBatteryRemains = D2DUtil.getInstance().getBattery();
			D2DUtil.getInstance().isPlugged();

			D2DUtil.getInstance().setBattery(nBatteryRemains);

			// The four all-folder path lists are refreshed before the library sync starts, so
			// peers see the current file sets. Each album must be non-null here.
			TrustAllFolderManager.getInstance().updateFileList(
				TrustAllFolderManager.FolderType.AllFolder,
				getAllFolderFileList(PhotoManager.getInstance().getAllAlbum()
					.getPhotoList()),
				10);

			TrustAllFolderManager
				.getInstance()
				.updateFileList(
					TrustAllFolderManager.FolderType.VideoAllFolder,
					getAllFolderFileList(PhotoManager.getInstance()
						.getVideoAllAlbum().getPhotoList()),
					10);

			TrustAllFolderManager
				.getInstance()
				.updateFileList(
					TrustAllFolderManager.FolderType.PhotoAllFolder,
					getAllFolderFileList(PhotoManager.getInstance()
						.getPhotoAllAlbum().getPhotoList()),
					10);

			TrustAllFolderManager
				.getInstance()
				.updateFileList(
					TrustAllFolderManager.FolderType.FavouriteFolder,
					getAllFolderFileList(PhotoManager.getInstance()
						.getFavoriteAlbum().getPhotoList()),
					10);

			mD2DService.startSyncAllDevices();

			// Closes the same notice id that onFailed raises on a battery failure.
			D2DNotificationManager.getInstance().closeNotification(9095);
		} else {
			Logger.debug("D2DServerService", "startSyncAllDevices","Sync is not Possible");
		}
	}

	public static interface D2DServerServiceListener {
		public void onFailed();

		public void onFinished();

		public void onStartSyncFiles(Album album, boolean isAutoSync);

		public void onUpdateSyncFilesCondition(Album album, int cur, int all);

		public void onEndSyncFiles(Album album);

		public void onSyncFileSucceed(String filePath, boolean isAutoSync);

		public void onLostTrust(TrustFolderData trustFolderData);

		public void onUpdateInvitedState(String deviceName,
			String trustFolderPath, int trustKey, int trustMode, boolean excuteFlag);

		public void onVersionCheck(boolean versionMax, boolean succeed,
			int errorCode, String macAddress, String srcDeviceName, String strDeviceName, int trustMode);

		public void onUpdateSyncFilesConditionBySize(String strTrustUUID, String targetDeviceName, String myFolderPath, boolean isSend, long nCurSize, long nSizeOfAllFiles,
			int syncMode);
	}

	public static interface D2DUpdateDeviceListener {
		public void onUpdateConnectableDeviceInformation(
			DeviceInformation deviceInfo, boolean trusted);
	}

	/**
	 * An invitation is identified by the pair of trustKey and deviceInfo.macAddress. The
	 * no-argument constructor uses key -1 and both-way mode.
	 */
	public static class TrustItems {
		public DeviceInformation deviceInfo;
		public String  strFolderPath;
		public int trustKey;
		public int trustMode;

		public TrustItems() {
			deviceInfo = null;
			strFolderPath = null;
			trustKey = -1;
			trustMode = TrustFolderInformation.TRUST_TYPE_BOTH_WAY;
		}

		public TrustItems(String strDeviceName, String macAddress, String strFolderPath, int trustKey, int trustMode) {
			this.deviceInfo = new DeviceInformation();
			this.deviceInfo.displayName = strDeviceName;
			this.deviceInfo.macAddress = macAddress;
			this.strFolderPath = strFolderPath;
			this.trustKey = trustKey;
			this.trustMode = trustMode;
		}

		public TrustItems(DeviceInformation deviceInfo, String strFolderPath, int trustKey, int trustMode) {
			this.deviceInfo = deviceInfo;
			this.strFolderPath = strFolderPath;
			this.trustKey = trustKey;
			this.trustMode = trustMode;
		}
	}

	/**
	 * unset restores the idle values: isSend true, both counts 0 and both strings null.
	 */
	public static class SyncItems {
		public boolean isSend;
		public String targetDeviceName;
		public String myFolderPath;
		public int cur;
		public int all;

		public SyncItems() {
			unset();
		}

		public void unset() {
			this.targetDeviceName = null;
			this.myFolderPath = null;
			this.isSend = true;
			this.cur = 0;
			this.all = 0;
		}

		public void set(String targetDeviceName, String myFolderPath, boolean isSend, int cur, int all) {
			this.targetDeviceName = targetDeviceName;
			this.myFolderPath = myFolderPath;
			this.isSend = isSend;
			this.cur = cur;
			this.all = all;
		}
	}

	/**
	 * On API 17 and later, the name is read from the System setting "device_name" and then the
	 * Global one; older versions use Build.DEVICE. The model is then appended in parentheses.
	 * Example: "Kitchen Tab" with model "ABC-100" gives "Kitchen Tab (ABC-100)", and a null name
	 * gives "(ABC-100)".
	 */
	public void updateDeviceName() {
		String deviceName = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			deviceName = Settings.System.getString(getApplicationContext().
				getContentResolver(), "device_name");
			if (deviceName == null) {
				deviceName = Settings.Global.
					getString(getApplicationContext().getContentResolver(), "device_name");
			}
		} else {
			deviceName = android.os.Build.DEVICE;
		}
		if (deviceName == null)
			deviceName = "(" + android.os.Build.MODEL + ")";
		else
			deviceName = deviceName + " (" + android.os.Build.MODEL + ")";
		DBManager.getInstance().setDeviceName(deviceName);
	}

	private void startService() {
		// Safe to call repeatedly: the server and the alarm start only on the first call. The
		// notification close, name refresh and sync-state reset run on every call.
		if (!mD2DService.isStartService()) {
			mD2DService.startService();
			setAutoSyncAlarm();
			onLog("D2D_Service", "Start Service");
		}

		D2DNotificationManager.getInstance().closeNotification(-1);

		updateDeviceName();
		clearSyncState();
	}

	private void stopService() {
		if (mD2DService.isStartService()) {
			mD2DService.stopService();
			cancelAutoSyncAlarm();
			onLog("D2D_Service", "Stop Service");
			Logger.debug("D2DServerService", "stopService", "");
		}
		clearSyncState();
	}

	/**
	 * The alarm reference is dropped without cancelling it, so the next startService schedules a
	 * fresh alarm.
	 */
	public void stopServiceFromAlarmReceiver() {
		synchronized (alarmIntentLock) {
			if (mD2DService.isStartService()) {
				mD2DService.stopService();
				mAlarmIntent = null;
				Logger.debug("D2DServerService", "stopServiceFromAlarmReceiver", "");
			}
			clearSyncState();
		}
	}

	private NetworkConnection.ConnectionListener mNetworkConnectionListener = new 
	NetworkConnection.ConnectionListener() {

		@Override
		public void onConnected() {
			Logger.debug("D2DServerService", "mNetworkConnectionListener", "network is connected startService");
			// Posts an auto-sync message that fires 120000 ms (two minutes) after the connection.
			startService();
			mD2DAutoSyncHandler.sendEmptyMessageDelayed(0, 120000L);
		}

		@Override
		public void onDisConnected() {
			Logger.debug("D2DServerService", "mNetworkConnectionListener", "network is disconnected stopService");
			stopService();
		}

	};

	/**
	 * Schedules a single RTC alarm to D2DAlarmReceiver 60 s from now. RTC does not wake a sleeping
	 * device.
	 */
	private void setAutoSyncAlarm() {
		synchronized (alarmIntentLock) {
			if (mAlarmIntent == null) {
				Context context = getApplicationContext();

				AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
				Intent broadcastIntent = new Intent(context, D2DAlarmReceiver.class);
				mAlarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, broadcastIntent, 0);

				// Cancelling first removes any earlier alarm holding an equal PendingIntent before
				// the new time is set.
				alarmManager.cancel(mAlarmIntent);
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 60000, mAlarmIntent);
				Logger.debug("D2DServerService", "setAutoSyncAlarm", "setAutoSyncAlarm after 60sec");
			}
		}
	}

	private void cancelAutoSyncAlarm() {
		synchronized (alarmIntentLock) {
			if (mAlarmIntent != null) {
				AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
				alarmManager.cancel(mAlarmIntent);
				mAlarmIntent = null;
				Logger.debug("D2DServerService", "setAutoSyncAlarm", "cancelAutoSyncAlarm");
			}
		}
	}

	public boolean isScreenOn() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// API 20 and later use isInteractive; older versions fall back to isScreenOn.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
	}

	/**
	 * True only when the main activity exists and reports state 1.
	 */
	public boolean isOnResumed(){
		if(SApp.getActivity() != null && 
				((MainActivity) SApp.getActivity()).getState() == 1 ){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Always returns true. Its effect is the write sleep time: FAST when the app is resumed in
	 * folder-list mode, SLOW when resumed in any other mode, NORMAL in the background with the
	 * screen off, and SLOW in the background with the screen on.
	 */
	private boolean isSyncPossible() {
		boolean ret = true;
		boolean onResume = isOnResumed();
		if(onResume && ret){
			int nMode = FolderListMode.getCurrentMode();
			if(nMode == FolderListMode.FOLDER_LIST){
				D2DUtil.THREAD_IMAGE_WRITE_SLEEP_TIME = D2DUtil.THREAD_SLEEP_TIME_FAST;
			}else{
				D2DUtil.THREAD_IMAGE_WRITE_SLEEP_TIME = D2DUtil.THREAD_SLEEP_TIME_SLOW;
			}
			Logger.debug("D2DServerService", "isSyncPossible in OnResumed", "mMode:" + nMode + " Sleep Time:" + D2DUtil.THREAD_IMAGE_WRITE_SLEEP_TIME);
		}else if (ret){
			boolean screenOn = isScreenOn();
			if(!screenOn){
				D2DUtil.THREAD_IMAGE_WRITE_SLEEP_TIME = D2DUtil.THREAD_SLEEP_TIME_NORMAL;
				Logger.debug("D2DServerService", "isSyncPossible in BG / Screen Off", " Sleep Time:" + D2DUtil.THREAD_IMAGE_WRITE_SLEEP_TIME);
			}else{
				D2DUtil.THREAD_IMAGE_WRITE_SLEEP_TIME = D2DUtil.THREAD_SLEEP_TIME_SLOW;
				Logger.debug("D2DServerService", "isSyncPossible in BG / Screen On", " Sleep Time:" + D2DUtil.THREAD_IMAGE_WRITE_SLEEP_TIME);
			}
		}

		return ret;
	}

	/**
	 * False only when the power-supplied option is on (it defaults to true) and the device is not
	 * plugged in.
	 */
	private boolean isD2DRulesPossible() {
		boolean ret = true;
		if (true == AppPreference.getInstance().get("setting_d2d_rules_power_supplied_option", true)
			&& false == D2DUtil.getInstance().isPlugged()) {
			ret = false;
		}
		return ret;
	}

	private void clearSyncState() {
		Message msg = uiWorkHandler.obtainMessage(MSG_CLEAR_SYNC_STATE);
		uiWorkHandler.sendMessage(msg);
	}

	private class UIWorkHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_CLEAR_SYNC_STATE:
					Logger.debug("D2DServerService", "UIWorkHandler", "MSG_CLEAR_SYNC_STATE");
					ArrayList<Album> albums = PhotoManager.getInstance().getAlbumList();

					for (int i = 0; i < albums.size(); i++) {
						albums.get(i).setSyncState(0);
					}

					break;
				default:
					break;
			}
		}
	}

	/**
	 * Locks the photo list while copying so that its size and elements stay consistent. Null
	 * photos are skipped.
	 */
	private ArrayList<String> getAllFolderFileList(ArrayList<Photo> arrPhotoList) {
		ArrayList<String> inputList = new ArrayList<String>();

		synchronized (arrPhotoList) {
			for (int i = 0; i < arrPhotoList.size(); i++) {
				Photo photo = arrPhotoList.get(i);

				if (photo == null)
					continue;

				inputList.add(photo.getPathName());
			}
		}
		return inputList;
	}
	
	class D2DAutoSyncHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Removes other pending messages with the same code, so several queued connection
			// events start only one sync.
			removeMessages(msg.what);
			if(D2DServerService.getInstance() != null){
				D2DServerService.getInstance().updateDeviceName();
				D2DServerService.getInstance().startSyncAllDevices();
			}
		}
	}

	/**
	 * Re-creates the shared connection and attaches this listener if it is null, then asks it for
	 * the current state.
	 */
	public boolean isConnected() {
		if(mNetworkConnection == null){
			mNetworkConnection = new NetworkConnection();
			mNetworkConnection.setListener(mNetworkConnectionListener);
		}
		return mNetworkConnection.isConnected();
	}

	/**
	 * Each broadcast updates the NetworkConnection state, and a network-state change may also
	 * resume a pending trust search.
	 */
	private BroadcastReceiver mD2DBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Check WIFI ON / OFF event.
			if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)){
				// Only WIFI_STATE_DISABLED counts as off; enabling, enabled, disabling and unknown
				// all set the state to on.
				int nBTMode = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				if (nBTMode == WifiManager.WIFI_STATE_DISABLED) {
					Logger.debug("D2DServerService", "onReceive", "WIFI OFF");
					mNetworkConnection.setWifiState(false);
				} else {
					Logger.debug("D2DServerService", "onReceive", "WIFI ON");
					mNetworkConnection.setWifiState(true);
				}
			}
			// Runs for both registered actions, so the connection listener can start or stop the
			// server on either event.
			mNetworkConnection.checkNetworkConnection(context);

			if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				if(mFolderPathForTrust != null){
					synchronized (mFolderPathForTrust) {
						ConnectivityManager conn = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						// The search resumes only once Wi-Fi is actually connected; until then the
						// folder stays remembered for the next broadcast.
						if (wifi.isConnected()) {
							searchConnectableDevices(mFolderPathForTrust, 0);
							mFolderPathForTrust = null;
						}
					}
				}
			}
		}
	};
}
