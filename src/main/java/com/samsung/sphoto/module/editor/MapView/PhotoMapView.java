/*
 * Holds a map fragment field and implements the map-ready callback, which ignores the map it
 * receives.
 */
package com.samsung.sphoto.module.editor.MapView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

public class PhotoMapView implements OnMapReadyCallback {
    MapFragment mapFragment;

    @Override
    public void onMapReady(GoogleMap googleMap) {
    }
}
