/*
 * Photo represents one gallery image or video file: its path, record ID, orientation, pixel size,
 * aspect ratio, favourite values, tag and date. The file-probing constructor reads video metadata
 * or decodes image bounds when the given size is not positive, and reports the found size through
 * ModelUtil. Shared ModelUtil objects serve as scratch state; the metadata retriever and bitmap
 * options are locked while in use. Path changes update media records and the thumbnail files keyed
 * by path. saveConfiguration and loadConfiguration must read and write the fields in the same
 * order, behind a length prefix from getConfigurationSizeImpl.
 */
package com.samsung.sphoto.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.samsung.sphoto.SApp;
import com.samsung.sphoto.decoder.ImageFetcher;
import com.samsung.sphoto.decoder.Utils.DecoderUtil;
import com.samsung.sphoto.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Photo implements Comparable<Photo> {

	private static final String CLASS_NAME = Photo.class.getSimpleName();
	private static final boolean DEBUG = false;

	protected String mPathName;
	protected long mID = 1;
	protected int mOrientation = 0;
	protected int mWidth = 1;
	protected int mHeight = 1;
	/**
	 * Height divided by width; it stays at 1.0 while the width is 0.
	 */
	protected float mRatio = 1.0f;
	protected int mFavorite = 0;
	protected boolean mIsFavorite = false;
	protected int mTag = 0;
	/**
	 * The shared ModelUtil.sDate object marks "no date known". It is tested by reference (==), and
	 * a stored time of 0 maps back to it.
	 */
	protected Date mDate = ModelUtil.sDate;
	protected boolean mIsVideo = false;
	protected Class<?> mUserData = null;
	protected boolean mIsSelected = false;	

    protected boolean mIsLockedByFingerprint = false;

	public Photo() {
	}

	/**
	 * Copies every field except mUserData and mIsSelected, so the copy starts unselected with no
	 * user data; the Date object is shared, not cloned.
	 */
	public Photo(Photo photo) {
		mPathName = photo.mPathName;
		mID = photo.mID;
		mOrientation = photo.mOrientation;
		mWidth = photo.mWidth;
		mHeight = photo.mHeight;
		mRatio = photo.mRatio;
		mFavorite = photo.mFavorite;
		mIsFavorite = photo.mIsFavorite;
		mTag = photo.mTag;
		mDate = photo.mDate;
		mIsVideo = photo.mIsVideo;

        mIsLockedByFingerprint = photo.mIsLockedByFingerprint;
	}

	public Photo(String pathname, long id, int orientation, long timeInMillis, int width, int height, boolean isVideo) {
		mPathName = pathname;
		mID = id;
		mOrientation = orientation;
		mWidth = width;
		mHeight = height;
		// The date parsed from the file name wins; timeInMillis is used only when parsing returns
		// the sentinel.
		mDate = ModelUtil.getDateFromName(getName());
		if (mDate == ModelUtil.sDate) {
			ModelUtil.sGregorianCalendar.setTimeInMillis(timeInMillis);
			mDate = ModelUtil.sGregorianCalendar.getTime();
		}

		// With a valid given size, images keep the given orientation, but videos still re-read
		// theirs from the file.
		if (width > 0 && height > 0) {
			if (isVideo)
				mOrientation = ModelUtil.getVideoOrientation(mPathName);
		} else {
			if (isVideo) {
				synchronized (ModelUtil.sMediaMetadataRetriever) {
					ModelUtil.sMediaMetadataRetriever.setDataSource(pathname);
					String swidth = ModelUtil.sMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					String sheight = ModelUtil.sMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					// If either key is missing, the size stays as passed and nothing is reported
					// to ModelUtil.
					if (swidth != null && sheight != null) {
						mWidth = Integer.parseInt(swidth);
						mHeight = Integer.parseInt(sheight);

						if (mWidth > 0 && mHeight > 0) {
							ModelUtil.updateVideoSize(mID, mWidth, mHeight);
						}

						// Below API 17 the rotation is not read, and the passed orientation is
						// kept.
						if (Build.VERSION.SDK_INT >= 17) {
							String srotation = ModelUtil.sMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
							if (srotation != null)
								mOrientation = Integer.parseInt(srotation);
						}
					}
				}
			} else {
				synchronized (ModelUtil.sBitmapOptions) {
					// inJustDecodeBounds fills outWidth and outHeight without allocating pixels,
					// so temp is normally null; on a decode error both are -1 and no size update
					// is sent.
					ModelUtil.sBitmapOptions.inJustDecodeBounds = true;
					Bitmap temp = BitmapFactory.decodeFile(mPathName, ModelUtil.sBitmapOptions);
					mWidth = ModelUtil.sBitmapOptions.outWidth;
					mHeight = ModelUtil.sBitmapOptions.outHeight;
					if (temp != null) {
						temp.recycle();
					}
				}

				if (mWidth > 0 && mHeight > 0) {
					ModelUtil.updateImageSize(mID, mWidth, mHeight);
				}
			}
		}

		// For example, 4000x3000 gives 3000/4000 = 0.75.
		if (mWidth != 0)
			mRatio = (float) mHeight / mWidth;
		mIsVideo = isVideo;
	}

	public Photo(String path, PSInputStream in) throws IOException
	{
		loadConfiguration(path, in);
	}

	public Photo(String pathname, boolean isVideo, int tag, Date date, boolean isFavorite) {
		mIsVideo = isVideo;
		mPathName = pathname;
		mTag = tag;
		mDate = date;
		mIsFavorite = isFavorite;
	}

	public String getPathName() {
		return mPathName;
	}

	public String getPath() {
		return ModelUtil.getPath(mPathName);
	}

	public String getName() {
		return ModelUtil.getName(mPathName);
	}

	public long getID() {
		return mID;
	}

	public void setID(long id) {
		mID = id;
	}

	public int getOrientation() {
		// Videos report 0 because their rotation is applied by swapping width and height in the
		// getters below.
		return (mIsVideo ? 0 : mOrientation); 
	}

	public int getWidth() {
		// A 1920x1080 video with rotation 90 reports width 1080, height 1920, and ratio 1/0.5625 ≈
		// 1.78.
		return (mIsVideo && (mOrientation == 90 || mOrientation == 270) ? mHeight : mWidth);
	}

	public int getHeight() {
        return (mIsVideo && (mOrientation == 90 || mOrientation == 270) ? mWidth : mHeight);
	}

	public float getRatio() {
        return (mIsVideo && (mOrientation == 90 || mOrientation == 270) ? 1.0f/mRatio : mRatio);
	}

	public void setFavorite(int favorite) {
		mFavorite = favorite;
	}

	public int getFavorite() {
		return mFavorite;
	}

	public void setIsFavorite(boolean isFavorite) {
		mIsFavorite = isFavorite;
	}

	public boolean getIsFavorite() {
		return mIsFavorite;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	public void setSelectedImpl(boolean selected) {
		mIsSelected = selected;
	}

    public void setLockStateImplByFingerprint(boolean hidden) {
        mIsLockedByFingerprint = hidden;
    }

    public boolean isLockedByFingerprint() {
        return mIsLockedByFingerprint;
    }

	public Date getDate() {
		return mDate;
	}

	public boolean isVideo() {
		return mIsVideo;
	}

	public boolean isGif() {
		// Only an all-lowercase or all-uppercase suffix matches; ".Gif" does not.
		return (mPathName != null && (mPathName.endsWith(".gif") || mPathName.endsWith(".GIF"))); 
	}

	public void setUserData(Class<?> userData) {
		mUserData = userData;
	}

	public Class<?> getUserDate() {
		return mUserData;
	}

	/**
	 * Orders by record ID first, then breaks ties with favourite, case-insensitive path,
	 * orientation, width, height and date; it returns 0 only when all of them match.
	 */
	@Override
	public int compareTo(Photo another) {
		/*
		 * 1.Record ID 2.Favorite (0 or 1) 3.Path (compareTo) 4.
		 * Orientation 5.Width 6.Height 7.Date
		 */

		int ret = (int) (mID - another.mID);

		if (ret == 0) {
			ret = mFavorite - another.mFavorite;

			if (ret == 0) {
				ret = mPathName.compareToIgnoreCase(another.mPathName);

				if (ret == 0) {
					ret = mOrientation - another.mOrientation;

					if (ret == 0) {
						ret = mWidth - another.mWidth;

						if (ret == 0) {
							ret = mHeight - another.mHeight;

							if (ret == 0) {
								ret = mDate.compareTo(another.mDate);
							}
						}
					}
				}
			}
		}

		return ret;
	}

	public void setPathImpl(String path) {
		// The old path is kept because the thumbnail file names are hashed from it.
		String prevPathName = new String(mPathName);
		// Keeps the file name and replaces the directory, e.g. "/a/b/x.jpg" with path "/c" becomes
		// "/c/x.jpg".
		mPathName = path + File.separator + getName();
		if (mIsVideo) {
			// When no record could be renamed, a new media record is inserted for the new path.
			if (!ModelUtil.renameVideoName(mID, mPathName))
				ModelUtil.MediaStoreHelper.insertVideoRecord(this);
		} else {
			if (!ModelUtil.renameImageName(mID, mPathName))
				ModelUtil.MediaStoreHelper.insertPhotoRecord(this);
		}

		// Move the cached thumbnails along with the file
		for (int col = 0; col < DecoderUtil.LOWTHUMB_COLUMNS.length; col++) {
			String srcThumb = DecoderUtil.getHashingThumbnailPathName(SApp.getContext(), prevPathName, DecoderUtil.LOWTHUMB_COLUMNS[col]);
			String dstThumb = DecoderUtil.getHashingThumbnailPathName(SApp.getContext(), mPathName, DecoderUtil.LOWTHUMB_COLUMNS[col]);
			File src = new File(srcThumb);
			File dst = new File(dstThumb);
			// A thumbnail already at the destination is left alone, and the source file then stays
			// where it is.
			if (src.exists() && src.isFile() && !dst.exists()) {
				src.renameTo(dst);
			}
		}
	}

	/**
	 * Unlike setPathImpl, this inserts no record when the rename fails and moves no thumbnails.
	 */
	public void setPathNameImpl(String pathName, Date date) {
		mPathName = pathName;
		mDate = date;
		if (mIsVideo)
			ModelUtil.renameVideoName(mID, mPathName);
		else
			ModelUtil.renameImageName(mID, mPathName);
	}

	/**
	 * Returns true only when orientation, width or height changed, and in that case it also drops
	 * cached thumbnails. mID is assigned even on the false paths.
	 */
	public boolean updateValuesImpl(long id, int orientation, long timeInMillis, int width, int height) {

		updateTimeValueImpl(timeInMillis);

		if (!(width > 0 && height > 0)) {
			if (mIsVideo) {
				synchronized (ModelUtil.sMediaMetadataRetriever) {
					try {
						// Below API 17 videos are not probed, so the passed size is kept.
						if (Build.VERSION.SDK_INT >= 17){
						ModelUtil.sMediaMetadataRetriever.setDataSource(mPathName);
						width = Integer.parseInt(ModelUtil.sMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
						height = Integer.parseInt(ModelUtil.sMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
					}
					}catch (Exception e) {
						Logger.debug(CLASS_NAME, "updateValuesImpl", "Exception in ModelUtil.sMediaMetadataRetriever.setDataSource(mPathName)");
					}
				}
			} else {
				synchronized (ModelUtil.sBitmapOptions) {
					ModelUtil.sBitmapOptions.inJustDecodeBounds = true;
					Bitmap temp = BitmapFactory.decodeFile(mPathName, ModelUtil.sBitmapOptions);
					width = ModelUtil.sBitmapOptions.outWidth;
					height = ModelUtil.sBitmapOptions.outHeight;
					if (temp != null) {
						temp.recycle();
					}
				}
			}
		}

		mID = id;

		if (!mIsVideo) {

			if (!(mOrientation != orientation || mWidth != width || mHeight != height)) {
				return false;
			}

			if (width > 0 && height > 0 && id > 0) {
				ModelUtil.updateImageSize(id, width, height);
			}
		}


		if (mIsVideo) {
			// For videos the orientation argument is replaced by the one read from the file.
			orientation = ModelUtil.getVideoOrientation(mPathName);

			if (!(mOrientation != orientation || mWidth != width || mHeight != height)) {
				return false;
			}

			if (width > 0 && height > 0 && id > 0) {
				ModelUtil.updateVideoSize(id, width, height);
			}
		}
		mID = id;
		mOrientation = orientation;
		mWidth = width;
		mHeight = height;
		if (mWidth != 0)
			mRatio = (float) mHeight / mWidth;

		// Removes the thumbnails made for the old dimensions or orientation.
		deleteThumbnailImpl();

		return true;
	}

	public void updateTimeValueImpl(long timeInMillis) {
		// Only the sentinel is replaced; a date already set is kept.
		if (mDate == ModelUtil.sDate) {
			mDate = ModelUtil.getDateFromName(getName());
			if (mDate == ModelUtil.sDate) {
				ModelUtil.sGregorianCalendar.setTimeInMillis(timeInMillis);
				mDate = ModelUtil.sGregorianCalendar.getTime();
			}
		}
	}	

	public void deleteThumbnailImpl()
	{
		Context context = SApp.getContext();
		// Deletes the file for each low-resolution thumbnail column, ignoring the result, so
		// missing files do no harm, then clears the fetcher's cache for this path.
		for (int col = 0; col < DecoderUtil.LOWTHUMB_COLUMNS.length; col++) {
			String thumbnailPath = DecoderUtil.getHashingThumbnailPathName(context, mPathName, DecoderUtil.LOWTHUMB_COLUMNS[col]);
			File thumbnailFile = new File(thumbnailPath);
			thumbnailFile.delete();
		}
		ImageFetcher.getInstance(context).clearCache(mPathName);
	}

    public void saveConfiguration(PSOutputStream out) throws IOException {
        // The length prefix lets the reader pass the record size to setSkipLength before reading
        // fields.
        out.writeInt(getConfigurationSizeImpl());
        out.writeLong(mID);
        out.writeInt(mOrientation);
        out.writeInt(mWidth);
        out.writeInt(mHeight);
        out.writeInt(mFavorite);
        out.writeBoolean(mIsFavorite);
        out.writeInt(mTag);
        // The sentinel is stored as 0, which loadConfiguration maps back to it.
        if (mDate == ModelUtil.sDate)
          out.writeLong(0);
        else
          out.writeLong(mDate.getTime());
        out.writeBoolean(mIsVideo);
        out.writeBoolean(mIsLockedByFingerprint);
        out.writeString(getName());
    }

    public void loadConfiguration(String path, PSInputStream in) throws IOException {

        int headerLength = in.readInt();
        // Paired with the doSkip call at the end of this method.
        in.setSkipLength(headerLength);

        // Read the image information
        mID = in.readLong();
        mOrientation = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mFavorite = in.readInt();
        // The favourite flag byte is read only when the stream's major version is at least 1 and
        // its minor version is at least 3.
        if (in.mMajorVersion >= 1 && in.mMinorVersion >= 3)
            mIsFavorite = in.readBoolean();
        mTag = in.readInt();
        Long timeInMillis = in.readLong();

        // A non-zero time is applied only when the minor version is at least 4; otherwise mDate
        // keeps its current value.
        if (timeInMillis == 0)
            mDate = ModelUtil.sDate;
        else if (in.mMajorVersion >= 1 && in.mMinorVersion >= 4) {            
            ModelUtil.sGregorianCalendar.setTimeInMillis(timeInMillis);
            mDate = ModelUtil.sGregorianCalendar.getTime();
        }

        mIsVideo = in.readBoolean();

        if (mWidth != 0)
            mRatio = (float) mHeight / mWidth;
        mIsLockedByFingerprint = in.readBoolean();
        // Only the file name is stored, and the directory comes from the caller.
        mPathName = path + File.separator + in.readString();
        in.doSkip();
    }

    public int getConfigurationSizeImpl() {
        // 43 plus the UTF-8 byte length of the name.
        return COMMON_LENGTH + ModelUtil.utf8Length(getName()); 
    }

    // Size of the fixed-length part of a serialized record
    private static final int COMMON_LENGTH = 43;

	public void print() {
		// The date is formatted only when it is not the sentinel.
		if (mDate == ModelUtil.sDate)
			Logger.debug(CLASS_NAME, "printPhoto", "ID(" + mID + ") " + " (" + mWidth + "x" + mHeight + "(" + mRatio + ") ori = " + mOrientation + " path = " + mPathName + (mIsVideo ? " Video" : " Image"));
		else
			Logger.debug(CLASS_NAME, "printPhoto", "ID(" + mID + ") " + "date = " + ModelUtil.sSimpleDateFormat[0].format(mDate) + " (" + mWidth + "x" + mHeight + ")(" + mRatio + ") ori = " + mOrientation + " path = " + mPathName + (mIsVideo ? " Video" : " Image"));
	}
}
