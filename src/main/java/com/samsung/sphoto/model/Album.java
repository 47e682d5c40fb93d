/*
 * Models one photo folder as an album, with a working photo list that the *Impl methods edit and a
 * snapshot list that readers and saving use. updateImpl copies the working list into the snapshot,
 * so edits stay invisible to getPhotoList, getPhotoCount, getPhoto, saveConfiguration and print
 * until it runs. Each edit ORs a DIRTY_TYPE_* bit into a flag that callers read with getDirtyImpl
 * and reset with clearDirty. Bulk add and remove methods take the all, picture, video and favorite
 * albums as arguments and mirror each photo into the matching ones under their list locks. Sort
 * settings, the working list and the photos are saved and loaded through PSOutputStream and
 * PSInputStream.
 */
package com.samsung.sphoto.model;

import android.graphics.Bitmap;

import com.samsung.sphoto.SApp;
import com.samsung.sphoto.decoder.ImageFetcher;
import com.samsung.sphoto.decoder.Utils.DecoderUtil;
import com.samsung.sphoto.decoder.Utils.SDCardHelper;
import com.samsung.sphoto.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Album {

	private static final String CLASS_NAME 			= Album.class.getSimpleName();
	private static final boolean DEBUG 				= false;

	public static final int SORT_TYPE_NONE 							= 0;
	public static final int SORT_TYPE_NAME 							= 1;
	public static final int SORT_TYPE_NAME_IGNORECASE 				= 2;
	public static final int SORT_TYPE_TIME 							= 3;
	public static final int SORT_TYPE_NAME_FAVORITE 				= 4;
	public static final int SORT_TYPE_NAME_FAVORITE_IGNORECASE 		= 5;
	public static final int SORT_TYPE_TIME_FAVORITE 				= 6;
	public static final int SORT_TYPE_TIME_TAG 						= 7;

	public static final int ASCENDING_ORDER 						= 1;
	public static final int DESCENDING_ORDER 						= 2;

	public static final int APPEND_TYPE_FIRST 						= 0;
	public static final int APPEND_TYPE_LAST 						= 1;
	public static final int APPEND_TYPE_SORTED 						= 2;

	private static final int COMMON_LENGTH							= 26;

	/**
	 * Working list, changed by the *Impl methods; its own monitor is the lock other albums also
	 * take when they mirror photos into or out of it.
	 */
	private final ArrayList<Photo> mPhotoList				= new ArrayList<Photo>();
	/**
	 * Snapshot of the working list, refreshed only by updateImpl; all public read paths go through
	 * it.
	 */
	private final ArrayList<Photo> mPhotoListCopy			= new ArrayList<Photo>();

	private String                 	mPathName 				= null;
	private Comparator<Photo>		mComparator				= null;

	private int                    	mSortType				= SORT_TYPE_TIME;
	private int                    	mSortOrder				= DESCENDING_ORDER; // descending
	private int						mTagFilter				= 0;
	/**
	 * Set whenever photos are added or resetNeedSort runs, so the next setSortTypeImpl sorts again
	 * even when type and order are unchanged.
	 */
	private boolean					isNeedSort				= false;
	private int		                mDirtyFlag 				= 0;
	private boolean                 mIsShowAllAlbum 		= true;
	/**
	 * Count of photos pushed to the front by APPEND_TYPE_FIRST; getInsertionIndex skips this
	 * prefix because those entries are not in comparator order.
	 */
	private int 					mUnsortedPhotoCount		= 0;
	private int 					mSyncState				= 0;
	/**
	 * Stored and persisted here only; its meaning is left to callers.
	 */
	private int 					mTopPhotoIndex			= 0;

	private Bitmap	mThumbnail 			    = null;

	private int mProgress = 0;

	public static final String WRITABLE_TEST_FILE_NAME = "gallerycameratry.txt";

	/**
	 * Dirty types are distinct powers of two so they can be ORed together in mDirtyFlag.
	 */
	public static final int DIRTY_TYPE_ALBUM        		= 1;
	public static final int DIRTY_TYPE_ADD          		= 2;
	public static final int DIRTY_TYPE_DELETE       		= 4;
	public static final int DIRTY_TYPE_MODIFY       		= 8;
	public static final int DIRTY_TYPE_SORT					= 16;
	public static final int DIRTY_TYPE_FORCE        		= 32;

	public Album(final String pathname) {
		mPathName = pathname;
		init();
	}

	public Album(final PSInputStream psIn) throws IOException {
		loadConfiguration(psIn);
		// init runs after loading, so the comparator is name ascending whatever sort type was
		// loaded, until setSortTypeImpl replaces it.
		init();
	}

	private void init() {
		mComparator = ModelUtil.getPhotoComparator(Album.SORT_TYPE_NAME, Album.ASCENDING_ORDER);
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

	public int getSortType() {
		return mSortType;
	}

	public int getSortOrder() {
		return mSortOrder;
	}

	public int getTagFilter() {
		return mTagFilter;
	}

	public boolean isShowAllAlbum() {
		return mIsShowAllAlbum;
	}

	/**
	 * Returns the snapshot list object itself, not a copy, so its contents change when updateImpl
	 * runs.
	 */
	public ArrayList<Photo> getPhotoList() {
		return mPhotoListCopy;
	}

	public int getPhotoCount() {
		return mPhotoListCopy.size();
	}

	/**
	 * Case-insensitive path match against the snapshot; getPhotoImpl does the same against the
	 * working list.
	 */
	public Photo getPhoto(final String pathname) {
		synchronized(mPhotoListCopy) {
			for (final Photo photo : mPhotoListCopy) {
				if (photo.getPathName().compareToIgnoreCase(pathname) == 0) {
					return photo;
				}
			}
		}

		return null;
	}

	public boolean hasChildFolder() {
		final File targetFolder = new File(mPathName);
		if (targetFolder.exists() && targetFolder.isDirectory()) {
			final File[] listFiles = targetFolder.listFiles();
			if (listFiles != null) {
				// Any subdirectory at all counts as a child folder; plain files are ignored.
				for (final File folder : targetFolder.listFiles()) {
					if (folder.isDirectory()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void setThumbnail(final Bitmap bitmap) {
		mThumbnail = bitmap;
	}

	public Bitmap getThumbnail() {
		return mThumbnail;
	}

	/**
	 * Writability is judged by creating and deleting a hidden test file in the folder. Only an
	 * IOException can make the result false, and only for an SD card folder or the favorite, all
	 * or video-all albums. Even then, SD card permission for the path can turn the result back to
	 * true.
	 */
	public boolean isWritable() {
		boolean result = true;

		// test writable
		File testFile = null;
		final String temporaryFilePathInternal 	= getPathName() + File.separator + "." 	+ WRITABLE_TEST_FILE_NAME;
		final String testFilePath 				= getPathName() + File.separator 		+ WRITABLE_TEST_FILE_NAME;

		try{
			testFile = new File(temporaryFilePathInternal);
			if(testFile.exists()){
				testFile.delete();
			}
			// If createNewFile returns false, no exception is thrown, so the folder still counts
			// as writable.
			if (testFile.createNewFile()) {
				testFile.delete();
			}
		} catch(IOException e){
			e.printStackTrace();
			if (SDCardHelper.getInstance().isFolderFromSdCard(getPathName())
					|| this == PhotoManager.getInstance().getFavoriteAlbum()
					|| this == PhotoManager.getInstance().getAllAlbum()
					|| this == PhotoManager.getInstance().getVideoAllAlbum()) {
				result = false;
			}
		}

		if (! result) {
			result = SDCardHelper.getInstance().hasPermission(getPathName());
		}

		return result;
	}

	public int getTopPhotoIndex() {
		return mTopPhotoIndex;
	}

	public void setTopPhotoIndex(final int index) {
		mTopPhotoIndex = index;
	}

	/**
	 * Checks the working list, not the snapshot, so unpublished additions count.
	 */
	public boolean hasPicture() {
		synchronized(mPhotoList) {
			for (final Photo photo : mPhotoList) {
				if (!photo.isVideo()) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean hasVideo() {
		synchronized(mPhotoList) {
			for (final Photo photo : mPhotoList) {
				if (photo.isVideo()) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean hasFavorite() {
		synchronized(mPhotoList) {
			for (final Photo photo : mPhotoList) {
				if (photo.getIsFavorite()) {
					return true;
				}
			}
		}

		return false;
	}

	public int getPhotoCountImpl() {
		return mPhotoList.size();
	}

	/**
	 * Fails without side effects when the file is missing or when both the plain delete and the SD
	 * card helper delete fail. Otherwise it drops the media entry by ID and removes the photo from
	 * this album only; the aggregate albums are left to the caller.
	 */
	public boolean deletePhotoImpl(final Photo photo) {
		Logger.debug(CLASS_NAME, "deletePhotoImpl", "");

		final File pathfile = new File(photo.getPathName());

		if (pathfile.exists() == false
				|| !(pathfile.delete() || SDCardHelper.getInstance().deleteFile(photo.getPathName()))) {
			return false;
		}

		if (photo.isVideo()) {
			ModelUtil.deleteVideo(photo.getID());
		}else {
			ModelUtil.deleteImage(photo.getID());
		}

		removePhotoImpl(photo);
		return true;
	}

	public void deleteThumbnailImpl(final Photo photo) {
		// Deletes the hashed thumbnail file for every low-thumbnail size column, then evicts the
		// path from the image fetcher cache.
		for (int size = 0; size < DecoderUtil.LOWTHUMB_COLUMNS.length; size++) {
			final String hashingThumbnail = DecoderUtil.getHashingThumbnailPathName(SApp.getContext(), photo.getPathName(), DecoderUtil.LOWTHUMB_COLUMNS[size]);
			final File thumbnail = new File(hashingThumbnail);
			thumbnail.delete();
		}

		ImageFetcher.getInstance(SApp.getContext()).clearCache(photo.getPathName());
	}

	/**
	 * Deletes photos from the head of the list until it is empty. deletePhotoImpl removes each one
	 * from this list, which is how the loop advances. The first failed delete returns false and
	 * leaves the rest of the photos in place.
	 */
	public boolean deleteAllPhotoImpl(final Album _mAllAlbum, final Album _mPictureAllAlbum, final Album _mVideoAllAlbum, final Album _mFavoriteAlbum) {

		synchronized(mPhotoList) {
			while (mPhotoList.size() > 0) {
				final Photo photo = mPhotoList.get(0);
				if (!deletePhotoImpl(photo)) {
					return false;
				}
				// delete from all albums
				synchronized(_mAllAlbum.mPhotoList) {
					_mAllAlbum.mPhotoList.remove(photo);
					_mAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);
				}
				if (photo.isVideo()) {
					synchronized(_mVideoAllAlbum.mPhotoList) {
						_mVideoAllAlbum.mPhotoList.remove(photo);
						_mVideoAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);
					}
				} else {
					synchronized(_mPictureAllAlbum.mPhotoList) {
						_mPictureAllAlbum.mPhotoList.remove(photo);
						_mPictureAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);
					}
				}
				if (photo.getIsFavorite()) {
					synchronized(_mFavoriteAlbum.mPhotoList) {
						_mFavoriteAlbum.mPhotoList.remove(photo);
						_mFavoriteAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);
					}
				}
			}

			return true;
		}
	}

	/**
	 * Renames the folder on disk and only then adopts the new path. It returns false if the source
	 * is missing or not a directory, if the destination already exists, or if both the plain
	 * rename and the SD card rename fail.
	 */
	public boolean setPathNameImpl(final String pathname) {

		final File srcFolder = new File(mPathName);
		final File destFolder = new File(pathname);

		if (! srcFolder.exists())
		{
			return false;
		}

		if (srcFolder.isDirectory() && !destFolder.exists())
		{
			// The SD card fallback is given the old full path and only the new folder name.
			if (srcFolder.renameTo(destFolder) || SDCardHelper.getInstance().renameFolder(mPathName, ModelUtil.getName(pathname))) {
				mPathName = pathname;
				synchronized(mPhotoList) {
					for (final Photo photo : mPhotoList) {
						photo.setPathImpl(mPathName);
					}
				}
				setDirtyImpl(DIRTY_TYPE_ALBUM);
				return true;
			}
		}

		return false;
	}

	/**
	 * Changes the stored path and photo paths without touching the filesystem; it always reports
	 * success.
	 */
	public boolean setPathNameImplSilent(final String pathname) {
		mPathName = pathname;
		synchronized(mPhotoList) {
			for (final Photo photo : mPhotoList) {
				photo.setPathImpl(mPathName);
			}
		}
		setDirtyImpl(DIRTY_TYPE_ALBUM);
		return true;
	}

	public void updateImpl() {
		// Locks the snapshot before the working list; keep this order wherever both are held.
		synchronized(mPhotoListCopy) {
			synchronized(mPhotoList) {
				mPhotoListCopy.clear();
				mPhotoListCopy.addAll(mPhotoList);
			}
		}
	}

	/**
	 * True only when both lists have the same size, so an edit that keeps the count equal still
	 * reads as updated.
	 */
	public boolean isUpdated() {
		if ((mPhotoList != null) && (mPhotoListCopy != null)) {
			if (mPhotoList.size() == mPhotoListCopy.size()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public void updateSortType() {
		isNeedSort = true;
		setSortTypeImpl(getSortType(), getSortOrder());
	}

	/**
	 * Does nothing and returns false when type and order match and no resort is pending. Otherwise
	 * it stores the new settings, sorts the working list and marks the album SORT dirty. The
	 * unsorted-prefix count resets to 0 because the full sort puts front-inserted photos in order
	 * too.
	 */
	public boolean setSortTypeImpl(final int sorttype, final int order) {
		final String TAG = "setSortTypeImpl";

		Logger.debug(CLASS_NAME, TAG, "SortType : " + sorttype + " order : " + order
				+ " isNeeedSort : " + isNeedSort);

		if (! ((mSortType == sorttype) && (mSortOrder == order) && !isNeedSort)) {
			mSortType 			= sorttype;
			mSortOrder 			= order;
			mUnsortedPhotoCount = 0;
			mComparator 		= ModelUtil.getPhotoComparator(sorttype, order);

			// An unknown sort type gives no comparator, so the album falls back to name ascending.
			if (mComparator == null) {
				mComparator = ModelUtil.comparePhotoNameAscending;
			}

			synchronized (mPhotoList) {
				Collections.sort(mPhotoList, mComparator);
			}
			isNeedSort = false;
			setDirtyImpl(DIRTY_TYPE_SORT);

			return true;
		}

		return false;
	}

	public void resetNeedSort() {
		final String TAG = "resetNeedSort";

		Logger.debug(CLASS_NAME, TAG, mPathName);
		isNeedSort = true;
	}

	/**
	 * Returns whether the flag actually changed, so callers can skip work on a repeated value.
	 */
	public boolean setShowAllAlbumImpl(final boolean isShowAll) {
		if (mIsShowAllAlbum == isShowAll) {
			return false;
		} else {
			mIsShowAllAlbum = isShowAll;
			return true;
		}
	}

	/**
	 * Runs only for albums shown in the all view. It appends every photo to the all album and to
	 * the video or picture album, and also to the favorite album when marked. Locks are taken in
	 * the order this, all, picture, video, favorite, the same as removeAlbumImpl, so the two
	 * cannot deadlock against each other.
	 */
	public void addAlbumImpl(final Album _mAllAlbum, final Album _mPictureAllAlbum, final Album _mVideoAllAlbum, final Album _mFavoriteAlbum) {
		if (mIsShowAllAlbum) {
			synchronized(mPhotoList) {
				synchronized(_mAllAlbum.mPhotoList) {
					synchronized(_mPictureAllAlbum.mPhotoList) {
						synchronized(_mVideoAllAlbum.mPhotoList) {
							synchronized(_mFavoriteAlbum.mPhotoList) {
								_mAllAlbum.mPhotoList.addAll(mPhotoList);
								for (final Photo photo : mPhotoList) {
									if (photo.isVideo()) {
										_mVideoAllAlbum.mPhotoList.add(photo);
										_mVideoAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_ADD);
									} else {
										_mPictureAllAlbum.mPhotoList.add(photo);
										_mPictureAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_ADD);
									}
									if (photo.getIsFavorite()) {
										_mFavoriteAlbum.mPhotoList.add(photo);
										_mFavoriteAlbum.setDirtyImpl(Album.DIRTY_TYPE_ADD);
									}
								}
							}
						}
					}
				}

			}
			_mAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_ADD);
		}
	}

	/**
	 * Removes this album's photos from the aggregate albums whatever mIsShowAllAlbum is, and
	 * leaves this album's own list untouched.
	 */
	public void removeAlbumImpl(final Album _mAllAlbum,final Album _mPictureAllAlbum, final Album _mVideoAllAlbum, final Album _mFavoriteAlbum) {
		synchronized(mPhotoList) {
			synchronized(_mAllAlbum.mPhotoList) {
				synchronized(_mPictureAllAlbum.mPhotoList) {
					synchronized(_mVideoAllAlbum.mPhotoList) {
						synchronized(_mFavoriteAlbum.mPhotoList) {
							for (final Photo Photo : mPhotoList) {
									_mAllAlbum.mPhotoList.remove(Photo);
									_mAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);

									if (Photo.isVideo()) {
										_mVideoAllAlbum.mPhotoList.remove(Photo);
										_mVideoAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);
									} else {
										_mPictureAllAlbum.mPhotoList.remove(Photo);
										_mPictureAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);
									}
									if (Photo.getIsFavorite()) {
										_mFavoriteAlbum.mPhotoList.remove(Photo);
										_mFavoriteAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);
									}
							}
						}
					}
				}
			}
		}
		_mAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);

	}

	/**
	 * Removes every photo regardless of whether its file exists, taking the element at the head
	 * each pass until the list is empty. Each photo's media entry is dropped by path, it is
	 * removed from the aggregate albums and its thumbnails are deleted. Returns true if at least
	 * one photo was removed.
	 */
	public boolean removeSdcardPhotosImpl(final Album _mAllAlbum, final Album _mPictureAllAlbum, final Album _mVideoAllAlbum, final Album _mFavoriteAlbum) {
		boolean ret = false;

		synchronized(mPhotoList) {
			int cnt = 0;
			while (mPhotoList.size() > 0) {
				final Photo photo = mPhotoList.get(cnt);
				ret = true;

				setDirtyImpl(Album.DIRTY_TYPE_DELETE);
				mPhotoList.remove(photo);
				if (photo.isVideo()) {
					ModelUtil.deleteVideo(photo.getPathName());
				}
				else {
					ModelUtil.deleteImage(photo.getPathName());
				}

				synchronized(_mAllAlbum.mPhotoList) {
					_mAllAlbum.mPhotoList.remove(photo);
				}
				_mAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);

				if (photo.isVideo()) {
					synchronized(_mVideoAllAlbum.mPhotoList) {
						_mVideoAllAlbum.mPhotoList.remove(photo);
					}
					_mVideoAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);
				} else {
					synchronized(_mPictureAllAlbum.mPhotoList) {
						_mPictureAllAlbum.mPhotoList.remove(photo);
					}
					_mPictureAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);
				}

				if (photo.getIsFavorite()) {
					synchronized(_mFavoriteAlbum.mPhotoList) {
						_mFavoriteAlbum.mPhotoList.remove(photo);
					}
					_mFavoriteAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);
				}
				cnt--;
				deleteThumbnailImpl(photo);
				cnt++;
			}
		}
		return ret;
	}

	/**
	 * Drops only photos whose file no longer exists, with the same aggregate, media and thumbnail
	 * cleanup as removeSdcardPhotosImpl.
	 */
	public boolean removePhotosImpl(final Album _mAllAlbum, final Album _mPictureAllAlbum, final Album _mVideoAllAlbum, final Album _mFavoriteAlbum) {
		boolean ret = false;
		synchronized(mPhotoList) {
			for (int cnt = 0; cnt < mPhotoList.size(); cnt++) {
				final Photo photo = mPhotoList.get(cnt);
				final File photoFile = new File(photo.getPathName());

				if (photoFile.exists() == false) {
					ret = true;

					setDirtyImpl(Album.DIRTY_TYPE_DELETE);
					mPhotoList.remove(photo);
					if (photo.isVideo())
					{
						ModelUtil.deleteVideo(photo.getPathName());
					}
					else {
						ModelUtil.deleteImage(photo.getPathName());
					}

					synchronized(_mAllAlbum.mPhotoList) {
						_mAllAlbum.mPhotoList.remove(photo);
					}
					_mAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);

					if (photo.isVideo()) {
						synchronized(_mVideoAllAlbum.mPhotoList) {
							_mVideoAllAlbum.mPhotoList.remove(photo);
						}
						_mVideoAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);
					} else {
						synchronized(_mPictureAllAlbum.mPhotoList) {
							_mPictureAllAlbum.mPhotoList.remove(photo);
						}
						_mPictureAllAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);
					}

					if (photo.getIsFavorite()) {
						synchronized(_mFavoriteAlbum.mPhotoList) {
							_mFavoriteAlbum.mPhotoList.remove(photo);
						}
						_mFavoriteAlbum.setDirtyImpl(Album.DIRTY_TYPE_DELETE);
					}
					// Steps back so the photo that shifted into the removed slot is checked next.
					// For example, with [a,b,c] and b missing at cnt 1, cnt returns to 0 and the
					// loop's increment lands on c at index 1.
					cnt--;
					deleteThumbnailImpl(photo);
				}
			}
		}
		return ret;
	}

	public void clearPhotoListImpl() {
		synchronized(mPhotoList) {
			mPhotoList.clear();
		}
		setDirtyImpl(DIRTY_TYPE_ALBUM);
	}

	/**
	 * An index at or past the end appends. Either way the list may now be out of order, so a
	 * resort is flagged.
	 */
	public void addPhotoImpl(final int index, final Photo newPhoto) {
		synchronized(mPhotoList) {
			if (index >= mPhotoList.size()) {
				mPhotoList.add(newPhoto);
			} else {
				mPhotoList.add(index, newPhoto);
			}

			isNeedSort = true;
			setDirtyImpl(Album.DIRTY_TYPE_ADD);
		}
	}

	/**
	 * FIRST prepends and grows the unsorted prefix, LAST appends, and any other append type
	 * inserts at the binary-search position. A resort is flagged in every case.
	 */
	public void addPhotoForceImpl(final Photo newPhoto, final int appendType) {
		synchronized(mPhotoList) {
			if (appendType == APPEND_TYPE_FIRST) {
				mPhotoList.add(0, newPhoto);
				mUnsortedPhotoCount++;
			} else if (appendType == APPEND_TYPE_LAST) {
				mPhotoList.add(newPhoto);
			} else {
				final int		index		= getInsertionIndex(newPhoto);
				mPhotoList.add(index, newPhoto);
			}

			isNeedSort = true;
			Logger.debug(CLASS_NAME, "ANSU", " addphoto: " + newPhoto.getName() + "to : " + getName());
			setDirtyImpl(Album.DIRTY_TYPE_ADD);
		}
	}

	public Photo getPhotoImpl(final String pathname) {
		synchronized(mPhotoList) {
			for (final Photo photo : mPhotoList) {
				if (photo.getPathName().compareToIgnoreCase(pathname) == 0) {
					return photo;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first photo with a matching ID, or null.
	 */
	public Photo getPhotoImpl(final long id) {
		synchronized(mPhotoList) {
			for (final Photo photo : mPhotoList) {
				if (photo.getID() == id) {
					return photo;
				}
			}
		}

		return null;
	}

	/**
	 * Marks the album DELETE dirty only when the photo was actually in the list.
	 */
	public boolean removePhotoImpl(final Photo photo) {
		boolean ret = false;
		synchronized(mPhotoList) {
			ret = mPhotoList.remove(photo);
		}
		if (ret) {
			Logger.debug(CLASS_NAME, "ANSU", " remove Photo " + photo.getName() + "from " + getName());
			setDirtyImpl(Album.DIRTY_TYPE_DELETE);
		}

		return ret;
	}

	/**
	 * Bits accumulate until clearDirty. For example, ADD (2) then DELETE (4) leaves 6.
	 */
	public void setDirtyImpl(final int isTypeDirty) {
		synchronized(this) {
			mDirtyFlag |= isTypeDirty;
		}
	}

	public int getDirtyImpl() {
		return mDirtyFlag;
	}

	public void clearDirty() {
		synchronized(this) {
			mDirtyFlag = 0;
		}
	}

	// binary search for the first sorted position whose photo is not less than the given one
	public int getInsertionIndex(final Photo photo) {
		// Returns a value in [mUnsortedPhotoCount, size], clamped to size. It assumes the entries
		// after the unsorted prefix are in mComparator order. Example: size 5 with a prefix of 1
		// gives l=1, r=5. With the new photo between the entries at 2 and 3, m=3 is not less so
		// r=3, then m=2 is less so l=3, and 3 is returned.
		int r = mPhotoList.size();
		int l = Math.min(mUnsortedPhotoCount, r);

		synchronized(mPhotoList) {
			while(l < r) {
				final int m = (l+r) >> 1;

				if (mComparator.compare(mPhotoList.get(m), photo) < 0) {
					l = m+1;
				} else {
					r = m;
				}
			}
		}

		return l;
	}

	public int getSyncProgress() {
		return mProgress;
	}

	public void setSyncProgress(final int progress) {
		mProgress = progress;
	}

	public int getSyncState() {
		return mSyncState;
	}

	public void setSyncState(final int syncState) {
		mSyncState = syncState;
	}

	/**
	 * The field order here must match loadConfiguration exactly. The leading size covers the fixed
	 * header plus the UTF-8 length of the path. The photo count comes from the snapshot, so
	 * unpublished edits are not saved.
	 */
	public void saveConfiguration(final PSOutputStream psOut) throws IOException {
		synchronized(mPhotoListCopy) {
			psOut.writeInt(getConfigurationSizeImpl());
			psOut.writeInt(mSortType);
			psOut.writeInt(mSortOrder);
			psOut.writeInt(mTagFilter);
			psOut.writeBoolean(isNeedSort);
			psOut.writeBoolean(mIsShowAllAlbum);
			psOut.writeInt(mPhotoListCopy.size());
			psOut.writeInt(mTopPhotoIndex);
			psOut.writeString(mPathName);

			for (final Photo photo : mPhotoListCopy) {
				photo.saveConfiguration(psOut);
			}
		}
	}

	public void loadConfiguration(final PSInputStream psIn) throws IOException {
		// The header length is handed to the stream before the fields are read, and doSkip runs
		// after them, so the photo records are read only after the header has been consumed.
		final int skipLength 	= psIn.readInt();
		psIn.setSkipLength(skipLength);

		mSortType 				= psIn.readInt();
		mSortOrder 				= psIn.readInt();
		mTagFilter 				= psIn.readInt();
		isNeedSort 				= psIn.readBoolean();
		mIsShowAllAlbum 		= psIn.readBoolean();
		final int photoCount 	= psIn.readInt();
		mTopPhotoIndex 			= psIn.readInt();
		mPathName 				= psIn.readString();

		psIn.doSkip();

		// Loaded photos go into the working list only; the snapshot stays empty until updateImpl.
		synchronized(mPhotoList) {
			for (int index = 0; index < photoCount; index++) {
				mPhotoList.add(new Photo(mPathName, psIn));
			}
		}
		setDirtyImpl(Album.DIRTY_TYPE_ALBUM);
	}

	/**
	 * Fixed header part plus the UTF-8 byte length of the path name.
	 */
	public int getConfigurationSizeImpl() {
		return COMMON_LENGTH + ModelUtil.utf8Length(mPathName);
	}

	public void print(final boolean isAlbumDetail) {
		final String TAG = "printAlbum";
		final String Name = getName();
		String SortInfo = "Null";

		if (isAlbumDetail) {
			Logger.debug(CLASS_NAME, TAG, "start ======================" + Name + "======================");
		}

		final int sorttype = getSortType();
		final int order = getSortOrder();

		// Only the name, name-ignore-case, time and the three favorite sort types get a label;
		// NONE, TIME_TAG and unknown orders print "Null".
		if (sorttype == SORT_TYPE_NAME)
		{
			if (order == ASCENDING_ORDER)
				SortInfo = "ComparePhotoNameAscending";
			else if (order == DESCENDING_ORDER)
				SortInfo = "ComparePhotoNameDescending";
		}
		else if (sorttype == SORT_TYPE_NAME_IGNORECASE)
		{
			if (order == ASCENDING_ORDER)
				SortInfo = "ComparePhotoNameAscendingIgnoreCase";
			else if (order == DESCENDING_ORDER)
				SortInfo = "ComparePhotoNameDescendingIgnoreCase";
		}
		else if (sorttype == SORT_TYPE_TIME)
		{
			if (order == ASCENDING_ORDER)
				SortInfo = "ComparePhotoTimeAscending";
			else if (order == DESCENDING_ORDER)
				SortInfo = "ComparePhotoTimeDescending";
		}
		else if (sorttype == SORT_TYPE_NAME_FAVORITE)
		{
			if (order == ASCENDING_ORDER)
				SortInfo = "ComparePhotoNameFavoriteAscending";
			else if (order == DESCENDING_ORDER)
				SortInfo = "ComparePhotoNameFavoriteDescending";
		}
		else if (sorttype == SORT_TYPE_NAME_FAVORITE_IGNORECASE)
		{
			if (order == ASCENDING_ORDER)
				SortInfo = "ComparePhotoNameFavoriteAscendingIgnoreCase";
			else if (order == DESCENDING_ORDER)
				SortInfo = "ComparePhotoNameFavoriteDescendingIgnoreCase";
		}
		else if (sorttype == SORT_TYPE_TIME_FAVORITE)
		{
			if (order == ASCENDING_ORDER)
				SortInfo = "ComparePhotoTimeFavoriteAscending";
			else if (order == DESCENDING_ORDER)
				SortInfo = "ComparePhotoTimeFavoriteDescending";
		}

		// In detail mode each photo in the snapshot logs itself before the summary line.
		if(isAlbumDetail){
			synchronized(mPhotoListCopy) {
				for (final Photo photo : mPhotoListCopy) {
					photo.print();
				}
			}
		}

		if (isAlbumDetail) {
			Logger.debug(CLASS_NAME, TAG, "name = " + Name + " SortInfo = " + SortInfo + " photo count = " + mPhotoListCopy.size() + (mIsShowAllAlbum? " ShowAll" : " HideAll"));
			Logger.debug(CLASS_NAME, TAG, "end   ======================" + Name + "======================");
		} else {
			Logger.debug(CLASS_NAME, TAG, "pathname = " + getPathName() + " SortInfo = " + SortInfo + " photo count = " + mPhotoListCopy.size() + (mIsShowAllAlbum? " ShowAll" : " HideAll"));
		}
	}
}
