package com.samsung.d2d;

import com.samsung.d2d.db.TrustFolderManager;
import com.samsung.d2d.network.BroadcastClient;
import com.samsung.d2d.network.BroadcastConnect;
import com.samsung.d2d.network.BroadcastServer;
import com.samsung.d2d.network.Connect;
import com.samsung.d2d.network.ConnectionLock;
import com.samsung.d2d.network.D2DClient;
import com.samsung.d2d.network.D2DSSLSocketFactory;
import com.samsung.d2d.network.D2DServer;
import com.samsung.d2d.util.Log;
import com.samsung.d2d.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Ties broadcast discovery, the sync server and the sync client together. Client syncs run one
 * device at a time from mClientSyncQueue, and ConnectionLock gates each one.
 */
public class D2DService {

	private static final String CLASS_NAME = "D2DService";
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_REQUEST_SHARE_DIRECTORY = 2;
    public static final int STATE_REQUEST_SYNC_DIRCTORY = 3;
    
	private final int mBroadcastPort;
	private final int mPort;
	private volatile boolean mIsStart;
	
	private BroadcastConnect mBroadcastConnect = null;
	private D2DServiceListener mListener = null;
	private D2DSyncListener mSyncListener = null;
	private Log.D2DLogListener mLogListener = null;
	
	/**
	 * Both maps are keyed by MAC address. While an entry is present, repeat reports of that device
	 * are ignored. Searching clears the first map and startSyncAllDevices clears the second.
	 */
	private final HashMap<String, DeviceInformation> mConnectableDevices = new HashMap<String, DeviceInformation>();
	private final HashMap<String, DeviceInformation> mTrustedDevices = new HashMap<String, DeviceInformation>();
	private final Queue<DeviceInformation> mClientSyncQueue = new ConcurrentLinkedQueue<DeviceInformation>();
	
	private D2DClient mD2DClient = null;
	private D2DServer mD2DServer = null;
	
	public interface D2DServiceListener {
		public int onInvitedToTrust(DeviceInformation deviceInfo, String uuid, int confirmCode, int trustMode);
		
		public void onUpdateConnectableDeviceInformation(DeviceInformation deviceInfo, boolean trusted);
		public byte[] onGetUserData(String myFolderPath, String syncCorePath);
		
		public Boolean onCheckSyncPossible();
		
		public void onUpdateInvitedState(DeviceInformation device, String uuid, int confirmCode, int type, boolean bResult);
		public void onSyncFileSucceed(String key, String path, byte[] userData, boolean isTrustMode);
		public void onLostTrust(TrustFolderData trustFolderData);
		void onVersionCheck(boolean succeed, int nErrMsg, String old_key, String trust_name, String key, int nFlag);
	}
	
	public interface D2DSyncListener {
		public void onUpdateSyncFilesCondition(String key, String path, boolean isCheckOut, int current, int num, boolean isTrustMode);
		public void onUpdateLastSyncID(String path, String key);
		public void onBatteryUpdate();
		public void onSendRequestTrustKey(int code);
		public void onFinished(String path, int message);
		public void onFailed(int message);
		public void onConnected(String key);
		public void onDisconnected();

		public void onStartImageSharing(int num);
		public void onUpdateSyncFilesCondition2(String strTrustUUID, String key, String path, boolean isCheckOut, long current, long num, int trustMode);
	}
	
	private final Connect.ConnectListener d2dConnectListener = new Connect.ConnectListener() {
		@Override
		public void onUpdateConnectableDeviceInformation(DeviceInformation deviceInfo, boolean trusted) {
			// A trusted report from broadcast counts only if the MAC is also in the stored device
			// list. An untrusted report is passed on as it is.
			if (trusted) {
				trusted = false;
				ArrayList<DeviceInformation> trustedDeviceList = DBManager
						.getInstance().getDeviceList();
				for (int i = 0; i < trustedDeviceList.size(); i++) {
					if (trustedDeviceList.get(i).macAddress
							.compareTo(deviceInfo.macAddress) == 0) {
						trusted = true;
						break;
					}
				}
			}
			// Only the first report per MAC between searches reaches the listener.
			if (!mConnectableDevices.containsKey(deviceInfo.macAddress)) {
				mConnectableDevices.put(deviceInfo.macAddress, deviceInfo);
				if(mListener != null){
					mListener.onUpdateConnectableDeviceInformation(deviceInfo, trusted);
				}
				if (mLogListener != null) {
					mLogListener.onLog("D2DService", "receiveAck COMMNAD_UPDATE_TRUST_DEVICE_ACK from " + deviceInfo.displayName);
				}
			}
		}

		@Override
		public void onUpdateTrustedDeviceInformation(DeviceInformation deviceInfo, boolean trusted) {
			// Reports are dropped while an invitation is in progress, and a MAC already seen this
			// round is dropped too.
			if((mBroadcastConnect != null && mBroadcastConnect.isInvitingState() == true) || mTrustedDevices.containsKey(deviceInfo.macAddress))
			{
				return;
			}

			// The MAC is recorded before the DB check, so a device that is not stored is still
			// skipped until the map is cleared.
			mTrustedDevices.put(deviceInfo.macAddress, deviceInfo);
			
			ArrayList<DeviceInformation> deviceList = DBManager.getInstance().getDeviceList();
			for (int i = 0; i < deviceList.size(); i++) {
				if (deviceList.get(i).macAddress.compareTo(deviceInfo.macAddress) == 0) {
					// Name and IP are stored first, so the DeviceInformation read back and queued
					// carries the address just reported.
					DBManager.getInstance().updateDeviceInformation(deviceInfo.macAddress, deviceInfo.displayName, deviceInfo.ip);
					
					offerSyncDevice(DBManager.getInstance().getDeviceInformaiton(deviceInfo.macAddress));
					break;
				}
			}
		}

		@Override
		public void onUpdateRemoveTrust(TrustFolderData trustFolderData) {
			Logger.debug(CLASS_NAME, "onUpdateRemoveTrust", "");
			if(mListener != null){
				mListener.onLostTrust(trustFolderData);
			}
		}
	};
	
	private final D2DServer.D2DServerListener d2dServerListener = new D2DServer.D2DServerListener() {
		
		@Override
		public synchronized Boolean onCheckSyncPossible() {
			if (mListener != null) {
				return mListener.onCheckSyncPossible();
			}
			// With no listener registered, sync is treated as possible.
			return true;
		}

		@Override
		public synchronized void onUpdateLastSyncID(String key, String path) {
			if (mSyncListener != null) {
				mSyncListener.onUpdateLastSyncID(key, path);
			}
		}

		@Override
		public synchronized void onSendRequestFileListAck() {
		}

		@Override
		public synchronized void onReceivedSendFile(String key, String path, byte[] userData, int trustMode) {
			
			
			if (mListener != null) {
				// The boolean is true only for trustMode 3. onImageShared2 passes the raw int
				// instead.
				mListener.onSyncFileSucceed(key, path, userData, trustMode == TrustFolderInformation.TRUST_TYPE_BOTH_WAY);
			}
		}

		@Override
		public synchronized void onImageShared(String key, String path,
				boolean isCheckOut, int current, int num, int trustMode) {
			
			if (mSyncListener != null) {
				mSyncListener.onUpdateSyncFilesCondition(key, path, isCheckOut,
						current, num, trustMode == TrustFolderInformation.TRUST_TYPE_BOTH_WAY);
			}
		}

		@Override
		public synchronized void onImageShared2(String strTrustUUID, String key, String path, boolean isCheckOut, long current, long num, int trustMode) {
			if(mSyncListener != null){
				mSyncListener.onUpdateSyncFilesCondition2(strTrustUUID, key, path, isCheckOut, current, num, trustMode);
			}
		}

		@Override
		public void onBatteryUpdate() {
			if (mSyncListener != null) {
				mSyncListener.onBatteryUpdate();
			}
		}

		@Override
		public synchronized void onFinished(String path, int flag) {
			if (mLogListener != null) {
				mLogListener.onLog("D2DService", "Server onFinished(" + path + ", " + Integer.toString(flag) + ")");
			}
			if (mSyncListener != null) {
				mSyncListener.onFinished(path, flag);
			}
		}

		@Override
		public synchronized void onFailed(int flag) {
			if (mSyncListener != null) {
				mSyncListener.onFailed(flag);
			}
		}

		@Override
		public synchronized void onUpdateInvitedState(DeviceInformation device, String uuid, int confirmCode, int type, boolean bResult) {
			if (mListener != null) {
				mListener.onUpdateInvitedState(device, uuid, confirmCode, type, bResult);
			}
		}

		@Override
		public synchronized int onReceivedRequestTrustKey(DeviceInformation device, String uuid, int confirmCode, int trustMode) {
			if (mListener != null) {
				return mListener.onInvitedToTrust(device, uuid, confirmCode, trustMode);
			}
			// -1 is returned to the server when no listener can answer the invitation.
			return -1;
		}

		@Override
		public void onVersionCheck(boolean succeed, int nErrMsg, String old_key, String trust_name, String key, int nFlag) {
			// Only failed version checks are forwarded. Successful ones are dropped.
			if (succeed == false && mListener != null) {
				Logger.debug(CLASS_NAME, "onVersionCheck", "");
				mListener.onVersionCheck(succeed, nErrMsg, old_key, trust_name, key, nFlag);
			}
		}

		@Override
		public synchronized void onLostTrust(TrustFolderData trustFolderData) {
			if(mListener != null){
				mListener.onLostTrust(trustFolderData);
			}
		}

		@Override
		public synchronized byte[] onGetUserData(String name, String path) {
			if(mListener != null){
				return mListener.onGetUserData(name, path);
			}
			
			return null;
		}
	};

	private final D2DClient.D2DClientListener d2dClientListener = new D2DClient.D2DClientListener() {

		@Override
		public Boolean onCheckSyncPossible() {
			if (mListener != null) {
				return mListener.onCheckSyncPossible();
			}
			return true;
		}

		@Override
		public synchronized void onConnected(String macAddress) {
			Logger.debug(CLASS_NAME, "onConnected", "");
			if (mSyncListener != null) {
				mSyncListener.onConnected(macAddress);
			}
		}

		@Override
		public synchronized void onDisconnected() {
			if (mSyncListener != null) {
				mSyncListener.onDisconnected();
			}
			// Each client disconnect moves on to the next queued device, if there is one.
			syncPollingDevice();
		}

		@Override
		public synchronized void onUpdateLastSyncID(String key, String path) {
			if (mSyncListener != null) {
				mSyncListener.onUpdateLastSyncID(key, path);
			}
		}

		@Override
		public void onUpdateRequest(boolean trustMode, DeviceInformation device) {
		}

		@Override
		public synchronized void onSendRequestTrustKey(int code) {
			if (mSyncListener != null) {
				mSyncListener.onSendRequestTrustKey(code);
			}
		}

		@Override
		public synchronized void onReceivedRequestFileAck(String key, String path, byte[] userData, int trustMode) {
			if (mListener != null) {
				mListener.onSyncFileSucceed(key, path, userData, trustMode == TrustFolderInformation.TRUST_TYPE_BOTH_WAY);
			}
		}

		@Override
		public synchronized void onFinishInviteTrust(DeviceInformation device, String uuid, int confirmCode, int type, boolean bResult) {
			if (mListener != null) {
				mListener.onUpdateInvitedState(device, uuid, confirmCode, type, bResult);
			}
		}

		@Override
		public synchronized void onStartImageSharing(int num) {
			if (mSyncListener != null) {
				mSyncListener.onStartImageSharing(num);
			}
		}

		@Override
		public synchronized void onImageShared(String key, String path,
				boolean isCheckOut, int current, int num, int trustMode) {
			if (mSyncListener != null) {
				Logger.debug(CLASS_NAME, "onImageShared", "");
				mSyncListener.onUpdateSyncFilesCondition(key, path, isCheckOut,
						current, num, trustMode == TrustFolderInformation.TRUST_TYPE_BOTH_WAY);
			}
		}
		
		@Override
		public void onImageShared2(String strTrustUUID, String key, String path, boolean isCheckOut, long nCurSize, long nSizeOfAllFiles, int trustMode) {
			Logger.debug(CLASS_NAME, "onImageShared2", "");
			if (mSyncListener != null) {
				mSyncListener.onUpdateSyncFilesCondition2(strTrustUUID, key, path, isCheckOut, nCurSize, nSizeOfAllFiles, trustMode);
			}
		}

		@Override
		public synchronized void onFinished(String path, int flag) {
			if (mLogListener != null) {
				mLogListener.onLog("D2DService", "Client onFinished(" + path + ", " + Integer.toString(flag) + ")");
			}
			// The lock is released before the listener runs, so the listener can start another
			// sync. Here "this" is d2dClientListener, the same owner passed to tryLock in
			// startSync.
			ConnectionLock.getInstance().unlock(this);
			if (mSyncListener != null) {
				mSyncListener.onFinished(path, flag);
			}
		}

		@Override
		public synchronized void onFailed(int flag) {
			if (mSyncListener != null) {
				mSyncListener.onFailed(flag);
			}
		}

		@Override
		public void onVersionCheck(boolean succeed, int nErrMsg, String old_key, String trust_name, String key, int nFlag) {
			if (succeed == false && mListener != null) {
				mListener.onVersionCheck(succeed, nErrMsg, old_key, trust_name, key, nFlag);
			}
		}

		@Override
		public synchronized void onLostTrust(TrustFolderData trustFolderData) {
			if(mListener != null){
				mListener.onLostTrust(trustFolderData);
			}
		}

		@Override
		public byte[] onGetUserData(String key, String path) {
			if(mListener != null){
				return mListener.onGetUserData(key, path);
			}
			return null;
		}
	};

	public D2DService() {
		Logger.debug(CLASS_NAME, CLASS_NAME, "Init " + CLASS_NAME);
		// Default ports: 9001 for broadcast discovery and 9000 for the sync server and client.
		mBroadcastPort = BroadcastServer.PORT_BROADCAST_SERVER;
		mPort = 9000;
		initVariables();
	}
	
	public D2DService(int broadcastPort, int port) {
		mBroadcastPort = broadcastPort;
		mPort = port;
		initVariables();
	}
	
	public boolean setD2DServiceListener(D2DServiceListener l) {
		mListener = l;
		return true;
	}

	public void setD2DSyncListener(D2DSyncListener l) {
		mSyncListener = l;
	}
	
	public void setD2DLogListener(Log.D2DLogListener l) {
		mLogListener = l;
	}

	/**
	 * Must run before startService, stopService, removeTrust or the setServer methods, which use
	 * these objects without null checks. The log listener is handed to the components only here,
	 * so set it first.
	 */
	public void initialize(InputStream inKeyStoreServer, InputStream inKeyStoreClient, InputStream inTrustStoreClient) {
		mBroadcastConnect = new BroadcastConnect();
		mBroadcastConnect.setConnectListener(d2dConnectListener);
		mBroadcastConnect.setLogListener(mLogListener);
		
		D2DSSLSocketFactory.getInstance().setSSLKeyStore(inKeyStoreClient, inTrustStoreClient, inKeyStoreServer);
		// Each side gets an SSL socket factory only when the matching store check passes.
		// Otherwise it is given null.
		mD2DServer = new D2DServer(D2DSSLSocketFactory.getInstance().isReadyForUseServerSSL() ? D2DSSLSocketFactory.getInstance().getServerSocketFactory() : null);		
		mD2DServer.setListener(d2dServerListener);
		mD2DServer.setLogListener(mLogListener);

		mD2DClient = new D2DClient(D2DSSLSocketFactory.getInstance().isReadyForUseClientSSL() ? D2DSSLSocketFactory.getInstance().getClientSocketFactory() : null);
		mD2DClient.setListener(d2dClientListener);
		mD2DClient.setLogListener(mLogListener);

		ConnectionLock.getInstance().setLogListener(mLogListener);
		TrustFolderManager.getInstance().setLogListener(mLogListener);
	}
	
	/**
	 * The server thread is started before broadcast. If broadcast fails to start, false is
	 * returned while the server thread keeps running.
	 */
	public synchronized boolean startService() {
		boolean bRet = false;

		if (mD2DServer != null) {
			mD2DServer.readyToStart(mPort);

			Thread uxThread = new Thread(mD2DServer);
			uxThread.start();

			// A broadcast server that is already running is reused instead of being restarted.
			if (mBroadcastConnect.isRunning() || mBroadcastConnect.start(mBroadcastPort)) {
				// Temp files are cleared only on a successful start.
				DBManager.getInstance().clearD2DTempFiles();
				mIsStart = true;
				bRet = true;
			} else {
				if (mLogListener != null) {
					mLogListener.onLog("D2DService", "Fail to start broadcast server");
				}
			}
		}
		else {
			if (mLogListener != null) {
				mLogListener.onLog("D2DService", "Server Start Failed \n    - Could not ready for use SSL Server Socket");
			}
		}

		return bRet;
	}

	/**
	 * Client and server are stopped on a worker thread while this thread polls mIsStart every 200
	 * ms. The worker clears the flag as its last step, so this returns only after both stop calls
	 * have returned.
	 */
	public synchronized boolean stopService() {
		Logger.debug(CLASS_NAME, "stopService", "");
		if (mBroadcastConnect.isRunning()) {
			mBroadcastConnect.stop();
		}

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				if (mLogListener != null) {
					mLogListener.onLog("D2DService", "stopService() - clear mD2DClient and mD2DServer's socket");
				}
				Logger.debug(CLASS_NAME, "stopService", "client.stop");

				mD2DClient.forceStop(4098);
				
				//make empty client queue
				mClientSyncQueue.clear();
				
				mD2DServer.stop(4098);
				
				mIsStart = false;
			}
		});
		thread.start();

		while (true) {
			if (!mIsStart)
				break;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}

		// The lock is released here whether or not a client sync held it.
		ConnectionLock.getInstance().releaseLock();

		return true;
	}
	
	public boolean isStartService() {
		return mIsStart;
	}
	
	public void setServerTrustKey(boolean result, int trustkey) {
		mD2DServer.setTrustKey(result, trustkey);
	}
	
	public void stopTrustInvitation(int trustkey){
		mD2DServer.stopTrustInvitation(trustkey);
	}
	
	public void setServerSourceFolder(String folderPath){
		mD2DServer.setSourceFolder(folderPath);
	}
	
	public boolean searchConnectableDevices(String path, int type) {
		// Refused until startService has succeeded. Clearing the map lets every device be reported
		// again.
		if (!mIsStart)
			return false;
		mConnectableDevices.clear();
		if (mBroadcastConnect != null) {
			mBroadcastConnect.searchConnectableDevices(mBroadcastPort, path, type);
			
		}
		return true;
	}
	
	public void setBroadcastFailedLisenter(BroadcastClient.OnFailedListener l){
		if(mBroadcastConnect != null){
			mBroadcastConnect.setBroadcastFailedLisenter(l);
		}
	}
	
	public void setInviteState(boolean state) {
		if (mBroadcastConnect != null) {
			mBroadcastConnect.setInviteState(state);
		}
	}
	
	public boolean isInvitingState() {
		return mBroadcastConnect == null ? false : mBroadcastConnect.isInvitingState();
	}
	
	public boolean removeTrust(String key) {
		return mBroadcastConnect.removeTrust(key);
	}

	/**
	 * Runs only when no connection holds the lock and the client is idle (state 0). Pending queued
	 * devices are drained first. Otherwise trusted devices are rediscovered: each reply passes
	 * through onUpdateTrustedDeviceInformation into offerSyncDevice.
	 */
	public boolean startSyncAllDevices() {
		boolean bRet = false;
		if (ConnectionLock.getInstance().getlock() == 0) {
			if (mD2DClient == null || mD2DClient.getState() == 0) {
				if( !mClientSyncQueue.isEmpty() ) {
					syncPollingDevice();
					bRet = true;
				}
				else {
					if (mBroadcastConnect != null) {
						if( !mBroadcastConnect.isRunning() ) {
							// The result of start is not checked; bRet depends only on
							// updateTrustedDevices.
							mBroadcastConnect.start(mBroadcastPort);
						}
						
						Logger.debug(CLASS_NAME, "startSyncAllDevices", "updateAllFileList");
						TrustFolderManager.getInstance().updateAllFileList();
						// Clearing the map lets every trusted device be offered again this round.
						mTrustedDevices.clear();
						bRet = mBroadcastConnect.updateTrustedDevices();
					}
				}
			}
		}

		return bRet;
	}
	
	private boolean offerSyncDevice(DeviceInformation device) {
		boolean bRet = false;
		
		// The queue's offer always returns true, so polling always follows.
		bRet = mClientSyncQueue.offer(device);
		if( bRet ) {
			syncPollingDevice();
		}
		
		return bRet;
	}
	
	private boolean syncPollingDevice() {
		boolean bRet = false;
		// When the listener reports sync as impossible, the whole queue is discarded, not just the
		// head.
		if( ( mListener != null && !mListener.onCheckSyncPossible() ) ) {
			mClientSyncQueue.clear();
		}
		else {
			// One device is taken only while the client is idle. Otherwise it stays queued until
			// onDisconnected polls again.
			if ( mD2DClient.getState() == 0 && mClientSyncQueue.peek() != null ) {
				DeviceInformation device = null;
				device = mClientSyncQueue.poll();
				
				
				startSync(device);
				bRet = true;
			}
		}
		
		return bRet;
	}

	private void initVariables() {
		mIsStart = false;
		mListener = null;
	}

	private void startSync(final DeviceInformation device) {
		// The device has already been removed from the queue, so if the lock or the checks fail it
		// is dropped rather than retried.
		if (mD2DClient != null && device.ip != null && device.macAddress != null
				&& ConnectionLock.getInstance().tryLock(d2dClientListener)) {
			Logger.debug(CLASS_NAME, "startSync", "tryLock Success");

			mD2DClient.readyToSyncDirectory(device, mPort);

			Thread uxThread = new Thread(mD2DClient);
			// The client runs on its own thread. Its progress and completion arrive through
			// d2dClientListener.
			uxThread.start();

			if (mLogListener != null) {
				mLogListener.onLog( "D2DService", "Client(" + DBManager.getInstance().getDeviceName() + ") pass the lock.");
			}
		} else {
			Logger.debug(CLASS_NAME, "startSync", "tryLock Failed");
			if (mLogListener != null) {
				mLogListener.onLog("D2DService", "Client(" + DBManager.getInstance().getDeviceName() + ") block the lock by the others.");
				mLogListener.onLog("D2DService", "Client Start Failed \n    - Could not ready for use SSL Socket");
			}
		}
	}
}
