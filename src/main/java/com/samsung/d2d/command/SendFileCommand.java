/*
 * Pushes one file with its header to the peer and returns the peer's verdict. send resolves the
 * path and writes the uuid, file name, userdata, allCount and sizeOfAllfiles. It then writes the
 * file image through ImageStream, or a zero size. The receiving side's receive reads the header,
 * resolves a target path only inside the uuid's folder and streams the image there. The outcome
 * goes into responseToSend, which sendAck writes back as one int and receiveAck returns. setUUID
 * must run first, since send refuses a null sourceFolderPath or uuid.
 */
package com.samsung.d2d.command;

import com.samsung.d2d.DBManager;
import com.samsung.d2d.util.D2DUtil;
import com.samsung.d2d.util.ImageStream;
import com.samsung.d2d.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public class SendFileCommand extends Command {

	private static final String CLASS_NAME = "SendFileCommand";
	public String sourceFolderPath = null;
	public String fileName = null;
	public String uuid = null;
	public Callable<Boolean> callerCheckSyncPossible = null;
	public ImageStream.ImageStreamListener imageStreamListener = null;
	public byte[] userdata = null;
	public int allCount = 0;
	public long sizeOfAllfiles= 0;
	
	/**
	 * Outcome of receive: 2 when bytes were read into a resolved path, 4 for a cancel, 1
	 * otherwise; it holds 2 until receive or receiveAck sets it.
	 */
	public int responseToSend = 2;

	public SendFileCommand() {
		super(7, 8);
	}

	public void setUUID(String uuid) {
		if (uuid != null) {
			this.uuid = uuid;
			sourceFolderPath = DBManager.getInstance().getFolderPath(uuid);

			Logger.debug(CLASS_NAME, "setUUID", "sourceFolderPath: " + sourceFolderPath);
		}
	}

	@Override
	public int sendPacketLength() {

		int packetSerialSize = 0;

		packetSerialSize += getStringLength(uuid);

		//if in case of All folder. each file is sent with its complete path and this mean folder.
		//In that case, filename is not sent with complete path. It only have filename.
		if (D2DUtil.isAllFolder(sourceFolderPath)) {

			// send shortens fileName only after super.send, so the short name is computed here to
			// match what send writes.
			String fName = getName(fileName);
			packetSerialSize += getStringLength(fName);
		} else {

			packetSerialSize += getStringLength(fileName);
		}

		// 4 bytes for the userdata length, or for the zero int written when userdata is null, then
		// 4 for allCount and 8 for sizeOfAllfiles; the file image is not counted.
		packetSerialSize += 4;
		
		if (userdata != null) {
			packetSerialSize += userdata.length;
		}

		packetSerialSize += 4;
		packetSerialSize += 8;

		return packetSerialSize;

	}

	@Override
	public int sendAckPacketLength() {

		int packetSerialSize = 0;
		packetSerialSize += 4;

		return packetSerialSize;

	}

	@Override
	public boolean send(D2DOutputStream out) throws IOException {
		boolean ret = false;

		if (sourceFolderPath == null || uuid == null) {
			return false;
		}

		// If the folder has vanished since setUUID, "null" goes out as the uuid. The header and
		// image are still written, and send returns false.
		String uuidTemp = DBManager.getInstance().getFolderPath(uuid);

		if (uuidTemp == null) {
			uuid = "null";
		}

		if (!super.send(out))
			return false;

		try {
			String fullpath = null;

			//if in case of All folder. each file is sent with its complete path and this mean folder.
			//In that case, filename is not sent with complete path. It only have filename.
			if (D2DUtil.isAllFolder(sourceFolderPath)) {
				// The fileName field itself is overwritten with its last segment, so after send it
				// holds only the name.
				String tfileName = fileName;
				fileName = getName(tfileName);
				fullpath = tfileName;
			} else {
				// The folder path and the name are joined without adding a separator.
				fullpath = sourceFolderPath + fileName;
			}


			out.writeString(uuid);
			out.writeString(fileName);
			if (userdata != null) {
				out.writeBytes(userdata);
			} else {
				out.writeInt(0);
			}
			out.writeInt(allCount);
			out.writeLong(sizeOfAllfiles);

			Logger.debug(CLASS_NAME, "send", "fullPath: " + fullpath);
			
			Logger.debug(CLASS_NAME, "send", "userdata: " + 
					((userdata==null) ? "userdata == null" : "userdata != null") +
					", uuid: " + uuid +
					", filename: " + fileName +
					", userdata.length: " + ((userdata==null) ? 0 : userdata.length) +
					", allCount: "	+ allCount 
					);

			File tempFile = new File(fullpath);

			if (tempFile.exists()) {
				// A result of zero or less returns false without flushing.
				if (ImageStream.write(tempFile, out, this.callerCheckSyncPossible, this.imageStreamListener) <= 0) {

					Logger.debug(CLASS_NAME, "send", "ERROR: ImageStream.write(f, out, callerCheckSyncPossible) <= 0");
					return ret;
				}
			} else {
				//in case of invalid file, you have to insering file size is "0" to make sure stream is normal.

				Logger.debug(CLASS_NAME, "send", "file does not exist");
				out.writeLong(0);
			}
			out.flush();
		}catch (IOException e) {

			Logger.error(CLASS_NAME, "send", "IOException");

			e.printStackTrace();
			return ret;
		}
		if (uuid.compareToIgnoreCase("null") != 0) {
			ret = true;
		}

		return ret;
	}

	@Override
	public boolean sendAck(D2DOutputStream out) throws IOException {
		boolean ret = false;

		if (!super.sendAck(out))
			return false;

		try {
			out.writeInt(responseToSend);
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
			Logger.debug(CLASS_NAME, "receive", "packetLength: " + packetLength);

			in.setSkipLength(packetLength);
			uuid = in.readString();
			fileName = in.readString();
			userdata = in.readBytes();
			allCount = in.readInt();
			// sizeOfAllfiles comes only from peers at version 1.4 or later; doSkip then moves past
			// any unread part of the declared length.
			if (in.mMajorVersion > 1 || (in.mMajorVersion == 1 && in.mMinorVersion >= 4)) {
				sizeOfAllfiles = in.readLong();
			}

			Logger.debug(CLASS_NAME, "receive", "sizeOfAllFiles: " + sizeOfAllfiles);
			
			in.doSkip();	// adjustment

			// The sender still writes an image for a "null" uuid, so read is called with a null
			// path before 1 is returned.
			if (uuid.compareToIgnoreCase("null")==0) {
				ImageStream.read(null, in, callerCheckSyncPossible, imageStreamListener);
				ret = 1;
				responseToSend = ret;
				return ret;
			} else {
				sourceFolderPath = DBManager.getInstance().getFolderPath(uuid);

				Logger.debug(CLASS_NAME, "receive", "sourceFolderPath: " + sourceFolderPath);

				String fullpath = null;

				// Only a name that resolves inside the folder gets a path; otherwise read gets
				// null and the result is at most 1.
				if (sourceFolderPath != null && isInsideFolder(sourceFolderPath, fileName)) {
					fullpath = sourceFolderPath + fileName;
				}
		
				long readdata = ImageStream.read(fullpath, in, callerCheckSyncPossible, imageStreamListener);
				// Zero or fewer bytes give 1, or 4 for the cancel marker, and either value is
				// stored in responseToSend.
				if (readdata <= 0) {

					if (readdata == -247247247L) {
						// cancel marker from ImageStream.read
						ret = 4;
					} else {
						ret = 1;
					}

					responseToSend = ret;

					return ret;
				} else {
					// get folder path. if null, assume not exist folder
					if (sourceFolderPath != null && fullpath != null) {
						ret = 2;
					} else {
						ret = 1;
					}
				}
			}
		} catch (IOException e) {
			Logger.debug(CLASS_NAME, "receive", "IO Exception");
			e.printStackTrace();
			ret = 1;
			return ret;
		}

		responseToSend = ret;

		return ret;
	}

	@Override
	public int receiveAck(D2DInputStream in) throws IOException {
		super.receiveAck(in);
		
		try {
			int packetLength = in.readInt();
			in.setSkipLength(packetLength);
			
			responseToSend = in.readInt();
			in.doSkip();
			
			// The peer's responseToSend is returned as is; an IOException gives 1.
			return responseToSend;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 1;
		
	}

	/**
	 * Both paths are made canonical, so "..", "." and links are resolved before the prefix test,
	 * and a separator is added to the base. With "/d/F/" and "../F2/x" the target is "/d/F2/x"; it
	 * fails against "/d/F/" but would pass "/d/F" without the added separator. An empty name
	 * resolves to the folder itself and is also refused, and a canonicalisation error gives false.
	 */
	private static boolean isInsideFolder(String folderPath, String name) {
		try {
			File base = new File(folderPath).getCanonicalFile();
			File target = new File(folderPath + name).getCanonicalFile();
			String basePath = base.getPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return target.getPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	private String getName(String filePath) {

		String tempStr = filePath;
		// With no slash the index is -1 and the whole string is returned; "a/b.jpg" gives "b.jpg".
		int index = tempStr.lastIndexOf("/");
		String name = tempStr.substring(index + 1, tempStr.length());

		Logger.debug(CLASS_NAME, "getName", "filePath: " + name);

		return name;

	}
}
