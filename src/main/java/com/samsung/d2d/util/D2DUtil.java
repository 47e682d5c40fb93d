/*
 * Holds shared helpers: the last battery level and charger state that were read, checks of album
 * names against the four built-in "All" folders, and an IPv4 text check. The battery values live
 * on one instance created on first use. They stay stale until updateBatteryInfo or setBattery
 * runs. The folder and address checks are static.
 */
package com.samsung.d2d.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.samsung.d2d.db.TrustAllFolderManager.FolderType;

import java.util.regex.Pattern;

public class D2DUtil {

	private static final String CLASS_NAME = "D2DUtil";
	public static final int THREAD_SLEEP_TIME_FAST = 50;
	public static final int THREAD_SLEEP_TIME_NORMAL = 100;
	public static final int THREAD_SLEEP_TIME_SLOW = 150;
	public static final int BATTERY_THRESHOLD = 20;
	/**
	 * 500 MiB, which is 524,288,000 bytes and still fits in an int.
	 */
	public static final int LARGE_FILE_SIZE_LIMIT = 500 * 1024 * 1024;
	
	/**
	 * Not final, so the folder checks below compare against whatever these fields hold at call
	 * time.
	 */
	public static String ALL_ALBUM_NAME = "All/ALL/";
	public static String PHOTO_ALL_ALBUM_NAME = "All/ALL Photo/";
	public static String VIDEO_ALL_ALBUM_NAME = "All/Video/";
	public static String FAVOURITE_ALBUM_NAME = "All/Favourites/";
	
	/**
	 * Milliseconds passed to Thread.sleep after each chunk that ImageStream sends.
	 */
	public static int THREAD_IMAGE_WRITE_SLEEP_TIME = THREAD_SLEEP_TIME_NORMAL;
	
	private static D2DUtil instance = null;
	private static final Pattern IPV4_PATTERN = Pattern.compile(
	        "^(" + "25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
	
	public static D2DUtil getInstance() {
		if(instance == null)
			instance = new D2DUtil();
		
		return instance;
	}
	
	public int batteryRemains = 100;
	public int plugged = 0;
	
	public void updateBatteryInfo(Context ctx) {
		 // Passing a null receiver only fetches the last sticky battery broadcast and registers
		 // nothing.
		 Intent batteryStatus = ctx.registerReceiver(null,
	        		new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		 
		 if(batteryStatus != null) {
			 int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			 int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			 plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			 
	         // Scales the raw level to a percentage: level 45 of scale 50 gives 90. A missing
	         // level (-1) at the default scale of 100 gives -1.
	         batteryRemains = (level * 100 / scale);
		 }
		 
		 Logger.debug(CLASS_NAME, "updateBatteryInfo", "plugged: "+String.valueOf(isPlugged())+" battery: " + batteryRemains);
	}
	
	public void setBattery(int remains) {
		batteryRemains = remains;
	}
	
	public int getBattery() {
		return batteryRemains;
	}
	
	/**
	 * Any positive plug type from the battery broadcast counts as plugged.
	 */
	public boolean isPlugged() {
		boolean status = false;
		if(plugged > 0)
			status = true;
		
		return status;
	}
    
    public static boolean isAllFolder(String folderName) {
    	boolean status = false;
    	
    	if(folderName.equals(ALL_ALBUM_NAME) || folderName.equals(PHOTO_ALL_ALBUM_NAME)
    			|| folderName.equals(VIDEO_ALL_ALBUM_NAME) || folderName.equals(FAVOURITE_ALBUM_NAME)) {
    		status = true;
    	}
    	
    	return status;
    }
    
    /**
     * Returns null for any name that is not one of the four album names; a null name throws from
     * equals.
     */
    public static FolderType getFolderType(String folderName) {
    	FolderType type = null;
    	
    	if(folderName.equals(ALL_ALBUM_NAME)) {
    		type = FolderType.AllFolder;
    	}
    	else if(folderName.equals(PHOTO_ALL_ALBUM_NAME)) {
    		type = FolderType.PhotoAllFolder;
    	}
    	else if(folderName.equals(VIDEO_ALL_ALBUM_NAME)) {
    		type = FolderType.VideoAllFolder;
    	}
    	else if(folderName.equals(FAVOURITE_ALBUM_NAME)) {
    		type = FolderType.FavouriteFolder;
    	}
    	
    	return type;
    }
    
	public static boolean isIPv4Address(final String input) {
	    return IPV4_PATTERN.matcher(input).matches();
	}
}
