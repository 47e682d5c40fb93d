/*
 * Base class that forwards log lines, tagged with TAG, to one optional listener; with no listener
 * set, lines are dropped.
 */
package com.samsung.d2d.util;

public class Log {
	
	public interface D2DLogListener {
		abstract void onLog(String tag, String log);
	}

	protected String TAG = "LOG";
		
	protected D2DLogListener mLogListener = null;

	public void setLogListener(D2DLogListener listener){
		mLogListener = listener;
	}
	
	protected void onLog(String msg){

		if (mLogListener != null) {
			mLogListener.onLog(TAG, msg);
		}

	}
}
