/*
 * Turns media-mounted and media-eject broadcasts into onSdCardMounted or onSdCardEjected calls on
 * a static listener list shared by every receiver instance. Broadcasts with any other action are
 * ignored. Registering, deregistering and dispatching all lock the same list, and listener
 * callbacks run while that lock is held.
 */
package com.samsung.sphoto.module.sdcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.sphoto.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class SDCardEventReceiver extends BroadcastReceiver {
	private static final int ACTION_MOUNTED = 0;
	private static final int ACTION_EJECTED = 1;
	private static final ArrayList<OnSDCardMountedListener> mListenerList = new ArrayList<>();

	public interface OnSDCardMountedListener {
		void onSdCardMounted();
		void onSdCardEjected();
	}

	public SDCardEventReceiver() {
		Logger.debug("SDCardEventReceiver", "constructor", "");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String strAction = intent.getAction();

		// compareTo returning 0 means the action string equals the platform constant exactly.
		if (strAction.compareTo(Intent.ACTION_MEDIA_MOUNTED) == 0) {
			// called in SD card mounted
			Logger.debug("SDCardEventReceiver", "onReceive", "ACTION_MEDIA_MOUNTED");

			callRegisteredListener(ACTION_MOUNTED);
		}
		else if (strAction.compareTo(Intent.ACTION_MEDIA_EJECT) == 0) {
			// called in SD card ejected
			Logger.debug("SDCardEventReceiver", "onReceive", "ACTION_MEDIA_EJECT");

			callRegisteredListener(ACTION_EJECTED);
		}
	}

	public static void registerListener(OnSDCardMountedListener listener) {
		synchronized (mListenerList) {
			// Duplicates are allowed, so a listener added twice is called twice per event; remove
			// drops one occurrence.
			mListenerList.add(listener);
		}

	}

	public static void deregisterListener(OnSDCardMountedListener listener) {
		synchronized (mListenerList) {
			mListenerList.remove(listener);
		}
	}

	private static void callRegisteredListener(int action) {
		synchronized (mListenerList) {
			Iterator<OnSDCardMountedListener> iter = mListenerList.iterator();
			// Each listener in the list is called in registration order for the matching event.
			if (action == ACTION_MOUNTED) {
				while (iter.hasNext()) {
					iter.next().onSdCardMounted();
				}
			}
			else if (action == ACTION_EJECTED) {
				while (iter.hasNext()) {
					iter.next().onSdCardEjected();
				}
			}

		}
	}
}
