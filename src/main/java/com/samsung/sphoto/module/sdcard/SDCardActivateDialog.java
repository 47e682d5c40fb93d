/*
 * Decides whether writing to an album or to the SD card needs the user to grant SD-card access,
 * and walks them through granting it. Both showDialog overloads run an ordered chain of checks and
 * return the ReturnType of the first that matches; only the last case opens the ask dialog. The
 * dialog's Activate button launches the system document-tree picker, and the chosen tree Uri comes
 * back through activatePermission. That method hands the Uri to SDCardHelper, takes persistable
 * read/write grants and stores it in the "documentFile" preferences. hasSDCardActivated replays
 * those stored Uris at app start and on mount, and all state lives in static fields shared by
 * every caller.
 */
package com.samsung.sphoto.module.sdcard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.decoder.Utils.SDCardHelper;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.Utils;
import com.samsung.sphoto.util.dialog.RotatedToast;
import com.samsung.sphoto.util.dialog.SDialog;
import com.samsung.sphoto.util.icon.IconFactory;

import java.util.ArrayList;

public class SDCardActivateDialog {
	private static final String CLASS_NAME = "SDCardActivateDialog";

	private static final String SHARED_PREF_KEY = "documentFile";
	private static final String PREF_HAS_DOCUMENT = "hasDocument";
	private static final String PREF_URI_COUNT = "uriCount";
	private static final String PREF_FILEPATHSTRING = "filePathString";
	private static final String PREF_URISTRING = "uriString";

	private static final boolean mIsSdCardPermitted = true;

	/**
	 * Counts ask dialogs on screen: it is raised after show() in showAskDialog and lowered in the
	 * cancel listener. While it is above zero, both showDialog overloads return NONE without
	 * opening another dialog.
	 */
	private static int mOpenCount = 0;
	private ImageView mGuideImage;

	/**
	 * Request code given to startActivityForResult for the tree picker; the picker's result
	 * arrives in the launching activity's onActivityResult with this code.
	 */
	public static final int RQS_SD_CARD = 123;

	/**
	 * Holds either the dialog's guide image (set in showAskDialog) or the overlay's bottom guide
	 * view, whichever was created last.
	 */
	private static View mBottomGuide;
	private static View mTopGuide;

	private static SDCardEventReceiver.OnSDCardMountedListener mSDCardListener;

	private SDCardActivateDialog() {
	}

	private static boolean isSdCardPermitted() {
		return mIsSdCardPermitted;
	}

	public static ReturnType showDialog(final String filePath) {
		// An album lookup that finds nothing yields null, which the overload below turns into
		// NONE.
		Album album = PhotoManager.getInstance().getAlbum(Utils.getFolderPath(filePath));
		return showDialog(album);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static ReturnType showDialog(final Album album) {
		// Branch order matters because each branch assumes the earlier ones failed. A writable
		// album returns WRITABLE_FOLDER before any API check, so it never gets a toast, and the
		// permission lookup runs only on API 21+ with a card present.
		ReturnType type = ReturnType.NONE;
		if (mOpenCount > 0) {
			type = ReturnType.NONE;
		}
		else if (album == null) {
			Logger.debug(CLASS_NAME, "activatePermission", "album null");
			type = ReturnType.NONE;
		}
		else if (album.isWritable()) {
			Logger.debug(CLASS_NAME, "activatePermission", "album isWritable");
			type = ReturnType.WRITABLE_FOLDER;
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			RotatedToast.showToast(R.string.message_read_only);
			Logger.debug(CLASS_NAME, "activatePermission", "lower JELLY_BEAN_MR2");
			type = ReturnType.JELLY_BEAN_LOWER;
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			RotatedToast.showToast(R.string.message_read_only);
			Logger.debug(CLASS_NAME, "activatePermission", "KITKAT");
			type = ReturnType.KITKAT;
		}
		else if (!Utils.hasSDCard()) {
			RotatedToast.showToast(R.string.message_read_only);
			Logger.debug(CLASS_NAME, "activatePermission", "HAS_NO_SD_CARD");
			type = ReturnType.HAS_NO_SD_CARD;
		}
		else {
			// Permission is checked against this album's own path, not against the card as a
			// whole.
			boolean hasPermission = SDCardHelper.getInstance().hasPermission(album.getPathName());
			if (hasPermission) {
				Logger.debug(CLASS_NAME, "activatePermission", "HAS_PERMISSION");
				type = ReturnType.HAS_PERMISSION;
			} else if (!isSdCardPermitted()) {
				RotatedToast.showToast(R.string.message_read_only);
				Logger.debug(CLASS_NAME, "activatePermission", "DONT_USE_SD_CARD");
				type = ReturnType.DONT_USE_SD_CARD;
			} else {
				Logger.debug(CLASS_NAME, "activatePermission", "SHOW_DIALOG");
				showAskDialog();
				type = ReturnType.SHOW_DIALOG;
			}
		}

		return type;
	}

	/**
	 * Card-level variant with no album: it has no writable-folder check, and it counts access as
	 * granted whenever SDCardHelper reports a writable root path. Unlike the album overload, its
	 * JELLY_BEAN_LOWER and HAS_NO_SD_CARD branches show no toast.
	 */
	public static ReturnType showDialog() {
		ReturnType type = ReturnType.NONE;

		if (mOpenCount > 0) {
			type = ReturnType.NONE;
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Logger.debug(CLASS_NAME, "activatePermission", "lower JELLY_BEAN_MR2");
			type = ReturnType.JELLY_BEAN_LOWER;
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			RotatedToast.showToast(R.string.message_read_only);
			Logger.debug(CLASS_NAME, "activatePermission", "KITKAT");
			type = ReturnType.KITKAT;
		}
		else if (!Utils.hasSDCard()) {
			Logger.debug(CLASS_NAME, "activatePermission", "HAS_NO_SD_CARD");
			type = ReturnType.HAS_NO_SD_CARD;
		}
		else if (SDCardHelper.getInstance().getWritableRootPath() != null) {
			Logger.debug(CLASS_NAME, "activatePermission", "HAS_PERMISSION");
			type = ReturnType.HAS_PERMISSION;
		}
		else if (!isSdCardPermitted()) {
			RotatedToast.showToast(R.string.message_read_only);
			Logger.debug(CLASS_NAME, "activatePermission", "DONT_USE_SD_CARD");
			type = ReturnType.DONT_USE_SD_CARD;
		}
		else {
			Logger.debug(CLASS_NAME, "activatePermission", "SHOW_DIALOG");
			showAskDialog();
			type = ReturnType.SHOW_DIALOG;
		}

		return type;
	}

	private static void showAskDialog() {
		final Activity activity = SApp.getActivity();

		final SDialog dialog = new SDialog(0);

		LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflator.inflate(R.layout.ll_sdcard_ask_dialog, null, false);
		mBottomGuide = (ImageView) view.findViewById(R.id.iv_guide_image);

		// Above API 23 the popup_image_n image is used, otherwise popup_image_m.
		if (Build.VERSION.SDK_INT > 23) {
			mBottomGuide.setBackgroundResource(R.drawable.popup_image_n);
		}
		else {
			mBottomGuide.setBackgroundResource(R.drawable.popup_image_m);
		}
		view.setPadding(0,0,0,0);

		dialog.setTitle(R.string.title_ask_sdcard);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Both buttons end with dialog.cancel(), and mOpenCount is lowered only here in onCancel.
		dialog.setOnCancelListener(new SDialog.OnDialogResultListener() {
			@Override
			public void onOk() {
			}

			@Override
			public void onCancel() {
				--mOpenCount;
			}
		});

		dialog.setButtons(R.string.title_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		}, R.string.title_activate, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker is launched before the dialog is cancelled.
				startSDCardActivity();
				dialog.cancel();
			}
		});

		dialog.setRotatable(true);
		dialog.show();
		// Raised only after show() returns, so a failing show leaves the counter unchanged.
		++mOpenCount;
	}

	public static boolean hasSDCardActivated() {
		boolean returnValue = false;

		// Stored grants are replayed only on API 21 and above; older levels and a missing activity
		// both report false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

		Activity activity = SApp.getActivity();
		if (activity == null)
			return false;

		SharedPreferences pref = activity.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
		if (pref == null) return false;

		if (pref.getBoolean(PREF_HAS_DOCUMENT, false)) {
			// If hasDocument is set but no count was stored, the default of 1 still tries the
			// entry at index 0.
			int uriCount = pref.getInt(PREF_URI_COUNT, 1);

			Logger.debug(CLASS_NAME, "hasSDCardActivated", "uriCount : " + uriCount);
			// The loop does not stop at the first success, so every stored Uri is offered to
			// SDCardHelper.setUri; the result is true if any one was accepted.
			for (int i=0; i<uriCount; i++) {
				Uri uri = Uri.parse(pref.getString(PREF_URISTRING + i, ""));
				if (SDCardHelper.getInstance().setUri(activity, uri)) {
					returnValue = true;
					Logger.debug(CLASS_NAME, "hasSDCardActivated", "found one");
				}
			}
		}

		return returnValue;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void activatePermission(Activity activity, Intent data) {
		// Expects the picker's result Intent with a tree Uri in its data.
		Uri uri = data.getData();

		String[] tokens = uri.getPath().split(":");
		if (tokens != null && tokens.length > 0) {
			String device = tokens[0];
			// The part of the Uri path before the first ':' names the storage volume. Example: a
			// path of "/tree/primary:DCIM" gives "/tree/primary", so the pick is ignored, while
			// "/tree/3231-3632:" goes on to setUri.
			if (device.toLowerCase().contains("primary")) {
				com.samsung.sphoto.decoder.build.Logger.debug(CLASS_NAME, "activatePermission", "Active permission on internal storage folder. Skipped!");

				return;
			}
		}

		boolean state = SDCardHelper.getInstance().setUri(activity, uri);

		if (state) {
			Logger.debug(CLASS_NAME, "activatePermission", "setUri success : " + state);

			final ContentResolver resolver = activity.getContentResolver();
			final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			// The persistable grant keeps access after restarts, which is what lets
			// hasSDCardActivated reuse the stored Uri later.
			resolver.takePersistableUriPermission(uri, takeFlags);

			// The Uri stored is the one SDCardHelper now holds, not necessarily the picked one.
			uri = SDCardHelper.getInstance().getUri();
			if (uri != null) {
				updatePreference(uri, activity.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE));
			}
		}
	}

	/**
	 * Rebuilds the list of (root path, Uri) pairs stored under indexed keys. All old indexed keys
	 * are removed first, then the merged list is written back from index 0, so the store stays
	 * compact and the count matches the list size.
	 */
	private static void updatePreference(Uri uri, SharedPreferences pref) {
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(PREF_HAS_DOCUMENT, true);
		int uriCount = pref.getInt(PREF_URI_COUNT, 0);

		ArrayList<String> filePathList = new ArrayList<String>();
		ArrayList<String> uriStringList = new ArrayList<String>();
		for(int i=0; i<uriCount; i++) {
			filePathList.add(pref.getString(PREF_FILEPATHSTRING + i, ""));
			uriStringList.add(pref.getString(PREF_URISTRING + i, ""));
			editor.remove(PREF_FILEPATHSTRING + i);
			editor.remove(PREF_URISTRING + i);
		}

		String filePathString = SDCardHelper.getInstance().getWritableRootPath();
		boolean skipAddUriString = false;
		// Stored entries equal to or inside the new root are dropped. If a stored entry already
		// contains the new root, nothing is added and the scan stops. Example: stored
		// "/storage/A/DCIM" with new root "/storage/A" replaces it; stored "/storage/A" with new
		// root "/storage/A/DCIM" keeps it and skips the add. An equal path is dropped and then
		// re-added with the new Uri.
		for (int i=0; i<filePathList.size(); i++) {
			String filePath = filePathList.get(i);
			if (isContain(filePathString, filePath)) {
				filePathList.remove(i);
				uriStringList.remove(i);
				// Stepping back keeps the index on the element that moved into the removed slot.
				i--;
			} else if (isContain(filePath, filePathString)) {
				skipAddUriString = true;
				break;
			}
		}

		if (!skipAddUriString) {
			filePathList.add(filePathString);
			uriStringList.add(uri.toString());
		}

		editor.putInt(PREF_URI_COUNT, filePathList.size());
		for (int i=0; i<filePathList.size(); i++) {
			editor.putString(PREF_FILEPATHSTRING + i, filePathList.get(i));
			editor.putString(PREF_URISTRING + i, uriStringList.get(i));
		}

		// commit() writes synchronously, so the new list is on disk before the method returns.
		editor.commit();
	}

	/**
	 * 해당 앨범이 sd-카드 안에 있는지를 확인하기 위한 함수
	 *
	 * @param sdRootString  sd-card root folder : ex) /storage/3231-3632
	 * @param albumPath     album path : ex) /storage/3231-3632/DCIM
	 */
	private static boolean isContain(String sdRootString, String albumPath) {
		// Matches case-insensitively and only on a path-component boundary. Example: root
		// "/storage/AB" against "/storage/ABC/x" compares the first 11 characters equal, but the
		// next character is 'C', not '/', so the result is false. A root longer than the path is
		// always false.
		boolean result = false;
		int sStringLength = sdRootString.length();
		int pStringLength = albumPath.length();

		if (sStringLength <= pStringLength) {
			if (sStringLength == pStringLength) {
				if (albumPath.compareToIgnoreCase(sdRootString) == 0) {
					result = true;
				}
			} else {
				if (albumPath.substring(0, sStringLength).compareToIgnoreCase(sdRootString) == 0) {
					if (albumPath.charAt(sStringLength) == '/') result = true;
				}
			}
		}

		return result;
	}


	private static void startSDCardActivity() {
		// Returns silently below API 21, without an activity, or when no app handles
		// ACTION_OPEN_DOCUMENT_TREE.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_OPEN_DOCUMENT_TREE);

		if (SApp.getActivity() != null) {
			if (intent.resolveActivity(SApp.getActivity().getPackageManager()) != null) {
				SApp.getActivity().startActivityForResult(intent, RQS_SD_CARD);
			}
		}
	}

	/**
	 * Shows two numbered guide views as system overlays, one at the top right and one at the
	 * bottom centre. They are non-focusable and not touch-modal, so touches still reach the picker
	 * beneath them.
	 */
	private static void showOverlayViewOnActivity() {
		final Activity activity = SApp.getActivity();

		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);

		// top guide
		params.gravity = Gravity.TOP | Gravity.RIGHT;

		LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTopGuide = inflator.inflate(R.layout.sd_card_guide_top, null, false);

		View view = mTopGuide.findViewById(R.id.v_sdcard_guide_number);
		IconFactory.setBackgroundCompat(view, IconFactory.getDrawableForResource(R.drawable.num_1, 1));

		final WindowManager windowManager = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE));
		windowManager.addView(mTopGuide, params);

		// bottom guide
		mBottomGuide = inflator.inflate(R.layout.sd_card_guide_bottom, null, false);

		view = mBottomGuide.findViewById(R.id.v_sdcard_guide_number);
		IconFactory.setBackgroundCompat(view, IconFactory.getDrawableForResource(R.drawable.num_2, 1));

		WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);

		params2.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		windowManager.addView(mBottomGuide, params2);

		// After 5 seconds both guides are faded on the UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							makeGuideViewsBlurred();
						}
					});
				}
			}
		}, 5000);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}
		}, 10000);
	}

	public static void onActivityResult() {
	}

	/**
	 * Fades each guide that still exists to 30% opacity over 400 ms; the null checks make this
	 * harmless after removeGuideViews.
	 */
	private static void makeGuideViewsBlurred() {
		if (mTopGuide != null) {
			mTopGuide.animate().alpha(0.3f).setDuration(400);
		}

		if (mBottomGuide != null) {
			mBottomGuide.animate().alpha(0.3f).setDuration(400);
		}
	}

	/**
	 * Removes whichever guide view exists and clears its field, so a repeated call does nothing.
	 */
	private static void removeGuideViews() {
		Activity activity = SApp.getActivity();

		if (mTopGuide != null) {
			WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(mTopGuide);
			mTopGuide = null;
		}

		if (mBottomGuide != null) {
			WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(mBottomGuide);
			mBottomGuide = null;
		}
	}

	public static void onAppStart() {
		// On mount, SDCardHelper is reinitialised only when no stored Uri could be restored; the
		// mounted toast is shown either way.
		mSDCardListener = new SDCardEventReceiver.OnSDCardMountedListener() {
			@Override
			public void onSdCardMounted() {
				Logger.debug(CLASS_NAME, "onSdCardMounted", "");
				if (!hasSDCardActivated()) {
					SDCardHelper.getInstance().init(SApp.getContext());
				}
				RotatedToast.showToast(R.string.toast_message_sdcard_mounted);
			}

			@Override
			public void onSdCardEjected() {
				Logger.debug(CLASS_NAME, "onSdCardEjected", "");
				RotatedToast.showToast(R.string.toast_message_sdcard_ejected);
			}
		};
		SDCardEventReceiver.registerListener(mSDCardListener);

		// The same restore-or-init step runs once at start, independent of any mount broadcast.
		if (!hasSDCardActivated()) {
			SDCardHelper.getInstance().init(SApp.getContext());
		}

	}

	public static void onAppStop() {
		// Removes the listener instance created by the latest onAppStart.
		SDCardEventReceiver.deregisterListener(mSDCardListener);
	}

	/**
	 * Outcome of showDialog; only SHOW_DIALOG means the ask dialog was opened.
	 */
	public enum ReturnType {
		NONE,
		WRITABLE_FOLDER,
		JELLY_BEAN_LOWER,
		KITKAT,
		HAS_NO_SD_CARD,
		HAS_PERMISSION,
		HAS_NO_PERMISSION,
		SHOW_DIALOG,
		DONT_USE_SD_CARD;
	}

}
