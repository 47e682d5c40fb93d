/*
 * Shows a photo's location on a map: once the map is ready, it centres the camera on the stored
 * coordinate, animates the zoom to level 13 and adds a marker there.
 */
package com.samsung.sphoto.module.editor.utils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class PhotoMapFragment extends MapFragment {
    public static final String CLASS_NAME = "PhotoMapFragment";
    private GoogleMap mGoogleMap = null;
    private LatLng mLatLng = null;

    public PhotoMapFragment() {

        // The map arrives asynchronously, so the coordinate is read only when the callback fires.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;

                // Without a coordinate at that moment, the map keeps its default view and no
                // marker is added.
                if(mLatLng != null){
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(mLatLng);
                    CameraUpdate zoomUpdate = CameraUpdateFactory.zoomTo(13.0f);
                    if (mGoogleMap != null) {
                        googleMap.moveCamera(cameraUpdate);
                        googleMap.animateCamera(zoomUpdate);

                        googleMap.addMarker(new MarkerOptions().position(mLatLng));

                    }
                }
            }
        });
    }

    /**
     * Only stores the value, so it must be set before the map is ready to have any effect.
     */
    public void setLatLng(LatLng latLng){
    	mLatLng = latLng;
    }

}
