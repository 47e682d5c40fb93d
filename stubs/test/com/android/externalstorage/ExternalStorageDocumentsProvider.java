/*
 * Stands in for the phone's external-storage documents provider (authority
 * "com.android.externalstorage.documents"), which answers for a folder tree picked through
 * ACTION_OPEN_DOCUMENT_TREE and which Robolectric does not have. A document id is
 * "<volume>:<path below the volume's root>": "primary" is the emulated storage and the other volume
 * is the folder given to install(). Only
 * query is served: a document that exists gives one row of the columns asked for (id, MIME type,
 * and flags that allow writing); any other gives none.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.HashMap;

public class ExternalStorageDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private final HashMap<String, File> mVolumes = new HashMap<>();

    /** Registers the provider, with the emulated storage as "primary" and the folder as the volume of that id. */
    public static ExternalStorageDocumentsProvider install(String volume, File root) {
        ExternalStorageDocumentsProvider provider = Robolectric.setupContentProvider(ExternalStorageDocumentsProvider.class, AUTHORITY);
        provider.mVolumes.put("primary", Environment.getExternalStorageDirectory());
        provider.mVolumes.put(volume, root);
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = DocumentsContract.getDocumentId(uri);
        int colon = id.indexOf(':');
        File root = colon < 0 ? null : mVolumes.get(id.substring(0, colon));
        File file = root == null ? null : new File(root, id.substring(colon + 1));
        MatrixCursor cursor = new MatrixCursor(projection);
        if (file != null && file.exists()) {
            cursor.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, id)
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                            | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
