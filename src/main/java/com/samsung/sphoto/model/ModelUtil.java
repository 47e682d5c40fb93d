/*
 * Static helpers for a photo and video gallery that work between the file system, Android's
 * MediaStore and the in-app Photo and Album models. Dates are pulled from file names through a
 * fixed list of patterns, with EXIF data as a fallback. MediaStore rows are inserted, updated,
 * renamed and deleted, some synchronously through the ContentResolver and some through one shared
 * AsyncQueryHandler. Comparators are picked by sort type and order codes, and files are copied,
 * renamed, deleted and touched, with SDCardHelper as the fallback when plain java.io calls fail.
 * Formatters, the metadata retriever and the query handler are static singletons shared by every
 * caller, and the video code synchronizes on the retriever before using it.
 */
package com.samsung.sphoto.model;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video.VideoColumns;
import android.webkit.MimeTypeMap;

import com.samsung.sphoto.SApp;
import com.samsung.sphoto.decoder.Utils.SDCardHelper;
import com.samsung.sphoto.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModelUtil
{
	private static final String CLASS_NAME = ModelUtil.class.getSimpleName();
	private static final boolean DEBUG = false;
    
    /**
     * Charset name passed to String.getBytes in utf8Length.
     */
    public static final String UTF8_CHARSET = "UTF8";

    /**
     * Query handler whose worker thread discards RuntimeExceptions, so one failing MediaStore
     * operation does not end the background thread that serves later updates and deletes.
     */
    static public class SAsyncQueryHandler extends AsyncQueryHandler
    {
        public SAsyncQueryHandler(ContentResolver cr) {
            
            super(cr);
        }

        /**
         * AsyncQueryHandler calls this to build the Handler for its worker Looper, which routes
         * every queued operation through SWorkerHandler.
         */
        @Override
        protected Handler createHandler(Looper looper)
        {
            return new SWorkerHandler(looper);
        }

        protected class SWorkerHandler extends AsyncQueryHandler.WorkerHandler
        {
            public SWorkerHandler(Looper looper) {
                super(looper);
            }

            /**
             * A RuntimeException left to escape here would propagate out of the worker Looper's
             * loop and stop the thread, so it is caught and dropped. Any reply the operation would
             * have posted is then never sent.
             */
            @Override
            public void handleMessage(Message msg)
            {
                try {
                    super.handleMessage(msg);
                    return;
                } catch (RuntimeException e) {
                }
            }
        }
    }

    /**
     * Column indexes into sProjectionImage, in the same order as that array; they must change
     * together.
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_DATA = 1;
    public static final int COLUMN_DATE = 2;
    public static final int COLUMN_WIDTH = 3;
    public static final int COLUMN_HEIGHT = 4;
    public static final int COLUMN_ORIENTATION = 5;
    public static final int COLUMN_MODIFIED = 6;
    
    /**
     * Order codes for getAlbumComparator and getPhotoComparator; any other value makes both return
     * null.
     */
    public static final int ASCENDING_ORDER = 1;
    public static final int DESCENDING_ORDER = 2;

    /**
     * Sort type codes; SORT_TYPE_NONE and SORT_TYPE_TIME_TAG get a null comparator from both
     * getAlbumComparator and getPhotoComparator, and albums only get one for the two name types.
     */
    public static final int SORT_TYPE_NONE = 0;
    public static final int SORT_TYPE_NAME = 1;
    public static final int SORT_TYPE_NAME_IGNORECASE = 2;
    public static final int SORT_TYPE_TIME = 3;
    public static final int SORT_TYPE_NAME_FAVORITE = 4;
    public static final int SORT_TYPE_NAME_FAVORITE_IGNORECASE = 5;
    public static final int SORT_TYPE_TIME_FAVORITE = 6;
    public static final int SORT_TYPE_TIME_TAG = 7;

    public static final int THREAD_PRIORITY_D2D_TRUST_INVITER = 0;
    public static final int THREAD_PRIORITY_THUMBNAIL_SERVICE = 6;
    public static final int THREAD_PRIORITY_D2D_ALARM_RECEIVER = 6;
    public static final int THREAD_PRIORITY_D2D = 7;
    public static final int THREAD_PRIORITY_MODEL = 8;
    public static final int THREAD_PRIORITY_DECODER = 9;
    public static final int THREAD_PRIORITY_D2D_ALLFOLDER_UPDATER = 10;
    public static final int THREAD_PRIORITY_CACHE_MANAGER = 10;
    public static final int THREAD_PRIORITY_DECODER_LOW_THUMB = 10;
    
    public static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    /**
     * Medium date and short time in the app's configured locale, read once when the class loads.
     */
    public static final DateFormat sDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                            DateFormat.SHORT,
                                                            SApp.getContext().getResources().getConfiguration().locale);

    public static final GregorianCalendar sGregorianCalendar = new GregorianCalendar();
	/**
	 * Last path segment of the external images content URI.
	 */
	public static final String sLastPathSegment = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getLastPathSegment();
    
    /**
     * Finds the first run of digits in a name; getDateFromName starts parsing there.
     */
    public static final Pattern sPattern = Pattern.compile("\\d+");
    /**
     * Sentinel returned by getDateFromName when no date is found. containDatePattern checks for it
     * with ==, so it must be this same instance and never a copy.
     */
    public static final Date sDate = new Date();
    /**
     * Patterns tried in this order by getDateFromName. Because parsing accepts a matching prefix
     * and ignores the rest, each variant with milliseconds comes before its shorter twin;
     * otherwise the shorter one would match first and drop the milliseconds.
     */
    public static final SimpleDateFormat [] sSimpleDateFormat = {new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", SApp.getContext().getResources().getConfiguration().locale),
    															new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", SApp.getContext().getResources().getConfiguration().locale),
    															new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", SApp.getContext().getResources().getConfiguration().locale),
																new SimpleDateFormat("yy-MM-dd-HH-mm-ss", SApp.getContext().getResources().getConfiguration().locale),
																new SimpleDateFormat("yy-MM-dd_HH-mm-ss", SApp.getContext().getResources().getConfiguration().locale),
																new SimpleDateFormat("yy-MM-dd HH-mm-ss", SApp.getContext().getResources().getConfiguration().locale),
																new SimpleDateFormat("yyyyMMddHHmmssSSS", SApp.getContext().getResources().getConfiguration().locale),
																new SimpleDateFormat("yyyyMMddHHmmss", SApp.getContext().getResources().getConfiguration().locale),
																new SimpleDateFormat("yyyyMMdd_HHmmssSSS", SApp.getContext().getResources().getConfiguration().locale),
																new SimpleDateFormat("yyyyMMdd_HHmmss", SApp.getContext().getResources().getConfiguration().locale),
																new SimpleDateFormat("yyyyMMdd HHmmssSSS", SApp.getContext().getResources().getConfiguration().locale),
																new SimpleDateFormat("yyyyMMdd HHmmss", SApp.getContext().getResources().getConfiguration().locale),
																new SimpleDateFormat("yyyyMMdd-HHmmssSSS", SApp.getContext().getResources().getConfiguration().locale),
																new SimpleDateFormat("yyyyMMdd-HHmmss", SApp.getContext().getResources().getConfiguration().locale),
																new SimpleDateFormat("yyyyMMdd_HH:mm:ss", SApp.getContext().getResources().getConfiguration().locale),
																new SimpleDateFormat("yyyyMMdd HH:mm:ss", SApp.getContext().getResources().getConfiguration().locale),
																new SimpleDateFormat("yyyyMMdd-HH:mm:ss", SApp.getContext().getResources().getConfiguration().locale)};

    /**
     * Standard EXIF date-time layout, with colons between date parts; used by exitTimeToMillis.
     */
    public static final SimpleDateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", SApp.getContext().getResources().getConfiguration().locale);
    
    /**
     * Millisecond timestamp layout, the same as one of the name patterns above.
     */
    public static final SimpleDateFormat sNewFileFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", SApp.getContext().getResources().getConfiguration().locale);

    /**
     * One retriever shared by getVideoOrientation and insertVideoRecord; each holds its monitor
     * across setDataSource and extractMetadata so the two calls do not interleave.
     */
    public static final MediaMetadataRetriever sMediaMetadataRetriever = new MediaMetadataRetriever();

    /**
     * Image query columns; positions match the COLUMN_* constants, from _ID at 0 to DATE_MODIFIED
     * at 6.
     */
    public static final String [] sProjectionImage = { ImageColumns._ID,
													   ImageColumns.DATA,
													   ImageColumns.DATE_TAKEN,
													   ImageColumns.WIDTH,
													   ImageColumns.HEIGHT,
													   ImageColumns.ORIENTATION,
													   ImageColumns.DATE_MODIFIED };
    
    /**
     * Without an orientation column, DATE_MODIFIED sits at index 5 here, so COLUMN_ORIENTATION and
     * COLUMN_MODIFIED do not apply to cursors built from this projection.
     */
    public static final String [] sProjectionVideo = { VideoColumns._ID,
													   VideoColumns.DATA,
													   VideoColumns.DATE_TAKEN,
													   VideoColumns.WIDTH,
													   VideoColumns.HEIGHT,
													   VideoColumns.DATE_MODIFIED };

    /**
     * Projection holding only the file path column.
     */
    public static final String [] sMiniProjection = {  MediaStore.MediaColumns.DATA };
	
    /**
     * AsyncQueryHandler is a Handler bound to the Looper of the thread that constructs it, so this
     * class must first be loaded on a thread that has a Looper. SApp must already have a context
     * at that time, as every static field above needs it too.
     */
    public static final SAsyncQueryHandler sAsyncQueryHandler = new SAsyncQueryHandler(SApp.getContext().getContentResolver()) {};

    /**
     * Parses an EXIF "yyyy:MM:dd HH:mm:ss" string in the device's default time zone. A null,
     * malformed or unparsable value is caught and yields 0 instead of throwing.
     */
    public static long exitTimeToMillis(String exifTime) {
        long time = 0;
        try {
        	Date date = exifDateFormat.parse(exifTime);
        	time = date.getTime();
        } catch (Exception e) {
        }
        return time;
    }

    /**
     * Range check on a parsed date: the year must lie in 1970..2100, and month, day, hour, minute
     * and second must lie within the inclusive bounds below. The first field out of range makes it
     * false. For example, a pattern that reads the digits 20150312 as a year fails here, which
     * makes getDateFromName try the next pattern.
     */
    public static boolean checkDateFormatValid(Date date)
    {
    	boolean ret = true;
    	Calendar c = Calendar.getInstance();
    	c.setTime(date);
    	
    	int year = c.get(Calendar.YEAR);
    	if (year >= 1970 && year <= 2100)
    	{
    		int month = c.get(Calendar.MONTH);
    		if (month >= 0 && month <= 12)
    		{
    			int date_of_month = c.get(Calendar.DATE);
    			if (date_of_month >= 0 && date_of_month <= 31)
    			{
    				int hour = c.get(Calendar.HOUR);
    				if (hour >= 0 && hour <= 24)
    				{
    					int min = c.get(Calendar.MINUTE);
    					if (min >= 0 && min <= 60)
    					{
    						int sec = c.get(Calendar.SECOND);
    						if (sec >= 0 && sec <= 60)
    						{
    							// all of the date time values are OK
    							ret = true;
    						}
    						else ret = false;
    					}
    					else ret = false;
    				}
    				else ret = false;
    			}
    			else ret = false;
    		}
    		else ret = false;
    	}
    	else ret =  false;
    	
    	return ret; 
    }

	/**
	 * Starts at the first digit in the name and tries every pattern in sSimpleDateFormat in order.
	 * The first one that consumes text and yields a date passing checkDateFormatValid wins. For
	 * "IMG_20150312_101530.jpg" parsing starts at index 4; the dashed patterns fail on the
	 * underscore, the SSS underscore form fails on the dot, and "yyyyMMdd_HHmmss" succeeds. With
	 * no digits, or when no pattern fits, the shared sDate sentinel is returned rather than null.
	 */
	public static Date getDateFromName(String name)
	{
		Matcher m = sPattern.matcher(name);
		Date date = null; 
		if (m.find())
		{
			int pos = m.start();
			for (SimpleDateFormat s : sSimpleDateFormat)
			{
				// Strict mode makes a month of 13 or a day of 40 fail to parse instead of rolling
				// over into the next month or year, which would give a wrong but valid-looking
				// date.
				s.setLenient(false);
				ParsePosition position = new ParsePosition(pos);
				date = s.parse(name, position);
				// A non-null result with an unmoved index would mean nothing was consumed, so it
				// is not accepted as a date.
				if (date != null && position.getIndex() > pos && checkDateFormatValid(date)) break;
				else date = null;
			}
			
			if (date == null) date = sDate; // default date value
			
			return date;
		}
		else return sDate;
	}
	
	/**
	 * True when the file name holds a date getDateFromName accepts. Otherwise the answer depends
	 * only on whether the file's EXIF data has a DATETIME tag; that tag's value is not parsed or
	 * range-checked.
	 */
	public static boolean containDatePattern(String pathname)
	{
		String fileName = getName(pathname);
		Date date = getDateFromName(fileName);
		boolean ret = true;
		
		// Identity comparison against the sentinel; an equal but distinct Date would not be seen
		// as "no date".
		if (date == sDate)
		{
			// No date in the file name, fall back to the EXIF date time
			String time = null;
			try {
				ExifInterface exifInterface = new ExifInterface(pathname);
				time = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
			} catch (IOException e) {
				time = null;
			}
			// An unreadable file and a missing tag both end up here and give false.
			if (time == null) return false;
		}
			
		return ret;
	}
	
    /**
     * Directory part before the last separator, without a trailing separator. With no separator,
     * lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException.
     */
    public static String getPath(String pathname)
    {
        return pathname.substring(0, pathname.lastIndexOf((char)File.separatorChar));
    }
    
    /**
     * Text after the last separator; with no separator, lastIndexOf is -1 and the whole string
     * comes back.
     */
    public static String getName(String pathname)
    {
        return pathname.substring(pathname.lastIndexOf((char)File.separatorChar) + 1, pathname.length());
    }

    /**
     * Queues a width and height update for one image row on the shared handler and returns at
     * once. Token 0 and a null cookie are passed, and the anonymous handler overrides no
     * completion callback, so the caller never learns whether it succeeded.
     */
    public static void updateImageSize(long id, int width, int height) {
        Logger.debug(CLASS_NAME, "updateImageSize", "id = "+id+" width = "+width+" height = "+height);
        ContentValues values = new ContentValues();
        values.put(ImageColumns.WIDTH, width);
        values.put(ImageColumns.HEIGHT, height);
        try {
        	// Only UnsupportedOperationException thrown while queueing is caught here; failures on
        	// the worker thread are handled by SWorkerHandler.
        	sAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), values, null, null);
        } catch (UnsupportedOperationException e) {
			Logger.error(CLASS_NAME, "updateImageSize", e.getMessage());
		}
    }

    /**
     * Video counterpart of updateImageSize, with the same asynchronous, fire-and-forget behaviour.
     */
    public static void updateVideoSize(long id, int width, int height) {
        Logger.debug(CLASS_NAME, "updateVideoSize", "id = "+id+" width = "+width+" height = "+height);
        ContentValues values = new ContentValues();
        values.put(VideoColumns.WIDTH, width);
        values.put(VideoColumns.HEIGHT, height);
        try {
        	sAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), values, null, null);
        } catch (UnsupportedOperationException e) {
			Logger.error(CLASS_NAME, "updateVideoSize", e.getMessage());
		}
    }

    /**
     * Points the image row with this id at a new path by a synchronous update. Only when that
     * update changes at least one row is true returned. On a constraint violation the row with
     * this id is deleted and the row already holding the path is given this id. That branch, and
     * an update that matches no row, both return false.
     */
    public static boolean renameImageName(long id, String pathname) {
        boolean ok = true;
        ContentValues values = new ContentValues();
        ContentResolver cr = SApp.getContext().getContentResolver();

        // Rename image name using Media DB
        try {
            values.put(ImageColumns.DATA, pathname);
            int ret = cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, ImageColumns._ID+"="+id, null);
            Logger.debug(CLASS_NAME, "renameImageName", "UpdateDATA id = "+id+" pathname = "+pathname);
            if (ret>0) return ok;
            
        } catch (SQLiteConstraintException e) {
			try {
				cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageColumns._ID + "=" + id, null);
			} catch (UnsupportedOperationException e1) {
				e1.printStackTrace();
			}
        	values.put(ImageColumns._ID, id);
        	// An exception from this update is not caught and goes to the caller.
        	cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, ImageColumns.DATA+"=?", new String[] {pathname});
        	Logger.debug(CLASS_NAME, "renameImageName", "UpdateID id = "+id+" pathname = "+pathname);
        }

        return false;
    }

    /**
     * Same steps as renameImageName against the video table, with the same return rules.
     */
    public static boolean renameVideoName(long id, String pathname) {
        boolean ok = true;
        ContentValues values = new ContentValues();
        ContentResolver cr = SApp.getContext().getContentResolver();
        // Rename video name using Media DB
        try {
            values.put(VideoColumns.DATA, pathname);
            int ret = cr.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, VideoColumns._ID+"="+id, null);
            Logger.debug(CLASS_NAME, "renameVideoName", "UpdateDATA id = "+id+" pathname = "+pathname);
            if (ret>0) return ok;
            
        } catch (SQLiteConstraintException e) {
			try {
				cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VideoColumns._ID + "=" + id, null);
			} catch (UnsupportedOperationException e1) {
				e1.printStackTrace();
			}
        	values.put(VideoColumns._ID, id);
        	cr.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, VideoColumns.DATA+"=?", new String[] {pathname});
        	Logger.debug(CLASS_NAME, "renameVideoName", "UpdateID id = "+id+" pathname = "+pathname);
        }

        return false;
    }

    /**
     * Queues deletion of one image row by id; returns before the delete runs.
     */
    public static void deleteImage(long id) {
        Logger.debug(CLASS_NAME, "deleteImage", "id = "+id);
        try {
			sAsyncQueryHandler.startDelete(0, null, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageColumns._ID+"="+id, null);
		} catch (UnsupportedOperationException e) {
			Logger.error(CLASS_NAME, "deleteImage", e.getMessage());
		}
    }

    public static void deleteVideo(long id) {
        Logger.debug(CLASS_NAME, "deleteVideo", "id = "+id);
        try {
			sAsyncQueryHandler.startDelete(0, null, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VideoColumns._ID+"="+id, null);
		} catch (UnsupportedOperationException e) {
			Logger.error(CLASS_NAME, "deleteVideo", e.getMessage());
		}
    }

    /**
     * Deletes by exact path, bound as a selection argument so quotes in the path cannot break the
     * SQL.
     */
    public static void deleteImage(String pathname) {
        Logger.debug(CLASS_NAME, "deleteImage", "pathname = "+pathname);
        try {
			sAsyncQueryHandler.startDelete(0, null, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageColumns.DATA+"=?", new String[] {pathname});
		} catch (UnsupportedOperationException e) {
			Logger.error(CLASS_NAME, "deleteImage", e.getMessage());
		}
    }

    public static void deleteVideo(String pathname) {
        Logger.debug(CLASS_NAME, "deleteVideo", "pathname = "+pathname);
        try {
			sAsyncQueryHandler.startDelete(0, null, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VideoColumns.DATA+"=?", new String[] {pathname});
		} catch (UnsupportedOperationException e) {
			Logger.error(CLASS_NAME, "deleteVideo", e.getMessage());
		}
    }

	/**
	 * Case-sensitive name order using String.compareTo, so every upper-case name sorts before
	 * every lower-case one.
	 */
	public static class CompareAlbumNameAscending implements Comparator<Album> 
	{
        @Override
        public int compare(final Album lhs, final Album rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    }
    
    public static class CompareAlbumNameDescending implements Comparator<Album> 
    {
        @Override
        public int compare(final Album lhs, final Album rhs) {
            return rhs.getName().compareTo(lhs.getName());
        }
    }
    
    /**
     * Albums flagged isShowAllAlbum go before any unflagged album, and ties within each group fall
     * back to case-insensitive name order. The descending variant below has no such grouping.
     */
    public static class CompareAlbumNameAscendingIgnoreCase implements Comparator<Album> 
    {
        @Override
        public int compare(final Album lhs, final Album rhs) {
			if(lhs.isShowAllAlbum() && !rhs.isShowAllAlbum())
				return -1;
			else if(!lhs.isShowAllAlbum() && rhs.isShowAllAlbum())
				return 1;
			else
				return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }
    
    public static class CompareAlbumNameDescendingIgnoreCase implements Comparator<Album> 
    {
        @Override
        public int compare(final Album lhs, final Album rhs) {
            return rhs.getName().compareToIgnoreCase(lhs.getName());
        }
    }

    /**
     * Photo name comparators mirror the album ones, reversing lhs and rhs for descending order.
     */
    public static class ComparePhotoNameAscending implements Comparator<Photo> 
    {
        @Override
        public int compare(final Photo lhs, final Photo rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    }
    
    public static class ComparePhotoNameDescending implements Comparator<Photo> 
    {
        @Override
        public int compare(final Photo lhs, final Photo rhs) {
            return rhs.getName().compareTo(lhs.getName());
        }
    }
    
    public static class ComparePhotoNameAscendingIgnoreCase implements Comparator<Photo> 
    {
        @Override
        public int compare(final Photo lhs, final Photo rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }
    
    public static class ComparePhotoNameDescendingIgnoreCase implements Comparator<Photo> 
    {
        @Override
        public int compare(final Photo lhs, final Photo rhs) {
            return rhs.getName().compareToIgnoreCase(lhs.getName());
        }
    }
    
    /**
     * Ties on date are broken by name, so photos with identical timestamps still get a stable,
     * repeatable order.
     */
    public static class ComparePhotoTimeAscending implements Comparator<Photo> 
    {
        @Override
        public int compare(final Photo lhs, final Photo rhs) {
            int ret = lhs.getDate().compareTo(rhs.getDate());
            if (ret == 0) {
                ret = lhs.getName().compareTo(rhs.getName());
            }
            return ret;
        }
    }
    
    public static class ComparePhotoTimeDescending implements Comparator<Photo> 
    {
        @Override
        public int compare(final Photo lhs, final Photo rhs) {
            int ret = rhs.getDate().compareTo(lhs.getDate());
            if (ret == 0) {
                ret = rhs.getName().compareTo(lhs.getName());
            }
        	return ret;
        }
    }
    
    /**
     * In every favorite comparator the favorite value is subtracted rhs minus lhs, so higher
     * values come first whatever the order argument; only the tie-break direction follows the
     * order. For example, a favorite of 1 against 0 gives -1, and that photo sorts first in both
     * ascending and descending.
     */
    public static class ComparePhotoNameFavoriteAscending implements Comparator<Photo> 
    {
        @Override
        public int compare(final Photo lhs, final Photo rhs) {
            int ret = rhs.getFavorite() - lhs.getFavorite(); 
        	if (ret == 0) {
        		ret = lhs.getName().compareTo(rhs.getName());
            }
            return ret;
        }
    }
    
    public static class ComparePhotoNameFavoriteDescending implements Comparator<Photo> 
    {
        @Override
        public int compare(final Photo lhs, final Photo rhs) {
            int ret = rhs.getFavorite() - lhs.getFavorite(); 
        	if (ret == 0) {
        		ret = rhs.getName().compareTo(lhs.getName());
            }
        	return ret;
        }
    }
    
    public static class ComparePhotoNameFavoriteAscendingIgnoreCase implements Comparator<Photo> 
    {
        @Override
        public int compare(final Photo lhs, final Photo rhs) {
			int ret = rhs.getFavorite() - lhs.getFavorite(); 
			if (ret == 0) {
				ret = lhs.getName().compareToIgnoreCase(rhs.getName());
			}
			return ret;
        }
    }
    
    public static class ComparePhotoNameFavoriteDescendingIgnoreCase implements Comparator<Photo> 
    {
        @Override
        public int compare(final Photo lhs, final Photo rhs) {
			int ret = rhs.getFavorite() - lhs.getFavorite(); 
			if (ret == 0) {
				ret = rhs.getName().compareToIgnoreCase(lhs.getName());
			}
			return ret;
        }
    }

    /**
     * Unlike the plain time comparators, photos with equal favorite and equal date compare as 0
     * here, with no name tie-break.
     */
    public static class ComparePhotoTimeFavoriteAscending implements Comparator<Photo> 
    {
        @Override
        public int compare(final Photo lhs, final Photo rhs) {
            int ret = rhs.getFavorite() - lhs.getFavorite(); 
        	if (ret == 0) {
        		ret = lhs.getDate().compareTo(rhs.getDate());
            }
            return ret;
        }
    }
    
    public static class ComparePhotoTimeFavoriteDescending implements Comparator<Photo> 
    {
        @Override
        public int compare(final Photo lhs, final Photo rhs) {
            int ret = rhs.getFavorite() - lhs.getFavorite(); 
        	if (ret == 0) {
        		ret = rhs.getDate().compareTo(lhs.getDate());
            }
            return ret;
        }
    }

    /**
     * Stateless singletons returned by the two getters, so callers share instances rather than
     * allocating per sort.
     */
    public static final CompareAlbumNameAscending compareAlbumNameAscending = new CompareAlbumNameAscending();
    public static final CompareAlbumNameDescending compareAlbumNameDescending = new CompareAlbumNameDescending();
    public static final CompareAlbumNameAscendingIgnoreCase compareAlbumNameAscendingIgnoreCase = new CompareAlbumNameAscendingIgnoreCase();
    public static final CompareAlbumNameDescendingIgnoreCase compareAlbumNameDescendingIgnoreCase = new CompareAlbumNameDescendingIgnoreCase();
    public static final ComparePhotoNameAscending comparePhotoNameAscending = new ComparePhotoNameAscending();
    public static final ComparePhotoNameDescending comparePhotoNameDescending = new ComparePhotoNameDescending();
    public static final ComparePhotoNameAscendingIgnoreCase comparePhotoNameAscendingIgnoreCase = new ComparePhotoNameAscendingIgnoreCase();
    public static final ComparePhotoNameDescendingIgnoreCase comparePhotoNameDescendingIgnoreCase = new ComparePhotoNameDescendingIgnoreCase();
    public static final ComparePhotoTimeAscending comparePhotoTimeAscending = new ComparePhotoTimeAscending();
    public static final ComparePhotoTimeDescending comparePhotoTimeDescending = new ComparePhotoTimeDescending();
    public static final ComparePhotoNameFavoriteAscending comparePhotoNameFavoriteAscending = new ComparePhotoNameFavoriteAscending();
    public static final ComparePhotoNameFavoriteDescending comparePhotoNameFavoriteDescending = new ComparePhotoNameFavoriteDescending();
    public static final ComparePhotoNameFavoriteAscendingIgnoreCase comparePhotoNameFavoriteAscendingIgnoreCase = new ComparePhotoNameFavoriteAscendingIgnoreCase();
    public static final ComparePhotoNameFavoriteDescendingIgnoreCase comparePhotoNameFavoriteDescendingIgnoreCase = new ComparePhotoNameFavoriteDescendingIgnoreCase();
    public static final ComparePhotoTimeFavoriteAscending comparePhotoTimeFavoriteAscending = new ComparePhotoTimeFavoriteAscending();
    public static final ComparePhotoTimeFavoriteDescending comparePhotoTimeFavoriteDescending = new ComparePhotoTimeFavoriteDescending();
    
    /**
     * Maps a sort type and order code to a shared album comparator. Only the two name types are
     * handled; every other type, or an order other than 1 or 2, yields null.
     */
    public static Comparator<Album> getAlbumComparator(int sorttype, int order)
    {
    	Comparator<Album> comparator = null;
    	
        if (sorttype == SORT_TYPE_NAME) {
            if (order == ASCENDING_ORDER) {
                comparator = compareAlbumNameAscending;
            } else if (order == DESCENDING_ORDER) {
                comparator = compareAlbumNameDescending;
            }
        } else if (sorttype == SORT_TYPE_NAME_IGNORECASE) {
            if (order == ASCENDING_ORDER) {
                comparator = compareAlbumNameAscendingIgnoreCase;
            } else if (order == DESCENDING_ORDER) {
                comparator = compareAlbumNameDescendingIgnoreCase;
            }
        }
        
        return comparator;
    }
    
    /**
     * Maps a sort type and order code to a shared photo comparator. SORT_TYPE_NONE,
     * SORT_TYPE_TIME_TAG, unknown codes and invalid orders all yield null, so callers must check
     * for null.
     */
    public static Comparator<Photo> getPhotoComparator(int sorttype, int order)
    {
    	Comparator<Photo> comparator = null;
    	
    	if (sorttype == SORT_TYPE_NAME) {
    		if (order == ASCENDING_ORDER) {
    			comparator = comparePhotoNameAscending;
    		} else if (order == DESCENDING_ORDER) {
    			comparator = comparePhotoNameDescending;
    		}
    	} else if (sorttype == SORT_TYPE_NAME_IGNORECASE) {
    		if (order == ASCENDING_ORDER) {
    			comparator = comparePhotoNameAscendingIgnoreCase;
    		} else if (order == DESCENDING_ORDER) {
    			comparator = comparePhotoNameDescendingIgnoreCase;
    		}
    	} else if (sorttype == SORT_TYPE_TIME) {
    		if (order == ASCENDING_ORDER) {
    			comparator = comparePhotoTimeAscending;
    		} else if (order == DESCENDING_ORDER) {
    			comparator = comparePhotoTimeDescending;
    		}
    	} else if (sorttype == SORT_TYPE_NAME_FAVORITE) {
    		if (order == ASCENDING_ORDER) {
    			comparator = comparePhotoNameFavoriteAscending;
    		} else if (order == DESCENDING_ORDER) {
    			comparator = comparePhotoNameFavoriteDescending;
    		}
    	} else if (sorttype == SORT_TYPE_NAME_FAVORITE_IGNORECASE) {
    		if (order == ASCENDING_ORDER) {
    			comparator = comparePhotoNameFavoriteAscendingIgnoreCase;
    		} else if (order == DESCENDING_ORDER) {
    			comparator = comparePhotoNameFavoriteDescendingIgnoreCase;
    		}
    	} else if (sorttype == SORT_TYPE_TIME_FAVORITE) {
    		if (order == ASCENDING_ORDER) {
    			comparator = comparePhotoTimeFavoriteAscending;
    		} else if (order == DESCENDING_ORDER) {
    			comparator = comparePhotoTimeFavoriteDescending;
    		}
    	}
    	
    	return comparator;
    }
    
    public static final int COLOR_BACKGROUND = 0;
    public static final int COLOR_TITLE = 1;
    public static final int COLOR_ICON_OFF = 2;
    public static final int COLOR_ICON_ON = 3;
    public static final int COLOR_BUTTON = 4;

    /**
     * One row per theme, indexed by theme number; columns are indexed by the COLOR_* constants
     * above. Values are ARGB ints, each with an opaque alpha byte.
     */
    public static final int [][] THEME_COLORS = {
    	/* background  title       icon_off   icon_on    button */
		{ 0xFFFAFAFA, 0xFF252525, 0xFF767676, 0xFF00C853, 0xFF00C853},
		{ 0xFFBEBD39, 0xFF252525, 0xFF5A6C08, 0xFFFD7400, 0xFFBEBD39},
		{ 0xFFFF8598, 0xFF8C292D, 0xFFFFFFFF, 0xFFFFE7EB, 0xFFFF8598},
		{ 0xFFFD7400, 0xFF4E290A, 0xFFFFFFFF, 0xFFFFCDA2, 0xFFFD7400},
		{ 0xFF00A2B3, 0xFF02343A, 0xFFFFFFFF, 0xFF80F1FE, 0xFF00A2B3},
	}; 
   
    /**
     * Length of the string in UTF-8 bytes rather than chars, for example 2 for a single "é". Gives
     * 0 if the charset lookup fails.
     */
    public static int utf8Length(String s) {
        int bytes = 0;
        try {
            int len = s.getBytes( UTF8_CHARSET ).length;
            bytes = len;
        } catch( UnsupportedEncodingException e ) { 
            e.printStackTrace();
        }
        return bytes;
    }

	/**
	 * Hands the paths to the media scanner with no MIME types and no completion callback, so it
	 * returns before scanning ends.
	 */
	public static void touchFiles(String [] pathname)
	{
		Logger.debug(CLASS_NAME, "touchFiles", "pathname = "+pathname);
		MediaScannerConnection.scanFile(SApp.getContext(), pathname, null, null);
	}

	/**
	 * Name of the photo's file without a leading dot, taken from the unlocked path; null for a
	 * null photo.
	 */
	public static String getOriginalName(Photo photo)
	{
		return photo != null ? getName(getLockedPhotoPathName(photo, false)) : null;
	}
	
	/**
	 * A leading dot marks a locked photo. locked=true adds a dot unless one is present, so
	 * "/a/pic.jpg" becomes "/a/.pic.jpg". locked=false removes one leading dot, so "/a/.pic.jpg"
	 * becomes "/a/pic.jpg". Otherwise the photo's own path is returned unchanged. An empty name
	 * makes charAt(0) throw.
	 */
	public static String getLockedPhotoPathName(Photo photo, boolean locked)
	{
		String pathName = null;
		if (photo != null)
		{
			pathName = photo.getPathName();
			String name = photo.getName();
			if (locked) {
				if (name.charAt(0) != '.') {
					pathName = photo.getPath() + File.separator + "." + name;
				}
			} else {
				if (name.charAt(0) == '.') {
					pathName = photo.getPath() + File.separator + name.substring(1);
				}
			}
		}
		return pathName;
	}

	/**
	 * Rotation in degrees from the video's metadata. Below API 17, or when the key is absent, it
	 * gives 0. A non-numeric value throws NumberFormatException, and a bad path makes
	 * setDataSource throw, both to the caller.
	 */
	public static int getVideoOrientation(String path)
	{
		synchronized (sMediaMetadataRetriever) {
			if (Build.VERSION.SDK_INT >= 17) {
				sMediaMetadataRetriever.setDataSource(path);
					String orientationString =
							sMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
					if(orientationString!=null) {
						return Integer.parseInt(orientationString);
					}
				}
			return 0;
		}
	}

	/**
	 * Copies the list and removes every non-null album not flagged isShowAllAlbum; null entries
	 * are kept. The caller's list is never changed.
	 */
	public static ArrayList<Album> getShowAlbumList(ArrayList<Album> albumList)
	{
		ArrayList<Album> showAlbumList = new ArrayList<Album>();
		showAlbumList.addAll(albumList);
        for (int cnt=0; cnt<showAlbumList.size(); cnt++)
        {
        	Album a = showAlbumList.get(cnt);
        	if (a != null && !a.isShowAllAlbum())
        	{
        		// Stepping the index back after a removal keeps the element that shifted into this
        		// slot from being skipped.
        		showAlbumList.remove(cnt--);
        	}
        }
        // An empty result is replaced by a single shared placeholder album, so callers never
        // receive an empty list.
        if (showAlbumList.size() == 0) showAlbumList.add(PhotoManager.mEmptyAlbum);

        return showAlbumList;
	}
	
    /**
     * Copies src to dst, first by a direct channel transfer into a newly created file. If dst
     * already exists, or that attempt throws IOException or IllegalArgumentException, the copy is
     * redone through SDCardHelper's writable stream. Returns true when either path finishes. It
     * gives false when the helper supplies no stream or the second attempt throws IOException.
     */
    public static boolean copyFile(String src, String dst) {
        boolean retry = false;
    	
        try {
            File srcFile = new File(src);
            File dstFile = new File(dst);
            // createNewFile is false when dst already exists, which sends the copy to the fallback
            // path.
            if (dstFile.createNewFile()) {
	            FileInputStream is = new FileInputStream(srcFile);
	            try {
	            FileOutputStream os = new FileOutputStream(dstFile);
	            try {
	 
	            FileChannel src_channel = is.getChannel();
	            FileChannel dst_channel = os.getChannel();
	            // Both channels are closed by closing the streams in the finally blocks below.
	            src_channel.transferTo(0, src_channel.size(), dst_channel);
	             
	            } finally {
	            	os.close();
	            }
	            } finally {
	            	is.close();
	            }
            } else {
            	retry = true;
            }
        } catch (IOException e) {
            Logger.debug(CLASS_NAME, "copyFile", e.getMessage());
            retry = true;
        } catch (IllegalArgumentException e) {
            Logger.debug(CLASS_NAME, "copyFile", e.getMessage());
            retry = true;
        }

        if (retry) {
        	try {
        		File srcFile = new File(src);
                FileInputStream is = new FileInputStream(srcFile);
                try {
                
                OutputStream ros = SDCardHelper.getInstance().getWritableFileStream(dst);
                if (ros != null) {
                	try {
                	// The fallback copies in 100 KB chunks until read returns 0 or -1.
                	byte [] buff = new byte[100 * 1024];
                    int len = 0;
                    while ((len = is.read(buff)) > 0) {
                        ros.write(buff, 0, len);
                    }
                    ros.flush();
                	} finally {
                    ros.close();
                	}
                    return true;
                } else {
                    return false;
                }
                } finally {
                    is.close();
                }
        	} catch (IOException e) {
        		e.printStackTrace();
        		return false;
        	}
        } else {
            return true;
        }
    }

    /**
     * Tries a plain delete and only asks SDCardHelper when that fails; true if either succeeds.
     */
    public static boolean deleteFile(String path) 
    {
    	File file = new File(path);
    	return file.delete() || SDCardHelper.getInstance().deleteFile(path);
    }

    /**
     * Plain rename first. The fallback passes only the destination's name, from getName, to
     * SDCardHelper.
     */
    public static boolean renameFile(String srcPath, String dstPath) 
    {
    	File srcFile = new File(srcPath);
    	File dstFile = new File(dstPath);
    	
    	return srcFile.renameTo(dstFile) || SDCardHelper.getInstance().renameFile(srcPath, getName(dstPath));
    }

    /**
     * Updates a file's modification time to now. It first sets it directly. If that fails, it
     * grows the file by one byte and shrinks it back, which updates the time as a side effect. If
     * that throws, it rewrites the first byte through SDCardHelper. Only an IOException in that
     * last step returns false.
     */
    public static boolean setLastModifiedTime(String path) 
    {
    	boolean ok = false;
    	
    	File file = new File(path);
    	// A missing file also fails this test and goes through the fallbacks below.
    	if (file.exists() && file.setLastModified(System.currentTimeMillis())) {
    		ok = true;
    	} else {
	    	// Alternative way of updating the last modified time.
	        long time = file.lastModified();
	        long length = file.length();
	        boolean retry = false;
	        try {
	            RandomAccessFile raf = new RandomAccessFile(file, "rw");
	            try {
	            // Restoring the original length leaves the contents unchanged while still counting
	            // as a modification.
	            raf.setLength(length + 1);
	            raf.setLength(length);
	            } finally {
	            raf.close();
	            }
	        } catch (IOException e) {
	            retry = true;
	        }
	        
	        if (retry) {
	            FileInputStream fis = null;
	            OutputStream out = null;
	            try {
	                fis = new FileInputStream(file);
	                // The first byte is read and written back, so the content stays the same while
	                // the write updates the timestamp.
	                int toWrite = fis.read();
	                fis.close();
	                out = SDCardHelper.getInstance().openWritableFileStream(path);
	                out.write(toWrite);
	                out.flush();
	                out.close();
	                
	                // The file is reopened so the log lines below show the time and length after
	                // the rewrite.
	                fis = new FileInputStream(file);
	                fis.close();
	                Logger.debug(CLASS_NAME, "setLastModifiedTime",
	                        "lastModified time before : " + time + ", after : "
	                                + file.lastModified());
	                
	                Logger.debug(CLASS_NAME, "setLastModifiedTime",
	                        "file Length before : " + length + ", after : "
	                                + file.length());
	            } catch (IOException e) {
	                Logger.debug(CLASS_NAME, "setLastModifiedTime",
	                        "Updating lastModified time failed!");
	                // The finally block still runs and closes whatever is open before this return
	                // completes.
	                return ok;
	            } finally {
	                closeQuietly(fis);
	                closeQuietly(out);
	            }
		        ok = true;
	        } else {
	        	ok = true;
	        }
	    }
    	return ok;
    }

    /**
     * Last album path stored under "Last_Path" in default shared preferences, or an empty string
     * if never saved.
     */
    public static String getPhotoSpaceCurrentAlbumPath()
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SApp.getContext());
    	return prefs.getString("Last_Path", "");
    }
    
    /**
     * Synchronous MediaStore writes for single photos and videos, plus conversion of EXIF GPS
     * strings.
     */
    public static class MediaStoreHelper {
    	
        /**
         * On API 16 and above, inserts an image row built from the file and its EXIF data, stores
         * the new row id on the photo, and asks the media scanner to rescan. Below 16 it only
         * broadcasts a scan request for the file.
         */
        public static void insertPhotoRecord(Photo photo)
        {
            Logger.debug(CLASS_NAME, "insertPhotoRecord", "pathname = "+photo.getPathName());

            if (Build.VERSION.SDK_INT >= 16) {
                File file = new File(photo.getPathName());

                ContentResolver contentResolver = SApp.getContext().getContentResolver(); 
                ContentValues content = new ContentValues(); 

                long nowMillisec = System.currentTimeMillis(); 
                // Title is the file name with its last extension removed, so "a.b.jpg" becomes
                // "a.b"; a name with no dot is kept whole.
                content.put(MediaStore.Images.Media.TITLE, file.getName().replaceFirst("[.][^.]+$", "")); 
                // MediaStore date columns are in seconds, hence the division of the millisecond
                // clock by 1000.
                content.put(MediaStore.Images.Media.DATE_ADDED, (int) (nowMillisec / 1000)); 
                MimeTypeMap myMime = MimeTypeMap.getSingleton(); 
                // MimeTypeMap returns null for an unknown extension, and a null MIME type is then
                // stored.
                String mimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(photo.getPathName())); 
                content.put(MediaStore.Images.Media.MIME_TYPE, mimeType); 
                content.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                
                try {
                	ExifInterface exifInterface = new ExifInterface(photo.getPathName());
                	String LONGITUDE = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                	String LATITUDE = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                	String LONGITUDE_REF = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                	String LATITUDE_REF = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                	// EXIF stores magnitudes only; a west longitude or south latitude reference
                	// makes the value negative.
                	if (LONGITUDE != null)
                		content.put(MediaStore.Images.Media.LONGITUDE, "W".equals(LONGITUDE_REF) ? -exifGPSStringToDegree(LONGITUDE) : exifGPSStringToDegree(LONGITUDE));
                	if (LATITUDE != null)
                		content.put(MediaStore.Images.Media.LATITUDE, "S".equals(LATITUDE_REF) ? -exifGPSStringToDegree(LATITUDE) : exifGPSStringToDegree(LATITUDE));
                	// EXIF orientation codes 6, 3 and 8 map to 90, 180 and 270 degrees; every
                	// other code, including the normal code 1, maps to 0.
                	if (exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION) != null) {
                		int tagOrientation = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
                		if (tagOrientation == 6) {
                			content.put(MediaStore.Images.Media.ORIENTATION, 90);
                		} else  if (tagOrientation == 3){
                			content.put(MediaStore.Images.Media.ORIENTATION, 180);
                		} else  if (tagOrientation == 8){
                			content.put(MediaStore.Images.Media.ORIENTATION, 270);
                		} else {
                			content.put(MediaStore.Images.Media.ORIENTATION, 0);
                		}
                	}
                } catch (IOException e) {
                	e.printStackTrace();
                }

                // The insert runs synchronously on the calling thread; a null URI means no row was
                // created, and then no scan is requested.
                Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
                if (uri != null) {
                	try {
                		String uriPath = uri.getPath();
                		// The row id is the last path segment of the returned content URI.
                		String contentsId = getName(uriPath);
                		photo.setID(Long.parseLong(contentsId));
    				  	SApp.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)); 
                	} catch (Exception e) {
                		// When the id cannot be parsed, the scan is requested by file URI instead,
                		// and the photo keeps its old id.
                		SApp.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(photo.getPathName())))); 
                	}
                }
                Logger.debug(CLASS_NAME, "insertPhotoRecord", "Uri : "+uri);
            } else {
                SApp.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(photo.getPathName())))); 
            }
        }

        /**
         * Overwrites the path, modification time, orientation and size of the row whose id the
         * photo holds. A photo with no positive id is logged and skipped, since it has no row to
         * update.
         */
        public static void updatePhotoRecord(Photo originPhoto, int orientation)
        {
            Logger.debug(CLASS_NAME, "updatePhotoRecord", "pathname = "+originPhoto.getPathName());
        	
        	// Ids are set by the insert methods; zero or below means the photo was never recorded.
        	if (originPhoto.getID() <= 0) {
        		Logger.debug(CLASS_NAME, "updatePhotoRecord", "invalid photo id");
        		return;
        	}
        	
        	ContentResolver contentResolver = SApp.getContext().getContentResolver();
        	
        	ContentValues values = new ContentValues(2);
        	long nowMillisec = System.currentTimeMillis();
        	values.put(MediaStore.Images.Media.DATA, originPhoto.getPathName());
        	values.put(MediaStore.Images.Media.DATE_MODIFIED, (int) (nowMillisec / 1000));
        	values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        	values.put(MediaStore.Images.Media.WIDTH, originPhoto.getWidth());
        	values.put(MediaStore.Images.Media.HEIGHT, originPhoto.getHeight());
        	
        	contentResolver.update(
        			MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
        			values,
        			MediaStore.Images.Media._ID+"=?",
        			new String[] { Long.toString(originPhoto.getID()) }
        			);
        }

        /**
         * Inserts a video row with the title, and on API 17 and above width, height and duration
         * read from the file. It then stores the new id on the photo and requests a scan. Any
         * exception before or during the insert skips the insert and only requests a scan by file
         * URI.
         */
        public static void insertVideoRecord(Photo photo)
        {
            Logger.debug(CLASS_NAME, "insertVideoRecord", "pathname = "+photo.getPathName());
            
            File file = new File(photo.getPathName());

            ContentResolver contentResolver = SApp.getContext().getContentResolver(); 
            ContentValues content = new ContentValues(); 
            content.put(MediaStore.Video.VideoColumns.TITLE, file.getName().replaceFirst("[.][^.]+$", "")); 
            
            try 
            {
    			// Read video information
    			synchronized (sMediaMetadataRetriever) {
    				// Below API 17 no metadata is read, and the row gets only a title and a path.
    				if (Build.VERSION.SDK_INT >= 17) {
						sMediaMetadataRetriever.setDataSource(photo.getPathName());
						
			            // Try parsing width
			            String width = sMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			            if (width != null) {
			            	content.put(MediaStore.Video.VideoColumns.WIDTH, Integer.parseInt(width));
			            }

			            // Try parsing height
			            String height = sMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			            if (height != null) {
			            	content.put(MediaStore.Video.VideoColumns.HEIGHT, Integer.parseInt(height));
			            }
			            
			            // Try parsing duration
			            String duration = sMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			            if (duration != null) {
			            	content.put(MediaStore.Video.VideoColumns.DURATION, Integer.parseInt(duration));
			            }
    				}
		        }
                // The path is added after the metadata block, so a metadata failure jumps to the
                // catch below and no half-built row is inserted.
                content.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());

    			Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content); 
                if (uri != null) {
                    try {
                        String uriPath = uri.getPath();
                        String contentsId = getName(uriPath);
                        photo.setID(Long.parseLong(contentsId));
                        SApp.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (Exception e) {
                        SApp.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(photo.getPathName())))); 
                    }
                }
            } catch (Exception e) {
               // The broad catch covers setDataSource, number parsing and the insert itself, so
               // this method never throws to its caller.
               Logger.debug(CLASS_NAME, "insertVideoRecord", "Failed getting metadata.");
	   			SApp.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(photo.getPathName()))));
            }
        }
        
        /**
         * Converts an EXIF rational triple "deg/den,min/den,sec/den" to decimal degrees. For
         * example, "37/1,30/1,3600/100" gives 37 + 30/60 + 36/3600 = 37.51. Fewer than three
         * parts, or a part without a slash, gives 0, while non-numeric parts throw
         * NumberFormatException.
         */
        public static double exifGPSStringToDegree(String stringDMS) {
        	double result = 0;
        			
        	String [] DMS = stringDMS.split(",", 3);
        	
        	if (DMS.length < 3) return result;
        	
        	String [] stringD = DMS[0].split("/", 2);
        	if (stringD.length < 2) return result;
        	
    		double D0 = Double.parseDouble(stringD[0]);
    		double D1 = Double.parseDouble(stringD[1]);
    		double FloatD = D0/D1;

    		String [] stringM = DMS[1].split("/", 2);
    		if (stringM.length < 2) return result;
    		
    		double M0 = Double.parseDouble(stringM[0]);
    		double M1 = Double.parseDouble(stringM[1]);
    		double FloatM = M0/M1;
    		
    		String [] stringS = DMS[2].split("/", 2);
        	if (stringS.length < 2) return result;
    		
    		double S0 = Double.parseDouble(stringS[0]);
    		double S1 = Double.parseDouble(stringS[1]);
    		double FloatS = S0/S1;
    		            
    		// Minutes count 1/60 and seconds 1/3600 of a degree.
    		result = FloatD + (FloatM/60) + (FloatS/3600);
        	
            return result;
        }    
    }
    
    /**
     * Returns the first free path of the form name(n).ext for n from 1 to 99999, keeping the
     * directory and last extension. For "/sd/a.jpg" with "/sd/a(1).jpg" taken, it gives
     * "/sd/a(2).jpg". Even when fullPath itself is free, a numbered name is returned. Only when
     * all candidates exist is fullPath returned unchanged.
     */
    public static String getUniqueFilePathName(String fullPath)
    {
		String path = getPath(fullPath);
		String fileName = getName(fullPath);
		// Without a dot, the whole name is the base and the extension is empty; with several dots,
		// only the last one starts the extension.
		String name = fileName.substring(0, fileName.lastIndexOf(".") >= 0 ? fileName.lastIndexOf(".") : fileName.length());
		String ext = fileName.substring(name.length());
		String tmpPath = "";
		String candidate;
		File tmpF;
		
		for (int cnt=1; cnt < 100000; cnt++)
		{
			candidate = path+File.separator+name+"("+cnt+")"+ext;
			tmpF = new File(candidate);
			if (!tmpF.exists()) {
				tmpPath = candidate;
				break;
			}
		}
		// The == test holds here because tmpPath still refers to the same empty literal assigned
		// above whenever no candidate was chosen.
		if (tmpPath == "") tmpPath = fullPath;
		
		return tmpPath;
    }
    
    /**
     * Closes c if it is not null, dropping any IOException so cleanup in a finally block cannot
     * replace an earlier result.
     */
    private static void closeQuietly(Closeable c)
    {
    	if (c != null) {
    		try {
    			c.close();
    		} catch (IOException e) {
    		}
    	}
    }

    /**
     * True when a file or directory exists at the path.
     */
    public static boolean existsFile(String fullPath)
    {
    	File f = new File(fullPath);
    	return f.exists();
    }
}
