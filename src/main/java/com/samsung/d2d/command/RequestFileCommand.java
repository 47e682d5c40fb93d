/*
 * Requests one file of a shared folder from the peer and receives its bytes. The requesting side
 * calls setUUID to resolve the folder, and then send writes the uuid, file name, allCount and
 * sizeOfAllfiles. The answering side's receive reads those fields and resolves its own folder. Its
 * sendAck returns the uuid, the name and userdata, followed by either the file image or a zero
 * size. receiveAck on the requester checks that the uuid and name match what it asked for, then
 * streams the image into its folder.
 */
package com.samsung.d2d.command;

import com.samsung.d2d.DBManager;
import com.samsung.d2d.db.TrustFolder;
import com.samsung.d2d.db.TrustFolderManager;
import com.samsung.d2d.util.D2DUtil;
import com.samsung.d2d.util.ImageStream;
import com.samsung.d2d.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public class RequestFileCommand extends Command {

	private static final String CLASS_NAME = "RequestFileCommand";
	public String sourceFolderPath = null;
	public String fileName = null;
	public String uuid = null;
	/**
	 * When false, receiveAck passes a null path to ImageStream.read and never returns 2, even if
	 * bytes were read.
	 */
	public boolean isCorrectedID = true;
	public Callable<Boolean> callerCheckSyncPossible = null;
	public ImageStream.ImageStreamListener imageStreamListener = null;
	public byte[] userdata = null;
	public int allCount = 0;
	public long sizeOfAllfiles = 0;

	public RequestFileCommand() {
		super(9, 10);
	}

	@Override
	public int sendPacketLength() {
		int len = 0;
		// uuid
		len += getStringLength(uuid);
		// fileName
		len += getStringLength(fileName);
		// allCount
		len += 4;
		// sizeOfAllfiles
		len += 8;

		return len;
	}

	@Override
	public int sendAckPacketLength() {
		int len = 0;
		// uuid
		len += getStringLength(uuid);
		// fileName
		len += getStringLength(fileName);
		// userdata length
		len += 4;
		// userdata
		if (userdata != null) {
			len += userdata.length;
		}

		return len;
	}

	/**
	 * send refuses to run until this has set both uuid and sourceFolderPath; a null uuid leaves
	 * both fields unchanged.
	 */
	public void setUUID(String uuid) {
		if (uuid != null) {
			this.uuid = uuid;
			sourceFolderPath = DBManager.getInstance().getFolderPath(uuid);
		}
	}

	@Override
	public boolean send(D2DOutputStream out) throws IOException {
		boolean ret = false;

		Logger.debug(CLASS_NAME, "send", "");

		if (sourceFolderPath == null || uuid == null) {
			return false;
		}

		// The folder is looked up again because it can vanish after setUUID. If it has, the
		// literal "null" goes out as the uuid, the peer's receive answers 1, and send returns
		// false after writing.
		String folderPath = DBManager.getInstance().getFolderPath(uuid);

		if (folderPath == null) {
			uuid = "null";
		}

		if (!super.send(out))
			return false;

		try {
			out.writeString(uuid);
			out.writeString(fileName);
			out.writeInt(allCount);
			out.writeLong(sizeOfAllfiles);
			out.flush();

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		if (uuid.compareToIgnoreCase("null") != 0) {
			ret = true;
		}

		return ret;
	}

	@Override
	public boolean sendAck(D2DOutputStream out) throws IOException {
		boolean ret = false;

		Logger.debug(CLASS_NAME, "sendAck", "");

		String fullpath = null;
		// only a file of the folder's shared list is sent
		TrustFolder trustFolder = TrustFolderManager.getInstance().getTrustFolder(sourceFolderPath);
		boolean shared = trustFolder != null && trustFolder.hasFile(fileName);

		// In the ALL folder the requested name is a full path, so it is opened as is and only its
		// last segment is echoed back; "/x/y/a.jpg" opens that path and echoes "a.jpg". Other
		// folders join folder path and name with no separator added.
		if (D2DUtil.isAllFolder(sourceFolderPath)) {
			fullpath = fileName;
			fileName = getName(fullpath);
		} else {
			fullpath = sourceFolderPath + fileName;
		}

		if (!super.sendAck(out))
			return false;

		try {

			out.writeString(this.uuid);
			out.writeString(fileName);
			if (userdata != null) {
				out.writeBytes(userdata);
			} else {
				out.writeInt(0);
			}

			File tempFile = new File(fullpath);

			// A file that is not shared or not on disk still gets an 8-byte zero size in place of
			// the image.
			if (shared && tempFile.exists()) {
				if (ImageStream.write(tempFile, out, this.callerCheckSyncPossible, this.imageStreamListener) <= 0) {
					return ret;
				}
			} else {
				out.writeLong(0);
			}
			out.flush();
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}


	@Override
	public int receive(D2DInputStream in) throws IOException {
		// Returns 2 only when the uuid is not "null" and names a folder known to DBManager;
		// otherwise 1, also after an IOException.
		int ret = 1;

		Logger.debug(CLASS_NAME, "receive", "");

		super.receive(in);

		try {
			int packetLength = in.readInt();
			in.setSkipLength(packetLength);

			uuid = in.readString();
			fileName = in.readString();
			allCount = in.readInt();
			// sizeOfAllfiles is read only from peers at version 1.4 or later; doSkip then moves
			// past any unread bytes of the declared packet length.
			if (in.mMajorVersion > 1 || (in.mMajorVersion == 1 && in.mMinorVersion >= 4)) {
				sizeOfAllfiles = in.readLong();
			}
			in.doSkip();

			if (uuid.compareToIgnoreCase("null") != 0) {
				sourceFolderPath = DBManager.getInstance().getFolderPath(uuid);
				if (sourceFolderPath != null) {
					ret = 2;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public int receiveAck(D2DInputStream in) throws IOException {
		int ret = 1;
		String receivedUuid = null;
		String strSharedFile = null;

		Logger.debug(CLASS_NAME, "receiveAck", "");

		super.receiveAck(in);
		try {
			int packetLength = in.readInt();
			in.setSkipLength(packetLength);

			receivedUuid = in.readString();
			strSharedFile = in.readString();
			userdata = in.readBytes();
			in.doSkip();

			// The reply must echo the requested uuid and the last segment of the requested name;
			// otherwise ImageStream.read is not called and 1 is returned.
			if (receivedUuid.compareTo(uuid) == 0 && strSharedFile.compareTo(getName(fileName)) == 0) {
				// only the name part of the shared file is used
				File tempFile = new File(strSharedFile);
				String fullpath = sourceFolderPath + tempFile.getName();

				Logger.debug(CLASS_NAME, "receiveAck", "Full Path: " + fullpath);
				if (!isCorrectedID) {
					fullpath = null;
				}

				long readdata = ImageStream.read(fullpath, in, callerCheckSyncPossible, imageStreamListener);
				// 2 needs isCorrectedID and a positive byte count; the cancel marker gives 4,
				// anything else 1.
				if (isCorrectedID && readdata > 0) {
					ret = 2;
				} else if (readdata == -247247247L) {
					// cancel marker from ImageStream.read
					ret = 4;
				} else {
					ret = 1;
				}
			} else {
				ret = 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	private String getName(String filePath) {

		// With no slash the index is -1, so the whole string is returned; "a/b.jpg" gives "b.jpg",
		// and a trailing slash gives an empty name.
		int index = filePath.lastIndexOf("/");
		String name = filePath.substring(index + 1, filePath.length());

		Logger.debug(CLASS_NAME, "getName", "filePath: " + name);

		return name;
	}

}
