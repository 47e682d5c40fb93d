/*
 * Removes one trust relationship by UUID: request and ack bodies each hold only the trustUUID
 * string. receive just records the UUID from the request. receiveAck, on the requester's side,
 * deletes that trust locally through DBManager and then skips any trailing bytes. Both receive
 * methods return 1 on a read failure and 2 on success.
 */
package com.samsung.d2d.command;

import com.samsung.d2d.DBManager;
import com.samsung.d2d.util.Logger;

import java.io.IOException;

public class RemoveTrustCommand extends Command {
	private static final String CLASS_NAME = "RemoveTrustCommand";

	public String trustUUID;

	public RemoveTrustCommand() {
		super(COMMAND_REMOVE_TRUST, COMMAND_REMOVE_TRUST_ACK);
	}

	public int sendPacketLength() {
		int retVal = 0;

		retVal += getStringLength(trustUUID);

		return retVal;
	}

	public int sendAckPacketLength() {
		int retVal = 0;

		retVal += getStringLength(trustUUID);

		return retVal;
	}

	public boolean send(final D2DOutputStream out) throws IOException{
		boolean retVal = true;
		if (!super.send(out))
			return false;
		try {
			out.writeString(trustUUID);			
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
			out.writeString(trustUUID);
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}

		return retVal;
	}

	public int receive(final D2DInputStream in) throws IOException{
		super.receive(in);
		try {

			final int packetLength = in.readInt();
			in.setSkipLength(packetLength);
			
			// No database change happens here; the UUID is only kept in the field.
			trustUUID = in.readString();			
			Logger.debug(CLASS_NAME, "receive", "trustUUID: " + trustUUID);

			in.doSkip();
		} catch (final IOException e) {
			e.printStackTrace();
			return 1;
		}

		return 2;
	}

	public int receiveAck(final D2DInputStream in) throws IOException{
		super.receiveAck(in);
		try {

			final int packetLength = in.readInt();
			in.setSkipLength(packetLength);
			
			trustUUID = in.readString();
			
			Logger.debug(CLASS_NAME, "receiveAck", "trustUUID: " + trustUUID);

			// A read failure before this point leaves the local trust in place.
			DBManager.getInstance().removeTrust(trustUUID);

			in.doSkip();
		} catch (final IOException e) {
			e.printStackTrace();
			return 1;
		}

		return 2;
	}
}
