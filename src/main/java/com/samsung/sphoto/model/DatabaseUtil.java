/*
 * Reads and deletes the app's SQLite database file named by DATABASE_NAME_SPHOTO.
 * getPhotoSpaceTagData opens it read-only and maps the FileName of each row of table sphoto with
 * Tag above zero to that Tag, while clearPhotoSpaceDatabase deletes the file. Neither method
 * throws: errors are printed and swallowed.
 */
package com.samsung.sphoto.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;

public class DatabaseUtil {
	
	private final static String DATABASE_NAME_SPG = "spg.db";	
	private final static String DATABASE_NAME_SPHOTO = "androidsqlite2.db";
	
	private final static String CLASS_NAME = PhotoManager.class.getSimpleName();
	
	/**
	 * Returns null if the file can't be opened, because openDatabase throws and photos stays null,
	 * or if the cursor is null. A FileName that appears twice keeps the Tag of the last row read.
	 */
	public static HashMap<String, Integer> getPhotoSpaceTagData(Context context) {
		HashMap<String, Integer> photos = null;
	    
		try {
	    	File dbFile = context.getDatabasePath(DATABASE_NAME_SPHOTO);
	    	SQLiteDatabase photoSpaceDatabase = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
	    	if(photoSpaceDatabase == null){
	    		return null;
	    	}
	    	
	    	String selection = "Tag > 0";
	    	String[] selcetionArgs = null;
	    	String groupBy = null;
	    	String having = null;
	    	String sortOrder = null;
	    	String[] columns = new String[] {"FileName","Tag"};
	    	String table = "sphoto";
	    	try {
	    	    	
	    	Cursor cursor = photoSpaceDatabase.query(table, columns, selection, selcetionArgs, groupBy, having, sortOrder);
	    	if(cursor == null){
	    		return null;
	    	}
	    	
	    	photos = new HashMap<String, Integer>();
	    	// On an empty result, isAfterLast is already true, so the loop is skipped and an empty
	    	// map is returned.
	    	cursor.moveToFirst();
	    	while (!cursor.isAfterLast()) {
	    		photos.put(cursor.getString(0), cursor.getInt(1));
	    		cursor.moveToNext();
			}
	    	 
	    	cursor.close();
	    	} finally {
	    		photoSpaceDatabase.close();
	    	}
	    } catch (Exception e){
			e.printStackTrace();
		}
	    
		return photos;
	}
	
	public static void clearPhotoSpaceDatabase(Context context) {
		try {
			File dbFile = context.getDatabasePath(DATABASE_NAME_SPHOTO);
	    	// Deletes the file only if it exists. The false that File.delete returns on failure is
	    	// ignored.
	    	if(dbFile.exists()){
	    		dbFile.delete();
	    	}
	    	
	    	dbFile = context.getDatabasePath(DATABASE_NAME_SPHOTO);
	    	if(dbFile.exists()){
	    		dbFile.delete();
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
}
