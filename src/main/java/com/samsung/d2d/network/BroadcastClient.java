/*
 * Sends one trust command, built once per run, as unicast UDP datagrams to host numbers 2 to 254
 * on the device's own address prefix, skipping its own, and repeats the sweep by mode. Invite and
 * sync send an UpdateTrustDeviceCommand with the folder path; remove-trust sends a
 * RemoveTrustCommand with the UUID. The invite flag, changed from other threads, keeps invite
 * sweeps going every 500 ms and stops them once cleared, and an optional listener hears whether
 * sends reach the network.
 */
package com.samsung.d2d.network;

import com.samsung.d2d.DBManager;
import com.samsung.d2d.command.D2DOutputStream;
import com.samsung.d2d.command.RemoveTrustCommand;
import com.samsung.d2d.command.UpdateTrustDeviceCommand;
import com.samsung.d2d.util.Log;
import com.samsung.d2d.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class BroadcastClient extends Log implements Runnable{
	
	public interface OnFailedListener {
		void onFailed(int error);
	}
	
	private static final String CLASS_NAME = "BroadcastClient"; 

	public static final int BROADCAST_MODE_INVITE = 0;
	public static final int BROADCAST_MODE_SYNC = 1;
	public static final int BROADCASE_MODE_REMOVE_TRUST = 2;
	
	public static final int BROADCAST_NETWORK_UNREACHABLE = 100;
	public static final int BROADCAST_NETWORK_REACHABLE = 101;
	
	private int mPort = BroadcastServer.PORT_BROADCAST_SERVER;
	private String mTrustUUID = null;
	private String mFolderPath = null;
	private int mMode;
	private boolean mFailed = false;
	/**
	 * Volatile so a running sweep sees setInviteState calls made on other threads.
	 */
	private volatile boolean isInviteDialogShowed = false;
	private OnFailedListener mFailedListener = null;
	
	public BroadcastClient() {
		mPort = BroadcastServer.PORT_BROADCAST_SERVER;
		mTrustUUID = null;
		mFolderPath = null;
		TAG = CLASS_NAME;
		mMode = BROADCAST_MODE_INVITE;
	}
	
	public BroadcastClient(int port, String folderPath,int mode) {
		mPort = port;
		mTrustUUID = null;
		mFolderPath = folderPath;
		TAG = CLASS_NAME;
		
		mMode = mode;
	}

	public void setRemoveTrustInfo(int mode, String uuid) {
		mMode = mode;
		mTrustUUID = uuid;
	}
	
	public void setInfo(int port, String folderPath) {
		mMode = BROADCAST_MODE_INVITE;
		mPort = port;
		mFolderPath = folderPath;
	}
	
	public void setFailedLisenter(OnFailedListener l) {
		mFailedListener = l;
	}

	public synchronized void setInviteState(boolean bInviteDialogShowed) {
		isInviteDialogShowed = bInviteDialogShowed;
	}
	
	public boolean isInvitingState() {
		return isInviteDialogShowed;
	}

	public void run() {
		Logger.debug(CLASS_NAME, "run", "");
		
		if (mMode == BROADCAST_MODE_INVITE) {
			// Android nice values: invite sends run at a higher priority (5) than sync and
			// remove-trust (7).
			android.os.Process.setThreadPriority(5);
		} else {
			android.os.Process.setThreadPriority(7);
		}
		
		DatagramSocket socket = null;
		DatagramPacket packet = null;
		byte[] data = null;
		
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(false);
		} catch (SocketException e1) {
			// Without a socket the run ends silently and the listener is not told.
			return;
		}
		
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
			D2DOutputStream out = new D2DOutputStream(bout);
			
			if(mMode == BROADCAST_MODE_INVITE || mMode == BROADCAST_MODE_SYNC) {
				UpdateTrustDeviceCommand c = new UpdateTrustDeviceCommand();
				c.trustUUID = mTrustUUID;
				c.folderPath = mFolderPath;
				
				c.send(out);
			} else if (mMode == BROADCASE_MODE_REMOVE_TRUST) {
				RemoveTrustCommand c = new RemoveTrustCommand();
				c.trustUUID = mTrustUUID;

				c.send(out);
			}
			
			data = bout.toByteArray();
			
			String broadcast = DBManager.getBroadcastAddress(true);
			// The broadcast address only seeds the packet; each send below replaces the
			// destination with a single host.
			packet = new DatagramPacket(data, data.length, InetAddress.getByName(broadcast), mPort);

			int count = 0;
			String subnet = null;
			int filter = 0;
			
			subnet = DBManager.getIPAddress(true);
			try {
				filter = Integer.parseInt(subnet.substring(subnet.lastIndexOf(".") + 1, subnet.length()));
			} catch (NumberFormatException e) {
			}
			subnet = subnet.substring(0, subnet.lastIndexOf(".") + 1);
			
			for (;;) {
				for (int i = 2; i < 255; i++) {
					if(mMode == BROADCAST_MODE_INVITE && !isInviteDialogShowed) {
						break;
					}
					if (i == filter) {
						continue;
					}
					
					packet.setAddress(InetAddress.getByName(subnet+Integer.toString(i)));

					try {
						socket.send(packet);
						// A successful send re-arms the unreachable notice, so it fires once per
						// run of failures.
						mFailed = false;
					} catch (SocketException e) {
						e.printStackTrace();
						onLog("Can't broadcast send to " + subnet + Integer.toString(i));
						if(mFailed == false) {
							if(mFailedListener != null) {
								mFailedListener.onFailed(BROADCAST_NETWORK_UNREACHABLE);
								mFailed = true;
							}
						}
						// a failed send ends this sweep
						break;
					}
					
				}
				if(mFailed == false) {
					if(mFailedListener != null) {
						mFailedListener.onFailed(BROADCAST_NETWORK_REACHABLE);
					}
				}
				
				count++;
				onLog(((mMode==BROADCAST_MODE_INVITE)? "Invite " : "Sync ") + "broadcast send " + Integer.toString(count));
				
				if(BROADCAST_MODE_INVITE == mMode && isInviteDialogShowed) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if (BROADCASE_MODE_REMOVE_TRUST == mMode) {
					break; // send only once!
				}
				
				// keep sending while the invite dialog is shown, otherwise only a few times
				if(count > 20 || (!isInviteDialogShowed && count >= 3)) {
					break;
				}
			}
			
			Logger.debug(CLASS_NAME, "run", "End of BroadcastClient");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		socket.close();
	}
}
