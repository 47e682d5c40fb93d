/*
 * Builds a string map of file and EXIF details for one photo, keyed by the constants below. The
 * constructor fills it once from the file system, the Photo object and, for .jpg files, the EXIF
 * tags. The setters later patch single entries after an edit such as rotating, resizing or saving
 * to a new path. Callers read the live map through getImageInformations.
 */
package com.samsung.sphoto.module.editor.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.ExifInterface;
import android.text.format.Formatter;

import com.google.android.gms.maps.model.LatLng;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("SimpleDateFormat")
public class ImageInformation {

    private static final String CLASS_NAME = "ImageInformation";

    private static final String TAG = "[ImageMetaData] ";
    private Context mContext = null;
    /**
     * Keys of the imageInformations map. Values are strings and some can be null or the literal
     * "null".
     */
    public static final String TITLE             = "title";
    public static final String TYPE              = "type";
    public static final String SIZE              = "size";
    public static final String MODIFIED_DATE     = "modifiedDate";
    public static final String PATH              = "path";
    public static final String ALBUM             = "album";
    public static final String DATETIME          = "datetime";
    public static final String WHITE_BALANCE     = "whiteBalance";
    public static final String LOCATION          = "location";
    public static final String MANUFACTURER      = "manufacturer";
    public static final String MODEL             = "model";
    public static final String FOCAL_LENGTH      = "focalLength";
    public static final String APERTURE         = "aperture";
    public static final String ISO               = "iso";
    public static final String IMAGE_LENGTH      = "imageLength";
    public static final String IMAGE_WIDTH       = "imageWidth";
    public static final String ORIENTATION       = "orientation";
    public static final String DATESTAMP         = "dateStamp";
    public static final String TIMESTAMP         = "timeStamp";
    public static final String SHUTTERSPEED      = "shutterSpeed";
    public static final String DATE              = "date";
    public static final String TIME              = "time";
    public static final String HAS_EXIF          = "hasExif";

    private HashMap<String, String> imageInformations = null;
    private LatLng mLatLng = null;

    public LatLng getLatLng() {
        return mLatLng;
    }

    public HashMap<String, String> getImageInformations() {
        return imageInformations;
    }

    /**
     * If the file does not exist, the map stays empty, so every lookup returns null.
     */
    public ImageInformation(Context c, Photo p) {

        mContext = c;
        String path = p.getPathName();
        File file = new File(path);
        imageInformations = new HashMap<String, String>();
        if(file.exists()){
            // The type is the text after the last dot. With no dot, pos is -1 and the whole path
            // becomes the type. Example: "/sdcard/DCIM/Camera/a.jpg" gives type "jpg" and album
            // "Camera".
            int pos = path.lastIndexOf(".");
            String fileType = path.substring(pos + 1);
            imageInformations.put(TITLE, p.getName());
            imageInformations.put(TYPE, fileType);
            imageInformations.put(SIZE, Formatter.formatFileSize(c, file.length()));

            Date date = new Date(file.lastModified());
            imageInformations.put(MODIFIED_DATE, Utils.getDateTime(date));
            imageInformations.put(PATH, path);

            // album is the name of the parent directory
            pos = path.lastIndexOf("/");
            // Throws StringIndexOutOfBoundsException if the path contains no "/".
            String album = path.substring(0, pos);
            pos = album.lastIndexOf("/");
            album = album.substring(pos + 1);
            imageInformations.put(ALBUM, album);

            imageInformations.put(DATE, Utils.getDate(p.getDate()));
            imageInformations.put(TIME, Utils.getTime(p.getDate()));
            // The check is a case-insensitive "jpg" only, so a ".jpeg" file takes the non-EXIF
            // branch.
            if(fileType.equalsIgnoreCase("jpg")){
                try {
                    ExifInterface exif = new ExifInterface(path);

                    // Orientation and size come from Photo, not from EXIF. For 90 or 270 the
                    // stored width and height are swapped to match the displayed image.
                    String orientation = p.getOrientation()+"";
                    String width = p.getWidth()+"";
                    String height = p.getHeight()+"";

                    if(orientation.equals("90")||orientation.equals("270")){
                        imageInformations.put(IMAGE_WIDTH, ""+height);
                        imageInformations.put(IMAGE_LENGTH,""+width);
                    }else{
                        imageInformations.put(IMAGE_LENGTH, ""+height);
                        imageInformations.put(IMAGE_WIDTH,""+width);
                    }
                    imageInformations.put(ORIENTATION, orientation);
                    // getAttribute returns null for an absent tag. Concatenation then stores text
                    // such as "F/null", "nullmm" or "ISO-null".
                    imageInformations.put(APERTURE,"F/"+ exif.getAttribute("FNumber"));
                    imageInformations.put(DATETIME, exif.getAttribute(ExifInterface.TAG_DATETIME));
                    imageInformations.put(MANUFACTURER, exif.getAttribute(ExifInterface.TAG_MAKE));
                    imageInformations.put(MODEL, exif.getAttribute(ExifInterface.TAG_MODEL));

                    imageInformations.put(FOCAL_LENGTH,exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH)+"mm");
                    imageInformations.put(WHITE_BALANCE, exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));

                    imageInformations.put(DATESTAMP, exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
                    imageInformations.put(TIMESTAMP, exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));

                    imageInformations.put(ISO,"ISO-"+ exif.getAttribute(ExifInterface.TAG_ISO));

                    String tagRationalShuterSpeed = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);

                    // A value containing "/" is kept as written. Otherwise it is taken as decimal
                    // seconds, inverted and rounded, so "0.008" becomes "1/125". A parse failure
                    // stores the literal "null".
                    if(tagRationalShuterSpeed != null) {
                        try {
                            if(tagRationalShuterSpeed.contains("/")) {
                                imageInformations.put(SHUTTERSPEED, tagRationalShuterSpeed);
                            } else {
                                int exposureTime = Math.round(1.0f / Float.parseFloat(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME)));
                                imageInformations.put(SHUTTERSPEED, "1/" + exposureTime);
                            }
                        } catch (Exception e) {
                            imageInformations.put(SHUTTERSPEED, "null");
                        }

                    } else {
                        imageInformations.put(SHUTTERSPEED, "null");
                    }
                    imageInformations.put(HAS_EXIF, "true");
                } catch (IOException e) {
                    imageInformations.put(HAS_EXIF, "false");
                }

            }
            else {
                imageInformations.put(HAS_EXIF, "false");
                imageInformations.put(IMAGE_WIDTH,   p.getWidth()+"");
                imageInformations.put(IMAGE_LENGTH, p.getHeight()+"");
            }
        }
    }

    /**
     * Only the stored orientation changes; width and height are not swapped here (see
     * switchResolution).
     */
    public void setOrientation(int orientation){
        imageInformations.put(ORIENTATION, ""+orientation);
    }

    /**
     * After a save, this refreshes size, path and dimensions from the new file. Title, type, album
     * and EXIF entries keep their original values. Height comes before width.
     */
    public void onPhotoChanged(String path, int hegiht, int width)  {
        File f = new File(path);
        imageInformations.put(SIZE, Formatter.formatFileSize(mContext, f.length()));
        imageInformations.put(PATH, path);
        imageInformations.put(IMAGE_LENGTH, hegiht+"");
        imageInformations.put(IMAGE_WIDTH,width+"");
    }

    /**
     * Height is the first parameter and width the second.
     */
    public void setResolution(int height, int width) {
        imageInformations.put(IMAGE_LENGTH, height+"");
        imageInformations.put(IMAGE_WIDTH,width+"");
    }

    /**
     * Swaps the width and height entries, as a 90-degree rotation needs. If either key is missing,
     * null is stored under the other key.
     */
    public void switchResolution() {
        String  width = imageInformations.get(IMAGE_WIDTH);
        String  height = imageInformations.get(IMAGE_LENGTH);
        imageInformations.put(IMAGE_LENGTH, width);
        imageInformations.put(IMAGE_WIDTH, height);
    }
}
