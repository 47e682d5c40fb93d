/*
 * Runs a full-screen photo editor inside a parent view group: it builds the image view, filter
 * strip, strength seek bar, lock overlay and action bar, loads the photo, and routes button clicks
 * through onClick according to the function mode in mEditViewData. Filter work goes to
 * EditViewUtils, whose callbacks are posted to the image view and then to the static UIHandler,
 * which swaps in the full-size result. Rotate and crop requests are queued on EditViewSaver during
 * editing; leaving through exitWithSave or exitWithoutSave ends in onSaveFinish, which reports to
 * OnImageEditFinishListener. ImageTouchLock's global flags gate clicks while loading, rotating,
 * saving or locked. close tears down the views and listeners.
 */
package com.samsung.sphoto.module.editor;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.crashlytics.android.core.CrashlyticsCore;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.analytics.GCAnalyticsManager;
import com.samsung.sphoto.decoder.ImageFetcher;
import com.samsung.sphoto.decoder.Wrapper.BrokenImageDrawable;
import com.samsung.sphoto.decoder.Wrapper.OnLoadImageListener;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.animator.FakeAnimationManager;
import com.samsung.sphoto.module.editor.actionbar.EditActionBar;
import com.samsung.sphoto.module.editor.effect.EffectType;
import com.samsung.sphoto.module.editor.imageview.CropRectLayout;
import com.samsung.sphoto.module.editor.imageview.EditImageView;
import com.samsung.sphoto.module.editor.imageview.TileBitmapDrawable;
import com.samsung.sphoto.module.editor.model.EditViewData;
import com.samsung.sphoto.module.editor.model.ImageInformation;
import com.samsung.sphoto.module.editor.save.EditViewSaver;
import com.samsung.sphoto.module.editor.utils.EditViewUtils;
import com.samsung.sphoto.module.editor.utils.ImageTouchLock;
import com.samsung.sphoto.sensor.ActivityOrientation;
import com.samsung.sphoto.util.DpValues;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.Utils;
import com.samsung.sphoto.util.dialog.PhotoInformationDialog;
import com.samsung.sphoto.util.dialog.RotatedToast;
import com.samsung.sphoto.util.dialog.SDialog;
import com.samsung.sphoto.util.interpolater.SineInOut90;
import com.samsung.sphoto.util.widget.DropdownView;
import com.samsung.sphoto.util.widget.SImageView;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Implements View.OnClickListener so one dispatch method, onClick, handles every editor button by
 * view id; the action bar is constructed with this instance.
 */
public class EditViewLayout implements View.OnClickListener {

	/**
	 * Callback for leaving the editor: bDelete is true only on the delete path, bEdited carries
	 * the save result, and the two floats are the aspect values computed in onSaveFinish (delete
	 * passes "" and 0, 0).
	 */
	public interface OnImageEditFinishListener {
		void onFinish(boolean bDelete, boolean bEdited, Photo photo, String newFile, float scale1, float scale2);
	}

	private static final String CLASS_NAME = EditViewLayout.class.getSimpleName();

	/**
	 * Request ids passed to EditViewUtils; the result callback sends REQUEST_THUMB output to the
	 * filter strip and REQUEST_FULL output to the main image.
	 */
	private static final int REQUEST_THUMB = 1;
	private static final int REQUEST_FULL = 2;
	/**
	 * Request code used with startActivityForResult when picking a contact for the
	 * attach-to-contact menu item.
	 */
	private static final int PICK_CONTACT = 3;
	/**
	 * Pixel limit per side: if either photo dimension exceeds it, for example a 6000x4000 image, a
	 * tiled drawable is attached instead of relying only on the fetched bitmap.
	 */
	private static final int MIN_SIZE = 5500;

	/**
	 * Duration in milliseconds of the transition from a filter thumbnail to the full image.
	 */
	private static final int ANIMATION_DURATION = 333;

	private static final int ROTATE_CW = 1;

	private EditActionBar mActionBar = null;
	private EditImageView mTouchView = null;
	private EditFilterLayout mFilterLayout;
	private SeekBar mSeekBar;
	private CropRectLayout mCropRect;
	/**
	 * Zoom limits captured by initCropRect and restored by exitCropMode, because the crop listener
	 * overwrites the image view's min and max zoom.
	 */
	private float savedMinZoom = 0;
	private float savedMaxZoom = 0;
	private ImageView mLockImage;
	private RelativeLayout mLockImageLayout;

	private SDialog mExitDialog = null;
	private SDialog mProgressDialog;

	private EditViewSaver mEditViewSaver = null;
	private OnImageEditFinishListener mOnFinishListener = null;

	public boolean mOriginalViewPushed = false;

	/**
	 * Static, so each new instance's initialize replaces it; UIHandler holds only a weak reference
	 * to the layout that created it.
	 */
	private static Handler handler;

	private ViewGroup mParent = null;
	private EditViewData mEditViewData = null;
	private Photo mPhoto = null;
	/**
	 * Screen rectangle the editor opens from; when non-null it drives the enter animation, and
	 * startExitAnimation uses it as the target.
	 */
	private RectF mRect = null;

	private Drawable mBrokenImage;

	/**
	 * Unfiltered bitmap that every effect request starts from, so effects never stack; replaced by
	 * the cropped original after a crop.
	 */
	private Bitmap mOriginalBitmap = null;
	/**
	 * Latest full-size effect result, read by UIHandler when SET_EFFECT_IMAGE is handled.
	 */
	private Bitmap mEffectedBitmap = null;
	private EffectType mEffectType = EffectType.NONE;
	/**
	 * Current effect strength, set from the seek bar or from getParameter, and passed to the saver
	 * when saving with a filter.
	 */
	private float mParameter;
	private float mTempScale;
	/**
	 * Set once any filter is picked; after that a late tiled drawable is ignored so it cannot
	 * replace the filtered image.
	 */
	private boolean mIsFiltered = false;
	private boolean isNeedTileBitmap = false;
	private boolean isHiddenActionbar = false;
	private PhotoManager.ChangeListener mPhotoChangeListener;
	/**
	 * Filled with the screen size in initImageView, which initialize runs before initImageSaver
	 * reads it.
	 */
	private Point mRequestSize = new Point();

	/**
	 * With a null photo nothing is built and every field keeps its default.
	 */
	public EditViewLayout(ViewGroup parent, Photo photo, RectF rect, boolean writable) {
		super();

		if (photo != null) {
			mEditViewData = new EditViewData();

			// Clears the global lock flags so a previous editor's locks do not block this one.
			ImageTouchLock.reset();

			mParent = parent;
			mPhoto = photo;
			mRect = rect;
			mEditViewData.isWritable = writable;

			mEditViewData.file_path = mPhoto.getPathName();
			mEditViewData.currentRotation = mPhoto.getOrientation();
			mEditViewData.rotationBeforeModify = mEditViewData.currentRotation;

			// A negative width or height marks the photo broken: it is shown unrotated and onClick
			// answers every button with a toast.
			mEditViewData.isBroken = (photo.getWidth() < 0 || photo.getHeight() < 0) ? true : false;

			mEditViewData.isLocked = photo.isLockedByFingerprint();

			// Created before initialize because the saver callback and the crop resolution text
			// read it.
			mImageInfo = new ImageInformation(SApp.getContext(), mPhoto);

			initialize();
		}
	}

	private View getView() {
		return mParent;
	}

	/**
	 * Results may be delivered off the main thread, so each one is posted to the image view before
	 * touching views or fields.
	 */
	private void initEffector() {
		EditViewUtils.initGlView(mParent);

		EditViewUtils.setListener(new EditViewUtils.ImageEditUtilsListener() {

			@Override
			public void setEffectedBitmap(final int requestId, final EffectType effectType, final Bitmap bitmap) {
				mTouchView.post(new Runnable() {

					@Override
					public void run() {

						if (requestId == REQUEST_THUMB) {
							if (mFilterLayout != null) {
								mFilterLayout.setBitmap(effectType, bitmap);
							}
						} else if (requestId == REQUEST_FULL) {
							mEffectType = effectType;
							mEffectedBitmap = bitmap;
							if (bitmap != null) {
								Logger.debug(CLASS_NAME, "setEffectedBitmap", "bitmap w : "
										+ bitmap.getWidth() + ", h : " + bitmap.getHeight());
							}

							// Removing the pending message first collapses rapid results, such as
							// during a seek bar drag, into one swap; the handler reads
							// mEffectedBitmap when it runs, so the newest bitmap is shown.
							handler.removeMessages(UIHandler.SET_EFFECT_IMAGE);
							handler.sendEmptyMessage(UIHandler.SET_EFFECT_IMAGE);
						}
					}
				});
			}
		});
	}

	public void setOnFinishListener(OnImageEditFinishListener listener) {
		this.mOnFinishListener = listener;
	}

	/**
	 * Order matters: the handler must exist before any callback posts to it, the image view sets
	 * mRequestSize before the saver reads it, and views are stacked in the order they are added,
	 * so the seek bar added last sits on top.
	 */
	private void initialize() {

		handler = new UIHandler(this);

		initActionBar();

		initFilterLayout();

		initImageView();

		initImageSaver();

		initDialogs();

		initEffector();

		initSeekBar();
	}

	/**
	 * Default strength per effect; the seek bar starts at value times 100, for example AUTOFIX 0.5
	 * gives progress 50, and any type not listed gets 0.
	 */
	private float getParameter(EffectType type) {
		switch (type) {
		case NONE:
			return 0;
		case AUTOFIX:
			return 0.5f;
		case PASSIONATE:
			return 0.2f;
		case TEMPERATURE:
			return 0.3f;
		case FILLLIGHT:
			return 0.2f;
		case VIGNETTE_M:
			return 0.65f;
		case LOMOISH:
			return 1.f;
		case SEPIA:
			return 1.f;
		case GRAYSCALE:
			return 1.f;
		}

		return 0;
	}

	/**
	 * NONE, GRAYSCALE, SEPIA and LOMOISH hide the bar; the other effects show it with a 0 to 100
	 * range. INVISIBLE keeps its layout space.
	 */
	private void setSeekBarVisibility() {
		if (mEffectType == EffectType.NONE ||
				mEffectType == EffectType.GRAYSCALE ||
				mEffectType == EffectType.SEPIA ||
				mEffectType == EffectType.LOMOISH) {
			mSeekBar.setVisibility(View.INVISIBLE);
		} else {
			mSeekBar.setVisibility(View.VISIBLE);
			mSeekBar.setMax(100);
		}
	}

	/**
	 * Reaches ProgressBar's private mMaxHeight by reflection to cap the track thickness in dp; any
	 * failure only prints a stack trace and the default height stays.
	 */
	private void setSeekBarMaxHeight(int max) {
		try {
			Field maxHeight = ProgressBar.class.getDeclaredField("mMaxHeight");
			maxHeight.setAccessible(true);
			try {
				maxHeight.setInt(mSeekBar, DpValues.get(max));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called while mEffectType is still NONE, so the bar starts hidden; it sits 30dp from each
	 * side and 60dp above the bottom.
	 */
	private void initSeekBar() {
		mSeekBar =  new SeekBar(mParent.getContext());
		setSeekBarVisibility();

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.setMargins(DpValues.get(30), 0, DpValues.get(30), DpValues.get(60));
		mSeekBar.setLayoutParams(lp);
		mSeekBar.setProgressDrawable(ContextCompat.getDrawable(SApp.getContext(), R.drawable.effect_seek_bar));
		mSeekBar.setThumb(ContextCompat.getDrawable(SApp.getContext(), R.drawable.thumb_seek_bar));
		mSeekBar.setMinimumHeight(2);

		setSeekBarMaxHeight(4);

		mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags apply effects, so the programmatic setProgress in
				// onFilterChanged does not trigger a request.
				if (fromUser){
					switch (mEffectType) {
					case NONE:

						break;

					case AUTOFIX:
					case TEMPERATURE:
					case FILLLIGHT:
					case VIGNETTE_M:
					case PASSIONATE:
						// Maps progress to 0 to 1, for example progress 40 gives 0.4; each request
						// starts again from mOriginalBitmap.
						mParameter = progress / 100.f;

						EditViewUtils.requestApplyEffect(REQUEST_FULL, mEffectType, mOriginalBitmap, mParameter);
						break;

					case LOMOISH:
					case SEPIA:
					case GRAYSCALE:
						// This group uses a 0 to 10 range instead, so progress 40 gives 4.0.
						mParameter = (progress / 100.f) * 10;

						EditViewUtils.requestApplyEffect(REQUEST_FULL, mEffectType, mOriginalBitmap, mParameter);
						break;
					}
				}
			}
		});

		mParent.addView(mSeekBar);
	}

	private void initFilterLayout() {
		mFilterLayout = new EditFilterLayout(mParent.getContext(), mPhoto);

		// Picking a thumbnail locks clicks until UIHandler releases LOCK_ON_LOAD_IMAGE, returns
		// the mode to NONE before the transition, and marks the image filtered unless NONE was
		// chosen.
		mFilterLayout.setListener(new EditFilterLayout.FilterClickListener() {

			@Override
			public void onFilterChanged(EffectType effectType, ViewGroup srcViewGroup, ViewGroup srcViewParent) {
				mIsFiltered = true;

				ImageTouchLock.setLockClick(true, ImageTouchLock.LOCK_ON_LOAD_IMAGE);
				mEditViewData.mFunctionMode = MODE_NONE;
				mEditViewData.isFiltered = (effectType != EffectType.NONE);
				mEffectType = effectType;

				mTouchView.changeToNormalDrawable();

				// Programmatic, so the seek bar listener ignores it; the bar shows the new
				// effect's default strength.
				mSeekBar.setProgress((int) (getParameter(mEffectType) * 100.f));

				startFilterExitAnimation(srcViewGroup, srcViewParent);
			}
		});

		// Starts hidden and fills the parent; it is added before the image view, so the image view
		// is drawn above it.
		mFilterLayout.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mFilterLayout.setLayoutParams(lp);
		mParent.addView(mFilterLayout);
	}

	private void initActionBar() {
		mActionBar = new EditActionBar(this, mPhoto.getIsFavorite());
	}

	private void initImageSaver() {
		// Gets the application context, the file path, the parent, the photo's orientation and its
		// date.
		mEditViewSaver = new EditViewSaver(
								SApp.getContext().getApplicationContext(),
								mEditViewData.file_path,
								mParent,
								mPhoto.getOrientation(),
								mPhoto.getDate());

		mEditViewSaver.setListener(new EditViewSaver.ImageSaverListener() {

			@Override
			public void onSaveFinish(boolean bSave, String modifiedFilePath) {
				// The save result is posted to the handler so dialogs, the action bar and the
				// finish listener run on the main thread.
				handler.post(new Runnable() {

					@Override
					public void run() {
						if( mPhoto != null ){
							float originRatio;
							// Inverts the photo's ratio for a 90 or 270 orientation, then inverts
							// again if the rotation recorded before modification differs in parity
							// from the orientation; for example ratio 0.75 at 90 gives 1.333, and
							// with rotationBeforeModify 180 it returns to 0.75.
							if(mPhoto.getOrientation() % 180 == 0){
								originRatio = mPhoto.getRatio();
							}else{
								originRatio = 1 / mPhoto.getRatio();
							}
							float newRatio = 1;

							Logger.debug(CLASS_NAME, "onSaveFinish", "photo Ratio : " + mPhoto.getRatio());

							if (mEditViewData.rotationBeforeModify % 180 != mPhoto.getOrientation() % 180) {
								originRatio = 1 / originRatio;
							}

							// On success the new file is registered and newRatio becomes drawable
							// height over width (swapped when the current rotation is 90 or 270);
							// for example a 4000x3000 drawable at 0 gives 0.75. Otherwise newRatio
							// stays 1.
							if (bSave) {
								saveData(modifiedFilePath);
								if (mTouchView != null) {
									if (mEditViewData.currentRotation % 180 == 0) {
										newRatio = (float) mTouchView.getDrawableWrapper().getIntrinsicHeight() / mTouchView.getDrawableWrapper().getIntrinsicWidth();
									} else {
										newRatio = (float) mTouchView.getDrawableWrapper().getIntrinsicWidth() / mTouchView.getDrawableWrapper().getIntrinsicHeight();
									}
								}
							}

							// Dismisses the progress dialog that exitWithSave opened.
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}

							mActionBar.close();

							// setOnFinishListener must have been called before a save finishes.
							mOnFinishListener.onFinish(false, bSave, mPhoto, modifiedFilePath, originRatio, newRatio);
						}
					}
				});
			}

			@Override
			public void onBitmapSizeChanged(int width, int height) {
				if (mImageInfo != null) {
					mImageInfo.setResolution(height, width);
				}
			}

			@Override
			public void showToast(int resId) {
				RotatedToast.showToast(resId);
			}

		});

		// Reads the screen size that initImageView stored before this method ran.
		mEditViewSaver.setRequestSize(mRequestSize.x, mRequestSize.y);
	}

	private void initImageView() {

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		mTouchView = new EditImageView(SApp.getContext());
		mTouchView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mTouchView.setLayoutParams(lp);
		mTouchView.setImageViewListener(new EditImageView.OnImageViewListener() {

			// In crop mode, every pan or zoom re-fits the crop overlay to the new image rect and
			// updates the resolution label.
			@Override
			public void onImageMove() {
				if ((mEditViewData != null) && (mEditViewData.mFunctionMode == MODE_CROP)) {
					mCropRect.onImageMove(mTouchView.getImageRect());
					refreshCropResolutionText();
				}
			}
		});
		mTouchView.setData(mEditViewData);
		// Its single-tap-up returns true, so the touch listener below reacts only to taps.
		final GestureDetector tapDetector = new GestureDetector(SApp.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		});
		mTouchView.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a tap shows or hides the bars; every event goes on to the image view's zoom and pan.
				if (!tapDetector.onTouchEvent(event)) {
					return false;
				}

				// Each tap flips the action bar between hidden and shown.
				if( isHiddenActionbar == false ){
					mActionBar.hideActionbar();
					isHiddenActionbar = true;
				}else{
					mActionBar.showActionbar();
					isHiddenActionbar = false;
				}

				Logger.debug(CLASS_NAME, "onTouch", "");
				return false;
			}
		});

		// The fetcher's shared instance; every load result arrives at mOnLoadImageListener.
		mImageFetcher = ImageFetcher.getInstance(null);
		if (EditViewData.DEBUG) Logger.debug(CLASS_NAME, "initImageView", "photo : " + mPhoto.getPathName());

		// Overlay shown while the photo is locked: a full-size colored background with a centred
		// icon sized from the thumbnail dimensions, hidden until needed.
		mLockImageLayout = new RelativeLayout(SApp.getContext());
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mLockImageLayout.setLayoutParams(lp1);

		mLockImageLayout.setBackgroundColor(getView().getResources().getColor(R.color.lock_image_background));
		mLockImage = new ImageView(SApp.getContext());
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				SApp.getContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_cam_width),
				SApp.getContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_cam_height));
		lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
		mLockImage.setLayoutParams(lp2);

		mLockImage.setBackgroundResource(R.drawable.ic_lock_photo_finger_print);

		mLockImageLayout.addView(mLockImage);
		mLockImageLayout.setVisibility(View.INVISIBLE);

		// Added after the image view so the lock overlay covers it.
		mParent.addView(mTouchView);
		mParent.addView(mLockImageLayout);

		int rotation = mPhoto.getOrientation();

		// A broken photo is shown unrotated.
		if (mEditViewData.isBroken) {
			RotatedToast.showToast(R.string.image_broken);
			rotation = 0;
		}

		mTouchView.setImageRotation(rotation);

		mRequestSize.set(Utils.getScreenSize().x, Utils.getScreenSize().y);

		// Both branches test the same thing: either side over MIN_SIZE needs tiles, whatever the
		// orientation.
		if (mPhoto.getOrientation() % 180 == 0) {
			if (MIN_SIZE < mPhoto.getWidth()
					|| MIN_SIZE < mPhoto.getHeight()) {

				isNeedTileBitmap = true;
			}
		} else {
			if (MIN_SIZE < mPhoto.getWidth()
					|| MIN_SIZE < mPhoto.getHeight()) {
				isNeedTileBitmap = true;
			}
		}

		// First load; the result reaches setDrawableWrapper in mOnLoadImageListener, which also
		// builds the filter thumbnails.
		mImageFetcher.loadImage(mPhoto.getID(), mPhoto.getPathName(), mOnLoadImageListener, mPhoto.getRatio(), REQUEST_THUMB, mPhoto.isVideo(), true);

		// For large photos a file stream is handed to TileBitmapDrawable; if the file cannot be
		// opened, only the stack trace is printed and the fetched image remains.
		if (isNeedTileBitmap) {
			try {
				File file = new File(mPhoto.getPathName());

				InputStream is = new FileInputStream(file);

				TileBitmapDrawable.attachTileBitmapDrawable(mTouchView, is, null, new TileBitmapDrawable.OnInitializeListener() {

					@Override
					public void onStartInitialization() {
					}

					@Override
					public void onEndInitialization(TileBitmapDrawable result) {
						// Ignored once a filter has been picked so the tiles do not cover the
						// filtered image; otherwise it replaces the drawable and the original size
						// and maximum zoom follow it.
						if (result != null && !mIsFiltered) {
							mTouchView.setDrawableWrapper(result, false);
							mTouchView.setOriginalSize(result.getIntrinsicWidth(), result.getIntrinsicHeight());
							mTouchView.setMaxScale();

						}
					}

					@Override
					public void onError(Exception ex) {
					}
				});

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (mRect != null) {
			// Runs once after the first layout, when the image rect is known; the listener removes
			// itself first, using the API 16 method where available.
			mTouchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				@SuppressLint("NewApi")
				public void onGlobalLayout() {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						mTouchView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						mTouchView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}

					float scaleX;
					float scaleY;
					RectF imageRect = mTouchView.getImageRect();

					// Fits the image into mRect, swapping image width and height when the activity
					// is turned 90 or 270 degrees, and keeps the smaller scale so the whole image
					// fits; for example mRect 200x150 against 1080x810 gives about 0.185 for both.
					if (ActivityOrientation.getInstance().getOrientation() == 90
							|| ActivityOrientation.getInstance().getOrientation() == 270) {
						scaleX = mRect.width() / imageRect.height();
						scaleY = mRect.height() / imageRect.width();
					} else {
						scaleX = mRect.width() / imageRect.width();
						scaleY = mRect.height() / imageRect.height();
					}

					float scale;

					if (scaleX < scaleY) {
						scale = scaleX;
					} else {
						scale = scaleY;
					}

					mTouchView.setScaleX(scale);
					mTouchView.setScaleY(scale);

					// Maps the image rect through the same scale and rotation about its centre to
					// find where its top-left corner lands, then shifts the view so that corner
					// lies on mRect's top-left.
					Matrix m = new Matrix();
					m.setScale(scale, scale, imageRect.centerX(), imageRect.centerY());
					m.postRotate(ActivityOrientation.getInstance().getOrientation(), imageRect.centerX(), imageRect.centerY());

					RectF scaleRect = new RectF();
					m.mapRect(scaleRect, imageRect);

					mTouchView.setX(mRect.left - scaleRect.left);
					mTouchView.setY(mRect.top - scaleRect.top);

					int rotation = ActivityOrientation.getInstance().getOrientation();

					// Using -90 instead of 270 makes the later animation to 0 turn a quarter turn
					// rather than three.
					if (rotation == 270) {
						rotation = -90;
					}

					mTouchView.setRotation(rotation);


					// Locked photos skip the rotate animation: both views are reset, scaled about
					// their top-left by mRect width over screen width and placed at mRect, then
					// grow to full screen; at the end the mode is pushed, the image reloaded, and
					// the lock icon fades in over 200ms.
					if (mEditViewData.isLocked) {
						ImageTouchLock.setLockClick(true, ImageTouchLock.LOCK_ON_FINGER_PRINT);
						mLockImageLayout.setVisibility(View.VISIBLE);
						mLockImage.setAlpha(0);

						mTouchView.setRotation(0);
						mTouchView.setX(0);
						mTouchView.setY(0);
						mTouchView.setScaleX(1);
						mTouchView.setScaleY(1);
						mTouchView.setAlpha(1);

						mTouchView.setPivotX(0);
						mTouchView.setPivotY(0);
						mTouchView.setScaleX(mRect.width() / Utils.getScreenSize().x);
						mTouchView.setScaleY(mRect.width() / Utils.getScreenSize().x);

						mTouchView.setX(mRect.left);
						mTouchView.setY(mRect.top);

						mLockImageLayout.setPivotX(0);
						mLockImageLayout.setPivotY(0);
						mLockImageLayout.setScaleX(mRect.width() / Utils.getScreenSize().x);
						mLockImageLayout.setScaleY(mRect.width() / Utils.getScreenSize().x);

						mLockImageLayout.setX(mRect.left);
						mLockImageLayout.setY(mRect.top);

						mTouchView.animate().x(0).y(0).scaleX(1).scaleY(1);
						mLockImageLayout.animate().x(0).y(0).scaleX(1).scaleY(1).setListener(new AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								mActionBar.pushMode(mEditViewData.mFunctionMode);
								mImageFetcher.loadImage(mPhoto.getID(), mPhoto.getPathName(), mOnLoadImageListener, mPhoto.getRatio(), REQUEST_THUMB, mPhoto.isVideo(), true);
								mLockImage.animate().alpha(1).setDuration(200);
							}

							@Override
							public void onAnimationCancel(Animator animation) {
								mActionBar.pushMode(mEditViewData.mFunctionMode);
								mImageFetcher.loadImage(mPhoto.getID(), mPhoto.getPathName(), mOnLoadImageListener, mPhoto.getRatio(), REQUEST_THUMB, mPhoto.isVideo(), true);
								mLockImage.animate().alpha(1).setDuration(200);
							}
						});
					} else {
						// Unlocked photos animate rotation, scale and position back to identity in
						// 400ms. At the end the mode is pushed and the image reloaded unless tiles
						// are in use; a cancelled animation reloads in every case.
						mLockImageLayout.setVisibility(View.INVISIBLE);
						mTouchView.setVisibility(View.VISIBLE);
						mTouchView.animate().setListener(new AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// With no edit data only an error line is written to the crash
								// log, when it is initialized.
								if (mEditViewData == null) {
									if (Fabric.isInitialized()) {
										CrashlyticsCore.getInstance().log(Log.ERROR, CLASS_NAME, toString() + " : mEditViewData is null");
									}
								} else {
									mActionBar.pushMode(mEditViewData.mFunctionMode);
									if (!isNeedTileBitmap) {
										mImageFetcher.loadImage(
												mPhoto.getID(),
												mPhoto.getPathName(),
												mOnLoadImageListener,
												mPhoto.getRatio(),
												REQUEST_THUMB,
												mPhoto.isVideo(),
												false);
									}
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {
								if (mEditViewData == null) {
									if (Fabric.isInitialized()) {
										CrashlyticsCore.getInstance().log(Log.ERROR, CLASS_NAME, toString() + " : mEditViewData is null");
									}
								} else {
									mActionBar.pushMode(mEditViewData.mFunctionMode);
									mImageFetcher.loadImage(mPhoto.getID(), mPhoto.getPathName(), mOnLoadImageListener, mPhoto.getRatio(), REQUEST_THUMB, mPhoto.isVideo(), false);
								}
							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						}).setInterpolator(new SineInOut90()).setDuration(400).rotation(0).scaleX(1).scaleY(1).x(0).y(0);
					}
				}
			});
		}

		// Kept in a field so close can deregister it; only the fingerprint lock change is acted
		// on.
		PhotoManager.getInstance().registerChangeListener(mPhotoChangeListener = new PhotoManager.ChangeListener() {

			@Override
			public void onChangeAlbumList(ArrayList<Album> albumList) {
			}

			@Override
			public void onChangeAlbum(Album album, ArrayList<Photo> photoList, int dirtyType) {
			}

			@Override
			public void onChangeCurrentAlbum(Album album) {
			}

			@Override
			public void onChangeShowAll(Album album, boolean isShowAll) {
			}

			@Override
			public void onChangeSelectedPhotoList(ArrayList<Photo> selectedList) {
			}

			@Override
			public void onChangeFileOperation(int currentCount, int totalCount, int operationType) {
			}

			@Override
			public void onChangeMediaStoreDatas(Album album, int dirtyType) {
			}

			@Override
			public void onChangeFileOperationEnd(int operationType, String operationPath) {
			}

			@Override
			public void onChangeLockStateByFingerprint(Photo photo) {
				if (mEditViewData != null) {
					mEditViewData.isLocked = photo.isLockedByFingerprint();
					// Locking fades the overlay in over 400ms and then hides the image; unlocking
					// shows the image and fades the overlay out before hiding it.
					if (mEditViewData.isLocked) {
						ImageTouchLock.setLockClick(true, ImageTouchLock.LOCK_ON_FINGER_PRINT);
						mLockImageLayout.setVisibility(View.VISIBLE);
						mLockImageLayout.setAlpha(0);
						mLockImageLayout.animate().alpha(1).setDuration(400).setListener(new AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								mTouchView.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onAnimationCancel(Animator animation) {
								mTouchView.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						});
					} else {
						ImageTouchLock.setLockClick(false, ImageTouchLock.LOCK_ON_FINGER_PRINT);
						mTouchView.setVisibility(View.VISIBLE);
						mLockImageLayout.animate().alpha(0).setDuration(400).setListener(new AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// close nulls mLockImageLayout, so an animation ending after
								// teardown must check it.
								if (mLockImageLayout != null) {
									mLockImageLayout.setVisibility(View.INVISIBLE);
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {
								if (mLockImageLayout != null) {
									mLockImageLayout.setVisibility(View.INVISIBLE);
								}
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Converts the on-screen crop box to source pixels: ratio is stored image width over displayed
	 * width (match width times zoom). For example 4000 px shown 1000 wide at zoom 2 gives 2, so a
	 * 500x300 box reads 1000 x 600. Needs mCropRect and a numeric "imageWidth".
	 */
	private void refreshCropResolutionText() {
		RectF rect = mCropRect.getCropRect();
		float ratio = Integer.valueOf(mImageInfo.getImageInformations().get("imageWidth")) 
				/ (mTouchView.getMatchViewWidth() * mTouchView.getCurrentZoom());
		int width = (int) (rect.width() * ratio);
		int height = (int) (rect.height() * ratio);

		if (EditViewData.DEBUG) Logger.debug(CLASS_NAME, "refreshCropResolutionText", "cropRect width : " + width + ", height : " + height);
		mActionBar.setCropResolution(String.format("%d x %d", width, height));
	}

	/**
	 * Returns true only when mPhoto is null.
	 */
	private boolean checkValidFile() {
		return (mPhoto == null);
	}

	public void startBigImageLoader() {

		if (EditViewData.DEBUG) Logger.debug(getClass().getSimpleName(), "startBigImageLoader", "start");

		// Broken images are not locked here, so their clicks still reach the broken-image toast in
		// onClick.
		if (!mEditViewData.isBroken) {
			ImageTouchLock.setLockClick(true, ImageTouchLock.LOCK_ON_INITIALIZE);
		}
	}

	private void initDialogs() {
		mExitDialog = new SDialog(0);
	}

	// for Contact photo
	private Uri mContact;

	/**
	 * The contact flag must be set before initCropRect, which reads it to choose the crop mode;
	 * okayProcess later writes the cropped image to this contact.
	 */
	public void contactCropper(Uri contact) {
		mContact = contact;
		isContactCropper = true;
		mEditViewData.mFunctionMode = MODE_CROP;
		initCropRect();
		refreshLayouts(mEditViewData.mFunctionMode);
	}

	// for wallpaper
	public void wallpaperCropper() {
		// Same as contactCropper, with the wallpaper flag that selects crop mode 9 and the
		// wallpaper branch of okayProcess.
		isWallpaperCropper = true;
		mEditViewData.mFunctionMode = MODE_CROP;
		initCropRect();
		refreshLayouts(mEditViewData.mFunctionMode);
	}

	/**
	 * Values of mEditViewData.mFunctionMode; onClick, refreshLayouts, okayProcess and
	 * onBackKeyPress branch on them, and MODE_DELETE is set only by the delete dialog's confirm.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_CROP = 1;
	private static final int MODE_FILTER = 2;
	private static final int MODE_DELETE = 3;

	/**
	 * Both flags are cleared when refreshLayouts runs with MODE_NONE.
	 */
	private boolean isContactCropper = false;
	private boolean isWallpaperCropper = false;
	private ImageFetcher mImageFetcher;
	private ImageInformation mImageInfo;
	/**
	 * Receives drawables from the fetcher; each one becomes the displayed image and, through its
	 * bitmap, the base for effects and thumbnails.
	 */
	private OnLoadImageListener mOnLoadImageListener = new OnLoadImageListener() {

		@Override
		public void setCurrentColumn(int currentColumn) {
			if (mTouchView != null) {
				mTouchView.setCurrentColumn(currentColumn);
			}
		}

		@Override
		public void setDrawableWrapper(Drawable drawableWrapper) {
			if (mTouchView != null) {
				mTouchView.setDrawableWrapper(drawableWrapper);
				// With tiles in use, the fetched drawable is also kept as the normal drawable to
				// switch back to.
				if (isNeedTileBitmap) {
					mTouchView.saveNormalDrawable(drawableWrapper);
				}

				// Compares against the shared broken-image drawable; a match marks the photo
				// broken, shows a toast and removes rotation.
				if (drawableWrapper.equals(BrokenImageDrawable.getInstance().getDrawable(SApp.getContext().getResources()))) {
					if (mEditViewData != null) {
						mEditViewData.isBroken = true;
					}
					RotatedToast.showToast(R.string.image_broken);
					mTouchView.setImageRotation(0);
				}

				// Requires a BitmapDrawable, otherwise the cast throws; every later delivery
				// replaces the effect base again.
				mOriginalBitmap = ((BitmapDrawable)drawableWrapper).getBitmap();
				// Posted so the thumbnails are built after the current frame; the runnable reads
				// the field when it runs.
				mTouchView.post(new Runnable() {

					@Override
					public void run() {
						createEffectedThumb(mOriginalBitmap);
					}
				});
			}
		}

		@Override
		public Drawable getDrawableWrapper() {
			return (mTouchView == null) ? null : mTouchView.getDrawableWrapper();
		}
	};

	@Override
	public void onClick(View v) {
		if (EditViewData.DEBUG) Logger.debug(CLASS_NAME, "onClick", "view id : " + v.getId());

		// Clicks are ignored without data or a photo, answered with a toast for broken images, and
		// dropped while any lock flag is set.
		if ((mEditViewData == null) || (mPhoto == null)) {
			return;
		} else if (mEditViewData.isBroken) {
			RotatedToast.showToast(R.string.image_broken);
			return;
		} else if (ImageTouchLock.getLockClick() == true) {
			return;
		}

		int id = v.getId();
		switch (id) {
		case R.id.image_view_crop_ratio_1:
		case R.id.image_view_crop_ratio_2:
		case R.id.image_view_crop_ratio_3:
		case R.id.image_view_crop_ratio_4:
		case R.id.image_view_crop_ratio_5:
		case R.id.image_view_crop_ratio_6:
		case R.id.image_view_crop_ratio_7:
		case R.id.image_view_crop_ratio_8:
			// Buttons 1 to 8 give index 0 to 7 and crop mode index plus 1; for example ratio_3
			// gives index 2 and mode 3, applied only if the action bar accepts the click.
			int cropId = getIndexFromBtnId(id);
			if (mActionBar.onBottomButtonClick(MODE_CROP, cropId)) {
				mCropRect.setCropMode(cropId + 1);
			}
			return;

		/* Edit NavigationBar Start */
		case R.id.btn_edit_okay:
			Logger.debug(CLASS_NAME, "onClick", "Okay");
			// A true result means a save has started or the crop was rejected, so the layout is
			// left alone; false means the mode is back to NONE and gets refreshed below.
			if (okayProcess()) {
				return;
			}
			break;
		case R.id.edit_crop_button:
			// Crop needs a loaded drawable, no other active mode, and a writable file.
			if ((mTouchView == null) || (mTouchView.getDrawable() == null)) {
				break;
			}
			if (mEditViewData.mFunctionMode != MODE_NONE) {
				return;
			}
			if (mEditViewData.isWritable == false) {
				RotatedToast.showToast(R.string.message_cant_edit_file_read_only);
				return;
			}

			mEditViewData.mFunctionMode = MODE_CROP;
			initCropRect();

			if (EditViewData.DEBUG) Logger.debug(CLASS_NAME, "onClick", "Crop");
			break;
		case R.id.edit_filter_button:
			if (mEditViewData.mFunctionMode != MODE_NONE) {
				return;
			}
			if (mEditViewData.isWritable == false) {
				RotatedToast.showToast(R.string.message_cant_edit_file_read_only);
				return;
			}

			mEditViewData.mFunctionMode = MODE_FILTER;
			startFilterEnterAnimation();

			Logger.debug(CLASS_NAME, "onClick", "Filter");

			break;

		case R.id.rotate_button:
			if (mEditViewData.isWritable == false) {
				RotatedToast.showToast(R.string.message_cant_edit_file_read_only);
				return;
			}
			// Only the exact suffixes ".gif" and ".GIF" are matched.
			if (mEditViewData.file_path.endsWith(".gif") || mEditViewData.file_path.endsWith(".GIF")) {
				RotatedToast.showToast(R.string.message_cant_rotate_gif);
				return;
			}			
			// Rotation works only outside other modes, and the return skips the layout refresh.
			if (mEditViewData.mFunctionMode == MODE_NONE) {
				rotateImage();
				Logger.debug(CLASS_NAME, "onClick", "Rotate");
			}

			return;

		case R.id.delete_button:
			if (mTouchView == null) {
				break;
			}
			if (mEditViewData.mFunctionMode != MODE_NONE) {
				return;
			}
			if (mEditViewData.isWritable == false) {
				RotatedToast.showToast(R.string.message_cant_edit_file_read_only);
				return;
			}

			deleteItem();

			if (EditViewData.DEBUG) Logger.debug(CLASS_NAME, "onClick", "Delete");
			break;
		/* Edit NavigationBar End */

		/* Action Bar Start */
		case R.id.btn_previous:
			// Asks before discarding crop or filter changes; otherwise it leaves at once without
			// saving.
			if (isImageModified()) {
				showExitDialog();
			} else {
				exitWithoutSave();
			}
			return;

		// Toggles the favourite flag and adds the photo to or removes it from the favourite album;
		// the break then refreshes with the current mode.
		case R.id.btn_favour:
			mPhoto.setIsFavorite(!mPhoto.getIsFavorite());
			if (mPhoto.getIsFavorite()) {
				PhotoManager.getInstance().getFavoriteAlbum().addPhotoForceImpl(mPhoto, 1);
			} else {
				PhotoManager.getInstance().getFavoriteAlbum().removePhotoImpl(mPhoto);
			}

			break;

		case R.id.btn_edit_share:
			// Shares the file by a file URI through a chooser titled "Share via".
			Uri uri = Uri.fromFile(new File(mPhoto.getPathName()));
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.setType("image/*");
			SApp.getActivity().startActivity(Intent.createChooser(shareIntent, "Share via"));
			return;

		case R.id.btn_edit_info:
			// Menu items: 0 shows photo info, 1 starts wallpaper cropping, 2 launches the contact
			// picker; the last two need a loaded drawable.
			if (mEditViewData.mFunctionMode != MODE_NONE) {
				return;
			}

			DropdownView.DropdownViewListener dropdownViewListener = new DropdownView.DropdownViewListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					switch (position) {
					case 0:// Info
						EditViewData data = new EditViewData();
						data.file_path = mPhoto.getPathName();
						PhotoInformationDialog photoInformationDialog = new PhotoInformationDialog();
						photoInformationDialog.setInformation(data, new ImageInformation(SApp.getContext(), mPhoto), mPhoto);
						photoInformationDialog.show();
						Logger.debug(CLASS_NAME, "onClick", "Info");
						break;
					case 1:// Set wallpaper 
						if (mTouchView.getDrawable() != null) {
							wallpaperCropper();
						}
						break;
					case 2:// Attach to contact
						if (mTouchView.getDrawable() != null) {
							Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

							// Starts the picker only if some activity can handle it, since
							// startActivityForResult would otherwise throw.
							if (intent.resolveActivity(SApp.getActivity().getPackageManager()) != null) {
								SApp.getActivity().startActivityForResult(intent, PICK_CONTACT);
							}
							Logger.debug(CLASS_NAME, "onClick", "set contact");
						}
					default:
						break;
					}
					
				}
			};
			
			DropdownView editDropdownView = new DropdownView(SApp.getContext(), v, SApp.getContext().getResources().getStringArray(R.array.menu_edit));
			editDropdownView.setDropdownViewListener(dropdownViewListener);

			return;

		default:
			break;
		}
		refreshLayouts(mEditViewData.mFunctionMode);
	}

	/**
	 * Returns -1 for any id other than the eight crop ratio buttons.
	 */
	private int getIndexFromBtnId(int id) {

		int ret = -1;
		switch (id) {
		case R.id.image_view_crop_ratio_1:
			ret = 0;
			break;
		case R.id.image_view_crop_ratio_2:
			ret = 1;
			break;
		case R.id.image_view_crop_ratio_3:
			ret = 2;
			break;
		case R.id.image_view_crop_ratio_4:
			ret = 3;
			break;
		case R.id.image_view_crop_ratio_5:
			ret = 4;
			break;
		case R.id.image_view_crop_ratio_6:
			ret = 5;
			break;
		case R.id.image_view_crop_ratio_7:
			ret = 6;
			break;
		case R.id.image_view_crop_ratio_8:
			ret = 7;
			break;
		}
		return ret;
	}

	private void rotateImage() {
		if (mFilterLayout == null) {
			return;
		}

		// Locks clicks with LOCK_ON_ROTATE_IMAGE for the duration of the rotation.
		ImageTouchLock.setLockClick(true, ImageTouchLock.LOCK_ON_ROTATE_IMAGE);

		// rotateStatus counts quarter turns modulo 4, and a nonzero value on exit sends the rotate
		// analytics event; currentRotation wraps, so 270 plus 90 gives 0.
		mEditViewData.rotateStatus = (mEditViewData.rotateStatus + 1) % 4;
		if (mEditViewData.rotateStatus < 0) {
			mEditViewData.rotateStatus += 4;
		}

		mEditViewData.currentRotation += 90;
		if (mEditViewData.currentRotation >= 360) {
			mEditViewData.currentRotation %= 360;
		}
		if (mEditViewData.currentRotation < 0) {
			mEditViewData.currentRotation += 360;
		}

		// While nothing is cropped or filtered, the pre-modification rotation follows each turn,
		// and onSaveFinish compares its parity with the photo's orientation.
		if (isImageModified() == false) {
			mEditViewData.rotationBeforeModify = mEditViewData.currentRotation;
		}

		// Notifies the action bar, animates the view, turns the filter thumbnails, queues the
		// angle on the saver, and swaps width and height in the image info.
		mActionBar.onRotateButtonClick();
		mTouchView.rotateWithAnimation();
		mFilterLayout.rotate(mEditViewData.currentRotation);
		mEditViewSaver.requestRotate(mEditViewData.currentRotation);

		if (mImageInfo != null) {
			mImageInfo.switchResolution();
		}
	}

	private void deleteItem() {
		final SDialog dialog = new SDialog(0);
		dialog.setTitle(R.string.title_delete);
		// Copies the manager's selected list; more than one selected photo selects the plural
		// message.
		final ArrayList<Photo> selected = new ArrayList<Photo>(PhotoManager.getInstance().getSelectedPhotoList());
		if (selected.size() > 1) {
			dialog.setMessage(R.string.message_delete_alert_plural);
		} else {
			dialog.setMessage(R.string.message_delete_alert);
		}
		dialog.setButtons(R.string.title_cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.cancel();
				}
			}
		}, R.string.title_confirm, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
				// Confirm switches to MODE_DELETE so onBackKeyPress reports a delete to the finish
				// listener.
				mEditViewData.mFunctionMode = MODE_DELETE;
				onBackKeyPress();
			}
		});
		dialog.setRotatable(true);
		dialog.show();
	}

	/**
	 * Only crop and filter count; rotation alone does not trigger the exit dialog.
	 */
	public boolean isImageModified() {
		return mEditViewData.isCropped || mEditViewData.isFiltered;
	}

	private void refreshLayouts(int mode) {

		Logger.debug(CLASS_NAME, "refreshLayouts", "mode : " + mode);
		switch (mode) {
		// Pops the action bar, telling it whether the image changed, and clears the contact and
		// wallpaper flags; MODE_DELETE changes nothing here.
		case MODE_NONE:
			mActionBar.popMode(isImageModified());
			isContactCropper = false;
			isWallpaperCropper = false;
			break;
		case MODE_CROP:
			mSeekBar.setVisibility(View.INVISIBLE);
			// Contact cropping stores crop mode 5, the others 1; the two special croppers use the
			// special action bar mode.
			if (isContactCropper) {
				mEditViewData.mCropmode = 5;
				mActionBar.pushSpecialCropMode(mode);
			} else if (isWallpaperCropper) {
				mEditViewData.mCropmode = 1;
				mActionBar.pushSpecialCropMode(mode);
			} else {
				mEditViewData.mCropmode = 1;
				mActionBar.pushMode(mode);
			}
			break;
		case MODE_FILTER:
			mSeekBar.setVisibility(View.INVISIBLE);
			mActionBar.pushMode(mode);
			break;
		}
	}

	private void initCropRect() {

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		mCropRect = new CropRectLayout(SApp.getContext());
		// Saved before the listener below starts changing them, so exitCropMode can restore them.
		savedMinZoom = mTouchView.getMinZoom();
		savedMaxZoom = mTouchView.getMaxZoom();
		mCropRect.setCropRectListener(new CropRectLayout.OnChangeCropRectListener() {

			@Override
			public void onChangeCropRect(RectF cropRect) {
				// Limits panning to the crop box and raises the minimum zoom so the image always
				// covers it: min = max(crop width / base width, crop height / base height), where
				// base size is image size over current zoom. For example a 800x600 box over
				// 2000x1500 shown at zoom 2 gives 0.8.
				mTouchView.setBoundary((int) cropRect.width(), (int) cropRect.height());
				float minWidth = cropRect.width()
						/ (mTouchView.getImageWidth() / mTouchView.getCurrentZoom());
				float minHeight = cropRect.height()
						/ (mTouchView.getImageHeight() / mTouchView.getCurrentZoom());

				float min = Math.max(minWidth, minHeight);
				mTouchView.setMinZoom(min);

				// Keeps the maximum zoom above the new minimum, for example min 4 becomes max 7.
				if( min >= mTouchView.getMaxZoom() ){
					mTouchView.setMaxZoom( min + 3 );
				}
				mTouchView.moveToValidPosition();

				refreshCropResolutionText();
			}
		});

		Point imageSize = new Point();
		mTouchView.getImageSize(imageSize);

		// Width over height, for example 4000x3000 gives 1.333.
		float srcImgRatio = (float) imageSize.x / imageSize.y;

		RectF imageRect = mTouchView.getImageRect();
		// Sized to the parent and added last, so the overlay sits above the image; the starting
		// crop mode depends on which cropper flag is set.
		mCropRect.init(getView().getWidth(), getView().getHeight(), srcImgRatio, imageRect);
		mCropRect.setLayoutParams(lp);

		mParent.addView(mCropRect);
		if (isContactCropper) {
			mCropRect.setCropMode(5);
		} else if (isWallpaperCropper) {
			mCropRect.setCropMode(9);
		} else {
			mCropRect.setCropMode(1);
		}
		refreshCropResolutionText();
	}

	/**
	 * Must follow initCropRect, whose saved zoom limits it restores before resetting the zoom and
	 * removing the overlay.
	 */
	private void exitCropMode() {
		mTouchView.resetBoundary();
		mTouchView.setMinZoom(savedMinZoom);
		mTouchView.setMaxZoom(savedMaxZoom);
		mTouchView.resetZoom(true);
		mTouchView.moveToValidPosition();
		mParent.removeView(mCropRect);
	}

	/**
	 * Returns true when the caller must not refresh the layout; every other path resets the mode
	 * to NONE and returns false.
	 */
	@SuppressWarnings("deprecation")
	private boolean okayProcess() {

		Logger.debug(getClass().getSimpleName(), "okayProcess", "Okay Btn pressed - function(1-crop, 2-rotate, 3-filter) : "
				+ mEditViewData.mFunctionMode);

		switch (mEditViewData.mFunctionMode) {
		case MODE_NONE:
			exitWithSave();
			return true;
		case MODE_CROP:
			// Uses the same pixel conversion as refreshCropResolutionText; a result under 20 px on
			// either side shows a toast and keeps crop mode open.
			RectF rect = mCropRect.getCropRect();
			float ratio = Integer.valueOf(mImageInfo.getImageInformations().get("imageWidth")) 
					/ (mTouchView.getMatchViewWidth() * mTouchView.getCurrentZoom());
			int width = (int) (rect.width() * ratio);
			int height = (int) (rect.height() * ratio);

			if (width < 20 || height < 20) {
				RotatedToast.showToastWithoutRotate(R.string.message_crop_too_small);
				return true;
			} else {
				int[] cropModeArray = {
						R.string.ga_event_label_crop_original,	// 0, default
						R.string.ga_event_label_crop_original,	// 1, Original
						R.string.ga_event_label_crop_9_16,		// 2, 9 : 16
						R.string.ga_event_label_crop_2_3,		// 3, 2 : 3
						R.string.ga_event_label_crop_3_4,		// 4, 3 : 4
						R.string.ga_event_label_crop_1_1,		// 5, 1 : 1
						R.string.ga_event_label_crop_4_3,		// 6, 4 : 3
						R.string.ga_event_label_crop_3_2,		// 7, 3 : 2
						R.string.ga_event_label_crop_16_9,		// 8, 16 : 9
				};
				int cropMode = mCropRect.getCropMode();

				// Clamps the mode to 1..8 to index the analytics table, so 0 reads as 1 and 9 as
				// 8.
				cropMode = Math.max(1, Math.min(cropMode, 8));

				GCAnalyticsManager.AppTrack.GCAnalyticsTemporaryDatas.addEditViewEffect(
						R.string.ga_event_action_edit_crop,
						cropModeArray[cropMode]);

				Drawable drawable = mTouchView.getDrawableWrapper();

				Point bitmapSize = new Point();
				mTouchView.getImageSize(bitmapSize);
				Logger.debug(CLASS_NAME, "okayProcess", "crop bitmap size : " + bitmapSize.toString());
				RectF copyRect = new RectF(mCropRect.getCropRect());

				float[] matrixValues = mTouchView.getMatrixValues();
				Bitmap currBitmap = ((BitmapDrawable) drawable).getBitmap();

				// Crops the displayed drawable, which must be a BitmapDrawable, using the view
				// matrix, crop rect, rotation and image size; the overlay is removed before the
				// result is applied.
				Bitmap croppedBitmap = EditViewUtils.getCroppedBitmap(currBitmap, matrixValues.clone(), copyRect, mEditViewData.currentRotation, bitmapSize);

				exitCropMode();

				if (isContactCropper) {
					// A null bitmap or contact breaks out of the switch, so the mode still returns
					// to NONE.
					if (croppedBitmap != null && mContact != null) {
						// rotate before set
						Matrix matrix = new Matrix();
						// The cropped bitmap is turned to the current rotation, PNG-encoded, and
						// written to the display photo of the first raw contact behind the picked
						// contact; write failures are ignored and every stream and cursor is
						// closed.
						matrix.postRotate(mEditViewData.currentRotation);
						croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(),
								croppedBitmap.getHeight(), matrix, true);

						ByteArrayOutputStream streamy = new ByteArrayOutputStream();
						croppedBitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, streamy);
						// convert a bitmap to byte array
						byte[] photo = streamy.toByteArray();
						ContentResolver contactResolver = SApp.getContext().getContentResolver();
						Cursor cursor = contactResolver.query(mContact, null, null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
							String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
							String[] projection = {ContactsContract.RawContacts._ID};
							String selection = ContactsContract.RawContacts.CONTACT_ID + "=?";
							String[] selectionArgs = {String.valueOf(contactId)};
							Cursor c = contactResolver.query(ContactsContract.RawContacts.CONTENT_URI, projection,
									selection, selectionArgs, null);
							if (c != null && c.moveToFirst()) {
								String rawContactId = c.getString(c.getColumnIndex(ContactsContract.RawContacts._ID));
								Uri rawContactPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(
										ContactsContract.RawContacts.CONTENT_URI, new Long(rawContactId)),
										ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
								AssetFileDescriptor fd = null;
								OutputStream os = null;
								try {
									fd = contactResolver.openAssetFileDescriptor(rawContactPhotoUri, "rw");
									os = fd.createOutputStream();
									os.write(photo);
								} catch (IOException e) {
									// writing the contact photo failed; ignored
								} finally {
									try {
										if (os != null) {
											os.close();
										}
									} catch (IOException e) {
									}
									try {
										if (fd != null) {
											fd.close();
										}
									} catch (IOException e) {
									}
								}
							}
							if (c != null) {
								c.close();
							}
						}
						if (cursor != null) {
							cursor.close();
						}
					} else {
						break;
					}
				} else if (isWallpaperCropper) {
					if (croppedBitmap != null) {
						// rotate before set
						Matrix matrix = new Matrix();
						// Turns the crop to the current rotation and sets it as the wallpaper; an
						// IOException is only printed.
						matrix.postRotate(mEditViewData.currentRotation);
						croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(),
								croppedBitmap.getHeight(), matrix, true);

						WallpaperManager wallpaperManager = WallpaperManager.getInstance(SApp.getContext());
						try {
							wallpaperManager.setBitmap(croppedBitmap);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						break;
					}
				} else {
					// Change Image
					Bitmap cropOriginalBitmap = EditViewUtils.getCroppedBitmap(mOriginalBitmap, matrixValues.clone(),
							copyRect, mEditViewData.currentRotation, bitmapSize);

					// The unfiltered original is cropped with the same matrix and rect, so later
					// filters apply to the cropped area; the saver records the crop, the view
					// shows it and the thumbnails are rebuilt.
					if (croppedBitmap != null && cropOriginalBitmap != null) {
						mEditViewSaver.requestCrop(matrixValues.clone(), copyRect, mEditViewData.currentRotation, bitmapSize);

						mEditViewData.isCropped = true;

						mTouchView.setImageBitmapWithInit(croppedBitmap);

						mOriginalBitmap = cropOriginalBitmap;
						createEffectedThumb(mOriginalBitmap);

						setSeekBarVisibility();
					} else {
						break;
					}
				}
				Logger.debug(CLASS_NAME, "okayProcess", "Crop 4");
			}
			break;
		case MODE_FILTER:
			break;
		default:
			break;
		}

		mEditViewData.mFunctionMode = MODE_NONE;
		return false;
	}

	/**
	 * Maps effects to 0..6; NONE, LOMOISH and any other type get 0, the same as AUTOFIX.
	 */
	private int getEffectIndex(EffectType type) {
		int ret = 0;
		if (type == EffectType.AUTOFIX) {
			ret = 0;
		} else if (type == EffectType.PASSIONATE) {
			ret = 1;
		} else if (type == EffectType.TEMPERATURE) {
			ret = 2;
		} else if (type == EffectType.FILLLIGHT) {
			ret = 3;
		} else if (type == EffectType.VIGNETTE_M) {
			ret = 4;
		} else if (type == EffectType.SEPIA) {
			ret = 5;
		} else if (type == EffectType.GRAYSCALE) {
			ret = 6;
		}
		return ret;
	}

	private void exitWithSave() {
		if (mEditViewSaver != null) {
			// Locks clicks with LOCK_ON_SAVING and opens one non-cancelable progress dialog, which
			// onSaveFinish dismisses.
			ImageTouchLock.setLockClick(true, ImageTouchLock.LOCK_ON_SAVING);
			if (mProgressDialog == null) {
				mProgressDialog = new SDialog(2);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}

			// Rotate and crop were queued on the saver during editing; the effect is added last,
			// just before destroy(true).
			if (mEditViewData.isFiltered) {
				mEditViewSaver.requestEffect(mEffectType, mParameter);
			}

			if (mEditViewData != null && mEditViewData.rotateStatus % 4 != 0) {
				GCAnalyticsManager.AppTrack.sendEvent(
						R.string.ga_event_category_edit,
						R.string.ga_event_action_edit_rotate,
						null,
						CLASS_NAME,
						"exitWithSave");
			}

			GCAnalyticsManager.AppTrack.sendEvent(
					R.string.ga_event_category_edit,
					R.string.ga_event_action_edit_effect_ok,
					null,
					CLASS_NAME,
					"exitWithSave");

			mEditViewSaver.destroy(true);
		}
	}

	/**
	 * Same lock and analytics as exitWithSave, but destroy(false) and no progress dialog.
	 */
	public void exitWithoutSave() {
		if (mEditViewSaver != null) {
			ImageTouchLock.setLockClick(true, ImageTouchLock.LOCK_ON_SAVING);

			if (mEditViewData != null && mEditViewData.rotateStatus % 4 != 0) {
				GCAnalyticsManager.AppTrack.sendEvent(
						R.string.ga_event_category_edit,
						R.string.ga_event_action_edit_rotate,
						null,
						CLASS_NAME,
						"exitWithoutSave");
			}

			GCAnalyticsManager.AppTrack.sendEvent(
					R.string.ga_event_category_edit,
					R.string.ga_event_action_edit_effect_cancel,
					null,
					CLASS_NAME,
					"exitWithoutSave");

			mEditViewSaver.destroy(false);
		}
	}

	public void startExitAnimation(final AnimatorListener animatorListener) {
		RectF imageRect = mTouchView.getImageRectNoZoom();
		float scaleX, scaleY;

		if (ActivityOrientation.getInstance().getOrientation() == 90
				|| ActivityOrientation.getInstance().getOrientation() == 270) {
			scaleX = mRect.height() / imageRect.width();
			scaleY = mRect.width() / imageRect.height();
		} else {
			scaleX = mRect.width() / imageRect.width();
			scaleY = mRect.height() / imageRect.height();
		}
		Matrix m = new Matrix();
		m.setScale(scaleX, scaleY, imageRect.centerX(), imageRect.centerY());
		m.postRotate(ActivityOrientation.getInstance().getOrientation(), imageRect.centerX(), imageRect.centerY());

		RectF scaleRect = new RectF();

		m.mapRect(scaleRect, imageRect);

		float startX = mRect.left - scaleRect.left;
		float startY = mRect.top - scaleRect.top;

		float endScale;
		int rotation = ActivityOrientation.getInstance().getOrientation();

		if (rotation == 0 || rotation == 180) {
			endScale = mRect.width() / imageRect.width();
		} else {
			endScale = mRect.width() / imageRect.height();
		}

		RectF dest = new RectF(mRect);
		// The target is mRect moved down by the action bar height.
		dest.offset(0, SApp.getContext().getResources().getDimension(R.dimen.actionbar_height));

		FakeAnimationManager.getFakeView(SApp.getActivity()).startAnimation(
				mPhoto.getPathName(), false,
				2,
				imageRect,
				dest,
				mPhoto.getOrientation(),
				400, new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
						if (animatorListener != null) {
							animatorListener.onAnimationStart(animation);	
						}
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						release();
						if (animatorListener != null) {
							animatorListener.onAnimationEnd(animation);
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						if (animatorListener != null) {
							animatorListener.onAnimationCancel(animation);
						}
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
						if (animatorListener != null) {
							animatorListener.onAnimationRepeat(animation);
						}
					}
				});
	}

	/**
	 * Returns false when the editor is closing or deleting, and true when back only leaves a crop
	 * or filter step; only LOCK_ON_FINGER_PRINT is ignored when checking locks in MODE_NONE.
	 */
	public boolean onBackKeyPress() {
		if( mEditViewData.mFunctionMode == MODE_DELETE ){
			mOnFinishListener.onFinish(true, false, mPhoto, "", 0, 0);
			mActionBar.close();
			return false;
		}else if (mEditViewData.mFunctionMode == MODE_NONE) {
			// every lock flag except 64
			if (!ImageTouchLock.getLockClick(~ImageTouchLock.LOCK_ON_FINGER_PRINT)) {
				if (isImageModified()) {
					showExitDialog();
				} else {
					exitWithoutSave();
				}
			}
			return false;
		} else if (mEditViewData.mFunctionMode == MODE_FILTER) {
			// When the filter layout does not accept the back press, it is consumed and nothing is
			// reset.
			if (!mFilterLayout.onBackKeyPress(mEffectType)) {
				return true;
			}
			if (EditViewData.DEBUG) Logger.debug(CLASS_NAME, "onBackKeyPress", "none effect : ");

			resetEffect();

		} else if (mEditViewData.mFunctionMode == MODE_CROP) {
			// Leaving crop goes back to MODE_NONE, restores the zoom limits and shows the seek bar
			// again if the current effect uses it.
			mEditViewData.mFunctionMode = MODE_NONE;
			refreshLayouts(mEditViewData.mFunctionMode);
			
			exitCropMode();
			setSeekBarVisibility();
		}

		handler.removeMessages(UIHandler.BIG_IMAGE_LOAD_DONE);
		Logger.debug(CLASS_NAME, "onBackKeyPress", "cancel Editing Image");

		return true;
	}

	private void resetEffect() {
	}

	public void onResume() {
		// If the file disappeared while paused, the editor shows a toast and exits without saving.
		if( mEditViewData != null && !new File(mEditViewData.file_path).exists() ){
			RotatedToast.showToast(R.string.message_image_not_exists);
			exitWithoutSave();
		}
	}

	public void release() {
		close();
	}

	/**
	 * Deregisters the change listener before touching views, recycles the effector, empties the
	 * parent and drops the saver and view references; later calls that use these fields find null.
	 */
	private void close() {
		PhotoManager.getInstance().deregisterChangeListener(mPhotoChangeListener);
		EditViewUtils.recycleEffector(mParent);
		mEffectedBitmap = null;
		if (mTouchView != null) {
			mTouchView.setImageDrawable(null);
		}

		if (mFilterLayout != null) {
			mFilterLayout.close();
		}
		if (mParent != null) {
			mParent.removeAllViews();
			mParent = null;
		}
		if (mEditViewSaver != null) {
			mEditViewSaver.release();
			mEditViewSaver = null;
		}

		mLockImage = null;
		mLockImageLayout = null;

		mSeekBar = null;
		mFilterLayout = null;
		mCropRect = null;
		mExitDialog = null;

		mProgressDialog = null;
		mOriginalBitmap = null;
		mEffectedBitmap = null;

		mImageFetcher = null;

		if (Fabric.isInitialized()) {
			CrashlyticsCore.getInstance().log(Log.INFO, CLASS_NAME, toString() + " closed!");
		}
	}

	private void saveData(final String filePath) {
		if (!mEditViewData.isBroken) {

			// Inserts the new file just after the original in both its album and the all-photos
			// album; if the original is not found, indexOf gives -1 and the insert goes to the
			// front.
			final int index = PhotoManager.getInstance().getAlbum(mPhoto.getPath()).getPhotoList().indexOf(mPhoto);
			final int allIndex = PhotoManager.getInstance().getAllAlbum().getPhotoList().indexOf(mPhoto);

			PhotoManager.getInstance().addPhoto(index + 1, allIndex + 1, filePath, 0, mPhoto.getIsFavorite());
			if (EditViewData.DEBUG) Logger.debug(CLASS_NAME, "saveData", String.format("index : %d, allIndex : %d, path : %s", index, allIndex, filePath));
		}
	}

	private void showExitDialog() {
		mExitDialog.setTitle(R.string.title_exit_editmode);
		mExitDialog.setMessage(R.string.message_exit_editmode_content);

		// Both buttons close the single reused dialog first: cancel leaves without saving, confirm
		// saves.
		OnClickListener cancelListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				mExitDialog.cancel();
				exitWithoutSave();
			}
		};

		OnClickListener confirmListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				mExitDialog.cancel();
				exitWithSave();
			}
		};

		mExitDialog.setButtons(R.string.message_exit_editmode_cancel, cancelListener,
				R.string.message_exit_editmode_confirm, confirmListener);
		mExitDialog.show();
	}

	private void startFilterEnterAnimation() {
		mFilterLayout.startEnterAnimation(mTouchView, mEffectType);
	}

	/**
	 * Grows the chosen thumbnail into the full image: the strip scales up about a computed pivot
	 * while the main view, starting transparent, shrinks in from the thumbnail's place and the
	 * other thumbnails fade. At the end the full-size effect is requested, and its arrival fades
	 * the image in.
	 */
	private void startFilterExitAnimation(ViewGroup srcViewGroup, ViewGroup srcViewParent) {
		AnimatorSet mAni = new AnimatorSet();

		EditImageView dstView = mTouchView;

		// The main view starts at identity with alpha 0; UIHandler fades it in once the effect
		// result arrives.
		dstView.setVisibility(View.VISIBLE);

		dstView.setScaleX(1);
		dstView.setScaleY(1);
		dstView.setX(0);
		dstView.setY(0);
		dstView.setAlpha(0);

		// The thumbnail's image rect in screen coordinates, from its container's visible rect plus
		// the image's offset inside it.
		RectF srcImageRect = ((SImageView) srcViewGroup.findViewById(R.id.edit_filter_image_view)).getImageRect();
		Rect srcGlobalRect = new Rect();
		srcViewGroup.getGlobalVisibleRect(srcGlobalRect);

		RectF srcRect = new RectF(srcGlobalRect);

		srcRect.left += srcImageRect.left;
		srcRect.top += srcImageRect.top;
		srcRect.right = srcRect.left + srcImageRect.width();
		srcRect.bottom = srcRect.top + srcImageRect.height();

		// The main image's rect in screen coordinates, built the same way.
		RectF dstImageRect = dstView.getImageRectNoZoom();

		Rect dstGlobalRect = new Rect();
		dstView.getGlobalVisibleRect(dstGlobalRect);
		RectF dstRect = new RectF(dstGlobalRect);

		dstRect.left += dstImageRect.left;
		dstRect.top += dstImageRect.top;
		dstRect.right = dstRect.left + dstImageRect.width();
		dstRect.bottom = dstRect.top + dstImageRect.height();

		// Strip scale that makes the thumbnail match the full image, for example 200x150 to
		// 1000x750 gives 5.
		float scaleX = dstRect.width() / srcRect.width();
		float scaleY = dstRect.height() / srcRect.height();

		PropertyValuesHolder h1 = PropertyValuesHolder.ofFloat("scaleX", 1, scaleX);
		PropertyValuesHolder h2 = PropertyValuesHolder.ofFloat("scaleY", 1, scaleY);
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(srcViewParent, h1, h2);

		Rect containerRect = new Rect();
		srcViewParent.getGlobalVisibleRect(containerRect);

		// Uses as pivot the point where the lines through matching top corners meet, so scaling
		// about it lays the thumbnail's top edge on the image's; for example src top-left
		// (100,800) and top-right (300,800) with dst (0,300) and (1000,300) meet at (125,925), and
		// scale 5 takes (100,800) to (0,300).
		PointF pivot = getIntersectPoint(
				new PointF(srcRect.left, srcRect.top),
				new PointF(dstRect.left, dstRect.top),
				new PointF(srcRect.right, srcRect.top),
				new PointF(dstRect.right, dstRect.top));

		float px = 0, py = 0;

		// Parallel lines leave the pivot at 0,0; otherwise it is converted to the strip's local
		// coordinates.
		if (pivot != null) {
			pivot.x -= containerRect.left;
			pivot.y -= containerRect.top;

			px = pivot.x;
			py = pivot.y;
		}

		srcViewParent.setPivotX(px);
		srcViewParent.setPivotY(py);

		AnimatorSet.Builder builder = mAni.play(animator);

		// The main image rect in parent coordinates, shrunk by the reverse scale about its centre
		// to find where the scaled-down view would sit, which gives the starting x and y offsets.
		RectF matrixRect = new RectF();
		matrixRect.set(dstView.getX(), dstView.getY(), dstView.getX() + dstView.getWidth(), dstView.getY() + dstView.getHeight());

		matrixRect.left += dstImageRect.left;
		matrixRect.top += dstImageRect.top;
		matrixRect.right = matrixRect.left + dstImageRect.width();
		matrixRect.bottom = matrixRect.top + dstImageRect.height();

		scaleX = srcRect.width() / dstRect.width();
		scaleY = srcRect.height() / dstRect.height();

		Matrix m = new Matrix();
		m.setScale(scaleX, scaleY, matrixRect.centerX(), matrixRect.centerY());

		m.mapRect(matrixRect);

		h1 = PropertyValuesHolder.ofFloat("scaleX", scaleX, 1);
		h2 = PropertyValuesHolder.ofFloat("scaleY", scaleY, 1);
		animator = ObjectAnimator.ofPropertyValuesHolder(dstView, h1, h2);
		builder.with(animator);
		h1 = PropertyValuesHolder.ofFloat("x", srcRect.left - matrixRect.left, 0);
		h2 = PropertyValuesHolder.ofFloat("y", srcRect.top - containerRect.top - matrixRect.top, 0);
		animator = ObjectAnimator.ofPropertyValuesHolder(dstView, h1, h2);
		builder.with(animator);

		AnimatorSet alphaAniSet = new AnimatorSet();
		PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha", 1, 0);
		// Assumes every child of the strip is a ViewGroup; the chosen one only hides its label,
		// the others fade out.
		int size = srcViewParent.getChildCount();
		for (int i = 0; i < size; i++) {
			ViewGroup child = (ViewGroup) srcViewParent.getChildAt(i);
			if (child.equals(srcViewGroup)) {
				child.findViewById(R.id.edit_filter_text_view).setAlpha(0);
			} else {
				animator = ObjectAnimator.ofPropertyValuesHolder(child, alphaHolder);
				alphaAniSet.play(animator);
			}
		}
		builder.with(alphaAniSet);

		mAni.setDuration(ANIMATION_DURATION);
		mAni.setInterpolator(new SineInOut90());
		mAni.start();
		mAni.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Resets the strength to the new effect's default and requests the full-size
				// result from the unfiltered original.
				mParameter = getParameter(mEffectType);
				EditViewUtils.filterChange(REQUEST_FULL, mEffectType, mOriginalBitmap, mParameter);
				setSeekBarVisibility();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	/**
	 * Line-line intersection by determinants of two lines through p1-p2 and p3-p4; a zero
	 * denominator means parallel lines and returns null.
	 */
	private PointF getIntersectPoint(PointF p1, PointF p2, PointF p3, PointF p4) {

		float d = (p1.x - p2.x) * (p3.y - p4.y) - (p1.y - p2.y) * (p3.x - p4.x);
		if (d == 0) {
			return null;
		}
		float xi = ((p3.x - p4.x) * (p1.x * p2.y - p1.y * p2.x) - (p1.x - p2.x) * (p3.x * p4.y - p3.y * p4.x)) / d;
		float yi = ((p3.y - p4.y) * (p1.x * p2.y - p1.y * p2.x) - (p1.y - p2.y) * (p3.x * p4.y - p3.y * p4.x)) / d;

		return new PointF(xi, yi);
	}

	/**
	 * Fits the bitmap inside one filter cell keeping its aspect, for example 4000x3000 into
	 * 200x200 gives 200x150, and returns if the cell size is still zero.
	 */
	private void createEffectedThumb(Bitmap bitmap) {
		if( bitmap == null || mFilterLayout == null ){
			return ;
		}
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		float childW = mFilterLayout.getChildWidth();
		float childH = mFilterLayout.getChildHeight();

		if (childW * h / w < childH) {
			h = childW * h / w;
			w = childW;
		} else {
			w = childH * w / h;
			h = childH;
		}

		if (w <= 0 || h <= 0) {
			return;
		}

		bitmap = Bitmap.createScaledBitmap(bitmap, (int) w, (int) h, false);

		// Pending effect requests are dropped, each slot shows the plain thumbnail as a
		// placeholder, and then every effect is requested at its default strength; each
		// REQUEST_THUMB result replaces its placeholder.
		EditViewUtils.clearApplyEffect();

		mFilterLayout.fitFilterThumb(bitmap);

		mFilterLayout.setBitmap(EffectType.NONE, bitmap);
		mFilterLayout.setBitmap(EffectType.PASSIONATE, bitmap);
		mFilterLayout.setBitmap(EffectType.TEMPERATURE, bitmap);
		mFilterLayout.setBitmap(EffectType.FILLLIGHT, bitmap);
		mFilterLayout.setBitmap(EffectType.VIGNETTE_M, bitmap);
		mFilterLayout.setBitmap(EffectType.LOMOISH, bitmap);
		mFilterLayout.setBitmap(EffectType.SEPIA, bitmap);
		mFilterLayout.setBitmap(EffectType.GRAYSCALE, bitmap);
		mFilterLayout.setBitmap(EffectType.AUTOFIX, bitmap);

		EditViewUtils.requestApplyEffect(REQUEST_THUMB, EffectType.AUTOFIX, bitmap, getParameter(EffectType.AUTOFIX));
		EditViewUtils.requestApplyEffect(REQUEST_THUMB, EffectType.PASSIONATE, bitmap, getParameter(EffectType.PASSIONATE));
		EditViewUtils.requestApplyEffect(REQUEST_THUMB, EffectType.TEMPERATURE, bitmap, getParameter(EffectType.TEMPERATURE));
		EditViewUtils.requestApplyEffect(REQUEST_THUMB, EffectType.FILLLIGHT, bitmap, getParameter(EffectType.FILLLIGHT));
		EditViewUtils.requestApplyEffect(REQUEST_THUMB, EffectType.VIGNETTE_M, bitmap, getParameter(EffectType.VIGNETTE_M));
		EditViewUtils.requestApplyEffect(REQUEST_THUMB, EffectType.LOMOISH, bitmap, getParameter(EffectType.LOMOISH));
		EditViewUtils.requestApplyEffect(REQUEST_THUMB, EffectType.SEPIA, bitmap, getParameter(EffectType.SEPIA));
		EditViewUtils.requestApplyEffect(REQUEST_THUMB, EffectType.GRAYSCALE, bitmap, getParameter(EffectType.GRAYSCALE));
		EditViewUtils.requestApplyEffect(REQUEST_THUMB, EffectType.NONE, bitmap, mParameter);
	}

	/**
	 * Holds its layout weakly so queued messages do not keep a closed editor alive;
	 * BIG_IMAGE_LOAD_DONE does nothing when handled.
	 */
	private static class UIHandler extends Handler {
		public static final int BIG_IMAGE_LOAD_DONE = 16;
		public static final int SET_EFFECT_IMAGE = 17;
		private WeakReference<EditViewLayout> mImageEditLayout = null;

		public UIHandler(EditViewLayout editViewLayout) {
			mImageEditLayout = new WeakReference<EditViewLayout>(editViewLayout);
		}

		@Override
		public void handleMessage(Message msg) {
			Logger.debug(CLASS_NAME, "handleMessage", "what : " + msg.what);

			if (mImageEditLayout == null) {
				return;
			}

			final EditViewLayout editViewLayout = mImageEditLayout.get();
			if (editViewLayout == null) {
				return;
			}

			switch (msg.what) {
			case BIG_IMAGE_LOAD_DONE:	
				break;

			case SET_EFFECT_IMAGE:
				if (editViewLayout.mTouchView != null) {
					// Releases the load lock set by onFilterChanged, shows the effect result and
					// fades the image in over 100ms.
					ImageTouchLock.setLockClick(false, ImageTouchLock.LOCK_ON_LOAD_IMAGE);

					editViewLayout.mTouchView.cancelAlphaAnimation();
					editViewLayout.mTouchView.setImageBitmap(editViewLayout.mEffectedBitmap);

					editViewLayout.mTouchView.animate().alpha(1).setDuration(100).setListener(new AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							EditViewLayout editViewLayout = mImageEditLayout.get();
							// The filter strip is hidden only after the fade, and the refresh with
							// the current mode, normally NONE after a filter pick, pops the action
							// bar.
							editViewLayout.mFilterLayout.setVisibility(View.INVISIBLE);

							if (editViewLayout.mEditViewData != null) {
								editViewLayout.refreshLayouts(editViewLayout.mEditViewData.mFunctionMode);
							}
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});
				}
				break;
			}
		}
	}
}
