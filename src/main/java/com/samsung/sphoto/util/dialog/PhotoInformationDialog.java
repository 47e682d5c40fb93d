/*
 * Shows a photo's details (date and time, size, resolution, aperture/shutter/ISO, path and
 * location) filled from the string map ImageInformation returns. setInformation reads that map,
 * reads the file's EXIF through GeoAddress for a position, and when one exists calls addMapView
 * and starts an address lookup whose result replaces the location text on the UI thread.
 * addMapView places a non-interactive map with a marker in a 100dp frame; tapping it opens a
 * PhotoMapFragment for the same position. The mLatLng field is shared by both methods and the map
 * callbacks, so it holds the position from the latest setInformation call.
 */
package com.samsung.sphoto.util.dialog;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.module.editor.model.EditViewData;
import com.samsung.sphoto.module.editor.model.ImageInformation;
import com.samsung.sphoto.module.editor.utils.PhotoMapFragment;
import com.samsung.sphoto.util.DpValues;
import com.samsung.sphoto.util.GeoAddress;
import com.samsung.sphoto.util.Logger;

import java.io.IOException;
import java.util.HashMap;

public class PhotoInformationDialog extends SDialog {

    private final static String CLASS_NAME = "PhotoInformationDialog";
    private ViewGroup parent = null;
    private TextView dateView = null;
    private TextView sizeView = null;
    private TextView resolutionView = null;
    private TextView exifView = null;
    private TextView pathView = null;
    private TableRow exifRow = null;
    private TextView locationView = null;
    private HashMap<String, String> data = null;
    private LatLng mLatLng = null;

    public PhotoInformationDialog() {
        super(4);
        this.initialized();
    }

    /**
     * Looks up the detail views from getInformationView once; setInformation and addMapView rely
     * on parent and these fields being set here.
     */
    private void initialized() {

        this.setTitle(R.string.detail_title);
        this.setButton(R.string.trust_result_dialog_ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PhotoInformationDialog.this.dismiss();
            }
        });
        this.parent = this.getInformationView();
        this.dateView = (TextView) this.parent.findViewById(R.id.detail_date);
        this.sizeView = (TextView) this.parent.findViewById(R.id.detail_size);
        this.resolutionView = (TextView) this.parent
                .findViewById(R.id.detail_resolution);
        this.exifView = (TextView) this.parent.findViewById(R.id.detail_exif);
        this.exifRow = (TableRow) this.parent
                .findViewById(R.id.tr_detail_exif);
        this.pathView = (TextView) this.parent.findViewById(R.id.detail_path);
        this.locationView = (TextView) this.parent
                .findViewById(R.id.detail_location);

    }

    /**
     * Sets the information.
     *
     * @param editViewData the edit view data
     * @param imageInfo    the image info
     * @param photo        the photo whose location is shown
     */
    public void setInformation(final EditViewData editViewData, ImageInformation imageInfo, Photo photo) {
        String date;
        String time;
        String size;
        String path;
        String resolution = "";
        GeoAddress geoAddress = null;

        // Keys read are imageWidth, imageLength, date, time, size, path, hasExif, aperture,
        // shutterSpeed and iso; a null map leaves every view unchanged.
        data = imageInfo.getImageInformations();
        if (data != null) {
            final String strWidth = data.get("imageWidth");
            final String strHeight = data.get("imageLength");

            date = data.get("date");
            time = data.get("time");
            size = data.get("size");

            // A width of 0 means the real size has to be read from the file
            if (strWidth != null && strWidth.equals("0")) {
                BitmapFactory.Options mOptions = new BitmapFactory.Options();
                // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without
                // allocating pixels, so temp is normally null and the recycle below covers the
                // other case.
                mOptions.inJustDecodeBounds = true;
                mOptions.inPurgeable = true;

                Bitmap temp = BitmapFactory.decodeFile(editViewData.file_path, mOptions);
                mOptions.inJustDecodeBounds = false;

                // A 90 or 270 degree rotation swaps the sides: a 4000x3000 file shown at 90 reads
                // "3000x4000".
                if (editViewData.currentRotation == 90 || editViewData.currentRotation == 270)
                    resolution = mOptions.outHeight + "x" + mOptions.outWidth;
                else
                    resolution = mOptions.outWidth + "x" + mOptions.outHeight;

                if (temp != null) {
                    temp.recycle();
                }
            } else {
                resolution = strWidth + "x" + strHeight;
            }

            path = data.get("path");

            String location = SApp.getContext().getResources().getString(R.string.camera_gps_no_location);

            final String strHasExif = data.get("hasExif");
            // Nothing is written to the views unless the map has a hasExif entry, so without it
            // the views keep whatever they showed before.
            if (strHasExif != null) {
                boolean hasExif = strHasExif.equals("true") ? true : false;

                if (dateView != null) {
                	this.dateView.setText(String.format("%s %s", date, time));
                }
                if (sizeView != null) {
                	this.sizeView.setText(size);
                }
                if (resolutionView != null) {
                	this.resolutionView.setText(resolution);
                }

                if (hasExif) {
                    Logger.debug(CLASS_NAME, "showDetails", "HAS EXIF");

                    String aperture;
                    // A value containing "null" anywhere is shown as blank; these three keys must
                    // be present when hasExif is "true". Example: "F2.2", a missing shutter speed
                    // and "ISO 200" give "F2.2  ISO 200".
                    if (data.get("aperture").contains("null")) {
                        aperture = "";
                    } else {
                        aperture = data.get("aperture");
                    }

                    String shutterSpeed;
                    if (data.get("shutterSpeed").contains("null")) {
                        shutterSpeed = "";
                    } else {
                        shutterSpeed = data.get("shutterSpeed");
                    }

                    String isoValue;
                    if (data.get("iso").contains("null")) {
                        isoValue = "";
                    } else {
                        isoValue = data.get("iso");
                    }

                    String exifInfo = aperture + " " + shutterSpeed + " " + isoValue;

                    if (exifView != null) {
                        exifView.setText(exifInfo);
                        exifView.setVisibility(View.VISIBLE);
                    }

                    if (exifRow != null) {
                        exifRow.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (exifRow != null) {
                        exifRow.setVisibility(View.GONE);
                    }
                }

                // The position comes from photo.getPathName(), while the bounds decoded above come
                // from editViewData.file_path.
                try {
                    ExifInterface exifInterface = new ExifInterface(photo.getPathName());
                    geoAddress = new GeoAddress(exifInterface);
                    // The listener is set before getAddress is called further down, and it posts
                    // the text change to the UI thread so the update runs there whichever thread
                    // calls back.
                    geoAddress.setOnAddressListener(new GeoAddress.OnAddressListener() {

                        @Override
                        public void onAddressReceived(final String address) {

                            SApp.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    locationView.setText(address);
                                }
                            });
                        }
                    });
                    mLatLng = geoAddress.getLatLng();
                    if (mLatLng != null) {
                        // The coordinates are shown until the address lookup replaces them.
                        location = mLatLng.toString();
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    // mLatLng is a field, so it is cleared here to drop the position from an
                    // earlier call on this dialog.
                    mLatLng = null;
                    location = SApp.getContext().getResources().getString(R.string.camera_gps_no_location);
                }

                if (pathView != null) {
                    pathView.setText(path);
                }
                if (locationView != null) {
                    locationView.setText(location);
                }
                // The map and the address lookup start only when a position was found.
                if (mLatLng != null) {
                    addMapView();
                    if (geoAddress != null) {
                        // Called after locationView has its text, so the received address
                        // overwrites the coordinates rather than being overwritten by them.
                        geoAddress.getAddress();
                    }
                }
            }
        }
    }

    /**
     * Each call replaces the 100dp map frame and map fragment. new Handler() needs a Looper on the
     * calling thread.
     */
    public void addMapView() {
        final LinearLayout mapViewWrapper = (LinearLayout) parent.findViewById(R.id.fl_mapFragment);

        final FrameLayout mMapLayout = new FrameLayout(SApp.getContext());
        // The frame fills the width and is 100dp tall; DpValues converts to pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpValues.get(100));
        mMapLayout.setLayoutParams(params);

        // Posting defers the fragment work to a later pass of the calling thread's message loop.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mapViewWrapper != null) {

                    mapViewWrapper.setVisibility(View.VISIBLE);

                    final MapFragment mapFragment = new MapFragment();
                    FragmentTransaction fragmentTransaction = SApp.getActivity().getFragmentManager().beginTransaction();
                    // An old map fragment from an earlier call is removed in the same transaction
                    // that adds the new one.
                    Fragment oldMapFragment = SApp.getActivity().getFragmentManager().findFragmentById(R.id.edit_google_map);
                    if (oldMapFragment != null) {
                        fragmentTransaction.remove(oldMapFragment);
                    }
                    // The old frame is removed and the new one takes the same id edit_google_map,
                    // so the next call finds and replaces it.
                    View oldMapLayout = mapViewWrapper.findViewById(R.id.edit_google_map);
                    if (oldMapLayout != null) {
                        mapViewWrapper.removeView(oldMapLayout);
                    }
                    mMapLayout.setId(R.id.edit_google_map);
                    mapViewWrapper.addView(mMapLayout);
                    String r = SApp.getContext().getResources().getResourceName(mMapLayout.getId());
                    if (r != null) {
                        Logger.debug(CLASS_NAME, "onMapReady", "resource Id: " + r);
                        // commit runs the transaction later, and getMapAsync delivers the map in
                        // onMapReady once it is ready.
                        fragmentTransaction.add(mMapLayout.getId(), mapFragment).commit();
                        mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                Logger.debug(CLASS_NAME, "onMapReady", "");
                                if (googleMap != null) {
                                    // Gestures are disabled so the map acts as a static preview;
                                    // taps still reach the click listener below.
                                    googleMap.getUiSettings().setAllGesturesEnabled(false);
                                    googleMap.setMyLocationEnabled(false);
                                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                        @Override
                                        public void onMapClick(LatLng latLng) {
                                            Logger.debug(CLASS_NAME, "setOnMapClickListener", "");
                                            // Opens a full PhotoMapFragment for mLatLng as read at
                                            // tap time, added to the back stack so Back removes
                                            // it.
                                            PhotoMapFragment mapFragmentNew = new PhotoMapFragment();
                                            mapFragmentNew.setLatLng(mLatLng);
                                            FragmentTransaction fragmentTransaction = SApp.getActivity().getFragmentManager().beginTransaction();
                                            fragmentTransaction.addToBackStack("PhotoMapFragment");
                                            fragmentTransaction.add(R.id.fl_view_for_dialog_and_guide, mapFragmentNew ,"PhotoMapFragment").commit();
                                        }
                                    });
                                    Logger.debug(CLASS_NAME, "onMapReady", "height: "+mapFragment.getView().getLayoutParams().height);
                                    if (mLatLng != null) {
                                        Logger.debug(CLASS_NAME, "onMapReady", "LatLng: "+ mLatLng.toString());
                                        MarkerOptions markerOptions = new MarkerOptions().position(mLatLng);
                                        googleMap.addMarker(markerOptions);
                                        // The camera is moved onto the marker first, then animated
                                        // to zoom level 13.
                                        CameraUpdate camera = CameraUpdateFactory.newLatLng(mLatLng);
                                        CameraUpdate zoom = CameraUpdateFactory.zoomTo(13);
                                        googleMap.moveCamera(camera);
                                        googleMap.animateCamera(zoom);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }
}
