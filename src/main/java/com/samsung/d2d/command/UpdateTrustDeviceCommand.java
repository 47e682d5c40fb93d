/*
 * Builds and parses the trust-update exchange between two devices. The request carries a trust
 * UUID, this device's MAC address and a folder path. The ack adds the trusted flag, the device
 * name, the IP address and the device type. Each send method writes its fields, after whatever the
 * base class writes, in the same order that its matching PacketLength method counts them, so the
 * two must change together. The receive methods read a length prefix and the fields the peer's
 * protocol version supplies, then skip any trailing bytes, and leave the results in the public
 * fields and in deviceInfo.
 */
package com.samsung.d2d.command;

import com.samsung.d2d.DBManager;
import com.samsung.d2d.DeviceInformation;
import com.samsung.d2d.util.Logger;

import java.io.IOException;

public class UpdateTrustDeviceCommand extends Command 
{
	private static final String CLASS_NAME = "UpdateTrustDeviceCommand"; 
	
	/* Device types */
	public static final int DEVICE_TYPE_MOBILE = 0;
	public static final int DEVICE_TYPE_PC = 1;	
		
	/**
	 * Written as an int in the ack, and replaced by the peer's value in receiveAck.
	 */
	public int trusted = 1;
	
	/*not used anymore*/
	@Deprecated
	public String trustUUID = null;
	/**
	 * When this is null, both send methods write the text "null", so a receiver reads that string
	 * rather than a null reference.
	 */
	public String folderPath = null;
	
	/**
	 * receive and receiveAck create this afresh to hold the peer's MAC address, and for acks also
	 * its name, IP address and type; it stays null until one of them runs.
	 */
	public DeviceInformation deviceInfo = null;
	
	/* Type (mobile or PC) of this device, sent in the ack */
	public int deviceType = DEVICE_TYPE_MOBILE;

	public UpdateTrustDeviceCommand() 
	{
		super(17, 18);
	}

	@Override
	public int sendPacketLength() 
	{
		// Counts the three strings in the order send writes them; the total must match what send
		// actually writes.
		int len = 0;

		len += this.getStringLength((this.trustUUID == null) ? "null" : this.trustUUID);
		len += this.getStringLength(DBManager.getDeviceMACAddress());
		len += this.getStringLength((this.folderPath == null) ? "null" : this.folderPath);
		
		return len;
	}
	
	@Override
	public int sendAckPacketLength()
	{
		// Counts two 4-byte ints (trusted and deviceType) and five strings, in the order sendAck
		// writes them.
		int len = 0;
		
		/* trusted */
		len += 4;
		
		len += this.getStringLength((this.trustUUID == null) ? "null" : this.trustUUID);
		len += this.getStringLength(DBManager.getDeviceMACAddress());
		len += this.getStringLength(DBManager.getInstance().getDeviceName());
		len += this.getStringLength(DBManager.getIPAddress(true));
		len += this.getStringLength((this.folderPath == null) ? "null" : this.folderPath);
				
		/* device type */
		len += 4;
		
		return len;
	}

	@Override
	public boolean send(D2DOutputStream out) throws IOException
	{
		boolean ret = false;

		// If the base class fails, nothing of this command is written.
		if (!super.send(out))
			return false;
		
		// An IOException from these writes is caught here and becomes a false return instead of
		// being thrown.
		try {	
			out.writeString((this.trustUUID == null) ? "null" : this.trustUUID);
			out.writeString(DBManager.getDeviceMACAddress());
			out.writeString((this.folderPath == null) ? "null" : this.folderPath);
			ret = true;
		} catch (IOException exception) {
			exception.printStackTrace();
		}

		return ret;
	}

	@Override
	public boolean sendAck(D2DOutputStream out) throws IOException
	{
		boolean ret = false;
		
		if (!super.sendAck(out))
			return false;
		
		try {	
			out.writeInt(this.trusted);
			out.writeString((this.trustUUID == null) ? "null" : this.trustUUID);
			out.writeString(DBManager.getDeviceMACAddress());
			out.writeString(DBManager.getInstance().getDeviceName());
			out.writeString(DBManager.getIPAddress(true));
			out.writeString((this.folderPath == null) ? "null" : this.folderPath);
			out.writeInt(this.deviceType);
			
			ret = true;
		} catch (IOException exception) {
			exception.printStackTrace();
		}

		return ret;
	}

	@Override
	public int receive(D2DInputStream in) throws IOException
	{
		// Becomes 2 only when the received MAC address differs from this device's; it stays 1
		// otherwise, including after an IOException.
		int ret = 1;

		// The base result is ignored and parsing goes on.
		super.receive(in);
		
		try {
			int packetLength = in.readInt();
			// Records where this packet ends, so doSkip can discard any trailing fields this code
			// does not read.
			in.setSkipLength(packetLength);
			this.trustUUID = in.readString();
			
			/* device information */
			this.deviceInfo = new DeviceInformation();
			this.deviceInfo.macAddress = in.readString();

			// The folder path is present only from protocol version 1.2 on: a 1.1 peer sends none,
			// while 1.2 and 2.0 peers send it.
			if (in.mMajorVersion > 1 || (in.mMajorVersion == 1 && in.mMinorVersion >= 2))
				this.folderPath = in.readString();
			
			in.doSkip();
			
			/* Check Mac Address */
			if (!this.deviceInfo.macAddress.equals(DBManager.getDeviceMACAddress()))
				ret = 2;
			
		} catch (IOException exception) {
			exception.printStackTrace();
		}

		return ret;
	}

	@Override
	public int receiveAck(D2DInputStream in) throws IOException
	{
		// Stays 1 on an IOException and becomes 2 only after every field is read and the rest of
		// the packet is skipped.
		int ret = 1;
		super.receiveAck(in);
		
		try {

			int packetLength = in.readInt();
			in.setSkipLength(packetLength);
			Logger.debug(CLASS_NAME, "receiveAck", "packetLength: " + packetLength);
			this.trusted = in.readInt();
			this.trustUUID = in.readString();
			
			/* device information */
			this.deviceInfo = new DeviceInformation();
			
			this.deviceInfo.macAddress = in.readString();
			this.deviceInfo.displayName = in.readString();
			this.deviceInfo.ip = in.readString();
			// Uses the same 1.2 version gate as receive, so request and ack agree on whether a
			// folder path is present.
			if (in.mMajorVersion > 1 || (in.mMajorVersion == 1 && in.mMinorVersion >= 2))
				this.folderPath = in.readString();
			
			// The device type is read only from protocol version 1.3 on.
			if (in.mMajorVersion > 1 || (in.mMajorVersion == 1 && in.mMinorVersion >= 3)) {
				Logger.debug(CLASS_NAME, "receiveAck", "minorVersion: " + in.mMinorVersion);
				this.deviceInfo.type = in.readInt();
			}

			in.doSkip();

			Logger.debug(CLASS_NAME, "receiveAck", "name: " + this.deviceInfo.displayName + ", deviceInfo.type = " + this.deviceInfo.type);
			ret = 2;
		} catch (IOException exception) {
			Logger.error(CLASS_NAME, "receiveAck", "IO Exception");
			exception.printStackTrace();
		}

		return ret;
	}

}
