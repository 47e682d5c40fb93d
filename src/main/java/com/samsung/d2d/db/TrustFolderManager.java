/*
 * Keeps one process-wide list of trusted folder paths, each paired with a per-folder data file
 * name, and persists the list to a single trust.dat under a storage directory. initialize sets
 * that directory once and loads the list; until it runs, adds are refused and saves do nothing.
 * The list stays sorted by path ignoring case so getTrustFolder can binary-search it, and each
 * successful add or remove rewrites trust.dat. All list access synchronizes on the manager
 * instance.
 */
package com.samsung.d2d.db;

import com.samsung.d2d.DBManager;
import com.samsung.d2d.DeviceInformation;
import com.samsung.d2d.TrustFolderInformation;
import com.samsung.d2d.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class TrustFolderManager extends Log {
	public static final short MAJOR_VERSION = 1;
	public static final short MINOR_VERSION = 4;
	
	// sorting algorithm
	private static final CompareTrustFolderAscending mTrustFolderComparator = new CompareTrustFolderAscending();
	private static final CompareStringAscending mStringComparator = new CompareStringAscending();
	
	private final static String TRUSTFOLDERITEM = "_trust.dat";
	
	private static TrustFolderManager mInstance = null;
	private final ArrayList<TrustFolder> mTrustFolderList;
	private String mStoragePath;
	private final static String TRUSTFOLDERPATHNAME = File.separator + "trust.dat";
	
	private TrustFolderManager () {
		super();
		
		mStoragePath = null;
		mTrustFolderList = new ArrayList<TrustFolder>();
		TAG = "TFManager";
	}
	
	/**
	 * Only the first call takes effect; later calls, even with another path, neither change the
	 * directory nor reload.
	 */
	public void initialize(String path) {
		if (null == mStoragePath) {
			mStoragePath = path;
			load();
		}
	}
	
	public static synchronized TrustFolderManager getInstance() {
		if(null == mInstance) {
			mInstance = new TrustFolderManager();
		}
		
		return mInstance;
	}
	
	public boolean hasTrustFolder(String patheName) {
		TrustFolder trustFolder = getTrustFolder(patheName);
		return null != trustFolder;
	}
	
	/**
	 * Returns false when not initialized, when pathName is null, or when the same path, ignoring
	 * case, is already listed.
	 */
	public boolean addTrustFolder(String pathName) {
		
		if (null == mStoragePath) {
			return false;
		}
		
		if (null == pathName) {
			return false;
		}

		synchronized(this) {
			TrustFolder trustFolder = getTrustFolder(pathName);
			if(null == trustFolder) {
				// create new save name!

				int index = 0;
				File saveFile = null;
				// Picks the first unused number: if 0_trust.dat and 1_trust.dat exist, the loop
				// stops at 2_trust.dat. Only the name is chosen; no file is created here.
				do {
					saveFile = new File(mStoragePath + File.separator + index + TRUSTFOLDERITEM);
					++index;
				} while(true == saveFile.exists());
				
				TrustFolder newTrustFolder = new TrustFolder(pathName, saveFile.getAbsolutePath());
				mTrustFolderList.add(new TrustFolder(pathName, saveFile.getAbsolutePath()));
				Collections.sort(mTrustFolderList, mTrustFolderComparator);
				save();
				
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Binary search over the half-open range [l, r), comparing without case, so "/Music" finds an
	 * entry stored as "/music". With three entries: l=0, r=3, m=1; if entry 1 sorts before
	 * pathName, l becomes 2 and the next probe is m=2.
	 */
	public TrustFolder getTrustFolder(String pathName) {
		if(null == pathName)
			return null;
		
		synchronized(this) {
			int l = 0;
			int r = mTrustFolderList.size();
			int m = 0;
					
			while(l < r) {
				m = (l + r) >> 1;
				TrustFolder folder = mTrustFolderList.get(m);
				int compare = mStringComparator.compare(folder.getPathName(), pathName);
				
				if(0 == compare) {
					return folder;
				}
				
				if(0 > compare) {
					l = m+1;
				} else {
					r = m;
				}
			}
		}
		
		return null;
	}
	
	public boolean removeTrustFolder(String pathName) {
		synchronized(this) {
			TrustFolder trustFolder = getTrustFolder(pathName);
			
			if(null == trustFolder) {
				return false;
			}
			
			mTrustFolderList.remove(trustFolder);
			File file = new File(trustFolder.getSaveName());
			file.delete();
			
			save();
			
			return true;
		}
	}
	
	public boolean updateAllFileList() {
		synchronized(this) {
			for(TrustFolder folder : mTrustFolderList) {
				folder.updateFileList();
			}
			return true;
		}
	}

	/**
	 * One record body as save writes it: a 4-byte length plus the UTF-8 bytes of each string. Path
	 * "/a" with save name "/s/0_trust.dat" gives 4+2 + 4+14 = 24.
	 */
	private int saveSizeOfTrustFolder(TrustFolder trustFolder) {
		int size = 0;
		
		// patheName
		size += 4; // length of string
		size += TFUtil.utf8Length(trustFolder.getPathName());
		
		// save name
		size += 4; // length of string
		size += TFUtil.utf8Length(trustFolder.getSaveName());
		
		return size;
	}

	/**
	 * Builds the whole image in memory before overwriting trust.dat: major and minor shorts, an
	 * int count, then per entry an int record length, the path and the save name. IOExceptions are
	 * printed, not thrown.
	 */
	private void save() {
		if (null == mStoragePath) {
			return;
		}
		
		synchronized(this) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			TFOutputStream out = new TFOutputStream(bo);
			try
			{
				// major, minor version
				out.writeShort(MAJOR_VERSION);
				out.writeShort(MINOR_VERSION);
			
				// trustfoder information list
				out.writeInt(mTrustFolderList.size());
				for(TrustFolder trustFolder : mTrustFolderList) {
					
					// lentgh of trustfolder
					int length = saveSizeOfTrustFolder(trustFolder);
					out.writeInt(length);
					out.writeString(trustFolder.getPathName());
					out.writeString(trustFolder.getSaveName());
				}

				// write file!
				FileOutputStream fo = new FileOutputStream(new File(mStoragePath + TRUSTFOLDERPATHNAME));
				try {
					bo.writeTo(fo);
				} finally {
					fo.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void load() {
		if (null == mStoragePath) {
			return;
		}
		
		synchronized(this) {
			// Starts empty, and the catch empties the list again, so a missing file or a failed
			// read leaves no partial list.
			mTrustFolderList.clear();
			
			FileInputStream fi = null;
			try {
				fi = new FileInputStream(new File(mStoragePath + TRUSTFOLDERPATHNAME));
				TFInputStream in = new TFInputStream(fi);
				
				in.mMajorVersion = in.readShort();
				in.mMinorVersion = in.readShort();
				
				int trustFolderListSize = in.readInt();
				for (int cnt = 0; cnt < trustFolderListSize; ++cnt) {
					int length = in.readInt();
					in.setSkipLength(length);
					
					String patheName = in.readString();
					String saveName = in.readString();
					
					ArrayList<DeviceInformation> deviceInfoList = DBManager.getInstance().getDeviceList();
					// Stays -1 when no device has a trust entry whose source path matches,
					// ignoring case; otherwise the last match found supplies the id.
					int lastSyncId = -1;
					for(DeviceInformation deviceInfo : deviceInfoList) {
						Iterator<Map.Entry<String, TrustFolderInformation>> it = deviceInfo.trustFolderInfoList.entrySet().iterator();
						while(it.hasNext()) {
							Map.Entry<String, TrustFolderInformation> pair = it.next();
							
							TrustFolderInformation trustInfo = deviceInfo.trustFolderInfoList.get(pair.getKey());
							String srcPath = trustInfo.srcPath;
							
							if(srcPath.toLowerCase().equals(patheName.toLowerCase())) {
								lastSyncId = trustInfo.srcLastSyncId;
							}
						}
					}
					// Appended in file order without sorting, which relies on save having written
					// the list sorted.
					mTrustFolderList.add(new TrustFolder(patheName, saveName, lastSyncId));
					in.doSkip();
				}
				
				fi.close();
			} catch(Exception e) {
				e.printStackTrace();
				mTrustFolderList.clear();
			} finally {
				if (null != fi) {
					try {
						fi.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void print() {
		synchronized(this) {
			onLog("============================================");
			for(TrustFolder folder : mTrustFolderList) {
				folder.setLogListener(mLogListener);
				folder.print();
			}
			onLog("============================================");
		}
	}

	private static class CompareStringAscending implements Comparator<String> {
		public int compare(String arg0, String arg1) {
			return arg0.compareToIgnoreCase(arg1);
		}
	}
	
	private static class CompareTrustFolderAscending implements Comparator<TrustFolder> {
		public int compare(TrustFolder arg0, TrustFolder arg1) {
			return arg0.getPathName().compareToIgnoreCase(arg1.getPathName());
		}
	}
}
