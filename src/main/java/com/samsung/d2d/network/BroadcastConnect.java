/*
 * Ties a BroadcastServer, listening on its own thread, to BroadcastClient senders that each run on
 * a new thread. Invite and remove-trust reuse one long-lived client so setInviteState can stop its
 * sweep, while other modes get a fresh client per call. Each send also hands its folder path to
 * the server, which uses it to decide which replies count as connectable devices.
 */
package com.samsung.d2d.network;

public class BroadcastConnect extends Connect {
	
	private BroadcastServer mServer = null;
	private int mPort = BroadcastServer.PORT_BROADCAST_SERVER;
	private BroadcastClient mClient = null;
	
	public BroadcastConnect() {
		mClient = new BroadcastClient();
	}
	
	protected boolean isSupportedOnDevice() {
		return true;
	}

	public boolean start(int port) {
		mPort = port;
		return start();
	}

	public void stop() {
		if (mServer != null) {
			mServer.stopServer();
		}
		// With no server isRunning is false, so sync and remove-trust refuse until start creates a
		// new one.
		mServer = null;
	}

	public void searchConnectableDevices(int port, String folderPath, int mode) {
		if (mServer != null) {
			mServer.cleanFilterMac();
		}
		sendBroadcast(port, folderPath, mode);
	}
	
	public boolean start() {
		// super.start() only checks device support, always true for this class.
		if(super.start()) {
			mServer = new BroadcastServer(mListener, mPort);
			mServer.setLogListener(mLogListener);
			Thread broadcastServerThread = new Thread(mServer);
			broadcastServerThread.start();
			return true;
		}
		
		return false;
	}
	
	public boolean isRunning() {
		if (mServer == null) {
			
			return false;
		} else {
			return mServer.isRunning();
		}
		
	}

	public boolean updateTrustedDevices() {
		if(isRunning() == false) {
			return false;
		}

		// The null folder path also clears the server's path, so later replies are reported only
		// as trusted devices.
		sendBroadcast(mPort, null, BroadcastClient.BROADCAST_MODE_SYNC);
		return true;
	}

	public boolean removeTrust(String uuid) {
		if(isRunning() == false) {
			return false;
		}

		mClient.setRemoveTrustInfo(BroadcastClient.BROADCASE_MODE_REMOVE_TRUST, uuid);
		mClient.setLogListener(mLogListener);
		Thread broadcastClientThread = new Thread(mClient);
		broadcastClientThread.start();

		return true;
	}

	public void setBroadcastFailedLisenter(BroadcastClient.OnFailedListener l) {
		mClient.setFailedLisenter(l);
	}
	
	public synchronized void setInviteState(boolean bInviteDialogShowed) {
		if(mClient != null) {
			mClient.setInviteState(bInviteDialogShowed);
		}
		// Closing the invite clears the server's path, so later replies are no longer reported as
		// connectable.
		if(bInviteDialogShowed == false && mServer != null) {
			mServer.setFolderPath(null);
		}
	}
	
	public boolean isInvitingState() {
		return (mClient == null) ? false : mClient.isInvitingState();
	}
	
	private void sendBroadcast(int port, String folderPath, int mode) {
		if(mServer != null) {
			mServer.setFolderPath(folderPath);
		}
		if(BroadcastClient.BROADCAST_MODE_INVITE == mode) {
			mClient.setInfo(port, folderPath);

			mClient.setInviteState(true);
			mClient.setLogListener(mLogListener);
			Thread broadcastClientThread = new Thread(mClient);
			broadcastClientThread.start();
		} else {
			BroadcastClient client = new BroadcastClient(port, folderPath, mode);
			client.setLogListener(mLogListener);
			Thread broadcastClientThread = new Thread(client);
			broadcastClientThread.start();
		}
	}
}
