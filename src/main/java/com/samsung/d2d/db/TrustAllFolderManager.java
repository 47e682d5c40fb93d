/*
 * Keeps, for each folder type, a filtered list of file paths built from a list of paths the caller
 * passes in. updateFileList rebuilds one type's list on a new thread and returns before that work
 * is done; getFileList returns a copy starting at a given index. Reads and rebuilds all hold the
 * static lock mObject, and each clear-and-refill runs entirely inside it. Readers therefore see
 * either the old list or the complete new one, never a half-built list. TrustFolder reads these
 * lists for its all-folder entries.
 */
package com.samsung.d2d.db;

import com.samsung.d2d.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class TrustAllFolderManager {
	
	private static final String CLASS_NAME = "TrustAllFolderManager";
	/**
	 * Created on the first getInstance call; every caller then shares that instance.
	 */
	private static TrustAllFolderManager instance = null;	
	/**
	 * Static lock that guards all eight lists.
	 */
	private static final Object mObject = new Object();
	public static enum FolderType {
		AllFolder, VideoAllFolder, PhotoAllFolder, FavouriteFolder
	}
	/**
	 * Full paths kept after filtering; each list pairs, index for index, with the name list of the
	 * same type.
	 */
	private ArrayList<String> mAllFolderFileList = new ArrayList<String>();
	private ArrayList<String> mVideoAllFolderFileList = new ArrayList<String>();
	private ArrayList<String> mPhotoAllFolderFileList = new ArrayList<String>();
	private ArrayList<String> mFavouriteFileList = new ArrayList<String>();
	
	/**
	 * Base names of the kept files, used only to spot duplicate names during a rebuild.
	 */
	private ArrayList<String> mAllFolderNameList = new ArrayList<String>();
	private ArrayList<String> mVideoAllFolderNameList = new ArrayList<String>();
	private ArrayList<String> mPhotoAllFolderNameList = new ArrayList<String>();
	private ArrayList<String> mFavouriteNameList = new ArrayList<String>();
	
	private TrustAllFolderManager(){
		
	}
	
	public static TrustAllFolderManager getInstance(){
		
		if(instance == null){
			instance = new TrustAllFolderManager();
		}
		
		return instance;
	}
	
	/**
	 * Reports whether the type's list has any entries; a type that was never rebuilt reports
	 * false.
	 */
	public boolean hasFileList(FolderType folderType){
		synchronized (mObject) {
			switch(folderType){
			case AllFolder:
				return this.mAllFolderFileList != null && !this.mAllFolderFileList.isEmpty();
			case PhotoAllFolder:
				return this.mPhotoAllFolderFileList != null && !this.mPhotoAllFolderFileList.isEmpty();
			case VideoAllFolder:
				return this.mVideoAllFolderFileList != null && !this.mVideoAllFolderFileList.isEmpty();
			case FavouriteFolder:
				return this.mFavouriteFileList != null && !this.mFavouriteFileList.isEmpty();
			default:
				return false;
			}
		}
		
	}
	
	/* Rebuilds the file list of the given folder type on a background thread. */
	public boolean updateFileList(FolderType folderType, final ArrayList<String>fList, int threadPriority){
		
		Logger.debug(CLASS_NAME, "updateFileList", "folderType: " + folderType);
		
		// The true return says nothing about the rebuild, which runs later on this thread; fList
		// is iterated there and not copied here, so the caller must leave it unchanged until the
		// rebuild is done.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				long start = System.currentTimeMillis();
				// Holding mObject through the whole switch makes hasFileList and getFileList wait
				// until the rebuild is finished.
				synchronized (mObject) {
					switch(folderType){
					case AllFolder:
						TrustAllFolderManager.this.mAllFolderFileList.clear();
						TrustAllFolderManager.this.mAllFolderNameList.clear();
						
						for(String path : fList){
							
							File f = new File(path);
							String name = f.getName();
							//Remove 0 byte files or already existing files
							if(!TrustAllFolderManager.this.mAllFolderNameList.contains(f.getName()) && f.length() != 0){
								TrustAllFolderManager.this.mAllFolderNameList.add(name);
								TrustAllFolderManager.this.mAllFolderFileList.add(path);
							}
						}
						Logger.debug(CLASS_NAME, "updateFileList", "filteredList Count: " + TrustAllFolderManager.this.mAllFolderFileList.size());
						
						break;
					case PhotoAllFolder:
						TrustAllFolderManager.this.mPhotoAllFolderNameList.clear();
						TrustAllFolderManager.this.mPhotoAllFolderFileList.clear();
						
						for(String path : fList){
							
							File f = new File(path);
							String name = f.getName();
							//Remove 0 byte files or already existing files
							if(!TrustAllFolderManager.this.mPhotoAllFolderNameList.contains(f.getName()) && f.length() != 0){
								TrustAllFolderManager.this.mPhotoAllFolderNameList.add(name);
								TrustAllFolderManager.this.mPhotoAllFolderFileList.add(path);
							}
						}
						Logger.debug(CLASS_NAME, "updateFileList", "filteredList Count: " + TrustAllFolderManager.this.mPhotoAllFolderFileList.size());
						
						break;
					case VideoAllFolder:
						TrustAllFolderManager.this.mVideoAllFolderNameList.clear();
						TrustAllFolderManager.this.mVideoAllFolderFileList.clear();
						
						for(String path : fList){
							
							File f = new File(path);
							String name = f.getName();
							//Remove 0 byte files or already existing files
							if(!TrustAllFolderManager.this.mVideoAllFolderNameList.contains(f.getName()) && f.length() != 0){
								TrustAllFolderManager.this.mVideoAllFolderNameList.add(name);
								TrustAllFolderManager.this.mVideoAllFolderFileList.add(path);
							}
						}
						Logger.debug(CLASS_NAME, "updateFileList", "filteredList Count: " + TrustAllFolderManager.this.mVideoAllFolderFileList.size());
						
						break;	
					case FavouriteFolder:
						TrustAllFolderManager.this.mFavouriteNameList.clear();
						TrustAllFolderManager.this.mFavouriteFileList.clear();
						
						for(String path : fList){
							
							File f = new File(path);
							String name = f.getName();
							//Remove 0 byte files or already existing files
							if(!TrustAllFolderManager.this.mFavouriteNameList.contains(f.getName()) && f.length() != 0){
								TrustAllFolderManager.this.mFavouriteNameList.add(name);
								TrustAllFolderManager.this.mFavouriteFileList.add(path);
							}
						}
						Logger.debug(CLASS_NAME, "updateFileList", "filteredList Count: " + TrustAllFolderManager.this.mFavouriteFileList.size());
						
						break;
					default:
						Logger.debug(CLASS_NAME, "updateFileList", "Invalid File List");
						break;
					}// End of switch block
				}// End of synchronized block
				
				// Integer division truncates, so 1999 ms is logged as 1 second.
				Logger.debug(CLASS_NAME, "updateFileList", "Update Time: " + (System.currentTimeMillis() - start) / 1000 + " Seconds");
			}
		});
		// setPriority throws IllegalArgumentException for values outside Thread.MIN_PRIORITY to
		// Thread.MAX_PRIORITY, and the thread is then never started.
		thread.setPriority(threadPriority);
		thread.start();
		
		return true;
	}
	/* Get each lists from all folder file list management. */
	public ArrayList<String> getFileList(FolderType folderType, int isFrom){
		
		Logger.debug(CLASS_NAME, "getFileList", "");
		// Returns a new list that the caller can change without touching the stored one. Example:
		// with 5 entries, isFrom 2 gives entries 2, 3 and 4, and an isFrom of 5 or more gives an
		// empty list.
		ArrayList<String>ret = new ArrayList<String>();
		synchronized (mObject) {
			ArrayList<String> list;
			switch(folderType){
			case AllFolder:
				list = TrustAllFolderManager.this.mAllFolderFileList;
				break;
			case PhotoAllFolder:
				list = TrustAllFolderManager.this.mPhotoAllFolderFileList;
				break;
			case VideoAllFolder:
				list = TrustAllFolderManager.this.mVideoAllFolderFileList;
				break;
			case FavouriteFolder:
				list = TrustAllFolderManager.this.mFavouriteFileList;
				break;
			default:
				return null;
			}
			
			if(list != null){
				Logger.debug(CLASS_NAME, "getFileList" , "list.size(): " + list.size() + ", isFrom: " + isFrom);
				for(int i=isFrom; i< list.size(); i++){
					ret.add(list.get(i));
				}
			}
			
			return ret;
		}
	}
	
}
