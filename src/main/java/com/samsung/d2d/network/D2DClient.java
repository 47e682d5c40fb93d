/*
 * Connects to one peer's sync port over TLS and runs a job as a strict request and reply exchange.
 * Each command is sent and flushed, and its reply is read and matched by type and id before the
 * next command goes out. ready() stores the device, port and kind of job. run() then picks
 * invite() or sync(); both open the connection through connect(), report through the listener, and
 * finish in end(). forceStop may be called from another thread: it only closes the socket and
 * leaves a flag that the job adds to its failure report.
 */
package com.samsung.d2d.network;

import com.samsung.d2d.D2D;
import com.samsung.d2d.D2DService;
import com.samsung.d2d.DBManager;
import com.samsung.d2d.DeviceInformation;
import com.samsung.d2d.TrustFolderData;
import com.samsung.d2d.TrustFolderInformation;
import com.samsung.d2d.command.Command;
import com.samsung.d2d.command.CommandManager;
import com.samsung.d2d.command.ConnectCommand;
import com.samsung.d2d.command.D2DInputStream;
import com.samsung.d2d.command.D2DOutputStream;
import com.samsung.d2d.command.DisconnectCommand;
import com.samsung.d2d.command.InviteTrustCommand;
import com.samsung.d2d.command.RequestFileCommand;
import com.samsung.d2d.command.RequestFileListCommand;
import com.samsung.d2d.command.SendFileCommand;
import com.samsung.d2d.command.UpdateLastSyncIdCommand;
import com.samsung.d2d.db.TrustFolder;
import com.samsung.d2d.db.TrustFolderManager;
import com.samsung.d2d.util.D2DUtil;
import com.samsung.d2d.util.ImageStream;
import com.samsung.d2d.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocketFactory;

/**
 * Runs one prepared job against one device over TLS, on the thread that runs it: the sync of every
 * folder trusted with that device, or a trust invitation. The same instance is prepared and run
 * again for each job; getState() is 0 only while no job is prepared or running.
 */
public class D2DClient extends Log implements Runnable {
	private static final String CLASS_NAME = "D2DClient";

	/**
	 * The listener must be set before run, since no call to it checks for null.
	 */
	public interface D2DClientListener {
		Boolean onCheckSyncPossible();
		void onConnected(String macAddress);
		/** Last call of every job, made once getState() is 0 again. */
		void onDisconnected();
		void onUpdateLastSyncID(String myFolderPath, String trustUUID);
		void onUpdateRequest(boolean success, DeviceInformation device);
		void onSendRequestTrustKey(int trustKey);
		/** A pulled file was saved as myFolderPath + fileName. */
		void onReceivedRequestFileAck(String myFolderPath, String fileName, byte[] userData, int trustMode);
		void onFinishInviteTrust(DeviceInformation device, String myFolderPath, int trustKey, int trustMode, boolean succeeded);
		void onStartImageSharing(int count);
		void onImageShared(String targetDeviceName, String myFolderPath, boolean isSend, int current, int total, int trustMode);
		void onImageShared2(String trustUUID, String targetDeviceName, String myFolderPath, boolean isSend, long current, long total, int trustMode);
		/** Once for each synced folder, then once with a null folder and FLAG_SYNC_LAST_TIME when the sync ends. */
		void onFinished(String myFolderPath, int flags);
		void onFailed(int flags);
		void onVersionCheck(boolean sameVersion, int errorCode, String macAddress, String deviceName, String folderPath, int trustMode);
		void onLostTrust(TrustFolderData trustFolderData);
		byte[] onGetUserData(String myFolderPath, String fileName);
	}

	/**
	 * When it is null, every job fails in connect with FLAG_CONNECT.
	 */
	private final SSLSocketFactory mFactory;
	private D2DClientListener mListener = null;
	/**
	 * Replaced on each connect; send() pushes each command into it, and receiveAck pops it again
	 * by the id in the reply.
	 */
	private CommandManager mCommandManager;
	/**
	 * Volatile because getState is read from other threads while the job runs.
	 */
	private volatile int mState = D2DService.STATE_NONE;
	/**
	 * Set by forceStop from another thread; read by connect and by sync's failure report.
	 */
	private volatile int mStopFlag = 0;
	/**
	 * The plain socket under the TLS one, kept so that close() can reach it.
	 */
	private volatile Socket mSocket = null;
	private D2DInputStream in;
	private D2DOutputStream out;

	private DeviceInformation mDevice;
	private String mFolderPath;
	/**
	 * Failure flags gathered during one run and cleared at its start; after a sync, any nonzero
	 * value leads to onFailed.
	 */
	private int mPort, mTrustMode, mFlags;
	/**
	 * Bytes moved so far in the current direction of the current folder; reset before the pull and
	 * again before the push.
	 */
	private long mDone;

	/**
	 * Handed to every file command so that it can ask the listener's onCheckSyncPossible.
	 */
	private final Callable<Boolean> mCheckSyncPossible = new Callable<Boolean>() {
		public Boolean call() {
			return mListener.onCheckSyncPossible();
		}
	};

	public D2DClient(SSLSocketFactory factory) {
		mFactory = factory;
		TAG = CLASS_NAME;
	}

	public void setListener(D2DClientListener l) {
		mListener = l;
	}

	public int getState() {
		return mState;
	}

	public void readyToSyncDirectory(DeviceInformation device, int port) {
		ready(device, null, port, 0, D2DService.STATE_REQUEST_SYNC_DIRCTORY);
	}

	public void readyToInvite(DeviceInformation device, String myFolderPath, int port, int trustMode) {
		ready(device, myFolderPath, port, trustMode, D2DService.STATE_REQUEST_SHARE_DIRECTORY);
	}

	/**
	 * Must run before run(): the state it sets tells run which job to do and keeps getState
	 * nonzero until end(). Clearing mStopFlag keeps a stop from an earlier job from failing this
	 * one.
	 */
	private void ready(DeviceInformation device, String folderPath, int port, int trustMode, int state) {
		mDevice = device;
		mFolderPath = folderPath;
		mPort = port;
		mTrustMode = trustMode;
		mStopFlag = 0;
		mState = state;
	}

	/** Closes the connection of the job, which then ends with onFailed(flag); returns at once. */
	public void forceStop(int flag) {
		// The flag is set before the close, so the job's blocked I/O fails with the flag already
		// visible.
		mStopFlag = flag;
		close();
	}

	public void stop() {
		forceStop(D2D.FLAG_FAILED);
	}

	public void run() {
		// Any state other than the share request runs a sync.
		mFlags = 0;
		if (mState == D2DService.STATE_REQUEST_SHARE_DIRECTORY) {
			invite();
		} else {
			sync();
		}
	}

	private void sync() {
		try {
			if (connect(ConnectCommand.SYNC)) {
				mListener.onConnected(mDevice.macAddress);
				// A copy of the key set is walked, so a change to the map while a folder syncs
				// does not disturb the iteration.
				for (String uuid : new ArrayList<String>(mDevice.trustFolderInfoList.keySet())) {
					syncFolder(uuid, mDevice.trustFolderInfoList.get(uuid));
				}
				request(new DisconnectCommand());
			}
		} catch (Exception e) {
			onLog("sync with " + mDevice.ip + " failed: " + e);
			// Any I/O error, including the one a forceStop causes by closing the socket, ends the
			// whole sync, not just the current folder.
			mFlags |= D2D.FLAG_SOCKET_IO_EXCEPTION;
		}
		close();
		// All causes go into one onFailed call; for example, a low battery followed by stop()
		// gives FLAG_BATTERY | FLAG_FAILED.
		if (mFlags != 0 || mStopFlag != 0) {
			mListener.onFailed(mFlags | mStopFlag | D2D.FLAG_FAILED);
		}
		mListener.onFinished(null, D2D.FLAG_SYNC_LAST_TIME);
		end();
	}

	/** Pulls the peer's new files, pushes this folder's new files (as the trust mode allows), then records how far both got. */
	private void syncFolder(String uuid, TrustFolderInformation info) throws Exception {
		String folder = info.srcPath;
		// src and dst start from the stored sync ids and advance only for files that fully moved,
		// so a break leaves them at the last completed file.
		int mode = info.trustMode, src = info.srcLastSyncId, dst = info.dstLastSyncId, moved = 0, ret;
		RequestFileListCommand list = new RequestFileListCommand(mDevice);
		list.setUUID(uuid);
		ret = request(list);
		// A lost trust drops the folder without onFinished for it and without updating sync ids.
		if (ret == D2D.RETURN_NO_LOST_TRUST) {
			mListener.onLostTrust(DBManager.getInstance().getTrustFolderData(uuid));
			DBManager.getInstance().removeTrust(uuid);
			return;
		}
		// A refused list or a battery level below the threshold skips the folder; only the battery
		// case adds a flag.
		if (ret != D2D.RETURN_OK || list.batteryFlag < D2DUtil.BATTERY_THRESHOLD) {
			mFlags |= ret == D2D.RETURN_OK ? D2D.FLAG_BATTERY : 0;
			mListener.onFinished(folder, D2D.FLAG_FAILED);
			return;
		}
		// Publication mode only pushes, so the pull runs for every other mode.
		if (mode != TrustFolderInformation.TRUST_TYPE_PUBLICATION) {
			ArrayList<String> files = list.getFileList();
			mListener.onStartImageSharing(files.size());
			mDone = 0;
			for (int i = 0; i < files.size(); i++) {
				RequestFileCommand c = new RequestFileCommand();
				c.setUUID(uuid);
				c.fileName = files.get(i);
				c.allCount = files.size();
				c.sizeOfAllfiles = list.getSizeOfAllFiles();
				c.callerCheckSyncPossible = mCheckSyncPossible;
				c.imageStreamListener = progress(uuid, folder, false, c.sizeOfAllfiles, mode);
				if (!transferred(request(c))) {
					break;
				}
				dst++;
				moved++;
				mListener.onReceivedRequestFileAck(folder, new File(c.fileName).getName(), c.userdata, mode);
				mListener.onImageShared(mDevice.displayName, folder, false, i + 1, files.size(), mode);
			}
		}
		TrustFolder trustFolder = TrustFolderManager.getInstance().getTrustFolder(folder);
		// Subscription mode only pulls. The push also needs the folder to be known locally and
		// updateFileList to return true.
		if (mode != TrustFolderInformation.TRUST_TYPE_SUBSCRIPTION && trustFolder != null && trustFolder.updateFileList()) {
			String[] files = DBManager.getInstance().getFileList(mDevice.macAddress, uuid, src);
			// the list holds the folder's newest sync ids, up to its last id
			int first = trustFolder.getLastId() - (files == null ? 0 : files.length) + 1;
			long total = 0;
			for (int i = 0; files != null && i < files.length; i++) {
				// For the all folder the stored names are already full paths; otherwise they are
				// relative to the folder.
				total += new File(D2DUtil.isAllFolder(folder) ? files[i] : folder + files[i]).length();
			}
			mListener.onStartImageSharing(files == null ? 0 : files.length);
			mDone = 0;
			for (int i = 0; files != null && i < files.length; i++) {
				SendFileCommand c = new SendFileCommand();
				c.setUUID(uuid);
				c.fileName = files[i];
				c.userdata = mListener.onGetUserData(folder, files[i]);
				c.allCount = files.length;
				c.sizeOfAllfiles = total;
				c.callerCheckSyncPossible = mCheckSyncPossible;
				c.imageStreamListener = progress(uuid, folder, true, total, mode);
				if (!transferred(request(c))) {
					break;
				}
				// With getLastId 20 and three files, first is 18, so src becomes 18, 19 and then
				// 20; a failure on the second file leaves src at 18.
				src = first + i;
				moved++;
				mListener.onImageShared(mDevice.displayName, folder, true, i + 1, files.length, mode);
			}
		}
		// Runs even after a transfer broke off. The pair is stored locally first and then sent, so
		// the peer stores the same progress; the peer's reply code is not checked.
		DBManager.getInstance().updateTrustFolderLastSyncId(mDevice.macAddress, uuid, src, dst);
		UpdateLastSyncIdCommand c = new UpdateLastSyncIdCommand();
		c.setUUID(uuid);
		c.srcSyncId = src;
		c.dstSyncId = dst;
		request(c);
		mListener.onUpdateLastSyncID(folder, uuid);
		// FLAG_SYNC_FILES is added when at least one file moved in either direction.
		mListener.onFinished(folder, D2D.FLAG_SUCCEED | (moved > 0 ? D2D.FLAG_SYNC_FILES : 0));
	}

	private boolean transferred(int ret) {
		// Only a lack of space raises a flag; any other non-OK reply just ends the current loop.
		if (ret == D2D.RETURN_NO_SPACE) {
			mFlags |= D2D.FLAG_NOT_ENOUGH_SPACE;
		}
		return ret == D2D.RETURN_OK;
	}

	private ImageStream.ImageStreamListener progress(final String uuid, final String folder, final boolean isSend,
			final long total, final int mode) {
		return new ImageStream.ImageStreamListener() {
			public void onDataReadWrite(long size) {
				// mDone grows across all files of one direction, so the reported value climbs from
				// 0 toward total.
				mDone += size;
				mListener.onImageShared2(uuid, mDevice.displayName, folder, isSend, mDone, total, mode);
			}
		};
	}

	private void invite() {
		boolean succeeded = false;
		// nextInt(9000) gives 0 to 8999, so the key is always four digits, from 1000 to 9999.
		int trustKey = 1000 + new Random().nextInt(9000);
		try {
			if (connect(ConnectCommand.TRUST)) {
				mListener.onConnected(mDevice.macAddress);
				mListener.onSendRequestTrustKey(trustKey);
				InviteTrustCommand c = new InviteTrustCommand(mDevice);
				c.sourceFolderPath = mFolderPath;
				c.trustMode = mTrustMode;
				c.trustKeyClient = trustKey;
				// send and receiveAck are called separately here so that onUpdateRequest can fire
				// between them.
				send(c);
				mListener.onUpdateRequest(true, mDevice);
				// the peer's user decides, so there is no timeout here; stop() ends the wait
				succeeded = receiveAck(c) == D2D.RETURN_OK;
				request(new DisconnectCommand());
			}
		} catch (Exception e) {
			onLog("invitation of " + mDevice.ip + " failed: " + e);
		}
		close();
		// Always called; succeeded stays false after any failure, refusal or stop.
		mListener.onFinishInviteTrust(mDevice, mFolderPath, trustKey, mTrustMode, succeeded);
		end();
	}

	private void end() {
		// The state returns to NONE before onDisconnected, so the listener can ready the next job
		// from inside that callback.
		mState = D2DService.STATE_NONE;
		mListener.onDisconnected();
	}

	private boolean connect(int code) throws IOException {
		if (mFactory == null) {
			onLog("Client Start Failed - Could not ready for use SSL Socket");
			mFlags |= D2D.FLAG_CONNECT;
			return false;
		}
		mCommandManager = new CommandManager();
		// A stop that arrives during this connect closes only an earlier socket, or nothing, so
		// the check below catches it.
		mSocket = new Socket(mDevice.ip, mPort);
		if (mStopFlag != 0) {
			throw new IOException("stopped");
		}
		// TLS runs over the plain socket, so forceStop can close that one without waiting for a writer
		Socket socket = mFactory.createSocket(mSocket, mDevice.ip, mPort, true);
		// The output is buffered, which is why send() flushes after every command.
		out = new D2DOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		in = new D2DInputStream(socket.getInputStream());
		ConnectCommand c = new ConnectCommand();
		c.code = code;
		int ret = request(c);
		// The version report carries the job's folder and trust mode, which are null and 0 for a
		// sync.
		if (ret == D2D.RETURN_NO_LOW_VERSION || ret == D2D.RETURN_NO_HIGH_VERSION) {
			mListener.onVersionCheck(false, ret, mDevice.macAddress, mDevice.displayName, mFolderPath, mTrustMode);
			mFlags |= D2D.FLAG_INVALID_VERSION;
		} else if (ret != D2D.RETURN_OK) {
			mFlags |= D2D.FLAG_SYSTEM_BUSY;
		}
		return ret == D2D.RETURN_OK;
	}

	private int request(Command c) throws IOException {
		send(c);
		return receiveAck(c);
	}

	private void send(Command c) throws IOException {
		// The command is registered before its bytes go out, so it is already known when the reply
		// arrives.
		mCommandManager.pushCommand(c);
		if (!c.send(out)) {
			throw new IOException("could not send command " + c.commandType);
		}
		out.flush();
	}

	/** Reads the reply's type and id, which name the command it answers, then its body. */
	private int receiveAck(Command c) throws IOException {
		int type = in.readByte();
		// The id is read only when the type matches. A wrong type, or an id that belongs to
		// another command, ends the job with an IOException.
		if (type != c.commandAckType || mCommandManager.popCommand(in.readInt()) != c) {
			throw new IOException("unexpected reply " + type + " to command " + c.commandType);
		}
		return c.receiveAck(in);
	}

	private void close() {
		// A local copy is taken because connect can replace the volatile field at any time; close
		// errors are ignored.
		Socket socket = mSocket;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
