/*
 * Turns the GPS tags in a photo's EXIF data into coordinates and, on request, into a street
 * address. The constructor parses the coordinates through the nested GeoDegree. getAddress then
 * geocodes them on a new worker thread and passes the joined address lines to the listener set
 * with setOnAddressListener. The coordinate getters return what the constructor stored, while
 * mAddress is rewritten by the worker.
 */
package com.samsung.sphoto.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.maps.model.LatLng;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeoAddress {

    private static final String CLASS_NAME = "GeoAddress";
    private Geocoder mGeocoder = null;
    private List<Address> mAddr = null;
    private LatLng mLatLng = null;
    private static final int MAX_RETURN_ADDRESS = 1;
    private String RETURN_NO_ADDRESS = "no-address";
    /**
     * Initialized before the constructor replaces RETURN_NO_ADDRESS, so it keeps the literal value
     * until the constructor sees invalid coordinates or getAddress runs.
     */
    private String mAddress = RETURN_NO_ADDRESS;

    /**
     * Left at 0.0 when the EXIF data lacks any of the four GPS tags; mLatLng then stays null.
     */
    private double mLatitude;
    private double mLongitude;
    private OnAddressListener mListener;

    public static final int STATE_INVALID_ADDRESS = 0; // Location information is not available
    public static final int STATE_HAS_ADDRESS = 1; // Convert complete
    public static final int STATE_HAS_ADDRESS_NO_NETWORK = 2; // Network disconnected

    private static GeoAddress mInstance = null;

    public interface OnAddressListener {
        public void onAddressReceived(String input);
    }

    /**
     * exif must not be null, since GeoDegree reads it directly. The constructor only parses
     * coordinates; no geocoding happens until getAddress.
     */
    public GeoAddress(ExifInterface exif) {
        if (mGeocoder == null) {
            mGeocoder = new Geocoder(SApp.getContext(), Locale.getDefault());
        }
        RETURN_NO_ADDRESS = SApp.getContext().getResources().getString(R.string.camera_gps_no_location);
        GeoDegree degrees = new GeoDegree(exif);
        if (!degrees.isValid()) {
            Logger.debug(CLASS_NAME, "getAddress", "Degree not valid!");
            mAddress = RETURN_NO_ADDRESS;
        } else {
            mLatitude = degrees.getLatitude();
            mLongitude = degrees.getLongitude();
            mLatLng = new LatLng(mLatitude, mLongitude);
        }
    }

    public void setOnAddressListener(OnAddressListener listener) {
        mListener = listener;
    }

    /**
     * Starts a new thread on every call. The listener runs on that thread and must be set first.
     * It is called only when the geocoder finds an address, so no network, an IOException or an
     * empty list means no callback.
     */
    public void getAddress() {
        Thread getAddress = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset on each run, so a failed lookup leaves the no-location string rather than
                // an earlier address; this field is written from the worker thread.
                mAddress = RETURN_NO_ADDRESS;
                Context context = SApp.getContext();
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo NetworkInfo = cm.getActiveNetworkInfo();

                // With no active network there is no lookup at all, and a network that is neither
                // connected nor connecting is also skipped without a log.
                if (NetworkInfo != null) {
                    boolean isConnected = NetworkInfo.isConnectedOrConnecting();
                    if (isConnected) {
                        try {
                            // A blocking call, which is why it runs off the calling thread; it
                            // asks for at most one result.
                            mAddr = mGeocoder.getFromLocation(mLatitude, mLongitude, MAX_RETURN_ADDRESS);
                        } catch (IOException e) {
                            Logger.debug(CLASS_NAME, "getAddress", "Error getting location!");
                            e.printStackTrace();
                            mAddr = null;
                        }
                        if (mAddr != null) {
                            Logger.debug(CLASS_NAME, "getAddress", "address.size : " + mAddr.size());
                            StringBuilder address = new StringBuilder();
                            if (mAddr != null && mAddr.size() > 0) {
                                // Only the first result is used, since MAX_RETURN_ADDRESS is 1.
                                // Its lines are joined with no separator.
                                for (int i = 0; i <= mAddr.get(0).getMaxAddressLineIndex(); i++) {
                                    Logger.debug(CLASS_NAME, "getAddress", "addresses.get(0).getAddressLine(i): "
                                            + mAddr.get(0).getAddressLine(i));
                                    address.append(mAddr.get(0).getAddressLine(i));
                                }
                                mAddress = address.toString();
                                // Called on the worker thread, so a listener that touches views
                                // has to pass that work to the UI thread.
                                mListener.onAddressReceived(mAddress);
                            }
                        }

                    }
                } else {
                    Logger.debug(CLASS_NAME, "getAddress", "NetWorkInfo -> NULL");

                }
            }

        });
        // Each call starts a separate thread, so overlapping calls can reach the listener more
        // than once and in any order.
        getAddress.start();
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    // GEO POI DEGREE (USING EXIF)
    static class GeoDegree {

        Double Latitude;
        Double Longitude;
        private boolean valid = false;

        /**
         * Coordinates are set only when all four GPS attributes are present; otherwise valid stays
         * false and both values stay null.
         */
        public GeoDegree(ExifInterface exif) {
            String LATITUDE = "GPSLatitude";
            String LATITUDE_REF = "GPSLatitudeRef";
            String LONGITUDE = "GPSLongitude";
            String LONGITUDE_REF = "GPSLongitudeRef";

            String attrLATITUDE = exif.getAttribute(LATITUDE);
            String attrLATITUDE_REF = exif.getAttribute(LATITUDE_REF);
            String attrLONGITUDE = exif.getAttribute(LONGITUDE);
            String attrLONGITUDE_REF = exif.getAttribute(LONGITUDE_REF);

            if ((attrLATITUDE != null) && (attrLATITUDE_REF != null) && (attrLONGITUDE != null)
                    && (attrLONGITUDE_REF != null)) {
                valid = true;
                // Any reference other than "N", for example "S", makes the latitude negative, and
                // any reference other than "E" does the same for longitude.
                if (attrLATITUDE_REF.equals("N")) {
                    Latitude = convertToDegree(attrLATITUDE);
                } else {
                    Latitude = 0 - convertToDegree(attrLATITUDE);
                }

                if (attrLONGITUDE_REF.equals("E")) {
                    Longitude = convertToDegree(attrLONGITUDE);
                } else {
                    Longitude = 0 - convertToDegree(attrLONGITUDE);
                }
            }
        }

        /**
         * Expects three comma-separated rationals for degrees, minutes and seconds, and divides
         * each pair. For example, "51/1,30/1,0/1" gives 51 + 30/60 + 0/3600 = 51.5. The sum passes
         * through a Float, so only about seven significant digits survive.
         */
        private Double convertToDegree(String stringDMS) {
            Float result = null;
            String[] DMS = stringDMS.split(",", 3);

            String[] stringD = DMS[0].split("/", 2);
            Double D0 = new Double(stringD[0]);
            Double D1 = new Double(stringD[1]);
            Double FloatD = D0 / D1;

            String[] stringM = DMS[1].split("/", 2);
            Double M0 = new Double(stringM[0]);
            Double M1 = new Double(stringM[1]);
            Double FloatM = M0 / M1;

            String[] stringS = DMS[2].split("/", 2);
            Double S0 = new Double(stringS[0]);
            Double S1 = new Double(stringS[1]);
            Double FloatS = S0 / S1;

            result = new Float(FloatD + (FloatM / 60) + (FloatS / 3600));

            return result.doubleValue();
        }

        public boolean isValid() {
            return valid;
        }

        @Override
        public String toString() {
            return Latitude + ", " + Longitude;
        }

        public Double getLatitude() {
            return Latitude;
        }

        public Double getLongitude() {
            return Longitude;
        }

        /**
         * Scales to millionths of a degree and truncates toward zero, so 51.5 gives 51500000.
         */
        public int getLatitudeE6() {
            return (int) (Latitude * 1E6);
        }

        public int getLongitudeE6() {
            return (int) (Longitude * 1E6);
        }
    }
}
