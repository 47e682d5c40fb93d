/*
 * Listens on one UDP port for trust commands from other devices, taking each datagram's first byte
 * as a command code. Update requests are answered with an acknowledgement sent to the sender's
 * address on this same port; acknowledgements are passed to the listener as trusted devices, and
 * as connectable ones while a folder path is set; remove-trust commands remove the trust record in
 * DBManager. The loop runs on its own thread until stopServer sets the stop state and closes the
 * socket, which wakes the blocked receive.
 */
package com.samsung.d2d.network;

import com.samsung.d2d.DBManager;
import com.samsung.d2d.DeviceInformation;
import com.samsung.d2d.TrustFolderData;
import com.samsung.d2d.command.Command;
import com.samsung.d2d.command.D2DInputStream;
import com.samsung.d2d.command.D2DOutputStream;
import com.samsung.d2d.command.RemoveTrustCommand;
import com.samsung.d2d.command.UpdateTrustDeviceCommand;
import com.samsung.d2d.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;

public class BroadcastServer extends ConnectServer {

	private static final String CLASS_NAME = "BroadcastServer";
	public static final int PORT_BROADCAST_SERVER = 9001;
	
	private DatagramSocket mServerSocket = null;
	
	private D2DInputStream in = null;
	private D2DOutputStream out = null;
	
	private DeviceInformation currentDevice = new DeviceInformation();

	private ArrayList<String> mFilterMacList = new ArrayList<String>();
	private int mPort = 0;
	/**
	 * Set by BroadcastConnect for the send in progress; while null, no acknowledgement is reported
	 * as connectable.
	 */
	private volatile String mFolderPath;

	public BroadcastServer(Connect.ConnectListener listener) {
		mPort = PORT_BROADCAST_SERVER;
		initialize(listener);
	}
	
	public BroadcastServer(Connect.ConnectListener listener, int port) {
		mPort = port;
		initialize(listener);
	}

	private void initialize(Connect.ConnectListener listener) {
		TAG = CLASS_NAME;
		mServerState = STATE_STOP;
		mListener = listener;
	}

	public void addFilterMac(String filter) {
		mFilterMacList.add(filter);
	}

	public void cleanFilterMac() {
		mFilterMacList.clear();
	}

	public synchronized void setFolderPath(String folderpath) {
		mFolderPath = folderpath;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(8);
		// startServer marks the state running before the socket exists; if startListen fails, the
		// null-socket branch below stops the loop.
		startServer();
		startListen();

		
		currentDevice.macAddress = com.samsung.d2d.DBManager.getDeviceMACAddress();
		currentDevice.ip = com.samsung.d2d.DBManager.getIPAddress(true);

		// One buffer serves every datagram: longer datagrams are cut to 512 bytes, and the stream
		// reads the whole buffer rather than only the received length.
		byte[] buffer = new byte[512];

		// control loop
		for (;mServerState == STATE_RUN;) {
			// new packet
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

			try {
				// please startListen()
				if (mServerSocket != null) {
					// receive message
					mServerSocket.receive(packet);

					// initialize stream!
					ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
					in = new D2DInputStream(bin);

					// read message
					receive(in.readByte(), packet);
				} else {
					stopServer();
					continue;
				}
			} catch (IOException e) {
				// After stopServer closes the socket, receive throws and the stop state skips the
				// rebind so the loop ends; any other IO error rebinds and keeps listening.
				if(mServerState != STATE_STOP) {
					e.printStackTrace();
					startServer();
					startListen();
				}
				
				continue;
			}
		}
		
		Logger.debug(CLASS_NAME, "run", "Server CLOSED!");

		mServerSocket = null;
	}

	@Override
	public synchronized void stopServer() {
		super.stopServer();
		
		if (mServerSocket != null) {
			mServerSocket.close();
		}
		
		onLog("stop server");
	}

	private void startListen() {
		try {
			mServerSocket = new DatagramSocket(mPort);
			mServerSocket.setBroadcast(true);
			mServerState = STATE_RUN;
		} catch (SocketException se) {
			onLog("Fail to start broadcast server");
			return;
		}

		onLog("start to listen");
	}
	
	private void send(int command, DatagramPacket packet, Command c) {
		// initialize stream!
		ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
		out = new D2DOutputStream(bout);
		
		try {
			if(c.sendAck(out)) {
				// packet!
				byte[] tempdata = bout.toByteArray();
				// Addressed to the sender's host at this server's port, not the datagram's source
				// port, so the peer's own server receives it.
				DatagramPacket temppacket = new DatagramPacket(tempdata, tempdata.length, packet.getAddress(), mPort);
				
				// send!
				mServerSocket.send(temppacket);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void receive(int command, DatagramPacket packet) throws IOException {
		// Read only to move past the size field; the command classes read the rest.
		int packetSize = in.readInt();

		if (command == 19) {
			// receive remove trust request
			RemoveTrustCommand c = new RemoveTrustCommand();
			int result = c.receive(in);
			// Only a result of 2 notifies the listener and removes the trust; any other result
			// just logs.
			if(2 != result) {
        		Logger.debug(CLASS_NAME, "receive", "COMMAND_REMOVE_TRUST: SUCCESS");
			} else {
				TrustFolderData trustFolderData = DBManager.getInstance().getTrustFolderData(c.trustUUID);
				if (trustFolderData != null)
					mListener.onUpdateRemoveTrust(trustFolderData);
				
				// now we can remove trust sever-side!
				com.samsung.d2d.DBManager.getInstance().removeTrust(c.trustUUID);
        		Logger.debug(CLASS_NAME, "receive", "COMMAND_REMOVE_TRUST: SUCCESS");
			}
		} else if (command == 17) {
			// receive request trust
			UpdateTrustDeviceCommand c = new UpdateTrustDeviceCommand();
			int result = c.receive(in);
			// trusted is 2 when DBManager already holds a trust for the sender's MAC address with
			// this folder path, otherwise 1; the reply uses code 18, handled by the branch below.
			if(2 == result) {
				if(c.folderPath != null) {
					if(DBManager.getInstance().hasTrustUsingPath(c.deviceInfo.macAddress, c.folderPath)) {
						c.trusted = 2;
					} else {
						c.trusted = 1;
					}
				} else {
					c.trusted = 1;
				}
				
				send(18, packet, c);
			}
		} else if (command == 18) {
			// receive trust folder ACK
			UpdateTrustDeviceCommand c = new UpdateTrustDeviceCommand();
			int result = c.receiveAck(in);
			if(2 == result) {
				if(null != c.deviceInfo && null != mListener) {
					
					// Connectable reports need a folder path set here and a reply with no path or
					// exactly the same path, case-sensitive; trusted reports go out for every
					// accepted acknowledgement.
					if(null != mFolderPath && (null == c.folderPath || 0 == mFolderPath.compareTo(c.folderPath))) {
						mListener.onUpdateConnectableDeviceInformation(c.deviceInfo, (2 == c.trusted) ? true : false);
					}

					mListener.onUpdateTrustedDeviceInformation(c.deviceInfo, (2 == c.trusted) ? true : false);
				}
			}
		}
	}
}
