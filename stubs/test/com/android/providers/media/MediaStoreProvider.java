/*
 * Stands in for the phone's media provider (MediaStore, authority "media"), which Robolectric does not
 * have: the images and video tables over SQLite, with the columns the app reads and writes;
 * query, insert, update and delete on content://media/external/images/media and
 * content://media/external/video/media (and .../<id>); change notifications on those URIs; and an index
 * of the pictures and videos under the emulated storage, made when the provider starts, as the media
 * scanner would have made it. Tests and the start register it with install().
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "mkv", "webm", "mov", "avi");

    private SQLiteDatabase mDatabase;

    /** Registers the provider for authority "media"; it indexes the emulated storage as it starts. */
    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        for (String table : new String[] {"images", "video"}) {
            mDatabase.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                    + " _display_name TEXT, title TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER,"
                    + " datetaken INTEGER, width INTEGER, height INTEGER, orientation INTEGER, duration INTEGER,"
                    + " latitude REAL, longitude REAL)");
        }
        scan(Environment.getExternalStorageDirectory());
        return true;
    }

    /** Indexes the pictures and videos under folder; hidden files and folders are left out. */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null || new File(folder, ".nomedia").exists()) {
            return;
        }
        for (File file : files) {
            String type = extension(file.getName());
            if (file.getName().startsWith(".")) {
                continue;
            } else if (file.isDirectory()) {
                scan(file);
            } else if (IMAGE_TYPES.contains(type) || VIDEO_TYPES.contains(type)) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                insert(IMAGE_TYPES.contains(type) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
    }

    private static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    /** "images" or "video" from content://media/external/{images,video}/media[/id]. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !segments.get(2).equals("media")
                || !(segments.get(1).equals("images") || segments.get(1).equals("video"))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(1);
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) {
            return selection;
        }
        return "_id=?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 4) {
            return selectionArgs;
        }
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = uri.getLastPathSegment();
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No permission is checked here, unlike the real media provider, which requires storage
        // read access before it answers a query.
        Cursor cursor = mDatabase.query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * What the scanner reads from the file when the caller leaves it out: name, type, modification
     * time, date taken (EXIF DateTime, else the modification time) and a picture's EXIF rotation.
     * A second record for the same file replaces the first.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        values = new ContentValues(values);
        if (!values.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        }
        if (!values.containsKey(MediaStore.MediaColumns.MIME_TYPE)) {
            String type = extension(file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, (table.equals("images") ? "image/" : "video/")
                    + (type.equals("jpg") ? "jpeg" : type.equals("3gp") ? "3gpp" : type));
        }
        if (!values.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        }
        if (!values.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        ExifInterface exif = null;
        if (table.equals("images")) {
            try {
                exif = new ExifInterface(file.getPath());
            } catch (IOException e) {
                exif = null;
            }
        }
        if (!values.containsKey(MediaStore.MediaColumns.DATE_TAKEN)) {
            long taken = values.getAsLong(MediaStore.MediaColumns.DATE_MODIFIED) * 1000;
            String dateTime = exif == null ? null : exif.getAttribute(ExifInterface.TAG_DATETIME);
            try {
                if (dateTime != null) {
                    taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(dateTime).getTime();
                }
            } catch (ParseException e) {
                // the modification time stays
            }
            values.put(MediaStore.MediaColumns.DATE_TAKEN, taken);
        }
        if (exif != null && !values.containsKey(MediaStore.MediaColumns.ORIENTATION)) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            values.put(MediaStore.MediaColumns.ORIENTATION, orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
        }
        long id = mDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDatabase.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the rows are removed in this stub, unlike the real media provider, which also
        // deletes the file on disk behind each removed external row.
        int count = mDatabase.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // A single-row URI (…/media/<id>) also gets the directory type here, unlike the real media
        // provider, which gives that row's own MIME type.
        return table(uri).equals("images") ? "vnd.android.cursor.dir/image" : "vnd.android.cursor.dir/video";
    }
}
