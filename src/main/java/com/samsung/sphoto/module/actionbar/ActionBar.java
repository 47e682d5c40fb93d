/*
 * Manages the top and bottom action bars for each activity: it inflates one layout per screen mode
 * into the two bar containers and shows only the layout for the current mode. Modes are kept as a
 * bit set, and the highest set bit is the active mode; pushMode and popMode change the set, and
 * changeMode works out which layout to show, whether to animate, and which bars the animator
 * reveals. Button clicks are either handled here (select all, share, delete, sort, view mode,
 * camera) or passed to a single static ActionBarListener. Photo-manager and orientation callbacks
 * keep titles, selection counts and icon rotations current. Each activity has its own instance,
 * kept in a static map.
 */
package com.samsung.sphoto.module.actionbar;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.sphoto.MainActivity;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.analytics.GCAnalyticsManager;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.AppPreference;
import com.samsung.sphoto.model.ModelUtil;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.folderlist.FolderListMode;
import com.samsung.sphoto.module.folderlist.FolderListView;
import com.samsung.sphoto.module.sdcard.SDCardActivateDialog;
import com.samsung.sphoto.module.thumb.ThumbFragmentPager;
import com.samsung.sphoto.module.thumb.ThumbView;
import com.samsung.sphoto.module.thumb.ThumbViewAdapter;
import com.samsung.sphoto.module.thumb.ThumbViewAdapterManager;
import com.samsung.sphoto.sensor.ActivityOrientation;
import com.samsung.sphoto.util.DpValues;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.SelectionDrawable;
import com.samsung.sphoto.util.Utils;
import com.samsung.sphoto.util.dialog.RotatedToast;
import com.samsung.sphoto.util.dialog.SDialog;
import com.samsung.sphoto.util.icon.IconFactory;
import com.samsung.sphoto.util.icon.SprButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class ActionBar {

	private static final String CLASS_NAME = "ActionBar";
	private static final boolean DEBUG = true;
	
	/**
	 * Has two uses: the debounce window in milliseconds for share, delete and more clicks, and the
	 * fade duration when the folder-list buttons are swapped.
	 */
	private static final long TIME_PADDING = 400;
	private static final String TYPE_IMAGE = "image/*";
	private static final String TYPE_VIDEO = "video/*";
	private static final String TYPE_BOTH = "*/*";
	
	/**
	 * Upper limit on items in one share intent; startChooser shows a toast and sends nothing when
	 * more than this many are selected.
	 */
	private static final int MAX_SHARE = 500;
	
	/**
	 * Animation type names passed through setActionBarToShow to ActionBarAnimator.animate: a fade,
	 * or a vertical slide.
	 */
	public static final String ANIM_ALPHA = "alpha";
	public static final String ANIM_TRANS = "translationY";
	
	/**
	 * Values for the which/number argument of the animator, saying which bars to show;
	 * BOTH_ACTIONBAR (3) is TOP_ACTIONBAR | BOTTOM_ACTIONBAR.
	 */
	public static final int NONE_ACTIONBAR = 0;
	public static final int TOP_ACTIONBAR = 1;
	public static final int BOTTOM_ACTIONBAR = 2;
	public static final int BOTH_ACTIONBAR = 3;

	/**
	 * Indexes into each ViewGroup[] pair stored in mLayoutList: slot 0 is the top bar layout and
	 * slot 1 is the bottom bar layout.
	 */
	private static final int TOP = 0;

	private static final int BOTTOM = 1;

	/**
	 * The bar last returned by getActionBar or created by init. changeMode and the deferred
	 * edit-exit runnable set background colours through this reference, not through this.
	 */
	private static ActionBar mActionBar = null;
	/**
	 * Holds one bar per activity, keyed by the Activity that SApp.getActivity() returns when the
	 * bar is created or looked up.
	 */
	private static HashMap<Activity, ActionBar> mActionBarMap = new HashMap<Activity, ActionBar>();
	/**
	 * Static, so every bar in every activity shares one listener, and each setListener call
	 * replaces it for all of them.
	 */
	private static ActionBarListener mActionBarListener = null;
	private static Handler mHandler = new Handler();
	
	private SDialog mLoadingDialog;
	
	/**
	 * Each constant is a bit position in mMode and also an index into changeMode's analytics
	 * screen-name array, so the order of the constants and the order of that array must match.
	 */
	public static class Mode {
		/**
		 * The number of mode bits; getCurrentMode starts scanning at bit MODE_COUNT - 1, and
		 * changeMode sends screen names only for modes below this count.
		 */
		private static final int MODE_COUNT = 11;
		public static final int NONE = -1;
		public static final int THUMB_NORMAL = 0;
		public static final int THUMB_SELECT = 1;
		public static final int PICKER = 2;
		public static final int CARD_VIEW = 3;
		public static final int FOLDER_LIST = 4;
		public static final int COPY_FOLDER_LIST = 5;
		public static final int FOLDER_SETTING = 6;
		public static final int EDIT_NORMAL = 7;
		public static final int EDIT_CROP = 8;
		public static final int EDIT_EFFECT = 9;
		public static final int TRUST_LIST = 10;
	}
	/**
	 * Bit set of pushed modes, where bit n stands for Mode n. It starts empty, and initialize
	 * pushes the first mode.
	 */
	private int mMode = 0;
	/**
	 * Read and written only by setMode; getCurrentMode works from mMode, not from this field.
	 */
	private int mCurrentMode = -1;
	/**
	 * Maps a Mode value to its {top, bottom} layouts, and either slot may be null. CARD_VIEW and
	 * FOLDER_LIST have no entry of their own and reuse the THUMB_NORMAL layouts.
	 */
	private HashMap<Integer, ViewGroup[]> mLayoutList = new HashMap<Integer, ViewGroup[]>();
	
	/**
	 * Device orientation in degrees, applied as the rotation of the top bar icons; setOrientation
	 * stores 270 as -90.
	 */
	private int mOrientation;
	private boolean doingAnimation = false;
	
	private ActionBarAnimator mAnimator = null;
	
	/**
	 * The two containers taken from the activity's layout; every mode layout is added as a child
	 * of one of them.
	 */
	private RelativeLayout mTopActionBar = null;
	private RelativeLayout mBottomActionBar = null;
	/**
	 * The layouts currently shown in each bar. The layout-switch methods hide these before showing
	 * the new ones and then store the new ones here.
	 */
	private ViewGroup mTopPrevLayout = null;
	private ViewGroup mBottomPrevLayout = null;
	
	/**
	 * The picker's OK button; setNumbersForPickerMode enables it only while the selection is not
	 * empty.
	 */
	private SprButton mOkayPicker = null;
	/**
	 * Stores the new orientation first, so that changeOrientationWithAnim rotates the visible
	 * buttons to the updated angle.
	 */
	private ActivityOrientation.OrientationChangeListener mOrientationChangeListener = new ActivityOrientation.OrientationChangeListener() {
		
		@Override
		public void onChange(int orientation) {
			setOrientation(orientation);
			changeOrientationWithAnim();
		}
	};
	
	/**
	 * Updates the album title, the sort button and the selection count when the photo manager
	 * reports a change; callbacks that need no bar update are left empty.
	 */
	private PhotoManager.ChangeListener mPhotoChangeListener = new PhotoManager.ChangeListener() {

		@Override
		public void onChangeMediaStoreDatas(Album album, int dirtyType) {
		}

		@Override
		public void onChangeAlbumList(ArrayList<Album> albumList) {
			// Reads the current album from PhotoManager rather than from the list, so the title
			// always follows the album being shown.
			Album currAlbum = PhotoManager.getInstance().getCurrentAlbum();
			if(DEBUG) Logger.debug(CLASS_NAME, "onChangeAlbumList", "currAlbum : "+currAlbum.getName());
			onChangeShowingAlbum(currAlbum);
		}

		@Override
		public void onChangeShowAll(Album album, boolean showAll) {

		}

		@Override
		public void onChangeAlbum(Album album, ArrayList<Photo> currentPhotoList, int dirtyType) {
			// Changes to albums other than the current one are ignored, because only the current
			// album's name and count are shown.
			if(album.equals(PhotoManager.getInstance().getCurrentAlbum()) == false) return;
			if(DEBUG) Logger.debug(CLASS_NAME, "onChangeAlbum", "currAlbum : "+album.getName());
			onChangeShowingAlbum(album);
			setSelectedPhotoNumbers(PhotoManager.getInstance().getSelectedPhotoList());
		}

		@Override
		public void onChangeCurrentAlbum(Album currentAlbum) {
			if(DEBUG) Logger.debug(CLASS_NAME, "onChangeCurrentAlbum", "currAlbum : "+currentAlbum.getName());
			onChangeShowingAlbum(currentAlbum);
		}

		@Override
		public void onChangeSelectedPhotoList(ArrayList<Photo> selectedList) {
			if(DEBUG) Logger.debug(CLASS_NAME, "onChangeSelectedPhotoList", "");
			setSelectedPhotoNumbers(selectedList);
		}

		@Override
		public void onChangeFileOperation(int currentCount, int totalCount, int operationType) {
			
		}

		@Override
		public void onChangeLockStateByFingerprint(Photo photo) {
		}

		@Override
		public void onChangeFileOperationEnd(int operationType, String operationPath) {
		}
	};
	
	private int mMaxEmsPicker = 7;
	/**
	 * Upper limit for the title width in ems. initThumbNormal recomputes it from the screen width,
	 * and getMaxEms subtracts from it as the photo count gets longer.
	 */
	private int mMaxEms = 7;
	/**
	 * Starts at -TIME_PADDING so that the first click always passes the debounce test, since
	 * currTime - (-400) is at least 400 for any non-negative clock value.
	 */
	private long clickTime = -TIME_PADDING;
	/**
	 * Handles the buttons of the selection-mode top bar. Share, delete and more stamp clickTime,
	 * so a second click on any of them within TIME_PADDING ms is dropped; select all does not
	 * stamp it.
	 */
	private OnClickListener mThumbSelectOnClick = new OnClickListener() {
		
		@Override
		@SuppressWarnings("deprecation")
		public void onClick(View v) {
			if(doingAnimation) return;
			long currTime = System.currentTimeMillis();
			// Debounce: for example, after a share at t=1000, a delete at t=1300 is ignored (300 <
			// 400), while one at t=1400 goes through.
			if(currTime - clickTime<TIME_PADDING) return;
			
			int id = v.getId();
			switch(id) {
			case R.id.cb_select_all:
				if(isMode(Mode.THUMB_SELECT)) {
					((SprButton)v).setChecked(!((SprButton)v).isChecked());
					if(((SprButton)v).isChecked()) {
						PhotoManager pm = PhotoManager.getInstance();
						ArrayList<Photo> list = pm.getCurrentAlbum().getPhotoList();
						for(Photo photo : list) {
							pm.addSelectedPhoto(photo);
						}
					} else {
						PhotoManager pm = PhotoManager.getInstance();
						ArrayList<Photo> list = pm.getCurrentAlbum().getPhotoList();
						for(Photo photo : list) {
							pm.deleteSelectedPhoto(photo);
						}
					}
				}
				break;
			case R.id.btn_share:
				clickTime = System.currentTimeMillis();
				// Sharing is refused as a whole when any locked photo is present; only the toast
				// is shown.
				if(PhotoManager.getInstance().hasLockedPhoto()) {
					RotatedToast.showToast(R.string.message_lock_file);
					break;
				}
				startChooser();
				break;
			case R.id.btn_delete:
				GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_view
						, R.string.ga_event_action_view_delete
						, R.string.ga_event_label_veiw_delete_select_mode
						, CLASS_NAME
						, "mThumbSelectOnClick");
				clickTime = System.currentTimeMillis();
				showAskDeleteDialog();
				break;
			case R.id.btn_more:
				clickTime = System.currentTimeMillis();
				if(mActionBarListener!=null) {
					mActionBarListener.onClick(v);
				}
				break;
			}
			
		}
	};
	/**
	 * Cancellation flag for the delete thread; performDelete resets it to false before it starts,
	 * and the thread reads it before each file.
	 */
	private Boolean mCanceled = false;
	/**
	 * Handles the top-bar buttons of the thumbnail, picker and folder-list layouts. Buttons that
	 * only make sense in one mode check getCurrentMode before acting.
	 */
	private OnClickListener mButtonClickListener = new OnClickListener() {
		
		@Override
		@SuppressWarnings("deprecation")
		public void onClick(View v) {
			if(doingAnimation) return;
			switch(v.getId()) {
			case R.id.btn_previous_thumb:
				Activity activity = SApp.getActivity();
				if(activity!=null && activity instanceof MainActivity) {
					FolderListView folderListView = ((MainActivity)activity).getFolderListView();
					if(folderListView!=null) {
						folderListView.showFolderList(FolderListMode.FOLDER_LIST, true);
					}
				}
				break;
			case R.id.btn_view_mode:
				// The view-mode toggle works only in THUMB_NORMAL. The new checked state is saved
				// under "thumb_view_mode", the same key that initViewModeButton reads.
				if(getCurrentMode()==Mode.THUMB_NORMAL) {
					SprButton btnViewMode = (SprButton)v;
					btnViewMode.setChecked(!btnViewMode.isChecked());
					if(btnViewMode.isChecked()) {
						AppPreference.getInstance().put("thumb_view_mode", true);
					} else {
						AppPreference.getInstance().put("thumb_view_mode", false);
					}
					// Every album's adapter is updated, not only the visible one, so albums opened
					// later already use the new view mode.
					ArrayList<Album> albumList = PhotoManager.getInstance().getAlbumList();
					if(albumList!=null && albumList.size()>0) {
						for(int i=0;i<albumList.size();i++) {
							Album album = albumList.get(i);
							if(album!=null) {
								ThumbViewAdapter adapter = ThumbViewAdapterManager.getInstance().getThumbViewAdapter(album);
								if(adapter!=null) {
									adapter.update(album);
								}
							}
						}
					}
					
					// The visible thumb view is then told that its adapter changed and refreshed,
					// so the change shows at once.
					Activity activity2 = SApp.getActivity();
					if(activity2!=null && activity2 instanceof MainActivity) {
						ThumbFragmentPager thumbFragmentPager =
								((MainActivity)activity2).getThumbFragmentPager();
						if(thumbFragmentPager!=null) {
							ThumbView curThumbView = thumbFragmentPager.getCurrentThumbView();
							if(curThumbView!=null) {
								curThumbView.notifyAdapterChanged();
								curThumbView.refresh();
							}
						}
					}
				}
				break;
			case R.id.btn_time_sort:
				if(getCurrentMode()==Mode.THUMB_NORMAL) {
					SprButton btnTimeSort = (SprButton)v;
					btnTimeSort.setChecked(!btnTimeSort.isChecked());
					Album currAlbum = PhotoManager.getInstance().getCurrentAlbum();
					// A checked button stores order 1 and an unchecked one stores order 2;
					// decideSortButtons maps order 1 back to checked, which keeps the button and
					// the album in step.
					if(btnTimeSort.isChecked()) {
						PhotoManager.getInstance().setAlbumSortType(currAlbum, 3, 1);
						GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_view
								, R.string.ga_event_action_view_sorting
								, R.string.ga_event_label_sorting_ascending
								, CLASS_NAME
								, "View.OnClickListener#onClick");
						RotatedToast.showToast(R.string.message_time_sort_asc);
					} else {
						PhotoManager.getInstance().setAlbumSortType(currAlbum, 3, 2);
						GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_view
								, R.string.ga_event_action_view_sorting
								, R.string.ga_event_label_sorting_descending
								, CLASS_NAME
								, "View.OnClickListener#onClick");
						RotatedToast.showToast(R.string.message_time_sort_des);
					}
				}
				break;
			case R.id.btn_setting_all_folder:
			case R.id.btn_picker_ok:
			case R.id.btn_folderlist:
			case R.id.tv_folder_list_title:
			case R.id.tv_top_folder_name:
			case R.id.tv_top_folder_count:
				// These folder-list and picker controls are forwarded to the listener only in
				// THUMB_NORMAL, PICKER or FOLDER_LIST mode, and only when a listener is set.
				int currMode = getCurrentMode();
				if(	(currMode==Mode.THUMB_NORMAL
					|| currMode==Mode.PICKER
					|| currMode==Mode.FOLDER_LIST)
					&& mActionBarListener!=null) {
					mActionBarListener.onClick(v);
				}
				break;
			case R.id.btn_camera:
				Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
				// The camera is launched only when some activity can handle the still-image
				// intent; otherwise the click does nothing.
				if(intent.resolveActivity(SApp.getActivity().getPackageManager()) != null) {
					SApp.getActivity().startActivity(intent);
				}
				break;
			}
		}
	};
	private final LayoutInflater mInflater;

	private Runnable mExitEditRunnable;
	
	/**
	 * The inflater must be set before initialize runs, because initialize inflates every mode
	 * layout through it.
	 */
	private ActionBar() {
		mInflater = (LayoutInflater)SApp.getContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initialize();
	}
	
	/**
	 * Creates a fresh bar for the current activity and replaces any earlier one in the map, which
	 * is destroyed first.
	 */
	public static void init() {
		ActionBar old = mActionBarMap.get(SApp.getActivity());
		if (old != null) {
			old.destroy();
		}
		ActionBar ab = new ActionBar();
		// The new bar also becomes the static current bar that changeMode uses for background
		// colours.
		mActionBarMap.put(SApp.getActivity(), ab);
		mActionBar = ab;
	}
	
	/**
	 * Returns the bar for the current activity and creates one on first use, so calling this
	 * before init still gives a working bar. It also makes the returned bar the static current
	 * bar.
	 */
	public static ActionBar getActionBar() {
		ActionBar ab = mActionBarMap.get(SApp.getActivity());
		if(ab==null) {
			ab = new ActionBar();
			mActionBarMap.put(SApp.getActivity(), ab);
		}
		mActionBar = ab;
		return mActionBar;
	}
	
	/**
	 * Tests whether the mode's bit is set, whether or not it is the highest. For NONE (-1), Java
	 * masks the shift count to 31, so 1<<-1 is negative and the result is false.
	 */
	public boolean isMode(int mode) {
		return (mMode & (1<<mode))>0;
	}

	/**
	 * Unlike pushMode and popMode, the change starts from the stored mCurrentMode rather than from
	 * the bit set.
	 */
	private void setMode(int mode) {
		if(DEBUG) Logger.debug(CLASS_NAME, "setMode", "from : "+mCurrentMode+", to : "+mode);
		changeMode(mCurrentMode, mode);
		mCurrentMode = mode;
	}

	/**
	 * Adding a mode lower than the current highest bit leaves getCurrentMode unchanged, so
	 * changeMode gets the same mode twice and returns without any visual change.
	 */
	public void pushMode(int mode) {
		if(DEBUG) Logger.debug(CLASS_NAME, "pushMode", "from : "+getCurrentMode()+", to : "+mode);
		if((mMode & (1<<mode))==1) return;
		int prevMode = getCurrentMode();
		// For example, from THUMB_NORMAL only (mMode = 1), pushing FOLDER_LIST sets bit 4, so
		// mMode = 17 and the current mode goes from 0 to 4.
		mMode |= (1<<mode);
		changeMode(prevMode, getCurrentMode());
	}
	
	// The highest pushed mode bit is the current mode; -1 when none is set.
	public int getCurrentMode() {
		// Scans down from the top bit; with mMode = 17 the loop stops at bit 4. With mMode = 0 the
		// pre-decrement takes mode to -1 and the loop ends there.
		int mode = Mode.MODE_COUNT - 1;
		while((mMode & (1<<mode))==0 && --mode>=0);
		return mode;
	}
	
	/**
	 * Popping a mode that is not set does nothing. Popping the highest bit makes the next lower
	 * set bit current; popping the last bit gives -1, and changeMode then pushes THUMB_NORMAL
	 * again.
	 */
	public void popMode(int mode) {
		if(DEBUG) Logger.debug(CLASS_NAME, "popMode", "from : "+mode);
		if((mMode & (1<<mode))==0) return;
		int prevMode = getCurrentMode();
		mMode &= ~(1<<mode);
		changeMode(prevMode, getCurrentMode());
	}

	/**
	 * Applies a move from one effective mode to another. It sends the analytics screen name, tells
	 * the animator which bars to show, applies per-transition layout tweaks, fixes icon rotation,
	 * and finally swaps in the layout pair for the target mode, with or without a fade.
	 */
	private void changeMode(int fromMode, int toMode) {
		if(fromMode==toMode) return;
		boolean anim = true;
		boolean changeLayout = true;
		// An empty mode set is never left in place: pushing THUMB_NORMAL calls changeMode(-1, 0)
		// again, and because -1 equals Mode.NONE that swap runs without animation.
		if(toMode<0) {
			if(DEBUG) Logger.debug(CLASS_NAME, "changeMode", "from : "+fromMode+", to : "+toMode);
			pushMode(Mode.THUMB_NORMAL);
			return;
		} else {
			if(DEBUG) Logger.debug(CLASS_NAME, "changeMode", "from : "+fromMode+", to : "+toMode);
		}
		// Indexed by mode value, so entry n must be the screen for Mode n; there are eleven
		// entries, matching MODE_COUNT.
		int[] screenNameArray = new int[] {
				R.string.ga_screen_thumb_view_normal,
				R.string.ga_screen_thumb_view_selection,
				R.string.ga_screen_thumb_view_picker,
				
				R.string.ga_screen_card_view_normal,
				
				R.string.ga_screen_folder_list_view_normal,
				R.string.ga_screen_folder_list_view_copy,
				R.string.ga_screen_folder_list_view_settting,
				
				R.string.ga_screen_edit_view_normal,
				R.string.ga_screen_edit_view_crop,
				R.string.ga_screen_edit_view_effect,
				
				R.string.ga_screen_trust_dialog,
		};
		if(toMode>=0 && toMode<Mode.MODE_COUNT) {
			GCAnalyticsManager.AppTrack.sendScreenName(
					SApp.getContext()
					.getResources()
					.getString(screenNameArray[toMode])
					, "changeMode"
					);
		}
		// Picks the animation and the visible bars for the target mode. CARD_VIEW hides both bars,
		// the edit modes that show both bars fade them, and FOLDER_SETTING leaves the bars as they
		// are.
		switch(toMode) {
		case Mode.THUMB_NORMAL:
			setActionBarToShow(ANIM_TRANS
					, ActionBar.TOP_ACTIONBAR);
			break;
		case Mode.THUMB_SELECT:
			setActionBarToShow(ANIM_ALPHA
					, ActionBar.TOP_ACTIONBAR);
			break;
		case Mode.CARD_VIEW:
			setActionBarToShow(ANIM_TRANS
					, ActionBar.NONE_ACTIONBAR);
			break;
		case Mode.PICKER:
			setActionBarToShow(ANIM_TRANS
					, ActionBar.TOP_ACTIONBAR);
			break;
		case Mode.FOLDER_LIST:
			setActionBarToShow(ANIM_TRANS
					, ActionBar.TOP_ACTIONBAR);
			break;
		case Mode.COPY_FOLDER_LIST:
			setActionBarToShow(ANIM_TRANS
					, ActionBar.TOP_ACTIONBAR);
			break;
		case Mode.FOLDER_SETTING:
			break;
		case Mode.EDIT_NORMAL:
			setActionBarToShow(ANIM_ALPHA
					, ActionBar.BOTH_ACTIONBAR);
			// The colour is set on the static current bar, which is not necessarily this instance.
			if(mActionBar!=null) {
				mActionBar.setTopBackgroundColor(
						SApp.getContext()
						.getResources()
						.getColor(R.color.gc_actionbar_bottom_background));
			}
			break;
		case Mode.EDIT_CROP:
			setActionBarToShow(ANIM_ALPHA
					, ActionBar.BOTH_ACTIONBAR);
			if(mActionBar!=null) {
				mActionBar.setTopBackgroundColor(Color.TRANSPARENT);
			}
			break;
		case Mode.EDIT_EFFECT:
			setActionBarToShow(ANIM_TRANS
					, ActionBar.TOP_ACTIONBAR);
			break;
		case ActionBar.Mode.TRUST_LIST:
			setActionBarToShow(ANIM_TRANS
					, ActionBar.TOP_ACTIONBAR);
			break;
		}
		
		// Per-transition overrides. changeLayout = false keeps the layout that is shown, for
		// example because card view and folder list share the thumbnail top bar, and anim = false
		// makes the swap instant.
		if(fromMode==ActionBar.Mode.CARD_VIEW) {
			switch(toMode) {
			case ActionBar.Mode.THUMB_NORMAL:
				anim = false;
				break;
			case ActionBar.Mode.FOLDER_LIST:
				changeLayout = false;
				break;
			case ActionBar.Mode.EDIT_NORMAL:
				changeLayout = false;
				changeLayoutForEditView(true);
				break;
			}
		} else if(fromMode==ActionBar.Mode.THUMB_NORMAL) {
			switch(toMode) {
			case ActionBar.Mode.CARD_VIEW:
				changeLayout = false;
				break;
			case ActionBar.Mode.FOLDER_LIST:
				changeLayoutForFolderList(true, false);
				changeLayout = false;
				break;
			}
		} else if(fromMode==ActionBar.Mode.EDIT_NORMAL) {
			switch(toMode) {
			case ActionBar.Mode.THUMB_NORMAL:
				if(mActionBar!=null) {
					int theme = AppPreference.getInstance().get("setting_color_theme", 0);
					mActionBar.setTopBackgroundColor(ModelUtil.THEME_COLORS[theme][0]);
				}
				break;
			case ActionBar.Mode.CARD_VIEW:
				changeLayout = false;
				changeLayoutForEditView(false);
				break;
			}
		} else if(fromMode==ActionBar.Mode.FOLDER_LIST) {
			switch(toMode) {
			case ActionBar.Mode.THUMB_NORMAL:
				changeLayoutForFolderList(false, false);
				changeLayout = false;
				break;
			case ActionBar.Mode.PICKER:
				changeLayoutForFolderList(false, true);
				break;
			}
		} else if(fromMode==ActionBar.Mode.TRUST_LIST) {
			switch(toMode) {
			case ActionBar.Mode.CARD_VIEW:
				anim = false;
				// Leaving the trust list for card view or the folder list shows the thumbnail
				// layout, because those two modes have no layout of their own.
				toMode = ActionBar.Mode.THUMB_NORMAL;
				break;
			case ActionBar.Mode.FOLDER_LIST:
				changeLayoutForFolderList(true, false);
				toMode = ActionBar.Mode.THUMB_NORMAL;
				anim = true;
				break;
			}
		} else if(fromMode==ActionBar.Mode.PICKER) {
			switch(toMode) {
			case ActionBar.Mode.FOLDER_LIST:
				changeLayoutForFolderList(true, true);
				changeLayout = false;
				break;
			}
		} else if(fromMode==ActionBar.Mode.NONE) {
			anim = false;
		}
		// Rotation is applied before the layout swap, so the incoming buttons already have the
		// right angle when they appear.
		changeOrientation(toMode);
		if(changeLayout) {
			// CARD_VIEW and FOLDER_LIST map to the THUMB_NORMAL layout pair; folder list also
			// switches that top bar to its folder-list look.
			if(toMode==Mode.CARD_VIEW) {
				toMode = Mode.THUMB_NORMAL;
			} else if(toMode==Mode.FOLDER_LIST) {
				changeLayoutForFolderList(true, false);
				toMode = Mode.THUMB_NORMAL;
			}
			// A mode without a registered pair, such as the edit modes before addMode has been
			// called, has no pair here and leaves the bars unchanged.
			ViewGroup[] vgs = mLayoutList.get(toMode);
			if(vgs!=null && vgs.length>1) {
				changeInnerLayout(vgs[TOP], vgs[BOTTOM], anim);
			}
		}
	}
	
	/**
	 * Builds every built-in mode layout into the activity's two bar containers, wires the
	 * listeners and pushes the starting mode. The activity must already hold views with ids
	 * rl_top_actionbar and rl_bottom_actionbar.
	 */
	private void initialize() {
		if(DEBUG) Logger.debug(CLASS_NAME, "initialize", "isPickerMode : "+SApp.isPickerMode());
		mTopActionBar = (RelativeLayout)SApp.getActivity().findViewById(R.id.rl_top_actionbar);
		mBottomActionBar = (RelativeLayout)SApp.getActivity().findViewById(R.id.rl_bottom_actionbar);
		// Clearing the containers removes layouts left by an earlier bar of the same activity
		// before new ones are added.
		mTopActionBar.removeAllViews();
		mBottomActionBar.removeAllViews();
		// Both bars consume every touch, so touches on empty bar space do not reach the views
		// underneath.
		mTopActionBar.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mBottomActionBar.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		initThumbMode();
		initCopyMode();
		initTrustMode();

		initPickerMode();
		// The animator must exist before the first pushMode, because changeMode calls
		// setActionBarToShow, which uses it.
		mAnimator = new ActionBarAnimator(SApp.getActivity());
		PhotoManager.getInstance().registerChangeListener(mPhotoChangeListener);
		// Orientation is read before the first mode change, so changeOrientation rotates the
		// initial icons correctly.
		setOrientation(ActivityOrientation.getInstance().getOrientation());
		ActivityOrientation.getInstance().registerChangeListener(mOrientationChangeListener);
		Album currAlbum = PhotoManager.getInstance().getCurrentAlbum();
		setAlbumTitle(currAlbum);
		// In picker mode the count and the OK button state are filled in before the picker layout
		// is shown.
		if(SApp.isPickerMode()) {
			setNumbersForPickerMode(PhotoManager.getInstance().getSelectedPhotoList());
			pushMode(Mode.PICKER);
		} else {
			pushMode(Mode.THUMB_NORMAL);
		}
		setTheme(AppPreference.getInstance().get("setting_color_theme", 0));
	}
	


	/**
	 * 270 is stored as -90, while 0, 90 and 180 are kept as they are; the stored value is used
	 * directly as a view rotation.
	 */
	private void setOrientation(int orientation) {
		mOrientation = orientation==270 ? -90 : orientation;
	}

	/**
	 * Updates the counter in the selection or picker layout, depending on which of those mode bits
	 * is set; selection mode takes precedence when both are.
	 */
	private void setSelectedPhotoNumbers(ArrayList<Photo> selectedList) {
		if(DEBUG) Logger.debug(CLASS_NAME, "setSelectedPhotoNumbers", "currentMode : "+getCurrentMode());
		if(isMode(Mode.THUMB_SELECT)) {
			ViewGroup[] vgs = mLayoutList.get(Mode.THUMB_SELECT);
			if(vgs==null) return;
			ViewGroup topLayout = vgs[TOP];
			if(topLayout==null) return;
			int allSize = PhotoManager.getInstance().getCurrentAlbum().getPhotoList().size();
			int selectedSize = 0;
			// Locks on the list object while reading its size, so the count is not read while
			// other code that locks the same list is changing it.
			synchronized(selectedList) {
				selectedSize = selectedList.size();
			}
			if(DEBUG) Logger.debug(CLASS_NAME, "setSelectedPhotoNumbers", "all : "+allSize+", selected : "+selectedSize);
			// When the selection covers the whole album the counter shows "All" with the brackets
			// hidden and select-all checked. An empty album with nothing selected also meets 0 >=
			// 0 and shows "All".
			if(selectedSize>=allSize) {
				((SprButton)topLayout.findViewById(R.id.cb_select_all)).setChecked(true);
				((TextView)topLayout.findViewById(R.id.tv_selected_number)).setText("All");
				topLayout.findViewById(R.id.tv_bracket1).setVisibility(View.GONE);
				topLayout.findViewById(R.id.tv_bracket2).setVisibility(View.GONE);
			} else {
				((SprButton)topLayout.findViewById(R.id.cb_select_all)).setChecked(false);
				((TextView)topLayout.findViewById(R.id.tv_selected_number)).setText(selectedSize+"");
				topLayout.findViewById(R.id.tv_bracket1).setVisibility(View.VISIBLE);
				topLayout.findViewById(R.id.tv_bracket2).setVisibility(View.VISIBLE);
			}
		} else if(isMode(Mode.PICKER)) {
			if(SApp.isPickerMode()) {
				setNumbersForPickerMode(selectedList);
			}
		}
		
	}

	private void setNumbersForPickerMode(ArrayList<Photo> selectedList) {
		if(DEBUG) Logger.debug(CLASS_NAME, "setNumbersForPickerMode", "currentMode : "+getCurrentMode());
		ViewGroup[] vgs = mLayoutList.get(Mode.PICKER);
		if(vgs==null) return;
		ViewGroup topLayout = vgs[TOP];
		if(topLayout==null) return;
		int selectedSize = 0;
		synchronized(selectedList) {
			selectedSize = selectedList.size();
		}
		// OK is disabled at zero selected and enabled for any positive count.
		if(mOkayPicker!=null) {
			if(selectedSize==0) {
				mOkayPicker.setEnabled(false);
			} else {
				mOkayPicker.setEnabled(true);
			}
		}
		((TextView)topLayout.findViewById(R.id.tv_selected_number)).setText(selectedSize+"");
	}

	/**
	 * Called on album changes; refreshes the title and count and sets the sort toggle from the
	 * album's stored order.
	 */
	public void onChangeShowingAlbum(Album currAlbum) {
		setAlbumTitle(currAlbum);
		decideSortButtons(currAlbum);
	}

	/**
	 * Rotates the current mode's buttons with a short animation. Each running rotation is
	 * cancelled first, so quick orientation changes restart from the present angle. Modes other
	 * than THUMB_NORMAL and THUMB_SELECT are not rotated.
	 */
	private void changeOrientationWithAnim() {
		View btn;
		switch(getCurrentMode()) {
		case Mode.THUMB_NORMAL:
			btn = mTopActionBar.findViewById(R.id.btn_folderlist);
			if(btn!=null) {
				btn.animate().cancel();
				btn.animate()
				.rotation(mOrientation)
				.setDuration(IconFactory.getAnimShortDuration());
			}
			btn = mTopActionBar.findViewById(R.id.btn_time_sort);
			if(btn!=null) {
				btn.animate().cancel();
				btn.animate()
				.rotation(mOrientation)
				.setDuration(IconFactory.getAnimShortDuration());
			}
			btn = mTopActionBar.findViewById(R.id.btn_view_mode);
			if(btn!=null) {
				btn.animate().cancel();
				btn.animate()
				.rotation(mOrientation)
				.setDuration(IconFactory.getAnimShortDuration());
			}
			break;
		case Mode.THUMB_SELECT:
			btn = mTopActionBar.findViewById(R.id.btn_more);
			if(btn!=null) {
				btn.animate().cancel();
				btn.animate()
				.rotation(mOrientation)
				.setDuration(IconFactory.getAnimShortDuration());
			}
			btn = mTopActionBar.findViewById(R.id.btn_share);
			if(btn!=null) {
				btn.animate().cancel();
				btn.animate()
				.rotation(mOrientation)
				.setDuration(IconFactory.getAnimShortDuration());
			}
			btn = mTopActionBar.findViewById(R.id.btn_delete);
			if(btn!=null) {
				btn.animate().cancel();
				btn.animate()
				.rotation(mOrientation)
				.setDuration(IconFactory.getAnimShortDuration());
			}
			break;
		}
	}
	
	/**
	 * Sets rotations at once, without animation, during mode changes. FOLDER_LIST uses the same
	 * top-bar buttons as THUMB_NORMAL.
	 */
	private void changeOrientation(int toMode) {
		View btn;
		switch(toMode) {
		case Mode.THUMB_NORMAL:
		case Mode.FOLDER_LIST:
			btn = mTopActionBar.findViewById(R.id.btn_folderlist);
			if(btn!=null) {
				btn.setRotation(mOrientation);
			}
			btn = mTopActionBar.findViewById(R.id.btn_time_sort);
			if(btn!=null) {
				btn.setRotation(mOrientation);
			}
			btn = mTopActionBar.findViewById(R.id.btn_folderlist);
			if(btn!=null) {
				btn.setRotation(mOrientation);
			}
			btn = mTopActionBar.findViewById(R.id.btn_view_mode);
			if(btn!=null) {
				btn.setRotation(mOrientation);
			}
			break;
		case Mode.THUMB_SELECT:
			btn = mTopActionBar.findViewById(R.id.btn_more);
			if(btn!=null) {
				btn.setRotation(mOrientation);
			}
			btn = mTopActionBar.findViewById(R.id.btn_share);
			if(btn!=null) {
				btn.setRotation(mOrientation);
			}
			btn = mTopActionBar.findViewById(R.id.btn_delete);
			if(btn!=null) {
				btn.setRotation(mOrientation);
			}
			break;
		}
	}

	/**
	 * Switches between the edit layouts and the thumbnail layouts without fading. Entering needs
	 * an EDIT_NORMAL entry in mLayoutList, registered through addMode. Leaving is delayed by the
	 * short animation duration.
	 */
	@SuppressWarnings("deprecation")
	private void changeLayoutForEditView(boolean isEditMode) {
		final ViewGroup topFromLayout = mTopPrevLayout;
		final ViewGroup bottomFromLayout = mBottomPrevLayout;
		if(isEditMode) {
			// Cancels a pending exit swap, so re-entering edit before the delay has passed does
			// not hide the edit layouts.
			mHandler.removeCallbacks(mExitEditRunnable);
			if(topFromLayout!=null) {
				topFromLayout.setAlpha(0.f);
				topFromLayout.setVisibility(View.GONE);
			}
			if(bottomFromLayout!=null) {
				bottomFromLayout.setAlpha(0.f);
				bottomFromLayout.setVisibility(View.GONE);
			}
			ViewGroup top = mLayoutList.get(Mode.EDIT_NORMAL)[TOP];
			ViewGroup bottom = mLayoutList.get(Mode.EDIT_NORMAL)[BOTTOM];
			if(top!=null) {
				top.setAlpha(1.f);
				top.setVisibility(View.VISIBLE);
			}
			if(bottom!=null) {
				bottom.setAlpha(1.f);
				bottom.setVisibility(View.VISIBLE);
			}
			mTopPrevLayout = top;
			mBottomPrevLayout = bottom;
		} else {
			// The runnable hides the layouts that were visible when exit was requested, shows the
			// THUMB_NORMAL pair and restores the theme background colour. It is stored so that a
			// later entry can cancel it.
			mHandler.postDelayed(mExitEditRunnable = new Runnable() {
				@Override
				public void run() {
					if(topFromLayout!=null) {
						topFromLayout.setAlpha(0.f);
						topFromLayout.setVisibility(View.GONE);
					}
					if(bottomFromLayout!=null) {
						bottomFromLayout.setAlpha(0.f);
						bottomFromLayout.setVisibility(View.GONE);
					}
					ViewGroup top = mLayoutList.get(Mode.THUMB_NORMAL)[TOP];
					ViewGroup bottom = mLayoutList.get(Mode.THUMB_NORMAL)[BOTTOM];
					if(top!=null) {
						top.setAlpha(1.f);
						top.setVisibility(View.VISIBLE);
					}
					if(bottom!=null) {
						bottom.setAlpha(1.f);
						bottom.setVisibility(View.VISIBLE);
					}
					mTopPrevLayout = top;
					mBottomPrevLayout = bottom;
					mExitEditRunnable = null;
					if(mActionBar!=null) {
						int theme = AppPreference.getInstance().get("setting_color_theme", 0);
						mActionBar.setTopBackgroundColor(ModelUtil.THEME_COLORS[theme][0]);
					}
				}
			}, IconFactory.getAnimShortDuration());
		}
		
	}

	/**
	 * Needs the THUMB_NORMAL layout, which initThumbNormal creates during construction.
	 */
	public void changeTitle(String title) {
		((TextView)mLayoutList.get(Mode.THUMB_NORMAL)[TOP]
				.findViewById(R.id.tv_folder_list_title)).setText(title);
	}
	
	/**
	 * Switches a top bar between its normal look and its folder-list look: the folder name is
	 * swapped with the list title, the right-hand button groups cross-fade over TIME_PADDING ms,
	 * and the folder-list button rotates.
	 */
	@SuppressWarnings("deprecation")
	private void changeLayoutForFolderList(boolean isFolderListMode, boolean usePickerLayout) {
		if(DEBUG) 
			Logger.debug(CLASS_NAME, "changeLayoutForFolderList"
					, "entering : "+isFolderListMode
					+", isPickerMode : "+usePickerLayout);
		
		ViewGroup topLayout = null;
		// The picker has its own top bar with the same view ids, so the same code serves both
		// layouts.
		if(usePickerLayout) {
			topLayout = mLayoutList.get(Mode.PICKER)[TOP];
		} else {
			topLayout = mLayoutList.get(Mode.THUMB_NORMAL)[TOP];
		}
		final SprButton button = (SprButton)topLayout.findViewById(R.id.btn_folderlist);
		final ViewGroup folderName = (ViewGroup)topLayout.findViewById(R.id.ll_thumb_top_folder_name_area);
		final TextView folderListTitle = (TextView)topLayout.findViewById(R.id.tv_folder_list_title);
		final LinearLayout rightLayout = (LinearLayout)topLayout.findViewById(R.id.ll_top_right_btns);
		final LinearLayout rightFolderList = (LinearLayout)topLayout.findViewById(R.id.ll_top_right_for_folderlist);	
		
		// Entering folder-list mode checks the folder-list button and rotates it to 0, the same
		// rotation as an unrotated device.
		if(isFolderListMode) {
			folderName.setVisibility(View.GONE);
			folderListTitle.setVisibility(View.VISIBLE);
			if(!button.isChecked()) {
				button.setChecked(true);
			}
			rightLayout.animate().cancel();
			rightLayout.animate()
				.alpha(0f)
				.setDuration(TIME_PADDING)
				.setListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator arg0) {
					}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {
					}
					
					@Override
					public void onAnimationEnd(Animator arg0) {
						// The listener stays on the view's animator for later animations, so it
						// also runs after a later fade-in. The alpha check hides the group only
						// when it has really faded out; INVISIBLE keeps its space in the layout.
						if(rightLayout.getAlpha()==0f) {
							rightLayout.setVisibility(View.INVISIBLE);
						}
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) {
					}
				});
			rightFolderList.animate().cancel();
			// Made visible at alpha 0 before fading in, so it does not appear at full opacity for
			// a frame.
			rightFolderList.setVisibility(View.VISIBLE);
			rightFolderList.setAlpha(0f);
			rightFolderList.animate()
			.alpha(1f)
			.setDuration(TIME_PADDING);
			
			button.animate()
			.rotation(0f)
			.setDuration(TIME_PADDING);
			
			
		} else {
			// Leaving restores the normal group at once and fades it in. The folder-list group is
			// set GONE only once it reaches alpha 0, and the button turns back to the device
			// orientation.
			folderName.setVisibility(View.VISIBLE);
			folderListTitle.setVisibility(View.GONE);
			rightLayout.setVisibility(View.VISIBLE);
			rightLayout.animate().cancel();
			rightLayout.animate().alpha(1f)
			.setDuration(TIME_PADDING);
			if(button.isChecked()) {
				button.setChecked(false);
			}
			rightFolderList.animate().cancel();
			rightFolderList.animate()
				.alpha(0f)
				.setDuration(TIME_PADDING)
				.setListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator arg0) {
					}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {
					}
					
					@Override
					public void onAnimationEnd(Animator arg0) {
						if(rightFolderList.getAlpha()==0f) {
							rightFolderList.setVisibility(View.GONE);
						}
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) {
					}
				});
			button.animate()
			.rotation(mOrientation)
			.setDuration(TIME_PADDING);
			
		}
	}
	
	/**
	 * Sets the sort toggle from the album: checked when the stored order is 1, unchecked
	 * otherwise. A null album or missing layout leaves it unchanged.
	 */
	private void decideSortButtons(Album album) {
		if(album!=null) {
			int sortType = album.getSortType();
			int sortOrder = album.getSortOrder();
			ViewGroup[] vgs = mLayoutList.get(Mode.THUMB_NORMAL);
			if(vgs==null) return;
			ViewGroup topVg = vgs[TOP];
			if(topVg==null) return;
			
			SprButton timeSort = (SprButton)topVg.findViewById(R.id.btn_time_sort);
			if(sortOrder==1) {
				timeSort.setChecked(true);
			} else {
				timeSort.setChecked(false);
			}
		}
	}
	
	/**
	 * Writes the album name and count into both the thumbnail and the picker top bars. A null
	 * album, or a missing thumbnail layout, skips both.
	 */
	private void setAlbumTitle(Album album) {
		ViewGroup[] vgs = mLayoutList.get(Mode.THUMB_NORMAL);
		if(vgs==null) return;
		if(album==null) return;
		ViewGroup topLayout = vgs[TOP];
		setAlbumTitleToLayout(topLayout, album);
		vgs = mLayoutList.get(Mode.PICKER);
		if(vgs==null) return;
		topLayout = vgs[TOP];
		setAlbumTitleToLayout(topLayout, album);
		
	}

	/**
	 * Narrows the title so that the count beside it fits. The count is shown as " (n)" after the
	 * name.
	 */
	private void setAlbumTitleToLayout(ViewGroup topLayout, Album album) {
		TextView title = (TextView) topLayout.findViewById(R.id.tv_top_folder_name);
		String albumName = album.getName();
		int photoCount = album.getPhotoCount();
		String countStr = String.valueOf(photoCount);
		int charCount = countStr.length();
		// For example, with mMaxEms 12 and 1234 photos, the count has 4 digits, (4-1)/3 = 1, and
		// the title gets 11 ems; with 5 photos it keeps 12.
		title.setMaxEms(getMaxEms(charCount));
		title.setText(albumName);
		TextView number = (TextView) topLayout.findViewById(R.id.tv_top_folder_count);
		number.setText(String.format(" (%d)", photoCount));
	}

	// Every three extra digits of the photo count take one em from the title.
	private int getMaxEms(int charCount) {
		return mMaxEms - (((charCount-1)/3));
	}

	/**
	 * Replaces the static listener shared by all bars; null stops forwarding, because every call
	 * site checks for null.
	 */
	public void setListener(ActionBarListener actionBarListener) {
		mActionBarListener = actionBarListener;
	}
	

	
	
	/**
	 * Chooses between the cross-fade and the instant swap; both record the new layouts as the
	 * current ones.
	 */
	private void changeInnerLayout(final ViewGroup topLayout, final ViewGroup bottomLayout, boolean anim) {
		
		if(anim) {
			changeInnerLayout(topLayout, bottomLayout);
		} else {
			setInnerLayout(topLayout, bottomLayout);
		}
	}

	/**
	 * Registers an extra mode's layouts, for example the edit layouts. Any earlier pair for that
	 * mode is removed from the containers. New layouts are added hidden, and changeMode shows them
	 * when the mode becomes current.
	 */
	public void addMode(int mode, ViewGroup topLayout, ViewGroup bottomLayout) {
		ViewGroup[] vgs = {topLayout, bottomLayout};
		if(mLayoutList.containsKey(mode)) {
			ViewGroup[] oldVgs = mLayoutList.remove(mode);
			if(oldVgs!=null) {
				mTopActionBar.removeView(oldVgs[TOP]);
				mBottomActionBar.removeView(oldVgs[BOTTOM]);
			}
		}
		mLayoutList.put(mode, vgs);
		// Either slot may be null; a null slot is stored but not added.
		if(vgs[TOP]!=null) {
			vgs[TOP].setVisibility(View.GONE);
			mTopActionBar.addView(vgs[TOP], LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		if(vgs[BOTTOM]!=null) {
			vgs[BOTTOM].setVisibility(View.GONE);
			mBottomActionBar.addView(vgs[BOTTOM], LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}
	
	/**
	 * True only for modes with a stored layout pair, either built in by initialize or added
	 * through addMode.
	 */
	public boolean hasMode(int mode) {
		return mLayoutList.containsKey(mode);
	}

	private void initThumbMode() {
		initThumbNormal();
		initThumbSelect();
	}
	
	/**
	 * The copy and trust modes have a top layout only. Each is inflated, stored under its mode and
	 * added hidden, and any earlier layout for that mode is removed from the container.
	 */
	private void initCopyMode() {
		ViewGroup topLayout = (ViewGroup)mInflater.
				inflate(R.layout.actionbar_copy_top, mTopActionBar, false);
		ViewGroup[] vgs = {topLayout, null};
		if(mLayoutList.containsKey(Mode.COPY_FOLDER_LIST)) {
			ViewGroup[] oldVgs = mLayoutList.get(Mode.COPY_FOLDER_LIST);
			if(oldVgs!=null) {
				mTopActionBar.removeView(oldVgs[TOP]);
			}
		}
		mLayoutList.put(Mode.COPY_FOLDER_LIST, vgs);
		vgs[TOP].setVisibility(View.GONE);
		mTopActionBar.addView(vgs[TOP], LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	private void initTrustMode() {
		ViewGroup topLayout = (ViewGroup)mInflater.
				inflate(R.layout.actionbar_trust_top, mTopActionBar, false);
		ViewGroup[] vgs = {topLayout, null};
		if(mLayoutList.containsKey(Mode.TRUST_LIST)) {
			ViewGroup[] oldVgs = mLayoutList.get(Mode.TRUST_LIST);
			if(oldVgs!=null) {
				mTopActionBar.removeView(oldVgs[TOP]);
			}
		}
		mLayoutList.put(Mode.TRUST_LIST, vgs);
		vgs[TOP].setVisibility(View.GONE);
		mTopActionBar.addView(vgs[TOP], LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Builds the picker top bar, wiring its folder-list controls like the thumbnail bar and
	 * keeping the OK button so that selection changes can enable or disable it.
	 */
	private void initPickerMode() {
		ViewGroup topLayout = (ViewGroup)mInflater.
				inflate(R.layout.actionbar_picker_top, mTopActionBar, false);
		ViewGroup[] vgs = {topLayout, null};
		SprButton settingAllFolderButton = (SprButton) topLayout.findViewById(R.id.btn_setting_all_folder);
		settingAllFolderButton.setOnClickListener(mButtonClickListener);
		mOkayPicker = (SprButton) topLayout.findViewById(R.id.btn_picker_ok);
		mOkayPicker.setOnClickListener(mButtonClickListener);
		setFolderListClickListener(topLayout);
		
		if(mLayoutList.containsKey(Mode.PICKER)) {
			ViewGroup[] oldVgs = mLayoutList.get(Mode.PICKER);
			if(oldVgs!=null) {
				mTopActionBar.removeView(oldVgs[TOP]);
			}
		}
		mLayoutList.put(Mode.PICKER, vgs);
		vgs[TOP].setVisibility(View.GONE);
		mTopActionBar.addView(vgs[TOP], LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	/** The folder-list button and the title texts go to the listener, which shows or hides the folder list. */
	private void setFolderListClickListener(ViewGroup topLayout) {
		for(int id : new int[] {R.id.btn_folderlist, R.id.tv_folder_list_title, R.id.tv_top_folder_name, R.id.tv_top_folder_count}) {
			topLayout.findViewById(id).setOnClickListener(mButtonClickListener);
		}
	}

	/**
	 * Builds the thumbnail top bar and sizes its folder-name area. The layout is stored before the
	 * sort and view-mode helpers run, because they look it up in mLayoutList.
	 */
	private void initThumbNormal() {
		ViewGroup topLayout = (ViewGroup)mInflater.inflate(R.layout.actionbar_thumb_view_top, mTopActionBar, false);
		setFolderListClickListener(topLayout);
		SprButton btnPrevious = (SprButton) topLayout.findViewById(R.id.btn_previous_thumb);
		btnPrevious.setOnClickListener(mButtonClickListener);
		SprButton timeSort = (SprButton) topLayout.findViewById(R.id.btn_time_sort);
		timeSort.setOnClickListener(mButtonClickListener);
		
		SprButton btnViewMode = (SprButton) topLayout.findViewById(R.id.btn_view_mode);
		btnViewMode.setOnClickListener(mButtonClickListener);
		
		SprButton settingAllFolderButton = (SprButton) topLayout.findViewById(R.id.btn_setting_all_folder);
		settingAllFolderButton.setOnClickListener(mButtonClickListener);
		
		SprButton cameraButton = (SprButton) topLayout.findViewById(R.id.btn_camera);
		cameraButton.setOnClickListener(mButtonClickListener);
		ViewGroup[] vgs = {topLayout, null};
		if(mLayoutList.containsKey(Mode.THUMB_NORMAL)) {
			ViewGroup[] oldVgs = mLayoutList.remove(Mode.THUMB_NORMAL);
			if(oldVgs!=null) {
				mTopActionBar.removeView(oldVgs[TOP]);
			}
		} 
		mLayoutList.put(Mode.THUMB_NORMAL, vgs);
		decideSortButtons(PhotoManager.getInstance().getCurrentAlbum());
		initSortButton(PhotoManager.getInstance().getCurrentAlbum());
		initViewModeButton();
		// Added hidden; the first pushMode shows it.
		vgs[TOP].setVisibility(View.GONE);
		mTopActionBar.addView(vgs[TOP], LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ViewGroup folderName = (ViewGroup) vgs[TOP].findViewById(R.id.ll_thumb_top_folder_name_area);
		ViewGroup.LayoutParams lp = folderName.getLayoutParams();
		Resources r = SApp.getContext().getResources();
		int sideMargin = r.getDimensionPixelSize(R.dimen.actionbar_side_margin);
		int iconSize = r.getDimensionPixelSize(R.dimen.actionbar_top_icon_size);
		int between = r.getDimensionPixelSize(R.dimen.actionbar_between_icons_margin);
		// Reserves room for two icons with their side and gap margins; for example, side 16, gap 8
		// and icon 48 give 32 + 16 + 96 = 144 px.
		int iconsWidth = sideMargin*2 + between*2+iconSize*2;
		lp.width = Utils.getScreenSize().x - iconsWidth;
		// Integer division by DpValues.get(22) gives the title width limit in whole ems, which
		// getMaxEms then lowers for long counts.
		mMaxEms = lp.width / DpValues.get(22);
		if(DEBUG) Logger.debug(CLASS_NAME, "initThumb", "maxEms : "+mMaxEms+", width : "+lp.width+", 25p : "+DpValues.get(25));
	}
	
	/**
	 * Picks the sort icon from the album's stored order: order 1 uses the descending drawable, and
	 * any other order uses ascending. A null album keeps the layout's default icon.
	 */
	private void initSortButton(Album currentAlbum) {
		if(currentAlbum!=null) {
			int sortOrder = currentAlbum.getSortOrder();
			SprButton timeSort = (SprButton) mLayoutList.get(Mode.THUMB_NORMAL)[TOP]
					.findViewById(R.id.btn_time_sort);
			if(sortOrder==1) {
				IconFactory.setBackgroundCompat(timeSort, IconFactory.getDrawableForResource(R.drawable.ic_sort_descending, 1));
			} else {
				IconFactory.setBackgroundCompat(timeSort, IconFactory.getDrawableForResource(R.drawable.ic_sort_ascending, 1));
			}
		}
	}
	
	/**
	 * Sets both the icon and the checked state from the saved "thumb_view_mode" preference, which
	 * defaults to false (square grid).
	 */
	private void initViewModeButton() {
		SprButton btnViewMode = (SprButton) mLayoutList.get(Mode.THUMB_NORMAL)[TOP]
				.findViewById(R.id.btn_view_mode);
		boolean isOrigin = AppPreference.getInstance().get("thumb_view_mode", false);
		if(isOrigin) {
			IconFactory.setBackgroundCompat(btnViewMode, IconFactory.getDrawableForResource(R.drawable.ic_grid_origin, 1));
			btnViewMode.setChecked(true);
		} else {
			IconFactory.setBackgroundCompat(btnViewMode, IconFactory.getDrawableForResource(R.drawable.ic_grid_square, 1));
			btnViewMode.setChecked(false);
		}
	}

	/**
	 * Builds the selection-mode top bar, routing select-all, more, share and delete to
	 * mThumbSelectOnClick; it has no bottom layout.
	 */
	private void initThumbSelect() {
		ViewGroup topLayout = (ViewGroup)mInflater.inflate(R.layout.actionbar_select_top, mTopActionBar, false);
		
		SprButton selectAllButton = (SprButton) topLayout.findViewById(R.id.cb_select_all);
		selectAllButton.setOnClickListener(mThumbSelectOnClick);
		View moreButton = topLayout.findViewById(R.id.btn_more);
		moreButton.setOnClickListener(mThumbSelectOnClick);
		
		SprButton shareButton = (SprButton) topLayout.findViewById(R.id.btn_share);
		shareButton.setOnClickListener(mThumbSelectOnClick);
		SprButton deleteButton = (SprButton) topLayout.findViewById(R.id.btn_delete);
		deleteButton.setOnClickListener(mThumbSelectOnClick);
		ViewGroup[] vgs = {topLayout, null};
		
		if(mLayoutList.containsKey(Mode.THUMB_SELECT)) {
			ViewGroup[] oldVgs = mLayoutList.remove(Mode.THUMB_SELECT);
			if(oldVgs!=null) {
				mTopActionBar.removeView(oldVgs[TOP]);
				mBottomActionBar.removeView(oldVgs[BOTTOM]);
			}
		} 
		mLayoutList.put(Mode.THUMB_SELECT, vgs);
		vgs[TOP].setVisibility(View.GONE);
		mTopActionBar.addView(vgs[TOP], LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	}
	
	/**
	 * Shares the current selection through the system chooser, using file URIs built from each
	 * photo's path.
	 */
	private void startChooser() {
		final ArrayList<Photo> selectList = PhotoManager.getInstance().getSelectedPhotoList();
		// An empty selection returns without any message.
		if(selectList.size()<=0) return;
		// A selection over MAX_SHARE gets a toast; the message resource is formatted with 500.
		if(selectList.size()>MAX_SHARE) {
			String maxCount = SApp.getContext().getResources()
					.getString(R.string.message_share_max_count);
			maxCount = String.format(maxCount, MAX_SHARE);
			RotatedToast.showToast(maxCount);
		} else {
			ArrayList<Uri> uriList = new ArrayList<Uri>();
			boolean hasVideo = false;
			boolean onlyVideo = true;
			for(int num=0;num<selectList.size();num++) {
				Photo photo = selectList.get(num);
				String filename = photo.getPathName();
				File file = new File(filename);
				Uri uri = Uri.fromFile(file);
				uriList.add(uri);
				if(photo.isVideo()) {
					hasVideo = true;
				} else {
					onlyVideo = false;
				}
			}
			Intent intent = new Intent();
			// Several URIs go as one ArrayList extra with SEND_MULTIPLE; a single URI goes with
			// plain SEND.
			if(uriList.size()>1) {
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(uriList));
				
			} else {
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
			}
			String type = null; 
			if(hasVideo) {
				if(onlyVideo) {
					type = TYPE_VIDEO;
				} else {
					type = TYPE_BOTH;
				}
			} else {
				type = TYPE_IMAGE;
			}
			intent.setType(type);
			Intent chooser = Intent.createChooser(intent, "Share via");
			SApp.getActivity().startActivity(chooser);
			GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_view
					, R.string.ga_event_action_view_share_via
					, null
					, CLASS_NAME
					, "startChooser");
		}
	}
	
	/**
	 * Cancels the loading dialog when one has been assigned, and does nothing otherwise.
	 */
	public void cancelLoadingDialog() {
		if(mLoadingDialog!=null) mLoadingDialog.cancel();		
	}
	
	/**
	 * Asks for confirmation and, when the storage checks allow it, starts the background delete.
	 * Cancel closes the dialog; confirm either deletes or leaves the dialog open.
	 */
	private void showAskDeleteDialog() {
		final SDialog dialog = new SDialog(0);
		dialog.setTitle(R.string.title_delete);
		// A copy, used here only to choose between the singular and plural message.
		final ArrayList<Photo> selected = new ArrayList<Photo>(PhotoManager.getInstance().getSelectedPhotoList());
		if(selected.size()>1) {
			dialog.setMessage(R.string.message_delete_alert_plural);
		} else {
			dialog.setMessage(R.string.message_delete_alert);
		}
		dialog.setButtons(R.string.title_cancel, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		}, R.string.title_confirm, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isAllAlbum = false;
				// The selection is read again on confirm, so if it emptied while the dialog was
				// open, nothing happens and the dialog stays.
				if(PhotoManager.getInstance().getSelectedPhotoList().size()<=0) return;
				Album currAlbum = PhotoManager.getInstance().getCurrentAlbum();

				// The combined albums are recognised by identity against the manager's all,
				// photo-all and video-all album objects.
				if(currAlbum==PhotoManager.getInstance().getAllAlbum()
						|| currAlbum==PhotoManager.getInstance().getPhotoAllAlbum()
						|| currAlbum==PhotoManager.getInstance().getVideoAllAlbum()) {
					isAllAlbum = true;
				}
				boolean hasReadOnly = PhotoManager.getInstance().hasPhotoSelectedFromReadOnly();
				SDCardActivateDialog.ReturnType retType = null;
				if(isAllAlbum) {
					// Without an SD card, or when no selected item is read-only, the delete goes
					// ahead directly.
					if(!Utils.hasSDCard() || !hasReadOnly) {
						dialog.dismiss();
						performDelete();
					} else if(hasReadOnly) {
						retType = SDCardActivateDialog.showDialog();
						// Only the listed results dismiss and delete; any other result from the SD
						// card dialog leaves the confirm dialog open.
						switch(retType) {
						case DONT_USE_SD_CARD:
						case WRITABLE_FOLDER:
						case JELLY_BEAN_LOWER:
						case HAS_PERMISSION:
						case HAS_NO_SD_CARD:
						case KITKAT:
							dialog.dismiss();
							performDelete();
							break;
						}
					}
				} else {
					// For a single album the check is made against that album, and fewer results
					// allow the delete than for the combined albums.
					retType = SDCardActivateDialog.showDialog(currAlbum);
					switch(retType) {
					case WRITABLE_FOLDER:
					case JELLY_BEAN_LOWER:
					case HAS_PERMISSION:
						dialog.dismiss();
						performDelete();
						break;
					}
				}
			}
		});
		dialog.setRotatable(true);
		dialog.show();
	}

	/**
	 * Deletes the selection on a thread named "delete", one path at a time.
	 */
	private void performDelete() {
		// Taking a snapshot lets the thread work on a fixed list even while the shared selection
		// changes as files are removed.
		final ArrayList<Photo> selected = new ArrayList<Photo>(PhotoManager.getInstance().getSelectedPhotoList());
		mCanceled = false;
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean successAll = true;
				boolean doneToTheEnd = true;
				int size = selected.size();
				
				for(int i=0;i<size;i++) {
					// The flag is checked before each file, so setting it stops the loop before
					// the next delete; if the loop stops this way, no UI callback is posted.
					synchronized (mCanceled) {
						if(mCanceled) {
							doneToTheEnd = false;
							break;
						}
					}
				
					Photo select = selected.get(i);
					if(DEBUG) Logger.debug(CLASS_NAME, "showAskDeleteDialog.onClick", "delete : "+select.getPathName());
					boolean success = PhotoManager.getInstance().deletePhoto(select.getPathName());
					// A failed delete is recorded but does not stop the loop.
					if(!success) {
						successAll = false;
					}
				}
				// When the loop runs to the end, selection mode is released on the UI thread
				// through the listener, whether or not every delete succeeded.
				if(doneToTheEnd) {
					if(successAll) {
						SApp.getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(mActionBarListener!=null) {
									mActionBarListener.releaseSelectionMode();
								}
							}
						});
					} else {
						SApp.getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(mActionBarListener!=null) {
									mActionBarListener.releaseSelectionMode();
								}
							}
						});
					}
				}
			}
		}, "delete");
		thread.start();
	}
	
	/**
	 * Cross-fades from the current layouts to the given ones over the short animation duration.
	 * New layouts become visible at once and fade in. Old ones fade out and are set GONE only if
	 * they end fully transparent.
	 */
	private void changeInnerLayout(final ViewGroup topLayout, final ViewGroup bottomLayout) {
		final ViewGroup topFromLayout = mTopPrevLayout;
		final ViewGroup bottomFromLayout = mBottomPrevLayout;

		if(topFromLayout != null) {
			// Cancelling first restarts the fade from the current alpha, so a swap made while
			// another is running does not jump.
			topFromLayout.animate().cancel();
			topFromLayout.animate().alpha(0.f)
			.setDuration(IconFactory.getAnimShortDuration())
			.setInterpolator(new DecelerateInterpolator())
			.setListener(new AnimatorListener() {

				public void onAnimationCancel(Animator animation) {
				}

				public void onAnimationRepeat(Animator animation) {
				}

				public void onAnimationEnd(Animator animation) {
					// If the same layout is both outgoing and incoming, its fade-in cancels this
					// fade-out and ends at alpha 1, so this check keeps it visible.
					if(topFromLayout.getAlpha() == 0.f) {
						topFromLayout.setVisibility(View.GONE);
						if(DEBUG) Logger.debug(CLASS_NAME, "changeInnerLayout", "top gone");
					}
				}

				public void onAnimationStart(Animator animation) {
				}
			});

		}
		if(bottomFromLayout != null) {
			bottomFromLayout.animate().cancel();
			bottomFromLayout.animate().alpha(0.f)
			.setDuration(IconFactory.getAnimShortDuration())
			.setInterpolator(new DecelerateInterpolator())
			.setListener(new AnimatorListener() {

				public void onAnimationCancel(Animator animation) {
				}

				public void onAnimationRepeat(Animator animation) {
				}

				public void onAnimationEnd(Animator animation) {
					if(bottomFromLayout.getAlpha() == 0.f) {
						bottomFromLayout.setVisibility(View.GONE);
					}
				}

				public void onAnimationStart(Animator animation) {
				}
			});
		}

		
		if(topLayout != null) {
			topLayout.animate().cancel();
			topLayout.setVisibility(View.VISIBLE);
			if(DEBUG) Logger.debug(CLASS_NAME, "changeInnerLayout", "top visible");
			topLayout.animate()
			.alpha(1.f)
			.setDuration(IconFactory.getAnimShortDuration())
			.setInterpolator(new AccelerateInterpolator());
		}
		if(bottomLayout != null) {
			bottomLayout.animate().cancel();
			bottomLayout.setVisibility(View.VISIBLE);
			bottomLayout.animate().alpha(1.f)
			.setDuration(IconFactory.getAnimShortDuration())
			.setInterpolator(new AccelerateInterpolator());
		}
		
		// Recorded at once, not when the fade ends, so the next swap fades out these layouts.
		mTopPrevLayout = topLayout;
		mBottomPrevLayout = bottomLayout;
	}


	/**
	 * Swaps without animation. A layout that is both outgoing and incoming is left visible instead
	 * of being hidden and shown again.
	 */
	private void setInnerLayout(ViewGroup topLayout, ViewGroup bottomLayout) {

		if(mTopPrevLayout != null && mTopPrevLayout!=topLayout) {
			mTopPrevLayout.setAlpha(0.f);
			mTopPrevLayout.setVisibility(View.GONE);
			if(DEBUG) Logger.debug(CLASS_NAME, "setInnerLayout", "top gone");
		}
		if(mBottomPrevLayout != null && mBottomPrevLayout!=bottomLayout) {
			mBottomPrevLayout.setAlpha(0.f);
			mBottomPrevLayout.setVisibility(View.GONE);
		}
		if(topLayout != null) {
			topLayout.setAlpha(1.f);
			topLayout.setVisibility(View.VISIBLE);
			if(DEBUG) Logger.debug(CLASS_NAME, "setInnerLayout", "top visible");
		}
		if(bottomLayout != null) {
			bottomLayout.setAlpha(1.f);
			bottomLayout.setVisibility(View.VISIBLE);
		}
		
		mTopPrevLayout = topLayout;
		mBottomPrevLayout = bottomLayout;
	}

	/**
	 * Deregisters the photo and orientation listeners and drops this activity's map entry.
	 * SApp.getActivity() must still return the same activity for the entry to be found.
	 */
	public void destroy() {
		if(DEBUG) Logger.debug(CLASS_NAME, "destroy", "");
		PhotoManager.getInstance().deregisterChangeListener(mPhotoChangeListener);
		ActivityOrientation.getInstance().deregisterChangeListener(mOrientationChangeListener);
		mActionBarMap.remove(SApp.getActivity());
		// The static current bar is cleared even if it pointed to a bar of another activity.
		mActionBar = null;
	}

	/**
	 * The type is ANIM_ALPHA or ANIM_TRANS, and the number is one of the *_ACTIONBAR values.
	 */
	public void setActionBarToShow(String type, int number) {
		if(DEBUG) Logger.debug(CLASS_NAME, "setActionBarToShow", "type : "+type+", which : "+number);
		mAnimator.animate(type, number);
	}

	public void setActionBarY(int which, float y) {
		mAnimator.setActionBarY(which, y);
	}

	
	
	/**
	 * Receives forwarded clicks (folder list, picker OK, more) and the request to leave selection
	 * mode after a delete.
	 */
	public interface ActionBarListener {
		void releaseSelectionMode();
		void onClick(View v);
	}

	/**
	 * Applies a theme index to the top bar and saves it under "setting_color_theme", which
	 * changeMode and the edit-exit runnable read back. It does nothing before the top container
	 * exists.
	 */
	public void setTheme(int theme) {
		if(mTopActionBar!=null) {
			// The morphing-drawable cache is cleared before recolouring.
			IconFactory.clearMorphingAnimationDrawablesCache();
			SelectionDrawable.setThemeColor(theme);
			setViewColor(theme, mTopActionBar);
			setTopBackgroundColor(ModelUtil.THEME_COLORS[theme][0]);
			AppPreference.getInstance().put("setting_color_theme", theme);
		}
	}

	/**
	 * Does nothing until the top container has been found.
	 */
	public void setTopBackgroundColor(int color) {
		if(mTopActionBar!=null) {
			mTopActionBar.setBackgroundColor(color);
		}
	}

	
	/**
	 * Walks the view tree depth-first, giving each SprButton theme colours 3 and 2 and each
	 * TextView colour 1; colour 0 is the bar background set in setTheme.
	 */
	private void setViewColor(int theme, View view) {
		// Stops at the view with id actionbar_edit_top, so that subtree keeps its own colours.
		if(view==null
				|| view.getId()==R.id.actionbar_edit_top) return;
		if(view instanceof ViewGroup) {
			for(int i=0;i<((ViewGroup) view).getChildCount();i++) {
				setViewColor(theme, ((ViewGroup) view).getChildAt(i));
			}
		}
		if(view instanceof SprButton) {
			((SprButton) view).setThemeColor(ModelUtil.THEME_COLORS[theme][3], ModelUtil.THEME_COLORS[theme][2]);
		}
		if(view instanceof TextView) {
			((TextView) view).setTextColor((ModelUtil.THEME_COLORS[theme][1]));
		}
	}
}
