/*
 * Starts a trust invitation to another device by creating a D2DClient over an SSL client socket
 * factory. It prepares the client with the target device, the folder path, a fixed port and the
 * trust mode, then runs it on a new thread. The client reports back through an internal listener,
 * which passes only the invite result, trust request and version check events to the registered
 * D2DTrustInviterListener; the other callbacks do nothing or return fixed values. The log listener
 * is copied into the client when the client is created, so it must be set before inviteTrust to
 * take effect.
 */
package com.samsung.d2d;

import com.samsung.d2d.network.D2DClient;
import com.samsung.d2d.network.D2DSSLSocketFactory;
import com.samsung.d2d.util.Log;
import com.samsung.d2d.util.Logger;

public class D2DTrustInviter {
	private static final String CLASS_NAME = "D2DTrustInviter";

	private Log.D2DLogListener		mLogListener	= null;
	private D2DTrustInviterListener mListener		= null;
	private D2DClient				d2dClient;

	public interface D2DTrustInviterListener {
		void onUpdateInvitedState( String deviceName, String sourcePath, int trustKey, int trustMode,
								boolean bInviteSucceed );
		void onUpdateTrustRequest( boolean sucess, DeviceInformation requestDeviceInfo );
		void onVersionCheck( boolean sameVersion, int errorId, String initiatorMacAddress,
						String requestDeviceName, String requestPath, int requestTrustMode );
	}

	/**
	 * Adapter between D2DClient callbacks and mListener. Each forwarding callback reads mListener
	 * at call time, so a listener set or cleared after the invite starts applies to later events.
	 */
	private final D2DClient.D2DClientListener d2dClientListener = new D2DClient.D2DClientListener() {
		@Override
		public synchronized void onFinishInviteTrust( DeviceInformation invitedDeviceInfo, String strMyFolderPath,
				int nTrustKey, int nTrustMode, boolean bInviteSucceed ) {
			// invitedDeviceInfo must be non-null here; only its displayName is passed on.
			if ( mListener != null ) {
				mListener.onUpdateInvitedState( invitedDeviceInfo.displayName, strMyFolderPath, nTrustKey, nTrustMode,
						bInviteSucceed );
			}
		}

		@Override
		public synchronized void onConnected( String macAddress ) {
			Logger.debug( CLASS_NAME, "onConnected", "" );
		}

		@Override
		public synchronized void onDisconnected() {}

		@Override
		public synchronized Boolean onCheckSyncPossible() {
			return true;
		}

		@Override
		public synchronized void onFinished( String strMyFolderPath, int nTrustKey ) {}

		@Override
		public synchronized void onFailed( int nStateFlag ) {}

		@Override
		public synchronized void onSendRequestTrustKey( int nKey ) {};

		@Override
		public synchronized void onLostTrust( TrustFolderData trustFolderData ) {};

		// Supplies no user data to the client.
		@Override
		public synchronized byte[] onGetUserData( String strMyFolderPath, String strDstFolderPath ) { return null; }

		@Override
		public synchronized void onReceivedRequestFileAck( String strMyFolderPath, String strDstFolderPath, byte[] userData,
														int nTrustKey ) {}

		// Unlike most callbacks here, this one and onVersionCheck are not synchronized.
		@Override
		public void onUpdateRequest( boolean sucess, DeviceInformation requestDeviceInfo ) {
			if ( mListener != null ) {
				mListener.onUpdateTrustRequest( sucess, requestDeviceInfo );
			}
		}

		@Override
		public void onVersionCheck( boolean sameVersion, int errorId, String initiatorMacAddress, 
									String requestDeviceName, String requestPath, int requestTrustMode ) {
			if ( mListener != null ) {
				mListener.onVersionCheck( sameVersion, errorId, initiatorMacAddress, requestDeviceName,
										requestPath, requestTrustMode );
			}
		}

		@Override
		public synchronized void onStartImageSharing( int nTrustKey ) {};

		@Override
		public synchronized void onImageShared( String strTargetDeviceName, String strMyFolderPath,
											boolean bSend, int nCur, int nAll, int trustMode ) {};

		@Override
		public synchronized void onImageShared2( String strTrustUUID, String strTargetDeviceName, String strMyFolderPath, boolean bSend, long nCurSize, long nSizeOfAllFiles,int trustMode ) {};

		@Override
		public synchronized void onUpdateLastSyncID( String strMyFolderPath, String strTrustUUID ) {};
	};

	/**
	 * Port handed to readyToInvite for every invitation; nothing in this class changes it.
	 */
	private int mPort = 9000;

	public D2DTrustInviter() {
		super();
	}

	/**
	 * Precondition: inviteTrust must have run at least once, since d2dClient is only assigned
	 * there. This stops the client from the most recent call.
	 */
	public void stopTrustInvitation() {
		d2dClient.stop();
	}

	public boolean inviteTrust( DeviceInformation invitedDeviceInfo,
								String strMyFolderPath, int nTrustMode ) {
		// A new client is built on each call and replaces the reference that stopTrustInvitation
		// uses.
		d2dClient = new D2DClient( D2DSSLSocketFactory.getInstance().getClientSocketFactory() );
		d2dClient.setListener( d2dClientListener );
		d2dClient.setLogListener( mLogListener );

		// Both ip and macAddress are required. When either is null, false is returned and no
		// thread is started, although d2dClient has already been replaced.
		if ( invitedDeviceInfo.ip == null || invitedDeviceInfo.macAddress == null ) {
			if ( mLogListener != null ) {
				String mLog = "Client Start Failed \n" +
						"    - Could not ready for use SSL Socket";
				mLogListener.onLog( CLASS_NAME, mLog );
			}
			return false;
		}

		// The client must be prepared before its thread starts, because the thread runs d2dClient
		// as a Runnable.
		d2dClient.readyToInvite( invitedDeviceInfo, strMyFolderPath, mPort, nTrustMode );
		Thread thread = new Thread( d2dClient );
		thread.start();
		// true only means the thread was started; the invite's outcome arrives later through
		// onUpdateInvitedState.
		return true;
	}

	public void setD2DTrustInviterListener( D2DTrustInviterListener listener ) {
		mListener = listener;
	}

	public void setD2DLogListener( Log.D2DLogListener listener ) {
		mLogListener = listener;
	}
}
