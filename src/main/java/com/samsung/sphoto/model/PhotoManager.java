package com.samsung.sphoto.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;

import com.samsung.d2d.util.D2DUtil;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.decoder.Utils.SDCardHelper;
import com.samsung.sphoto.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The model, one per process: albums and photos read from MediaStore, kept in step with the files,
 * and saved to its own file through PSOutputStream.
 *
 * The album list holds the four combined albums first (All, Photo all, Video all, Favourites, whose
 * paths are the folder names d2d/util/D2DUtil gives them, without the trailing separator), then one
 * album per folder, shown albums first. A hidden folder's photos are left out of the combined albums.
 *
 * The working lists (Album.*Impl) change under mLock, on any thread. The published lists
 * (Album.updateImpl) change, and every ChangeListener is called, on the main thread. MediaStore reads
 * and copy/move run on the model's own thread.
 */
public class PhotoManager {

	private static final String CLASS_NAME = PhotoManager.class.getSimpleName();

	private static final String CONFIGURATION_FILE_NAME = "photomanager.dat";
	private static final short MAJOR_VERSION = 1;
	private static final short MINOR_VERSION = 4;
	private static final int DEFAULT_COLUMN = 3;
	/** A burst of MediaStore changes is read once, this long after its last change. */
	private static final int MEDIASTORE_UPDATE_DELAY = 500;

	public interface ChangeListener {
		void onChangeAlbumList(ArrayList<Album> albumList);
		void onChangeAlbum(Album album, ArrayList<Photo> photoList, int dirtyFlags);
		void onChangeCurrentAlbum(Album album);
		void onChangeShowAll(Album album, boolean isShowAll);
		void onChangeSelectedPhotoList(ArrayList<Photo> selectedPhotoList);
		/** type: 0 copied, 1 moved, 2 deleted, 3 copy failed, 4 move failed, 5 delete failed */
		void onChangeFileOperation(int index, int total, int type);
		void onChangeMediaStoreDatas(Album album, int dirtyFlags);
		void onChangeLockStateByFingerprint(Photo photo);
		/** type: 0 copy, 1 move; path: the target album's path, no trailing separator */
		void onChangeFileOperationEnd(int type, String path);
	}

	/** Stands in an otherwise empty list of shown albums. */
	public static final Album mEmptyAlbum = new Album(File.separator);

	private static PhotoManager mInstance;

	private final Context mContext;
	private final Object mLock = new Object();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Handler mModelHandler;
	private final CopyOnWriteArrayList<ChangeListener> mListeners = new CopyOnWriteArrayList<ChangeListener>();
	private final ArrayList<Photo> mSelectedPhotoList = new ArrayList<Photo>();

	private volatile ArrayList<Album> mAlbumList = new ArrayList<Album>();
	private boolean mAlbumListChanged = false;
	private final Album mAllAlbum;
	private final Album mPhotoAllAlbum;
	private final Album mVideoAllAlbum;
	private final Album mFavoriteAlbum;
	private volatile Album mCurrentAlbum;
	private int mColumn = DEFAULT_COLUMN;

	private final Runnable mUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			publish(updateAlbums());
		}
	};

	/**
	 * Each Application (each process) gets its own model.
	 */
	public static synchronized PhotoManager getInstance() {
		if (mInstance == null || mInstance.mContext != SApp.getContext()) {
			mInstance = new PhotoManager(SApp.getContext());
		}
		return mInstance;
	}

	/**
	 * Reads the model from its file, or from MediaStore on the first start, so that the albums are
	 * there as soon as getInstance returns.
	 */
	private PhotoManager(Context context) {
		mContext = context;
		HandlerThread thread = new HandlerThread(CLASS_NAME, ModelUtil.THREAD_PRIORITY_MODEL);
		thread.start();
		mModelHandler = new Handler(thread.getLooper());

		ArrayList<Album> albums = loadConfiguration();
		final boolean firstStart = albums == null;
		if (firstStart) {
			albums = new ArrayList<Album>();
		}
		mAllAlbum = takeAlbum(albums, D2DUtil.ALL_ALBUM_NAME);
		mPhotoAllAlbum = takeAlbum(albums, D2DUtil.PHOTO_ALL_ALBUM_NAME);
		mVideoAllAlbum = takeAlbum(albums, D2DUtil.VIDEO_ALL_ALBUM_NAME);
		mFavoriteAlbum = takeAlbum(albums, D2DUtil.FAVOURITE_ALBUM_NAME);
		// the combined albums are made again from the folders' photos
		for (Album album : albums) {
			album.addAlbumImpl(mAllAlbum, mPhotoAllAlbum, mVideoAllAlbum, mFavoriteAlbum);
		}
		setAlbumList(albums);
		for (Album album : mAlbumList) {
			album.updateSortType();
		}
		if (firstStart) {
			updateAlbums();
		}
		publishImpl();
		if (firstStart) {
			importTags();
		}
		Album album = getAlbum(ModelUtil.getPhotoSpaceCurrentAlbumPath());
		mCurrentAlbum = album != null ? album : getCameraAlbum();

		ContentObserver observer = new ContentObserver(mModelHandler) {
			@Override
			public void onChange(boolean selfChange) {
				mModelHandler.removeCallbacks(mUpdateRunnable);
				mModelHandler.postDelayed(mUpdateRunnable, MEDIASTORE_UPDATE_DELAY);
			}
		};
		ContentResolver cr = mContext.getContentResolver();
		cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
		cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
	}

	/** The loaded album of that combined path, taken out of albums, or a new one. */
	private static Album takeAlbum(ArrayList<Album> albums, String d2dFolderName) {
		String path = d2dFolderName.substring(0, d2dFolderName.length() - 1);
		for (Album album : albums) {
			if (album.getPathName().equals(path)) {
				albums.remove(album);
				album.clearPhotoListImpl();
				return album;
			}
		}
		return new Album(path);
	}

	private Album[] getCombinedAlbums() {
		return new Album[] {mAllAlbum, mPhotoAllAlbum, mVideoAllAlbum, mFavoriteAlbum};
	}

	private boolean isCombinedAlbum(Album album) {
		return album == mAllAlbum || album == mPhotoAllAlbum || album == mVideoAllAlbum || album == mFavoriteAlbum;
	}

	/** Under mLock: the combined albums, then the folder albums in album order. */
	private void setAlbumList(ArrayList<Album> albums) {
		ArrayList<Album> list = new ArrayList<Album>(albums);
		for (Album album : getCombinedAlbums()) {
			list.remove(album);
		}
		Collections.sort(list, ModelUtil.getAlbumComparator(ModelUtil.SORT_TYPE_NAME_IGNORECASE, ModelUtil.ASCENDING_ORDER));
		list.addAll(0, Arrays.asList(getCombinedAlbums()));
		if (!list.equals(mAlbumList)) {
			mAlbumList = list;
			mAlbumListChanged = true;
		}
	}

	private void addToCombinedAlbums(Photo photo) {
		mAllAlbum.addPhotoForceImpl(photo, Album.APPEND_TYPE_SORTED);
		(photo.isVideo() ? mVideoAllAlbum : mPhotoAllAlbum).addPhotoForceImpl(photo, Album.APPEND_TYPE_SORTED);
		if (photo.getIsFavorite()) {
			mFavoriteAlbum.addPhotoForceImpl(photo, Album.APPEND_TYPE_SORTED);
		}
	}

	private void removeFromCombinedAlbums(Photo photo) {
		for (Album album : getCombinedAlbums()) {
			album.removePhotoImpl(photo);
		}
	}

	/** Under mLock: the folder's album, made (empty) if there is none. */
	private Album addFolderAlbum(String folderPath) {
		Album album = getAlbum(folderPath);
		if (album == null) {
			album = new Album(folderPath);
			album.updateSortType();
			ArrayList<Album> albums = new ArrayList<Album>(mAlbumList);
			albums.add(album);
			setAlbumList(albums);
		}
		return album;
	}

	private Photo getPhotoImpl(String pathName) {
		Album album = getAlbum(ModelUtil.getPath(pathName));
		return album == null ? null : album.getPhotoImpl(pathName);
	}

	/**
	 * Reads MediaStore and brings the folder albums in step with it and with the files: new records
	 * become photos (and albums), changed records update theirs, photos whose file is gone leave, and
	 * so does an empty album whose folder is gone. Returns the albums that changed.
	 */
	private Set<Album> updateAlbums() {
		ContentResolver cr = mContext.getContentResolver();
		Cursor images = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ModelUtil.sProjectionImage, null, null, null);
		Cursor videos = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ModelUtil.sProjectionVideo, null, null, null);
		Set<Album> changed = new LinkedHashSet<Album>();
		synchronized (mLock) {
			mergeRecords(images, false, changed);
			mergeRecords(videos, true, changed);
			ArrayList<Album> albums = new ArrayList<Album>(mAlbumList);
			for (Album album : mAlbumList) {
				if (isCombinedAlbum(album)) {
					continue;
				}
				if (album.removePhotosImpl(mAllAlbum, mPhotoAllAlbum, mVideoAllAlbum, mFavoriteAlbum)) {
					changed.add(album);
				}
				if (album.getPhotoCountImpl() == 0 && !new File(album.getPathName()).isDirectory()) {
					albums.remove(album);
				}
			}
			setAlbumList(albums);
			for (Album album : getCombinedAlbums()) {
				if (album.getDirtyImpl() != 0 && !changed.isEmpty()) {
					changed.add(album);
				}
			}
		}
		if (images != null) {
			images.close();
		}
		if (videos != null) {
			videos.close();
		}
		return changed;
	}

	private void mergeRecords(Cursor cursor, boolean isVideo, Set<Album> changed) {
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String pathName = cursor.getString(ModelUtil.COLUMN_DATA);
			if (pathName == null || !new File(pathName).isFile()) {
				continue;
			}
			long id = cursor.getLong(ModelUtil.COLUMN_ID);
			int orientation = isVideo ? 0 : cursor.getInt(ModelUtil.COLUMN_ORIENTATION);
			long time = getDateTaken(cursor, isVideo);
			int width = cursor.getInt(ModelUtil.COLUMN_WIDTH);
			int height = cursor.getInt(ModelUtil.COLUMN_HEIGHT);
			Album album = addFolderAlbum(ModelUtil.getPath(pathName));
			Photo photo = album.getPhotoImpl(pathName);
			if (photo == null) {
				photo = new Photo(pathName, id, orientation, time, width, height, isVideo);
				album.addPhotoForceImpl(photo, Album.APPEND_TYPE_SORTED);
				if (album.isShowAllAlbum()) {
					addToCombinedAlbums(photo);
				}
				changed.add(album);
			} else if (photo.updateValuesImpl(id, orientation, time, width, height)) {
				setDirty(album, photo, Album.DIRTY_TYPE_MODIFY);
				changed.add(album);
			}
		}
	}

	/** DATE_TAKEN in ms, or DATE_MODIFIED where the record has no DATE_TAKEN. */
	private static long getDateTaken(Cursor cursor, boolean isVideo) {
		if (cursor.isNull(ModelUtil.COLUMN_DATE)) {
			return cursor.getLong(isVideo ? ModelUtil.sProjectionVideo.length - 1 : ModelUtil.COLUMN_MODIFIED) * 1000;
		}
		return cursor.getLong(ModelUtil.COLUMN_DATE);
	}

	/** Marks the photo's album, and the combined albums holding it, dirty. */
	private void setDirty(Album album, Photo photo, int dirtyType) {
		album.setDirtyImpl(dirtyType);
		for (Album combined : getCombinedAlbums()) {
			if (combined.getPhotoImpl(photo.getPathName()) == photo) {
				combined.setDirtyImpl(dirtyType);
			}
		}
	}

	/**
	 * A photo for a new file: the file gets its MediaStore record, and the photo is made from that
	 * record as MediaStore gives it back.
	 */
	private Photo newPhoto(String pathName, boolean isVideo, int tag) {
		Photo photo = new Photo(pathName, isVideo, tag, ModelUtil.sDate, false);
		photo.setID(0);
		if (isVideo) {
			ModelUtil.MediaStoreHelper.insertVideoRecord(photo);
		} else {
			ModelUtil.MediaStoreHelper.insertPhotoRecord(photo);
		}
		Uri uri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = mContext.getContentResolver().query(ContentUris.withAppendedId(uri, photo.getID()),
				isVideo ? ModelUtil.sProjectionVideo : ModelUtil.sProjectionImage, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				photo = new Photo(pathName, photo.getID(), isVideo ? 0 : cursor.getInt(ModelUtil.COLUMN_ORIENTATION),
						getDateTaken(cursor, isVideo), cursor.getInt(ModelUtil.COLUMN_WIDTH), cursor.getInt(ModelUtil.COLUMN_HEIGHT), isVideo);
				photo.mTag = tag;
			}
			cursor.close();
		}
		return photo;
	}

	/**
	 * On the main thread: publishes every album whose working list changed, then tells the
	 * listeners, the MediaStore changes last.
	 */
	private void publish(final Set<Album> fromMediaStore) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final boolean albumListChanged;
				final HashMap<Album, Integer> published;
				synchronized (mLock) {
					albumListChanged = mAlbumListChanged;
					published = publishImpl();
				}
				if (!mAlbumList.contains(mCurrentAlbum)) {
					setCurrentAlbum(getCameraAlbum());
				}
				for (ChangeListener listener : mListeners) {
					if (albumListChanged) {
						listener.onChangeAlbumList(ModelUtil.getShowAlbumList(mAlbumList));
					}
					for (Album album : published.keySet()) {
						listener.onChangeAlbum(album, album.getPhotoList(), published.get(album));
					}
				}
				if (fromMediaStore != null) {
					markNewImage();
					for (Album album : fromMediaStore) {
						if (published.containsKey(album)) {
							for (ChangeListener listener : mListeners) {
								listener.onChangeMediaStoreDatas(album, published.get(album));
							}
						}
					}
				}
			}
		});
	}

	private HashMap<Album, Integer> publishImpl() {
		HashMap<Album, Integer> published = new HashMap<Album, Integer>();
		synchronized (mLock) {
			mAlbumListChanged = false;
			for (Album album : mAlbumList) {
				int dirty = album.getDirtyImpl();
				if (dirty != 0) {
					album.clearDirty();
					album.updateImpl();
					published.put(album, dirty);
				}
			}
		}
		return published;
	}

	private void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mHandler.post(runnable);
		}
	}

	/**
	 * The folder of the newest photo gets the "new image" mark (pref list_album_have_new_img), which
	 * FolderListAdapter shows while the photo is newer than the newest one shown (pref last_image_id).
	 */
	private void markNewImage() {
		AppPreference preference = AppPreference.getInstance();
		Photo photo = getLastPhoto();
		boolean isNew = photo != null && photo.getDate().getTime() > preference.get(AppPreference.Key.KEY_LAST_IMAGE_ID, Long.MAX_VALUE);
		preference.put(AppPreference.Key.KEY_LIST_ALBUM_HAVE_NEW_IMG, isNew ? photo.getPath() : "");
	}

	private Photo getLastPhoto() {
		Photo last = null;
		for (Album album : mAlbumList) {
			for (Photo photo : album.getPhotoList()) {
				if (photo.getDate() != ModelUtil.sDate && (last == null || photo.getDate().after(last.getDate()))) {
					last = photo;
				}
			}
		}
		return last;
	}

	/** Tags of the photos in the former app's database, read once, on the first start. */
	private void importTags() {
		HashMap<String, Integer> tags = DatabaseUtil.getPhotoSpaceTagData(mContext);
		if (tags != null) {
			for (Photo photo : mAllAlbum.getPhotoList()) {
				if (tags.containsKey(photo.getName())) {
					photo.mTag = tags.get(photo.getName());
				}
			}
			DatabaseUtil.clearPhotoSpaceDatabase(mContext);
		}
	}

	public ArrayList<Album> getAlbumList() {
		return mAlbumList;
	}

	public int getAlbumCount() {
		return mAlbumList.size();
	}

	/** The album of that folder (no trailing separator), or null. */
	public Album getAlbum(String folderPath) {
		for (Album album : mAlbumList) {
			if (album.getPathName().equalsIgnoreCase(folderPath)) {
				return album;
			}
		}
		return null;
	}

	public Album getCurrentAlbum() {
		return mCurrentAlbum;
	}

	public void setCurrentAlbum(final Album album) {
		if (album == null || album == mCurrentAlbum) {
			return;
		}
		mCurrentAlbum = album;
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				for (ChangeListener listener : mListeners) {
					listener.onChangeCurrentAlbum(album);
				}
			}
		});
	}

	public Album getAllAlbum() {
		return mAllAlbum;
	}

	public Album getPhotoAllAlbum() {
		return mPhotoAllAlbum;
	}

	public Album getVideoAllAlbum() {
		return mVideoAllAlbum;
	}

	public Album getFavoriteAlbum() {
		return mFavoriteAlbum;
	}

	/** The camera's folder album, or the All album where there is none. */
	public Album getCameraAlbum() {
		Album album = getAlbum(Environment.getExternalStorageDirectory().getPath() + File.separator
				+ Environment.DIRECTORY_DCIM + File.separator + "Camera");
		return album != null ? album : mAllAlbum;
	}

	/** The selection itself: synchronize on it to read it off the main thread. */
	public ArrayList<Photo> getSelectedPhotoList() {
		return mSelectedPhotoList;
	}

	public void addSelectedPhoto(Photo photo) {
		synchronized (mSelectedPhotoList) {
			if (!mSelectedPhotoList.contains(photo)) {
				mSelectedPhotoList.add(photo);
			}
			photo.setSelectedImpl(true);
		}
		notifySelectedPhotoList();
	}

	public void deleteSelectedPhoto(Photo photo) {
		synchronized (mSelectedPhotoList) {
			mSelectedPhotoList.remove(photo);
			photo.setSelectedImpl(false);
		}
		notifySelectedPhotoList();
	}

	public void clearSelectedPhotoList() {
		synchronized (mSelectedPhotoList) {
			for (Photo photo : mSelectedPhotoList) {
				photo.setSelectedImpl(false);
			}
			mSelectedPhotoList.clear();
		}
		notifySelectedPhotoList();
	}

	private void notifySelectedPhotoList() {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				for (ChangeListener listener : mListeners) {
					listener.onChangeSelectedPhotoList(mSelectedPhotoList);
				}
			}
		});
	}

	/** A selected photo lies on an SD card that the app may not write. */
	public boolean hasPhotoSelectedFromReadOnly() {
		synchronized (mSelectedPhotoList) {
			for (Photo photo : mSelectedPhotoList) {
				if (SDCardHelper.isFolderFromSdCard(photo.getPath()) && !SDCardHelper.getInstance().hasPermission(photo.getPath())) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasLockedPhoto() {
		synchronized (mSelectedPhotoList) {
			for (Photo photo : mSelectedPhotoList) {
				if (photo.isLockedByFingerprint()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Deletes the file, its MediaStore record and thumbnails, and the photo from its albums and the
	 * selection. Any thread.
	 */
	public boolean deletePhoto(String pathName) {
		Photo photo;
		synchronized (mLock) {
			Album album = getAlbum(ModelUtil.getPath(pathName));
			photo = album == null ? null : album.getPhotoImpl(pathName);
			if (photo == null || !album.deletePhotoImpl(photo)) {
				return false;
			}
			removeFromCombinedAlbums(photo);
			album.deleteThumbnailImpl(photo);
		}
		boolean selected;
		synchronized (mSelectedPhotoList) {
			selected = mSelectedPhotoList.remove(photo);
		}
		if (selected) {
			notifySelectedPhotoList();
		}
		publish(null);
		return true;
	}

	/**
	 * Reads again a file written over (rotation in EXIF or new pixels): size, orientation, record,
	 * thumbnails. Any thread.
	 */
	public void updatePhoto(String pathName) {
		synchronized (mLock) {
			Photo photo = getPhotoImpl(pathName);
			if (photo == null) {
				return;
			}
			int orientation = getOrientation(pathName);
			photo.updateValuesImpl(photo.getID(), orientation, 0, 0, 0);
			if (!photo.isVideo()) {
				ModelUtil.MediaStoreHelper.updatePhotoRecord(photo, orientation);
			}
			photo.deleteThumbnailImpl();
			setDirty(getAlbum(photo.getPath()), photo, Album.DIRTY_TYPE_MODIFY);
		}
		publish(null);
	}

	/** The EXIF orientation of a picture in degrees. */
	private static int getOrientation(String pathName) {
		try {
			switch (new ExifInterface(pathName).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
			}
		} catch (IOException e) {
			Logger.debug(CLASS_NAME, "getOrientation", e.getMessage());
		}
		return 0;
	}

	/**
	 * A picture the editor saved: at index in its folder album and at allIndex in the All album.
	 */
	public void addPhoto(int index, int allIndex, String pathName, int tag, boolean isFavorite) {
		Photo photo = newPhoto(pathName, false, tag);
		photo.setIsFavorite(isFavorite);
		synchronized (mLock) {
			Album album = addFolderAlbum(ModelUtil.getPath(pathName));
			if (album.getPhotoImpl(pathName) != null) {
				return;
			}
			album.addPhotoImpl(index, photo);
			if (album.isShowAllAlbum()) {
				mAllAlbum.addPhotoImpl(allIndex, photo);
				mPhotoAllAlbum.addPhotoForceImpl(photo, Album.APPEND_TYPE_SORTED);
				if (isFavorite) {
					mFavoriteAlbum.addPhotoForceImpl(photo, Album.APPEND_TYPE_SORTED);
				}
			}
		}
		publish(null);
	}

	/** A picture that sync received (tag: its user data). */
	public void addPhoto(String pathName, int tag) {
		addFile(pathName, tag, false);
		publish(null);
	}

	/** A video that sync received (tag: its user data). */
	public void addVideo(String pathName, int tag) {
		addFile(pathName, tag, true);
		publish(null);
	}

	private Photo addFile(String pathName, int tag, boolean isVideo) {
		Photo photo = newPhoto(pathName, isVideo, tag);
		synchronized (mLock) {
			Album album = addFolderAlbum(ModelUtil.getPath(pathName));
			if (album.getPhotoImpl(pathName) == null) {
				album.addPhotoForceImpl(photo, Album.APPEND_TYPE_SORTED);
				if (album.isShowAllAlbum()) {
					addToCombinedAlbums(photo);
				}
			}
		}
		return photo;
	}

	/** Makes the folder (through SDCardHelper on an SD card) and its empty album; null on failure. */
	public Album addAlbum(String folderPath) {
		File folder = new File(folderPath);
		if (!folder.isDirectory() && !folder.mkdirs() && !SDCardHelper.getInstance().createFolder(folderPath)) {
			return null;
		}
		Album album;
		synchronized (mLock) {
			album = addFolderAlbum(folderPath);
		}
		publish(null);
		return album;
	}

	/**
	 * Copies (or moves) the photos into target on the model's thread. Each file is reported through
	 * onChangeFileOperation(index, total, type), the end through onChangeFileOperationEnd(type,
	 * target's path). A name taken in target gets a number, as "a(1).jpg".
	 */
	public void copyMovePhotos(ArrayList<Photo> photoList, final Album target, final boolean isMoving) {
		final ArrayList<Photo> photos = new ArrayList<Photo>(photoList);
		mModelHandler.post(new Runnable() {
			@Override
			public void run() {
				for (int index = 0; index < photos.size(); index++) {
					Photo photo = photos.get(index);
					String destination = target.getPathName() + File.separator + photo.getName();
					if (ModelUtil.existsFile(destination)) {
						destination = ModelUtil.getUniqueFilePathName(destination);
					}
					boolean done = isMoving ? movePhoto(photo, target, destination) : copyPhoto(photo, destination);
					notifyFileOperation(index + 1, photos.size(), (isMoving ? 1 : 0) + (done ? 0 : 3));
				}
				publish(null);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (ChangeListener listener : mListeners) {
							listener.onChangeFileOperationEnd(isMoving ? 1 : 0, target.getPathName());
						}
					}
				});
			}
		});
	}

	private boolean copyPhoto(Photo photo, String destination) {
		if (!ModelUtil.copyFile(photo.getPathName(), destination)) {
			return false;
		}
		addFile(destination, photo.mTag, photo.isVideo());
		return true;
	}

	private boolean movePhoto(Photo photo, Album target, String destination) {
		String source = photo.getPathName();
		if (!ModelUtil.renameFile(source, destination)
				&& !(ModelUtil.copyFile(source, destination) && ModelUtil.deleteFile(source))) {
			return false;
		}
		synchronized (mLock) {
			Album album = getAlbum(photo.getPath());
			if (album != null) {
				album.removePhotoImpl(photo);
			}
			removeFromCombinedAlbums(photo);
			photo.deleteThumbnailImpl();
			photo.setPathNameImpl(destination, photo.getDate());
			target.addPhotoForceImpl(photo, Album.APPEND_TYPE_SORTED);
			if (target.isShowAllAlbum()) {
				addToCombinedAlbums(photo);
			}
		}
		return true;
	}

	private void notifyFileOperation(final int index, final int total, final int type) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ChangeListener listener : mListeners) {
					listener.onChangeFileOperation(index, total, type);
				}
			}
		});
	}

	public void setAlbumSortType(Album album, int sortType, int order) {
		synchronized (mLock) {
			album.setSortTypeImpl(sortType, order);
		}
		publish(null);
	}

	/** Sorts every album that photos were added to since its last sort. */
	public void sortAllAlbum() {
		synchronized (mLock) {
			for (Album album : mAlbumList) {
				album.setSortTypeImpl(album.getSortType(), album.getSortOrder());
			}
		}
		publish(null);
	}

	/** Reads MediaStore again, on the model's thread. */
	public void requestUpdateAlbums() {
		mModelHandler.removeCallbacks(mUpdateRunnable);
		mModelHandler.post(mUpdateRunnable);
	}

	private File getConfigurationFile() {
		return new File(mContext.getFilesDir(), CONFIGURATION_FILE_NAME);
	}

	/**
	 * Writes the model file: version, column count, then every album with its published photos.
	 */
	public void saveConfiguration() {
		synchronized (mLock) {
			try {
				PSOutputStream out = new PSOutputStream(new BufferedOutputStream(new FileOutputStream(getConfigurationFile())));
				try {
					out.writeShort(MAJOR_VERSION);
					out.writeShort(MINOR_VERSION);
					out.writeInt(mColumn);
					out.writeInt(mAlbumList.size());
					for (Album album : mAlbumList) {
						album.saveConfiguration(out);
					}
				} finally {
					out.close();
				}
			} catch (IOException e) {
				Logger.error(CLASS_NAME, "saveConfiguration", e.getMessage());
			}
		}
	}

	/** The albums of the model file, or null when there is none or it cannot be read. */
	private ArrayList<Album> loadConfiguration() {
		ArrayList<Album> albums = new ArrayList<Album>();
		try {
			FileInputStream fileIn = new FileInputStream(getConfigurationFile());
			try {
				PSInputStream in = new PSInputStream(fileIn);
				in.mMajorVersion = in.readShort();
				in.mMinorVersion = in.readShort();
				int column = in.readInt();
				for (int count = in.readInt(); count > 0; count--) {
					albums.add(new Album(in));
				}
				mColumn = column;
			} finally {
				fileIn.close();
			}
		} catch (IOException e) {
			Logger.debug(CLASS_NAME, "loadConfiguration", e.getMessage());
			return null;
		}
		return albums;
	}

	public int getColumn() {
		return mColumn;
	}

	public void setColumn(int column) {
		mColumn = column;
	}

	public boolean isShowAllAlbum() {
		return mAllAlbum.isShowAllAlbum();
	}

	public boolean isShowPhotoAllAlbum() {
		return mPhotoAllAlbum.isShowAllAlbum();
	}

	public boolean isShowVideoAllAlbum() {
		return mVideoAllAlbum.isShowAllAlbum();
	}

	public void setShowPhotoAllAlbum(boolean isShow) {
		setShowAlbum(mPhotoAllAlbum, isShow);
	}

	public void setShowVideoAllAlbum(boolean isShow) {
		setShowAlbum(mVideoAllAlbum, isShow);
	}

	/**
	 * Shows or hides an album (a hidden album is left out of the shown albums; a hidden folder's
	 * photos also leave the combined albums).
	 */
	public void setShowAlbum(final Album album, final boolean isShow) {
		synchronized (mLock) {
			if (!album.setShowAllAlbumImpl(isShow)) {
				return;
			}
			if (!isCombinedAlbum(album)) {
				if (isShow) {
					album.addAlbumImpl(mAllAlbum, mPhotoAllAlbum, mVideoAllAlbum, mFavoriteAlbum);
					for (Album combined : getCombinedAlbums()) {
						combined.updateSortType();
					}
				} else {
					album.removeAlbumImpl(mAllAlbum, mPhotoAllAlbum, mVideoAllAlbum, mFavoriteAlbum);
				}
			}
			setAlbumList(mAlbumList);
		}
		// Posted even on the main thread: the settings call this inside a fragment transaction.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ChangeListener listener : mListeners) {
					listener.onChangeShowAll(album, isShow);
				}
			}
		});
		publish(null);
	}

	/** Date (ms) of the newest photo, 0 when there is none. */
	public long getLastPhotoDateTaken() {
		Photo photo = getLastPhoto();
		return photo == null ? 0 : photo.getDate().getTime();
	}

	/**
	 * Locks or unlocks the photo: a locked photo's file takes the hidden name (".name").
	 */
	public void changeLockStateByFingerprint(final Photo photo) {
		synchronized (mLock) {
			boolean lock = !photo.mIsLockedByFingerprint;
			String pathName = ModelUtil.getLockedPhotoPathName(photo, lock);
			if (!pathName.equals(photo.getPathName()) && !ModelUtil.renameFile(photo.getPathName(), pathName)) {
				return;
			}
			photo.deleteThumbnailImpl();
			Album album = getAlbum(photo.getPath());
			if (album != null) {
				setDirty(album, photo, Album.DIRTY_TYPE_MODIFY);
			}
			photo.setPathNameImpl(pathName, photo.getDate());
			photo.setLockStateImplByFingerprint(lock);
		}
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				for (ChangeListener listener : mListeners) {
					listener.onChangeLockStateByFingerprint(photo);
				}
			}
		});
		publish(null);
	}

	public void registerChangeListener(ChangeListener listener) {
		mListeners.addIfAbsent(listener);
	}

	public void deregisterChangeListener(ChangeListener listener) {
		mListeners.remove(listener);
	}
}
