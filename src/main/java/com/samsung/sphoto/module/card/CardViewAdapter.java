/*
 * Turns a list of Photo items into card rows. getView either inflates a CardViewElementLayout or
 * reuses a recycled one, then binds it one of two ways. The first or last position becomes a blank
 * padding row when CardViewData asks for video padding. Every other position becomes a full card
 * with image, video surface, buttons and seek bar. Video playback goes through the CardVideoPlayer
 * singleton, and each bind also starts a DurationThread that fills the time labels through
 * mHandler. setViewSize must run before any getView, because every width comes from mViewWidth.
 * saveVideoPlayingInfo and setVisibleIndexesNoAnim only take effect on the next binds of the
 * matching positions, while recycleView and reset undo per-view state.
 */
package com.samsung.sphoto.module.card;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.samsung.sphoto.R;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.module.animator.ViewHelper;
import com.samsung.sphoto.util.DpValues;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.icon.IconFactory;
import com.samsung.sphoto.util.icon.SprButton;
import com.samsung.sphoto.util.widget.SImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Each row it returns is a CardViewElementLayout, and the rest of the class casts to that type
 * without checking.
 */
public class CardViewAdapter extends ArrayAdapter<Photo> {

    private static final String CLASS_NAME = "CardViewAdapter";

    /**
     * Shared with the caller; supplies layout heights, scale, horizontal offset, and the removed
     * and paused-GIF lists read on every bind.
     */
    private CardViewData mData = null;
    /**
     * Tag key the click listener reads for the adapter position; the value stored under it must be
     * an Integer or the cast in the listener fails.
     */
    private static final int TAG_POSITION = R.id.card_view_element_position;

    /**
     * Stays zero until setViewSize is called, and every computed width and height is a multiple of
     * it.
     */
    private int mViewWidth;
    private int mViewHeight;
    private int mMovingVelocity;
    /**
     * Views bound by getView; recycleView removes one, and reset calls reset on each before
     * clearing the list.
     */
    private ArrayList<View> mViewList = new ArrayList<View>();

    /**
     * Orientation-change window set by setOrientationPositions; within this class the fields are
     * only logged in recycleView and cleared by reset.
     */
    private int mOrientationChangeFirstPosition = -1;
    private int mOrientationChangeLastPosition = -1;
    private int mOrientationChangeViewCount = 0;
    private int mRecycledViewCount = 0;

    /**
     * Inclusive range of positions to bind without load animation; -1 for both matches no
     * position, because every position is at least 0.
     */
    private int mFirstVisibleIndexNoAnim = -1;
    private int mLastVisibleIndexNoAnim = -1;

    /**
     * Within this class only onEditButtonClick is ever invoked, from the row click listener.
     */
    public interface OnCardAdapterListener {
        void stopAllVideos(int videoIndex);
        void onStartVideo();
        void onCompletion();
        void onEditButtonClick(View view, Photo photo, int position);
    }

    /**
     * textViewResourceId goes to ArrayAdapter; items arrive through the inherited add methods, and
     * getCount and getItem come from there.
     */
    public CardViewAdapter(Context context, int textViewResourceId, CardViewData data) {
        super(context, textViewResourceId);
        mData = data;
    }

    /**
     * Must be called before rows are bound, since getView and setViewHeight size everything from
     * the width.
     */
    public void setViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
    }

    private OnCardAdapterListener mOnCardAdapterListener;

    public void setOnCardAdapterListener(OnCardAdapterListener listener) {
        mOnCardAdapterListener = listener;
    }

    public void setMovingVelocity(int movingVelocity) {
        // Stores only the magnitude, so a velocity of -1200 and one of 1200 both read back as
        // 1200.
        mMovingVelocity = Math.abs(movingVelocity);
    }

    public int getMovingVelocity() {
        return mMovingVelocity;
    }


    /**
     * Attached to every inflated row. For the recover button the position tag is read from the
     * button's parent instead of the clicked view.
     */
    private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.debug(CLASS_NAME, "onCLick", "mOnButtonClickListener");
            View buttonLayoutView = view;
            switch (view.getId()) {
                case R.id.btn_card_view_info:
                    Logger.debug(CLASS_NAME, "onClick", "R.id.btn_card_view_info");
                    break;
                case R.id.btn_card_recover_spr:
                    buttonLayoutView = (View)view.getParent();
                    break;
            }

            // Without a position tag the click is logged and ignored.
            if(buttonLayoutView != null && buttonLayoutView.getTag(TAG_POSITION) != null) {

                // Callback
                Logger.debug(CLASS_NAME, "mOnButtonClickListener", "onClick");
                int pos = (Integer)buttonLayoutView.getTag(TAG_POSITION);
                if(mOnCardAdapterListener != null) {
                    // getItem throws when the tagged position is past the current item count, for
                    // example after items were removed. The trace is printed and the listener is
                    // not called.
                    try {
                        mOnCardAdapterListener.onEditButtonClick(buttonLayoutView, getItem(pos), pos);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View returnView = convertView;
        // The view holder bundle and the click listener are set up only at inflation; recycled
        // views keep both.
        if(returnView == null) {
            LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            returnView = inflater.inflate(R.layout.card_view_element, parent, false);
            ((CardViewElementLayout)returnView).makeBundle();
            returnView.setOnClickListener(mOnButtonClickListener);
        }

        final boolean needFirstVideoPadding;
        final boolean needLastVideoPadding;

        // Only position 0 and position getCount()-1 can become padding rows, and only when
        // CardViewData requests it for that end.
        if(position == 0 && mData.needFirstVideoPadding()) {
            needFirstVideoPadding = true;
        } else {
            needFirstVideoPadding = false;
        }
        if(position == getCount()-1 && mData.needLastVideoPadding()) {
            needLastVideoPadding = true;
        } else {
            needLastVideoPadding = false;
        }

        if(needFirstVideoPadding) {
            Photo photo = getItem(position);
            int orientation = CardViewUtils.getOrientation();
            // Padding rows use only the screen orientation, not the photo's own rotation. With
            // ratio 0.75 at 90 degrees the ratio becomes 1/0.75 ≈ 1.333; a 1080 width gives 1440
            // plus the top-bottom layout height.
            boolean isHorizontal = orientation % 180 == 0;
            float ratio = isHorizontal? photo.getRatio() :  1 / photo.getRatio();

            int videoPaddedLayoutHeight = (int)(mViewWidth * ratio) + mData.getTopBottomLayoutHeight();

            ((CardViewElementLayout)returnView).setIsForPadding(true);
            ViewGroup.LayoutParams params = returnView.getLayoutParams();
            // A view with no params gets new ones; otherwise the existing params object is changed
            // in place.
            if(params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoPaddedLayoutHeight);
                returnView.setLayoutParams(params);
            }

            // If new params were just created the height is already set, so this line matters only
            // for existing params.
            params.height = videoPaddedLayoutHeight;
        } else if(needLastVideoPadding) {
            Photo photo = getItem(position);
            int orientation = CardViewUtils.getOrientation();
            boolean isHorizontal = orientation % 180 == 0;
            float ratio = isHorizontal? photo.getRatio() :  1 / photo.getRatio();

            int videoPaddedLayoutHeight = (int)(mViewWidth * ratio) + mData.getTopBottomLayoutHeight();

            ((CardViewElementLayout)returnView).setIsForPadding(true);
            ViewGroup.LayoutParams params = returnView.getLayoutParams();
            if(params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoPaddedLayoutHeight);
                returnView.setLayoutParams(params);
            }

            params.height =  videoPaddedLayoutHeight;
        } else {
            ((CardViewElementLayout)returnView).setIsForPadding(false);
            // Undoes a fixed padding height left on a recycled view by resetting it to
            // WRAP_CONTENT.
            ViewGroup.LayoutParams params = returnView.getLayoutParams();
            if(params != null) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            CardViewElementLayout.ViewHolder bundle = ((CardViewElementLayout)returnView).getBundle();

            Photo photo = getItem(position);
            // Sums the photo's rotation and the screen's, e.g. 90 + 270 = 360, which is horizontal
            // because 360 % 180 == 0.
            int orientation = photo.getOrientation() + CardViewUtils.getOrientation();

            boolean isHorizontal = orientation % 180 == 0;
            boolean isRemoved = checkItemRemoved(bundle, photo);
            boolean isVideo = photo.isVideo();
            boolean isGif = photo.isGif();
            final boolean isLeft = position == 0;
            final boolean isRight = position == getCount()-1;

            // A GIF gets the GIF icon even if isVideo is also true, because the GIF branch is
            // checked first.
            if(isGif) {
                IconFactory.setBackgroundCompat(bundle.playCenter, IconFactory.getDrawableForResource(R.drawable.ic_gif, 1));
            }
            else if(isVideo) {
                IconFactory.setBackgroundCompat(bundle.playCenter, IconFactory.getDrawableForResource(R.drawable.ic_viewmode_film, 1));
            }

            ((CardViewElementLayout)returnView).setIsVideo(isVideo);
            ((CardViewElementLayout)returnView).setListIndex(position);
            ((CardViewElementLayout)returnView).setRemoved(isRemoved);

            // Status 1 marks a video that resumes playing
            int status = 0;
            // For videos this value is replaced by the player's real state, so the resume index
            // only forces isPlaying for non-video items.
            boolean isPlaying = false;
            if (mPlayingIndexToResume == position) {
                status = 1;
                isPlaying = true;
            }
            ((CardViewElementLayout)returnView).setStatus(status);
            ((CardViewElementLayout)returnView).setButtonsVisibility();

            if(isVideo) {
                TextureView textureview = bundle.textureView;

                isPlaying = CardVideoPlayer.getInstance().isPlaying(position);

                // The surface is hidden before its params are resized. It ends up GONE unless the
                // video is playing or a resume is pending; in those cases it stays INVISIBLE and
                // keeps its layout size.
                if(!isPlaying) {
                    textureview.setVisibility(View.INVISIBLE);
                }

                FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams)textureview.getLayoutParams();
                if(params1 != null) {
                    params1.width = mViewWidth;
                    // The height follows the media aspect: width 1080 with ratio 0.5625 gives
                    // Math.round(607.5) = 608.
                    params1.height = Math.round(params1.width * (isHorizontal? photo.getRatio() :  1 / photo.getRatio()));

                    ((CardViewElementLayout) returnView).calculateTextureViewMatrix(orientation);
                }
                if(!isPlaying && status != 1) {
                    textureview.setVisibility(View.GONE);
                }

                SprButton textureFavorButton = (SprButton)bundle.favorButton;
                textureFavorButton.setChecked(photo.getIsFavorite());
            } else if(isGif) {
                TextureView textureview = bundle.textureView;
                textureview.setVisibility(View.GONE);

                SprButton textureFavorButton = (SprButton)bundle.favorButton;
                textureFavorButton.setChecked(photo.getIsFavorite());
            } else {
                TextureView textureview = bundle.textureView;
                textureview.setVisibility(View.GONE);
            }

            FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams)bundle.textureView.getLayoutParams();
            if(params1 != null) {
                // A video at position 0 keeps whatever top margin it already had; every other row
                // gets the top layout height.
                if (!(isLeft && isVideo)) {
                    params1.topMargin = mData.getTopLayoutHeight();
                }
            }

            SImageView imageView = (SImageView)bundle.imageView;
            imageView.setDrawableWrapper(null);
            // While a video plays, the thumbnail is hidden so the texture surface shows through;
            // otherwise removed items are dimmed to 0.3 alpha.
            if(isPlaying) { // video
                imageView.setVisibility(View.INVISIBLE);
            } else { // image
                imageView.setAlpha(isRemoved ? 0.3f : 1.0f);
                imageView.setVisibility(View.VISIBLE);
            }

            // Video thumbnails are drawn on a hardware layer, and all other thumbnails have their
            // layer type cleared back to none.
            if(photo.isVideo()) {
                imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                imageView.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            // Sizes the image, round frame and content container using the same orientation and
            // ratio rules.
            setViewHeight(position, photo, returnView, bundle);
            // Videos always render at full width, while images use the shared zoom scale from
            // CardViewData.
            float scale = isVideo ? 1.0f : mData.scale;
            View roundFrame = bundle.roundFrame;

            ((CardViewElementLayout)returnView).setRotation(CardViewUtils.getOrientation());

            if(isVideo) {
                Logger.debug(CLASS_NAME, "getView", "SeekBar VISIBLE");
                // A new listener replaces the one left from an earlier binding, so a recycled seek
                // bar always seeks the current position and texture.
                bundle.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        Logger.debug(CLASS_NAME, "getView", "seekBar position: " + progress);
                        // Only drags by the user seek; progress updates set by code do not.
                        if(fromUser) {
                            CardVideoPlayer.getInstance().seekTo(bundle.textureView, position, progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        Logger.debug(CLASS_NAME, "getView", "onStartTrackingTouch");
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Logger.debug(CLASS_NAME, "getView", "onStopTrackingTouch] ThumbOffset: " + seekBar.getProgress());
                        // Seeks once more to the final thumb position when the drag ends.
                        CardVideoPlayer.getInstance().seekTo(bundle.textureView, position, seekBar.getProgress());
                    }
                });

                // Video cards are never shifted, while images and their round frame move together
                // by mData.posX.
                ViewHelper.setTranslationX(imageView, 0);
                ViewHelper.setTranslationX(roundFrame, 0);
            } else {
                ViewHelper.setTranslationX(imageView, mData.posX);
                ViewHelper.setTranslationX(roundFrame, mData.posX);
            }

            // Detach the previous drawable before loading a new image
            Drawable beforeDrawableWrapper = imageView.getDrawableWrapper();
            if(beforeDrawableWrapper != null) {
                beforeDrawableWrapper.setCallback(null);
            }
            // Clears the old image so a recycled row does not show the previous photo while the
            // new one loads.
            imageView.setImageDrawable(null);

            imageView.setImageRotation(orientation);

            boolean noAnimation = false;

            // Positions inside the window are loaded without animation. Once a position past the
            // window's end is bound, the window is cleared; for a window of 4 to 7, binding 8
            // resets both ends to -1.
            if(position >= mFirstVisibleIndexNoAnim && position <= mLastVisibleIndexNoAnim) {
                Logger.debug(CLASS_NAME, "getView", "visibleOnDelete pos : " +  position);
                noAnimation = true;
            }
            if(position > mLastVisibleIndexNoAnim) {
                Logger.debug(CLASS_NAME, "getView", "visibleOnDelete reset");
                mFirstVisibleIndexNoAnim = -1;
                mLastVisibleIndexNoAnim = -1;
            }
            imageView.setScale(scale);
            // The second argument is the negation of noAnimation.
            imageView.loadImageForRequestedSize(photo, !noAnimation, 1, true);

            // A GIF on the paused list is stopped and its buttons shown, but only if its
            // GifDrawable is already set on the view right after the load call.
            if(isGif && mData.getPausedGifList().contains(photo)) {
                Drawable drawable = imageView.getDrawableWrapper();
                if(drawable != null && drawable instanceof GifDrawable) {
                    ((GifDrawable)drawable).stop();
                    ((CardViewElementLayout)returnView).showButtons(true, false);
                }
            }

            mViewList.add(returnView);

            // Resumes the first saved video: it plays without the extra flag, gets sound focus,
            // and seeks to the saved offset. Clearing both fields makes the resume happen only
            // once.
            if (mPlayingIndexToResume == position) {
                CardVideoPlayer.getInstance().playVideo(bundle.textureView, photo, position, false);
                CardVideoPlayer.getInstance().setSoundFocus(bundle.textureView, photo, position);
                ((CardViewElementLayout) returnView).setStatus(1);
                CardVideoPlayer.getInstance().seekTo(bundle.textureView, position, mPrevPosition1);
                mPlayingIndexToResume = -1;
                mPrevPosition1 = -1;
            }
            // The second saved slot works the same way, so two videos can be resumed after a
            // rebuild.
            if (mPlayingIndexToResume2 == position) {
                CardVideoPlayer.getInstance().playVideo(bundle.textureView, photo, position, false);
                CardVideoPlayer.getInstance().setSoundFocus(bundle.textureView, photo, position);
                ((CardViewElementLayout) returnView).setStatus(1);
                CardVideoPlayer.getInstance().seekTo(bundle.textureView, position, mPrevPosition2);
                mPlayingIndexToResume2 = -1;
                mPrevPosition2 = -1;
            }

            if (photo != null && photo.isLockedByFingerprint()) {
                bundle.lockedView.setVisibility(View.VISIBLE);
            } else {
                bundle.lockedView.setVisibility(View.INVISIBLE);
            }

        }

        Photo p = getItem(position);
        // Runs for padding rows too. Putting the new thread in the map under this holder replaces
        // any older one, so only the newest thread may write the labels.
        DurationThread thread = new DurationThread(p, ((CardViewElementLayout)returnView).getBundle());
        mDurationThreads.put(((CardViewElementLayout)returnView).getBundle(), thread);
        thread.start();

        return returnView;
    }

    // Latest duration thread per holder, touched only on the UI thread
    private final HashMap<CardViewElementLayout.ViewHolder, DurationThread> mDurationThreads = new HashMap<CardViewElementLayout.ViewHolder, DurationThread>();

    /**
     * Reloads an image without calling getView; the second argument is false here.
     */
    public void refreshImageView(Photo photo, SImageView iv) {
        iv.loadImageForRequestedSize(photo, false, 1, true);
    }


    // Reads the media duration in the background and posts the time labels to the UI thread
    class DurationThread extends Thread {
        /**
         * Each thread keeps its own photo and holder, fixed when the row was bound.
         */
        private Photo photo = null;
        private CardViewElementLayout.ViewHolder bundle;
        private int duration = 0;

        public DurationThread(Photo p, CardViewElementLayout.ViewHolder b) {
            photo = p;
            bundle = b;
        }

        /**
         * A null photo skips the media read and posts "0" times. A null path returns without
         * posting, so the labels stay unchanged.
         */
        public void run() {
            if (photo != null) {
                String targetPath = photo.getPathName();

                if (targetPath == null) {
                    return;
                }

                // duration
                MediaPlayer mp = new MediaPlayer();

                // prepare runs synchronously on this thread. On IOException, the duration stays
                // zero.
                try {
                    // prepare blocks this worker thread, and the player is released after the try
                    // whether or not reading succeeded.
                    mp.setDataSource(photo.getPathName());
                    mp.prepare();
                    duration = mp.getDuration();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mp.release();
            }

            // The current-time label is always reset to zero; only the duration label reflects the
            // media.
            final String cur = CardViewElementLayout.getTime(0);
            final String dur = CardViewElementLayout.getTime(duration);

            // mHandler was created with the no-argument constructor, so the Runnable runs on the
            // looper of the thread that built the adapter.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the update when a later bind replaced this thread for the same
                        // holder, so a reused row does not show a stale duration.
                        if(bundle != null && mDurationThreads.get(bundle) == DurationThread.this) {
                            mDurationThreads.remove(bundle);
                            if(bundle.currPosition != null) {
                                bundle.currPosition.setText(cur);
                            }
                            if(bundle.duration != null) {
                                bundle.duration.setText(dur);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The removed state decides button visibility. Removed items show the recover button and hide
     * the favorite button. Other items show the favorite button only when they are videos, and the
     * button layout stays visible in both cases.
     */
    private boolean checkItemRemoved(CardViewElementLayout.ViewHolder bundle, Photo photo) {
        boolean isRemoved = mData.getRemovedList().contains(photo);

        if(isRemoved) {
            // Removed -> show recover button, dimmed thumbnail
            bundle.imageView.setAlpha(0.3f);
            bundle.recoverButton.setVisibility(View.VISIBLE);
            bundle.buttonLayout.setVisibility(View.VISIBLE);
            bundle.favorButton.setVisibility(View.GONE);
        } else {
            // Not removed -> hide recover button, non-dimmed thumbnail
            bundle.imageView.setAlpha(1.0f);
            bundle.recoverButton.setVisibility(View.GONE);

            if (photo.isVideo()) {
                bundle.favorButton.setVisibility(View.VISIBLE);
            } else {
                bundle.favorButton.setVisibility(View.GONE);
            }

            bundle.buttonLayout.setVisibility(View.VISIBLE);
        }
        return isRemoved;
    }

    /**
     * The count is inclusive: first 3 and last 5 give 5 - 3 + 1 = 3 views.
     */
    public void setOrientationPositions(int first, int last) {
        Logger.debug(CLASS_NAME, "setOrientationPositions", first + " ~ " + last);
        mOrientationChangeFirstPosition = first;
        mOrientationChangeLastPosition = last;

        mOrientationChangeViewCount = last - first + 1;
        mRecycledViewCount = 0;
    }

    /**
     * The view always leaves mViewList. Only a list index inside the current count also stops its
     * video, cancels its image load and marks it unbound with -1.
     */
    public void recycleView(CardViewElementLayout view) {
        if(view == null) {
            return;
        }

        mViewList.remove(view);
        int pos = view.getListIndex();

        Logger.debug(CLASS_NAME, "recycleView", "oriFirst : " + mOrientationChangeFirstPosition + ", oriLast : " + mOrientationChangeLastPosition + ", oriCount : " + mOrientationChangeViewCount + ", recycleCnt : " + mRecycledViewCount + ", pos : " + pos);

        if(pos < 0 || pos > (getCount()-1)) {
            return;
        }

        CardVideoPlayer.getInstance().stopVideo(view.getBundle().textureView, getItem(pos), pos);
        SImageView imageView = (SImageView)view.getBundle().imageView;
        imageView.cancelLoadImage();
        imageView.setDrawableWrapper(null);
        view.setListIndex(-1);
    }

    /**
     * Call before rebinding rows so getView knows which positions to load without animation.
     */
    public void setVisibleIndexesNoAnim(int first, int last) {
        mFirstVisibleIndexNoAnim = first;
        mLastVisibleIndexNoAnim = last;

        Logger.debug(CLASS_NAME, "setVisibleIndexesNoAnim", "first : " + first + ", last : " + last);
    }

    /**
     * Also switches CardViewElementLayout's static mode off for all rows and clears every window
     * and counter back to its unset value.
     */
    public void reset() {
        Logger.debug(CLASS_NAME, "reset", "viewList size : " + mViewList.size());
        for(View v : mViewList) {
            ((CardViewElementLayout)v).reset();
        }
        CardViewElementLayout.setMode(false);
        mViewList.clear();
        mOrientationChangeFirstPosition = -1;
        mOrientationChangeLastPosition = -1;
        mOrientationChangeViewCount = 0;
        mRecycledViewCount = 0;

        mFirstVisibleIndexNoAnim = -1;
        mLastVisibleIndexNoAnim = -1;
    }


    private Handler mHandler = new Handler();

    /**
     * Positions to resume on the next bind, -1 meaning none; getView clears each slot once it has
     * used it.
     */
    private int mPlayingIndexToResume = -1;
    private int mPlayingIndexToResume2 = -1;

    /**
     * Playback offsets passed to seekTo for the matching resume slot.
     */
    private int mPrevPosition1 = -1;
    private int mPrevPosition2 = -1;

    private boolean mFromOrientation = false;

    /**
     * Call before the rows are rebound; index1 pairs with pos1 and index2 with pos2.
     */
    public void saveVideoPlayingInfo(int index1, int index2, int pos1, int pos2) {
        mPlayingIndexToResume = index1;
        mPlayingIndexToResume2 = index2;

        mPrevPosition1 = pos1;
        mPrevPosition2 = pos2;

        Logger.debug(CLASS_NAME, "saveVideoPlayingInfo", "index : " + index1 + ", pos1 : " + mPrevPosition1);
    }

    /**
     * Convenience overload that takes the holder from the view itself.
     */
    public void setViewHeight(int position, Photo photo, View v) {
        setViewHeight(position, photo, v, ((CardViewElementLayout)v).getBundle());
    }

    public void setViewHeight(int position, Photo photo, View v, CardViewElementLayout.ViewHolder bundle) {

        int orientation = photo.getOrientation() + CardViewUtils.getOrientation();

        boolean isHorizontal = orientation % 180 == 0;
        boolean isRight = position == getCount()-1;

        float scale = photo.isVideo() ? 1.0f : mData.scale;
        float ratio = isHorizontal? photo.getRatio() :  1 / photo.getRatio();
        // The ratio never drops below CardViewData's minimum, so very wide images still get some
        // height.
        ratio = Math.max(ratio, mData.getMinimumRatio());

        FrameLayout.LayoutParams params;

        // ImageView
        params = (FrameLayout.LayoutParams)bundle.imageView.getLayoutParams();
        // With width 1080 and scale 0.9 the width is 972; a ratio of 0.5 then gives a height of
        // 486.
        params.width = Math.round(mViewWidth * scale);
        Logger.debug(CLASS_NAME, "setViewHeight", "Before] lp.width: " + params.width);
        params.height = Math.round(params.width * ratio);
        // The height is clamped to at least 95dp, converted to pixels by DpValues.
        params.height = params.height > DpValues.get(95) ? params.height : DpValues.get(95); // 95dp

        Logger.debug(CLASS_NAME, "setViewHeight", "After] lp.width: " + params.width);
        params.topMargin = mData.getTopLayoutHeight();
        bundle.imageView.requestLayout();

        // Status (Rounding)
        View roundFrame = bundle.roundFrame;
        FrameLayout.LayoutParams roundParams = (FrameLayout.LayoutParams)roundFrame.getLayoutParams();
        Logger.debug(CLASS_NAME, "getView", "round w : " + params.width + ", h : " + params.height);
        // The round frame uses the same width, ratio and 95dp floor as the image so the two
        // overlap exactly.
        roundParams.width = Math.round(mViewWidth * scale);
        roundParams.height = Math.round(roundParams.width * ratio);
        roundParams.height = Math.round(roundParams.width * ratio) > DpValues.get(95)? Math.round(roundParams.width * ratio) : DpValues.get(95); // 95dp
        roundParams.topMargin = mData.getTopLayoutHeight();
        roundFrame.requestLayout();

        // Button Layout
        FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams)bundle.buttonLayout.getLayoutParams();
        buttonParams.bottomMargin = mData.getBottomLayoutHeight();

        View contentContainerView = v.findViewById(R.id.content_container);
        ViewGroup.LayoutParams contentLp = contentContainerView.getLayoutParams();
        if(contentLp != null) {
            // The container covers image plus both margins: 486 + 150 top + 200 bottom would give
            // 836.
            contentLp.height = params.height + params.topMargin + buttonParams.bottomMargin;
        }

        v.requestLayout();
    }
}
