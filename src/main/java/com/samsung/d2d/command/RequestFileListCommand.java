/*
 * Exchanges the list of files a peer should fetch for one shared folder. The requester's send
 * reads its last source and destination sync IDs for the uuid from DBManager and writes them with
 * its battery level. The responder's receive resolves the folder into responseToSync. Its sendAck
 * fills arrSourceFileList and sizeOfAllfiles from the database, then writes them with its own
 * battery level. The requester's receiveAck keeps the list only when the peer echoes its
 * srcSyncId; getFileList and getSizeOfAllFiles then expose the result.
 */
package com.samsung.d2d.command;

import com.samsung.d2d.D2D;
import com.samsung.d2d.DBManager;
import com.samsung.d2d.DeviceInformation;
import com.samsung.d2d.db.TrustFolderManager;
import com.samsung.d2d.util.D2DUtil;
import com.samsung.d2d.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RequestFileListCommand extends Command {

	private static final String CLASS_NAME = "RequestFileListCommand";

	public int			dstSyncId;			// sync id in dstDevice DB
	public int			srcSyncId;
	/**
	 * Shared by setFileListWithNewSyncId, sendAck, receiveAck and getFileList; getFileList hands
	 * out this same list, so callers see later clears and refills.
	 */
	private final ArrayList<String>	arrSourceFileList;

	public String		sourceFolderPath;	// uuid/ path
	/**
	 * Set by receive on the responding side and by receiveAck on the requester; any value other
	 * than D2D.RETURN_OK cuts the ack down to this single int.
	 */
	public int          responseToSync;
	public String		uuid;
	public int batteryFlag = 100;		// 100 means Full, if the device is being charged

	private final DeviceInformation dstDeviceInfo;
	private long sizeOfAllfiles;	

	public RequestFileListCommand(DeviceInformation dstDeviceInfo) {
		super(5, 6);
		arrSourceFileList	= new ArrayList<String>();

		this.dstDeviceInfo = dstDeviceInfo;
		this.sourceFolderPath  = null;
		this.uuid = null;
		this.dstSyncId = -1;
		this.srcSyncId = -1;
		sizeOfAllfiles = 0;
		responseToSync = D2D.RETURN_OK;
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
		// batteryFlag
		len += 4;

		return len;
	}

	@Override
	public int sendAckPacketLength() {
		// With RETURN_OK and an empty list this is 4+4+4+4+8+4 = 28 bytes, and each file name adds
		// its getStringLength; any other response is just 4 bytes.
		int len = 0;

		len += 4;		// responseToSync

		if (responseToSync == D2D.RETURN_OK) {
			len += 4;	// dstSyncId
			len += 4;	// srcSyncId
			// file list count
			len += 4;

			len += 8;		// sizeOfAllFiles

			len += 4;		// batteryFlag

			if (arrSourceFileList != null && arrSourceFileList.size() > 0) {

				for (String strFile : arrSourceFileList) {
					len += getStringLength(strFile);
				}
			}
		}

		return len;
	}

	public void setUUID(String uuid) {
		if (uuid != null) {
			this.uuid = uuid;
			sourceFolderPath = DBManager.getInstance().getFolderPath(uuid);
		}
	}

	@Override
	public boolean send(D2DOutputStream out) throws IOException {
		boolean ret = false;

		Logger.debug(CLASS_NAME, " send", "");

		// Without a destination device, its trust folder list or a uuid, nothing is written and
		// false is returned.
		if (dstDeviceInfo == null || dstDeviceInfo.trustFolderInfoList == null || uuid == null) {
			return ret;
		}

		srcSyncId = DBManager.getInstance().getSrcLastSyncId(uuid);
		dstSyncId = DBManager.getInstance().getDstLastSyncId(uuid);

		Logger.debug(CLASS_NAME, "send", "srcSyncId: " + srcSyncId + ", dstSyncId: " + dstSyncId);

		if (!super.send(out))
			return false;

		try {
			// srcSyncId goes first; the peer's receive reads this first int into its dstSyncId, so
			// the two IDs swap names across the link.
			out.writeInt(srcSyncId);
			out.writeInt(dstSyncId);
			out.writeString(uuid);
			// send the battery status
			if (D2DUtil.getInstance().isPlugged()) {
				out.writeInt(100);
			} else {
				out.writeInt(D2DUtil.getInstance().getBattery());
			}

			Logger.debug(CLASS_NAME, "send", "Client's batteryFlag: " + D2DUtil.getInstance().getBattery());

			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public boolean sendAck(D2DOutputStream out) throws IOException {
		boolean ret = false;

		Logger.debug(CLASS_NAME, "sendAck", "");

		// Builds the list and sizeOfAllfiles before super.sendAck runs, so every field written
		// below comes from the same list.
		setFileListWithNewSyncId();		

		if (!super.sendAck(out))
			return false;

		try {
			out.writeInt(responseToSync);

			// For any other response only the code is written, and false is returned.
			if (responseToSync == D2D.RETURN_OK) {
				out.writeInt(srcSyncId);	
				out.writeInt(dstSyncId);		

				// Both branches write count, total size and battery in that order; the names sit
				// between size and battery, so receiveAck must read them before the battery flag.
				if (arrSourceFileList != null && arrSourceFileList.size() > 0) {
					out.writeInt(arrSourceFileList.size());

					out.writeLong(sizeOfAllfiles);

					for (String strFile : arrSourceFileList) {
						out.writeString(strFile);
					}

					// send the battery status
					if (D2DUtil.getInstance().isPlugged()) {
						out.writeInt(100);
					} else {
						out.writeInt(D2DUtil.getInstance().getBattery());
					}

				} else {
					// file list count = 0;
					out.writeInt(0);

					out.writeLong(sizeOfAllfiles);

					// send the battery status
					if (D2DUtil.getInstance().isPlugged()) {
						out.writeInt(100);
					} else {
						out.writeInt(D2DUtil.getInstance().getBattery());
					}
				}

				ret = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}


	@Override
	public int receive(D2DInputStream in) throws IOException {
		// The return value only reports read failures; whether the folder can sync is left in
		// responseToSync for sendAck.
		int ret = D2D.RETURN_OK;
		Logger.debug(CLASS_NAME, "receive", "");

		super.receive(in);

		try {
			int packetLength = in.readInt();
			in.setSkipLength(packetLength);

			// The first int is the sender's srcSyncId, stored here as dstSyncId; the second
			// becomes srcSyncId, which setFileListWithNewSyncId later queries with.
			dstSyncId	= in.readInt();
			srcSyncId	= in.readInt();
			uuid = in.readString();

			// batteryFlag arrives only from peers at version 1.3 or later; older peers leave the
			// default of 100.
			if (in.mMajorVersion > 1 || (in.mMajorVersion == 1 && in.mMinorVersion >= 3)) {
				batteryFlag = in.readInt();
			}

			Logger.debug(CLASS_NAME, "receive", "batterFlag: " + batteryFlag);

			in.doSkip();

			sourceFolderPath = DBManager.getInstance().getFolderPath(uuid);
			//verify whether the folder is exist
			if (sourceFolderPath == null) {
				responseToSync = D2D.RETURN_NO_LOST_TRUST;
			} else {

				responseToSync = D2D.RETURN_OK;
			}

			if (responseToSync == D2D.RETURN_OK) {
				Logger.debug(CLASS_NAME, "receive", "D2D.RETURN_OK");
				// in case of ALL folder and verify for folder
				if (D2DUtil.isAllFolder(sourceFolderPath)) {
					responseToSync = D2D.RETURN_OK;
				} else {
					//not All folder and not exist folder.
					File verifyFolder = new File(sourceFolderPath);
					if (!verifyFolder.exists()) {
						responseToSync = D2D.RETURN_NO;
					}
				}
			}

		} catch (Exception e) {
			// Any exception, not only an IOException, turns into RETURN_NO.
			e.printStackTrace();
			ret = D2D.RETURN_NO;
		}

		return ret;
	}

	@Override
	public int receiveAck(D2DInputStream in) throws IOException {
		int ret = D2D.RETURN_OK;
		Logger.debug(CLASS_NAME, "receiveAck", "");

		super.receiveAck(in);
		try {
			int packetLength = in.readInt();
			in.setSkipLength(packetLength);

			// A response other than RETURN_OK carries no further fields; the rest is skipped and
			// that code is returned.
			responseToSync = in.readInt();

			if (responseToSync == D2D.RETURN_OK) {
				// The first int is the responder's srcSyncId, which it took from this side's
				// dstSyncId; syncID is the echo of this side's srcSyncId.
				dstSyncId	= in.readInt();
				int syncID	= in.readInt();

				int fileCount = in.readInt();

				if (in.mMajorVersion > 1 || (in.mMajorVersion == 1 && in.mMinorVersion >= 4)) {
					sizeOfAllfiles = in.readLong();
				}

				arrSourceFileList.clear();
				// A mismatched sync ID or an empty list leaves arrSourceFileList empty, but the
				// names are still read so that the battery flag after them is read from its place.
				if (fileCount > 0 && syncID == srcSyncId) {
					// sync ID is correct.
					if (!arrSourceFileList.isEmpty()) {
						arrSourceFileList.clear();
					}

					for (int i = 0; i < fileCount; i++) {
						String strFile = in.readString();

						Logger.debug(CLASS_NAME, "receiveAck", "strFile: " + strFile);
						arrSourceFileList.add(strFile);
					}

				} else {
					for (int i = 0; i < fileCount; i++) in.readString();
				}

				if (in.mMajorVersion > 1 || (in.mMajorVersion == 1 && in.mMinorVersion >= 3)) {
					batteryFlag = in.readInt();
				}

				Logger.debug(CLASS_NAME, "receiveAck", "Server's batterFlag: " + batteryFlag);

				in.doSkip();

			} else {
				in.doSkip();

				ret = responseToSync;
			}

		} catch (IOException e) {
			e.printStackTrace();
			ret = D2D.RETURN_NO;
		}

		return ret;
	}

	/**
	 * set FileList to packet field
	 */
	public void setFileListWithNewSyncId() {
		Logger.debug(CLASS_NAME, "setFileListWithNewSyncId", "START");

		// Needs a destination device, a folder path and a trust folder for it; otherwise the list
		// is only cleared and sizeOfAllfiles keeps its old value.
		if (dstDeviceInfo != null && sourceFolderPath != null && TrustFolderManager.getInstance().getTrustFolder(sourceFolderPath) != null) {
			// The trust folder refreshes its file list before the database is asked for files by
			// the device's MAC address, the uuid and srcSyncId.
			TrustFolderManager.getInstance().getTrustFolder(sourceFolderPath).updateFileList();
			String[] files = DBManager.getInstance().getFileList(dstDeviceInfo.macAddress, uuid, srcSyncId);

			sizeOfAllfiles = 0;
			if (files != null && files.length > 0) {
				if (!arrSourceFileList.isEmpty()) {
					arrSourceFileList.clear();
				}
				for (int i = 0; i < files.length; i++) {
					arrSourceFileList.add(files[i]);
					File file;
					// In the ALL folder each entry is a full path; elsewhere it is joined to
					// sourceFolderPath without a separator. Missing files stay in the list but add
					// nothing, so a 100-byte file plus a missing one give 2 names and 100 bytes.
					if (D2DUtil.isAllFolder(sourceFolderPath)) {
						file = new File(files[i]);
					} else {
						file = new File(sourceFolderPath + files[i]);
					}
					if (file.exists()) {
						sizeOfAllfiles += file.length();
					}
				}

				Logger.debug(CLASS_NAME, "setFileListWithNewSyncId", "Size of All Files: " + sizeOfAllfiles);
			} else {
				arrSourceFileList.clear();
			}
		} else {
			arrSourceFileList.clear();
		}
		Logger.debug(CLASS_NAME, "setFileListWithNewSyncId", "END");
	}

	public final ArrayList<String> getFileList() {
		return arrSourceFileList;
	}
	
	public final long getSizeOfAllFiles() {
		return sizeOfAllfiles;
	}
}
