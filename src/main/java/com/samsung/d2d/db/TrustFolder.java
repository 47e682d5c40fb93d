/*
 * Keeps the list of files for one trusted folder, saves it to a file, and hands out entries by
 * sync id. mSyncIndex is the id of the last entry, and ids count down by one to the first entry,
 * so getFileList can turn a requested id into a list index. hasFile binary-searches
 * mSortedFileList, a case-insensitive sorted copy that updateSortedFileList must rebuild after
 * mFileList changes and before the next hasFile. Construction loads the save file and rescans the
 * folder if that fails. Each change that adds or removes entries ends with a save.
 */
package com.samsung.d2d.db;

import com.samsung.d2d.util.D2DFileFilter;
import com.samsung.d2d.util.D2DUtil;
import com.samsung.d2d.util.Log;
import com.samsung.d2d.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TrustFolder extends Log 
{
	private static final String CLASS_NAME = "TrustFolder";

	private static final D2DFileFilter mFilenameFilter = new D2DFileFilter();

	private static final CompareStringAscending mComparator = new CompareStringAscending();

	public static final short MAJOR_VERSION = 1;
	public static final short MINOR_VERSION = 4;

	private String mPathName, mSaveName;
	/**
	 * Id of the newest entry. After construction it only ever increases, so removing entries
	 * raises the first entry's id instead of renumbering the list.
	 */
	private int mSyncIndex;
	private final ArrayList<String> mFileList;
	private final ArrayList<String> mSortedFileList;
	/**
	 * Scratch list that updateFileList reuses to collect entries to drop, so mFileList is not
	 * changed while it is being indexed.
	 */
	private ArrayList<String> removeList;

	public TrustFolder(String pathName, String saveName)
	{
		this.mFileList = new ArrayList<String>();
		this.mSortedFileList = new ArrayList<String>();
		this.mPathName = null;
		this.mSaveName = null;
		this.mSyncIndex = -1;
		this.removeList = new ArrayList<String>();
		this.mPathName = pathName;
		this.mSaveName = saveName;
		// load may call updateFileList, which reads mPathName, so both names must be set before
		// this call.
		this.load();
	}

	public TrustFolder(String pathName, String saveName, int syncIndex)
	{
		this(pathName, saveName);
		// Set after load, replacing whatever load or its fallback rescan computed.
		this.mSyncIndex = syncIndex;
	}

	public final String getPathName()
	{
		return this.mPathName;
	}

	public final String getSaveName()
	{
		return this.mSaveName;
	}
	
	public boolean addFile(String filename)
	{
		synchronized (this) 
		{
			// Rejects null, names that contain the path separator, and names already present
			// ignoring case, such as "A.jpg" when "a.jpg" is stored.
			if (filename == null || filename.contains(File.separator) || this.hasFile(filename)) 
				return false;
			
			this.mFileList.add(filename);
			this.mSyncIndex++;

			this.updateSortedFileList();
			this.save();
			
			return true;
		}
	}

	public boolean updateFileList()
	{
		synchronized (this) 
		{
			boolean isUpdated = false;
			File dir = new File(this.mPathName);
			Logger.debug(CLASS_NAME, "updateFileList", "mPathName: " + mPathName);
			// Plain folders store bare file names and check the files under mPathName; the else
			// branch stores full paths instead.
			if ( ! D2DUtil.isAllFolder(this.mPathName) ) {
				
				if (dir == null || ! dir.isDirectory() )  
					return false;
				
				if (this.removeList == null)
					this.removeList = new ArrayList<String>();

				/* add new files */
				File[] list = dir.listFiles(mFilenameFilter);
				
				if (list != null) 
				for(int cnt=0; cnt<list.length; cnt++) 
				{
					// hasFile searches the sorted copy, which is refreshed only at the end, so
					// names added in this loop are not yet in it.
					if (!this.hasFile(list[cnt].getName())) {
						Logger.debug(CLASS_NAME, "updateFileList", "added filename: " + list[cnt].getName());
						this.mFileList.add(list[cnt].getName());
						this.mSyncIndex++;
						isUpdated = true;
					}
				} //for

				/* remove deleted or empty files */
				
				this.removeList.clear();
				
				for (int i = 0; i < this.mFileList.size(); i++) {
					// The path is built by plain concatenation, so mPathName must end with a
					// separator for this to name the file inside the folder.
					File f = new File(this.getPathName() + this.mFileList.get(i));
					// Missing files and zero-length files are both dropped.
					if (!f.exists() || f.length() == 0) {
						Logger.debug(CLASS_NAME, "updateFileList", "removed filename: " + this.mFileList.get(i));
    					this.removeList.add(this.mFileList.get(i));
						isUpdated = true;
					}
				} // for

				for (String file : this.removeList) {
					this.mFileList.remove(file);
				}// for
			} else { 
				/* all folders take their file list (full paths) from TrustAllFolderManager */
				TrustAllFolderManager.FolderType type = D2DUtil.getFolderType(this.mPathName);
				// A start index of 0 copies the manager's whole current list for this type.
				ArrayList<String> fileList = TrustAllFolderManager.getInstance().getFileList(type, 0);
				// A null result ends the update with no changes and no save.
				if(fileList == null) {
					return false;
				}
				for (int i = 0; i < fileList.size(); i++) {
					String path = fileList.get(i);
					if (path == null || path.isEmpty()) {
						continue;
					}
					File f = new File(path);

					if (!this.hasFile(path)) {
						Logger.debug(CLASS_NAME, "updateFileList", "new file: " + f.getName());
						this.mFileList.add(fileList.get(i));
						this.mSyncIndex++;
						isUpdated = true;
					}
				} // for

				this.removeList.clear();

				for (int i = 0; i < this.mFileList.size(); i++) {

					File f = new File(this.mFileList.get(i));
					if (!f.exists() || f.length() == 0) {
						Logger.debug(CLASS_NAME, "updateFileList", "removed filename: " + this.mFileList.get(i));
						this.removeList.add(this.mFileList.get(i));
						isUpdated = true;
					}
				} // for

				for (String file : this.removeList) {
					this.mFileList.remove(file);
				}// for
			} //else

			// Keeps the first entry's id at zero or above: after load, mSyncIndex is still -1, and
			// with 5 loaded files it becomes 4.
			if (this.mSyncIndex < this.mFileList.size() - 1) 
            {
				this.mSyncIndex = this.mFileList.size() - 1;
			}
			
			if (isUpdated) 
            {
				Logger.debug(CLASS_NAME, "updateFileList", "isUpdated");
				// Re-sorts and saves only when something changed; otherwise the save file is left
				// as it is.
				this.updateSortedFileList();
				this.save();
			}
			
			return true;
		}
	}
	
	public ArrayList<String> getFileList(int startRequestedId) 
	{
		ArrayList<String>ret = new ArrayList<String>();
		synchronized (this) 
		{
			int size = this.mFileList.size();
			
			if (size == 0) 
				return ret;

			/* sync id of the first entry in mFileList */
			int dSyncIndex = this.mSyncIndex - size + 1;
			if (startRequestedId - dSyncIndex < 0)
				startRequestedId = dSyncIndex;
			
			// Example: 3 entries with mSyncIndex 9 give a first id of 7. A request for 8 returns
			// indexes 1 and 2, a request for 0 is raised to 7 and returns all three, and a request
			// for 10 returns nothing.
			for (int cnt = startRequestedId - dSyncIndex, end = this.mSyncIndex - dSyncIndex; cnt <= end; cnt++) 
			{
				ret.add(this.mFileList.get(cnt));
			}
			
			return ret;
		}
	}

	public int getLastId() 
	{
		return this.mSyncIndex;
	}

	public boolean hasFile(String filename) 
	{
		synchronized (this) {
			int l, r, m, n;

			/* binary search in the sorted list */
			for (l = 0, r = this.mSortedFileList.size(); l < r; ) {
				// Halves the range [l, r); with sorted [a, b, c] and the name "B", n is 1, the
				// comparison is equal ignoring case, and the search returns true.
				n = (l + r) >> 1;
				String name = this.mSortedFileList.get(n);

				m = mComparator.compare(filename, name);
				if (m == 0) {
					return true;
				} else if (m < 0) {
                    r = n;
                }
                else {
                    l = n + 1;
                }
			}

			return false;
		} // synchronized
	}// hasFile
	
	private void updateSortedFileList() 
	{
		synchronized (this) {
			this.mSortedFileList.clear();
			this.mSortedFileList.addAll(this.mFileList);
			Collections.sort(this.mSortedFileList, mComparator);
		}
	}

	private static class CompareStringAscending implements Comparator<String> 
	{
        public int compare(String arg0, String arg1) 
        {
            // Ignoring case makes "Photo.jpg" and "photo.jpg" the same file, both for hasFile and
            // for sort order.
            return arg0.compareToIgnoreCase(arg1);
        }
    }

	/**
	 * Size of one record in the save file: the 4-byte string length plus the UTF-8 bytes, so "abc"
	 * gives 7; it does not count the record's own size int.
	 */
	private int saveSizeOfFile(String filename) 
	{
		int size = 0;

		// filename
		size += TFUtil.utf8Length(filename);

		// filename length
		size += 4;

		return size;
	}

	
	private void save()
	{
		synchronized (this) 
		{
			// Everything is encoded in memory first, so the save file is opened, and truncated,
			// only after encoding succeeds. IOExceptions are swallowed, so callers get no sign
			// that a save failed.
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			TFOutputStream out = new TFOutputStream(bo);
			try 
			{
				out.writeShort(MAJOR_VERSION);
				out.writeShort(MINOR_VERSION);

				// Layout: two version shorts, then the entry count, then for each entry its record
				// size and its length-prefixed name.
				out.writeInt(this.mFileList.size());
				
				for (String filename : this.mFileList) 
				{
					out.writeInt(this.saveSizeOfFile(filename));
					out.writeString(filename);
				}

				FileOutputStream fo = new FileOutputStream(new File(this.mSaveName));
				try {
					bo.writeTo(fo);
				} finally {
					fo.close();
				}
			} 
			catch (IOException e) 
			{
			}
		}
	}
		
	private void load()
	{
		synchronized (this) 
		{
			this.mFileList.clear();

			try 
			{
				FileInputStream fi = new FileInputStream(new File(this.mSaveName));
				try {
				TFInputStream in = new TFInputStream(fi);
				in.mMajorVersion = in.readShort();
				in.mMinorVersion = in.readShort();
				
				int fileSize = in.readInt();
				
				for (int cnt = 0; cnt < fileSize; cnt++) 
				{
					// Each record starts with its size, which load uses as the packet length for
					// skipping.
					int length = in.readInt();

					//read the filename of the record, then skip to the next record
					in.setSkipLength(length);
					this.mFileList.add(in.readString());
					
					in.doSkip();
				}
				
				} finally {
					fi.close();
				}

				this.updateSortedFileList();
			} 
			catch (Exception e) 
			{
				// Any failure, including a missing save file or a name longer than 1024 bytes,
				// throws away what was read and rebuilds the list by scanning the folder; that
				// rescan saves a new file if it finds entries.
				this.mFileList.clear();
				this.updateFileList();
			}
		}
	}	
	
	public void print() 
	{
		synchronized (this) 
		{
			int index = 0;
			
			// Logs each entry with its index, between start and end lines, through the inherited
			// onLog.
			this.onLog("pathname = " + this.mPathName + " savename = " + this.mSaveName + " start");

			for (String name : this.mFileList) {
				this.onLog(index++ + " " + name);
			}//for

			this.onLog("pathname = " + this.mPathName + " savename = " + this.mSaveName + " end");
		}//synchronized
	}//print()
		
}
