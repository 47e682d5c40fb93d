/*
 * Handshake that exchanges device identity in both directions: request and ack each carry this
 * device's MAC address, name and IP as length-prefixed strings, plus an int code. The receiving
 * side reads the peer's identity into clientDevice and compares major versions before it accepts.
 * When answering, a SYNC code becomes BLOCK if isSyncBlocked is set. A BLOCK ack makes sendAck
 * return false and makes receiveAck return RETURN_NO.
 */
package com.samsung.d2d.command;

import com.samsung.d2d.D2D;
import com.samsung.d2d.DBManager;
import com.samsung.d2d.DeviceInformation;
import com.samsung.d2d.util.Logger;

import java.io.IOException;

public class ConnectCommand extends Command {
	private static final String CLASS_NAME = "ConnectCommand";

	//ack type
	public static final int TRUST = 2;	
	public static final int BLOCK = 8;
	public static final int SYNC = 4;	

	public DeviceInformation clientDevice;

	public int code = SYNC;
	public boolean isSyncBlocked = false;

	public ConnectCommand() {
		super(COMMAND_CONNECT, COMMAND_CONNECT_ACK);
	}
	
	/**
	 * Must match the bytes send writes, because the receiver uses it to skip to the next command;
	 * a 17-byte MAC, 5-byte name and 11-byte IP give 21 + 9 + 15 + 4 = 49.
	 */
	public int sendPacketLength() {
		int retVal = 0;

		retVal += getStringLength(DBManager.getDeviceMACAddress());
		retVal += getStringLength(DBManager.getInstance().getDeviceName());
		retVal += getStringLength(DBManager.getIPAddress(true));
		retVal += 4;//code
		return retVal;
	}

	public int sendAckPacketLength() {
		int retVal = 0;
		
		retVal += getStringLength(DBManager.getDeviceMACAddress());
		retVal += getStringLength(DBManager.getInstance().getDeviceName());
		retVal += getStringLength(DBManager.getIPAddress(true));
		retVal += 4;//code
		return retVal;
	}
	
	
	public boolean send(final D2DOutputStream out) throws IOException{
		boolean retVal = true;
		if (!super.send(out))
			return false;
		try {
			out.writeString(DBManager.getDeviceMACAddress());
			out.writeString(DBManager.getInstance().getDeviceName());
			out.writeString(DBManager.getIPAddress(true));
			out.writeInt(code);
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}
		return retVal;
	}

	public boolean sendAck(final D2DOutputStream out) throws IOException{
		boolean retVal = true;
		if (!super.sendAck(out))
			return false;
		try {

			out.writeString(DBManager.getDeviceMACAddress());
			Logger.debug(CLASS_NAME, "sendAck", "DBManager.getInstance().getDiviceName(): " + DBManager.getInstance().getDeviceName());
			out.writeString(DBManager.getInstance().getDeviceName());
			out.writeString(DBManager.getIPAddress(true));
			// Only SYNC is downgraded; a TRUST code passes through unchanged even when sync is
			// blocked.
			code = (code == SYNC && isSyncBlocked) ? BLOCK : code;
			out.writeInt(code);
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}
		// The BLOCK ack is written in full before false is returned.
		if (code == BLOCK)
			retVal = false;
		return retVal;
	}

	public int receive(final D2DInputStream in) throws IOException {
		int ret = D2D.RETURN_NO;
		super.receive(in);
		try {
			final int packetLength = in.readInt();
			in.setSkipLength(packetLength);
			
			clientDevice = new DeviceInformation();
			clientDevice.macAddress = in.readString();
			clientDevice.displayName = in.readString();
			clientDevice.ip = in.readString();
			code = in.readInt();
			// A peer with a higher major version yields RETURN_NO_LOW_VERSION, and a lower one
			// yields RETURN_NO_HIGH_VERSION. Only with equal majors are unread body bytes skipped
			// and RETURN_OK returned; a read failure leaves RETURN_NO.
			if (MAJOR_VERSION < in.mMajorVersion)
				ret = D2D.RETURN_NO_LOW_VERSION;
			else if (MAJOR_VERSION > in.mMajorVersion)
				ret = D2D.RETURN_NO_HIGH_VERSION;
			else {
				in.doSkip();
				ret = D2D.RETURN_OK;
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public int receiveAck(final D2DInputStream in) throws IOException {
		int ret = D2D.RETURN_NO;
		super.receiveAck(in);
		try {

			final int packetLength = in.readInt();
			in.setSkipLength(packetLength);
			
			clientDevice = new DeviceInformation();
			clientDevice.macAddress = in.readString();
			clientDevice.displayName = in.readString();
			clientDevice.ip = in.readString();
			code = in.readInt();
			if (MAJOR_VERSION < in.mMajorVersion)
				return D2D.RETURN_NO_LOW_VERSION;
			else if (MAJOR_VERSION > in.mMajorVersion)
				return D2D.RETURN_NO_HIGH_VERSION;
			in.doSkip();
			// With matching majors, the peer's code decides: BLOCK gives RETURN_NO and any other
			// code gives RETURN_OK.
			ret = (code == BLOCK) ? D2D.RETURN_NO : D2D.RETURN_OK;

		} catch (final IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

}
