/*
 * Base for the protocol's commands and their acks. send and sendAck write a 13-byte header: one
 * type byte, the 4-byte id, the major and minor version shorts, and a 4-byte body length from
 * sendPacketLength or sendAckPacketLength. Subclasses call the base method first, then write a
 * body whose byte count must equal that length. receive and receiveAck read only the two version
 * shorts, so the type byte and id must already have been read before they are called.
 */
package com.samsung.d2d.command;

import com.samsung.d2d.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class Command {
	private static final String CLASS_NAME = "Command";
	
	public static final short MAJOR_VERSION = 1;
	public static final short MINOR_VERSION = 4;

	public static final String D2D_FILE_SUFFIX = ".d2dtemp";

	public static final int COMMAND_CONNECT	= 1;
	public static final int COMMAND_CONNECT_ACK	= 2;
	public static final int COMMAND_REQUEST_SHARE_FOLDER = 3;
	public static final int COMMAND_REQUEST_SHARE_FOLDER_ACK = 4;
	public static final int COMMAND_REQUEST_FILE_LIST = 5;
	public static final int COMMAND_REQUEST_FILE_LIST_ACK = 6;
	public static final int COMMAND_SEND_FILE = 7;
	public static final int COMMAND_SEND_FILE_ACK = 8;
	public static final int COMMAND_REQUEST_FILE = 9;
	public static final int COMMAND_REQUEST_FILE_ACK = 10;
	public static final int COMMAND_DISCONNECT = 11;
	public static final int COMMAND_DISCONNECT_ACK = 12;
	public static final int COMMAND_REQUEST_DEVICE_INFO = 13;
	public static final int COMMAND_REQUEST_DEVICE_INFO_ACK = 14;
	public static final int COMMNAD_UPDATE_LAST_SYNC_ID = 15;
	public static final int COMMNAD_UPDATE_LAST_SYNC_ID_ACK = 16;
	public static final int COMMNAD_UPDATE_TRUST_DEVICE = 17;
	public static final int COMMNAD_UPDATE_TRUST_DEVICE_ACK = 18;
	public static final int COMMAND_REMOVE_TRUST = 19;
	public static final int COMMAND_REMOVE_TRUST_ACK = 20;
	
	
	/**
	 * Type byte written by send; commandAckType is the one sendAck writes, so one object describes
	 * both halves of an exchange.
	 */
	public final int commandType;	
	public final int commandAckType;
	/**
	 * Request id echoed in both headers; CommandManager.pushCommand assigns it and popCommand
	 * looks the command up by it.
	 */
	public int id;
	public String TAG;
	
	protected Command(int type, int ackType)  {
		this.commandType = type;
		this.commandAckType = ackType;
	}

	/**
	 * Returns false instead of throwing when the stream fails or is null, and subclasses then stop
	 * before writing their body.
	 */
	public boolean send(final D2DOutputStream out) throws IOException {
		boolean retVal = true;
		try {
			out.writeByte(this.commandType);
			out.writeInt(this.id);
			out.writeShort(MAJOR_VERSION);
			out.writeShort(MINOR_VERSION);
			out.writeInt(this.sendPacketLength());
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		} catch (final NullPointerException e) {
			e.printStackTrace();
			return false;
		}


		return retVal;
	}

	public boolean sendAck(final D2DOutputStream out) throws IOException {
		boolean retVal = true;
		try {
			out.writeByte(this.commandAckType);
			out.writeInt(id);
			out.writeShort(MAJOR_VERSION);
			out.writeShort(MINOR_VERSION);
			out.writeInt(this.sendAckPacketLength());
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		} catch (final NullPointerException e) {
			e.printStackTrace();
			return false;
		}


		return retVal;
	}
	
	/**
	 * Stores the peer's version in the stream so subclasses can compare it with MAJOR_VERSION;
	 * returns 1 on a read failure and 2 on success.
	 */
	public int receive(D2DInputStream in) throws IOException{
		try {
			in.mMajorVersion = in.readShort();
			in.mMinorVersion = in.readShort();
		} catch (IOException e) {
			Logger.error(CLASS_NAME, "receive", "IO Exception");
			e.printStackTrace();
			return 1;
		}
		return 2;
	}
	
	public int receiveAck(D2DInputStream in) throws IOException{
		try {
			in.mMajorVersion = in.readShort();
			in.mMinorVersion = in.readShort();
		} catch (IOException e) {
			e.printStackTrace();
			return 1;
		}
		return 2;
	}
	
	abstract public int sendPacketLength();
	
	abstract public int sendAckPacketLength();

	
	/**
	 * Bytes a string takes on the wire as D2DOutputStream.writeString writes it: a 4-byte length
	 * plus its UTF-8 bytes, so "abc" gives 7 and the two-byte "é" gives 6.
	 */
	public int getStringLength(final String str) {
		int size = 0;
		try {
			// use UTF8 to convert String into Byte
			final byte[] utf8Bytes = str.getBytes("UTF8");
			size += 4 + utf8Bytes.length;
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
			size += 4;
		}
		return size;
	}

}
