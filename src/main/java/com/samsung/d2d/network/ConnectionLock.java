/*
 * Process-wide single-holder lock: tryLock succeeds only while nobody holds it and records the
 * holder, and unlock succeeds only for that same object, compared by identity.
 */
package com.samsung.d2d.network;

import com.samsung.d2d.util.Log;

public class ConnectionLock extends Log {
	private static ConnectionLock mInstance = null;
	private static int mLock = 0;
	private static Object mObject = null;
	
	private ConnectionLock() {
		TAG = "D2D_ConnectionLock";
	}
	
	public static ConnectionLock getInstance() {
		if (mInstance == null) {
			mInstance = new ConnectionLock();
		}
		
		return mInstance;
	}
	
	/**
	 * Clears the count without checking the holder and leaves the recorded holder in place, so
	 * tryLock can succeed again.
	 */
	public void releaseLock() {
		mLock = 0;
	}
	
	public synchronized boolean tryLock(Object object) {
		if (mLock == 0) {
			mLock++;
			mObject = object;
			onLog("tryLock() : Succeed");
			return true;
		} else {
			onLog("tryLock() : Failed");
			return false;
		}
		
	}
	
	public synchronized boolean unlock(Object object) {
		if ((mLock == 1) && (mObject == object)) {
			mLock = 0;
			mObject = null;
			onLog("unLock() : Succeed");
			return true;
		} else {
			onLog("unLock() : Failed");
			return false;
		}
		
	}
	
	public synchronized int getlock() {
		
		return mLock;
	}
	
}
