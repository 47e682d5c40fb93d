/*
 * Keeps one ThumbViewAdapter per Album and the shared view state: the mode as a bit set and the
 * current column count. getThumbContainer builds an adapter on first request and refreshes the
 * cached one after that. Mode changes go through pushMode, popMode or setMode, then changeMode,
 * which fixes up related bits and syncs the ActionBar. Column changes go through setCurrentColumn,
 * which clamps the value to 2..5. Both post a message to this Handler, and handleMessage later
 * calls every registered OnChangeListener under mThumbViewAdapterLock.
 */
package com.samsung.sphoto.module.thumb;

import android.os.Handler;
import android.os.Message;

import com.samsung.sphoto.R;
import com.samsung.sphoto.analytics.GCAnalyticsManager;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.actionbar.ActionBar;
import com.samsung.sphoto.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ThumbViewAdapterManager extends Handler {

	private final static String CLASS_NAME = "ThumbViewAdapterManager";

	/**
	 * Created lazily by the synchronized getInstance; the Handler binds to the Looper of the
	 * thread that makes that first call.
	 */
	private static ThumbViewAdapterManager mInstance = null;

	public static final int MIN_THUMB_COLUMN = 2;
	public static final int MAX_THUMB_COLUMN = 5;

	/**
	 * {@link ThumbViewAdapterManager} 모드 클래스
	 */
	public static class Mode {

		/**
		 * 기본 모드.
		 */
		public final static int NONE = 0x00000001;
		/**
		 * Flags combine by OR, for example NONE|SELECTION is 3 and NONE|SELECTION|PICKER is 7.
		 */
		public final static int SELECTION = 0x00000001 << 1;
		public final static int PICKER = 0x00000001 << 2;
	}

	/**
	 * Keyed by the Album object itself, so lookups depend on Album's equals and hashCode.
	 */
	private ConcurrentHashMap<Album, ThumbViewAdapter> mThumbViewAdapterMap;
	private List<OnChangeListener> mOnChangeListeners;

	/**
	 * Guards the listener list and the column fields during updates and listener dispatch.
	 */
	private Object mThumbViewAdapterLock = new Object();
	/**
	 * Only setMode writes this, so after pushMode or popMode listeners receive the value stored by
	 * the last setMode.
	 */
	private int mOldMode;
	private int mMode;

	private int mOldColumnNumber;
	private int mColumnNumber;

	/**
	 * 생성자
	 */
	private ThumbViewAdapterManager() {
		mOldMode = Mode.NONE;
		mMode = Mode.NONE;
		mOldColumnNumber = 3;
		mColumnNumber = 3;
		mThumbViewAdapterMap = new ConcurrentHashMap<Album, ThumbViewAdapter>();
	}

	/**
	 * 인스턴스 반환.
	 *
	 * @return
	 */
	public synchronized static ThumbViewAdapterManager getInstance() {
		if (mInstance == null) {
			mInstance = new ThumbViewAdapterManager();
		}
		return mInstance;
	}

	/**
	 * 앨범 경로에 해당하는 {@link ThumbViewAdapter}를 반환.
	 *
	 * @param albumPathName
	 * @return
	 */
	public ThumbViewAdapter getThumbContainer(String albumPathName) {
		Logger.debug(CLASS_NAME, "getThumbContainer", "albumPathName : " + albumPathName);
		Album album = PhotoManager.getInstance().getAlbum(albumPathName);
		Logger.debug(CLASS_NAME, "getThumbContainer", "album : " + album + ", count : " + PhotoManager.getInstance().getAlbumCount());
		ThumbViewAdapter thumbViewAdapter = mThumbViewAdapterMap.get(album);
		if (thumbViewAdapter == null) {
			// A new adapter lays out its thumbs and scrolls to the top when the album has a top
			// photo. A cached one is updated in place, reusing unchanged thumbs and clamping its
			// scroll position.
			thumbViewAdapter = new ThumbViewAdapter().convert(album);
			thumbViewAdapter.loadConfiguration();
			mThumbViewAdapterMap.put(album, thumbViewAdapter);
		} else {
			thumbViewAdapter.update(album);
		}
		return thumbViewAdapter;
	}

	public ThumbViewAdapter getThumbViewAdapter(Album album) {
		Logger.debug(CLASS_NAME, "getThumbContainer", "album : " + album);
		// Returns only an adapter already built through getThumbContainer, otherwise null.
		return mThumbViewAdapterMap.get(album);
	}

	/**
	 * 모드, 열수 변경을 위한 listener를 등록.
	 *
	 * @param listener
	 */
	public void addOnChangeListener(OnChangeListener listener) {
		synchronized (mThumbViewAdapterLock) {
			if (mOnChangeListeners == null) {
				mOnChangeListeners = new ArrayList<OnChangeListener>();
			}
			// Removing first keeps a single entry per listener and moves a re-registered listener
			// to the end of the notify order.
			mOnChangeListeners.remove(listener);
			mOnChangeListeners.add(listener);
		}
	}

	/**
	 * 모드, 열수 변경을 위한 listener를 삭제.
	 *
	 * @param listener
	 */
	public void removeOnChangeListener(OnChangeListener listener) {
		synchronized (mThumbViewAdapterLock) {
			if (mOnChangeListeners != null) {
				mOnChangeListeners.remove(listener);
			}
		}
	}

	/**
	 * 현재 모드에 mode가 포함되어 있는지 확인.
	 *
	 * @param mode
	 * @return
	 */
	public boolean isMode(int mode) {
		// True only when every bit of mode is set: with mMode 3, isMode(2) is true and isMode(6)
		// is false.
		return (mMode & mode) == mode;
	}

	/**
	 * 실제 일어나는 {@link ThumbViewAdapter} 모드 변화 부분
	 */
	private void changeMode() {
		// PICKER is checked first and adds SELECTION; for example pushMode(PICKER) from 1 gives 5,
		// then 7.
		if (isMode(Mode.PICKER)) {
			pushModeInternal(Mode.SELECTION);
			ActionBar.getActionBar().pushMode(ActionBar.Mode.PICKER);
		} else if (isMode(Mode.SELECTION)) {
			popModeInternal(Mode.PICKER);
			ActionBar.getActionBar().pushMode(ActionBar.Mode.THUMB_SELECT);
		} else if (isMode(Mode.NONE)) {
			popModeInternal(Mode.SELECTION | Mode.PICKER);
			ActionBar.getActionBar().popMode(ActionBar.Mode.THUMB_SELECT);
			ActionBar.getActionBar().popMode(ActionBar.Mode.PICKER);
			
			// clear selected photo list
			PhotoManager.getInstance().clearSelectedPhotoList();
		}
		callModeChangeListeners();
	}

	/**
	 * mode가 설정되어 있으면 해제하고 모드 변화를 반영한다.
	 *
	 * @param mode
	 */
	public void popMode(int mode) {
		Logger.debug(CLASS_NAME, "popMode", "mode : " + mode + ", current : " + mMode);
		// Example: popMode(PICKER) from 7 leaves 3, so changeMode takes the SELECTION branch and
		// pushes THUMB_SELECT.
		if (isMode(mode)) {
			popModeInternal(mode);
			changeMode();
		}
		Logger.debug(CLASS_NAME, "popMode", "mode : " + mode + ", current : " + mMode);
	}

	/**
	 * mode에 따라 mMode 변경.
	 *
	 * @param mode
	 */
	public void pushMode(int mode) {
		Logger.debug(CLASS_NAME, "pushMode", "mode : " + mode + ", current : " + mMode);
		if (!isMode(mode)) {
			pushModeInternal(mode);
			changeMode();
		}
		Logger.debug(CLASS_NAME, "pushMode", "mode : " + mode + ", current : " + mMode);
	}

	/**
	 * 
	 * mMode를 mode에 따라 설정.
	 *
	 * @param mode
	 * @see Mode
	 */
	public void setMode(int mode) {
		Logger.debug(CLASS_NAME, "setMode", "mode : " + mode);
		// Paging is disabled only for exactly SELECTION (2); any other value, including combined
		// flags, enables it.
		if (mode == Mode.SELECTION) {
			ThumbFragmentPager.setPagingEnable(false);
		} else {
			ThumbFragmentPager.setPagingEnable(true);
		}
		if (mMode != mode) {
			mOldMode = mMode;
			mMode = mode;
			// NONE is always ORed in after assignment, so setMode(SELECTION) stores 3, not 2.
			pushModeInternal(Mode.NONE);
			changeMode();
		}
	}

	/**
	 * mMode 를 mode 에 따라 popMode
	 *
	 * @param mode
	 */
	private int popModeInternal(int mode) {
		Logger.debug(CLASS_NAME, "popModeInternal", "mode : " + mode + ", current : " + mMode);
		return mMode &= ~mode;
	}

	/**
	 * mMode 를 mode 에 따라 pushMode
	 *
	 * @param mode
	 * @return
	 */
	private int pushModeInternal(int mode) {
		Logger.debug(CLASS_NAME, "pushModeInternal", "mode : " + mode + ", current : " + mMode);
		return mMode |= mode;
	}

	/**
	 * 리턴 선택된 현재 열수.
	 *
	 * @return
	 */
	public int getCurrentColumn() {
		return mColumnNumber;
	}

	/**
	 * 열수를 범위 내로 보정하여 설정하고, 변경되었으면 리스너를 호출.
	 *
	 * @param column
	 */
	public void setCurrentColumn(int column) {
		synchronized (mThumbViewAdapterLock) {
			// Clamps to MIN..MAX: 7 becomes 5, and 0 becomes 2.
			column = Math.max(column, MIN_THUMB_COLUMN);
			column = Math.min(column, MAX_THUMB_COLUMN);

			// Analytics and listeners fire only when the clamped value differs from the current
			// one.
			if (mColumnNumber != column) {
				mOldColumnNumber = mColumnNumber;
				PhotoManager photoManager = PhotoManager.getInstance();
				mColumnNumber = column;
				photoManager.setColumn(column);
				GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_view, R.string.ga_event_action_view_interaction,
						R.string.ga_event_label_interaction_zoom_in_zoom_out, "ThumbViewAdapterManager", "setCurrentColumn");
				callColumnChangeListeners();
			}
		}
	}

	/**
	 * 모드 변경 리스너 호출.
	 */
	private void callModeChangeListeners() {
		removeMessages(MESSAGE_CALL_MODE_CHANGE);
		// Even a zero delay defers dispatch to the queue, and removing pending messages first
		// merges bursts into one callback that reads the latest modes.
		sendEmptyMessageDelayed(MESSAGE_CALL_MODE_CHANGE, 0);
	}

	/**
	 * 열수 변경 리스너 호출.
	 */
	private void callColumnChangeListeners() {
		removeMessages(MESSAGE_CALL_COLUMN_CHANGE);
		// Changes within 20 ms merge into one callback; going 3 to 4 to 5 quickly reports (4, 5),
		// because mOldColumnNumber is overwritten on each change.
		sendEmptyMessageDelayed(MESSAGE_CALL_COLUMN_CHANGE, TIME_OUT);
	}

	/**
	 * interface of the {@link ThumbViewAdapterManager} 변경
	 */
	public interface OnChangeListener {
		public void onChangeMode(int oldMode, int currentMode);

		public void onChangeCurrentColumn(int oldColumn, int currentColumn);

	}

	public void close() {
	}

	private static final int TIME_OUT = 20;
	private static final int MESSAGE_CALL_COLUMN_CHANGE = 1;
	private static final int MESSAGE_CALL_MODE_CHANGE = 2;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_CALL_COLUMN_CHANGE:
			callColumnChangeListenersInternal();
			break;
		case MESSAGE_CALL_MODE_CHANGE:
			callModeChangeListenersInternal();
			break;
		default:
			break;
		}
	}

	private void callModeChangeListenersInternal() {
		synchronized (mThumbViewAdapterLock) {
			if (mOnChangeListeners != null) {
				Iterator<OnChangeListener> iterator = mOnChangeListeners.iterator();
				while (iterator.hasNext()) {
					OnChangeListener listener = iterator.next();
					if (listener != null) {
						listener.onChangeMode(mOldMode, mMode);
					} else {
						// Null entries are dropped through the iterator, which avoids
						// ConcurrentModificationException while walking the list.
						iterator.remove();
					}
				}
			}
		}
	}

	private void callColumnChangeListenersInternal() {
		synchronized (mThumbViewAdapterLock) {
			if (mOnChangeListeners != null) {
				Iterator<OnChangeListener> iterator = mOnChangeListeners.iterator();
				while (iterator.hasNext()) {
					OnChangeListener listener = iterator.next();
					if (listener != null) {
						listener.onChangeCurrentColumn(mOldColumnNumber, getCurrentColumn());
					} else {
						iterator.remove();
					}
				}
			}
		}
	}

}
