/*
 * Shows the photos of the current album as a vertical list of full-width cards, opening with a
 * zoom from a thumbnail and closing with a zoom back to one. The constructor builds the shared
 * CardViewData and CardViewAdapter and registers for album changes. onCreateView wires the
 * CardListView, whose initialize callback stores the measured size and posts startView for the
 * entry animation. The host forwards back and volume keys to onKeyUp, onKeyDown and
 * onKeyLongPress, which scroll the list, change media volume while a video plays, or start the
 * exit through dismissSelf, endView and dismiss. Cards deleted by swipe are only marked in the
 * data's removed list; checkDeletePhoto later passes them to PhotoManager for deletion.
 */
package com.samsung.sphoto.module.card;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.decoder.ImageFetcher;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.actionbar.ActionBar;
import com.samsung.sphoto.module.animator.FakeAnimationManager;
import com.samsung.sphoto.module.animator.ViewHelper;
import com.samsung.sphoto.module.editor.model.EditViewData;
import com.samsung.sphoto.module.editor.model.ImageInformation;
import com.samsung.sphoto.module.guide.GuideController;
import com.samsung.sphoto.module.sdcard.SDCardActivateDialog;
import com.samsung.sphoto.photo.OnPhotoEventListener;
import com.samsung.sphoto.sensor.ActivityOrientation;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.Utils;
import com.samsung.sphoto.util.dialog.PhotoInformationDialog;
import com.samsung.sphoto.util.dialog.SDialog;
import com.samsung.sphoto.util.icon.IconFactory;
import com.samsung.sphoto.util.interpolater.SineInOut90;
import com.samsung.sphoto.util.widget.SImageView;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Each instance is meant to be shown once at a time: startFragment hands it out only while unused,
 * and onDestroyView frees it again. The album listener registered in the constructor stays
 * registered until the host calls destroy(), whatever the fragment lifecycle does.
 */
public class CardViewFragment extends Fragment {

    /**
     * A full-screen overlay added beside the list in initListView. Its onDraw paints the AlphaRect
     * pool that focusingAlphaEffect fills for cards too tall to be dimmed through their own cover
     * view.
     */
    private View mAlphaCover;
    private CardViewAdapter mAdapter;
	/**
	 * Shared with the list view and the adapter. It holds the album, its photo list, the removed
	 * (pending delete) list, the paused GIF list, the selected index and the image scale factor.
	 */
	private CardViewData mData = null;
	private CardListView mList;
	private static final String CLASS_NAME = "CardViewFragment";
	/**
	 * Length in milliseconds of the entry and exit animations. The exit fade of the cards that are
	 * not selected uses a third of it, 333 / 3 = 111 ms.
	 */
	private static final int Duration = 333;
	/**
	 * Static, so every instance shares the last size passed to initialize. All card-height,
	 * centering and edge-effect calculations read these two values.
	 */
	private static int mViewWidth;
	private static int mViewHeight;
	private OnPhotoEventListener mOnPhotoEventListener;
	private OnPhotoAnimationHandler mOnPhotoAnimationHandler;
    private EdgeEffect mEdgeGlowTop;
    private EdgeEffect mEdgeGlowBottom;
    private View mEdgeEffectView;
    /**
     * Cards whose laid-out height reaches 4096 px have their dimming painted on mAlphaCover
     * instead of through their cover view's alpha.
     */
    private static final int IMAGE_MAX_SIZE = 4096;
    /**
     * Set by a volume-key long press. It makes dismissSelf skip the animated endView and makes
     * dismiss report EXIT_LONG_KEY, both there and in onDestroyView.
     */
    private boolean mIsLongPressed = false;
    /**
     * Back-stack entry id used by dismiss. While it is negative, dismiss pops by the CLASS_NAME
     * name instead.
     */
    private int mFragmentId = -1;
    /**
     * List position of the card handed to the editor by startEditView. onEditViewFinish uses it to
     * remove that card when the editor deleted the file, then resets it to -1.
     */
    private int mEditViewIndex = -1;
    /**
     * Sentinel that getToY and getExpectedY return when a view they need is not laid out. The
     * orientation listener then abandons its scroll correction.
     */
    private static final int INVALID_Y = -99999999;
    /**
     * Keeps the exit from running twice. dismissSelf sets it once the exit has started; only
     * onCreate without saved state clears it.
     */
    private boolean isDismissed = false;

    public static String getClassName() { return CLASS_NAME; }

    /**
     * Implemented by the host to give the on-screen rectangle of a photo's thumbnail. A null
     * return means there is no target: the entry animation then falls back to a small centered
     * rectangle, and endView dismisses without animating.
     */
    public interface OnPhotoAnimationHandler {
        public RectF prepareThumbAnimation(String pathName, boolean isExit);
    }

    /**
     * Called by the host, not by the framework. Returning false for a fragment that is not added
     * or not visible lets the host handle the key. Back pauses any visible playing video before
     * leaving. Volume keys scroll the list one step, but only when no video plays, because
     * onKeyDown has already used them for volume in that case.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(!isAdded() || !isVisible()) break;
                Logger.debug(getClassName(), "onKeyUp", "KEYCODE_BACK");
                if(isPlayingVideo()){
                    pausePlayingVideo();
                }
                dismissSelf();
                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:
                if(!isAdded() || !isVisible()) break;
                Logger.debug(getClassName(), "onKeyUp", "Cardfragment on Vol up ");
                if(!isPlayingVideo()){
                    mList.onKeyScroll(false);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(!isAdded() || !isVisible()) break;
                Logger.debug(getClassName(), "onKeyUp", "Cardfragment on Vol down ");
                if(!isPlayingVideo()){
                    mList.onKeyScroll(true);
                }
                return true;
        }
        return false;
    }

    /**
     * Created when the class loads, so it is bound to the looper of the thread that loaded it.
     * initialize uses it to run startView 10 ms after the list size is known.
     */
    private static Handler handler = new Handler();

    /**
     * Entry point for every exit path: the back key, a long press, an empty album, a missing start
     * photo and the delete dialog. Each guard returns silently. Pending deletions take priority
     * and open the confirmation dialog without setting isDismissed, so the dialog's buttons can
     * call this method again.
     */
    private void dismissSelf() {
        if(!mActivityCreated || isDismissed){
            return;
        }
        // Looks the fragment up by its CLASS_NAME tag. If it was added under another tag, or has
        // already been removed, nothing happens.
        final Fragment fragment = getFragmentManager().findFragmentByTag(CLASS_NAME);
        if(fragment == null){
            return;
        }

        if(!fragment.isAdded()){
            return;
        }

        if(mPause){
            return;
        }

        // Cards marked for deletion are confirmed or dropped in the dialog, which then closes.
        if(hasPendingDeletePhoto()){
            showAskDeleteDialog();
            return;
        }

        Logger.debug(getClassName(), "dismissSelf", "");

        // Stops any fling so the list is still while endView reads child positions and animates
        // them.
        if(mList != null){
            mList.stopFling();
        }

        // A long press closes at once without the zoom back to a thumbnail; otherwise endView runs
        // the exit animation and calls dismiss when it finishes.
        if(mIsLongPressed) {
            dismiss(OnPhotoEventListener.CardViewAction.EXIT_LONG_KEY);
        } else {
            endView();
        }
        // Leaves card-view mode on the action bar's mode stack before the fragment goes away.
        ActionBar.getActionBar().popMode(ActionBar.Mode.CARD_VIEW);
        isDismissed = true;
  }

    /**
     * While a visible card's video plays, volume keys are consumed on key down and change the
     * music stream volume. Otherwise false is returned so the matching onKeyUp can scroll instead.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if(!isAdded() || !isVisible()) break;
                Logger.debug(getClassName(), "onKeyDown", "Cardfragment on Vol up ");
                if(isPlayingVideo()) {
                    onVolumeAdjust(true);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(!isAdded() || !isVisible()) break;
                Logger.debug(getClassName(), "onKeyDown", "Cardfragment on Vol down ");
                if(isPlayingVideo()){
                    onVolumeAdjust(false);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Checks only positions between the first and last visible ones against the shared
	 * CardVideoPlayer. A video playing at a position that is not visible does not count.
	 */
	public boolean isPlayingVideo() {
		if (mList != null) {
			for (int i = mList.getFirstVisiblePosition(); i <= mList
					.getLastVisiblePosition(); i++) {
				if (CardVideoPlayer.getInstance().isPlaying(i)) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Pauses the video of each visible card that is laid out. The player is given the texture
     * view, the photo and the list position.
     */
    private void pausePlayingVideo() {
        if (mList != null) {
            for (int i = mList.getFirstVisiblePosition(); i <= mList
                    .getLastVisiblePosition(); i++) {
                CardViewElementLayout view = (CardViewElementLayout) mList.findViewByPosition(i);
                if(view != null) {
                    CardVideoPlayer.getInstance().pauseVideo(view.getBundle().textureView, (Photo)mList.getItemAtPosition(i), i);
                }
            }
        }
    }

	public void setFragmentId(int fragmentId) {
		mFragmentId = fragmentId;
	}

    /**
     * A long press on either volume key closes the card view without the exit animation. While a
     * video plays the press is consumed and nothing else happens. For other keys, and after
     * starting the close, false is returned.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if(!isAdded()) return false;
            if (isPlayingVideo()) {
                return true;
            }
            mIsLongPressed = true;
            dismissSelf();
        }
        return false;
    }

    private boolean hasRemoveItem() {
        return mData != null && mData.getRemovedList() != null
                && mData.getRemovedList().size() > 0;
    }

    /**
     * Opens the editor for the card the user pressed down on. It gives up for -1, for a card
     * pending deletion, for a video, and while a list animation runs. When the listener accepts
     * the event, the list is locked in animation state until onEditViewFinish clears it.
     */
    private void startEditView(int touchIndex) {
        int currentIndex = touchIndex;
        if (currentIndex == -1) {
            return;
        }

        // touchIndex must be a valid adapter position; getItem is called without a range check.
        final Photo currentPhoto = mAdapter.getItem(currentIndex);

        if (mData.getRemovedList().contains(currentPhoto)) {
            return;
        }

        if (currentPhoto.isVideo()) {
            return;
        }

        if (mList.isDoingAnimation()) {
            return;
        }
        // Recorded even if the listener below declines, so onEditViewFinish may still refer to
        // this position.
        mEditViewIndex = currentIndex;

        final CardViewElementLayout viewGroup = (CardViewElementLayout) mList
                .findViewByPosition(currentIndex);
        final SImageView imageView = (SImageView) viewGroup.getBundle().imageView;


        // Combines the image's x and size with the card's y. For example, image x 0, width 1080,
        // height 810 in a card at y 300 gives the rectangle (0, 300, 1080, 1110).
        RectF fromRect = new RectF(imageView.getX(), viewGroup.getY(),
                imageView.getX() + imageView.getWidth(), viewGroup.getY() + imageView.getHeight());
        boolean ret = mOnPhotoEventListener.onPhotoEvent(OnPhotoEventListener.PhotoAction.ACTION_EDITOR,
                currentPhoto.getPathName(), fromRect);
        if (ret) {
            mList.setDoingAnimation(true);
        }
    }

    /**
     * Returns the same card rectangle that startEditView sends to the editor. It returns null when
     * the photo's card or its image view is not currently laid out.
     */
    public RectF getPhotoInfomation(Photo photo) {
        RectF fromRect = null;
        int index = mData.getPhotoList().indexOf(photo);
        final CardViewElementLayout viewGroup = (CardViewElementLayout) mList
                .findViewByPosition(index);
        if(viewGroup == null) return fromRect;
        final SImageView imageView = (SImageView) viewGroup.getBundle().imageView;
        if(imageView == null) return fromRect;

        fromRect = new RectF(imageView.getX(), viewGroup.getY(),
                imageView.getX() + imageView.getWidth(), viewGroup.getY() + imageView.getHeight());
        return fromRect;
    }

    /**
     * Shows or hides the card of the given photo. It does nothing when that card is not laid out.
     */
    public void setPhotoVisibility(Photo photo, boolean flag){
        int index = mData.getPhotoList().indexOf(photo);
        final CardViewElementLayout viewGroup = (CardViewElementLayout) mList
                .findViewByPosition(index);
        if (viewGroup != null) {
            viewGroup.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Called when the editor returns. Every early exit still clears the animation lock that
     * startEditView set, so the list accepts gestures again. If the editor deleted the file, the
     * card is marked removed and checkDeletePhoto(count, -1) commits every pending removal at
     * once, because every index, including -1 for a photo no longer listed, is below count.
     */
    public void onEditViewFinish(final boolean deleteFile, boolean isChanged, Photo photo, String path, float originRatio, float newRatio) {
        if(!isAdded()){
            if(mList != null) {
                mList.setDoingAnimation(false);
            }
            return;
        }

        if(mList == null || mAdapter == null || mData == null){
            if(mList != null) {
                mList.setDoingAnimation(false);
            }
            return;
        }

        if(photo == null){
            mList.setDoingAnimation(false);
            return;
        }

        if (deleteFile) {
            deletePhoto(photo, mEditViewIndex, true);
            checkDeletePhoto(mAdapter.getCount(), -1);
            mEditViewIndex = -1;
            mAdapter.notifyDataSetChanged();
            mList.requestLayout();
        }

        final int index = mData.getPhotoList().indexOf(photo);
        // Sums the photo's rotation and the device orientation. A multiple of 180 means the image
        // lies along the screen, so height = width × ratio; otherwise height = width / ratio. With
        // width 1080 and ratio 0.75, that is 810 px, or 1440 px when rotated by 90.
        int orientation = photo.getOrientation() + CardViewUtils.getOrientation();
        float scale = 0;
        float from_height = 0;
        if(photo.isVideo()) {
            // Videos are always laid out at scale 1; photos use the shared data scale.
            scale = 1;
        } else {
            scale = mData.scale;
        }

        if (orientation % 180 == 0) {
            from_height = mViewWidth * photo.getRatio() * scale;
        } else {
            from_height = mViewWidth * (1 / photo.getRatio()) * scale;
        }
        float from_delta = from_height > mViewHeight ? -mData.getTopLayoutHeight() : (mViewHeight - from_height) / 2 - mData.getTopLayoutHeight();

        mList.setDoingAnimation(false);
        View view = mList.findViewByPosition(index);
        if (view != null) {
            SImageView imageView = (SImageView) view
                    .findViewById(R.id.iv_card_view_image);
            mAdapter.refreshImageView(photo, imageView);
        }
        // An unchanged edit keeps this card as the selected index, so a later endView zooms back
        // to it. A changed image clears the selection, so endView falls back to the focused card.
        if (!deleteFile && !isChanged) {
            mData.setSelectedIndex(index);
        } else if (isChanged) {
            mData.setSelectedIndex(-1);
        }

        // The editor saved a new file at path. The scroll to it is deferred through
        // setShouldScrollOnChangeAlbum and done in onChangeAlbum once the album reports that path.
        // For example, new ratio 1.0 with width 1080 gives height 1080; with view height 1920 and
        // top layout 100, the card's top goes to (1920 - 1080) / 2 - 100 = 320.
        if(isChanged) {
            float to_height = 0;
            if (CardViewUtils.getOrientation() % 180 == 0) {
                to_height = mViewWidth * newRatio * scale;
            } else {
                to_height = mViewWidth * (1 / newRatio) * scale;
            }
            float to_delta = -mData.getTopLayoutHeight();
            if (to_height <= mViewHeight) {
                to_delta = (int)((mViewHeight - to_height) / 2) - mData.getTopLayoutHeight();
            }
            setShouldScrollOnChangeAlbum(path, (int) to_delta, IconFactory.getAnimShortDuration());
        } else {
            float to_height = 0;
            if (CardViewUtils.getOrientation() % 180 == 0) {
                to_height = mViewWidth * originRatio * scale;
            } else {
                to_height = mViewWidth * (1 / originRatio) * scale;
            }
            if (from_height != to_height) {
                int start_delta = -mData.getTopLayoutHeight();
                if (to_height <= mViewHeight) {
                    int end_delta = (int)((mViewHeight - to_height) / 2) - mData.getTopLayoutHeight();
                }
            }
        }
    }

    /**
     * With isNeedAnimated true, the card is marked for deletion: its video stops, the photo joins
     * the removed list, and the card is flagged. With false, the mark is undone. No file is
     * touched here. A photo already pending returns early, so onRemovePhoto does not run a second
     * time.
     */
    private void deletePhoto(Photo deletePhoto, int index, boolean isNeedAnimated) {
        CardViewElementLayout viewGroup = (CardViewElementLayout) mList
                .findViewByPosition(index);
        Logger.debug(getClassName(), "deletePhoto", "removing : " + isNeedAnimated);
        if (isNeedAnimated) {
            if(viewGroup == null) return;
            CardVideoPlayer.getInstance().stopVideo(viewGroup.getBundle().textureView, deletePhoto, index);
            ArrayList<Photo> removedList = mData.getRemovedList();
            if (!removedList.contains(deletePhoto)) {
                removedList.add(deletePhoto);
                viewGroup.setRemoved(true);
            } else {
                return;
            }
        } else {
            viewGroup.setRemoved(false);
            ArrayList<Photo> removedList = mData.getRemovedList();
            removedList.remove(deletePhoto);
        }

        viewGroup.onRemovePhoto(isNeedAnimated);
    }


	/**
	 * Makes startFragment a one-shot: the second call returns null until onDestroyView resets the
	 * flag.
	 */
	private boolean mUsed = false;
    /**
     * True between onActivityCreated and onDestroyView; dismissSelf does nothing outside that
     * window.
     */
    private boolean mActivityCreated = false;
    public CardViewFragment startFragment(){
        if(mUsed)
            return null;
        else
            mUsed = true;
        return this;
    }

	/**
	 * Does all setup that needs no view. It builds the data from dimension resources and the
	 * adapter with its card callbacks, installs the shared image fetcher, creates the alpha
	 * overlay, registers the album listener and loads the current album.
	 */
	public CardViewFragment() {
		super();
		Context context = SApp.getContext();
		mData = new CardViewData(context.getResources().getDimensionPixelSize(R.dimen.cardview_top_layout_height),
				context.getResources().getDimensionPixelSize(R.dimen.cardview_bottom_layout_height),
				context.getResources().getDimensionPixelSize(R.dimen.cardview_text_height),
				context.getResources().getDimensionPixelSize(R.dimen.cardview_edit_button_layout_height));
		mAdapter = new CardViewAdapter(context, R.layout.card_view_element, mData);
		mAdapter.setOnCardAdapterListener(new CardViewAdapter.OnCardAdapterListener() {

            @Override
            public void onEditButtonClick(View v, final Photo photo, int number) {

                // Dispatches on the id of the button pressed inside a card.
                switch(v.getId()){
                    case R.id.btn_card_favorite_spr:
                        // Flips the favourite flag and mirrors the new state into the favourite
                        // album, adding or removing the photo.
                        photo.setIsFavorite(!photo.getIsFavorite());
                        if(photo.getIsFavorite()) {
                            PhotoManager.getInstance().getFavoriteAlbum().addPhotoForceImpl(photo, 1);
                        } else {
                            PhotoManager.getInstance().getFavoriteAlbum().removePhotoImpl(photo);
                        }
                        break;
                    // The info area and the info button both open the information dialog for the
                    // photo's file.
                    case R.id.fl_card_view_info:
                    case R.id.btn_card_view_info:
                        Logger.debug(CLASS_NAME, "onClick", "R.id.btn_card_view_info");
                        EditViewData data = new EditViewData();
                        data.file_path = photo.getPathName();
                        PhotoInformationDialog fileInfoDialog = new PhotoInformationDialog();
                        fileInfoDialog.setInformation(data, new ImageInformation(SApp.getContext(), photo), photo);
                        fileInfoDialog.show();
                        break;
                    // Drops the photo from the pending list and passes its path to
                    // PhotoManager.deletePhoto.
                    case R.id.btn_card_recover:
                        mData.getRemovedList().remove(photo);
                        PhotoManager.getInstance().deletePhoto(photo.getPathName());
                        break;
                }
            }

			// Playback start and completion switch the list's element mode off and back on.
			@Override
			public void onStartVideo() {
				if(mList != null)
					mList.setElementMode(false);
			}

			@Override
			public void onCompletion() {
				if(mList != null) {
				    mList.setElementMode(true);
				}
			}

			// Stops the video of every visible card except the one at index.
			@Override
			public void stopAllVideos(int index) {
				if(mAdapter == null || mList == null) return;
				for(int i = mList.getFirstVisiblePosition() ; i <= mList.getLastVisiblePosition() ; i++) {
					if(i == index) continue;
					CardViewElementLayout v = (CardViewElementLayout)mList.findViewByPosition(i);
                    if(v != null) {
                        CardVideoPlayer.getInstance().stopVideo(v.getBundle().textureView, (Photo)mList.getItemAtPosition(i), i);
                    }
				}
			}
		});
		// Sets the fetcher as the static image worker shared by every SImageView.
		ImageFetcher mImageFetcher = ImageFetcher.getInstance(context);
		SImageView.setImageWorker(mImageFetcher);

		// Draws each AlphaRect that focusingAlphaEffect prepared, then recycles it to an empty,
		// opaque state. A rectangle is therefore painted once per computation, until the next pass
		// refills it.
		mAlphaCover = new View(context){
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                int size = mAlphaRectList.size();
                Logger.debug(CLASS_NAME, "alpha", "size : " + size);
                for(int i = 0 ; i < size ; i++) {
                    AlphaRect r = mAlphaRectList.get(i);
                    canvas.drawRect(r.rect, r.paint);
                    Logger.debug(CLASS_NAME, "alpha", "alpha : " + r.paint.getAlpha() + ", size : " + r.rect.width());
                    r.recycle();
                }
            }
        };
        PhotoManager.getInstance().registerChangeListener(mAlbumChangeListener);

		onAlbumChanged(PhotoManager.getInstance().getCurrentAlbum());
	}

    /**
     * A pooled rectangle and fill paint, drawn by the overlay over one tall card.
     */
    private class AlphaRect {
        public Rect rect = new Rect();
        public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private AlphaRect() {
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Resets to (0, 1, 0, 1), a zero-width rectangle, and full alpha, ready for reuse.
         */
        public void recycle() {
            rect.set(0,1, 0, 1);
            paint.setAlpha(255);
        }
    }

    /**
     * Pool of overlay rectangles. focusingAlphaEffect grows it one entry at a time and empties it
     * when a pass uses a different number.
     */
    private ArrayList<AlphaRect> mAlphaRectList = new ArrayList<AlphaRect>();

	/**
	 * Runs once in startView and then on every scroll, through the listener installed when the
	 * entry animation ends. For each visible card it gets a brightness factor f from 0 to 1.
	 * Normal cards get cover alpha 1 - f. Very tall cards get cover alpha 0 and a black overlay
	 * rectangle with alpha 255 × (1 - f); for f = 0.6 that is 102.
	 */
	private void focusingAlphaEffect() {
	    Logger.debug(CLASS_NAME, "focusingAlphaEffect", "");
	    if(mList == null) return;
	    int first = mList.getFirstVisiblePosition();
	    int last = mList.getLastVisiblePosition();

        int usedAlphaRectIndex = 0;
        for(int i = first ; i <= last ; i++) {
            View v = mList.findViewByPosition(i);
            if(v == null) continue;
            float top = v.getTop();
            float bottom = v.getBottom();

            float f = getAlphaForAlphaEffect(top, bottom, i);
            // Only the -1 returned for a position beyond the adapter is negative; such cards are
            // skipped and keep their previous cover alpha.
            if(f < 0) continue;

            if(v.getHeight() >= IMAGE_MAX_SIZE) {
                int count = mAlphaRectList.size();
                if(usedAlphaRectIndex >= count) {
                    AlphaRect rect = new AlphaRect();
                    rect.paint.setColor(getResources().getColor(R.color.bg_black));
                    mAlphaRectList.add(rect);
                }
                AlphaRect rect = mAlphaRectList.get(usedAlphaRectIndex++);
                // Clamps the card's top and bottom into the view. A card from -200 to 5000 in a
                // 1920 px view gives a rectangle from 0 to 1920.
                rect.rect.set(0, (int) Math.min(Math.max(top, 0), mViewHeight), mViewWidth, (int) Math.max(Math.min(bottom, mViewHeight), 0));
                rect.paint.setAlpha((int)(255 * (1 - f)));
                View cover = v.findViewById(R.id.card_cover_view);
                cover.setAlpha(0);
                mAlphaCover.invalidate();
            } else {
                View cover = v.findViewById(R.id.card_cover_view);
                cover.setAlpha(1 - f);
            }
        }

        // When this pass used a different number of rectangles than the pool holds, the overlay is
        // redrawn and the whole pool is dropped.
        if(usedAlphaRectIndex != mAlphaRectList.size()) {
            mAlphaCover.invalidate();
            mAlphaRectList.clear();
        }
    }

	/**
	 * Uses the unscaled image height h. startPoint = max(viewH - h, viewH / 2) and endPoint =
	 * min(h, viewH / 2). With viewH 1920 and h 810, startPoint is 1110: a card top at 1515 gives f
	 * = 1 - 405 / 810 = 0.5. endPoint is 810: a card bottom at 405 also gives 0.5. The result is
	 * clamped to [0, 1].
	 */
	private float getAlphaForAlphaEffect(float top, float bottom, int index) {
	    if(index >= mAdapter.getCount()) return -1;
	    Photo p = mAdapter.getItem(index);
	    int orientation = p.getOrientation() + CardViewUtils.getOrientation();
	    int height = (int) (mViewWidth * (orientation % 180 == 0 ? p.getRatio() : (1 / p.getRatio())));
	    int startPoint = Math.max(mViewHeight - height, mViewHeight >> 1);
	    int endPoint = Math.min(height, mViewHeight >> 1);
	    float f = 1.0f;
	    if(top > startPoint) {
	        f = 1 - (top - startPoint)/(mViewHeight - startPoint);
        } else if(bottom < endPoint) {
            f = 1 - (endPoint - bottom)/endPoint;
        }
        f = Math.min(1.0f, f);
        f = Math.max(0, f);
	    return f;
    }

	/**
	 * Points the data at the album and replaces the adapter's contents with the data's photo list.
	 */
	public void onAlbumChanged(Album album) {
		if (mData == null || mAdapter == null) {
			return;
		}
		mData.setAlbum(album);
		mAdapter.clear();
		mAdapter.addAll(mData.getPhotoList());
	}

    private static class CardRemovedItem {
        private Photo photo;
        private int index;
        private int aboveThrottleIndex;
        private int aboveThrottleY;
        private int belowThrottleIndex;
        private int belowThrottleY;
        private static final int VIEW_HEIGHT = Utils.getScreenSize().y;

        public static final int INVALID_INDEX = -1;

        public static CardRemovedItem getRemovedItem(AbsListView listView, CardViewData data, int index) {
            CardRemovedItem ret = null;
            if(data == null || listView == null || index >= listView.getCount()) return ret;
            Photo p = (Photo)listView.getItemAtPosition(index);
            if(p == null) return ret;

            ret = new CardRemovedItem();

            int currViewPos = data.getOffsetToIndex(index);
            int dest = currViewPos - VIEW_HEIGHT;
            int item = index - 1;
            if(item >= 0) {
                int pos = data.getOffsetToIndex(item);
                while(pos > dest) {
                }
            } else {
                ret.setAboveThrottleIndex(INVALID_INDEX);
            }

            return ret;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public Photo getPhoto() {
            return photo;
        }

        public void setPhoto(Photo photo) {
            this.photo = photo;
        }

        public int getAboveThrottleIndex() {
            return aboveThrottleIndex;
        }

        public void setAboveThrottleIndex(int aboveThrottleIndex) {
            this.aboveThrottleIndex = aboveThrottleIndex;
        }

        public int getAboveThrottleY() {
            return aboveThrottleY;
        }

        public void setAboveThrottleY(int aboveThrottleY) {
            this.aboveThrottleY = aboveThrottleY;
        }

        public int getBelowThrottleIndex() {
            return belowThrottleIndex;
        }

        public void setBelowThrottleIndex(int belowThrottleIndex) {
            this.belowThrottleIndex = belowThrottleIndex;
        }

        public int getBelowThrottleY() {
            return belowThrottleY;
        }

        public void setBelowThrottleY(int belowThrottleY) {
            this.belowThrottleY = belowThrottleY;
        }
    }

	/**
	 * On rotation, keeps the card at the view centre visually in place. It finds that card, or the
	 * middle visible position. getToY says where the card should sit under the new orientation,
	 * and getExpectedY where layout would put it. The difference is handed to
	 * setShouldScrollOnLayout for the next layout pass.
	 */
	private ActivityOrientation.OrientationChangeListener mOrientationChangeListener = new ActivityOrientation.OrientationChangeListener() {

		@Override
		public void onChange(int newOrientation) {
			CardViewUtils.setOrientation(newOrientation);
            Logger.debug(CLASS_NAME, "onChange", "orientation : " + newOrientation);
            if(mAdapter == null || mList == null) return;

            int focusedIndex = CardViewUtils.getFocusedImageIndex(mList, mViewWidth / 2, mViewHeight / 2);
            int playingIndex = CardVideoPlayer.getInstance().isPlaying(focusedIndex) ? focusedIndex : -1;
            // Falls back to the midpoint of the visible range; positions 3 and 6 give 4.
            if(focusedIndex == -1) {
                focusedIndex = (mList.getFirstVisiblePosition() + mList.getLastVisiblePosition()) / 2;
            }
            Logger.debug(CLASS_NAME, "onChangeOrientation", "focused Index : " + focusedIndex);

            // If no usable index is found, the adapter is only refreshed for the visible range,
            // with no scroll correction.
            if (focusedIndex == -1) {
                mAdapter.setOrientationPositions(mList.getFirstVisiblePosition(), mList.getLastVisiblePosition());
                mAdapter.notifyDataSetChanged();
            } else if(focusedIndex < 0 || focusedIndex > mAdapter.getCount() - 1){
                mAdapter.setOrientationPositions(mList.getFirstVisiblePosition(), mList.getLastVisiblePosition());
                mAdapter.notifyDataSetChanged();
            } else {
                float Y = getToY(focusedIndex, playingIndex);
                Logger.debug(CLASS_NAME, "onChangeOrientation", "toY : " + Y);
                if(Y == INVALID_Y) return;

                float expectedY = getExpectedY(focusedIndex);
                Logger.debug(CLASS_NAME, "onChangeOrientation", "expected Y : " + expectedY);
                if(expectedY == INVALID_Y) return;

                // For example, expected 500.4 and target 320 give round(180.4) = 180 px of
                // correction.
                int delta = Math.round(expectedY - Y);
                Logger.debug(CLASS_NAME, "onChangeOrientation", "delta : " + delta);
                mList.setShouldScrollOnLayout(delta);
                mAdapter.setOrientationPositions(mList.getFirstVisiblePosition(), mList.getLastVisiblePosition());

                // Saves the focused video's playback position so the card can resume after
                // notifyDataSetChanged rebuilds it. The unused second slot and its position are
                // passed as -1.
                if(playingIndex != -1) {
                    Logger.debug(CLASS_NAME, "onChangeOrientation", "playingIndex : " + playingIndex);
                    CardViewElementLayout view = (CardViewElementLayout)mList.findViewByPosition(playingIndex);
                    int currentPos = CardVideoPlayer.getInstance().getCurrentPosition(view.getBundle().textureView, playingIndex);
                    mAdapter.saveVideoPlayingInfo(playingIndex, -1, currentPos, -1);
                    mList.dataChangeWhileVideoPlaying();
                }
                mAdapter.notifyDataSetChanged();
            }
		}
	};

    /**
     * Gives the top the focused card should have after rotation. For a photo, ratio is the share
     * of the card's content above the view centre. With viewH 1920, top layout 100, y 200 and
     * content 810 px, ratio = 660 / 810 ≈ 0.815. For a new image height of 1440, Y = 960 - 1173 -
     * 100 ≈ -313. A playing video is centred instead, clamped to 0 before the top layout is
     * subtracted. A missing view refreshes the adapter and returns INVALID_Y.
     */
    private float getToY(int focusedIndex, int playingIndex) {
        View focusedView = mList.findViewByPosition(focusedIndex);
        if (focusedView == null) {
            mAdapter.setOrientationPositions(mList.getFirstVisiblePosition(), mList.getLastVisiblePosition());
            mAdapter.notifyDataSetChanged();
            return INVALID_Y;
        }

        float Y = 0;
        Photo focusedPhoto = mAdapter.getItem(focusedIndex);
        int ori = focusedPhoto.getOrientation() + CardViewUtils.getOrientation();
        float scale = 0;
        if(focusedPhoto.isVideo()) {
            scale = 1;
        } else {
            scale = mData.scale;
        }
        float viewWidth = mViewWidth;
        float focusedImageHeight = viewWidth * (ori % 180 == 0 ? (focusedPhoto.getRatio()) : (1 / focusedPhoto.getRatio())) * scale;
        Logger.debug(CLASS_NAME, "onChangeOrientation", "focusedImageHeight : " + focusedImageHeight);

        if(playingIndex == -1) {
            float y = focusedView.getY();
            float ratio = (float)(mViewHeight / 2 - mData.getTopLayoutHeight() - y) / (float)(focusedView.getHeight() - mData.getTopBottomLayoutHeight());
            Logger.debug(CLASS_NAME, "onChangeOrientation", "ratio : " + ratio);
            Y = ((mViewHeight / 2) - (focusedImageHeight * ratio)) - mData.getTopLayoutHeight();
        } else {
            Y = (float)(mViewHeight - focusedImageHeight)/2;
            Y = Math.max(0, Y);
            Y -= mData.getTopLayoutHeight();
        }
        return Y;
    }

    /**
     * Predicts the focused card's new top. It starts at the first visible card's y and adds the
     * new heights of later cards, including top and bottom layout. If those cards cannot fill the
     * view, layout puts the last card's bottom at the view's bottom. For example, startY -50 and
     * heights 600 and 700 give a sum of 1250, so expectedY = -50 + 670 = 620. The heights of the
     * cards before the focused one are then added.
     */
    private float getExpectedY(int focusedIndex) {
        int start = mList.getFirstVisiblePosition();
        View firstView = mList.findViewByPosition(start);
        if(firstView == null) {
            return INVALID_Y;
        }

        float startY = firstView.getY();
        int end = mAdapter.getCount() - 1;
        boolean canIter = true;
        float sum = startY;
        Logger.debug(CLASS_NAME, "onChangeOrientation", "startY : " + startY);

        for(int i = start ; i <= end ; i++) {
            Photo p = mAdapter.getItem(i);
            float scale = 0;
            if(p.isVideo()) {
                scale = 1;
            } else {
                scale = mData.scale;
            }

            int rotation = p.getOrientation() + CardViewUtils.getOrientation();
            // Padding cards at either end of the list are counted at scale 1 in the fill test.
            if(mData.needFirstVideoPadding() && i == 0 ||
                    mData.needLastVideoPadding() && i == end) {
                scale = 1;
            }
            float viewWidth = mViewWidth;
            float height = viewWidth * (rotation % 180 == 0? (p.getRatio()) : (1 / p.getRatio())) * scale;
            height += mData.getTopBottomLayoutHeight();
            sum += height;
            if(sum >= mViewHeight) {
                canIter = false;
                break;
            }
        }

        Logger.debug(CLASS_NAME, "onChangeOrientation", "needToCalc : " + canIter);
        float expectedY = startY;
        if(canIter) {
            expectedY += (float)mViewHeight - sum;
        }

        for(int i = start ; i < focusedIndex ; i++) {
            Photo p = mAdapter.getItem(i);
            float scale = 0;
            if(p.isVideo()) {
                scale = 1;
            } else {
                scale = mData.scale;
            }
            int rotation = p.getOrientation() + CardViewUtils.getOrientation();
            float height = mViewWidth * (rotation % 180 == 0? (p.getRatio()) : (1 / p.getRatio())) * scale;
            height += mData.getTopBottomLayoutHeight();
            expectedY += height;
        }
        return expectedY;
    }

	/**
	 * With saved state, the fragment only calls dismissSelf and does not install the video
	 * listener. Otherwise it resets the exit flags and routes the shared player's callbacks to the
	 * card at the reported position.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug(CLASS_NAME, "onCreate", "");
		super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            Logger.debug(CLASS_NAME, "onCreate", "savedInstance not null");
            dismissSelf();
        } else {
            isDismissed = false;
            mIsLongPressed = false;
            // Each callback updates the card only while it is laid out. Play, stop, pause and seek
            // set status codes 1, 3, 2 and 5.
            CardVideoPlayer.getInstance().setOnVideoPlayListener(new CardVideoPlayer.OnVideoPlayListener() {
                @Override
                public void onPlayVideo(int index, int currPos, int duration) {
                    if (mList != null) {
                        CardViewElementLayout v = (CardViewElementLayout)mList.findViewByPosition(index);
                        if(v != null) {
                            v.setStatus(1);
                            v.onVideoPlay();
                            v.setCurrentPosition(currPos);
                            v.setDuration(duration);
                        }
                    }
                }

                @Override
                public void onStopVideo(int index) {
                    if(mList != null) {
                        Logger.debug(CLASS_NAME, "onStopVideo", "index : " + index + ", remove list");
                        CardViewElementLayout v = (CardViewElementLayout)mList.findViewByPosition(index);
                        if(v != null) {
                            v.setStatus(3);
                            v.onVideoStop();
                        }
                    }
                }

                @Override
                public void onCompletion(int index) {
                    Logger.debug(CLASS_NAME, "onCompletion", "remove list");
                }

                @Override
                public void onPauseVideo(int index) {
                    if(mList != null) {
                        CardViewElementLayout v = (CardViewElementLayout)mList.findViewByPosition(index);
                        if(v != null) {
                            v.setStatus(2);
                        }
                    }
                }

                @Override
                public void onSeeking(int index) {
                    if(mList != null) {
                        CardViewElementLayout v = (CardViewElementLayout)mList.findViewByPosition(index);
                        if(v != null) {
                            v.setStatus(5);
                        }
                    }
                }

                @Override
                public void updateTime(int index, int position) {
                    if(mList != null) {
                        CardViewElementLayout v = (CardViewElementLayout)mList.findViewByPosition(index);
                        if(v != null) {
                            v.setCurrentPosition(position);
                        }
                    }
                }
            });
            // Resets the static element mode shared by all card layouts.
            CardViewElementLayout.setMode(false);
        }
	}

	public void setOnPhotoEventListener(OnPhotoEventListener onPhotoEventListener) {
		mOnPhotoEventListener = onPhotoEventListener;
	}

	/**
	 * Inflates the layout and wires the list. The list's size arrives later through onInitialize.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.debug(CLASS_NAME, "onCreateView", "");
		View view = inflater.inflate(R.layout.fl_card_view, container, false);
		initListView((CardListView) view.findViewById(R.id.lv_card_list_view));
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Logger.debug(CLASS_NAME, "onViewCreated", "");
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        mActivityCreated = true;
		Logger.debug(CLASS_NAME, "onActivityCreated", "");
	}

	/**
	 * Called by the list once its size is known, so getView() is already set for the edge overlay.
	 * It stores the static size, syncs the current orientation and registers the orientation
	 * listener, which onDestroyView removes. startView is posted 10 ms later rather than run
	 * inline.
	 */
	private void initialize(int width, int height) {
		mViewWidth = width;
		mViewHeight = height;
        Logger.debug(CLASS_NAME, "initialize", "w : " + mViewWidth + ", h : " + mViewHeight);
		mData.setViewSize(mViewWidth, mViewHeight);
		mAdapter.setViewSize(mViewWidth, mViewHeight);
		CardViewUtils.setOrientation(ActivityOrientation.getInstance().getOrientation());
		initEdgeEffector((ViewGroup) getView());
		ActivityOrientation.getInstance().registerChangeListener(
				mOrientationChangeListener);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startView();
            }
        }, 10);
	}

	/**
	 * Connects the gesture, initialize and recycler callbacks and the adapter. The list stays
	 * invisible until the entry animation's onAnimationStart shows it.
	 */
	private void initListView(CardListView view) {
		mList = view;
		mList.setData(mData);
		mList.setGestureListener(new CardListView.CardListViewGestureListener() {

            @Override
            public void onDoubleTap(int position) {
                GuideController.markUseFunction("edit_thumb_double_tap");
            }

            // Switches the action bar from card-view mode to thumbnail selection with this photo
            // selected. It stores the position as the selected index, so endView zooms back to
            // this card, then exits.
            @Override
			public void onLongPress(int position) {
                mData.setSelectedIndex(position);
				Photo photo = (Photo) mList.getItemAtPosition(position);
				if (photo != null) {
					ActionBar.getActionBar().popMode(ActionBar.Mode.CARD_VIEW);
					ActionBar.getActionBar().pushMode(ActionBar.Mode.THUMB_SELECT);
					PhotoManager.getInstance().addSelectedPhoto(photo);
                    dismissSelf();
				}
			}

			// Pressing a card that is pending deletion restores it and restarts its GIF if one was
			// paused. Pressing any other card opens the editor.
			@Override
			public void onDown(int index) {
				Photo photo = (Photo) mList.getItemAtPosition(index);
				if(photo == null) return;

				if (mData.getRemovedList().contains(photo)) {
                    deletePhoto(photo, index, false);
                    CardViewElementLayout view = (CardViewElementLayout)mList.findViewByPosition(index);
                    Drawable d = ((SImageView) view.getBundle().imageView).getDrawableWrapper();
                    if(d instanceof GifDrawable) {
                        mData.getPausedGifList().remove(photo);
                        ((GifDrawable) d).start();
                    }
				} else {
					startEditView(index);
				}
			}

			// Marks the card removed only for the three listed dialog results; any other result
			// leaves the card unchanged.
			@Override
			public void onDelete(final int index) {
				final Photo photo = (Photo) mList.getItemAtPosition(index);
                SDCardActivateDialog.ReturnType result = SDCardActivateDialog.showDialog(photo.getPathName());
                switch (result) {
                    case HAS_PERMISSION:
                    case WRITABLE_FOLDER:
                    case JELLY_BEAN_LOWER:
                        deletePhoto(photo, index, true);
                        break;
                }
			}

            @Override
            public boolean checkEdgeOnScroll(int y, float finalY, float velocity) {
                return checkEdge(y, finalY, velocity);
            }

            // A fling that hits an edge feeds its velocity to that edge's glow and redraws the
            // overlay.
            @Override
            public void drawEdgeEffectOnFling(boolean isTopEdge, int velocity) {
                if(isTopEdge) {
                    mEdgeGlowTop.onAbsorb(velocity);
                } else {
                    mEdgeGlowBottom.onAbsorb(velocity);
                }
                mEdgeEffectView.invalidate();
            }

            @Override
            public boolean isViewOpaque(View v, int delta) {
                return true;
            }

            // Both glows are created together in initEdgeEffector, so checking the top one covers
            // the bottom one too.
            @Override
            public void cancelEdgeEffect() {
                if (mEdgeGlowTop != null) {
                    mEdgeGlowTop.onRelease();
                    mEdgeGlowBottom.onRelease();
                }
            }
        });
		mList.setAdapter(mAdapter);
		mList.setOnInitializeListener(new CardListView.OnInitializeListener() {

			@Override
			public void onInitialize(int w, int h) {
				initialize(w, h);
			}
		});
		// Hands each card moving to the scrap heap to the adapter for recycling while both still
		// exist.
		mList.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
                int index = ((CardViewElementLayout)view).getListIndex();
                if(mAdapter != null && mList != null){
                    mAdapter.recycleView((CardViewElementLayout)view);
				}
			}
		});

		mList.setVisibility(View.INVISIBLE);
		mList.smoothScrollToPositionFromTop(0, 0);

        // mAlphaCover lives for the whole instance, so it is added only while it has no parent;
        // onDestroy detaches it again.
        if(mAlphaCover.getParent() == null) {
            ((ViewGroup)mList.getParent()).addView(mAlphaCover, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // When setSelectedPhoto has supplied a path, that card's position is marked visible
        // without its appear animation.
        Photo photo = mData.getAlbum().getPhoto(mPathName);
        Logger.debug(getClassName(), "initListView", "pathName : " + mPathName);
        if(photo != null) {
            Logger.debug(getClassName(), "initListView", "photo : " + photo.getPathName());
            int index = mData.getPhotoList().indexOf(photo);
            if(mAdapter != null) {
                mAdapter.setVisibleIndexesNoAnim(index, index);
            }
        }
	}

    /**
     * Drives the overscroll glow and tells the list whether it is at an edge. A positive y means
     * past the bottom and requires the last card to be visible and to end at or above the list
     * bottom; a negative y means past the top. On API 21 and later, onPull also gets velocity /
     * width as displacement, and only the glow strip is invalidated.
     */
    private boolean checkEdge(int y, float finalY ,float velocity) {
        boolean isEdge = false;
        final View lastChild = mList.findViewByPosition(mAdapter.getCount() - 1);
        // False when the last card is laid out and ends above the list bottom, meaning the content
        // does not fill the list. In that case no glow is pulled, though the edge is still
        // reported.
        boolean isSameItemCount = (lastChild != null && lastChild.getBottom() < mList.getHeight()) ? false : true;
        if(y > 0) {
            if(mList.getLastVisiblePosition() < mAdapter.getCount() - 1) return false;
            if (lastChild == null || (lastChild.getBottom() > mList.getHeight())) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(isSameItemCount) {
                    mEdgeGlowBottom.onPull(finalY / mEdgeEffectView.getHeight(), velocity / mEdgeEffectView.getWidth());
                    if (!mEdgeGlowTop.isFinished()) {
                        mEdgeGlowTop.onRelease();
                    }
                    mEdgeEffectView.invalidate(0, mEdgeEffectView.getHeight() - mEdgeGlowBottom.getMaxHeight(),
                            mEdgeEffectView.getWidth(), mEdgeEffectView.getHeight());
                }
            } else {
                if(isSameItemCount) {
                    mEdgeGlowBottom.onPull(finalY / mEdgeEffectView.getHeight());
                    if (!mEdgeGlowTop.isFinished()) {
                        mEdgeGlowTop.onRelease();
                    }
                    mEdgeEffectView.invalidate();
                }
            }
            isEdge = true;
        } else if(y < 0) {
            if(mList.getFirstVisiblePosition() > 0) return false;
            View v = mList.findViewByPosition(0);
            if(v == null || v.getY() < 0) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(isSameItemCount) {
                    mEdgeGlowTop.onPull(-finalY / mEdgeEffectView.getHeight(), velocity / mEdgeEffectView.getWidth());
                    if (!mEdgeGlowBottom.isFinished()) {
                        mEdgeGlowBottom.onRelease();
                    }
                    mEdgeEffectView.invalidate(0, 0,
                            mEdgeEffectView.getWidth(), mEdgeGlowTop.getMaxHeight());
                }
            } else {
                if(isSameItemCount) {
                    mEdgeGlowTop.onPull(-finalY / mEdgeEffectView.getHeight());
                    if (!mEdgeGlowBottom.isFinished()) {
                        mEdgeGlowBottom.onRelease();
                    }
                    mEdgeEffectView.invalidate();
                }
            }
            isEdge = true;
        }
        return isEdge;
    }

    /**
     * Creates the two glows at the current view size and a full-size view on top of the root that
     * only draws them. mViewWidth and mViewHeight must already be set.
     */
    private void initEdgeEffector(ViewGroup rootView) {
        mEdgeGlowTop = new EdgeEffect(getActivity());
        mEdgeGlowTop.setSize(mViewWidth, mViewHeight);
        mEdgeGlowBottom = new EdgeEffect(getActivity());
        mEdgeGlowBottom.setSize(mViewWidth, mViewHeight);
        mEdgeEffectView = new View(getActivity()) {

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                drawEdgeGlowEffect(this, canvas);
            }
        };
        rootView.addView(mEdgeEffectView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * A one-shot scroll request, filled by setShouldScrollOnChangeAlbum and consumed in
     * onChangeAlbum. A path is turned into an index once the album lists it. The offset is the
     * wanted distance of that card's top below the list top, and the duration is in milliseconds.
     */
    private static final int INVALID_INDEX = -1;
    private int mShouldScrollToIndex = INVALID_INDEX;
    private int mShouldScrollOffsetOnChangeAlbum = 0;
    private int mScrollDurationOnChangeAlbum = 0;
    private String mShouldScrollToPath = null;
    private void setShouldScrollOnChangeAlbum(int index, int delta, int duration) {
	    mShouldScrollToIndex = index;
	    mShouldScrollOffsetOnChangeAlbum = delta;
	    mScrollDurationOnChangeAlbum = duration;
    }

    private void setShouldScrollOnChangeAlbum(String pathName, int delta, int duration) {
        mShouldScrollToPath = pathName;
        mShouldScrollOffsetOnChangeAlbum = delta;
        mScrollDurationOnChangeAlbum = duration;
    }

	private PhotoManager.ChangeListener mAlbumChangeListener = new PhotoManager.ChangeListener() {

		@Override
		public void onChangeMediaStoreDatas(Album album, int fromDB) {
		}

		@Override
		public void onChangeCurrentAlbum(Album album) {
			if (album.equals(mData.getAlbum())) {
				return;
			}
			onAlbumChanged(album);
		}

		// Handles content changes of the shown album; an empty album closes the card view.
		// Otherwise it notes the first visible position and its y, saves playing video positions
		// shifted by mRemovedItemCount, and reloads. It then restores the position minus removed
		// cards at the same y, and finally runs any pending scroll request.
		@Override
		public void onChangeAlbum(Album album, ArrayList<Photo> photoList, int dirtyType) {
			if (album.equals(mData.getAlbum()) == false) {
				return;
			}
			if(photoList == null || photoList.size() <= 0) {
				dismissSelf();
				return;
			}

            int forUDSselection = -1;
            float forUDSoffset = 0;
            if(mList != null) {
                forUDSselection = mList.getFirstVisiblePosition();
                View v = mList.findViewByPosition(forUDSselection);
                if(v != null) {
                    forUDSoffset = v.getY();
                }
            }

            // Read before the reload so a leading video padding card that disappears can be
            // detected afterwards.
            boolean needFirstVideoPadding = mData.needFirstVideoPadding();
            if(((dirtyType & 4) > 0 ||
                    (dirtyType & 2) > 0) && mList != null) {
                mAdapter.setVisibleIndexesNoAnim(mList.getFirstVisiblePosition() - mRemovedItemCount - 1,
                        mList.getLastVisiblePosition() - mRemovedItemCount);
            }
            if(mList != null && mAdapter != null && !CardViewElementLayout.isEditMode()) {
                Integer[] indexes = {-1,-1};
                // Fills up to two playing positions; a slot may come back null, hence the checks.
                CardVideoPlayer.getInstance().getPlayingIndexes(indexes);
                Integer currentPosition = -1;
                Integer lastPosition;
                CardViewElementLayout view = null;
                if(indexes[0] != null) {
                    view = (CardViewElementLayout)mList.findViewByPosition(indexes[0]);
                    currentPosition = indexes[0];
                }
                int currentPos1 = -1;
                if(view != null)
                    currentPos1 = CardVideoPlayer.getInstance().getCurrentPosition(view.getBundle().textureView, currentPosition);
                CardViewElementLayout otherView = null;
                if(indexes[1] != null) {
                    otherView = (CardViewElementLayout)mList.findViewByPosition(indexes[1]);
                    lastPosition = indexes[1];
                } else {
                    lastPosition = -1;
                }
                int currentPos2 = -1;
                if(otherView != null)
                    currentPos2 = CardVideoPlayer.getInstance().getCurrentPosition(otherView.getBundle().textureView, lastPosition);

                mAdapter.saveVideoPlayingInfo(currentPosition - mRemovedItemCount, lastPosition - mRemovedItemCount, currentPos1, currentPos2);
                mList.dataChangeWhileVideoPlaying();
            }

			onAlbumChanged(album);

			if(forUDSselection != -1) {
                // When the leading padding card went away, the restored position moves up one; for
                // example, 5 becomes 4.
                if(needFirstVideoPadding && !mData.needFirstVideoPadding() && forUDSselection > 1) {
                    forUDSselection--;
                }
			    Logger.debug(CLASS_NAME, "onChangeAlbum", "selection : " +
                        (forUDSselection - mRemovedItemCount) +
                        ", pos : " + forUDSselection +
                        ", removedItemCount : " + mRemovedItemCount);
                // For example, old first position 10 with 3 committed deletions above it restores
                // position 7 at the old offset.
                mList.setSelectionFromTop(forUDSselection - mRemovedItemCount, (int) forUDSoffset);
				mRemovedItemCount = 0;
			}

            if(mList != null && mShouldScrollToPath != null) {
                Photo toPhoto = album.getPhoto(mShouldScrollToPath);
                if(toPhoto != null) {
                    mShouldScrollToIndex = mData.getPhotoList().indexOf(toPhoto);
                }
                // The path is cleared even when the album does not contain it, so the request
                // never lingers.
                mShouldScrollToPath = null;
            }

            if(mList != null && mShouldScrollToIndex != INVALID_INDEX){
                // Ends any fling or touch first so that user motion does not continue over the
                // programmatic scroll.
                mList.stopFling();
                mList.cancelTouch();
                int first = mList.getFirstVisiblePosition();
                if(first != INVALID_INDEX) {
                    View firstView = mList.findViewByPosition(first);
                    if(firstView != null) {
                        // currScroll is how far the list is scrolled; toScroll is where the target
                        // card's top should be. For example, first card at offset 3000 with top
                        // -200 gives 3200; target offset 5000 with gap 320 gives 4680, so the list
                        // scrolls by 1480.
                        float currScroll = mData.getOffsetToIndex(first) - firstView.getTop();
                        float toScroll = mData.getOffsetToIndex(mShouldScrollToIndex) - mShouldScrollOffsetOnChangeAlbum;
                        if(toScroll != 0){
                            float dy = toScroll - currScroll;
                            mList.smoothScrollBy((int)dy, mScrollDurationOnChangeAlbum);
                        }
                    }
                }
                mShouldScrollToIndex = INVALID_INDEX;
            }
		}

		@Override
		public void onChangeAlbumList(ArrayList<Album> albumList) {
		}

		@Override
		public void onChangeShowAll(Album album, boolean isShowAll) {
		}

		@Override
		public void onChangeSelectedPhotoList(ArrayList<Photo> selectedPhotos) {
		}

        @Override
        public void onChangeFileOperation(int progress, int dirtyType, int photoCount) {
        }

        @Override
        public void onChangeFileOperationEnd(int dirtyType, String customData) {
        }

        // A fingerprint lock change reloads the shown album.
        @Override
        public void onChangeLockStateByFingerprint(Photo photo) {

            if(photo != null) {
                Logger.debug(CLASS_NAME, "onChangeLockStateByFingerprint",
                        "pathName : " + photo.getPathName() + ", locked : " + photo.isLockedByFingerprint());
            }

            onAlbumChanged(mData.getAlbum());
        }
    };

	/**
	 * Committed deletions that lay before the first visible card. checkDeletePhoto increments it;
	 * onChangeAlbum subtracts it from restored positions and resets it.
	 */
	private int mRemovedItemCount = 0;

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * Reports the exit through dismiss, as EXIT_LONG_KEY after a long press and as EXIT otherwise.
	 * It removes the orientation listener and frees the instance for startFragment.
	 */
	@Override
	public void onDestroyView() {
        mActivityCreated = false;
        dismiss(mIsLongPressed ? OnPhotoEventListener.CardViewAction.EXIT_LONG_KEY : OnPhotoEventListener.CardViewAction.EXIT);
        mList.stopFling();
        ActivityOrientation.getInstance().deregisterChangeListener(
                mOrientationChangeListener);
        mUsed = false;
		ActionBar.getActionBar().popMode(ActionBar.Mode.CARD_VIEW);
		super.onDestroyView();
	}

	/**
	 * Stops every video but keeps its position, and releases sound focus before pausing.
	 */
	@Override
	public void onPause() {
	    if(mList != null){
	        mList.stopAllVideosButSavePosition();
        }
        CardVideoPlayer.getInstance().resetSoundFocus();
		super.onPause();
        // Set after super so dismissSelf and dismiss stop popping the back stack until onResume.
        mPause = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		mPause = false;
	}

    /**
     * Unhooks the list, removes the overlay and drops mList, so every callback that checks mList
     * becomes a no-op. Pending removals are cleared here without deleting files. Video state,
     * scale and paused GIFs are reset and all albums are re-sorted.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mList != null) {
            mList.setOnTouchListener(null);
            mList.setOnScrollListener(null);
            mList.setRecyclerListener(null);
            ((ViewGroup)mList.getParent()).removeView(mAlphaCover);
            mList.setData(null);
            mList.setAdapter(null);
            mList = null;
        }
		CardVideoPlayer.getInstance().resetSoundFocus();
		CardVideoPlayer.getInstance().clearList();
		mData.resetScale();
		mData.getRemovedList().clear();
		mData.getPausedGifList().clear();
		PhotoManager.getInstance().sortAllAlbum();
        mAdapter.reset();
    }

    @Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Must be called by the host to remove the album listener that the constructor registered.
	 */
	public void destroy() {
		PhotoManager.getInstance().deregisterChangeListener(
				mAlbumChangeListener);
	}

	private String mPathName;
	private boolean mVideoDoubleTap;

	/**
	 * Stores the start photo and whether it was opened by a video double tap. The selected index
	 * becomes -1 when the album does not contain the photo.
	 */
	public void setSelectedPhoto(String selectedPhotoPath, boolean videoDoubleTap) {
		mPathName = selectedPhotoPath;
		mVideoDoubleTap = videoDoubleTap;
		Photo photo = mData.getAlbum().getPhoto(mPathName);
        int index = mData.getPhotoList().indexOf(photo);
        mData.setSelectedIndex(index);
	}

	/**
	 * Entry animation; it closes the card view if the start photo is gone. It adds 3 to the
	 * photo's favourite value, then scrolls so the card is centred, or top-aligned when taller
	 * than the view. With height 810, view 1920 and top 100, delta is 455; a 3000 px card gives
	 * -640, clamped to -100.
	 */
	private void startView() {
        if(mList == null || mPathName == null) return;

		Photo photo = mData.getAlbum().getPhoto(mPathName);
        Logger.debug(getClassName(), "startView", "pathName : " + mPathName);

        if(photo == null){
            dismissSelf(); return;
        }
        Logger.debug(getClassName(), "startView", "photo : " + photo.getPathName());
		photo.setFavorite(photo.getFavorite() + 3);

		mList.setDoingAnimation(true);
		final int index = mData.getPhotoList().indexOf(photo);
        int orientation = photo.getOrientation() + CardViewUtils.getOrientation();
		float height = mViewWidth * (orientation % 180 == 0 ? photo.getRatio() : 1 / photo.getRatio());
		float delta = (mViewHeight - height)/2 - mData.getTopLayoutHeight();
		delta = Math.max(-mData.getTopLayoutHeight(), delta);
		mList.setSelectionFromTop(index, (int)delta);

		// Posted so the children reflect setSelectionFromTop before their positions are read.
		mList.post(new Runnable() {
			@Override
			public void run() {
				if (mList == null) return;

				focusingAlphaEffect();
				int first = mList.getFirstVisiblePosition();
				int last = mList.getLastVisiblePosition();
				Logger.debug(CLASS_NAME, "startView", "first : " + first + ", last : " + last + ", index : " + index);
				View cover = null;
				RectF fromRect = new RectF();
				for (int i = first; i <= last; i++) {
					View view = mList.findViewByPosition(i);
					cover = view.findViewById(R.id.iv_card_view_image);
					if (i == index) {
						// This rectangle is the card's place on screen, which becomes the target
						// of the zoom from the thumbnail.
						fromRect.set(view.getX(), view.getY(),
								cover.getRight(),
								view.getY() + cover.getHeight());
						startSelectedPhotoAnimation(view, fromRect, i);
					} else {
						// Other cards fade back in from 0 to their current alpha.
						float alpha = view.getAlpha();
						view.setAlpha(0);
						view.animate().alpha(alpha).setDuration(Duration)
								.setInterpolator(new AccelerateInterpolator());
					}
				}
				((TransitionDrawable)((FrameLayout)mList.getParent()).getBackground())
                        .startTransition(Duration);
			}
		});
	}

	/**
	 * Exit animation. It picks the selected index, else the card at the view centre, else the
	 * middle visible position, and clears the selection. It asks the host for a thumbnail target;
	 * without one it dismisses at once. The chosen card zooms to the target and the others fade
	 * out.
	 */
	private void endView() {
        Logger.debug(getClassName(), "endView", "0");
        if(mData == null || mList == null || mAdapter == null){
            dismiss(OnPhotoEventListener.CardViewAction.EXIT);
            return;
        }

        Logger.debug(getClassName(), "endView", "1");

		final CardViewData data = mData;
		final CardListView list = mList;
		final CardViewAdapter adapter  = mAdapter;
		RectF toPos = null;

        Logger.debug(getClassName(), "endView", "2");

        int currentIndex = data.getSelectedIndex();

        if (currentIndex == -1) {
            currentIndex = CardViewUtils.getFocusedImageIndex(list, mViewWidth / 2, mViewHeight / 2);
        }

        if(currentIndex == -1){
            currentIndex = (list.getFirstVisiblePosition() + list.getLastVisiblePosition()) / 2;
        }

        data.setSelectedIndex(-1);

		// Only a position inside the adapter is asked for a thumbnail target; otherwise toPos
		// stays null.
		if (currentIndex != -1 && currentIndex < adapter.getCount()) {
			final Photo photo = adapter.getItem(currentIndex);
			toPos = mOnPhotoAnimationHandler
					.prepareThumbAnimation(photo.getPathName(), true);
		}

        Logger.debug(getClassName(), "endView", "3");

		if (toPos == null) {
			dismiss(OnPhotoEventListener.CardViewAction.EXIT);
			return;
		}
        Logger.debug(getClassName(), "endView", "4");
		list.setDoingAnimation(true);
		final int first = list.getFirstVisiblePosition();
		final int last = list.getLastVisiblePosition();

        final int index = currentIndex;

        for (int i = first; i <= last; i++) {
            if (i == index) {
                View view = list.findViewByPosition(i);

                ((CardViewElementLayout) view).getBundle().buttonLayout.setVisibility(View.GONE);
                ((CardViewElementLayout) view).getBundle().favorButton.setVisibility(View.GONE);
                ((CardViewElementLayout) view).getBundle().recoverButton.setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Lifts the closing card above its neighbours on API 21 and later.
                    view.setTranslationZ(100);
                }

                final View cover = ((CardViewElementLayout) view).getBundle().imageView;
                final Photo selectedPhoto = (Photo) list.getItemAtPosition(i);

                final float viewFromX = toPos.left;
                final float viewFromY = toPos.top;

                if (selectedPhoto.isVideo()) {

                    View v = ((CardViewElementLayout) view).getBundle().imageView;
                    if (v != null) {
                        v.setAlpha(0);
                        v.setVisibility(View.VISIBLE);
                        v.animate().alpha(1).setDuration(Duration).setInterpolator(new AccelerateInterpolator());
                    }
                } else if (data.scale > 1.0f) {
                    ((CardViewElementLayout) view).getBundle().roundFrame.setVisibility(View.GONE);
                    view.animate().y(viewFromY)
                            .setDuration(Duration).setInterpolator(new SineInOut90());

                    view = ((CardViewElementLayout) view).getBundle().imageView;
                }
                view.setVisibility(View.INVISIBLE);
                ViewHelper.setPivotX(view, 0.0f);
                ViewHelper.setPivotY(view, 0.0f);

                RectF fromRect = new RectF();
                fromRect.set(view.getX(), view.getY(),
                        view.getX() + cover.getWidth(), view.getY() + cover.getHeight());

                FakeAnimationManager.getFakeView(
                        getActivity()).startAnimation(selectedPhoto.getPathName(),
                        selectedPhoto.isVideo(), 1, fromRect, toPos,
                        ActivityOrientation.getInstance().getOrientation()
                                + selectedPhoto.getOrientation(), Duration,
                        new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }


                            @Override
                            public void onAnimationEnd(Animator animation) {

                                dismiss(OnPhotoEventListener.CardViewAction.EXIT);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                dismiss(OnPhotoEventListener.CardViewAction.EXIT);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        }
            );

            } else {
                // Non-selected cards fade out in 111 ms and are pinned at alpha 0 whether the fade
                // ends or is cancelled.
                final View c = list.findViewByPosition(i);
                c.animate().alpha(0).setDuration(Duration / 3)
                        .setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                                                                                       @Override
                                                                                       public void onAnimationStart(Animator animation) {
                                                                                       }

                                                                                       @Override
                                                                                       public void onAnimationEnd(Animator animation) {
                                                                                           c.setAlpha(0);
                                                                                       }

                                                                                       @Override
                                                                                       public void onAnimationCancel(Animator animation) {
                                                                                           c.setAlpha(0);
                                                                                       }

                                                                                       @Override
                                                                                       public void onAnimationRepeat(Animator animation) {
                                                                                       }
                                                                                   }
                        );
            }
        }

        ((TransitionDrawable)((FrameLayout)mList.getParent()).getBackground())
                .reverseTransition(333);
		Logger.debug(getClassName(), "endView", "END FUNCTION");
	}

    /**
     * Set in onPause and cleared in onResume. While true, dismissSelf does nothing and dismiss
     * does not pop the back stack.
     */
    private boolean mPause = false;
	/**
	 * Sends the host a final prepareThumbAnimation with a null path and drops the handler, so this
	 * happens once. It pops back to and including this fragment: by name when mFragmentId is
	 * negative, else by id while the activity is not finishing. The event listener is notified
	 * with action in every case.
	 */
	private void dismiss(OnPhotoEventListener.CardViewAction action) {
        Logger.debug(getClassName(), "dismiss", "");
		if (mOnPhotoAnimationHandler != null) {
			mOnPhotoAnimationHandler.prepareThumbAnimation(null, true);
			mOnPhotoAnimationHandler = null;
		}

        if(getFragmentManager() != null && !mPause) {
            if (mFragmentId < 0) {
                Logger.debug(getClassName(), "dismiss", "mFragmentId < 0");
                getFragmentManager().popBackStackImmediate(CLASS_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                Logger.debug(getClassName(), "dismiss",
                        "getFragmentManager().popBackStackImmediate(mFragmentId, FragmentManager.POP_BACK_STACK_INCLUSIVE)");
                FragmentManager fragmentManager = getFragmentManager();
                if(fragmentManager != null && getActivity() != null && !getActivity().isFinishing()) {
                    fragmentManager.popBackStackImmediate(mFragmentId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        }
		if(mOnPhotoEventListener != null) {
			mOnPhotoEventListener.onCardViewEvent(action, null);
		}
	}

	/**
	 * Zooms the card in from the host's thumbnail rectangle. Without one, it uses a rectangle a
	 * fifth of the card's size at its centre. For toPos (0, 455, 1080, 1265) that is (432, 779,
	 * 648, 941). The cached bitmap is shown at once and a full-size load is requested.
	 */
	private void startSelectedPhotoAnimation(final View view, RectF toPos, final int currentIndex) {
		RectF fromRect = null;
		final int index = currentIndex;
		if (mOnPhotoAnimationHandler != null) {
			fromRect = mOnPhotoAnimationHandler.prepareThumbAnimation(mPathName,
					false);
		}
        Logger.debug(getClassName(), "startSelectedPhotoAnimation", "fromRect : " + fromRect);
		if (fromRect == null) {
			float w = toPos.left + toPos.width() / 5 * 2;
			float h = toPos.top + toPos.height() / 5 * 2;
			fromRect = new RectF(w, h, w
					+ toPos.width() / 5, h + toPos.height() / 5);
		}
		final CardViewElementLayout viewGroup = (CardViewElementLayout) view;
		CardViewElementLayout.ViewHolder bundle = viewGroup.getBundle();
		final SImageView imageView = (SImageView) bundle.imageView;
        if(mAdapter != null && mAdapter.getCount() > 0 && viewGroup.getListIndex() >= 0 && viewGroup.getListIndex() < mAdapter.getCount()) {
            Photo photo = mAdapter.getItem(viewGroup.getListIndex());
            imageView.setDrawableWrapper(ImageFetcher.getInstance(SApp.getContext()).getBitmapFromCache(photo.getPathName()));
            imageView.loadImageForRequestedSize(photo, false, 1, true);
            FakeAnimationManager.getFakeView(getActivity()).startAnimation(
                    mPathName, photo.isVideo(), 0, fromRect, toPos,
                    ActivityOrientation.getInstance().getOrientation()
                            + photo.getOrientation(), Duration,
                    new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (mList != null) {
                                view.setVisibility(View.INVISIBLE);
                                mList.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (mList != null) {
                                // Once the zoom ends, gestures are unlocked and scrolling starts
                                // driving the alpha effect. A video opened normally starts playing
                                // in the centre; one opened by double tap switches element mode on
                                // instead.
                                mList.setDoingAnimation(false);
                                mList.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                        focusingAlphaEffect();
                                    }
                                });
                            }

                            if (index >= 0 && index < mAdapter.getCount()) {
                                if (!mVideoDoubleTap) {
                                    if (mList != null && mData != null) {
                                        Album album = mData.getAlbum();
                                        if (album != null) {
                                            Photo photo = album.getPhoto(mPathName);
                                            if (photo != null && photo.isVideo()) {
                                                mList.centerVideoPlay(true);
                                            }
                                        }
                                    }
                                } else if (mList != null) {
                                    mList.setElementMode(true);
                                }
                                view.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            if (mList != null) {
                                mList.setDoingAnimation(false);
                            }

                            if (index >= 0 && index >= mAdapter.getCount()) {
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }
            );
            ViewHelper.setAlpha(bundle.favorButton, 0);
        }
	}

	/**
	 * Draws pending glows, with save and restore around each one. The bottom glow is turned so
	 * glow point (x, y) lands at (width - x, height - y), growing up from the bottom edge. While
	 * draw reports the glow still animating, the overlay invalidates itself again.
	 */
	private void drawEdgeGlowEffect(View edgeEffectGlowView, Canvas canvas) {
		if (mEdgeGlowTop != null) {
			if (!mEdgeGlowTop.isFinished()) {
				final int restoreCount = canvas.save();
				final int width = edgeEffectGlowView.getWidth();

				if (mEdgeGlowTop.draw(canvas)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						edgeEffectGlowView.invalidate(0, 0, width, mEdgeGlowTop.getMaxHeight());
					} else {
						edgeEffectGlowView.invalidate();
					}
				}
				canvas.restoreToCount(restoreCount);
			}
			if (!mEdgeGlowBottom.isFinished()) {
				final int restoreCount = canvas.save();
				final int width = edgeEffectGlowView.getWidth();
				final int height = edgeEffectGlowView.getHeight();

				canvas.translate(-width, height);
				canvas.rotate(180, width, 0);
				if (mEdgeGlowBottom.draw(canvas)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						edgeEffectGlowView.invalidate(0, height - mEdgeGlowBottom.getMaxHeight(), width, height);
					} else {
						edgeEffectGlowView.invalidate();
					}
				}
				canvas.restoreToCount(restoreCount);
			}
		}
	}

	/**
	 * True when cards are marked for deletion and the adapter still has cards.
	 */
	private boolean hasPendingDeletePhoto() {
		return mData.getRemovedList().size() > 0 && mAdapter != null && mAdapter.getCount() > 0;
	}

	/**
	 * Cancel clears the pending list without deleting anything. Confirm commits every pending
	 * deletion through checkDeletePhoto(count, -1). Either way dismissSelf is called again, now
	 * with an empty list, so the exit proceeds. On cancel that call is posted to run after the
	 * click handler returns.
	 */
	private void showAskDeleteDialog() {
		final SDialog dialog = new SDialog(0);
		dialog.setTitle(R.string.title_delete);
		dialog.setMessage(R.string.message_delete_alert_plural);
		dialog.setButtons(R.string.title_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mData.getRemovedList().clear();
                        dismissSelf();
                    }
                });
			}
		}, R.string.title_confirm, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				checkDeletePhoto(mAdapter.getCount(), -1);
                dismissSelf();
			}
		});
		dialog.setRotatable(true);
		dialog.show();
	}

	/**
	 * Commits pending deletions that lie outside the range from firstVisibleItem to
	 * lastVisibleItem; those inside stay pending. Cards before the range also increase
	 * mRemovedItemCount. For pending indexes 2, 5 and 9 with range (4, 7), index 2 is deleted and
	 * counted, index 9 is deleted, and index 5 stays.
	 */
	private void checkDeletePhoto(int firstVisibleItem, int lastVisibleItem) {
        ArrayList<Photo> removeList = mData.getRemovedList();
		for(int i = 0 ; i < removeList.size() ; i++) {
		    Photo p = removeList.get(i);
		    if(p != null) {
                int index = mData.getPhotoList().indexOf(p);
                if(index < firstVisibleItem) {
                    // Steps back because removing the element shifts the next one into slot i.
                    i--;
                    removeList.remove(p);
                    mRemovedItemCount++;
                    Logger.debug(getClassName(), "checkDeletePhoto", "index &lt; first");
                    PhotoManager.getInstance().deletePhoto(p.getPathName());
                } else if(index > lastVisibleItem) {
                    i--;
                    removeList.remove(p);
                    Logger.debug(getClassName(), "checkDeletePhoto", "index &gt; last");
                    PhotoManager.getInstance().deletePhoto(p.getPathName());
                }
            }
		}
	}

	/**
	 * Must be set before the entry animation to get a real thumbnail rectangle; dismiss clears it.
	 */
	public void setOnPhotoAnimationHandler(OnPhotoAnimationHandler handler) {
		mOnPhotoAnimationHandler = handler;
	}

    /**
     * Raises or lowers the music stream by one step, with the system volume UI and the vibrate
     * flag.
     */
    private void onVolumeAdjust(boolean dir) {
        AudioManager am = (AudioManager) SApp.getActivity().getSystemService(Context.AUDIO_SERVICE);
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_VIBRATE | AudioManager.FLAG_SHOW_UI);
    }
}
