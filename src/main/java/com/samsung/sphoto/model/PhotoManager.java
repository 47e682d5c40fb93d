package com.samsung.sphoto.model;

import java.util.ArrayList;

/**
 * First version: every member the app calls, with its signature. Bodies follow.
 */
public class PhotoManager {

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

	public static Album mEmptyAlbum;

	public static PhotoManager getInstance() { return null; }

	public ArrayList<Album> getAlbumList() { return null; }
	public int getAlbumCount() { return 0; }
	public Album getAlbum(String folderPath) { return null; }
	public Album getCurrentAlbum() { return null; }
	public void setCurrentAlbum(Album album) { }
	public Album getAllAlbum() { return null; }
	public Album getPhotoAllAlbum() { return null; }
	public Album getVideoAllAlbum() { return null; }
	public Album getFavoriteAlbum() { return null; }
	public Album getCameraAlbum() { return null; }

	public ArrayList<Photo> getSelectedPhotoList() { return null; }
	public void addSelectedPhoto(Photo photo) { }
	public void deleteSelectedPhoto(Photo photo) { }
	public void clearSelectedPhotoList() { }
	public boolean hasPhotoSelectedFromReadOnly() { return false; }
	public boolean hasLockedPhoto() { return false; }

	public boolean deletePhoto(String pathName) { return false; }
	public void updatePhoto(String pathName) { }
	public void addPhoto(int index, int allIndex, String pathName, int tag, boolean isFavorite) { }
	public void addPhoto(String pathName, int tag) { }
	public void addVideo(String pathName, int tag) { }
	public Album addAlbum(String folderPath) { return null; }
	/** Copies (or moves) the photos into target on the model's thread; progress and end reach the listeners. */
	public void copyMovePhotos(boolean isMoving, ArrayList<Photo> photoList, Album target) { }

	public void setAlbumSortType(Album album, int sortType, int order) { }
	public void sortAllAlbum() { }
	public void requestUpdateAlbums() { }
	public void saveConfiguration() { }
	public int getColumn() { return 3; }
	public void setColumn(int column) { }

	public boolean isShowAllAlbum() { return true; }
	public boolean isShowPhotoAllAlbum() { return true; }
	public boolean isShowVideoAllAlbum() { return true; }
	public void setShowPhotoAllAlbum(boolean isShow) { }
	public void setShowVideoAllAlbum(boolean isShow) { }
	/** Shows or hides an album (hidden-folders dialog): a hidden folder leaves the combined albums. */
	public void setShowAllAlbum(Album album, boolean isShow) { }

	public long getLastPhotoDateTaken() { return 0; }
	public void changeLockStateByFingerprint(Photo photo) { }

	public void registerChangeListener(ChangeListener listener) { }
	public void deregisterChangeListener(ChangeListener listener) { }
}
