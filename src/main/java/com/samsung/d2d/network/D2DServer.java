/*
 * Listens on the sync port and serves each accepted connection on its own thread, one command at a
 * time. A session reads a type byte and an id, lets answer() read the body, then writes and
 * flushes the reply. run() binds the socket and loops on accept until readyToStart or stop()
 * closes it. Sessions share mSessions, which stop() uses to close them all, and mInvitations,
 * where a trust invitation waits until setTrustKey, stopTrustInvitation or stop() removes it. Each
 * session keeps per-folder counters for its progress and finish reports.
 */
package com.samsung.d2d.network;

import com.samsung.d2d.D2D;
import com.samsung.d2d.DBManager;
import com.samsung.d2d.DeviceInformation;
import com.samsung.d2d.TrustFolderData;
import com.samsung.d2d.command.Command;
import com.samsung.d2d.command.ConnectCommand;
import com.samsung.d2d.command.D2DInputStream;
import com.samsung.d2d.command.D2DOutputStream;
import com.samsung.d2d.command.DisconnectCommand;
import com.samsung.d2d.command.InviteTrustCommand;
import com.samsung.d2d.command.RequestFileCommand;
import com.samsung.d2d.command.RequestFileListCommand;
import com.samsung.d2d.command.SendFileCommand;
import com.samsung.d2d.command.UpdateLastSyncIdCommand;
import com.samsung.d2d.util.ImageStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.net.ServerSocketFactory;

/**
 * The TLS accept loop on the sync port, with one session thread per connection that answers every
 * command a D2DClient sends. A session starts with CONNECT. A sync session holds the
 * ConnectionLock, so this device starts no sync of its own meanwhile and refuses a second one.
 */
public class D2DServer extends ConnectServer {
	private static final String CLASS_NAME = "D2DServer";

	/**
	 * Called mostly from session threads, so calls can overlap when several peers are connected.
	 */
	public interface D2DServerListener {
		Boolean onCheckSyncPossible();
		void onUpdateLastSyncID(String myFolderPath, String trustUUID);
		void onSendRequestFileListAck();
		/** A pushed file was saved as myFolderPath + fileName. */
		void onReceivedSendFile(String myFolderPath, String fileName, byte[] userData, int trustMode);
		void onImageShared(String peerDeviceName, String myFolderPath, boolean isSend, int current, int total, int trustMode);
		void onImageShared2(String trustUUID, String peerDeviceName, String myFolderPath, boolean isSend, long current, long total, int trustMode);
		void onBatteryUpdate();
		/** Once for each folder the peer synced. */
		void onFinished(String myFolderPath, int flags);
		void onFailed(int flags);
		void onUpdateInvitedState(DeviceInformation clientDevice, String inviterFolderPath, int trustKey, int trustMode, boolean succeeded);
		/** The answer comes through setSourceFolder and setTrustKey; -1 refuses at once. */
		int onReceivedRequestTrustKey(DeviceInformation clientDevice, String inviterFolderPath, int trustKey, int trustMode);
		void onVersionCheck(boolean sameVersion, int errorCode, String macAddress, String deviceName, String folderPath, int trustMode);
		void onLostTrust(TrustFolderData trustFolderData);
		byte[] onGetUserData(String myFolderPath, String fileName);
	}

	private final ServerSocketFactory mFactory;
	private D2DServerListener mServerListener = null;
	/**
	 * The port that the next run binds.
	 */
	private int mPort;
	/**
	 * The socket of the latest run; guarded by this object so that run and readyToStart do not
	 * race.
	 */
	private ServerSocket mServerSocket = null;
	/**
	 * Sockets of live sessions, guarded by the list itself.
	 */
	private final ArrayList<Socket> mSessions = new ArrayList<Socket>();
	/** Invitations waiting for the user's answer. */
	private final ArrayList<InviteTrustCommand> mInvitations = new ArrayList<InviteTrustCommand>();
	/**
	 * The folder stored into the next invitation accepted through setTrustKey, so it must be set
	 * before that call.
	 */
	private String mSourceFolder = null;

	/**
	 * Handed to every file command so that it can ask the listener's onCheckSyncPossible.
	 */
	private final Callable<Boolean> mCheckSyncPossible = new Callable<Boolean>() {
		public Boolean call() {
			return mServerListener.onCheckSyncPossible();
		}
	};

	public D2DServer(ServerSocketFactory factory) {
		mFactory = factory;
		TAG = CLASS_NAME;
	}

	public void setListener(D2DServerListener l) {
		mServerListener = l;
	}

	/** Closes the socket of an earlier run, whose thread then ends and gives the port up. */
	public synchronized void readyToStart(int port) {
		mPort = port;
		close(mServerSocket);
	}

	public void run() {
		ServerSocket serverSocket = null;
		try {
			serverSocket = mFactory.createServerSocket();
			// Lets the port be bound again right after an earlier run closed it.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(mPort));
		} catch (Exception e) {
			// A failed bind leaves mServerSocket and the server state unchanged.
			close(serverSocket);
			onLog("Fail to start server: " + e);
			return;
		}
		// Held under the same lock as readyToStart, so every socket published here is one that a
		// later readyToStart will close.
		synchronized (this) {
			mServerSocket = serverSocket;
			startServer();
		}
		onLog("start to listen");
		try {
			for (;;) {
				// One new thread per accepted connection, with no limit on their number.
				new Thread(new Session(serverSocket.accept())).start();
			}
		} catch (IOException e) {
			onLog("stop server");
		}
	}

	/** Closes the listening socket and every session, refusing the invitations still waiting. */
	public void stop(int flag) {
		synchronized (this) {
			stopServer();
			close(mServerSocket);
		}
		synchronized (mSessions) {
			// onFailed is called only while at least one session is live. Closing a session's
			// socket makes its blocked read throw, and that session then cleans up after itself.
			if (!mSessions.isEmpty()) {
				mServerListener.onFailed(flag);
			}
			for (Socket socket : mSessions) {
				close(socket);
			}
		}
		synchronized (mInvitations) {
			// Clearing the list wakes every waiting invitation, and each then answers unaccepted.
			mInvitations.clear();
			mInvitations.notifyAll();
		}
	}

	/** Answers the waiting invitation whose client key is trustKey; accepted, it is stored for the folder set last. */
	public void setTrustKey(boolean accept, int trustKey) {
		synchronized (mInvitations) {
			// Matching is by the client's key, and only the first match is answered. Returning
			// right after remove keeps the loop from going on over a changed list; an unknown key
			// does nothing.
			for (InviteTrustCommand c : mInvitations) {
				if (c.trustKeyClient == trustKey) {
					if (accept) {
						c.trustKeyServer = trustKey;
						c.sourceFolderPath = mSourceFolder;
					}
					mInvitations.remove(c);
					mInvitations.notifyAll();
					return;
				}
			}
		}
	}

	public void stopTrustInvitation(int trustKey) {
		setTrustKey(false, trustKey);
	}

	public void setSourceFolder(String folderPath) {
		mSourceFolder = folderPath;
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
		}
	}

	private class Session implements Runnable {
		/**
		 * mClient is set by an accepted CONNECT; while it is null, only CONNECT is served.
		 */
		private final Socket mSocket;
		private DeviceInformation mClient = null;
		/**
		 * True only while this session holds ConnectionLock; the lock is released when the session
		 * ends.
		 */
		private boolean mLocked = false;
		/** Files moved in the folder being synced in the current direction, and their bytes. */
		private int mCount = 0;
		private long mDone = 0;
		/**
		 * Direction of the last file command: true for SEND_FILE, false for REQUEST_FILE.
		 */
		private boolean mPushing = false;

		Session(Socket socket) {
			mSocket = socket;
		}

		public void run() {
			synchronized (mSessions) {
				// Registered so that stop() can close it.
				mSessions.add(mSocket);
			}
			try {
				D2DInputStream in = new D2DInputStream(mSocket.getInputStream());
				D2DOutputStream out = new D2DOutputStream(new BufferedOutputStream(mSocket.getOutputStream()));
				boolean more = true;
				// Ends when answer returns false, when the server leaves STATE_RUN, or when any
				// read or write throws.
				while (more && mServerState == STATE_RUN) {
					int type = in.readByte();
					int id = in.readInt();
					// Before a CONNECT, any other type ends the session without reading its body
					// and without an ack.
					more = (mClient != null || type == Command.COMMAND_CONNECT) && answer(type, id, in, out);
					out.flush();
				}
			} catch (Exception e) {
				onLog("session ended: " + e);
			}
			close(mSocket);
			synchronized (mSessions) {
				mSessions.remove(mSocket);
			}
			if (mLocked) {
				ConnectionLock.getInstance().unlock(this);
			}
		}

		/** Reads the command of this type, writes its reply and tells whether the session goes on. */
		private boolean answer(int type, int id, D2DInputStream in, D2DOutputStream out) throws Exception {
			switch (type) {
			case Command.COMMAND_CONNECT: {
				ConnectCommand c = new ConnectCommand();
				c.id = id;
				int ret = c.receive(in);
				if (ret == D2D.RETURN_NO_LOW_VERSION || ret == D2D.RETURN_NO_HIGH_VERSION) {
					mServerListener.onVersionCheck(false, ret, c.clientDevice.macAddress, c.clientDevice.displayName, null, 0);
					// A version mismatch is answered so the client learns the code, then the
					// session ends; other read failures end it with no reply.
					c.sendAck(out);
					return false;
				}
				if (ret != D2D.RETURN_OK) {
					return false;
				}
				mClient = c.clientDevice;
				if (c.code == ConnectCommand.SYNC) {
					// Short-circuit: when the listener refuses, tryLock is never tried, so mLocked
					// stays false. Either refusal is sent in the ack and the session stays open. A
					// trust connection takes no lock.
					c.isSyncBlocked = !mServerListener.onCheckSyncPossible()
							|| !(mLocked = ConnectionLock.getInstance().tryLock(this));
				}
				return c.sendAck(out);
			}
			case Command.COMMAND_REQUEST_SHARE_FOLDER: {
				InviteTrustCommand c = new InviteTrustCommand(mClient);
				c.id = id;
				if (c.receive(in) != D2D.RETURN_OK) {
					return false;
				}
				synchronized (mInvitations) {
					// Added before the listener is asked, so an answer given inside that callback
					// finds it.
					mInvitations.add(c);
				}
				if (mServerListener.onReceivedRequestTrustKey(mClient, c.dstFolderPath, c.trustKeyClient, c.trustMode) == -1) {
					stopTrustInvitation(c.trustKeyClient);
				}
				synchronized (mInvitations) {
					// The loop rechecks after every notifyAll, so an answer to another invitation
					// does not end this wait.
					while (mInvitations.contains(c) && !mSocket.isClosed()) {
						mInvitations.wait();
					}
				}
				// The reply goes out whether the invitation was accepted, refused or cleared; only
				// the trustKeyServer and sourceFolderPath written by setTrustKey differ.
				boolean succeeded = c.sendAck(out);
				out.flush();
				mServerListener.onUpdateInvitedState(mClient, c.dstFolderPath, c.trustKeyClient, c.trustMode, succeeded);
				return true;
			}
			case Command.COMMAND_REQUEST_FILE_LIST: {
				RequestFileListCommand c = new RequestFileListCommand(mClient);
				c.id = id;
				if (c.receive(in) != D2D.RETURN_OK) {
					return false;
				}
				// Runs before the reply is written. The client reads batteryFlag from this reply
				// and skips the folder below D2DUtil.BATTERY_THRESHOLD.
				mServerListener.onBatteryUpdate();
				c.sendAck(out);
				out.flush();
				mServerListener.onSendRequestFileListAck();
				// A new folder starts, so both counters restart.
				mCount = 0;
				mDone = 0;
				return true;
			}
			case Command.COMMAND_REQUEST_FILE: {
				final RequestFileCommand c = new RequestFileCommand();
				c.id = id;
				if (c.receive(in) != D2D.RETURN_OK) {
					return false;
				}
				String folder = c.sourceFolderPath;
				// A pull by the client means this side sends, so progress is reported with isSend
				// true.
				startDirection(false);
				c.userdata = mServerListener.onGetUserData(folder, c.fileName);
				c.callerCheckSyncPossible = mCheckSyncPossible;
				c.imageStreamListener = new ImageStream.ImageStreamListener() {
					public void onDataReadWrite(long size) {
						onData(c.uuid, c.sourceFolderPath, true, size, c.sizeOfAllfiles);
					}
				};
				// The file goes out with the ack; a failed write ends the session.
				if (!c.sendAck(out)) {
					return false;
				}
				// ++mCount gives 1, 2, 3 and so on within the current direction, against the
				// client's allCount.
				mServerListener.onImageShared(mClient.displayName, folder, true, ++mCount, c.allCount,
						DBManager.getInstance().getTrustMode(c.uuid));
				return true;
			}
			case Command.COMMAND_SEND_FILE: {
				final SendFileCommand c = new SendFileCommand();
				c.id = id;
				c.callerCheckSyncPossible = mCheckSyncPossible;
				c.imageStreamListener = new ImageStream.ImageStreamListener() {
					public void onDataReadWrite(long size) {
						onData(c.uuid, c.sourceFolderPath, false, size, c.sizeOfAllfiles);
					}
				};
				// Called before receive, so the counters reset before this file's first progress
				// bytes arrive.
				startDirection(true);
				int ret = c.receive(in);
				// The ack goes out even when receive failed, so the client gets the code (for
				// example RETURN_NO_SPACE) and stops pushing; the session goes on.
				c.sendAck(out);
				out.flush();
				int mode = DBManager.getInstance().getTrustMode(c.uuid);
				if (ret == D2D.RETURN_OK) {
					mServerListener.onReceivedSendFile(c.sourceFolderPath, c.fileName, c.userdata, mode);
					mServerListener.onImageShared(mClient.displayName, c.sourceFolderPath, false, ++mCount, c.allCount, mode);
				} else if (ret == D2D.RETURN_NO_SPACE) {
					mServerListener.onFailed(D2D.FLAG_NOT_ENOUGH_SPACE);
				}
				return true;
			}
			case Command.COMMNAD_UPDATE_LAST_SYNC_ID: {
				UpdateLastSyncIdCommand c = new UpdateLastSyncIdCommand();
				c.id = id;
				if (c.receive(in) == D2D.RETURN_OK) {
					// the peer's ids, read as this side's own
					c.updated = DBManager.getInstance().updateTrustFolderLastSyncId(mClient.macAddress, c.uuid, c.srcSyncId, c.dstSyncId);
				}
				// Answered even when the read failed.
				c.sendAck(out);
				out.flush();
				mServerListener.onUpdateLastSyncID(c.sourceFolderPath, c.uuid);
				// mCount covers only the last direction: 3 pulls followed by 2 pushes leave it at
				// 2, and any nonzero count adds FLAG_SYNC_FILES.
				mServerListener.onFinished(c.sourceFolderPath, D2D.FLAG_SUCCEED | (mCount > 0 ? D2D.FLAG_SYNC_FILES : 0));
				mCount = 0;
				mDone = 0;
				return true;
			}
			case Command.COMMAND_DISCONNECT: {
				DisconnectCommand c = new DisconnectCommand();
				c.id = id;
				c.receive(in);
				// The client's own flags are read, success is answered, and the session ends.
				c.flagServer = D2D.FLAG_SUCCEED;
				c.sendAck(out);
				return false;
			}
			default:
				// An unknown type ends the session without a reply.
				return false;
			}
		}

		private void startDirection(boolean pushing) {
			// Counters reset only when the direction flips; for example, after 3 pulls the first
			// push is counted as 1.
			if (pushing != mPushing) {
				mPushing = pushing;
				mCount = 0;
				mDone = 0;
			}
		}

		private void onData(String uuid, String folder, boolean isSend, long size, long total) {
			// Bytes add up across all files of one direction and are reported against the client's
			// total for that direction.
			mDone += size;
			mServerListener.onImageShared2(uuid, mClient.displayName, folder, isSend, mDone, total,
					DBManager.getInstance().getTrustMode(uuid));
		}
	}
}
