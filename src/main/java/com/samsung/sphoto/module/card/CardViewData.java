/*
 * Models a vertical list of photo and video cards whose heights are stored as multiples of the
 * view width, so pixel offsets can be derived for any zoom scale. setAlbum copies the album's
 * photos and wraps a leading or trailing video with PaddingPhoto entries. It then starts a
 * low-priority thread that fills four prefix-sum tables and four totals, one set per orientation,
 * keeping photo heights apart from video heights because only photos are multiplied by scale.
 * getListHeight, getOffsetToIndex, findIndexByDistance and getDistance turn those tables into
 * pixels, and getDistance also snaps a scroll gesture onto a card. Reads of the tables lock on the
 * vertical photo table, the same lock the calculation holds.
 */
package com.samsung.sphoto.module.card;

import android.os.SystemClock;

import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class CardViewData {
    private static final String CLASS_NAME = "CardViewData";
    public static final float MAX_SCALE =               4F;
    public static final float MIN_SCALE =               1F;
    public static final boolean DEBUG =                 false;
    /**
     * Layout heights, view size, icon height and minimum ratio are static, so every instance
     * shares them, and each constructor or setViewSize call overwrites them for all instances.
     */
    private static int mTopHeight =                     0;
    private static int mBottomHeight =                  0;
    private static int mViewWidth, mViewHeight, mIconHeight;
    private static float mMinimumRatio;
    /**
     * Multiplier applied to photo card heights only; video and padding heights are never scaled.
     */
    public float scale =                                MIN_SCALE;
    public float posX =                                 0;
    private ArrayList<Photo> removed =                  new ArrayList<Photo>();
    private ArrayList<Photo> pausedGif =                new ArrayList<Photo>();
    public List<Boolean> openedRight =                  new ArrayList<Boolean>();
    private ArrayList<Photo> mPhotoList =               null;
    /**
     * Entry i of each accumulated list is the sum of the heights, in view widths, of items 0 to
     * i-1. Entry 0 is therefore 0, and an item's own height is the next entry minus its own. The
     * Horizon lists use the inverted ratio for a rotated screen.
     */
    private ArrayList<Float> mAccumulatedHeightRatioPhotoList =     new ArrayList<Float>();
    private ArrayList<Float> mAccumulatedHeightRatioPhotoListHorizon =     new ArrayList<Float>();
    private ArrayList<Float> mAccumulatedHeightRatioVideoList =     new ArrayList<Float>();
    private ArrayList<Float> mAccumulatedHeightRatioVideoListHorizon =     new ArrayList<Float>();
    private Album mAlbum =                              null;
    /**
     * Each total equals the accumulated value one past the last item; getCardHeight uses the
     * totals for the last card.
     */
    private float mTotalPhotoHeightRatio =              0F;
    private float mTotalVideoHeightRatio =              0F;
    private float mTotalPhotoHeightRatioHorizon =              0F;
    private float mTotalVideoHeightRatioHorizon =              0F;
    /**
     * Stays -1 until setSelectedIndex is called.
     */
    private int mSelectedIndex =                        -1;
    private boolean mFirstVideoPadding = false;
    private boolean mLastVideoPadding = false;

    /**
     * Raised before the background calculation starts and cleared when it finishes; getDistance
     * returns the raw distance while it is set. It is volatile so that the UI thread sees the
     * worker's write.
     */
    private volatile boolean calculating = false;

    public CardViewData (int topHeight, int bottomHeight, int titleViewHeight, int iconHeight) {
        mTopHeight = topHeight;
        mBottomHeight = bottomHeight;
        mIconHeight = iconHeight;
        // Minimum card height as a fraction of screen width: icon plus title height. For example,
        // icon 120 plus title 96 on a 1080-wide screen gives 0.2, so no card is shorter than 0.2
        // view widths.
        mMinimumRatio = (float)(mIconHeight + titleViewHeight) / (float)Utils.getScreenSize().x;
    }

    public float getMinimumRatio() {
        return mMinimumRatio;
    }

    public void setViewSize(int viewWidth, int viewHeight) {
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
    }

    public ArrayList<Photo> getRemovedList() {
        return removed;
    }
    public ArrayList<Photo> getPausedGifList() {
        return pausedGif;
    }

    private void setList(List<Photo> list) {
        // The copy keeps the inserted padding entries out of the album's own list.
        mPhotoList = new ArrayList<Photo>(list);
        if(mPhotoList == null || mPhotoList.isEmpty()) {
            // An empty list clears the tables synchronously on the calling thread and starts no
            // worker.
            calculateAccumulatedHeight(mPhotoList);
            return;
        }

        if(list.size() > 0) {
            Photo photo = list.get(0);
            if(photo != null && photo.isVideo()) {
                // A leading video gets a padding card sized to half the screen height left over
                // after the video at full screen width, minus one top-plus-bottom layout height.
                // For example, on a 1080x1920 screen with ratio 0.5625 and layout 80, the video is
                // 607 px and the padding is (1920-607)/2-80 = 576.
                final int mediaSize = (int)(Utils.getScreenSize().x * photo.getRatio());
                final int mediaPaddingSize = (Utils.getScreenSize().y - mediaSize) / 2 - getTopBottomLayoutHeight();

                // The horizontal variant divides by the ratio, matching the inverted ratio used in
                // the Horizon tables.
                final int mediaSize_h = (int)(Utils.getScreenSize().x / photo.getRatio());
                final int mediaPaddingSize_h = (Utils.getScreenSize().y - mediaSize_h) / 2 - getTopBottomLayoutHeight();

                mFirstVideoPadding = true;
                PaddingPhoto padding = new PaddingPhoto();
                padding.setPaddingSizes(mediaPaddingSize, mediaPaddingSize_h);
                mPhotoList.add(0, padding);
            } else {
                mFirstVideoPadding = false;
            }
            if(list.size() > 1) {
                photo = list.get(list.size() - 1);
                if(photo != null && photo.isVideo()) {
                    final int mediaSize = (int)(Utils.getScreenSize().x * photo.getRatio());
                    // The trailing padding subtracts the top-plus-bottom height twice, so with the
                    // numbers above it would be 656-160 = 496.
                    final int mediaPaddingSize = (Utils.getScreenSize().y - mediaSize) / 2 - getTopBottomLayoutHeight() * 2;

                    final int mediaSize_h = (int)(Utils.getScreenSize().x / photo.getRatio());
                    final int mediaPaddingSize_h = (Utils.getScreenSize().y - mediaSize_h) / 2 - getTopBottomLayoutHeight() * 2;

                    mLastVideoPadding = true;
                    PaddingPhoto padding = new PaddingPhoto();
                    padding.setPaddingSizes(mediaPaddingSize, mediaPaddingSize_h);
                    // With a leading pad, every real item's index in this list is one higher than
                    // in the album list.
                    mPhotoList.add(mPhotoList.size(), padding);
                } else {
                    mLastVideoPadding = false;
                }
            } else {
                mLastVideoPadding = false;
            }
        } else {
            mFirstVideoPadding = false;
            mLastVideoPadding = false;
        }


        // The flag is raised here, before the worker exists, so getDistance stops snapping at once
        // rather than after the thread is scheduled.
        calculating = true;
        Thread  th = new Thread("CardViewDataCalculate") {
            @Override
            public void run() {
                CardViewData.this.calculateAccumulatedHeight(mPhotoList);
            }
        };
        // Until the worker takes the lock, readers still see the previous list's tables.
        // getListHeight reads the totals without the lock.
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }
    public boolean needFirstVideoPadding() {
        return mFirstVideoPadding;
    }
    public boolean needLastVideoPadding() {
        return mLastVideoPadding;
    }
    private void calculateAccumulatedHeight(ArrayList<Photo> list) {
        synchronized( mAccumulatedHeightRatioPhotoList ) {
            // Proceeds only if the field still equals, element by element, the list the caller
            // read. A list replaced while this call waited for the lock is left to its own
            // calculation.
            if(mPhotoList.equals(list)) {
                if(list == null || list.size() == 0) {
                    mAccumulatedHeightRatioPhotoList.clear();
                    mAccumulatedHeightRatioVideoList.clear();
                    mAccumulatedHeightRatioPhotoListHorizon.clear();
                    mAccumulatedHeightRatioVideoListHorizon.clear();
                    return;
                }
                calculating = true;
                SystemClock.elapsedRealtime();
                float tempPhotoHeight = 0, tempVideoHeight = 0, tempPhotoHeightHorizon = 0, tempVideoHeightHorizon = 0;
                mAccumulatedHeightRatioPhotoList.clear();
                mAccumulatedHeightRatioVideoList.clear();
                mAccumulatedHeightRatioPhotoListHorizon.clear();
                mAccumulatedHeightRatioVideoListHorizon.clear();
                // Entries are stored before item i's height is added, which makes each entry the
                // top edge of card i.
                for(int i=0; i<list.size(); i++) {
                    mAccumulatedHeightRatioPhotoList.add(i, tempPhotoHeight);
                    mAccumulatedHeightRatioPhotoListHorizon.add(i, tempPhotoHeightHorizon);
                    mAccumulatedHeightRatioVideoList.add(i, tempVideoHeight);
                    mAccumulatedHeightRatioVideoListHorizon.add(i, tempVideoHeightHorizon);
                    Photo photo = list.get(i);
                    if(photo != null) {
                        if(photo.isVideo()) {
                            // A card's height is the item's ratio when its orientation is 0 or
                            // 180, and its inverse otherwise, raised to mMinimumRatio; the Horizon
                            // value swaps the two. For example, ratio 0.75 at orientation 90 gives
                            // 1.333 upright and 0.75 horizontal.
                            float videoHeight = photo.getOrientation() % 180 == 0 ? photo.getRatio() : 1 / photo.getRatio();
                            float videoHeightHorizon = photo.getOrientation() % 180 == 0 ? 1 / photo.getRatio() : photo.getRatio();
                            videoHeight = Math.max(videoHeight, mMinimumRatio);
                            videoHeightHorizon = Math.max(videoHeightHorizon, mMinimumRatio);
                            tempVideoHeight    += videoHeight;
                            tempVideoHeightHorizon  += videoHeightHorizon;
                        } else if((!needFirstVideoPadding() || i!=0) && (!needLastVideoPadding() || i!=list.size() - 1)) {
                            float photoHeight = photo.getOrientation() % 180 == 0 ? photo.getRatio() : 1 / photo.getRatio();
                            float photoHeightHorizon = photo.getOrientation() % 180 == 0 ? 1 / photo.getRatio() : photo.getRatio();
                            photoHeight = Math.max(photoHeight, mMinimumRatio);
                            photoHeightHorizon = Math.max(photoHeightHorizon, mMinimumRatio);
                            tempPhotoHeight += photoHeight;
                            tempPhotoHeightHorizon += photoHeightHorizon;
                        } else {
                            float photoHeight;
                            float photoHeightHorizon;
                            // photo is dummy and needs some height; counted as unscaled like videos
                            if(photo instanceof PaddingPhoto) {
                                // Padding heights skip the mMinimumRatio floor. The horizontal
                                // height takes the reciprocal of PaddingPhoto's inverted ratio,
                                // which gives horizontal padding divided by screen width.
                                photoHeight = ((PaddingPhoto)photo).getVerticalRatio();
                                photoHeightHorizon = 1 / ((PaddingPhoto)photo).getHorizontalRatio();
                            } else {
                                photoHeight = photo.getRatio();
                                photoHeightHorizon = 1 / photo.getRatio();
                            }
                            tempVideoHeight += photoHeight;
                            tempVideoHeightHorizon += photoHeightHorizon;
                        }
                    }
                }
                mTotalPhotoHeightRatio = tempPhotoHeight;
                mTotalPhotoHeightRatioHorizon = tempPhotoHeightHorizon;
                mTotalVideoHeightRatio = tempVideoHeight;
                mTotalVideoHeightRatioHorizon = tempVideoHeightHorizon;

                calculating = false;
            }
        }
    }
    public int getListHeight() {
        int listHeight = 0;

        if(mPhotoList == null || mPhotoList.isEmpty())
            return 0;

        int listSize = mPhotoList.size();
        // Total pixel height is the zoomed photo heights plus the video heights, in view widths,
        // plus one top-plus-bottom layout per card, minus the first card's top layout. For
        // example, photo 2.0, video 0.5, scale 1, width 1000, layout 50+30 and 3 cards give
        // 2500+240-50 = 2690.
        float photoTotalRatio = CardViewUtils.getOrientation() % 180 == 0 ? mTotalPhotoHeightRatio : mTotalPhotoHeightRatioHorizon;
        float videoTotalRatio = CardViewUtils.getOrientation() % 180 == 0 ? mTotalVideoHeightRatio : mTotalVideoHeightRatioHorizon;
        listHeight = (int)((photoTotalRatio * scale + videoTotalRatio) * mViewWidth)
                   + (getTopBottomLayoutHeight()) * listSize
                   - getTopLayoutHeight();

        return listHeight;
    }
    public int getOffsetToIndex(int selection) {
        int remainedHeightIndex = 0;
        synchronized( mAccumulatedHeightRatioPhotoList ) {
            // An empty table or an index outside it yields 0.
            if(mAccumulatedHeightRatioPhotoList == null || mAccumulatedHeightRatioPhotoList.isEmpty())
                return remainedHeightIndex;
            if(selection < 0 || selection > mAccumulatedHeightRatioPhotoList.size() - 1)
                return remainedHeightIndex;

            ArrayList<Float> photoHeightList = CardViewUtils.getOrientation() % 180 == 0 ? mAccumulatedHeightRatioPhotoList : mAccumulatedHeightRatioPhotoListHorizon;
            ArrayList<Float> videoHeightList = CardViewUtils.getOrientation() % 180 == 0 ? mAccumulatedHeightRatioVideoList : mAccumulatedHeightRatioVideoListHorizon;
            // Measured like getListHeight up to this card. For example, accumulated photo 1.5,
            // video 0, scale 2, width 1000, index 1 and layout 50+30 give 3000+80-50 = 3030.
            float heightRemainedRatio =   (photoHeightList.get(selection) * scale)
                                        + (videoHeightList.get(selection));
            heightRemainedRatio *= mViewWidth;
            remainedHeightIndex = (int)((heightRemainedRatio)
                                   + (getTopBottomLayoutHeight()) * selection
                                   - getTopLayoutHeight());

            return remainedHeightIndex;
        }
    }

    public int getTopBottomLayoutHeight() {
        return mTopHeight + mBottomHeight;
    }
    public int getTopLayoutHeight() {
        return mTopHeight;
    }
    public int getBottomLayoutHeight() {
        return mBottomHeight;
    }
    public ArrayList<Photo> getPhotoList() {
        return mPhotoList;
    }

    /**
     * Turns a raw scroll distance from card fromIndex into one that lands on another card.
     * Otherwise it returns distance unchanged: while calculating, when no card is found, at the
     * first or last card, past either end of the list, or when the target is taller than 1.5 view
     * heights.
     */
    public float getDistance(int fromIndex, float fromViewOffset, int distance) {
        if(calculating) {
            Logger.debug(CLASS_NAME, "getDistance", "total heights calculating");
            return distance;
        }

        synchronized( mAccumulatedHeightRatioPhotoList ) {
            int orientation = CardViewUtils.getOrientation();

            float tempPhotoTotalHeight = orientation % 180 == 0 ? mTotalPhotoHeightRatio : mTotalPhotoHeightRatioHorizon;
            float tempVideoTotalHeight = orientation % 180 == 0 ? mTotalVideoHeightRatio : mTotalVideoHeightRatioHorizon;

            ArrayList<Float> photoHeightList = orientation % 180 == 0 ? mAccumulatedHeightRatioPhotoList : mAccumulatedHeightRatioPhotoListHorizon;
            ArrayList<Float> videoHeightList = orientation % 180 == 0 ? mAccumulatedHeightRatioVideoList : mAccumulatedHeightRatioVideoListHorizon;

            // Unlike getOffsetToIndex, card 0 subtracts no top layout, so its offset is exactly 0.
            final int topHeight = fromIndex == 0 ? 0 : getTopLayoutHeight();
            float offset =  ((photoHeightList.get(fromIndex) * scale)
                          + (videoHeightList.get(fromIndex))) * mViewWidth
                          + ((getTopBottomLayoutHeight() * fromIndex) - topHeight);
            boolean moveUp = distance < 0;

            float targetHeightOfCurrent = getCardHeight(fromIndex, orientation);
            // Scrolling up probes from the current card's bottom edge and scrolling down from its
            // top, so the probe lands in the card the moving edge enters.
            int testIndex = moveUp ? findIndexByDistance(offset + targetHeightOfCurrent + distance)
                                   : findIndexByDistance(offset + distance);
            if(testIndex < 0)
                return distance;
            if(testIndex == fromIndex) {
                // A short drag inside an interior card still advances one card once it exceeds a
                // third of that card's height, for example 400 px on a 900 px card. The float
                // signum is truncated back into the int index.
                if(testIndex > 0 && testIndex < mPhotoList.size() - 1) {
                    if(Math.abs(distance) > (targetHeightOfCurrent / 3)) {
                        testIndex += Math.signum(distance);
                    } else
                        return distance;
                } else {
                    return distance;
                }
            }
            float listHeight = (tempPhotoTotalHeight * scale + tempVideoTotalHeight) * mViewWidth + (getTopBottomLayoutHeight() * mPhotoList.size() - getTopLayoutHeight());

            // A drag that would run past the list's end or start passes through unchanged.
            if(distance >= listHeight - offset)
                return distance;
            if(distance <= -offset)
                return distance;

            // Content height of the target without its layout strips; cards over 1.5 view heights
            // scroll freely instead of snapping.
            float targetHeight = getCardHeight(testIndex, orientation) - getTopBottomLayoutHeight();
            if(targetHeight > mViewHeight * 1.5F) {
                return distance;
            }
            // The adjustment hides the target's top layout and, when the card fits in the view,
            // centres it. For example, view 1600, card 1000 and top 50 give -50+300 = 250.
            float adjust = -getTopLayoutHeight();
            if(targetHeight <= mViewHeight) {
                adjust += (mViewHeight - targetHeight) / 2;
            }
            float testOffset =  ((photoHeightList.get(testIndex) * scale)
                              + (videoHeightList.get(testIndex))) * mViewWidth
                              + ((getTopBottomLayoutHeight() * testIndex) - getTopLayoutHeight());
            offset = testOffset - offset - adjust + fromViewOffset;

            return offset;
        }
    }
    /**
     * Binary search for the card whose span contains the pixel position. Positions at or past
     * getListHeight map to the last card, positions at or below 0 map to the first, and -1 comes
     * back after 100 steps without a match. It is only called inside getDistance's lock.
     */
    private int findIndexByDistance(float distance) {
        int orientation = CardViewUtils.getOrientation();
        ArrayList<Float> photoHeightList = orientation % 180 == 0 ? mAccumulatedHeightRatioPhotoList : mAccumulatedHeightRatioPhotoListHorizon;
        ArrayList<Float> videoHeightList = orientation % 180 == 0 ? mAccumulatedHeightRatioVideoList : mAccumulatedHeightRatioVideoListHorizon;

        int bottomIndex = 0;
        int upperIndex = mPhotoList.size();
        int centerIndex = upperIndex / 2;
        if(distance >= getListHeight()) {
            return mPhotoList.size() - 1;
        } else if(distance <= 0) {
            return 0;
        }

        int searchIndex = 0;
        while(true) {
            float offset =  ((photoHeightList.get(centerIndex) * scale)
                          + (videoHeightList.get(centerIndex))) * mViewWidth
                          + ((getTopBottomLayoutHeight() * centerIndex) - getTopLayoutHeight());
            // Past this card's top: return it if the position is within its height, otherwise
            // narrow to the upper half.
            if(distance > offset) {
                final float targetHeight = getCardHeight(centerIndex, orientation);
                if(distance <= offset + targetHeight)
                    return centerIndex;
                bottomIndex = centerIndex;
                int delta = upperIndex - centerIndex;
                centerIndex += delta / 2;
            } else if(distance < offset) {
                // Before this card's top: the position may fall in the previous card; otherwise
                // narrow to the lower half.
                final float targetHeight = getCardHeight(centerIndex - 1, orientation);
                if(distance >= offset - targetHeight)
                    return centerIndex - 1;
                upperIndex = centerIndex;
                int delta = centerIndex - bottomIndex;
                centerIndex -= delta / 2;
            } else {
                return centerIndex;
            }
            if(++searchIndex > 100)
                return -1;
        }
    }

    /**
     * Pixel height of one card: the next accumulated entry minus this one (the totals stand in for
     * the last card), with the photo part zoomed, times view width, plus the top and bottom
     * layout. For example, photo entries 1.5 and 2.5, scale 2, width 1000 and layout 80 give
     * 2000+80 = 2080.
     */
    private float getCardHeight(int index, int orientation) {
        boolean vertical = orientation % 180 == 0;
        ArrayList<Float> photoHeightList = vertical ? mAccumulatedHeightRatioPhotoList : mAccumulatedHeightRatioPhotoListHorizon;
        ArrayList<Float> videoHeightList = vertical ? mAccumulatedHeightRatioVideoList : mAccumulatedHeightRatioVideoListHorizon;
        boolean last = index + 1 >= photoHeightList.size();
        float nextPhoto = last ? (vertical ? mTotalPhotoHeightRatio : mTotalPhotoHeightRatioHorizon) : photoHeightList.get(index + 1);
        float nextVideo = last ? (vertical ? mTotalVideoHeightRatio : mTotalVideoHeightRatioHorizon) : videoHeightList.get(index + 1);
        return ((nextPhoto - photoHeightList.get(index)) * scale + (nextVideo - videoHeightList.get(index))) * mViewWidth
                + getTopBottomLayoutHeight();
    }

    public Album getAlbum() {
        return mAlbum;
    }
    public void setAlbum(Album album) {
        mAlbum = album;
        // A null album throws here on getPhotoList.
        setList(album.getPhotoList());
    }

    public void resetScale() {
        // Resetting zoom also changes every pixel offset derived from the tables.
        scale = CardViewData.MIN_SCALE;
        posX = 0;
    }

    public int getSelectedIndex() {
        Logger.debug(CLASS_NAME, "getSelectedIndex", "index : " + mSelectedIndex);
        return mSelectedIndex;
    }
    public void setSelectedIndex(int index) {
        Logger.debug(CLASS_NAME, "setSelectedIndex", "index : " + index);
        mSelectedIndex = index;
    }
}
