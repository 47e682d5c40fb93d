/*
 * Sends a folder uuid with a pair of sync IDs to the peer and gets back a result code and one sync
 * ID. The peer's receive reads the IDs in swapped order and answers 2 when it knows the uuid's
 * folder. Its sendAck writes 2 or 1 from updated, followed by its srcSyncId, which receiveAck
 * stores as dstSyncId.
 */
package com.samsung.d2d.command;

import com.samsung.d2d.DBManager;

import java.io.IOException;

public class UpdateLastSyncIdCommand extends Command {

	// sync id in dstDevice DB
	public int dstSyncId;	
	
	// sync id in srcDevice DB
	public int srcSyncId;	
	public String uuid;
	public String sourceFolderPath = null;
	/**
	 * Starts false, so sendAck answers 1 until something sets it.
	 */
	public boolean updated;
	
	public UpdateLastSyncIdCommand() {
		super(15, 16);
		this.dstSyncId = -1;
		this.srcSyncId = -1;
		updated = false;
	} 	
	
	public void setUUID(String uuid) {
		if (uuid != null) {
			this.uuid = uuid;
			sourceFolderPath = DBManager.getInstance().getFolderPath(uuid);
		}
	}
	
	
	@Override
	public int sendPacketLength() {
		int len = 0;

		// dstSyncId
		len += 4;
		// srcSyncId
		len += 4;		
		//uuid
		len += getStringLength(uuid);
		
		return len;
	}

	@Override
	public int sendAckPacketLength() {
		int len = 0;
		
		// updated
		len += 4;
		// srcSyncId
		len += 4;				
		
		return len;
	}

	@Override
	public boolean send(D2DOutputStream out) throws IOException {
		boolean ret = false;

		if (!super.send(out))
			return false;
		
		try {
			// srcSyncId is written first; the peer's receive reads this first int into dstSyncId.
			out.writeInt(srcSyncId); // srcSyncId
			out.writeInt(dstSyncId); // dstSyncId							
			out.writeString(uuid);
			ret = true;
		}catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public boolean sendAck(D2DOutputStream out) throws IOException {
		boolean ret = false;

		if (!super.sendAck(out))
			return false;
		
		try {
			out.writeInt((updated) ? 2 : 1);
			out.writeInt(srcSyncId);
			
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}


	@Override
	public int receive(D2DInputStream in) throws IOException {
		int ret = 1;
		super.receive(in);
		
		try {
			int packetLength = in.readInt();
			in.setSkipLength(packetLength);
			
			dstSyncId = in.readInt();
			srcSyncId = in.readInt();
			uuid = in.readString();
			in.doSkip();
			
			ret = 1;
			// Only a folder known for the uuid gives 2; an IOException leaves 1.
			sourceFolderPath = DBManager.getInstance().getFolderPath(uuid);
			//verify whether the folder is exist
			if (sourceFolderPath != null) {
				ret = 2;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;

	}

	@Override
	public int receiveAck(D2DInputStream in) throws IOException {
		int ret = 1;

		super.receiveAck(in);
		
		try {
			int packetLength = in.readInt();
			in.setSkipLength(packetLength);
			
			// Any result other than 2 gives 1; dstSyncId takes the peer's srcSyncId either way.
			int result = in.readInt();
			dstSyncId = in.readInt();
			in.doSkip();
			if (result == 2) {
				ret = 2;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	} 	
}
