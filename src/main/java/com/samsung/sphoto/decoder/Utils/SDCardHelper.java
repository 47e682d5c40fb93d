/*
 * Maps plain file paths on a removable storage volume to Storage Access Framework DocumentFile
 * objects, so the app can create, write, rename and delete files there. setUri turns a granted
 * tree URI into a root path under the volume path found by getExternalRootPath, and records it in
 * a root list that hasPermission checks paths against. getDocumentFile picks the recorded root
 * that contains a path, tries to build the document straight from the URI, and otherwise walks
 * parent folders, caching each listed child under its path relative to that root. The rename,
 * delete and create operations keep that cache in step, and SDCardOutputStream renames a created
 * file back to its requested name on close. Call init or setUri first, since several methods
 * return null or false while the volume path or root is unset.
 */
package com.samsung.sphoto.decoder.Utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import com.samsung.sphoto.decoder.build.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * One shared instance holds every field below, and only getInstance is synchronized, so the cache
 * and the current root are mutable state with no locking.
 */
public class SDCardHelper {
    private static final boolean DEBUG = true;
    private final static String CLASS_NAME = "SDCardHelper";

    /**
     * Created lazily by getInstance and never reset.
     */
    private static SDCardHelper mInstance = null;
    private DocumentFile mDocumentFile = null;
    private Context mContext = null;
    private Uri mUri = null;
    /**
     * Absolute path of the root currently in use, such as the volume path plus a granted folder;
     * cache keys are relative to it, and getDocumentFile switches it when a path falls under a
     * different recorded root.
     */
    private String mRootPath = null;
    /**
     * Static mount path of the removable volume, shared by every instance; init sets it, setUri
     * sets it when unset, and most operations give up while it is null.
     */
    private static String EXTERNAL_PATH = null;

    /**
     * Last parent folder resolved by getLastFolderDocumentFileFromFilePath; mMostRecentlyPath
     * below is the path it was resolved for.
     */
    private DocumentFile mMostRecentlyDocumentFile = null;
    private String mMostRecentlyPath = null;

    /**
     * Keys are paths relative to mRootPath that start with a separator, and "/" maps to the root
     * tree document; every key loses its meaning when the root changes, so the map is cleared
     * then.
     */
    private HashMap<String, Object> mDocumentFileCacheMap = new HashMap<String, Object>();

    /**
     * Pairs one granted root path with the tree document it was granted through.
     */
    private class RootPath {
    	private String mRootPath;
    	private DocumentFile mDocumentFile;
    	
    	public RootPath(String rootPath, DocumentFile documentFile) {
    		mRootPath = rootPath;
    		mDocumentFile = documentFile;
    	}
    	
    	public String getRootPath() {
    		return mRootPath;
    	}
    	
    	public DocumentFile getDocumentFile() {
    		return mDocumentFile;
    	}
    }
    
    /**
     * Roots in the order setUri added them; lookups use the first entry whose path contains the
     * requested one.
     */
    private ArrayList<RootPath> mRootList = new ArrayList<RootPath>();

    /**
     * Private so that callers go through getInstance.
     */
    private SDCardHelper() {
    }
    
    /**
     * Needs the root document cached under "/" and mRootPath as a prefix of filePath. The part
     * below the root is encoded and appended to the root URI string, after an encoded separator
     * unless the root is the volume itself, so root "/storage/X/Pictures" and file
     * "/storage/X/Pictures/a b/c.jpg" give "%2Fa%20b%2Fc.jpg". Any
     * reflection failure returns null, and getDocumentFile then falls back to listing folders.
     */
    public DocumentFile getTreeDocument(Context context, String filePath) {
    	// The root document cached under "/" supplies the base URI from which the URI of any file
    	// below it is derived.
    	DocumentFile df = (DocumentFile) mDocumentFileCacheMap.get(File.separator);
    	Uri uri = df.getUri();
    	
    	// Encode the path below the root so it can be appended to the tree URI
    	String str = filePath.substring(mRootPath.length());
	    // Dropping the leading separator turns "/a b/c.jpg" into "a b/c.jpg" before the remaining
	    // separators are encoded; replaceFirst takes a regex, and "/" matches itself literally.
	    str = str.replaceFirst(File.separator, "");

	   	str = str.replace(File.separator, "%2F");
	   	str = str.replace(" ", "%20");
	   	str = str.replace(":", "%3A");

	    String tempToString = uri.toString();
	    // An empty remainder adds nothing, so asking for the root itself yields the root URI
	    // unchanged.
	    if (str.length() > 0 && !tempToString.endsWith("%3A"))
	    	tempToString += "%2F";
	    tempToString += str;
    	Uri uTemp = Uri.parse(tempToString);
    	
	    try {
			// TreeDocumentFile is not public, so it is built through reflection
			Class cs = Class.forName("android.support.v4.provider.TreeDocumentFile");
			Constructor<?> constructor = cs.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
			constructor.setAccessible(true);

		    // The parent argument is null, so the document knows only its own URI; getDocumentFile
		    // checks exists() before trusting it.
		    DocumentFile newDF = (DocumentFile) constructor.newInstance(null, context, uTemp);
		    return newDF;
		} catch (ClassNotFoundException e) {
			Logger.error(CLASS_NAME, "getTreeDocument", "ClassNotFoundException " + e.getMessage());
		} catch (NoSuchMethodException e) {
			Logger.error(CLASS_NAME, "getTreeDocument", "NoSuchMethodException " + e.getMessage());
		} catch (InstantiationException e) {
			Logger.error(CLASS_NAME, "getTreeDocument", "InstantiationException " + e.getMessage());
		} catch (IllegalAccessException e) {
			Logger.error(CLASS_NAME, "getTreeDocument", "IllegalAccessException " + e.getMessage());
		} catch (InvocationTargetException e) {
			Logger.error(CLASS_NAME, "getTreeDocument", "InvocationTargetException " + e.getMessage());
		}
	    
	    return null;
    }
    
    /**
     * Returns the document for an absolute path, or null when no recorded root contains it. For a
     * path outside the current root, the first root in mRootList that contains it becomes current,
     * with its document cached under "/". The URI is then built directly, and if that yields
     * nothing existing, the path relative to the root is resolved by listing folders: with root
     * "/storage/X", the path "/storage/X/DCIM" becomes "/DCIM", and the root itself becomes "/".
     */
    private DocumentFile getDocumentFile(String path) {
    	DocumentFile df = null;
    	if (!isContain(mRootPath, path)) {
    		// Cached keys belong to the old root, so keeping them would resolve relative paths to
    		// files under the wrong folder.
    		mDocumentFileCacheMap.clear();
    		mRootPath = null;
    		for (int i = 0; i < mRootList.size(); i++) {
    			if (isContain(mRootList.get(i).mRootPath, path)) {
    				mRootPath = mRootList.get(i).getRootPath();
    				mDocumentFileCacheMap.put(File.separator, mRootList.get(i).getDocumentFile());
    				break;
    			}
    		}
    	}

    	if (mRootPath != null 
    			) {
    		df = getTreeDocument(mContext, path);
    		
    		// A built document whose exists() is false falls through to the folder listing.
    		if (df == null
    				|| !df.exists()) {
	    		String str = path.substring(mRootPath.length());
	    		// The root itself maps to the "/" key that holds the root document.
	    		if (str.length() == 0)
	    			str = File.separatorChar + str;
	    		else if (str.length() > 0) {
	    			if (str.charAt(0) != File.separatorChar)
	    				str = File.separatorChar + str;
	    		}
	    		
	    		df = getDocumentFileImpl(str);
    		}
    	}
    	return df;
    }

    /**
     * Resolves a root-relative path through the cache: on a miss it resolves the parent first,
     * lists the parent's children, caches each under parent plus name, and then reads the path
     * back from the cache. For "/DCIM/a.jpg" the parent is "/DCIM"; if that is missing too, it
     * recurses to "/", which is cached, lists the root to add "/DCIM", then lists DCIM to add
     * "/DCIM/a.jpg". A name that is not listed ends as null.
     */
    private DocumentFile getDocumentFileImpl(String path) {
    	DocumentFile df = null;
    	if (!mDocumentFileCacheMap.containsKey(path)) {
    		// Resolve the parent first and cache all of its children
    		String pp = FileNameUtils.getFolderPath(path);
    		// A two-character parent without a leading separator is treated as the root.
    		if (pp.length() == 2 && pp.charAt(0) != File.separatorChar)
    			pp = File.separator;
    		df = getDocumentFileImpl(pp);
    		if (df != null) {
	    		DocumentFile [] df4List = df.listFiles();
	    		if (df4List != null) {
	    			for (int i = 0; i < df4List.length; i++) {
	    				DocumentFile d = df4List[i];
	    				String nameTemp = File.separator + d.getName();
	    				String hh = nameTemp;
	    				// Under the root the parent is "/", so keys become "/name" rather than
	    				// "//name".
	    				if (pp.length() != 1)
	    					hh = pp + nameTemp;
	    				// Entries already present, such as those stored by addCache, are not
	    				// replaced by freshly listed documents.
	    				if (!mDocumentFileCacheMap.containsKey(hh)) {
	    					mDocumentFileCacheMap.put(hh, d);
	    				}
	    			}
	    		}
    		}
    	}
    	
    	df = (DocumentFile) mDocumentFileCacheMap.get(path);
    	return df;
    }
    
    /**
     * Drops every cache entry below a folder. The absolute path is made root-relative and given a
     * trailing separator, so with root "/storage/X" the folder "/storage/X/A" gives "/A/", which
     * removes "/A/b" but neither "/AB" nor "/A" itself; renameFolder therefore also calls
     * removeCache.
     */
    private void removeCacheStartWith(String startPathName) {
    	if (mRootPath != null) {
    		// startPathName must begin with mRootPath, or the offset cuts the wrong characters.
    		String removePath = startPathName.substring(mRootPath.length());
    		if (removePath.length() > 0 && removePath.charAt(0) != File.separatorChar)
    			removePath = File.separatorChar + removePath + File.separator;
    		else
    			removePath += File.separator;
    		// Removing through the iterator lets entries be dropped while the map is being walked
    		// without a ConcurrentModificationException.
    		Iterator<Map.Entry<String, Object>> it = mDocumentFileCacheMap.entrySet().iterator();
    		while (it.hasNext()) {
    			Map.Entry<String, Object> e = it.next();
                String key = e.getKey();
    			if (key.length() >= removePath.length()) {
    				String keyTemp = key.substring(0, removePath.length());
    				if (keyTemp.equals(removePath)) {
    					it.remove();
    				}
    			}
    		}
    	}
    }

    /**
     * Drops the single entry for an absolute path, deriving the key the same way getDocumentFile
     * does, so "/storage/X/a.jpg" under root "/storage/X" removes "/a.jpg".
     */
    private void removeCache(String pathName) {
    	if (mRootPath != null) {
    		String removePath = pathName.substring(mRootPath.length());
    		if (removePath.length() > 0 && removePath.charAt(0) != File.separatorChar)
    			removePath = File.separatorChar + removePath;
    		if (mDocumentFileCacheMap.containsKey(removePath))
    			mDocumentFileCacheMap.remove(removePath);
    	}
    }

    /**
     * Stores the document under the given path, adding a leading separator when it has none;
     * nothing is stored while no root is set.
     */
    private void addCache(String pathName, DocumentFile docFile) {
    	if (mRootPath != null) {
    		String pathNameTemp = pathName;
    		if (pathNameTemp.length() > 0) {
    			if (pathNameTemp.charAt(0) != File.separatorChar)
    				pathNameTemp = File.separator + pathNameTemp;
    		}
    		
			mDocumentFileCacheMap.put(pathNameTemp, docFile);
    	}
    }

    /**
     * String helpers that split paths at the platform separator and at the last dot.
     */
    private static class FileNameUtils {
        /**
         * Returns the text after the last separator, or the whole string when there is none, so
         * "/a/b.jpg" gives "b.jpg".
         */
        public static String getFileName(String pathName) {
            int index = pathName.lastIndexOf(File.separator);
            if (index >= 0)
                return pathName.substring(index + 1, pathName.length());
            return pathName;
        }

        /**
         * Returns the text between the last separator and the last dot, so "/a/b.jpg" gives "b";
         * it is null when either is missing.
         */
        public static String getFileNameWithoutExtension(String pathName) {
            String name = null;
            if (pathName != null) {
                int index = pathName.lastIndexOf('.');
                int index1 = pathName.lastIndexOf(File.separatorChar);
                if (index >= 0 && index1 >= 0) {
                    name = pathName.substring(index1 + 1, index);
                }
            }
            return name;
        }

        /**
         * Returns the parent of a path: "/a/b.jpg" gives "/a", "/a" gives "/", and a path ending
         * in a separator gives null. A path with no separator is cut at index 2, so "abcd" gives
         * "ab", which is the case getDocumentFileImpl maps back to the root.
         */
        public static String getFolderPath(String pathName) {
            int length = pathName.length();
            int index = pathName.lastIndexOf(File.separatorChar);
            if (index == -1) {
                index = 2;
            }
            if (index != -1 && pathName.charAt(length - 1) != File.separatorChar) {
                if (pathName.indexOf(File.separatorChar) == index && pathName.charAt(0) == File.separatorChar)
                    return pathName.substring(0, index + 1);
                else
                    return pathName.substring(0, index);
            }
            return null;
        }

        /**
         * Returns the text after the last dot, an empty string when the name ends in a dot, and
         * null when there is no dot.
         */
        public static String getFileExtension(String file) {
            String extension = null;
            if (file != null) {
                int index = file.lastIndexOf('.');
                if (index >= 0) {
                    extension = file.substring(index + 1);
                }
            }
            return extension;
        }
    }

    /**
     * Synchronized so that two threads asking at once still share one instance.
     */
    public static synchronized SDCardHelper getInstance() {
        if (mInstance == null)
            mInstance = new SDCardHelper();
        return mInstance;
    }

    /**
     * Returns the detected volume path, or a fixed default path before any detection has
     * succeeded.
     */
    public String getSdCardPath() {
        if (EXTERNAL_PATH == null)
            return "/storage/extSdCard";
        else
            return EXTERNAL_PATH;
    }
    
    @SuppressWarnings("deprecation")
	public static boolean isFolderFromSdCard(String pathName) {
        boolean result = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String root = EXTERNAL_PATH;
            if (root == null) {
                root = System.getenv("SECONDARY_STORAGE");
            }
            if (root != null) {
                result = pathName.startsWith(root);
            }
        } else {
            try {
                if (Environment.isExternalStorageRemovable(new File(pathName)))
                    result = true;
            } catch (IllegalArgumentException e) {

            }

        }
        return result;
    }

    /**
     * Records a granted tree URI. The text after the last ':' in the URI path is the folder below
     * the volume, so "/tree/VOL:Pictures" gives the root EXTERNAL_PATH plus "/Pictures", and a
     * path ending in ':' gives the volume itself. The grant becomes the current root, the cache
     * restarts with it under "/", and it joins mRootList. The result is false when the volume
     * path, context or URI is missing or the tree is not an existing writable document.
     */
    public boolean setUri(Context context, Uri uri) {
        if (EXTERNAL_PATH == null)
            EXTERNAL_PATH = getExternalRootPath(context);
        if (DEBUG) {
            Logger.debug(CLASS_NAME, "setUri", "external path : " + EXTERNAL_PATH);
        }

        if (EXTERNAL_PATH == null)
            return false;
        if (context == null)
            return false;
        if (uri == null)
            return false;

        // The context is kept before the tree is checked, so it changes even when a later check
        // fails.
        mContext = context;

        DocumentFile doc = null;
        try {
            doc = DocumentFile.fromTreeUri(context, uri);
        } catch (IllegalArgumentException e) {
            if (DEBUG) {
                Logger.debug(CLASS_NAME, "setUri", "IllegalArgumentException : "
                        + e.getMessage());
            }
            return false;
        }

        if (doc == null || !doc.exists() || !doc.canWrite()) {
            if (DEBUG) {
                Logger.debug(CLASS_NAME, "setUri", "doc : " + (doc == null ? "null" : "exist : " + doc.exists() + ", canW : " + doc.canWrite()));
            }
            return false;
        }
        String path = uri.getPath();
        if (path == null) {
            if (DEBUG)
                Logger.debug(CLASS_NAME, "setUri", "path : null");
            return false;
        }
        // The folder below the volume root follows the last ':' in the tree path
        int index = path.lastIndexOf(':') + 1;
        int pathLength = path.length();

        if (index <= pathLength) {
            if (index == pathLength) {
                mRootPath = EXTERNAL_PATH;
            } else {
                String folderPath = path.substring(index);
                mRootPath = EXTERNAL_PATH + File.separator + folderPath;
            }
            mDocumentFile = doc;
            mContext = context;
            mUri = mDocumentFile.getUri();
            mDocumentFileCacheMap.clear();
            mDocumentFileCacheMap.put(File.separator, mDocumentFile);
            
            boolean isExist = false;
            // A grant is skipped only when an existing root already contains it; a narrower root
            // added earlier does not block a broader one, and lookups then use whichever comes
            // first.
            for (int i = 0; i < mRootList.size(); i++) {
            	if (isContain(mRootList.get(i).mRootPath, mRootPath)) {
            		isExist = true;
            		break;
            	}
            }
            
            if (!isExist) {
            	mRootList.add(new RootPath(mRootPath, mDocumentFile));
            }
            
            
        } else {
            if (DEBUG)
                Logger.debug(CLASS_NAME, "setUri", "pathLength &lt; index");
            return false;
        }
        return true;
    }

    /**
     * Clears the current root and every recorded grant and detects the volume path again, so
     * grants have to be recorded again through setUri.
     */
    public void init(Context context) {
        mRootPath = null;
        mDocumentFile = null;
        mContext = context;
        mUri = null;
        EXTERNAL_PATH = getExternalRootPath(context);
        
        mRootList.clear();
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * Returns the current root, which getDocumentFile may switch to another recorded grant.
     */
    public String getWritableRootPath() {
        return mRootPath;
    }

    /**
     * True when any recorded root contains the path at a separator boundary, ignoring case.
     */
    public boolean hasPermission(String path) {
    	for (int i = 0; i < mRootList.size(); i++) {
    		String rootPath = mRootList.get(i).mRootPath;
            if (rootPath != null && path != null) {
                if (DEBUG) {
                    Logger.debug(CLASS_NAME, "hasPermission", "path : " + path + ", rootPath : " + rootPath);
                }
                if (isContain(rootPath, path)) {
                	return true;
                }
            }
		}
    	return false;
    }

    /**
     * Checks the parent folder instead of the file, so "/storage/X/a.jpg" is tested as
     * "/storage/X".
     */
    public boolean hasPermissionFile(String pathname) {
        return hasPermission(pathname.substring(0, pathname.lastIndexOf(File.separator)));
    }

    /**
     * A name without an extension gets a null stream, because the extension chooses the MIME type
     * for the new document.
     */
    public OutputStream getWritableFileStream(String pathName) throws FileNotFoundException {
        OutputStream osStream = null;

        String ext = FileNameUtils.getFileExtension(pathName);

        if (ext == null)
            return osStream;
        if (DEBUG) {
            Logger.debug(CLASS_NAME, "getWritableFileStream", "pathName : " + pathName + ", format : " + ext);
        }

        osStream = getWritableFileStream(pathName, ext);

        return osStream;
    }

    /**
     * Creates a new document in the parent folder, with the MIME type taken from the extension and
     * the base name from the path. When the provider's name matches the requested file name,
     * ignoring case, the stream is returned as it is; otherwise it is wrapped so that closing
     * renames the document. The result is null when the folder cannot be resolved or creation
     * fails.
     */
    public OutputStream getWritableFileStream(String pathName, String fileFormat) throws FileNotFoundException {
        OutputStream osStream = null;

        DocumentFile doc = getLastFolderDocumentFileFromFilePath(pathName);

        DocumentFile newDoc = null;
        if (doc != null) {
            newDoc = doc.createFile(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFormat.toLowerCase()),
                    FileNameUtils.getFileNameWithoutExtension(pathName));
            if (newDoc != null) {
                if (DEBUG) {
                    Logger.debug(CLASS_NAME, "getWritableStream", "made new Output successfully");
                }
                if (newDoc.getName().compareToIgnoreCase(FileNameUtils.getFileName(pathName)) == 0)
                    osStream = mContext.getContentResolver().openOutputStream(
                            newDoc.getUri());
                else {
                    // The provider chose another name; rename it back when the stream is closed
                    osStream = new SDCardOutputStream(mContext.getContentResolver().openOutputStream(
                            newDoc.getUri()), pathName, FileNameUtils.getFolderPath(pathName) + File.separator
                            + newDoc.getName(), newDoc);
                }
            } else {
                if (DEBUG) {
                    Logger.debug(CLASS_NAME, "getWritableStream", "newDoc is null");
                }
            }
        } else {
            if (DEBUG) {
                Logger.debug(CLASS_NAME, "getWritableStream", "doc is null");
            }
        }

        return osStream;
    }

    /**
     * Opens an existing document in "rw" mode and wraps it like a created one; the lookup takes
     * any path, so it resolves files as well as folders, and the result is null when no granted
     * document is found.
     */
    public OutputStream openWritableFileStream(String pathName) throws FileNotFoundException {
        OutputStream osStream = null;
        DocumentFile doc = getLeafDocumentFileForFolder(pathName);
        if (doc != null) {
            osStream = new SDCardOutputStream(mContext.getContentResolver().openOutputStream(doc.getUri(), "rw"), pathName,
                    FileNameUtils.getFolderPath(pathName) + File.separator + doc.getName(), doc);
        }

        return osStream;
    }

    /**
     * Renames the document through the provider; on success the old cache entry is dropped and the
     * document is stored under the folder plus the new name. The result is false when the volume
     * path is unknown, the document is not found or the rename fails.
     */
    public boolean renameFile(String pathName, String newDisplayName) {
        boolean ret = false;

        String path = pathName;
        if (EXTERNAL_PATH != null) {

            DocumentFile doc = getDocumentFile(path);

            if (doc != null
                    ) {
                ret = doc.renameTo(newDisplayName);

                if (ret) {
                	
                    removeCache(pathName);
                    addCache(FileNameUtils.getFolderPath(pathName) + File.separator + newDisplayName, doc);
                }
                
            }
        }
        return ret;
    }

    /**
     * Deletes files and empty folders only, and drops the cache entry in either case. The result
     * is true whenever the volume path is known, whatever happened to the document.
     */
    public boolean deleteFile(String pathName) {
    	boolean res = false;
        if (EXTERNAL_PATH == null)
            return res;

        DocumentFile doc = getDocumentFile(pathName);
        if (doc != null && doc.exists()) {
            if (!doc.isDirectory()) {
                doc.delete();
            } else {
                // Only empty folders are deleted
                DocumentFile[] docChilds = doc.listFiles();
                if (docChilds == null || docChilds.length == 0) {
                    doc.delete();
                }
            }
        }
        removeCache(pathName);
        res = true;
        return res;
    }

    public boolean deleteFolder(String pathName) {
    	boolean res = false;
        if (EXTERNAL_PATH == null)
            return res;

        // The lookup comes before the cache is pruned, because resolving the folder may use the
        // entries about to be removed.
        DocumentFile doc = getLeafDocumentFileForFolder(pathName);
        // Every entry below the folder is dropped before deletion is attempted, so the cache no
        // longer holds them even when delete fails.
        removeCacheStartWith(pathName);

        if (doc != null) {
            if (doc.delete()) {
                res = true;
            }
        }
        return res;
    }

    public boolean renameFolder(String pathName, String newDisplayName) {
    	boolean isSuccess = false;
        if (EXTERNAL_PATH == null)
            return isSuccess;

        // The folder is resolved before its entries leave the cache; the renamed document is not
        // cached again, so the next lookup lists the parent afresh.
        DocumentFile doc = getLeafDocumentFileForFolder(pathName);
        // The old name and entries below it are dropped because their keys still hold it.
        removeCacheStartWith(pathName);
        removeCache(pathName);
        if (doc != null) {
            isSuccess = doc.renameTo(newDisplayName);
        }
        return isSuccess;
    }

    /**
     * Walks from the first listed grant whose root contains folderPathName, using the path below
     * that root. Each missing segment is created.
     * StringTokenizer skips empty segments, so "//" is harmless, and the root itself succeeds with
     * no segments.
     */
    public boolean createFolder(String folderPathName) {
    	boolean res = false;
        if (EXTERNAL_PATH == null)
            return res;

        // Only a path inside a recorded grant is created, and a current tree document is needed as
        // well.
        if (mDocumentFile != null && hasPermission(folderPathName)) {

            // The current root serves as the default, but the loop below replaces it with the
            // first grant containing the path.
            DocumentFile workingDocument = mDocumentFile;
            String rootPath = mRootPath;
            for (int i = 0; i < mRootList.size(); i++) {
                if (isContain(mRootList.get(i).getRootPath(), folderPathName)) {
                    workingDocument = mRootList.get(i).getDocumentFile();
                    rootPath = mRootList.get(i).getRootPath();
                    break;
                }
            }
            // With root "/storage/X", the path "/storage/X/A/B" leaves "/A/B", which splits into
            // the tokens "A" and "B".
            String pathNameTemp = folderPathName.substring(rootPath.length());
            StringTokenizer st = new StringTokenizer(pathNameTemp, File.separator);
            DocumentFile temp = null;
            int docStrokeSize = st.countTokens();
            for (int i = 0; i < docStrokeSize; i++) {
                String docName = st.nextToken();
                if (docName == null)
                    return res;
                else if (DEBUG) {
                    Logger.debug(CLASS_NAME, "createFolder", "[" + i + "] name : " + docName);
                }
                // findFile checks the folder's children directly, and folders created here are not
                // added to the cache.
                temp = workingDocument.findFile(docName);

                if (temp == null) {
                    temp = workingDocument.createDirectory(docName);
                    if (temp == null) {
                        if (DEBUG)
                            Logger.debug(CLASS_NAME, "createFolder", "[" + i + "] temp doc null");
                        return res;
                    }
                    if (DEBUG)
                        Logger.debug(CLASS_NAME, "createFolder", "[" + i + "] docName : " + temp.getName());
                    workingDocument = temp;
                } else {
                    workingDocument = temp;
                }
            }
            if (workingDocument != null)
                res = true;
        }
        return res;
    }

    /**
     * Resolves the parent folder without a permission check and creates an empty document there;
     * the result is true when the provider returned a document, and the cache is not updated.
     */
    public boolean createFile(String path, String fileFormat) {
    	boolean ret = false;

        DocumentFile doc = getDocumentFile(FileNameUtils.getFolderPath(path));
        if (doc == null)
            return ret;

        ret = doc.createFile(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFormat.toLowerCase()),
                FileNameUtils.getFileNameWithoutExtension(path)) != null;
        return ret;
    }

    /**
     * Remembers one parent folder, compared ignoring case, with its document, so repeated writes
     * into the same folder skip the lookup. It is replaced when a different parent is asked for
     * or the remembered document is missing.
     */
    private DocumentFile getLastFolderDocumentFileFromFilePath(String fullFilePath) {
        if (DEBUG) {
            Logger.debug(CLASS_NAME, "getLastFolderDocumentFileFromFilePath", fullFilePath);
        }
        if (fullFilePath == null)
            return null;
        String parentPath = FileNameUtils.getFolderPath(fullFilePath);
        if (parentPath == null)
            return null;

        if (mMostRecentlyPath != null && parentPath.compareToIgnoreCase(mMostRecentlyPath) == 0
                && mMostRecentlyDocumentFile != null && mMostRecentlyDocumentFile.exists()) {
            return mMostRecentlyDocumentFile;
        } else {
            mMostRecentlyDocumentFile = getLeafDocumentFileForFolder(parentPath);
            mMostRecentlyPath = parentPath;
            return mMostRecentlyDocumentFile;
        }
    }

    private Uri getUriFromPath(String path) {
        String after = path.substring(mRootPath.length());
        Uri uri = Uri.parse(mDocumentFile.getUri().toString() + after);
        return uri;
    }

    @SuppressWarnings("deprecation")
	private DocumentFile getLeafDocumentFileForFolder(String folderPathName) {
        if (DEBUG) {
            Logger.debug(CLASS_NAME, "getLeafDocumentFileForFolder", folderPathName);
        }
        if (EXTERNAL_PATH == null)
            return null;
        DocumentFile workingDocument = null;
        if (mDocumentFile != null && hasPermission(folderPathName)) {
            String folderPath = folderPathName;
            if (DEBUG) {
                Logger.debug(CLASS_NAME, "getLeafDocumentFileForFolder", "folderPath : " + folderPath);
            }

            workingDocument = getDocumentFile(folderPath);
        }
        return workingDocument;
    }

    /**
     * Returns the mount path of the removable volume. Below Lollipop it is null, and on Lollipop
     * itself it is the SECONDARY_STORAGE environment variable. Later versions call StorageVolume
     * methods through reflection and take the first volume that is removable and has a UUID; null
     * follows when none matches or reflection fails, with the error printed.
     */
    public static String getExternalRootPath(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            String secondaryStorage = System.getenv("SECONDARY_STORAGE");
            return secondaryStorage;
        }

        if (context == null)
            return null;

        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        try {
            // Look for the first removable volume with a UUID through hidden StorageVolume methods
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            Object result = getVolumeList.invoke(mStorageManager);
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                String uuid = (String) getUuid.invoke(storageVolumeElement);
                if (removable && uuid != null) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when fullPath equals rootPath, or starts with it followed by '/', ignoring case: "/s/X"
     * contains "/s/x/a" but not "/s/XY".
     */
    private boolean isContain(String rootPath, String fullPath) {
        boolean res = false;
        if (rootPath != null && fullPath != null) {
            int rootPathLength = rootPath.length();
            int pathNameLength = fullPath.length();
            if (rootPathLength <= pathNameLength) {
                if (rootPathLength == pathNameLength) {
                	if (fullPath.compareToIgnoreCase(rootPath) == 0)
                		res = true;
                } else {
	                String subStr = fullPath.substring(0, rootPathLength);
	
	                if (subStr.compareToIgnoreCase(rootPath) == 0) {
	                    if (fullPath.charAt(rootPathLength) == '/')
	                        res = true;
	                }
                }
            }
        }

        return res;
    }

    /**
     * Wraps a provider stream together with the requested path and document, so that closing can
     * give the document its requested name.
     */
    private class SDCardOutputStream extends DataOutputStream {
        private String mOriName = null;
        private String mNewName = null;
        private DocumentFile mDocumentFile = null;

        public SDCardOutputStream(OutputStream out, String oriName, String newName, DocumentFile docFile) {
            super(out);
            Logger.debug(CLASS_NAME, "SDCardOutputStream", "");
            mOriName = oriName;
            mNewName = newName;
            mDocumentFile = docFile;
        }

        @Override
        public void close() throws IOException {
            // The underlying stream is closed first, so the data is written before the document is
            // renamed.
            super.close();
            File file = new File(mOriName);
            boolean res = false;
            // The rename runs only when nothing exists at the requested path through the File API;
            // on success the document is cached under that path.
            if (!file.exists()) {
                res = mDocumentFile.renameTo(FileNameUtils.getFileName(mOriName));

                if (res) {
                	addCache(mOriName, mDocumentFile);
                }
                if (DEBUG)
                    Logger.debug(CLASS_NAME, "close", "rename success : " + res);
            }
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
    	mRootList.clear();
    	mRootList = null;
    	super.finalize();
    }
}
