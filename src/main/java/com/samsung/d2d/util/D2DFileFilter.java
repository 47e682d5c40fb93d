/*
 * Classifies file names as image or video by their extension, using a table that maps upper-cased
 * extensions to MIME types. isImage and isVideo check the prefix of the MIME type. accept, used
 * when listing a directory, takes any extension in the table and skips names that start with a
 * dot.
 */
package com.samsung.d2d.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Hashtable;

public class D2DFileFilter implements FilenameFilter {
    /**
     * Filled by the instance initializer below. Keys are upper case, so every lookup upper-cases
     * the extension first.
     */
    private final Hashtable<String, String> mTable = new Hashtable<String, String>();
    {
        mTable.put( "MPEG", "video/mpeg" );
        mTable.put( "MPG", "video/mpeg" );
        mTable.put( "MP4", "video/mp4" );
        mTable.put( "M4V", "video/mp4" );
        mTable.put( "3GP", "video/3gpp" );
        mTable.put( "3GPP", "video/3gpp" );
        mTable.put( "3G2", "video/3gpp2" );
        mTable.put( "3GPP2", "video/3gpp2" );
        mTable.put( "MKV", "video/x-matroska" );
        mTable.put( "WEBM", "video/webm" );
        mTable.put( "TS", "video/mp2ts" );
        mTable.put( "AVI", "video/avi" );
        mTable.put( "WMV", "video/x-ms-wmv" );
        mTable.put( "ASF", "video/x-ms-asf" );
        // MPG and MPEG were already put above; Hashtable keeps the later value, so both end up as
        // video/mp2p, which is still a video type.
        mTable.put( "MPG", "video/mp2p" );
        mTable.put( "MPEG", "video/mp2p" );
        mTable.put( "JPG", "image/jpeg" );
        mTable.put( "JPEG", "image/jpeg" );
        mTable.put( "GIF", "image/gif" );
        mTable.put( "PNG", "image/png" );
        mTable.put( "BMP", "image/x-ms-bmp" );
        mTable.put( "WBMP", "image/vnd.wap.wbmp" );
        mTable.put( "WEBP", "image/webp" );
    }

    public D2DFileFilter() {

    }


    public boolean isImage(String filename) {
        boolean isImage = false;
        // Only the text after the last dot counts. For "photo.backup.jpg" the extension is JPG,
        // which maps to image/jpeg, so the result is true. A name with no dot returns false.
        int dotIndex = filename.lastIndexOf('.');

        if (dotIndex != -1) {
            String type = filename.substring(dotIndex + 1);
            String upperTypes = type.toUpperCase();
            String mimeType = mTable.get(upperTypes);
            if (mimeType != null && mimeType.startsWith("image")) {
                isImage = true;
            }
        }
        return isImage;
    }

    public boolean isVideo(String filename) {
        boolean isVideo = false;
        int dotIndex = filename.lastIndexOf('.');

        if (dotIndex != -1) {
            String type = filename.substring(dotIndex + 1);
            String upperTypes = type.toUpperCase();
            String mimeType = mTable.get(upperTypes);
            if (mimeType != null && mimeType.startsWith("video")) {
                isVideo = true;
            }
        }
        return isVideo;
    }

    @Override
    public boolean accept(File dir, String filename) {
        boolean isImageAndVideoType = false;

        // Hidden names such as ".png" are refused because their first dot is at index 0. A name
        // ending in a dot gives an empty extension, which is not in the table.
        if (filename.indexOf('.') != 0) {
            int dotIndex = filename.lastIndexOf('.');
            if (dotIndex != -1) {
                String type = filename.substring(dotIndex + 1);
                String upperTypes = type.toUpperCase();
                if (mTable.containsKey(upperTypes)) {
                    isImageAndVideoType = true;
                }
            }
        }
        return isImageAndVideoType;
    }
}
