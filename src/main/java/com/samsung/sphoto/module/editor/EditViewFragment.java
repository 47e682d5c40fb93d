/*
 * Hosts the image editor as a fragment. setPhoto must supply a photo and a start rect before the
 * view is built. onCreateView then looks the photo up again in the current album and wraps an
 * EditViewLayout in a background that swallows touches. When editing finishes, the host listener
 * is told, and then one of two exit animations runs before the fragment pops its own back-stack
 * entry: a fade-and-shrink, or the layout's exit animation. The host forwards back and volume-down
 * long-press keys in through onKeyUp and onKeyLongPress, and mUsed blocks reuse through
 * startFragment until onDestroy.
 */
package com.samsung.sphoto.module.editor;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.samsung.sphoto.MainActivity;
import com.samsung.sphoto.R;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.actionbar.ActionBar;
import com.samsung.sphoto.module.editor.utils.ImageTouchLock;
import com.samsung.sphoto.util.Logger;

@SuppressWarnings("deprecation")
public class EditViewFragment extends Fragment {
	private static final String CLASS_NAME = "EditViewFragment";
	private static final boolean DEBUG = true;

	private MainActivity mActivity;

	private EditViewLayout mEditViewLayout = null;
	private EditViewListener mEditViewListener;

	/**
	 * Back-stack id from setFragmentId. Every pop passes it with POP_BACK_STACK_INCLUSIVE, so that
	 * entry and everything above it are removed.
	 */
	private int mFragmentId;
	private Photo mPhoto;
	private RectF mRect;
	private FrameLayout back;

	/**
	 * Set by startFragment and cleared only in onDestroy, so a second startFragment call on a live
	 * instance returns null.
	 */
	private boolean mUsed = false;

	/**
	 * True only between onViewCreated and onDestroyView; onKeyUp ignores back presses outside that
	 * window.
	 */
	private boolean mActivityCreated = false;

	public EditViewFragment startFragment() {
		if (mUsed == true) {
			return null;
		} else {
			mUsed = true;
			return this;
		}
	}

	public void setEditViewListener(EditViewListener editViewListener) {
		mEditViewListener = editViewListener;
	}

	public EditViewFragment() {

	}

	public static String getClassName() {
		return CLASS_NAME;
	}

	/**
	 * A null photo is ignored and any earlier photo and rect are kept. The rect is stored by
	 * reference, and the unmodified-exit path later overwrites it in place with set().
	 */
	public void setPhoto(Photo photo, RectF rect) {
		if (photo == null) {
			return;
		}
		mPhoto = photo;
		mRect = rect;
	}

	public Photo getPhoto() {
		return mPhoto;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity is not a MainActivity.
		mActivity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (DEBUG) Logger.debug(CLASS_NAME, "onCreate", "");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (DEBUG) Logger.debug(CLASS_NAME, "onCreateView", "mPhoto : " + mPhoto);
		// Without a photo from setPhoto no view is created and the fragment stays empty.
		if (mPhoto == null) {
			return null;
		}

		back = new FrameLayout(getActivity());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		back.setLayoutParams(lp);
		// Consume touches so they don't reach the views beneath the editor
		back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		back.setBackgroundColor(getResources().getColor(R.color.gc_background));
		RelativeLayout root = new RelativeLayout(getActivity());
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		root.setBackgroundColor(getResources().getColor(R.color.gc_background_edit_view));

		lp1.setMargins(0, 0, 0, 0);
		root.setLayoutParams(lp1);

		// The photo is re-resolved by path in the current album. If the album no longer holds it,
		// the layout is released and the fragment schedules its own removal instead of building a
		// view.
		Album album = PhotoManager.getInstance().getCurrentAlbum();

		Photo photoImage = album.getPhoto(mPhoto.getPathName());
		if (photoImage == null) {
			if (mEditViewLayout != null) {
				mEditViewLayout.release();
			}
			FragmentManager fragmentManager = getFragmentManager();
			if (fragmentManager != null && mActivity != null && !mActivity.isFinishing()) {
				try {
					// Schedules a pop of every back-stack entry down to and including mFragmentId. An
					// IllegalStateException here, thrown once state has been saved, is ignored.
					fragmentManager.popBackStack(mFragmentId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} catch (IllegalStateException e) {

				}
			}
			return null;
		}
		mEditViewLayout = new EditViewLayout(root, photoImage, mRect, true);
		EditViewLayout.OnImageEditFinishListener mOnImageEditFinishListener = new EditViewLayout.OnImageEditFinishListener() {
			@Override
			public void onFinish(boolean isCancelOnly, final boolean isMediaChanged,
					final Photo pathName, final String resultPath,
					final float originalRatio, final float editViewFinalRatio) {
				if (DEBUG) Logger.debug(CLASS_NAME, "onFinish", "pathName : " + pathName.getName());
				mEditViewListener.onFinish(isCancelOnly, isMediaChanged, pathName, resultPath, originalRatio, editViewFinalRatio);
				// Clearing the opaque background lets the screen beneath show through while either
				// exit animation runs.
				back.setBackgroundColor(Color.TRANSPARENT);
				if (mEditViewLayout != null) {
					// A changed or modified image does not fly back to its thumbnail. Instead the
					// whole view fades to alpha 0 and shrinks to 80% over 400 ms, then releases
					// the layout and pops the back stack immediately.
					if (isMediaChanged == true || mEditViewLayout.isImageModified()) {
						back.animate().alpha(0f).scaleX(0.8f).scaleY(0.8f).setDuration(400).setListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								if (mEditViewLayout != null) {
									mEditViewLayout.release();
								}
								FragmentManager fragmentManager = getFragmentManager();
								if (fragmentManager != null && mActivity != null && !mActivity.isFinishing()) {
									try {
										// Unlike the deferred pop in onCreateView, this pop runs
										// synchronously; an IllegalStateException is ignored here
										// as well.
										fragmentManager.popBackStackImmediate(mFragmentId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
									} catch (IllegalStateException e) {
									}
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						});
					} else {
						// The listener supplies the thumbnail's current rect as the exit target; a
						// null result keeps the original mRect. The target image is hidden during
						// the exit and shown again when it ends.
						RectF dstRect = mEditViewListener.requestExitInformation(pathName);
						if (dstRect != null) {
							mRect.set(dstRect);
						}
						mEditViewListener.setTargetImageVisibility(pathName, false);
						mEditViewLayout.startExitAnimation(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
								getView().setVisibility(View.INVISIBLE);
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								mEditViewListener.setTargetImageVisibility(pathName, true);
								FragmentManager fragmentManager = getFragmentManager();
								if (fragmentManager != null && mActivity != null && !mActivity.isFinishing()) {
									try {
										fragmentManager.popBackStackImmediate(mFragmentId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
									} catch (IllegalStateException e) {

									}
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						});
					}
				}
			}
		};
		mEditViewLayout.setOnFinishListener(mOnImageEditFinishListener);
		back.addView(root);

		return back;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DEBUG) Logger.debug(CLASS_NAME, "onResume", "");
		if (mEditViewLayout != null) {
			mEditViewLayout.onResume();
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (DEBUG) Logger.debug(CLASS_NAME, "onViewCreated", "");
		super.onViewCreated(view, savedInstanceState);

		mActivityCreated = true;
	}

	@Override
	public void onDestroyView() {
		if (DEBUG) Logger.debug(CLASS_NAME, "onDestroyView", "");
		// Clears the static ImageTouchLock state and drops the layout. After this, onKeyBackPress
		// returns false and onKeyLongPress does nothing.
		ImageTouchLock.reset();
		mActivityCreated = false;
		mEditViewLayout = null;
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (DEBUG) Logger.debug(CLASS_NAME, "onDestroy", "");
		// Only here does the instance become startable again through startFragment.
		mUsed = false;
		super.onDestroy();
	}

	/**
	 * Returns false when no layout exists; otherwise the layout reports whether it handled the
	 * back press.
	 */
	public boolean onKeyBackPress() {
		return mEditViewLayout == null ? false : mEditViewLayout
				.onBackKeyPress();
	}

	public void setFragmentId(int fragmentId) {
		mFragmentId = fragmentId;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back returns true only when the fragment is added and its view exists, even if the
			// action bar is in a non-edit mode and nothing is done. Otherwise it falls through to
			// default and returns false. Any other key also returns false.
			if (isAdded() && mActivityCreated) {
				// Edit action bar modes: main, crop, effect
				if (ActionBar.getActionBar().getCurrentMode() == ActionBar.Mode.EDIT_NORMAL
						|| ActionBar.getActionBar().getCurrentMode() == ActionBar.Mode.EDIT_CROP
						|| ActionBar.getActionBar().getCurrentMode() == ActionBar.Mode.EDIT_EFFECT) {
					onKeyBackPress();
				}
				break;
			}
		default:
			return false;
		}
		return true;
	}

	/**
	 * A long press on volume-down leaves the editor without saving. The method always returns
	 * false, so the event is never reported as consumed.
	 */
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (isAdded() && mEditViewLayout != null) {
					mEditViewLayout.exitWithoutSave();
				}
				break;
		}
		return false;
	}

	/**
	 * Callable only while the editor view exists, because mEditViewLayout is null before
	 * onCreateView and after onDestroyView.
	 */
	public void openContactCropper(Uri uri) {
		mEditViewLayout.contactCropper(uri);
	}

	/**
	 * Implemented by the host. onFinish receives the editor's result, requestExitInformation gives
	 * the rect to animate back to, and setTargetImageVisibility hides and then shows the original
	 * image around that animation.
	 */
	public interface EditViewListener {
		public void onFinish(boolean isCancelOnly, boolean isMediaChanged, Photo resultPath, String originalPath, float initRatio, float finalRatio);

		public RectF requestExitInformation(Photo pathName);

		public void setTargetImageVisibility(Photo mPath, boolean b);
	}

}
