/*
 * Two-state run flag shared between a server's worker thread and the threads that stop it, hence
 * volatile.
 */
package com.samsung.d2d.network;

import com.samsung.d2d.util.Log;

public abstract class ConnectServer extends Log implements  Runnable{
	public static final int STATE_STOP = 0;
	public static final int STATE_RUN = 1;

	protected volatile int mServerState = STATE_STOP;
	protected Connect.ConnectListener mListener = null;
	
	/**
	 * Restarting first calls stopServer, which subclasses override to release resources such as a
	 * socket.
	 */
	protected boolean startServer() {
		if (mServerState == STATE_RUN) stopServer();

		mServerState = STATE_RUN;
		return true;
	}
	
	public boolean isRunning() {
		if (mServerState == STATE_RUN) {
			
			return true;
		} else {
			return false;
		}
		
	}
	
	public void stopServer() {
		mServerState = STATE_STOP;
	}
}
